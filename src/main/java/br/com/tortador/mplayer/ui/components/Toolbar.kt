/*
 * Draws a black brand bar 56dp thick with a 90dp logo centred in it. When the rotation is exactly
 * 90 or 270, the bar spans the full height; otherwise it spans the full width. The logo is turned
 * by the same 90 or 270 degrees, and stays upright for any other value.
 */
package br.com.tortador.mplayer.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import br.com.tortador.mplayer.R

@Composable
fun BarraMarca(rotacao: Float) {

    val alturaBarra = 56.dp
    val isVertical = rotacao == 90f || rotacao == 270f

    val barraModifier =
        if (isVertical) {
            Modifier
                .fillMaxHeight()
                .width(alturaBarra)
        } else {
            Modifier
                .fillMaxWidth()
                .height(alturaBarra)
        }

    // 180 or any other value maps to 0, so the logo is never shown upside down.
    val rotacaoLogo: Float = when (rotacao) {
        270f -> 270f
        90f -> 90f
        else -> 0f
    }

    Box(
        modifier = barraModifier.background(color = Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // The logo is 90dp, wider than the 56dp bar. Unbounded wrapping lets it measure past the
        // bar's constraints, and clip = false lets it draw beyond the bar's edges.
        Image(
            painter = painterResource(id = R.drawable.logovetorizada),
            contentDescription = "Logo Acme",
            modifier = Modifier
                .wrapContentSize(unbounded = true)
                .size(90.dp)
                .graphicsLayer { clip = false }
                .rotate(rotacaoLogo),
        )
    }
}
