package br.com.tortador.mplayer.model

/**
 * Um item da playlist. Os valores padrão valem quando o painel omite o campo
 * (duracao 0 faz o player usar 10 s). localPath é preenchido pelo MediaResolver.
 */
data class PlaylistItem(
    val id: Int = 0,
    val titulo: String = "",
    val tipo: String = "",
    val url: String? = null,
    val duracao: Int = 0,
    val template_id: String? = null,
    val campanha_id: Int? = null,
    val localPath: String? = null
)
