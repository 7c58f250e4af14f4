package pe.cyvorio.rindeboleta.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pe.cyvorio.rindeboleta.R;

/**
 * STAND-IN for a device's launcher: starts the stand-in backend, opens the app's launcher activity
 * in Robolectric and prints the screen it shows (its activity and visible texts). With
 * -Dlogin=usuario:clave it also logs in and follows the app to the next screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void iniciar() throws Exception {
        Host.servidor();
        System.out.println("Backend: " + System.getProperty("rindeboleta.base_url"));
        Context context = RuntimeEnvironment.getApplication();
        Host.enLinea(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity pantalla = abrir(launch);

        String login = System.getProperty("login");
        if (login != null && pantalla.findViewById(R.id.btn_login) != null) {
            ((EditText) pantalla.findViewById(R.id.et_username)).setText(login.substring(0, login.indexOf(':')));
            ((EditText) pantalla.findViewById(R.id.et_password)).setText(login.substring(login.indexOf(':') + 1));
            pantalla.findViewById(R.id.btn_login).performClick();
            Host.esperar(() -> shadowOf(pantalla).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
            if (shadowOf(pantalla).peekNextStartedActivity() != null) {
                abrir(shadowOf(pantalla).getNextStartedActivity());
            }
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts the activity the intent names, following at once to the next one if it hands over
     * (as the login screen does with a stored session), lets its requests answer, and prints it.
     */
    @SuppressWarnings("unchecked")
    private static Activity abrir(Intent intent) throws Exception {
        Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity actividad = Robolectric.buildActivity(clase, intent).setup().get();
        Intent siguiente = shadowOf(actividad).getNextStartedActivity();
        if (siguiente != null && actividad.isFinishing()) return abrir(siguiente);
        long hasta = System.currentTimeMillis() + 1500;
        Host.esperar(() -> System.currentTimeMillis() > hasta);
        System.out.println("Pantalla: " + clase.getSimpleName());
        imprimir(actividad.getWindow().getDecorView());
        return actividad;
    }

    private static void imprimir(View v) {
        if (!v.isShown()) return;
        if (v instanceof EditText) {
            EditText campo = (EditText) v;
            System.out.println("  [" + (campo.getText().length() > 0 ? campo.getText() : campo.getHint()) + "]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimir(((ViewGroup) v).getChildAt(i));
        }
    }
}
