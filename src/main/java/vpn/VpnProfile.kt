/*
 * Plain holders of one VPN setup: a profile carries its servers, each a host and port, along with
 * app, domain and IP lists and integer mode codes.
 */
package vpn

class ServerEntry(val host: String, val port: Long)

class VpnProfile(
    val allowedApps: List<String>,
    val servers: List<ServerEntry>,
    val domains: List<String>,
    val alwaysProxyDomains: List<String>,
    val alwaysProxyIps: List<String>,
    val ips: MutableList<String>,
    val routeMode: Int,
    val dnsMode: Int,
    val mux: Int,
    val protocol: String,
    val uid: String,
    val serverName: String,
    val alterId: Long,
)
