/*
 * One course entry of the accreditation reply, bound from snake_case keys by SerializedName. Dates
 * come both raw and as ready display text, alongside a status, remaining days and an origin type.
 */
package pe.cyvorio.rindeboleta.api;

import com.google.gson.annotations.SerializedName;

public class CursoAcreditacionData {

    @SerializedName("id")
    public int id;

    @SerializedName("curso_id")
    public int cursoId;

    @SerializedName("nombre")
    public String nombre;

    @SerializedName("emisor")
    public String emisor;

    @SerializedName("fecha_emision")
    public String fechaEmision;

    @SerializedName("fecha_vencimiento")
    public String fechaVencimiento;

    @SerializedName("fecha_emision_texto")
    public String fechaEmisionTexto;

    @SerializedName("fecha_vencimiento_texto")
    public String fechaVencimientoTexto;

    @SerializedName("estado")
    public String estado;

    /**
     * Stays 0 when the key is absent, since Gson leaves primitive defaults untouched for missing
     * fields, so 0 cannot be told apart from a missing value.
     */
    @SerializedName("dias_restantes")
    public int diasRestantes;

    @SerializedName("tipo_origen")
    public String tipoOrigen;

    @SerializedName("observaciones")
    public String observaciones;

    @SerializedName("es_adicional")
    public boolean esAdicional;

    @SerializedName("es_obligatorio")
    public boolean esObligatorio;
}
