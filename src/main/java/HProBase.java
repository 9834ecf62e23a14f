/*
 * Contract through which other code reaches applet services, indexed clips, byte-reading helpers
 * and loading flags without depending on a concrete applet.
 */
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.net.URL;

public interface HProBase {
    public AudioClip getAudioClip(URL url);

    public AppletContext getAppletContext();

    public HProClip getClip(int index);

    public void stop();

    public void repaint();

    public Image getImage(URL url);

    /**
     * Byte order and word width are left to each implementation.
     */
    public int getWord(byte buffer[],int offset);

    public int getToUnsigned(byte b);

    boolean loadClipsOnThread();

    boolean shortenBeats();
}
