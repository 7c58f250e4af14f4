/*
 * Decides at launch between the dashboard and the login form, and performs the login. A stored
 * session, meaning the logged-in flag plus a non-zero user id, skips the form. Otherwise
 * iniciarSesion posts the credentials and, on success, stores the token, user id and name. It then
 * calls abrirDashboard, which schedules the periodic sync before opening the dashboard and closing
 * this screen.
 */
package pe.cyvorio.rindeboleta;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import pe.cyvorio.rindeboleta.api.ApiService;
import pe.cyvorio.rindeboleta.api.LoginRequest;
import pe.cyvorio.rindeboleta.api.LoginResponse;
import pe.cyvorio.rindeboleta.api.SyncWorker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's start. A stored session goes straight to the dashboard; otherwise the form logs in
 * against login.php and stores the session under the Config keys.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etUsername, etPassword;
    private Button btnLogin;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE);
        // Both must hold; a set flag with user id 0 still shows the form.
        if (prefs.getBoolean(Config.KEY_IS_LOGGED_IN, false) && prefs.getInt(Config.KEY_USER_ID, 0) != 0) {
            abrirDashboard();
            // Returns before setContentView, so on this path the views and the fields below are
            // never set up.
            return;
        }

        setContentView(R.layout.activity_login);
        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        btnLogin = findViewById(R.id.btn_login);
        progressBar = findViewById(R.id.progressBar);

        btnLogin.setOnClickListener(v -> iniciarSesion());
    }

    private void iniciarSesion() {
        String usuario = etUsername.getText().toString().trim();
        // The username is trimmed, but the password is sent exactly as typed, spaces included.
        String clave = etPassword.getText().toString();
        if (usuario.isEmpty() || clave.isEmpty()) {
            Toast.makeText(this, "Ingrese su usuario y contraseña", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled while the request runs, so one tap sends one login; both
        // callbacks turn it back on.
        mostrarCargando(true);
        // The client and the API are built anew on each attempt.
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

        api.login(new LoginRequest(usuario, clave)).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                mostrarCargando(false);
                LoginResponse body = response.body();
                // Success needs a 2xx status, a body, success true and data; anything else shows
                // the server's message when there is one.
                if (response.isSuccessful() && body != null && body.success && body.data != null) {
                    // apply writes to disk later but updates the in-memory preferences at once, so
                    // the next screens already read the new user id.
                    getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE).edit()
                            .putString(Config.KEY_TOKEN, body.data.token)
                            .putInt(Config.KEY_USER_ID, body.data.userId)
                            .putString(Config.KEY_USER_NAME, body.data.name)
                            .putBoolean(Config.KEY_IS_LOGGED_IN, true)
                            .apply();
                    abrirDashboard();
                } else {
                    String msg = body != null && body.message != null ? body.message : "No se pudo iniciar sesión";
                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                mostrarCargando(false);
                Toast.makeText(LoginActivity.this, "Error de conexión: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Schedules the background sync for the logged-in user, then leaves the login screen behind.
     */
    private void abrirDashboard() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Fifteen minutes is the shortest repeat interval WorkManager allows for periodic work;
        // the network constraint holds each run until the device is connected.
        PeriodicWorkRequest sync = new PeriodicWorkRequest.Builder(SyncWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        // The unique name with KEEP leaves an already scheduled sync in place, so a later launch
        // or login neither resets nor duplicates it.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("sincronizacion", ExistingPeriodicWorkPolicy.KEEP, sync);

        startActivity(new Intent(this, DashboardActivity.class));
        // Finishing here keeps the back button on the dashboard from returning to the login
        // screen.
        finish();
    }

    private void mostrarCargando(boolean cargando) {
        progressBar.setVisibility(cargando ? View.VISIBLE : View.GONE);
        btnLogin.setEnabled(!cargando);
    }
}
