/*
 * Displays receipts in a RecyclerView, one item_boleta row per entry showing RUC, number, date and
 * amount. Taps and long presses on a row go to the listeners given to the constructor. The list is
 * held by reference and swapped wholesale through updateList.
 */
package pe.cyvorio.rindeboleta;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pe.cyvorio.rindeboleta.db.Boleta;

public class BoletaAdapter extends RecyclerView.Adapter<BoletaAdapter.ViewHolder> {

    /**
     * Holds the caller's list itself, not a copy, and updateList replaces it.
     */
    private List<Boleta> boletas;
    private OnItemClickListener listener;
    private OnItemLongClickListener longClickListener;

    public interface OnItemClickListener {
        void onItemClick(Boleta boleta);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(Boleta boleta);
    }

    public BoletaAdapter(List<Boleta> boletas, OnItemClickListener listener, OnItemLongClickListener longClickListener) {
        this.boletas = boletas;
        this.listener = listener;
        this.longClickListener = longClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_boleta, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Click handlers are set on every bind and capture this position's boleta, so a recycled
        // row always reports the receipt it currently shows.
        Boleta boleta = boletas.get(position);
        holder.tvRuc.setText("RUC: " + boleta.ruc);
        holder.tvNumero.setText(boleta.numero);
        holder.tvFecha.setText(boleta.fecha);
        holder.tvMonto.setText("S/ " + boleta.monto);

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(boleta);
            }
        });

        // Returns true only when a long-click listener exists, which consumes the event. With no
        // listener, false lets normal click handling continue.
        holder.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(boleta);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return boletas.size();
    }

    public void updateList(List<Boleta> newList) {
        this.boletas = newList;
        // Redraws every row, since the old and new lists are not compared.
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvRuc, tvNumero, tvFecha, tvMonto;

        ViewHolder(View itemView) {
            super(itemView);
            tvRuc = itemView.findViewById(R.id.tv_ruc);
            tvNumero = itemView.findViewById(R.id.tv_numero);
            tvFecha = itemView.findViewById(R.id.tv_fecha);
            tvMonto = itemView.findViewById(R.id.tv_monto);
        }
    }
}
