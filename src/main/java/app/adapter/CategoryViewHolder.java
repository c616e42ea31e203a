/*
 * Holds the category title view of one RecyclerView row, found once when the holder is built so
 * binding can reuse it.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renberen.videoeditor.R;

public class CategoryViewHolder extends RecyclerView.ViewHolder {

    public TextView titleView;

    public CategoryViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.tv_category);
    }
}
