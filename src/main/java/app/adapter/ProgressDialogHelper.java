package app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.widget.CustomProgressBar;

import util.MediaUtils;

/**
 * {@link AlertDialog} with a progress bar
 */
public class ProgressDialogHelper {

    /**
     * Built once in the constructor. Every method below acts on this single dialog.
     */
    public AlertDialog dialog;
    public final CustomProgressBar progressBar;
    public final TextView percentView, timeView, headerView;

    /**
     * @param context activity context for instance {@link android.app.Activity}
     */
    public ProgressDialogHelper(Context context) {
        // Inflated without a parent, because the dialog attaches the view itself through setView.
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_progress_bar, null, false);
        progressBar = contentView.findViewById(R.id.custom_progress_bar);
        percentView = contentView.findViewById(R.id.tv_percent);
        timeView = contentView.findViewById(R.id.tv_time);
        headerView = contentView.findViewById(R.id.tv_header);
        // The button calls cancel rather than dismiss, so the cancel listener fires just as it
        // does for a back press.
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClicked);
        dialog = new MaterialAlertDialogBuilder(context).setView(contentView).create();
    }

    private void onCancelClicked(View view) {
        dialog.cancel();
    }

    /**
     * Cancel the dialog, invoking {@link DialogInterface.OnCancelListener}
     */
    public void cancel() {
        dialog.cancel();
    }

    /**
     * Dismiss dialog without triggering {@link DialogInterface.OnCancelListener}
     */
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Check if dialog is showing
     *
     * @return true if it is showing
     */
    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * set dialog cancelable
     *
     * @param cancelable boolean value for cancel mode
     */
    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    /**
     * Set max value of the progress bar
     *
     * @param max max value
     */
    public void setMax(int max) {
        progressBar.setMax(max);
        // Progress and max both go through formatDuration, so they must use the unit it expects.
        timeView.setText(MediaUtils.formatDuration(0) + "/" + MediaUtils.formatDuration(max));
    }

    /**
     * Set dialog cancel listener
     *
     * @param cancelListener instance of {@link DialogInterface.OnCancelListener}
     */
    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        dialog.setOnCancelListener(cancelListener);
    }

    /**
     * Set dialog dismiss listener
     *
     * @param dismissListener instance of {@link android.content.DialogInterface.OnDismissListener}
     */
    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        dialog.setOnDismissListener(dismissListener);
    }

    /**
     * Set dialog show listener
     *
     * @param showListener instance of {@link android.content.DialogInterface.OnShowListener}
     */
    public void setShowListener(DialogInterface.OnShowListener showListener) {
        dialog.setOnShowListener(showListener);
    }

    /**
     * Set progress value
     *
     * @param value progress value less than or equal to the max value
     */
    public void setProgress(int value) {
        progressBar.setProgress(value);
        // This uses integer math: 37 of 150 gives 3700 / 150 = 24%. A max of zero throws
        // ArithmeticException, and a value * 100 above the int range (a value over 21474836)
        // overflows.
        percentView.setText((value * 100 / progressBar.getMax()) + "%");
        timeView.setText(MediaUtils.formatDuration(value) + "/" + MediaUtils.formatDuration(progressBar.getMax()));
    }

    /**
     * Set dialog header text
     *
     * @param headerId resource id of header text
     */
    public void setHeader(@StringRes int headerId) {
        headerView.setText(headerId);
    }

    /**
     * Show the dialog
     */
    public void show() {
        dialog.show();
    }
}
