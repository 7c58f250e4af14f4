/*
 * Checks the Room DAOs on an in-memory database built fresh for each test. clearBoletas deletes
 * only payslip documents, while clearDocumentosGestion deletes every other kind, including those
 * with no type. Marking a receipt as synced drops it from the pending list but keeps it in getAll,
 * and receipts can be read per report.
 */
package pe.cyvorio.rindeboleta.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    private AppDatabase db;

    @Before
    public void abrir() {
        // allowMainThreadQueries lets the test call the DAOs directly on its own thread. The
        // in-memory database starts empty for every test.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class).allowMainThreadQueries().build();
    }

    @After
    public void cerrar() {
        // Closing after each test throws away the data, so no test sees another's rows.
        db.close();
    }

    /**
     * Builds a receipt with only its report and amount set; every other field keeps its default.
     */
    private Boleta boleta(int expedienteId, String monto) {
        Boleta b = new Boleta();
        b.expedienteId = expedienteId;
        b.monto = monto;
        return b;
    }

    @Test
    public void cadaModuloBorraSoloSusDocumentos() {
        // A document with a null type; the assertions below show it counts as a management
        // document, not a payslip.
        Documento sinTipo = new Documento("3", "Sin tipo", null, "01/12/2026", "pendiente");
        List<Documento> todos = Arrays.asList(
                new Documento("1", "Boleta", "Boleta de Pago", "01/12/2026", "pendiente"),
                new Documento("2", "Contrato", "Contrato", "01/12/2026", "firmado"),
                sinTipo);
        db.documentoDao().insertAll(todos);
        // Only the "Boleta de Pago" document goes; documents "2" and "3" stay in that order.
        db.documentoDao().clearBoletas();
        assertEquals(Arrays.asList("2", "3"), Arrays.asList(db.documentoDao().getAll().get(0).serverId, db.documentoDao().getAll().get(1).serverId));

        db.documentoDao().clearDocumentosGestion();
        assertTrue(db.documentoDao().getAll().isEmpty());
        db.documentoDao().insertAll(todos);
        // On the full set again, clearDocumentosGestion keeps only the payslip, so each clear
        // method touches just its own kind.
        db.documentoDao().clearDocumentosGestion();
        assertEquals(1, db.documentoDao().getAll().size());
        assertEquals("Boleta de Pago", db.documentoDao().getAll().get(0).tipo);
    }

    @Test
    public void losComprobantesPendientesSeMarcanSincronizadosYSeFiltranPorRendicion() {
        db.boletaDao().insert(boleta(1, "10.00"));
        db.boletaDao().insert(boleta(1, "20.00"));
        db.boletaDao().insert(boleta(2, "30.00"));
        // Newly inserted receipts count as pending.
        assertEquals(3, db.boletaDao().getPendientes().size());

        Boleta subida = db.boletaDao().getPendientes().get(0);
        subida.sincronizado = true;
        // After the update, pending drops from 3 to 2 while the total stays 3.
        db.boletaDao().update(subida);
        assertEquals(2, db.boletaDao().getPendientes().size());
        assertEquals(3, db.boletaDao().getAll().size());

        List<Boleta> primera = db.boletaDao().getAllByExpediente(1);
        // Within report 1, "20.00", inserted second, comes back before "10.00".
        assertEquals(Arrays.asList("20.00", "10.00"), Arrays.asList(primera.get(0).monto, primera.get(1).monto));
        assertEquals(1, db.boletaDao().getAllByExpediente(2).size());
    }
}
