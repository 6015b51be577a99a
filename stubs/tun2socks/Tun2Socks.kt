/*
 * Stand-in for tun2socks, the userspace network stack that carries a VPN interface's packets into a
 * SOCKS5 proxy; no registry serves one here. It only records that it was started and stopped.
 */
package tun2socks

import android.os.ParcelFileDescriptor
import android.util.Log

object Tun2Socks {
    private var running = false

    fun start(tun: ParcelFileDescriptor, socksServer: String) {
        Log.i("Tun2Socks", "stand-in: fd ${tun.fd} to SOCKS5 $socksServer")
        running = true
    }

    fun stop() {
        if (running) Log.i("Tun2Socks", "stand-in: stopped")
        running = false
    }
}
