/*
 * Draws a row of push buttons (back, next, pause, play, stop, music) and a wrapped phrase label
 * into an offscreen buffer, and uses them to drive another applet whose name comes from the
 * "hyperceive" parameter. init reads every image, position, sound, colour and phrase from applet
 * parameters and registers each image with the MediaTracker under its own id. mouseDown and
 * mouseUp map clicks through whichButton and change state, pause, stop, or queue a phrase jump.
 * That jump is made later by run on a short-lived thread. The other applet reports back through
 * pauseIs and playPositionIs, which keep state, currentPhrase and maxPhrase in step with playback.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class ControlPanel extends Applet implements Runnable,HProPlayListener {
    private Thread running;

    private Image bufferScreen;

    private MediaTracker mediaTracker;

    private Color backgroundColour;

    private HyperceivePro hyp;

    /**
     * MediaTracker ids, one per image, so redraw can test each image separately and draw it only
     * once it has loaded.
     */
    private static final int BACKGROUND=0;

    private static final int BACKOFF=1;

    private static final int NEXTOFF=2;

    private static final int MUSICON=3;

    private static final int PLAYOFF=4;

    private static final int STOPON=5;

    private static final int PAUSEOFF=6;

    private static final int PHRASE=7;

    private static final int PLAYON=8;

    private static final int STOPOFF=9;

    private static final int BACKON=10;

    private static final int NEXTON=11;

    private static final int MUSICOFF=12;

    private static final int PAUSEON=13;

    /**
     * Button codes returned by whichButton and switched on by mouseDown and mouseUp.
     */
    private static final int NONE=0;

    private static final int BACKBUTTON=1;

    private static final int NEXTBUTTON=2;

    private static final int PAUSEBUTTON=3;

    private static final int PLAYBUTTON=4;

    private static final int STOPBUTTON=5;

    private static final int MUSICBUTTON=6;

    /**
     * Default delay in milliseconds between releasing back or next and sending the jump.
     */
    private static final int DEFAULTWAIT=500;

    private Image backgroundImage;

    /**
     * Delay for the next run call, copied from backWait or nextWait in mouseUp just before the
     * thread starts.
     */
    private int wait;

    private Image backImageOn;

    private Image backImageOff;

    private int backX,backY;

    private int backWait;

    private AudioClip backSound;

    private Image nextImageOn;

    private Image nextImageOff;

    private int nextX,nextY;

    private int nextWait;

    private AudioClip nextSound;

    private Image musicImageOn;

    private Image musicImageOff;

    private int musicX,musicY;

    private AudioClip musicSound;

    /**
     * Track numbers read from parameters music0, music1, and so on; the music button enables or
     * disables each of them together.
     */
    private Vector musicTracks=new Vector(5,5);

    private Image pauseImageOn;

    private Image pauseImageOff;

    private int pauseX,pauseY;

    private AudioClip pauseSound;

    private Image playImageOn;

    private Image playImageOff;

    private int playX,playY;

    private AudioClip playSound;

    private Image stopImageOn;

    private Image stopImageOff;

    private int stopX,stopY;

    private AudioClip stopSound;

    private Image phraseImage;

    private int phraseX,phraseY;

    private Font phraseFont;

    private Color phraseColour;

    /**
     * Kept parallel to phraseBeats: index i holds the display text of phrase i, and phraseBeats
     * holds the beat where it starts, in ascending order.
     */
    private Vector phraseNames=new Vector(5,5);

    private Vector phraseBeats=new Vector(5,5);

    /**
     * Index of the phrase that contains the last reported play position, or -1 when stopped or not
     * yet known.
     */
    private int currentPhrase=-1;

    /**
     * Phrase chosen with back or next but not yet sent to the player, or -1 when no jump is
     * pending; redraw shows it in preference to currentPhrase.
     */
    private int nextPhrase=-1;

    private int numPhrases;

    /**
     * Furthest phrase index reached so far; next cannot step beyond it.
     */
    private int maxPhrase=-1;

    private boolean backPressed=false;

    private boolean nextPressed=false;

    private boolean musicOn=true;

    private static final int STOP=0;

    private static final int PLAY=1;

    private static final int PAUSE=2;

    /**
     * One of STOP, PLAY or PAUSE; it selects which of the three transport images is drawn "on" and
     * which hit area whichButton tests.
     */
    private int state=STOP;

    /**
     * All drawing happens in redraw; paint only copies the finished buffer to the screen.
     */
    public void paint(Graphics g)
    {
        g.drawImage(bufferScreen,0,0,this);
    }

    /**
     * Overridden so the default clear-then-paint does not happen, which avoids flicker because the
     * buffer covers the whole area.
     */
    public void update(Graphics g)
    {
        paint(g);
    }

    /**
     * Rebuilds the whole panel in bufferScreen and then pushes it to the screen. statusID with
     * true also starts loading an image that has not begun, so each element appears as soon as its
     * own image completes.
     */
    private void redraw()
    {
        Graphics g=bufferScreen.getGraphics();
        if (mediaTracker.statusID(BACKGROUND,true) == MediaTracker.COMPLETE)
            g.drawImage(backgroundImage,0,0,backgroundColour,this);
        if (backPressed)
            drawImage(g,backImageOn,backX,backY,BACKON);
        else drawImage(g,backImageOff,backX,backY,BACKOFF);
        if (nextPressed)
            drawImage(g,nextImageOn,nextX,nextY,NEXTON);
        else drawImage(g,nextImageOff,nextX,nextY,NEXTOFF);
        if (musicOn)
            drawImage(g,musicImageOn,musicX,musicY,MUSICON);
        else drawImage(g,musicImageOff,musicX,musicY,MUSICOFF);
        if (state == STOP)
            drawImage(g,stopImageOn,stopX,stopY,STOPON);
        else drawImage(g,stopImageOff,stopX,stopY,STOPOFF);
        if (state == PLAY)
            drawImage(g,playImageOn,playX,playY,PLAYON);
        else drawImage(g,playImageOff,playX,playY,PLAYOFF);
        if (state == PAUSE)
            drawImage(g,pauseImageOn,pauseX,pauseY,PAUSEON);
        else drawImage(g,pauseImageOff,pauseX,pauseY,PAUSEOFF);
        if (mediaTracker.statusID(PHRASE,true) == MediaTracker.COMPLETE) {
            g.drawImage(phraseImage,phraseX,phraseY,this);
            int disp;
            // A pending back or next target is shown ahead of the phrase actually playing, so the
            // label follows each press at once.
            if (nextPhrase == -1)
                disp=currentPhrase;
            else disp=nextPhrase;
            if (disp != -1) {
                g.setColor(phraseColour);
                g.setFont(phraseFont);
                String s=(String)phraseNames.elementAt(disp);
                FontMetrics fm=g.getFontMetrics(phraseFont);
                int lineHeight=fm.getHeight();
                int cx,cy;
                // cy is the baseline of the first text line, one ascent plus leading below the top
                // of the phrase image.
                cy=phraseY+fm.getAscent()+fm.getLeading();
                int endx;
                int endy;
                int below=fm.getDescent()+fm.getLeading();
                int len=s.length();
                cx=phraseX;
                endx=phraseX+phraseImage.getWidth(this);
                endy=phraseY+phraseImage.getHeight(this);
                // Draw the phrase character by character, wrapping at the image's right edge
                for (int k=0; k < len && cy+below < endy; k++) {
                    char c[]=new char[1];
                    c[0]=s.charAt(k);
                    if (cx+fm.charWidth(c[0]) > endx) {
                        cx=phraseX;
                        cy+=lineHeight;
                    }
                    if (cy+below < endy) {
                        g.drawChars(c,0,1,cx,cy);
                        cx+=fm.charWidth(c[0]);
                    }
                }
            }
        }
        // Draws straight away through the component's own Graphics rather than waiting for a
        // repaint request.
        update(getGraphics());
    }

    /**
     * Draws image i only if it exists and its tracker id j has finished loading.
     */
    private void drawImage(Graphics g,Image i,int x,int y,int j)
    {
        if (i != null && mediaTracker.statusID(j,true) == MediaTracker.COMPLETE)
            g.drawImage(i,x,y,this);
    }

    /**
     * Every loading notification repaints the panel; returning true keeps notifications coming
     * until the images are complete.
     */
    public boolean imageUpdate(Image img,int infoflags,int x,int y,int width,
            int height)
    {
        redraw();
        return true;
    }

    /**
     * On release, clears the pressed look and, while playing with a jump pending, starts a thread
     * that waits wait milliseconds before seeking. Presses made inside that delay stop the thread
     * in mouseDown, so repeated clicks keep stepping and only the last target is sent.
     */
    public boolean mouseUp(Event evt,int x,int y)
    {
        switch (whichButton(x,y)) {
        case BACKBUTTON:
            backPressed=false;
            redraw();
            if (state != STOP && nextPhrase != -1) {
                wait=backWait;
                running=new Thread(this);
                running.start();
            }
            return true;

        case NEXTBUTTON:
            nextPressed=false;
            redraw();
            if (state != STOP && nextPhrase != -1) {
                wait=nextWait;
                running=new Thread(this);
                running.start();
            }
            return true;

        default:
            return false;
        }
    }

    public boolean mouseDown(Event evt,int x,int y)
    {
        switch (whichButton(x,y)) {
        case BACKBUTTON:
            backPressed=true;
            if (backSound != null)
                backSound.play();
            if (state != STOP) {
                // Steps one phrase back from the pending target, or from the playing phrase if
                // none is pending. For example, with currentPhrase 3, two quick presses give 2 and
                // then 1. The result never drops below 0.
                if (nextPhrase == -1)
                    nextPhrase=currentPhrase-1;
                else nextPhrase--;
                if (nextPhrase < 0)
                    nextPhrase=0;
                // Cancels a jump that is waiting to be sent, so its delay starts again from the
                // next release.
                if (running != null) {
                    running.stop();
                    running=null;
                }
            }
            redraw();
            return true;

        case NEXTBUTTON:
            nextPressed=true;
            if (nextSound != null)
                nextSound.play();
            if (state != STOP) {
                // Steps forward, clamped to the last index and to maxPhrase. For example, with
                // currentPhrase 2 and maxPhrase 2, the step to 3 is clamped back to 2, which
                // equals the playing phrase and so clears the jump to -1.
                if (nextPhrase == -1)
                    nextPhrase=currentPhrase+1;
                else nextPhrase++;
                if (nextPhrase >= numPhrases)
                    nextPhrase=numPhrases-1;
                if (nextPhrase > maxPhrase)
                    nextPhrase=maxPhrase;
                if (nextPhrase == currentPhrase)
                    nextPhrase=-1;
                if (running != null) {
                    running.stop();
                    running=null;
                }
            }
            redraw();
            return true;

        case PAUSEBUTTON:
            // Pause takes effect only from PLAY; in other states the click is consumed and nothing
            // changes.
            if (state == PLAY && hyp != null) {
                if (pauseSound != null)
                    pauseSound.play();
                state=PAUSE;
                hyp.setPaused(true);
                redraw();
            }
            return true;

        case PLAYBUTTON:
            if (state == PAUSE) {
                if (hyp != null) {
                    if (playSound != null)
                        playSound.play();
                    state=PLAY;
                    hyp.setPaused(false);
                    redraw();
                }
            } else if (state == STOP && hyp != null) {
                if (playSound != null)
                    playSound.play();
                state=PLAY;
                currentPhrase=-1;
                nextPhrase=-1;
                hyp.startPlaying();
                hyp.addPlayListener(this);
                redraw();
            }
            return true;

        case STOPBUTTON:
            if (hyp != null) {
                if (stopSound != null)
                    stopSound.play();
                state=STOP;
                currentPhrase=-1;
                hyp.stopPlaying();
                redraw();
            }
            return true;

        case MUSICBUTTON:
            if (hyp != null) {
                if (musicSound != null)
                    musicSound.play();
                musicOn=!musicOn;
                // Each listed track is given the same new setting, so the tracks switch together.
                for (int k=0; k < musicTracks.size(); k++)
                    hyp.setEnabled(((Integer)musicTracks.elementAt(k)).intValue(),
                            musicOn);
                redraw();
            }
            return true;

        case NONE:
            return false;
        }
        return false;
    }

    /**
     * Hit test against the rectangle of the image at (x, y). A null image is never hit, and while
     * a size is not yet known getWidth or getHeight returns -1, which makes the test fail.
     */
    private boolean inBounds(int evtX,int evtY,int x,int y,Image i)
    {
        if (i == null)
            return false;
        if (evtX >= x && evtY >= y && evtX < x+i.getWidth(this) &&
                evtY < y+i.getHeight(this))
            return true;
        return false;
    }

    /**
     * Tests the image that matches each button's current look, so the clickable area follows what
     * is drawn; where buttons overlap, the earlier check wins.
     */
    private int whichButton(int x,int y)
    {
        if (backPressed && inBounds(x,y,backX,backY,backImageOn))
            return BACKBUTTON;
        if (!backPressed && inBounds(x,y,backX,backY,backImageOff))
            return BACKBUTTON;
        if (nextPressed && inBounds(x,y,nextX,nextY,nextImageOn))
            return NEXTBUTTON;
        if (!nextPressed && inBounds(x,y,nextX,nextY,nextImageOff))
            return NEXTBUTTON;
        if (state == PAUSE && inBounds(x,y,pauseX,pauseY,pauseImageOn))
            return PAUSEBUTTON;
        if (state != PAUSE && inBounds(x,y,pauseX,pauseY,pauseImageOff))
            return PAUSEBUTTON;
        if (state == PLAY && inBounds(x,y,playX,playY,playImageOn))
            return PLAYBUTTON;
        if (state != PLAY && inBounds(x,y,playX,playY,playImageOff))
            return PLAYBUTTON;
        if (state == STOP && inBounds(x,y,stopX,stopY,stopImageOn))
            return STOPBUTTON;
        if (state != STOP && inBounds(x,y,stopX,stopY,stopImageOff))
            return STOPBUTTON;
        if (musicOn && inBounds(x,y,musicX,musicY,musicImageOn))
            return MUSICBUTTON;
        if (!musicOn && inBounds(x,y,musicX,musicY,musicImageOff))
            return MUSICBUTTON;
        return NONE;
    }

    /**
     * Reads all configuration. Missing image parameters leave that button null, which makes it
     * invisible and unclickable.
     */
    public void init()
    {
        super.init();
        setLayout(null);
        backgroundColour=getColourParameter("backgroundcolour",Color.black);
        setBackground(backgroundColour);
        // The buffer matches the applet's size at init; later resizing does not replace it.
        bufferScreen=createImage(size().width,size().height);
        mediaTracker=new MediaTracker(this);
        backgroundImage=getImageParameter("backgroundimage",BACKGROUND);
        backImageOn=getImageParameter("backimageon",BACKON);
        backImageOff=getImageParameter("backimageoff",BACKOFF);
        backX=getIntegerParameter("backx",0);
        backY=getIntegerParameter("backy",0);
        backWait=getIntegerParameter("backwait",DEFAULTWAIT);
        backSound=getAudioClipParameter("backsound");
        nextImageOn=getImageParameter("forwardimageon",NEXTON);
        nextImageOff=getImageParameter("forwardimageoff",NEXTOFF);
        nextX=getIntegerParameter("forwardx",0);
        nextY=getIntegerParameter("forwardy",0);
        nextWait=getIntegerParameter("forwardwait",DEFAULTWAIT);
        nextSound=getAudioClipParameter("forwardsound");
        musicImageOn=getImageParameter("musicimageon",MUSICON);
        musicImageOff=getImageParameter("musicimageoff",MUSICOFF);
        musicX=getIntegerParameter("musicx",0);
        musicY=getIntegerParameter("musicy",0);
        musicSound=getAudioClipParameter("musicsound");
        // Reads music0, music1 and on until a parameter is missing or negative; a missing one
        // parses as -1 through getIntegerParameter's default.
        for (int k=0; ; k++) {
            int track=getIntegerParameter("music"+k,-1);
            if (track >= 0)
                musicTracks.addElement(new Integer(track));
            if (track < 0)
                break;
        }
        playImageOn=getImageParameter("playimageon",PLAYON);
        playImageOff=getImageParameter("playimageoff",PLAYOFF);
        playX=getIntegerParameter("playx",0);
        playY=getIntegerParameter("playy",0);
        playSound=getAudioClipParameter("playsound");
        stopImageOn=getImageParameter("stopimageon",STOPON);
        stopImageOff=getImageParameter("stopimageoff",STOPOFF);
        stopX=getIntegerParameter("stopx",0);
        stopY=getIntegerParameter("stopy",0);
        stopSound=getAudioClipParameter("stopsound");
        pauseImageOn=getImageParameter("pauseimageon",PAUSEON);
        pauseImageOff=getImageParameter("pauseimageoff",PAUSEOFF);
        pauseX=getIntegerParameter("pausex",0);
        pauseY=getIntegerParameter("pausey",0);
        pauseSound=getAudioClipParameter("pausesound");
        phraseImage=getImageParameter("phraseimage",PHRASE);
        phraseX=getIntegerParameter("phrasex",0);
        phraseY=getIntegerParameter("phrasey",0);
        // Reads phrase names and beats in pairs until either the name or the beat is missing or
        // the beat is negative.
        for (int k=0; ; k++) {
            String phraseName=getParameter("phrase"+k+"name");
            int phraseBeat=getIntegerParameter("phrase"+k+"beat",-1);
            if (phraseBeat >= 0 && phraseName != null) {
                phraseNames.addElement(phraseName);
                phraseBeats.addElement(new Integer(phraseBeat));
            }
            if (phraseName == null || phraseBeat < 0) {
                numPhrases=k+1;
                break;
            }
        }
        // If the first phrase starts after beat 0, a blank phrase is inserted at beat 0 so earlier
        // positions map to index 0 and show no text.
        if (phraseBeats.size() > 0 && ((Integer)phraseBeats.elementAt(0)).intValue() > 0) {
            phraseBeats.insertElementAt(new Integer(0),0);
            phraseNames.insertElementAt("",0);
        }
        int fontSize=getIntegerParameter("phrasefontsize",14);
        String fontName=getParameter("phrasefont");
        if (fontName != null)
            phraseFont=new Font(fontName,Font.PLAIN,fontSize);
        else phraseFont=new Font("Times",Font.PLAIN,fontSize);
        phraseColour=getColourParameter("phrasecolour",Color.white);
        // Starts loading every registered image instead of waiting for each to be drawn.
        mediaTracker.statusAll(true);
    }

    /**
     * Resolves the parameter against the document base; if URL construction fails, no clip is
     * returned and the matching button plays no sound.
     */
    private AudioClip getAudioClipParameter(String name)
    {
        String s=getParameter(name);
        URL url=null;
        try {
            url=new URL(getDocumentBase(),s);
        } catch (MalformedURLException e) {
        }
        if (url != null)
            return getAudioClip(url);
        return null;
    }

    /**
     * Loads the image relative to the document base and registers it with the tracker under id, so
     * redraw can check its status.
     */
    private Image getImageParameter(String name,int id)
    {
        String s=getParameter(name);
        if (s != null) {
            try {
                Image i=getImage(new URL(getDocumentBase(),s));
                if (i != null)
                    mediaTracker.addImage(i,id);
                return i;
            } catch (MalformedURLException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Parses "r,g,b", for example "255,128,0" into Color(255,128,0). A missing parameter, a
     * missing comma or a non-numeric part returns defaultValue.
     */
    private Color getColourParameter(String name,Color defaultValue)
    {
        String str=getParameter(name);
        try {
            int pos=str.indexOf(',');
            int r=Integer.parseInt(str.substring(0,pos));
            str=str.substring(pos+1);
            pos=str.indexOf(',');
            int g=Integer.parseInt(str.substring(0,pos));
            str=str.substring(pos+1);
            int b=Integer.parseInt(str.substring(0,str.length()));
            return new Color(r,g,b);
        } catch (NumberFormatException e) {
        } catch (StringIndexOutOfBoundsException e) {
        } catch (NullPointerException e) {
        }
        return defaultValue;
    }

    /**
     * A missing or non-numeric parameter gives defaultValue, since Integer.parseInt throws
     * NumberFormatException for null as well as bad text.
     */
    private int getIntegerParameter(String name,int defaultValue)
    {
        String s=getParameter(name);
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Runs on the thread started by mouseUp. After the delay it clears nextPhrase before seeking,
     * so the label falls back to currentPhrase, and then sends the start beat of the chosen
     * phrase.
     */
    public void run()
    {
        try {
            Thread.sleep(wait);
        } catch (InterruptedException e) {
        }
        if (hyp != null) {
            int tmp=nextPhrase;
            nextPhrase=-1;
            hyp.setPlayPos(((Integer)phraseBeats.elementAt(tmp)).intValue());
        }
        running=null;
    }

    /**
     * Polls the applet context every 100 ms until the applet named by "hyperceive" appears, then
     * until it accepts this listener. A class-cast or security failure ends the wait.
     */
    public void start()
    {
        String hypName=getParameter("hyperceive");
        if (hypName != null) {
            try {
                while (hyp == null) {
                    hyp=(HyperceivePro)(getAppletContext().getApplet(hypName));
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                while (!hyp.addPlayListener(this)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (ClassCastException e) {
            } catch (SecurityException e) {
            }
        }
        redraw();
    }

    /**
     * Deregisters so no callbacks arrive while the applet is stopped; start registers it again.
     */
    public void stop()
    {
        if (hyp != null)
            hyp.removePlayListener(this);
    }

    /**
     * Listener callback; repaints only when the reported pause state differs from the current
     * state.
     */
    public void pauseIs(boolean paused)
    {
        int oldState=state;
        if (paused)
            state=PAUSE;
        else state=PLAY;
        if (state != oldState)
            redraw();
    }

    /**
     * Listener callback. A position of -1 means playback stopped. Otherwise it finds the phrase
     * whose start beat is at or below the position and whose next start is above it, for example
     * beats 0, 16, 32 and position 20 give index 1.
     */
    public void playPositionIs(int currentPos)
    {
        if (currentPos == -1) {
            currentPhrase=-1;
            state=STOP;
            redraw();
        } else {
            state=PLAY;
            // The scan only moves forward, so it restarts from 0 when nothing is known yet or the
            // position has gone back before the current phrase's start.
            if (currentPhrase == -1 || currentPos < ((Integer)phraseBeats.elementAt(currentPhrase)).intValue())
                currentPhrase=0;
            boolean searching=true;
            try {
                do {
                    if (currentPos >= ((Integer)phraseBeats.elementAt(currentPhrase)).intValue() && currentPos < ((Integer)phraseBeats.elementAt(currentPhrase+1)).intValue())
                        searching=false;
                    else
                        currentPhrase++;
                } while (searching);
            } catch (ArrayIndexOutOfBoundsException e) {
                // Running past the last start beat makes elementAt throw, so the position is
                // treated as inside the final phrase; with beats 0, 16, 32, position 40 gives
                // index 2.
                currentPhrase=phraseBeats.size()-1;
            }
        }
        // Records the furthest phrase reached, which is the upper limit for the next button.
        if (currentPhrase > maxPhrase)
            maxPhrase=currentPhrase;
        redraw();
    }
}
