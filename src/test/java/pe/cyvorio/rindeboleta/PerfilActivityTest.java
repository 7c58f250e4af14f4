/*
 * Checks the profile screen: it shows the user's data loaded for the session, opens PIN creation,
 * logs out clearing the task, and changes the password. The password is checked locally for empty
 * and mismatched fields and by the server for a wrong current password, and the final login proves
 * the new password works.
 */
package pe.cyvorio.rindeboleta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

public class PerfilActivityTest extends AppTest {

    /**
     * Returns only after the name is filled in, that is once the profile data has arrived.
     */
    private PerfilActivity abrirPerfil() {
        sesion(1, "Juan Carlos Pérez Ríos");
        PerfilActivity p = abrir(PerfilActivity.class, null);
        esperar(() -> !texto(p.getWindow().getDecorView(), R.id.tv_profile_name).isEmpty());
        return p;
    }

    /**
     * Fills current, new and confirmation passwords, then presses the change button.
     */
    private void cambiar(PerfilActivity p, String actual, String nueva, String confirmar) {
        ((EditText) p.findViewById(R.id.et_actual_pass)).setText(actual);
        ((EditText) p.findViewById(R.id.et_nueva_pass)).setText(nueva);
        ((EditText) p.findViewById(R.id.et_confirmar_pass)).setText(confirmar);
        p.findViewById(R.id.btn_cambiar_pass).performClick();
    }

    @Test
    public void muestraLosDatosDelUsuarioYSusAccesos() {
        PerfilActivity p = abrirPerfil();
        assertEquals("Juan Carlos Pérez Ríos", texto(p.getWindow().getDecorView(), R.id.tv_profile_name));
        assertEquals("45678912", texto(p.getWindow().getDecorView(), R.id.tv_profile_dni));
        assertEquals("Minera Andina S.A.C.", texto(p.getWindow().getDecorView(), R.id.tv_profile_company));
        assertEquals("Operaciones Mina", texto(p.getWindow().getDecorView(), R.id.tv_profile_area));

        p.findViewById(R.id.btn_cambiar_pin).performClick();
        assertEquals(CrearPinActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        p.findViewById(R.id.btn_logout).performClick();
        Intent login = shadowOf(p).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes the login screen replace the whole back stack after
        // logout.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(0, app.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).getInt(Config.KEY_USER_ID, 0));
    }

    @Test
    public void cambiaLaContrasenaSoloConLaActualCorrecta() {
        PerfilActivity p = abrirPerfil();
        // The first two cases fail locally, so their toasts appear at once. The wrong current
        // password needs the server's answer, hence esperarToast.
        cambiar(p, "clave123", "", "");
        assertEquals("Complete los tres campos de contraseña", toast());
        cambiar(p, "clave123", "nueva2026", "nueva2027");
        assertEquals("La nueva contraseña y su confirmación no coinciden", toast());
        cambiar(p, "otra", "nueva2026", "nueva2026");
        esperarToast("La contraseña actual es incorrecta");
        cambiar(p, "clave123", "nueva2026", "nueva2026");
        esperarToast("Contraseña actualizada correctamente");

        // Clearing preferences drops the session so the login screen shows its form instead of
        // skipping it.
        app.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        LoginActivity login = abrir(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.et_username)).setText("jperez");
        ((EditText) login.findViewById(R.id.et_password)).setText("nueva2026");
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishing means the server accepted the new password.
        esperar(login::isFinishing);
    }
}
