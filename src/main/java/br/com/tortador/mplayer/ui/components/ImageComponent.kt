/*
 * Shows an image from a local file path or a remote address with Coil, centred in a full-size box,
 * stretched to fill its bounds and rotated by the given degrees. ImageComponent picks the model,
 * and modificadorRotacao supplies the sizing and rotation modifier. At 90 and 270 degrees that
 * modifier swaps width and height so the image still covers the whole box after turning.
 */
package br.com.tortador.mplayer.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import coil.compose.AsyncImage
import java.io.File

@Composable
fun ImageComponent(
    url: String,
    grausRotacao: Float,
) {
    // Strings starting with "/" become a File so Coil reads from disk; any other string goes to
    // Coil as it is.
    val model: Any = if (url.startsWith("/")) File(url) else url
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AsyncImage(
            model = model,
            contentDescription = "Anúncio de Imagem",
            modifier = modificadorRotacao(grausRotacao),
            contentScale = ContentScale.FillBounds,
        )
    }
}

// Tamanho e rotação do conteúdo (imagem, vídeo e template) dentro da sua caixa
fun modificadorRotacao(grausRotacao: Float): Modifier {
    val sizeModifier =
        if (grausRotacao == 90f || grausRotacao == 270f) {
            // Measure with swapped width and height so the rotated image fills the box
            Modifier.layout { measurable, constraints ->
                val placeable =
                    measurable.measure(
                        Constraints.fixed(
                            width = constraints.maxHeight,
                            height = constraints.maxWidth,
                        ),
                    )

                // The layout keeps the box's size, while the child keeps the swapped size and
                // overhangs it.
                layout(width = constraints.maxWidth, height = constraints.maxHeight) {
                    // Example with a 1080x1920 box: the child is measured 1920x1080, so centerX =
                    // (1080-1920)/2 = -420 and centerY = (1920-1080)/2 = 420. Turning it a quarter
                    // turn about its centre then covers exactly 1080x1920.
                    val centerX = (constraints.maxWidth - placeable.width) / 2
                    val centerY = (constraints.maxHeight - placeable.height) / 2

                    placeable.place(
                        x = centerX,
                        y = centerY,
                    )
                }
            }
        } else {
            // Other angles, 180 included, keep the box's shape, because their rotation does not
            // swap the axes.
            Modifier.fillMaxSize()
        }

    // The rotation comes after the sizing, so it turns the child about its own centre, which is
    // also the box centre.
    return Modifier.then(sizeModifier).rotate(grausRotacao)
}
