/*
 * Requests and releases lasting media audio focus, using the AudioFocusRequest API on API 26 and
 * later and the older listener-based calls below it. The constructor builds the request once, so
 * requestFocus and abandonFocus on newer systems pass the same object.
 */
package app.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;

public class AudioFocusHelper {
    /**
     * Stays null below API 26, where only the listener is used.
     */
    public AudioFocusRequest focusRequest;
    public final AudioManager audioManager;
    public final AudioManager.OnAudioFocusChangeListener focusChangeListener;

    public AudioFocusHelper(@NonNull Context context, @NonNull AudioManager.OnAudioFocusChangeListener listener, @NonNull Handler handler) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        focusChangeListener = listener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Media usage and music content describe playback; accepting delayed gain means a
            // grant may arrive later through the listener on the given handler.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            //这里添加AudioAttributes属性信息
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(listener, handler)
                    .build();
        }
    }

    public void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //API大于等于26时请求焦点
            audioManager.requestAudioFocus(focusRequest);
        } else {
            // Below API 26 the listener stands for the request, and abandonFocus releases by that
            // same listener.
            audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    public void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //API大于等于26时释放焦点
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
    }
}
