package br.com.tortador.mplayer.model

// Corpo de gerar-codigo e checar-ativacao
data class DeviceModel(
    val hardware_id: String
)
