package org.landara.lite.stubs

import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import java.io.File

/**
 * Stand-in for the device's TUN interface (a shadow of [VpnService.Builder], registered in
 * robolectric.properties). Robolectric's Builder cannot parse the String addresses and establishes
 * nothing; this one records what the app asks for, keeps the Builder's own rules (an unknown
 * package is refused, allowed and disallowed apps cannot be mixed) and establishes a descriptor
 * on a plain file in place of the TUN device.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var realBuilder: VpnService.Builder

    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val allowedApps = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return realBuilder
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return realBuilder
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        dnsServers += address
        return realBuilder
    }

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        if (disallowedApps.isNotEmpty()) throw UnsupportedOperationException("addDisallowedApplication already called")
        allowedApps += verified(packageName)
        return realBuilder
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        if (allowedApps.isNotEmpty()) throw UnsupportedOperationException("addAllowedApplication already called")
        disallowedApps += verified(packageName)
        return realBuilder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        lastEstablished = this
        val tun = File.createTempFile("tun", ".dev").apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    private fun verified(packageName: String): String {
        // Throws NameNotFoundException for a package that is not installed, as the device does.
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        return packageName
    }

    companion object {
        /** The Builder whose [establish] ran last: what the tunnel was built with. */
        @JvmStatic
        var lastEstablished: ShadowVpnServiceBuilder? = null

        @Resetter
        @JvmStatic
        fun reset() {
            lastEstablished = null
        }
    }
}
