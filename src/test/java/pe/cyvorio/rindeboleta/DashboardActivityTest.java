/*
 * Tests the home screen. It checks the time-of-day greeting, the name and initials taken from the
 * session name, and the status lines loaded from the stub server. Those lines change when a
 * payslip is rejected or the clock passes the medical pass expiry. A final test clicks every
 * shortcut, bottom-bar item and menu item in turn and checks which activity each starts, with its
 * filtro_tipo extra.
 */
package pe.cyvorio.rindeboleta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

import java.util.Calendar;

public class DashboardActivityTest extends AppTest {

    /**
     * Waits until the view shows the expected text and returns that text, so each call reads as a
     * check of one status line.
     */
    private String estado(DashboardActivity inicio, int id, String esperado) {
        esperar(() -> esperado.equals(((TextView) inicio.findViewById(id)).getText().toString()));
        return esperado;
    }

    @Test
    public void saludaPorLaHoraConNombreEInicialesYMuestraLosPendientesDelServidor() {
        sesion(1, "Juan Carlos Pérez Ríos");
        DashboardActivity inicio = abrir(DashboardActivity.class, null);

        // Uses the same bands the screen is expected to use: hours 5-11 give días, 12-18 give
        // tardes, and every other hour gives noches. For example, 18 is tardes and 19 is noches.
        int hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String saludo = hora >= 5 && hora < 12 ? "¡Buenos días!" : hora < 19 && hora >= 12 ? "¡Buenas tardes!" : "¡Buenas noches!";
        assertTrue(texto(inicio.getWindow().getDecorView(), R.id.tv_welcome_greeting).startsWith(saludo));
        // From "Juan Carlos Pérez Ríos" only the first two words are shown, with initials JC;
        // later a session name of just "Juan" gives the single initial J.
        assertEquals("Juan Carlos", texto(inicio.getWindow().getDecorView(), R.id.tv_welcome_name));
        assertEquals("JC", texto(inicio.getWindow().getDecorView(), R.id.tv_avatar_initials));
        estado(inicio, R.id.tv_status_boletas, "1 por firmar");
        estado(inicio, R.id.tv_status_documentos, "2 pendientes");
        estado(inicio, R.id.tv_status_rendiciones, "2 expedientes");
        estado(inicio, R.id.tv_status_acreditacion, "Habilitado ✓");
    }

    @Test
    public void lasInsigniasCambianConLoPendienteYElPaseMedico() throws Exception {
        // María: an observed pass (20 days left) and, once her payslip is rejected, nothing to sign.
        llamar("rechazar_boleta.php", "{\"documentoId\":111,\"userId\":2,\"motivo\":\"Monto incorrecto\"}");
        sesion(2, "María");
        DashboardActivity inicio = abrir(DashboardActivity.class, null);
        estado(inicio, R.id.tv_status_boletas, "Al día ✓");
        estado(inicio, R.id.tv_status_documentos, "1 pendientes");
        estado(inicio, R.id.tv_status_acreditacion, "Observado (20 d)");

        // Juan's current pass expires 165 days after the seed's today.
        reloj(AHORA.plusDays(200));
        sesion(1, "Juan");
        DashboardActivity despues = abrir(DashboardActivity.class, null);
        estado(despues, R.id.tv_status_acreditacion, "EMO Vencido");
        assertEquals("J", texto(despues.getWindow().getDecorView(), R.id.tv_avatar_initials));
    }

    /**
     * Runs the action, then takes the next started intent. Each call consumes one intent, so every
     * action in the loops below is checked against its own target.
     */
    private void abre(DashboardActivity inicio, Runnable accion, Class<?> pantalla, String filtro) {
        accion.run();
        Intent intent = shadowOf(inicio).getNextStartedActivity();
        assertEquals(pantalla.getName(), intent.getComponent().getClassName());
        assertEquals(filtro, intent.getStringExtra("filtro_tipo"));
    }

    @Test
    public void cadaAccesoBarraYMenuAbreSuPantalla() {
        sesion(1, "Juan Carlos Pérez Ríos");
        DashboardActivity inicio = abrir(DashboardActivity.class, null);
        Object[][] accesos = {
                {R.id.btn_action_asistencia, AsistenciaActivity.class, null},
                {R.id.btn_action_boletas, DocumentosActivity.class, "Boleta de Pago"},
                {R.id.btn_action_rendiciones, ExpedientesActivity.class, null},
                {R.id.btn_action_documentos, DocumentosActivity.class, "gestion"},
                {R.id.btn_action_perfil, PerfilActivity.class, null},
                {R.id.btn_action_acreditacion, AcreditacionActivity.class, null}};
        for (Object[] a : accesos) {
            abre(inicio, () -> inicio.findViewById((int) a[0]).performClick(), (Class<?>) a[1], (String) a[2]);
        }
        BottomNavigationView barra = inicio.findViewById(R.id.bottom_navigation);
        Object[][] barraItems = {
                {R.id.nav_asistencia, AsistenciaActivity.class, null},
                {R.id.nav_boletas, DocumentosActivity.class, "Boleta de Pago"},
                {R.id.nav_gastos, ExpedientesActivity.class, null},
                {R.id.nav_perfil, PerfilActivity.class, null}};
        for (Object[] a : barraItems) {
            abre(inicio, () -> barra.setSelectedItemId((int) a[0]), (Class<?>) a[1], (String) a[2]);
            // Choosing a bar item starts its screen, but the selection stays on home.
            assertEquals(R.id.nav_home, barra.getSelectedItemId());
        }
        Object[][] menu = {
                {R.id.action_boletas, DocumentosActivity.class, "Boleta de Pago"},
                {R.id.action_documentos, DocumentosActivity.class, "gestion"},
                {R.id.action_expedientes, ExpedientesActivity.class, null},
                {R.id.action_perfil, PerfilActivity.class, null},
                {R.id.action_logout, LoginActivity.class, null}};
        // The last menu entry, logout, is expected to start the login screen.
        for (Object[] a : menu) {
            abre(inicio, () -> shadowOf(inicio).clickMenuItem((int) a[0]), (Class<?>) a[1], (String) a[2]);
        }
    }
}
