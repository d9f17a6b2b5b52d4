package br.com.tortador.mplayer.download

// Arquivo sendo baixado e o percentual já recebido
data class DownloadStatus(
    val nome: String,
    val percentual: Int
)
