/*
 * Runs a pseudo-3D racing game drawn in a 128-pixel square view: onUpdate advances a state machine
 * from countdown through racing to the result screens, and drawContent renders the scene from the
 * same fields. Each processed frame turns speed into distance and curve progress, interpolates the
 * road bend from a table of distance markers, applies steering, roadside-opponent bumps and
 * off-road slowdown, and records split times at checkpoints. In a linked game every frame swaps
 * position, steering, distance and speed with the peer through the midlet, and split and finish
 * times travel through sendCheckpoint and setCheckpoint. Sprites are rebuilt as PNGs from packed
 * resources, and race progress plus best splits go to a record store. initialize must run before
 * start, because resetGame writes into arrays that initialize allocates.
 */
package com.nokia.mid.appl.bluetooth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Racing canvas for one player, or two over a link. gameState values: -1 not started, 0
 * countdown, 1 start lights, 2 racing, 3 slowing after the finish, 4 result, 5 end screen, 6 over.
 */
public class BeachRacerGame extends SplashCanvas {
    /**
     * Elapsed value of the last frame that was actually processed; onUpdate skips calls that come
     * less than 10 after it, and resume sets it to 0 so the next call is processed.
     */
    private int lastTick = 0;
    /**
     * Time spent in the current gameState, summed from dt; each state change that needs a timeout
     * resets it to 0.
     */
    private int stateTimer = 0;
    /**
     * Set only when onUpdate processed a frame, so drawContent repaints the scene only after the
     * state has moved (or while the splash is still up).
     */
    private boolean redrawPending = false;
    private boolean throttleHeld = true;
    private boolean brakeHeld = false;
    private boolean leftHeld = false;
    private boolean rightHeld = false;

    // game state
    private int gameState = -1;

    // longitudinal parameters
    private int distance;
    private int speed; // distance per unit time

    // lateral parameters
    private int lateralPos; // normal to the road direction
    private boolean collisionFlag;
    private int steerInput, cameraOffset;
    /**
     * Even index into curveTable, which holds (distance marker, bend) pairs; the current stretch
     * runs from curveTable[curveIndex] to curveTable[curveIndex + 2].
     */
    private int curveIndex;
    /**
     * Accumulates speed >> 1 each processed frame; a quarter of it is the distance covered inside
     * the current curveTable stretch.
     */
    private int curveProgress;
    /**
     * Bend of the road interpolated between two curveTable pairs; it shifts road slices sideways
     * when drawn and pushes the car outward while racing.
     */
    private int roadCurve;
    /**
     * Horizontal scroll of the sky, summed from roadCurve times speed; paintScene divides it by
     * 120 and wraps it to the sky image width.
     */
    private int roadScroll;
    private int remoteX;
    private int remoteSpeed;
    private int remoteDistance;
    /**
     * Number of crowd icons (0 to 3) drawn beside the start line; updateStart raises it during the
     * start lights.
     */
    private int crowdLevel;
    private int frameCounter;
    /**
     * Last value of frameCounter / 8 that triggered an off-road vibration, so each even step
     * vibrates at most once.
     */
    private int lastBuzzStep = -1;
    private int remoteSteer;

    // best times table
    int []savedCheckpoints = null;
    /**
     * Race time at each of the nine checkpoints of the current run, -1 until reached;
     * checkpointIndex is the next slot to fill.
     */
    int []checkpointTimes  = null;
    /**
     * In a linked game, the peer's split time at each checkpoint as received by setCheckpoint, -1
     * until it arrives.
     */
    int []bestCheckpoints = null;
    /**
     * Peer's finish time received as check point 10, or -1 while the peer has not finished;
     * updateCheckpoint waits on it before the end screen.
     */
    int remoteCheckpoint = -1;
    int checkpointIndex = -1;

    // timing
    private int raceTime;

    // speed of the opponent car
    private int opponentSpeed;
    /**
     * Frame counter that lets opponentSpeed rise by one every fourth racing frame.
     */
    private int opponentSpeedTimer;

    // other
    private int carFrame;
    private int skidFlag;
    private int flagFrame;
    private int spriteFrame;
    private int accelCounter;
    private int bonusTimer;

    // visual parameters
    private int[] curveTable = new int[] {0, 0,
                                          500, 30,
                                          1000, -20,
                                          1500, -70,
                                          2000, -50,
                                          2500, 0,
                                          3000, 70,
                                          3500, 110,
                                          4000, 70,
                                          4500, -50,
                                          5000, 0,
                                          5500, 100,
                                          6000, 80,
                                          6500, 50,
                                          7000, 0,
                                          7500, -60,
                                          8000, -100,
                                          8500, -30,
                                          9000, 0,
                                          9500, 0,
                                          10000, 0,
                                          10500, 110,
                                          11000, 100,
                                          11500, 70,
                                          12000, 0,
                                          12500, 50,
                                          13000, 0,
                                          13500, -90,
                                          14000, -110,
                                          14500, -80,
                                          15000, 50,
                                          15500, 140,
                                          16000, 150,
                                          16500, 160,
                                          17000, 70,
                                          17500, 0,
                                          18000, -50,
                                          18500, 120,
                                          19000, 160,
                                          19500, 100,
                                          20000, 0};
    
    /**
     * Ring of 32 (object type, lateral offset) pairs, one per track line, indexed by (line & 0x1f)
     * * 2; drawTrack fills the slot one line ahead and reads one slot per road slice.
     */
    private int[] lines = new int[64];
    private int lastLineIndex;

    /**
     * Generated roadside objects as triples (line number, object type, lateral offset); drawTrack
     * consumes them in order through trackIndex.
     */
    private int[] track = null;
    private int trackIndex;

    /**
     * Steering gain per value of speed >> 1; its 36 entries cover indices 0 to 35, which matches
     * speed being held to 70 or less by accelerate.
     */
    private int[] curveMap = new int[] {0, 4, 8, 12, 16, 20, 24, 28, 32, 32, 34, 36, 38, 38, 40, 40, 42, 42, 44, 44, 46, 46, 44, 44, 42, 40, 40, 40, 38, 36, 34, 32, 30, 28, 26, 24};
    /**
     * Perspective rows for the road, four ints per row (depth, curve factor, side-sprite size,
     * object-sprite size), ordered from farthest to nearest.
     */
    private int[] segs;
    /**
     * Perspective rows for cars, three ints per row (depth, curve factor, sprite size), ordered
     * from nearest to farthest so a distance gap can index it directly.
     */
    private int[] backSegs;

    /**
     * Screen rectangle of each road slice as last drawn by drawTrack, one entry per slice.
     */
    private int[] sliceX;
    private int[] sliceY;
    private int[] sliceW;
    private int[] sliceH;

    /**
     * Track position of each of the seven roadside opponents, in the same units as distance >> 2.
     */
    private int disps[] = null;
    /**
     * Per-frame lateral step of each opponent; its sign flips when the opponent reaches the edge
     * of its weaving band.
     */
    private int vels[] = null;
    /**
     * Lateral offset of each opponent from the road centre, in the same units as lateralPos.
     */
    private int ofs[] = null;

    private Image[] picArray;
    private Image[] timePic;
    private Image backSky;
    private Image endBack;

    private Font font;
    private int wobble;
    private int bobPhase;
    private int wobbleDirection = 1;

    private final int maxTime = 1 * 1000;

    String[] messages   = null;
    /**
     * Remaining dt for which the checkpoint message stays on screen, or -1 when no countdown is
     * running.
     */
    int      timeShow   = -1;
    /**
     * True once the messages hold the final result instead of a checkpoint split.
     */
    boolean  isFinish   = false;
    // the result of this race has been recorded and its music started
    private boolean resultSaved = false;


    public BeachRacerGame() {
    }

    /**
     * Must run before start and loadState: it allocates the opponent and checkpoint arrays, fills
     * the checkpoint tables with -1 meaning not reached, builds the lookup tables and then
     * restores any saved game into them.
     */
    public void initialize() throws Exception {
        super.createMenu();

        disps = new int[7];
        vels  = new int[7];
        ofs   = new int[7];

        checkpointTimes  = new int[9];
        bestCheckpoints = new int[9];

        savedCheckpoints = new int[9];

        for(int k=0; k<9; k++) {
            checkpointTimes[k]  = -1;
            bestCheckpoints[k] = -1;

            savedCheckpoints[k] = -1;
        }

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        initTables();

        loadState();
    }


    /**
     * Precomputes the perspective rows and the roadside object list once; both are fixed for the
     * life of the object because the random generator is seeded with a constant.
     */
    private void initTables() {

        int dmax = 14000;
        int num1 = 200;

        segs = new int[num1 * 4];
        int nIdx = 0;
        for(int i = 0; i < num1; i++) {
            // Row i sits at depth (199 - i) / 200 of 14000, so row 0 is farthest: val1 is 13930
            // there, giving depth 14930, curve factor 13930 * 13930 / 10000 = 19404 and size
            // indices 6 - 6 = 0 and 4 - 4 = 0; row 199 has val1 0, depth 1000, curve factor 0 and
            // the largest sizes 6 and 4.
            int val1 = dmax * (num1 - 1 - i) / num1;
            int val2 = val1 + 1000;
            int val3 = val1 / 1200;
            int val4 = val1 / 2000;
            if(val3 < 0) {
                val3 = 0;
            }
            if(val3 > 6) {
                val3 = 6;
            }
            if(val4 < 0) {
                val4 = 0;
            }
            if(val4 > 4) {
                val4 = 4;
            }
            segs[nIdx++] = val2;
            // Curve factor grows with the square of depth, so far rows shift more for the same
            // roadCurve and the road bends on screen instead of merely sliding.
            segs[nIdx++] = val1 * val1/10000;
            segs[nIdx++] = 6 - val3;
            segs[nIdx++] = 4 - val4;
        }

        backSegs = new int[num1 * 3];
        int idx = 0;
        for(int i = 0; i < num1; i++) {
            // Here row i is i / 200 of 14000 away, nearest first; for example i = 100 gives val1
            // 7000, depth 8000, curve factor 4900 and sprite size 4 - 3 = 1.
            int val1 = (i * dmax / num1);
            int val2 = val1 + 1000;
            int val3 = val1 / 2000;
            if(val3 < 0) {
                val3 = 0;
            }
            if(val3 > 4) {
                val3 = 4;
            }
            backSegs[idx++] = val2;
            backSegs[idx++] = val1 * val1/10000;
            backSegs[idx++] = 4-val3;
        }

        sliceX = new int[20];
        sliceY = new int[20];
        sliceW = new int[20];
        sliceH = new int[20];


        for(int i=0; i<20; i++) {
            sliceX[i] = 0;
            sliceY[i] = 0;
            sliceW[i] = 0;
            sliceH[i] = 0;
        }


        int max = 8400;
        // A fixed seed makes java.util.Random produce the same sequence on each run, so every race
        // gets the same roadside layout.
        Random rand   = new Random(max);
        track = new int[max];
        int counter = 0;
        // Each pass fills 12 ints, four (line, type, offset) triples that share the same line
        // number counter, so 8400 ints give 700 lines of four objects each.
        for(int i=0; i<max; i+=12, counter++) {
            track[i]    = counter;
            track[i+3]  = counter;
            track[i+6]  = counter;
            track[i+9]  = counter;
            // The remainder of a signed random int lies in -2..2, so the five branches below pick
            // one of five type patterns for the four objects.
            int randVal = rand.nextInt() % 3;
            if(randVal == -2) {
                track[i+1] = 7;
                track[i+4] = 7;
                track[i+7] = 7;
                track[i+10] = 7;
            } else
            if(randVal == -1) {
                track[i+1]  = 7;
                track[i+4]  = 7;
                track[i+7] =  7;
                track[i+10] = 3;
            } else
            if(randVal == 1) {
                track[i+1]  = 7;
                track[i+4]  = 7;
                track[i+7] =  3;
                track[i+10] = 3;
            } else
            if(randVal == 2) {
                track[i+1]  = 7;
                track[i+4]  = 3;
                track[i+7] = 3;
                track[i+10] = 1;
            } else {
                track[i+1]  = 1;
                track[i+4]  = 7;
                track[i+7]  = 7;
                track[i+10] = 1;
            }
            int tmp = 0;
            // The remainder lies in -999..999 and is pushed 800 further from zero, so each offset
            // has magnitude 800 to 1799, outside the 600 half-width that drawTrack uses for the
            // road; for example -300 becomes -1100.
            tmp = rand.nextInt() % 1000;
            if(tmp < 0)
                tmp -= 800;
            else
                tmp += 800;
            track[i+2] = tmp;
            tmp = rand.nextInt() % 1000;
            if(tmp < 0)
                tmp -= 800;
            else
                tmp += 800;
            track[i+5] = tmp;
            tmp = rand.nextInt() % 1000;
            if(tmp < 0)
                tmp -= 800;
            else
                tmp += 800;
            track[i+8] = tmp;
            tmp = rand.nextInt() % 1000;
            if(tmp < 0)
                tmp -= 800;
            else
                tmp += 800;
            track[i+11] = tmp;
        }
    }

    /**
     * Loads any missing sprite sets and clears every per-race counter so start can begin a new
     * countdown from distance 0; image load failures are only printed and leave the affected field
     * null.
     */
    public void resetGame() {
        // loading resources
        try {
            if(picArray == null) {
                picArray = loadImages("/statusbar.sum");
            }
            if(timePic == null) {
                timePic = loadImages("/track.sum");
            }
            if(backSky == null) {
                backSky = Image.createImage("/background.png");
            }
            if(endBack == null) {
                endBack = Image.createImage("/end.png");
            }
        } catch (Exception e) {
            System.out.println("EXCEPTION: " + e.getMessage());
            e.printStackTrace();
        }
        //reset
        lastTick = 0;
        stateTimer = 0;
        curveIndex = 0;
        curveProgress = 0;
        roadCurve = 0;
        roadScroll = 0;
        crowdLevel = 0;
        lastLineIndex = 0;
        opponentSpeed = 0;
        opponentSpeedTimer = 0;
        spriteFrame = 0;
        accelCounter = 0;
        bonusTimer = 0;
        trackIndex = 0;
        raceTime = 0;
        resultSaved = false;
        collisionFlag = false;
        steerInput = 0;
        carFrame = 3;
        distance = 0;
        speed = 0;
        skidFlag = 0;
        remoteSpeed = 0;
        flagFrame = 3;
        remoteDistance = 0;
        remoteSteer = 0;

        // In a linked game the server starts 200 to one side and the client 200 to the other, and
        // each side places the peer at its mirror position; the peer's split table is cleared
        // because a new exchange starts.
        if( midlet.isMultiplayer() ) {
            if( midlet.isServer() ) {
                lateralPos = 200;
                remoteX    = -200;
            } else {
                lateralPos = -200;
                remoteX    = 200;
            }
            checkpointIndex = 0;
            for(int k=0; k<9; k++) {
                checkpointTimes[k] = -1;
                bestCheckpoints[k] = -1;
            }
            remoteCheckpoint = -1;
        } else {
            lateralPos = 0;
            checkpointIndex = 0;
            if(checkpointTimes == null) {
                checkpointTimes = new int[9];
            }
            for(int k=0; k<9; k++) {
                checkpointTimes[k] = -1;
            }
        }
        // The camera follows the car, so the world is drawn shifted by the opposite of its lateral
        // position.
        cameraOffset = -lateralPos;
        // Opponents start at spread-out track positions, lateral offsets and weaving speeds; the
        // seventh starts at distance 0, where updateOpponents does not treat it as visible.
        disps[0] = 1350;
        disps[1] = 1250;
        disps[2] = 920;
        disps[3] = 630;
        disps[4] = 376;
        disps[5] = 206;
        disps[6] = 0;

        ofs[0] = -600;
        ofs[1] = 400;
        ofs[2] = 500;
        ofs[3] = 300;
        ofs[4] = -200;
        ofs[5] = 200;
        ofs[6] = -650;

        vels[0] = -10;
        vels[1] = 14;
        vels[2] = -16;
        vels[3] = 12;
        vels[4] = -10;
        vels[5] = 15;
        vels[6] = -13;

        for(int k=0; k<lines.length; k++) {
            lines[k] = 0;
        }
        int idx = 28;
        lines[idx] = 5;
        lines[idx + 1] = 420;


        // The start marker is shifted 200 the same way as the local car's start position, so it
        // stands beside this player's car.
        if( midlet.isMultiplayer() ) {
            if( midlet.isServer() ) {
                lines[idx + 1] += 200;
            } else {
                lines[idx + 1] -= 200;
            }
        }


        // set up display
        messages   = null;
        timeShow   = -1;
    }

    /**
     * Converts milliseconds to mm:ss.ff with hundredths; for example 83456 gives 1 minute, 23
     * seconds and 456 / 10 = 45 hundredths, so "01:23.45". Minutes above 99 simply print more
     * digits.
     */
    public String formatTime(int time) {
        String timeString = new String("mm:ss.ff");
        int    minutes = time / (60 * 1000);
        time -= minutes * (60 * 1000);
        int    seconds = time / 1000;
        int    fractions = ( time - (seconds * 1000) ) / 10;
        String minutes_o = String.valueOf(minutes);
        if (minutes < 10) {
            minutes_o = new StringBuffer().append("0").append(minutes_o).toString();
        }
        String seconds_o = String.valueOf(seconds);
        if (seconds < 10) {
            seconds_o = new StringBuffer().append("0").append(seconds_o).toString();
        }
        String fractions_o = String.valueOf(fractions);
        if (fractions < 10) {
            fractions_o = new StringBuffer().append("0").append(fractions_o).toString();
        }
        try {
            // Each placeholder is replaced once by splicing the text around it; the try only
            // guards a template missing a placeholder, which the fixed template here does contain.
            int index = timeString.indexOf("mm");
            timeString = new StringBuffer().append(timeString.substring(0, index)).append(minutes_o).append(timeString.substring(index + 2)).toString();
            index = timeString.indexOf("ss");
            timeString = new StringBuffer().append(timeString.substring(0, index)).append(seconds_o).append(timeString.substring(index + 2)).toString();
            index = timeString.indexOf("ff");
            timeString = new StringBuffer().append(timeString.substring(0, index)).append(fractions_o).append(timeString.substring(index + 2)).toString();
        } catch (IndexOutOfBoundsException e) {
            System.out.println("EXCEPTION: " + e.getMessage());
        }
        return timeString;
    }

    /**
     * In a linked game the two soft keys -6 and -7 leave the race for the menu and block
     * continuing; the other keys only set held flags that updateRacing and accelerate poll on the
     * next frame.
     */
    public void onKeyPressed(int vk, int acId) {

        if( midlet.isMultiplayer() &&
            (vk == -6 || vk == -7) ) {
            MidiSound.stopMusic();
            setContinueAllowed(false);
            showMenu(0);
        }
        
        // The else-if chain means one key event sets at most one of the three held flags.
        if(vk == Canvas.KEY_NUM8 || acId == Canvas.DOWN) {
            brakeHeld = true;
        } else if(vk == Canvas.KEY_NUM4 || acId == Canvas.LEFT) {
            leftHeld = true;
        } else if(vk == Canvas.KEY_NUM6 || acId == Canvas.RIGHT) {
            rightHeld = true;
        }
    }

    public void onKeyReleased(int vk, int acId) {
        if(vk == Canvas.KEY_NUM8 || acId == Canvas.DOWN) {
            brakeHeld = false;
        } else if(vk == Canvas.KEY_NUM4 || acId == Canvas.LEFT) {
            leftHeld = false;
        } else if(vk == Canvas.KEY_NUM6 || acId == Canvas.RIGHT) {
            rightHeld = false;
        }
    }

    public void onKeyRepeated(int vk, int acId) {
    }

    /**
     * resetGame runs before the base class starts ticking so the first update sees clean state;
     * gameState is set to the countdown last, after which onUpdate begins driving it.
     */
    public void start() {
        resetGame();
        setContinueAllowed(true);
        super.start();
        gameState = 0;
    }

    public void pause() {
        System.out.println("BRGameMode::pauseMode() start");
        super.pause();

        // A linked race cannot be paused, so pausing ends it: the server closes the session, the
        // client leaves it, and the state goes to 6 so onUpdate stops.
        if(midlet.isMultiplayer()) {
            MidiSound.stopMusic();
            gameState = 6;
            setContinueAllowed(false);
            if(midlet.isServer()) {
                System.out.println("Server side paused during gameplay");
                midlet.closeSession();
            } else {
                System.out.println("Client side paused during gameplay");
                midlet.leaveSession();
            }
        }
        System.out.println("BRGameMode::pauseMode() end");
    }

    /**
     * Images may be absent if loading failed earlier, so they are retried here; held keys are
     * cleared because release events may have been missed while paused.
     */
    public void resume() {
        System.out.println("BR::resumeMode() start");

        try {
            if(picArray == null) {
                picArray = loadImages("/statusbar.sum");
            }

            if(timePic == null) {
                timePic = loadImages("/track.sum");
            }

            if(backSky == null) {
                backSky = Image.createImage("/background.png");
            }

            if(endBack == null) {
                endBack = Image.createImage("/end.png");
            }
        } catch (Exception e) {
            System.out.println("EXCEPTION: " + e.getMessage());
            e.printStackTrace();
        }

        lastTick = 0;
        brakeHeld = false;
        leftHeld = false;
        rightHeld = false;
        super.resume();
        System.out.println("BR::resumeMode() end");
    }

    public void stop() {
        super.stop();
    }

    /**
     * Ends a linked race the same way pause does, then saves state; because
     * setContinueAllowed(false) runs first, a linked race is saved without its progress snapshot.
     */
    public void onStopped() {
        System.out.println("BRGameMode::destroyMode() start");
        super.onStopped();

        if( midlet.isMultiplayer() ) {
            MidiSound.stopMusic();
            gameState = 6;
            setContinueAllowed(false);
            if( midlet.isServer() ) {
                System.out.println("Server side paused during gameplay");
                midlet.closeSession();
            } else {
                System.out.println("Client side paused during gameplay");
                midlet.leaveSession();
            }
        }
        saveState();
        System.out.println("BRGameMode::destroyMode() end");
    }

    public boolean isGameOver() {
        return gameState == 6;
    }

    /**
     * Called by the base class with dt and a running elapsed value; it exchanges data with the
     * peer, runs the handler for the current state, then advances the road bend, checkpoint
     * messages and opponents.
     */
    public void onUpdate(int dt, int elapsed) {
        redrawPending = false;
        // stateTimer adds dt on every call, including calls cut off by the throttle below.
        // State timeouts therefore follow dt totals, not processed frames.
        stateTimer += dt;
        // Frames closer than 10 apart and frames while the splash is still shown are dropped,
        // leaving redrawPending false so drawContent does not repaint.
        if (elapsed - lastTick < 10 || splashTime < 4000) {
            return;
        }
        lastTick = elapsed;
        frameCounter++;
        redrawPending = true;

        // check for messages on the link
        if(midlet.isMultiplayer()) {
            // The server reads the client's latest values before sending its own, while the client
            // sends first and then reads, so each side uses the newest values the link holds.
            if( midlet.isServer() ) {
                // first collect all data from the client
                remoteX        = midlet.getRemoteX();
                remoteSpeed    = midlet.getRemoteSpeed();
                remoteDistance = midlet.getRemoteDistance();
                remoteSteer    = midlet.getRemoteSteer();
                // send data to remote clients
                midlet.sendFullUpdate(lateralPos, steerInput, distance, speed);
            } else {
                // send data to server and read back from it
                midlet.sendFullUpdate(lateralPos, steerInput, distance, speed);
                // collect all data
                remoteX        = midlet.getRemoteX();
                remoteSpeed    = midlet.getRemoteSpeed();
                remoteDistance = midlet.getRemoteDistance();
                remoteSteer    = midlet.getRemoteSteer();
            }
        }

        switch (gameState) {
        case 0:
            updateCountdown();
            break;
        case 1:
            updateStart();
            break;
        case 2:
            // There is no break here. State 2 adds dt to raceTime and then falls into state
            // 3, so both states run updateRacing but the clock stops once the finish is crossed.
            raceTime += dt;
        case 3:
            updateRacing();
            break;
        case 4:
            updateCheckpoint();
            break;
        case 5:
            updateEnd();
            break;
        case 6:
            // Returning here skips the road and opponent updates, so a finished or aborted game
            // stays frozen.
            return;
        default:
            throw new RuntimeException("BeachRacerGameMode:update(): illegal game state");
        }

        // curveProgress keeps growing in every state, but speed is 0 before the race and after the
        // finish slowdown, so the track only moves while the car does.
        curveProgress += (speed >> 1);

        if(gameState < 5) {
            // bobPhase and wobble are only advanced and saved; wobble sweeps between -1000 and
            // 1000 in steps of 15 and reverses at either end.
            bobPhase += 32;

            wobble += (15 * wobbleDirection);
            if(wobble < -1000 || wobble > 1000) {
                wobbleDirection = -wobbleDirection;
                wobble += (15 * wobbleDirection);
            }

            roadScroll += roadCurve * (speed >> 1) / 25;
            int idx = curveIndex;

            int z1 = curveTable[idx];
            int a1 = curveTable[idx + 1];
            int z2 = curveTable[idx + 2];
            int a2 = curveTable[idx + 3];

            int dz = z2 - z1;
            int da = a2 - a1;

            // Interpolates the bend linearly across the stretch; for example between pairs (0, 0)
            // and (500, 30) with curveProgress 1000, dwz is 250 and roadCurve is 0 + 30 * 250 /
            // 500 = 15.
            int dwz = curveProgress >> 2;

            roadCurve = a1 + da * dwz / dz;

            if(dwz >= dz) {
                curveIndex += 2;
                // Subtracting the stretch length (times four) instead of zeroing carries leftover
                // progress into the next stretch.
                curveProgress -= (dz << 2);
                // Reaching the last pair (20000) means the finish line: the clock stops because
                // state 3 no longer adds dt, continuing is blocked, and curveIndex restarts at 0
                // so the road keeps bending while the car slows.
                if(curveIndex == curveTable.length - 2) {
                    gameState = 3;
                    setContinueAllowed(false);
                    setResultMessages();
                    curveIndex = 0;
                } else if ( curveTable[curveIndex] % 2000 == 0 ) {
                    MidiSound.playCheckpoint();
                    checkpointTimes[checkpointIndex++] = raceTime;

                    int   locTime  = -1;
                    String msg      = new String("");

                    // In a linked game the split is compared with the peer's split if it has
                    // already arrived; otherwise this side sends its own split so the peer can
                    // compare. Alone, it is compared with the best saved run.
                    if( midlet.isMultiplayer() ) {
                        if(bestCheckpoints[checkpointIndex-1] != -1) {
                            locTime = bestCheckpoints[checkpointIndex-1];
                        } else {
                            midlet.sendCheckpoint(checkpointIndex-1, raceTime);
                        }
                    } else {
                        locTime = savedCheckpoints[checkpointIndex - 1];
                    }
                    
                    String thisTime = formatTime(raceTime);

                    // A leading "- " means ahead of the reference and "+ " behind; for example
                    // reference 30000 and raceTime 28500 give "- 00:01.50". With no reference only
                    // the checkpoint number and time are shown.
                    if(locTime != -1) {
                        if(locTime > raceTime) {
                            msg = new String("- ");
                            locTime -= raceTime;
                        } else {
                            msg = new String("+ ");
                            locTime = raceTime - locTime;
                        }
                        msg = msg.concat( formatTime(locTime) );
                    }

                    messages = new String[3];
                    messages[0] = String.valueOf(checkpointIndex);
                    messages[1] = thisTime;
                    messages[2] = msg;

                    isFinish  = false;

                    // The checkpoint message stays up for 2000 of dt, counted down
                    // below.
                    timeShow = 2 * 1000;
                }
            }
            // The message countdown runs only while gameState is below 5.
            if(timeShow >= 0) {
                timeShow -= dt;
                if(timeShow <= 0) {
                    messages   = null;
                    timeShow  = -1;
                }
            }
        }
        updateOpponents();
    }

    /**
     * State 0: after 2000 of stateTimer the start-light music begins and the lights state starts
     * with a fresh timer.
     */
    private void updateCountdown() {
        crowdLevel = 0;
        if(stateTimer > 2000) {
            MidiSound.releaseCheckpoint();
            MidiSound.playLightsMusic();
            gameState = 1;
            stateTimer = 0;
        }
    }

    /**
     * State 1: crowd icons appear one at a time at 600 and 1200, and at 1800 the race starts with
     * raceTime reset to 0 and all three shown.
     */
    private void updateStart() {
        if(stateTimer > 1800) {
            crowdLevel = 3;
            gameState = 2;
            stateTimer = 0;
            raceTime = 0;
        } else if(stateTimer > 1200) {
            crowdLevel = 2;
        } else if(stateTimer > 600) {
            crowdLevel = 1;
        }
    }

    /**
     * Runs in state 2 (accelerating) and state 3 (coasting to a stop), then applies steering,
     * road-curve drift, skid detection and the off-road limits.
     */
    private void updateRacing() {
        if(gameState == 2) {
            accelerate();
        } else {
            updateFinish();
        }
        // steerInput moves one step per frame toward -6 or 6 while a direction is held and drifts
        // one step back toward 0 when none is.
        if(leftHeld) {
            if(steerInput > -6) {
                steerInput--;
            }
        } else if(rightHeld) {
            if(steerInput < 6) {
                steerInput++;
            }
        } else if(steerInput > 0) {
            steerInput--;
        } else if(steerInput < 0) {
            steerInput++;
        }
        // Integer division maps steerInput -6..6 onto car sprites 0..6, with 3 straight ahead; -1
        // and 1 both give 3.
        carFrame = steerInput / 2 + 3;
        // The curve pushes the car outward in proportion to speed, and steering is scaled by
        // speed-dependent gain; for example roadCurve 70 at speed 70 gives a force of 70 * 35 / 70
        // = 35 against full steering of 24 * 6 / 4 = 36.
        int lateralCarForce = roadCurve * (speed >> 1) / 70;
        int actualSteerValue = curveMap[(speed >> 1)] * steerInput / 4;
        lateralPos += actualSteerValue - lateralCarForce;
        distance += (speed >> 1);
        // A skid is shown when the curve force exceeds 40 in either direction and steering does
        // not fully cancel it; at speed 70 full steering gives at most 36, so any bend strong
        // enough to pass 40 skids there.
        if((lateralCarForce < -40 && actualSteerValue > lateralCarForce) || (lateralCarForce > 40 &&
            actualSteerValue < lateralCarForce)) {
            skidFlag = 1;
        } else {
            skidFlag = 0;
        }
        collisionFlag = false;
        int k = 512;
        // Beyond 512 either side the car is off the road: collisionFlag lowers the speed cap in
        // accelerate, and while moving it vibrates once for every even value of frameCounter / 8,
        // that is once per 16 frames.
        if(lateralPos < -k || lateralPos > k) {
            collisionFlag = true;
            
            if( speed > 0 ) {
                int buzzStep = frameCounter / 8;
                if(buzzStep % 2 == 0) {
                    if(buzzStep != lastBuzzStep) {
                        lastBuzzStep = buzzStep;
                        DeviceFeedback.vibrate(10, 10);
                    }
                }
            }
        }
        // The car is held within 1280 either side; pressing against that limit also takes one
        // speed step per frame until speed is 10.
        k = 1280;
        if(lateralPos < -k) {
            if(speed > 10) {
                speed--;
            }
            lateralPos = -k;
        } else if(lateralPos > k) {
            if(speed > 10) {
                speed--;
            }
            lateralPos = k;
        }
        cameraOffset = -lateralPos;
    }

    /**
     * Speed rises by 1 each frame below 20 and by 1 every third frame up to 70, because
     * accelCounter must pass 1 first; braking takes 1 off per frame, and the final check holds
     * speed near 70 on road and 44 off road.
     */
    private void accelerate() {
        if(throttleHeld) {
            if(speed < 20) {
                speed++;
            } else if(speed < 70 && (accelCounter++) > 1) {
                accelCounter = 0;
                speed++;
            }
        }
        if(brakeHeld && speed > 0) {
            speed--;
        }
        if((!collisionFlag && speed > 70) || (collisionFlag && speed > 44)) {
            speed--;
        }
    }

    /**
     * State 3 slows the car by 1 per frame after the finish; once stopped it enters state 4 with a
     * fresh timer and tells the midlet continuing is not allowed.
     */
    private void updateFinish() {
        if(speed > 0) {
            speed--;
        } else {
            gameState = 4;
            stateTimer = 0;
            setContinueAllowed(false);
        }
        midlet.disallowContinue();
    }

    /**
     * Builds the three finish lines: a result message, the race time and, when there is a
     * reference, the gap to it. In a linked game a peer finish time of -1 means this side finished
     * first, and the local time is sent as check point 10.
     */
    private void setResultMessages() {
        String msg      = new String("");
        String timeFormatted       = formatTime(raceTime);
        String time     = new String("");

        if(midlet.isMultiplayer()) {
            if(remoteCheckpoint == -1) {
                msg = new String( MessageStrings.get(11) );
            } else {
                msg  = new String( MessageStrings.get(10) );
                time = new String("+ ");
                time = time.concat( formatTime(raceTime - remoteCheckpoint) );
            }
            midlet.sendCheckpoint(10, raceTime);
        } else {
            // Alone, the reference is the top hall-of-fame time; a stored value of 5999990 gets
            // the first message without a gap, any other value is compared, for example stored
            // 95000 against raceTime 97000 gives "+ 00:02.00".
            int stored = midlet.hallOfFame.getInt(0, 0);
            int tmp    = 0;
            if(stored != 5999990) {
                if(stored > raceTime) {
                    msg = new String( MessageStrings.get(11) );
                    time = new String("- ");
                    tmp = stored - raceTime;
                } else {
                    msg  = new String( MessageStrings.get(10) );
                    time = new String("+ ");
                    tmp = raceTime - stored;
                }
                time = time.concat( formatTime(tmp) );
            } else {
                msg = new String( MessageStrings.get(11) );
            }
        }

        messages    = new String[3];
        messages[0] = msg;
        messages[1] = timeFormatted;
        messages[2] = time;
        isFinish    = true;
    }

    /**
     * State 4: after 2000 the result is recorded once, then the game moves to the end screen; a
     * linked game stays here until the peer's finish time has arrived.
     */
    private void updateCheckpoint() {
        if(stateTimer > 2000) {
            // While a linked game waits here, this runs every frame; the result is recorded once.
            if(!resultSaved) {
                resultSaved = true;
                saveBestTimes();
                MidiSound.releaseCheckpoint();
                MidiSound.playWinMusic();
            }

            if(midlet.isMultiplayer()) {
                if(remoteCheckpoint != -1) {
                    stateTimer = 0;
                    gameState = 5;
                } else {
                    // hang here till other cars send their results
                    // that way we wont lose their time
                }
            } else {
                stateTimer = 0;
                gameState = 5;
            }
        }
    }

    /**
     * State 5: after 6000 the game ends; in a linked game the sign at the start of the gap line
     * decides the reported result, "+" meaning behind.
     */
    private void updateEnd() {
        if(stateTimer > 6000) {
            gameState = 6;
            setContinueAllowed(false);
            if(midlet.isMultiplayer()) {
                if(messages[2].charAt(0) == '+') {
                    midlet.reportResult(false, false);
                } else {
                    midlet.reportResult(true, false);
                }
            }
        }
    }

    /**
     * Moves the seven roadside opponents along the track and weaves them sideways; an opponent
     * within 200 ahead that comes within 20 of the car slows the car and vibrates, with a lateral
     * push when it is off to one side.
     */
    private void updateOpponents() {
        int k = distance >> 2;
        int m = 200;
        if(gameState == 2 || gameState == 3) {
            // opponentSpeed ramps up to 7, rising every fourth frame.
            if( (opponentSpeedTimer++) > 2 ) {
                opponentSpeedTimer = 0;
                if(opponentSpeed < 7)
                    opponentSpeed++;
            }
            // Opponents normally move at the ramped speed; a bend stronger than 50 either way sets
            // it to 7.
            int opp_z = opponentSpeed;
            if(roadCurve <= 50 && roadCurve >= -50) {
                if(roadCurve > 100 || roadCurve < -100) {
                    opp_z = 6;
                }
            } else {
                opp_z = 7;
            }
            for(int l1 = 0; l1 < disps.length; l1++) {
                // The gap is taken before the opponent advances, so visibility and contact use
                // last frame's position.
                int d = disps[l1] - k;
                disps[l1] += opp_z;
                if(d > 0 && d < m) {
                    int x = ofs[l1];
                    int v = vels[l1];
                    v += x;
                    // The lateral offset bounces inside about 250 either side; when the old offset
                    // was already outside that band the step is only turned back toward the
                    // centre, so an opponent starting at -650 walks inward instead of flipping
                    // every frame.
                    if(v < -250 && v - vels[l1] < -250) {
                        if(vels[l1] < 0) {
                            vels[l1] = -vels[l1];
                        }
                    } else if(v > 250 && v - vels[l1] > 250) {
                        if(vels[l1] > 0) {
                            vels[l1] = -vels[l1];
                        }
                    } else if(v < -250 || v > 250) {
                        vels[l1] = -vels[l1];
                    }
                    ofs[l1] = v;
                    if(d < 20) {
                        // A lateral gap under 100 is a direct hit; 120 to 249 on either side
                        // pushes the car 50 away from the opponent; gaps of 100 to 119 have no
                        // effect.
                        int dx = ofs[l1] - lateralPos;
                        if(dx > -100 && dx < 100) {
                            // Hits cost 8 speed above 64, 4 above 48, and nothing at lower speeds.
                            if(speed > 64) {
                                speed -= 8;
                            } else if(speed > 48) {
                                speed -= 4;
                            }

                            DeviceFeedback.vibrate(100, 100);
                        } else if(dx > -250 && dx <= -100 - 20) {
                            lateralPos += 50;
                            if(speed > 64) {
                                speed -= 8;
                            } else if(speed > 48) {
                                speed -= 4;
                            }
                            DeviceFeedback.vibrate(100, 100);
                        } else if(dx >= 100 + 20 && dx < 250) {
                            lateralPos -= 50;
                            if(speed > 64) {
                                speed -= 8;
                            } else if(speed > 48) {
                                speed -= 4;
                            }
                            DeviceFeedback.vibrate(100, 100);
                        }
                    }
                }
            }
        }
    }

    /**
     * Paints one racing frame: wrapped sky, sand, road slices with roadside objects, cars, the
     * whole-second clock, any message lines and the speed bar.
     */
    private void paintScene(Graphics g) {
        g.setClip(0, 0, 128, 128);
        // The sky scroll wraps into 0..231 so two copies 232 apart cover the view; for example
        // roadScroll -1200 gives -10, which wraps to 222, drawing the copies at -222 and 10.
        int osx = roadScroll/120;
        osx %= 232;
        if(osx < 0) {
            osx += 232;
        }
        g.drawImage(backSky, -osx, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(backSky, -osx + 232, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xae9972);
        g.fillRect(0, backSky.getHeight(), getWidth(), getHeight()-backSky.getHeight());
        drawTrack(g);
        drawCars(g);
        drawTime(g, 3, 4, raceTime/1000);
        if(messages != null) {
            int ky = 0;
            int ystart = 0;
            // Result messages sit lower on screen than checkpoint splits.
            if(gameState >= 3) {
                ystart = 59;
            } else {
                ystart = 30;
            }

            for(int i=0; i<messages.length; i++) {
                drawText(g, messages[i], 64, ystart + ky, Graphics.BOTTOM | Graphics.HCENTER);
                ky += 12;
            }
        }

        drawSpeedBar(g,(speed >> 1));
    }

    /**
     * Draws the text twice, a dark copy one pixel lower and then the bright copy, to give it a
     * drop shadow.
     */
    private void drawText(Graphics g, String text, int x, int y, int anch) {
        g.setFont(font);

        g.setColor(0x2a585b);
        g.drawString(text, x, y+1, anch);

        g.setColor(0xffaf38);
        g.drawString(text, x, y, anch);
    }

    /**
     * Splits whole seconds into digits and draws hundreds, tens and ones from digit sprites 14 to
     * 23; for example 127 draws sprites 15, 16 and 21. Each digit is held to 9.
     */
    private void drawTime(Graphics g, int x, int y, int numsec) {
        int thousands = numsec / 1000;
        int thousandsValue = thousands * 1000;
        int hundreds = (numsec - thousandsValue) / 100;
        int tens = (numsec - (thousandsValue + hundreds * 100)) / 10;
        int ones = numsec % 10;

        if(thousands > 9) {
            thousands = 9;
        }

        if(hundreds > 9) {
            hundreds = 9;
        }

        if(tens > 9) {
            tens = 9;
        }

        if(ones > 9) {
            ones = 9;
        }

        g.drawImage(picArray[14+hundreds], x, y, Graphics.TOP | Graphics.LEFT);

        x += 14;

        g.drawImage(picArray[14+tens], x, y, Graphics.TOP | Graphics.LEFT);

        x += 14;

        g.drawImage(picArray[14+ones], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows part of the bar image: k1 runs 0..7 from speed, e.g. speed 40 gives 7 * 20 / 35 = 4,
     * and the clip keeps the rightmost (k1 + 1) seventh-widths of the image.
     */
    private void drawSpeedBar(Graphics g, int newSpeedValue) {
        int k1;
        k1 = (7 * (speed >> 1)) / 35;
        if(k1 > 7) {
            k1 = 7;
        }
        int wdim = picArray[27].getWidth();
        int csize = (wdim / 7);
        g.setClip(90 + picArray[27].getWidth() - csize*(k1+1), 6, csize*(k1+1), picArray[27].getHeight());
        g.drawImage(picArray[27], 90, 6, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws 20 road slices from far to near, each from one perspective row of segs, with
     * alternating colours per track line and one roadside object per slice taken from the lines
     * ring.
     */
    private void drawTrack(Graphics g) {
        // distance >> 2 is split into j, the current track line, and p, the position within ten
        // rows; p becomes an index into segs because each row takes four ints.
        int p = (distance >> 2) % 10;
        int j = (distance >> 2) / 10;
        int ddy = 0, ddxl = 0, ddxr = 0, ddywidth = 0, ddxwidth = 0;
        // index of the slice that shows the gate
        int k1 = (j + 17) % 200;
        p *= 4;
        int l3 = j;
        int n = 0;
        // add the next roadside object when a new line comes into view
        if(l3 != lastLineIndex) {
            int prevtype = lines[(l3 - 17 & 0x1f) * 2];
            int l2 = (l3 + 1 & 0x1f) * 2;
            if(l3 > track[trackIndex]) {
                lines[l2 + 1] = track[trackIndex + 2];
                n = track[trackIndex + 1];
                trackIndex += 3;
            }
            lines[l2] = n;
            lastLineIndex = l3;
        }
        // The starting colour depends on the parity of j and flips each slice, so the stripes stay
        // attached to track lines as the car moves.
        int lastpalette = (j & 1) != 1 ? 0 : 1;
        for(int ndetail = 0; ndetail < 20; ndetail++) {
            if(lastpalette != 0) {
                lastpalette = 0;
            } else {
                lastpalette = 1;
            }
            // After reading one row, p skips 37 more ints to land ten rows further on, so the 20
            // slices span all 200 rows.
            int depth = segs[p++];
            int x1 = (segs[p++] * roadCurve >> 8) + cameraOffset;
            int sideDetail = segs[p++];
            int objDetail = segs[p];
            p += 37;
            // Projection to a 128-pixel view: y is 128000 / depth below the horizon at 54 and x is
            // (worldX << 8) / depth around column 64; the road edges are 600 either side of the
            // bent centre.
            int maxdy = 128000 / depth + 54;
            int left = (x1 - 600 << 8) / depth + 64;
            int right = (x1 + 600 << 8) / depth + 64;
            // Each slice fills the band between its own horizon line and the previous, farther
            // slice's line, using the edges from that farther row; the first slice only sets up
            // those values.
            if(ndetail > 0 && maxdy > ddy) {
                int leftpnt = ddxl;
                int maxtop = ddy;
                int curwidth = ddxr - ddxl;
                int curheight = maxdy - ddy;
                if(ndetail == k1) {
                    g.setColor(120, 120, 120);
                    g.fillRect(leftpnt, maxtop, curwidth, curheight);
                    g.drawImage(timePic[12 + sideDetail], ddxl, ddy, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(timePic[12 + sideDetail], ddxr, ddy, Graphics.TOP | Graphics.HCENTER);
                } else
                if(lastpalette != 0) {
                    g.setColor(203, 203, 203);
                    g.fillRect(leftpnt, maxtop, curwidth, curheight);
                    g.drawImage(timePic[12 + sideDetail], ddxl, ddy, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(timePic[12 + sideDetail], ddxr, ddy, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.setColor(182, 182, 182);
                    g.fillRect(leftpnt, maxtop, curwidth, curheight);
                    g.drawImage(timePic[19 + sideDetail], ddxl, ddy, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(timePic[19 + sideDetail], ddxr, ddy, Graphics.TOP | Graphics.HCENTER);
                }
                sliceX[ndetail] = leftpnt;
                sliceY[ndetail] = maxtop;
                sliceW[ndetail] = curwidth;
                sliceH[ndetail] = curheight;
            }
            ddy = maxdy;
            ddxl = left;
            ddxr = right;
            int lineIdx = (l3-- & 0x1f) * 2;
            if(ndetail == k1) {
                // The gate slice gets a pair of posts 900 either side of the road centre.
                int ix = x1 - 900;
                int ix1 = (ix << 8) / depth + 64;
                g.drawImage(timePic[55 + objDetail], ix1, ddy, Graphics.BOTTOM | Graphics.HCENTER);
                int ix2 = (ix + 1800 << 8) / depth + 64;
                g.drawImage(timePic[55 + objDetail], ix2, ddy, Graphics.BOTTOM | Graphics.HCENTER);
            } else
            if(lines[lineIdx] == 1) {
                int x = (x1 + lines[1 + lineIdx] << 8) / depth + 64;
                g.drawImage(timePic[30 + objDetail], x, ddy, Graphics.BOTTOM | Graphics.HCENTER);
            } else
            if(lines[lineIdx] == 3) {
                int x = (x1 + lines[1 + lineIdx] << 8) / depth + 64;
                g.drawImage(timePic[40 + objDetail], x, ddy, Graphics.BOTTOM | Graphics.HCENTER);
            } else
            if(lines[lineIdx] == 5) {
                // Type 5 is the start marker, drawn at a fixed height above the road with one
                // crowd icon per crowdLevel, each 10 pixels to the right.
                int a = (x1 + lines[1 + lineIdx] << 8) / depth + 64 - 20;
                int b = -12800 / depth + 54;
                g.drawImage(timePic[28], a, b, Graphics.BOTTOM | Graphics.LEFT);
                a += 2;
                b -= 2;
                for(int k = 0; k < crowdLevel; k++) {
                    g.drawImage(timePic[29], a, b, Graphics.BOTTOM | Graphics.LEFT);
                    a += 10;
                }
            } else
            if(lines[lineIdx] == 6) {
                int b = -128000 / depth + 54;
                int x = (x1 + lines[1 + lineIdx] << 8) / depth + 64;
                g.drawImage(timePic[45 + objDetail], x, b, Graphics.BOTTOM | Graphics.HCENTER);
            } else
            if(lines[lineIdx] == 7) {
                int x = (x1 + lines[1 + lineIdx] << 8) / depth + 64;
                g.drawImage(timePic[50 + objDetail], x, ddy, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws the visible roadside opponents, the local car fixed at the bottom centre, the peer's
     * car with a marker above it in a linked game, and skid smoke.
     */
    private void drawCars(Graphics g) {
        int k = distance >> 2;
        int l = 200;
        if(gameState == 2 || gameState == 3) {
            for(int j = 0; j < disps.length; j++) {
                // The track gap is used directly as a backSegs row, so only opponents 1 to 199
                // ahead are drawn, larger gaps giving smaller sprites.
                int i = disps[j] - k;
                if(i > 0 && i < l) {
                    int i1 = ofs[j];
                    int j1 = i * 3;
                    int k1 = backSegs[j1++];
                    int l1 = (backSegs[j1++] * roadCurve >> 8) + cameraOffset + i1;
                    int detail = backSegs[j1];
                    int i2 = 128000 / k1 + 54;
                    int j2 = (l1 << 8) / k1 + 64;
                    g.drawImage(timePic[7+detail], j2, i2, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        g.drawImage(timePic[0 + carFrame], 64, 123, Graphics.BOTTOM | Graphics.HCENTER);
        if (midlet.isMultiplayer()) {

            // The peer is placed 12 rows further than the track gap, so equal distances show it on
            // row 12; it is drawn only when its screen line falls below the sky image.
            int i = (remoteDistance >> 2) - k + 12;
            if (i >= 0 && i < l) {
                int roadIndex = i * 3;
                int i2 = backSegs[roadIndex];
                i2 = 128000 / i2 + 54;
                if (i2 > backSky.getHeight()) {
                    int curveShift = (backSegs[roadIndex + 1] * roadCurve >> 8);
                    int remoteScreenX = ((curveShift + cameraOffset + remoteX << 8) / backSegs[roadIndex] + 64);
                    roadIndex+=2;
                    g.drawImage(timePic[7+backSegs[roadIndex]], remoteScreenX, i2, Graphics.BOTTOM | Graphics.HCENTER);
                    g.setColor(255, 60, 3);
                    g.fillTriangle(remoteScreenX, i2 - timePic[7+backSegs[roadIndex]].getHeight(), remoteScreenX + 5, i2 - timePic[7+backSegs[roadIndex]].getHeight() - 5, remoteScreenX - 5, i2 - timePic[7+backSegs[roadIndex]].getHeight() - 5);
                }
            }
        }
        if(skidFlag == 1) {
            // The smoke sprite alternates every two frames and rises 0 to 7 pixels in a cycle; it
            // appears on the left when the car sprite is 1 and on the right otherwise.
            int flag = (spriteFrame >> 1) & 1;
            int offset = (spriteFrame++) & 7;
            if(carFrame == 1) {
                g.drawImage(timePic[26 + flag], 58, 128 - offset , Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(timePic[26 + flag], 70, 128 - offset , Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * During play it repaints only after a processed frame or while the splash is showing; from
     * state 5 on it shows the end image with the messages instead of the road.
     */
    public void drawContent(Graphics g) {
        if(redrawPending || splashTime < 4000) {
            if(gameState < 5) {
                paintScene(g);
            } else {
                g.setClip(0, 0, getWidth(), getHeight());
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());

                g.drawImage(endBack, 0, 0, Graphics.TOP | Graphics.LEFT);

                if(messages != null) {
                    int ky = 0;
                    int yStart = 64;

                    for(int i=0; i<messages.length; i++) {
                        drawText(g, messages[i], 64, yStart + ky, Graphics.BOTTOM | Graphics.HCENTER);
                        ky += 12;
                    }
                }
            }
        }
    }

    private int  crcTable[];
    /**
     * Builds the 256-entry lookup table for the table-driven CRC-32 that crc32 uses to sign PNG
     * chunks; loadImages builds it on first use.
     */
    private void initCrcTable() {
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
          int x = i;
          for (int n = 0; n < 8; n++) {
            if ((x & 1) == 1)
              x = 0xEDB88320 ^ (x >>> 1);
            else
              x = x >>> 1;
          }
          crcTable[i] = x;
        }
    }

    /**
     * Standard table-driven CRC-32: the register starts with all bits set, consumes one byte per
     * table lookup and is inverted at the end.
     */
    private int crc32(byte b[], int off, int len) {
        int c = 0xFFFFFFFF;
        while (len-- > 0) {
            int x = b[off++] & 0xFF;
            c = crcTable[(c ^ x) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }

    private final int png_IHDR_chunkType = 0x49484452;

    private final int png_IDAT_chunkType = 0x49444154;

    private final int png_PLTE_chunkType = 0x504c5445;

    private final int png_tRNS_chunkType = 0x74524e53;

    private final int png_IEND_chunkType = 0x49454E44;

    private byte[] png;
    private int   pngWritePos;
    /**
     * Appends one chunk at pngWritePos as length, type, data and a CRC taken over type plus data;
     * a null data array writes an empty chunk. png and pngWritePos are shared fields, so
     * loadImages must set them first.
     */
    private void writePngChunk(int type, byte data[]) {

        int length = 0;
        if(data != null) {
            length = data.length;
        }

        writeInt(png, pngWritePos, length);

        pngWritePos += 4;
        int mark = pngWritePos;

        writeInt(png, pngWritePos, type);
        pngWritePos += 4;

        for (int i = 0; i < length; i++){
            png[pngWritePos++] = data[i];
        }

        int crc = crc32(png, mark, length + 4);

        writeInt(png, pngWritePos, crc);
        pngWritePos += 4;
    }

    /**
     * Stores value big-endian, most significant byte first, as PNG needs for lengths, types, sizes
     * and CRCs.
     */
    private void writeInt(byte[] pData, int pWrite, int value){
        pData[pWrite + 3] = (byte) value;

        value = (value >>> 8);
        pData[pWrite + 2] = (byte) value;

        value = (value >>> 8);
        pData[pWrite + 1] = (byte) value;

        value = (value >>> 8);
        pData[pWrite]     = (byte) value;
    }

    /**
     * IHDR body: width and height are written into the first eight bytes per image, followed by
     * bit depth 8, colour type 3 (indexed colour) and zero compression, filter and interlace
     * methods. The buffer is shared and overwritten for each image.
     */
    private byte[] ihdrBuffer = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };

    // builds PNG images from the packed palette, transparency and image data of a resource
    private Image[] loadImages(String code) {
        DataInputStream dis = null;
        try {
            if (crcTable == null) {
              initCrcTable();
            }

            // Resource layout: palette length and bytes, transparency length and bytes, an image
            // count, then per image a width, a one-byte height, a data length and compressed data.
            // All images share the same palette and transparency.
            dis = new DataInputStream(getClass().getResourceAsStream(code));

            short plteLength = dis.readShort();
            byte[] plte = new byte[plteLength];
            
            dis.readFully(plte, 0, plteLength);

            short trnsLength = dis.readShort();
            byte[] trns = new byte[trnsLength];
            dis.readFully(trns, 0, trnsLength);

            int num = dis.readByte() & 0xFF;
            Image i[] = new Image[num];

            for (int k = 0; k < num; k++) {
                short width = dis.readShort();
                int height = dis.readByte() & 0xFF;
                int length = dis.readShort() & 0xFFFF;

                // Exact size of the file: 8 for the signature plus, for each chunk, 12 bytes of
                // length, type and CRC around its data; the closing chunk has no data and so takes
                // 12.
                png = new byte[8 +
                               8 + ihdrBuffer.length + 4 +
                               8 + plteLength + 4 + 8 + trnsLength + 4 +
                               8 + length + 4 +
                               12];

                pngWritePos  = 8;

                // PNG signature
                writeInt(png, 0, 0x89504E47);
                writeInt(png, 4, 0x0D0A1A0A);

                writeInt(ihdrBuffer, 0, width);

                writeInt(ihdrBuffer, 4, height);

                writePngChunk(png_IHDR_chunkType, ihdrBuffer);
                writePngChunk(png_PLTE_chunkType, plte);
                writePngChunk(png_tRNS_chunkType, trns);

                byte imageData[] = new byte[length];
                dis.readFully(imageData, 0, length);

                writePngChunk(png_IDAT_chunkType, imageData);
                writePngChunk(png_IEND_chunkType, null);

                // On any read or decode failure the method prints the error and returns null,
                // leaving the caller's field null.
                i[k] = Image.createImage(png, 0, png.length);
            }

            return i;
        } catch (Exception e) {
            System.out.println("EXCEPTION: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if(dis != null) {
                    dis.close();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }


    /**
     * Reads record 1 of the store: a flag saying whether a race can be continued, the race
     * snapshot if it can, then the nine best-run splits in every case. The read order must match
     * saveState field for field.
     */
    public void loadState() {
        
        try {
            RecordStore rs = RecordStore.openRecordStore("BRBT", true);
            if( rs.getNumRecords() == 0 ) {
                System.out.println("\t\tno RS found!!!");
            } else {
                byte[] serializedData = rs.getRecord(1);

                DataInputStream dis = null;
                try {
                    dis = new DataInputStream(new ByteArrayInputStream(serializedData));

                    boolean stored = dis.readBoolean();

                    setContinueAllowed(stored);

                    if(stored) {
                        stateTimer      = dis.readInt();
                        gameState        = dis.readInt();

                        lateralPos       = dis.readInt();
                        steerInput       = dis.readInt();
                        carFrame        = dis.readInt();
                        distance        = dis.readInt();
                        speed           = dis.readInt();
                        skidFlag        = dis.readInt();

                        // cameraOffset is not stored because it is derived from lateralPos.
                        cameraOffset    = -lateralPos;

                        curveIndex      = dis.readInt();
                        curveProgress   = dis.readInt();
                        roadCurve       = dis.readInt();
                        roadScroll      = dis.readInt();
                        crowdLevel        = dis.readInt();
                        lastLineIndex   = dis.readInt();
                        raceTime        = dis.readInt();
                        opponentSpeed   = dis.readInt();
                        spriteFrame     = dis.readInt();
                        accelCounter    = dis.readInt();
                        bonusTimer      = dis.readInt();
                        opponentSpeedTimer = dis.readInt();
                        trackIndex       = dis.readInt();

                        for(int i=0; i<disps.length; i++) {
                            disps[i] = dis.readInt();
                            vels[i]  = dis.readInt();
                            ofs[i]   = dis.readInt();
                        }
                        for(int i=0; i<lines.length; i++) {
                            lines[i] = dis.readInt();
                        }

                        wobble          = dis.readInt();
                        bobPhase        = dis.readInt();
                        wobbleDirection = dis.readInt();

                        collisionFlag  = dis.readBoolean();

                        checkpointIndex = dis.readInt();

                        for(int i=0; i<9; i++) {
                            checkpointTimes[i] = dis.readInt();
                        }
                    }
                    // in any case I read all checkpoint data
                    for(int i=0; i<9; i++) {
                        savedCheckpoints[i] = dis.readInt();
                    }
                } catch (Exception e) {
                    System.out.println("exception in readMode().");
                    setContinueAllowed(false);
                } finally {
                    if(dis != null) {
                        dis.close();
                        dis = null;
                    }
                }
            }
            rs.closeRecordStore();
        } catch ( Exception e ) {
            System.out.println("EXCEPTION: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Writes the continue flag, the full race snapshot only when continuing is allowed, then the
     * nine best-run splits, into record 1, creating the record on first save.
     */
    public void saveState() {
        try {
            RecordStore rs = RecordStore.openRecordStore("BRBT", true);
            byte[] serializedData = null;
            ByteArrayOutputStream bos = null;
            try {
                bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                boolean toStore = isContinueAllowed();
                dos.writeBoolean(toStore);
                if(toStore) {
                    dos.writeInt(stateTimer);
                    dos.writeInt(gameState);

                    dos.writeInt(lateralPos);
                    dos.writeInt(steerInput);
                    dos.writeInt(carFrame);
                    dos.writeInt(distance);
                    dos.writeInt(speed);
                    dos.writeInt(skidFlag);

                    dos.writeInt(curveIndex);
                    dos.writeInt(curveProgress);
                    dos.writeInt(roadCurve);
                    dos.writeInt(roadScroll);
                    dos.writeInt(crowdLevel);
                    dos.writeInt(lastLineIndex);
                    dos.writeInt(raceTime);
                    dos.writeInt(opponentSpeed);
                    dos.writeInt(spriteFrame);
                    dos.writeInt(accelCounter);
                    dos.writeInt(bonusTimer);
                    dos.writeInt(opponentSpeedTimer);
                    dos.writeInt(trackIndex);

                    for(int i=0; i<disps.length; i++) {
                        dos.writeInt(disps[i]);
                        dos.writeInt(vels[i]);
                        dos.writeInt(ofs[i]);
                    }
                    for(int i=0; i<lines.length; i++) {
                        dos.writeInt(lines[i]);
                    }

                    dos.writeInt(wobble);
                    dos.writeInt(bobPhase);
                    dos.writeInt(wobbleDirection);

                    dos.writeBoolean(collisionFlag);

                    dos.writeInt(checkpointIndex);

                    for(int i=0; i<9; i++) {
                        dos.writeInt(checkpointTimes[i]);
                    }

                }
                // in any case I write all checkpoint data
                for(int i=0; i<9; i++) {
                    dos.writeInt(savedCheckpoints[i]);
                }
                serializedData = bos.toByteArray();
            } catch (Exception e) {
                System.out.println("EXCEPTION: " + e.getMessage());
                e.printStackTrace();
            } finally {
                if(bos != null) {
                    bos.close();
                    bos = null;
                }
            }

            if( rs.getNumRecords() == 0 ) {
                rs.addRecord(serializedData, 0, serializedData.length);
            } else {
                rs.setRecord(1, serializedData, 0, serializedData.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("EXCEPTION: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads the previous best before inserting the new entry, so the splits are replaced only when
     * this run beats it; the finish time is then added to the hall of fame with today's date and
     * saved.
     */
    private void saveBestTimes() {
        int stored = midlet.hallOfFame.getInt(0, 0);
        if(stored > raceTime) {
            // save checkpoints
            System.out.println("Saving new best chk pts:");
            for(int k=0; k<9; k++) {
                savedCheckpoints[k] = checkpointTimes[k];
                System.out.println("chk pt " + k + ": " + savedCheckpoints[k]);
            }
            System.out.println("\n\n");
        }
        String date = fillDate( MessageStrings.get(42) );
        midlet.hallOfFame.insertEntry(0, date, raceTime);
        try {
            midlet.hallOfFame.save();
        } catch (Exception e) {
            System.out.println("EXCEPTION: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Replaces the first DD, MM and YYYY in the template with the current day and month as two
     * digits and the year as four; for example day 5 becomes "05". Missing placeholders are left
     * out silently.
     */
    private String fillDate(String dateFormat) {


        Calendar cal = Calendar.getInstance();

        int date = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);

        //Format the date and put into a 2 digits
        String dd = new StringBuffer()
                .append((date < 10) ? "0" : "")
                .append(Integer.toString(date))
                .toString();
        String mm = new StringBuffer()
                .append((month < 10) ? "0" : "")
                .append(Integer.toString(month))
                .toString();
        String yyyy = Integer.toString(year);

        String dateValue = new String(dateFormat);

        int index = -1;
        if ((index = dateValue.indexOf("DD")) != -1) {
            dateValue = new StringBuffer().append(dateValue.substring(0, index)).append(dd).append(dateValue.substring(index + 2)).toString();
        }

        if ((index = dateValue.indexOf("MM")) != -1) {
            dateValue = new StringBuffer().append(dateValue.substring(0, index)).append(mm).append(dateValue.substring(index + 2)).toString();
        }

        if ((index = dateValue.indexOf("YYYY")) != -1) {
            dateValue = new StringBuffer().append(dateValue.substring(0, index)).append(yyyy).append(dateValue.substring(index + 4)).toString();
        }

        return dateValue;
    }

    /**
     * Ends the game at once and reports the result to the midlet with both flags true.
     */
    public void abortGame() {
        gameState = 6;
        setContinueAllowed(false);
        midlet.reportResult(true, true);
    }

    /**
     * Ends the game when the peer's session goes away and shows a note naming the server.
     */
    public void onServerClosed() {
        System.out.println("Game::serverWasClosed() start");
        gameState = 6;
        setContinueAllowed(false);
        String abandoner = midlet.getServerName();
        midlet.showNote( MessageStrings.get(25, new String[] { abandoner } ) );
        System.out.println("Game::serverWasClosed() end");
    }

    /**
     * Receives a peer time: 0 to 8 are checkpoint splits, 10 is the peer's finish time; other
     * values throw. If this side has already crossed the finish, the gap line becomes "- " plus
     * the peer's margin behind.
     */
    public void setCheckpoint(int chkPt, int time) {
        if(chkPt < 0 || chkPt > 10) {
            System.out.println("ERROR: Trying to set invalid check point");
            throw new RuntimeException("ERROR: Trying to set invalid check point");
        }
        // special case: 10 is send upon finish -- competitors' times
        if(chkPt == 10) {
            remoteCheckpoint = time;
            if(gameState >= 3) {
                String tmp = new String("- ");
                tmp = tmp.concat(formatTime(remoteCheckpoint - raceTime));
                messages[2] = tmp;
            }
        } else {
            bestCheckpoints[chkPt] = time;
        }
    }

    public void disallowContinue() {
        System.out.println("Disallowing continue game.");
        setContinueAllowed(false);
    }

    /**
     * Ends the game and shows a fixed note to the player.
     */
    public void abandonGame() {
        gameState = 6;
        setContinueAllowed(false);
        midlet.showNote( MessageStrings.get(2) );
    }
}
