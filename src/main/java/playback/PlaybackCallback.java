package playback;

/**
 * Listener that PlaybackControl takes and hands back; no caller invokes a member of it yet.
 */
public interface PlaybackCallback {
}
