/*
 * Robolectric tests that drive the app's launcher activity against an in-process ApiServer. Each
 * test seeds the shared preferences with the server's address and keys, then launches the activity
 * and pumps the main looper until the account call has answered. The tests then check the balance,
 * the stored deposit limits, the amount checks, the UPI chooser intent and the handling of payment
 * results. Snack bars are found as the content view's last child and told apart by colour.
 */
package com.welritec.matkaresultsapps.Wallet

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.welritec.matkaresultsapps.Dashboard.DemoDashboard
import com.welritec.matkaresultsapps.R
import com.welritec.matkaresultsapps.Utils.SharedPrefUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class AddCashTest {
    /**
     * JUnit 4 creates a new instance for each test method, so every test gets a fresh server with
     * the seeded balances.
     */
    private val server = ApiServer()
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() = signIn("101")

    @After
    fun stopServer() = server.stop()

    /**
     * commit() writes synchronously, so the next launch reads these values. Per the server's seed
     * data, 101 is a normal account with 2500, 102 is a demo account, and any other id, such as
     * 999, is unknown.
     */
    private fun signIn(userid: String) {
        context.getSharedPreferences(SharedPrefUtils.PREFS_NAME, 0).edit()
            .putString(SharedPrefUtils.BASE_URL, server.baseUrl)
            .putString(SharedPrefUtils.APIKEY, server.apikey)
            .putString(SharedPrefUtils.APPKEY, server.appkey)
            .putString(SharedPrefUtils.MID, server.mid)
            .putString(SharedPrefUtils.USERID, userid).commit()
    }

    /** Launches the app's launcher activity, as the program starts, and waits for the account call. */
    private fun launch(): Activity {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // Returns once the balance is filled, an error bar appears, or the activity finishes, as
        // it does on the demo path.
        waitFor { activity.text(R.id.walletbalance).isNotEmpty() || bar(activity) != null || activity.isFinishing }
        return activity
    }

    /**
     * The condition is checked before each round. Each round sleeps 20 ms and then idles the main
     * looper, so callbacks posted from the network thread can run. The test fails with "timed out"
     * after 10 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Returns null when the last child is not a TextView, for example before any bar has been
     * added.
     */
    private fun bar(activity: Activity): TextView? =
        activity.findViewById<ViewGroup>(android.R.id.content).let { it.getChildAt(it.childCount - 1) as? TextView }

    private fun assertBar(activity: Activity, message: String, red: Boolean) {
        val bar = bar(activity)!!
        assertEquals(message, bar.text.toString())
        val color = (bar.background as ColorDrawable).color
        // Red bars use rgb(198, 40, 40), where 198 > 40, and green bars use rgb(46, 125, 50),
        // where 46 < 125.
        assertEquals(red, Color.red(color) > Color.green(color))
    }

    private fun installUpiApp() {
        // Registers one resolver for ACTION_CHOOSER intents. noUpiAppShowsToast skips this step
        // and expects a toast instead of a chooser.
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "upi.app"; name = "Pay" } }
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), info)
    }

    private fun addCash(activity: Activity, amount: String) {
        activity.findViewById<EditText>(R.id.addamount).setText(amount)
        activity.click(R.id.addcash)
    }

    private fun pay(activity: Activity, amount: String): Intent {
        addCash(activity, amount)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(58595, started.requestCode)
        return started.intent
    }

    @Test
    fun startShowsBalanceAndStoresDepositLimits() {
        val activity = launch()
        assertTrue(activity is Add_Cash)
        // 2500 is account 101's seeded balance, and the launch must store the 500 and 50000 limits
        // taken from the server's appsetting.
        assertEquals("₹ 2500", activity.text(R.id.walletbalance))
        assertEquals("500", SharedPrefUtils.getMinDeposite(activity))
        assertEquals("50000", SharedPrefUtils.getMaxDeposite(activity))
    }

    @Test
    fun accountErrorsGetRedBar() {
        launch()
        // Switching to the unknown id 999 must give a red account error. With the server stopped,
        // the request fails with "Fail", and addCash is refused because no account details
        // arrived.
        signIn("999")
        assertBar(launch(), "User not Register", red = true)
        server.stop()
        val activity = launch()
        assertBar(activity, "Fail", red = true)
        addCash(activity, "1000")
        assertBar(activity, "Account details not loaded yet", red = true)
    }

    @Test
    fun demoAccountGoesToDemoDashboard() {
        signIn("102")
        val activity = launch()
        assertEquals(DemoDashboard::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun quickAmountsFillTheField() {
        val activity = launch()
        mapOf(R.id.onethousand to "1000", R.id.fivethousand to "5000", R.id.tenthousand to "10000",
            R.id.twentythousand to "20000", R.id.thirtythousand to "30000", R.id.fiftythousand to "50000"
        ).forEach { (id, amount) ->
            activity.click(id)
            assertEquals(amount, activity.text(R.id.addamount))
        }
    }

    @Test
    fun addCashChecksAmountAgainstStoredLimits() {
        val activity = launch()
        // 499 is one below the minimum of 500 and 50001 is one above the maximum of 50000. Neither
        // of these, nor the empty input, may start the chooser.
        addCash(activity, "")
        assertEquals("Enter Amount", activity.findViewById<EditText>(R.id.addamount).error)
        addCash(activity, "499")
        assertBar(activity, "Minimum deposit is 500 points", red = true)
        addCash(activity, "50001")
        assertBar(activity, "Maximum deposit is 50000 points", red = true)
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun validAmountOpensUpiChooser() {
        installUpiApp()
        val activity = launch()
        // The pa, pn and mcc parameters must come from the server's upi_id, merchantname and
        // merchantcode settings, and am from the typed amount.
        val chooser = pay(activity, "1000")
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val upi = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, upi.action)
        val uri: Uri = upi.data!!
        assertEquals("upi://pay", "${uri.scheme}://${uri.authority}")
        assertEquals("matka@upi", uri.getQueryParameter("pa"))
        assertEquals("Matka Results", uri.getQueryParameter("pn"))
        assertEquals("7995", uri.getQueryParameter("mcc"))
        assertEquals("1000", uri.getQueryParameter("am"))
        assertEquals("INR", uri.getQueryParameter("cu"))
    }

    @Test
    fun noUpiAppShowsToast() {
        addCash(launch(), "1000")
        assertEquals("No UPI app found, please install one to continue", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun successfulPaymentCreditsPoints() {
        installUpiApp()
        val activity = launch()
        val chooser = pay(activity, "1000")
        // A SUCCESS result must show a popup and credit the server, 2500 + 1000 = 3500. The
        // balance field then holds plain "3500", without the ₹ prefix it had at launch.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
            Intent().putExtra("Status", "SUCCESS").putExtra("txnId", "T1").putExtra("ApprovalRefNo", "R1"))
        val popup = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(popup.isShowing)
        waitFor { activity.text(R.id.walletbalance) == "3500" }
        assertEquals(3500L, server.accounts["101"]!!.walletbalance)
        assertBar(activity, "1000 points added to your wallet", red = false)
        popup.findViewById<TextView>(R.id.done).performClick()
        assertFalse(popup.isShowing)
        // A RESULT_OK with no data must bring up the popup that has a retry button.
        shadowOf(activity).receiveResult(pay(activity, "1000"), Activity.RESULT_OK, null)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.retry) != null)
    }

    @Test
    fun failedPaymentOffersRetryAndCreditsNothing() {
        installUpiApp()
        val activity = launch()
        val chooser = pay(activity, "1000")
        // Retry must close the popup and start the chooser again. A cancelled result then gives a
        // popup with a fail button, and the server balance stays at the seeded 2500.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().putExtra("Status", "FAILURE"))
        var popup: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        popup.findViewById<TextView>(R.id.retry).performClick()
        assertFalse(popup.isShowing)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivityForResult.intent.action)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        popup = ShadowAlertDialog.getLatestAlertDialog()
        popup.findViewById<TextView>(R.id.fail).performClick()
        assertFalse(popup.isShowing)
        assertEquals(2500L, server.accounts["101"]!!.walletbalance)
    }

    @Test
    fun backButtonClosesScreen() {
        val activity = launch()
        activity.click(R.id.backbtn)
        assertTrue(activity.isFinishing)
    }
}
