/*
 * Finds this device's first usable IPv4 address and joins it with a fixed port into an HTTP base
 * URL. getApiAddress depends on address, so it returns null whenever no interface has a qualifying
 * address.
 */
package tv.zalvilio.flutter.utile

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

class Network {
  companion object {
    // First non-loopback, non-link-local IPv4 address of this device
    val address: String?
      get() {
        // Each interface gives at most its first qualifying address, and interfaces with none map
        // to null and are dropped, so the order in which interfaces are listed decides which
        // address wins.
        return Collections.list(NetworkInterface.getNetworkInterfaces())
          .map { networkInterface ->
            Collections.list(networkInterface.inetAddresses)
              .firstOrNull { inetAddress ->
                !inetAddress.isLoopbackAddress && !inetAddress.isLinkLocalAddress && inetAddress is Inet4Address
              }
          }
          .filterNotNull()
          .firstOrNull()
          ?.hostAddress
          ?.toString()
      }

    val port: String
      get() {
        return "7072"
      }

    fun getApiAddress(): String? {
      return address?.let { "http://$it:${port}" }
    }
  }
}
