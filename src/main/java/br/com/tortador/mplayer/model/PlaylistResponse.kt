/*
 * Playlist reply with the hash, the point info and the items, any of which may be absent.
 */
package br.com.tortador.mplayer.model

data class PlaylistResponse(
    val playlist_hash: String? = null,
    val ponto_info: PontoInfo? = null,
    val playlist: List<PlaylistItem>? = null
)

data class PontoInfo(
    val id: Int = 0,
    val nome_ponto: String? = null
)
