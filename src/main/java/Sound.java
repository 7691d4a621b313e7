import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays track n from the resource /n.mid, one track at a time. */
public final class Sound {

    Player player;

    public final void play(int track) {
        stop();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
            player.setLoopCount(-1);
            player.start();
        } catch (Exception ex) {
        }
    }

    public final void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
