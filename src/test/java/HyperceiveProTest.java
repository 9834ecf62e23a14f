/*
 * Drives HyperceivePro through the recording Page with songs built byte by byte by Page.Song, then
 * checks the plays, document shows and positions the page recorded. Each test writes a song as
 * song.hyp, starts a player, and waits on the recorded events, mostly for the -1 position that
 * waitForEnd treats as the end. Event comments give byte offsets from the start of the events, and
 * each jump word holds the target offset minus the offset of its jump byte.
 */
import java.awt.Color;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** HyperceivePro driven as a page drives it. */
public class HyperceiveProTest {
    // event bytes of the INFS song (HProPlayer names them i_beat, i_stop, l_loop, ...)
    static final int BEAT = 0, STOP = 1, LOOP = 2, PHRASE = 3, PLAY = 67, CSTOP = 68,
	ONCE = 72, FINE = 74, BLEN = 0x80, JUMP = 0x81, DEL = 0xA2, CODA = 0xA3, PLAYARG = 0xA4;
    /**
     * Clip flag bit; the loop test shows that clips without it are still loading while the song
     * plays.
     */
    static final int PRELOAD = 0x200;

    static Page page(byte[] song) throws Exception {
	Page page = new Page();
	page.write("song.hyp", song);
	return page;
    }

    @Test
    public void loadsAndPlaysTheSongAgainAfterStop() throws Exception {
	// BLEN and its word fill event offsets 0 to 4, so beat 0 starts at 5; DEL's word, 5 - 15,
	// sends the player from offset 15 back to beat 0.
	Page page = page(new Page.Song().clip(PRELOAD, "a.wav").clip(PRELOAD, "b.wav")
			 .on(BLEN).word(40)
			 .on(BEAT, ONCE, 1, FINE, 0)			// 5: beat 0
			 .on(BEAT, CSTOP, 1, PLAY, 0, DEL).word(5 - 15).on(0)	// 10: beat 1, del at 15
			 .on(BEAT, STOP).bytes(2));
	HyperceivePro hp = page.player("song.hyp");
	assertEquals(new Color(1, 2, 3), hp.getBackground());
	page.waitForEnd();
	hp.stopPlaying();
	// Only heard is cleared, so waitForEnd waits for a fresh -1, while played keeps both runs,
	// four entries each.
	page.heard.clear();
	hp.startPlaying();
	hp.addPlayListener(page);
	page.waitForEnd();
	// the once clip plays on the first pass only, and again after the restart
	assertEquals("[b, -b, -b, a, b, -b, -b, a]", page.played.toString());

	// a page without audiobase: the clips come from audio/ beside it
	Page plain = page(new Page.Song().clip(PRELOAD, "a.wav").on(BEAT, PLAY, 0, BEAT, STOP).bytes(1));
	plain.add("hp", new HyperceivePro(), "songfile", "song.hyp").init();
	plain.getApplet("hp").start();
	// Page.getAudioClip shortens only audio/NAME.wav to NAME, so a bare a proves the clip URL was
	// audio/a.wav.
	plain.waitFor(() -> plain.plays().equals("a"));
    }

    @Test
    public void refusesABadSong() throws Exception {
	byte[] good = new Page.Song().clip(PRELOAD, "a.wav").on(BEAT, PLAY, 0, BEAT, STOP).bytes(1);
	byte[] magic = good.clone(), version = good.clone(), count = good.clone();
	// The copies break, in turn, the S of INFS, the version byte 3, and the clip count at offset 8
	// (100 for one record); a cut at 46 bytes ends inside the clip's URL, and null writes no file.
	magic[3] = 'X';
	version[5] = 2;
	count[8] = 100;
	byte[][] songs = {magic, version, count, Arrays.copyOf(good, 46), null};
	for (int i = 0; i < songs.length; i++) {
	    Page page = new Page();
	    if (songs[i] != null)
		page.write("song.hyp", songs[i]);
	    HyperceivePro hp = page.player("song.hyp");
	    // Gives each load time to fail; the player must then report no position and play nothing.
	    Thread.sleep(100);
	    assertEquals("song " + i, -1, hp.getPlayPos());
	    assertEquals("song " + i, "", page.plays());
	}
    }

    @Test
    public void jumpsRepeatsAndEndsAtFine() throws Exception {
	// Beat 0 plays a and jumps from 8 to 16, skipping x; beat 2 plays b, beat 3 plays c and DEL
	// returns to 16; b plays again, the coda now goes to 34, d plays, and FINE ends the song
	// before the last x.
	Page page = page(new Page.Song().clip(PRELOAD, "a.wav").clip(PRELOAD, "b.wav")
			 .clip(PRELOAD, "c.wav").clip(PRELOAD, "d.wav").clip(PRELOAD, "x.wav")
			 .on(BLEN).word(40)
			 .on(BEAT, PLAY, 0, JUMP).word(16 - 8)		// 5: beat 0, jump at 8
			 .on(BEAT, PLAY, 4)				// 13: beat 1
			 .on(BEAT, PLAY, 1, CODA).word(34 - 19).on(0)	// 16: beat 2, coda at 19
			 .on(BEAT, PLAY, 2, DEL).word(16 - 28).on(0)	// 25: beat 3, del at 28
			 .on(BEAT, PLAY, 3, FINE, 0)			// 34: beat 4
			 .on(BEAT, PLAY, 4, BEAT, STOP).bytes(6));
	page.player("song.hyp");
	page.waitForEnd();
	assertEquals("a b c b d", page.plays());
    }

    @Test
    public void repeatsFromTheLoopMarkUntilTheNextClipsAreLoaded() throws Exception {
	// the loader takes d first and waits a second before b
	Page page = page(new Page.Song().clip(PRELOAD, "a.wav").clip(PRELOAD, "c.wav")
			 .clip(0, "d.wav").clip(0, "b.wav")
			 .on(BLEN).word(30)
			 .on(BEAT, PLAY, 0)
			 .on(BEAT, LOOP, PLAY, 1)
			 .on(BEAT, PLAY, 2, PLAY, 3, BEAT, STOP).bytes(3));
	page.player("song.hyp");
	page.waitForEnd();
	// c repeats from the loop mark while d and b, which lack PRELOAD, load; the count depends on
	// timing, hence the pattern.
	assertTrue(page.plays(), page.plays().matches("a c( c)+ d b"));
    }

    @Test
    public void showsDocumentClips() throws Exception {
	// Flag 1 makes a document clip: a second URL is the target, and a clip with one URL is shown
	// without a target.
	Page page = page(new Page.Song().clip(1 | PRELOAD, "doc.html", "_blank").clip(1 | PRELOAD, "other.html")
			 .on(BLEN).word(30)
			 .on(BEAT, PLAY, 0, BEAT, PLAY, 1, BEAT, STOP).bytes(2));
	page.write("doc.html", "<html></html>".getBytes());
	page.write("other.html", "<html></html>".getBytes());
	page.player("song.hyp");
	page.waitForEnd();
	assertEquals("[doc.html _blank, other.html]", page.shown.toString());
    }

    static byte[] tenBeats() {
	Page.Song song = new Page.Song().clip(PRELOAD, "a.wav").on(BLEN).word(30);
	for (int i = 0; i < 10; i++)
	    song.on(BEAT, PLAY, 0);
	return song.on(BEAT, STOP).bytes(10);
    }

    @Test
    public void pausesAndResumes() throws Exception {
	Page page = page(tenBeats());
	HyperceivePro hp = page.player("song.hyp");
	hp.setPaused(true);
	page.waitFor(() -> page.heard.contains("pause"));
	String played = page.plays();
	Thread.sleep(300);
	assertEquals(played, page.plays());
	hp.setPaused(false);
	page.waitForEnd();
	assertTrue(page.heard.indexOf("pause") < page.heard.indexOf("resume"));
	// At least 19 characters means ten plays of a, so the pause dropped no beat.
	assertTrue(page.plays(), page.plays().length() >= "a a a a a a a a a a".length());
    }

    @Test
    public void seeksForwardAndBackSilently() throws Exception {
	Page.Song song = new Page.Song();
	for (int i = 0; i < 8; i++)
	    song.clip(PRELOAD, i + ".wav");
	song.on(BLEN).word(40);
	for (int i = 0; i < 8; i++)
	    song.on(BEAT, PLAY, i);
	Page page = page(song.on(BEAT, STOP).bytes(8));
	HyperceivePro hp = page.player("song.hyp");
	hp.setPaused(true);
	page.waitFor(() -> page.heard.contains("pause"));
	// Cleared once paused, so only plays after the seeks count.
	page.played.clear();
	hp.setPlayPos(6);
	page.waitFor(() -> hp.getPlayPos() == 6 && page.heard.lastElement().equals("pause"));
	hp.setPlayPos(3);
	page.waitFor(() -> hp.getPlayPos() == 3 && page.heard.lastElement().equals("pause"));
	assertEquals(3, hp.setPlayPos(8));	// there is no beat 8
	hp.setPaused(false);
	page.waitForEnd();
	// The seeks to 6 and 3 played nothing, and play resumed from beat 3.
	assertEquals("3 4 5 6 7", page.plays());
    }

    @Test
    public void mutesATrack() throws Exception {
	Page page = page(new Page.Song().clip(PRELOAD, "a.wav").clip(PRELOAD, "b.wav")
			 .on(BLEN).word(300).on(BEAT)		// a long beat 0 while the listener is added
			 .on(BEAT, BLEN).word(30).on(PLAY, 0, PLAY, 1)
			 .on(BEAT, PLAY, 0, PLAY, 1)
			 .on(BEAT, PLAY, 0, PLAY, 1, BEAT, STOP).bytes(4));
	final HyperceivePro hp = page.player("song.hyp");
	hp.addPlayListener(new HProPlayListener() {
		public void playPositionIs(int pos) {
		    if (pos == 1 || pos == 2)
			hp.setEnabled(1, pos == 2);
		}
		public void pauseIs(boolean paused) {}
	    });
	page.waitForEnd();
	// Muting b at position 1 first silences it on beat 2, and enabling it at position 2 brings it
	// back on beat 3.
	assertEquals("a b a a b", page.plays());
    }

    @Test
    public void changesSongAtThePhraseMarkAndKeepsTheOldOneOnFailure() throws Exception {
	byte[] first = new Page.Song().clip(PRELOAD, "a.wav").on(BLEN).word(400)
	    .on(BEAT, PLAY, 0, BEAT, PHRASE, PLAY, 0, BEAT, PLAY, 0, BEAT, STOP).bytes(3);
	byte[] second = new Page.Song().clip(PRELOAD, "b.wav").on(BLEN).word(30)
	    .on(BEAT, PLAY, 0, BEAT, STOP).bytes(1);
	Page page = page(first);
	page.write("new.hyp", second);
	page.player("song.hyp").changeSong("new.hyp");
	// Only beat 0's a plays before the new song takes over at the phrase mark.
	page.waitFor(() -> page.plays().equals("a b"));

	// a page whose own song failed to load takes a new one
	Page unloaded = page(second);
	unloaded.player("missing.hyp").changeSong("song.hyp");
	unloaded.waitFor(() -> unloaded.plays().equals("b"));

	Page failing = page(first);
	failing.player("song.hyp").changeSong("missing.hyp");
	failing.waitForEnd();
	// The missing file leaves the first song playing all three beats.
	assertEquals("a a a", failing.plays());
    }

    @Test
    public void playsAClipWithAnArgument() throws Exception {
	Page page = page(new Page.Song().clip(PRELOAD, "a.wav").on(BLEN).word(30)
			 .on(BEAT, PLAYARG, 0).word(7).on(BEAT, STOP).bytes(1));
	page.player("song.hyp");
	page.waitForEnd();
	assertEquals("a", page.plays());
    }
}
