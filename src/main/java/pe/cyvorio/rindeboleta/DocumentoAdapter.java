/*
 * Binds stored documents to RecyclerView rows with a title, a "type • date" line, an optional
 * amount and a signature-status chip. The row icon depends on whether the type mentions "boleta".
 * The chip, icon tint and row transparency come from the signed or rejected state. A tap on a row
 * passes its document to the listener supplied at construction. updateList swaps the list
 * reference and redraws every row.
 */
package pe.cyvorio.rindeboleta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pe.cyvorio.rindeboleta.db.Documento;

public class DocumentoAdapter extends RecyclerView.Adapter<DocumentoAdapter.ViewHolder> {

    /**
     * May be null; getItemCount then reports zero rows.
     */
    private List<Documento> documentos;
    /**
     * Called with the bound document whenever a row is tapped.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Documento doc);
    }

    public DocumentoAdapter(List<Documento> documentos, OnItemClickListener listener) {
        this.documentos = documentos;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_documento, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Documento doc = documentos.get(position);
        Context context = holder.itemView.getContext();

        // 1. Titulo
        holder.tvTitulo.setText(doc.titulo != null ? doc.titulo : "Documento");

        // 2. Fecha / Info
        String fechaStr = doc.fecha != null ? doc.fecha : "";
        // A null date becomes empty, so a payslip with no date reads e.g. "Boleta de Pago • ".
        String tipoStr = doc.tipo != null ? doc.tipo : "Documento";
        holder.tvInfo.setText(tipoStr + " • " + fechaStr);

        // 3. Determinar estado y configuración de iconos/chips
        boolean esBoleta = doc.tipo != null && doc.tipo.toLowerCase().contains("boleta");
        // A document counts as signed if its state is "firmado" in any case or its flag is set.
        // Signed is checked before rejected, so a signed document never shows as observed.
        boolean firmado = "firmado".equalsIgnoreCase(doc.estado) || doc.firmado;
        boolean rechazado = "rechazada".equalsIgnoreCase(doc.estado);
        
        // Determinar Icono según Tipo
        if (esBoleta) {
            holder.ivDocIcon.setImageResource(R.drawable.ic_nav_boletas);
        } else {
            holder.ivDocIcon.setImageResource(R.drawable.ic_nav_folder);
        }

        // Monto formatting
        if (doc.monto != null && !doc.monto.trim().isEmpty()) {
            holder.tvMonto.setVisibility(View.VISIBLE);
            holder.tvMonto.setText(doc.monto);
        } else {
            holder.tvMonto.setVisibility(View.GONE);
        }

        // Configurar Chip de Firma (status)
        if (firmado) {
            holder.tvFirmarLabel.setText("✓ FIRMADO");
            holder.tvFirmarLabel.setBackgroundResource(R.drawable.badge_pill_success);
            holder.tvFirmarLabel.setTextColor(ContextCompat.getColor(context, R.color.colorEmerald));
            holder.ivDocIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorEmerald));
            // Every branch sets the alpha and icon tint so a recycled row does not keep the
            // previous document's look.
            holder.itemView.setAlpha(0.96f);
        } else if (rechazado) {
            holder.tvFirmarLabel.setText("✕ OBSERVADO");
            holder.tvFirmarLabel.setBackgroundResource(R.drawable.badge_pill_error);
            holder.tvFirmarLabel.setTextColor(ContextCompat.getColor(context, R.color.colorError));
            holder.ivDocIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorError));
            holder.itemView.setAlpha(0.9f);
        } else {
            // Any state that is neither signed nor rejected, including null, shows the pending
            // chip.
            holder.tvFirmarLabel.setText("\u270d POR FIRMAR");
            holder.tvFirmarLabel.setBackgroundResource(R.drawable.badge_pill_warning);
            holder.tvFirmarLabel.setTextColor(ContextCompat.getColor(context, R.color.colorAmberAccent));
            holder.ivDocIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorIndigoAccent));
            holder.itemView.setAlpha(1.0f);
        }

        // The lambda captures this position's document and is replaced on every bind, so a
        // recycled row reports its current document.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(doc));
    }

    @Override
    public int getItemCount() {
        return documentos != null ? documentos.size() : 0;
    }

    public void updateList(List<Documento> newData) {
        // Unlike the course adapter, null is stored as is; getItemCount then returns 0.
        this.documentos = newData;
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitulo;
        TextView tvInfo;
        TextView tvFirmarLabel;
        TextView tvMonto;
        ImageView ivDocIcon;

        ViewHolder(View v) {
            super(v);
            tvTitulo = v.findViewById(R.id.tv_doc_titulo);
            tvInfo = v.findViewById(R.id.tv_doc_info);
            tvFirmarLabel = v.findViewById(R.id.tv_firmar_label);
            tvMonto = v.findViewById(R.id.tv_doc_monto);
            ivDocIcon = v.findViewById(R.id.iv_doc_icon);
        }
    }
}
