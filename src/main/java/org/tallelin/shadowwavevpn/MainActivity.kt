/*
 * Shows one screen at a time in the container view, swapping in a new HomeFragment or
 * DashboardFragment each time a navigation button is tapped. Each swap builds a fresh fragment, so
 * no screen keeps its own state between visits. State that must outlive a screen lives in the
 * companion fields.
 */
package org.tallelin.shadowwavevpn

import android.content.Context
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import org.tallelin.shadowwavevpn.ui.dashboard.DashboardFragment
import org.tallelin.shadowwavevpn.ui.home.HomeFragment

class MainActivity : AppCompatActivity() {

    /**
     * The connection state that HomeFragment writes and ShadowsocksVpnService reads. It outlives
     * the fragments, so a new HomeFragment shows the connected state.
     */
    companion object {
        var vpnIsEnabled = false
        var vpnHost = ""
        var vpnPort = ""
        var vpnPassword = ""
        var vpnLocation = ""
        var appContext: Context? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.navigation_home).setOnClickListener { show(HomeFragment()) }
        findViewById<Button>(R.id.navigation_dashboard).setOnClickListener { show(DashboardFragment()) }
        // On recreation the fragment manager restores the previous screen by itself. Replacing it
        // here would drop that screen and open home instead.
        if (savedInstanceState == null) {
            show(HomeFragment())
        }
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }
}
