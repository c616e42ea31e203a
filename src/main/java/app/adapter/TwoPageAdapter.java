/*
 * Feeds a ViewPager exactly two pages built by the caller: position 0 shows firstView and any
 * other position shows secondView. Each page's view is also its key object, so instantiateItem
 * adds the view to the pager and returns it, isViewFromObject compares by identity, and
 * destroyItem removes the view again. Both pages report the same pageWidth.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

public class TwoPageAdapter extends PagerAdapter {
    public final float pageWidth;
    @NonNull
    public final View firstView;
    @NonNull
    public final View secondView;

    public TwoPageAdapter(@NonNull View firstView, @NonNull View secondView, float pageWidth) {
        this.firstView = firstView;
        this.secondView = secondView;
        this.pageWidth = pageWidth;
    }

    @NonNull
    public View getFirstView() {
        return firstView;
    }

    @NonNull
    public View getSecondView() {
        return secondView;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = position == 0 ? firstView : secondView;
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public float getPageWidth(int position) {
        // ViewPager reads this as a fraction of its own width: 1 fills the pager, and 0.8 leaves a
        // fifth for the next page to show.
        return pageWidth;
    }
}
