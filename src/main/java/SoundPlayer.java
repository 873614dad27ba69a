import javax.microedition.media.Manager;

/**
 * Sound effects by id, played as short tones while sound is on.
 */
public final class SoundPlayer {
    public int lastPlayed = -1;

    public final void play(int id) {
        if (!Game.soundOn) {
            return;
        }

        this.lastPlayed = id;
        try {
            Manager.playTone(60 + id, 60, 60);
        } catch (Exception e) {
            System.out.println("tone " + id + ": " + e);
        }
    }
}
