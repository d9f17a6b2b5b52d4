/*
 * Runs the activation flow under Robolectric against a mock panel. gerar-codigo always returns a
 * fixed code, and checar-ativacao reports the ativo field that each test sets. Tests open
 * MainActivity, read which activity it started, and open that one with the same intent. tearDown
 * closes the activities, stops monitoring and shuts the server down.
 */
package br.com.tortador.mplayer

import br.com.tortador.mplayer.activation.ActivationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AtivacaoTest {

    /**
     * Read at each checar-ativacao request, so changing it mid-test changes the next answer.
     */
    private var ativo = false
    private val servidor = painel { pedido ->
        when {
            pedido.path!!.endsWith("gerar-codigo") -> json("""{"codigo":"K7P2QX"}""")
            pedido.path!!.endsWith("checar-ativacao") -> json("""{"ativo":$ativo}""")
            else -> json("{}", 404)
        }
    }

    @Before
    fun setUp() = apontarPainel(servidor.url("/").toString())

    @After
    fun tearDown() {
        encerrarTudo()
        servidor.shutdown()
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call sees the following start.
     */
    private fun proximaActivity() = shadowOf(app).nextStartedActivity

    @Test
    fun `aparelho ativado vai direto ao player`() {
        marcarAtivado()
        ativo = true
        abrir(MainActivity::class.java)
        assertEquals(PlayerActivity::class.java.name, proximaActivity().component!!.className)
    }

    @Test
    fun `aparelho novo mostra o código do painel e abre o player quando o painel o ativa`() {
        abrir(MainActivity::class.java)
        val destino = proximaActivity()
        assertEquals(ActivationActivity::class.java.name, destino.component!!.className)
        val tela = abrir(ActivationActivity::class.java, destino).get()
        esperar { textos(tela).containsAll(listOf("K7P2QX", "Aguardando ativação no painel")) }

        // O operador ativa o código; a próxima checagem encontra o aparelho ativo
        ativo = true
        ActivationManager.pararMonitoramento()
        ActivationManager.iniciarMonitoramento(tela)
        // peek leaves the intent in place, so proximaActivity can still read it on the next line.
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(PlayerActivity::class.java.name, proximaActivity().component!!.className)
        assertTrue(ActivationManager.isDispositivoAtivado(app))
    }

    @Test
    fun `painel fora do ar mostra offline`() {
        // Shutting the server down before anything opens makes every panel request fail, which is
        // what produces the offline text.
        servidor.shutdown()
        abrir(MainActivity::class.java)
        val tela = abrir(ActivationActivity::class.java, proximaActivity()).get()
        esperar { "Offline. Tentando novamente..." in textos(tela) }
    }
}
