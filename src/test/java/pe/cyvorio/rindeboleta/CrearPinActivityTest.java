/*
 * Tests setting and changing the signing PIN. A user without a PIN sees no current-PIN field,
 * registers one, and that PIN then signs the pending payslip. A user who already has a PIN must
 * enter it, and a mismatched, short or wrong entry is refused before a correct change closes the
 * screen.
 */
package pe.cyvorio.rindeboleta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

public class CrearPinActivityTest extends AppTest {

    /**
     * Always fills all three fields, even the hidden current-PIN one, which tests for a user
     * without a PIN leave as an empty string.
     */
    private void escribir(CrearPinActivity a, String actual, String nuevo, String confirmar) {
        ((EditText) a.findViewById(R.id.et_actual_pin)).setText(actual);
        ((EditText) a.findViewById(R.id.et_nuevo_pin)).setText(nuevo);
        ((EditText) a.findViewById(R.id.et_confirmar_pin)).setText(confirmar);
        a.findViewById(R.id.btn_registrar_pin).performClick();
    }

    @Test
    public void elPinCreadoEsElQueFirma() {
        sesion(1, "Juan Carlos Pérez Ríos");
        CrearPinActivity crear = abrir(CrearPinActivity.class, null);
        assertEquals(View.GONE, crear.findViewById(R.id.et_actual_pin).getVisibility());
        escribir(crear, "", "135790", "135790");
        esperar(crear::isFinishing);
        assertEquals("✓ PIN de firma registrado", toast());

        // The pending payslip now goes to signing, where this PIN signs it.
        DocumentosActivity boletas = abrir(DocumentosActivity.class, new Intent().putExtra("filtro_tipo", "Boleta de Pago"));
        // Of the three payslips, the pending stat card leaves only the unsigned one at row 0, and
        // clicking it now leads to signing rather than PIN creation.
        esperar(() -> filas(boletas, R.id.recyclerView) == 3);
        boletas.findViewById(R.id.card_stat_pendientes).performClick();
        fila(boletas, R.id.recyclerView, 0).performClick();
        Intent firma = siguiente(boletas);
        assertEquals(FirmaPinActivity.class.getName(), firma.getComponent().getClassName());
        FirmaPinActivity firmar = abrir(FirmaPinActivity.class, firma);
        ((EditText) firmar.findViewById(R.id.et_pin)).setText("135790");
        firmar.findViewById(R.id.btn_confirmar_firma).performClick();
        esperar(firmar::isFinishing);
        assertEquals("✓ Boleta firmada correctamente", toast());
    }

    @Test
    public void cambiarElPinPideElActualCorrecto() {
        sesion(2, "María Elena Rojas Quispe");
        CrearPinActivity a = abrir(CrearPinActivity.class, null);
        // User 2 already has a PIN, so the current-PIN field becomes visible once that is known
        // and the button changes to "Cambiar PIN".
        esperar(() -> a.findViewById(R.id.et_actual_pin).getVisibility() == View.VISIBLE);
        assertEquals("Cambiar PIN", ((Button) a.findViewById(R.id.btn_registrar_pin)).getText().toString());

        // The mismatch and the 5-digit PIN are rejected with an immediate toast. The wrong current
        // PIN needs esperarToast, so that check completes asynchronously, and the screen must stay
        // open after it.
        escribir(a, "246810", "112233", "332211");
        assertEquals("Los PIN ingresados no coinciden", toast());
        escribir(a, "24681", "112233", "112233");
        assertEquals("El PIN debe tener exactamente 6 dígitos numéricos", toast());
        escribir(a, "000000", "112233", "112233");
        esperarToast("PIN actual incorrecto");
        assertFalse(a.isFinishing());

        escribir(a, "246810", "112233", "112233");
        esperar(a::isFinishing);
        assertEquals("✓ PIN actualizado", toast());
    }
}
