/*
 * Downloads the files of playlist items into filesDir/media and exposes progress as a StateFlow.
 * baixarArquivos runs on the IO dispatcher and asks destinoDe for each item's path. It skips items
 * with no URL, an unknown type or a file already on disk, and passes the rest to baixar. When the
 * loop ends the status goes back to null.
 */
package br.com.tortador.mplayer.download

import android.content.Context
import android.util.Log
import br.com.tortador.mplayer.model.PlaylistItem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Baixa as mídias da playlist para filesDir/media, nos caminhos que o MediaResolver e o
 * PlayerActivity procuram. Cada arquivo é gravado ao lado (.tmp) e só movido quando completo.
 */
class DownloadManager(private val context: Context) {

    private val TAG = "DOWNLOAD"
    private val client = OkHttpClient()

    // null quando nenhum download está em andamento
    private val _status = MutableStateFlow<DownloadStatus?>(null)
    val status: StateFlow<DownloadStatus?> = _status

    suspend fun baixarArquivos(itens: List<PlaylistItem>) = withContext(Dispatchers.IO) {
        for (item in itens) {
            val url = item.url ?: continue
            val destino = destinoDe(item) ?: continue
            // A file already present counts as done, so a later URL with the same last segment is
            // not fetched again.
            if (destino.exists()) continue
            try {
                baixar(url, destino)
            } catch (e: Exception) {
                // Uma falha não impede os outros arquivos
                Log.e(TAG, "❌ Falha ao baixar $url", e)
            }
        }
        _status.value = null
    }

    fun estaPronto(path: String): Boolean = File(path).exists()

    private fun destinoDe(item: PlaylistItem): File? {
        val media = File(context.filesDir, "media")
        // The type is lowercased and trimmed first, so " Video" matches. An image URL ending in
        // /a/b.png lands at media/imagem/b.png.
        return when (val tipo = item.tipo.lowercase().trim()) {
            "imagem", "video" -> File(media, "$tipo/${item.url?.substringAfterLast("/")}")
            "webview" -> File(media, "templates/${item.template_id ?: "3"}/index.html")
            else -> null
        }
    }

    private fun baixar(url: String, destino: File) {
        // Set to 0 before the request, so a failing file stays visible in status until the loop
        // resets it.
        _status.value = DownloadStatus(destino.name, 0)
        client.newCall(Request.Builder().url(url).build()).execute().use { resposta ->
            if (!resposta.isSuccessful) throw IllegalStateException("HTTP ${resposta.code}")
            val corpo = resposta.body!!
            val total = corpo.contentLength()
            destino.parentFile?.mkdirs()
            val temporario = File(destino.parentFile, destino.name + ".tmp")
            temporario.outputStream().use { saida ->
                val entrada = corpo.byteStream()
                val buffer = ByteArray(64 * 1024)
                var recebidos = 0L
                while (true) {
                    val lidos = entrada.read(buffer)
                    if (lidos < 0) break
                    saida.write(buffer, 0, lidos)
                    recebidos += lidos
                    // Computed in Long before the Int cast: 32768 of 65536 bytes gives 50. When
                    // the length is unknown, total is -1 and the status stays at 0.
                    if (total > 0) _status.value = DownloadStatus(destino.name, (recebidos * 100 / total).toInt())
                }
            }
            // Reached only after the copy loop ends and the .tmp stream is closed, so an
            // interrupted download never leaves a partial file at the destination path.
            temporario.renameTo(destino)
        }
        Log.d(TAG, "✅ Baixado: ${destino.absolutePath}")
    }
}
