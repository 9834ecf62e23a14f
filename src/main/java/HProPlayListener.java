/**
 * Callback for reporting an integer play position and the paused state.
 */
public interface HProPlayListener {
    public void playPositionIs(int newPos);
    public void pauseIs(boolean paused);
}
