/*
 * Lists the current user's expense reports (rendiciones) fetched from the server and lets the user
 * create new ones. onCreate wires the RecyclerView, the add button and swipe-to-refresh, then
 * calls cargarExpedientes, which is also the refresh handler and runs again after a successful
 * create so the list matches the server. Both network methods read the user id from
 * SharedPreferences and build their own OkHttp client and Retrofit instance on every call.
 * Retrofit delivers callbacks on the main thread on Android, so they touch views directly. Tapping
 * a row opens ExpedienteDetailActivity with the report's id, title and state as extras.
 */
package pe.cyvorio.rindeboleta;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import pe.cyvorio.rindeboleta.api.ApiService;
import pe.cyvorio.rindeboleta.api.CreateExpedienteRequest;
import pe.cyvorio.rindeboleta.api.CreateExpedienteResponse;
import pe.cyvorio.rindeboleta.api.DashboardStatsRequest;
import pe.cyvorio.rindeboleta.api.ExpedientesResponse;
import pe.cyvorio.rindeboleta.db.AppDatabase;
import pe.cyvorio.rindeboleta.db.Expediente;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ExpedientesActivity extends AppCompatActivity {

    private AppDatabase db;
    private RecyclerView recyclerView;
    /**
     * Holds the rows on screen; cargarExpedientes replaces the whole list through updateList
     * rather than appending.
     */
    private ExpedienteAdapter adapter;
    /**
     * The spinner is also shown for programmatic loads, not only for swipes, and every exit path
     * of cargarExpedientes turns it off again.
     */
    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expedientes_list);

        // Configurar Toolbar interno
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Mis Rendiciones");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        db = AppDatabase.getInstance(this);
        recyclerView = findViewById(R.id.recyclerView);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        FloatingActionButton fab = findViewById(R.id.fab_add_expediente);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Configurar Adaptador con Click Listener
        adapter = new ExpedienteAdapter(new ArrayList<>(), expediente -> {
            // The listener receives the tapped Expediente. serverId is parsed back to an int
            // because cargarExpedientes stores the server's numeric id as a String: for example,
            // id 17 becomes "17" and is sent here as the extra 17.
            Intent intent = new Intent(this, ExpedienteDetailActivity.class);
            // Pasar el ID del expediente
            intent.putExtra("expediente_id", Integer.parseInt(expediente.serverId));
            intent.putExtra("expediente_titulo", expediente.titulo);
            intent.putExtra("expediente_estado", expediente.estado);
            startActivity(intent);
        });
        recyclerView.setAdapter(adapter);

        // Abrir diálogo para crear expediente
        fab.setOnClickListener(v -> mostrarDialogoCrearExpediente());

        // Swipe-to-Refresh
        swipeRefresh.setOnRefreshListener(this::cargarExpedientes);

        // Cargar datos iniciales
        cargarExpedientes();
    }

    /**
     * Builds the create dialog in code, with a notice about reimbursement timing above the title
     * and justification fields. The padding values are raw pixels, not dp.
     */
    private void mostrarDialogoCrearExpediente() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 40, 50, 10);

        // Agregar el texto informativo
        TextView tvAviso = new TextView(this);
        tvAviso.setText("Las rendiciones aprobadas se reembolsan en tu boleta de pago según el día de corte mensual.");
        tvAviso.setTextSize(12);
        tvAviso.setTextColor(0xFF757575);
        tvAviso.setPadding(0, 0, 0, 20);
        layout.addView(tvAviso);

        EditText etTitulo = new EditText(this);
        etTitulo.setHint("Título (Ej: Viáticos Mayo)");
        layout.addView(etTitulo);

        EditText etJustificacion = new EditText(this);
        etJustificacion.setHint("Justificación / Descripción");
        layout.addView(etJustificacion);

        new AlertDialog.Builder(this)
                .setTitle("Nueva Rendición")
                .setView(layout)
                .setPositiveButton("Crear", (dialog, which) -> {
                    // Both inputs are trimmed. If the title is empty after trimming, the Create
                    // button only closes the dialog, with no request and no message. An empty
                    // justification is still sent, as "".
                    String titulo = etTitulo.getText().toString().trim();
                    String justificacion = etJustificacion.getText().toString().trim();
                    if (!titulo.isEmpty()) {
                        ejecutarCrearExpediente(titulo, justificacion);
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Posts a new report for the stored user id, or 0 when none is saved. On HTTP success it shows
     * the server's message, or a default text when the body or message is null, and then reloads
     * the list. A non-2xx status and a network error show the same "Error al crear" toast, so the
     * user cannot tell the two cases apart.
     */
    private void ejecutarCrearExpediente(String titulo, String justificacion) {
        SharedPreferences prefs = getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE);
        int userId = prefs.getInt(Config.KEY_USER_ID, 0);

        // The interceptor adds the ngrok-skip-browser-warning header to every request this client
        // sends. cargarExpedientes repeats the same client setup.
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
        api.createExpediente(new CreateExpedienteRequest(userId, titulo, justificacion))
                .enqueue(new Callback<CreateExpedienteResponse>() {
                    @Override
                    public void onResponse(Call<CreateExpedienteResponse> call, Response<CreateExpedienteResponse> response) {
                        if (response.isSuccessful()) {
                            String msg = (response.body() != null && response.body().message != null) ? response.body().message : "Creado con éxito";
                            Toast.makeText(ExpedientesActivity.this, msg, Toast.LENGTH_LONG).show();
                            cargarExpedientes(); // Refrescar lista
                        } else {
                            Toast.makeText(ExpedientesActivity.this, "Error al crear", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<CreateExpedienteResponse> call, Throwable t) {
                        Toast.makeText(ExpedientesActivity.this, "Error al crear", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Turns the spinner on first, so a swipe and a programmatic call both show progress. When no
     * user id is stored (0), it stops the spinner and returns without a request or a message,
     * leaving the current list untouched.
     */
    private void cargarExpedientes() {
        swipeRefresh.setRefreshing(true);
        
        // Obtener el ID del usuario actual
        SharedPreferences prefs = getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE);
        int userId = prefs.getInt(Config.KEY_USER_ID, 0);
        
        if (userId == 0) {
            swipeRefresh.setRefreshing(false);
            return;
        }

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
        // The user id travels in a DashboardStatsRequest body, and each entry of the response's
        // data array becomes one Expediente row.
        api.getExpedientes(new DashboardStatsRequest(userId))
                .enqueue(new Callback<ExpedientesResponse>() {
                    @Override
                    public void onResponse(Call<ExpedientesResponse> call, Response<ExpedientesResponse> response) {
                        swipeRefresh.setRefreshing(false);
                        // A 2xx response with a null body or null data counts as an error, so the
                        // list is kept and the toast is shown. An empty data array instead clears
                        // the list.
                        if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                            List<Expediente> list = new ArrayList<>();
                            for (ExpedientesResponse.ExpedienteApi item : response.body().data) {
                                // The numeric id is stored as a String in serverId. monto is set
                                // after construction because the constructor takes no amount.
                                Expediente e = new Expediente(String.valueOf(item.id), item.titulo, item.codigo, item.fecha, item.estado);
                                e.monto = item.monto;
                                list.add(e);
                            }
                            adapter.updateList(list);
                        } else {
                            Toast.makeText(ExpedientesActivity.this, "Error al cargar datos del servidor", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ExpedientesResponse> call, Throwable t) {
                        // Failures such as having no connection end here. The spinner is stopped
                        // before the toast so it never stays on.
                        swipeRefresh.setRefreshing(false);
                        Toast.makeText(ExpedientesActivity.this, "Error de red: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
