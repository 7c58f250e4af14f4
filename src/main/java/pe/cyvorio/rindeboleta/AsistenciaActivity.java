/*
 * Shows a GPS attendance screen: it loads the user's assigned site and today's shift from the API,
 * tracks the device position, and sends an entry or exit mark. Site data and location fixes arrive
 * asynchronously and in either order; both feed actualizarComparacion, which draws the searching
 * state until both exist, then compares distance against the site radius and updates the buttons.
 * actualizarDatosTurno renders the shift card from the same site data. A button tap passes through
 * verificarYMarcar's checks before marcar posts the request. A self-reposting runnable drives a
 * live clock between onResume and onPause.
 */
package pe.cyvorio.rindeboleta;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import pe.cyvorio.rindeboleta.api.ApiService;
import pe.cyvorio.rindeboleta.api.AsistenciaRequest;
import pe.cyvorio.rindeboleta.api.AsistenciaResponse;
import pe.cyvorio.rindeboleta.api.SedeResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The activity registers itself as the listener for both the GPS and the network provider, so
 * fixes from either source arrive at the same onLocationChanged, and the most recent one replaces
 * the previous position whatever its accuracy.
 */
public class AsistenciaActivity extends AppCompatActivity implements LocationListener {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the answer to this activity's location request.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 1001;

    // Views
    private TextView tvLiveClock, tvLiveAmPm, tvLiveDate;
    /**
     * These three rings share one background drawable at a time: searching, in range or out of
     * range, chosen by actualizarComparacion.
     */
    private View radarOuterRing, radarMiddleRing, radarCoreCircle;
    private ImageView ivRadarIcon;
    private TextView tvRadarTitle, tvRadarDesc;
    private TextView tvSedeNombre, tvSedeCoordenadas, tvSedeTolerancia;
    private TextView tvGpsCoordenadas, tvGpsPrecision;
    private TextView tvDistanciaSede;
    private TextView tvRangoStatus;
    /**
     * Its background colour is set to emerald or amber by actualizarComparacion, matching
     * tvRangoStatus.
     */
    private View cardRangoStatus;

    // Views de turno
    private View cardTurnoInfo;
    private TextView tvTurnoNombre, tvTurnoVentanaEntrada, tvBadgeEstadoEntrada;
    private TextView tvTurnoVentanaSalida, tvBadgeEstadoSalida, tvTurnoMensajeAlerta;

    private View btnEntrada, btnSalida;
    private ProgressBar progressLoading;

    // Datos
    private ApiService apiService;
    /**
     * Read from shared preferences with 0 as the default when no id is stored; 0 makes
     * cargarDatosSede skip loading and verificarYMarcar refuse to mark.
     */
    private int userId;
    private LocationManager locationManager;
    /**
     * Stays null until the first fix; non-null is the signal that a position exists, and its
     * coordinates are copied into the three doubles below, which marcar sends.
     */
    private Location lastKnownLocation;
    /**
     * Null until getSede succeeds; each successful reload replaces it, while a failed reload keeps
     * the previous value.
     */
    private SedeResponse.SedeData sedeData;

    private double currentLatitude = 0.0;
    private double currentLongitude = 0.0;
    private double currentPrecision = 0.0;
    /**
     * Recomputed only when both a fix and site data exist. Whichever of the two arrives second
     * calls actualizarComparacion, so by the time verificarYMarcar lets a mark through this flag
     * reflects the current pair; marcar sends its negation as the out-of-range marker.
     */
    private boolean isWithinRange = false;

    // Relojero
    private Handler clockHandler;
    /**
     * Reposts itself every 1000 ms on the main looper; onPause removes it and onResume posts it
     * again.
     */
    private Runnable clockRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asistencia);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }

        // Bindeo de Views
        tvLiveClock = findViewById(R.id.tv_live_clock);
        tvLiveAmPm = findViewById(R.id.tv_live_ampm);
        tvLiveDate = findViewById(R.id.tv_live_date);

        radarOuterRing = findViewById(R.id.radar_outer_ring);
        radarMiddleRing = findViewById(R.id.radar_middle_ring);
        radarCoreCircle = findViewById(R.id.radar_core_circle);
        ivRadarIcon = findViewById(R.id.iv_radar_icon);
        tvRadarTitle = findViewById(R.id.tv_radar_title);
        tvRadarDesc = findViewById(R.id.tv_radar_desc);

        tvSedeNombre = findViewById(R.id.tv_sede_nombre);
        tvSedeCoordenadas = findViewById(R.id.tv_sede_coordenadas);
        tvSedeTolerancia = findViewById(R.id.tv_sede_tolerancia);

        tvGpsCoordenadas = findViewById(R.id.tv_gps_coordenadas);
        tvGpsPrecision = findViewById(R.id.tv_gps_precision);
        tvDistanciaSede = findViewById(R.id.tv_distancia_sede);

        tvRangoStatus = findViewById(R.id.tv_rango_status);
        cardRangoStatus = findViewById(R.id.card_rango_status);

        // Ligado Views de turnos
        cardTurnoInfo = findViewById(R.id.card_turno_info);
        tvTurnoNombre = findViewById(R.id.tv_turno_nombre);
        tvTurnoVentanaEntrada = findViewById(R.id.tv_turno_ventana_entrada);
        tvBadgeEstadoEntrada = findViewById(R.id.tv_badge_estado_entrada);
        tvTurnoVentanaSalida = findViewById(R.id.tv_turno_ventana_salida);
        tvBadgeEstadoSalida = findViewById(R.id.tv_badge_estado_salida);
        tvTurnoMensajeAlerta = findViewById(R.id.tv_turno_mensaje_alerta);

        btnEntrada = findViewById(R.id.btn_marcar_entrada);
        btnSalida = findViewById(R.id.btn_marcar_salida);
        progressLoading = findViewById(R.id.progress_loading);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Los botones están disabled hasta cargar los datos del servicio
        btnEntrada.setEnabled(false);
        btnEntrada.setAlpha(0.6f);
        btnSalida.setEnabled(false);
        btnSalida.setAlpha(0.6f);

        iniciarRelojEnVivo();

        SharedPreferences prefs = getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE);
        // 0 is returned when the key is absent and is treated as no valid session.
        userId = prefs.getInt(Config.KEY_USER_ID, 0);

        // initRetrofit must run before cargarDatosSede, which uses apiService immediately.
        initRetrofit();
        cargarDatosSede();
        // Either starts location updates now, if fine location is already granted, or asks the
        // user and continues in onRequestPermissionsResult.
        verificarYRequestPermissions();

        btnEntrada.setOnClickListener(v -> {
            emitirFeedbackHaptico();
            verificarYMarcar("entrada");
        });

        btnSalida.setOnClickListener(v -> {
            emitirFeedbackHaptico();
            verificarYMarcar("salida");
        });
    }

    /**
     * Formats the current time into three views every second on the main thread, so views can be
     * written directly without posting.
     */
    private void iniciarRelojEnVivo() {
        clockHandler = new Handler(Looper.getMainLooper());
        clockRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Date now = new Date();
                    // Time uses 12-hour "hh" with the AM/PM marker in its own view; the date is
                    // always formatted with a Spanish locale, independent of the device language,
                    // so weekday and month names come out in Spanish.
                    SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm:ss", Locale.getDefault());
                    SimpleDateFormat sdfAmPm = new SimpleDateFormat("a", Locale.getDefault());
                    SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE, dd 'de' MMMM", new Locale("es", "ES"));

                    if (tvLiveClock != null) {
                        tvLiveClock.setText(sdfTime.format(now));
                    }
                    if (tvLiveAmPm != null) {
                        tvLiveAmPm.setText(sdfAmPm.format(now).toUpperCase(Locale.ROOT));
                    }
                    if (tvLiveDate != null) {
                        String formattedDate = sdfDate.format(now);
                        // Primera letra de la fecha en mayúscula
                        tvLiveDate.setText(formattedDate.substring(0, 1).toUpperCase(Locale.ROOT) + formattedDate.substring(1));
                    }

                } catch (Exception ignored) {}
                // The delay starts after this tick's work, so ticks are at least one second apart
                // rather than aligned to wall-clock seconds.
                clockHandler.postDelayed(this, 1000);
            }
        };
        clockHandler.post(clockRunnable);
    }

    /**
     * Gives a 50 ms vibration on each button tap: API 26 and above use a one-shot VibrationEffect,
     * older levels the plain duration overload, and any failure is ignored so the tap still
     * proceeds to verificarYMarcar.
     */
    private void emitirFeedbackHaptico() {
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(50);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds the API client: an OkHttp interceptor adds one fixed header, with a configured value,
     * to every outgoing request, and Gson converts JSON bodies into the response classes used by
     * the callbacks.
     */
    private void initRetrofit() {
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

        apiService = retrofit.create(ApiService.class);
    }

    /**
     * Requests the user's site and shift; Retrofit delivers the callbacks on the main thread on
     * Android, so they update views directly.
     */
    private void cargarDatosSede() {
        // Without a user, nothing is loaded, sedeData stays null, the radar stays in its searching
        // state and the buttons stay disabled.
        if (userId == 0) return;

        showLoading(true);
        apiService.getSede(userId).enqueue(new Callback<SedeResponse>() {
            @Override
            public void onResponse(Call<SedeResponse> call, Response<SedeResponse> response) {
                showLoading(false);
                // Success needs all three: an HTTP 2xx status, a parsed body, and the body's
                // success flag. A 2xx body with success false shows the server's message; an error
                // status has no parsed body and falls back to the fixed text.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    sedeData = response.body().data;

                    tvSedeNombre.setText(sedeData.nombre);
                    tvSedeCoordenadas.setText(String.format(Locale.US, "Lat: %.6f | Long: %.6f", sedeData.latitud, sedeData.longitud));
                    // The tolerance radius is shown in whole metres, the same value
                    // actualizarComparacion compares the distance against.
                    tvSedeTolerancia.setText("Radio: " + sedeData.radio_tolerancia_metros + " m");

                    // Renderizar info dinámica del turno
                    actualizarDatosTurno();
                    actualizarComparacion();
                } else {
                    String msg = response.body() != null ? response.body().message : "No se pudo obtener la sede.";
                    tvSedeNombre.setText("Sin sede asignada");
                    Toast.makeText(AsistenciaActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<SedeResponse> call, Throwable t) {
                showLoading(false);
                tvSedeNombre.setText("Error al conectar");
                Toast.makeText(AsistenciaActivity.this, "Error de red al cargar la sede.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Renders the shift card with a fixed precedence: rest day, then vacation, then leave, each
     * ending the method early, and only otherwise the shift and today's attendance.
     */
    private void actualizarDatosTurno() {
        if (sedeData == null) return;

        // Caso 1: Día de Descanso
        if (sedeData.es_descanso) {
            tvTurnoNombre.setText("Día de Descanso Programado");
            tvTurnoVentanaEntrada.setText("No aplica");
            tvTurnoVentanaSalida.setText("No aplica");

            aplicarBadge(tvBadgeEstadoEntrada, "DESCANSO", R.drawable.badge_gps_pill, R.color.textColorSecondary);
            aplicarBadge(tvBadgeEstadoSalida, "DESCANSO", R.drawable.badge_gps_pill, R.color.textColorSecondary);

            tvTurnoMensajeAlerta.setText("Hoy es tu día libre programado. No requieres registrar asistencia.");
            tvTurnoMensajeAlerta.setTextColor(ContextCompat.getColor(this, R.color.textColorSecondary));
            return;
        }

        // Caso 1b: Día de Vacaciones
        if (sedeData.es_vacaciones) {
            tvTurnoNombre.setText("Vacaciones Programadas");
            tvTurnoVentanaEntrada.setText("No aplica");
            tvTurnoVentanaSalida.setText("No aplica");
            aplicarBadge(tvBadgeEstadoEntrada, "VACACIONES", R.drawable.badge_gps_pill, R.color.textColorSecondary);
            aplicarBadge(tvBadgeEstadoSalida, "VACACIONES", R.drawable.badge_gps_pill, R.color.textColorSecondary);
            tvTurnoMensajeAlerta.setText("Te encuentras de vacaciones programadas. No requieres registrar asistencia.");
            tvTurnoMensajeAlerta.setTextColor(ContextCompat.getColor(this, R.color.textColorSecondary));
            return;
        }

        // Caso 1c: Día con Licencia
        if (sedeData.es_licencia) {
            tvTurnoNombre.setText("Licencia Programada");
            tvTurnoVentanaEntrada.setText("No aplica");
            tvTurnoVentanaSalida.setText("No aplica");
            aplicarBadge(tvBadgeEstadoEntrada, "LICENCIA", R.drawable.badge_gps_pill, R.color.textColorSecondary);
            aplicarBadge(tvBadgeEstadoSalida, "LICENCIA", R.drawable.badge_gps_pill, R.color.textColorSecondary);
            tvTurnoMensajeAlerta.setText("Te encuentras con licencia programada.");
            tvTurnoMensajeAlerta.setTextColor(ContextCompat.getColor(this, R.color.textColorSecondary));
            return;
        }

        // Caso 2: Días Normales
        SedeResponse.TurnoData t = sedeData.turno;
        SedeResponse.AsistenciaHoyData asis = sedeData.asistencia_hoy;

        if (t != null) {
            tvTurnoNombre.setText(t.nombre + " (" + t.hora_entrada + " - " + t.hora_salida + ")");
            tvTurnoVentanaEntrada.setText(t.ventana_entrada_inicio + " a " + t.ventana_entrada_fin);
            tvTurnoVentanaSalida.setText(t.ventana_salida_inicio + " a " + t.ventana_salida_fin);

            // Configurar badges estados
            if (asis != null && asis.ya_marco_entrada) {
                aplicarBadge(tvBadgeEstadoEntrada, "REGISTRADO " + (asis.hora_entrada != null ? asis.hora_entrada : ""), R.drawable.badge_pill_blue, R.color.colorPrimary);
            } else if (t.puede_marcar_entrada) {
                aplicarBadge(tvBadgeEstadoEntrada, "HABILITADO", R.drawable.badge_pill_emerald, R.color.colorEmerald);
            } else if ("expirado".equalsIgnoreCase(t.estado_entrada)) {
                aplicarBadge(tvBadgeEstadoEntrada, "EXPIRADO", R.drawable.badge_pill_amber, R.color.colorAmberAccent);
            } else {
                aplicarBadge(tvBadgeEstadoEntrada, "EN ESPERA", R.drawable.badge_gps_pill, R.color.textColorSecondary);
            }

            if (asis != null && asis.ya_marco_salida) {
                aplicarBadge(tvBadgeEstadoSalida, "REGISTRADO " + (asis.hora_salida != null ? asis.hora_salida : ""), R.drawable.badge_pill_blue, R.color.colorPrimary);
            } else if (t.puede_marcar_salida) {
                aplicarBadge(tvBadgeEstadoSalida, "HABILITADO", R.drawable.badge_pill_emerald, R.color.colorEmerald);
            } else if ("expirado".equalsIgnoreCase(t.estado_salida)) {
                aplicarBadge(tvBadgeEstadoSalida, "EXPIRADO", R.drawable.badge_pill_amber, R.color.colorAmberAccent);
            } else {
                aplicarBadge(tvBadgeEstadoSalida, "EN ESPERA", R.drawable.badge_gps_pill, R.color.textColorSecondary);
            }

            // Configurar msg
            if (asis != null && asis.ya_marco_entrada && asis.ya_marco_salida) {
                tvTurnoMensajeAlerta.setText("Jornada completada por hoy.");
                tvTurnoMensajeAlerta.setTextColor(ContextCompat.getColor(this, R.color.colorEmerald));
            } else if (t.puede_marcar_entrada && (asis == null || !asis.ya_marco_entrada)) {
                tvTurnoMensajeAlerta.setText(t.mensaje_entrada != null ? t.mensaje_entrada : "Ventana de ingreso activa.");
                tvTurnoMensajeAlerta.setTextColor(ContextCompat.getColor(this, R.color.colorEmerald));
            } else if (t.puede_marcar_salida && (asis == null || !asis.ya_marco_salida)) {
                tvTurnoMensajeAlerta.setText(t.mensaje_salida != null ? t.mensaje_salida : "Ventana de salida activa.");
                tvTurnoMensajeAlerta.setTextColor(ContextCompat.getColor(this, R.color.colorEmerald));
            } else if ("expirado".equalsIgnoreCase(t.estado_entrada) && (asis == null || !asis.ya_marco_entrada)) {
                tvTurnoMensajeAlerta.setText(t.mensaje_entrada != null ? t.mensaje_entrada : "Horario de ingreso finalizado.");
                tvTurnoMensajeAlerta.setTextColor(ContextCompat.getColor(this, R.color.colorAmberAccent));
            } else if ("anticipado".equalsIgnoreCase(t.estado_entrada)) {
                tvTurnoMensajeAlerta.setText(t.mensaje_entrada != null ? t.mensaje_entrada : "Marcación aún no disponible.");
                tvTurnoMensajeAlerta.setTextColor(ContextCompat.getColor(this, R.color.textColorSecondary));
            } else {
                tvTurnoMensajeAlerta.setText("Turno configurado correctamente.");
                tvTurnoMensajeAlerta.setTextColor(ContextCompat.getColor(this, R.color.textColorSecondary));
            }
        } else {
            tvTurnoNombre.setText("Sin turno asignado");
            tvTurnoVentanaEntrada.setText("--:--");
            tvTurnoVentanaSalida.setText("--:--");
            aplicarBadge(tvBadgeEstadoEntrada, "NO ASIGNADO", R.drawable.badge_gps_pill, R.color.textColorSecondary);
            aplicarBadge(tvBadgeEstadoSalida, "NO ASIGNADO", R.drawable.badge_gps_pill, R.color.textColorSecondary);
            tvTurnoMensajeAlerta.setText("No hay turno asignado para el día de hoy.");
        }
    }

    /**
     * Sets text, pill background and text colour together; a null view is ignored.
     */
    private void aplicarBadge(TextView tv, String texto, int drawableRes, int colorRes) {
        if (tv != null) {
            tv.setText(texto);
            tv.setBackgroundResource(drawableRes);
            tv.setTextColor(ContextCompat.getColor(this, colorRes));
        }
    }

    /**
     * Only fine location is checked here, but both fine and coarse are requested in one dialog.
     */
    private void verificarYRequestPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSION_REQUEST_LOCATION);
        } else {
            startLocationUpdates();
        }
    }

    /**
     * Returns early only when neither fine nor coarse location is granted, so the LocationManager
     * calls below never run without some location permission.
     */
    private void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Cached fixes seed the screen at once instead of waiting for a fresh one; a GPS fix is
        // preferred and the network fix is used only if GPS has none.
        Location lastGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location lastNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (lastGps != null) {
            onLocationChanged(lastGps);
        } else if (lastNet != null) {
            onLocationChanged(lastNet);
        }

        // Updates arrive at most every 4000 ms and only after at least 2 m of movement, per
        // provider; both providers feed this same listener, so their fixes interleave.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000, 2, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000, 2, this);
    }

    /**
     * Called for cached fixes from startLocationUpdates and for live updates, which arrive on the
     * main looper because updates were requested from the main thread.
     */
    @Override
    public void onLocationChanged(Location location) {
        lastKnownLocation = location;
        currentLatitude = location.getLatitude();
        currentLongitude = location.getLongitude();
        // Accuracy is the estimated error radius in metres; it is shown and also sent as the
        // precision field of the mark.
        currentPrecision = location.getAccuracy();

        tvGpsCoordenadas.setText(String.format(Locale.US, "Lat: %.6f | Long: %.6f", currentLatitude, currentLongitude));
        tvGpsPrecision.setText(String.format(Locale.US, "Precisión satelital: ± %.1f m", currentPrecision));

        actualizarComparacion();
    }

    /**
     * Compares the current fix with the site and drives the radar, the status card and the
     * buttons; it runs after every fix and after every successful site load.
     */
    private void actualizarComparacion() {
        // Missing either input shows the calibrating state and returns before touching
        // isWithinRange or the buttons.
        if (lastKnownLocation == null || sedeData == null) {
            radarOuterRing.setBackgroundResource(R.drawable.radar_circle_searching);
            radarMiddleRing.setBackgroundResource(R.drawable.radar_circle_searching);
            radarCoreCircle.setBackgroundResource(R.drawable.radar_circle_searching);
            ivRadarIcon.setImageResource(R.drawable.ic_radar_satellite);
            ivRadarIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
            tvRadarTitle.setText("Sintonizando Satélites GPS...");
            tvRadarDesc.setText("Calibrando coordenadas de alta precisión");
            tvRangoStatus.setText("CALIBRANDO UBICACIÓN...");
            return;
        }

        float[] results = new float[1];
        // The straight-line distance in metres between the two coordinate pairs is written into
        // results[0].
        Location.distanceBetween(currentLatitude, currentLongitude, sedeData.latitud, sedeData.longitud, results);
        float distancia = results[0];

        tvDistanciaSede.setText(String.format(Locale.US, "Distancia: %.0f m", distancia));

        // Validación dinámica contra el radio configurado por la sede
        isWithinRange = distancia <= sedeData.radio_tolerancia_metros;

        if (isWithinRange) {
            radarOuterRing.setBackgroundResource(R.drawable.radar_circle_in_range);
            radarMiddleRing.setBackgroundResource(R.drawable.radar_circle_in_range);
            radarCoreCircle.setBackgroundResource(R.drawable.radar_circle_in_range);
            ivRadarIcon.setImageResource(R.drawable.ic_check_circle_large);
            ivRadarIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorEmerald));

            tvRadarTitle.setText("¡Estás dentro de la Sede!");
            tvRadarTitle.setTextColor(ContextCompat.getColor(this, R.color.colorEmerald));
            tvRadarDesc.setText(String.format(Locale.US, "Estás a %.0f metros del punto central de acceso", distancia));

            tvRangoStatus.setText("✓ EN SEDE AUTORIZADA (CONFORME)");
            tvRangoStatus.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            cardRangoStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.colorEmerald));
        } else {
            radarOuterRing.setBackgroundResource(R.drawable.radar_circle_out_range);
            radarMiddleRing.setBackgroundResource(R.drawable.radar_circle_out_range);
            radarCoreCircle.setBackgroundResource(R.drawable.radar_circle_out_range);
            ivRadarIcon.setImageResource(R.drawable.ic_warning_circle_large);
            ivRadarIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorAmberAccent));

            tvRadarTitle.setText("Fuera del Rango de la Sede");
            tvRadarTitle.setTextColor(ContextCompat.getColor(this, R.color.colorAmberAccent));
            tvRadarDesc.setText(String.format(Locale.US, "A %.0f metros de la sede (Radio permitido: %d m)", distancia, sedeData.radio_tolerancia_metros));

            tvRangoStatus.setText("⚠ FUERA DE RANGO (MARCA OBSERVADA)");
            tvRangoStatus.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            cardRangoStatus.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAmberAccent));
        }

        // Validación dinámica de habilitación de botones de turno
        boolean puedeEntrada = true;
        boolean puedeSalida = true;

        if (sedeData.turno != null) {
            // Un día normal con turno configurado
            puedeEntrada = sedeData.turno.puede_marcar_entrada;
            puedeSalida = sedeData.turno.puede_marcar_salida;
        }
        // Si ya marcó entrada, ya no puede marcar otra entrada hoy
        if (sedeData.asistencia_hoy != null && sedeData.asistencia_hoy.ya_marco_entrada) {
            puedeEntrada = false;
        }
        // Si ya marcó salida, ya no puede marcar otra salida hoy
        if (sedeData.asistencia_hoy != null && sedeData.asistencia_hoy.ya_marco_salida) {
            puedeSalida = false;
        }
        // Nunca puede marcar entrada/salida en día de descanso, vacaciones o licencia
        if (sedeData.es_descanso || sedeData.es_vacaciones || sedeData.es_licencia) {
            puedeEntrada = false;
            puedeSalida = false;
        }

        // Both buttons become clickable whatever the flags; the alpha (1.0 or 0.65) only signals
        // availability, and a tap on a dimmed button reaches verificarYMarcar, which explains the
        // refusal in a dialog.
        btnEntrada.setEnabled(true);
        btnEntrada.setAlpha(puedeEntrada ? 1.0f : 0.65f);
        btnSalida.setEnabled(true);
        btnSalida.setAlpha(puedeSalida ? 1.0f : 0.65f);
    }

    /**
     * Runs the client-side checks in order: session, site data, location fix, blocked day, then
     * per-type duplicate and time-window checks. Each refusal shows a message and returns, and
     * marcar runs only if every check passes.
     */
    private void verificarYMarcar(String tipo) {
        if (userId == 0) {
            Toast.makeText(this, "Sesión no válida. Inicia sesión nuevamente.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (sedeData == null) {
            Toast.makeText(this, "Cargando datos de la sede...", Toast.LENGTH_SHORT).show();
            return;
        }

        if (lastKnownLocation == null) {
            Toast.makeText(this, "Calibrando señal GPS. Por favor espera un momento.", Toast.LENGTH_SHORT).show();
            return;
        }

        // 1) Validación estricta previa de días bloqueados (Descanso, Vacaciones, Licencia)
        if (sedeData.es_descanso || sedeData.es_vacaciones || sedeData.es_licencia) {
            new AlertDialog.Builder(this)
                    .setTitle("Día No Laborable")
                    .setMessage("Hoy te encuentras en descanso/vacaciones o licencia programada. No requieres registrar asistencia.")
                    .setPositiveButton("Entendido", null)
                    .show();
            return;
        }

        // 2) Validación dinámica por turno
        SedeResponse.AsistenciaHoyData asis = sedeData.asistencia_hoy;
        SedeResponse.TurnoData t = sedeData.turno;

        // Only "entrada" takes this branch; any other value is handled as an exit.
        if ("entrada".equalsIgnoreCase(tipo)) {
            if (asis != null && asis.ya_marco_entrada) {
                new AlertDialog.Builder(this)
                        .setTitle("Entrada Ya Registrada")
                        .setMessage("Ya registraste tu ingreso el día de hoy" + (asis.hora_entrada != null ? " a las " + asis.hora_entrada : "") + ".")
                        .setPositiveButton("Aceptar", null)
                        .show();
                return;
            }
            // When no shift is configured the window check is skipped and the mark goes through;
            // when a server message exists it replaces the built window text.
            if (t != null && !t.puede_marcar_entrada) {
                new AlertDialog.Builder(this)
                        .setTitle("Horario de Entrada No Autorizado")
                        .setMessage(t.mensaje_entrada != null ? t.mensaje_entrada : "Solo puedes marcar en la ventana autorizada de " + t.ventana_entrada_inicio + " a " + t.ventana_entrada_fin + ".")
                        .setIcon(R.drawable.ic_warning_circle_large)
                        .setPositiveButton("Entendido", null)
                        .show();
                return;
            }
        } else {
            if (asis != null && asis.ya_marco_salida) {
                new AlertDialog.Builder(this)
                        .setTitle("Salida Ya Registrada")
                        .setMessage("Ya registraste tu salida el día de hoy" + (asis.hora_salida != null ? " a las " + asis.hora_salida : "") + ".")
                        .setPositiveButton("Aceptar", null)
                        .show();
                return;
            }
            if (t != null && !t.puede_marcar_salida) {
                new AlertDialog.Builder(this)
                        .setTitle("Horario de Salida No Autorizado")
                        .setMessage(t.mensaje_salida != null ? t.mensaje_salida : "Solo puedes marcar tu salida en la ventana de " + t.ventana_salida_inicio + " a " + t.ventana_salida_fin + ".")
                        .setIcon(R.drawable.ic_warning_circle_large)
                        .setPositiveButton("Entendido", null)
                        .show();
                return;
            }
        }

        // Being out of range does not block the mark; it is sent with the out-of-range flag set
        // and shown as observed.
        marcar(tipo);
    }

    /**
     * Posts the mark with the last fix and the range result, then reports the server's answer.
     */
    private void marcar(String tipo) {
        showLoading(true);
        // Both buttons are disabled while the request is in flight to stop a second submission;
        // every callback path enables them again.
        btnEntrada.setEnabled(false);
        btnSalida.setEnabled(false);

        // The coordinates and accuracy are the latest fix at the moment of the tap; the last
        // argument is true when the user is outside the radius.
        AsistenciaRequest request = new AsistenciaRequest(
                userId,
                tipo,
                currentLatitude,
                currentLongitude,
                currentPrecision,
                !isWithinRange
        );

        apiService.marcarAsistencia(request).enqueue(new Callback<AsistenciaResponse>() {
            @Override
            public void onResponse(Call<AsistenciaResponse> call, Response<AsistenciaResponse> response) {
                showLoading(false);
                btnEntrada.setEnabled(true);
                btnSalida.setEnabled(true);

                if (response.isSuccessful() && response.body() != null) {
                    AsistenciaResponse res = response.body();
                    if (res.success) {
                        String tipoLabel = "entrada".equalsIgnoreCase(tipo) ? "Entrada" : "Salida";
                        String horaOficial = (res.data != null && res.data.hora != null) ? res.data.hora : "";
                        String sedeStr = sedeData != null && sedeData.nombre != null ? sedeData.nombre : "Sede Principal";
                        // isWithinRange is read when the response arrives, so a fix received while
                        // the request was in flight can change the label from what was sent.
                        String estadoCondicion = isWithinRange ? "En Sede (Conforme)" : "Fuera de Rango (Observada)";

                        new AlertDialog.Builder(AsistenciaActivity.this)
                                .setTitle("¡" + tipoLabel + " Registrada con Éxito!")
                                .setMessage("Hora oficial: " + horaOficial + "\n" +
                                        "Sede: " + sedeStr + "\n" +
                                        "Condición: " + estadoCondicion + "\n\n" +
                                        res.message)
                                .setIcon(isWithinRange ? R.drawable.ic_check_circle_large : R.drawable.ic_warning_circle_large)
                                .setPositiveButton("Aceptar", (dialog, which) -> finish())
                                .setCancelable(false)
                                .show();
                    } else {
                        // Marca rechazada por el servidor
                        new AlertDialog.Builder(AsistenciaActivity.this)
                                .setTitle("Marcación No Permitida")
                                .setMessage(res.message != null ? res.message : "No fue posible registrar la marca.")
                                .setIcon(R.drawable.ic_warning_circle_large)
                                .setPositiveButton("Entendido", null)
                                .show();
                        // Refrescar estados para que la UI cambie los badges en vivo
                        cargarDatosSede();
                    }
                } else {
                    // A non-2xx status or an empty body only shows the HTTP code; no reload
                    // happens here.
                    Toast.makeText(AsistenciaActivity.this, "Error en la respuesta del servidor (" + response.code() + ")", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<AsistenciaResponse> call, Throwable t) {
                showLoading(false);
                btnEntrada.setEnabled(true);
                btnSalida.setEnabled(true);
                Toast.makeText(AsistenciaActivity.this, "Falla de red: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Null-checked so it is harmless if the layout lacks the progress bar.
     */
    private void showLoading(boolean show) {
        if (progressLoading != null) {
            progressLoading.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only the first result is read, which is fine location because it was first in the requested
     * array; a denial closes the screen, since marking needs a position.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            } else {
                Toast.makeText(this, "Se requiere permisos de ubicación para registrar asistencia.", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Only the clock stops while paused; location updates keep arriving until onDestroy.
     */
    @Override protected void onPause() {
        super.onPause();
        if (clockHandler != null && clockRunnable != null) {
            clockHandler.removeCallbacks(clockRunnable);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (clockHandler != null && clockRunnable != null) {
            clockHandler.post(clockRunnable);
        }
    }

    /**
     * Unregisters this listener from both providers it was registered with in
     * startLocationUpdates.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Required by LocationListener on older platform levels, where these methods have no default
     * bodies; provider changes are not handled here.
     */
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
}
