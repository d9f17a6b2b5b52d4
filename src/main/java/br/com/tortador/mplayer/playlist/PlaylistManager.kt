package br.com.tortador.mplayer.playlist

import android.content.Context
import android.util.Log
import br.com.tortador.mplayer.download.DownloadManager
import br.com.tortador.mplayer.model.PlaylistItem
import br.com.tortador.mplayer.network.RetrofitClient
import br.com.tortador.mplayer.storage.StorageManager

/**
 * Gerencia o ciclo de vida da playlist de conteúdo no aparelho.
 * Classe blindada contra crashes de rede e com persistência em cache.
 */
class PlaylistManager(
    private val context: Context,
    private val storage: StorageManager,
    private val downloadManager: DownloadManager
) {

    /**
     * This is the list being played. A fetched playlist waits in novaPlaylistPendente until the
     * current cycle ends, unless nothing is playing.
     */
    var itens: List<PlaylistItem> = emptyList()
        private set
    private var novaPlaylistPendente: List<PlaylistItem>? = null
    private var indiceAtual: Int = 0

    // Informações do ponto, persistidas localmente
    var nomePonto: String = storage.lerNomePonto()

    var pontoId: Int = storage.lerPontoId()

    /**
     * Baixa a nova playlist e a salva no disco.
     */
    suspend fun carregarPlaylist(hardwareId: String): Boolean {
        try {
            Log.d("PLAYLIST", "🔄 Buscando playlist do servidor")

            // 1. Chama a API (onde o servidor pode estar fora do ar)
            val api = RetrofitClient.create(context)
            // A failure here happens before any storage write, so the cached playlist and hash
            // stay as they were.
            val res = api.getPlaylist(hardwareId)

            // 2. Hash e Cache da Config
            val newHash = res.playlist_hash
            // A null or empty new hash never counts as a match, so such a response always goes
            // through the full update.
            val oldHash = storage.lerPlaylistHash()

            // --- BLINDAGEM AQUI: Verifica se ponto_info existe ---
            res.ponto_info?.let { info ->
                nomePonto = info.nome_ponto ?: "Desconhecido"
                // Point info is saved before the hash check, so it is refreshed even when the
                // playlist is unchanged.
                pontoId = info.id

                storage.salvarNomePonto(nomePonto)
                storage.salvarPontoId(pontoId)
            } ?: Log.e("PLAYLIST", "⚠️ Aviso: ponto_info veio nulo da API")



            // Sem mudanças. Garante que o loop continue com o conteúdo atual.
            if (!newHash.isNullOrEmpty() && newHash == oldHash) {
                Log.d("PLAYLIST", "📦 Sem alterações (hash igual)")
                return true
            }

            Log.d("PLAYLIST", "🆕 Atualizando playlist")

            val newPlaylist = res.playlist ?: emptyList()

            // Tratamento para playlist vazia
            if (newPlaylist.isEmpty()) {
                Log.w("PLAYLIST", "⚠️ Playlist vazia")
                // An empty pending list is only applied at the end of a non-empty cycle. With
                // nothing playing, getProximoItem keeps returning null.
                novaPlaylistPendente = emptyList()
                storage.salvarPlaylist(emptyList())
                storage.salvarPlaylistHash(newHash)
                return true
            }

            // 3. Salvar hash
            storage.salvarPlaylistHash(newHash)

            // 4. Salvar localmente (cria o cache para uso offline)
            storage.salvarPlaylist(newPlaylist)

            // 5. Atualizar lista pendente (só será aplicada ao terminar o ciclo)
            novaPlaylistPendente = newPlaylist

            Log.d("PLAYLIST", "📥 Total itens na nova playlist pendente: ${newPlaylist.size}")

            // 6. Iniciar downloads
            downloadManager.baixarArquivos(newPlaylist)

            return true // Sucesso de rede e salvamento de cache

        } catch (e: Exception) {
            Log.e("PLAYLIST", "❌ Erro ao carregar playlist", e)
            // Se a API falhar, apenas logamos o erro.
            return false
        }
    }

    /**
     * Carrega a playlist previamente salva localmente (usado no start do app).
     */
    fun carregarLocal() {
        // This does not touch novaPlaylistPendente, so an update fetched earlier is still applied
        // when this cycle ends.
        itens = storage.lerPlaylist()
        resetarCiclo()
        Log.d("PLAYLIST", "📦 Local carregado: ${itens.size} itens")
    }

    /**
     * Retorna o próximo item da playlist a ser exibido, implementando a lógica de loop/cache.
     */
    fun getProximoItem(): PlaylistItem? {

        if (itens.isEmpty()) {
            // Tenta aplicar a nova playlist se ela for a única saída
            val pendente = novaPlaylistPendente
            // An empty pending list is not applied here and stays pending.
            if (pendente != null && pendente.isNotEmpty()) {
                itens = pendente
                novaPlaylistPendente = null
                indiceAtual = 0
                Log.d("PLAYLIST", "✅ Aplicando playlist pendente em lista vazia.")
            } else {
                return null
            }
        }

        // Lógica de Loop e Atualização
        if (indiceAtual >= itens.size) {
            // Example: with 3 items, after index 2 is returned indiceAtual is 3. Any pending list
            // then replaces itens and playback restarts at 0.
            val nova = novaPlaylistPendente
            if (nova != null) {
                itens = nova
                novaPlaylistPendente = null
                Log.d("PLAYLIST", "✅ Aplicando nova playlist após completar o ciclo.")
            }
            indiceAtual = 0
            // A nova playlist pode ter vindo vazia do servidor
            if (itens.isEmpty()) return null
        }

        // Returns the current item, then advances the index.
        return itens[indiceAtual++]
    }

    /**
     * Força o reincício da playlist do primeiro item.
     */
    fun resetarCiclo() {
        indiceAtual = 0
    }
}
