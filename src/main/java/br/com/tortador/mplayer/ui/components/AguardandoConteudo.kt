/*
 * Fills the screen with a solid red box and centers the title in white, turned by the given
 * degrees.
 */
package br.com.tortador.mplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Tela vermelha de espera enquanto não há conteúdo para tocar
@Composable
fun AguardandoConteudo(titulo: String, rotacao: Float) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFFC62828)),
        contentAlignment = Alignment.Center
    ) {
        // Only the Text is rotated, so the red background keeps covering the whole screen at any
        // angle.
        Text(titulo, color = Color.White, fontSize = 32.sp, modifier = Modifier.rotate(rotacao))
    }
}
