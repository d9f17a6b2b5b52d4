package br.com.tortador.mplayer.engine

import android.content.Context
import android.util.Log
import android.view.TextureView

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * O PlayerController decide o tipo de mídia atual
 * e controla a reprodução de vídeo no ExoPlayer.
 */
class PlayerController(context: Context) {

    private val TAG = "PLAYER_CONTROLLER"
    
    // Instância única e reutilizável do ExoPlayer
    val exoPlayer = ExoPlayer.Builder(context).build()

    // Estado reativo observado pela UI
    private val _currentMediaType = MutableStateFlow(MediaType.NONE)
    val currentMediaType: StateFlow<MediaType> = _currentMediaType

    private val _currentUrl = MutableStateFlow<String?>(null)

    // Listener do vídeo atual; cada novo vídeo troca o anterior, para que não se acumulem
    private var listenerAtual: Player.Listener? = null

    init {
        // Configuração base de vídeo
        exoPlayer.repeatMode = Player.REPEAT_MODE_OFF
        // All video starts muted; the public exoPlayer can still change this.
        exoPlayer.volume = 0f // Silencioso por padrão
        Log.d(TAG, "ExoPlayer inicializado.")
    }

    /**
     * Vincula a superfície de vídeo (TextureView)
     */
    fun setVideoTextureView(textureView: TextureView) {
        exoPlayer.setVideoTextureView(textureView)
    }

    /**
     * Decide o tipo de mídia e gerencia os recursos adequadamente.
     */
    fun loadContent(type: String, url: String) {
        // Harden comparison to avoid hidden whitespace
        val cleanType = type.lowercase().trim()
        val mediaType = when (cleanType) {
            "video" -> MediaType.VIDEO
            "imagem", "image" -> MediaType.IMAGE
            "webview" -> MediaType.WEBVIEW
            else -> MediaType.NONE
        }

        _currentMediaType.value = mediaType

        // Only video keeps the player loaded; any other type stops and empties it.
        if (mediaType == MediaType.VIDEO) {
            playMedia(url)
        } else {
            Log.d(TAG, "Liberando recursos de vídeo para: $mediaType")
            exoPlayer.stop()
            exoPlayer.clearMediaItems()
            // _currentUrl keeps the last video, but the player is no longer ready, so playMedia
            // still reloads that same URI later.
            exoPlayer.prepare()
        }
    }

    /**
     * Prepara e inicia a reprodução do vídeo no ExoPlayer.
     */
    fun playMedia(url: String) {
        val finalUri = if (url.startsWith("/")) "file://$url" else url

        // Evita reiniciar o mesmo vídeo se ele já estiver tocando
        if (_currentUrl.value == finalUri && (exoPlayer.isPlaying || exoPlayer.playbackState == Player.STATE_READY)) {
            return
        }

        _currentUrl.value = finalUri
        
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        
        try {
            // Listener que inicia a reprodução e registra estado e erros (substitui o anterior)
            listenerAtual?.let { exoPlayer.removeListener(it) }
            listenerAtual = object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY) {
                        // Forces play() each time READY is reached, in addition to playWhenReady.
                        exoPlayer.play()
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "Erro na reprodução: ${error.errorCodeName}")
                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    Log.d(TAG, "Video pronto! Resolução: ${videoSize.width}x${videoSize.height}")
                }
            }.also { exoPlayer.addListener(it) }

            val mediaItem = MediaItem.fromUri(finalUri)
            exoPlayer.setMediaItem(mediaItem)
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
        } catch (e: Exception) {
            Log.e(TAG, "Erro crítico ao preparar mídia: ${e.message}")
        }
    }

    /**
     * Reinicia o vídeo atual explicitamente.
     */
    fun restartCurrent() {
        if (_currentMediaType.value == MediaType.VIDEO) {
            // Não reinicia se o player estiver ocioso
            if (exoPlayer.playbackState == Player.STATE_IDLE) return

            Log.d(TAG, "Reiniciando vídeo atual.")
            // Repeat mode is off, so this is how a finished video replays without reloading.
            exoPlayer.seekTo(0)
            exoPlayer.play()
        }
    }

    fun stop() {
        exoPlayer.stop()
    }

    /**
     * Libera a instância do Player da memória.
     */
    fun release() {
        exoPlayer.release()
    }
}
