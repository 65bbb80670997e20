/*
 * Connects actions called from the web page to Android features: opening a URL or local file in
 * another app, checking that Wi-Fi, mobile data or location is on, running named timers, opening
 * the dialer or an SMS composer, and picking a phone contact. execute parses the JSON argument
 * string with Gson into a small data class for each action and stores the caller's CallbackContext
 * in a field. Each path then reports success, or it sends a MiscPluginException through
 * handleException, to that stored context. Dialog choices and the picked contact arrive later, and
 * they go to whichever context was stored last. Timers are kept in timerMap and are cancelled by
 * stopTimer, stopTimerAll and onDestroy. Network changes are watched from initialize until
 * onDestroy and are forwarded to the page through onNetworkChanged.
 */
package matrix.mobile.plugin.misc

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Browser
import android.provider.ContactsContract
import android.provider.Settings
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.File
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import matrix.mobile.base.plugin.MatrixMobilePlugin
import matrix.mobile.utils.WLog
import matrix.mobile.utils.launchSafety
import matrix.mobile.view.core.CallbackContext
import matrix.mobile.view.core.CallbackStatus
import matrix.mobile.view.core.CoreInterface
import matrix.mobile.view.core.CoreWebView
import org.json.JSONObject

@Suppress("UNUSED")
class MiscPlugin : MatrixMobilePlugin() {

    companion object {
        /**
         * The action names that execute compares against the action string sent from the page.
         */
        object Action {
            const val OPEN_BROWSER = "openBrowser"
            const val SETTING_STATUS = "settingStatus"
            const val START_TIMER = "startTimer"
            const val STOP_TIMER = "stopTimer"
            const val STOP_TIMER_ALL = "stopTimerAll"
            const val SEND_CALL = "sendCall"
            const val SEND_SMS = "sendSMS"
            const val GET_CONTACTS = "getContacts"
        }

        private const val TAG = "MiscPlugin"
        const val TIMER_MODE_REPEAT = "repeat"
        const val TIMER_MODE_ONCE = "once"
        const val SETTING_WIFI = "wifi"
        const val SETTING_DATA = "data"
        const val SETTING_GPS = "gps"

        /**
         * Request code passed to startActivityForResult; onActivityResult uses it to pick out the
         * contact-picker result and ignores every other code.
         */
        const val GET_CONTACT_ITEM = 7201
    }

    /**
     * Replaced on every execute call. All success and error reporting uses this field, including
     * dialog buttons and onActivityResult, except the timer blocks, which receive the context
     * directly.
     */
    private var callbackContext: CallbackContext? = null
    /**
     * Created in pluginInitialize. The settings checks reach it through a safe call, so while it
     * is null the branches that should show a prompt do nothing.
     */
    private var alertDialog: MiscDialog? = null
    /**
     * Holds the running timers keyed by TimerData id. It is a concurrent map because entries are
     * read and removed inside coroutines launched on matrixMobileScope.
     */
    internal val timerMap = ConcurrentHashMap<String, Timer>()
    /**
     * Used only below API 24. At API 24 and above networkCallback is set instead, and onDestroy
     * unregisters whichever one is non-null.
     */
    private var networkBroadcastReceiver: BroadcastReceiver? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * type selects wifi, data or gps. Only open == true allows the prompt dialog, so a null open
     * counts as false. A non-null message replaces the default prompt text.
     */
    data class SettingStatus(
        @SerializedName("type") val type: String?,
        @SerializedName("open") val open: Boolean?,
        @SerializedName("message") val message: String?
    )

    /**
     * stopTimer reads only id. period is a non-null Long, so a JSON object without "period" leaves
     * it at 0 when Gson builds the object.
     */
    data class TimerData(
        @SerializedName("id") val id: String?,
        @SerializedName("mode") val mode: String?,
        @SerializedName("period") val period: Long,
        @SerializedName("expireFunction") val expireFunction: String?
    )

    data class OpenBrowser(
        @SerializedName("url") val url: String?
    )

    data class DataSendCall(
        @SerializedName("number") val number: String?
    )

    data class DataSendSMS(
        @SerializedName("number") val number: String?,
        @SerializedName("message") val message: String?
    )

    // 주기 중단하기
    private fun unregisterTimerAll() {
        /**
         * Each timer is cancelled and then purged. Iterating the keys of a ConcurrentHashMap does
         * not throw if another coroutine changes the map during the loop.
         */
        timerMap.keys.forEach { key ->
            val timer: Timer? = timerMap[key]
            timer?.cancel()
            timer?.purge()
        }
        /**
         * The map is cleared after the loop, so a later startTimer with the same id is not seen as
         * already running.
         */
        timerMap.clear()
    }

    /*외부브라우저 오픈*/
    private fun openExternal(url: String?) {
        // Every exception is caught here and reported as an EXCEPTION error, including the
        // ActivityNotFoundException raised when no app can handle the intent.
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            val uri = Uri.parse(url)
            if (uri.scheme == "file") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // File 객체 생성
                    val file = File(uri.path!!)

                    //FileProvider 를 통해 content URI 로 변환
                    val authority = pluginActivity.applicationContext.packageName + ".provider"
                    // The authority must match a FileProvider declared in the manifest. For a
                    // package a.b it is "a.b.provider". If the file lies outside that provider's
                    // configured paths, getUriForFile throws and the catch below reports it.
                    val contentUri =
                        FileProvider.getUriForFile(pluginActivity, authority, file)

                    // MIME 타입 설정
                    intent.setDataAndType(contentUri, coreWebView.resourceApi?.getMimeType(contentUri))

                    // content URI 임시 접근 권한 부여
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                } else {
                    // Below API 24 the raw file URI is sent as is, together with a MIME type
                    // looked up from it.
                    intent.setDataAndType(uri, coreWebView.resourceApi?.getMimeType(uri))
                }
            } else {
                // Any other scheme, such as http or https, is set as data without a type, and
                // Android resolves the handling app itself.
                intent.data = uri
            }
            // Tells a browser which app sent the intent, so the browser can reuse one window for
            // every URL from this app instead of opening new ones.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, pluginActivity.packageName)
            pluginActivity.startActivity(intent)
            // Success means only that startActivity returned without throwing. It does not mean
            // the page or file actually opened.
            callbackContext?.success()
        } catch (e: Exception) {
            handleException(MiscPluginException(
                CallbackStatus.EXCEPTION,
                errorDescription = "OpenBrowser Error. (Reason = $e)"
            ))
        }
    }

    /**
     * For each known type, ends in one of three ways: success when the setting is on, a prompt
     * dialog when it is off and open is true, or a TURN_ON_SETTING_FAIL error. A null or unknown
     * type falls to the else branch, and its message reads, for example, "null Invalid".
     */
    private fun checkSettingStatus(settingStatus: SettingStatus) {
        when (settingStatus.type) {
            SETTING_WIFI -> {
                // This is a safe cast. If the service is unavailable, the elvis below reports
                // "wifiManager is null".
                val wifiManager = pluginActivity.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                wifiManager?.let {
                    when (wifiManager.isWifiEnabled) {
                        true -> callbackContext?.success()
                        false -> {
                            if (settingStatus.open == true) {
                                // One lambda reports failure. The other reports success and then
                                // opens the Wi-Fi settings screen, so success here means the user
                                // chose to go to settings, not that Wi-Fi is now on.
                                alertDialog?.apply {
                                    show(MiscDialogModel(
                                        message = settingStatus.message ?: String.format(pluginActivity.resources.getString(getResourceID("action_setting", "string")), SETTING_WIFI.uppercase()),
                                        positiveButtonText = pluginActivity.getString(android.R.string.ok),
                                        negativeButtonText = pluginActivity.getString(android.R.string.cancel)
                                    ), {
                                        handleException(MiscPluginException(
                                            errorStatus = MiscPluginError.TURN_ON_SETTING_FAIL,
                                            errorDescription = SETTING_WIFI.uppercase()
                                        ))
                                    }, {
                                        callbackContext?.success()
                                        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                                        pluginActivity.startActivity(intent)
                                    })
                                }
                            } else {
                                handleException(MiscPluginException(
                                    errorStatus = MiscPluginError.TURN_ON_SETTING_FAIL,
                                    errorDescription = "${SETTING_WIFI.uppercase()}. open option is false."
                                ))
                            }
                        }
                    }
                } ?: handleException(MiscPluginException(
                    errorStatus = MiscPluginError.TURN_ON_SETTING_FAIL,
                    errorDescription = "${SETTING_WIFI.uppercase()}. wifiManager is null"
                ))
            }
            SETTING_DATA -> {
                // 실제 무선 데이터(3G, LTE 등 설정 하는 곳 )
                val mobileDataEnabled = Settings.Secure.getInt(pluginActivity.contentResolver, "mobile_data", 0) == 1
                if (mobileDataEnabled) {
                    callbackContext?.success()
                } else {
                    // 데이터 사용량
                    if (settingStatus.open == true) {
                        // Same pattern as Wi-Fi, except the default text fills the action_setting
                        // placeholder with "Data" instead of an uppercased constant.
                        alertDialog?.apply {
                            show(MiscDialogModel(
                                message = settingStatus.message ?: String.format(pluginActivity.resources.getString(getResourceID("action_setting", "string")), "Data"),
                                positiveButtonText = pluginActivity.getString(android.R.string.ok),
                                negativeButtonText = pluginActivity.getString(android.R.string.cancel)
                            ), {
                                handleException(MiscPluginException(
                                    errorStatus = MiscPluginError.TURN_ON_SETTING_FAIL,
                                    errorDescription = "mobile data"
                                ))
                            }, {
                                callbackContext?.success()
                                // Opens the data usage screen, since there is no public intent
                                // that goes straight to the mobile data toggle.
                                pluginActivity.startActivity(Intent(Settings.ACTION_DATA_USAGE_SETTINGS))
                            })
                        }
                    } else {
                        handleException(MiscPluginException(
                            errorStatus = MiscPluginError.TURN_ON_SETTING_FAIL,
                            errorDescription = "mobile data. open option is false."
                        ))
                    }
                }
            }
            SETTING_GPS -> {
                // This is a hard cast, unlike the Wi-Fi branch, so a null service throws instead
                // of being reported.
                val locationManager = pluginActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Up to API 28, location counts as on when either the GPS or the network provider
                // is enabled. Above that, only the GPS provider counts.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        callbackContext?.success()
                    } else {
                        gpsSettingIsOff(settingStatus)
                    }
                } else {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        callbackContext?.success()
                    } else {
                        gpsSettingIsOff(settingStatus)
                    }
                }
            }
            else -> handleException(MiscPluginException(
                CallbackStatus.INVALID_PARAM_TYPE,
                errorDescription = "${settingStatus.type} Invalid"
            ))
        }
    }

    @SuppressLint("DEPRECATION")
    private fun setNetworkChangeListener() {
        (pluginActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.also { connectivityManager ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Registers a callback for the default network. Each call of this method registers
                // a new callback and overwrites the field, so only the latest one is unregistered
                // in onDestroy.
                val callback = NetworkChangeCallback(connectivityManager, this)
                connectivityManager.registerDefaultNetworkCallback(callback)
                networkCallback = callback
            } else {
                val intentFilter = IntentFilter().apply {
                    addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                }
                // The receiver is created once and then reused, so registering again does not make
                // a second instance.
                if (networkBroadcastReceiver == null) {
                    networkBroadcastReceiver = NetworkChangeReceiver(connectivityManager, this)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    pluginActivity.registerReceiver(networkBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED)
                } else {
                    pluginActivity.registerReceiver(networkBroadcastReceiver, intentFilter)
                }
            }
        }
    }

    /**
     * Shared by both GPS branches. It shows the prompt, which opens the location source settings
     * on the success path, or it reports TURN_ON_SETTING_FAIL when open is not true.
     */
    private fun gpsSettingIsOff(settingStatus: SettingStatus) {
        if (settingStatus.open == true) {
            alertDialog?.apply {
                show(MiscDialogModel(
                    message = settingStatus.message ?: String.format(pluginActivity.resources.getString(getResourceID("action_setting", "string")), SETTING_GPS.uppercase()),
                    positiveButtonText = pluginActivity.getString(android.R.string.ok),
                    negativeButtonText = pluginActivity.getString(android.R.string.cancel)
                ), {
                    handleException(MiscPluginException(
                        errorStatus = MiscPluginError.TURN_ON_SETTING_FAIL,
                        errorDescription = SETTING_GPS.uppercase()
                    ))
                }, {
                    callbackContext?.success()
                    pluginActivity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                })
            }
        } else {
            handleException(MiscPluginException(
                errorStatus = MiscPluginError.TURN_ON_SETTING_FAIL,
                errorDescription = "${SETTING_GPS.uppercase()}. open option is false."
            ))
        }
    }

    internal fun onNetworkChanged(result: JSONObject) {
        // The JSON object is inserted as a literal argument through its toString. The typeof guard
        // keeps pages that do not define $h from throwing.
        loadPostUrl("javascript:if(typeof \$h !== 'undefined'){\n        \$h.misc.onNetworkChanged(${result});    \n    }")
    }

    /**
     * A MiscPluginException reports its own status and message. Any other throwable is printed and
     * reported as UNKNOWN with its toString. With no stored callback, nothing is reported.
     */
    private fun handleException(cause: Throwable) {
        if (cause is MiscPluginException) {
            callbackContext?.error(
                cause.statusModel,  cause.errorMessage()
            )
        } else {
            cause.printStackTrace()
            callbackContext?.error(CallbackStatus.UNKNOWN, cause.toString())
        }
    }
    /*********************************************** Override Functions  **************************************************/
    override fun initialize(wCoreInterface: CoreInterface?, coreWebView: CoreWebView?) {
        // 네트워크 변경 리스너 등록
        setNetworkChangeListener()
        // The network listener is registered before the superclass initialize runs.
        super.initialize(wCoreInterface, coreWebView)
    }

    override fun pluginInitialize() {
        super.pluginInitialize()
        // The dialog is built from the plugin activity and tied to matrixMobileScope.
        alertDialog = MiscDialog(MaterialAlertDialogBuilder(pluginActivity), matrixMobileScope)
    }

    /**
     * Returns true for every known action, even when that action fails, because failures go
     * through the callback. It returns false only for an unknown action.
     */
    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean {
        // Stored first, so every branch below and every later asynchronous result reports to this
        // call's context.
        this.callbackContext = callbackContext
        when (action) {
            Action.SETTING_STATUS -> {
                runCatching {
                    // Malformed JSON throws inside runCatching and ends up as JSON_PARSING_FAILED.
                    // Exceptions thrown later inside onSuccess are not caught by this runCatching.
                    Gson().fromJson(rawArgs, SettingStatus::class.java)
                }.onSuccess {
                    checkSettingStatus(it)
                }.onFailure {
                    handleException(MiscPluginException(CallbackStatus.JSON_PARSING_FAILED))
                }
            }
            Action.OPEN_BROWSER -> {
                runCatching {
                    Gson().fromJson(rawArgs, OpenBrowser::class.java)
                }.onSuccess {
                    openExternal(it.url)
                }.onFailure {
                    handleException(MiscPluginException(CallbackStatus.JSON_PARSING_FAILED))
                }
            }
            Action.START_TIMER -> {
                runCatching {
                    Gson().fromJson(rawArgs, TimerData::class.java)
                }.onSuccess {
                    // The timer work runs in a coroutine. Anything thrown in it, including a
                    // MiscPluginException, is passed to handleException.
                    matrixMobileScope.launchSafety(
                        block = StartTimerBlock(it, this, callbackContext),
                        exceptionHandler = ::handleException
                    )
                }.onFailure {
                    handleException(MiscPluginException(CallbackStatus.JSON_PARSING_FAILED))
                }
            }
            Action.STOP_TIMER -> {
                runCatching {
                    Gson().fromJson(rawArgs, TimerData::class.java)
                }.onSuccess {
                    matrixMobileScope.launchSafety(
                        block = {
                            when (val timer: Timer? = timerMap[it.id]) {
                                // An id with no running timer, or a null id, is reported as
                                // INVALID_PARAM.
                                null -> throw MiscPluginException(
                                    CallbackStatus.INVALID_PARAM,
                                    errorDescription = "${it.id} is not started."
                                )
                                else -> {
                                    timer.cancel()
                                    timer.purge()
                                    timerMap.remove(it.id)
                                    // The reply has a leading space in its value. For example, id
                                    // t1 gives {"Timer id":" t1"}.
                                    callbackContext.success(JSONObject().put("Timer id", " ${it.id}"))
                                }
                            }
                        },
                        exceptionHandler = ::handleException
                    )
                }.onFailure {
                    handleException(MiscPluginException(CallbackStatus.JSON_PARSING_FAILED))
                }
            }
            Action.STOP_TIMER_ALL -> {
                // Runs synchronously, without a coroutine, and always reports success, even when
                // no timers were running.
                unregisterTimerAll()
                callbackContext.success()
            }
            Action.SEND_CALL -> {
                runCatching {
                    Gson().fromJson(rawArgs, DataSendCall::class.java)
                }.onSuccess {
                    try {
                        val intent = Intent(Intent.ACTION_DIAL).apply {
                            // The number is inserted into the URI as is, so a null number becomes
                            // "tel:null". ACTION_DIAL only fills in the dialer and does not place
                            // the call.
                            setData(Uri.parse("tel:${it.number}"))
                        }
                        pluginActivity.startActivity(intent)
                        callbackContext.success()
                    } catch (e: Exception) {
                        handleException(e)
                    }
                }.onFailure {
                    handleException(MiscPluginException(CallbackStatus.JSON_PARSING_FAILED))
                }
            }
            Action.SEND_SMS -> {
                runCatching {
                    Gson().fromJson(rawArgs, DataSendSMS::class.java)
                }.onSuccess {
                    try {
                        // The number goes into the sms: URI. The body goes into the "sms_body"
                        // extra, which messaging apps read as prefilled text.
                        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("sms:${it.number}")).apply {
                            putExtra("sms_body", it.message)
                        }
                        pluginActivity.startActivity(intent)
                        callbackContext.success()
                    } catch (e: Exception) {
                        handleException(e)
                    }
                }.onFailure {
                    handleException(MiscPluginException(CallbackStatus.JSON_PARSING_FAILED))
                }
            }
            Action.GET_CONTACTS -> {
                val intent = Intent(Intent.ACTION_PICK).apply {
                    // Limiting the picker to the phone content type makes the returned URI point
                    // at a single phone row that has both DISPLAY_NAME and NUMBER.
                    type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
                }
                // Nothing is reported here. The result, or the cancellation, is delivered in
                // onActivityResult.
                matrixMobileCore.startActivityForResult(this, intent, GET_CONTACT_ITEM)
            }
            else -> return false
        }

        return true
    }

    override fun onDestroy() {
        // Timers are stopped before the network listeners are removed.
        unregisterTimerAll()
        WLog.d(TAG, "Misc Plugin onDestroy")
        networkBroadcastReceiver?.also {
            pluginActivity.unregisterReceiver(it)
        }
        networkCallback?.also {
            (pluginActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.unregisterNetworkCallback(it)
        }
        super.onDestroy()
    }

    /**
     * getColumnIndex can return -1, which the Range lint check flags. Both columns are requested
     * in the projection.
     */
    @SuppressLint("Range")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == GET_CONTACT_ITEM) {
            if (resultCode == Activity.RESULT_OK) {
                // 주소록 연락처 전화번호 정보
                intent?.also {
                    val projection = arrayOf(
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER)
                    val cursor: Cursor? = pluginActivity.contentResolver.query(
                        it.data!! , projection, null, null, null)
                    if (cursor != null) {
                        // An empty cursor is closed without any callback being sent.
                        if (cursor.moveToFirst()) {
                            val name = cursor.getString(cursor.getColumnIndex(projection[0]))
                            val number = cursor.getString(cursor.getColumnIndex(projection[1]))

                            val contactData = JSONObject()
                            contactData.put("name", name)
                            contactData.put("phoneNumber", number)

                            WLog.d(TAG, "name = $name, number = $number")
                            // The reply has the form {"name": ..., "phoneNumber": ...} and goes to
                            // the context stored by the latest execute call.
                            callbackContext?.success(contactData)
                        }
                        cursor.close()
                    } else {
                        handleException(MiscPluginException(
                            errorStatus = MiscPluginError.GET_CONTACT_INFO_FAIL,
                            errorDescription = "cursor is null."
                        ))
                    }
                }
            } else {
                // 주소록 취소 버튼 클릭 시
                handleException(MiscPluginException(
                    errorStatus = MiscPluginError.GET_CONTACT_INFO_FAIL,
                    errorDescription = "Canceled by user."
                ))
            }
        }
    }
}
