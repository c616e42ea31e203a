/*
 * Turns sound and video details into shareable URIs and launches chooser intents to open or share
 * them. getSoundUri and getVideoUri choose between a detail's own content URI and a FileProvider
 * URI that getFileUri builds from its file. Each open and share method wraps that URI in an
 * ACTION_VIEW, ACTION_SEND or ACTION_SEND_MULTIPLE intent that carries a read-permission grant, so
 * the receiving app can read the stream.
 */
package com.renberen.videoeditor.provider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.SoundDetail;
import com.renberen.videoeditor.model.VideoDetail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WtfFileProvider extends FileProvider {

    public static Uri getSoundUri(Context context, SoundDetail soundDetail) {
        // An id of -1 uses the detail's file; any other id returns the detail's content URI
        // unchanged.
        if (soundDetail.getId() == -1L) return getFileUri(context, soundDetail.getFile());
        return soundDetail.getContentUri();
    }

    public static Uri getFileUri(Context context, File file) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority, so callers see an exception rather than null.
        return FileProvider.getUriForFile(context, "com.renberen.videoeditor.wtfprovider", file);
    }

    public static Uri getVideoUri(Context context, VideoDetail videoDetail) {
        if (videoDetail.getId() != -1L) return videoDetail.getContentUri();
        return getFileUri(context, videoDetail.getFile());
    }

    public static void openSound(Context context, SoundDetail soundDetail) {
        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read a provider URI it could not
        // otherwise open.
        context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW).
                setDataAndType(getSoundUri(context, soundDetail), soundDetail.getMimeType()).
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), context.getString(R.string.open_with)));
    }

    public static void openVideo(Context context, VideoDetail video) {
        context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW).
                setDataAndType(getVideoUri(context, video), video.getMimeType()).
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), context.getString(R.string.open_with)));
    }

    public static void shareSound(Context context, SoundDetail soundDetail) {
        context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).
                putExtra(Intent.EXTRA_STREAM, getSoundUri(context, soundDetail)).
                setType(soundDetail.getMimeType()).
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), context.getString(R.string.share)));
    }

    public static void shareSounds(Context context, List<SoundDetail> soundDetails) {
        // URIs keep the order of the input list.
        ArrayList<Uri> uris = new ArrayList<>(soundDetails.size());
        for (SoundDetail soundDetail : soundDetails) uris.add(getSoundUri(context, soundDetail));
        // The type comes from the first item alone, so the list must be non-empty or get(0)
        // throws, and items with other MIME types are all sent under the first one's type.
        context.startActivity(Intent.createChooser(new Intent().
                setAction(Intent.ACTION_SEND_MULTIPLE).
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).
                setType(soundDetails.get(0).getMimeType()).
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), context.getString(R.string.share)));

    }

    public static void shareVideo(Context context, VideoDetail video) {
        context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).
                putExtra(Intent.EXTRA_STREAM, getVideoUri(context, video)).
                setType(video.getMimeType()).
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), context.getString(R.string.share)));
    }

    public static void shareVideos(Context context, List<VideoDetail> videos) {
        ArrayList<Uri> uris = new ArrayList<>(videos.size());
        // As in shareSounds, an empty list fails at get(0), and the first video's MIME type stands
        // for all of them.
        for (VideoDetail video : videos) uris.add(getVideoUri(context, video));
        context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND_MULTIPLE).
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).
                setType(videos.get(0).getMimeType()).
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), context.getString(R.string.share)));
    }
}
