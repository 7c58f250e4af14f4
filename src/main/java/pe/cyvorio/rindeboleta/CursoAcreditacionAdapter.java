/*
 * Binds a list of accreditation courses to RecyclerView rows. Each row shows a name, a detail line
 * built from origin, issuer and expiry text, and a status badge. The badge, icon tint and
 * day-count text are chosen from the course state. The adapter holds one list reference that the
 * constructor and updateList replace, and updateList redraws every row. When a row view is first
 * inflated, ViewHolder finds its views once, and each bind only fills them in.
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

import java.util.ArrayList;
import java.util.List;

import pe.cyvorio.rindeboleta.api.CursoAcreditacionData;

public class CursoAcreditacionAdapter extends RecyclerView.Adapter<CursoAcreditacionAdapter.ViewHolder> {

    /**
     * Starts as an empty list and is only ever replaced with a non-null list, so getItemCount and
     * onBindViewHolder never see null.
     */
    private List<CursoAcreditacionData> cursos = new ArrayList<>();

    /**
     * Keeps the caller's list object itself rather than a copy; a null argument leaves the empty
     * default in place.
     */
    public CursoAcreditacionAdapter(List<CursoAcreditacionData> cursos) {
        if (cursos != null) {
            this.cursos = cursos;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_curso_acreditacion, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CursoAcreditacionData curso = cursos.get(position);
        Context context = holder.itemView.getContext();

        // 1. Configurar label de nombre
        holder.tvNombre.setText(curso.nombre != null ? curso.nombre : "Curso de Seguridad");

        // 2. Formatear detalle (Origen, Emisor y Vencimiento)
        String origen = curso.esAdicional ? "★ EXTRA" : "PERFIL";
        // An empty issuer falls back to "SST" just as null does; e.g. a profile course with no
        // issuer and no expiry text reads "PERFIL • SST • Vence: Pendiente".
        String emisor = (curso.emisor != null && !curso.emisor.isEmpty()) ? curso.emisor : "SST";
        String vencimiento = curso.fechaVencimientoTexto != null ? curso.fechaVencimientoTexto : "Pendiente";
        
        holder.tvDetalle.setText(origen + " • " + emisor + " • Vence: " + vencimiento);

        // 3. Normalizar el estado a minúsculas
        String estado = curso.estado != null ? curso.estado.toLowerCase() : "pendiente";

        // 4. Configurar icono, color y mensaje de días según el estado
        if ("vigente".equals(estado)) {
            // The comparison uses the lowercased state, so "VIGENTE" or "Vigente" also land here.
            // Every branch sets the same five things (badge text, background, text colour, icon
            // tint and day text), so a recycled row never keeps the look of its previous course.
            holder.tvBadge.setText("✓ VIGENTE");
            holder.tvBadge.setBackgroundResource(R.drawable.badge_pill_success);
            holder.tvBadge.setTextColor(ContextCompat.getColor(context, R.color.colorEmerald));
            
            holder.ivIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorEmerald));
            
            holder.tvDias.setText("Vence en " + curso.diasRestantes + " d.");
            holder.tvDias.setTextColor(ContextCompat.getColor(context, R.color.colorEmerald));
            
        } else if ("por vencer".equals(estado)) {
            holder.tvBadge.setText("⏳ POR VENCER");
            holder.tvBadge.setBackgroundResource(R.drawable.badge_pill_warning);
            holder.tvBadge.setTextColor(ContextCompat.getColor(context, R.color.colorAmberAccent));
            
            holder.ivIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorAmberAccent));
            
            holder.tvDias.setText("Vence en " + curso.diasRestantes + " d.");
            holder.tvDias.setTextColor(ContextCompat.getColor(context, R.color.colorAmberAccent));
            
        } else if ("vencido".equals(estado)) {
            holder.tvBadge.setText("✕ VENCIDO");
            holder.tvBadge.setBackgroundResource(R.drawable.badge_pill_error);
            holder.tvBadge.setTextColor(ContextCompat.getColor(context, R.color.colorError));
            
            holder.ivIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorError));
            
            // Expired courses carry a non-positive day count, which abs turns positive; e.g. -5
            // becomes "Venció hace 5 d.".
            holder.tvDias.setText("Venció hace " + Math.abs(curso.diasRestantes) + " d.");
            holder.tvDias.setTextColor(ContextCompat.getColor(context, R.color.colorError));
            
        } else { // pendiente u otro estado
            // A null state, which was defaulted to "pendiente", and any unrecognised state both
            // end here; the row shows "Por programar" and ignores diasRestantes.
            holder.tvBadge.setText("\ud83d\udccb PENDIENTE");
            holder.tvBadge.setBackgroundResource(R.drawable.search_box_bg);
            holder.tvBadge.setTextColor(ContextCompat.getColor(context, R.color.textColorSecondary));
            
            holder.ivIcon.setColorFilter(ContextCompat.getColor(context, R.color.textColorSecondary));
            
            holder.tvDias.setText("Por programar");
            holder.tvDias.setTextColor(ContextCompat.getColor(context, R.color.textColorSecondary));
        }
    }

    @Override
    public int getItemCount() {
        // Safe without a null check because cursos is never null.
        return cursos.size();
    }

    public void updateList(List<CursoAcreditacionData> newList) {
        // A null argument becomes a fresh empty list, and notifyDataSetChanged rebinds every
        // visible row because no finer change is reported.
        this.cursos = newList != null ? newList : new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * The view lookups run only when a row is inflated, not on every bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvNombre;
        TextView tvDetalle;
        TextView tvDias;
        TextView tvBadge;
        ImageView ivIcon;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNombre = itemView.findViewById(R.id.tv_curso_nombre);
            tvDetalle = itemView.findViewById(R.id.tv_curso_detalle);
            tvDias = itemView.findViewById(R.id.tv_curso_dias);
            tvBadge = itemView.findViewById(R.id.tv_curso_badge);
            ivIcon = itemView.findViewById(R.id.iv_curso_icon);
        }
    }
}
