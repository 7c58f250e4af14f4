/*
 * Shows the user's accreditation screen: a status summary, a medical exam (EMO) tab and a
 * searchable safety courses tab, all filled from one backend call. onCreate binds the views, wires
 * the search box, tabs and pull-to-refresh, then calls cargarDatosAcreditacion, which reads the
 * stored user id and fetches the data with Retrofit. A successful response goes to
 * mostrarAcreditacion, which paints the hero card, summary chips, current exam card, exam history
 * and course list. The full course list is kept in fullCursosList so filtrarCursos can narrow what
 * the adapter shows without losing items.
 */
package pe.cyvorio.rindeboleta;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import pe.cyvorio.rindeboleta.api.AcreditacionResponse;
import pe.cyvorio.rindeboleta.api.ApiService;
import pe.cyvorio.rindeboleta.api.CursoAcreditacionData;
import pe.cyvorio.rindeboleta.api.PaseMedicoData;
import pe.cyvorio.rindeboleta.api.ResumenAcreditacionData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AcreditacionActivity extends AppCompatActivity {

    private TextView tvHeroEstado, tvHeroBadge, tvHeroDesc, tvChipPaseMedico, tvChipCursos;
    private ImageView ivHeroIcon;
    
    private TabLayout tabLayout;
    private ScrollView scrollPaseMedico;
    private LinearLayout layoutCursosSst;

    // Pestaña EMO
    private MaterialCardView cardPaseActual;
    private TextView tvEmoTipoNombre, tvEmoAptitudBadge, tvEmoFechaEval;
    private TextView tvEmoFechaVenc, tvEmoDiasRestantes, tvEmoObservacionesTexto;
    private LinearLayout boxMotivoVencimiento;
    private TextView tvMotivoVencIcono, tvMotivoVencTitulo, tvMotivoVencDesc;
    private RecyclerView rvHistorialEmo;
    private PaseMedicoAdapter adapterHistorial;

    // Pestaña Cursos SST
    private RecyclerView rvCursos;
    private CursoAcreditacionAdapter adapterCursos;
    private EditText etBuscarCurso;
    private TextView tvCursosResumenLabel;
    /**
     * Unfiltered copy of the courses from the last successful response. filtrarCursos always
     * searches this list, while the adapter may hold a filtered subset. It is refilled in place
     * rather than replaced.
     */
    private final List<CursoAcreditacionData> fullCursosList = new ArrayList<>();

    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acreditacion);

        // Botón de regreso
        findViewById(R.id.btn_back_acred).setOnClickListener(v -> finish());

        // Mapear Hero Card
        ivHeroIcon = findViewById(R.id.iv_hero_acred_icon);
        tvHeroEstado = findViewById(R.id.tv_hero_acred_estado);
        tvHeroBadge = findViewById(R.id.tv_hero_acred_badge);
        tvHeroDesc = findViewById(R.id.tv_hero_acred_desc);
        tvChipPaseMedico = findViewById(R.id.tv_chip_pase_medico);
        tvChipCursos = findViewById(R.id.tv_chip_cursos);
        scrollPaseMedico = findViewById(R.id.scroll_pase_medico);
        layoutCursosSst = findViewById(R.id.layout_cursos_sst);

        // Mapear Pase Médico EMO
        cardPaseActual = findViewById(R.id.card_pase_medico_actual);
        tvEmoTipoNombre = findViewById(R.id.tv_emo_tipo_nombre);
        tvEmoAptitudBadge = findViewById(R.id.tv_emo_aptitud_badge);
        tvEmoFechaEval = findViewById(R.id.tv_emo_fecha_eval);
        tvEmoFechaVenc = findViewById(R.id.tv_emo_fecha_venc);
        tvEmoDiasRestantes = findViewById(R.id.tv_emo_dias_restantes);
        boxMotivoVencimiento = findViewById(R.id.box_motivo_vencimiento);
        tvMotivoVencIcono = findViewById(R.id.tv_motivo_venc_icono);
        tvMotivoVencTitulo = findViewById(R.id.tv_motivo_venc_titulo);
        tvMotivoVencDesc = findViewById(R.id.tv_motivo_venc_desc);
        tvEmoObservacionesTexto = findViewById(R.id.tv_emo_observaciones_texto);

        rvHistorialEmo = findViewById(R.id.rv_historial_emo);
        rvHistorialEmo.setLayoutManager(new LinearLayoutManager(this));
        adapterHistorial = new PaseMedicoAdapter(new ArrayList<>());
        rvHistorialEmo.setAdapter(adapterHistorial);

        // Mapear Cursos SST y Buscador
        rvCursos = findViewById(R.id.rv_cursos_sst);
        rvCursos.setLayoutManager(new LinearLayoutManager(this));
        adapterCursos = new CursoAcreditacionAdapter(new ArrayList<>());
        rvCursos.setAdapter(adapterCursos);

        tvCursosResumenLabel = findViewById(R.id.tv_cursos_resumen_label);
        etBuscarCurso = findViewById(R.id.et_buscar_curso);
        // The search box and, later, the summary label are null-checked, so a layout without them
        // still works. The other views are used without checks.
        if (etBuscarCurso != null) {
            etBuscarCurso.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filters on every keystroke using the full current text. An empty box
                    // restores the whole list.
                    filtrarCursos(s != null ? s.toString() : "");
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }

        // TabLayout
        tabLayout = findViewById(R.id.tabLayout_acred);
        tabLayout.addTab(tabLayout.newTab().setText("PASE MÉDICO (EMO)"));
        tabLayout.addTab(tabLayout.newTab().setText("CURSOS DE SEGURIDAD"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is the first tab added above, the medical exam, and any other
                // position shows the courses. Each selection makes one panel visible and sets the
                // other to GONE.
                if (tab.getPosition() == 0) {
                    scrollPaseMedico.setVisibility(View.VISIBLE);
                    layoutCursosSst.setVisibility(View.GONE);
                } else {
                    scrollPaseMedico.setVisibility(View.GONE);
                    layoutCursosSst.setVisibility(View.VISIBLE);
                }
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });

        // Swipe To Refresh
        swipeRefresh = findViewById(R.id.swipeRefresh_acred);
        // Pull-to-refresh reruns the same load. cargarDatosAcreditacion sets and clears the
        // spinner itself.
        swipeRefresh.setOnRefreshListener(this::cargarDatosAcreditacion);

        // The initial load runs only after the views, adapters and listeners exist, because the
        // callbacks write to them.
        cargarDatosAcreditacion();
    }

    private void cargarDatosAcreditacion() {
        // The spinner is turned on here so the first load shows it too. Every exit path below
        // turns it off again.
        swipeRefresh.setRefreshing(true);
        SharedPreferences prefs = getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE);
        int userId = prefs.getInt(Config.KEY_USER_ID, 0);
        // 0 is the getInt default and means no user id is stored. In that case no request is made
        // and the screen keeps its empty adapters.
        if (userId == 0) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        // A new client and Retrofit instance are built on every load. The interceptor adds the
        // same headers to each request: one whose value comes from Config, and two telling caches
        // not to serve stored copies, so a refresh asks the server again.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request().newBuilder()
                            .addHeader("ngrok-skip-browser-warning", Config.NGROK_HEADER_VALUE)
                            .addHeader("Cache-Control", "no-cache, no-store")
                            .addHeader("Pragma", "no-cache")
                            .build();
                    return chain.proceed(request);
                }).build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ApiService api = retrofit.create(ApiService.class);
        // Passes the current time in milliseconds alongside the user id, so each call sends a
        // different value. enqueue runs the request off the main thread, and Retrofit on Android
        // delivers these callbacks on the main thread, which is why they touch views directly.
        api.getAcreditacion(userId, System.currentTimeMillis()).enqueue(new Callback<AcreditacionResponse>() {
            @Override
            public void onResponse(Call<AcreditacionResponse> call, Response<AcreditacionResponse> response) {
                swipeRefresh.setRefreshing(false);
                // Data is shown only when the HTTP status is 2xx, a body was parsed and its
                // success flag is true. Any other case, including an HTTP error, gets the sync
                // toast and leaves the previous data on screen.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    mostrarAcreditacion(response.body());
                } else {
                    Toast.makeText(AcreditacionActivity.this, "No se pudo sincronizar la acreditación", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<AcreditacionResponse> call, Throwable t) {
                swipeRefresh.setRefreshing(false);
                // Called for transport failures, such as no connection, or for a body that cannot
                // be converted. The screen keeps what it showed before.
                Toast.makeText(AcreditacionActivity.this, "Error de red al consultar acreditación", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void mostrarAcreditacion(AcreditacionResponse data) {
        // Each section checks its own part of the response for null, so a partial response updates
        // only what it carries and leaves the rest as it was.
        ResumenAcreditacionData res = data.resumen;
        PaseMedicoData emo = data.paseMedico;

        // 1. Hero Card Status
        if (res != null) {
            // The hero badge and icon depend only on acreditadoHabilitado. A null status message
            // falls back to a fixed text.
            tvHeroEstado.setText(res.mensajeEstado != null ? res.mensajeEstado : "Acreditación Activa");
            if (res.acreditadoHabilitado) {
                tvHeroBadge.setText("HABILITADO");
                tvHeroBadge.setBackgroundResource(R.drawable.badge_pill_success);
                tvHeroBadge.setTextColor(ContextCompat.getColor(this, R.color.colorEmerald));
                ivHeroIcon.setImageResource(R.drawable.ic_shield_check);
                ivHeroIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorEmerald));
            } else {
                tvHeroBadge.setText("NO HABILITADO");
                tvHeroBadge.setBackgroundResource(R.drawable.badge_pill_error);
                tvHeroBadge.setTextColor(ContextCompat.getColor(this, R.color.colorError));
                ivHeroIcon.setImageResource(R.drawable.ic_warning_circle_large);
                ivHeroIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorError));
            }

            // Summary Chips
            if (emo != null) {
                // Example: diasRestantes 12 gives "(12 d.)", 0 gives "(0 d.)", and -3 gives
                // "(Vencido)".
                String strDiasEmo = emo.diasRestantes >= 0 ? (emo.diasRestantes + " d.") : "Vencido";
                tvChipPaseMedico.setText("🏥 EMO: " + emo.resultadoFormateado + " (" + strDiasEmo + ")");
            } else {
                tvChipPaseMedico.setText("🏥 EMO: Sin registro");
            }
            tvChipCursos.setText("🎓 Cursos: " + res.cursosVigentes + " Vigentes • " + res.cursosPorVencer + " Por Vencer");
        }

        // 2. Current EMO Card Details
        if (emo != null) {
            cardPaseActual.setVisibility(View.VISIBLE);
            tvEmoTipoNombre.setText(emo.tipoFormateado != null ? emo.tipoFormateado : "Examen Médico Ocupacional");
            // The badge text comes from the formatted result, but its colors come from the raw
            // resultado below, so the two are driven by different fields.
            tvEmoAptitudBadge.setText(emo.resultadoFormateado != null ? emo.resultadoFormateado.toUpperCase(Locale.ROOT) : "APTO");
            
            String resStr = emo.resultado != null ? emo.resultado.toLowerCase(Locale.ROOT) : "apto";
            // Checked in order on the lower-cased raw result, with null treated as "apto".
            // Anything containing "restriccion" or "observado" is amber, then "no_apto" is red,
            // and everything else is green. For instance, "apto_con_restriccion" goes amber and
            // "no_apto" goes red.
            if (resStr.contains("restriccion") || resStr.contains("observado")) {
                tvEmoAptitudBadge.setBackgroundResource(R.drawable.badge_pill_warning);
                tvEmoAptitudBadge.setTextColor(ContextCompat.getColor(this, R.color.colorAmberAccent));
                cardPaseActual.setStrokeColor(ContextCompat.getColor(this, R.color.colorAmberBorder));
            } else if (resStr.contains("no_apto")) {
                tvEmoAptitudBadge.setBackgroundResource(R.drawable.badge_pill_error);
                tvEmoAptitudBadge.setTextColor(ContextCompat.getColor(this, R.color.colorError));
                cardPaseActual.setStrokeColor(ContextCompat.getColor(this, R.color.colorError));
            } else {
                tvEmoAptitudBadge.setBackgroundResource(R.drawable.badge_pill_success);
                tvEmoAptitudBadge.setTextColor(ContextCompat.getColor(this, R.color.colorEmerald));
                cardPaseActual.setStrokeColor(ContextCompat.getColor(this, R.color.colorEmeraldBorder));
            }

            tvEmoFechaEval.setText(emo.fechaEvaluacionTexto != null ? emo.fechaEvaluacionTexto : "-");
            tvEmoFechaVenc.setText(emo.fechaVencimientoTexto != null ? emo.fechaVencimientoTexto : "-");

            // Non-negative days show as a count: amber at 30 or fewer, green above, so 30 is amber
            // and 31 is green. Negative days show the absolute value as days since expiry in red,
            // so -5 becomes "Venció hace 5 d.".
            if (emo.diasRestantes >= 0) {
                tvEmoDiasRestantes.setText(emo.diasRestantes + " días");
                tvEmoDiasRestantes.setTextColor(ContextCompat.getColor(this, emo.diasRestantes <= 30 ? R.color.colorAmberAccent : R.color.colorEmerald));
            } else {
                tvEmoDiasRestantes.setText("Venció hace " + Math.abs(emo.diasRestantes) + " d.");
                tvEmoDiasRestantes.setTextColor(ContextCompat.getColor(this, R.color.colorError));
            }

            // Custom Cause-Aware Motivo Vencimiento Styling
            if (emo.esVencimientoObservacion) {
                boxMotivoVencimiento.setBackgroundResource(R.drawable.badge_pill_warning);
                tvMotivoVencIcono.setText("⚠️");
                tvMotivoVencTitulo.setText(emo.motivoVencimientoTitulo != null ? emo.motivoVencimientoTitulo : "Vencimiento por Observación de Evaluación Médica");
                tvMotivoVencTitulo.setTextColor(ContextCompat.getColor(this, R.color.colorAmberAccent));
                tvMotivoVencDesc.setText(emo.motivoVencimientoDescripcion != null ? emo.motivoVencimientoDescripcion : "Plazo perentorio de control fijado por el médico ocupacional.");
                tvEmoObservacionesTexto.setText(emo.observaciones != null ? emo.observaciones : "Uso obligatorio de EPP especial y control médico periódico.");
            } else {
                boxMotivoVencimiento.setBackgroundResource(R.drawable.badge_pill_success);
                tvMotivoVencIcono.setText("🏥");
                tvMotivoVencTitulo.setText(emo.motivoVencimientoTitulo != null ? emo.motivoVencimientoTitulo : "Vencimiento por Control Anual Reglamentario");
                tvMotivoVencTitulo.setTextColor(ContextCompat.getColor(this, R.color.colorEmerald));
                tvMotivoVencDesc.setText(emo.motivoVencimientoDescripcion != null ? emo.motivoVencimientoDescripcion : "Corresponde renovación de EMO Anual Ordinario (Ley 29783).");
                tvEmoObservacionesTexto.setText(emo.observaciones != null ? emo.observaciones : "Apto anual sin observaciones.");
            }

        } else {
            // With no current exam the card is hidden, and its fields keep whatever they last
            // showed.
            cardPaseActual.setVisibility(View.GONE);
        }

        // 3. Historiales EMO
        if (data.historialPasesMedicos != null) {
            adapterHistorial.updateList(data.historialPasesMedicos);
        }

        // 4. Cursos SST
        if (data.cursos != null) {
            // Refills the master list in place and shows all of it. Any text already in the search
            // box is not reapplied until it changes.
            fullCursosList.clear();
            fullCursosList.addAll(data.cursos);
            adapterCursos.updateList(fullCursosList);
            if (tvCursosResumenLabel != null) {
                tvCursosResumenLabel.setText("CURSOS DE INDUCCIÓN Y SEGURIDAD (" + fullCursosList.size() + ")");
            }
        }
    }

    private void filtrarCursos(String query) {
        // Trims and lower-cases with Locale.ROOT so matching does not depend on the device
        // language. Example: " Altura " becomes "altura" and matches a course named "Trabajos en
        // Altura" or one whose issuer contains that word.
        String cleanQuery = query.trim().toLowerCase(Locale.ROOT);
        if (cleanQuery.isEmpty()) {
            adapterCursos.updateList(fullCursosList);
            return;
        }
        List<CursoAcreditacionData> filtered = new ArrayList<>();
        for (CursoAcreditacionData c : fullCursosList) {
            // A null name or issuer becomes an empty string, which matches no non-empty query, so
            // such fields never cause a match on their own.
            String nom = c.nombre != null ? c.nombre.toLowerCase(Locale.ROOT) : "";
            String em = c.emisor != null ? c.emisor.toLowerCase(Locale.ROOT) : "";
            if (nom.contains(cleanQuery) || em.contains(cleanQuery)) {
                filtered.add(c);
            }
        }
        // A new list is handed over each time, so fullCursosList itself is never narrowed.
        adapterCursos.updateList(filtered);
    }
}
