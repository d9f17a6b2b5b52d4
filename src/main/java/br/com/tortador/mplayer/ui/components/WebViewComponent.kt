/*
 * Shows a local HTML file in a WebView inside a centered full-size box, rotated with the same
 * modifier the video uses.
 */
package br.com.tortador.mplayer.ui.components

import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

// Template HTML local (filesDir/media/templates/<id>/index.html), girado como as imagens
@Composable
fun WebViewComponent(path: String, grausRotacao: Float) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // update runs on each recomposition but reloads only when the path gives a different URL,
        // so the page is not restarted every time.
        AndroidView(
            factory = { contexto ->
                WebView(contexto).apply {
                    settings.javaScriptEnabled = true
                    settings.allowFileAccess = true
                }
            },
            update = { webView ->
                val url = "file://$path"
                if (webView.url != url) webView.loadUrl(url)
            },
            modifier = modificadorRotacao(grausRotacao)
        )
    }
}
