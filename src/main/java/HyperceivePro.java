/*
 * Applet that fetches a binary song file, parses its header and clip table into HProClip objects,
 * and hands the bytes and the offset of their event list to an HProPlayer. init resolves the audio
 * base URL and the song URL, start parses the file on its first call and creates the player, and
 * stop or destroy tear the player down. The class's own run() serves two threads: a loader that
 * waits for each clip to load, or, when changeSong has set runIsChange, a change thread that swaps
 * in a new song. loadFile writes only the new* fields, which are copied into the live fields after
 * a successful load; dieOnInit is the failure flag shared by all of these steps.
 */
import java.applet.Applet;
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class HyperceivePro extends Applet implements HProBase, Runnable {

  static final int MAJOR_VERSION = 3;
  static final int MINOR_VERSION = 0;

  /**
   * Reads a little-endian 16-bit value, so bytes 0x34 then 0x12 give 0x1234; each byte goes
   * through toUnsigned so sign bits never leak into the sum.
   */
  private static final int halfWord(byte[] b, int i) {
    return toUnsigned(b[i]) +
           (toUnsigned(b[i+1]) << 8);
  }

  /**
   * Rounds up to the next multiple of 4 by adding 3 and clearing the low two bits: 5 gives 8, and
   * 8 stays 8.
   */
  private static final int roundWord(int i) {
    return (i + 3) & ~3;
  }

  /**
   * Little-endian 32-bit read; if the last byte is 0x80 or more, the shift by 24 sets the sign bit
   * and the result is negative, which the count checks in loadFile reject.
   */
  private static final int word(byte[] b, int i) {
    return toUnsigned(b[i]) +
           (toUnsigned(b[i+1]) << 8) +
           (toUnsigned(b[i+2]) << 16) +
           (toUnsigned(b[i+3]) << 24);
  }

  /**
   * Maps a signed byte into 0..255, so -1 becomes 255 and 127 stays 127.
   */
  static public final int toUnsigned(byte i) {
    return ((i >=0) ? i : i + 256);
  }




  public int getWord(byte[] b, int i) {
    return word(b, i);
  }



  public int getToUnsigned(byte i) {
    return ((i >=0) ? i : i + 256);
  }


  /**
   * Set by init, getSongURL and loadFile when they cannot go on; start then only stops, and run
   * uses it to detect a failed song change.
   */
  private boolean dieOnInit = false;

  public String getAppletInfo() {
    return ("HyperceivePro v3.04lw\n(c) Copyright Samplesoft Audio Co 1996-1999. All Rights Reserved. International patents pending.");
  }

  private HProPlayer audioPlayer;
  private Thread audioLoader;
  private Vector clips;
  private Vector newClips;

  private URL resourceBaseURL;
  private URL infsSong;
  private URL oldInfsSong;
  /**
   * Live song bytes; null until the first successful start, which is how start tells a first load
   * from a restart.
   */
  private byte[] songFileBytes;
  private byte[] newSongFileBytes;
  /**
   * Offset in songFileBytes where the event list begins, just past the clip table.
   */
  private int infEventList;
  private int n_clips;
  private int n_beats;
  private int newInfEventList;
  private int newN_clips;
  private int newN_beats;

  /**
   * Set only for Netscape VMs reporting Java 1.1; other Netscape VMs set shortenBeats instead, and
   * both are read through the accessors below.
   */
  private boolean loadClipsOnThread = false;
  private boolean shortenBeats = false;

  public boolean loadClipsOnThread() {

    return loadClipsOnThread;

  }

  public boolean shortenBeats() {

    return shortenBeats;

  }




  // song change thread state

  private boolean runIsChange = false;
  private Thread changeThread;

  public void init() {
    String audiobase = getParameter("audiobase");
    if (audiobase != null)
      audiobase = audiobase + "/";	// else the fallbacks below give "audio/"
    String songfile = getParameter("songfile");
    String colour, tmp;
    colour = getParameter("colour");
    songFileBytes = null;
    audioPlayer = null;
    audioLoader = null;
    clips = null;
    dieOnInit = false;
    System.out.println("java.version = " + System.getProperty("java.version"));
    System.out.println("java.vendor = " + System.getProperty("java.vendor"));
    System.out.println("java.vendor.url = " +System.getProperty("java.vendor.url"));
    System.out.println("java.class.version = " + System.getProperty("java.class.version"));
    System.out.println("os.name = " + System.getProperty("os.name"));
    System.out.println("os.arch = " + System.getProperty("os.arch"));
    System.out.println("os.version = " + System.getProperty("os.version"));
    // Parse the color string of the form R,G,B
    try {
      // Splits "R,G,B" at the first two commas, so "255,128,0" gives r=255, g=128, b=0; a missing
      // comma, non-numeric part or absent parameter falls to one of the white backgrounds below.
      int index = colour.indexOf(',');
      int r = Integer.parseInt(colour.substring(0, index));
      tmp = colour.substring(index+1);
      index = tmp.indexOf(',');
      int g = Integer.parseInt(tmp.substring(0, index));
      tmp = tmp.substring(index+1);
      int b = Integer.parseInt(tmp.substring(0, tmp.length()));
      setBackground(new Color(r,g,b));
    } catch (NumberFormatException nfe) {
      setBackground(Color.white);
    } catch (StringIndexOutOfBoundsException sioobe) {
      setBackground(Color.white);
    } catch (NullPointerException npe) {
      setBackground(Color.white);  // if no colour parameter was defined
    }
	    
    // Mac OS with the Microsoft VM is not supported
    if ( ( (System.getProperty("os.name").equals("Mac OS")) ||
	     (System.getProperty("os.name").equals("MacOS")  ) ) &&
	   (System.getProperty("java.vendor").startsWith("Microsoft") ) ) { 
      // dieOnInit makes start() call only stop(), so nothing is loaded on this platform.
      dieOnInit = true;
      return;
    }

    // test for problem Browsers
    // -------------------------

    if (System.getProperty("java.vendor").startsWith("Netscape")) {
      // Netscape with Java 1.1
      if (System.getProperty("java.version").startsWith("1.1")) {
	loadClipsOnThread = true;
      } else {
	shortenBeats = true;
      }
    }




    
    // resolve the audio base against the document base, then the code base

    try {
      // The document base is tried first; the code base and then "audio/" beside the document
      // serve only when building the URL throws.
      resourceBaseURL = new URL(getDocumentBase(), audiobase);
    } catch (MalformedURLException mfue) {
    }

    if (resourceBaseURL == null) {
      try {
        resourceBaseURL = new URL(getCodeBase(), audiobase);
      } catch (MalformedURLException mfue) {
      }
      if (resourceBaseURL == null) {
        try {
          resourceBaseURL = new URL(getDocumentBase(), "audio/");
        } catch (MalformedURLException mue) {
          dieOnInit = true;
          return;			// total failure!
        }
    }
      }

    // try and get infsSong
    if (!dieOnInit) {
      // Can return null and set dieOnInit, leaving start to stop.
      infsSong = getSongURL(songfile);
    }

  }

  public URL getSongURL(String songfile) {

    // try the document base, then the code base, then the default song

    URL songURL = null;

    try {
      // Any relative songfile resolves against the document base here, so the code base and the
      // default "song.hyp" serve only when URL construction throws.
      songURL = new URL(getDocumentBase(),songfile);
    } catch (MalformedURLException mfue) {
      songURL = null;
    }

    if (songURL == null) {
      try {
        songURL = new URL(getCodeBase(), songfile);
      } catch (MalformedURLException mfue) {
        songURL = null;
      }
      if (songURL == null) {
        try {
          songURL = new URL(getDocumentBase(), "song.hyp");
        } catch (MalformedURLException mue) {
          dieOnInit = true;
          return null;			// total failure!
        }
      }
    }
    return songURL;
  }

  private void loadFile() {
	    
    int i0;

    try {
	    
      InputStream is = infsSong.openStream();
	    
      // The length comes from a second connection; an unknown length (-1) is treated as failure
      // because the read loop needs an exact byte count.
      int filelen = infsSong.openConnection().getContentLength();

      if (filelen < 0) {
        dieOnInit = true;
        return;			// failure getting the length
      }

      ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while (fileBytes.size() < filelen &&
             (n = is.read(buf, 0, Math.min(buf.length, filelen - fileBytes.size()))) != -1) {
        fileBytes.write(buf, 0, n);
      }
	    
      if (fileBytes.size() != filelen) {
	dieOnInit = true;
        return;			// failure getting the bytes
      }

      newSongFileBytes = fileBytes.toByteArray();
	    
      i0 = 0;

      // The file must start with a four-byte ASCII tag; this deprecated String constructor uses 0
      // as the high byte of every char, so each byte maps to one char.
      if (!(new String(newSongFileBytes, i0, 0, 4).equals("INFS"))) {
        dieOnInit = true;
        return;			// failure - wrong file type
      }

      // Byte 4 is not read; byte 5 holds the format version, which must equal MAJOR_VERSION.
      i0 = 5;

      int aFormatVersion = toUnsigned(newSongFileBytes[i0]);
      if (aFormatVersion != MAJOR_VERSION) {
	dieOnInit = true;
	return;
      }

      i0 =6;

      // Bit 0 of these flags says each clip entry carries a resource name that is skipped below.
      int fileFlags = halfWord(newSongFileBytes, i0);

      i0 =8;

      newN_clips = word(newSongFileBytes,i0);
      i0+=4;
      newN_beats = word(newSongFileBytes,i0);
      i0+=4;

      //
      // skip the two variable-length header sections
      //
      int headerEnd = 36 + halfWord(newSongFileBytes, i0);
      // The two 16-bit lengths at offsets 16 and 18 size two header sections; the first sits after
      // a fixed 36-byte area. With lengths 10 and 5, headerEnd is 46 and the clip table starts at
      // roundWord(51) = 52.
      i0 = roundWord(headerEnd + halfWord(newSongFileBytes, i0 + 2));

      // Each clip entry needs at least 8 bytes (4 of flags and 4 of URL count), so a count that
      // cannot fit in what remains, or a negative one, is rejected before the Vector is sized.
      if (newN_clips < 0 || newN_clips > (newSongFileBytes.length - i0) / 8) {
        dieOnInit = true;
        return;			// failure - bad clip count
      }
		
      // read clips

      newClips = new Vector(newN_clips);
      for (int j=0; j<newN_clips; ++j) {
        int n_urls,nameLength;
        int urlLength;
        int localFlags = word(newSongFileBytes,i0);
        i0+=4;
        // flag bit 0: a zero-terminated qualified resource name follows
        if ((fileFlags & 1) == 1) {
          // The name is skipped, not stored; a missing terminator runs past the array end and is
          // caught below as a malformed file.
          for (nameLength=0; newSongFileBytes[i0+nameLength] != 0; ++nameLength) {
            // do nothing!
          }
          i0+= nameLength + 1;
        }
        n_urls = word(newSongFileBytes,i0);
        i0+=4;

        // Each URL takes at least its zero terminator, so more URLs than remaining bytes cannot be
        // valid.
        if (n_urls < 0 || n_urls > newSongFileBytes.length - i0) {
          dieOnInit = true;
          return;			// failure - bad URL count
        }

        Vector particularClipURLs = new Vector(n_urls);
        for (int i=0; i<n_urls; ++i) {

          // each URL is stored as a zero-terminated string
          for (urlLength=0;newSongFileBytes[i0+urlLength] != 0;++urlLength) {
            // we are looking for the zero terminator
          }

          // Deprecated constructor with high byte 0: copies urlLength bytes from offset i0 as
          // chars.
          particularClipURLs.addElement(new String(newSongFileBytes, 0, i0, urlLength));

          i0 = i0 + urlLength + 1;
        }

        HProClip clip = null;

        // The low byte of the clip flags picks the base for its URLs: 0 the audio base, 1 the
        // document base; any other value drops the clip, so clip indices then no longer match the
        // file order.
        switch (localFlags & 0xFF) {
          case 0:
            clip = new HProClip(resourceBaseURL, particularClipURLs,localFlags); 
            break;
          case 1:
            clip = new HProClip(getDocumentBase(), particularClipURLs, localFlags);
            break;
          default:
            break;
        }
        if (clip != null) {
          newClips.addElement(clip);
        }
        // check for preloading

        if (clip != null && (localFlags & 0x0200) != 0) {
          clip.load(this);
          while (clip.getLoaded() == false) {
            try {
              Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
              // do nothing!
            }
          }
          // soundSystemStarted is static, so across all applet instances in the VM only the first
          // preloaded clip is played and stopped, followed by a one-second pause.
          if (!(soundSystemStarted)) {
            clip.play(0);
            clip.stop();
            try {
              Thread.currentThread().sleep(1000);
            } catch (InterruptedException e) {
              // do nothing!
            }
            soundSystemStarted = true;
          }
        }
      }

      // The event list begins at the next 4-byte boundary after the last clip entry.
      i0 = roundWord(i0);
      newInfEventList = i0;

    } catch (IOException ioe) {
      dieOnInit = true;
      return;
    } catch (IndexOutOfBoundsException ioobe) {
      dieOnInit = true;
      return;			// failure - truncated or malformed file
    }
  }
	    
  /**
   * The previous URL is kept so run() can restore it if the new file fails to parse; an unchanged
   * URL starts nothing.
   */
  public void changeSong(String s) {

    oldInfsSong = infsSong;
    infsSong = getSongURL(s);

    if (infsSong != null) {
      if (!(infsSong.equals(oldInfsSong))) {
        runIsChange = true;
        if (changeThread != null) {
          // Only one change thread runs at a time; a change still in progress is abandoned for the
          // newer one.
          changeThread.stop();
        }
        changeThread = new Thread(this);
        changeThread.start();
      }
    }
  }

  public void start() {

    if (dieOnInit) {
      stop();
      return;
    }

    // loadFile fills the new* fields
    if (songFileBytes == null) {
      loadFile();
      if (dieOnInit) {
        infsSong = null;
        return;
      }
      // Copied only after a successful load, so a failed parse leaves the live fields untouched.
      clips = newClips;
      songFileBytes = newSongFileBytes;
      infEventList = newInfEventList;
      n_clips = newN_clips;
      n_beats = newN_beats;
      // The loader starts before the player exists, so its first wait uses the one-second default.
      if (audioLoader == null) {		// make sure there is one
        audioLoader = new Thread(this);
        audioLoader.start();
      }
      audioPlayer = new HProPlayer(this, songFileBytes, infEventList, n_clips, n_beats);

    } else {

      // restart the loader and arm the played-once events again

      if (audioLoader == null) {		// make sure there is one
        audioLoader = new Thread(this);
        audioLoader.start();
      }
      int i0 = infEventList;

      // Walks every event from the event list to the end of the file, stepping by skipEvent, and
      // turns each c_oncestun back into c_once so events meant to play once can play again after a
      // restart.
      while(i0 < songFileBytes.length) {
        if (songFileBytes[i0] == HProPlayer.c_oncestun) {
          songFileBytes[i0] = HProPlayer.c_once;
        }
        i0 = HProPlayer.skipEvent(songFileBytes, i0);
      }

      audioPlayer = new HProPlayer(this, songFileBytes, infEventList, n_clips, n_beats);

    }
  }

  /**
   * destroy performs the same steps, so either can end playback.
   */
  public void stop() {
    if (audioPlayer != null) {
      audioPlayer.stop();
      audioPlayer = null;
    }
    stopLoader();
  }

  public void startPlaying() {
    start();
  }

  public void stopPlaying() {
    stop();
  }

  public void destroy() {
    if (audioPlayer != null) {
      audioPlayer.stop();
      audioPlayer = null;
    }
    stopLoader();
  }

  public void run() {

    final int standardLoadWait = 1000; // one second should be OK

    if (runIsChange) {
      dieOnInit = false;
      runIsChange = false;
      loadFile();
      // On failure the old song keeps playing and infsSong reverts, so a later changeSong back to
      // the same URL is not skipped as unchanged.
      if (dieOnInit) {
        System.out.println("run(): loadFile() failed");
        infsSong = oldInfsSong;
        return;
      }
      if (audioPlayer != null) {
        // The old player is asked to play out and then polled every 100 ms until its thread ends,
        // so the old and new songs never play at once.
        audioPlayer.playout();
        while(audioPlayer.isAlive()) {
          try {
            Thread.currentThread().sleep(100);
          } catch (InterruptedException e) {
            // do nothing!
          }
        }
        audioPlayer = null;
      }
      
      // The loader is stopped before clips is replaced so it never waits on clips of the old song.
      stopLoader();

      clips = newClips;
      songFileBytes = newSongFileBytes;
      infEventList = newInfEventList;
      n_clips = newN_clips;
      n_beats = newN_beats;
      if (audioLoader == null) {        // make sure there is one
        audioLoader = new Thread(this);
        audioLoader.start();
      }
      audioPlayer = new HProPlayer(this, songFileBytes, infEventList, n_clips, n_beats, false);

    } else {


      // wait for each clip to load: a beat, at least a second

      for (int i=0; i<clips.size(); ++i) {
        // The wait between polls is the player's beat length when that exceeds 1000, else 1000: a
        // beat of 500 gives 1000, a beat of 1500 gives 1500.
        int loadWait;
        if (audioPlayer != null) {
          loadWait = audioPlayer.getBeatLength();
          if (loadWait < standardLoadWait) {
            loadWait = standardLoadWait;
          }
        } else {
          loadWait = standardLoadWait;
        }

        HProClip clipi = ((HProClip)clips.elementAt(i));
        if (!(clipi.getLoaded())) {
          clipi.load(this);
          // Loads clips one at a time in table order; a clip that never loads keeps this thread
          // polling until stopLoader stops it.
          do {
            try {
              Thread.currentThread().sleep(loadWait);
            } catch (InterruptedException e) {
              // do nothing!
            }
          } while(!(clipi.getLoaded()));
        }
      }
    }
  }

  private void startLoader() {
    if (audioLoader == null) {		// make sure there is one
      audioLoader = new Thread(this);
      audioLoader.start();
    }
  }

  private void stopLoader() {
    // Clearing the field lets startLoader, start and run create a fresh loader next time.
    if ((audioLoader != null) && (audioLoader.isAlive())) {
      audioLoader.stop();
    }
    audioLoader = null;
  }

  /**
   * Returns null both when no song is loaded and when n is outside the clip list.
   */
  public HProClip getClip(int n) {
    if (clips != null) {
      try {
        return (HProClip)clips.elementAt(n);
      } catch (ArrayIndexOutOfBoundsException aioobe) {
        return null;
      }
    } else {
      return null;
    }
  }

  public void setPaused(boolean b) {
    if (audioPlayer != null) {
      audioPlayer.setPaused(b);
    }
  }

  public void setEnabled(int n, boolean b) {
    // Unlike getClip, an index outside the clip list throws here.
    if (clips != null) {
      HProClip aClip = (HProClip)clips.elementAt(n);
      aClip.setEnabled(b);
    }
  }

  /**
   * Returns -1 while there is no player, e.g. before start or after stop.
   */
  public int setPlayPos(int pos) {
    if (audioPlayer == null) {
      return -1;
    } else {
      return audioPlayer.setPlayPos(pos);
    }
  }

  public int getPlayPos() {
    if (audioPlayer == null) {
      return -1;
    } else {
      return audioPlayer.getPlayPos();
    }
  }

  public boolean addPlayListener(HProPlayListener l) {
    if (audioPlayer != null) {
      return audioPlayer.addPlayListener(l);
    }
    return false;
  }

  public void removePlayListener(HProPlayListener l) {
    if (audioPlayer != null) {
      audioPlayer.removePlayListener(l);
    }
  }
  /**
   * Shared by every instance in the VM, so the play-and-stop warm-up in loadFile happens once per
   * VM.
   */
  static boolean soundSystemStarted = false;

}
