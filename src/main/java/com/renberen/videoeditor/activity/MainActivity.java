/*
 * Home screen: each tool button starts its activity with a plain Intent, media read permission is
 * requested on every create, and the activity's lifecycle is passed on to the banner view so it
 * resumes, pauses and is destroyed with the screen.
 */
package com.renberen.videoeditor.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.renberen.feedback.FeedbackActivity;
import com.renberen.firebase.ads.BannerAds;
import com.renberen.videoeditor.R;

/**
 * The home screen: one button a tool, and the banner below them.
 */
public class MainActivity extends BaseActivity {

    public BannerAds bannerAds;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Looked up after setContentView; the lifecycle methods below assume the layout has a
        // banner_ads view.
        bannerAds = findViewById(R.id.banner_ads);
        open(R.id.btn_cut, VideoCutter.class);
        open(R.id.btn_merge, VideoMerger.class);
        open(R.id.btn_rotate, VideoRotation.class);
        open(R.id.btn_filter, VideoFilter.class);
        open(R.id.btn_extract_sound, SoundExtractor.class);
        open(R.id.btn_replace_sound, SoundReplacement.class);
        open(R.id.btn_my_studio, MyStudio.class);
        open(R.id.btn_feedback, FeedbackActivity.class);
        // The lists read the device's media.
        ActivityCompat.requestPermissions(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        bannerAds.onResume();
    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause and destroyed before super.onDestroy, the
        // reverse of onResume's order.
        bannerAds.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        bannerAds.onDestroy();
        super.onDestroy();
    }

    /**
     * Each click starts a new instance of the target with no extras and asks for no result.
     */
    private void open(int buttonId, Class<?> activity) {
        findViewById(buttonId).setOnClickListener(v -> startActivity(new Intent(this, activity)));
    }
}
