/*
 * Drives each MiscPlugin action through the example host and checks the answer JSON and the intent
 * it starts. Calls go through PluginHost.call, which idles the main looper so the answers are
 * already in answers. Started intents come from the Robolectric shadow activity, which removes
 * each one it returns. Contact picking is finished by hand: the test reads the pending pick
 * request, registers ContactRows under a test authority, then feeds a result back with
 * receiveResult, which reaches the plug-in through HostActivity.onActivityResult.
 */
package matrix.mobile.plugin.misc

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.webkit.MimeTypeMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ActionsTest : PluginHost() {

    /** The contacts app's rows, as a picked contact URI gives them. */
    class ContactRows : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply { addRow(arrayOf("Kim", "0101234567")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private fun nextIntent() = shadowOf(activity).nextStartedActivity

    @Test
    fun openBrowserViewsAnHttpUrl() {
        assertEquals("success", call("openBrowser", """{"url":"https://example.com/a"}""")?.getString("status"))
        val intent = nextIntent()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/a", intent.dataString)
        // The browser's application id extra must be the host's own package name.
        assertEquals(activity.packageName, intent.getStringExtra("com.android.browser.application_id"))
    }

    @Test
    fun openBrowserHandsAFileOnThroughTheFileProvider() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        val url = Uri.fromFile(File(activity.filesDir, "docs/a.pdf")).toString()
        assertEquals("success", call("openBrowser", """{"url":"$url"}""")?.getString("status"))
        val intent = nextIntent()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The path below filesDir is expected under "files/" on the provider authority. The type
        // comes from the "pdf" mapping registered above.
        assertEquals("content://matrix.mobile.plugin.misc.provider/files/docs/a.pdf", intent.dataString)
        assertEquals("application/pdf", intent.type)
        // The flags must be exactly the read grant, with no other flag set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
    }

    @Test
    fun openBrowserReportsAFileOutsideTheProvidersPaths() {
        // /etc/hosts lies outside the provider's paths, so the expected answer is -2, EXCEPTION in
        // CallbackStatus, with no intent started.
        val answer = call("openBrowser", """{"url":"file:///etc/hosts"}""")
        assertEquals(-2, answer?.getInt("code"))
        assertTrue(answer!!.getString("message").startsWith("OpenBrowser Error. "))
        assertEquals(null, nextIntent())
    }

    @Test
    fun sendCallDialsTheNumber() {
        assertEquals("success", call("sendCall", """{"number":"0101234567"}""")?.getString("status"))
        val intent = nextIntent()
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals("tel:0101234567", intent.dataString)
    }

    @Test
    fun sendSmsWritesTheMessage() {
        assertEquals("success", call("sendSMS", """{"number":"0101234567","message":"hi"}""")?.getString("status"))
        val intent = nextIntent()
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("sms:0101234567", intent.dataString)
        assertEquals("hi", intent.getStringExtra("sms_body"))
    }

    @Test
    fun getContactsAnswersThePickedContact() {
        call("getContacts")
        // The pending request holds the pick intent, and that intent is handed back below with the
        // result.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.intent.type)
        // Registered after the pick has started but before the result arrives. Its authority
        // "contacts.test" matches the data URI below.
        Robolectric.setupContentProvider(ContactRows::class.java, "contacts.test")
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://contacts.test/data/1")))
        assertEquals("""{"name":"Kim","phoneNumber":"0101234567"}""", answers.single().getJSONObject("data").toString())
    }

    @Test
    fun getContactsReportsCancelAndAMissingCursor() {
        call("getContacts")
        val pick = shadowOf(activity).nextStartedActivityForResult
        // A cancelled pick with no data must answer GET_CONTACT_INFO_FAIL (-1002) with "Canceled
        // by user.".
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertError(-1002, "Canceled by user.", answers.last())
        call("getContacts")
        // No provider serves the "nobody" authority, so the query gives no cursor and the answer
        // is the same code with "cursor is null.".
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://nobody/data/1")))
        assertError(-1002, "cursor is null.", answers.last())
    }

    @Test
    fun argsThatAreNotJsonAreRefused() {
        // These are the actions that parse their arguments as JSON. Each must refuse "not json"
        // with -5 and the message of JSON_PARSING_FAILED.
        for (action in listOf("settingStatus", "openBrowser", "startTimer", "stopTimer", "sendCall", "sendSMS")) {
            assertError(-5, "JSON parsing failed.", call(action, "not json"))
        }
    }
}
