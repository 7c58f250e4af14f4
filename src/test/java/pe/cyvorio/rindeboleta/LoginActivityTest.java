/*
 * Checks the login screen: correct credentials store the user's id, name, token and logged-in
 * flag, schedule the unique "sincronizacion" work and open the dashboard. Empty fields fail
 * locally, and wrong ones show the server's message without storing a session. A stored session
 * skips the form, and logging out from the dashboard clears it and brings the form back.
 */
package pe.cyvorio.rindeboleta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;

import java.util.List;

public class LoginActivityTest extends AppTest {

    /**
     * Opens a fresh login screen, fills both fields and presses the button; callers check the
     * outcome.
     */
    private LoginActivity ingresar(String usuario, String clave) {
        LoginActivity login = abrir(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.et_username)).setText(usuario);
        ((EditText) login.findViewById(R.id.et_password)).setText(clave);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void ingresoCorrectoGuardaLaSesionProgramaLaSincronizacionYAbreElInicio() throws Exception {
        LoginActivity login = ingresar("jperez", "clave123");

        Intent inicio = siguiente(login);
        assertEquals(DashboardActivity.class.getName(), inicio.getComponent().getClassName());
        assertTrue(login.isFinishing());
        SharedPreferences prefs = app.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt(Config.KEY_USER_ID, 0));
        assertEquals("Juan Carlos Pérez Ríos", prefs.getString(Config.KEY_USER_NAME, null));
        // Only the presence of a token is checked, not its value.
        assertFalse(prefs.getString(Config.KEY_TOKEN, "").isEmpty());
        assertTrue(prefs.getBoolean(Config.KEY_IS_LOGGED_IN, false));
        // Exactly one unfinished work item is queued under the unique name, so the sync is
        // scheduled rather than already done.
        List<WorkInfo> sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sincronizacion").get();
        assertEquals(1, sync.size());
        assertFalse(sync.get(0).getState().isFinished());
    }

    @Test
    public void elFormularioRechazaCamposVaciosYMuestraElMensajeDelServidor() {
        // An empty password is refused before any server call.
        LoginActivity login = ingresar("jperez", "");
        assertEquals("Ingrese su usuario y contraseña", toast());

        ingresar("jperez", "otra-clave");
        esperarToast("Usuario o contraseña incorrectos");
        assertFalse(login.isFinishing());
        // User id 0 means no session was stored.
        assertEquals(0, app.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).getInt(Config.KEY_USER_ID, 0));
    }

    @Test
    public void unaSesionGuardadaSaltaElFormularioYSalirVuelveAEl() {
        sesion(1, "Juan Carlos Pérez Ríos");
        LoginActivity login = abrir(LoginActivity.class, null);
        // With a stored session the login screen finishes at once and hands over to the dashboard.
        assertTrue(login.isFinishing());
        assertEquals(DashboardActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        DashboardActivity inicio = abrir(DashboardActivity.class, null);
        inicio.findViewById(R.id.btn_logout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(inicio).getNextStartedActivity().getComponent().getClassName());
        assertTrue(inicio.isFinishing());
        assertEquals(0, app.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).getInt(Config.KEY_USER_ID, 0));
        // After logout, a new login screen stays up and shows the form.
        assertTrue(abrir(LoginActivity.class, null).findViewById(R.id.btn_login).isShown());
    }
}
