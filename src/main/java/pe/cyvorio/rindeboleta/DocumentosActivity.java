/*
 * Lists either payslips or management documents, depending on the "filtro_tipo" extra, and lets
 * the user open one for signing. On each resume or pull-to-refresh, it fetches that category from
 * the server. A background thread then replaces the category in the local database, and the whole
 * cache is copied into fullLoadedList. If the fetch fails, only the cache is read. fullLoadedList
 * is the single source for the counters, the tab labels and the visible list. Each read or write
 * of it is synchronized, because loading threads write it while the UI thread reads it. Tabs, stat
 * cards and the search box all lead to aplicarFiltro, which rebuilds the adapter's rows from that
 * copy.
 */
package pe.cyvorio.rindeboleta;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import pe.cyvorio.rindeboleta.api.ApiService;
import pe.cyvorio.rindeboleta.api.TienePinResponse;
import pe.cyvorio.rindeboleta.db.AppDatabase;
import pe.cyvorio.rindeboleta.db.Documento;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DocumentosActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    private DocumentoAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private AppDatabase db;
    /**
     * Only the exact value "Boleta de Pago" selects payslip mode; any other value, null included,
     * selects management documents. The same test picks the header, the endpoint, the cache
     * category that is cleared, and the module filter.
     */
    private String filtroTipo;

    private TextView tvHeaderTitle, tvHeaderSubtitle;
    private TextView tvStatTotal, tvStatPendientes, tvStatFirmadas;
    private EditText etBuscar;
    private ImageButton btnClearSearch;
    private View layoutEmptyState;
    private ImageView ivEmptyIcon;
    private TextView tvEmptyTitle, tvEmptyDesc;

    /**
     * Holds every cached document of both categories; the module test in actualizarMetricas and
     * aplicarFiltro narrows it to the current one.
     */
    private final List<Documento> fullLoadedList = new ArrayList<>();
    /**
     * Holds the search text trimmed and lower-cased with Locale.ROOT; an empty value means no
     * search filter.
     */
    private String currentSearchQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documentos_list);

        db = AppDatabase.getInstance(this);
        filtroTipo = getIntent().getStringExtra("filtro_tipo");

        // Botón retroceso
        ImageButton btnBack = findViewById(R.id.btn_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        // Títulos dinámicos
        tvHeaderTitle = findViewById(R.id.tv_header_title);
        tvHeaderSubtitle = findViewById(R.id.tv_header_subtitle);
        
        boolean esBoleta = "Boleta de Pago".equals(filtroTipo);
        if (esBoleta) {
            tvHeaderTitle.setText("Boletas de Pago");
            tvHeaderSubtitle.setText("Consulta de nóminas y firma digital legal");
        } else {
            tvHeaderTitle.setText("Documentos de Gestión");
            tvHeaderSubtitle.setText("Contratos, convenios y acuerdos laborales");
        }

        // Dashboard Metrics TextViews
        tvStatTotal = findViewById(R.id.tv_stat_total_count);
        tvStatPendientes = findViewById(R.id.tv_stat_pendientes_count);
        tvStatFirmadas = findViewById(R.id.tv_stat_firmadas_count);

        View cardTotal = findViewById(R.id.card_stat_total);
        View cardPendientes = findViewById(R.id.card_stat_pendientes);
        View cardFirmadas = findViewById(R.id.card_stat_firmadas);

        // Each stat card jumps to the tab that shows the same counter: total to 0, pending to 1,
        // signed to 2.
        if (cardTotal != null) {
            cardTotal.setOnClickListener(v -> seleccionarTab(0));
        }
        if (cardPendientes != null) {
            cardPendientes.setOnClickListener(v -> seleccionarTab(1));
        }
        if (cardFirmadas != null) {
            cardFirmadas.setOnClickListener(v -> seleccionarTab(2));
        }

        // Search Bar
        etBuscar = findViewById(R.id.et_buscar_documento);
        btnClearSearch = findViewById(R.id.btn_clear_search);

        if (etBuscar != null) {
            etBuscar.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The query is normalized once here so aplicarFiltro can use plain contains;
                    // typing "  1500 " gives "1500". The clear button is shown only while the
                    // query is not empty.
                    currentSearchQuery = s != null ? s.toString().trim().toLowerCase(Locale.ROOT) : "";
                    if (btnClearSearch != null) {
                        btnClearSearch.setVisibility(currentSearchQuery.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    // Re-filters the list already loaded on every keystroke, without touching the
                    // network or the database.
                    aplicarFiltro(tabLayout.getSelectedTabPosition());
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

        if (btnClearSearch != null) {
            btnClearSearch.setOnClickListener(v -> {
                // Emptying the field fires onTextChanged, which resets the query, hides this
                // button and re-filters.
                if (etBuscar != null) etBuscar.setText("");
            });
        }

        // Empty State Views
        layoutEmptyState = findViewById(R.id.layout_empty_state);
        ivEmptyIcon = findViewById(R.id.iv_empty_icon);
        tvEmptyTitle = findViewById(R.id.tv_empty_title);
        tvEmptyDesc = findViewById(R.id.tv_empty_desc);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        swipeRefresh = findViewById(R.id.swipeRefresh);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty; rows arrive through aplicarFiltro once a load finishes, and
        // row taps go to procederConDocumento.
        adapter = new DocumentoAdapter(new ArrayList<>(), this::procederConDocumento);
        recyclerView.setAdapter(adapter);

        // Pull-to-refresh runs the same server sync as onResume.
        swipeRefresh.setOnRefreshListener(this::cargarDocumentos);

        tabLayout = findViewById(R.id.tabLayout);
        // The tab order is fixed: aplicarFiltro, seleccionarTab and actualizarMetricas all address
        // the tabs by positions 0, 1 and 2.
        tabLayout.addTab(tabLayout.newTab().setText("TODAS"));
        tabLayout.addTab(tabLayout.newTab().setText("POR FIRMAR"));
        tabLayout.addTab(tabLayout.newTab().setText("FIRMADAS"));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only a change of tab re-filters; reselecting does nothing, so tapping the card
                // of the tab already shown leaves the list as it is.
                aplicarFiltro(tab.getPosition());
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    /**
     * Selecting the tab fires onTabSelected, which applies the filter; a position with no tab is
     * ignored.
     */
    private void seleccionarTab(int position) {
        if (tabLayout != null && tabLayout.getTabAt(position) != null) {
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            if (tab != null) {
                tab.select();
            }
        }
    }

    /**
     * Reloads on every return to the screen, so counts and list reflect the server after the user
     * signs a document or creates a PIN elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        cargarDocumentos();
    }

    /**
     * Syncs with the server and falls back to the cache. The spinner turned on here is turned off
     * on each exit path: no user, success after the UI refresh, HTTP error, or network failure.
     */
    private void cargarDocumentos() {
        swipeRefresh.setRefreshing(true);

        // 0 is the default when no user id is stored; in that case nothing is loaded, not even the
        // cache.
        int userId = getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE).getInt(Config.KEY_USER_ID, 0);
        if (userId == 0) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        // Configuración del cliente HTTP con interceptor de saltar alerta Ngrok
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
        
        Call<List<Documento>> callDocs;
        if ("Boleta de Pago".equals(filtroTipo)) {
            callDocs = api.getBoletasPendientes(userId);
        } else {
            callDocs = api.getDocumentosPendientes(userId);
        }

        callDocs.enqueue(new Callback<List<Documento>>() {
            @Override
            public void onResponse(Call<List<Documento>> call, Response<List<Documento>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The database work runs on a new thread, and its results reach the views only
                    // through runOnUiThread.
                    new Thread(() -> {
                        List<Documento> oldDocs = db.documentoDao().getAll();
                        List<Documento> newDocs = response.body();
                        String newTitleToAlert = null;

                        // Detection runs before the category is cleared, because it needs the old
                        // rows. It runs only when the cache already had rows, so a sync into an
                        // empty cache never alerts. For example, with old keys {"Boleta de
                        // Pago_12"}, an incoming doc with tipo "Boleta de Pago", serverId "15" and
                        // estado "pendiente" gives "Boleta de Pago_15". That key is not in the set
                        // and the doc is not signed, so its title is alerted. Only the first such
                        // doc is reported.
                        if (oldDocs != null && !oldDocs.isEmpty()) {
                            Set<String> oldKeys = new HashSet<>();
                            for (Documento d : oldDocs) {
                                oldKeys.add(d.tipo + "_" + d.serverId);
                            }
                            for (Documento d : newDocs) {
                                String key = d.tipo + "_" + d.serverId;
                                if (!oldKeys.contains(key) && !"firmado".equalsIgnoreCase(d.estado)) {
                                    newTitleToAlert = d.titulo;
                                    break;
                                }
                            }
                        }

                        // A final copy is needed because the runOnUiThread lambda can only capture
                        // effectively final locals.
                        final String newTitleToAlertFinal = newTitleToAlert;
                        // Borrar registros previos de esta misma categoría
                        if ("Boleta de Pago".equals(filtroTipo)) {
                            db.documentoDao().clearBoletas();
                        } else {
                            db.documentoDao().clearDocumentosGestion();
                        }
                        // Guardar los nuevos registros del servidor en la caché local para modo offline
                        db.documentoDao().insertAll(newDocs);
                        // Re-reads the whole cache instead of using newDocs, so fullLoadedList
                        // also keeps the other category's rows.
                        List<Documento> totalList = db.documentoDao().getAll();
                        synchronized (fullLoadedList) {
                            fullLoadedList.clear();
                            fullLoadedList.addAll(totalList);
                        }
                        runOnUiThread(() -> {
                            // Counters and list are both rebuilt from fullLoadedList, which was
                            // refilled just above.
                            actualizarMetricas();
                            aplicarFiltro(tabLayout.getSelectedTabPosition());
                            swipeRefresh.setRefreshing(false);

                            // The dialog only informs. Its button has no action beyond closing.
                            // A screen already left has no window to show it on.
                            if (newTitleToAlertFinal != null && !isFinishing() && !isDestroyed()) {
                                new AlertDialog.Builder(DocumentosActivity.this)
                                        .setTitle("¡Nueva Boleta Recibida!")
                                        .setMessage("Tienes un nuevo documento disponible para firma:\n\n" + newTitleToAlertFinal)
                                        .setPositiveButton("Ver y Firmar", null)
                                        .show();
                            }
                        });
                    }).start();
                } else {
                    // On an HTTP error or an empty body, cached data is shown instead of an empty
                    // list.
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(DocumentosActivity.this, "Error al sincronizar con el servidor", Toast.LENGTH_SHORT).show();
                    // Si hubo error en servidor, cargar locales de todas formas
                    cargarDocumentosOffline();
                }
            }

            @Override
            public void onFailure(Call<List<Documento>> call, Throwable t) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(DocumentosActivity.this, "Modo Offline - Red no disponible", Toast.LENGTH_SHORT).show();
                // Fallo de red: cargar datos locales guardados
                cargarDocumentosOffline();
            }
        });
    }

    /**
     * Reads the cache without changing it and refreshes counts and list on the UI thread. It does
     * not touch the spinner; both callers have already stopped it.
     */
    private void cargarDocumentosOffline() {
        new Thread(() -> {
            List<Documento> totalList = db.documentoDao().getAll();
            synchronized (fullLoadedList) {
                fullLoadedList.clear();
                fullLoadedList.addAll(totalList);
            }
            runOnUiThread(() -> {
                actualizarMetricas();
                aplicarFiltro(tabLayout.getSelectedTabPosition());
            });
        }).start();
    }

    /**
     * Counts uses the same module and signed tests as aplicarFiltro, so the stat cards and the tab
     * sizes agree; the search text does not affect the counts. For example, five payslips, two of
     * them with firmado true or estado "FIRMADO", give "TODAS (5)", "POR FIRMAR (3)" and "FIRMADAS
     * (2)".
     */
    private void actualizarMetricas() {
        int total = 0;
        int pendientes = 0;
        int firmadas = 0;

        synchronized (fullLoadedList) {
            for (Documento doc : fullLoadedList) {
                boolean moduleMatches;
                if ("Boleta de Pago".equals(filtroTipo)) {
                    // In payslip mode, a doc matches when tipo contains "Boleta" (case-sensitive).
                    // In the other mode, every other doc matches, including those with a null
                    // tipo.
                    moduleMatches = doc.tipo != null && doc.tipo.contains("Boleta");
                } else {
                    moduleMatches = doc.tipo == null || !doc.tipo.contains("Boleta");
                }

                if (!moduleMatches) continue;

                total++;
                // A doc counts as signed if either the boolean flag is set or estado equals
                // "firmado" in any case.
                if (doc.firmado || "firmado".equalsIgnoreCase(doc.estado)) {
                    firmadas++;
                } else {
                    pendientes++;
                }
            }
        }

        if (tvStatTotal != null) tvStatTotal.setText(String.valueOf(total));
        if (tvStatPendientes != null) tvStatPendientes.setText(String.valueOf(pendientes));
        if (tvStatFirmadas != null) tvStatFirmadas.setText(String.valueOf(firmadas));

        if (tabLayout != null) {
            TabLayout.Tab tab0 = tabLayout.getTabAt(0);
            TabLayout.Tab tab1 = tabLayout.getTabAt(1);
            TabLayout.Tab tab2 = tabLayout.getTabAt(2);
            if (tab0 != null) tab0.setText("TODAS (" + total + ")");
            if (tab1 != null) tab1.setText("POR FIRMAR (" + pendientes + ")");
            if (tab2 != null) tab2.setText("FIRMADAS (" + firmadas + ")");
        }
    }

    /**
     * Applies three filters in order: module, tab state, then search text. It gives the adapter a
     * fresh list and switches the empty-state panel.
     */
    private void aplicarFiltro(int tabPosition) {
        List<Documento> filteredList = new ArrayList<>();

        synchronized (fullLoadedList) {
            for (Documento doc : fullLoadedList) {
                boolean moduleMatches;
                if ("Boleta de Pago".equals(filtroTipo)) {
                    moduleMatches = doc.tipo != null && doc.tipo.contains("Boleta");
                } else {
                    moduleMatches = doc.tipo == null || !doc.tipo.contains("Boleta");
                }

                if (!moduleMatches) continue;

                boolean docFirmado = doc.firmado || "firmado".equalsIgnoreCase(doc.estado);
                boolean stateMatches = false;
                // Any tab position other than 0, 1 or 2 matches no document.
                if (tabPosition == 0) {
                    stateMatches = true;
                } else if (tabPosition == 1) {
                    stateMatches = !docFirmado;
                } else if (tabPosition == 2) {
                    stateMatches = docFirmado;
                }

                if (!stateMatches) continue;

                // Substring match on four fields, lower-cased with Locale.ROOT like the query;
                // null fields count as empty. For example, query "1500" keeps a doc whose monto is
                // "1500.00", even if its title lacks that text.
                if (!currentSearchQuery.isEmpty()) {
                    String titulo = doc.titulo != null ? doc.titulo.toLowerCase(Locale.ROOT) : "";
                    String fecha = doc.fecha != null ? doc.fecha.toLowerCase(Locale.ROOT) : "";
                    String monto = doc.monto != null ? doc.monto.toLowerCase(Locale.ROOT) : "";
                    String periodo = doc.periodo != null ? doc.periodo.toLowerCase(Locale.ROOT) : "";

                    boolean searchMatches = titulo.contains(currentSearchQuery) ||
                            fecha.contains(currentSearchQuery) ||
                            monto.contains(currentSearchQuery) ||
                            periodo.contains(currentSearchQuery);

                    if (!searchMatches) continue;
                }

                filteredList.add(doc);
            }
        }

        adapter.updateList(filteredList);

        // Actualizar visibilidad del empty state
        if (layoutEmptyState != null) {
            // The empty-state message depends only on the tab. The pending and signed tabs show
            // their own text whether or not a search is active; tab 0 shows the no-match text.
            if (filteredList.isEmpty()) {
                layoutEmptyState.setVisibility(View.VISIBLE);
                if (tabPosition == 1) {
                    if (ivEmptyIcon != null) ivEmptyIcon.setImageResource(R.drawable.ic_check_circle_large);
                    if (tvEmptyTitle != null) tvEmptyTitle.setText("¡Todo al día!");
                    if (tvEmptyDesc != null) tvEmptyDesc.setText("No tienes boletas de pago pendientes de firma.");
                } else if (tabPosition == 2) {
                    if (ivEmptyIcon != null) ivEmptyIcon.setImageResource(R.drawable.ic_nav_boletas);
                    if (tvEmptyTitle != null) tvEmptyTitle.setText("Sin boletas firmadas");
                    if (tvEmptyDesc != null) tvEmptyDesc.setText("Aún no tienes boletas firmadas en este período.");
                } else {
                    if (ivEmptyIcon != null) ivEmptyIcon.setImageResource(R.drawable.ic_nav_folder);
                    if (tvEmptyTitle != null) tvEmptyTitle.setText("No se encontraron registros");
                    if (tvEmptyDesc != null) tvEmptyDesc.setText("No hay boletas que coincidan con la búsqueda.");
                }
            } else {
                layoutEmptyState.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Signed documents open FirmaPinActivity directly. For pending ones, the server is first asked
     * whether the user has a PIN: with a PIN, FirmaPinActivity opens in signing mode; without one,
     * CrearPinActivity opens. In both document paths, serverId is parsed into the int extra
     * "documento_id".
     */
    private void procederConDocumento(Documento documento) {
        boolean docFirmado = documento.firmado || "firmado".equalsIgnoreCase(documento.estado);

        // Documento ya firmado: abrirlo sin comprobar el PIN en el servidor
        if (docFirmado) {
            Intent intent = new Intent(DocumentosActivity.this, FirmaPinActivity.class);
            intent.putExtra("documento_id", Integer.parseInt(documento.serverId));
            intent.putExtra("documento_titulo", documento.titulo);
            intent.putExtra("documento_firmado", true);
            intent.putExtra("is_boleta", "Boleta de Pago".equals(filtroTipo));
            startActivity(intent);
            return;
        }

        // Si es pendiente, verificar si ya tiene el PIN creado en el servidor
        int userId = getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE).getInt(Config.KEY_USER_ID, 0);
        // With no stored user, the tap is ignored silently.
        if (userId == 0) return;

        // The refresh spinner serves as a busy indicator during the PIN check and is cleared in
        // both callbacks.
        swipeRefresh.setRefreshing(true);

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
        api.tienePin(userId).enqueue(new Callback<TienePinResponse>() {
            @Override
            public void onResponse(Call<TienePinResponse> call, Response<TienePinResponse> response) {
                swipeRefresh.setRefreshing(false);
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().hasPin) {
                        Intent intent = new Intent(DocumentosActivity.this, FirmaPinActivity.class);
                        intent.putExtra("documento_id", Integer.parseInt(documento.serverId));
                        intent.putExtra("documento_titulo", documento.titulo);
                        intent.putExtra("documento_firmado", false);
                        intent.putExtra("is_boleta", "Boleta de Pago".equals(filtroTipo));
                        startActivity(intent);
                    } else {
                        // The document itself is not opened on this path; the user reaches it
                        // again from the list after creating the PIN.
                        Toast.makeText(DocumentosActivity.this, "Debe configurar su PIN de firma digital primero", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(DocumentosActivity.this, CrearPinActivity.class);
                        startActivity(intent);
                    }
                } else {
                    // An unsuccessful answer shows a message and opens nothing.
                    Toast.makeText(DocumentosActivity.this, "Error al comprobar PIN en el servidor", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<TienePinResponse> call, Throwable t) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(DocumentosActivity.this, "Error de red: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Up navigation closes the screen, like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
