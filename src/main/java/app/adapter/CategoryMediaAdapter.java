/*
 * Shows videos in a RecyclerView as a flat list of rows, where String entries are date headers and
 * VideoDetail entries are videos, and getItemViewType tells them apart. setItems copies the source
 * into allItems, then rebuildRows sorts it newest first and puts a header before the first video
 * of each date label. setFilter swaps in matching videos with no headers, and resetFilter rebuilds
 * the grouped list. selectedItems holds the shared selection state and is changed through
 * positions in rows, so selection calls need the item to be among the current rows. Null listeners
 * are skipped.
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
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import listener.OnItemCheckListener;
import listener.OnItemClickListener;
import listener.OnItemLongClickListener;
import listener.OnItemViewClickListener;

import com.bumptech.glide.Glide;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.VideoDetail;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import util.MediaUtils;

public class CategoryMediaAdapter extends RecyclerView.Adapter {

    /**
     * Mixed row list behind every position, holding String headers and VideoDetail items;
     * rebuildRows only appends to it, so callers clear it first.
     */
    public final ArrayList<Object> rows;
    /**
     * Full unfiltered set, sorted in place by rebuildRows; setFilter and selectAll read from it.
     */
    public final ArrayList<VideoDetail> allItems;
    /**
     * Selection survives filtering and rebinds; membership is tested with contains, so it follows
     * VideoDetail.equals.
     */
    public final ArrayList<VideoDetail> selectedItems;
    public final Context context;
    public boolean selectionMode;
    /**
     * Kept so highlight can mark the match while binding; null or empty means no highlight.
     */
    public String filterQuery;
    public OnItemClickListener<VideoDetail> itemClickListener;
    public OnItemLongClickListener<VideoDetail> itemLongClickListener;
    public OnItemViewClickListener<VideoDetail> itemActionListener;
    public OnItemCheckListener<VideoDetail> checkedChangeListener;

    public CategoryMediaAdapter(@NonNull Context context) {
        this.rows = new ArrayList<>();
        this.allItems = new ArrayList<>();
        this.selectedItems = new ArrayList<>();
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // A String row is a header (type 1) and anything else is a video (type 0), which matches
        // the casts in onBindViewHolder.
        return getItem(position) instanceof String ? 1 : 0;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Type 1 gets the header layout and every other type gets the checkable media layout, so
        // each view type always pairs with the holder class that onBindViewHolder casts to.
        if (viewType == 1) {
            // Category
            var itemView = LayoutInflater.from(context).inflate(R.layout.item_category, parent, false);
            return new CategoryViewHolder(itemView);
        }
        // Media
        var itemView = LayoutInflater.from(context).inflate(R.layout.item_studio_media, parent, false);
        return new CheckableMediaViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            bindVideo((CheckableMediaViewHolder) holder, position);
        } else {
            bindCategory((CategoryViewHolder) holder, position);
        }
    }

    public final void bindCategory(CategoryViewHolder holder, int position) {

        var title = (String) getItem(position);
        holder.titleView.setText(title);
    }

    public final void bindVideo(CheckableMediaViewHolder holder, int position) {
        var item = (VideoDetail) getItem(position);

        // Load cover
        Glide.with(context)
                .load(item.getPath())
                .centerCrop()
                .error(R.drawable.default_video_cover)
                .placeholder(R.drawable.default_video_cover)
                .into(holder.coverView);

        // Date and size come from the file on disk, not from VideoDetail; for a missing file,
        // lastModified and length give 0.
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

        // Set selection mode
        if (selectionMode) {
            holder.moreButton.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            // The old listener is detached first because holders are recycled, and setChecked
            // would otherwise fire the listener of a previously bound item and change that item's
            // selection.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(selectedItems.contains(item));
            holder.checkBox.setOnCheckedChangeListener(((buttonView, isChecked) ->
                    onItemChecked(item, buttonView, isChecked)));
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.moreButton.setOnClickListener(v -> onItemActionClick(item, v));
        }
    }

    private void onItemClick(VideoDetail item, View itemView) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(itemView, item);
        }

    }

    private boolean onItemLongClick(VideoDetail item, View itemView) {
        if (itemLongClickListener != null) {
            // The listener's result decides whether the long press is consumed; with no listener,
            // false leaves it unconsumed.
            return itemLongClickListener.onItemLongClick(itemView, item);
        }
        return false;
    }

    private void onItemChecked(VideoDetail item, CompoundButton buttonView, boolean isChecked) {
        // Selection is updated before the listener runs, so the listener already sees the new
        // state through getSelectedItems.
        updateSelectionFor(item, isChecked);

        if (checkedChangeListener != null) {
            checkedChangeListener.onItemCheckedChanged(buttonView, isChecked, item);
        }
    }

    private void onItemActionClick(VideoDetail item, View view) {
        if (itemActionListener != null) {
            itemActionListener.onItemViewClick(view, item);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public Object getItem(int position) {
        return rows.get(position);
    }

    public void setItemClickListener(OnItemClickListener<VideoDetail> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(OnItemLongClickListener<VideoDetail> itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public void setItemActionListener(OnItemViewClickListener<VideoDetail> itemActionListener) {
        this.itemActionListener = itemActionListener;
    }

    /**
     * Builds the header label from the file's modification time, with day and month for the
     * current year and the year added for any other year.
     */
    public final String formatDate(VideoDetail item) {

        var pattern = "dd MMMM";
        var time = new File(item.getPath()).lastModified();
        var instance = Calendar.getInstance();
        instance.setTimeInMillis(time);

        if (instance.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
            pattern = "dd MMMM yyyy";
        }

        return MediaUtils.formatDate(pattern, time);
    }

    /**
     * Orders newest first by swapping the arguments: with times 200 and 100, Long.compare(100,
     * 200) is negative, so the item modified at 200 sorts ahead.
     */
    public static int compareByModified(VideoDetail item, VideoDetail other) {
        var modified1 = new File(item.getPath()).lastModified();
        var modified2 = new File(other.getPath()).lastModified();
        return Long.compare(modified2, modified1);
    }

    public final void rebuildRows() {
        // Sorting first keeps each date's items together, so the header added at the first item of
        // a date sits directly above all of that date's videos.
        Collections.sort(allItems, CategoryMediaAdapter::compareByModified);
        for (VideoDetail item : allItems) {
            var date = formatDate(item);
            // contains compares label strings, so three videos from one day give one header row
            // followed by three video rows.
            if (!rows.contains(date)) {
                rows.add(date);
            }
            rows.add(item);
        }
    }

    public void setItems(List<VideoDetail> items) {
        // Cleared here because rebuildRows only appends.
        this.rows.clear();

        this.allItems.clear();
        this.allItems.addAll(items);

        rebuildRows();
        notifyDataSetChanged();
    }

    public void setFilter(String query) {
        this.filterQuery = query;
        this.rows.clear();

        // An empty or null query leaves rows empty; otherwise titles match case-insensitively
        // through uppercasing and are added in allItems order with no headers.
        if (!TextUtils.isEmpty(query)) {
            for (VideoDetail item : allItems) {
                if (item.getTitle().toUpperCase().contains(query.toUpperCase())) {
                    rows.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void resetFilter() {
        this.filterQuery = null;
        rows.clear();

        rebuildRows();
        notifyDataSetChanged();
    }

    public int indexOfItem(VideoDetail item) {
        return rows.indexOf(item);
    }

    public boolean isVideoAt(int position) {
        return getItemViewType(position) == 0;
    }

    /**
     * True when there are no rows or when every row is a header string, since only video rows
     * count.
     */
    public boolean isEmpty() {
        var itemCount = getItemCount();
        if (itemCount == 0) {
            return true;
        }

        for (var i = 0; i < itemCount; i++) {
            if (isVideoAt(i)) {
                return false;
            }
        }
        return true;
    }

    public void setSelectionMode(boolean selectionMode) {
        // Every row is rebound because each bound row switches between showing its checkbox and
        // its more button.
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    public final Spannable highlight(@NonNull String title) {
        var spannable = new SpannableString(title);
        if (!TextUtils.isEmpty(filterQuery)) {
            // A position in the uppercased title holds only while uppercasing kept its length.
            var upper = title.toUpperCase();
            // lastIndexOf picks the last match: the title "cat cat" with the query "cat" gives
            // start 4 and a span over 4 to 7.
            var start = upper.length() == title.length() ? upper.lastIndexOf(filterQuery.toUpperCase()) : -1;
            if (start != -1) {
                // A ColorStateList with one empty state set matches every view state, so the
                // accent color always applies.
                var color = new ColorStateList(new int[][]{new int[0]},
                        new int[]{ContextCompat.getColor(context, R.color.colorAccent)});
                // A size of -1 keeps the text size, so only the bold style and the color change.
                var textAppearance =
                        new TextAppearanceSpan(null, Typeface.BOLD, -1, color, null);
                spannable.setSpan(textAppearance, start, start + filterQuery.length(),
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;

    }

    public List<VideoDetail> getSelectedItems() {
        // Returns the adapter's own list, so changes made by a caller alter the selection
        // directly.
        return selectedItems;
    }

    /**
     * position must hold a video row, because a header would fail the cast when selecting;
     * deselecting removes one equal entry.
     */
    public final void updateSelection(int position, boolean isSelected) {
        if (isSelected) {
            selectedItems.add((VideoDetail) getItem(position));
        } else {
            selectedItems.remove(getItem(position));
        }
    }

    /**
     * Maps the item to its position in rows; the item must be among the current rows for this to
     * give a valid position.
     */
    public final void updateSelectionFor(VideoDetail item, boolean isSelected) {
        updateSelection(indexOfItem(item), isSelected);
    }

    public boolean isSelected(int position) {
        return selectedItems.contains(getItem(position));
    }

    public boolean isSelected(VideoDetail item) {
        return isSelected(indexOfItem(item));
    }

    public void setItemSelected(int position, boolean isSelected) {
        updateSelection(position, isSelected);
        // Only that row is rebound, which refreshes its checkbox.
        notifyItemChanged(position);
    }

    public void selectAll(boolean selected) {
        selectedItems.clear();
        if (selected) {
            // Selects from allItems rather than rows, so videos left out by a filter are selected
            // too.
            selectedItems.addAll(allItems);
        }
        notifyDataSetChanged();
    }

    public void toggleSelected(VideoDetail item) {
        setSelected(item, !isSelected(item));
    }

    public void toggleSelectAll() {
        // Selects all while fewer items are selected than exist, and clears otherwise: with 3 of 5
        // selected it selects all, and with 5 of 5 it clears.
        selectAll(selectedItems.size() < allItems.size());
    }

    public void setSelected(VideoDetail item, boolean isSelected) {
        setItemSelected(indexOfItem(item), isSelected);
    }

    public void setCheckedChangeListener(OnItemCheckListener<VideoDetail> checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }
}
