/*
 * Checks a ControlPanel's six buttons against a live HyperceivePro. Presses at fixed x positions
 * go to the panel's mouse handlers, and a play listener presses Pause when the player reaches the
 * position held in pauseAt. The test pauses in the last phrase, turns the music off, steps back
 * and forward between phrases while paused, and stops. It then turns the music on and plays the
 * song again, checking positions and the clips the page recorded.
 */
import java.awt.Dimension;
import java.awt.Frame;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** ControlPanel driving a HyperceivePro on one page, through presses at its buttons. */
public class ControlPanelTest {
    /**
     * Left edges of the buttons, passed as the panel's backx, forwardx and other x parameters;
     * press hits each one 5 pixels in.
     */
    static final int BACK = 0, NEXT = 20, MUSIC = 40, PLAY = 60, STOP = 80, PAUSE = 100;

    /**
     * Volatile because the player's listener thread reads it while the test thread changes it from
     * 7 to 4.
     */
    private volatile int pauseAt = 7;	// the position at which the listener presses Pause

    static void press(ControlPanel cp, int x) {
	cp.mouseDown(null, x + 5, 5);
	cp.mouseUp(null, x + 5, 5);
    }

    @Test
    public void buttonsDriveThePlayer() throws Exception {
	Page.Song song = new Page.Song().clip(HyperceiveProTest.PRELOAD, "m.wav")
	    .clip(HyperceiveProTest.PRELOAD, "x.wav").on(HyperceiveProTest.BLEN).word(40);
	for (int i = 0; i < 12; i++)
	    song.on(HyperceiveProTest.BEAT, HyperceiveProTest.PLAY, 0, HyperceiveProTest.PLAY, 1);
	final Page page = new Page();
	page.write("song.hyp", song.on(HyperceiveProTest.BEAT, HyperceiveProTest.STOP).bytes(12));
	// Phrases start at beats 0, 3 and 6, so from position 7 Back lands on 3, and from 4 Next lands
	// on 6; with music0 set to 0, Music silences m.wav, clip 0, as the final plays show.
	final ControlPanel cp = (ControlPanel)page.add("cp", new ControlPanel(), "hyperceive", "hp",
	    "backimageon", "b.png", "backimageoff", "b.png", "backx", "" + BACK, "backwait", "10",
	    "forwardimageon", "n.png", "forwardimageoff", "n.png", "forwardx", "" + NEXT, "forwardwait", "10",
	    "musicimageon", "m.png", "musicimageoff", "m.png", "musicx", "" + MUSIC, "music0", "0",
	    "playimageon", "p.png", "playimageoff", "p.png", "playx", "" + PLAY,
	    "stopimageon", "s.png", "stopimageoff", "s.png", "stopx", "" + STOP,
	    "pauseimageon", "u.png", "pauseimageoff", "u.png", "pausex", "" + PAUSE,
	    "phraseimage", "f.png", "phrasex", "120",
	    "phrase0name", "One", "phrase0beat", "0", "phrase1name", "Two", "phrase1beat", "3",
	    "phrase2name", "Three", "phrase2beat", "6");
	Frame frame = new Frame();
	cp.setPreferredSize(new Dimension(200, 40));
	frame.add(cp);
	frame.pack();
	final HyperceivePro hp = page.player("song.hyp");
	cp.init();
	cp.start();
	hp.removePlayListener(page);	// hear the player after the panel does
	hp.addPlayListener(new HProPlayListener() {
		public void playPositionIs(int pos) {
		    page.playPositionIs(pos);
		    if (pos == pauseAt)
			press(cp, PAUSE);
		}
		public void pauseIs(boolean paused) { page.pauseIs(paused); }
	    });
	page.waitFor(() -> page.heard.contains("pause"));	// paused in phrase 2
	press(cp, MUSIC);
	// Cleared here so that only plays after the music is turned off count.
	page.played.clear();
	press(cp, BACK);
	page.waitFor(() -> hp.getPlayPos() == 3 && page.heard.lastElement().equals("pause"));
	page.heard.clear();
	pauseAt = 4;
	press(cp, PLAY);
	page.waitFor(() -> page.heard.contains("pause"));	// paused in phrase 1
	press(cp, NEXT);
	page.waitFor(() -> hp.getPlayPos() == 6 && page.heard.lastElement().equals("pause"));
	press(cp, STOP);
	assertEquals(-1, hp.getPlayPos());
	assertEquals("x x", page.plays());			// beats 3 and 4, the music off
	press(cp, MUSIC);
	press(cp, PLAY);
	// Twelve pairs of m and x after the earlier x x show that Play after Stop starts the song from
	// beat 0 with the music back on.
	page.waitFor(() -> page.plays().matches("x x( m x){12}"));	// the song again, to its end
	frame.dispose();
    }
}
