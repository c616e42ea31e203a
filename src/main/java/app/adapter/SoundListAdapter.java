/*
 * Shows sound files in a RecyclerView as one mixed list, displayItems, where String entries are
 * date headers and SoundDetail entries are sound rows, and the entry's type decides the view type.
 * setSounds copies the sounds into allSounds, and rebuildItems sorts them newest first by file
 * modification time and then adds each header followed by its sounds. filter replaces the shown
 * list with matching sounds and no headers, and clearFilter rebuilds the grouped list. Selection
 * is kept in selectedSounds, and in selection mode each row's checkbox updates that list before it
 * notifies the check listener.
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
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import listener.OnItemCheckListener;
import listener.OnItemClickListener;
import listener.OnItemLongClickListener;
import listener.OnItemViewClickListener;

import com.bumptech.glide.Glide;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.SoundDetail;
import util.MediaUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SoundListAdapter extends RecyclerView.Adapter{
    public final Context context;
    /**
     * The rows RecyclerView shows, so every adapter position indexes this list; it is rebuilt from
     * allSounds rather than edited in place.
     */
    public final ArrayList<Object> displayItems = new ArrayList<>();
    /**
     * Full set of sounds from setSounds, used as the source for rebuilding, filtering and
     * select-all.
     */
    public final ArrayList<SoundDetail> allSounds = new ArrayList<>();
    /**
     * Membership is tested with contains and remove, which use SoundDetail.equals.
     */
    public final ArrayList<SoundDetail> selectedSounds = new ArrayList<>();
    /**
     * Set by filter and cleared by clearFilter; highlightMatch reads it each time a title is
     * bound.
     */
    @Nullable public String searchQuery;
    public boolean selectionMode;
    /**
     * A fallback cover is chosen as id modulo the array length, so a given sound always gets the
     * same cover; for example, id 7 gives 7 % 5 = 2, the third drawable.
     */
    public static final int[] COVER_IDS = {
            R.drawable.default_music_cover_1,
            R.drawable.default_music_cover_2,
            R.drawable.default_music_cover_3,
            R.drawable.default_music_cover_4,
            R.drawable.default_music_cover_5
    };
    /**
     * Each listener is optional, and a null listener drops its event.
     */
    public OnItemCheckListener<SoundDetail> checkListener;
    public OnItemClickListener<SoundDetail> clickListener;
    public OnItemLongClickListener<SoundDetail> longClickListener;
    public OnItemViewClickListener<SoundDetail> viewClickListener;

    public SoundListAdapter(@NonNull Context context) {
        this.context = context;
    }

    /**
     * The arguments are swapped in Long.compare to give newest first: A modified at 2000 and B at
     * 1000 give compare(1000, 2000) < 0, so A sorts first. File.lastModified returns 0 for a
     * missing file, so such files sort last.
     */
    public static int compareByModifiedDesc(@NonNull SoundDetail a, @NonNull SoundDetail b) {
        File fileA = new File(a.getPath());
        File fileB = new File(b.getPath());
        long lastModifiedA = fileA.lastModified();
        long lastModifiedB = fileB.lastModified();
        return Long.compare(lastModifiedB, lastModifiedA);
    }

    /**
     * Returns false without a listener, so the long click is not consumed.
     */
    private boolean onItemLongClick(@NonNull SoundDetail s, @NonNull View v) {
        return longClickListener != null && longClickListener.onItemLongClick(v, s);
    }

    private void onItemClick(@NonNull SoundDetail s, @NonNull View v) {
        if (clickListener != null) {
            clickListener.onItemClick(v, s);
        }
    }

    /**
     * The selection is updated first, so the listener already sees the change in selectedSounds.
     */
    private void onItemChecked(@NonNull SoundDetail s, @NonNull CompoundButton b, boolean checked){
        updateSelectionFor(s, checked);
        if (checkListener != null) {
            checkListener.onItemCheckedChanged(b, checked, s);
        }
    }

    private void onItemViewClick(@NonNull SoundDetail s, @NonNull View v){
        if (viewClickListener != null) {
            viewClickListener.onItemViewClick(v, s);
        }
    }

    /**
     * Returns -1 when the sound is not currently shown, for example when a filter has removed it.
     */
    public int indexOfSound(@NonNull SoundDetail s) {
        return displayItems.indexOf(s);
    }

    /**
     * The year is left out for files modified in the current calendar year. The returned string is
     * also the grouping key that rebuildItems checks.
     */
    @NonNull
    public final String formatDateHeader(@NonNull SoundDetail s) {
        File f = new File(s.getPath());
        long lastModifiedMillis = f.lastModified();

        Calendar lastModifiedCal = Calendar.getInstance();
        lastModifiedCal.setTimeInMillis(lastModifiedMillis);

        int lastModifiedYear = lastModifiedCal.get(Calendar.YEAR);

        Calendar today = Calendar.getInstance();
        int currentYear = today.get(Calendar.YEAR);
        String format = (lastModifiedYear == currentYear) ? "dd MMMM" : "dd MMMM yyyy";
        return MediaUtils.formatDate(format, lastModifiedMillis);
    }

    /**
     * The match ignores case because both strings are uppercased, and only the last occurrence is
     * styled bold in the accent colour. For example, the title "Beat beat" with the query "beat"
     * gives "BEAT BEAT", lastIndexOf returns 5, and the span covers 5 to 9. With no query or no
     * match, the text is returned unstyled.
     */
    @NonNull
    public final Spannable highlightMatch(String s) {
        Spannable text = new SpannableString(s);
        if (!TextUtils.isEmpty(searchQuery)) {
            s = s.toUpperCase();
            String q = searchQuery.toUpperCase();
            // A position in the uppercased title holds only while uppercasing kept its length.
            int matchStartIdx = s.length() == text.length() ? s.lastIndexOf(q) : -1;
            if (matchStartIdx != -1) {
                // A single state set that is empty matches every view state, so the accent colour
                // applies at all times.
                ColorStateList fgColor = new ColorStateList(new int[][]{
                        new int[]{}
                }, new int[]{
                        ContextCompat.getColor(context, R.color.colorAccent)
                });

                // A size of -1 and null family and link colour leave the text's own values
                // unchanged.
                TextAppearanceSpan highlightSpan = new TextAppearanceSpan(
                        null, Typeface.BOLD, -1, fgColor, null);

                int matchEndIdx = matchStartIdx + searchQuery.length();
                text.setSpan(highlightSpan, matchStartIdx, matchEndIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    // Sorts newest first and puts a date header before each group of sounds
    public final void rebuildItems() {
        // Sorts allSounds in place, so after this call the backing list itself is ordered newest
        // first.
        Collections.sort(allSounds, SoundListAdapter::compareByModifiedDesc);
        for (SoundDetail s : allSounds) {
            String dateHeader = formatDateHeader(s);
            // After the sort, sounds that share a header are adjacent, so each header is added
            // once, before the first sound of its group. Callers clear displayItems first.
            if (!displayItems.contains(dateHeader)) {
                displayItems.add(dateHeader);
            }
            displayItems.add(s);
        }
    }

    public final void onBindCategoryHolder(@NonNull CategoryViewHolder holder, int position) {
        // The cast holds because this method is reached only for view type 1, which
        // getItemViewType gives only to String entries.
        String categoryName = (String) getItem(position);
        holder.titleView.setText(categoryName);
    }

    public final void onBindSoundHolder(@NonNull CheckableMediaViewHolder holder, int position) {
        SoundDetail media = (SoundDetail) getItem(position);
        int coverId = COVER_IDS[(int) (media.getId() % COVER_IDS.length)];
        // Glide shows the fallback cover while loading and if the album art fails to load.
        Glide.with(context)
                .load(media.getAlbumArtUri())
                .centerCrop()
                .error(coverId).placeholder(coverId)
                .into(holder.coverView);
        File file = new File(media.getPath());
        holder.titleView.setText(highlightMatch(media.getTitle()));
        // The row date uses the locale's short format, separate from the header's pattern.
        holder.dateView.setText(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(file.lastModified()));
        holder.sizeView.setText(String.format(Locale.getDefault(), "%1$s  %2$s %3$s",
                Formatter.formatFileSize(context, file.length()),
                MediaUtils.formatDuration(media.getDuration()),
                media.getExtension()));
        // Holders are recycled, so the listeners are set again on each bind, and each lambda
        // captures this row's sound.
        holder.itemView.setOnClickListener(v -> onItemClick(media, v));
        holder.itemView.setOnLongClickListener(v -> onItemLongClick(media, v));

        // Both visibilities are set in each branch because a recycled holder may still show the
        // other mode's controls.
        if (selectionMode) {
            // Without first setting the listener to null, the listener is still triggered on calling setChecked
            holder.moreButton.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(selectedSounds.contains(media));
            holder.checkBox.setOnCheckedChangeListener((b, checked) -> onItemChecked(media, b, checked));
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.moreButton.setOnClickListener(v -> onItemViewClick(media, v));
        }
    }

    /**
     * position indexes displayItems. Selecting adds without checking membership, and deselecting
     * removes one equal entry.
     */
    public final void updateSelection(int position, boolean selected) {
        if (selected) {
            selectedSounds.add((SoundDetail) getItem(position));
        } else {
            selectedSounds.remove(getItem(position));
        }
    }

    /**
     * Converts the sound to its displayed position, so this works only for sounds present in
     * displayItems.
     */
    public final void updateSelectionFor(@NonNull SoundDetail s, boolean checked) {
        int pos = indexOfSound(s);
        updateSelection(pos, checked);
    }

    public void setOnItemCheckListener(OnItemCheckListener<SoundDetail> listener) {
        this.checkListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener<SoundDetail> listener) {
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener<SoundDetail> listener) {
        this.longClickListener = listener;
    }

    public void setOnItemViewClickListener(OnItemViewClickListener<SoundDetail> listener) {
        this.viewClickListener = listener;
    }

    /**
     * Clears the query and restores the grouped, dated list built from allSounds.
     */
    public void clearFilter() {
        searchQuery = null;
        displayItems.clear();
        rebuildItems();
        notifyDataSetChanged();
    }

    /**
     * The sounds are copied into allSounds, so later changes to the caller's list do not reach the
     * adapter. selectedSounds is left as it is.
     */
    public void setSounds(@NonNull List<SoundDetail> sounds) {
        displayItems.clear();
        allSounds.clear();
        allSounds.addAll(sounds);
        rebuildItems();
        notifyDataSetChanged();
    }

    public void setSelected(SoundDetail sound, boolean selected) {
        setSelectedAt(indexOfSound(sound), selected);
    }

    public void setSelectedAt(int position, boolean selected) {
        updateSelection(position, selected);
        // Rebinds only that row, so its checkbox reflects the new state.
        notifyItemChanged(position);
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    public void toggleSelection(SoundDetail sound) {
        final boolean selected = !isSelected(sound);
        setSelected(sound, selected);
    }

    /**
     * Fewer selected than the total selects all; otherwise the selection is cleared. For example,
     * 3 of 5 selected selects all, and 5 of 5 clears.
     */
    public void toggleSelectAll() {
        selectAll(selectedSounds.size() < allSounds.size());
    }

    public void selectAll(boolean select) {
        // Clearing first means select-all never leaves duplicates. The full rebind refreshes every
        // visible checkbox.
        selectedSounds.clear();
        if (select) {
            selectedSounds.addAll(allSounds);
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps sounds whose uppercased title contains the uppercased constraint, in allSounds'
     * current order and without headers. For example, "ab" matches "Cab ride". A null or empty
     * constraint leaves the list empty until clearFilter.
     */
    public void filter(String constraint) {
        searchQuery = constraint;
        displayItems.clear();
        if (!TextUtils.isEmpty(constraint)) {
            for (SoundDetail s : allSounds) {
                String titleCap = s.getTitle().toUpperCase();
                constraint = constraint.toUpperCase();
                if (titleCap.contains(constraint)) {
                    displayItems.add(s);
                }
            }
        }
        notifyDataSetChanged();
    }

    public boolean isSelectedAt(int position) {
        return selectedSounds.contains(getItem(position));
    }

    public boolean isMediaItem(int position) {
        return getItemViewType(position) == 0;
    }

    public boolean isSelected(SoundDetail sound) {
        return isSelectedAt(indexOfSound(sound));
    }

    /**
     * A list that holds only headers counts as empty, as does a list with no rows.
     */
    public boolean isEmpty() {
        int count = getItemCount();
        if (count == 0) {
            return true;
        }
        for (int position = 0; position < count; position++) {
            if (isMediaItem(position)) {
                return false;
            }
        }
        return true;
    }

    @NonNull
    public List<SoundDetail> getSelectedSounds() {
        return selectedSounds;
    }

    @Override
    public int getItemViewType(int position) {
        // String entries are headers (type 1); any other entry is a sound row (type 0).
        return getItem(position) instanceof String ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 inflates the header layout, and every other type inflates the media row.
        if (viewType ==1) {
            return new CategoryViewHolder(LayoutInflater.from(context).inflate(R.layout.item_category, parent, false));
        }
        return new CheckableMediaViewHolder(LayoutInflater.from(context).inflate(R.layout.item_studio_media, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            onBindSoundHolder((CheckableMediaViewHolder) holder, position);
        } else {
            onBindCategoryHolder((CategoryViewHolder) holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    /**
     * Positions outside 0 to getItemCount() - 1 throw, because ArrayList.get checks bounds.
     */
    public Object getItem(int position) {
        return displayItems.get(position);
    }
}
