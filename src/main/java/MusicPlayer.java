import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: track bgm is the resource "bgmN.wav", played while sound is on. playing is the
 * track asked for, or -1 when the music is stopped.
 */
public final class MusicPlayer {
    public int playing = -1;
    private Player player;

    public final void play(int bgm, int loops) {
        if (!Game.soundOn) {
            return;
        }

        this.stop();
        this.playing = bgm;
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
        this.playing = -1;
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
