/*
 * Backs a reorderable RecyclerView of videos held in a plain ArrayList whose order is the display
 * order. onBindViewHolder fills each row from its VideoDetail. While dragEnabled is true, it also
 * wires the row's handle so that a touch-down passes the holder to dragListener to start a drag.
 * moveItem reorders the list and notifies the view, and the holder's DragStateListener callbacks
 * recolor the row as a drag is selected, cleared or released.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import listener.DragStateListener;
import listener.OnDragStartListener;
import listener.OnItemClickListener;
import listener.OnItemLongClickListener;

import com.bumptech.glide.Glide;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.VideoDetail;
import util.MediaUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DragVideoAdapter extends RecyclerView.Adapter<DragVideoAdapter.DragViewHolder> {
    public final Context context;
    /**
     * Position n in the RecyclerView is items.get(n). getItems returns this same list, so edits
     * made through it skip the notify calls.
     */
    public final ArrayList<VideoDetail> items = new ArrayList<>();
    public @Nullable
    OnDragStartListener dragListener;
    public @Nullable
    OnItemClickListener<VideoDetail> clickListener;
    public @Nullable
    OnItemLongClickListener<VideoDetail> longClickListener;

    /**
     * Read only at bind time. Toggling it affects rows bound afterwards, since an existing handle
     * keeps the listener it got when last bound.
     */
    public boolean dragEnabled = true;
    /**
     * -1 means not yet resolved. resolveBackgroundResId replaces it with the theme's resource id
     * on first use.
     */
    public int backgroundResId = -1;

    public DragVideoAdapter(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    @NonNull
    public DragViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DragViewHolder(LayoutInflater.from(context).inflate(R.layout.item_drag_drop_media, parent, false));
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onBindViewHolder(@NonNull DragViewHolder holder, int position) {
        VideoDetail media = getItem(position);

        // With drag disabled the listener is set to null, so a recycled holder does not keep a
        // drag listener from an earlier bind.
        holder.dragHandle.setOnTouchListener(dragEnabled ? (v, event) -> onItemTouch(holder, v, event) : null);

        Glide.with(context)
                .load(media.getPath())
                .centerCrop()
                .error(R.drawable.default_video_cover)
                .placeholder(R.drawable.default_video_cover)
                .into(holder.coverView);

        // java.io.File returns 0 from lastModified and length when the path does not exist, so a
        // missing file shows the epoch date and a zero size instead of failing.
        File file = new File(media.getPath());
        holder.titleView.setText(media.getTitle());
        holder.dateView.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(file.lastModified()));
        // Puts the formatted file size first, then MediaUtils' duration text, separated by two
        // spaces.
        holder.sizeView.setText(String.format(Locale.getDefault(), "%1$s  %2$s", Formatter.formatFileSize(context, file.length()), MediaUtils.formatDuration(media.getDuration())));
        holder.itemView.setOnClickListener(v -> onItemClick(media, v));
        holder.itemView.setOnLongClickListener(v -> onItemLongClick(media, v));
    }

    /**
     * Starts a drag on touch-down and consumes that event; every later event in the gesture
     * returns false. dragListener has to be set before a handle is touched while drag is enabled.
     */
    private boolean onItemTouch(DragViewHolder holder, View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragListener.onStartDrag(holder);
            return true;
        }
        return false;
    }

    public VideoDetail getItem(int position) {
        return items.get(position);
    }

    public ArrayList<VideoDetail> getItems() {
        return items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Copies the argument's elements into the adapter's own list, so later changes to the argument
     * are not seen. The whole view is then rebound.
     */
    public void replaceItems(List<VideoDetail> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void insertFirst(VideoDetail media) {
        items.add(0, media);
        notifyItemInserted(0);
    }

    private void onItemClick(VideoDetail media, View view) {
        if (clickListener != null) clickListener.onItemClick(view, media);
    }

    private boolean onItemLongClick(VideoDetail media, View view) {
        return longClickListener != null && longClickListener.onItemLongClick(view, media);
    }

    /**
     * An empty adapter takes the list wholesale with one full refresh. Otherwise the new videos go
     * in front of the existing ones with per-item insert notifications.
     */
    public void replaceOrPrepend(List<VideoDetail> mediaList) {
        if (isEmpty()) replaceItems(mediaList);
        else prependAll(mediaList);
    }

    /**
     * Inserting from the last element backward at index 0 keeps mediaList's own order at the
     * front: [X, Y] onto [A] gives [Y, A], then [X, Y, A]. The old rows now start at
     * mediaList.size() and are rebound, here by notifyItemRangeChanged(2, 1).
     */
    public void prependAll(List<VideoDetail> mediaList) {
        for (int i = mediaList.size() - 1; i >= 0; i--) insertFirst(mediaList.get(i));
        notifyItemRangeChanged(mediaList.size(), getItemCount() - mediaList.size());
    }

    public void setDragListener(OnDragStartListener listener) {
        dragListener = listener;
    }

    public void setClickListener(OnItemClickListener<VideoDetail> listener) {
        this.clickListener = listener;
    }

    public void setLongClickListener(OnItemLongClickListener<VideoDetail> listener) {
        this.longClickListener = listener;
    }

    /**
     * Moves one element by adjacent swaps, so the elements in between shift one step: from 1 to 3
     * in [A, B, C, D] gives [A, C, B, D], then [A, C, D, B]. Equal indices swap nothing. Both
     * indices must be valid for items, or Collections.swap throws IndexOutOfBoundsException.
     */
    public void moveItem(int from, int to) {
        if (from < to)
            for (int i = from; i < to; i++) Collections.swap(items, i, i + 1);
        else
            for (int i = from; i > to; i--) Collections.swap(items, i, i - 1);

        notifyItemMoved(from, to);
    }

    /**
     * Resolves the theme's selectableItemBackground to a drawable resource once and caches it in
     * backgroundResId, so later calls skip the theme lookup.
     */
    @SuppressLint("RestrictedApi")
    public final int resolveBackgroundResId() {
        if (backgroundResId == -1) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(androidx.appcompat.R.attr.selectableItemBackground, outValue, true);
            backgroundResId = outValue.resourceId;
        }

        return backgroundResId;
    }

    /**
     * Adds the drag handle to the shared row views. Drag-state callbacks recolor the row: the
     * themed selectable background when selected, light gray when cleared or released.
     */
    public class DragViewHolder extends MediaViewHolder implements DragStateListener {
        public ImageView dragHandle;

        public DragViewHolder(View view) {
            super(view);
            dragHandle = view.findViewById(R.id.iv_drag_handle);
        }

        @Override
        public void onSelected() {
            itemView.setBackgroundResource(resolveBackgroundResId());
        }

        @Override
        public void onCleared() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onReleased() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }
    }
}
