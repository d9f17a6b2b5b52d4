/*
 * Reads the code, status text and countdown straight from ActivationManager's values and lays them
 * out in a centered column using theme colors.
 */
package br.com.tortador.mplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.tortador.mplayer.activation.ActivationManager

// Mostra o código de ativação e acompanha os estados do ActivationManager
@Composable
fun ActivationScreen() {
    // Colors come from MaterialTheme, so under MPlayerTheme the screen uses the dark scheme's
    // background and onBackground.
    val cores = MaterialTheme.colorScheme
    // spacedBy with CenterVertically keeps 24 dp between the texts and centers the whole group
    // vertically.
    Column(
        modifier = Modifier.fillMaxSize().background(cores.background),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Código de ativação", color = cores.onBackground, fontSize = 28.sp)
        Text(ActivationManager.activationCode.value, color = cores.onBackground, fontSize = 72.sp, fontWeight = FontWeight.Bold)
        Text(ActivationManager.statusText.value, color = cores.onBackground, fontSize = 24.sp)
        Text("Próxima verificação em ${ActivationManager.timerCounter.value}s", color = cores.onBackground, fontSize = 20.sp)
    }
}
