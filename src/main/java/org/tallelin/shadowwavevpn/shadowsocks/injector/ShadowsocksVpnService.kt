/*
 * Writes a JSON config from MainActivity's companion fields, starts ss-local on it as a child
 * process, then establishes a VPN interface and hands its descriptor to Tun2Socks. The process and
 * the interface are held in two fields. release() tears both down before every start, when the
 * stop broadcast arrives, and in onDestroy. The stop receiver is registered for exactly the span
 * from onCreate to onDestroy.
 */
package org.tallelin.shadowwavevpn.shadowsocks.injector

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.File
import java.net.InetAddress

import org.json.JSONObject
import org.tallelin.shadowwavevpn.MainActivity
import org.tallelin.shadowwavevpn.shadowsocks.injector.utils.Utils

import tun2socks.Tun2Socks

/**
 * Runs the tunnel for the server that HomeFragment stored in MainActivity: ss-local (the
 * Shadowsocks client of shadowsocks-libev) gives a SOCKS5 proxy on 127.0.0.1:1080, and tun2socks
 * carries the VPN interface's traffic into it. The local broadcast "stopVpnIntent" ends it.
 */
class ShadowsocksVpnService : VpnService() {

    private var ssLocal: Process? = null

    private var vpnInterface: ParcelFileDescriptor? = null

    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            release()
            stopSelf()
        }
    }

    override fun onCreate() {
        super.onCreate()
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, IntentFilter("stopVpnIntent"))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start command replaces the running tunnel. Without this call the old ss-local
        // would keep port 1080 and the old interface would stay open.
        release()
        val config = File(filesDir, "ss-local.json")
        // toInt() throws NumberFormatException when the stored port is empty or not a number, and
        // it does so before any process is started.
        Utils.printToFile(config, JSONObject()
            .put("server", MainActivity.vpnHost)
            .put("server_port", MainActivity.vpnPort.toInt())
            .put("password", MainActivity.vpnPassword)
            .put("method", METHOD)
            .put("local_address", SOCKS_HOST)
            .put("local_port", SOCKS_PORT)
            .toString())
        val command = listOf("ss-local", "-c", config.absolutePath)
        Log.i(TAG, Utils.makeString(command, " "))
        ssLocal = ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(File(filesDir, "ss-local.log")).start()

        // establish() returns null when the app has not been prepared for VPN use. In that case
        // Tun2Socks is not started, but ss-local keeps running until release().
        vpnInterface = Builder()
            .setSession("ShadowWave VPN")
            .addAddress(InetAddress.getByName("10.0.0.2"), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .establish()
        vpnInterface?.let { Tun2Socks.start(it, "$SOCKS_HOST:$SOCKS_PORT") }
        return START_NOT_STICKY
    }

    /**
     * Tun2Socks stops before ss-local, so nothing is still forwarding into the proxy. waitFor
     * blocks until the process has exited, which frees its port for the next start. Nulling the
     * fields makes a second call, as when stopSelf leads to onDestroy, do nothing further.
     */
    private fun release() {
        Tun2Socks.stop()
        ssLocal?.destroy()
        ssLocal?.waitFor()
        ssLocal = null
        vpnInterface?.close()
        vpnInterface = null
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver)
        release()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "ShadowsocksVpnService"
        private const val METHOD = "chacha20-ietf-poly1305"
        private const val SOCKS_HOST = "127.0.0.1"
        private const val SOCKS_PORT = 1080
    }
}
