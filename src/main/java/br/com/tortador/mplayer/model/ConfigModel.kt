package br.com.tortador.mplayer.model

// Cada campo tem padrão: campos omitidos pelo painel mantêm esses valores
data class ConfigModel(
    val orientacao: String = "landscape",
    val rotacao: Int = 0,
    val sync_interval: Int = 650,
    val log_interval: Int = 300,
    val show_toolbar: Boolean = true,
    val show_debug: Boolean = false,
    val show_clock: Boolean = false
)
