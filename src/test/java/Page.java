import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * A recording host for the tests: a page in a temporary folder that holds
 * its applets and songs. Its audio clips record each play ("a" for
 * audio/a.wav) and stop ("-a"); showDocument records the URL and target;
 * as a play listener it records positions and "pause" / "resume".
 */
class Page implements AppletContext, HProPlayListener {
    final File dir;
    /**
     * Vector is synchronized. Player threads add to these while the test thread reads them.
     */
    final Vector played = new Vector();
    final Vector shown = new Vector();
    final Vector heard = new Vector();
    private Hashtable applets = new Hashtable();

    static {
	HyperceivePro.soundSystemStarted = true; // the first preload's one-second warm-up play is not looked at
    }

    Page() throws IOException {
	dir = Files.createTempDirectory("page").toFile();
    }

    void write(String name, byte[] bytes) throws IOException {
	FileOutputStream out = new FileOutputStream(new File(dir, name));
	out.write(bytes);
	out.close();
    }

    /** Hands the applet its stub with the given name, value pairs of parameters. */
    Applet add(String name, final Applet applet, String... params) {
	// Parameters come in name, value pairs. A name never given reads as null.
	final Hashtable values = new Hashtable();
	for (int i = 0; i < params.length; i += 2)
	    values.put(params[i], params[i+1]);
	applet.setStub(new AppletStub() {
		public boolean isActive() { return true; }
		// Both bases are the temporary folder, so relative song, clip and image names resolve
		// inside it.
		public URL getDocumentBase() { return url(""); }
		public URL getCodeBase() { return url(""); }
		public String getParameter(String name) { return (String)values.get(name); }
		public AppletContext getAppletContext() { return Page.this; }
		public void appletResize(int width, int height) {}
	    });
	applets.put(name, applet);
	return applet;
    }

    /** A HyperceivePro named "hp" playing the song file, started as the host starts it. */
    HyperceivePro player(String songfile) {
	HyperceivePro hp = (HyperceivePro)add("hp", new HyperceivePro(),
					     "audiobase", "audio", "songfile", songfile, "colour", "1,2,3");
	hp.init();
	hp.start();
	hp.addPlayListener(this);
	return hp;
    }

    URL url(String name) {
	try {
	    // File.toURI ends an existing directory with a slash, so names resolve inside the folder
	    // rather than beside it.
	    return new URL(dir.toURI().toURL(), name);
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}
    }

    private String name(URL url) {
	// Strips the folder's path: ".../page123/audio/a.wav" gives "audio/a.wav".
	return url.getPath().substring(url("").getPath().length());
    }

    /** The plays so far, in order, separated by spaces. */
    String plays() {
	String s = "";
	for (int i = 0; i < played.size(); i++)
	    if (!((String)played.elementAt(i)).startsWith("-"))
		s += " " + played.elementAt(i);
	return s.trim();
    }

    static void waitFor(BooleanSupplier condition) {
	// Up to 1000 checks 20 ms apart, about 20 seconds. Interrupts are ignored, and the assert
	// fails if the condition never holds.
	for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
	    try {
		Thread.sleep(20);
	    } catch (InterruptedException e) {
	    }
	}
	assertTrue(condition.getAsBoolean());
    }

    void waitForEnd() {
	// Position -1 is what the player reports when playing ends.
	waitFor(() -> heard.contains("-1"));
    }

    public void playPositionIs(int pos) { heard.addElement("" + pos); }
    public void pauseIs(boolean paused) { heard.addElement(paused ? "pause" : "resume"); }

    public AudioClip getAudioClip(URL url) {
	// Names outside audio/ or not ending in .wav are recorded whole.
	final String clip = name(url).replaceFirst("^audio/(.*)\\.wav$", "$1");
	return new AudioClip() {
		public void play() { played.addElement(clip); }
		public void loop() {}
		public void stop() { played.addElement("-" + clip); }
	    };
    }

    /**
     * Every image is a blank 20 by 20, which sets each button's width.
     */
    public Image getImage(URL url) { return new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB); }
    public Applet getApplet(String name) { return (Applet)applets.get(name); }
    public Enumeration getApplets() { return applets.elements(); }
    public void showDocument(URL url) { shown.addElement(name(url)); }
    public void showDocument(URL url, String target) { shown.addElement(name(url) + " " + target); }
    public void showStatus(String status) {}
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator getStreamKeys() { return null; }

    /** An INFS song (format version 3) built as bytes. */
    static class Song {
	private ByteArrayOutputStream clips = new ByteArrayOutputStream();
	private ByteArrayOutputStream events = new ByteArrayOutputStream();
	private int n_clips;

	/** A clip record: flags, then its URLs. */
	Song clip(int flags, String... urls) {
	    word(clips, flags);
	    word(clips, urls.length);
	    for (int i = 0; i < urls.length; i++) {
		clips.writeBytes(urls[i].getBytes());
		clips.write(0);
	    }
	    n_clips++;
	    return this;
	}

	/** Event bytes. */
	Song on(int... bytes) {
	    for (int i = 0; i < bytes.length; i++)
		events.write(bytes[i]);
	    return this;
	}

	/** A little-endian word in the events. */
	Song word(int w) {
	    word(events, w);
	    return this;
	}

	/**
	 * Layout: 8-byte magic and version, clip count at 8, beat count at 12, 20 zero bytes, then the
	 * clip records from 36. Zero padding follows to a multiple of 4, then the events. One clip
	 * "a.wav" ends at 50 and is padded to 52.
	 */
	byte[] bytes(int beats) {
	    ByteArrayOutputStream song = new ByteArrayOutputStream();
	    song.writeBytes(new byte[] {'I', 'N', 'F', 'S', 0, 3, 0, 0});
	    word(song, n_clips);
	    word(song, beats);
	    song.writeBytes(new byte[20]);
	    song.writeBytes(clips.toByteArray());
	    while (song.size() % 4 != 0)
		song.write(0);
	    song.writeBytes(events.toByteArray());
	    return song.toByteArray();
	}

	private static void word(ByteArrayOutputStream out, int w) {
	    for (int i = 0; i < 4; i++)
		out.write(w >> (8 * i));
	}
    }
}
