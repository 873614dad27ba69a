import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the game canvas full screen and runs its frame loop while
 * the application is active.
 */
public class CMIDlet extends MIDlet {
    public static CMIDlet instance;
    public static Platform platform = new Platform();

    public CMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (Game.scene == null) {
            Game.scene = new Game();
        }

        Display.getDisplay(this).setCurrent(Game.scene);
        Game.scene.start();
    }

    protected void pauseApp() {
        Game.scene.stop();
    }

    protected void destroyApp(boolean unconditional) {
        if (Game.scene != null) {
            Game.scene.stop();
        }
    }
}
