/*
 * Collects ffmpeg arguments in order through a chainable addArg; getArgs returns them as an array
 * and toString joins them after the word ffmpeg, separated by spaces.
 */
package app.media;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class FfmpegCommand {
    public final ArrayList<String> args = new ArrayList<>();

    public String[] getArgs() {
        return args.toArray(new String[0]);
    }

    public FfmpegCommand addArg(String str) {
        args.add(str);
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ffmpeg");
        for (String str : args) {
            builder.append(" ").append(str);
        }
        return builder.toString();
    }
}
