/*
 * Keeps the player's local state in two places: the playlist as JSON in playlist.json under
 * filesDir, and the config, point name, point id and playlist hash in the mplayer_prefs
 * SharedPreferences. Exhibition log lines are appended to logs/exibicoes.log, read back line by
 * line, and trimmed by count once sent. limparTudo wipes the preferences and every filesDir entry
 * except playlist.json. The cached playlist therefore survives a reset while its hash does not.
 */
package br.com.tortador.mplayer.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import br.com.tortador.mplayer.model.ConfigModel
import br.com.tortador.mplayer.model.PlaylistItem
import com.google.gson.Gson
import java.io.File

class StorageManager(private val context: Context) {

    private val gson = Gson()
    private val prefs: SharedPreferences =
        context.getSharedPreferences("mplayer_prefs", Context.MODE_PRIVATE)

    // Lista de arquivos/pastas que NÃO podem ser apagados no limparTudo
    private val arquivosPreservados = listOf(
        "playlist.json"
    )

    // ---------------------------------------------------------
    // PLAYLIST (usa filesDir)
    // ---------------------------------------------------------

    fun salvarPlaylist(playlist: List<PlaylistItem>) {
        val json = gson.toJson(playlist)
        val file = File(context.filesDir, "playlist.json")
        // writeText replaces the whole file; an empty list is stored as [], which reads back as an
        // empty list.
        file.writeText(json)
    }

    fun lerPlaylist(): List<PlaylistItem> {
        val file = File(context.filesDir, "playlist.json")
        if (!file.exists()) return emptyList()

        return try {
            val json = file.readText()
            // Parsing as an array avoids the erased generic type of List<PlaylistItem>; an empty
            // or corrupt file fails here and the catch yields an empty list.
            gson.fromJson(json, Array<PlaylistItem>::class.java).toList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    // ---------------------------------------------------------
    // CONFIG (usa SharedPreferences → apagado no Limpar tudo)
    // ---------------------------------------------------------

    fun salvarConfig(config: ConfigModel) {
        // apply() writes to disk asynchronously, but the value is visible to reads on this prefs
        // object at once.
        prefs.edit().putString("app_config", gson.toJson(config)).apply()
    }

    fun lerConfig(): ConfigModel? {
        val json = prefs.getString("app_config", null) ?: return null

        return try {
            gson.fromJson(json, ConfigModel::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun salvarNomePonto(nome: String) {
        prefs.edit().putString("nome_ponto", nome).apply()
    }

    fun lerNomePonto(): String {
        // The elvis is needed only because getString is typed nullable; the default already covers
        // a missing key.
        return prefs.getString("nome_ponto", "Desconhecido") ?: "Desconhecido"
    }


    fun salvarPontoId(id: Int) {
        prefs.edit().putInt("ponto_id", id).apply()
    }

    fun lerPontoId(): Int {
        // Returns 0 until an id has been saved.
        return prefs.getInt("ponto_id", 0)
    }


    fun limparTudo() {
        Log.d("StorageManager", "INICIANDO LIMPEZA SELETIVA")

        // 1. Limpa SharedPreferences (config, nome_ponto, etc)
        prefs.edit().clear().apply()

        // 2. Limpa arquivos internos, exceto os preservados
        val root = context.filesDir
        // listFiles() returns null if filesDir cannot be listed, and then nothing is deleted; the
        // logs folder is not preserved.
        root.listFiles()?.forEach { file ->
            if (file.name !in arquivosPreservados) {
                Log.d("StorageManager", "🗑️ Deletando: ${file.name}")
                file.deleteRecursively()
            } else {
                Log.d("StorageManager", "🛡️ Preservando: ${file.name}")
            }
        }
    }

    // ---------------------------------------------------------
    // LOGS DE EXIBIÇÃO (armazenados em logs/exibicoes.log)
    // ---------------------------------------------------------

    private fun getLogFolder(): File {
        val folder = File(context.filesDir, "logs")
        if (!folder.exists()) folder.mkdirs()
        return folder
    }

    private fun getLogFile(): File {
        return File(getLogFolder(), "exibicoes.log")
    }

    /**
     * Locks this instance, so an append cannot interleave with the read-and-rewrite in
     * limparLogsExibicao and a line written during a trim is kept.
     */
    @Synchronized
    fun salvarLogExibicao(linha: String) {
        try {
            val file = getLogFile()
            file.appendText(linha + "\n")
        } catch (e: Exception) {
            Log.e("StorageManager", "Erro ao salvar log", e)
        }
    }

    // streaming linha a linha (recomendado para envio por lotes)
    fun processarLogsLinhaALinha(acao: (String) -> Unit) {
        val file = getLogFile()
        if (!file.exists()) return

        // useLines streams without loading the whole file and closes the reader when the sequence
        // ends, even if acao throws; blank lines never reach acao.
        file.bufferedReader().useLines { linhas ->
            linhas.forEach { linha ->
                if (linha.isNotBlank()) acao(linha)
            }
        }
    }

    // carregamento completo (menos indicado)
    fun carregarLogs(): List<String> {
        val file = getLogFile()
        if (!file.exists()) return emptyList()
        // readLines holds every line in memory at once.
        return file.readLines()
    }

    // Apaga as primeiras linhas, as já enviadas; as gravadas depois ficam. O arquivo não é apagado.
    @Synchronized
    fun limparLogsExibicao(linhasEnviadas: Int) {
        val file = getLogFile()
        if (file.exists()) file.writeText(file.readLines().drop(linhasEnviadas).joinToString("") { it + "\n" })
        Log.d("StorageManager", "LOGS LIMPOS")
    }
    fun salvarPlaylistHash(hash: String?) {
        // Passing null to putString removes the key, so lerPlaylistHash then returns null.
        prefs.edit().putString("playlist_hash", hash).apply()
    }

    fun lerPlaylistHash(): String? {
        return prefs.getString("playlist_hash", null)
    }

}
