package br.com.tortador.mplayer.model

// Dados mostrados na barra de debug
data class DebugInfo(
    val nomeDoPonto: String,
    val indiceAtual: Int,
    val totalItens: Int,
    val tipoMidia: String,
    val segundosAtual: Int
)
