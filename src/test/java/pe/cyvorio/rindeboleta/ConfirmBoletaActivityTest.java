/*
 * Tests the receipt form from four entry points: a PDF picked on the expense-file detail screen, a
 * blank form typed by hand, an existing row opened for editing, and a photo taken in the scanner.
 * A save either reaches the stub server or stays in Room as a pending row that SyncWorker uploads
 * later. The tests turn the stub host off and on to force each path, and read the DAO and
 * WorkManager jobs tagged with the worker's class name to see which one ran.
 */
package pe.cyvorio.rindeboleta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import pe.cyvorio.rindeboleta.api.SyncWorker;
import pe.cyvorio.rindeboleta.db.Boleta;
import pe.cyvorio.rindeboleta.stub.Host;

public class ConfirmBoletaActivityTest extends AppTest {

    /**
     * Writes a one-page PDF with PDFBox whose lines hold the supplier name, RUC, series-number,
     * issue date and two totals. The form is expected to take the IMPORTE TOTAL 88.90 as the
     * amount, not the OP. GRAVADA 75.34.
     */
    private File facturaPdf() throws Exception {
        File pdf = new File(app.getCacheDir(), "factura.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                // With a leading of 16, each newLine moves down 16 points from the start at (50,
                // 700), so every string lands on its own text line.
                cs.setLeading(16);
                cs.newLineAtOffset(50, 700);
                for (String linea : new String[]{"RESTAURANTE EL BUEN SABOR S.A.C.", "RUC 20601234567", "FACTURA ELECTRONICA F001-00077777",
                        "Fecha de emision: 12/12/2026", "OP. GRAVADA S/ 75.34", "IMPORTE TOTAL S/ 88.90"}) {
                    cs.showText(linea);
                    cs.newLine();
                }
                cs.endText();
            }
            // The file is saved under the cache directory so Uri.fromFile can hand it back as the
            // picker result.
            doc.save(pdf);
        }
        return pdf;
    }

    private String campo(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /**
     * get() blocks on WorkManager's future and returns the jobs carrying the worker's class name
     * as a tag.
     */
    private List<WorkInfo> sincronizaciones() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(SyncWorker.class.getName()).get();
    }

    /**
     * Done only when at least one job exists and every job has finished; an empty list counts as
     * not done, so the wait cannot pass before the save has enqueued its job. A failed query
     * returns false and the poll tries again.
     */
    private void esperarSincronizaciones() {
        esperar(() -> {
            try {
                List<WorkInfo> trabajos = sincronizaciones();
                return !trabajos.isEmpty() && trabajos.stream().allMatch(w -> w.getState().isFinished());
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void unPdfLeidoLlenaElFormularioSeGuardaSinSincronizarYLuegoSeSube() throws Exception {
        sesion(1, "Juan Carlos Pérez Ríos");
        ExpedienteDetailActivity detalle = abrir(ExpedienteDetailActivity.class, new Intent().putExtra("expediente_id", 1));
        detalle.findViewById(R.id.btn_upload_pdf).performClick();
        // The upload button starts a picker for a result; the test takes that request and answers
        // it with RESULT_OK and the PDF's Uri, in place of a user choosing a file.
        ShadowActivity.IntentForResult elegir = shadowOf(detalle).getNextStartedActivityForResult();
        // Read separately from the result request to check that the same launch is a GET_CONTENT
        // intent.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(detalle).getNextStartedActivity().getAction());
        shadowOf(detalle).receiveResult(elegir.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(facturaPdf())));

        // The detail screen starts the form with the extracted data after reading the PDF, so
        // every field is already filled when it opens.
        ConfirmBoletaActivity form = abrir(ConfirmBoletaActivity.class, siguiente(detalle));
        assertEquals("20601234567", campo(form, R.id.et_ruc));
        assertEquals("RESTAURANTE EL BUEN SABOR S.A.C.", campo(form, R.id.et_razon_social));
        assertEquals("F001", campo(form, R.id.et_serie));
        assertEquals("00077777", campo(form, R.id.et_numero));
        assertEquals("12/12/2026", campo(form, R.id.et_fecha));
        assertEquals("88.90", campo(form, R.id.et_monto));
        assertEquals("PEN", campo(form, R.id.et_moneda));
        Spinner categorias = form.findViewById(R.id.spinner_categoria);
        // Categories load asynchronously; the wait requires five entries, with Alimentación
        // selected from the PDF's data.
        esperar(() -> categorias.getAdapter() != null && categorias.getAdapter().getCount() == 5);
        assertEquals("Alimentación", categorias.getSelectedItem().toString());

        // Saved on the phone while the backend is out of reach: the upload waits.
        Host.apagar();
        // With the host off, the save still finishes the screen, and the sync job ends without
        // uploading: one pending row tied to expediente 1 and category 1, whose file path already
        // starts with "uploads/".
        form.findViewById(R.id.btn_save).performClick();
        esperar(form::isFinishing);
        esperarSincronizaciones();
        List<Boleta> pendientes = enSegundoPlano(() -> db().boletaDao().getPendientes());
        assertEquals(1, pendientes.size());
        assertEquals(1, pendientes.get(0).expedienteId);
        assertEquals(1, pendientes.get(0).categoria_id);
        assertTrue(pendientes.get(0).archivo_path.startsWith("uploads/"));

        // With the server and clock restored, a SyncWorker request is enqueued by hand and
        // getResult().get() waits until it is accepted. Afterwards no rows are pending, and the
        // detail list grows from 2 to 3 rows with a total of S/ 164.40, so the two rows already
        // there add up to 75.50.
        servidor = Host.servidor();
        reloj(AHORA);
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(SyncWorker.class).build()).getResult().get();
        esperarSincronizaciones();
        assertTrue(enSegundoPlano(() -> db().boletaDao().getPendientes()).isEmpty());
        ExpedienteDetailActivity despues = abrir(ExpedienteDetailActivity.class, new Intent().putExtra("expediente_id", 1));
        esperar(() -> filas(despues, R.id.recyclerViewBoletas) == 3);
        esperar(() -> texto(despues.getWindow().getDecorView(), R.id.tv_total_monto).equals("S/ 164.40"));
    }

    @Test
    public void unRucDesconocidoSeRechazaYFaltanCamposNoSeGuarda() throws Exception {
        sesion(1, "Juan Carlos Pérez Ríos");
        // The form is opened with only the expediente id, so every field starts empty and is typed
        // by hand.
        ConfirmBoletaActivity form = abrir(ConfirmBoletaActivity.class, new Intent().putExtra("expediente_id", 1));
        ((EditText) form.findViewById(R.id.et_ruc)).setText("20999999999");
        esperarToast("RUC 20999999999 no encontrado en el padrón");
        assertNotNull(((EditText) form.findViewById(R.id.et_ruc)).getError());
        form.findViewById(R.id.btn_save).performClick();
        assertEquals("Revise los campos marcados", toast());

        ((EditText) form.findViewById(R.id.et_ruc)).setText("20487654321");
        esperar(() -> campo(form, R.id.et_razon_social).equals("HOTEL LOS ANDES E.I.R.L."));
        ((EditText) form.findViewById(R.id.et_serie)).setText("F003");
        form.findViewById(R.id.btn_save).performClick();
        assertEquals("Revise los campos marcados", toast());
        assertNotNull(((EditText) form.findViewById(R.id.et_monto)).getError());
        assertFalse(form.isFinishing());
        assertTrue(enSegundoPlano(() -> db().boletaDao().getAll()).isEmpty());
    }

    @Test
    public void editarUnComprobanteLoActualizaEnElServidor() throws Exception {
        sesion(1, "Juan Carlos Pérez Ríos");
        ExpedienteDetailActivity detalle = abrir(ExpedienteDetailActivity.class, new Intent().putExtra("expediente_id", 1));
        esperar(() -> filas(detalle, R.id.recyclerViewBoletas) == 2);
        // Row 1 is the B002 receipt; the detail screen opens it in the form for editing.
        fila(detalle, R.id.recyclerViewBoletas, 1).performClick();
        ConfirmBoletaActivity form = abrir(ConfirmBoletaActivity.class, siguiente(detalle));
        assertEquals("B002", campo(form, R.id.et_serie));
        ((EditText) form.findViewById(R.id.et_monto)).setText("35.00");
        form.findViewById(R.id.btn_save).performClick();
        esperar(form::isFinishing);
        assertEquals("✓ Comprobante actualizado", toast());
        assertTrue(llamar("get_expediente_items.php", "{\"expedienteId\":1}").contains("\"numero\":\"00004567\",\"ruc\":\"20512345678\",\"razon_social\":\"TRANSPORTES RÁPIDO SUR S.R.L.\",\"fecha\":\"07/12/2026\",\"concepto\":\"Taxi al aeropuerto\",\"monto\":\"35.00\""));
    }

    @Test
    public void laFotoDelEscanerSeSubeYAbreElFormulario() {
        sesion(1, "Juan Carlos Pérez Ríos");
        // Camera permission is granted up front so the capture button works without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        OcrScannerActivity escaner = abrir(OcrScannerActivity.class, new Intent().putExtra("expediente_id", 1));
        escaner.findViewById(R.id.btn_capture).performClick();
        Intent form = siguiente(escaner);
        assertEquals(ConfirmBoletaActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(1, form.getIntExtra("expediente_id", 0));
        // The pattern only checks that the ocr_data JSON has a temp_path naming a .jpg under
        // uploads/; no other key is inspected.
        assertTrue(form.getStringExtra("ocr_data").matches(".*\"temp_path\":\"uploads/[^\"]+\\.jpg\".*"));
        assertTrue(escaner.isFinishing());
    }
}
