/*
 * Holds the parsed reply of the accreditation call: a success flag, the employee, a summary, the
 * current medical pass, the course list and the history of earlier passes, which reuses the
 * PaseMedicoData type.
 */
package pe.cyvorio.rindeboleta.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response model para el endpoint GET /api/acreditacion.php
 */
public class AcreditacionResponse {

    @SerializedName("success")
    public boolean success;

    @SerializedName("empleado")
    public EmpleadoSimple empleado;

    @SerializedName("resumen")
    public ResumenAcreditacionData resumen;

    @SerializedName("pase_medico")
    public PaseMedicoData paseMedico;

    @SerializedName("cursos")
    public List<CursoAcreditacionData> cursos;

    @SerializedName("historial_pases_medicos")
    public List<PaseMedicoData> historialPasesMedicos;

    /**
     * Info simple del empleado
     */
    public static class EmpleadoSimple {
        /**
         * Minimal employee identity nested in the reply; each field binds by its SerializedName
         * key.
         */
        @SerializedName("id")
        public int id;

        @SerializedName("nombre")
        public String nombre;

        @SerializedName("documento")
        public String documento;

        @SerializedName("cargo")
        public String cargo;
    }
}
