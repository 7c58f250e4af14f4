/*
 * Robolectric tests of the accreditation screen against the seeded server from AppTest. The first
 * test logs in as user 1 and checks the current pass, the history rows bound by PaseMedicoAdapter,
 * and the courses tab with its search. The second checks a restricted pass for user 2, then an
 * expired pass for user 1 after moving the server clock. Both tests wait until the current-pass
 * card is visible before reading the screen.
 */
package pe.cyvorio.rindeboleta;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

public class AcreditacionActivityTest extends AppTest {

    /**
     * Blocks until the pass card shows, so later assertions read loaded data rather than the empty
     * layout.
     */
    private AcreditacionActivity abrirAcreditacion() {
        AcreditacionActivity a = abrir(AcreditacionActivity.class, null);
        esperar(() -> a.findViewById(R.id.card_pase_medico_actual).getVisibility() == View.VISIBLE);
        return a;
    }

    /**
     * Text colour of a view inside a bound row; the tests check result styling through this
     * colour.
     */
    private int color(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void muestraElPaseVigenteSuHistorialYLosCursosConBusqueda() {
        sesion(1, "Juan Carlos Pérez Ríos");
        AcreditacionActivity a = abrirAcreditacion();
        View raiz = a.getWindow().getDecorView();
        assertEquals("APTO", texto(raiz, R.id.tv_emo_aptitud_badge));
        // From the clock set at AHORA to the expiry date asserted on the next line is 165 days.
        assertEquals("165 días", texto(raiz, R.id.tv_emo_dias_restantes));
        assertEquals("30 de mayo de 2027", texto(raiz, R.id.tv_emo_fecha_venc));
        assertEquals("NO HABILITADO", texto(raiz, R.id.tv_hero_acred_badge));
        assertEquals("🎓 Cursos: 2 Vigentes • 1 Por Vencer", texto(raiz, R.id.tv_chip_cursos));

        // History: the earlier fit pass and the unfit pre-employment one, badges coloured by result.
        assertEquals(2, filas(a, R.id.rv_historial_emo));
        // Row 0 is the fit pass and row 1 the unfit one, as the server returns them.
        View apto = fila(a, R.id.rv_historial_emo, 0);
        View noApto = fila(a, R.id.rv_historial_emo, 1);
        assertEquals("APTO", texto(apto, R.id.tv_hist_emo_badge));
        assertEquals("NO APTO", texto(noApto, R.id.tv_hist_emo_badge));
        assertEquals("EMO Preocupacional", texto(noApto, R.id.tv_hist_emo_tipo));
        // A plain fit result gets the green colour, and "no_apto" gets the error colour.
        assertEquals(ContextCompat.getColor(a, R.color.colorEmerald), color(apto, R.id.tv_hist_emo_badge));
        assertEquals(ContextCompat.getColor(a, R.color.colorError), color(noApto, R.id.tv_hist_emo_badge));

        TabLayout tabs = a.findViewById(R.id.tabLayout_acred);
        // Tab index 1 is the courses tab: selecting it shows the course list and hides the medical
        // pass scroll view.
        tabs.getTabAt(1).select();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_cursos_sst).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.scroll_pase_medico).getVisibility());
        assertEquals(5, filas(a, R.id.rv_cursos_sst));
        assertEquals("CURSOS DE INDUCCIÓN Y SEGURIDAD (5)", texto(raiz, R.id.tv_cursos_resumen_label));
        EditText buscar = a.findViewById(R.id.et_buscar_curso);
        // The search is expected to trim the query and ignore case: "  ALTURA " leaves exactly one
        // course, which is about to expire.
        buscar.setText("  ALTURA ");
        assertEquals(1, filas(a, R.id.rv_cursos_sst));
        assertEquals("⏳ POR VENCER", texto(fila(a, R.id.rv_cursos_sst, 0), R.id.tv_curso_badge));
        // A query that is not in the course name still finds Primeros Auxilios, so other course
        // fields are searched too.
        buscar.setText("cruz andina");
        assertEquals("Primeros Auxilios", texto(fila(a, R.id.rv_cursos_sst, 0), R.id.tv_curso_nombre));
        // An empty query restores all five courses.
        buscar.setText("");
        assertEquals(5, filas(a, R.id.rv_cursos_sst));
    }

    @Test
    public void unPaseObservadoOVencidoSeSenalaConSuMotivo() {
        sesion(2, "María Elena Rojas Quispe");
        AcreditacionActivity maria = abrirAcreditacion();
        View raiz = maria.getWindow().getDecorView();
        assertEquals("APTO CON RESTRICCIONES", texto(raiz, R.id.tv_emo_aptitud_badge));
        assertEquals(ContextCompat.getColor(maria, R.color.colorAmberAccent), ((TextView) raiz.findViewById(R.id.tv_emo_dias_restantes)).getCurrentTextColor());
        assertEquals("Vencimiento por Observación de Evaluación Médica", texto(raiz, R.id.tv_motivo_venc_titulo));
        assertEquals("HABILITADO", texto(raiz, R.id.tv_hero_acred_badge));

        // Moving the server clock 170 days ahead puts it 5 days past the 165-day expiry, shown as
        // "Venció hace 5 d.".
        reloj(AHORA.plusDays(170));
        // The stored session switches back to user 1 before a fresh screen opens, because each
        // open reads the stored user.
        sesion(1, "Juan Carlos Pérez Ríos");
        AcreditacionActivity juan = abrirAcreditacion();
        raiz = juan.getWindow().getDecorView();
        assertEquals("Venció hace 5 d.", texto(raiz, R.id.tv_emo_dias_restantes));
        assertEquals("🏥 EMO: Apto (Vencido)", texto(raiz, R.id.tv_chip_pase_medico));
        assertEquals("Pase médico no vigente", texto(raiz, R.id.tv_hero_acred_estado));
    }
}
