/*
 * Represents one media item: an audio clip when the low flag byte is 0, or raw data fetched from a
 * URL when it is 1, which play later opens as a document. load either fetches on the caller's
 * thread or starts a loader thread; that thread's run method reads the connection and, for audio,
 * gets the clip from the base. play, stop and getLoaded all branch on that same flag byte.
 */
import java.applet.AudioClip;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

public class HProClip implements Runnable {
    private boolean enabled = true;
    private boolean unloaded = false;
    private AudioClip clip;
    private AudioClip clip2;
    public URL mediaURL;
    private int flags;
    private HProBase base;
    private byte[] mediaData;
    private Vector params;
    private boolean allowedToCheckClip = false;

    Thread loader;

    public void run() {
	try {
	    URLConnection connection = mediaURL.openConnection();
	    InputStream in = connection.getInputStream();
	    if ((flags & 0xff) == 0) {
		while (in.available() > 0)
		    in.read();
	    } else {
		int length = connection.getContentLength();
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int got;
		// Reads up to the declared content length, capping each read so it never passes that
		// length, or until end of stream when the length is unknown (negative).
		while ((length < 0 || received.size() < length)
		       && (got = in.read(chunk, 0, length < 0 ? chunk.length
					  : Math.min(chunk.length, length - received.size()))) != -1)
		    received.write(chunk, 0, got);
		mediaData = received.toByteArray();
	    }
	} catch (IOException e) {
	    // On an I/O failure nothing is set, so getLoaded keeps reporting false.
	    return;
	} catch (SecurityException e) {
	    // A one-byte placeholder lets getLoaded report the data as loaded although it could not be
	    // read.
	    mediaData = new byte[1];
	}
	if ((flags & 0xff) == 0) {
	    clip = base.getAudioClip(mediaURL);
	    clip2 = clip;
	    clip.play();
	    clip.stop();
	    allowedToCheckClip = true;
	    loader = null;
	}
    }

    public HProClip(AudioClip ac) {
	clip = ac;
	clip2 = ac;
	allowedToCheckClip = true;
    }

    public HProClip(URL url, Vector fileparams, int clip_flags) {
	try {
	    mediaURL = new URL(url, (String)fileparams.elementAt(0));
	} catch (MalformedURLException e) {
	    return;
	}
	flags = clip_flags;
	params = fileparams;
    }

    public void load(HProBase hpro) {
	base = hpro;
	switch (flags & 0xff) {
	case 0:
	    if (clip == null) {
		if (hpro.loadClipsOnThread())
		    startThread();
		else {
		    clip = hpro.getAudioClip(mediaURL);
		    allowedToCheckClip = true;
		}
	    }
	    // With threaded loading clip may still be null here; run later sets clip and clip2
	    // together.
	    if (clip2 == null) {
		clip2 = clip;
	    }
	    break;
	case 1:
	    if (mediaData == null)
		startThread();
	    break;
	}
    }

    private void startThread() {
	if (loader != null) {
	    loader.stop();
	}
	loader = new Thread(this);
	loader.start();
    }

    public int getFlags() {
	return flags;
    }

    public void stop() {
	switch (flags & 0xff) {
	case 0:
	    if (clip != null)
		clip.stop();
	    if (clip2 != null) {
		clip2.stop();
	    }
	    break;
	}
    }

    public void play(int jump) {
	if (enabled && !unloaded) {
	    switch (flags & 0xff) {
	    case 0:
		if (clip != null) {
		    // The jump value picks a reference by parity: even plays clip, odd plays clip2 when
		    // set, e.g. jump 3 plays clip2.
		    if (jump % 2 == 0 || clip2 == null)
			clip.play();
		    else
			clip2.play();
		}
		break;
	    case 1:
		if (mediaData != null) {
		    try {
			// Uses the second parameter as the target frame; a one-entry vector makes elementAt
			// throw and falls back to the plain showDocument, while a null entry shows nothing.
			if (params.elementAt(1) != null)
			    base.getAppletContext().
				showDocument(mediaURL, (String)params.elementAt(1));
		    } catch (ArrayIndexOutOfBoundsException e) {
			base.getAppletContext().
			    showDocument(mediaURL);
		    }
		}
		break;
	    }
	}
    }

    public void playArg(int jump, int arg) {
	play(arg);
    }

    public void setUnloaded(boolean flag) {
	if (flag) {
	    stop();
	}
	unloaded = flag;
    }

    public void setEnabled(boolean flag) {
	if (!flag) {
	    stop();
	}
	enabled = flag;
    }

    public boolean getLoaded() {
	switch (flags & 0xff) {
	case 0:
	    // Audio counts only once allowedToCheckClip is set; an unloaded item never counts, and
	    // other flag values always report false.
	    if (allowedToCheckClip && clip != null && !unloaded)
		return true;
	    break;
	case 1:
	    if (mediaData != null && !unloaded)
		return true;
	    break;
	}
	return false;
    }

}
