/*
 * Drives the splash screens, loading bar, 8 by 8 tile puzzle board and boxed message menus of a
 * MIDlet game built on GameMIDlet. The framework calls update each frame and paint to draw; key
 * presses and commands mostly just set flags that update reads and then clears. Screens change
 * through changeState, which parks state at STATE_LOADING with the target in nextState until
 * initState reports ready, so board sprites can be built behind a progress bar and the build
 * dropped if an exit is requested. PuzzleBoard holds the board rules, scores and saving, while
 * this class animates cursor steps, tile flashes and falls and the walking character. The message
 * box geometry and paging live in static fields shared by showMessage, drawMessage and
 * advanceMessage.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Overrides GameMIDlet's protected hooks for init, splash, pause and menu drawing, and implements
 * GameScreen's frame, paint, key and command methods.
 */
public class Donald extends GameMIDlet implements GameScreen {

    // Score already reported to the score service
    static int lastReportedScore;

    // Width and height of each tile
    private int cellWidth, cellHeight;

    // Width and height of the board
    private int boardWidth, boardHeight;

    // Last typed digit keys, four bits per key
    private static int inputHistory;

    // Loading progress in percent
    private int loadProgress;

    // Board modes
    private static final int MODE_PLAYING = 0;

    /**
     * Cursor sliding between cells; updateBoard chains further one-cell steps while a direction
     * stays held.
     */
    private static final int MODE_MOVING = 1;

    /**
     * Fire was pressed: every cell flagged from boardLayout plays its flashing animation until all
     * flagged tiles have finished.
     */
    private static final int MODE_HLIGHTING = 2;

    /**
     * Tiles drop into emptied cells until the board is full and still; onPause does not save in
     * this mode.
     */
    private static final int MODE_FALLING = 3;

    /**
     * Splash phase: -1 when no splash runs and keys act as game input, 0 for the first image, 1
     * for the second.
     */
    private int phase = -1;

    /**
     * Value of the now argument of updateSplash at which the current splash phase ends.
     */
    private int phaseDeadline = -1;

    /**
     * Set by any key during the splash; ends the current phase early and is cleared when the phase
     * changes.
     */
    private boolean skipRequested = false;

    private Image splashImageA = null;

    private Image splashImageB = null;

    // Set while the splash screen has to be painted again
    private boolean repaintPending = false;

    /**
     * Action run later by applyPending; this class sets 2 to leave through the main menu after
     * state 3, 3 for the trial alert (which also freezes update) and 4 for the online score
     * screen.
     */
    private int pendingAction = 0;

    /**
     * Current screen: 0 to 3 are init and splash stages, the rest are the STATE_ constants. Starts
     * at STATE_LOADING.
     */
    private int state = 8;

    /**
     * Screen that initState builds while state is parked at STATE_LOADING.
     */
    private int nextState;

    /**
     * Screen left by the last changeState that recorded one; the restart question uses it to
     * choose between going straight to the game and going through STATE_RESTART.
     */
    private int previousState;

    private static final int STATE_GAME = 4;

    private static final int STATE_GAMEMENU = 9;

    private static final int STATE_LOADING = 8;

    private static final int STATE_RESTART = 10;

    private static final int STATE_RESTARTMSG = 11;

    /**
     * Set by onExitRequest or the empty command; update answers it by opening the game menu, and
     * startLevel abandons a sprite build when it sees it.
     */
    private boolean exitRequested = false;

    private static final int STATE_RESULTMSG = 5;
    private static final int STATE_ONLINEMSG = 6;
    private static final int STATE_NEWHIGHMSG = 7;

    /**
     * One of the MODE_ constants; selects which blocks of updateBoard run and which sprite
     * drawBoard uses for each cell.
     */
    private int gameMode;

    // Key and command flags collected since the last frame
    private static boolean keyUpHeld, keyDownHeld, keyLeftHeld, keyRightHeld, keyFireHeld,
            confirmYesHeld, confirmNoHeld, okHeld, quitHeld;

    /**
     * True once initState has built the board; cleared whenever the saved record is deleted so the
     * next STATE_GAME builds and loads the board again.
     */
    private boolean gameStarted;

    /**
     * Time since the last fire press, advanced only in PLAYING and HLIGHTING; clocks the
     * special-cell animations in drawBoard.
     */
    private int bonusTick;

    /**
     * Time the character has stood on its target, wrapped to the hint animation's duration when
     * drawn.
     */
    private int hintTimer;

    // Direction of current move
    private int moveDirection;

    // Offset applied to current move
    private int moveOffset;

    // Flag if the move step has completed
    private boolean moveStepDone;

    // Offset applied to pieces during falling animation
    private int[][] tileOffsets;

    // Next free row above the board in each column
    private int[] tileStackCounts;

    // Accumulated time used to pace the falling pieces
    private int dropTimer;

    /**
     * Loaded on first use by drawLoading, then drawn bottom-centred on both the loading screen and
     * over the board.
     */
    private Image backgroundImage;

    /**
     * Duration of each tileSprite animation, indexed by tile value times two plus the flash flag,
     * cached when the board is built.
     */
    private int[] tileDurations;

    /**
     * 1 for cells flashing after a fire press, reset to 0 when a fallen tile lands there; it is
     * added to the animation index so it picks the odd, flashing animation.
     */
    private int[][] tileFlashFlags;

    /**
     * Per-cell animation clock for tileSprite; 0 means idle, except under the cursor where it is
     * held inside a frame window.
     */
    private int[][] tileAnimTimers;

    // Set by entering the secret key sequence
    public static boolean demoMode;

    // Cursor position
    private int cursorCol, cursorRow;

    // Character position in board cells, fixed point with 8 fraction bits
    private int cursorX, cursorY;

    // Highlight state of each cell around the cursor
    private int[][] boardLayout;

    /**
     * Plain and highlighted loading-bar tiles, loaded together on first use by drawLoading.
     */
    Image tileImage;

    Image tileHighlightImage;

    /**
     * Current walking step of the character per axis, each -1, 0 or 1 and at most one non-zero;
     * both 0 means updateBoard picks a new axis on the next frame.
     */
    private static int moveDeltaX, moveDeltaY;

    /**
     * Board sprites; startLevel builds them all and releaseBoardSprites drops them all.
     */
    private SpriteSheet backgroundSprite;

    private SpriteSheet tileSprite;

    private SpriteSheet cursorSprite;

    private SpriteSheet selectorSprite;

    private SpriteSheet moveSprite;

    private SpriteSheet specialTileSprite;

    private SpriteSheet playerSprite;

    private SpriteSheet hintSprite;

    private SpriteSheet scoreFont;

    private static SpriteSheet sparkSprite;

    private static SpriteSheet burstSprite;

    /**
     * Menu background sprites, built together by ensureOverlays and dropped by releaseOverlays.
     */
    private static SpriteSheet iconSprite;

    private static SpriteSheet titleSprite;

    private static SpriteSheet wheelSprite;

    private static SpriteSheet buttonSprite;

    private static SpriteSheet logoSprite;

    private static Image footerImage;

    /**
     * Returned unchanged by getKeyMap.
     */
    static final int[][] pairTable = {{9, 10}};

    /**
     * Slots in menuCommands; cmdCount sizes the array and bounds the loop in removeCommands.
     */
    private static int cmdBackIndex = 0;
    private static int cmdSelectIndex = 1;
    private static int cmdYesIndex = 2;
    private static int cmdNoIndex = 3;
    private static int cmdOkIndex = 4;
    private static int cmdHelpIndex = 5;
    private static int cmdExitIndex = 6;
    private static int cmdMenuIndex = 7;
    private static int cmdEmptyIndex = 8;
    private static int cmdCount = 9;

    /**
     * Built once by updateCommands; handleCommand identifies a command by comparing references
     * against these slots.
     */
    private static Command[] menuCommands;

    /**
     * Text of the open message wrapped to the box width; null when no message is open.
     */
    private static String[] messageLines;
    private static int messagePageCount;

    // Index of the current page being displayed
    private static int messagePage;
    /**
     * Box geometry set during splash phase 1, used by showMessage for wrapping and paging and by
     * drawMessage for layout.
     */
    private static int messageTopPad;
    private static int messageSidePad;
    private static int boxX;
    private static int boxY;
    /**
     * Text rows that fit between the box's top and bottom padding; recomputed by each showMessage.
     */
    private static int linesPerPage;
    private static int lineHeight;
    /**
     * Selected choice row; neither showMessage nor clearMessage resets it, so the next menu opens
     * on the row chosen last.
     */
    private static int choiceIndex;
    private static String[] choiceLabels;

    // Image shown below the text on the last page
    private static Image messageImage;

    private static int messageImageHeight;

    /**
     * Nine x,y points around the box's bevelled frame; the last repeats the first, so drawing a
     * line between each consecutive pair closes the outline.
     */
    private static int[] boxOutline;

    /**
     * Pixel width of each choice label in defaultFont, compared with the box width to decide
     * whether a label scrolls.
     */
    private static int[] choiceWidths;

    // Start of current menu option's scroll
    private static long choiceStartTime;

    /**
     * Shown with the empty command while the game or loading screen is up.
     */
    private Image menuImage = null;

    /**
     * Monospace, plain, small system font (Font constants 32, 0, 8), used for the message and
     * loading texts.
     */
    public static Font defaultFont = Font.getFont(32, 0, 8);

    private static boolean messageActive = false;

    private static int boxWidth;

    private static int boxHeight;

    /**
     * Mirrors settings variable 3, where 0 means sound on; applySettings compares old and new to
     * restart menu music when sound is turned back on.
     */
    private boolean soundOn = true;

    /**
     * Time gathered since the last processed frame; update runs its logic only once this reaches
     * 40.
     */
    private int frameAccumulator;

    /**
     * Whether the end-of-game submission to score board 0 returned 1; checked when the result
     * message closes.
     */
    private boolean highScoreAvailable;

    /**
     * Limits the best-score notice to once per built board.
     */
    private boolean milestoneShown;

    /**
     * Vertical strip of 8-pixel arrow frames; drawMessage shows one frame at a time through an 8
     * by 8 clip.
     */
    private static Image arrowImage;

    /**
     * Track last started by updateMusic, or -1 when music is stopped.
     */
    private static int currentMusic = -1;

    /**
     * Loads the menu command image and opens the sprite resources; an IOException from opening is
     * ignored.
     */
    public Donald() {
        this.menuImage = Strings.getImage(3);
        try {
            SpriteSheet.openResources();
        } catch (IOException e) {
        }
    }

    /**
     * If the stored record exists and starts with a non-zero int, settings variable 10 is set to
     * 1, then GameState.store is called; any exception from reading is ignored.
     */
    protected final void onInit() {
        this.state = 0;
        arrowImage = Strings.getImage(1);
        try {
            DataInputStream in;
            if ((in = GameState.openInput("donald")) != null && in.readInt() != 0) {
                GameState.setVariable(10, 1);
            }
            GameState.store();
        } catch (Exception e) {
        }
        gameStarted = false;
    }

    /**
     * Only flags the exit; the next update opens the game menu. Sound is reset at once.
     */
    protected final void onExitRequest() {
        exitRequested = true;
        super.sound.reset();
    }

    protected final void onPause() {

        // The board is not saved while tiles are falling
        if (gameMode == MODE_FALLING) {
            return;
        }
        PuzzleBoard.save();
    }

    /**
     * Loads both splash images; onSplashEnd releases them and moves to state 3, which update turns
     * into pendingAction 2.
     */
    protected final void onSplashStart() {
        this.state = 1;
        splashImageA = Strings.getImage(4);
        splashImageB = Strings.getImage(6);
    }

    protected final void onSplashEnd() {
        splashImageA = null;
        splashImageB = null;
        state = 3;
    }

    /**
     * Returns false once the second phase ends. Phase 0 lasts 2000 units of now after the first
     * call and phase 1 lasts 5000, either cut short by skipRequested. Phase 1 also computes the
     * message box geometry on every frame, so it is set before any message can open.
     */
    protected final boolean updateSplash(int elapsed, int now) {
        boolean running = true;
        if (phase == -1) {
            phaseDeadline = now + 2000;
            phase = 0;
            repaintPending = true;
        }
        if (phase == 0) {
            state = 2;
            if (phaseDeadline < now || skipRequested) {

                phaseDeadline = now + 5000;
                phase = 1;
                skipRequested = false;
                // Music starts only when the second image comes up.
                updateMusic();
            }
            // Phase 0 asks for a repaint on every frame, including the frame that switches to
            // phase 1, so the second image is painted once and not again.
            repaintPending = true;
        }
        if (phase == 1) {
            boxX = GameMIDlet.screenWidth / 44;
            // The shift applies to the whole difference. On a 176 by 208 screen with a 14-pixel
            // font: boxX is 4, boxY is max(4, (208 - 80 - 28) >> 1) = 50, boxHeight 108, which
            // showMessage turns into (208 - 128) / 16 = 5 text lines.
            boxY = Math.max(boxX, GameMIDlet.screenHeight - 5 * (defaultFont.getHeight() + 2) - 28 >> 1);
            messageTopPad = 14;
            messageSidePad = GameMIDlet.screenWidth / 14;
            boxWidth = GameMIDlet.screenWidth - (boxX << 1);
            boxHeight = GameMIDlet.screenHeight - (boxY << 1);
            boxOutline = new int[]{
                    boxX + 9, boxY + 4,
                    boxX + boxWidth - 10, boxY + 4,
                    boxX + boxWidth - 5, boxY + 9,
                    boxX + boxWidth - 5, boxY + boxHeight - 10,
                    boxX + boxWidth - 10, boxY + boxHeight - 5,
                    boxX + 9, boxY + boxHeight - 5,
                    boxX + 4, boxY + boxHeight - 10,
                    boxX + 4, boxY + 9,
                    boxX + 9, boxY + 4
            };
            if (phaseDeadline < now || skipRequested) {
                phase = -1;
                running = false;
                skipRequested = false;
            }
        }
        return running;
    }

    /**
     * Paints only when repaintPending is set, so a static splash image is not redrawn every frame.
     * Anchor 3 centres the image on both axes.
     */
    protected final void paintSplash(Graphics g) {
        if (repaintPending) {
            if (phase == 0) {
                g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                g.drawImage(splashImageA, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, 3);
            } else if (phase == 1) {
                g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                g.setColor(0x20AFE8);
                g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                g.drawImage(splashImageB, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, 3);
            }
            repaintPending = false;
        }

    }

    public final void update(int elapsed, int now) {

        // The trial alert freezes the game: no frame logic runs until applyPending has handled
        // action 3.
        if (pendingAction == 3) {

            return;
        }
        frameAccumulator += elapsed;

        // Short ticks accumulate, so the logic runs at most once per 40 units; a long pause counts
        // as at most 250.
        if (frameAccumulator < 40) {
            return;
        }

        // Cap elapsed time to 250ms
        elapsed = Math.min(250, frameAccumulator);

        frameAccumulator = 0;
        // inputHistory holds the last eight digit keys; matching this sequence turns demoMode on
        // once and shows a notice.
        if (inputHistory == 912754226 && !demoMode) {
            demoMode = true;
            showMessage(Strings.get(54), null, null, 0);
        }

        // An exit request from any state opens the game menu and is consumed here, before the
        // state switch.
        if (exitRequested) {
            changeState(STATE_GAMEMENU);
            exitRequested = false;

            return;
        }

        // ONLINEMSG and NEWHIGHMSG fall into RESTARTMSG, which falls into GAMEMENU. clearKeys
        // after each handled flag keeps the later cases from acting on it again in the same frame.
        switch (state) {
            // State 3 is reached after the splash or when a menu or message leaves the game; it
            // hands control back through applyPending's choice 2.
            case 3:
                pendingAction = 2;

                return;

            case STATE_GAME:
                // An open message pauses the board; only paging input is handled.
                if (messageActive) {
                    advanceMessage();

                    return;
                }
                // updateBoard returns 1 when the settled board has no points left. The pending
                // score is submitted to board 0 once, outside demo mode, and a result of 1 enables
                // the new-high offer.
                if (updateBoard(elapsed) == 1) {
                    highScoreAvailable =
                            !demoMode && super.scores != null
                                    && super.scores.submitScore(0, new int[]{PuzzleBoard.getPending()}, null) == 1;
                    changeState(STATE_RESULTMSG);
                    return;
                }
                // addCredit receives the frame time only while play continues.
                PuzzleBoard.addCredit(elapsed);
                return;
            case STATE_RESULTMSG:
                // When the result message closes: a new high with online scores enabled asks about
                // the new high, online alone asks to go online, otherwise the game leaves to state
                // 3.
                if (advanceMessage()) {
                    if (highScoreAvailable && GameState.onlineEnabled) {
                        changeState(STATE_NEWHIGHMSG);
                        return;
                    }

                    if (GameState.onlineEnabled) {
                        changeState(STATE_ONLINEMSG);
                        return;
                    } else {
                        changeState(3);
                        return;
                    }
                }
                break;

            case STATE_ONLINEMSG:
                // Fall through
            case STATE_NEWHIGHMSG:
                // Yes opens the online score screen through pendingAction 4; No leaves to state 3.
                // Both close the box and remove its commands.
                advanceMessage();
                if (confirmYesHeld) {
                    pendingAction = 4;
                    clearKeys();
                    removeCommands();
                    messageActive = false;
                }
                if (confirmNoHeld) {
                    changeState(3);
                    clearKeys();
                    removeCommands();
                    messageActive = false;
                }
                // Fall through
            case STATE_RESTARTMSG:
                // Yes wipes the saved record. Coming from state 3 the game is entered directly;
                // otherwise STATE_RESTART deletes the record again and then enters the game. No
                // returns to the menu.
                advanceMessage();
                if (confirmYesHeld) {
                    if (previousState == 3) {
                        changeState(STATE_GAME);
                    } else {
                        changeState(STATE_RESTART);
                    }
                    try {
                        RecordStore.deleteRecordStore("donald");
                    } catch (Exception e) {
                    }
                    gameStarted = false;
                    removeCommands();
                    clearKeys();
                    messageActive = false;
                }
                if (confirmNoHeld) {
                    changeState(STATE_GAMEMENU);
                    clearKeys();
                    messageActive = false;
                }
                // Fall through
            case STATE_GAMEMENU:
                // The Menu command leaves the game for state 3.
                if (quitHeld) {
                    changeState(3);

                    messageActive = false;

                    return;
                }

                // Fire picks the highlighted choice at once, without going through advanceMessage.
                // Choice 2 resets hints and then acts as choice 0. Choice 0 starts or resumes the
                // game, except that a built board with no points left shows the result message
                // instead. Choice 1 asks whether to restart.
                if (keyFireHeld) {
                    switch (getChoiceIndex()) {
                        case 2:
                            PuzzleBoard.resetHints();
                            // Fall through
                        case 0:
                            removeCommands();
                            if (!gameStarted) {
                                changeState(STATE_GAME);
                            } else if (PuzzleBoard.getPoints() != 0) {
                                changeState(STATE_GAME);
                            } else {
                                changeState(STATE_RESULTMSG);
                            }
                            break;
                        case 1:
                            changeState(STATE_RESTARTMSG);
                            break;
                        default:
                            break;
                    }
                    clearKeys();

                    return;
                }
                // Up and down move the selection or page through the menu text.
                advanceMessage();
                break;

            case STATE_LOADING:
                // Stays parked in loading until initState reports ready.
                if (!initState()) {
                    return;
                }
                break;
            // Reached only after initState has deleted the record; moves straight on to build a
            // fresh game.
            case STATE_RESTART:
                changeState(STATE_GAME);
                return;
            default:
                break;
        }
    }

    /**
     * Sound is on when settings variable 3 is 0. Turning it from off to on starts track 7 again.
     */
    protected final void applySettings() {
        boolean wasOn = this.soundOn;
        if (GameState.getVariable(3) == 0) {
            this.soundOn = true;
        } else {
            this.soundOn = false;
        }

        super.sound.setEnabled(this.soundOn);
        if (!wasOn && this.soundOn) {
            super.sound.playOnEvent(7, -1);
        }
    }

    /**
     * Reports only the increase since the last report, to score board -1, and never in demo mode.
     */
    private void updateScore() {
        if (demoMode) {

            return;
        }
        if (GameState.onlineEnabled && super.scores != null) {

            long gained;

            if ((gained = PuzzleBoard.getPending() - lastReportedScore) > 0L) {

                long playTime = PuzzleBoard.getElapsed();

                lastReportedScore = PuzzleBoard.getPending();

                // Converts points and play time into one value: gained 10000 with playTime 720000
                // gives 10000 * 5950 / 2500000 = 23 plus 720000 * 50 / 3600000 = 10, submitting
                // 33.
                super.scores.submitScore(-1, new int[]{(int) (gained * 5950L / 2500000L + playTime * 50L / 3600000L)},
                        null);
            }
        }
    }

    public final void activate() {
        // When the trial count reaches 24, the game does not start: update freezes and
        // applyPending shows the trial alert.
        if (GameState.trialVersion && GameState.getTrialCount() == 24) {
            this.pendingAction = 3;
            super.alert.type = 5;
            return;
        }

        gameStarted = false;

        if (menuCommands != null) {
            removeCommands();
        }
        // Value 11 equal to 1 keeps the stored record, which PuzzleBoard.load restores when the
        // board is built; otherwise the stored record is deleted.
        if (GameState.getVariable(11) != 1) {
            try {
                RecordStore.deleteRecordStore("donald");
            } catch (Exception e) {
            }
            gameStarted = false;

        }
        // Clears earlier pending actions, sound and exit requests before building the game screen.
        pendingAction = 0;
        super.sound.reset();
        exitRequested = false;
        updateCommands();
        changeState(STATE_GAME);
    }

    /**
     * Runs the action that update or activate queued, then always clears it.
     */
    public final void applyPending() {
        switch (pendingAction) {
            case 1:
                super.screens.onMenuChoice(1);
                break;
            case 2:
                super.screens.onMenuChoice(2);
                break;
            case 3:
                if (GameState.trialVersion) {
                    super.sound.reset();
                    this.soundOn = false;
                    super.alert.text = Strings.format(53,
                            new String[]{"" + super.scores.getScoreRow(0, 0)[0]});
                    GameState.setState(6);
                }
                break;
            case 4:
                if (GameState.onlineEnabled) {
                    super.scores.setScreenId(5);
                    GameState.setState(2);
                }
                break;
            case 5:
                if (GameState.linkEnabled) {
                    super.screens.setAction(1, 7);
                    super.screens.onMenuChoice(1);
                }
                break;
            default:
                break;
        }
        pendingAction = 0;
    }

    /**
     * The menu and the restart question show the board behind the box only once a board has been
     * built; before that they show the loading background. An open message is drawn last, over
     * everything.
     */
    public final void paint(Graphics g, boolean full) {
        switch (state) {

            case STATE_RESULTMSG:
                // Fall through

            case STATE_ONLINEMSG:
                // Fall through

            case STATE_NEWHIGHMSG:
                // Fall through

            case STATE_GAME:
                drawBoard(g);
                break;

            case STATE_LOADING:
                drawLoading(g);
                break;

            case STATE_GAMEMENU:
                // Fall through

            case STATE_RESTARTMSG:
                if (!gameStarted) {
                    drawLoading(g);
                    break;
                }
                drawBoard(g);
                break;

            default:
                break;
        }

        if (messageActive) {
            drawMessage(g);
        }
    }

    public final void keyPressed(int keyCode, int gameAction) {
        // Shifts in the key's digit as a 4-bit nibble, newest lowest; key '7' (code 55) adds 7.
        // Non-digit keys add whatever their low four bits give.
        inputHistory = keyCode - 48 & 15 | inputHistory << 4;
        // While a splash phase runs, any key only skips it.
        if (phase == -1) {
            int key = mapKey(keyCode, gameAction);
            // Direction and fire are taken only while the board is idle or a message is open, so
            // presses during a slide, flash or fall are dropped.
            if (gameMode == MODE_PLAYING || messageActive) {
                if (key == 0) {
                    keyUpHeld = true;
                } else if (key == 1) {
                    keyDownHeld = true;
                } else if (key == 2) {
                    keyLeftHeld = true;
                } else if (key == 3) {
                    keyRightHeld = true;
                } else if (key == 4) {
                    keyFireHeld = true;
                }
            }
            // Demo mode passes every raw key code to PuzzleBoard.onBonus.
            if (demoMode) {
                PuzzleBoard.onBonus(keyCode);
            }
        } else {
            skipRequested = true;
        }
    }

    /**
     * Releases only directions, and only in STATE_GAME; fire stays set until consumed. Releasing a
     * direction ends the chain of cursor steps in updateBoard.
     */
    public final void keyReleased(int keyCode, int gameAction) {
        int key = mapKey(keyCode, gameAction);
        switch (state) {
            case STATE_GAME:
                if (key == 0) {
                    keyUpHeld = false;
                    return;
                }
                if (key == 1) {
                    keyDownHeld = false;
                    return;
                }
                if (key == 2) {
                    keyLeftHeld = false;
                    return;
                }
                if (key == 3) {
                    keyRightHeld = false;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Called on every state change and after each consumed input, so one press acts only once.
     */
    private static void clearKeys() {
        keyUpHeld =
                keyDownHeld =
                        keyLeftHeld = keyRightHeld = keyFireHeld = confirmYesHeld = confirmNoHeld = okHeld =
                                quitHeld = false;
    }

    // Maps number keys and game actions to 0 up, 1 down, 2 left, 3 right, 4 fire
    private int mapKey(int keyCode, int gameAction) {

        // Digit keys 2, 8, 4, 6 and 5 (codes 50, 56, 52, 54, 53) take precedence; otherwise the
        // Canvas game actions UP 1, DOWN 6, LEFT 2, RIGHT 5 and FIRE 8 map to the same results;
        // anything else gives -1.
        int key = -1;

        if (keyCode == 50) {
            key = 0;
        } else if (keyCode == 56) {
            key = 1;
        } else if (keyCode == 52) {
            key = 2;
        } else if (keyCode == 54) {
            key = 3;
        } else if (keyCode == 53) {
            key = 4;
        } else if (gameAction == 1) {
            key = 0;
        } else if (gameAction == 6) {
            key = 1;
        } else if (gameAction == 2) {
            key = 2;
        } else if (gameAction == 5) {
            key = 3;
        } else if (gameAction == 8) {
            key = 4;
        }

        return key;

    }

    public final int[][] getKeyMap() {

        return pairTable;

    }

    /**
     * Every value is shown as plain decimal digits, whatever the id or index.
     */
    public final String formatValue(int id, int index, int value) {

        return "" + value;

    }

    /**
     * Ensures the menu sprites exist, advances the logo and button animations, and asks for a
     * repaint every menu frame.
     */
    protected final void animateMenu(int elapsed, int now) {
        ensureOverlays();
        logoSprite.update(elapsed);
        buttonSprite.update(elapsed);
        GameState.repaintRequested = true;
    }

    protected final void paintMenuBackground(Graphics g) {
        ensureOverlays();
        // Splits the screen into quarters: a gradient bottom quarter with the logo, a flat middle
        // half, a gradient top quarter, then the icon, title, wheels, four staggered buttons and
        // the footer over them. With a height of 208, band is 52 and the bottom gradient covers
        // rows 156 to 207 in 13 strips.
        int band = GameMIDlet.screenHeight / 4;
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        fillGradient(g, GameMIDlet.screenHeight - band, GameMIDlet.screenHeight, -8077865, -13538636);
        logoSprite.draw(g, GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight);
        g.setColor(-532645);
        g.fillRect(0, band, GameMIDlet.screenWidth, GameMIDlet.screenHeight - (band << 1));
        g.setColor(-3811092);
        g.drawLine(0, GameMIDlet.screenHeight - band, GameMIDlet.screenWidth, GameMIDlet.screenHeight - band);
        fillGradient(g, 0, band, -6336433, -532645);
        iconSprite.draw(g, GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight - band - 1);
        titleSprite.draw(g, GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight / 2);
        wheelSprite.draw(g, GameMIDlet.screenWidth / 3 - GameMIDlet.screenWidth / 5,
                GameMIDlet.screenHeight / 2 + GameMIDlet.screenHeight / 10);
        wheelSprite.draw(g, GameMIDlet.screenWidth - GameMIDlet.screenWidth / 6,
                GameMIDlet.screenHeight / 2 - GameMIDlet.screenHeight / 14);
        int buttonY = GameMIDlet.screenHeight - band + band / 4;
        buttonSprite.drawDelayed(g, GameMIDlet.screenWidth / 7, buttonY, 30);
        buttonSprite.draw(g, 2 * GameMIDlet.screenWidth / 7, buttonY);
        buttonSprite.drawDelayed(g, 5 * GameMIDlet.screenWidth / 7, buttonY, 150);
        buttonSprite.drawDelayed(g, 6 * GameMIDlet.screenWidth / 7, buttonY, 80);
        g.drawImage(footerImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight, 33);
    }

    // Fills rows top..bottom in bands of 4 pixels, blending from one colour to the other
    private void fillGradient(Graphics g, int top, int bottom, int fromColor, int toColor) {
        // The span must be at least 4 rows because steps divides each channel difference. Each
        // channel's difference is divided by the number of strips, so the last strip ends just
        // short of toColor; an 80-row span gives 20 strips.
        int steps = (bottom - top) / 4;
        int step = ((toColor & 0xff0000) - (fromColor & 0xff0000)) / steps & 0xff0000
                | ((toColor & 0xff00) - (fromColor & 0xff00)) / steps & 0xff00
                | ((toColor & 0xff) - (fromColor & 0xff)) / steps & 0xff;
        for (int y = top; y < bottom; y += 4) {
            g.setColor(fromColor);
            g.fillRect(0, y, GameMIDlet.screenWidth, 4);
            fromColor += step;
        }
    }

    /**
     * Parks the screen in state 8 and records the target in nextState; tick then calls initState
     * every frame until it succeeds. previousState keeps the state left behind, except when
     * leaving 8 or 11, or 9 for 11.
     */
    private void changeState(int target) {

        if (state == STATE_GAMEMENU && target == STATE_RESTARTMSG) {

            state = STATE_LOADING;
        } else if (state == STATE_RESTARTMSG) {

            state = STATE_LOADING;
        } else if (state != STATE_LOADING) {

            previousState = state;
            state = STATE_LOADING;
        }
        nextState = target;
        // Commands are rebuilt here only for these targets; initState rebuilds them again once the
        // target screen is ready.
        if (target == STATE_LOADING ||
                nextState == STATE_LOADING ||
                target == STATE_GAMEMENU ||
                target == 3 ||
                target == STATE_GAME) {
            updateCommands();
        }
        // Restarts the loading bar and drops inputs so none carry into the new screen.
        loadProgress = 0;
        clearKeys();
    }

    /**
     * Prepares nextState and switches to it only when ready. Only the game can fail to be ready,
     * when startLevel gives up; state then stays at STATE_LOADING and update retries every frame.
     */
    private boolean initState() {

        boolean ready = true;

        switch (nextState) {

            case STATE_GAME:
                // Clear message flag
                messageActive = false;

                // When startLevel gives up because an exit was requested, the next update sees
                // exitRequested and retargets the menu.
                if (ready = startLevel()) {
                    // The board is built and its saved record loaded only once per game; resuming
                    // from the menu keeps the board and its animation arrays.
                    if (!gameStarted) {
                        PuzzleBoard.initialize(this);
                        PuzzleBoard.load();
                        PuzzleBoard.loadHints();
                        gameMode = MODE_PLAYING;
                        cursorCol = 4;
                        cursorRow = 4;
                        tileOffsets = new int[8][8];
                        tileStackCounts = new int[8];
                        // Sixteen animations, two per tile value, even plain and odd flashing, so
                        // tile values must stay within 0 to 7 for these indexes.
                        tileDurations = new int[16];
                        for (int i = 0; i < tileDurations.length; ++i) {

                            tileSprite.setAnimation(i, false, true);
                            tileDurations[i] = tileSprite.getDuration();
                        }
                        tileFlashFlags = new int[8][8];
                        tileAnimTimers = new int[8][8];
                        moveDirection = 1;
                        moveSprite.setAnimation(moveDirection, true, true);
                        milestoneShown = false;
                        gameStarted = true;
                        // Variable 10 set to 1, as onInit does for a stored record; updateBoard
                        // clears it when the game ends.
                        GameState.setVariable(10, 1);
                    }
                    // Reset on every entry to the game, so the next updateScore measures the gain
                    // from zero.
                    lastReportedScore = 0;
                    // boardLayout marks the cells linked to the cursor cell; it is refreshed after
                    // every cursor step and after every fall.
                    boardLayout = PuzzleBoard.selectCell(cursorCol, cursorRow);
                }

                break;

            case STATE_RESULTMSG:
                showMessage(Strings.format(68,
                        new String[]{"" + PuzzleBoard.getTurn(), "" + PuzzleBoard.getPending()}), null, null, 0);
                break;

            case STATE_ONLINEMSG:
                super.scores.getScoreRow(-1, 0);

                showMessage(Strings.format(48, new String[]{"" + super.scores.getScoreRow(-1, 0)[0]}),
                        null, null, 0);
                break;

            case STATE_NEWHIGHMSG:
                showMessage(Strings.get(47), null, null, 0);
                break;

            case STATE_GAMEMENU:
                // Three choices; their order matches the cases handled in update's STATE_GAMEMENU
                // branch.
                showMessage(Strings.get(46), new String[]{Strings.get(49),
                        Strings.get(50),
                        Strings.get(51)}, null, 0);
                break;

            case STATE_RESTART:
                try {
                    // Deleting a missing record store throws, and that exception is ignored here
                    // as in the other deletions.
                    RecordStore.deleteRecordStore("donald");
                } catch (Exception e) {
                }
                gameStarted = false;
                break;

            case STATE_RESTARTMSG:
                showMessage(Strings.get(70), null, null, 0);
                break;

            default:
                break;
        }

        if (ready) {
            state = nextState;
        }

        updateCommands();
        updateMusic();

        return ready;

    }

    /**
     * Builds all board sprites once, dropping the menu overlays first, calling loadStep after each
     * group to advance the bar. hintSprite is created last and is the guard, so a build that gives
     * up midway starts again from the top the next time.
     */
    private boolean startLevel() {
        if (exitRequested) {
            return false;
        }

        updateCommands();
        boolean aborted;
        if (hintSprite == null) {
            releaseOverlays();
            scoreFont = new SpriteSheet(0, 148);
            aborted = loadStep(10);
            if (aborted) {
                return false;
            }
            sparkSprite = new SpriteSheet(0, 20);
            burstSprite = new SpriteSheet(0, 10);
            aborted = loadStep(20);
            if (aborted) {
                return false;
            }
            tileSprite = new SpriteSheet(0, new int[]{48, 50, 55, 57, 62, 64, 69, 71, 76, 78, 83, 85, 94,
                    100, 109, 114});
            aborted = loadStep(30);
            if (aborted) {
                return false;
            }
            specialTileSprite = new SpriteSheet(0, new int[]{98, 89, 104});
            aborted = loadStep(40);
            if (aborted) {
                return false;
            }
            backgroundSprite = new SpriteSheet(1, 155);
            aborted = loadStep(50);
            if (aborted) {
                return false;
            }
            moveSprite = new SpriteSheet(0, new int[]{43, 28, 33, 38, 23});
            aborted = loadStep(60);
            if (aborted) {
                return false;
            }
            cursorSprite = new SpriteSheet(1,
                    new int[]{157, 161, 165, 169, 173, 177, 181, 185});
            aborted = loadStep(70);
            if (aborted) {
                return false;
            }
            selectorSprite = new SpriteSheet(1,
                    new int[]{159, 163, 167, 171, 175, 179, 183, 187});
            // The cell size comes from the cursor sprite, and the board is exactly 8 by 8 cells
            // with no gap.
            cellWidth = cursorSprite.getWidth();
            cellHeight = cursorSprite.getHeight();
            boardWidth = cellWidth * 8 + 0;
            boardHeight = cellHeight * 8 + 0;
            aborted = loadStep(80);
            if (aborted) {
                return false;
            }
            playerSprite = new SpriteSheet(0, new int[]{136, 127, 130, 133});
            aborted = loadStep(90);
            if (aborted) {
                return false;
            }
            aborted = loadStep(100);
            if (aborted) {
                return false;
            }
            hintSprite = new SpriteSheet(0, new int[]{14, 12});
            Strings.finishLoading();
        }

        clearKeys();
        return true;
    }

    /**
     * Stores the percentage for drawLoading, calls refresh, and returns whether an exit was
     * requested meanwhile so startLevel can stop.
     */
    private boolean loadStep(int progress) {
        this.loadProgress = progress;
        refresh();
        return exitRequested;
    }

    private void drawLoading(Graphics g) {
        if (backgroundImage == null) {
            backgroundImage = SpriteSheet.loadImage(150);
        }
        if (tileImage == null) {
            tileImage = SpriteSheet.loadImage(18);
            tileHighlightImage = SpriteSheet.loadImage(16);
        }
        g.setColor(0xFFC766);
        g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.drawImage(backgroundImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight, 33);
        int count;
        // Fits one tile fewer than the screen holds, then centres the bar: a 176-pixel screen with
        // 16-pixel tiles gives 10 tiles, 160 pixels wide, starting at x 8. At 30 percent the clip
        // ends at 8 + 48 = 56, covering three highlighted tiles.
        int barWidth = (count = GameMIDlet.screenWidth / tileImage.getWidth() - 1) *
                tileImage.getWidth();
        int barX = GameMIDlet.screenWidth - barWidth >> 1;
        int barY = GameMIDlet.screenHeight * 3 / 4 - tileImage.getHeight();
        setClipRect(g, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.setFont(defaultFont);
        g.setColor(0x000000);
        g.drawString(Strings.get(44), GameMIDlet.screenWidth >> 1,
                barY - (tileImage.getHeight() >> 1), 33);
        int i = 0;

        while (i < count) {
            g.drawImage(tileImage, barX + i * tileImage.getWidth(), barY, 20);
            ++i;
        }

        // Only the loaded part of the bar shows the highlighted tiles
        g.setClip(0, 0, barX + barWidth * loadProgress / 100, GameMIDlet.screenHeight);
        i = 0;

        while (i < count) {
            g.drawImage(tileHighlightImage, barX + i * tileHighlightImage.getWidth(), barY,
                    20);
            ++i;
        }

        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    /**
     * Runs one frame of the board: reads input in PLAYING, slides the cursor in MOVING, waits for
     * flashes in HLIGHTING, drops tiles in FALLING, then walks the character and ticks effects.
     * The mode blocks run in that order, so a mode entered in one block is processed later in the
     * same frame. Returns 1 only when the board has just settled with no points left, otherwise 0.
     */
    private int updateBoard(int elapsed) {
        if (gameMode == MODE_PLAYING) {
            if (!keyUpHeld && !keyDownHeld && !keyLeftHeld && !keyRightHeld) {
                // Fire with no direction held flags every cell that boardLayout marks and restarts
                // all cell clocks, so the flash animations start together.
                if (keyFireHeld) {
                    for (int row = 0; row < 8; ++row) {
                        for (int col = 0; col < 8; ++col) {
                            if (boardLayout[row][col] != 0) {
                                tileFlashFlags[row][col] = 1;
                            }
                            tileAnimTimers[row][col] = 0;
                        }
                    }
                    PuzzleBoard.markDanger();
                    moveSprite.setAnimation(4, true, true);
                    bonusTick = 0;
                    gameMode = MODE_HLIGHTING;
                }
            } else {
                if (keyUpHeld) {
                    moveDirection = 0;
                } else if (keyDownHeld) {
                    moveDirection = 1;
                } else if (keyLeftHeld) {
                    moveDirection = 2;
                } else if (keyRightHeld) {
                    moveDirection = 3;
                }
                moveSprite.setAnimation(moveDirection, true, true);
                gameMode = MODE_MOVING;
                // moveStepDone set to true lets the MOVING block below take the first step in this
                // same frame.
                moveStepDone = true;
            }
            // Fire pressed together with a direction, or with nothing marked to act on, is
            // dropped.
            keyFireHeld = false;
        }

        if (gameMode == MODE_MOVING) {
            if (!moveStepDone) {

                // Slide towards the target cell
                int step = elapsed * cellWidth;
                if (moveOffset > 0) {
                    moveOffset -= step;
                    if (moveOffset < 0) {
                        moveStepDone = true;
                    }
                } else {
                    moveOffset += step;
                    if (moveOffset > 0) {
                        moveStepDone = true;
                    }
                }
            }
            if (moveStepDone) {

                // With the step finished and a direction still held, the cursor advances one more
                // cell. The new offset is added to what is left, so the overshoot of the last step
                // carries into the next.
                if (keyUpHeld && cursorRow > 0) {

                    --cursorRow;
                    moveOffset += (cellHeight + 0) << 8;
                    moveStepDone = false;

                } else if (keyDownHeld && cursorRow < 7) {

                    ++cursorRow;
                    moveOffset -= (cellHeight + 0) << 8;
                    moveStepDone = false;

                } else if (keyLeftHeld && cursorCol > 0) {

                    --cursorCol;
                    moveOffset += (cellWidth + 0) << 8;
                    moveStepDone = false;

                } else if (keyRightHeld && cursorCol < 7) {

                    ++cursorCol;
                    moveOffset -= (cellWidth + 0) << 8;
                    moveStepDone = false;
                }

                // No held direction could move the cursor further: the slide ends, the links are
                // recomputed for the new cell and the board becomes idle again.
                if (moveStepDone) {

                    moveOffset = 0;
                    boardLayout = PuzzleBoard.selectCell(cursorCol, cursorRow);
                    moveSprite.setFrame(0);
                    clearKeys();

                    gameMode = MODE_PLAYING;
                }
            }
        }

        if (gameMode == MODE_PLAYING || gameMode == MODE_MOVING) {
            int[][] tiles = PuzzleBoard.getBoard();
            for (int row = 0; row < 8; ++row) {

                for (int col = 0; col < 8; ++col) {

                    if (row == cursorRow && col == cursorCol) {
                        // The tile under the cursor loops within its selected frames
                        tileSprite.setAnimation((tiles[row][col] << 1) + 0, false, false);
                        // The timer climbs until it reaches loopStart and then stays between
                        // loopStart and loopEnd - 1; a timer left at or past loopEnd by another
                        // animation is wound back into that range.
                        int loopStart = tileSprite.getFrameTime(3);
                        int loopEnd = tileSprite.getFrameTime(4);
                        if (tileAnimTimers[row][col] < loopStart) {
                            tileAnimTimers[row][col] += elapsed;

                            if (tileAnimTimers[row][col] >= loopEnd) {
                                tileAnimTimers[row][col] = loopEnd - 1;
                            }
                        }

                        if (tileAnimTimers[row][col] >= loopEnd) {
                            tileAnimTimers[row][col] -= elapsed;
                            if (tileAnimTimers[row][col] < loopStart) {
                                tileAnimTimers[row][col] = loopStart;
                            }
                        }

                    } else if (tileAnimTimers[row][col] != 0) {
                        int duration = tileDurations[(tiles[row][col] << 1) + 0];
                        tileAnimTimers[row][col] += elapsed;
                        if (tileAnimTimers[row][col] > duration) {
                            tileAnimTimers[row][col] = 0;
                        }
                    }
                }
            }
        }

        // Every flagged clock advances each frame; the phase ends only when each flagged tile has
        // reached the duration of its flashing animation. With no flagged cells it ends on the
        // first frame.
        if (gameMode == MODE_HLIGHTING) {
            boolean finished = true;
            int[][] tiles = PuzzleBoard.getBoard();
            for (int row = 0; row < 8; ++row) {
                for (int col = 0; col < 8; ++col) {
                    if (tileFlashFlags[row][col] == 1) {
                        if (finished) {
                            if (tileAnimTimers[row][col] <
                                    tileDurations[(tiles[row][col] << 1) + 1]) {
                                finished = false;
                            }
                        }
                        tileAnimTimers[row][col] += elapsed;
                    }
                }
            }
            if (finished) {
                PuzzleBoard.nextTurn();
                // Starting at 11 lets the first frame of the fall release a piece at once.
                dropTimer = 11;
                for (int col = 0; col < 8; ++col) {
                    tileStackCounts[col] = -1;
                }
                gameMode = MODE_FALLING;
            }
        }
        if (gameMode == MODE_FALLING) {
            // Releases one piece per 10 units: with dropTimer at 11 and elapsed 40 the loop runs
            // at 51, 41, 31, 21 and 11, releasing five pieces and keeping 1.
            for (dropTimer += elapsed; dropTimer > 10; dropTimer -= 10) {
                int[] fall;
                if ((fall = PuzzleBoard.fallPiece()) != null) {
                    int col = fall[0];
                    int row = fall[1];
                    int fromRow = fall[2];
                    tileFlashFlags[row][col] = 0;
                    // A negative source means a new tile from above the board: the first in a
                    // column starts at row -1, the next at -2, and so on, so they queue above the
                    // board.
                    if (fromRow < 0) {
                        fromRow = tileStackCounts[col]--;
                    }
                    // The offset is negative: a tile landing in row 2 from row -1 with 20-pixel
                    // cells starts 60 pixels up, stored as -15360.
                    tileOffsets[row][col] = (fromRow - row) * (cellHeight + 0) << 8;
                }
            }

            boolean settled = true;
            // Tiles fall 1.5 cells per 256 time units: with 20-pixel cells and 40-unit frames each
            // frame closes 1200, so the 60-pixel drop above takes 13 frames.
            int fallStep = elapsed * (3 * cellWidth >> 1);
            int[][] tiles = PuzzleBoard.getBoard();
            for (int row = 0; row < 8; ++row) {
                for (int col = 0; col < 8; ++col) {
                    if (tileOffsets[row][col] < 0) {
                        tileOffsets[row][col] += fallStep;
                        if (tileOffsets[row][col] > 0) {
                            tileOffsets[row][col] = 0;
                        }
                    }
                    // An empty cell still waits for fallPiece, so the board has not settled.
                    if (tiles[row][col] == -1) {
                        settled = false;

                    } else if (tileOffsets[row][col] < 0 ||
                            (tileAnimTimers[row][col] != 0 && tileFlashFlags[row][col] == 0)) {
                        settled = false;
                        tileAnimTimers[row][col] += elapsed;
                        int duration = tileDurations[(tiles[row][col] << 1) + 0];
                        if (tileOffsets[row][col] < 0) {
                            // While falling, the tile's plain animation loops; once landed it
                            // plays out and stops at 0.
                            tileAnimTimers[row][col] %= duration;
                        } else if (tileAnimTimers[row][col] > duration) {
                            tileAnimTimers[row][col] = 0;
                        }
                    }
                }
            }
            if (settled) {
                boardLayout = PuzzleBoard.selectCell(cursorCol, cursorRow);
                moveDirection = 1;
                moveSprite.setAnimation(moveDirection, true, true);
                gameMode = MODE_PLAYING;
                // No points left ends the game: the saved record and the save marker in variable
                // 10 are cleared and the score is reported before returning 1.
                if (PuzzleBoard.getPoints() == 0) {
                    try {
                        RecordStore.deleteRecordStore("donald");
                    } catch (Exception e) {
                    }
                    GameState.setVariable(10, 0);
                    updateScore();
                    return 1;
                }

                // Tell the player once when the score passes the stored best

                if (!milestoneShown && PuzzleBoard.getPending() >= 20000 &&
                        super.scores != null &&
                        PuzzleBoard.getPending() > super.scores.getScoreRow(0, 0)[0]) {
                    showMessage(Strings.get(57), null, null, 2);
                    milestoneShown = true;
                }
                // The board is saved after every settled turn that does not end the game.
                PuzzleBoard.save();
            }
        }

        if (gameMode == MODE_MOVING || gameMode == MODE_HLIGHTING || gameMode == MODE_FALLING) {
            moveSprite.update(elapsed);
        }

        int[] character;
        // getCursor gives the character's target column, row and a visibility flag; cursorX and
        // cursorY chase the target in 1/256-cell steps.
        if ((character = PuzzleBoard.getCursor())[2] != 0) {

            int targetX = character[0] << 8;
            int targetY = character[1] << 8;

            if (targetX == cursorX && targetY == cursorY) {

                playerSprite.setFrame(0);
                hintTimer += elapsed;

            } else {

                if (moveDeltaX == 0 && moveDeltaY == 0) {
                    // Walks along the axis with the larger remaining distance first and picks the
                    // matching walk animation: 0 up, 1 down, 2 left, 3 right.
                    if (Math.abs(targetX - cursorX) > Math.abs(targetY - cursorY)) {
                        moveDeltaX = (targetX - cursorX) / Math.abs(targetX - cursorX);
                        if (moveDeltaX < 0) {
                            playerSprite.setAnimation(2, true, true);
                        } else {
                            playerSprite.setAnimation(3, true, true);
                        }
                    } else {
                        moveDeltaY = (targetY - cursorY) / Math.abs(targetY - cursorY);
                        if (moveDeltaY < 0) {
                            playerSprite.setAnimation(0, true, true);
                        } else {
                            playerSprite.setAnimation(1, true, true);
                        }
                    }
                }
                // Moves elapsed / 256 of a cell per frame, one cell per 256 time units.
                cursorX += elapsed * moveDeltaX;
                cursorY += elapsed * moveDeltaY;
                // On passing the target the position snaps to it and the step is cleared, so the
                // next frame picks the remaining axis.
                if ((cursorX - targetX) * moveDeltaX > 0) {
                    cursorX = targetX;
                    moveDeltaX = 0;
                } else if ((cursorY - targetY) * moveDeltaY > 0) {
                    cursorY = targetY;
                    moveDeltaY = 0;
                }
                playerSprite.update(elapsed);
            }
        }
        if (PuzzleBoard.getFreeCells() > 0) {
            sparkSprite.update(elapsed);
        }
        if (PuzzleBoard.isLinked()) {
            burstSprite.update(elapsed);
        }

        // bonusTick runs only while idle or flashing, so the special cells' timing pauses during
        // slides and falls.
        if (gameMode == MODE_PLAYING || gameMode == MODE_HLIGHTING) {
            bonusTick += elapsed;
        }

        return 0;
    }

    // align 4 draws the number rightwards from x, otherwise it ends at x
    private void drawDigits(Graphics g, int value, int x, int y, int align, SpriteSheet font) {
        // Draws the least significant digit first and moves left. With align 4 (the Graphics LEFT
        // value) x is first moved to the last digit: 305 with 8-pixel digits from x 20 draws 5 at
        // 36, 0 at 28 and 3 at 20. Zero still draws one digit.
        int digitWidth = font.getWidth();
        if (align == 4) {
            int rest = value;
            while (rest >= 10) {
                rest /= 10;
                x += digitWidth;
            }
        }

        do {

            font.setFrame(value % 10);
            value /= 10;
            font.draw(g, x, y);
            x -= digitWidth;
        } while (value > 0);
    }

    /**
     * Draws the background, every non-empty cell centred in the board, the character and cursor
     * marker, the bottom image and the two scores.
     */
    private void drawBoard(Graphics g) {
        g.setColor(0x20AFE8);

        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

        backgroundSprite.draw(g, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1);
        int left = GameMIDlet.screenWidth - boardWidth >> 1;
        int top = GameMIDlet.screenHeight - boardHeight >> 1;
        int[][] tiles = PuzzleBoard.getBoard();
        int[] character = PuzzleBoard.getCursor();
        for (int row = 0; row < 8; ++row) {
            int cellY = top + row * (cellHeight + 0) +
                    (cellHeight >> 1);
            for (int col = 0; col < 8; ++col) {
                int cellX = left + col * (cellWidth + 0) + (cellWidth >> 1);
                if (tiles[row][col] != -1) {
                    // While idle, boardLayout picks the sprite: 1 and 3 use the cursor sprite,
                    // with a burst on 3; 2 uses the selector sprite with a spark unless the
                    // character stands there; 4 and 6 use the special sprite, 4 also while
                    // flashing. Other cells use the tile animation with its flash flag, fall
                    // offset and clock.
                    if (gameMode == MODE_PLAYING && (boardLayout[row][col] == 1 || boardLayout[row][col] == 3)) {
                        cursorSprite.setAnimation(tiles[row][col], false, true);
                        cursorSprite.draw(g, cellX, cellY);
                        if (boardLayout[row][col] == 3) {
                            burstSprite.draw(g, cellX, cellY);
                        }
                    } else if (gameMode == MODE_PLAYING && boardLayout[row][col] == 2) {
                        selectorSprite.setAnimation(tiles[row][col], false, true);
                        selectorSprite.draw(g, cellX, cellY);
                        if (character[0] != col || character[1] != row) {
                            // The delay row * col * 50 staggers the sparks so the marked cells do
                            // not twinkle in step.
                            sparkSprite.drawDelayed(g, cellX, cellY, row * col * 50);
                        }
                    } else if ((gameMode == MODE_PLAYING || gameMode == MODE_HLIGHTING) && boardLayout[row][col] == 4) {
                        if (gameMode == MODE_PLAYING) {
                            specialTileSprite.setAnimation(0, true, true);
                            // While idle the special animation loops on bonusTick; while flashing,
                            // animations 1 and 2 play once from the fire press.
                            int frameTime = bonusTick % specialTileSprite.getDuration();
                            specialTileSprite.drawAt(g, cellX, cellY, frameTime);
                        } else {
                            specialTileSprite.setAnimation(1, false, true);
                            specialTileSprite.drawAt(g, cellX, cellY, bonusTick);
                        }
                    } else if (gameMode == MODE_HLIGHTING && boardLayout[row][col] == 6) {
                        specialTileSprite.setAnimation(2, false, true);
                        specialTileSprite.drawAt(g, cellX, cellY, bonusTick);
                    } else {
                        tileSprite.setAnimation((tiles[row][col] << 1) + tileFlashFlags[row][col], false,
                                false);
                        tileSprite.drawAt(g, cellX, cellY + (tileOffsets[row][col] >> 8),
                                tileAnimTimers[row][col]);
                    }
                }
            }
        }

        // cursorX and cursorY are in 1/256 cells, so multiplying by the cell size and shifting
        // right by 8 gives pixels.
        int characterX = left + (cursorX * (cellWidth + 0) >> 8) + (cellWidth >> 1);
        int characterY = top + (cursorY * (cellHeight + 0) >> 8) + (cellHeight >> 1);
        int markerX = left + cursorCol * (cellWidth + 0) + (cellWidth >> 1);
        int markerY = top + cursorRow * (cellHeight + 0) +
                (cellHeight >> 1);
        // Left and right slides move the marker horizontally; any other direction applies the
        // offset vertically.
        if ((moveDirection != 0 && moveDirection != 1)) {
            markerX += moveOffset >> 8;
        } else {
            markerY += moveOffset >> 8;
        }

        // Draw whichever of character and cursor is further up first
        for (int pass = 0; pass < 2; ++pass) {
            // The one whose centre is higher is drawn first, so the lower one overlaps it.
            if ((pass == 0 && characterY <= markerY) || (pass == 1 && characterY > markerY)) {
                if (character[2] != 0) {
                    playerSprite.draw(g, characterX, characterY);
                    int targetX = character[0] << 8;
                    int targetY = character[1] << 8;
                    // The hint appears only while idle with the character at rest, and only when
                    // its own cell is marked 2 or 5.
                    if (gameMode == MODE_PLAYING && targetX == cursorX && targetY == cursorY) {
                        int hint = -1;
                        if (boardLayout[character[1]][character[0]] == 2 ||
                                boardLayout[character[1]][character[0]] == 5) {
                            hint = 1;
                        }
                        if (hint >= 0) {
                            hintSprite.setAnimation(hint, true, true);
                            hintTimer %= hintSprite.getDuration();
                            hintSprite.drawAt(g, characterX, characterY, hintTimer);
                        }
                    }
                }
            } else {
                moveSprite.draw(g, markerX, markerY);
            }
        }

        // Anchor 33 puts the image bottom-centred; it is drawn after the cells, so it covers them
        // wherever the two overlap.
        g.drawImage(backgroundImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight, 33);
        // Frame 10 of the digit font is the label before the points; points run rightwards from it
        // and the pending score ends 5 pixels from the right edge.
        scoreFont.setFrame(10);
        scoreFont.draw(g, 5, 2);
        drawDigits(g, PuzzleBoard.getPoints(), 5 + scoreFont.getWidth(), 2, 4, scoreFont);
        drawDigits(g, PuzzleBoard.getPending(), GameMIDlet.screenWidth - 5, 2, 8, scoreFont);
    }

    /**
     * Removes all commands and adds those for the current state; while the game or result screen
     * shows a message, only OK is offered, as the existing note explains.
     */
    private void updateCommands() {
        if (menuCommands == null) {
            menuCommands = new Command[cmdCount];
            // Command types 4 and 2 are the MIDP OK and BACK types, all with priority 1.
            menuCommands[cmdExitIndex] = new Command(Strings.get(71), 4, 1);
            menuCommands[cmdBackIndex] = new Command(Strings.get(14), 2, 1);
            menuCommands[cmdSelectIndex] = new Command(Strings.get(11), 4, 1);
            menuCommands[cmdYesIndex] =
                    new Command(Strings.get(16), 4, 1);
            menuCommands[cmdNoIndex] = new Command(Strings.get(17), 2, 1);
            menuCommands[cmdOkIndex] = new Command(Strings.get(12), 4, 1);
            menuCommands[cmdHelpIndex] = new Command(Strings.get(28), 2, 1);
            menuCommands[cmdMenuIndex] = new Command(Strings.get(13), 2, 1);
            menuCommands[cmdEmptyIndex] = new Command("", 2, 1);
        }

        removeCommands();
        // While a message is open in the game or result state, only the OK command is offered. It
        // sets okHeld, which advanceMessage treats like fire.
        if (messageActive && (state == STATE_GAME || state == STATE_RESULTMSG)) {
            super.canvas.addCommand(menuCommands[cmdOkIndex], null);
            return;
        }

        switch (state) {

            case 0:
                // Fall through

            case 1:
                // Fall through

            case 2:
                super.canvas.addCommand(menuCommands[cmdExitIndex], null);
                return;

            case STATE_GAME:
                // Fall through

            case STATE_RESULTMSG:
                // Fall through

            case STATE_LOADING:
                // Fall through

            case STATE_RESTART:
                // The game, result and loading screens offer the empty command with menuImage,
                // which requests an exit; a pending move to state 3 offers nothing.
                if (nextState != 3) {
                    super.canvas.addCommand(menuCommands[cmdEmptyIndex], menuImage);
                    return;
                }
                break;

            case STATE_ONLINEMSG:
                // Fall through

            case STATE_NEWHIGHMSG:
                // Fall through

            case STATE_RESTARTMSG:
                super.canvas.addCommand(menuCommands[cmdYesIndex], null);
                super.canvas.addCommand(menuCommands[cmdNoIndex], null);
                return;

            case STATE_GAMEMENU:
                super.canvas.addCommand(menuCommands[cmdSelectIndex], null);
                super.canvas.addCommand(menuCommands[cmdMenuIndex], null);
                break;

            default:
                break;
        }
    }

    /**
     * Removes every command in the array, whether or not it is currently added.
     */
    private void removeCommands() {
        int i = 0;

        while (i < cmdCount) {

            super.canvas.removeCommand(menuCommands[i]);
            ++i;
        }
    }

    /**
     * Commands only set flags, and tick reads them next frame. Select acts as fire, Yes sets
     * confirmYesHeld, No sets confirmNoHeld, OK sets okHeld and Menu sets quitHeld.
     */
    public final void handleCommand(Command command) {
        if (command == menuCommands[cmdSelectIndex]) {
            keyFireHeld = true;
        }

        if (command == menuCommands[cmdYesIndex]) {
            confirmYesHeld = true;
        }

        if (command == menuCommands[cmdNoIndex]) {
            confirmNoHeld = true;
        }

        if (command == menuCommands[cmdOkIndex]) {
            okHeld = true;
        }

        if (command == menuCommands[cmdMenuIndex]) {
            quitHeld = true;
        }

        // The empty command, shown with menuImage during play and loading, sets exitRequested,
        // which update answers with the game menu.
        if (command == menuCommands[cmdEmptyIndex]) {
            exitRequested = true;
        }
    }

    /**
     * Replaces any open message, wraps the text to the box width and counts pages, adding a page
     * when the choices or the image would not fit under the last page's text.
     */
    public final void showMessage(String text, String[] choices, Image image, int style) {
        clearMessage();
        messageActive = true;

        messageLines = ScreenRenderer.wrapText(text, GameMIDlet.screenWidth -
                (boxX + messageSidePad << 1), defaultFont);

        lineHeight = defaultFont.getHeight() + 2;

        int lineCount = messageLines.length;

        linesPerPage = (GameMIDlet.screenHeight - (boxY + messageTopPad << 1)) / lineHeight;
        // Pages are rounded up: 12 lines at 5 per page give 2 full pages plus 2 lines, 3 pages.
        // Three choices then fit under those 2 lines (2 + 3 is not over 5), so no extra page is
        // added.
        messagePageCount = lineCount / linesPerPage;

        if (lineCount % linesPerPage > 0) {
            ++messagePageCount;
        }

        if (choices != null) {
            if (lineCount - (messagePageCount - 1) * linesPerPage + choices.length > linesPerPage) {
                ++messagePageCount;
            }
            choiceLabels = choices;
            choiceWidths = new int[choices.length];
            int i = 0;

            while (i < choices.length) {

                choiceWidths[i] = defaultFont.stringWidth(choices[i]);
                ++i;
            }
        }

        if (image != null) {
            messageImage = image;
            messageImageHeight = messageImage.getHeight();
            // The image needs its full height below the last page's text; otherwise it gets a page
            // of its own.
            if (GameMIDlet.screenHeight - (boxY + messageTopPad << 1) <
                    (lineCount - (messagePageCount - 1) * linesPerPage) * lineHeight +
                            messageImageHeight) {
                ++messagePageCount;
            }
        }

        updateCommands();
        // Restarts the scroll delay for an overlong selected choice.
        choiceStartTime = System.currentTimeMillis();
    }

    /**
     * Draws the framed box, the current page of text, the choices or image on the last page, and
     * the paging arrows.
     */
    public final void drawMessage(Graphics g) {
        setClipRect(g, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.setColor(0x000000);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(0xFFC981);
        g.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
        g.setColor(0xBF8952);
        g.drawRect(boxX + 2, boxY + 2, boxWidth - 5, boxHeight - 5);
        g.drawRect(boxX + 4, boxY + 4, 2, 2);
        g.drawRect(boxX + boxWidth - 7, boxY + 4, 2, 2);
        g.drawRect(boxX + 4, boxY + boxHeight - 7, 2, 2);
        g.drawRect(boxX + boxWidth - 7, boxY + boxHeight - 7, 2, 2);
        int i = 0;
        // Draws a line between each consecutive pair of outline points.
        while (i < boxOutline.length - 2) {

            g.drawLine(boxOutline[i], boxOutline[i + 1], boxOutline[i + 2],
                    boxOutline[i + 3]);
            i += 2;
        }

        i = 0;
        // Text lines are centred with anchor 17 (horizontal centre, top); page rows past the last
        // line stay blank.
        while (i < linesPerPage) {

            if (i + messagePage * linesPerPage < messageLines.length) {
                g.setColor(0x000000);
                g.setFont(defaultFont);
                g.drawString(messageLines[i + messagePage * linesPerPage],
                        GameMIDlet.screenWidth >> 1, boxY + messageTopPad + i * lineHeight,
                        17);
            }
            ++i;
        }

        if (isLastPage() && choiceLabels != null) {
            g.setColor(0xBF8952);

            // Choices start under the last page's text; on a page added only for choices or the
            // image, that count is negative and is raised to row 0.
            int firstRow = Math.max(0, messageLines.length - messagePage * linesPerPage);

            g.drawRect(boxX + messageSidePad + 4, boxY +
                    messageTopPad + (firstRow + choiceIndex) * lineHeight,
                    GameMIDlet.screenWidth - (boxX + 4 + messageSidePad << 1),
                    lineHeight);

            for (i = 0; i < choiceLabels.length; ++i) {

                setClipRect(g, boxX + messageSidePad + 4, boxY + messageTopPad +
                                (firstRow + i) *
                                        lineHeight,
                        GameMIDlet.screenWidth - (boxX + 4 + messageSidePad << 1), lineHeight);
                int available = GameMIDlet.screenWidth - (boxX + 4 + messageSidePad << 1);

                g.setColor(0x000000);
                g.setFont(defaultFont);
                // Labels wider than the box scroll while selected
                if (choiceWidths[i] > available) {
                    long scroll = 0L;

                    if (i == choiceIndex) {
                        // After a 100 ms pause the label scrolls one pixel per 100 ms, stopping 4
                        // pixels past its overflow: a 150-pixel label in 120 pixels stops after 34
                        // pixels, about 3.5 seconds after selection.
                        scroll = Math.min(
                                Math.max(System.currentTimeMillis() - choiceStartTime - 100L, 0L) /
                                        100L, choiceWidths[i] - available +
                                        4);
                    }
                    g.drawString(choiceLabels[i],
                            (int) (boxX + 6 + messageSidePad - scroll),
                            boxY + messageTopPad + (firstRow + i) * lineHeight, 20);
                } else {
                    g.drawString(choiceLabels[i], GameMIDlet.screenWidth >> 1, boxY +
                                    messageTopPad + (firstRow + i) *
                                            lineHeight,
                            17);
                }
            }
        } else if (isLastPage() && messageImage != null) {

            int firstRow = Math.max(0, messageLines.length - messagePage * linesPerPage);
            g.drawImage(messageImage, GameMIDlet.screenWidth >> 1, boxY + messageTopPad + firstRow * lineHeight,
                    17);
        }

        // The bottom arrow frame is row 1 of the strip while more pages follow and row 2 on the
        // last page; the clip shows that one frame.
        int arrowRow = 1;

        if (isLastPage()) {
            arrowRow = 2;
        }

        int arrowSize = 8;

        // On the last page of a menu or question no bottom arrow is drawn, since closing needs a
        // choice or a command.
        if (state == STATE_GAME || state == STATE_RESULTMSG || arrowRow != 2) {

            setClipRect(g, GameMIDlet.screenWidth - arrowSize >> 1, GameMIDlet.screenHeight - boxY - arrowSize - 4,
                    arrowSize, arrowSize);
            g.drawImage(arrowImage, GameMIDlet.screenWidth - arrowSize >> 1, GameMIDlet.screenHeight - boxY -
                    (1 + arrowRow) * arrowSize - 4, 20);
        }

        // Row 0 of the strip appears at the top whenever an earlier page exists.
        if (messagePage > 0) {
            setClipRect(g, GameMIDlet.screenWidth - arrowSize >> 1, boxY + 4, arrowSize, arrowSize);
            g.drawImage(arrowImage, GameMIDlet.screenWidth - arrowSize >> 1, boxY + 4, 20);
        }

    }

    /**
     * Returns true only when the message is closed by this call. On the last page with choices, up
     * and down move the selection, and moving above the first choice goes back a page. Fire or
     * OK closes it and leaves choiceIndex for getChoiceIndex.
     */
    public final boolean advanceMessage() {

        // Works only on a press of up, down, fire or OK, and consumes all pending input.
        if (messageActive && (keyUpHeld || keyDownHeld || keyFireHeld || okHeld)) {

            choiceStartTime = System.currentTimeMillis();
            int step = 0;

            if (keyUpHeld) {
                step = -1;
            }

            if (keyDownHeld) {
                step = 1;
            }

            // Kept because clearKeys erases the flag before the close check below.
            boolean movedDown = keyDownHeld;
            clearKeys();

            boolean lastPage;
            // On the last page with choices, up and down only move the selection; fire or OK (step
            // 0) closes.
            if ((lastPage = isLastPage()) && choiceLabels != null) {
                choiceIndex =
                        Math.min(choiceIndex + step,
                                choiceLabels.length - 1);
                if (choiceIndex < 0) {
                    messagePage = Math.max(0, messagePage - 1);
                    choiceIndex = 0;
                } else if (step == 0) {
                    clearMessage();
                    return true;
                }
                return false;
            }
            // Without choices, fire and OK turn one page forward.
            if (step == 0) {
                step = 1;
            }
            messagePage += step;
            if (messagePage < 0) {
                messagePage = 0;
            } else if (messagePage >= messagePageCount) {
                // Stepping past the last page closes the message only in the game or result state,
                // only from the last page and not with the down key; otherwise the page is held at
                // the last one.
                if (!movedDown && (state == STATE_GAME || state == STATE_RESULTMSG)) {
                    if (lastPage) {
                        clearMessage();
                        return true;
                    }
                } else {
                    messagePage = messagePageCount - 1;
                }
            }
        }

        return false;

    }

    /**
     * Rebuilds the commands, so the OK command that was shown for the message is removed.
     */
    private void clearMessage() {
        messageLines = null;
        messagePageCount = 0;
        messagePage = 0;
        choiceLabels = null;
        messageImage = null;
        messageActive = false;
        updateCommands();
    }

    /**
     * True only on the final page; when no message is open (page count 0) it is never true.
     */
    private boolean isLastPage() {
        if (messagePage == messagePageCount - 1) {
            return true;
        }

        return false;
    }

    public static final int getChoiceIndex() {

        return choiceIndex;

    }

    /**
     * Sets the clip exactly as given, with no intersection with the previous clip.
     */
    public static final void setClipRect(Graphics g, int x, int y, int width, int height) {

        g.setClip(x, y, width, height);
    }

    /**
     * Chooses track 7 for the splash stages, state 3 and the result message, track 8 for the game,
     * and keeps the current track while loading; any other screen stops the music. A track is
     * restarted only when it changes.
     */
    final void updateMusic() {
        int track = -1;
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case STATE_RESULTMSG:
                track = 7;
                break;
            case STATE_GAME:
            case STATE_RESTART:
                track = 8;
                break;
            case STATE_LOADING:
                track = currentMusic;
                break;
            default:
                break;
        }

        if (track != currentMusic) {
            if (track == -1) {
                super.sound.stop();
                currentMusic = -1;
                return;
            }
            super.sound.playOnEvent(track, -1);
            currentMusic = track;
        }

    }

    /**
     * Initialise sprites required for menu overlays
     */
    private void ensureOverlays() {
        // Creating the menu sprites drops the board sprites first, so the two sets are never held
        // together; the next startLevel rebuilds the board set because hintSprite is null again.
        if (iconSprite == null) {
            releaseBoardSprites();
            iconSprite = new SpriteSheet(1, 194);
            titleSprite = new SpriteSheet(1, 199);
            wheelSprite = new SpriteSheet(1, 192);
            buttonSprite = new SpriteSheet(0, 124);
            logoSprite = new SpriteSheet(0, 119);
        }
        if (footerImage == null) {
            footerImage = SpriteSheet.loadImage(152);
        }
    }

    /**
     * Drops the menu sprites and footer, clears the sprite cache and asks for garbage collection
     * before the board sprites are built.
     */
    private void releaseOverlays() {
        iconSprite = null;
        titleSprite = null;
        wheelSprite = null;
        buttonSprite = null;
        logoSprite = null;
        footerImage = null;
        SpriteSheet.releaseCache();
        System.gc();
    }

    /**
     * Drops every board sprite, including the hintSprite guard that startLevel checks, then clears
     * the sprite cache and asks for garbage collection.
     */
    private void releaseBoardSprites() {
        scoreFont = null;
        sparkSprite = null;
        burstSprite = null;
        tileSprite = null;
        specialTileSprite = null;
        backgroundSprite = null;
        moveSprite = null;
        cursorSprite = null;
        selectorSprite = null;
        playerSprite = null;
        hintSprite = null;
        SpriteSheet.releaseCache();
        System.gc();
    }

}
