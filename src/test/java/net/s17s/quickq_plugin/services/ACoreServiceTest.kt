/*
 * Robolectric tests of ACoreService: each test gets a created service, calls startVpn and stopVpn
 * with profiles from profile(), and checks the VpnService.Builder shadow, the Acore stub, the
 * callbacks logged in calls and service.log. Acore and the shadow hold static state shared by all
 * tests.
 */
package net.s17s.quickq_plugin.services

import acore.Acore
import android.app.Notification.FLAG_ONGOING_EVENT
import android.app.Service
import android.content.Context
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import tunnel.ShadowVpnServiceBuilder
import vpn.ServerEntry
import vpn.VpnProfile

@RunWith(RobolectricTestRunner::class)
class ACoreServiceTest {

    /**
     * JUnit builds a new test object per test, so create() gives each test its own service.
     */
    private val controller = Robolectric.buildService(ACoreService::class.java).create()
    private val service = controller.get()
    private val calls = mutableListOf<String>()

    /**
     * Runs after controller is created, so callbacks fired in onCreate are not recorded here.
     */
    init {
        ACoreService.setStopCallback { calls.add("stop") }
        ACoreService.setStartCallback { calls.add("start") }
    }

    @After
    fun destroy() {
        controller.destroy()
    }

    /**
     * Server i is s{i}.example.org on port 443 + i, so by default s0 is on 443 and s1 is on 444.
     */
    private fun profile(routeMode: Int = 0, dnsMode: Int = 0, protocol: String = "b", servers: Int = 2) = VpnProfile(
        listOf("org.example.app"), List(servers) { ServerEntry("s$it.example.org", 443L + it) },
        listOf(), listOf(), listOf(), mutableListOf("192.0.2.1"), routeMode, dnsMode, 1, protocol, "user-1", "sni", 4,
    )

    /**
     * readText throws if onCreate never created the file.
     */
    private fun log() = File(service.getDir("flutter", Context.MODE_PRIVATE), "service.log").readText()

    private fun asset(name: String) = service.assets.open(name).reader().readText()

    @Test
    fun createPostsNotificationAndOpensLog() {
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(service.packageName, notification.channelId)
        assertEquals(FLAG_ONGOING_EVENT, notification.flags and FLAG_ONGOING_EVENT)
        assertSame(service, ACoreService.getInstance())
        assertEquals("", log())
    }

    @Test
    fun startCommandSetsInstance() {
        val other = Robolectric.buildService(ACoreService::class.java).get()
        // A service that skipped onCreate, given a null intent, must still return START_STICKY and
        // replace the instance.
        assertEquals(Service.START_STICKY, other.onStartCommand(null, 0, 1))
        assertSame(other, ACoreService.getInstance())
    }

    @Test
    fun startVpnSetsUpTunnelAndCore() {
        service.startVpn(profile())
        assertEquals(
            listOf("address 10.233.233.233/30", "route 0.0.0.0/0", "app org.example.app", "dns 8.8.4.4", "dns 8.8.8.8"),
            ShadowVpnServiceBuilder.established,
        )
        val params = Acore.params!!
        assertEquals(listOf("8.8.8.8", "user-1", 4L, true, true), listOf(params.dns, params.uid, params.alterID, params.mux, params.uot))
        assertEquals(
            listOf("s0.example.org:443 b sni /ws", "s1.example.org:444 b sni /ws"),
            Acore.connectInfos.map { "${it.host}:${it.port} ${it.protocol} ${it.serverName} ${it.wsPath}" },
        )
        assertEquals(listOf("192.0.2.1", "s0.example.org", "s1.example.org"), Acore.ips)
        assertTrue(ACoreService.isRunning())
        // startVpn fires stop before start.
        assertEquals(listOf("stop", "start"), calls)
        assertEquals("core started\n", log())
    }

    @Test
    fun stopVpnStopsCoreAndClosesLog() {
        service.startVpn(profile())
        service.stopVpn()
        assertFalse(ACoreService.isRunning())
        service.onRevoke()
        controller.destroy()
        // Three more stops follow, yet only one core stopped line is logged.
        assertEquals(listOf("stop", "start", "stop", "stop", "stop"), calls)
        assertEquals("core started\ncore stopped\n", log())
    }

    @Test
    fun dnsAndDirectListsFollowRouteAndDnsMode() {
        service.startVpn(profile(1, 1))
        // drop(3) skips the first three entries, leaving the DNS servers.
        assertEquals(listOf("dns 223.5.5.5", "dns 114.114.114.114"), ShadowVpnServiceBuilder.established.drop(3))
        assertEquals("114.114.114.114", Acore.params!!.dns)
        assertNull(Acore.settings["chinaIPs"])
        // The stub's stop clears settings and lists; setConnectInfo appends, so without it they
        // would pile up.
        service.stopVpn()
        service.startVpn(profile(1, 0))
        assertEquals("8.8.8.8", Acore.params!!.dns)
        // routeMode 1 leaves chinaIPs unset under both DNS modes.
        assertNull(Acore.settings["chinaIPs"])
        service.stopVpn()
        service.startVpn(profile())
        assertEquals(asset("china_ip_list.txt"), Acore.settings["chinaIPs"])
        assertEquals(asset("direct-list.txt"), Acore.settings["chinaDomains"])
    }

    @Test
    fun protocolCodesMapToTransportAndProxy() {
        // Entries read code, transport, proxy, user: c gives ws, t and user-1; d gives l, l and an
        // empty user, hence the trailing space.
        for (mapped in listOf("c ws t user-1", "d l l ", "e l l ", "f j t user-1", "g j t user-1", "h h v ")) {
            service.startVpn(profile(protocol = mapped.take(1)))
            assertEquals(mapped, "${mapped[0]} ${Acore.connectInfos[0].protocol} ${Acore.params!!.proxy} ${Acore.params!!.user}")
            service.stopVpn()
        }
    }

    @Test
    fun startVpnFailureStopsCoreAndThrows() {
        assertThrows(IllegalStateException::class.java) { service.startVpn(profile(servers = 0)) }
        assertEquals(listOf("stop"), calls)
        // detachFd fills detached and the stub's stop empties it, so empty means no detached
        // descriptor is left.
        assertTrue(ShadowVpnServiceBuilder.detached.isEmpty())
        assertEquals("no server to connect to", ShadowLog.getLogsForTag("quickq_service").last().msg)
    }
}
