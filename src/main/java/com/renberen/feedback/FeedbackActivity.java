/*
 * Collects a feedback message, a name and an email address, requires each to be non-blank, and
 * sends them through FeedbackClient's service along with the device model, the app's label and the
 * package name. Sending can start from the floating button or from a toolbar action, and the app
 * bar listener set up in onCreate toggles the two in opposite ways as the bar collapses or opens.
 * A successful reply shows a thank-you dialog that closes the screen, and an unsuccessful one
 * shows a toast. hideFab and showFab share the fabAnimating flag so that repeated bar events don't
 * stack animations.
 */
package com.renberen.feedback;

import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import com.renberen.feedback.R.anim;
import com.renberen.feedback.R.color;
import com.renberen.feedback.R.id;
import com.renberen.feedback.R.layout;
import com.renberen.feedback.R.string;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Delayed clears of field errors are posted here with the field's TextInputLayout as their
     * token.
     */
    public final Handler handler = new Handler();
    public ImageView fab;
    public EditText feedbackInput, nameInput, emailInput;
    public TextInputLayout feedbackLayout, nameLayout, emailLayout;
    /**
     * True from the start of hideFab until its fade ends; showFab never sets it.
     */
    public boolean fabAnimating;
    /**
     * Null until onCreateOptionsMenu runs, so the app bar listener checks it and a state change
     * before then only affects the toolbar and the fab.
     */
    public MenuItem sendMenuItem;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layout.activity_feedback);

        Toolbar toolbar = findViewById(id.toolbar);
        setSupportActionBar(toolbar);

        fab = findViewById(id.fab);
        fab.setOnClickListener(this);

        feedbackInput = findViewById(id.et_feedback);
        nameInput = findViewById(id.et_name);
        emailInput = findViewById(id.et_email);

        feedbackLayout = findViewById(id.til_feedback);
        nameLayout = findViewById(id.til_name);
        emailLayout = findViewById(id.til_email);

        AppBarLayout appBarLayout = findViewById(id.app_bar);
        // Only COLLAPSED is tested, so every other state the listener reports counts as open and
        // brings back the fab over a transparent toolbar.
        appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBar, int state) {
                if (state == COLLAPSED) {  // show the send action in the toolbar and hide the fab
                    if (sendMenuItem != null) sendMenuItem.setVisible(true);
                    toolbar.setBackgroundResource(color.toolbar_bg);
                    hideFab();
                } else {            // hide the send action and show the fab
                    if (sendMenuItem != null) sendMenuItem.setVisible(false);
                    toolbar.setBackgroundResource(color.transparent);
                    showFab();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback, menu);
        sendMenuItem = menu.findItem(id.action_send_feedback);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == id.action_send_feedback) {
            // onClick never reads its View argument, so passing null runs the same validation and
            // send as a tap on the fab.
            onClick(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Fields are checked in the order feedback, name, email, and the first blank one ends the
        // method, so only that field gets an error and focus. Text made only of spaces counts as
        // blank because validateField trims it.
        String feedback = validateField(feedbackInput, feedbackLayout);
        if (TextUtils.isEmpty(feedback)) return;

        String name = validateField(nameInput, nameLayout);
        if (TextUtils.isEmpty(name)) return;

        String email = validateField(emailInput, emailLayout);
        if (TextUtils.isEmpty(email)) return;

        // The thanks wait for the server's answer; a failed send says so and leaves the form as
        // it is. Both answers are handled on the UI thread, wherever the call returns.
        FeedbackClient.getService().sendFeedback(name, email, Build.MODEL, getAppName(), getPackageName(), feedback)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                        // Retrofit treats any status outside 200-299 as unsuccessful. For example,
                        // a 500 reaches onFailure as an IOException with the message "HTTP 500",
                        // and the user sees the same toast as for a network error.
                        if (!response.isSuccessful()) {
                            onFailure(call, new IOException("HTTP " + response.code()));
                            return;
                        }
                        // Back and outside taps cannot close the dialog, so it is left through OK.
                        // Any dismissal finishes the activity. A screen already left shows none.
                        runOnUiThread(() -> {
                            if (isFinishing()) return;
                            new MaterialAlertDialogBuilder(FeedbackActivity.this)
                                    .setCancelable(false)
                                    .setMessage(string.thank_you_for_your_feedback)
                                    .setPositiveButton(string.ok, null)
                                    .setOnDismissListener(FeedbackActivity.this::onDialogDismissed)
                                    .show();
                        });
                    }

                    @Override
                    public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                        runOnUiThread(() -> Toast.makeText(FeedbackActivity.this, string.feedback_not_sent, Toast.LENGTH_LONG).show());
                    }
                });
    }

    /**
     * Its signature matches DialogInterface.OnDismissListener, so the dialog builder can take it
     * as a method reference.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        finish();
    }

    public final String getAppName() {
        ApplicationInfo applicationInfo = getApplicationInfo();
        // labelRes is 0 when the label was given as plain text rather than a resource, so
        // nonLocalizedLabel is used. Otherwise getString resolves the resource in the current
        // locale.
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId);
    }

    /**
     * Returns the trimmed text, or null after flagging the field, so callers test the result with
     * TextUtils.isEmpty.
     */
    public final String validateField(EditText editText, TextInputLayout inputLayout) {
        String input = editText.getText().toString().trim();
        if (TextUtils.isEmpty(input)) {
            inputLayout.setError(getString(string.not_be_empty));
            // Only this field's pending clear is replaced; one scheduled for another field still
            // runs.
            handler.removeCallbacksAndMessages(inputLayout);
            // The error clears 1500 ms after the latest failed attempt: a blank field at t=0 and
            // again at t=1000 clears at t=2500, because the first clear was removed above.
            handler.postAtTime(() -> {
                inputLayout.setError(null);
            }, inputLayout, SystemClock.uptimeMillis() + 1500);
            editText.requestFocus();
            return null;
        } else {
            return input;
        }
    }

    public void hideFab() {
        // Returns early when the fab is missing, already fading out or not VISIBLE, so repeated
        // COLLAPSED events start at most one 200 ms fade.
        if (fab == null || fabAnimating || fab.getVisibility() != View.VISIBLE) return;
        fabAnimating = true;
        Animation animOut = AnimationUtils.loadAnimation(this, anim.fab_out);
        animOut.setInterpolator(new LinearInterpolator());
        animOut.setDuration(200L);
        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                fabAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fabAnimating = false;
                // The view stays VISIBLE while the fade plays and becomes GONE only when the fade
                // ends.
                fab.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fab.startAnimation(animOut);
    }

    public void showFab() {
        // Proceeds when the fab is hidden or a hide is still running. A fab that is already
        // visible with no hide in progress is left alone.
        if (fab == null || (fab.getVisibility() == View.VISIBLE && !fabAnimating)) return;
        // Stops any running hide animation before the fab is shown again with the 400 ms overshoot
        // animation.
        fab.clearAnimation();
        fab.setVisibility(View.VISIBLE);//show the fab
        Animation animIn = AnimationUtils.loadAnimation(this, anim.fab_in);
        animIn.setDuration(400L);
        animIn.setInterpolator(new OvershootInterpolator());
        animIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fab.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fab.startAnimation(animIn);
    }
}
