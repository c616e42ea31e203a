/*
 * Shows videos in a RecyclerView in insertion order, with add and remove methods for single items
 * that send the matching notifications, so each change animates on its own. Binding reads the
 * hiddenItems set, and showItem takes an item out of it and triggers a rebind.
 */
package app.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import listener.OnItemClickListener;
import listener.OnItemLongClickListener;

import com.bumptech.glide.Glide;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.VideoDetail;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import util.MediaUtils;

/**
 * Adapter over a plain list. Items in hiddenItems stay in the list and keep their position; they
 * are only drawn invisible.
 */
public class VideoAdapter extends RecyclerView.Adapter<MediaViewHolder> {
    /**
     * Backing list in display order; getItems returns this same list.
     */
    public final ArrayList<VideoDetail> items = new ArrayList<>();
    /**
     * Membership follows VideoDetail's equals and hashCode, and the LinkedHashSet keeps insertion
     * order.
     */
    public final Set<VideoDetail> hiddenItems = new LinkedHashSet<>();
    public final Context context;
    public OnItemClickListener<VideoDetail> itemClickListener;
    public OnItemLongClickListener<VideoDetail> itemLongClickListener;

    public VideoAdapter(@NonNull Context context) {
        this.context = context;
    }

    @Override
    @NonNull
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        var itemView =
                LayoutInflater.from(context).inflate(R.layout.item_media, parent, false);
        return new MediaViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {

        var item = getItem(position);
        if (hiddenItems.contains(item)) {
            // Binding stops here, so a hidden row keeps whatever cover and text its recycled view
            // last showed, now drawn invisible.
            holder.itemView.setVisibility(View.INVISIBLE);
            return;
        } else {
            // Visibility is reset because a recycled view may have been made invisible earlier for
            // a hidden item.
            holder.itemView.setVisibility(View.VISIBLE);
        }
        // Load cover
        Glide.with(context)
                .load(item.getPath())
                .centerCrop()
                .error(R.drawable.default_video_cover)
                .placeholder(R.drawable.default_video_cover)
                .into(holder.coverView);

        // Date and size come from the file on disk; a missing file gives 0 for both.
        var file = new File(item.getPath());

        // Set title and date
        holder.titleView.setText(item.getTitle());
        holder.dateView.setText(
                SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT)
                        .format(file.lastModified()));

        // Set sub-title
        holder.sizeView.setText(String.format(Locale.getDefault(),
                "%1$s  %2$s",
                Formatter.formatFileSize(context, file.length()),
                MediaUtils.formatDuration(item.getDuration()))
        );

        // Set item click listener
        holder.itemView.setOnClickListener(v -> onItemClick(item, v));

        // Set item long click listener
        holder.itemView.setOnLongClickListener(v -> onItemLongClick(item, v));

    }

    private void onItemClick(VideoDetail item, View itemView) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(itemView, item);
        }
    }

    private boolean onItemLongClick(VideoDetail item, View itemView) {
        if (itemLongClickListener != null) {
            return itemLongClickListener.onItemLongClick(itemView, item);
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItemClickListener(OnItemClickListener<VideoDetail> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public VideoDetail getItem(int position) {
        return items.get(position);
    }

    public int indexOfItem(VideoDetail item) {
        return items.indexOf(item);
    }

    @NonNull
    public ArrayList<VideoDetail> getItems() {
        return items;
    }

    public VideoDetail removeAt(int index) {
        var detail = items.remove(index);
        // Notifying only this removal lets the later rows shift up by one with animation.
        notifyItemRemoved(index);
        return detail;
    }

    public boolean remove(VideoDetail item) {
        // indexOfItem gives -1 for an absent item, and the range check turns that into false
        // instead of an exception.
        var index = indexOfItem(item);
        if (index >= 0 && index < getItemCount()) {
            return removeAt(index) != null;
        }
        return false;
    }

    /**
     * The item is marked hidden before the insert is notified, so its first bind already draws
     * it hidden. The return value is the new last position.
     */
    public int addItem(VideoDetail item, boolean hidden) {

        if (hidden) {
            hiddenItems.add(item);
        }

        items.add(item);
        int index = items.size() - 1;
        notifyItemInserted(index);
        return index;
    }

    /**
     * Rebinds every row even when the item was not in hiddenItems.
     */
    public void showItem(VideoDetail item) {
        // notifyItemChanged runs only when the item was actually in the set, since remove returns
        // false otherwise.
        if (hiddenItems.remove(item)) {
            notifyItemChanged(indexOfItem(item));
        }
        notifyDataSetChanged();
    }
}
