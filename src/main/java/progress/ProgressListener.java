package progress;

/** Hears the percent of a download as it rises. */
public interface ProgressListener {
    void onProgress(int percent);
}
