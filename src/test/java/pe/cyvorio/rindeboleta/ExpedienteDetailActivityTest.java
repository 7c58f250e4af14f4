/*
 * Checks the screen for one report (expediente): it lists the server's receipts together with the
 * ones still stored on the phone, sums them into a total, opens a server receipt for editing,
 * deletes after confirmation and sends the report. Each test first opens a session through helpers
 * inherited from AppTest, then opens the screen through abrirExpediente, which waits until the
 * list holds the expected number of rows before any assertion runs.
 */
package pe.cyvorio.rindeboleta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;

import pe.cyvorio.rindeboleta.db.Boleta;

public class ExpedienteDetailActivityTest extends AppTest {

    /**
     * Opens the detail screen with the id, title and lower-case state that the list screen passes
     * as extras. It returns only once the receipts list shows filasEsperadas rows, because rows
     * from the server and from the local database arrive after the screen opens.
     */
    private ExpedienteDetailActivity abrirExpediente(int id, int filasEsperadas) {
        ExpedienteDetailActivity a = abrir(ExpedienteDetailActivity.class, new Intent()
                .putExtra("expediente_id", id)
                .putExtra("expediente_titulo", "Viáticos Arequipa")
                .putExtra("expediente_estado", "borrador"));
        esperar(() -> filas(a, R.id.recyclerViewBoletas) == filasEsperadas);
        return a;
    }

    private String total(ExpedienteDetailActivity a) {
        return texto(a.getWindow().getDecorView(), R.id.tv_total_monto);
    }

    @Test
    public void muestraLosComprobantesDelServidorYLosPendientesDelTelefonoConSuTotal() throws Exception {
        sesion(1, "Juan Carlos Pérez Ríos");
        // Receipt saved only on the phone for report 1, so the screen must add it to the server's
        // receipts.
        Boleta local = new Boleta();
        local.expedienteId = 1;
        local.ruc = "20487654321";
        local.numero = "00000999";
        local.monto = "10.00";
        // Belongs to report 2, so its 99.00 must appear neither as a row nor in the total of
        // report 1.
        Boleta otroExpediente = new Boleta();
        otroExpediente.expedienteId = 2;
        otroExpediente.monto = "99.00";
        enSegundoPlano(() -> {
            db().boletaDao().insert(local);
            db().boletaDao().insert(otroExpediente);
            return null;
        });

        // Three rows are the two receipts the server holds for report 1 plus the local one; the
        // second test, which inserts nothing, sees only two.
        ExpedienteDetailActivity a = abrirExpediente(1, 3);
        // The server's receipts for report 1 add up to 75.50, as the list screen shows, and 75.50
        // + 10.00 = 85.50. The 99.00 of report 2 stays out of the sum.
        esperar(() -> total(a).equals("S/ 85.50"));
        assertEquals("Viáticos Arequipa", texto(a.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("BORRADOR", texto(a.getWindow().getDecorView(), R.id.tv_estado));
        // Row 0 comes from the server. The local receipt is row 2, after the server rows.
        assertEquals("RUC: 20601234567", texto(fila(a, R.id.recyclerViewBoletas, 0), R.id.tv_ruc));
        assertEquals("S/ 10.00", texto(fila(a, R.id.recyclerViewBoletas, 2), R.id.tv_monto));

        // A receipt still on the phone can't be edited or deleted on the server yet.
        fila(a, R.id.recyclerViewBoletas, 2).performLongClick();
        assertEquals("Comprobante pendiente de sincronización", toast());

        // Tapping a server row opens ConfirmBoletaActivity, with the receipt passed as JSON text
        // in the "boleta" extra.
        fila(a, R.id.recyclerViewBoletas, 0).performClick();
        Intent editar = siguiente(a);
        assertEquals(ConfirmBoletaActivity.class.getName(), editar.getComponent().getClassName());
        assertTrue(editar.getStringExtra("boleta").contains("\"serie\":\"F001\""));
    }

    @Test
    public void eliminaUnComprobanteTrasConfirmarYEnviaLaRendicion() throws Exception {
        sesion(1, "Juan Carlos Pérez Ríos");
        // Without local receipts, only the two server rows appear.
        ExpedienteDetailActivity a = abrirExpediente(1, 2);
        fila(a, R.id.recyclerViewBoletas, 0).performLongClick();
        assertTrue(textoDialogo().startsWith("Eliminar Comprobante"));
        // The positive button confirms the deletion that the long press asked about.
        pulsarEnDialogo(DialogInterface.BUTTON_POSITIVE);
        esperar(() -> filas(a, R.id.recyclerViewBoletas) == 1);
        // The total falls from 75.50 to 30.00, so the deleted row 0 was worth 45.50.
        esperar(() -> total(a).equals("S/ 30.00"));

        a.findViewById(R.id.btn_send_report).performClick();
        // Sending also asks for confirmation before it reaches the server.
        pulsarEnDialogo(DialogInterface.BUTTON_POSITIVE);
        esperar(() -> texto(a.getWindow().getDecorView(), R.id.tv_estado).equals("ENVIADO"));
        // The new state is read back on the list screen, so it has to come from the server and not
        // only from this screen.
        ExpedientesActivity lista = abrir(ExpedientesActivity.class, null);
        esperar(() -> filas(lista, R.id.recyclerView) == 2);
        assertEquals("ENVIADO", texto(fila(lista, R.id.recyclerView, 0), R.id.tv_estado));

        // A report with no receipts is not sent.
        sesion(2, "María Elena Rojas Quispe");
        // Report 3 belongs to user 2 and has no receipts, so the list stays at zero rows.
        ExpedienteDetailActivity vacio = abrirExpediente(3, 0);
        vacio.findViewById(R.id.btn_send_report).performClick();
        pulsarEnDialogo(DialogInterface.BUTTON_POSITIVE);
        // The server answers 400 and the screen keeps the draft state instead of showing ENVIADO.
        esperarToast("No se pudo enviar la rendición (400)");
        assertEquals("BORRADOR", texto(vacio.getWindow().getDecorView(), R.id.tv_estado));
    }
}
