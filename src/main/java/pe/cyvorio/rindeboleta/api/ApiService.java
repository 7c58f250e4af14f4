/*
 * Declares the backend calls as a Retrofit interface. Each method maps to one PHP path under the
 * base URL given when the Retrofit instance is built. It sends its request object as the body or
 * its user id as a query parameter, and returns a Call that the caller runs with execute or
 * enqueue. Methods typed Call<Void> keep only the HTTP status and discard any body.
 */
package pe.cyvorio.rindeboleta.api;

import java.util.List;

import okhttp3.MultipartBody;

import pe.cyvorio.rindeboleta.db.Boleta;
import pe.cyvorio.rindeboleta.db.Documento;
import pe.cyvorio.rindeboleta.db.Expediente;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiService {

    @POST("api/login.php")
    Call<LoginResponse> login(@Body LoginRequest loginRequest);

    @POST("api/submit-expediente.php")
    Call<Void> submitExpediente(@Body ItemsRequest itemsRequest);

    @GET("api/categories.php")
    Call<CategoriaResponse> getCategories();

    /**
     * Both upload calls expect a ready MultipartBody.Part carrying the file. They parse the reply
     * as OcrResponse, which holds the extracted receipt fields and a server-side temporary path.
     */
    @Multipart
    @POST("api/upload-pdf-ocr.php")
    Call<OcrResponse> uploadPdf(@Part MultipartBody.Part file);

    @Multipart
    @POST("api/upload-image.php")
    Call<OcrResponse> uploadImage(@Part MultipartBody.Part file);

    @POST("api/search-ruc.php")
    Call<SearchRucResponse> searchRuc(@Body SearchRucRequest rucRequest);

    /**
     * Sends the local Boleta entity itself as the body, so its field names become the JSON keys;
     * updateBoleta below does the same against another path.
     */
    @POST("api/save-expense-item.php")
    Call<Void> uploadBoleta(@Body Boleta boleta);

    /**
     * Overloaded with the GET getExpedientes below. This POST takes a user id and returns summary
     * rows, while the GET one returns full Expediente entities that SyncWorker stores locally.
     */
    @POST("api/expedientes.php")
    Call<ExpedientesResponse> getExpedientes(@Body DashboardStatsRequest statsRequest);

    @POST("api/get_expediente_items.php")
    Call<ItemsResponse> getItems(@Body ItemsRequest itemsRequest);

    @POST("api/dashboard_stats.php")
    Call<DashboardStatsResponse> getDashboardStats(@Body DashboardStatsRequest statsRequest);

    @POST("api/create_expediente.php")
    Call<CreateExpedienteResponse> createExpediente(@Body CreateExpedienteRequest createRequest);

    @POST("api/delete-boleta.php")
    Call<DeleteBoletaResponse> deleteBoleta(@Body DeleteBoletaRequest deleteRequest);

    @GET("api/sync-expedientes.php")
    Call<List<Expediente>> getExpedientes();

    @POST("api/update-expense-item.php")
    Call<Void> updateBoleta(@Body Boleta boleta);

    @GET("api/documentos_pendientes.php")
    Call<List<Documento>> getDocumentosPendientes(@Query("userId") int userId);

    @GET("api/boletas_pendientes.php")
    Call<List<Documento>> getBoletasPendientes(@Query("userId") int userId);

    @POST("api/firmar.php")
    Call<Void> firmarDocumento(@Body FirmaRequest firmaRequest);

    @POST("api/rechazar_boleta.php")
    Call<Void> rechazarBoleta(@Body RechazoRequest rechazoRequest);

    @GET("api/get_profile.php")
    Call<ProfileResponse> getProfile(@Query("userId") int userId);

    @POST("api/change_password.php")
    Call<ChangePasswordResponse> changePassword(@Body ChangePasswordRequest request);

    @GET("api/tiene_pin.php")
    Call<TienePinResponse> tienePin(@Query("userId") int userId);

    @POST("api/firmar_boleta.php")
    Call<Void> firmarBoleta(@Body FirmaRequest request);

    @GET("api/get_sede.php")
    Call<SedeResponse> getSede(@Query("userId") int userId);

    @POST("api/marcar_asistencia.php")
    Call<AsistenciaResponse> marcarAsistencia(@Body AsistenciaRequest request);

    @POST("api/cambiar_pin.php")
    Call<Void> cambiarPin(@Body CambiarPinRequest request);

    /**
     * Both acreditacion calls send no-cache headers. The overload below also appends _t, so each
     * distinct timestamp produces a distinct URL that no cache can have stored.
     */
    @GET("api/acreditacion.php")
    @Headers({
        "Cache-Control: no-cache, no-store",
        "Pragma: no-cache"
    })
    Call<AcreditacionResponse> getAcreditacion(@Query("userId") int userId);

    @GET("api/acreditacion.php")
    @Headers({
        "Cache-Control: no-cache, no-store",
        "Pragma: no-cache"
    })
    Call<AcreditacionResponse> getAcreditacion(@Query("userId") int userId, @Query("_t") long timestamp);
}
