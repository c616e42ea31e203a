// Stand-in for the encoder's filter effect base type; each effect carries the ffmpeg filter Mp4Composer applies.
package composefilter;

public class VideoFilterEffect {

    private final String ffmpegFilter;

    protected VideoFilterEffect(String ffmpegFilter) {
        this.ffmpegFilter = ffmpegFilter;
    }

    public String getFfmpegFilter() {
        return ffmpegFilter;
    }
}
