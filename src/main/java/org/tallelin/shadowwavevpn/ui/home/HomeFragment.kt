/*
 * Runs the home screen's connect and disconnect flow for the VPN. Connection state lives in static
 * fields on MainActivity, so it outlasts this fragment's view. Connecting goes in a fixed order:
 * toggleVpn calls loadAdmob; closing the ad, or reaching the failure limit, leads to
 * loadVpnCredentals. That method reads a random server from the Firebase "VPNs" node, posts an
 * ongoing notification and requests VPN consent, then onActivityResult updates the UI and starts
 * ShadowsocksVpnService. Disconnecting through stopVPN cancels that notification, sends a local
 * broadcast and resets the UI after a delay.
 */
package org.tallelin.shadowwavevpn.ui.home

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Random

import org.tallelin.shadowwavevpn.MainActivity
import org.tallelin.shadowwavevpn.R
import org.tallelin.shadowwavevpn.databinding.FragmentHomeBinding
import org.tallelin.shadowwavevpn.shadowsocks.injector.ShadowsocksVpnService

public class HomeFragment : Fragment()  {

    private var adFreeze: Boolean = true

    /**
     * Request code for the VPN consent activity; it is also passed when onActivityResult is called
     * directly because consent is already held.
     */
    private val REQUEST_CONNECT: Int = 666

    /**
     * Shared by createNotificationChannel and the connection notification's builder; on API 26+
     * the notification only shows if both use the same id.
     */
    private val CHANNEL_ID: String = "VPN"

    /**
     * Set only on API 26+ by createNotificationChannel, so it stays null on older versions.
     */
    var notificationManager: NotificationManager? = null

    /**
     * Sent by stopVPN through LocalBroadcastManager, so it reaches only receivers registered in
     * this app for the "stopVpnIntent" action.
     */
    private val stopVpIntent = Intent("stopVpnIntent")

    /**
     * Assigned in onCreateView; reading binding while this is null throws.
     */
    private var _binding: FragmentHomeBinding? = null

    /**
     * Counts failed ad loads and failed ad shows together across all connect attempts and is never
     * reset. Once it reaches three, the next failure goes straight to loadVpnCredentals without
     * another retry.
     */
    var admobInterstialLoadCounter = 0

    private val binding get() = _binding!!

var mInterstitialAd: InterstitialAd? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A channel is created again on every view creation; re-registering an existing channel id
        // does not add a second channel.
        this.createNotificationChannel()
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        val root: View = binding.root

            // Stores the application context in a static field, which outlives this fragment.
            MainActivity.appContext = requireActivity().getApplicationContext()


          // Shows the device's own address first; the block below replaces it when a VPN is
          // already active.
          binding.serverHost.setText(getLocalIpAddress());

        setHasOptionsMenu(true)


// State app if vpn is enables
        if (MainActivity.vpnIsEnabled) {
            binding.country.setVisibility(View.VISIBLE);
            binding.serverHost.setText(MainActivity.vpnHost);
            binding.serverLocation.setText(MainActivity.vpnLocation)
            binding.connectButton.setText(
                "Disconnect"
            )
            binding.connectButton
                .setBackgroundColor(
                    binding.connectButton.getContext().getResources().getColor(R.color.red)
                )

            if (MainActivity.vpnLocation == "Amsterdam") {
                binding.country.setImageDrawable(getResources().getDrawable(R.drawable.netherlands));
            } else if (MainActivity.vpnLocation == "Paris") {
                binding.country.setImageDrawable(getResources().getDrawable(R.drawable.france));
            }
        }





        binding.connectButton.setOnClickListener {
            toggleVpn()
        }



        return root


    }


    /**
     * Starts the connect flow. It loads an interstitial and shows it as soon as it loads, and the
     * connection continues from the ad callbacks, not from this method.
     */
    fun loadAdmob() {
        // A retry can come after the user has left this screen.
        if (!isAdded) return

        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(requireActivity(), "ca-app-pub-0000000000000000/0000000000", adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d("Tallelin", adError.toString())
                    mInterstitialAd = null
                    // Example: the first and second failures each retry, and the third raises the
                    // counter to 3, so credentials load without an ad.
                    admobInterstialLoadCounter++
                    if (admobInterstialLoadCounter<3) {
                        loadAdmob()
                    } else {
                        loadVpnCredentals()
                    }
                    Log.d("Tallelin", admobInterstialLoadCounter.toString())

                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d("Tallelin", "Ad was loaded")
                    // The load can finish after the fragment has detached; requireActivity below
                    // would throw then.
                    if (!isAdded) return

                    interstitialAd.setFullScreenContentCallback(object: FullScreenContentCallback() {
                        override fun onAdClicked() {
                            // Called when a click is recorded for an ad.
                            Log.d("Tallelin", "Ad was clicked.")
                        }

                        // Closing the ad is what moves the connect flow on to loading credentials.
                        override fun onAdDismissedFullScreenContent() {
                            // Called when ad is dismissed.
                            Log.d("Tallelin", "Ad dismissed fullscreen content.")
                            mInterstitialAd = null

                            if (MainActivity.vpnIsEnabled) {
                                stopVPN()
                            } else {
                                loadVpnCredentals()
                            }



                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            // Called when ad fails to show.
                            Log.e("Tallelin", "Ad failed to show fullscreen content.")
                            // A failed show uses the same counter and limit as a failed load.
                            admobInterstialLoadCounter++
                            mInterstitialAd = null

                            if (admobInterstialLoadCounter<3) {
                                loadAdmob()
                            } else {
                                loadVpnCredentals()
                            }
                        }

                        override fun onAdImpression() {
                            // Called when an impression is recorded for an ad.
                            Log.d("Tallelin", "Ad recorded an impression.")
                        }

                        override fun onAdShowedFullScreenContent() {
                            // Called when ad is shown.
                            Log.d("Tallelin", "Ad showed fullscreen content.")
                        }
                    })

                    interstitialAd.show(requireActivity())
                }
            })

    }




    /**
     * Tries the store app's market scheme first. If no app handles it, ActivityNotFoundException
     * triggers the web page for the same package.
     */
    private fun openGooglePlay() {
        val packageName = activity?.packageName
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
            )
        } catch (e: android.content.ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        inflater.inflate(R.menu.sample_menu,menu)
    }
    /**
     * Returning true marks the item as handled; other ids fall through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {


        return when (item.getItemId()) {


            R.id.rate_action -> {
                openGooglePlay()
                return true
            }


            R.id.about -> {


                aboutDialog()
                return true
            }

            else -> super.onOptionsItemSelected(item)
        }

    }

    /**
     * "Loading..." stays on the button until stopVPN's delayed reset or the later connect steps
     * change it.
     */
    private fun toggleVpn() {



        binding.connectButton.setText("Loading...")

        if (MainActivity.vpnIsEnabled) {

            stopVPN()
        } else {
            loadAdmob()
        }

    }


    /**
     * Inflates the about layout into a dialog; the version text is set here in code rather than
     * from the layout.
     */
    fun aboutDialog() {

        val builder = AlertDialog.Builder(requireContext())
        val inflater = LayoutInflater.from(requireContext())
        val view = inflater.inflate(R.layout.about, null)
        val version = view.findViewById<TextView>(R.id.app_version)
        version.setText("App Version: 1.2")
        builder.setView(view)

        builder.setPositiveButton(
            "Close"
        ) { dialog, which -> dialog.cancel() }


        builder.show()


    }

    fun getLocalIpAddress(): String? {
        // Iterating  NetworkInterfaces to find ip we want
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val enumIpAddr = networkInterface.inetAddresses
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress = enumIpAddr.nextElement()
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        return inetAddress.getHostAddress()
                    }
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        return null
    }


    /**
     * Reached in two ways: from the system after the VPN consent screen, or directly from
     * loadVpnCredentals when consent already exists. RESULT_OK shows the server that
     * loadVpnCredentals stored in MainActivity; any other result, such as a declined consent, goes
     * through stopVPN.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode == Activity.RESULT_OK) {
            if (MainActivity.vpnLocation == "Amsterdam") {
                binding.country.setImageDrawable(getResources().getDrawable(R.drawable.netherlands));
            } else if (MainActivity.vpnLocation == "Paris") {
                binding.country.setImageDrawable(getResources().getDrawable(R.drawable.france));
            } else {
                // Any location other than the two known ones clears the flag, so a previous
                // server's image does not stay visible.
                binding.country.setImageDrawable(null)
            }


            binding.country.setVisibility(View.VISIBLE);
            binding.serverHost.setText(MainActivity.vpnHost);
            binding.serverLocation.setText(MainActivity.vpnLocation)
            binding.connectButton.setText(
                "Disconnect"
            )
            binding.connectButton
                .setBackgroundColor(
                    binding.connectButton.getContext().getResources().getColor(R.color.red)
                )

            Toast.makeText(getActivity(),"VPN Activated, happy browsing!" , Toast.LENGTH_SHORT).show();
            val intent: Intent = Intent(getActivity(), ShadowsocksVpnService::class.java);


            // The service starts 500 ms after the UI update and toast; if the fragment has
            // detached by then, getActivity() is null and nothing starts.
            Handler().postDelayed(Runnable{


                getActivity()?.startService(intent)

            },500)

        } else {
            stopVPN();
        }

        super.onActivityResult(requestCode, resultCode, data)
    }



    /**
     * Picks one server and copies its password, host, port and location into MainActivity's static
     * fields. It then posts the connected notification and asks for VPN consent, which hands
     * control to onActivityResult.
     */
    fun loadVpnCredentals() {
        val database = FirebaseDatabase.getInstance()
        val myRef = database.getReference("VPNs")

        // Read once per connect: a later change under "VPNs" doesn't connect again.
        myRef.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The user may have left this screen before the read came back.
                if (!isAdded) return
                // An empty "VPNs" node would make nextInt(0) throw, so it returns early with the
                // button restored.
                if (dataSnapshot.childrenCount == 0L) {
                    binding.connectButton.setText("Connect")
                    return
                }

                // Pick a random server numbered from 1 to the number of children
                var vpnNumber: String  = "Server " + (Random().nextInt(dataSnapshot.childrenCount.toInt()) + 1)


                MainActivity.vpnPassword =
                    dataSnapshot.child(vpnNumber).child("Authentication").child("Password")
                        .getValue().toString()


                MainActivity.vpnHost =
                    dataSnapshot.child(vpnNumber).child("Address").child("Host").getValue().toString()


                MainActivity.vpnPort =
                    dataSnapshot.child(vpnNumber).child("Address").child("Port").getValue().toString()

                MainActivity.vpnLocation =
                    dataSnapshot.child(vpnNumber).child("Address").child("Location").getValue().toString()

                // VpnService.prepare returns null when this app already holds VPN consent;
                // otherwise it returns the intent for the system consent screen.
                val intent = VpnService.prepare(getActivity())


                val notificationIntent = Intent(getActivity(), MainActivity::class.java)

                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)


                // Tapping the notification brings MainActivity forward; FLAG_IMMUTABLE is required
                // for PendingIntents from API 31.
                val pendingIntent = PendingIntent.getActivity(
                    getActivity(),
                    0, notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )

                val builder = NotificationCompat.Builder(requireActivity().getApplicationContext(), CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle("ShadowWave VPN")
                    .setContentText("Connected to: " + MainActivity.vpnHost)
                    // Set the intent that will fire when the user taps the notification
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setOngoing(true)


                // The notification and the enabled flag are set before consent is granted. If
                // consent is declined, onActivityResult calls stopVPN, which cancels the same id
                // 6661.
                with(NotificationManagerCompat.from(requireContext())) {
                    // notificationId is a unique int for each notification that you must define
                    notify(6661, builder.build())
                    MainActivity.vpnIsEnabled = true
                }



                // Without a consent intent, the result path is run directly with RESULT_OK, so
                // both cases end in the same UI update and service start.
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_CONNECT)
                } else onActivityResult(REQUEST_CONNECT, Activity.RESULT_OK,null)



            }

            override fun onCancelled(error: DatabaseError) {
                // Failed to read value
                Log.w("Home", "Failed to read value.", error.toException())
                // A failed read only restores the button text; no server fields are changed.
                binding.connectButton.setText("Connect")
            }
        })
    }



    /**
     * Notification channels exist only from API 26; on older versions, notifications ignore the
     * channel id.
     */
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val descriptionText = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = descriptionText
            // Register the channel with the system.
            notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager!!.createNotificationChannel(channel)
        }
    }



    /**
     * Shows the toast only when a VPN was enabled, but always cancels the notification and resets
     * the UI, because it also cleans up after a declined consent.
     */
    fun stopVPN() {
        if (MainActivity.vpnIsEnabled) {

            Toast.makeText(getActivity(), "VPN disconnected", Toast.LENGTH_SHORT).show()
        }


            NotificationManagerCompat.from(binding.root.context).cancel(6661)
            binding.country.setVisibility(View.GONE);

            val activity = activity
            if (activity != null) { LocalBroadcastManager.getInstance(activity).sendBroadcast(stopVpIntent) }


            // The 2000 ms delay keeps "Loading..." visible before the button, address and colour
            // return to the disconnected state; vpnIsEnabled is cleared only here.
            Handler().postDelayed(Runnable{

                binding.serverLocation.setText("Local")

                binding.connectButton.setText("Connect")
                binding.serverHost.setText(getLocalIpAddress())
                binding.connectButton
                    .setBackgroundColor(
                        binding.connectButton.getContext().getResources()
                            .getColor(R.color.purple_700)
                    )
                MainActivity.vpnIsEnabled = false

            },2000)

    }

    private fun prepareStartService() {
    }



    override fun onDestroyView() {
        super.onDestroyView()
    }
}
