/*
 * Shows one report's receipts and their total, and runs every action on them. onCreate wires the
 * buttons and the adapter's edit and delete callbacks and builds the API client. onResume then
 * loads the server list through cargarBoletas, which always passes a list to mostrarBoletas.
 * mostrarBoletas appends the pending local rows and computes the total on a worker thread. Edits
 * and deletes are allowed only for synced rows, and a picked PDF is read into memory and sent for
 * OCR, whose result opens ConfirmBoletaActivity.
 */
package pe.cyvorio.rindeboleta;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import pe.cyvorio.rindeboleta.api.ApiService;
import pe.cyvorio.rindeboleta.api.DeleteBoletaRequest;
import pe.cyvorio.rindeboleta.api.DeleteBoletaResponse;
import pe.cyvorio.rindeboleta.api.ItemsRequest;
import pe.cyvorio.rindeboleta.api.ItemsResponse;
import pe.cyvorio.rindeboleta.api.OcrResponse;
import pe.cyvorio.rindeboleta.db.AppDatabase;
import pe.cyvorio.rindeboleta.db.Boleta;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One expense report: the server's receipts plus those saved on the phone and not yet synced, their
 * total, and the actions to add, edit, delete and send.
 */
public class ExpedienteDetailActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to recognise the PDF picker's answer.
     */
    private static final int REQUEST_PDF = 2001;

    private int expedienteId;
    private TextView tvEstado, tvTotal;
    private BoletaAdapter adapter;
    private ApiService api;
    /**
     * Local database of receipts not yet uploaded; this screen only reads it.
     */
    private AppDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expediente_detail);

        db = AppDatabase.getInstance(this);
        expedienteId = getIntent().getIntExtra("expediente_id", 0);
        String estado = getIntent().getStringExtra("expediente_estado");
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("expediente_titulo"));
        tvEstado = findViewById(R.id.tv_estado);
        // Upper-cased with Locale.ROOT so the label does not depend on the device language (as
        // with the Turkish dotless i); a missing extra shows BORRADOR.
        tvEstado.setText(estado != null ? estado.toUpperCase(Locale.ROOT) : "BORRADOR");
        tvTotal = findViewById(R.id.tv_total_monto);

        RecyclerView recyclerView = findViewById(R.id.recyclerViewBoletas);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The two method references are the row callbacks for edit and delete; the list starts
        // empty and is filled by mostrarBoletas.
        adapter = new BoletaAdapter(new ArrayList<>(), this::editarBoleta, this::confirmarEliminar);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_scan_new).setOnClickListener(v -> {
            Intent intent = new Intent(this, OcrScannerActivity.class);
            intent.putExtra("expediente_id", expedienteId);
            startActivity(intent);
        });
        findViewById(R.id.btn_upload_pdf).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("application/pdf");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The picked file arrives in onActivityResult under REQUEST_PDF.
            startActivityForResult(intent, REQUEST_PDF);
        });
        // enviarRendicion runs only after the user confirms in the dialog.
        findViewById(R.id.btn_send_report).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Enviar Rendición")
                .setMessage("¿Enviar esta rendición a revisión? Ya no podrá modificarla.")
                .setPositiveButton("Enviar", (dialog, which) -> enviarRendicion())
                .setNegativeButton("Cancelar", null)
                .show());

        // Built last in onCreate, yet ready before onResume first calls cargarBoletas, because
        // onResume always follows onCreate.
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
    }

    /**
     * Reloads on every return, so a receipt added or edited in another screen shows here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        cargarBoletas();
    }

    private void cargarBoletas() {
        api.getItems(new ItemsRequest(expedienteId)).enqueue(new Callback<ItemsResponse>() {
            @Override
            public void onResponse(Call<ItemsResponse> call, Response<ItemsResponse> response) {
                List<Boleta> lista = new ArrayList<>();
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    // Server items are copied into Boleta objects marked as synced, so the adapter
                    // handles both sources with one type and edit and delete can tell them apart.
                    for (ItemsResponse.ItemApi item : response.body().data) {
                        Boleta b = new Boleta();
                        b.id = item.id;
                        b.expedienteId = expedienteId;
                        b.categoria_id = item.categoria_id;
                        b.serie = item.serie;
                        b.numero = item.numero;
                        b.ruc = item.ruc;
                        b.razon_social = item.razon_social;
                        b.fecha = item.fecha;
                        b.concepto = item.concepto;
                        b.monto = item.monto;
                        b.moneda = item.moneda;
                        b.sincronizado = true;
                        lista.add(b);
                    }
                } else {
                    // Even after an error, mostrarBoletas gets the empty list, so the pending
                    // local receipts still show.
                    Toast.makeText(ExpedienteDetailActivity.this, "Error al cargar los comprobantes", Toast.LENGTH_SHORT).show();
                }
                mostrarBoletas(lista);
            }

            @Override
            public void onFailure(Call<ItemsResponse> call, Throwable t) {
                Toast.makeText(ExpedienteDetailActivity.this, "Modo Offline - Red no disponible", Toast.LENGTH_SHORT).show();
                // With no network, only the receipts waiting on the phone appear, and the total
                // covers just those.
                mostrarBoletas(new ArrayList<>());
            }
        });
    }

    /**
     * Adds this report's receipts still waiting on the phone to the server's, then shows the total.
     */
    private void mostrarBoletas(List<Boleta> lista) {
        // The DAO call runs off the main thread; the list and the total are handed back to the UI
        // thread together.
        new Thread(() -> {
            for (Boleta local : db.boletaDao().getAllByExpediente(expedienteId)) {
                // Only unsynced rows are added; the server list supplies the rest.
                if (!local.sincronizado) {
                    lista.add(local);
                }
            }
            // Amounts are summed as stored, whatever their moneda. A null or non-numeric monto is
            // skipped: "12.50", "abc", null and "7.5" give 20.0.
            double total = 0;
            for (Boleta b : lista) {
                try {
                    total += Double.parseDouble(b.monto);
                } catch (NumberFormatException | NullPointerException ignored) {
                }
            }
            final double totalFinal = total;
            runOnUiThread(() -> {
                adapter.updateList(lista);
                // Locale.US keeps a dot as the decimal separator with two decimals, so 20.0 shows
                // as "S/ 20.00".
                tvTotal.setText(String.format(Locale.US, "S/ %.2f", totalFinal));
            });
        }).start();
    }

    private void editarBoleta(Boleta boleta) {
        // A pending receipt exists only on the phone, so editing it on the server is refused.
        // Other receipts go to ConfirmBoletaActivity as JSON under "boleta", which puts that
        // screen in edit mode.
        if (!boleta.sincronizado) {
            Toast.makeText(this, "Comprobante pendiente de sincronización", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, ConfirmBoletaActivity.class);
        intent.putExtra("expediente_id", expedienteId);
        intent.putExtra("boleta", new Gson().toJson(boleta));
        startActivity(intent);
    }

    private void confirmarEliminar(Boleta boleta) {
        // Deletion goes to the server by boleta.id, so pending rows are refused here too.
        if (!boleta.sincronizado) {
            Toast.makeText(this, "Comprobante pendiente de sincronización", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Eliminar Comprobante")
                .setMessage("¿Eliminar el comprobante " + boleta.serie + "-" + boleta.numero + "?")
                .setPositiveButton("Eliminar", (dialog, which) -> api.deleteBoleta(new DeleteBoletaRequest(boleta.id)).enqueue(new Callback<DeleteBoletaResponse>() {
                    @Override
                    public void onResponse(Call<DeleteBoletaResponse> call, Response<DeleteBoletaResponse> response) {
                        DeleteBoletaResponse body = response.body();
                        if (response.isSuccessful() && body != null && body.success) {
                            Toast.makeText(ExpedienteDetailActivity.this, "Comprobante eliminado", Toast.LENGTH_SHORT).show();
                            // On success the whole list is reloaded rather than the row being
                            // removed locally.
                            cargarBoletas();
                        } else {
                            Toast.makeText(ExpedienteDetailActivity.this, body != null && body.message != null ? body.message : "No se pudo eliminar", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<DeleteBoletaResponse> call, Throwable t) {
                        Toast.makeText(ExpedienteDetailActivity.this, "Error de red: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }))
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void enviarRendicion() {
        // Sends the report id wrapped in the same request type used to list its items.
        api.submitExpediente(new ItemsRequest(expedienteId)).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // Only the status label changes; the receipts stay listed and the buttons stay
                    // active.
                    tvEstado.setText("ENVIADO");
                    Toast.makeText(ExpedienteDetailActivity.this, "✓ Rendición enviada a revisión", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ExpedienteDetailActivity.this, "No se pudo enviar la rendición (" + response.code() + ")", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Toast.makeText(ExpedienteDetailActivity.this, "Error de red: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The picked PDF is read by the server's OCR, and the form opens with what it found.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled picker and a result without a URI.
        if (requestCode != REQUEST_PDF || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        byte[] bytes;
        // The whole file is copied into memory in 4 KB reads; try-with-resources closes both
        // streams, also when reading fails.
        try (InputStream is = getContentResolver().openInputStream(uri);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            bytes = out.toByteArray();
        } catch (Exception e) {
            // Any failure while opening or reading ends here, and nothing is sent.
            Toast.makeText(this, "No se pudo leer el PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, "Leyendo comprobante...", Toast.LENGTH_SHORT).show();
        // Sent as a multipart part named "file" with a fixed file name, whatever the picked file
        // was called.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", "comprobante.pdf",
                RequestBody.create(MediaType.parse("application/pdf"), bytes));
        api.uploadPdf(part).enqueue(new Callback<OcrResponse>() {
            @Override
            public void onResponse(Call<OcrResponse> call, Response<OcrResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    // The OCR data goes on through desdeOcr, which serializes it for the form.
                    startActivity(ConfirmBoletaActivity.desdeOcr(ExpedienteDetailActivity.this, expedienteId, response.body().data));
                } else {
                    Toast.makeText(ExpedienteDetailActivity.this, "No se pudo procesar el PDF", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<OcrResponse> call, Throwable t) {
                Toast.makeText(ExpedienteDetailActivity.this, "Error de red: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
