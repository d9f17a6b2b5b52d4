/*
 * Gathers a telemetry map with the device model, maker, Android and app versions, memory and free
 * storage.
 */
package br.com.tortador.mplayer.util

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs

object HardwareUtils {

    // Telemetria enviada junto com os logs de exibição
    fun coletarDados(context: Context): Map<String, Any> {
        // getMemoryInfo fills this object in place. availMem and totalMem are in bytes.
        val memoria = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoria)
        val pacote = context.packageManager.getPackageInfo(context.packageName, 0)
        // Values keep their own types (Long for memory and storage), hence Map<String, Any>. A
        // null versionName becomes an empty string.
        return mapOf(
            "modelo" to Build.MODEL,
            "fabricante" to Build.MANUFACTURER,
            "versao_android" to Build.VERSION.RELEASE,
            "versao_app" to (pacote.versionName ?: ""),
            "memoria_livre" to memoria.availMem,
            "memoria_total" to memoria.totalMem,
            "armazenamento_livre" to StatFs(context.filesDir.absolutePath).availableBytes
        )
    }
}
