/*
 * Checks the report list: each row shows title, code, state and total; the add button creates a
 * report only when a title is typed; and tapping a row opens its detail screen with the extras
 * that the detail screen reads.
 */
package pe.cyvorio.rindeboleta;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;

public class ExpedientesActivityTest extends AppTest {

    @Test
    public void listaLasRendicionesYCreaUnaConTitulo() throws Exception {
        sesion(1, "Juan Carlos Pérez Ríos");
        ExpedientesActivity a = abrir(ExpedientesActivity.class, null);
        esperar(() -> filas(a, R.id.recyclerView) == 2);
        View primera = fila(a, R.id.recyclerView, 0);
        assertEquals("Viáticos Arequipa", texto(primera, R.id.tv_titulo));
        // The tv_fecha view holds the report's code, not a date.
        assertEquals("EXP-0001", texto(primera, R.id.tv_fecha));
        assertEquals("BORRADOR", texto(primera, R.id.tv_estado));
        assertEquals("S/ 75.50", texto(primera, R.id.tv_monto));

        a.findViewById(R.id.fab_add_expediente).performClick();
        // Confirming with an empty title must not create anything.
        pulsarEnDialogo(DialogInterface.BUTTON_POSITIVE);
        // Splitting on the "codigo" key gives one more piece than there are keys, so the
        // expression counts the user's reports on the server, which is still 2.
        assertEquals(2, llamar("expedientes.php", "{\"userId\":1}").split("\"codigo\"").length - 1);

        a.findViewById(R.id.fab_add_expediente).performClick();
        campoDelDialogo().setText("Viáticos Lima");
        pulsarEnDialogo(DialogInterface.BUTTON_POSITIVE);
        esperar(() -> filas(a, R.id.recyclerView) == 3);
        // The toast shows the code the server assigned, and the new report is added as the third
        // row.
        assertEquals("Rendición EXP-0004 creada", toast());
        assertEquals("Viáticos Lima", texto(fila(a, R.id.recyclerView, 2), R.id.tv_titulo));

        // The state travels in lower case, as the server stores it, while the rows show it in
        // upper case.
        fila(a, R.id.recyclerView, 0).performClick();
        Intent detalle = siguiente(a);
        assertEquals(ExpedienteDetailActivity.class.getName(), detalle.getComponent().getClassName());
        assertEquals(1, detalle.getIntExtra("expediente_id", 0));
        assertEquals("Viáticos Arequipa", detalle.getStringExtra("expediente_titulo"));
        assertEquals("borrador", detalle.getStringExtra("expediente_estado"));
    }
}
