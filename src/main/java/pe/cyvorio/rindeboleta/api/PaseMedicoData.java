/*
 * Medical pass record, used for both the current pass and the history list; raw codes and dates
 * come paired with formatted versions for display.
 */
package pe.cyvorio.rindeboleta.api;

import com.google.gson.annotations.SerializedName;

public class PaseMedicoData {

    @SerializedName("id")
    public int id;

    @SerializedName("tipo")
    public String tipo;

    @SerializedName("tipo_formateado")
    public String tipoFormateado;

    @SerializedName("fecha_evaluacion")
    public String fechaEvaluacion;

    @SerializedName("fecha_vencimiento")
    public String fechaVencimiento;

    @SerializedName("resultado")
    public String resultado;

    @SerializedName("resultado_formateado")
    public String resultadoFormateado;

    @SerializedName("clinica")
    public String clinica;

    @SerializedName("observaciones")
    public String observaciones;

    @SerializedName("estado_vigencia")
    public String estadoVigencia;

    /**
     * Primitive, so a missing key reads as 0, the same as a pass with no days left.
     */
    @SerializedName("dias_restantes")
    public int diasRestantes;

    @SerializedName("fecha_evaluacion_texto")
    public String fechaEvaluacionTexto;

    @SerializedName("fecha_vencimiento_texto")
    public String fechaVencimientoTexto;

    /**
     * Flags an expiry tied to an observation; the two motivo strings below carry its title and
     * description.
     */
    @SerializedName("es_vencimiento_observacion")
    public boolean esVencimientoObservacion;

    @SerializedName("motivo_vencimiento_titulo")
    public String motivoVencimientoTitulo;

    @SerializedName("motivo_vencimiento_descripcion")
    public String motivoVencimientoDescripcion;
}
