/*
 * Adds a checkbox and a more button to the media row holder, looking both up once from the row
 * view; the checkbox id is read from the imported AppCompat R class, the button id from the app's
 * own R.
 */
package app.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.R;

public class CheckableMediaViewHolder extends MediaViewHolder {

    public ImageView moreButton;
    public CheckBox checkBox;

    public CheckableMediaViewHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.checkbox);
        moreButton = itemView.findViewById(com.renberen.videoeditor.R.id.ib_more);
    }
}
