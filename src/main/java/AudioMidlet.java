/*
 * Runs the MIDlet lifecycle and all music playback. The constructor builds the display and
 * GameScreen, and startApp runs the screen on its own thread. Each track is a type byte plus audio
 * data, found by an (offset, length) pair in trackOffsets; tracks 0 to 9 get their own prefetched
 * Players, while tracks 10 and up share players[10], which is reloaded from resource "/0" whenever
 * a different one is asked for. currentTrack is the state that playTrack, playJingle, resumeJingle
 * and stopPlayback read and update.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class AudioMidlet extends MIDlet {
    public static Display display;

    public static GameScreen screen;

    private static Thread thread;

    /**
     * Byte offset and length per track, indexed by track * 2.
     */
    private static final int[] trackOffsets = {
        7151, 455, 7606, 429, 8035, 476, 8511, 280, 8791, 175, 8966, 193, 9159, 416, 9575, 128,
        9703, 102, 9805, 5173, 14978, 4503, 19481, 3186, 22667, 1427, 24094, 916, 25010, 3023
    };

    /**
     * -1 means nothing is playing or waiting to be resumed.
     */
    private static int currentTrack = -1;

    private static final Player[] players = new Player[15];

    public AudioMidlet() {
        display = Display.getDisplay(this);
        screen = new GameScreen(this);
        Engine.createStreams(2);
    }

    public final void startApp() {
        // Only the first startApp starts the game thread; later resumes do nothing.
        if (thread == null) {
            display.setCurrent(screen);
            (thread = new Thread(screen)).start();
        }
    }

    public final void pauseApp() {}

    public final void destroyApp(boolean success) {
        thread = null;
    }

    public static final int getCurrentTrack() {
        return currentTrack;
    }

    private static final Player createPlayer(int i, byte[] data) {
        Player result;
        String contentType;
        // The first data byte selects MIDI (0) or AMR, and the stream skips it.
        if(data[0] == 0)
            contentType = "audio/midi";
        else
            contentType = "audio/amr";
        try {
            // i is already the doubled index, so i + 1 is the track's length entry.
            result = Manager.createPlayer(new ByteArrayInputStream(data, 1, trackOffsets[i + 1]), contentType);
        } catch(Throwable ex) {
            // A null Player makes the caller's prefetch or start throw, which the caller catches.
            result = null;
        }
        return result;
    }

    public static final void prefetchAll() {
        try {
            // No openResource here, so it reads whatever resource is open; any failure ends the
            // loop and leaves later slots null.
            for(int i = 0; i != 10; i++) {
                GameScreen.readBufferA(trackOffsets[i << 1], trackOffsets[(i << 1) + 1]);
                players[i] = createPlayer(i << 1, GameScreen.assetData);
                players[i].prefetch();
            }
        } catch(Throwable ex) {}
    }

    public static final void playTrack(int i, boolean loop) {
        // settings[6] == 1 enables sound.
        if(GameScreen.settings[6] == 1) {
            if(GameState.currentMode == -1 || !GameState.paused) {
                // A jingle or track 9 that is still playing is not interrupted by a new request.
                if((currentTrack == 10 || currentTrack == 11) && players[10] != null) {
                    if(Player.STARTED == players[10].getState()) return;
                }
                if(currentTrack == 9 && players[9].getState() == Player.STARTED)
                    return;
                stopPlayback();
                try {
                    // Loop count 1 plays once; -1 repeats until stopped.
                    if(!loop)
                        players[i].setLoopCount(1);
                    else
                        players[i].setLoopCount(-1);
                    currentTrack = i;
                    ((VolumeControl) players[i].getControl("VolumeControl")).setLevel(65);
                    players[i].start();
                } catch(Throwable ex) {}
            }
        }
    }

    public static final void playJingle(int i) {
        if(GameScreen.settings[6] == 1) {
            try {
                boolean needsReload = true;
                if(null != players[10]) {
                    // Asking again for the loaded jingle reuses its Player; any other is closed
                    // before the reload.
                    if(i == currentTrack) {
                        needsReload = false;
                    } else {
                        needsReload = true;
                        players[10].close();
                    }
                }
                if(needsReload)             {
                    // readBufferA reads from the opened resource into GameScreen.assetData, which
                    // createPlayer consumes. closeStream follows once the player is prefetched.
                    GameScreen.openResource("/0");
                    GameScreen.readBufferA(trackOffsets[i << 1], trackOffsets[(i << 1) + 1]);
                    players[10] = createPlayer(i << 1, GameScreen.assetData);
                    players[10].prefetch();
                    GameScreen.closeStream();
                }
                if(Player.STARTED != players[10].getState()) {
                    stopPlayback();
                    currentTrack = i;
                    players[10].start();
                }
            } catch(Throwable ex) {}
        }
    }

    public static final void resumeJingle() {
        if(GameScreen.settings[6] == 1) {
            // Only tracks 10 and up are resumed; if the slot is empty, playJingle reloads it.
            if(currentTrack < 10)             {
                return;
            } else {
                if(null == players[10]) {
                    playJingle(currentTrack);
                } else {
                    try {
                        if(Player.STARTED != players[10].getState())
                            players[10].start();
                    } catch(Throwable ex) {}
                }
            }
        }
    }

    public static final void stopPlayback() {
        if(currentTrack < 0)             {
            return;
        }
        try {
            if(currentTrack < 10) {
                players[currentTrack].stop();
                // Rewinding makes the next start begin at the top.
                players[currentTrack].setMediaTime(0L);
            } else {
                if(players[10] != null) {
                    // A jingle that was not running is forgotten; one stopped mid-play keeps
                    // currentTrack so resumeJingle can restart it.
                    if(Player.STARTED != players[10].getState()) {
                        currentTrack = -1;
                    }
                    players[10].stop();
                    players[10].setMediaTime(0L);
                }
            }
        } catch(Throwable ex) {}
    }
}
