/*
 * Shows a fixed row of filter icons and keeps exactly one of them selected, starting with the
 * first. A tap on another icon moves the selection, rebinds the old and new rows and reports the
 * new position to the listener. A repeat tap on the selected icon tells the listener nothing.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.renberen.videoeditor.R;

import util.MediaUtils;
import listener.FilterSelectionListener;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    /**
     * Order matters: an icon's array index is its adapter position and the number passed to the
     * listener, so 0 is the default filter.
     */
    public final int[] filterIcons = new int[]{
            R.drawable.ic_filter_default,
            R.drawable.ic_filter_bilateral_blur,
            R.drawable.ic_filter_box_blur,
            R.drawable.ic_filter_bulge_distortion,
            R.drawable.ic_filter_cgac_colorspace,
            R.drawable.ic_filter_gaussian_filter,
            R.drawable.ic_filter_gray_scale,
            R.drawable.ic_filter_haze,
            R.drawable.ic_filter_invert,
            R.drawable.ic_filter_monochrome,
            R.drawable.ic_filter_sepia,
            R.drawable.ic_filter_sharp,
            R.drawable.ic_filter_sphere_refraction,
            R.drawable.ic_filter_vignette
    };

    public final Context context;
    public FilterSelectionListener listener;
    /**
     * Starts at 0, so the first icon shows as selected before any tap.
     */
    public int selectedPosition = 0;

    public FilterAdapter(@NonNull Context context) {
        this.context = context;
    }

    private void selectFilter(int position, View clickedView) {
        if (position != selectedPosition) {
            final int lastSelection = selectedPosition;
            selectedPosition = position;
            // Both rows are rebound so the old one loses its border and the new one gains it.
            notifyItemChanged(lastSelection);
            notifyItemChanged(selectedPosition);
            if (listener != null) listener.onFilterSelected(selectedPosition);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getItemCount() {
        return filterIcons.length;
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        Glide.with(context)
                .load(filterIcons[position])
                .transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(MediaUtils.dpToPx(context, 16))))
                .into(holder.iconView);

        // Three looks: the selected icon gets 3 dp padding and the selected border, the first icon
        // when unselected has no padding or border, and any other unselected icon gets a 0.5 dp
        // disabled border.
        if (selectedPosition == position) {
            int padding = MediaUtils.dpToPx(context, 3);
            holder.iconView.setPadding(padding, padding, padding, padding);
            holder.iconView.setBackgroundResource(R.drawable.filter_border_selected);
        } else {
            if (position == 0) {
                holder.iconView.setPadding(0, 0, 0, 0);
                holder.iconView.setBackground(null);
            } else {
                int padding = MediaUtils.dpToPx(context, .5f);
                holder.iconView.setPadding(padding, padding, padding, padding);
                holder.iconView.setBackgroundResource(R.drawable.filter_border_disabled);
            }
        }
        // The position is captured at bind time; this holds because the icon array never changes
        // and rows are rebound on every selection change.
        holder.iconView.setOnClickListener(view -> selectFilter(position, view));
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FilterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false));
    }

    public void setListener(FilterSelectionListener listener) {
        this.listener = listener;
    }

    public static class FilterViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconView;

        public FilterViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_filter);
        }
    }
}
