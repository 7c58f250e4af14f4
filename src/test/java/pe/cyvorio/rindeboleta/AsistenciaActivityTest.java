/*
 * Exercises the attendance screen under Robolectric. Each test picks the logged-in user, plants a
 * GPS fix at or away from the site, opens the activity and waits for the shift to load. It then
 * reads the site, shift, range and window labels and clicks the entry or exit button to check the
 * confirmation, refusal or status dialog. The test clock is moved between openings so the same
 * shift is seen before, inside and after its windows.
 */
package pe.cyvorio.rindeboleta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;

public class AsistenciaActivityTest extends AppTest {

    /**
     * Coordinates the screen is expected to treat as the site; a fix placed exactly here is
     * reported as "Distancia: 0 m".
     */
    private static final double SEDE_LAT = -12.046374, SEDE_LON = -77.042793;

    /**
     * Both location permissions are granted before every test so the screen can read the planted
     * fixes instead of stopping at a permission request.
     */
    @Before
    public void permitirUbicacion() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private Location gps(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // An 8 m accuracy and a current timestamp make the fix look precise and recent.
        l.setAccuracy(8f);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * Opens the screen with the GPS at the given point and waits for the site and shift.
     */
    private AsistenciaActivity abrirEn(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fix is set as the last known GPS location before the activity is created, so it is
        // already available when the screen first looks for a position.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps(lat, lon));
        AsistenciaActivity a = abrir(AsistenciaActivity.class, null);
        // The shift label starts empty and fills in once the site and shift data arrive, so
        // waiting for text keeps later assertions from reading blank views.
        esperar(() -> !texto(a.getWindow().getDecorView(), R.id.tv_turno_nombre).isEmpty());
        return a;
    }

    private String ver(AsistenciaActivity a, int id) {
        return texto(a.getWindow().getDecorView(), id);
    }

    @Test
    public void marcaLaEntradaEnSedeYRechazaUnaSegunda() {
        sesion(1, "Juan Carlos Pérez Ríos");
        AsistenciaActivity a = abrirEn(SEDE_LAT, SEDE_LON);
        assertEquals("Sede Central - Lima", ver(a, R.id.tv_sede_nombre));
        assertEquals("Turno Diurno (08:00 - 17:00)", ver(a, R.id.tv_turno_nombre));
        assertEquals("07:30 a 09:00", ver(a, R.id.tv_turno_ventana_entrada));
        assertEquals("HABILITADO", ver(a, R.id.tv_badge_estado_entrada));
        assertEquals("✓ EN SEDE AUTORIZADA (CONFORME)", ver(a, R.id.tv_rango_status));
        assertEquals("Distancia: 0 m", ver(a, R.id.tv_distancia_sede));

        // Marking at the site gives the official time 08:10 and the "En Sede" condition; accepting
        // the dialog closes the screen.
        a.findViewById(R.id.btn_marcar_entrada).performClick();
        esperar(() -> textoDialogo().contains("¡Entrada Registrada con Éxito!"));
        assertTrue(textoDialogo().contains("Hora oficial: 08:10"));
        assertTrue(textoDialogo().contains("Condición: En Sede (Conforme)"));
        pulsarEnDialogo(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        // A fresh screen in the same test sees the stored entry, so the badge shows the recorded
        // time and a second click only shows the already-registered dialog.
        AsistenciaActivity otra = abrirEn(SEDE_LAT, SEDE_LON);
        assertEquals("REGISTRADO 08:10", ver(otra, R.id.tv_badge_estado_entrada));
        otra.findViewById(R.id.btn_marcar_entrada).performClick();
        assertEquals("Entrada Ya Registrada\nYa registraste tu ingreso el día de hoy a las 08:10.", textoDialogo());
    }

    @Test
    public void fueraDelRadioLaMarcaQuedaObservadaYFueraDeVentanaSeRechaza() {
        sesion(1, "Juan Carlos Pérez Ríos");
        AsistenciaActivity a = abrirEn(SEDE_LAT, SEDE_LON);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Moving the fix to latitude -12.0564, about 0.010 degrees (roughly 1.1 km) south of the
        // site, is delivered as a live update, and the open screen switches to its out-of-range
        // labels without being reopened.
        shadowOf(lm).simulateLocation(gps(-12.0564, SEDE_LON));
        esperar(() -> ver(a, R.id.tv_rango_status).equals("⚠ FUERA DE RANGO (MARCA OBSERVADA)"));
        assertEquals("Fuera del Rango de la Sede", ver(a, R.id.tv_radar_title));
        a.findViewById(R.id.btn_marcar_entrada).performClick();
        esperar(() -> textoDialogo().contains("Condición: Fuera de Rango (Observada)"));
        assertTrue(textoDialogo().contains("Quedó observada por estar fuera del radio de la sede."));

        // The window closes between loading the shift and marking: the server refuses.
        reloj(AHORA.withHour(17).withMinute(30));
        // At 17:30 the exit window is open, so the badge reads HABILITADO; the clock then jumps to
        // 19:05, past the 19:00 close shown in the refusal, before the click, and the badge only
        // turns EXPIRADO after that reply.
        AsistenciaActivity tarde = abrirEn(SEDE_LAT, SEDE_LON);
        assertEquals("HABILITADO", ver(tarde, R.id.tv_badge_estado_salida));
        reloj(AHORA.withHour(19).withMinute(5));
        tarde.findViewById(R.id.btn_marcar_salida).performClick();
        esperar(() -> textoDialogo().startsWith("Marcación No Permitida"));
        assertTrue(textoDialogo().contains("El horario de salida finalizó a las 19:00."));
        esperar(() -> ver(tarde, R.id.tv_badge_estado_salida).equals("EXPIRADO"));

        // Before the exit window the screen itself refuses.
        reloj(AHORA.withHour(12));
        // At 12:00 the exit window, which opens at 17:00, has not started: the badge reads EN
        // ESPERA and the refusal dialog is there at once, with no wait.
        AsistenciaActivity mediodia = abrirEn(SEDE_LAT, SEDE_LON);
        assertEquals("EN ESPERA", ver(mediodia, R.id.tv_badge_estado_salida));
        mediodia.findViewById(R.id.btn_marcar_salida).performClick();
        assertEquals("Horario de Salida No Autorizado\nLa marcación de salida se habilita a las 17:00.", textoDialogo());
    }

    @Test
    public void enVacacionesNoSeMarca() {
        // User 2's day is a scheduled vacation, so both the shift label and the entry badge say so
        // and the entry button only opens the non-working-day dialog.
        sesion(2, "María Elena Rojas Quispe");
        AsistenciaActivity a = abrirEn(SEDE_LAT, SEDE_LON);
        assertEquals("Vacaciones Programadas", ver(a, R.id.tv_turno_nombre));
        assertEquals("VACACIONES", ver(a, R.id.tv_badge_estado_entrada));
        View entrada = a.findViewById(R.id.btn_marcar_entrada);
        entrada.performClick();
        assertTrue(textoDialogo().startsWith("Día No Laborable"));
    }
}
