/*
 * Runs SyncWorker through WorkManager and checks one full sync against the server. It fetches the
 * user's reports, replaces the locally stored documents, posts one notification about new items to
 * sign, and uploads receipts still pending on the phone. A second run must add no duplicate
 * reports and no new notification. The worker reads the user id and token from preferences, so the
 * test logs in against the server first and stores both.
 */
package pe.cyvorio.rindeboleta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import pe.cyvorio.rindeboleta.api.SyncWorker;
import pe.cyvorio.rindeboleta.db.Boleta;
import pe.cyvorio.rindeboleta.db.Documento;
import pe.cyvorio.rindeboleta.db.Expediente;

public class SyncWorkerTest extends AppTest {

    /**
     * Enqueues a one-time run and polls until it reaches SUCCEEDED. A failed state lookup counts
     * as not finished yet, so polling continues.
     */
    private void sincronizar() throws Exception {
        OneTimeWorkRequest trabajo = new OneTimeWorkRequest.Builder(SyncWorker.class).build();
        WorkManager.getInstance(app).enqueue(trabajo);
        esperar(() -> {
            try {
                return WorkManager.getInstance(app).getWorkInfoById(trabajo.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void unaCorridaTraeRendicionesReemplazaDocumentosAvisaYSubeComprobantes() throws Exception {
        String login = llamar("login.php", "{\"username\":\"jperez\",\"password\":\"clave123\"}");
        // The token is pulled from the login JSON with a regex, since the worker needs a valid one
        // for its calls.
        app.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(Config.KEY_USER_ID, 1)
                .putString(Config.KEY_TOKEN, login.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1"))
                .commit();
        // Receipt not yet uploaded; after the run it must be gone from the pending list and known
        // to the server.
        Boleta pendiente = new Boleta();
        pendiente.expedienteId = 1;
        pendiente.userId = 1;
        pendiente.ruc = "10456789123";
        pendiente.serie = "F010";
        pendiente.numero = "00000042";
        pendiente.monto = "120.00";
        // Documents stored before the run, including "999", which the server no longer returns.
        List<Documento> previos = Arrays.asList(
                new Documento("102", "Boleta de Pago - Octubre", "Boleta de Pago", "30/10/2026", "firmado"),
                new Documento("201", "Contrato de Trabajo", "Contrato", "20/02/2026", "firmado"),
                new Documento("999", "Documento retirado", "Contrato", "01/01/2026", "pendiente"));
        enSegundoPlano(() -> {
            db().boletaDao().insert(pendiente);
            db().documentoDao().insertAll(previos);
            return null;
        });

        sincronizar();

        List<Expediente> expedientes = enSegundoPlano(() -> db().expedienteDao().getAll());
        assertEquals(2, expedientes.size());
        // Both report ids are compared as a set because the row order is not relied on.
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), new HashSet<>(Arrays.asList(expedientes.get(0).serverId, expedientes.get(1).serverId)));
        List<Documento> documentos = enSegundoPlano(() -> db().documentoDao().getAll());
        // Six documents remain and "999" is not among them, so the old rows were replaced rather
        // than merged.
        assertEquals(6, documentos.size());
        assertTrue(documentos.stream().noneMatch(d -> "999".equals(d.serverId)));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> avisos = shadowOf(nm).getAllNotifications();
        assertEquals(1, avisos.size());
        // A single notification announces the three new items to sign.
        assertEquals("Tiene 3 nuevos pendientes por firmar", avisos.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(enSegundoPlano(() -> db().boletaDao().getPendientes()).isEmpty());
        assertTrue(llamar("get_expediente_items.php", "{\"expedienteId\":1}").contains("\"numero\":\"00000042\""));

        // A second run adds no report twice and announces nothing already known.
        sincronizar();
        // Still two reports and one notification after the second run, so known reports are not
        // inserted twice or announced again.
        assertEquals(2, (int) enSegundoPlano(() -> db().expedienteDao().getAll().size()));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
