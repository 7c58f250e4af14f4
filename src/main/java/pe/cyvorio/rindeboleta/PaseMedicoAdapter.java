/*
 * Shows past medical passes, one row per PaseMedicoData, each with type, dates, expiry reason and
 * a coloured result badge. The adapter holds the given list reference without copying it, and
 * updateList swaps in a whole new list and redraws every row. A missing text falls back to a fixed
 * label or "-". The badge colour is picked from the raw resultado, while its text comes from
 * resultadoFormateado.
 */
package pe.cyvorio.rindeboleta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pe.cyvorio.rindeboleta.api.PaseMedicoData;

/**
 * Binds past medical passes (EMO) to rows. The badge is styled from the raw result the same way as
 * the current pass in AcreditacionActivity.
 */
public class PaseMedicoAdapter extends RecyclerView.Adapter<PaseMedicoAdapter.ViewHolder> {

    /**
     * Starts empty, so a null constructor argument still gives zero rows.
     */
    private List<PaseMedicoData> pases = new ArrayList<>();

    public PaseMedicoAdapter(List<PaseMedicoData> pases) {
        if (pases != null) {
            this.pases = pases;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_historial_emo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PaseMedicoData pase = pases.get(position);
        Context context = holder.itemView.getContext();

        holder.tvTipo.setText(pase.tipoFormateado != null ? pase.tipoFormateado : "Examen Médico Ocupacional");
        holder.tvFechas.setText("Evaluado: " + (pase.fechaEvaluacionTexto != null ? pase.fechaEvaluacionTexto : "-")
                + " • Vence: " + (pase.fechaVencimientoTexto != null ? pase.fechaVencimientoTexto : "-"));
        // Without a server title the reason comes from esVencimientoObservacion: true gives the
        // observation text, false the annual-control one.
        holder.tvMotivo.setText(pase.motivoVencimientoTitulo != null ? pase.motivoVencimientoTitulo
                : (pase.esVencimientoObservacion ? "Vencimiento por observación médica" : "Vencimiento por control anual"));

        // Badge text and colour come from different fields, so a formatted label and a raw result
        // can disagree; when missing, both default to fit.
        holder.tvBadge.setText(pase.resultadoFormateado != null ? pase.resultadoFormateado.toUpperCase(Locale.ROOT) : "APTO");
        String resStr = pase.resultado != null ? pase.resultado.toLowerCase(Locale.ROOT) : "apto";
        // Order matters: "restriccion" or "observado" is checked first, so "apto_con_restriccion"
        // turns amber. "no_apto" turns red only when neither word is present. Anything else,
        // including "apto" or an unknown value, turns green.
        if (resStr.contains("restriccion") || resStr.contains("observado")) {
            holder.tvBadge.setBackgroundResource(R.drawable.badge_pill_warning);
            holder.tvBadge.setTextColor(ContextCompat.getColor(context, R.color.colorAmberAccent));
        } else if (resStr.contains("no_apto")) {
            holder.tvBadge.setBackgroundResource(R.drawable.badge_pill_error);
            holder.tvBadge.setTextColor(ContextCompat.getColor(context, R.color.colorError));
        } else {
            holder.tvBadge.setBackgroundResource(R.drawable.badge_pill_success);
            holder.tvBadge.setTextColor(ContextCompat.getColor(context, R.color.colorEmerald));
        }
    }

    @Override
    public int getItemCount() {
        return pases.size();
    }

    public void updateList(List<PaseMedicoData> newList) {
        // A null list becomes empty; notifyDataSetChanged rebinds every row because no diff is
        // computed.
        this.pases = newList != null ? newList : new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Caches the four TextViews of item_historial_emo so binding skips repeated lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTipo;
        TextView tvFechas;
        TextView tvMotivo;
        TextView tvBadge;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTipo = itemView.findViewById(R.id.tv_hist_emo_tipo);
            tvFechas = itemView.findViewById(R.id.tv_hist_emo_fechas);
            tvMotivo = itemView.findViewById(R.id.tv_hist_emo_motivo);
            tvBadge = itemView.findViewById(R.id.tv_hist_emo_badge);
        }
    }
}
