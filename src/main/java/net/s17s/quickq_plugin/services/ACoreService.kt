/*
 * Runs a VPN service that builds a tunnel from a VpnProfile, configures the Acore proxy core with
 * servers, routing lists and DNS, then hands the tunnel descriptor to the core and starts it. The
 * companion object holds the current instance, a running flag and start/stop callbacks that other
 * code reads or sets, and startVpn and stopVpn update that flag and fire the callbacks. onCreate
 * prepares the Go runtime context, opens PluginHost and enters the foreground before startVpn is
 * useful, while onRevoke and onDestroy both go through stopVpn.
 */
package net.s17s.quickq_plugin.services

import acore.Acore
import acore.ConnectConfig
import acore.CoreServerParams
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import go.Seq
import io.flutter.Log
import java.io.ByteArrayOutputStream
import vpn.PluginHost
import vpn.ServerEntry
import vpn.VpnProfile

class ACoreService : VpnService() {

    companion object {

        /**
         * Set in onCreate and onStartCommand and not cleared anywhere in this class.
         */
        private var instance: ACoreService? = null
        private var running: Boolean = false
        /**
         * Both callbacks default to no-ops, so firing them before registration does nothing.
         */
        private var startCallback: () -> Unit = {}
        private var stopCallback: () -> Unit = {}

        fun getInstance(): ACoreService? {
            return instance
        }

        fun isRunning(): Boolean {
            return running
        }

        fun setStartCallback(callback: () -> Unit) {
            startCallback = callback
        }

        fun setStopCallback(callback: () -> Unit) {
            stopCallback = callback
        }

    }

    /**
     * After startVpn detaches its descriptor, this object no longer owns the fd the core uses.
     */
    private var tunInterface: ParcelFileDescriptor? = null

    /**
     * Reads the whole asset in 1024-byte chunks and decodes it with the platform default charset.
     */
    private fun readAsset(fileName: String): String {
        val inputStream = assets.open(fileName)
        val outputStream = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var length = 0
        while ((inputStream.read(buffer).also { length = it }) != -1) {
            outputStream.write(buffer, 0, length)
        }
        outputStream.close()
        inputStream.close()
        return outputStream.toString()
    }

    fun startVpn(vpnProfile: VpnProfile) {
        Acore.registerLogHooker { log: String -> PluginHost.getInstance().writeLog(log) }
        // The route with prefix 0 sends all IPv4 traffic into the tunnel; with an empty
        // allowedApps list no app filter is added, so Android routes every app.
        val builder = Builder().setSession("QuickQ").setMtu(1500).addAddress("10.233.233.233", 30)
            .addRoute("0.0.0.0", 0)
        vpnProfile.allowedApps.forEach { app: String ->
            builder.addAllowedApplication(app)
        }
        val dns: String
        // The same address chosen for dns is given to the core below, so tunnel and core
        // resolve through one server.
        if (vpnProfile.routeMode == 1 && vpnProfile.dnsMode == 1) {
            builder.addDnsServer("223.5.5.5")
            dns = "114.114.114.114"
        } else {
            builder.addDnsServer("8.8.4.4")
            dns = "8.8.8.8"
        }
        builder.addDnsServer(dns)
        // Both routing lists are loaded only when routeMode and dnsMode are both 0.
        if (vpnProfile.routeMode == 0 && vpnProfile.dnsMode == 0) {
            Acore.setChinaIPs(readAsset("china_ip_list.txt"))
            Acore.setChinaDomains(readAsset("direct-list.txt"))
        }
        tunInterface = builder.establish()

        val coreServerParams = CoreServerParams()
        coreServerParams.dns = dns
        // mux is on only when the profile value is exactly 1.
        coreServerParams.uot = true
        coreServerParams.alterID = vpnProfile.alterId
        coreServerParams.uid = vpnProfile.uid
        coreServerParams.proxy = "v"
        coreServerParams.mux = vpnProfile.mux == 1

        // Map the profile's protocol code to the core's proxy kind and transport
        var networkType = vpnProfile.protocol
        // Codes not listed keep the protocol code as transport and proxy "v"; for example "c"
        // gives transport "ws", proxy "t" and user set to uid.
        when (vpnProfile.protocol) {
            "c" -> {
                networkType = "ws"
                coreServerParams.proxy = "t"
                coreServerParams.user = coreServerParams.uid
            }
            "e" -> {
                networkType = "l"
                coreServerParams.proxy = "l"
            }
            "d" -> {
                networkType = "l"
                coreServerParams.proxy = "l"
            }
            "f" -> {
                networkType = "j"
                coreServerParams.proxy = "t"
                coreServerParams.user = coreServerParams.uid
            }
            "g" -> {
                networkType = "j"
                coreServerParams.proxy = "t"
                coreServerParams.user = coreServerParams.uid
            }
        }
        // Each server host is also appended to vpnProfile.ips, so the setIP loop below receives
        // server hosts too; every server gets the same transport, server name and "/ws" path.
        vpnProfile.servers.forEach { server: ServerEntry ->
            vpnProfile.ips.add(server.host)
            val connectConfig = ConnectConfig()
            connectConfig.port = server.port
            connectConfig.host = server.host
            connectConfig.protocol = networkType
            connectConfig.serverName = vpnProfile.serverName
            connectConfig.wsPath = "/ws"
            Acore.setConnectInfo(connectConfig)
        }
        // Each list is passed as one newline-separated string.
        Acore.setAlwaysProxyDomains(vpnProfile.alwaysProxyDomains.joinToString(separator = "\n"))
        Acore.setAlwaysProxyIPs(vpnProfile.alwaysProxyIps.joinToString(separator = "\n"))
        vpnProfile.domains.forEach { domain: String -> Acore.setDomain(domain) }
        vpnProfile.ips.forEach { ip: String -> Acore.setIP(ip) }
        // detachFd hands ownership of the descriptor to the core, which must close it.
        Acore.setFD(tunInterface!!.detachFd())

        try {
            // The first callback protects every socket fd the core opens so its own traffic
            // bypasses the tunnel; the four-argument callback ignores its values.
            Acore.start(coreServerParams, { fd: Long ->
                protect(fd.toInt())
            }, { _: Long, _: Long, _: Long, _: Long ->
            }, null)
            // On success the stop callback fires before the start callback.
            running = true
            stopCallback.invoke()
            startCallback.invoke()
        } catch (e: Exception) {
            // On failure the core is stopped, the flag cleared and the stop callback fired before
            // the exception is rethrown to the caller.
            Log.e("quickq_service", e.localizedMessage)
            Acore.stop()
            running = false
            stopCallback.invoke()
            throw e
        }
    }

    fun stopVpn() {
        Acore.stop()
        running = false
        stopCallback.invoke()
        // Closes the PluginHost that onCreate opened.
        PluginHost.getInstance().close()
    }

    override fun onCreate() {
        super.onCreate()
        // The Go runtime context is set before any Acore call.
        Seq.setContext(this.applicationContext)
        Acore.pVersion()
        try {
            // A failure to open is swallowed and the service keeps starting.
            PluginHost.getInstance().open(getDir("flutter", Context.MODE_PRIVATE).path)
        } catch (_: Exception) {

        }
        instance = this
        // The channel id is the package name, so a channel with that id is expected to exist.
        val notification = NotificationCompat.Builder(
            this, packageName
        ).setPriority(NotificationCompat.PRIORITY_MAX).setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
            .setVibrate(null).setLights(0, 0, 0).setSound(null).setDefaults(8).setChannelId(packageName).build()
        startForeground(
            Int.MAX_VALUE,
            notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        this.stopVpn()
    }

    override fun onRevoke() {
        super.onRevoke()
        this.stopVpn()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent is not
     * read.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        instance = this
        return START_STICKY
    }
}
