import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: track bgm is the resource "bgmN.wav", played while sound is on.
 */
public final class MusicPlayer {
    public Player player;

    public final void play(int bgm, int loops) {
        if (!Game.soundOn) {
            return;
        }

        this.stop();
        try {
            InputStream in = MusicPlayer.class.getResourceAsStream("/bgm" + bgm + ".wav");
            this.player = Manager.createPlayer(in, "audio/x-wav");
            this.player.setLoopCount(loops);
            this.player.start();
        } catch (Exception e) {
            System.out.println("music " + bgm + ": " + e);
        }
    }

    public final void stop() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
