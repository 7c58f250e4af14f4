/*
 * Accreditation summary: medical pass and enablement flags, course counts by state, and a ready
 * status message.
 */
package pe.cyvorio.rindeboleta.api;

import com.google.gson.annotations.SerializedName;

public class ResumenAcreditacionData {

    @SerializedName("pase_medico_vigente")
    public boolean paseMedicoVigente;

    @SerializedName("pase_medico_activo")
    public boolean paseMedicoActivo;

    @SerializedName("acreditado_habilitado")
    public boolean acreditadoHabilitado;

    /**
     * The four state counts are sent separately from totalCursos; nothing here checks that they
     * add up to it.
     */
    @SerializedName("total_cursos")
    public int totalCursos;

    @SerializedName("cursos_vigentes")
    public int cursosVigentes;

    @SerializedName("cursos_por_vencer")
    public int cursosPorVencer;

    @SerializedName("cursos_vencidos")
    public int cursosVencidos;

    @SerializedName("cursos_pendientes")
    public int cursosPendientes;

    @SerializedName("mensaje_estado")
    public String mensajeEstado;
}
