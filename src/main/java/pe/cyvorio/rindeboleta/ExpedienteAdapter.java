/*
 * Shows Expediente records as item_expediente rows and passes row taps to the given listener. Each
 * bind fills in the title, the code (or the creation date if the code is null), the upper-cased
 * state in a color chosen by state, a sync icon, and the amount with an "S/" prefix. updateList
 * swaps the list and redraws every row.
 */
package pe.cyvorio.rindeboleta;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pe.cyvorio.rindeboleta.db.Expediente;

public class ExpedienteAdapter extends RecyclerView.Adapter<ExpedienteAdapter.ViewHolder> {

    public interface OnItemClickListener { void onItemClick(Expediente expediente); }

    /**
     * The caller's list is held by reference; changes to it appear only after a notify call such
     * as the one in updateList.
     */
    private List<Expediente> expedientes;
    private OnItemClickListener listener;

    public ExpedienteAdapter(List<Expediente> expedientes, OnItemClickListener listener) {
        this.expedientes = expedientes;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_expediente, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Expediente e = expedientes.get(position);

        holder.tvTitulo.setText(e.titulo);
        // The second line shows the code and falls back to fechaCreacion.
        holder.tvFecha.setText(e.codigo != null ? e.codigo : e.fechaCreacion);
        // A null state reads "BORRADOR" but keeps the default 0xFF757575, not the borrador color
        // 0xFF9E9E9E.
        holder.tvEstado.setText(e.estado != null ? e.estado.toUpperCase() : "BORRADOR");

        // Color según estado
        int estadoColor = 0xFF757575;
        if (e.estado != null) {
            switch (e.estado) {
                case "borrador":         estadoColor = 0xFF9E9E9E; break;
                case "enviado":          estadoColor = 0xFF2196F3; break;
                case "en_revision":      estadoColor = 0xFFFF9800; break;
                case "aprobado_supervisor":
                case "aprobado_finanzas": estadoColor = 0xFF4CAF50; break;
                case "observado":        estadoColor = 0xFFE91E63; break;
                case "rechazado":       estadoColor = 0xFFF44336; break;
                case "pagado":           estadoColor = 0xFF00C853; break;
            }
        }
        holder.tvEstado.setTextColor(estadoColor);

        // Ícono sync
        holder.ivSync.setVisibility(e.sincronizado ? View.VISIBLE : View.GONE);

        if (e.monto != null) {
            holder.tvMonto.setText("S/ " + e.monto);
        } else {
            // A null amount is shown as zero.
            holder.tvMonto.setText("S/ 0.00");
        }

        // The listener is set again on each bind and captures this row's Expediente, so a recycled
        // view reports its current item.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(e));
    }

    @Override
    public int getItemCount() { return expedientes.size(); }

    /**
     * Replaces the whole list; notifyDataSetChanged rebinds every visible row.
     */
    public void updateList(List<Expediente> newList) {
        this.expedientes = newList;
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitulo, tvFecha, tvEstado, tvMonto;
        ImageView ivSync;

        ViewHolder(View view) {
            super(view);
            tvTitulo = view.findViewById(R.id.tv_titulo);
            tvFecha = view.findViewById(R.id.tv_fecha);
            tvEstado = view.findViewById(R.id.tv_estado);
            tvMonto = view.findViewById(R.id.tv_monto);
            ivSync = view.findViewById(R.id.iv_sync);
        }
    }
}
