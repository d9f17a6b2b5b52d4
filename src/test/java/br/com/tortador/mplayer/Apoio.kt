package br.com.tortador.mplayer

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import br.com.tortador.mplayer.activation.ActivationManager
import br.com.tortador.mplayer.config.AppConfig
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Apoio dos testes e do Lancador: painel, espera com o looper principal e textos da tela

val app: Application get() = RuntimeEnvironment.getApplication()

fun apontarPainel(url: String) {
    app.getSharedPreferences(AppConfig.PREFS_SERVIDOR, Context.MODE_PRIVATE).edit()
        .putString(AppConfig.KEY_SERVER_URL, url).commit()
}

fun marcarAtivado() {
    app.getSharedPreferences("mplayer_prefs", Context.MODE_PRIVATE).edit().putBoolean("is_activated", true).commit()
}

private val abertas = mutableListOf<ActivityController<out Activity>>()

// Cria a activity como o Android (onCreate, onStart, onResume)
fun <T : Activity> abrir(classe: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(classe, intent).setup().also { abertas += it }

/**
 * Destrói as activities abertas e para o monitoramento, e então roda o looper: assim nenhum
 * quadro do Compose fica pendente quando o Robolectric limpa o looper para o próximo teste.
 */
fun encerrarTudo() {
    abertas.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    abertas.clear()
    ActivationManager.pararMonitoramento()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

// Painel de teste: cada pedido é respondido pela função dada
fun painel(responder: (RecordedRequest) -> MockResponse) = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = responder(request)
    }
    start()
}

fun json(corpo: String, codigo: Int = 200) = MockResponse().setResponseCode(codigo).setBody(corpo)

// Roda o looper principal (tempo virtual) até a condição valer, por no máximo segundos reais
fun esperar(segundos: Int = 20, condicao: () -> Boolean) {
    val fim = System.currentTimeMillis() + segundos * 1000L
    while (!condicao()) {
        check(System.currentTimeMillis() < fim) { "Tempo esgotado esperando a condição" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

// Nós de semântica das telas Compose da activity
fun nos(activity: Activity): List<SemanticsNode> {
    val nos = mutableListOf<SemanticsNode>()
    fun percorrer(no: SemanticsNode) {
        nos += no
        no.children.forEach(::percorrer)
    }
    fun buscar(view: View) {
        if (view is RootForTest) percorrer(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is ViewGroup) for (i in 0 until view.childCount) buscar(view.getChildAt(i))
    }
    buscar(activity.window.decorView)
    return nos
}

// Textos e descrições que as telas mostram
fun textos(activity: Activity): List<String> = nos(activity).flatMap { no ->
    no.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        no.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
}
