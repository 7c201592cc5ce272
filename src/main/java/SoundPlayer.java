/*
 * Wraps a single MIDP Player created at construction from a resource under "/music", with the MIME
 * type chosen from the text after the first dot in the name. play starts it with a given loop
 * count only while GameScreen.musicOn is true, and stop stops it. If creation fails before a
 * player exists, player stays null, which both play and stop check.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    /**
     * An unknown extension is passed on unchanged, e.g. "amr", and a name with no dot leaves this
     * empty.
     */
    private String mimeType = "";
    public Player player;

    public SoundPlayer(String name)
    {
        this.player = this.createPlayer(name, -1);
    }

    private Player createPlayer(String name, int loopCount)
    {
        Player p = null;
        int dot = name.indexOf(".");
        if (dot >= 0)
        {
            this.mimeType = name.substring(dot + 1, name.length());
            if (this.mimeType.equals("mid")) this.mimeType = "audio/midi";
            else if (this.mimeType.equals("wav")) this.mimeType = "audio/x-wav";
            else if (this.mimeType.equals("mp3")) this.mimeType = "audio/mpeg";
        }
        try
        {
            // The name is appended with no separator, so "/bgm.mid" reads "/music/bgm.mid".
            byte[] data = GameScreen.readResource("/music" + name);
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            p = Manager.createPlayer(input, this.mimeType);
            p.realize();
            // The creation-time loop count is endless for MIDI and reset to one play for WAV and
            // MP3 below.
            p.setLoopCount(-1);
            VolumeControl volumeControl = (VolumeControl) p.getControl("VolumeControl");
            // Volume is set from GameScreen.volume, so that value must be in the 0 to 100
            // volume range.
            volumeControl.setLevel(GameScreen.volume);
            if (this.mimeType.equals("audio/x-wav") || this.mimeType.equals("audio/mpeg"))
            {
                p.setLoopCount(1);
            }
            input.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return p;
    }

    public final void play(int loopCount)
    {
        // Nothing plays unless GameScreen.musicOn is true.
        if (!GameScreen.musicOn) return;
        if (this.player == null) return;
        try
        {
            // The loop count given here replaces the one set at creation; per the Player API, -1
            // loops forever.
            this.player.setLoopCount(loopCount);
            this.player.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void stop()
    {
        if (this.player == null) return;
        try
        {
            // On the "V8" device keyword the player is deallocated before it is stopped.
            if (GameCanvas.descriptionEquals("V8"))
            {
                this.player.deallocate();
            }
            this.player.stop();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
