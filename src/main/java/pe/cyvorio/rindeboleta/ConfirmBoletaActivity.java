/*
 * Fills a receipt form from one of two JSON intent extras, lets the user correct it, and saves it
 * in one of two ways. onCreate prefills the fields and builds its own Retrofit client. It then
 * loads the category spinner and only after that attaches the RUC watcher, whose 11-character
 * lookup can fill the company name or flag the RUC as invalid. guardar checks the required fields
 * and any RUC error and copies the form into a Boleta. When editing it sends that Boleta to the
 * server; for a new receipt it stores it in the local database and queues a one-off SyncWorker
 * run.
 */
package pe.cyvorio.rindeboleta;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import pe.cyvorio.rindeboleta.api.ApiService;
import pe.cyvorio.rindeboleta.api.CategoriaResponse;
import pe.cyvorio.rindeboleta.api.OcrResponse;
import pe.cyvorio.rindeboleta.api.SearchRucRequest;
import pe.cyvorio.rindeboleta.api.SearchRucResponse;
import pe.cyvorio.rindeboleta.api.SyncWorker;
import pe.cyvorio.rindeboleta.db.AppDatabase;
import pe.cyvorio.rindeboleta.db.Boleta;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The receipt form of one expense report, prefilled from the server's OCR ("ocr_data") or from an
 * existing receipt being edited ("boleta"). A new receipt is saved on the phone unsynced and
 * uploaded by SyncWorker; an edited one goes to update-expense-item.php.
 */
public class ConfirmBoletaActivity extends AppCompatActivity {

    /**
     * Form inputs, read back one by one in guardar; only RUC, serie, numero, fecha and monto are
     * required.
     */
    private EditText etRuc, etRazonSocial, etSerie, etNumero, etFecha, etMonto, etMoneda, etConcepto;
    private Spinner spinnerCategoria;
    private ApiService api;
    /**
     * 0 when the intent carries no "expediente_id".
     */
    private int expedienteId;
    /**
     * Non-null only in edit mode; guardar then writes the form back into this same object, keeping
     * its id and any other fields, instead of making a new Boleta.
     */
    private Boleta boletaEditada;
    /**
     * File path from the OCR result, stored on a new receipt as archivo_path; it stays null in
     * edit mode.
     */
    private String tempPath;

    /**
     * Sends the OCR result as a JSON string under "ocr_data"; onCreate parses it back into OcrData
     * with Gson and also reads its temp_path.
     */
    public static Intent desdeOcr(Context context, int expedienteId, OcrResponse.OcrData data) {
        Intent intent = new Intent(context, ConfirmBoletaActivity.class);
        intent.putExtra("expediente_id", expedienteId);
        intent.putExtra("ocr_data", new Gson().toJson(data));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_boleta);

        etRuc = findViewById(R.id.et_ruc);
        etRazonSocial = findViewById(R.id.et_razon_social);
        etSerie = findViewById(R.id.et_serie);
        etNumero = findViewById(R.id.et_numero);
        etFecha = findViewById(R.id.et_fecha);
        etMonto = findViewById(R.id.et_monto);
        etMoneda = findViewById(R.id.et_moneda);
        etConcepto = findViewById(R.id.et_concepto);
        spinnerCategoria = findViewById(R.id.spinner_categoria);

        expedienteId = getIntent().getIntExtra("expediente_id", 0);
        Gson gson = new Gson();
        String boletaJson = getIntent().getStringExtra("boleta");
        String ocrJson = getIntent().getStringExtra("ocr_data");
        // An edit extra wins over OCR data if both are present; with neither, the fields keep
        // their layout defaults and tempPath stays null.
        if (boletaJson != null) {
            boletaEditada = gson.fromJson(boletaJson, Boleta.class);
            llenarFormulario(boletaEditada.ruc, boletaEditada.razon_social, boletaEditada.serie, boletaEditada.numero,
                    boletaEditada.fecha, boletaEditada.monto, boletaEditada.moneda);
            // Concepto is set on its own because llenarFormulario takes no concepto; an
            // OCR-prefilled form leaves it for the user.
            etConcepto.setText(boletaEditada.concepto);
        } else if (ocrJson != null) {
            OcrResponse.OcrData ocr = gson.fromJson(ocrJson, OcrResponse.OcrData.class);
            llenarFormulario(ocr.ruc, ocr.razon_social, ocr.serie, ocr.numero, ocr.fecha, ocr.monto, ocr.moneda);
            tempPath = ocr.temp_path;
        }

        // This interceptor adds the header from Config to each request before it is sent; the same
        // client setup is built again in the other screens.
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

        // Runs asynchronously, so the spinner stays empty until the response arrives; its callback
        // reads boletaEditada, which is already set above.
        cargarCategorias();
        // Added after prefilling, so only a RUC the user types is looked up.
        etRuc.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit that leaves exactly 11 characters, e.g. typing the 11th
                // digit of 20123456789, or deleting one digit and typing it again; shorter or
                // longer text is not looked up.
                if (s.length() == 11) {
                    buscarRuc(s.toString());
                }
            }
        });

        findViewById(R.id.btn_save).setOnClickListener(v -> guardar());
        findViewById(R.id.btn_cancel).setOnClickListener(v -> finish());
    }

    /**
     * Writes the seven values straight into the inputs; a null moneda becomes "PEN", so prefilling
     * never leaves the currency blank.
     */
    private void llenarFormulario(String ruc, String razonSocial, String serie, String numero, String fecha, String monto, String moneda) {
        etRuc.setText(ruc);
        etRazonSocial.setText(razonSocial);
        etSerie.setText(serie);
        etNumero.setText(numero);
        etFecha.setText(fecha);
        etMonto.setText(monto);
        etMoneda.setText(moneda != null ? moneda : "PEN");
    }

    private void cargarCategorias() {
        api.getCategories().enqueue(new Callback<CategoriaResponse>() {
            @Override
            public void onResponse(Call<CategoriaResponse> call, Response<CategoriaResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    List<CategoriaResponse.CategoriaData> categorias = response.body().data;
                    // ArrayAdapter shows each CategoriaData through its toString(), and
                    // getSelectedItem in guardar hands back the same object.
                    ArrayAdapter<CategoriaResponse.CategoriaData> adapter = new ArrayAdapter<>(ConfirmBoletaActivity.this,
                            android.R.layout.simple_spinner_item, categorias);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerCategoria.setAdapter(adapter);
                    // In edit mode, selects the position whose id equals the receipt's
                    // categoria_id; with no match the spinner stays on its first entry, which
                    // guardar will then store.
                    for (int i = 0; boletaEditada != null && i < categorias.size(); i++) {
                        if (categorias.get(i).id == boletaEditada.categoria_id) {
                            spinnerCategoria.setSelection(i);
                        }
                    }
                } else {
                    Toast.makeText(ConfirmBoletaActivity.this, "No se pudieron cargar las categorías", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<CategoriaResponse> call, Throwable t) {
                Toast.makeText(ConfirmBoletaActivity.this, "Error de red al cargar categorías", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void buscarRuc(String ruc) {
        api.searchRuc(new SearchRucRequest(ruc)).enqueue(new Callback<SearchRucResponse>() {
            @Override
            public void onResponse(Call<SearchRucResponse> call, Response<SearchRucResponse> response) {
                SearchRucResponse body = response.body();
                // Success needs a 2xx status, a body, success true and data; only then is the
                // company name replaced with the server's.
                if (response.isSuccessful() && body != null && body.success && body.data != null) {
                    etRazonSocial.setText(body.data.razon_social);
                } else {
                    // The server's message is preferred; the error left on etRuc makes guardar
                    // refuse to save while it is set.
                    String msg = body != null && body.message != null ? body.message : "RUC no encontrado";
                    etRuc.setError(msg);
                    Toast.makeText(ConfirmBoletaActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<SearchRucResponse> call, Throwable t) {
                // A network failure sets no error on etRuc, so in that case saving is not blocked.
                Toast.makeText(ConfirmBoletaActivity.this, "Error de red al consultar el RUC", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void guardar() {
        boolean completo = true;
        // Marks every empty field before returning, so the user sees all the missing ones at once
        // rather than one per tap.
        for (EditText campo : new EditText[]{etRuc, etSerie, etNumero, etFecha, etMonto}) {
            if (campo.getText().toString().trim().isEmpty()) {
                campo.setError("Campo obligatorio");
                completo = false;
            }
        }
        // A RUC flagged by buscarRuc blocks saving even when all fields are filled.
        if (!completo || etRuc.getError() != null) {
            Toast.makeText(this, "Revise los campos marcados", Toast.LENGTH_SHORT).show();
            return;
        }

        Boleta boleta = boletaEditada != null ? boletaEditada : new Boleta();
        boleta.expedienteId = expedienteId;
        // The logged-in user's id stored by LoginActivity; 0 if none is stored.
        boleta.userId = getSharedPreferences(Config.PREFS_NAME, MODE_PRIVATE).getInt(Config.KEY_USER_ID, 0);
        boleta.ruc = etRuc.getText().toString().trim();
        boleta.razon_social = etRazonSocial.getText().toString().trim();
        boleta.serie = etSerie.getText().toString().trim();
        boleta.numero = etNumero.getText().toString().trim();
        boleta.fecha = etFecha.getText().toString().trim();
        boleta.monto = etMonto.getText().toString().trim();
        boleta.moneda = etMoneda.getText().toString().trim();
        boleta.concepto = etConcepto.getText().toString().trim();
        // Null while categories have not loaded; categoria_id then keeps whatever value the Boleta
        // already had.
        Object categoria = spinnerCategoria.getSelectedItem();
        if (categoria instanceof CategoriaResponse.CategoriaData) {
            boleta.categoria_id = ((CategoriaResponse.CategoriaData) categoria).id;
        }

        // Edit mode goes straight to the server; the screen closes only on a 2xx answer, so a
        // failed update leaves the form open for another try.
        if (boletaEditada != null) {
            api.updateBoleta(boleta).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (response.isSuccessful()) {
                        Toast.makeText(ConfirmBoletaActivity.this, "✓ Comprobante actualizado", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(ConfirmBoletaActivity.this, "No se pudo actualizar el comprobante", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    Toast.makeText(ConfirmBoletaActivity.this, "Error de red: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // Stored as unsynced with the OCR file path attached; SyncWorker is what later sends it.
        boleta.archivo_path = tempPath;
        boleta.sincronizado = false;
        // Room does not allow queries on the main thread by default, so the insert runs on a plain
        // thread and UI work returns through runOnUiThread.
        new Thread(() -> {
            AppDatabase.getInstance(this).boletaDao().insert(boleta);
            // The upload runs as soon as there is network; until then the receipt waits on the phone.
            OneTimeWorkRequest subida = new OneTimeWorkRequest.Builder(SyncWorker.class)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build();
            WorkManager.getInstance(this).enqueue(subida);
            // The screen closes only after both the insert and the enqueue, so the report list,
            // which reloads on resume, already finds the new row.
            runOnUiThread(() -> {
                Toast.makeText(this, "✓ Comprobante guardado", Toast.LENGTH_SHORT).show();
                finish();
            });
        }).start();
    }
}
