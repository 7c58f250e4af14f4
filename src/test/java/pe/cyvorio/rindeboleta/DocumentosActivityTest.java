/*
 * Tests the documents list that serves both payslips and management documents, chosen by the
 * filtro_tipo extra. It covers tab counts, stat cards used as filters, text search, the per-module
 * Room cache shown when offline, the new-payslip alert, and where a row click leads with and
 * without a PIN.
 */
package pe.cyvorio.rindeboleta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import pe.cyvorio.rindeboleta.db.Documento;
import pe.cyvorio.rindeboleta.stub.Host;

public class DocumentosActivityTest extends AppTest {

    /**
     * Ready means the refresh spinner has stopped and the total count is no longer "0". The stub
     * data always has documents for both modules, so "0" only means the list has not loaded.
     */
    private DocumentosActivity abrirModulo(String filtro) {
        DocumentosActivity a = abrir(DocumentosActivity.class, new Intent().putExtra("filtro_tipo", filtro));
        esperar(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) a.findViewById(R.id.swipeRefresh)).isRefreshing()
                && !"0".equals(texto(a.getWindow().getDecorView(), R.id.tv_stat_total_count)));
        return a;
    }

    private String tab(DocumentosActivity a, int i) {
        return ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(i).getText().toString();
    }

    @Test
    public void listaLasBoletasConConteosPestanasYBusqueda() {
        sesion(1, "Juan Carlos Pérez Ríos");
        DocumentosActivity a = abrirModulo("Boleta de Pago");
        assertEquals("Boletas de Pago", texto(a.getWindow().getDecorView(), R.id.tv_header_title));
        // Three payslips split into 1 to sign and 2 signed, so the tab totals add up: 1 + 2 = 3.
        assertEquals("TODAS (3)", tab(a, 0));
        assertEquals("POR FIRMAR (1)", tab(a, 1));
        assertEquals("FIRMADAS (2)", tab(a, 2));
        assertEquals(3, filas(a, R.id.recyclerView));

        a.findViewById(R.id.card_stat_pendientes).performClick();
        assertEquals(1, filas(a, R.id.recyclerView));
        assertEquals("\u270d POR FIRMAR", texto(fila(a, R.id.recyclerView, 0), R.id.tv_firmar_label));
        a.findViewById(R.id.card_stat_firmadas).performClick();
        assertEquals(2, filas(a, R.id.recyclerView));

        a.findViewById(R.id.card_stat_total).performClick();
        EditText buscar = a.findViewById(R.id.et_buscar_documento);
        // "OCTUBRE" in capitals still matches "Boleta de Pago - Octubre", so the search ignores
        // case; "marzo" matches nothing and brings up the empty state.
        buscar.setText("OCTUBRE");
        assertEquals(1, filas(a, R.id.recyclerView));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_clear_search).getVisibility());
        buscar.setText("marzo");
        assertEquals(0, filas(a, R.id.recyclerView));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_empty_state).getVisibility());
        assertEquals("No se encontraron registros", texto(a.getWindow().getDecorView(), R.id.tv_empty_title));
        a.findViewById(R.id.btn_clear_search).performClick();
        assertEquals(3, filas(a, R.id.recyclerView));
        assertEquals(View.GONE, a.findViewById(R.id.layout_empty_state).getVisibility());
    }

    @Test
    public void cadaModuloGuardaSuCacheYSinRedLaMuestra() throws Exception {
        sesion(1, "Juan Carlos Pérez Ríos");
        abrirModulo("Boleta de Pago");
        DocumentosActivity gestion = abrirModulo("gestion");
        assertEquals("Documentos de Gestión", texto(gestion.getWindow().getDecorView(), R.id.tv_header_title));
        assertEquals("TODAS (3)", tab(gestion, 0));
        assertEquals("POR FIRMAR (2)", tab(gestion, 1));
        // Both modules keep their rows in the same table: 3 payslips plus 3 management documents
        // gives 6.
        assertEquals(6, (int) enSegundoPlano(() -> db().documentoDao().getAll().size()));

        // With the host off, the payslip screen falls back to its cached rows with the offline
        // toast. The finally block restores the server whatever the assertions do.
        Host.apagar();
        try {
            DocumentosActivity sinRed = abrir(DocumentosActivity.class, new Intent().putExtra("filtro_tipo", "Boleta de Pago"));
            esperarToast("Modo Offline - Red no disponible");
            esperar(() -> filas(sinRed, R.id.recyclerView) == 3);
            assertEquals("TODAS (3)", tab(sinRed, 0));
        } finally {
            Host.servidor();
        }
    }

    @Test
    public void avisaDeUnaBoletaNuevaPendiente() throws Exception {
        sesion(1, "Juan Carlos Pérez Ríos");
        // Two signed payslips are seeded as already known; the server also returns November, which
        // is new and pending, so the alert names it.
        List<Documento> previas = Arrays.asList(
                new Documento("102", "Boleta de Pago - Octubre", "Boleta de Pago", "30/10/2026", "firmado"),
                new Documento("103", "Boleta de Pago - Septiembre", "Boleta de Pago", "29/09/2026", "firmado"));
        enSegundoPlano(() -> {
            db().documentoDao().insertAll(previas);
            return null;
        });
        abrirModulo("Boleta de Pago");
        assertTrue(textoDialogo().startsWith("¡Nueva Boleta Recibida!"));
        assertTrue(textoDialogo().endsWith("Boleta de Pago - Noviembre"));

        // Left while the server is still answering: the closed screen shows no alert.
        ShadowDialog.reset();
        enSegundoPlano(() -> {
            db().documentoDao().clearBoletas();
            db().documentoDao().insertAll(previas);
            return null;
        });
        DocumentosActivity dejada;
        synchronized (servidor) {
            dejada = abrir(DocumentosActivity.class, new Intent().putExtra("filtro_tipo", "Boleta de Pago"));
            dejada.finish();
        }
        SwipeRefreshLayout refresco = dejada.findViewById(R.id.swipeRefresh);
        // Waiting for the spinner to stop lets the late reply be handled before the check that no
        // dialog was shown.
        esperar(() -> !refresco.isRefreshing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unPendienteVaALaFirmaConPinYSinPinACrearlo() {
        sesion(1, "Juan Carlos Pérez Ríos");
        DocumentosActivity juan = abrirModulo("Boleta de Pago");
        juan.findViewById(R.id.card_stat_pendientes).performClick();
        // Juan has no PIN yet, so a pending row sends him to create one with a toast, while a
        // signed row still opens FirmaPin flagged as already signed.
        fila(juan, R.id.recyclerView, 0).performClick();
        assertEquals(CrearPinActivity.class.getName(), siguiente(juan).getComponent().getClassName());
        assertEquals("Debe configurar su PIN de firma digital primero", toast());

        juan.findViewById(R.id.card_stat_firmadas).performClick();
        fila(juan, R.id.recyclerView, 0).performClick();
        Intent firmada = shadowOf(juan).getNextStartedActivity();
        assertEquals(FirmaPinActivity.class.getName(), firmada.getComponent().getClassName());
        assertTrue(firmada.getBooleanExtra("documento_firmado", false));

        sesion(2, "María Elena Rojas Quispe");
        DocumentosActivity maria = abrirModulo("Boleta de Pago");
        // María's first row is document 111, November's payslip. It opens signing with is_boleta
        // set and documento_firmado false.
        fila(maria, R.id.recyclerView, 0).performClick();
        Intent firma = siguiente(maria);
        assertEquals(FirmaPinActivity.class.getName(), firma.getComponent().getClassName());
        assertEquals(111, firma.getIntExtra("documento_id", 0));
        assertEquals("Boleta de Pago - Noviembre", firma.getStringExtra("documento_titulo"));
        assertTrue(firma.getBooleanExtra("is_boleta", false));
        assertFalse(firma.getBooleanExtra("documento_firmado", true));
    }
}
