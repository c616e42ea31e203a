/*
 * Hosts two pages, a VideoStudio fragment and then a MusicStudio fragment, in a swipeable pager
 * whose tabs take their labels from the pager's adapter. The screen opens on the page index given
 * in the "extra_current_tab" intent extra. Pages can register a contextual ActionMode through
 * setActionMode, and the activity finishes any registered mode whenever the selected page changes.
 * hideControls and showControls hide or restore the title and tabs, and lock or unlock swiping to
 * match.
 */
package com.renberen.videoeditor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.fragment.MusicStudio;
import com.renberen.videoeditor.fragment.VideoStudio;
import com.renberen.widget.SwipeViewPager;

public class MyStudio extends BaseActivity {
    public ActionMode actionMode;
    public ImageView toolbarTitle;
    public TabLayout tabs;
    public SwipeViewPager viewPager;

    /**
     * The argument is ignored: the stored mode is cleared whichever mode is passed in.
     */
    public void clearActionMode(ActionMode actionMode) {
        this.actionMode = null;
    }

    /**
     * Swiping is disabled together with hiding the tabs, so the page cannot change while the tab
     * strip is gone; showControls reverses all three steps.
     */
    public void hideControls() {
        this.toolbarTitle.setVisibility(View.GONE);
        this.tabs.setVisibility(View.GONE);
        this.viewPager.setSwipeEnable(false);
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_my_studio);
        this.toolbarTitle = findViewById(R.id.toolbar_title);
        this.tabs = findViewById(R.id.tabs);
        this.viewPager = findViewById(R.id.view_pager);
        // Both fragments are created once with the adapter, and getItem returns those same
        // instances. Index 0 is VideoStudio, labelled with R.string.video, and index 1 is
        // MusicStudio, labelled with R.string.audio, so the two arrays must stay in the same
        // order.
        this.viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            public final Fragment[] fragments = {new VideoStudio(), new MusicStudio()};
            public final String[] titles = {MyStudio.this.getString(R.string.video), MyStudio.this.getString(R.string.audio)};

            @Override
            public int getCount() {
                return this.fragments.length;
            }

            @Override
            public Fragment getItem(int position) {
                return this.fragments[position];
            }

            @NonNull
            @Override
            public CharSequence getPageTitle(int position) {
                return this.titles[position];
            }
        });
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Switching tabs ends any selection in progress
                if (MyStudio.this.actionMode != null) {
                    MyStudio.this.actionMode.finish();
                }
            }
        });
        // With no extra the first page opens; SoundExtractor passes 1 to land on the MusicStudio
        // page.
        this.viewPager.setCurrentItem(getIntent().getIntExtra("extra_current_tab", 0));
        // setupWithViewPager builds the tabs from the adapter's getPageTitle values and keeps tab
        // selection and the current page in step.
        this.tabs.setupWithViewPager(this.viewPager);
    }

    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    public void showControls() {
        this.toolbarTitle.setVisibility(View.VISIBLE);
        this.tabs.setVisibility(View.VISIBLE);
        this.viewPager.setSwipeEnable(true);
    }
}
