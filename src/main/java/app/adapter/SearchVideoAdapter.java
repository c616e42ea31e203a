/*
 * Lists videos that match a search text and highlights the match in each title. allItems is the
 * source, and sortedItems holds the shown rows in VideoDetail.compareTo order, with a callback
 * that forwards each change to the RecyclerView. setAllItems and clearFilter show the whole
 * source, filter with non-empty text shows only titles that contain it, and filter with empty text
 * shows nothing. filter stores filterText, which highlightMatch reads at bind time, so rows bound
 * after a filter call mark the matched part.
 */
package app.adapter;

import android.annotation.SuppressLint;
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
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import listener.OnItemClickListener;
import listener.OnItemLongClickListener;

import com.bumptech.glide.Glide;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.VideoDetail;
import util.MediaUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchVideoAdapter extends RecyclerView.Adapter<MediaViewHolder> {
    public final Context context;
    public final ArrayList<VideoDetail> allItems = new ArrayList<>();
    /**
     * Null or empty means no highlight. filter sets it and clearFilter resets it to null.
     */
    public String filterText;
    public @Nullable
    OnItemClickListener<VideoDetail> clickListener;
    public @Nullable
    OnItemLongClickListener<VideoDetail> longClickListener;

    public final SortedList<VideoDetail> sortedItems = new SortedList<>(VideoDetail.class, new SortedList.Callback<VideoDetail>() {
        @Override
        public boolean areContentsTheSame(VideoDetail oldItem, VideoDetail newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(VideoDetail item1, VideoDetail item2) {
            return item1.getId() == item2.getId();
        }

        @Override
        public int compare(VideoDetail a, VideoDetail b) {
            return a.compareTo(b);
        }

        @Override
        public void onChanged(int position, int count) {
            notifyItemRangeChanged(position, count);
        }

        @Override
        public void onInserted(int position, int count) {
            notifyItemRangeInserted(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onRemoved(int position, int count) {
            notifyItemRangeRemoved(position, count);
        }
    });

    public SearchVideoAdapter(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return sortedItems.size();
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
        VideoDetail media = getItem(position);

        Glide.with(context)
                .load(media.getPath())
                .centerCrop()
                .error(R.drawable.default_video_cover)
                .placeholder(R.drawable.default_video_cover)
                .into(holder.coverView);

        File file = new File(media.getPath());
        // The title goes through highlightMatch, so its styling follows whatever filterText held
        // when this row was bound.
        holder.titleView.setText(highlightMatch(media.getTitle()));
        holder.dateView.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(file.lastModified()));
        holder.sizeView.setText(String.format(Locale.getDefault(), "%1$s  %2$s", Formatter.formatFileSize(context, file.length()), MediaUtils.formatDuration(media.getDuration())));
        holder.itemView.setOnClickListener(v -> onItemClick(media, v));
        holder.itemView.setOnLongClickListener(v -> onItemLongClick(media, v));
    }

    @Override
    @NonNull
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MediaViewHolder(LayoutInflater.from(context).inflate(R.layout.item_media, parent, false));
    }

    public VideoDetail getItem(int position) {
        return sortedItems.get(position);
    }

    /**
     * Shows every source video, whatever filterText holds. sortedItems is emptied before allItems
     * is refilled, both are filled from the same list, and notifyDataSetChanged then rebinds
     * everything after the per-item notifications already sent.
     */
    public void setAllItems(List<VideoDetail> all) {
        sortedItems.clear();
        allItems.clear();
        allItems.addAll(all);
        sortedItems.addAll(all);
        notifyDataSetChanged();
    }

    private void onItemClick(VideoDetail media, View view) {
        if (clickListener != null) clickListener.onItemClick(view, media);
    }

    private boolean onItemLongClick(VideoDetail media, View view) {
        return longClickListener != null && longClickListener.onItemLongClick(view, media);
    }

    public void setClickListener(OnItemClickListener<VideoDetail> listener) {
        this.clickListener = listener;
    }

    public void setLongClickListener(OnItemLongClickListener<VideoDetail> listener) {
        this.longClickListener = listener;
    }

    /**
     * Stores the text first so rows bound afterwards highlight it. It then clears and re-adds
     * inside one batch, so the removals and insertions reach the view as merged range events once
     * endBatchedUpdates runs.
     */
    public void filter(String searchText) {
        this.filterText = searchText;
        sortedItems.beginBatchedUpdates();
        sortedItems.clear();
        if (!TextUtils.isEmpty(searchText)) {
            // A case-insensitive substring test, because both sides are uppercased: "sun" keeps
            // "Sunset" and "SUNDAY".
            for (VideoDetail video : allItems)
                if (video.getTitle().toUpperCase().contains(searchText.toUpperCase()))
                    sortedItems.add(video);
        }
        sortedItems.endBatchedUpdates();
    }

    // Shows the last occurrence of the filter text in bold accent color
    public final Spannable highlightMatch(String title) {
        // Styles a new SpannableString built from the title; without filterText it is returned
        // unstyled. Example: title "Beach day beach" with filter "bea" finds index 10 in "BEACH
        // DAY BEACH", so the span covers characters 10 to 13.
        Spannable spannable = new SpannableString(title);
        if (!TextUtils.isEmpty(filterText)) {
            String s = title.toUpperCase();
            // Both strings are uppercased so the match ignores case. The span reuses the position
            // found on the uppercased title, which holds only while uppercasing kept the title's
            // length ("ß" becomes "SS").
            int start = s.length() == title.length() ? s.lastIndexOf(filterText.toUpperCase()) : -1;
            if (start != -1) {
                // A one-entry ColorStateList, whose empty state set matches any state, carries the
                // accent color. The null family and the -1 size passed to TextAppearanceSpan keep
                // the title's own font and size.
                ColorStateList colorStateList = new ColorStateList(new int[][]{new int[0]}, new int[]{ContextCompat.getColor(context, R.color.colorAccent)});
                spannable.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1, colorStateList, null), start, start + filterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    /**
     * Counts shown rows, so it is true after an empty-text filter even while the source holds
     * videos.
     */
    public boolean isFilteredEmpty() {
        return getItemCount() == 0;
    }

    /**
     * Restores the whole source without batching, so removals and insertions reach the view one by
     * one. Rows bound afterwards lose the highlight because filterText is null.
     */
    public void clearFilter() {
        filterText = null;
        sortedItems.clear();
        sortedItems.addAll(allItems);
    }
}
