/*
 * Home screen shown after login. It greets the user according to the hour of day and derives a
 * display name and initials from the stored user name. Quick-action buttons, the bottom navigation
 * and the toolbar menu each open the other screens. actualizarResumen reads the stored user id,
 * fires two asynchronous Retrofit calls, and colours the status badges for documents, payslips and
 * medical accreditation from their replies. onResume repeats the greeting and summary refresh, and
 * logout clears the stored session before opening the login screen.
 */
package pe.cyvorio.rindeboleta;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import pe.cyvorio.rindeboleta.api.AcreditacionResponse;
import pe.cyvorio.rindeboleta.api.ApiService;
import pe.cyvorio.rindeboleta.api.DashboardStatsRequest;
import pe.cyvorio.rindeboleta.api.DashboardStatsResponse;
import pe.cyvorio.rindeboleta.api.PaseMedicoData;
import pe.cyvorio.rindeboleta.db.AppDatabase;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DashboardActivity extends AppCompatActivity {

    /**
     * These views are nullable lookups and every use below checks them, so a layout without one of
     * them does not crash.
     */
    private TextView tvWelcome;
    private TextView tvGreeting;
    private TextView tvInitials;
    private TextView tvAttendanceDate;
    private AppDatabase db;
    private BottomNavigationView bottomNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // 1. Configurar Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is optional; the empty title leaves the header text to the layout's own
        // views.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("");
            }
        }

        db = AppDatabase.getInstance(this);
        tvWelcome = findViewById(R.id.tv_welcome_name);
        tvGreeting = findViewById(R.id.tv_welcome_greeting);
        tvInitials = findViewById(R.id.tv_avatar_initials);
        tvAttendanceDate = findViewById(R.id.tv_attendance_date);
        bottomNav = findViewById(R.id.bottom_navigation);

        // Also called from onResume, so a name changed on another screen shows up on return.
        actualizarSaludoYPerfil();

        // Set date nicely
        if (tvAttendanceDate != null) {
            try {
                // The Spanish locale gives Spanish weekday and month names. Only the first
                // character is uppercased, using Locale.ROOT. Any exception, such as substring on
                // an empty result, falls back to "Hoy".
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM", new Locale("es", "ES"));
                String dateStr = sdf.format(new Date());
                // Capitalize first letter
                tvAttendanceDate.setText(dateStr.substring(0, 1).toUpperCase(Locale.ROOT) + dateStr.substring(1));
            } catch (Exception e) {
                tvAttendanceDate.setText("Hoy");
            }
        }

        // Logout button inside header
        findViewById(R.id.btn_logout).setOnClickListener(v -> logout());

        // Attendance marker card
        findViewById(R.id.btn_action_asistencia).setOnClickListener(v -> {
            startActivity(new Intent(this, AsistenciaActivity.class));
        });

        // Quick action: Boletas
        findViewById(R.id.btn_action_boletas).setOnClickListener(v -> {
            Intent intent = new Intent(this, DocumentosActivity.class);
            // Boletas and Documentos open the same DocumentosActivity and differ only in the
            // filtro_tipo extra ("Boleta de Pago" or "gestion"). The same pairs are repeated in
            // the bottom navigation and the options menu, so change them together.
            intent.putExtra("filtro_tipo", "Boleta de Pago");
            startActivity(intent);
        });

        // Quick action: Rendiciones
        findViewById(R.id.btn_action_rendiciones).setOnClickListener(v -> {
            startActivity(new Intent(this, ExpedientesActivity.class));
        });

        // Quick action: Documentos
        findViewById(R.id.btn_action_documentos).setOnClickListener(v -> {
            Intent intent = new Intent(this, DocumentosActivity.class);
            intent.putExtra("filtro_tipo", "gestion");
            startActivity(intent);
        });

        // Quick action: Perfil
        findViewById(R.id.btn_action_perfil).setOnClickListener(v -> {
            startActivity(new Intent(this, PerfilActivity.class));
        });

        // Quick action: Acreditación EMO
        View btnAcred = findViewById(R.id.btn_action_acreditacion);
        // Unlike the other quick actions, this button is null-checked, so the layout may leave it
        // out.
        if (btnAcred != null) {
            btnAcred.setOnClickListener(v -> {
                startActivity(new Intent(this, AcreditacionActivity.class));
            });
        }

        configurarBottomNavigation();
        actualizarResumen();
    }

    private void actualizarSaludoYPerfil() {
        // 1. Calcular Saludo dinámico según hora
        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY is the local 24-hour clock hour, from 0 to 23.
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        String greetingText;
        // Hours 5–11 get the morning greeting and 12–18 the afternoon one. Everything else gets
        // the night greeting, e.g. 19:30 and 04:00 alike.
        if (hourOfDay >= 5 && hourOfDay < 12) {
            greetingText = "¡Buenos días! \u2600\ufe0f";
        } else if (hourOfDay >= 12 && hourOfDay < 19) {
            greetingText = "¡Buenas tardes! \ud83c\udf24\ufe0f";
        } else {
            greetingText = "¡Buenas noches! \ud83c\udf19";
        }
        if (tvGreeting != null) {
            tvGreeting.setText(greetingText);
        }

        // 2. Extraer nombre y calcular iniciales
        SharedPreferences prefs = getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE);
        // The name saved under KEY_USER_NAME; logout clears it, after which the defaults below
        // show.
        String rawName = prefs.getString(Config.KEY_USER_NAME, "");
        
        // Used when no name is stored or the stored name is only whitespace.
        String displayName = "Colaborador";
        String initials = "RB";

        if (rawName != null && !rawName.trim().isEmpty()) {
            // The name is trimmed before splitting on whitespace runs, so no empty first token
            // appears. E.g. "  ana maria lopez" gives displayName "ana maria" and initials "AM",
            // and "ana" gives "ana" and "A".
            String[] parts = rawName.trim().split("\\s+");
            if (parts.length >= 2) {
                // Primeras dos palabras del nombre
                displayName = parts[0] + " " + parts[1];
                initials = ("" + parts[0].charAt(0) + parts[1].charAt(0)).toUpperCase(Locale.ROOT);
            } else if (parts.length == 1) {
                displayName = parts[0];
                initials = ("" + parts[0].charAt(0)).toUpperCase(Locale.ROOT);
            }
        }

        if (tvWelcome != null) {
            tvWelcome.setText(displayName);
        }
        if (tvInitials != null) {
            tvInitials.setText(initials);
        }
    }

    private void configurarBottomNavigation() {
        if (bottomNav == null) return;

        // Runs before the listener is attached, so no screen is launched here.
        bottomNav.setSelectedItemId(R.id.nav_home);

        // Returning false for the other items keeps them from being shown as selected, so Home
        // stays highlighted while the other screen opens on top. Home returns true and launches
        // nothing, which lets onResume reselect it harmlessly.
        bottomNav.setOnItemSelectedListener(item -> {
            int itemId = item.getItemId();

            if (itemId == R.id.nav_home) {
                return true;
            } else if (itemId == R.id.nav_asistencia) {
                startActivity(new Intent(this, AsistenciaActivity.class));
                return false;
            } else if (itemId == R.id.nav_boletas) {
                Intent intent = new Intent(this, DocumentosActivity.class);
                intent.putExtra("filtro_tipo", "Boleta de Pago");
                startActivity(intent);
                return false;
            } else if (itemId == R.id.nav_gastos) {
                startActivity(new Intent(this, ExpedientesActivity.class));
                return false;
            } else if (itemId == R.id.nav_perfil) {
                startActivity(new Intent(this, PerfilActivity.class));
                return false;
            }
            return false;
        });
    }

    private void actualizarResumen() {
        // 0 is the default when no id is stored, e.g. after logout, and then neither request is
        // sent.
        int userId = getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE).getInt(Config.KEY_USER_ID, 0);
        if (userId == 0) return;

        // A new client and Retrofit instance are built on every call. The interceptor adds the
        // ngrok header to every request made through this client.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request().newBuilder()
                            .addHeader("ngrok-skip-browser-warning", Config.NGROK_HEADER_VALUE)
                            .build();
                    return chain.proceed(request);
                })
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ApiService api = retrofit.create(ApiService.class);

        // Stats call
        api.getDashboardStats(new DashboardStatsRequest(userId)).enqueue(new Callback<DashboardStatsResponse>() {
            @Override
            public void onResponse(Call<DashboardStatsResponse> call, Response<DashboardStatsResponse> response) {
                // Retrofit on Android delivers callbacks on the main thread, so the views can be
                // updated directly. They are looked up per reply rather than kept in fields.
                if (response.isSuccessful() && response.body() != null) {
                    DashboardStatsResponse.StatsData stats = response.body().data;

                    TextView tvStatusExp = findViewById(R.id.tv_status_rendiciones);
                    TextView tvStatusDoc = findViewById(R.id.tv_status_documentos);
                    TextView tvStatusBoletas = findViewById(R.id.tv_status_boletas);

                    if (tvStatusExp != null) {
                        // The count is shown as received, with no singular form, e.g. "1
                        // expedientes".
                        tvStatusExp.setText(stats.expedientes_count + " expedientes");
                    }

                    if (tvStatusDoc != null) {
                        // Only a positive count shows the amber "pendientes" badge; zero or any
                        // smaller value shows "Al día ✓" in green. The payslip badge below follows
                        // the same rule.
                        if (stats.documentos_count > 0) {
                            tvStatusDoc.setText(stats.documentos_count + " pendientes");
                            tvStatusDoc.setBackgroundResource(R.drawable.badge_pill_warning);
                            tvStatusDoc.setTextColor(getResources().getColor(R.color.colorAmberAccent));
                        } else {
                            tvStatusDoc.setText("Al día ✓");
                            tvStatusDoc.setBackgroundResource(R.drawable.badge_pill_success);
                            tvStatusDoc.setTextColor(getResources().getColor(R.color.colorEmerald));
                        }
                    }

                    if (tvStatusBoletas != null) {
                        if (stats.boletas_pendientes_count > 0) {
                            tvStatusBoletas.setText(stats.boletas_pendientes_count + " por firmar");
                            tvStatusBoletas.setBackgroundResource(R.drawable.badge_pill_warning);
                            tvStatusBoletas.setTextColor(getResources().getColor(R.color.colorAmberAccent));
                        } else {
                            tvStatusBoletas.setText("Al día ✓");
                            tvStatusBoletas.setBackgroundResource(R.drawable.badge_pill_success);
                            tvStatusBoletas.setTextColor(getResources().getColor(R.color.colorEmerald));
                        }
                    }
                }
            }

            // On failure the badges keep whatever text the layout or an earlier reply left.
            @Override
            public void onFailure(Call<DashboardStatsResponse> call, Throwable t) {
            }
        });

        // Acreditacion EMO status call
        api.getAcreditacion(userId, System.currentTimeMillis()).enqueue(new Callback<AcreditacionResponse>() {
            @Override
            public void onResponse(Call<AcreditacionResponse> call, Response<AcreditacionResponse> response) {
                // Besides an HTTP success and a body, the body's own success flag must be true.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    TextView tvStatusAcred = findViewById(R.id.tv_status_acreditacion);
                    if (tvStatusAcred != null) {
                        PaseMedicoData pase = response.body().paseMedico;
                        // With no medical pass in the reply, the badge is left unchanged.
                        if (pase != null) {
                            // The observation flag is checked before the day count, so an observed
                            // pass with -3 days shows "Observado (-3 d)" rather than "EMO
                            // Vencido". Exactly 0 days counts as enabled.
                            if (pase.esVencimientoObservacion) {
                                tvStatusAcred.setText("Observado (" + pase.diasRestantes + " d)");
                                tvStatusAcred.setBackgroundResource(R.drawable.badge_pill_warning);
                                tvStatusAcred.setTextColor(getResources().getColor(R.color.colorAmberAccent));
                            } else if (pase.diasRestantes < 0) {
                                tvStatusAcred.setText("EMO Vencido");
                                tvStatusAcred.setBackgroundResource(R.drawable.badge_pill_error);
                                tvStatusAcred.setTextColor(getResources().getColor(R.color.colorError));
                            } else {
                                tvStatusAcred.setText("Habilitado ✓");
                                tvStatusAcred.setBackgroundResource(R.drawable.badge_pill_success);
                                tvStatusAcred.setTextColor(getResources().getColor(R.color.colorEmerald));
                            }
                        }
                    }
                }
            }

            // Failures leave the accreditation badge unchanged.
            @Override
            public void onFailure(Call<AcreditacionResponse> call, Throwable t) {
            }
        });
    }

    // Menú en la barra de título
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_boletas) {
            Intent intent = new Intent(this, DocumentosActivity.class);
            intent.putExtra("filtro_tipo", "Boleta de Pago");
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.action_documentos) {
            Intent intent = new Intent(this, DocumentosActivity.class);
            intent.putExtra("filtro_tipo", "gestion");
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.action_expedientes) {
            startActivity(new Intent(this, ExpedientesActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_perfil) {
            startActivity(new Intent(this, PerfilActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_logout) {
            logout();
            return true;
        }
        // Unhandled ids go to the superclass, which deals with the standard toolbar items.
        return super.onOptionsItemSelected(item);
    }

    private void logout() {
        SharedPreferences.Editor editor =
                getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE).edit();
        // clear removes every key in this preferences file, including the user id and name that
        // the summary and greeting read.
        editor.clear();
        editor.apply();

        startActivity(new Intent(this, LoginActivity.class));
        // Finishing removes the dashboard from the back stack, so Back from the login screen does
        // not return to it.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reselects Home when coming back from a screen opened through the navigation; the
        // listener returns true for Home without launching anything.
        if (bottomNav != null) {
            bottomNav.setSelectedItemId(R.id.nav_home);
        }
        // Refreshes the greeting, name and status badges each time the screen returns to the
        // foreground.
        actualizarSaludoYPerfil();
        actualizarResumen();
    }
}
