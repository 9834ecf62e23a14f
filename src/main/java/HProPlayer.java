/*
 * Runs as its own thread and interprets a byte-coded event list that starts at eventList. Beat
 * events pace playback by sleeping for beatLength milliseconds, and the other events play or stop
 * clips, set the tempo, mark loops and perform counted jumps. A jump is only recorded in nextPtr
 * and nextPos and takes effect at the next beat. Other threads steer the player through setPaused,
 * setPlayPos and playout, which set flags that the loop checks and wake it through the
 * synchronized sleepState handshake.
 */
import java.util.Vector;

public class HProPlayer extends Thread {

    //Commands for the playback
    static final int i_beat          = 0; //Advances to the next beat
    static final int i_stop          = 1; //Stops playback
    static final int l_loop          = 2; //Loop to beat and repeat from there
    static final int i_phrase        = 3; //Stops here if playout was requested
    static final int e_bpb           = 64;

    //Clip Playback ======================
    static final int c_play          = 67;
    static final int c_stop          = 68;
    static final int c_needed        = 71;
    static final int c_once          = 72;
    static final int c_oncestun      = 73;

    //Jump ===============================
    static final int l_fine          = 74;
    /**
     * Opcodes at or above 128 unsigned are stored as negative bytes; skipEvent derives each
     * event's length from its opcode range.
     */
    static final int i_blen          = -128; //Set beat length
    static final int l_jump          = -127;
    static final int l_del           = -94;
    static final int l_coda          = -93;
    static final int c_playarg       = -92;

    private int playPos;	//current beat in track
    private int eventPtr; //current index in event list
    int nextPos= -1;  //next destination beat on a jump
    int nextPtr= -1;	//new event index on a jump

    private boolean paused;
    private boolean actually_paused;
    private HProBase base;
    private byte[] data;
    private int eventList;
    private int n_clips;
    private int n_beats;
    /**
     * Maps an event's clip byte to the index given to base.getClip; run fills the first n_clips
     * entries with their own index and marks the rest -1.
     */
    private int[] clipInBin = new int[256];

    private int beatLength = 500;

    private Vector playListeners;

    //stuff for spooling ======================================
    private boolean startSpooling = false;
    private int spoolTo = -1;
    private boolean playout = false;
    private boolean sleepstate = false;
    private boolean interruptedstate = false;

    private static final int SLEEP_START = 1;
    private static final int SLEEP_END = 2;
    private static final int SLEEP_INTERRUPT = 3;
    //end spooling ============================================

    public HProPlayer(HProBase pro, byte[] evtDat, int index,
		      int clips, int beats) {
	this(pro, evtDat, index, clips, beats, true);
    }

    public HProPlayer(HProBase pro, byte[] evtDat, int index,
		      int clips, int beats, boolean understand) {
	base = pro;
	data = evtDat;
	eventList = index;
	n_clips = clips;
	n_beats = beats;
	start();
    }

    public void run() {
	long lastTick  = 0;
	int phraseStart= -1;
	int loopStart  = -1;	//index of the last loop event
	int loopTo     = -1;	//beat of the last loop event
	int beatCounter= -1;
	int lastBeat   = eventList -1;	//index of the last beat event
	int i,k;
	boolean skipping=false;

	// Pass counters indexed by the counter byte of l_del, l_coda and l_fine; only the low byte
	// counts.
	int loops[] = new int[256];
	playPos = -1;

	eventPtr = eventList;

	for (i=0;i<255;i++)
	    if (i<n_clips)
		clipInBin[i]=i;
	    else
		clipInBin[i]=-1;

	while (true) {
	    interruptedstate = false;
	    // A pending seek switches to skipping, where events are walked without playing or
	    // sleeping; a target behind the current beat rewinds to the first beat (playPos 0) or,
	    // before any beat was seen, to the list start.
	    if (startSpooling && spoolTo>=0 && spoolTo<n_beats && spoolTo!=playPos) {
		startSpooling = false;
		skipping = true;
		stopMusic();
		if (playPos>spoolTo) {
		    if (phraseStart > -1) {
			playPos = 0;
			eventPtr = phraseStart;
		    } else {
			playPos = -1;
			eventPtr = eventList;
		    }
		}
		if (playPos == spoolTo)
		    skipping = false;
	    }
	    interruptedstate = false;
	    if (paused && !skipping) {
		// Pausing mid-beat rewinds to just after the last beat so that beat's events run again on
		// resume.
		if (data[eventPtr] != i_beat)
		    eventPtr = lastBeat+1;
		actually_paused = true;
		if (playListeners != null)
		    for (int j=0; j<playListeners.size(); j++) {
			HProPlayListener listener = (HProPlayListener) playListeners.elementAt(j);
			listener.pauseIs(true);
		    }
		// Waits in ten-second sleeps that setPaused or setPlayPos cut short through sleepState.
		while (paused && !skipping && !startSpooling) {
		    try {
			if (sleepState(SLEEP_START)) {
			    sleep(10000);
			    sleepState(SLEEP_END);
			}
		    } catch (InterruptedException e) {}
		}
		actually_paused = false;
		if (playListeners != null)
		    for (int j=0; j<playListeners.size(); j++) {
			HProPlayListener listener = (HProPlayListener) playListeners.elementAt(j);
			listener.pauseIs(false);
		    }
		lastTick = System.currentTimeMillis();
		if (data[eventPtr] != i_beat)
		    beatCounter--;
	    }
	    interruptedstate = false;
	    switch (data[eventPtr]) {

	    case i_blen:
		beatLength = base.getWord(data, eventPtr+1);
		// Example: a stored 500 becomes 491 when shortenBeats is true.
		if (base.shortenBeats())
		    beatLength = (int) (beatLength * 0.98285);
		eventPtr+=5;
		break;

	    case l_jump:
		if (!skipping && !startSpooling)
		    nextPtr = calculatePos(eventPtr, base.getWord(data, eventPtr+1));
		eventPtr+=5;
		break;

	    case l_coda:
		// Jumps only when the counter named by the sixth byte has a non-zero low byte, i.e. an
		// l_del with that counter has run.
		if (!skipping && !startSpooling &&
		    (loops[base.getToUnsigned(data[eventPtr+5])]&0xff) > 0)
		    nextPtr = calculatePos(eventPtr, base.getWord(data, eventPtr+1));
		eventPtr+=6;
		break;

	    case l_del:
		//counts the pass in the low byte of the jump table entry, then jumps
		if (!skipping && !startSpooling) {
		    int counter = base.getToUnsigned(data[eventPtr+5]);
		    // Adds one to the low byte; 255 becomes 256, which the masking at the next beat cuts
		    // back to 0.
		    loops[counter] = loops[counter] & ~0xff | (loops[counter]&0xff)+1;
		    nextPtr = calculatePos(eventPtr, base.getWord(data, eventPtr+1));
		}
		eventPtr+=6;
		break;
		
	    case i_beat:
		lastBeat = eventPtr;

		// The first beat only starts the clock and records phraseStart; it neither sleeps nor
		// notifies.
		if (playPos<0) {
		   playPos=0;
		   beatCounter=0;
		   if (phraseStart == -1)
		       phraseStart = eventPtr+1;
		   eventPtr++;
		} else {
		    if (!skipping && !startSpooling)
			tellPlayPos(playPos);
		    if (!skipping && !startSpooling)
			beatCounter++;
		    if (!skipping && !startSpooling && !paused) {
			long now = System.currentTimeMillis();
			// Sleeps until 500 ms before the beat ends, so the jump and load check below run ahead
			// of the boundary; e.g. with 2000 ms beats and 10 ms gone it sleeps 1490 ms first and
			// the rest afterwards.
			if (lastTick+beatLength-now>500) {
			    long sleepTime = lastTick+beatLength;
			    sleepTime-=System.currentTimeMillis();
			    sleepTime-=500;
			    if (sleepTime>0) try {
				if (sleepState(SLEEP_START)) {
				    sleep(sleepTime);
				    sleepState(SLEEP_END);
				}
			    } catch (InterruptedException e) {}
			}
		    }
		    if (!(nextPos!=-1 && nextPtr!=-1 && !skipping &&
			  !startSpooling)) {
			eventPtr++;
			playPos++;
		    } else {
			eventPtr = nextPtr;
			playPos  = nextPos;
			nextPos = -1;
			nextPtr = -1;
		    }

		    // If the next beat needs clips not yet loaded, playback repeats from the last l_loop
		    // point or the first beat; while seeking the call loads them instead and never
		    // rewinds.
		    if (referencedClipsUnloaded(eventPtr, skipping || startSpooling)) {
			if (loopStart == -1)
			    eventPtr = phraseStart;
			else
			    eventPtr = loopStart;
			if (loopTo == -1)
			    playPos = 0;
			else
			    playPos = loopTo;
		    }
		    for (k=0; k<256; k++)
			loops[k] = loops[k]&0xff; //keep only the low byte of the jump counters

		    if (!skipping && !startSpooling && !paused) {
			long sleepTime = lastTick+beatLength;
			sleepTime-=System.currentTimeMillis();
			if (sleepTime>0) try {
			    if (sleepState(SLEEP_START)) {
				sleep(sleepTime);
				sleepState(SLEEP_END);
			    }
			} catch(InterruptedException e) {}
		    }
		}
		lastTick = System.currentTimeMillis();
		if (skipping && spoolTo == playPos) {
		    skipping = false;
		    spoolTo = -1;
		}
		break;

	    case i_stop:
		tellPlayPos(-1);
		base.stop();
		return;

	    case l_loop:
		loopStart = eventPtr;
		loopTo    = playPos;
		eventPtr++;
		break;

	    case i_phrase:
		if (playout) {
		    playout = false;
		    tellPlayPos(-1);
		    return;
		}
		eventPtr++;
		break;

	    case l_fine:
		if (!skipping && !startSpooling && (loops[base.getToUnsigned(data[eventPtr+1])]&0xff) > 0){
		    tellPlayPos(-1);
		    base.stop();
		    return;
		}
		eventPtr+=2;
		break;

	    case c_once:
		// Overwriting the opcode with c_oncestun, which the default branch skips as a two-byte
		// event, makes this clip play on the first pass only.
		HProClip clip = base.getClip(clipInBin[
				 base.getToUnsigned(data[eventPtr+1])]);
		if (clip!= null && !skipping && !startSpooling) {
		    clip.play(beatCounter);
		}
		data[eventPtr]=c_oncestun;
		eventPtr+=2;
		break;

	    case c_play:
		clip = base.getClip(clipInBin[
				 base.getToUnsigned(data[eventPtr+1])]);
		if (clip!= null && !skipping && !startSpooling) {
		    // Passing beatCounter as the jump value makes HProClip alternate its two clip
		    // references from beat to beat.
		    clip.play(beatCounter);
		}
		eventPtr+=2;
		break;

	    case c_playarg:
		clip = base.getClip(clipInBin[
				 base.getToUnsigned(data[eventPtr+1])]);
		if (clip!= null && !skipping && !startSpooling) {
		    clip.playArg(beatCounter, base.getWord(data, eventPtr+2));
		}
		eventPtr+=6;
		break;

	    case c_stop:
		clip = base.getClip(clipInBin[
				  base.getToUnsigned(data[eventPtr+1])]);
		if (clip!= null)
		    clip.stop();
		eventPtr+=2;
		break;

	    default:
		eventPtr = skipEvent(data,eventPtr);
	    } //end event switch

	} //end while

    }

    /**
     * Synchronized so a wake-up cannot slip between deciding to sleep and sleeping: SLEEP_START
     * marks the player asleep and returns true unless a request is pending, which it consumes;
     * SLEEP_INTERRUPT interrupts a sleeping player or leaves the request pending.
     */
    private synchronized boolean sleepState(int state) {
	switch (state) {
	case SLEEP_START:
	    if (!interruptedstate) {
		sleepstate = true;
		return true;
	    } else {
		interruptedstate = false;
		return false;
	    }
	case SLEEP_END:
	    interruptedstate = false;
	    sleepstate = false;
	    break;
	case SLEEP_INTERRUPT:
	    if (sleepstate)
		interrupt();
	    else
		interruptedstate = true;

	} //end switch
	return false;
    }


    /**
     * Counts the beat events between origin and the target, starting from playPos, to find the
     * landing beat; a beat at the target is counted and stepped past. Example: playPos 4, two
     * beats on the way and a beat at the target give nextPos 7.
     */
    private int calculatePos(int origin, int dist) {
 	if (dist>0) {
 	    int position = origin;
 	    int destination = origin+dist;
 	    nextPos = playPos;
 	    do {
 		if (data[position] == i_beat)
 		    nextPos++;
 		position = skipEvent(data, position);
 	    } while (position < destination);
 	    if (data[position] == i_beat) {
 		nextPos++;
 		position++;
 	    }
 	    return position;
 	} else {
 	    // Backward jumps subtract the beats from the target up to eventPtr, then add one back and
 	    // step past a target beat.
 	    int position = origin+dist;
 	    nextPos = playPos;
 	    do {
 		if (data[position] == i_beat)
 		    nextPos--;
 		position = skipEvent(data, position);
 	    } while (position < eventPtr);
 	    if (data[origin+dist] == i_beat) {
 		dist++;
 		nextPos++;
 	    }
 	    return (origin+dist);
 	}
     }

    /**
     * Scans one beat's events up to the next beat event or i_stop, checking each clip referenced
     * by c_needed, c_play or c_once; when complete is false the first unloaded clip returns true,
     * otherwise each one is asked to load.
     */
    private boolean referencedClipsUnloaded(int origin, boolean complete) {
	boolean done = false;
	int point = origin;
	HProClip clip;

	while (!done) {
	    switch (data[point]) {
	    case i_beat:
		done = true;
		point++;
		break;

	    case i_stop:
		done = true;
		break;

	    case c_needed:
	    case c_play:
	    case c_once:
		clip = base.getClip(clipInBin[
				 base.getToUnsigned(data[point+1])]);
		if (clip!= null && !clip.getLoaded()) {
		    if (!complete) {
			return true;
		    } else {
			clip.load(base);
		    }
		}
		point+=2;
		break;

	    default:
		point = skipEvent(data,point);
		break;
	    }
	}
	return false;
    }

    /**
     * Example: c_play (67) takes two bytes and i_blen (unsigned 128) five; opcodes from 224 run to
     * the next zero byte and return its index.
     */
    public static int skipEvent(byte[] eventData, int eventPtr) {
	if (HyperceivePro.toUnsigned(eventData[eventPtr])<64)
	    eventPtr++;
	else if (HyperceivePro.toUnsigned(eventData[eventPtr])<96)
	    eventPtr+=2;
	else if (HyperceivePro.toUnsigned(eventData[eventPtr])<112)
	    eventPtr+=3;
	else if (HyperceivePro.toUnsigned(eventData[eventPtr])<128)
	    eventPtr+=4;
	else if (HyperceivePro.toUnsigned(eventData[eventPtr])<160)
	    eventPtr+=5;
	else if (HyperceivePro.toUnsigned(eventData[eventPtr])<192)
	    eventPtr+=6;
	else if (HyperceivePro.toUnsigned(eventData[eventPtr])<224)
	    eventPtr+=7;
	else //variable length
	    while (eventData[++eventPtr] != 0) ;
	return eventPtr;
    }

    public void setPaused(boolean flag) {
	// Pausing silences all clips at once; the wake-up lets the loop see the change during a sleep.
	paused = flag;
	if (paused)
	    stopMusic();
	sleepState(SLEEP_INTERRUPT);
    }

    public boolean getPaused() {
	return paused;
    }

    public void stopMusic() {
	int k;

	for (k=0; k<256; k++) {
 	    HProClip clip = null;
	    if (clipInBin[k] != -1)
		clip = base.getClip(clipInBin[k]);
	    if (clip != null) {
		clip.stop();
	    }
	}

    }

    public int getBeatLength() {
	return beatLength;
    }

    public int setPlayPos(int beat) {
	// Out-of-range beats leave playback alone and return the current position; accepted ones take
	// effect at the top of the player's next loop pass.
	if (beat<n_beats && beat>=0) {
	    spoolTo = beat;
	    startSpooling = true;
	    sleepState(SLEEP_INTERRUPT);
	    stopMusic();
	    return beat;
	}
	return playPos;
    }

    public void playout() {
	playout = true;
    }

    public int getPlayPos() {
	return playPos;
    }

    public boolean addPlayListener(HProPlayListener p) {
	if (playListeners == null)
	    playListeners = new Vector();
	playListeners.addElement(p);
	return true;
    }
    public void removePlayListener(HProPlayListener p) {
	if (playListeners != null)
	    playListeners.removeElement(p);
    }

    private void tellPlayPos(int pos) {
	if (playListeners != null) {
	    int i = playListeners.size();
	    for (int j=0; j<i; j++) {
		HProPlayListener listener = (HProPlayListener) playListeners.elementAt(j);
		listener.playPositionIs(pos);
	    }
	}
    }
}
