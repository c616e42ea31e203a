/*
 * Lists sounds in a RecyclerView backed by a SortedList, whose callback forwards each insert,
 * removal, move and change to the matching adapter notification, so the order follows
 * SoundDetail.compareTo. allItems keeps the full set from setItems. filter replaces the visible
 * list with case-insensitive title matches inside one batch, and clearFilter restores everything.
 * filterQuery is shared with binding so that highlight can mark the matched text in each title.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import listener.OnItemClickListener;
import listener.OnItemLongClickListener;

import com.bumptech.glide.Glide;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.SoundDetail;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import util.MediaUtils;

public class SoundAdapter extends RecyclerView.Adapter<MediaViewHolder> {

    /**
     * Fallback covers are chosen by id, so a sound gets the same fallback on every bind.
     */
    public static final int[] DEFAULT_COVERS = {
            R.drawable.default_music_cover_1, R.drawable.default_music_cover_2, R.drawable.default_music_cover_3,
            R.drawable.default_music_cover_4, R.drawable.default_music_cover_5
    };

    /**
     * Visible sorted subset; each change made through it reaches the RecyclerView by way of the
     * callback.
     */
    public final SortedList<SoundDetail> items;
    /**
     * Unsorted copy of the last setItems input, which filter and clearFilter draw from.
     */
    public final ArrayList<SoundDetail> allItems;
    public final Context context;
    public String filterQuery;
    public OnItemClickListener<SoundDetail> itemClickListener;
    public OnItemLongClickListener<SoundDetail> itemLongClickListener;

    public SoundAdapter(@NonNull Context context) {
        this.items = new SortedList<>(SoundDetail.class, new SortedList.Callback<SoundDetail>() {

            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position, count);
            }

            @Override
            public int compare(SoundDetail o1, SoundDetail o2) {
                return o1.compareTo(o2);
            }

            @Override
            public boolean areItemsTheSame(SoundDetail item1, SoundDetail item2) {
                // Identity is the id, while areContentsTheSame uses equals to decide whether a row
                // with the same id needs rebinding.
                return item1.getId() == item2.getId();
            }

            @Override
            public boolean areContentsTheSame(SoundDetail oldItem, SoundDetail newItem) {
                return oldItem.equals(newItem);
            }
        });
        this.allItems = new ArrayList<>();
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
        // Get default cover
        var defaultCover = DEFAULT_COVERS[
                (int) (item.getId() % DEFAULT_COVERS.length)
                ];
        // Load album art
        Glide.with(context)
                .load(item.getAlbumArtUri())
                .centerCrop()
                .error(defaultCover)
                .placeholder(defaultCover)
                .into(holder.coverView);

        // Date and size come from the file on disk; a missing file gives 0 for both.
        var file = new File(item.getPath());

        // Set title and date
        holder.titleView.setText(highlight(item.getTitle()));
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

    private void onItemClick(SoundDetail item, View itemView) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(itemView, item);
        }
    }

    private boolean onItemLongClick(SoundDetail item, View itemView) {
        if (itemLongClickListener != null) {
            // The listener decides whether the press is consumed; without one, false leaves it
            // unconsumed.
            return itemLongClickListener.onItemLongClick(itemView, item);
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItemClickListener(OnItemClickListener<SoundDetail> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public final Spannable highlight(@NonNull String title) {
        var spannable = new SpannableString(title);
        if (!TextUtils.isEmpty(filterQuery)) {
            // A position in the uppercased title holds only while uppercasing kept its length.
            var upper = title.toUpperCase();
            // lastIndexOf marks the last occurrence of the query in the title, case-insensitively.
            var start = upper.length() == title.length() ? upper.lastIndexOf(filterQuery.toUpperCase()) : -1;
            if (start != -1) {
                // One empty state set matches every view state, so the accent color always
                // applies, and a size of -1 keeps the text size.
                var color = new ColorStateList(new int[][]{new int[0]},
                        new int[]{ContextCompat.getColor(context, R.color.colorAccent)});
                var textAppearance =
                        new TextAppearanceSpan(null, Typeface.BOLD, -1, color, null);
                spannable.setSpan(textAppearance, start, start + filterQuery.length(),
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    public SoundDetail getItem(int position) {
        return items.get(position);
    }

    public void setItems(List<SoundDetail> sounds) {
        this.items.clear();

        this.allItems.clear();
        this.allItems.addAll(sounds);

        this.items.addAll(sounds);
        // A full rebind that follows the inserts the SortedList callback has already reported.
        notifyDataSetChanged();
    }

    public void filter(String query) {
        this.filterQuery = query;

        // Batching makes SortedList hold its callbacks and report the clear and the adds as merged
        // notifications when endBatchedUpdates runs, instead of one per change.
        items.beginBatchedUpdates();
        items.clear();

        // An empty or null query leaves the list empty; otherwise both sides are uppercased so the
        // match ignores case.
        if (!TextUtils.isEmpty(query)) {
            for (SoundDetail sound : allItems) {
                if (sound.getTitle().toUpperCase().contains(query.toUpperCase())) {
                    items.add(sound);
                }
            }
        }
        items.endBatchedUpdates();
    }

    public void clearFilter() {
        this.filterQuery = null;
        items.clear();
        // Restores every sound from allItems; the SortedList places them in compareTo order and
        // reports the changes through the callback.
        items.addAll(allItems);
    }

    public boolean isEmpty() {
        // Counts only visible items, so it is also true while a filter matches nothing or the
        // query is empty.
        return getItemCount() == 0;
    }

    public void setItemLongClickListener(OnItemLongClickListener<SoundDetail> itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }
}
