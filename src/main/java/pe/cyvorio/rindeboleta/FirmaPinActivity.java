/*
 * Lets the user sign a document or a pay slip (boleta) with a PIN, reject a boleta with a reason,
 * open its PDF in a viewer app, or save the PDF to Downloads. onCreate reads the id, kind, title
 * and signed flag from the launching Intent. isBoleta then picks the sign endpoint and the PDF
 * URL, while the signed flag hides the signing controls. Sign and reject set RESULT_OK and finish
 * on success so the caller can refresh. Viewing copies the PDF through OkHttp into the cache
 * directory and opens it through a FileProvider; saving is handed to the system DownloadManager.
 */
package pe.cyvorio.rindeboleta;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import pe.cyvorio.rindeboleta.api.ApiService;
import pe.cyvorio.rindeboleta.api.FirmaRequest;
import pe.cyvorio.rindeboleta.api.RechazoRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FirmaPinActivity extends AppCompatActivity {

    private EditText etPin;
    private Button btnConfirmar;
    private Button btnVerDocumento;
    private Button btnDescargarDocumento;
    private Button btnRechazar;
    private ProgressBar progressBar;
    /**
     * Id of the document or boleta from the "documento_id" extra, or -1 when the extra is missing.
     * It goes into every request and into the PDF file names.
     */
    private int documentoId;
    /**
     * Title from the Intent, kept for the DownloadManager notification. It stays null when no
     * title was passed, and descargarPdfPublico then falls back to "Boleta" or "Documento".
     */
    private String tituloDocumento;
    /**
     * Selects the boleta endpoints instead of the document ones, for both signing and the PDF
     * URLs, and decides in onCreate whether rejection is offered.
     */
    private boolean isBoleta = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firma_pin);

        // The toolbar is optional in the layout; the null checks let the screen work without it.
        // Its navigation click is routed to Back.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbar.setNavigationOnClickListener(v -> onBackPressed());
            }
        }

        etPin = findViewById(R.id.et_pin);
        btnConfirmar = findViewById(R.id.btn_confirmar_firma);
        btnVerDocumento = findViewById(R.id.btn_ver_documento);
        btnDescargarDocumento = findViewById(R.id.btn_descargar_documento);
        btnRechazar = findViewById(R.id.btn_rechazar_documento);
        progressBar = findViewById(R.id.progressBar);
        TextView tvTitulo = findViewById(R.id.tv_documento_titulo);

        documentoId = getIntent().getIntExtra("documento_id", -1);
        isBoleta = getIntent().getBooleanExtra("is_boleta", false);
        String titulo = getIntent().getStringExtra("documento_titulo");
        if (titulo != null) {
            tvTitulo.setText(titulo);
            this.tituloDocumento = titulo;
        }

        // An already signed document keeps only the view and download buttons. The PIN field and
        // the sign and reject buttons are hidden, and the instruction text becomes a signed
        // notice.
        boolean isFirmado = getIntent().getBooleanExtra("documento_firmado", false);
        if (isFirmado) {
            etPin.setVisibility(View.GONE);
            btnConfirmar.setVisibility(View.GONE);
            btnRechazar.setVisibility(View.GONE);
            TextView tvInstruccion = findViewById(R.id.tv_instruccion);
            if (tvInstruccion != null) {
                tvInstruccion.setText("✓ Este documento ya ha sido suscrito con conformidad legal.");
                tvInstruccion.setTextColor(ContextCompat.getColor(this, R.color.colorEmerald));
                tvInstruccion.setTextSize(14f);
            }
        } else {
            // Reject is shown only for unsigned boletas. For plain documents its visibility is
            // left as the layout sets it.
            if (isBoleta) {
                btnRechazar.setVisibility(View.VISIBLE);
            }
        }

        btnConfirmar.setOnClickListener(v -> {
            // A 50 ms haptic tap comes before signing. API 26 and later need VibrationEffect, and
            // older versions use the millisecond overload. Any exception here is swallowed, so a
            // vibration problem never stops procesarFirma from running.
            try {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(50);
                    }
                }
            } catch (Exception e) {}
            procesarFirma();
        });

        btnRechazar.setOnClickListener(v -> mostrarDialogoRechazo());

        btnVerDocumento.setOnClickListener(v -> descargarYVerPdf());

        btnDescargarDocumento.setOnClickListener(v -> descargarPdfPublico());
    }

    private void procesarFirma() {
        String pin = etPin.getText().toString();

        // Only the length is checked here. Exactly six characters pass, while "12345" or "1234567"
        // are rejected locally; the PIN's content is left to the server.
        if (pin.length() != 6) {
            Toast.makeText(this, "El PIN debe tener exactamente 6 dígitos numéricos", Toast.LENGTH_SHORT).show();
            return;
        }

        // Deshabilitar boton y mostrar progreso
        btnConfirmar.setEnabled(false);
        // The sign button stays disabled until a response arrives, so repeated taps cannot send
        // the PIN twice. On success the screen closes instead of re-enabling it.
        progressBar.setVisibility(View.VISIBLE);

        // Ejecutar firma via Retrofit
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request authRequest = chain.request().newBuilder()
                            .addHeader("ngrok-skip-browser-warning", Config.NGROK_HEADER_VALUE)
                            .build();
                    return chain.proceed(authRequest);
                })
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ApiService api = retrofit.create(ApiService.class);
        FirmaRequest request = new FirmaRequest(documentoId, pin);
        
        // The same FirmaRequest body goes to firmarBoleta or to firmarDocumento, depending on
        // isBoleta.
        Call<Void> call = isBoleta ? api.firmarBoleta(request) : api.firmarDocumento(request);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    Toast.makeText(FirmaPinActivity.this, 
                            isBoleta ? "✓ Boleta firmada correctamente" : "✓ Documento firmado correctamente", 
                            Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // A non-2xx status is reported as "wrong PIN or server problem" without
                    // telling the two apart, and the button is re-enabled for another try.
                    btnConfirmar.setEnabled(true);
                    Toast.makeText(FirmaPinActivity.this, "Error: PIN incorrecto o problema en servidor", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                btnConfirmar.setEnabled(true);
                Toast.makeText(FirmaPinActivity.this, "Error de red: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches the PDF with action=view, copies it to the cache and opens it. Both PDF buttons are
     * disabled meanwhile, and every exit path re-enables them. OkHttp runs these callbacks on a
     * background thread, so all view updates go through runOnUiThread.
     */
    private void descargarYVerPdf() {
        progressBar.setVisibility(View.VISIBLE);
        btnVerDocumento.setEnabled(false);
        btnDescargarDocumento.setEnabled(false);

        SharedPreferences prefs = getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE);
        int userId = prefs.getInt(Config.KEY_USER_ID, 0);

        String endpoint = isBoleta ? "api/ver_boleta.php" : "api/ver_documento.php";
        // For example, with isBoleta true, id 42 and user 7, the URL is BASE_URL +
        // "api/ver_boleta.php?documentoId=42&userId=7&action=view". A missing user id is sent as
        // 0.
        String pdfUrl = Config.BASE_URL + endpoint + "?documentoId=" + documentoId + "&userId=" + userId + "&action=view";

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request req = chain.request().newBuilder()
                            .addHeader("ngrok-skip-browser-warning", Config.NGROK_HEADER_VALUE)
                            .build();
                    return chain.proceed(req);
                })
                .build();

        Request request = new Request.Builder().url(pdfUrl).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnVerDocumento.setEnabled(true);
                    btnDescargarDocumento.setEnabled(true);
                    Toast.makeText(FirmaPinActivity.this, "Error al descargar PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                if (!response.isSuccessful()) {
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        btnVerDocumento.setEnabled(true);
                        btnDescargarDocumento.setEnabled(true);
                        Toast.makeText(FirmaPinActivity.this, "Error del servidor al obtener el PDF", Toast.LENGTH_LONG).show();
                    });
                    // The unread body is closed here to release the connection. On the success
                    // path, the try-with-resources closes the body stream instead.
                    response.close();
                    return;
                }

                // Guardar el PDF en cache
                File pdfFile = new File(getCacheDir(), (isBoleta ? "boleta_" : "documento_") + documentoId + ".pdf");
                // The cache file name depends only on the kind and the id, e.g. boleta_42.pdf, so
                // a later view of the same document overwrites the cached copy.
                try (InputStream is = response.body().byteStream();
                     FileOutputStream fos = new FileOutputStream(pdfFile)) {
                    // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, read);
                    }
                    fos.flush();
                } catch (IOException e) {
                    // A copy error reuses onFailure, so the UI is restored and the message is
                    // shown the same way as for a network failure.
                    onFailure(call, e);
                    return;
                }

                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnVerDocumento.setEnabled(true);
                    btnDescargarDocumento.setEnabled(true);
                    abrirPdf(pdfFile);
                });
            }
        });
    }

    /**
     * The viewer gets a content Uri with a temporary read grant because a private cache file
     * cannot be handed to another app by path. NO_HISTORY keeps the viewer out of the back stack
     * once the user leaves it. getUriForFile throws if the file lies outside the provider's
     * configured paths, and the generic catch reports that.
     */
    private void abrirPdf(File file) {
        try {
            Uri uri = FileProvider.getUriForFile(
                    this,
                    "pe.cyvorio.rindeboleta.fileprovider",
                    file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No se encontró una aplicación para ver PDFs. Por favor instala una.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Error al abrir el PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the same URL with action=download to the system DownloadManager, which fetches the
     * file itself. Because no OkHttp interceptor is involved, the extra header is added directly
     * on the request. The file is saved in public Downloads, e.g. Boleta_42.pdf, and a
     * notification appears on completion. The method returns as soon as the download is queued.
     */
    private void descargarPdfPublico() {
        try {
            SharedPreferences prefs = getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE);
            int userId = prefs.getInt(Config.KEY_USER_ID, 0);

            String endpoint = isBoleta ? "api/ver_boleta.php" : "api/ver_documento.php";
            String pdfUrl = Config.BASE_URL + endpoint + "?documentoId=" + documentoId + "&userId=" + userId + "&action=download";

            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(pdfUrl));
            req.setMimeType("application/pdf");
            req.addRequestHeader("ngrok-skip-browser-warning", Config.NGROK_HEADER_VALUE);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, (isBoleta ? "Boleta_" : "Documento_") + documentoId + ".pdf");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setTitle(tituloDocumento != null ? tituloDocumento : (isBoleta ? "Boleta" : "Documento"));
            req.setDescription("Descargando archivo PDF...");

            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (manager != null) {
                manager.enqueue(req);
                Toast.makeText(this, "Descarga iniciada. Revisa tus notificaciones.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Error al iniciar DownloadManager", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any exception while building or queuing the request is shown as a toast instead of
            // crashing the screen.
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for a rejection reason. A blank reason only shows a toast, and because the dialog
     * closes on either button, the user has to tap reject again.
     */
    private void mostrarDialogoRechazo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Rechazar Boleta de Pago");
        builder.setMessage("Por favor ingrese el motivo del rechazo:");

        final EditText input = new EditText(this);
        input.setHint("Escriba el motivo aquí...");
        builder.setView(input);

        builder.setPositiveButton("Enviar Rechazo", (dialog, which) -> {
            String motivo = input.getText().toString().trim();
            if (motivo.isEmpty()) {
                Toast.makeText(this, "El motivo de rechazo es obligatorio", Toast.LENGTH_SHORT).show();
            } else {
                procesarRechazo(motivo);
            }
        });
        builder.setNegativeButton("Cancelar", (dialog, which) -> dialog.cancel());
        builder.show();
    }

    /**
     * Sends the rejection with the stored user id (0 if none) through rechazarBoleta, whatever
     * isBoleta is; onCreate makes the reject button visible only for unsigned boletas. Both action
     * buttons are locked during the call so signing and rejecting cannot overlap, and any failure
     * unlocks them.
     */
    private void procesarRechazo(String motivo) {
        btnConfirmar.setEnabled(false);
        btnRechazar.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        SharedPreferences prefs = getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE);
        int userId = prefs.getInt(Config.KEY_USER_ID, 0);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request req = chain.request().newBuilder()
                            .addHeader("ngrok-skip-browser-warning", Config.NGROK_HEADER_VALUE)
                            .build();
                    return chain.proceed(req);
                })
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ApiService apiService = retrofit.create(ApiService.class);
        RechazoRequest request = new RechazoRequest(documentoId, userId, motivo);

        apiService.rechazarBoleta(request).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    Toast.makeText(FirmaPinActivity.this, "✓ Boleta rechazada exitosamente. RRHH ha sido notificado.", Toast.LENGTH_LONG).show();
                    // Success finishes with RESULT_OK, the same as a signature, so the caller
                    // cannot tell from the result code whether the boleta was signed or rejected.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    btnConfirmar.setEnabled(true);
                    btnRechazar.setEnabled(true);
                    Toast.makeText(FirmaPinActivity.this, "Error al rechazar boleta en el servidor", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                btnConfirmar.setEnabled(true);
                btnRechazar.setEnabled(true);
                Toast.makeText(FirmaPinActivity.this, "Error de red: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
