/*
 * Tests the player against a mock panel that serves a two-item playlist, a sync reply with debug
 * shown, and the media files. Mutable fields change what the panel returns between calls: the
 * hash, the item JSON, and whether the image download fails. Every request path is recorded. Some
 * tests open PlayerActivity and read the screen, while others call PlaylistManager,
 * DownloadManager, MediaResolver and PlayerController directly inside runBlocking.
 */
package br.com.tortador.mplayer

import android.webkit.WebView
import br.com.tortador.mplayer.download.DownloadManager
import br.com.tortador.mplayer.engine.MediaResolver
import br.com.tortador.mplayer.engine.PlayerController
import br.com.tortador.mplayer.playlist.PlaylistManager
import br.com.tortador.mplayer.storage.StorageManager
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    private var hash = "h1"
    /**
     * Each "URL" here is swapped for the server's base address, without its trailing slash, in
     * responder, so the media paths point at this server.
     */
    private var itens = """
        {"id":1,"titulo":"Banner","tipo":"imagem","url":"URL/media/banner.png","duracao":2,"campanha_id":7},
        {"id":2,"titulo":"Ofertas","tipo":"webview","url":"URL/media/ofertas.html","duracao":2,"template_id":"5"}"""
    private var imagemFalha = false
    /**
     * Written from the server's dispatch thread and read from the test, hence the synchronized
     * blocks.
     */
    private val pedidos = mutableListOf<String>()

    private val servidor = painel(::responder)

    private fun responder(pedido: RecordedRequest): MockResponse {
        val caminho = pedido.path!!
        synchronized(pedidos) { pedidos += caminho }
        return when {
            caminho.startsWith("/api/player/playlist/") -> json(
                """{"playlist_hash":"$hash","ponto_info":{"id":4,"nome_ponto":"Loja Centro"},
                   "playlist":[${itens.replace("URL", servidor.url("/").toString().trimEnd('/'))}]}"""
            )
            caminho.startsWith("/api/player/sync-app/") ->
                json("""{"ativo":true,"config":{"show_debug":true,"sync_interval":600,"log_interval":600}}""")
            // Must come before the plain banner case, or the failure switch would never be
            // reached.
            caminho == "/media/banner.png" && imagemFalha -> json("", 404)
            caminho == "/media/banner.png" -> json("PNG-banner")
            caminho == "/media/ofertas.html" -> json("<html>ofertas</html>")
            else -> json("{}")
        }
    }

    @Before
    fun setUp() {
        apontarPainel(servidor.url("/").toString())
        marcarAtivado()
    }

    @After
    fun tearDown() {
        encerrarTudo()
        servidor.shutdown()
    }

    @Test
    fun `player mostra cada item no seu tempo e registra cada exibição`() {
        val player = abrir(PlayerActivity::class.java).get()
        esperar { textos(player).any { "Item 1/2 | imagem | 2s" in it } }
        assertTrue("Anúncio de Imagem" in textos(player))

        esperar { textos(player).any { "Item 2/2 | webview" in it } }
        // The first log line is written after the banner; its tail must be titulo, tipo, 1 and
        // campanha_id 7 joined by "|".
        val linha = File(player.filesDir, "logs/exibicoes.log").readLines().first()
        assertTrue(linha, linha.endsWith("|Banner|imagem|1|7"))
        // O template é carregado do arquivo baixado
        esperar { webView(player.window.decorView)?.let { shadowOf(it).lastLoadedUrl } != null }
        // The path follows DownloadManager's rule for webview items,
        // templates/<template_id>/index.html, here with id 5.
        assertEquals("file://${player.filesDir}/media/templates/5/index.html", shadowOf(webView(player.window.decorView)).lastLoadedUrl)
    }

    @Test
    fun `cada vídeo novo troca o listener do player em vez de somar outro`() {
        // Sem os arquivos, cada vídeo dá um erro, que cada listener registra
        fun erros() = ShadowLog.getLogsForTag("PLAYER_CONTROLLER").count { it.msg.startsWith("Erro na reprodução") }
        val controle = PlayerController(app)
        controle.loadContent("video", "/sem/video1.mp4")
        esperar { erros() == 1 }
        controle.loadContent("video", "/sem/video2.mp4")
        esperar { erros() >= 2 }
        // One more second gives a duplicate listener time to log a third error. Exactly 2 shows
        // the first listener was replaced.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(2, erros())
        controle.release()
    }

    private fun webView(view: android.view.View): WebView? = when (view) {
        is WebView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun `playlist vazia mostra a tela de espera`() {
        // An empty string makes the served playlist an empty array.
        itens = ""
        val player = abrir(PlayerActivity::class.java).get()
        // Waits until the playlist request has reached the server, then idles 5 s of virtual time
        // before reading the screen.
        esperar { synchronized(pedidos) { pedidos.any { it.startsWith("/api/player/playlist/") } } }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        assertTrue("Aguardando..." in textos(player))
        assertFalse("Anúncio de Imagem" in textos(player))
    }

    @Test
    fun `playlist nova baixa as mídias onde o player as procura, e uma falha não para as outras`() = runBlocking {
        // The banner request returns 404 in this first load, so only the template is saved.
        imagemFalha = true
        val storage = StorageManager(app)
        val downloads = DownloadManager(app)
        assertTrue(PlaylistManager(app, storage, downloads).carregarPlaylist("hw"))

        // Needs at least two stored items: the first is the image and the second is the template.
        val (imagem, template) = storage.lerPlaylist().map(MediaResolver(app)::resolver)
        assertFalse(downloads.estaPronto(File(app.filesDir, "media/imagem/banner.png").path))
        assertEquals("<html>ofertas</html>", File(template.localPath!!).readText())
        // null shows the loop finished and cleared the status even though one download failed.
        assertNull(downloads.status.value)
        assertEquals("Loja Centro", storage.lerNomePonto())

        // Playlist com outro hash: a imagem que faltou é baixada agora
        imagemFalha = false
        // A new hash makes the manager take the list again, so the missing image is retried while
        // the template already on disk is skipped.
        hash = "h2"
        PlaylistManager(app, storage, downloads).carregarPlaylist("hw")
        val imagemLocal = MediaResolver(app).resolver(imagem).url!!
        assertEquals(File(app.filesDir, "media/imagem/banner.png").path, imagemLocal)
        assertTrue(downloads.estaPronto(imagemLocal))
        assertTrue(File(app.filesDir, "media").walk().none { it.name.endsWith(".tmp") })
    }

    @Test
    fun `lista nova entra no fim do ciclo, hash igual é ignorado e sem painel vale o playlist json`() = runBlocking {
        val storage = StorageManager(app)
        val playlist = PlaylistManager(app, storage, DownloadManager(app))
        playlist.carregarPlaylist("hw")
        assertEquals("Banner", playlist.getProximoItem()!!.titulo)

        itens = """{"id":3,"titulo":"Nova","tipo":"imagem","url":"URL/media/banner.png"}"""
        // Same hash h1 with different items: the reply is ignored, so the cycle goes on with
        // Ofertas and then Banner.
        playlist.carregarPlaylist("hw")
        assertEquals(listOf("Ofertas", "Banner"), List(2) { playlist.getProximoItem()!!.titulo })

        hash = "h2"
        playlist.carregarPlaylist("hw")
        // With hash h2 the new list is taken only at the end of the cycle, so Ofertas still plays
        // before Nova.
        assertEquals(listOf("Ofertas", "Nova"), List(2) { playlist.getProximoItem()!!.titulo })

        servidor.shutdown()
        assertFalse(playlist.carregarPlaylist("hw"))
        // A fresh manager with carregarLocal reads the list saved by the last successful load,
        // which held only Nova.
        val offline = PlaylistManager(app, storage, DownloadManager(app)).apply { carregarLocal() }
        assertEquals("Nova", offline.getProximoItem()!!.titulo)
    }
}
