package app.discovery

import android.app.Activity
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.util.Collections

/**
 * Samba局域网磁盘扫描
 */
class SambaDiscoveryListener(activity: Activity) : NsdManager.DiscoveryListener {

    val nsdManager = activity.getSystemService(Context.NSD_SERVICE) as NsdManager

    /**
     * Names are added and removed by NsdManager callbacks and read by AppPlugin, so the list is
     * synchronized. A repeated name is stored twice, and a loss removes one copy.
     */
    val serviceNames: MutableList<String> = Collections.synchronizedList(ArrayList<String>())

    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        nsdManager.stopServiceDiscovery(this)
    }

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
        // ignore
    }

    override fun onDiscoveryStarted(serviceType: String) {
        // ignore
    }

    override fun onDiscoveryStopped(serviceType: String) {
        // ignore
    }

    override fun onServiceFound(serviceInfo: NsdServiceInfo) {
        // Only the exact type "_smb._tcp." is kept. Other types are logged and ignored.
        if (serviceInfo.serviceType != "_smb._tcp.") {
            Log.i("SambaDiscovery", "not match service type: ${serviceInfo.serviceType}")
            return
        }
        serviceNames.add(serviceInfo.serviceName)
    }

    override fun onServiceLost(serviceInfo: NsdServiceInfo) {
        serviceNames.remove(serviceInfo.serviceName)
    }
}
