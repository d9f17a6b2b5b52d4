/*
 * Request body that pairs a device id with log entries as string maps and a telemetry map.
 */
package br.com.tortador.mplayer.model

data class LogRequest(
    val hardware_id: String,
    val logs: List<Map<String, String>>,
    val telemetria: Map<String, Any>
)
