/*
 * Profile screen: loads the logged-in user's profile once when created, changes the password, and
 * leads to PIN creation or to logout. The user id comes from the shared preferences, and with id 0
 * no profile request is made. The Retrofit service built in onCreate serves both the profile and
 * password calls, each carrying the skip-browser-warning header. Logout wipes all preferences and
 * restarts at LoginActivity in a new task.
 */
package pe.cyvorio.rindeboleta;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import pe.cyvorio.rindeboleta.api.ApiService;
import pe.cyvorio.rindeboleta.api.ChangePasswordRequest;
import pe.cyvorio.rindeboleta.api.ChangePasswordResponse;
import pe.cyvorio.rindeboleta.api.ProfileResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The stored user's data from get_profile.php, the password change, the way to change the signing
 * PIN, and logout.
 */
public class PerfilActivity extends AppCompatActivity {

    /**
     * Read-only fields filled from the profile response.
     */
    private TextView tvNombre, tvEmail, tvDni, tvEmpresa, tvCargo, tvCelular, tvArea;
    /**
     * Password inputs; cleared only after a successful change.
     */
    private EditText etActualPass, etNuevaPass, etConfirmarPass;
    /**
     * Built once in onCreate and used by both cargarPerfil and cambiarContrasena.
     */
    private ApiService api;
    /**
     * Logged-in user read from Config.KEY_USER_ID; 0 when no session is stored.
     */
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);

        tvNombre = findViewById(R.id.tv_profile_name);
        tvEmail = findViewById(R.id.tv_profile_email);
        tvDni = findViewById(R.id.tv_profile_dni);
        tvEmpresa = findViewById(R.id.tv_profile_company);
        tvCargo = findViewById(R.id.tv_profile_cargo);
        tvCelular = findViewById(R.id.tv_profile_phone);
        tvArea = findViewById(R.id.tv_profile_area);
        etActualPass = findViewById(R.id.et_actual_pass);
        etNuevaPass = findViewById(R.id.et_nueva_pass);
        etConfirmarPass = findViewById(R.id.et_confirmar_pass);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_cambiar_pass).setOnClickListener(v -> cambiarContrasena());
        // Changing the PIN reuses the PIN creation screen.
        findViewById(R.id.btn_cambiar_pin).setOnClickListener(v -> startActivity(new Intent(this, CrearPinActivity.class)));
        findViewById(R.id.btn_logout).setOnClickListener(v -> logout());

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

        // Runs after api is assigned, which the request needs.
        cargarPerfil();
    }

    private void cargarPerfil() {
        // No stored session: the fields keep their layout text, and no request or message is made.
        if (userId == 0) return;
        api.getProfile(userId).enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                // Requires a 2xx, a body and its data; a null profile field just shows as empty
                // text.
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    ProfileResponse.ProfileData p = response.body().data;
                    tvNombre.setText(p.name);
                    tvEmail.setText(p.email);
                    tvDni.setText(p.dni);
                    tvEmpresa.setText(p.company_name);
                    tvCargo.setText(p.cargo);
                    tvCelular.setText(p.celular);
                    tvArea.setText(p.area);
                } else {
                    Toast.makeText(PerfilActivity.this, "No se pudo cargar el perfil", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
                Toast.makeText(PerfilActivity.this, "Error de red al cargar el perfil", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void cambiarContrasena() {
        String actual = etActualPass.getText().toString();
        String nueva = etNuevaPass.getText().toString();
        String confirmar = etConfirmarPass.getText().toString();
        // All three fields must be filled; the check is on the raw text, so spaces count as
        // content.
        if (actual.isEmpty() || nueva.isEmpty() || confirmar.isEmpty()) {
            Toast.makeText(this, "Complete los tres campos de contraseña", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the new password and its confirmation are compared here; whether the current one is
        // right is left to the server.
        if (!nueva.equals(confirmar)) {
            Toast.makeText(this, "La nueva contraseña y su confirmación no coinciden", Toast.LENGTH_SHORT).show();
            return;
        }

        api.changePassword(new ChangePasswordRequest(userId, actual, nueva)).enqueue(new Callback<ChangePasswordResponse>() {
            @Override
            public void onResponse(Call<ChangePasswordResponse> call, Response<ChangePasswordResponse> response) {
                ChangePasswordResponse body = response.body();
                // Success needs a 2xx and a body whose success flag is set.
                boolean ok = response.isSuccessful() && body != null && body.success;
                // The server's message wins whenever the body has one, on success or failure. The
                // fixed texts cover a missing body or message; for example, an error status with
                // no parsed body shows "No se pudo cambiar la contraseña".
                String msg = body != null && body.message != null ? body.message
                        : (ok ? "Contraseña actualizada" : "No se pudo cambiar la contraseña");
                Toast.makeText(PerfilActivity.this, msg, Toast.LENGTH_LONG).show();
                // After a failure the fields are kept so the user can correct them.
                if (ok) {
                    etActualPass.setText("");
                    etNuevaPass.setText("");
                    etConfirmarPass.setText("");
                }
            }

            @Override
            public void onFailure(Call<ChangePasswordResponse> call, Throwable t) {
                Toast.makeText(PerfilActivity.this, "Error de red: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Clears the session like the dashboard does, and also the screens below this one.
     */
    private void logout() {
        // clear() removes every key in this preferences file, not only the session ones.
        getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE).edit().clear().apply();
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity in the task, so Back cannot return to
        // signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
