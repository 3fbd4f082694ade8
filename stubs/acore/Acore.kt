// Stand-in for acore, the proxy core in Go bound with gomobile, which no registry serves. The core
// cannot run here: it keeps what it is given until it stops and closes the tunnel.
package acore

import tunnel.ShadowVpnServiceBuilder

class CoreServerParams {
    var dns = ""
    var uid = ""
    var user = ""
    var proxy = ""
    var alterID = 0L
    var mux = false
    var uot = false
}

class ConnectConfig {
    var host = ""
    var port = 0L
    var protocol = ""
    var wsPath = ""
    var serverName = ""
}

object Acore {
    private var logHooker: (String) -> Unit = {}
    var params: CoreServerParams? = null
    val settings = mutableMapOf<String, Any>()
    val connectInfos = mutableListOf<ConnectConfig>()
    val domains = mutableListOf<String>()
    val ips = mutableListOf<String>()

    fun registerLogHooker(hooker: (String) -> Unit) { logHooker = hooker }
    fun setChinaIPs(ips: String) { settings["chinaIPs"] = ips }
    fun setChinaDomains(domains: String) { settings["chinaDomains"] = domains }
    fun setConnectInfo(config: ConnectConfig) { connectInfos.add(config) }
    fun setAlwaysProxyDomains(domains: String) { settings["alwaysProxyDomains"] = domains }
    fun setAlwaysProxyIPs(ips: String) { settings["alwaysProxyIPs"] = ips }
    fun setDomain(domain: String) { domains.add(domain) }
    fun setIP(ip: String) { ips.add(ip) }
    fun setFD(fd: Int) { settings["fd"] = fd }
    fun pVersion() = "stand-in"

    fun start(params: CoreServerParams, protect: (Long) -> Boolean, traffic: (Long, Long, Long, Long) -> Unit, listener: Any?) {
        check(connectInfos.isNotEmpty()) { "no server to connect to" }
        this.params = params
        logHooker("core started")
    }

    fun stop() {
        logHooker("core stopped")
        (settings["fd"] as Int?)?.let { ShadowVpnServiceBuilder.detached.remove(it)?.close() }
        params = null
        settings.clear()
        connectInfos.clear()
        domains.clear()
        ips.clear()
    }
}
