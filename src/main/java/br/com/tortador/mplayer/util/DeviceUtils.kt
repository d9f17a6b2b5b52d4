package br.com.tortador.mplayer.util

import java.net.Inet4Address
import java.net.NetworkInterface

object DeviceUtils {

    // Primeiro IPv4 que não seja de loopback, ou "0.0.0.0" sem rede
    fun getIpAddress(): String {
        return NetworkInterface.getNetworkInterfaces().toList()
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress ?: "0.0.0.0"
    }
}
