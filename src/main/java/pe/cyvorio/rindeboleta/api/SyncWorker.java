/*
 * Runs a WorkManager job that syncs the local database with the backend in three steps. First it
 * downloads expedientes and inserts those not stored yet. Next it replaces the local documents
 * with the saved user's pending documents and boletas, notifying about new ones. Last it uploads
 * local boletas not yet synced. Each step catches its own exceptions, so a failure in one does not
 * stop the next, and doWork reports success in every case.
 */
package pe.cyvorio.rindeboleta.api;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import pe.cyvorio.rindeboleta.Config;
import pe.cyvorio.rindeboleta.DocumentosActivity;
import pe.cyvorio.rindeboleta.db.AppDatabase;
import pe.cyvorio.rindeboleta.db.Boleta;
import pe.cyvorio.rindeboleta.db.Documento;
import pe.cyvorio.rindeboleta.db.Expediente;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SyncWorker extends Worker {

    public SyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Runs on WorkManager's background thread, which is why every call uses the blocking execute.
     */
    @Override
    public Result doWork() {
        Log.d("SyncWorker", "Iniciando sincronización...");
        AppDatabase db = AppDatabase.getInstance(getApplicationContext());
        ApiService api = createApiService();

        // PASO 1: DESCARGAR TODOS LOS EXPEDIENTES
        try {
            // Uses the GET overload, which returns whole Expediente entities ready to insert.
            Response<List<Expediente>> downloadResponse = api.getExpedientes().execute();
            if (downloadResponse.isSuccessful() && downloadResponse.body() != null) {
                List<Expediente> remoteExpedientes = downloadResponse.body();
                for (Expediente remoteExpediente : remoteExpedientes) {
                    boolean existe = false;
                    // Reads all local rows again for each remote one and matches on serverId, so
                    // an expediente already stored is left as is and not updated from the server.
                    for(Expediente e : db.expedienteDao().getAll()) {
                        if (remoteExpediente.serverId != null && remoteExpediente.serverId.equals(e.serverId)) {
                            existe = true;
                            break;
                        }
                    }
                    if (!existe) {
                        db.expedienteDao().insert(remoteExpediente);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("SyncWorker", "Error descargando expedientes", e);
        }

        // PASO 1.5: DESCARGAR DOCUMENTOS Y BOLETAS PENDIENTES
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE);
            // 0 is the missing-user default; with no saved id this step is skipped.
            int currentUserId = prefs.getInt(Config.KEY_USER_ID, 0);

            if (currentUserId != 0) {
                Response<List<Documento>> docResponse = api.getDocumentosPendientes(currentUserId).execute();
                Response<List<Documento>> boletaResponse = api.getBoletasPendientes(currentUserId).execute();

                // Both lists must arrive; if either call fails, the local documents stay as they
                // were instead of being replaced by a partial set.
                if (docResponse.isSuccessful() && docResponse.body() != null &&
                        boletaResponse.isSuccessful() && boletaResponse.body() != null) {

                    List<Documento> nuevosDocumentos = new ArrayList<>();
                    nuevosDocumentos.addAll(docResponse.body());
                    nuevosDocumentos.addAll(boletaResponse.body());

                    // Lógica para detectar NUEVOS documentos y enviar notificación
                    List<Documento> documentosViejos = db.documentoDao().getAll();
                    // With an empty local table no notification is sent, so the first fill does
                    // not report every item as new.
                    boolean tieneDocumentosPreviosEnBD = (documentosViejos != null && !documentosViejos.isEmpty());

                    if (tieneDocumentosPreviosEnBD) {
                        Set<String> idsViejos = new HashSet<>();
                        for (Documento docViejo : documentosViejos) {
                            // Keys combine tipo and serverId so equal serverIds of different tipo
                            // stay distinct; tipo X with serverId 7 gives X_7.
                            idsViejos.add(docViejo.tipo + "_" + docViejo.serverId);
                        }

                        int nuevosCount = 0;
                        String tituloNuevo = "";

                        for (Documento docNuevo : nuevosDocumentos) {
                            String idDocumento = docNuevo.tipo + "_" + docNuevo.serverId;
                            // An item counts as new if its key was not stored before and its
                            // estado is not firmado in any letter case. tituloNuevo keeps the last
                            // such title and is read only when the count is 1.
                            if (!idsViejos.contains(idDocumento) && !"firmado".equalsIgnoreCase(docNuevo.estado)) {
                                nuevosCount++;
                                tituloNuevo = docNuevo.titulo;
                            }
                        }

                        // Example: three unseen unsigned items give one notification with the
                        // count 3, while a single one shows its title.
                        if (nuevosCount > 0) {
                            if (nuevosCount == 1) {
                                // Si es uno nuevo, mostrar el nombre del documento
                                showNotification("Nuevo pendiente de firma", "Tiene un nuevo pendiente por firmar: " + tituloNuevo);
                            } else {
                                // Si son varios, mostrar el conteo
                                showNotification("Nuevos pendientes de firma", "Tiene " + nuevosCount + " nuevos pendientes por firmar");
                            }
                        }
                    }

                    // Reemplazar TODO en la base de datos local
                    db.documentoDao().clearAll();
                    // Runs after clearAll and after the old rows were compared above; clearing
                    // before the comparison would make every item look new. The swap also drops
                    // local documents no longer returned as pending.
                    db.documentoDao().insertAll(nuevosDocumentos);
                }
            }
        } catch (Exception e) {
            // Covers failures of either download and of the database swap; the boleta upload below
            // still runs.
            Log.e("SyncWorker", "Error descargando documentos y boletas", e);
        }

        // PASO 2: SUBIR BOLETAS PENDIENTES
        List<Boleta> boletasPendientes = db.boletaDao().getPendientes();
        // Each boleta is tried on its own: an exception is logged and the loop moves on, and a
        // non-2xx reply leaves sincronizado unchanged.
        if (!boletasPendientes.isEmpty()) {
            for (Boleta boleta : boletasPendientes) {
                try {
                    Response<Void> response = api.uploadBoleta(boleta).execute();
                    if (response.isSuccessful()) {
                        boleta.sincronizado = true;
                        db.boletaDao().update(boleta);
                    }
                } catch (Exception e) {
                    Log.e("SyncWorker", "Error subiendo boleta " + boleta.id, e);
                }
            }
        }

        // Success is returned even when steps failed, so WorkManager does not schedule a retry for
        // this run.
        return Result.success();
    }

    /**
     * Builds a new client on each run. The token is read once here, so a token saved during the
     * run is not used until the next one.
     */
    private ApiService createApiService() {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE);
        final String token = prefs.getString(Config.KEY_TOKEN, "");

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request originalRequest = chain.request();
                    Request.Builder requestBuilder = originalRequest.newBuilder()
                            .addHeader("ngrok-skip-browser-warning", Config.NGROK_HEADER_VALUE)
                            .addHeader("Authorization", "Bearer " + token);
                    return chain.proceed(requestBuilder.build());
                })
                .build();

        return new Retrofit.Builder()
                .baseUrl(Config.BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }

    /**
     * Posts a high-priority notification that opens DocumentosActivity when tapped.
     */
    private void showNotification(String title, String message) {
        Context context = getApplicationContext();

        String channelId = "document_alerts"; 

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) return;

        // Crear el canal con alta prioridad
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android O. Calling createNotificationChannel again with the same
            // id does not change an existing channel's importance or sound.
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Alertas de Documentos",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Notificaciones sobre nuevos documentos pendientes de firma");
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 500, 250, 500});

            // Sonido de notificación por defecto
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);

            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, DocumentosActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK clears
        // that activity's existing task before launching it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, updated in place; FLAG_IMMUTABLE is required from Android 12.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 
                0, 
                intent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setPriority and setDefaults take effect only below Android O; from O on, the channel's
        // settings apply.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(message)
                // Prioridad máxima
                .setPriority(NotificationCompat.PRIORITY_MAX) 
                .setDefaults(NotificationCompat.DEFAULT_ALL) // Vibración, sonido y luces por defecto
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // ID basado en la hora actual para no reemplazar notificaciones anteriores
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
