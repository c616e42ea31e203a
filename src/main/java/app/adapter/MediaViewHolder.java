/*
 * Caches the cover image and the title, date and size or duration text views of a media row so
 * binding skips repeated lookups; the checkable holder builds on it.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renberen.videoeditor.R;

public class MediaViewHolder extends RecyclerView.ViewHolder {

    public ImageView coverView;
    public TextView titleView, dateView, sizeView;

    public MediaViewHolder(View itemView) {
        super(itemView);
        coverView = itemView.findViewById(R.id.iv_cover);
        titleView = itemView.findViewById(R.id.tv_media_title);
        dateView = itemView.findViewById(R.id.tv_media_date);
        sizeView = itemView.findViewById(R.id.tv_media_size_duration);
    }
}
