/**
 * What the game asks of the phone beyond the MIDlet itself.
 */
public final class Platform {
    public void exit(CMIDlet midlet) {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
