/*
 * Declares the player's backend HTTP endpoints as a Retrofit interface, and Retrofit builds the
 * implementation at runtime. The two activation endpoints return Call objects that the caller must
 * execute or enqueue. The other endpoints are suspend functions keyed by hardware id in the URL
 * path. getPlaylist returns the parsed body directly, so a non-2xx status throws an HttpException.
 */
package br.com.tortador.mplayer.network

import br.com.tortador.mplayer.model.ActivationResponse
import br.com.tortador.mplayer.model.DeviceModel
import br.com.tortador.mplayer.model.LogRequest
import br.com.tortador.mplayer.model.PlaylistResponse
import br.com.tortador.mplayer.model.SyncResponse
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    // 1) Gera o código do aparelho
    @POST("api/player/gerar-codigo")
    fun gerarCodigo(@Body request: DeviceModel): Call<ActivationResponse>

    // 2) Verifica se o código já foi aprovado
    @POST("api/player/checar-ativacao")
    fun checarAtivacao(@Body request: DeviceModel): Call<ActivationResponse>

    // 3) Busca a playlist e informações do ponto
    @GET("api/player/playlist/{hardware_id}")
    suspend fun getPlaylist(@Path("hardware_id") hardwareId: String): PlaylistResponse

    // 4) POST de logs de exibição (offline events)
    @POST("api/player/sync/{hardware_id}/logs")
    suspend fun storeLogs(
        @Path("hardware_id") identifier: String,
        @Body body: LogRequest
    ): Response<Void>

    /**
     * Sends a flat string-to-string map as the JSON body; Response<Void> leaves the body unparsed,
     * so callers check only the status code.
     */
    @POST("api/player/logdevice/{hardware_id}")
    suspend fun enviarLogcat(
        @Path("hardware_id") hardwareId: String,
        @Body body: Map<String, String>
    ): Response<Void>

    /**
     * Appends the version as a query string, e.g. ?version_code=12; the Response wrapper returns a
     * non-2xx status as a value with a null body instead of throwing.
     */
    @GET("api/player/sync-app/{hardware_id}")
    suspend fun syncApp(
        @Path("hardware_id") hardwareId: String,
        @Query("version_code") versionCode: Int
    ): Response<SyncResponse>
}
