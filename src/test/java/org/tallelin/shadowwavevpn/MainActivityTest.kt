/*
 * Drives MainActivity under Robolectric against a temporary JSON database file, named through the
 * firebase.database.file property. FirebaseDatabase reads that file and setValue rewrites it, so a
 * test can change the servers mid-run. The ad load, the database answers and the delayed resets of
 * the home screen are all posts on the main looper. Tests therefore advance them explicitly, with
 * idle() for work already due or idleMainLooper with a span of clock time.
 */
package org.tallelin.shadowwavevpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.FirebaseDatabase

import java.io.File
import java.util.concurrent.TimeUnit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.tallelin.shadowwavevpn.adapter.ServerListAdapter
import org.tallelin.shadowwavevpn.adapter.ServerListHolder
import org.tallelin.shadowwavevpn.shadowsocks.injector.ShadowsocksVpnService
import org.tallelin.shadowwavevpn.ui.home.HomeFragment

/** The app's jobs as a user does them, from MainActivity's start. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // The companion field is static and outlives each activity, so a value left true by an
        // earlier test would otherwise carry into this one.
        MainActivity.vpnIsEnabled = false
        val database = File(folder.root, "database.json")
        // One server with a host, port, location and password. The tests expect these four values
        // to be copied into MainActivity's companion fields on connect.
        database.writeText("""{"VPNs": {
            "Server 1": {"Address": {"Host": "127.0.0.2", "Port": 8390, "Location": "Amsterdam"},
                         "Authentication": {"Password": "secret"}}}}""")
        // Set before the activity is built, so the first database read already sees this file.
        // Each read resolves the property afresh, so a test can point it elsewhere later.
        System.setProperty("firebase.database.file", database.path)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Runs only what is already due on the main looper, without moving the clock, so posts delayed
     * by time stay pending.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Throws ClassCastException if the container currently holds the dashboard.
     */
    private fun home() = activity.supportFragmentManager.findFragmentById(R.id.container) as HomeFragment

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)

    private fun buttonColor() = (view<Button>(R.id.connectButton).background as ColorDrawable).color

    private fun notification(): Notification? =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(6661)

    /** Taps Connect, lets the ad and the database answer, and answers the VPN permission. */
    private fun connect(resultCode: Int) {
        view<Button>(R.id.connectButton).performClick()
        // The label changes synchronously on the click, before any posted work runs.
        assertEquals("Loading...", view<Button>(R.id.connectButton).text)
        idle()
        // After idle(), the next activity started for a result is taken to be the VPN permission
        // request. receiveResult hands back resultCode as though the user had answered.
        val permission = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(permission.intent, resultCode, null)
    }

    private fun assertLocal() {
        assertEquals("Local", view<TextView>(R.id.serverLocation).text)
        assertEquals("Connect", view<Button>(R.id.connectButton).text)
        // getLocalIpAddress may return null, in which case the view is expected to show the empty
        // string.
        assertEquals(home().getLocalIpAddress() ?: "", view<TextView>(R.id.serverHost).text.toString())
        assertEquals(activity.getColor(R.color.purple_700), buttonColor())
        assertEquals(View.GONE, view<ImageView>(R.id.country).visibility)
    }

    /**
     * setValue rewrites the file and posts again to every listener registered on a path above or
     * below this one, so open screens see the change after idle().
     */
    private fun moveServer1(host: String, location: String) =
        FirebaseDatabase.getInstance().getReference("VPNs/Server 1/Address")
            .setValue(mapOf("Host" to host, "Port" to 8390, "Location" to location))

    private fun assertConnected() {
        assertEquals(View.VISIBLE, view<ImageView>(R.id.country).visibility)
        // createdFromResId names the resource the image was loaded from. Amsterdam is expected to
        // map to the netherlands flag.
        assertEquals(R.drawable.netherlands, shadowOf(view<ImageView>(R.id.country).drawable).createdFromResId)
        assertEquals("127.0.0.2", view<TextView>(R.id.serverHost).text)
        assertEquals("Amsterdam", view<TextView>(R.id.serverLocation).text)
        assertEquals("Disconnect", view<Button>(R.id.connectButton).text)
        assertEquals(activity.getColor(R.color.red), buttonColor())
    }

    @Test
    fun startsOnHome() {
        assertLocal()
        assertNotNull(activity.supportActionBar)
        val menu = shadowOf(activity).optionsMenu
        assertEquals("Rate", menu.findItem(R.id.rate_action).title)
        assertEquals("About", menu.findItem(R.id.about).title)
        // Starting the activity is expected to have created a notification channel with the id
        // VPN.
        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel("VPN"))
    }

    @Test
    fun connectShowsTheServerAndStartsTheService() {
        connect(Activity.RESULT_OK)
        // The order here is host, port, password, location. The port is stored as the text "8390",
        // although the database holds it as a number.
        assertEquals(listOf("127.0.0.2", "8390", "secret", "Amsterdam"),
            listOf(MainActivity.vpnHost, MainActivity.vpnPort, MainActivity.vpnPassword, MainActivity.vpnLocation))
        assertEquals("Connected to: 127.0.0.2", notification()!!.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertConnected()
        assertEquals("VPN Activated, happy browsing!", ShadowToast.getTextOfLatestToast())
        // Straight after the permission result no service has started yet. Advancing the clock by
        // half a second lets the delayed start run.
        assertNull(shadowOf(activity.application).nextStartedService)
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(ShadowsocksVpnService::class.java.name,
            shadowOf(activity.application).nextStartedService.component!!.className)

        // A later change in the database doesn't connect again.
        moveServer1("127.0.0.3", "London")
        idle()
        // Only the read made at connect time counts, so the stored host keeps its first value
        // after the database changes.
        assertEquals("127.0.0.2", MainActivity.vpnHost)
    }

    @Test
    fun leavingHomeWhileConnectingConnectsNothing() {
        // Before the ad has loaded.
        view<Button>(R.id.connectButton).performClick()
        view<Button>(R.id.navigation_dashboard).performClick()
        // Running the replacement now removes HomeFragment before the posted ad callback, and
        // later the database answer, arrive. The test expects neither of them to connect.
        activity.supportFragmentManager.executePendingTransactions()
        idle()
        view<Button>(R.id.navigation_home).performClick()
        idle()
        // After the ad, before the server list has come.
        view<Button>(R.id.connectButton).performClick()
        view<Button>(R.id.navigation_dashboard).performClick()
        idle()
        assertFalse(MainActivity.vpnIsEnabled)
        assertNull(notification())
    }

    @Test
    fun declinedPermissionOrNoServerDisconnects() {
        connect(Activity.RESULT_CANCELED)
        assertEquals("VPN disconnected", ShadowToast.getTextOfLatestToast())
        // Two seconds of clock time let the delayed reset of the home screen run before the local
        // view is checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertLocal()
        assertFalse(MainActivity.vpnIsEnabled)

        File(System.getProperty("firebase.database.file")).writeText("""{"VPNs": {}}""")
        // With an empty VPNs node there is no server to use, so tapping Connect is expected to
        // leave the local view and the flag unchanged.
        view<Button>(R.id.connectButton).performClick()
        idle()
        assertLocal()
        assertFalse(MainActivity.vpnIsEnabled)
    }

    @Test
    fun disconnectStopsTheServiceAndResetsHome() {
        connect(Activity.RESULT_OK)
        var stops = 0
        // Counts stop broadcasts. Under Robolectric, starting a service only records the intent,
        // so the broadcast is the only visible sign that a stop was sent.
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { stops++ }
        }, IntentFilter("stopVpnIntent"))
        view<Button>(R.id.connectButton).performClick()
        idle()
        assertEquals("VPN disconnected", ShadowToast.getTextOfLatestToast())
        assertNull(notification())
        assertEquals(View.GONE, view<ImageView>(R.id.country).visibility)
        assertEquals(1, stops)
        // vpnIsEnabled is still true right after the disconnect. It turns false only when the
        // delayed reset runs, two seconds later.
        assertTrue(MainActivity.vpnIsEnabled)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertLocal()
        assertFalse(MainActivity.vpnIsEnabled)

        // Connecting again, to a city with no flag, shows none.
        moveServer1("127.0.0.2", "London")
        connect(Activity.RESULT_OK)
        assertEquals("London", view<TextView>(R.id.serverLocation).text)
        // Checks that the drawable is cleared, rather than still showing the netherlands flag from
        // the previous connection.
        assertNull(view<ImageView>(R.id.country).drawable)
    }

    @Test
    fun homeShowsTheConnectionAfterTheServerList() {
        connect(Activity.RESULT_OK)
        view<Button>(R.id.navigation_dashboard).performClick()
        idle()
        view<Button>(R.id.navigation_home).performClick()
        idle()
        // This HomeFragment is new, because the one that connected was replaced on navigation, yet
        // it is expected to show the stored connection.
        assertConnected()
    }

    @Test
    fun serverListShowsEveryServerFollowsChangesAndKeepsItOnError() {
        // The keys are written out of order. getChildren sorts them, so the rows come out as
        // Server 1, then 2, then 3.
        File(System.getProperty("firebase.database.file")).writeText("""{"VPNs": {
            "Server 3": {"Address": {"Host": "10.1.1.3", "Location": "London"}},
            "Server 2": {"Address": {"Host": "10.1.1.2", "Location": "Paris"}},
            "Server 1": {"Address": {"Host": "10.1.1.1", "Location": "Amsterdam"}}}}""")
        view<Button>(R.id.navigation_dashboard).performClick()
        idle()
        val list = view<RecyclerView>(R.id.rvMain)
        assertEquals(3, list.adapter!!.itemCount)
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and the !!
        // turns that into a test failure.
        val rows = (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("10.1.1.1", "10.1.1.2"), rows.map { it.findViewById<TextView>(R.id.txtServer).text })
        assertEquals(listOf("Amsterdam", "Paris"), rows.map { it.findViewById<TextView>(R.id.txtServerLocation).text })
        assertEquals(listOf(R.drawable.netherlands, R.drawable.france),
            rows.map { shadowOf(it.findViewById<ImageView>(R.id.countryFlag).drawable).createdFromResId })
        // A row bound again to a city with no flag shows none.
        val adapter = list.adapter as ServerListAdapter
        // After the key sort, position 2 is Server 3, in London, so row 0 is rebound to a city
        // with no flag.
        adapter.onBindViewHolder(list.findViewHolderForAdapterPosition(0) as ServerListHolder, 2)
        assertNull(rows[0].findViewById<ImageView>(R.id.countryFlag).drawable)

        // Shown again, the list follows changes; the one left behind doesn't.
        view<Button>(R.id.navigation_home).performClick()
        idle()
        view<Button>(R.id.navigation_dashboard).performClick()
        idle()
        moveServer1("10.1.1.9", "Amsterdam")
        idle()
        // list is the RecyclerView from the first visit, and it still holds the same adapter. The
        // changed host, by contrast, is read from the view now on screen.
        assertSame(adapter, list.adapter)
        assertEquals("10.1.1.9", view<RecyclerView>(R.id.rvMain).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<TextView>(R.id.txtServer).text)

        // Each read of a file that does not exist fails, so the listener gets onCancelled. The
        // list built after that is expected to have no adapter.
        System.setProperty("firebase.database.file", File(folder.root, "missing.json").path)
        view<Button>(R.id.navigation_dashboard).performClick()
        idle()
        assertNull(view<RecyclerView>(R.id.rvMain).adapter)
    }

    @Test
    fun rateOpensTheStoreOrElseTheWebPage() {
        shadowOf(activity).clickMenuItem(R.id.rate_action)
        assertEquals("market://details?id=org.tallelin.shadowwavevpn", shadowOf(activity).nextStartedActivity.dataString)

        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.tallelin.shadowwavevpn"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        // From here on, an intent that nothing resolves throws ActivityNotFoundException. The
        // market link then fails, and the app is expected to fall back to the web page, which the
        // resolve info above makes resolvable.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity).clickMenuItem(R.id.rate_action)
        assertEquals(web.dataString, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun aboutShowsTheVersionUntilClosed() {
        shadowOf(activity).clickMenuItem(R.id.about)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("App Version: 1.2", dialog.findViewById<TextView>(R.id.app_version)!!.text)
        val close = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Close", close.text)
        close.performClick()
        idle()
        assertFalse(dialog.isShowing)
    }
}
