// Stand-in for the tunnel device, which Robolectric lacks: a shadow of VpnService.Builder that
// records what is added and establishes a descriptor, kept once detached until the core closes it.
package tunnel

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {

    companion object {
        var established = listOf<String>()
        val detached = mutableMapOf<Int, ParcelFileDescriptor>()
    }

    @RealObject
    private lateinit var builder: VpnService.Builder
    private val added = mutableListOf<String>()

    @Implementation fun addAddress(address: String, prefixLength: Int) = builder.also { added.add("address $address/$prefixLength") }
    @Implementation fun addRoute(address: String, prefixLength: Int) = builder.also { added.add("route $address/$prefixLength") }
    @Implementation fun addDnsServer(address: String) = builder.also { added.add("dns $address") }
    @Implementation fun addAllowedApplication(packageName: String) = builder.also { added.add("app $packageName") }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        established = added
        return object : ParcelFileDescriptor(open(File.createTempFile("tun", null), MODE_READ_WRITE)) {
            override fun detachFd() = fd.also { detached[it] = this }
        }
    }
}
