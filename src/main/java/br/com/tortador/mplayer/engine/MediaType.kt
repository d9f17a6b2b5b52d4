/*
 * Media kinds the player distinguishes; NONE marks unrecognized types.
 */
package br.com.tortador.mplayer.engine

enum class MediaType {
    VIDEO,
    IMAGE,
    WEBVIEW,
    NONE
}
