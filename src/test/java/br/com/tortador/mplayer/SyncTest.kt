/*
 * Robolectric tests that drive the player against a local mock panel whose responses each test
 * swaps through mutable fields. Every request the panel receives is queued in recebidos, and
 * pedido pulls the next one matching a path prefix, so tests can check request bodies after the
 * fact. The tests cover applying sync config, the reset_device command, deactivation on a 404 or
 * inactive sync, and keeping display logs until an upload succeeds.
 */
package br.com.tortador.mplayer

import android.content.pm.ActivityInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import br.com.tortador.mplayer.activation.ActivationManager
import br.com.tortador.mplayer.commands.CommandManager
import br.com.tortador.mplayer.logs.LogManager
import br.com.tortador.mplayer.storage.StorageManager
import br.com.tortador.mplayer.sync.SyncManager
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest {

    /**
     * Read on every sync request, so a test can replace it before starting the player or
     * SyncManager.
     */
    private var sync = json("""{"ativo":true}""")
    private var logsCodigo = 200
    private var duranteEnvio: () -> Unit = {}
    /**
     * A blocking queue, because the server thread adds requests while the test thread waits on
     * them.
     */
    private val recebidos = java.util.concurrent.LinkedBlockingQueue<RecordedRequest>()

    private val servidor = painel { pedido ->
        recebidos += pedido
        when {
            pedido.path!!.startsWith("/api/player/sync-app/") -> sync
            pedido.path!!.startsWith("/api/player/playlist/") -> json("""{"playlist":[]}""")
            // The hook runs inside the handler before the response goes out, so it fires while the
            // upload is still waiting on the panel.
            pedido.path!!.endsWith("/logs") -> json("", logsCodigo).also { duranteEnvio() }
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

    /**
     * Requests that don't match the prefix are dropped from the queue. A later call can't see
     * them, so call order must follow request order. Fails if nothing matches within 20 seconds.
     */
    private fun pedido(prefixo: String): RecordedRequest {
        while (true) {
            val pedido = recebidos.poll(20, java.util.concurrent.TimeUnit.SECONDS) ?: error("Nenhum pedido $prefixo")
            if (pedido.path!!.startsWith(prefixo)) return pedido
        }
    }

    @Test
    fun `sync aplica orientação e rotação e o log do aparelho sobe a cada log_interval`() {
        sync = json("""{"ativo":true,"config":{"orientacao":"PORTRAIT","rotacao":90,"sync_interval":600,"log_interval":1}}""")
        val player = abrir(PlayerActivity::class.java).get()
        // A PORTRAIT config with rotacao 90 is expected to turn into a landscape request.
        esperar { player.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE }
        // Rotação 90: a barra da marca fica à esquerda
        esperar {
            nos(player).any {
                "Logo Acme" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() &&
                    it.boundsInRoot.center.x < player.window.decorView.width / 4
            }
        }

        // log_interval 1 should make at least one device log upload happen during the test.
        val logcat = pedido("/api/player/logdevice/").body.readUtf8()
        assertTrue(logcat, logcat.contains("ACTIVITY CREATED"))
    }

    @Test
    fun `reset_device limpa o armazenamento e reinicia pelo MainActivity`() {
        sync = json("""{"ativo":true,"comandos":{"reset_device":true}}""")
        File(app.filesDir, "media/imagem").mkdirs()
        abrir(PlayerActivity::class.java)
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(ActivationManager.isDispositivoAtivado(app))
        assertFalse(File(app.filesDir, "media").exists())
    }

    @Test
    fun `404 ou ativo false no sync desativa e abre a ativação`() {
        for (resposta in listOf(json("{}", 404), json("""{"ativo":false}"""))) {
            // Reactivated on each pass, since the previous pass left the device deactivated.
            marcarAtivado()
            sync = resposta
            val storage = StorageManager(app)
            val syncManager = SyncManager(app, storage, CommandManager(app, storage), LogManager(app, storage))
            syncManager.iniciar("hw")
            esperar { shadowOf(app).peekNextStartedActivity() != null }
            syncManager.parar()
            // nextStartedActivity consumes the intent, so the next pass's peek waits for a new
            // start.
            assertEquals(ActivationActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            assertFalse(ActivationManager.isDispositivoAtivado(app))
        }
    }

    @Test
    fun `logs de exibição vão com a telemetria e só são apagados após sucesso`() = runBlocking {
        val storage = StorageManager(app)
        val logs = LogManager(app, storage)
        logs.registrarLinha("id-1|0|hw|Banner|imagem|1|7")

        // With a 500 the upload counts as failed, and the stored line must survive.
        logsCodigo = 500
        logs.enviarLogsInterno("hw")
        assertEquals(1, storage.carregarLogs().size)

        // Uma exibição registrada enquanto o envio espera o painel fica para o próximo envio
        logsCodigo = 200
        duranteEnvio = { logs.registrarLinha("id-2|0|hw|Outro|imagem|2|7") }
        logs.enviarLogsInterno("hw")
        // Only the lines that were sent are deleted, so id-2, recorded mid-upload, remains.
        assertEquals(listOf("id-2|0|hw|Outro|imagem|2|7"), storage.carregarLogs())
        // The first /logs request is the failed 500 attempt. The second holds the successful body.
        pedido("/api/player/sync/hw/logs")
        val corpo = pedido("/api/player/sync/hw/logs").body.readUtf8()
        for (campo in listOf("\"log_id\":\"id-1\"", "\"titulo\":\"Banner\"", "\"campanha_id\":\"7\"", "\"ip_local\"", "\"modelo\""))
            assertTrue(corpo, corpo.contains(campo))
    }
}
