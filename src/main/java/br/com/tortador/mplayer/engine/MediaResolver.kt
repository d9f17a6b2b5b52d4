/*
 * Maps playlist items to files already stored under filesDir/media, choosing the case by the
 * trimmed, lowercased tipo. An image or video item gets the absolute path of the same-named file
 * in imagem/ or video/, but only when that file exists. Otherwise the item comes back unchanged
 * and keeps its remote url. A webview item always gets localPath set to a template index.html
 * built from template_id, with no existence check. resolverLista applies resolver to each item and
 * keeps the list order.
 */
package br.com.tortador.mplayer.engine

import android.content.Context

import br.com.tortador.mplayer.model.PlaylistItem

import java.io.File

/**
 * Responsável por converter o item da playlist
 * para um item que aponta para os arquivos locais.
 *
 * Esta classe não baixa arquivos.
 * Ela apenas resolve o caminho local correto.
 */

class MediaResolver(
    private val context: Context
) {

    private val mediaRoot =
        File(
            context.filesDir,
            "media"
        )

    /**
     * Resolve um item da playlist
     */
    fun resolver(
        item: PlaylistItem
    ): PlaylistItem {

        // Matching ignores case and surrounding spaces, so " Video " resolves as "video". Any
        // other tipo falls to else and is returned as is.
        return when (

            item.tipo.lowercase().trim()

        ) {

            // ==========================
            // IMAGEM OFFLINE
            // ==========================
            "imagem" -> {

                val fileName =
                    item.url
                        ?.substringAfterLast("/")
                        .orEmpty()

                val file =
                    File(
                        mediaRoot,
                        "imagem/$fileName"
                    )

                if (file.exists()) {

                    item.copy(
                        url = file.absolutePath
                    )

                } else {

                    item
                }
            }

            // ==========================
            // VÍDEO OFFLINE
            // ==========================
            "video" -> {

                val fileName =
                    item.url
                        ?.substringAfterLast("/")
                        .orEmpty()

                val file =
                    File(
                        mediaRoot,
                        "video/$fileName"
                    )

                if (file.exists()) {

                    item.copy(
                        url = file.absolutePath
                    )

                } else {

                    item
                }
            }

            // ==========================
            // WEBVIEW OFFLINE
            // ==========================
            "webview" -> {

                val local =
                    "${context.filesDir}" +
                    "/media/templates/" +
                    "${item.template_id}" +
                    "/index.html"

                // Only localPath changes here; url is left as it was.
                item.copy(
                    localPath = local
                )
            }

            else -> item
        }
    }

    /**
     * Resolve uma playlist inteira
     */
    fun resolverLista(

        lista: List<PlaylistItem>

    ): List<PlaylistItem> {

        return lista.map {

            resolver(it)
        }
    }
}
