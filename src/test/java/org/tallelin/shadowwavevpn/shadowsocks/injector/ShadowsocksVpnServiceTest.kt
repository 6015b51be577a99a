/*
 * Runs the real service against an ss-server process and an echo server inside the test, both on
 * loopback. Traffic sent to ss-local's SOCKS port comes back intact only if both ends share the
 * password and method. start() launches the echo loop and ss-server on a free port, waits until it
 * listens, and points MainActivity's host and port at it. Each test then sets a password and
 * starts the service, and stop() tears everything down. Both binaries are started by bare name, so
 * they must be on the PATH.
 */
package org.tallelin.shadowwavevpn.shadowsocks.injector

import android.content.Intent
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.tallelin.shadowwavevpn.MainActivity

/** The tunnel through Debian's ss-local, against ss-server on loopback as the real peer. */
@RunWith(RobolectricTestRunner::class)
class ShadowsocksVpnServiceTest {

    private val loopback = InetAddress.getLoopbackAddress()

    private val echo = ServerSocket(0, 50, loopback)

    private lateinit var ssServer: Process

    private lateinit var service: ServiceController<ShadowsocksVpnService>

    @Before
    fun start() {
        // The accept loop ends when stop() closes the socket and accept throws. Each client gets
        // its own thread, which copies input back to output until the client closes.
        thread(isDaemon = true) {
            while (true) {
                val client = try { echo.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { client.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
        // Binding port 0 and closing the socket at once yields a free port number, which is then
        // handed to ss-server.
        val port = ServerSocket(0, 50, loopback).use { it.localPort }
        // The method matches the service's METHOD constant. A mismatch would stop traffic just as
        // a wrong password does.
        ssServer = ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", "$port", "-k", "server-secret",
            "-m", "chacha20-ietf-poly1305").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        awaitListening(port)
        MainActivity.vpnHost = "127.0.0.1"
        MainActivity.vpnPort = "$port"
    }

    @After
    fun stop() {
        service.destroy()
        ssServer.destroy()
        ssServer.waitFor()
        echo.close()
    }

    private fun startService(password: String) {
        MainActivity.vpnPassword = password
        // The flags value 0 and start id 1 are passed in, but onStartCommand reads only the
        // companion fields.
        service = Robolectric.buildService(ShadowsocksVpnService::class.java, Intent()).create().startCommand(0, 1)
    }

    private fun awaitListening(port: Int) {
        // Up to 50 tries spaced 100 ms apart, about five seconds in all, before the test fails.
        for (attempt in 1..50) {
            try {
                return Socket(loopback, port).close()
            } catch (e: ConnectException) {
                Thread.sleep(100)
            }
        }
        throw AssertionError("nothing listens on port $port")
    }

    /** Sends bytes through the SOCKS5 proxy on 127.0.0.1:1080 to the echo socket; gives what came back. */
    private fun throughTunnel(message: ByteArray): ByteArray {
        // ss-local starts asynchronously, so its port is polled until it accepts before the test
        // connects through it.
        awaitListening(1080)
        Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 1080))).use { socket ->
            socket.soTimeout = 5000
            // The proxy, not this socket, opens the connection to the echo port, so the bytes pass
            // through ss-local and ss-server.
            socket.connect(InetSocketAddress(loopback, echo.localPort))
            socket.getOutputStream().write(message)
            // A failed read, including a timeout after 5000 ms, becomes an empty array, so callers
            // compare results instead of catching exceptions.
            return try { socket.getInputStream().readNBytes(message.size) } catch (e: IOException) { ByteArray(0) }
        }
    }

    /**
     * Matches direct children of the test process by command name. ss-local qualifies because the
     * service started it from this process.
     */
    private fun ssLocalRuns() = ProcessHandle.current().children()
        .anyMatch { it.info().command().orElse("").endsWith("ss-local") }

    @Test
    fun tunnelCarriesTrafficUntilStopped() {
        startService("server-secret")
        val message = "through the wave".toByteArray()
        assertArrayEquals(message, throughTunnel(message))
        assertTrue(ssLocalRuns())

        LocalBroadcastManager.getInstance(service.get()).sendBroadcast(Intent("stopVpnIntent"))
        // The local broadcast is delivered on the main looper, so idling runs the receiver's
        // release() and stopSelf().
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(ssLocalRuns())
        // A refused connection on port 1080 shows that release() waited for ss-local to exit and
        // free its port.
        assertTrue(try { Socket("127.0.0.1", 1080).close(); false } catch (e: ConnectException) { true })
    }

    @Test
    fun wrongPasswordReachesNothing() {
        startService("another-secret")
        val message = "through the wave".toByteArray()
        // With mismatched passwords the bytes are expected not to come back intact. An empty array
        // from a failed read also passes this check.
        assertFalse(message.contentEquals(throughTunnel(message)))
    }
}
