/*
 * Keeps videos in VideoDetail.compareTo order in a SortedList whose callback forwards each change
 * to the RecyclerView as an insert, remove, move or change. Items can be added hidden: addItem
 * with silentAdd records the item in hiddenItems, so its row holds its slot but is drawn invisible
 * until showItem takes it out and rebinds. getSectionName returns the first character of the title
 * at a given position.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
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
import scroll.SectionNameProvider;

import com.bumptech.glide.Glide;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.VideoDetail;
import util.MediaUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SortedVideoAdapter extends RecyclerView.Adapter<MediaViewHolder> implements SectionNameProvider {
    public final Context context;
    public @Nullable
    OnItemClickListener<VideoDetail> clickListener;
    public @Nullable
    OnItemLongClickListener<VideoDetail> longClickListener;
    /**
     * Rows are matched by id, and equals tells whether their contents changed. An added item whose
     * id is already present at its compare position replaces that row in place.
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

    // Items in this set keep their place in the list but are drawn invisible
    public final Set<VideoDetail> hiddenItems = new LinkedHashSet<>();

    public SortedVideoAdapter(@NonNull Context context) {
        this.context = context;
    }

    /**
     * With removeBeforeAdd false, the new list is merged into the current rows: matching items
     * update in place and the rest are inserted in order. With true, every row is removed first.
     */
    public void replaceItems(@NonNull List<VideoDetail> items, boolean removeBeforeAdd) {
        if (removeBeforeAdd) sortedItems.clear();
        sortedItems.addAll(items);
    }

    @Override
    public int getItemCount() {
        return sortedItems.size();
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
        VideoDetail media = getItem(position);

        // INVISIBLE, not GONE, keeps a hidden row's space, so neighbouring rows do not shift when
        // it is shown. Visibility is set on both branches because holders are recycled between
        // hidden and shown items.
        if (hiddenItems.contains(media)) {
            holder.itemView.setVisibility(View.INVISIBLE);
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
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
     * Returns the position where SortedList placed the item. With silentAdd the insertion is still
     * notified at once, but the row binds invisible until showItem.
     */
    public int addItem(VideoDetail item, boolean silentAdd) {
        int position = sortedItems.add(item);
        if (silentAdd) hiddenItems.add(item);
        return position;
    }

    public boolean removeItem(VideoDetail item) {
        return sortedItems.remove(item);
    }

    /**
     * Returns SortedList.INVALID_POSITION, which is -1, when the item is not present.
     */
    public int indexOfItem(VideoDetail item) {
        return sortedItems.indexOf(item);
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

    public void showItem(VideoDetail mediaItem) {
        // Only an item actually taken out of hiddenItems gets the single-row change.
        // notifyDataSetChanged then rebinds every row in either case.
        if (hiddenItems.remove(mediaItem)) notifyItemChanged(indexOfItem(mediaItem));
        notifyDataSetChanged();
    }

    @Override
    public String getSectionName(int position) {
        VideoDetail media = getItem(position);
        // Uses the title's first character as it is, keeping its case and any non-letter. An empty
        // title makes charAt throw StringIndexOutOfBoundsException.
        return String.valueOf(media.getTitle().charAt(0));
    }
}
