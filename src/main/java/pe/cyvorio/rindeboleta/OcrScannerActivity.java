/*
 * Captures one receipt photo with the platform Camera API and hands the server's recognition
 * result to the receipt form. onResume either asks for camera permission or opens the camera. The
 * preview starts only once both the camera and the surface holder exist, so abrirCamara and
 * surfaceCreated each try to start it, and whichever runs second succeeds. A tap on capture
 * disables the button, takes a JPEG, writes it to the cache directory and uploads it as multipart
 * field "file". Success opens ConfirmBoletaActivity and finishes this screen; every failure
 * re-enables the button.
 */
package pe.cyvorio.rindeboleta;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import pe.cyvorio.rindeboleta.api.ApiService;
import pe.cyvorio.rindeboleta.api.OcrResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Photographs a receipt for one expense report with the platform camera, sends it to
 * upload-image.php and opens the receipt form with what came back.
 */
@SuppressWarnings("deprecation")
public class OcrScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * Request code matched in onRequestPermissionsResult; results with any other code are ignored
     * there.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 1002;

    /**
     * Open camera, or null while paused or after opening failed; capturar refuses to shoot while
     * it is null.
     */
    private Camera camera;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; null means there is no surface to
     * show the preview on yet.
     */
    private SurfaceHolder holder;
    /**
     * Expense report the receipt belongs to; 0 when the intent has no "expediente_id", and passed
     * unchanged to the receipt form.
     */
    private int expedienteId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_scanner);

        expedienteId = getIntent().getIntExtra("expediente_id", 0);
        SurfaceView viewFinder = findViewById(R.id.viewFinder);
        viewFinder.getHolder().addCallback(this);
        findViewById(R.id.btn_capture).setOnClickListener(v -> capturar());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume because onPause released the camera; a missing permission routes
        // through onRequestPermissionsResult instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        } else {
            abrirCamara();
        }
    }

    private void abrirCamara() {
        // The permission callback and the following onResume can both reach here, so this keeps a
        // single open Camera.
        if (camera != null) return;
        try {
            camera = Camera.open();
            iniciarVistaPrevia();
        } catch (RuntimeException e) {
            Toast.makeText(this, "No se pudo abrir la cámara", Toast.LENGTH_LONG).show();
        }
    }

    private void iniciarVistaPrevia() {
        // Called from both abrirCamara and surfaceCreated; the preview starts only on the call
        // where both pieces are ready.
        if (camera == null || holder == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, "No se pudo iniciar la vista previa", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        iniciarVistaPrevia();
    }

    @Override public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
        // Only the holder is dropped here; the camera itself is released in onPause.
        holder = null;
    }

    private void capturar() {
        if (camera == null) {
            Toast.makeText(this, "Cámara no disponible", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stays disabled until the upload succeeds or fails, so a second tap cannot start another
        // takePicture meanwhile.
        findViewById(R.id.btn_capture).setEnabled(false);
        // Only the JPEG callback is given, and it runs on the looper of the thread that opened the
        // camera, here the main thread, so subirImagen may touch views.
        camera.takePicture(null, null, (data, cam) -> subirImagen(data));
    }

    private void subirImagen(byte[] jpeg) {
        // A millisecond timestamp in the name keeps successive captures from overwriting each
        // other's file.
        File foto = new File(getCacheDir(), "boleta_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(foto)) {
            fos.write(jpeg);
        } catch (Exception e) {
            findViewById(R.id.btn_capture).setEnabled(true);
            Toast.makeText(this, "No se pudo guardar la foto", Toast.LENGTH_SHORT).show();
            return;
        }

        // A client and Retrofit service are built for each upload, and every request gets the
        // skip-browser-warning header with Config.NGROK_HEADER_VALUE.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request().newBuilder()
                            .addHeader("ngrok-skip-browser-warning", Config.NGROK_HEADER_VALUE)
                            .build();
                    return chain.proceed(request);
                })
                .build();
        ApiService api = new Retrofit.Builder()
                .baseUrl(Config.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);

        // Sent as multipart field "file" with the cache file's name and type image/jpeg.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", foto.getName(),
                RequestBody.create(MediaType.parse("image/jpeg"), foto));
        api.uploadImage(part).enqueue(new Callback<OcrResponse>() {
            @Override
            public void onResponse(Call<OcrResponse> call, Response<OcrResponse> response) {
                // Needs an HTTP 2xx, a parsed body and its success flag; anything else is treated
                // as a failed recognition.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    // The recognised data goes to the receipt form along with the expediente id,
                    // and finish removes this screen from the back stack.
                    startActivity(ConfirmBoletaActivity.desdeOcr(OcrScannerActivity.this, expedienteId, response.body().data));
                    finish();
                } else {
                    findViewById(R.id.btn_capture).setEnabled(true);
                    Toast.makeText(OcrScannerActivity.this, "No se pudo procesar la imagen", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<OcrResponse> call, Throwable t) {
                // Network errors re-enable capture and show the exception's message.
                findViewById(R.id.btn_capture).setEnabled(true);
                Toast.makeText(OcrScannerActivity.this, "Error de red: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // An empty result array, as when the request is interrupted, counts as a denial and
            // closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                abrirCamara();
            } else {
                Toast.makeText(this, "Se requiere permiso de cámara para escanear comprobantes.", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here frees the camera while the screen is paused; because camera is null
        // again, the next onResume reopens it through abrirCamara.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
