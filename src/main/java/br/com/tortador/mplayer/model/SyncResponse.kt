/*
 * Sync reply with the activation flag, config and commands. Each command flag defaults to false.
 */
package br.com.tortador.mplayer.model

data class SyncResponse(
    val ativo: Boolean? = null,
    val config: ConfigModel? = null,
    val comandos: ComandosModel? = null
)

data class ComandosModel(
    val restart_device: Boolean = false,
    val reset_device: Boolean = false
)
