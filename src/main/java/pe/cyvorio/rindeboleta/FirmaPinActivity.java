package pe.cyvorio.rindeboleta;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class FirmaPinActivity extends AppCompatActivity {

    private EditText etPin;
    private Button btnConfirmar;
    private Button btnVerDocumento;
    private Button btnDescargarDocumento;
    private Button btnRechazar;
    private ProgressBar progressBar;
    private int documentoId;
    private String tituloDocumento;
    private boolean isBoleta = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firma_pin);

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

        boolean isFirmado = getIntent().getBooleanExtra("documento_firmado", false);
        if (isFirmado) {
            etPin.setVisibility(android.view.View.GONE);
            btnConfirmar.setVisibility(android.view.View.GONE);
            btnRechazar.setVisibility(android.view.View.GONE);
            android.widget.TextView tvInstruccion = findViewById(R.id.tv_instruccion);
            if (tvInstruccion != null) {
                tvInstruccion.setText("✓ Este documento ya ha sido suscrito con conformidad legal.");
                tvInstruccion.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorEmerald));
                tvInstruccion.setTextSize(14f);
            }
        } else {
            if (isBoleta) {
                btnRechazar.setVisibility(android.view.View.VISIBLE);
            }
        }

        btnConfirmar.setOnClickListener(v -> {
            try {
                android.os.Vibrator v2 = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (v2 != null) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        v2.vibrate(android.os.VibrationEffect.createOneShot(50, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        v2.vibrate(50);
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

        if (pin.length() != 6) {
            Toast.makeText(this, "El PIN debe tener exactamente 6 dígitos numéricos", Toast.LENGTH_SHORT).show();
            return;
        }

        // Deshabilitar boton y mostrar progreso
        btnConfirmar.setEnabled(false);
        progressBar.setVisibility(android.view.View.VISIBLE);

        // Ejecutar firma via Retrofit
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    okhttp3.Request authRequest = chain.request().newBuilder()
                            .addHeader("ngrok-skip-browser-warning", Config.NGROK_HEADER_VALUE)
                            .build();
                    return chain.proceed(authRequest);
                })
                .build();

        retrofit2.Retrofit retrofit = new retrofit2.Retrofit.Builder()
                .baseUrl(Config.BASE_URL)
                .client(client)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();

        pe.cyvorio.rindeboleta.api.ApiService api = retrofit.create(pe.cyvorio.rindeboleta.api.ApiService.class);
        pe.cyvorio.rindeboleta.api.FirmaRequest request = new pe.cyvorio.rindeboleta.api.FirmaRequest(documentoId, pin);
        
        retrofit2.Call<Void> call = isBoleta ? api.firmarBoleta(request) : api.firmarDocumento(request);
        call.enqueue(new retrofit2.Callback<Void>() {
            @Override
            public void onResponse(retrofit2.Call<Void> call, retrofit2.Response<Void> response) {
                progressBar.setVisibility(android.view.View.GONE);
                if (response.isSuccessful()) {
                    Toast.makeText(FirmaPinActivity.this, 
                            isBoleta ? "✓ Boleta firmada correctamente" : "✓ Documento firmado correctamente", 
                            Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    btnConfirmar.setEnabled(true);
                    Toast.makeText(FirmaPinActivity.this, "Error: PIN incorrecto o problema en servidor", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<Void> call, Throwable t) {
                progressBar.setVisibility(android.view.View.GONE);
                btnConfirmar.setEnabled(true);
                Toast.makeText(FirmaPinActivity.this, "Error de red: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void descargarYVerPdf() {
        progressBar.setVisibility(android.view.View.VISIBLE);
        btnVerDocumento.setEnabled(false);
        btnDescargarDocumento.setEnabled(false);

        android.content.SharedPreferences prefs = getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE);
        int userId = prefs.getInt(Config.KEY_USER_ID, 0);

        String endpoint = isBoleta ? "api/ver_boleta.php" : "api/ver_documento.php";
        String pdfUrl = Config.BASE_URL + endpoint + "?documentoId=" + documentoId + "&userId=" + userId + "&action=view";

        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    okhttp3.Request req = chain.request().newBuilder()
                            .addHeader("ngrok-skip-browser-warning", Config.NGROK_HEADER_VALUE)
                            .build();
                    return chain.proceed(req);
                })
                .build();

        okhttp3.Request request = new okhttp3.Request.Builder().url(pdfUrl).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(android.view.View.GONE);
                    btnVerDocumento.setEnabled(true);
                    btnDescargarDocumento.setEnabled(true);
                    Toast.makeText(FirmaPinActivity.this, "Error al descargar PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
                if (!response.isSuccessful()) {
                    runOnUiThread(() -> {
                        progressBar.setVisibility(android.view.View.GONE);
                        btnVerDocumento.setEnabled(true);
                        btnDescargarDocumento.setEnabled(true);
                        Toast.makeText(FirmaPinActivity.this, "Error del servidor al obtener el PDF", Toast.LENGTH_LONG).show();
                    });
                    response.close();
                    return;
                }

                // Guardar el PDF en cache
                java.io.File pdfFile = new java.io.File(getCacheDir(), (isBoleta ? "boleta_" : "documento_") + documentoId + ".pdf");
                try (java.io.InputStream is = response.body().byteStream();
                     java.io.FileOutputStream fos = new java.io.FileOutputStream(pdfFile)) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, read);
                    }
                    fos.flush();
                } catch (java.io.IOException e) {
                    onFailure(call, e);
                    return;
                }

                runOnUiThread(() -> {
                    progressBar.setVisibility(android.view.View.GONE);
                    btnVerDocumento.setEnabled(true);
                    btnDescargarDocumento.setEnabled(true);
                    abrirPdf(pdfFile);
                });
            }
        });
    }

    private void abrirPdf(java.io.File file) {
        try {
            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
                    this,
                    "pe.cyvorio.rindeboleta.fileprovider",
                    file);

            android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_HISTORY);

            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(this, "No se encontró una aplicación para ver PDFs. Por favor instala una.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Error al abrir el PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void descargarPdfPublico() {
        try {
            android.content.SharedPreferences prefs = getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE);
            int userId = prefs.getInt(Config.KEY_USER_ID, 0);

            String endpoint = isBoleta ? "api/ver_boleta.php" : "api/ver_documento.php";
            String pdfUrl = Config.BASE_URL + endpoint + "?documentoId=" + documentoId + "&userId=" + userId + "&action=download";

            android.app.DownloadManager.Request req = new android.app.DownloadManager.Request(android.net.Uri.parse(pdfUrl));
            req.setMimeType("application/pdf");
            req.addRequestHeader("ngrok-skip-browser-warning", Config.NGROK_HEADER_VALUE);
            req.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, (isBoleta ? "Boleta_" : "Documento_") + documentoId + ".pdf");
            req.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setTitle(tituloDocumento != null ? tituloDocumento : (isBoleta ? "Boleta" : "Documento"));
            req.setDescription("Descargando archivo PDF...");

            android.app.DownloadManager manager = (android.app.DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (manager != null) {
                manager.enqueue(req);
                Toast.makeText(this, "Descarga iniciada. Revisa tus notificaciones.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Error al iniciar DownloadManager", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void mostrarDialogoRechazo() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Rechazar Boleta de Pago");
        builder.setMessage("Por favor ingrese el motivo del rechazo:");

        final android.widget.EditText input = new android.widget.EditText(this);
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

    private void procesarRechazo(String motivo) {
        btnConfirmar.setEnabled(false);
        btnRechazar.setEnabled(false);
        progressBar.setVisibility(android.view.View.VISIBLE);

        android.content.SharedPreferences prefs = getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE);
        int userId = prefs.getInt(Config.KEY_USER_ID, 0);

        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    okhttp3.Request req = chain.request().newBuilder()
                            .addHeader("ngrok-skip-browser-warning", Config.NGROK_HEADER_VALUE)
                            .build();
                    return chain.proceed(req);
                })
                .build();

        retrofit2.Retrofit retrofit = new retrofit2.Retrofit.Builder()
                .baseUrl(Config.BASE_URL)
                .client(client)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();

        pe.cyvorio.rindeboleta.api.ApiService apiService = retrofit.create(pe.cyvorio.rindeboleta.api.ApiService.class);
        pe.cyvorio.rindeboleta.api.RechazoRequest request = new pe.cyvorio.rindeboleta.api.RechazoRequest(documentoId, userId, motivo);

        apiService.rechazarBoleta(request).enqueue(new retrofit2.Callback<Void>() {
            @Override
            public void onResponse(retrofit2.Call<Void> call, retrofit2.Response<Void> response) {
                progressBar.setVisibility(android.view.View.GONE);
                if (response.isSuccessful()) {
                    Toast.makeText(FirmaPinActivity.this, "✓ Boleta rechazada exitosamente. RRHH ha sido notificado.", Toast.LENGTH_LONG).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    btnConfirmar.setEnabled(true);
                    btnRechazar.setEnabled(true);
                    Toast.makeText(FirmaPinActivity.this, "Error al rechazar boleta en el servidor", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<Void> call, Throwable t) {
                progressBar.setVisibility(android.view.View.GONE);
                btnConfirmar.setEnabled(true);
                btnRechazar.setEnabled(true);
                Toast.makeText(FirmaPinActivity.this, "Error de red: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
