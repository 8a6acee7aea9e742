package playback;

/**
 * Listener that PlayerControls takes; no caller invokes a member of it yet.
 */
public interface PlayerCallback {
}
