/*
 * Drives a media player screen whose content comes from a playlist of items. onCreate builds the
 * managers, starts background sync and launches coroutines in lifecycleScope. Three collectors
 * copy download status, config and the sync countdown into Compose state that PlayerScreen reads;
 * the config collector also sets rotation, requested orientation and logcat forwarding. A polling
 * loop reloads the playlist, while the engine loop waits for downloads, then shows each next item
 * for its duration and logs a display record. onResume relaunches the activity when the engine job
 * is no longer active.
 */
package br.com.tortador.mplayer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import br.com.tortador.mplayer.activation.ActivationManager
import br.com.tortador.mplayer.commands.CommandManager
import br.com.tortador.mplayer.download.DownloadManager
import br.com.tortador.mplayer.download.DownloadStatus
import br.com.tortador.mplayer.engine.MediaResolver
import br.com.tortador.mplayer.engine.PlayerController
import br.com.tortador.mplayer.logs.LogManager
import br.com.tortador.mplayer.model.ConfigModel
import br.com.tortador.mplayer.model.DebugInfo
import br.com.tortador.mplayer.model.PlaylistItem
import br.com.tortador.mplayer.playlist.PlaylistManager
import br.com.tortador.mplayer.storage.StorageManager
import br.com.tortador.mplayer.sync.LogcatManager
import br.com.tortador.mplayer.sync.OrientationManager
import br.com.tortador.mplayer.sync.SyncManager
import br.com.tortador.mplayer.ui.screens.PlayerScreen
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Every manager is lateinit and only usable after onCreate has run; onDestroy and onResume
 * dereference them without checks, so they rely on that order.
 */
class PlayerActivity : ComponentActivity() {

    // --- MANAGERS ---
    private lateinit var playerController: PlayerController
    private lateinit var storageManager: StorageManager
    private lateinit var downloadManager: DownloadManager
    private lateinit var commandManager: CommandManager
    private lateinit var logManager: LogManager
    private lateinit var playlistManager: PlaylistManager
    private lateinit var mediaResolver: MediaResolver
    private lateinit var syncManager: SyncManager
    private lateinit var logcatManager: LogcatManager
    
    // --- ESTADOS (STATES) ---
    private val currentItemState = mutableStateOf<PlaylistItem?>(null)
    /**
     * Stays null until the first non-null config arrives, and PlayerScreen then receives a sync
     * interval of 0.
     */
    private val configState = mutableStateOf<ConfigModel?>(null)
    private val debugState = mutableStateOf<DebugInfo?>(null)
    /**
     * Whole seconds left for the current item, truncated, written by the engine's wait loop and
     * reset to 0 after each item.
     */
    private val itemTimeLeft = mutableLongStateOf(0L)
    private val syncTimerState = mutableLongStateOf(0L)
    private val downloadStatusState = mutableStateOf<DownloadStatus?>(null)
    /**
     * Degrees copied from config.rotacao as a float for PlayerScreen.
     */
    private val grausRotacaoState = mutableStateOf(0f)
    
    private lateinit var orientationManager: OrientationManager
    /**
     * onResume reads this to decide whether the engine is still running.
     */
    private var engineJob: Job? = null

    /**
     * Managers are built before any coroutine starts because every collector and loop below
     * dereferences them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // TRAVA O ECRÃ ACORDADO PARA O PLAYER
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        android.util.Log.d("PLAYER", "🚀 ACTIVITY CREATED") // LOG DE VIDA
        
        // 1. INICIALIZAÇÃO
        logcatManager = LogcatManager(this)
        orientationManager = OrientationManager(this)
        playerController = PlayerController(this)
        storageManager = StorageManager(this)
        downloadManager = DownloadManager(this)
        commandManager = CommandManager(this, storageManager)
        logManager = LogManager(this, storageManager)
        // PlaylistManager takes storageManager and downloadManager, so both must be constructed
        // before it; SyncManager below likewise needs storage, command and log managers.
        playlistManager = PlaylistManager(this, storageManager, downloadManager)
        mediaResolver = MediaResolver(this)
        syncManager = SyncManager(this, storageManager, commandManager, logManager)

        // The same id is passed to sync, playlist loading, logcat and every display log line.
        val hardwareId = ActivationManager.getHardwareId(this)

        // 2. CONFIGURAÇÃO BACKGROUND
        syncManager.iniciar(hardwareId)

        // 3. OBSERVADORES (UI)
        lifecycleScope.launch {
            // Every emitted status, including null, replaces the UI state, so PlayerScreen shows
            // exactly the latest value.
            downloadManager.status.collect { status ->
                android.util.Log.d("DOWNLOAD_UI", "Activity recebeu status: $status")
                downloadStatusState.value = status
            }
        }
        lifecycleScope.launch {
            // Null configs are skipped, so the previous config stays on screen until a new one
            // arrives.
            syncManager.configState.collect { config ->
                if (config != null) {
                    configState.value = config
                    android.util.Log.d("DEBUG_SYNC", "Config recebida! Rotacao: ${config.rotacao} | Orientacao: ${config.orientacao}")
                    orientationManager.aplicarOrientacao(config.orientacao)
                    
                    val rot = config.rotacao
                    grausRotacaoState.value = rot.toFloat()
                    val oriBase = config.orientacao.lowercase()
                    // The rotation table picks the final requested orientation. For example,
                    // rotacao 90 with orientacao "Landscape" gives REVERSE_LANDSCAPE, while 90
                    // with any other orientation gives LANDSCAPE; any rotation other than 0, 90,
                    // 180 or 270 falls back to PORTRAIT.
                    requestedOrientation = when (rot) {
                        0 -> if (oriBase == "landscape") android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        90 -> if (oriBase == "landscape") android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE else android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        180 -> if (oriBase == "landscape") android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE else android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        270 -> if (oriBase == "landscape") android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        else -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                    
                    // Runs on every non-null config, so each config update calls iniciar again
                    // with its log_interval.
                    logcatManager.iniciar(hardwareId, config.log_interval)
                }
            }
        }
        lifecycleScope.launch {
            syncManager.timeLeft.collect { segundos ->
                syncTimerState.longValue = segundos
            }
        }

        // 4. LOOP DE PLAYLIST
        // Este loop roda em paralelo à Engine e pede atualização da playlist periodicamente.
        lifecycleScope.launch {
            // Guards against starting the first load if the scope was already cancelled.
            if (!isActive) return@launch
            
            // Primeira tentativa imediata ao abrir o app
            playlistManager.carregarPlaylist(hardwareId)

            while (true) {
                // Intervalo de Polling:
                // - Se está vazia: Tenta a cada 1 min (60.000ms)
                // - Se tem conteúdo: Pergunta a cada 3 min (180.000ms)
                val intervalo = if (playlistManager.itens.isEmpty()) 60_000L else 180_000L
                
                android.util.Log.d("PLAYLIST_SYNC", "Status: ${if(playlistManager.itens.isEmpty()) "Vazia" else "Com itens"}. Próxima checagem em ${intervalo/1000}s")
                
                // delay is cancellable, so destroying the activity ends this loop by cancellation
                // even though the condition is while (true).
                delay(intervalo)
                
                if (!isActive) break

                // Tenta atualizar a lista
                playlistManager.carregarPlaylist(hardwareId)
            }
        }

        // 5. ENGINE LOOP
        // Cancela anterior se existir
        engineJob?.cancel()
        
        // The job is stored so onDestroy can cancel it and onResume can test it. The local
        // playlist loads first, then the engine waits, polling every 2 s, until the download
        // status is null; this gate is checked only once, before the first item.
        engineJob = lifecycleScope.launch {
            playlistManager.carregarLocal()
            
            // --- TRAVA DE DOWNLOAD ---
            // O Engine só começa a dar play depois que nenhum download estiver acontecendo.
            while (downloadManager.status.value != null) {
                val nomeProblema = downloadManager.status.value?.nome
                android.util.Log.d("PLAYER", "⏳ Aguardando conclusão do download: $nomeProblema")
                delay(2000) // Verifica a cada 2s
            }
            // -------------------------------------
            
            while (isActive) {
                // Each pass asks the manager for the next item, so skipped or failed items do not
                // block the rotation.
                val item = playlistManager.getProximoItem()
                
                // SEM ITENS (Ainda assim mantém rodando para checar o onboarding vermelho na UI)
                if (item == null) {
                    // Clearing both states makes aguardandoConteudo true in PlayerScreen; the
                    // engine then polls again after 3 s.
                    currentItemState.value = null
                    debugState.value = null
                    delay(3000)
                    continue
                }

                val listaItens = playlistManager.itens
                // Falls back to index 0 when the list no longer contains the item, for instance
                // after the polling loop has reloaded it.
                val index = listaItens.indexOf(item).takeIf { it != -1 } ?: 0
                // The resolved item supplies type, path and duration, while the log line below
                // uses fields of the original item.
                val itemPronto = mediaResolver.resolver(item)

                // Lógica robusta para identificar WebView
                val isWeb = itemPronto.tipo.lowercase().trim() == "webview"

                // Prepara o caminho ANTES do loading
                val nomeFinal = if (isWeb) {
                    // Web items read index.html from a per-template folder under filesDir, with a
                    // fixed fallback id when template_id is null.
                    val templateId = itemPronto.template_id ?: "3"
                    File(filesDir, "media/templates/$templateId/index.html").absolutePath
                } else {
                    // The file name is the last URL segment: a url of "x/y/clip.mp4" with tipo
                    // "Video" maps to filesDir/media/video/clip.mp4. A null url yields an empty
                    // name, so the path is the folder itself.
                    val nomeArquivo = itemPronto.url?.substringAfterLast("/") ?: ""
                    File(filesDir, "media/${itemPronto.tipo.lowercase()}/$nomeArquivo").absolutePath
                }

                // CHECA SE ARQUIVO EXISTE FISICAMENTE
                if (!downloadManager.estaPronto(nomeFinal)) {
                    // After a 1 s pause the loop asks for the next item rather than retrying this
                    // one, and the skipped item is not logged.
                    android.util.Log.w("PLAYER", "⚠️ Arquivo não pronto: ${itemPronto.titulo}")
                    delay(1000)
                    continue
                }

                // A null or non-positive duracao falls back to 10 seconds.
                val segundos = if ((itemPronto.duracao ?: 0) > 0) itemPronto.duracao else 10
                
                // ATUALIZA ESTADOS
                currentItemState.value = itemPronto
                debugState.value = DebugInfo(
                    nomeDoPonto = storageManager.lerNomePonto(),
                    indiceAtual = index,
                    totalItens = listaItens.size,
                    tipoMidia = itemPronto.tipo,
                    segundosAtual = segundos
                )

                // PLAY
                val finalUrl = if (isWeb) "file://$nomeFinal?t=${System.currentTimeMillis()}" else itemPronto.url ?: ""
                // Web items load the local file with a timestamp query so the URL differs on every
                // pass; other types are given the remote url, not the local path.
                playerController.loadContent(itemPronto.tipo, finalUrl)
                
                // --- WAIT LOOP ---
                val startTime = System.currentTimeMillis()
                // For example, 15 seconds from a start of 1000000 ms gives an end of 1015000 ms.
                val endTime = startTime + (segundos * 1000L)
                
                // Loop de espera ativo
                while (isActive) {
                    val now = System.currentTimeMillis()
                    // Se acabou o tempo, sai do loop para trocar a mídia
                    if (now >= endTime) break
                    
                    // Integer division truncates, so 14.6 s left shows as 14. Because the loop
                    // sleeps 1 s between checks, an item may stay up to about a second past
                    // endTime.
                    val restante = ((endTime - now) / 1000).coerceAtLeast(0)
                    itemTimeLeft.longValue = restante
                    
                    delay(1000)
                }
                itemTimeLeft.longValue = 0

                // Log de exibição
                val uuidUnico = UUID.randomUUID().toString()
                val timestamp = System.currentTimeMillis()
                // Fields are joined with "|" in the order uuid, timestamp, hardware id, title,
                // type, id and campaign, with a null campanha_id written as 0. The line is written
                // only after the full display time.
                val linhaCsv = "$uuidUnico|$timestamp|$hardwareId|${item.titulo}|${item.tipo}|${item.id}|${item.campanha_id ?: 0}"
                logManager.registrarLinha(linhaCsv)

                // Videos are restarted after each showing, which readies the player for the next
                // time they come up.
                if (itemPronto.tipo.lowercase().trim() == "video") playerController.restartCurrent()
            }
        }

        // UI
        setContent {
            // PlayerScreen reads the state objects, so each assignment above recomposes it;
            // aguardandoConteudo is true whenever no item is current.
            PlayerScreen(
                playerController = playerController,
                item = currentItemState.value,
                downloadManager = downloadManager,
                debugInfo = debugState.value,
                config = configState.value,
                itemTimeLeft = itemTimeLeft.longValue,
                syncInterval = configState.value?.sync_interval ?: 0,
                downloadStatus = downloadStatusState.value,
                aguardandoConteudo = currentItemState.value == null,
                syncTimer = syncTimerState.longValue,
                grausRotacao = grausRotacaoState.value
            )
        }
    }

    /**
     * Releases the player before cancelling the engine, then stops logcat forwarding started by
     * the config collector.
     */
    override fun onDestroy() {
        super.onDestroy()
        playerController.release()
        engineJob?.cancel()
        logcatManager.parar()
    }
    override fun onResume() {
        super.onResume()
        // Se a engine morreu por qualquer motivo, reinicia a Activity
        if (engineJob == null || !engineJob!!.isActive) {
            android.util.Log.d("PLAYER", "⚠️ Engine parada, forçando reinício do app para garantir continuidade.")
            finish()
            startActivity(intent)
        }
    }

}
