/*
 * Shows the part of a source list of videos whose titles contain a search text, in the order
 * VideoDetail.compareTo defines. allItems is the source and is set by setAllItems. sortedItems
 * holds the rows on screen, and its callback turns each SortedList change into the matching
 * RecyclerView notification. setAllItems by itself leaves the shown rows untouched, and filter
 * with empty text removes them all. filter updates the shown rows in place instead of rebuilding
 * them, so rows that keep matching stay where they are.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class FilterableVideoAdapter extends RecyclerView.Adapter<MediaViewHolder> {
    public final Context context;
    /**
     * The unfiltered source. filter and removeFromAll look items up here with equals.
     */
    public final ArrayList<VideoDetail> allItems = new ArrayList<>();
    public @Nullable
    OnItemClickListener<VideoDetail> clickListener;
    public @Nullable
    OnItemLongClickListener<VideoDetail> longClickListener;

    /**
     * A row's identity is its id, and equals decides whether its contents changed. Adding an item
     * whose id is already held at its compare position updates that row instead of adding a second
     * one.
     */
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

    /**
     * Checks the source list, not the shown rows, so it can be false while nothing is on screen.
     */
    public boolean isSourceEmpty() {
        return allItems.isEmpty();
    }

    public FilterableVideoAdapter(@NonNull Context context) {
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
        holder.titleView.setText(media.getTitle());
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
     * Replaces only the source. The shown rows stay as they were until the next filter call.
     */
    public void setAllItems(@NonNull List<VideoDetail> videoDetails) {
        this.allItems.clear();
        this.allItems.addAll(videoDetails);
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

    public void filter(String searchText) {
        // Until endBatchedUpdates, the callback's notifications are merged, so the view gets one
        // combined set of insert, remove, move and change events for the whole pass.
        sortedItems.beginBatchedUpdates();

        // TextUtils.isEmpty treats null as empty, so null or empty text removes every shown row.
        if (!TextUtils.isEmpty(searchText)) {
            // Rows whose video has left the source since the last call go too.
            for (int i = sortedItems.size() - 1; i >= 0; i--) {
                // Walking from the end keeps the indices still to visit valid after each
                // removeItemAt.
                if (!allItems.contains(sortedItems.get(i))) sortedItems.removeItemAt(i);
            }
            // Each source video is added if it matches or removed if not. Removing one that is not
            // shown does nothing, and adding one already shown only updates its row.
            for (VideoDetail video : allItems) {
                // Both sides are uppercased, so the test ignores case: "trip" keeps "My TRIP 2"
                // and drops "Beach".
                if (video.getTitle().toUpperCase().contains(searchText.toUpperCase())) {
                    sortedItems.add(video);
                } else {
                    sortedItems.remove(video);
                }
            }
        } else sortedItems.clear();

        sortedItems.endBatchedUpdates();
        // The shown rows are rebound once the batch has reached the view, at their final positions.
        notifyItemRangeChanged(0, sortedItems.size());
    }

    /**
     * Empties the shown rows but keeps the source, so a later filter call can bring them back.
     */
    public void clearItems() {
        sortedItems.beginBatchedUpdates();
        sortedItems.clear();
        sortedItems.endBatchedUpdates();
    }

    /**
     * Removing from sortedItems first lets the callback send the row's removal to the view. An
     * item that is not shown is only dropped from the source.
     */
    public void removeFromAll(VideoDetail videoDetail) {
        sortedItems.remove(videoDetail);
        allItems.remove(videoDetail);
    }
}
