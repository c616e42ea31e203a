/*
 * Asks the user for a name for a new video or audio file and checks that the name is not empty and
 * that no file of that name exists. The extension decides both the kind of file, since only .mp4
 * means video, and the folder or media collection that is searched. show() proposes a free name,
 * the text watcher re-checks it while the user types, and OK trims the name and checks it once
 * more. It then builds a VideoDetail or SoundDetail with the full path and passes it to the
 * callback. The length of the name is not limited.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.SoundDetail;
import com.renberen.videoeditor.model.VideoDetail;

import app.media.StorageDirs;

import util.MediaUtils;

import java.io.File;

/**
 * A un-constrained video/audio name validator dialog. It doesn't check minimum and/or maximum character
 */
public class FileNameDialog {

    public final Context context;
    public final String extension;
    public final File directory;
    public final boolean isVideo;
    /**
     * Optional; when null, OK only checks the name and closes the dialog.
     */
    public NameConfirmListener callback;
    public String defaultName;

    /**
     * @param context   activity context for instance {@link android.app.Activity} context
     * @param extension file extension with dot. for e.g .mp4
     */
    public FileNameDialog(@NonNull Context context, @NonNull String extension) {
        this.context = context;
        // Case is ignored, so .MP4 is also video; every other extension, such as .mp3, is treated
        // as audio and saved under the music folder.
        isVideo = extension.equalsIgnoreCase(".mp4");
        directory = isVideo ? StorageDirs.getMoviesDir() : StorageDirs.getMusicDir();
        this.extension = extension;
    }

    /**
     * Set callback to receive model, a {@link VideoDetail} or {@link SoundDetail}
     *
     * @param callback instance of {@link NameConfirmListener}
     * @return current dialog
     */
    public FileNameDialog setCallback(NameConfirmListener callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Set file name
     *
     * @param defaultName name of the video/audio file to edit
     * @return the current dialog
     */
    public FileNameDialog setDefaultName(String defaultName) {
        this.defaultName = defaultName;
        return this;
    }

    /**
     * Show dialog
     */
    public void show() {
        // The builder's show() creates the dialog and inflates the layout, which has to happen
        // before findViewById below can return the views.
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setView(R.layout.dialog_validate_name)
                .show();
        TextInputLayout inputLayout = dialog.findViewById(R.id.text_input_layout);
        EditText nameEditText = dialog.findViewById(R.id.et_file_name);
        String baseName = TextUtils.isEmpty(defaultName) ? "" + System.currentTimeMillis() : defaultName;
        int count = 1;
        // The loop below appends an increasing counter until a free name is found: with base clip
        // and both clip and clip 1 taken, it yields clip 2. Each check also sets or clears the
        // error shown on the input.
        String fileName = baseName;
        while (!isNameAvailable(inputLayout, fileName)) fileName = baseName + " " + count++;
        nameEditText.setText(fileName);
        nameEditText.setSelection(fileName.length());
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only updates the error text while typing; the result is dropped, and OK checks
                // the name again.
                isNameAvailable(inputLayout, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismissDialog(dialog, v));
        dialog.findViewById(R.id.btn_ok).setOnClickListener(v -> onOkClicked(nameEditText, inputLayout, dialog, v));
    }

    /**
     * Returns false and shows an error on the layout when the name is empty or taken, otherwise
     * clears the error and returns true, so every call also updates the UI.
     */
    public final boolean isNameAvailable(TextInputLayout inputLayout, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            inputLayout.setError(context.getString(R.string.msg_not_be_empty));
            return false;
        }
        if (MediaUtils.isScopedStorage()) {
            Uri mediaUri = isVideo ? MediaStore.Video.Media.getContentUri("external") : MediaStore.Audio.Media.getContentUri("external");
            // The extension is appended when missing, so "clip" and "clip.mp4" check the same
            // entry. The names are compared ignoring case, as the files on disk are.
            try (Cursor cursor = context.getContentResolver()
                    .query(mediaUri, null, MediaStore.MediaColumns.DISPLAY_NAME + " = ? COLLATE NOCASE", new String[]{fileName.endsWith(extension) ? fileName : fileName + extension}, null)) {
                // Any matching row means the name is taken; a null cursor is treated as no match.
                if (cursor != null && cursor.moveToNext()) {
                    inputLayout.setError(context.getString(R.string.msg_file_already_exists));
                    return false;
                }
            }
        } else {
            // listFiles returns null when the folder is missing or unreadable, in which case every
            // name counts as free.
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    // A name already ending with the extension is compared as it is; otherwise the
                    // extension is added first, so clip is tested against clip.mp4.
                    if (fileName.endsWith(extension)) {
                        if (file.getName().equalsIgnoreCase(fileName)) {
                            inputLayout.setError(context.getString(R.string.msg_file_already_exists));
                            return false;
                        }
                    } else {
                        if (file.getName().equalsIgnoreCase(fileName + extension)) {
                            inputLayout.setError(context.getString(R.string.msg_file_already_exists));
                            return false;
                        }
                    }
                }
            }
        }
        inputLayout.setError(null);
        return true;
    }

    private void onOkClicked(EditText editText, TextInputLayout inputLayout, AlertDialog dialog, View v) {
        // Trims the name, then writes the trimmed name back so the field shows exactly what is
        // checked and saved.
        String name = editText.getText().toString().trim();
        editText.setText(name);
        editText.setSelection(name.length());

        // Checked again because the watcher's result isn't kept; on failure the dialog stays open
        // with the error shown.
        if (!isNameAvailable(inputLayout, name)) {
            return;
        }

        if (callback != null) {
            // Example: clip becomes clip.mp4; the title below is everything before the last dot,
            // so clip, and the path is the folder plus /clip.mp4.
            if (!name.endsWith(extension)) name += extension;
            if (isVideo)
                callback.onConfirmed(new VideoDetail(-1, name.substring(0, name.lastIndexOf(".")), name, context.getString(R.string.artist_name), directory + "/" + name, 0, 0, 0, 0, 0));
            else
                callback.onConfirmed(new SoundDetail(-1, -1, name.substring(0, name.lastIndexOf(".")), name, directory + "/" + name, 0, 0, 0));
        }
        dialog.dismiss();
    }

    /**
     * Cancels rather than dismisses, so a cancel listener set on the dialog also runs.
     */
    public static void dismissDialog(AlertDialog dialog, View view) {
        dialog.cancel();
    }

    /**
     * A listener interface to get callback
     */
    public interface NameConfirmListener {

        /**
         * @param model {@link SoundDetail} or {@link VideoDetail}
         */
        void onConfirmed(@NonNull Object model);
    }
}
