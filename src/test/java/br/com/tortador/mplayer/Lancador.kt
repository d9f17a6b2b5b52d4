package br.com.tortador.mplayer

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Inicia o app sob o Robolectric como o Android faria (não roda num `mvn test` simples):
 *
 *     mvn test -Dtest=Lancador -Dpainel=http://127.0.0.1:8000/ -Dsegundos=600
 *
 * Abre o MainActivity, cria cada activity que a atual inicia e mostra a activity e os textos
 * da tela sempre que mudam, rodando o looper principal no passo do tempo real.
 */
@RunWith(RobolectricTestRunner::class)
class Lancador {

    @Test
    fun iniciar() {
        apontarPainel(System.getProperty("painel", "http://127.0.0.1:8000/"))
        val fim = System.currentTimeMillis() + System.getProperty("segundos", "600").toLong() * 1000
        var atual: ActivityController<out Activity> = abrir(MainActivity::class.java)
        var mostrado = ""
        while (System.currentTimeMillis() < fim) {
            val inicio = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            shadowOf(app).nextStartedActivity?.let { intent ->
                // Tarefa limpa ou activity encerrada: a anterior é destruída
                val anterior = atual.get()
                if (!anterior.isDestroyed && (anterior.isFinishing || intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)) {
                    atual.pause().stop().destroy()
                }
                @Suppress("UNCHECKED_CAST")
                atual = abrir(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            }
            val tela = "${atual.get().javaClass.simpleName}: ${textos(atual.get()).joinToString(" | ")}"
            if (tela != mostrado) println(tela)
            mostrado = tela
            Thread.sleep((200 - (System.currentTimeMillis() - inicio)).coerceAtLeast(0))
        }
        encerrarTudo()
    }
}
