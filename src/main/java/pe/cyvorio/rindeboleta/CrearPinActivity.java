/*
 * Sets or changes the user's 6-digit PIN through cambiarPin. onCreate builds the API client and
 * asks tienePin whether a PIN already exists. A positive answer switches the screen to change mode
 * by showing the current-PIN field and relabeling the inputs and button. registrarPin validates
 * the inputs locally and sends the user id, the current PIN (empty when creating) and the new PIN
 * in one request.
 */
package pe.cyvorio.rindeboleta;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import pe.cyvorio.rindeboleta.api.ApiService;
import pe.cyvorio.rindeboleta.api.CambiarPinRequest;
import pe.cyvorio.rindeboleta.api.TienePinResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Creates the 6-digit signing PIN, or changes it when the user already has one; then the current
 * PIN is asked too.
 */
public class CrearPinActivity extends AppCompatActivity {

    private EditText etActualPin, etNuevoPin, etConfirmarPin;
    private Button btnRegistrar;
    private ApiService api;
    private int userId;
    /**
     * Starts false and becomes true only on a successful tienePin reply with hasPin set; an HTTP
     * error or a network failure leaves the screen in create mode.
     */
    private boolean tienePin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crear_pin);

        etActualPin = findViewById(R.id.et_actual_pin);
        etNuevoPin = findViewById(R.id.et_nuevo_pin);
        etConfirmarPin = findViewById(R.id.et_confirmar_pin);
        btnRegistrar = findViewById(R.id.btn_registrar_pin);
        btnRegistrar.setOnClickListener(v -> registrarPin());

        // Id stored at login; 0 if there is none.
        userId = getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE).getInt(Config.KEY_USER_ID, 0);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request().newBuilder()
                            .addHeader("ngrok-skip-browser-warning", Config.NGROK_HEADER_VALUE)
                            .build();
                    return chain.proceed(request);
                })
                .build();
        api = new Retrofit.Builder()
                .baseUrl(Config.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);

        // Until the server answers, the screen creates a first PIN.
        api.tienePin(userId).enqueue(new Callback<TienePinResponse>() {
            @Override
            public void onResponse(Call<TienePinResponse> call, Response<TienePinResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().hasPin) {
                    tienePin = true;
                    // The current-PIN input is made visible only here; in create mode it stays as
                    // the layout sets it and its text is ignored.
                    etActualPin.setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_label_nuevo)).setText("Nuevo PIN (6 dígitos)");
                    ((TextView) findViewById(R.id.tv_label_confirmar)).setText("Confirme el nuevo PIN");
                    btnRegistrar.setText("Cambiar PIN");
                }
            }

            @Override
            public void onFailure(Call<TienePinResponse> call, Throwable t) {
                Toast.makeText(CrearPinActivity.this, "Error de red al consultar su PIN", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void registrarPin() {
        String actual = etActualPin.getText().toString();
        String nuevo = etNuevoPin.getText().toString();
        String confirmar = etConfirmarPin.getText().toString();
        // \d{6} requires exactly six digits: "123456" passes, while "12345" and "12345a" fail. The
        // current PIN is checked only in change mode.
        if (!nuevo.matches("\\d{6}") || (tienePin && !actual.matches("\\d{6}"))) {
            Toast.makeText(this, "El PIN debe tener exactamente 6 dígitos numéricos", Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked after the format test, so the mismatch message only appears once the new PIN is
        // well formed.
        if (!nuevo.equals(confirmar)) {
            Toast.makeText(this, "Los PIN ingresados no coinciden", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled during the request so repeated taps cannot send several changes; both callbacks
        // enable it again.
        btnRegistrar.setEnabled(false);
        // In create mode an empty string is sent as the current PIN.
        api.cambiarPin(new CambiarPinRequest(userId, tienePin ? actual : "", nuevo)).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                btnRegistrar.setEnabled(true);
                if (response.isSuccessful()) {
                    Toast.makeText(CrearPinActivity.this, tienePin ? "✓ PIN actualizado" : "✓ PIN de firma registrado", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // When changing, any non-2xx answer is reported as a wrong current PIN.
                    Toast.makeText(CrearPinActivity.this, tienePin ? "PIN actual incorrecto" : "No se pudo registrar el PIN", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                btnRegistrar.setEnabled(true);
                Toast.makeText(CrearPinActivity.this, "Error de red: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
