// Listener notified by the game screen.
public interface Callback {
    /**
     * Called with no arguments, so implementations receive no details about the event.
     */
    public void onEvent();
}
