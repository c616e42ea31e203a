/*
 * Clicks each home-screen button of MainActivity in turn and checks that the Intent it starts
 * targets the matching tool screen. The buttons and tools arrays are paired by index, so both must
 * keep the same order and length.
 */
package com.renberen.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renberen.feedback.FeedbackActivity;
import com.renberen.videoeditor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Device.setUp();
    }

    @Test
    public void eachHomeButtonOpensItsTool() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.btn_cut, R.id.btn_merge, R.id.btn_rotate, R.id.btn_filter,
                R.id.btn_extract_sound, R.id.btn_replace_sound, R.id.btn_my_studio, R.id.btn_feedback};
        Class<?>[] tools = {VideoCutter.class, VideoMerger.class, VideoRotation.class, VideoFilter.class,
                SoundExtractor.class, SoundReplacement.class, MyStudio.class, FeedbackActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the Intent it returns, so each pass sees only the
            // activity that its own click started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(tools[i].getName(), started.getComponent().getClassName());
        }
    }
}
