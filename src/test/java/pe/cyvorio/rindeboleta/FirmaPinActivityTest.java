/*
 * Checks the signing screen for a payslip: signing with the holder's six-digit PIN, rejecting with
 * a required reason, and viewing or downloading the PDF of one that is already signed. Every test
 * opens payslip 111 for user 2 through abrirBoleta and reads the outcome back from the server's
 * pending list with estadoEnServidor, so the checks do not depend only on what the screen shows.
 */
package pe.cyvorio.rindeboleta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;

public class FirmaPinActivityTest extends AppTest {

    /**
     * The documento_firmado flag decides which controls the screen shows: the PIN field and reject
     * button only for unsigned payslips.
     */
    private FirmaPinActivity abrirBoleta(boolean firmada) {
        sesion(2, "María Elena Rojas Quispe");
        return abrir(FirmaPinActivity.class, new Intent()
                .putExtra("documento_id", 111)
                .putExtra("documento_titulo", "Boleta de Pago - Noviembre")
                .putExtra("documento_firmado", firmada)
                .putExtra("is_boleta", true));
    }

    private String estadoEnServidor() throws Exception {
        String lista = llamar("boletas_pendientes.php?userId=2", null);
        // The greedy prefix skips to the entry whose serverId is "111", and the lazy part stops at
        // that entry's first "estado". The whole match is replaced by the captured value, for
        // example "pendiente".
        return lista.replaceAll(".*\"serverId\":\"111\".*?\"estado\":\"([^\"]+)\".*", "$1");
    }

    /**
     * Types the PIN and presses confirm. Results are checked by the callers, some at once and some
     * after waiting.
     */
    private void firmarCon(FirmaPinActivity a, String pin) {
        ((EditText) a.findViewById(R.id.et_pin)).setText(pin);
        a.findViewById(R.id.btn_confirmar_firma).performClick();
    }

    @Test
    public void firmaLaBoletaConElPinDelTitular() throws Exception {
        FirmaPinActivity a = abrirBoleta(false);
        firmarCon(a, "246810");
        // A correct PIN closes the screen.
        esperar(a::isFinishing);
        assertEquals("✓ Boleta firmada correctamente", toast());
        assertEquals("firmado", estadoEnServidor());
    }

    @Test
    public void unPinCortoOAjenoNoFirma() throws Exception {
        FirmaPinActivity a = abrirBoleta(false);
        // Four digits fail the local check, so the message appears at once without a server call.
        firmarCon(a, "2468");
        assertEquals("El PIN debe tener exactamente 6 dígitos numéricos", toast());
        // A six-digit PIN that is not the holder's reaches the server. The screen stays open with
        // the confirm button enabled again for another try, and the payslip stays pending.
        firmarCon(a, "135790");
        esperarToast("Error: PIN incorrecto o problema en servidor");
        assertFalse(a.isFinishing());
        assertTrue(a.findViewById(R.id.btn_confirmar_firma).isEnabled());
        assertEquals("pendiente", estadoEnServidor());
    }

    @Test
    public void rechazarExigeUnMotivoYMarcaLaBoletaRechazada() throws Exception {
        FirmaPinActivity a = abrirBoleta(false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_rechazar_documento).getVisibility());
        a.findViewById(R.id.btn_rechazar_documento).performClick();
        // Confirming the dialog without a reason keeps the payslip pending.
        pulsarEnDialogo(DialogInterface.BUTTON_POSITIVE);
        assertEquals("El motivo de rechazo es obligatorio", toast());
        assertEquals("pendiente", estadoEnServidor());

        a.findViewById(R.id.btn_rechazar_documento).performClick();
        campoDelDialogo().setText("Faltan las horas extra");
        pulsarEnDialogo(DialogInterface.BUTTON_POSITIVE);
        esperar(a::isFinishing);
        assertEquals("rechazada", estadoEnServidor());
    }

    @Test
    public void verAbreElPdfDesdeLaCacheYDescargarLoEncola() throws Exception {
        // A signed payslip hides both the PIN field and the reject button.
        FirmaPinActivity a = abrirBoleta(true);
        assertEquals(View.GONE, a.findViewById(R.id.et_pin).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_rechazar_documento).getVisibility());

        a.findViewById(R.id.btn_ver_documento).performClick();
        Intent ver = siguiente(a);
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("application/pdf", ver.getType());
        assertEquals("pe.cyvorio.rindeboleta.fileprovider", ver.getData().getAuthority());
        // Viewing saves the PDF in the cache dir under the payslip id. The "%PDF" header shows the
        // stored bytes are a PDF file.
        File pdf = new File(a.getCacheDir(), "boleta_111.pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));

        a.findViewById(R.id.btn_descargar_documento).performClick();
        ShadowDownloadManager descargas = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, descargas.getRequestCount());
        // The request id that DownloadManager assigned is not known, so ids from 0 upward are
        // probed until a stored request turns up.
        long id = 0;
        while (descargas.getRequest(id) == null && id < 1000) id++;
        assertEquals(Config.BASE_URL + "api/ver_boleta.php?documentoId=111&userId=2&action=download",
                shadowOf(descargas.getRequest(id)).getUri().toString());
    }

    @Test
    public void unPdfQueNoSePuedeGuardarDejaVolverAIntentar() throws Exception {
        FirmaPinActivity a = abrirBoleta(true);
        File pdf = new File(a.getCacheDir(), "boleta_111.pdf");
        // A directory at the PDF's path makes saving the file fail.
        assertTrue(pdf.mkdirs());
        a.findViewById(R.id.btn_ver_documento).performClick();
        // After the failure, the view and download buttons are enabled again, the progress bar is
        // hidden and no viewer is started, so the user can retry.
        esperar(() -> a.findViewById(R.id.btn_ver_documento).isEnabled());
        assertTrue(toast().startsWith("Error al descargar PDF"));
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
        assertTrue(a.findViewById(R.id.btn_descargar_documento).isEnabled());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
