import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

final class SolitaireCanvas extends GameCanvas implements Runnable
{
    private boolean				firstFrame		= true;

    static Font					font			= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);	// Default system font
    private static final int	fontHeight		= font.getHeight();			// Height of above font

    private static int			bestScore		= 0;						// Best score as loaded from storage
    private static int			pauseLimit		= 99;

    private static String[]		texts;										// Texts of the chosen language

    private static Image		logoImage;
    private static boolean		showInstructions= false;
    private static boolean		loseShown		= false;
    private static boolean		showingWin		= false;
    private static boolean		winFinished		= false;
    private int[]				imageOffsets;								// Offsets of the sprites within the image data

    private static final int	STATE_SPLASH	= -1;						// Game states...
    private static final int	STATE_START_MENU= -2;
    private static final int	STATE_LOADING	= 0;
    private static final int	STATE_MAIN_MENU	= 1;
    private static final int	STATE_OPTIONS	= 2;
    private static final int	STATE_GAME		= 3;
    private static final int	STATE_RESULT	= 4;
    private static final int	STATE_CONFIRM	= 5;
    private static final int	STATE_INFO		= 8;
    private static final int	STATE_EXIT		= 9;
    private static final int	STATE_PAUSE		= 10;
    private int					menuIndex		= 0;
    private int					animFrame;
    private long				lastAnimTime;

    static int					soundMode		= 0;						// 1 when sounds and music are off

    private int					vibrationOff	= 0;						// 0 when vibration is enabled
    private boolean				vibrateRequested= false;

    private int					menuCursor		= 0;						// Highlighted entry of the start menu
    private String[]			menuItems		= null;						// Entries of the start menu

    // Set when the whole screen has to be repainted
    private static boolean		repaintNeeded;
    private boolean				emptySeen		= false;
    private int					backStyle		= 0;						// Index of user-selected card back design
    private int					tileStyle		= 0;						// Index of user-selected background tile

    private boolean				running			= true;						// Game loop runs while set
    private boolean				animDone		= true;						// Cleared while a card is moving
    private int					fromX			= 0;
    private int					fromY			= 0;
    private int					currentX		= 0;
    private int					currentY		= 0;
    private int					toX				= 0;
    private int					toY				= 0;
    private int					fromCol			= 0;
    private int					fromRow			= 0;
    private int					movingCard		= 0;
    private int					carriedCard		= 0;
    private int					toCol			= 0;
    private int					toRow			= 0;
    private int					animStep		= 1;
    private int					moveSpeed		= 6;						// Number of steps a moving card takes

    private static long			lastFrameTime;								// System time at the last recorded frame
    private int					frameDelay		= 83;						// Milliseconds each frame is allowed on screen

    private static int			faceUpSpacing	= 8;						// Pixels between face up cards on tableau piles
    private static int			faceDownSpacing	= 5;						// Pixels between face down cards on tableau piles
    private static int			topCardSpacing	= 25;						// Pixels after the first card of a face up run

    private static int[]		screenInfo;									// Screen, key and timing values
    // Field 0 stores the width of the screen
    // Field 1 stores the height of the screen
    // Fields 2 and 3 store the offsets that centre a 120 pixel square
    // Field 4 stores the key code of the previous frame
    // Field 5 stores the key code of the current frame
    // Field 9 stores the number of frames per timer tick
    // Field 10 stores the number of frames elapsed
    // Field 12 stores the width of the loading bar

    private static Image[]		sprites;									// Images extracted from the internal image file

    private static int[]		gameState;									// Integer array storing current states of game
    // Field 0 stores the current game state
    // Field 1 stores the previous game state
    // Field 2 stores the number of frames elapsed since the last state change
    // Field 4 stores the index of the highlighted menu option
    // Field 5 stores the index of the result title sprite
    // Field 6 counts the games dealt, modulo 3
    // Fields 7 and 8 store the column and row of the cursor
    // Field 9 counts frames for the cursor blink
    // Fields 10 and 11 store the column and row of the selected pile, -1 if none
    // Field 12 stores the number of cards moved in the current frame
    // Field 14 stores the index of the clock sprite last drawn
    // Fields 15 and 16 track the last repaint of the tableau
    // Fields 17 and 18 flag a new best time and a new best score
    // Field 19 stores the best time
    // Field 21 stores the elapsed time
    // Field 22 stores the score
    // Field 23 is raised after the first recycle of the waste pile
    // Field 24 shows the marker for a multi-card selection
    // Field 25 counts frames for the timer
    // Field 26 enables the search for automatic moves
    // Field 27 is raised once the automatic move tune has played
    // Field 28 is raised once the player has made a move
    private static int[]		deck;										// Card values in shuffled order
    private static int[][][]	piles;										// Cards of each pile: rank in bits 0-3, suit in bits 4-7, 0xF00 selected, 0xF000 face up
    private static int[][]		pileSizes;									// Number of cards in each pile
    private static int[][]		faceUpCounts;								// Number of top cards taken when a pile is selected
    private static boolean[][]	canDrop;									// Piles the cursor may visit while a pile is selected
    private static int[][]		cardStates;									// Repaint flags of each pile: 1 top card, 2 whole pile
    private static int			hiddenCount;								// Decreased whenever a face down card is turned face up

    private String[]			softKeyLabels	= { " ", " " };
    private int					lastKey			= 0;
    private byte[]				imageData;

    // Music associated files
    private Player				player;
    private String[]			songFiles =
            {
                    "/0.mid",
                    "/1.mid",
                    "/2.mid",
                    "/3.mid",
                    "/4.mid",
                    "/5.mid",
                    "/6.mid",
            };
    private Main				midlet;

    SolitaireCanvas(Main parentMidlet)
    {
        super(false);
        midlet = parentMidlet;

        setFullScreenMode(true);
        screenInfo = new int[14];

        // Initialise game state fields
        gameState = new int[29];

        // Initialise the deck
        deck = new int[52];

        // Allocate memory for card piles: 6 along x, 2 along y
        piles = new int[6][2][31];
        // Allocate memory for pile sizes
        pileSizes = new int[6][2];
        // Allocate memory for pile face up counts
        faceUpCounts = new int[6][2];
        // Allocate memory for reachable piles
        canDrop = new boolean[6][2];
        // Allocate memory for repaint flags
        cardStates = new int[6][2];

        // Read in device screen dimensions
        screenInfo[4] = 0;
        screenInfo[5] = 0;
        screenInfo[0] = this.getWidth();
        screenInfo[1] = this.getHeight();
        // The offsets centre a 120-pixel square; on a screen smaller than 120 they are negative.
        screenInfo[2] = (screenInfo[0] - 120) / 2;
        screenInfo[3] = (screenInfo[1] - 120) / 2;

        // Frames per timer tick
        screenInfo[9] = 20;

        // Frame counter
        screenInfo[10] = 0;

        screenInfo[11] = 0;
        screenInfo[12] = 0;
        screenInfo[13] = 0;

        screenInfo[6] = 1;

        screenInfo[7] = -1;
        screenInfo[8] = 0;

        gameState[6] = 0;
        gameState[5] = 0;

        hiddenCount = 52;

        // Set card values: rank in the low nibble, suit in the next one
        for (int i = 0; i < 52; i++)
        {
            // The card value is built with OR into a zeroed array, so this only holds while deck
            // starts as all zeros. Example: i = 27 gives rank 1 and suit 2, value 0x21.
            deck[i] |= i % 13;
            deck[i] |= (i / 13) << 4;
            // Clear selected & face up flags
            deck[i] &= ~0xF00;
            deck[i] &= ~0xF000;
        }
    }

    private static void drawSplash(Graphics g) throws Exception
    {
        logoImage = Image.createImage("/logo.png");
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(logoImage, (240 - logoImage.getWidth()) / 2, (320 - logoImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
    }

    private void loadResources() throws Exception
    {
        menuItems = loadMenuStrings();
        int spriteCount = 90;
        imageOffsets = new int[spriteCount + 1];
        readImageOffsets(imageOffsets, spriteCount);
        sprites = new Image[spriteCount];
        for (int i = 0; i < spriteCount; i++)
            sprites[i] = createSprite(i);
    }

    private void readImageOffsets(int[] offsets, int spriteCount) throws Exception
    {
        DataInputStream dis = null;

        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("img"));

            for (int i = 0; i < spriteCount; i++)
                offsets[i] = dis.readInt();

            // The last offset marks the end of the image data, so the size of the last sprite is
            // its difference from the previous one.
            offsets[spriteCount] = 46857;

            // Offsets are taken relative to the first sprite, so imageData starts at offsets[0].
            int byteLength = offsets[spriteCount] - offsets[0];
            imageData = new byte[byteLength];
            for (int i = 0; i < byteLength; i++)
                imageData[i] = dis.readByte();
        }
        catch (Exception e)
        {
        }

        try
        {
            dis.close();
        }
        catch (Exception e2)
        {
        }
    }

    private Image createSprite(int i)
    {
        Image img = null;
        try
        {
            // Sprite i is the byte range from its offset up to the next one; a failed decode
            // leaves that sprite null.
            img = Image.createImage(imageData, imageOffsets[i] - imageOffsets[0], imageOffsets[i + 1] - imageOffsets[i]);
        }
        catch (Exception e)
        {
        }
        finally
        {
            System.gc();
        }

        return img;
    }

    @Override
	public final void run()
    {
        gameState[0] = STATE_SPLASH;

        // Read the key pressed since the last frame
        screenInfo[4] = screenInfo[5];
        screenInfo[5] = takeKey();

        // Soft key "Exit" event
        if ((keyState(-7)) == 1)
        {
            setState(STATE_EXIT);
            midlet.destroy();
        }

        try
        {
            repaint();
            // The splash is held for 1.5 seconds before loading starts.
            Thread.sleep(1500);
            loadResources();
            loadProgress();
        }
        catch (Exception ex)
        {
            // Any loading error ends the midlet.
            midlet.destroy();
        }

        lastFrameTime = System.currentTimeMillis();

        try
        {
            screenInfo[6] = 1;
            // Start with the start menu
            setState(STATE_START_MENU);
            newGame();
            gameState[4] = 0;

            while (running)
            {
                // Limits the frame rate to one frame per 'frameDelay' milliseconds
                long realRate = System.currentTimeMillis() - lastFrameTime;
                // How much time since last frame
                long sleepAmount = realRate - frameDelay;
                if (sleepAmount < 0)
                {
                    try
                    {
                        Thread.sleep(-sleepAmount);
                    }
                    catch (Exception ex)
                    {
                    }
                }

                lastFrameTime = System.currentTimeMillis();

                // Count frames
                screenInfo[10]++;

                updateState();

                // If state exit
                if (gameState[0] == STATE_EXIT)
                    return;

                repaint();
                serviceRepaints();
                // Repaint flags are cleared only after serviceRepaints has finished painting, so
                // every flag set in updateState is drawn once.
                repaintNeeded = false;
                gameState[12] = 0;

                // Per-pile repaint flags last only one frame.
                for (int i = 0; i < 6; i++)
                {
                    for (int j = 0; j < 2; j++)
                    {
                        cardStates[i][j] = 0;
                    }
                }

            }

            saveProgress();
            midlet.destroy();
        }
        catch (Throwable e)
        {
            System.out.println(e);
        }
    }

    /**
     * Updates the game state
     */
    private final void updateState()
    {
        screenInfo[4] = screenInfo[5];
        screenInfo[5] = takeKey();

        // A vibration is requested only while vibration is enabled (0), and plays once.
        if (vibrateRequested && vibrationOff == 0)
        {
            // Actually vibrate
            Display.getDisplay(midlet).vibrate(500);
            // Reset flag so we only do it once
            vibrateRequested = false;
        }

        if (gameState[0] == STATE_START_MENU)
        {
            if (keyState(KEY_NUM2) == 1 || keyState(-1) == 1)
            {
                // The start menu wraps across its 5 entries.
                menuCursor = (menuCursor == 0) ? 4 : (menuCursor - 1);
            }
            if (keyState(KEY_NUM8) == 1 || keyState(-2) == 1)
            {
                menuCursor = (menuCursor == 4) ? 0 : (menuCursor + 1);
            }
            if (keyState(KEY_NUM5) == 1 || keyState(-5) == 1)
            {
                // Load the text set of the chosen entry
                loadLanguageTexts(menuCursor);
                setSoftKey(0, "");
                setSoftKey(1, texts[13]);
                switchMusic(0);
                gameState[0] = STATE_MAIN_MENU;
            }
        }
        else if (gameState[0] == STATE_MAIN_MENU)
        {
            setSoftKey(0, "");
            setSoftKey(1, texts[13]);
            repaintNeeded = true;

            // Soft key "Exit" event
            if ((keyState(-7)) == 1)
            {
                running = false;
                saveProgress();
                midlet.destroy();
                return;
            }

            if ((keyState(-5) == 1) || (keyState(KEY_NUM5) == 1))
            {
                if (gameState[4] == 0)
                {
                    // Start a game
                    switchMusic(1);
                    setState(STATE_GAME);
                    setSoftKey(0, texts[27]);
                    setSoftKey(1, texts[18]);

                    return;
                }

                // Open the options
                repaintNeeded = true;
                setState(STATE_OPTIONS);
                gameState[4] = 0;
                setSoftKey(0, "");
                setSoftKey(1, texts[19]);

                return;
            }

            if (((keyState(-3) == 1)) || ((keyState(KEY_NUM4) == 1)))
            {
                gameState[4]--;
                // Scroll to previous option
                gameState[4] = (gameState[4] + 2) % 2;
                repaintNeeded = true;
            }

            if (((keyState(-4) == 1)) || ((keyState(KEY_NUM6) == 1)))
            {
                gameState[4]++;
                // Scroll to next option
                gameState[4] = gameState[4] % 2;
                repaintNeeded = true;
            }
        }
        else if (gameState[0] == STATE_OPTIONS)
        {
            // Soft key "Back" event
            if ((keyState(-7)) == 1)
            {
                setState(STATE_MAIN_MENU);
                gameState[4] = 0;
                setSoftKey(0, "");
                setSoftKey(1, texts[13]);
            }

            if (((keyState(-1) == 1)) || ((keyState(KEY_NUM2) == 1)))
            {
                gameState[4]--;
                // Scroll to previous option
                gameState[4] = (gameState[4] + 4) % 4;
                repaintNeeded = true;
            }

            if (((keyState(-2) == 1)) || ((keyState(KEY_NUM8) == 1)))
            {
                gameState[4]++;
                // Scroll to next option
                gameState[4] = gameState[4] % 4;
                repaintNeeded = true;
            }

            // Change option settings
            if (((keyState(-3) == 1)) || ((keyState(KEY_NUM4) == 1)))
            {
                if (gameState[4] == 0)
                {
                    tileStyle++;
                    // Three tile styles (0..2) and four back styles (0..3) match the sprites at 83
                    // and at 8 and 12.
                    if (tileStyle > 2)
                        tileStyle = 0;
                }
                if (gameState[4] == 1)
                {
                    backStyle++;
                    if (backStyle > 3)
                        backStyle = 0;
                }
                repaintNeeded = true;
            }

            // Change option settings
            if (((keyState(-4) == 1)) || ((keyState(KEY_NUM6) == 1)))
            {
                if (gameState[4] == 0)
                {
                    tileStyle--;
                    if (tileStyle < 0)
                        tileStyle = 2;
                }
                if (gameState[4] == 1)
                {
                    backStyle--;
                    if (backStyle < 0)
                        backStyle = 3;
                }
                repaintNeeded = true;
            }


            // Change option settings
            if (((keyState(-4) == 1)) || ((keyState(KEY_NUM6) == 1)) || ((keyState(-3) == 1)) || ((keyState(KEY_NUM4) == 1)))
            {
                if (gameState[4] == 2)
                {
                    // soundMode toggles between 0 and 1; turning sound off stops the tune, turning
                    // it on starts the menu tune.
                    if (soundMode == 0)
                    {
                        soundMode++;
                        if (soundMode > 1)
                            soundMode = 0;
                        switchMusic(7);
                    }
                    else
                    {
                        soundMode++;
                        if (soundMode > 1)
                            soundMode = 0;
                        switchMusic(0);
                    }
                }

                if (gameState[4] == 3)
                {
                    vibrationOff++;
                    if (vibrationOff > 1)
                        vibrationOff = 0;
                    repaintNeeded = true;
                }
            }
        }
        else if (gameState[0] == STATE_GAME)
        {

            if (emptySeen)
            {
                repaintNeeded = true;
                emptySeen = false;
            }

            // While a card is moving only its animation advances
            if (animDone != true)
            {
                frameDelay = 25;
                animateMove();
            }
            else
            {
                // Left soft key: deal again, or send the cursor home once the game has started
                if (keyState(-6) == 1)
                {
                    // Once a move has been made the left key only sends the cursor home; before
                    // that it deals a new game.
                    if (gameState[28] == 1)
                    {
                        gameState[7] = 0;
                        gameState[8] = 0;
                    }
                    else
                    {
                        setState(STATE_GAME);
                        newGame();
                        setSoftKey(0, texts[27]);
                        setSoftKey(1, texts[18]);
                    }
                }

                // Right soft key: pause
                if (keyState(-7) == 1)
                {
                    setState(STATE_PAUSE);
                }

                // Time penalty once the game has started
                if ((((screenInfo[10]) % screenInfo[9]) == 0) && (gameState[28] == 1))
                {
                    scoreEvent(0);
                }

                // Handle input only if no cards were moved in this frame
                if (gameState[12] == 0)
                {
                    int lastX = gameState[7];
                    int lastY = gameState[8];
                    int lastSelectedX = gameState[10];
                    int lastSelectedY = gameState[11];

                    // Turn up the top card of every tableau pile
                    for (int i = 0; i < 6; i++)
                    {
                        // The inner check repeats the outer one; every non-empty tableau pile has
                        // its top card turned face up, and setFaceUp lowers hiddenCount only if it
                        // was face down.
                        if (pileSizes[i][1] > 0)
                        {
                            if (pileSizes[i][1] > 0)
                            {
                                setFaceUp(i, 1, pileSizes[i][1] - 1, true);
                            }
                            cardStates[i][1] = 1;
                        }
                    }

                    boolean autoMovePerformed = false;

                    // With stock and waste empty, play the tableau onto the foundations
                    if (pileSizes[0][0] == 0 && pileSizes[1][0] == 0 && hiddenCount == 0)
                    {
                        for (int i = 0; i < 6; i++)
                        {
                            if (tryAutoMove(i, 1, true))
                            {
                                autoMovePerformed = true;
                                break;
                            }
                        }
                    }

                    // Otherwise look for any top card a foundation can take
                    if ((!autoMovePerformed) && (gameState[26] == 1))
                    {
                        search:
                        for (int i = 0; i < 6; i++)
                        {
                            for (int j = 0; j < 2; j++)
                            {
                                if (tryAutoMove(i, j, false))
                                {
                                    autoMovePerformed = true;
                                    break search;
                                }
                            }
                        }

                        if (!autoMovePerformed)
                        {
                            // Prevent additional searches
                            gameState[26] = 0;
                        }
                    }

                    // The auto-move tune plays only once per game.
                    if (autoMovePerformed && gameState[26] == 0 && gameState[27] == 0)
                    {
                        gameState[27] = 1;
                        switchMusic(2);
                    }

                    // If no cards were auto-moved
                    if (!autoMovePerformed)
                    {
                        if (keyState(KEY_NUM3) == 1)
                        {
                            gameState[26] = 1;
                            gameState[28] = 1;
                        }
                        else if (keyState(-5) != 1 && keyState(KEY_NUM5) != 1)
                        {
                            int srcX = gameState[7];
                            int srcY = gameState[8];

                            // Up
                            if (((keyState(-1) == 1)) || ((keyState(KEY_NUM2) == 1)))
                            {
                                // In row 1, Up takes one more face up card of the selected pile
                                // until all are taken; otherwise the cursor goes to row 0.
                                if ((gameState[8] == 1) && (faceUpCounts[srcX][srcY] != countFaceUp(srcX, srcY)))
                                {
                                    // Take one more card of the selected pile
                                    if ((faceUpCounts[srcX][srcY] < countFaceUp(srcX, srcY)) && (srcX == lastSelectedX) && (srcY == lastSelectedY))
                                    {
                                        faceUpCounts[srcX][srcY] = faceUpCounts[srcX][srcY] + 1;

                                        // Set flags for re-paint
                                        cardStates[gameState[7]][gameState[8]] = 2;
                                        setSelected(srcX, srcY, true);
                                    }
                                    else
                                    {
                                        gameState[8] = 0;
                                    }
                                }
                                else if (lastSelectedX != -1)
                                {
                                    moveCursor(0);
                                }
                                else
                                {
                                    // The cursor goes to the stock when row 0 of its column is
                                    // empty, except in column 0.
                                    if (pileSizes[gameState[7]][0] == 0 && gameState[7] != 0)
                                    {
                                        gameState[7] = 0;
                                    }
                                    gameState[8] = 0;
                                }
                                gameState[9] = 0;
                                gameState[24] = 0;
                            }
                            // Down
                            else if (((keyState(-2) == 1)) || ((keyState(KEY_NUM8) == 1)))
                            {
                                if (gameState[8] == 0)
                                {
                                    if (lastSelectedX != -1)
                                    {
                                        moveCursor(1);
                                    }
                                    else if (pileSizes[gameState[7]][1] == 0)
                                    {
                                        // Find the next non-empty tableau pile
                                        int tempPos = gameState[7];
                                        int i;
                                        // Searches the next 5 columns and the own one for a
                                        // non-empty tableau pile; if none is found the cursor
                                        // stays.
                                        for (i = 0; i < 6; i++)
                                        {
                                            tempPos++;
                                            tempPos = tempPos % 6;

                                            if (pileSizes[tempPos][1] != 0)
                                            {
                                                break;
                                            }
                                        }

                                        if (i != 6)
                                        {
                                            gameState[7] = tempPos;
                                            gameState[8] = 1;
                                        }
                                    }
                                    else
                                    {
                                        gameState[8] = 1;
                                    }
                                }
                                else if (faceUpCounts[srcX][srcY] > 1 && srcX == lastSelectedX && srcY == lastSelectedY)
                                {
                                    // Take one card less of the selected pile
                                    faceUpCounts[srcX][srcY] = faceUpCounts[srcX][srcY] - 1;

                                    // Set flags for re-paint
                                    cardStates[gameState[7]][gameState[8]] = 2;
                                    setSelected(srcX, srcY, true);
                                }
                                gameState[9] = 0;
                                gameState[24] = 0;
                            }
                            // Left
                            else if (((keyState(-3) == 1)) || ((keyState(KEY_NUM4) == 1)))
                            {
                                if (lastSelectedX == -1)
                                {
                                    int tempPos = gameState[7];

                                    // Find the previous pile to stop on
                                    for (int i = 0; i < 6; i++)
                                    {
                                        tempPos--;
                                        tempPos = (tempPos + 6) % 6;

                                        // Column 0 of row 0 is always a stop, since the stock can
                                        // be clicked even when empty.
                                        if (pileSizes[tempPos][gameState[8]] != 0 || (tempPos == 0 && gameState[8] == 0))
                                        {
                                            break;
                                        }
                                    }

                                    gameState[7] = tempPos;
                                }
                                else
                                {
                                    moveCursor(2);
                                }
                                gameState[9] = 0;
                                gameState[24] = 0;
                            }
                            // Right
                            else if (((keyState(-4) == 1)) || ((keyState(KEY_NUM6) == 1)))
                            {
                                if (lastSelectedX == -1)
                                {
                                    int tempPos = gameState[7];

                                    // Find the next pile to stop on
                                    for (int i = 0; i < 6; i++)
                                    {
                                        tempPos++;
                                        tempPos %= 6;

                                        if (pileSizes[tempPos][gameState[8]] != 0 || (tempPos == 0 && gameState[8] == 0))
                                        {
                                            break;
                                        }
                                    }

                                    gameState[7] = tempPos;
                                }
                                else
                                {
                                    moveCursor(3);
                                }
                                gameState[9] = 0;
                                gameState[24] = 0;
                            }
                            // Send the cursor home
                            else if (keyState(KEY_NUM1) == 1 && gameState[10] == -1)
                            {
                                gameState[7] = 0;
                                gameState[8] = 0;

                                // Reset blink counter
                                gameState[9] = 0;

                                // Clear multi-card marker
                                gameState[24] = 0;
                            }

                            // If cursor has been moved
                            if (srcX != gameState[7] || srcY != gameState[8])
                            {
                                // Leaving a pile with a partial selection redraws the whole pile;
                                // otherwise only its top card.
                                if (faceUpCounts[srcX][srcY] != countFaceUp(srcX, srcY))
                                {
                                    cardStates[srcX][srcY] = 2;
                                }
                                // Otherwise only re-paint the top card of the pile left
                                else
                                {
                                    if (cardStates[srcX][srcY] <= 1)
                                    {
                                        cardStates[srcX][srcY] = 1;
                                    }
                                }

                                // Set flag for the pile under the cursor
                                if (cardStates[gameState[7]][gameState[8]] <= 1)
                                {
                                    cardStates[gameState[7]][gameState[8]] = 1;
                                }

                                // Cursor entered a foundation
                                if (gameState[7] >= 2 && gameState[8] == 0)
                                {
                                    // Only the top card of the selection can go to a foundation
                                    if ((srcX < 2 || srcY == 1) && lastSelectedX != -1)
                                    {
                                        for (int i = 0; i < pileSizes[lastSelectedX][lastSelectedY] - 1; i++)
                                        {
                                            piles[lastSelectedX][lastSelectedY][i] &= ~0xF00;
                                        }
                                        cardStates[lastSelectedX][lastSelectedY] = 2;
                                    }
                                }
                                // Cursor left a foundation: restore the full selection
                                else if (srcX >= 2 && srcY == 0 && lastSelectedX != -1)
                                {
                                    setSelected(lastSelectedX, lastSelectedY, true);
                                    cardStates[lastSelectedX][lastSelectedY] = 2;
                                }

                                // Row 0 piles offer only their top card; a tableau pile offers all
                                // its face up cards unless it is the selected one.
                                if (gameState[8] == 0)
                                {
                                    faceUpCounts[gameState[7]][gameState[8]] = 1;
                                }
                                else
                                {
                                    if (gameState[7] != lastSelectedX || gameState[8] != lastSelectedY)
                                    {
                                        faceUpCounts[gameState[7]][gameState[8]] = countFaceUp(gameState[7], gameState[8]);
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Select key pressed: the game has started, and the next frame
                            // searches for automatic moves
                            gameState[26] = 1;
                            gameState[28] = 1;

                            setSoftKey(0, texts[17]);

                            // Nothing selected yet
                            if (lastSelectedX == -1)
                            {

                                // Exclude stock
                                if (lastX != 0 || lastY != 0)
                                {
                                    if (pileSizes[lastX][lastY] > 0)
                                    {
                                        // A face down top card is turned over on the first press
                                        // instead of being selected.
                                        if ((piles[lastX][lastY][pileSizes[lastX][lastY] - 1] & 0xF000) == 0)
                                        {
                                            // Set last card to being face up
                                            setFaceUp(lastX, lastY, pileSizes[lastX][lastY] - 1, true);
                                            cardStates[lastX][lastY] = 1;
                                            // Set card offset to 1
                                            faceUpCounts[lastX][lastY] = 1;

                                            // Award user for turning a hidden card over
                                            scoreEvent(5);
                                        }
                                        else
                                        {
                                            boolean found = false;

                                            // Look for any pile that can take some of these cards
                                            outerloop:
                                            for (int i = 0; i < 6; i++)
                                            {
                                                for (int j = 0; j < 2; j++)
                                                {
                                                    // Tries every number of taken cards from 1 upward to
                                                    // find a pile that accepts some part of the
                                                    // selection.
                                                    for (int k = 0; k < pileSizes[gameState[7]][gameState[8]]; k++)
                                                    {
                                                        faceUpCounts[gameState[7]][gameState[8]] = k + 1;
                                                        if (canPlaceOnFoundation(i, j, gameState[7], gameState[8]) || canMoveTo(i, j, gameState[7], gameState[8]))
                                                        {
                                                            found = true;
                                                            break outerloop;
                                                        }
                                                    }
                                                }
                                            }

                                            // The trial counts are reset to all face up cards once
                                            // the search ends.
                                            faceUpCounts[gameState[7]][gameState[8]] = countFaceUp(gameState[7], gameState[8]);

                                            if (found)
                                            {
                                                if (gameState[8] == 0)
                                                {
                                                    faceUpCounts[gameState[7]][gameState[8]] = 1;
                                                }
                                                else
                                                {
                                                    faceUpCounts[gameState[7]][gameState[8]] = countFaceUp(gameState[7], gameState[8]);
                                                }

                                                // Select the pile
                                                setSelected(lastX, lastY, true);

                                                // Mark pile as needing re-paint
                                                cardStates[lastX][lastY] = 2;

                                                // Show marker if more than one card is taken
                                                if (faceUpCounts[gameState[7]][gameState[8]] > 1)
                                                {
                                                    gameState[24] = 1;
                                                }
                                            }
                                            else
                                            {
                                                // Announce that no moves exist so the user doesn't keep clicking
                                                vibrateRequested = (vibrationOff == 0) ? true : false;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // With the stock empty, the waste is turned back over in
                                    // reverse order to refill it.
                                    if (pileSizes[0][0] <= 0)
                                    {
                                        // Move the whole waste back to the stock
                                        for (int i = 0; i < pileSizes[1][0]; i++)
                                        {
                                            setFaceUp(1, 0, pileSizes[1][0] - 1 - i, false);
                                            piles[0][0][i] = piles[1][0][pileSizes[1][0] - 1 - i];
                                        }
                                        pileSizes[0][0] = pileSizes[1][0];
                                        pileSizes[1][0] = 0;
                                        cardStates[0][0] = 1;
                                        cardStates[1][0] = 1;
                                        scoreEvent(6);
                                    }
                                    // Stock is not empty
                                    else
                                    {
                                        setFaceUp(0, 0, pileSizes[0][0] - 1, true);

                                        // Move in 1 card into the waste
                                        piles[1][0][pileSizes[1][0]++] = piles[0][0][pileSizes[0][0] - 1];

                                        // Move down 1 card from the stock
                                        pileSizes[0][0] = pileSizes[0][0] - 1;

                                        // Mark both piles as needing update
                                        cardStates[0][0] = 1;
                                        cardStates[1][0] = 1;
                                    }
                                }
                            }
                            else if (lastX != lastSelectedX || lastY != lastSelectedY)
                            {
                                // Execute move
                                boolean foundMove = false;
                                // Any selection can be offered to a foundation; the rule checks
                                // take only the top card.
                                if (lastX >= 2 && lastY == 0)
                                {
                                    // Move card to foundation pile
                                    if (canMoveTo(lastX, lastY, lastSelectedX, lastSelectedY) || canPlaceOnFoundation(lastX, lastY, lastSelectedX, lastSelectedY))
                                    {
                                        foundMove = true;

                                        // Mark foundation card to be re-painted
                                        cardStates[lastX][lastY] = 2;

                                        if (lastSelectedY == 0)
                                        {
                                            scoreEvent(2);
                                        }
                                        else
                                        {
                                            scoreEvent(1);
                                        }
                                    }
                                    // Set flag for re-paint of source card for removal
                                    cardStates[lastSelectedX][lastSelectedY] = 2;
                                }
                                else if (lastY == 1 && pileSizes[lastX][lastY] != 0)
                                {
                                    // Move card to top of a pile
                                    if (canMoveTo(lastX, lastY, lastSelectedX, lastSelectedY) || canPlaceOnFoundation(lastX, lastY, lastSelectedX, lastSelectedY))
                                    {
                                        foundMove = true;

                                        // Mark destination pile card to be re-painted
                                        cardStates[lastX][lastY] = 2;

                                        // Track score for moving cards between piles
                                        if (lastSelectedX >= 2 && lastSelectedY == 0)
                                        {
                                            scoreEvent(4);
                                        }
                                        else if (lastSelectedX <= 1 && lastSelectedY == 0)
                                        {
                                            scoreEvent(3);
                                        }
                                    }
                                }
                                else
                                {
                                    if (lastY == 1)
                                    {
                                        if (canMoveTo(lastX, lastY, lastSelectedX, lastSelectedY) || canPlaceOnFoundation(lastX, lastY, lastSelectedX, lastSelectedY))
                                        {
                                            foundMove = true;

                                            // Mark destination pile card to be re-painted
                                            cardStates[lastX][lastY] = 2;

                                            // Track score for moving cards between piles
                                            if (lastSelectedX >= 2 && lastSelectedY == 0)
                                            {
                                                scoreEvent(4);
                                            }
                                            else if (lastSelectedX <= 1 && lastSelectedY == 0)
                                            {
                                                scoreEvent(3);
                                            }
                                        }
                                    }

                                    // Set flag for re-paint of source card for removal
                                    cardStates[lastSelectedX][lastSelectedY] = 2;
                                }

                                // After a move the card left on top of the source pile is turned
                                // face up and the selection ends.
                                if (foundMove)
                                {
                                    moveCards(lastX, lastY, lastSelectedX, lastSelectedY);

                                    if (pileSizes[lastX][lastY] > 0)
                                    {
                                        setSelected(lastX, lastY, false);

                                        // Set last card to being face up
                                        setFaceUp(lastX, lastY, pileSizes[lastX][lastY] - 1, true);

                                        // Set flag for re-paint of new card
                                        cardStates[lastX][lastY] = 1;

                                        faceUpCounts[lastX][lastY] = 1;
                                    }
                                }
                                else
                                {
                                    setSelected(lastSelectedX, lastSelectedY, false);
                                }
                            }
                            else
                            {
                                // Selected pile chosen again: drop the selection
                                setSelected(lastX, lastY, false);
                                cardStates[lastX][lastY] = 2;
                                gameState[24] = 0;
                            }
                        }
                    }
                }
            }

            // Cursor blink
            gameState[9]++;
            // The cursor pile is redrawn every 20 frames at counts 18 and 0, which drives the
            // blink.
            if ((((gameState[9] % 20) == 18) || ((gameState[9] % 20) == 0)) && cardStates[gameState[7]][gameState[8]] <= 1)
            {
                cardStates[gameState[7]][gameState[8]] = 1;
            }

            // All cards on the foundations: game won
            if ((pileSizes[2][0] +
                    pileSizes[3][0] +
                    pileSizes[4][0] +
                    pileSizes[5][0]) == 52)
            {
                setState(STATE_RESULT);

                // Update best time and best score
                if ((gameState[19] >= gameState[21]) || gameState[19] == -1)
                {
                    gameState[19] = gameState[21];
                    gameState[17] = 1;
                }
                if ((bestScore <= gameState[22]) || bestScore == -1)
                {
                    bestScore = gameState[22];
                    gameState[18] = 1;
                }

                // Tune depends on the score
                if (gameState[22] < 100)
                {
                    switchMusic(6);
                }
                else
                {
                    if (gameState[22] < 300)
                    {
                        switchMusic(5);
                    }
                    else
                    {
                        if (gameState[22] < 500)
                        {
                            switchMusic(4);
                        }
                        else
                        {
                            switchMusic(3);
                        }
                    }
                }
                return;
            }
            else
            {
                if (gameState[28] == 1)
                {
                    gameState[25]++;
                }

                // The time goes up one every screenInfo[9] frames of play and stops at 999 so it
                // fits three digits.
                if (gameState[25] % screenInfo[9] == screenInfo[9] - 1 && gameState[21] < 999)
                {
                    gameState[21]++;
                }
            }
        }
        else if (gameState[0] == STATE_PAUSE)
        {
            setSoftKey(0, texts[15]);
            setSoftKey(1, texts[14]);
            if (keyState(-6) == 1)
            {
                // Resume
                if (gameState[28] == 1)
                {
                    setState(STATE_GAME);
                    setSoftKey(0, texts[17]);
                }
                else
                {
                    setState(STATE_GAME);
                    setSoftKey(0, texts[27]);
                }
                setSoftKey(1, texts[18]);
            }

            // End event
            if (keyState(-7) == 1)
            {
                switchMusic(0);
                setState(STATE_MAIN_MENU);
                newGame();
                setSoftKey(0, "");
                setSoftKey(1, texts[13]);
            }
            // Options
            if (keyState(-1) == 1 || keyState(KEY_NUM2) == 1)
            {
                gameState[4]--;
                // The pause menu wraps across its 3 entries.
                if (gameState[4] < 0)
                    gameState[4] = 2;
                repaintNeeded = true;
            }
            if (keyState(-2) == 1 || keyState(KEY_NUM8) == 1)
            {
                gameState[4]++;
                if (gameState[4] > 2)
                    gameState[4] = 0;
                repaintNeeded = true;
            }

            if ((keyState(-5) == 1 || keyState(KEY_NUM5) == 1) && gameState[4] == 0)
            {
                // Deal a new game
                setState(STATE_GAME);
                newGame();
                setSoftKey(0, texts[27]);
                setSoftKey(1, texts[18]);
            }
            // Change option settings
            if ((keyState(-3) == 1) || (keyState(KEY_NUM4) == 1) || (keyState(-4) == 1) || (keyState(KEY_NUM6) == 1))
            {
                if (gameState[4] == 1)
                {
                    if (soundMode == 0)
                    {
                        soundMode++;
                        if (soundMode > 1)
                            soundMode = 0;
                        switchMusic(7);
                    }
                    else
                    {
                        soundMode++;
                        if (soundMode > 1)
                            soundMode = 0;
                        switchMusic(1);
                    }
                    repaintNeeded = true;
                }
                if (gameState[4] == 2)
                {
                    vibrationOff++;
                    if (vibrationOff > 1)
                        vibrationOff = 0;
                    repaintNeeded = true;
                }
            }
        }
        else if (gameState[0] == STATE_RESULT)
        {
            setSoftKey(0, texts[14]);
            setSoftKey(1, "");
            if (((keyState(-5) == 1)) || (keyState(KEY_NUM5) == 1) || ((keyState(-6) == 1)))
            {
                switchMusic(0);
                // Back to main menu
                setState(STATE_MAIN_MENU);
                if (bestScore <= gameState[22])
                {
                    bestScore = gameState[22];
                }
                newGame();
                return;
            }
        }
        else if (gameState[0] == STATE_CONFIRM)
        {
            if (keyState(-7) == 1)
            {
                // Back to main menu
                switchMusic(0);
                setState(STATE_MAIN_MENU);
                newGame();
                return;
            }
            if (keyState(-6) == 1)
            {
                // Back to the game
                switchMusic(0);
                setState(STATE_GAME);
                setSoftKey(0, texts[17]);
                setSoftKey(1, texts[18]);

                // Resetting fields 15 and 16 forces the tableau piles to be redrawn on return.
                gameState[15] = -111;
                gameState[16] = -1;
                return;
            }
        }
        else if (gameState[0] == STATE_INFO)
        {
            if (showingWin && keyState(-7) == 1)
            {
                switchMusic(0);
                setState(STATE_MAIN_MENU);
                newGame();
                winFinished = true;
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e)
                {
                }
            }
            if (loseShown && keyState(-7) == 1)
            {
                switchMusic(0);
                setState(STATE_MAIN_MENU);
                loseShown = false;
            }
            if (showingWin == false)
            {
                if (keyState(-1) == 1 || keyState(KEY_NUM2) == 1)
                {
                    menuIndex++;
                }
                if (keyState(-2) == 1 || keyState(KEY_NUM8) == 1)
                {
                    menuIndex--;
                }
                if (menuIndex > 1)
                {
                    menuIndex = 0;
                }
                if (menuIndex < 0)
                {
                    menuIndex = 1;
                }

                if (keyState(KEY_NUM5) == 1 || keyState(-5) == 1)
                {
                    if (menuIndex == 0)
                    {
                        showInstructions = true;
                    }
                    else if (menuIndex == 1)
                    {
                        switchMusic(0);
                        setState(STATE_MAIN_MENU);
                    }
                }
            }
        }

        // Always increment game state frame
        gameState[2] = gameState[2] + 1;
    }

    /**
     * Paints the current game state
     * @param g Graphics object in Canvas to be repainted onto
     */
    public final void paint(Graphics g)
    {
        g.setFont(font);
        // Draw game logo
        if (gameState[0] == STATE_SPLASH)
        {
            try
            {
                drawSplash(g);
            }
            catch (Exception e)
            {
            }
        }
        // Start menu
        else if (gameState[0] == STATE_START_MENU)
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 320);

            for (int i = 0; i < 5; i++)
            {
                g.setColor(255, 255, 255);
                if (menuCursor == i)
                {
                    g.setColor(255, 255, 0); // highlighted
                }
                g.drawString(menuItems[i], (240 - font.stringWidth(menuItems[i])) / 2, 20 + i * 60, Graphics.LEFT | Graphics.TOP);
            }
        }
        else if (gameState[0] == STATE_MAIN_MENU)
        {
            // Main menu
            if (repaintNeeded)
            {

                // A 7 by 6 grid of 40 by 60 tiles covers 280 by 360 pixels, more than the 240 by
                // 320 screen.
                for (int w = 0; w < 7; w++)
                {
                    for (int h = 0; h < 6; h++)
                    {
                        g.drawImage(sprites[83 + tileStyle], w * 40, h * 60, Graphics.LEFT | Graphics.TOP);
                    }
                }

                g.drawImage(sprites[16], 20, 33, Graphics.LEFT | Graphics.TOP);
                g.drawImage(sprites[17], 20, 268, Graphics.LEFT | Graphics.TOP);


                if (gameState[0] == STATE_MAIN_MENU)
                {
                    g.setColor(0, 0, 0);

                    g.setColor(16, 33, 140);

                    g.fillRect(0, 220, 240, fontHeight + 4);

                    String str = gameState[4] == 0 ? texts[20] : texts[29];

                    g.setColor(255, 255, 255);
                    // With a font height of 12, (300 - 12) / 8 * 7 - 16 = 36 * 7 - 16 = 236.
                    drawCenteredString(g, str, 120, (300 - fontHeight) / 8 * 7 - 16);

                    drawAnimatedSprite(g, 86, 5, (300 - fontHeight) / 8 * 7 - 10, false);
                    drawAnimatedSprite(g, 88, 219, (300 - fontHeight) / 8 * 7 - 10, true);

                    g.drawImage(sprites[81], 60, 155, Graphics.LEFT | Graphics.TOP);

                    // Draw best score value on title screen (if it exists)
                    if (bestScore != -1)
                    {
                        drawNumber(g, bestScore, 125, 155, 1);
                    }
                    else
                    {
                        g.drawImage(sprites[65], 125, 158, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(sprites[65], 133, 158, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(sprites[65], 141, 158, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
        else if (gameState[0] == STATE_OPTIONS)
        {
            if (repaintNeeded)
            {

                for (int w = 0; w < 7; w++)
                {
                    for (int h = 0; h < 6; h++)
                    {
                        g.drawImage(sprites[84], w * 40, h * 60, Graphics.LEFT | Graphics.TOP);
                    }
                }

                g.setColor(16, 33, 140);
                drawCenteredString(g, texts[29], 120 + 1, 15);
                drawCenteredString(g, texts[29], 120 + 1, 15 + 1);
                g.setColor(255, 255, 255);
                drawCenteredString(g, texts[29], 120, 15);
                drawCenteredString(g, ellipsize(texts[28], 120, 10), 120 - font.stringWidth(texts[28]) / 2, 68);
                drawCenteredString(g, ellipsize(texts[17], 120, 10), 120 - font.stringWidth(texts[17]) / 2, 148 - fontHeight / 2);
                drawCenteredString(g, ellipsize(texts[31], 120, 10), 120 - font.stringWidth(texts[31]) / 2, 185);
                drawCenteredString(g, ellipsize(texts[30], 120, 10), 120 - font.stringWidth(texts[30]) / 2, 227);
                drawCenteredString(g, (soundMode == 0 ? texts[35] : texts[36]), 240 - 60, 185);
                drawCenteredString(g, (vibrationOff == 0 ? texts[35] : texts[36]), 240 - 60, 227);
                g.drawImage(sprites[83 + tileStyle], 120 + 40, 54, Graphics.LEFT | Graphics.TOP);
                g.drawRect(120 + 40, 54, 40, 60);
                g.drawImage(sprites[12 + backStyle], 120 + 1 + 40, 120, Graphics.LEFT | Graphics.TOP);

                if (gameState[4] == 0)
                {
                    g.drawImage(sprites[86], 120, 71, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(sprites[88], 120 + 100, 71, Graphics.LEFT | Graphics.TOP);
                }

                if (gameState[4] == 1)
                {
                    g.drawImage(sprites[86], 120, 144, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(sprites[88], 120 + 100, 144, Graphics.LEFT | Graphics.TOP);
                }

                if (gameState[4] == 2)
                {
                    g.drawImage(sprites[86], 120, 188, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(sprites[88], 120 + 100, 188, Graphics.LEFT | Graphics.TOP);
                }

                if (gameState[4] == 3)
                {
                    g.drawImage(sprites[86], 120, 230, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(sprites[88], 120 + 100, 230, Graphics.LEFT | Graphics.TOP);
                }
            }

        }
        // Pause menu
        else if (gameState[0] == STATE_PAUSE)
        {
            if (repaintNeeded)
            {
                for (int w = 0; w < 7; w++)
                {
                    for (int h = 0; h < 6; h++)
                    {
                        if (repaintNeeded)
                        {
                            // Draw background tile
                            g.drawImage(sprites[83 + tileStyle], w * 40, h * 60, Graphics.LEFT | Graphics.TOP);
                            gameState[16] = -1;
                        }
                    }
                }

                // Title with shadow
                g.setColor(16, 33, 140);
                {
                    drawCenteredString(g, texts[18], 120 + 1, 30 + 7);
                    drawCenteredString(g, texts[18], 120 + 1, 30 + 8);
                }
                g.setColor(255, 255, 255);
                {
                    drawCenteredString(g, texts[18], 120, 30 + 7);
                    drawCenteredString(g, texts[27], 120, 30 + 81);
                    drawCenteredString(g, (soundMode == 0 ? texts[21] : texts[22]), 120, 148);
                    drawCenteredString(g, (vibrationOff == 0 ? texts[23] : texts[24]), 120, 185);
                }

                if (gameState[4] == 0)
                {
                    g.drawImage(sprites[86], 0 + 5, 85 + 30, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(sprites[88], 240 - 20 - 1, 85 + 30, Graphics.LEFT | Graphics.TOP);
                }

                if (gameState[4] == 1)
                {
                    g.drawImage(sprites[86], 0 + 5, 122 + 30, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(sprites[88], 240 - 20 - 1, 122 + 30, Graphics.LEFT | Graphics.TOP);
                }

                if (gameState[4] == 2)
                {
                    g.drawImage(sprites[86], 0 + 5, 159 + 30, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(sprites[88], 240 - 20 - 1, 159 + 30, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        else if (gameState[0] != STATE_GAME && gameState[0] != STATE_RESULT && gameState[0] != STATE_CONFIRM)
        {
            if (gameState[0] == STATE_INFO)
            {
                int lineCount = 0;

                String[] temp = wrapText(texts[32], 230);

                if (!winFinished)
                {
                    if (!showInstructions)
                    {
                        lineCount = 0;
                        g.setColor(0, 3, 93);
                        g.fillRect(0, 0, 240, 300);

                        g.setColor(255, 255, 255);
                        // Each wrapped line is centred on a 240-pixel width.
                        for (int i = 0; i < temp.length; i++)
                        {
                            g.drawString(temp[i], (240 - font.stringWidth(temp[i])) / 2, 75 + lineCount, Graphics.LEFT | Graphics.TOP);
                            lineCount += fontHeight;
                        }

                        String str = String.valueOf(bestScore);
                        g.setColor(255, 156, 1);
                        g.drawString(str, (240 - font.stringWidth(str)) / 2, 75 + lineCount + 5, Graphics.LEFT | Graphics.TOP);

                        lineCount = 0;
                        if (menuIndex == 0)
                        {
                            g.drawImage(sprites[88], 75 + 15, 200 + 17, Graphics.LEFT | Graphics.TOP);
                        }
                        else
                        {
                            g.drawImage(sprites[88], 75 + 15, 200 + 33, Graphics.LEFT | Graphics.TOP);
                        }

                        g.setColor(255, 255, 255);
                        g.drawString(texts[33], (240 - font.stringWidth(texts[33])) / 2, 225, Graphics.LEFT | Graphics.TOP);
                        g.drawString(texts[34], (240 - font.stringWidth(texts[34])) / 2, 240, Graphics.LEFT | Graphics.TOP);
                    }
                    if (firstFrame)
                    {
                        setSoftKey(1, showingWin == false && loseShown == false ? "" : texts[14]);
                        if (showInstructions)
                        {
                            g.setColor(0, 3, 93);
                            g.fillRect(0, 0, 240, 300);
                            g.setColor(255, 255, 255);
                            temp = wrapText(texts[10], 230);
                            lineCount = 0;
                            for (int i = 0; i < temp.length; i++)
                            {
                                g.drawString(temp[i], (240 - font.stringWidth(temp[i])) / 2, 150 + lineCount, Graphics.LEFT | Graphics.TOP);
                                lineCount += fontHeight + 2;
                            }
                            // The instructions are drawn once and the state goes back to the main
                            // menu in the same paint call.
                            gameState[0] = STATE_MAIN_MENU;
                        }

                        if (showingWin)
                        {
                            showInstructions = false;
                            g.setColor(0, 3, 93);
                            g.fillRect(0, 0, 240, 300);
                            lineCount = 0;
                            g.setColor(255, 255, 255);
                            temp = wrapText(texts[11], 230);
                            for (int i = 0; i < temp.length; i++)
                            {
                                g.drawString(temp[i], (240 - font.stringWidth(temp[i])) / 2, 150 + lineCount, Graphics.LEFT | Graphics.TOP);
                                lineCount += fontHeight + 2;
                            }

                            if (winFinished)
                            {
                                gameState[0] = STATE_MAIN_MENU;
                            }
                        }
                    }
                    else
                    {
                        loseShown = true;
                        g.setColor(0, 3, 93);
                        g.fillRect(0, 0, 240, 300);

                        g.setColor(255, 255, 255);
                        temp = wrapText(texts[12], 230);
                        lineCount = 0;
                        for (int i = 0; i < temp.length; i++)
                        {
                            g.drawString(temp[i], (240 - font.stringWidth(temp[i])) / 2, 150 + lineCount, Graphics.LEFT | Graphics.TOP);
                            lineCount += fontHeight + 2;
                        }
                    }
                }
            }
            // Loading screen
            else if (gameState[0] == STATE_LOADING)
            {
                if (repaintNeeded)
                {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 120, 120);
                    g.setColor(255, 0, 0);
                    drawCenteredString(g, "?\u20ac\u201d\u00f5\u2019\u2020...", 70, 45);
                    g.setColor(255, 0, 153);
                    g.drawRect(9, 54, 102, 12);
                }
                g.setColor(102, 102, 255);
                // The bar is drawn one pixel wider than screenInfo[12], so a width of 0 still
                // shows a single column; at 100 it fills the 102-pixel frame minus its border.
                g.fillRect(10, 55, screenInfo[12] + 1, 11);
            }
        }
        // Game board, result screen and confirmation box
        else
        {
            // Column offset of the first pair of short tableau piles
            int shortPairOffset = 120;

            // A tableau pile counts as short when its last card ends above y = 105, using a
            // 30-pixel top and a 28-pixel card.
            if (30 + pileOffset(0, 1, pileSizes[0][1]) + 28 < 105 && 30 + pileOffset(1, 1, pileSizes[1][1]) + 28 < 105)
            {
                shortPairOffset = 0;
            }
            else if (30 + pileOffset(1, 1, pileSizes[1][1]) + 28 < 105 && 30 + pileOffset(2, 1, pileSizes[2][1]) + 28 < 105)
            {
                shortPairOffset = 20;
            }
            else if (30 + pileOffset(2, 1, pileSizes[2][1]) + 28 < 105 && 30 + pileOffset(3, 1, pileSizes[3][1]) + 28 < 105)
            {
                shortPairOffset = 40;
            }
            else if (30 + pileOffset(3, 1, pileSizes[3][1]) + 28 < 105 && 30 + pileOffset(4, 1, pileSizes[4][1]) + 28 < 105)
            {
                shortPairOffset = 60;
            }
            else if (30 + pileOffset(4, 1, pileSizes[4][1]) + 28 < 105 && 30 + pileOffset(5, 1, pileSizes[5][1]) + 28 < 105)
            {
                shortPairOffset = 80;
            }

            // The second test makes the first redundant: the old tableau piles are marked for a
            // full repaint only when the depth has changed from the last value drawn.
            if ((gameState[21] != gameState[15] || gameState[16] != shortPairOffset) && gameState[16] != shortPairOffset)
            {

                // Mark the tableau piles for re-paint
                if (gameState[16] / 20 >= 0 && gameState[16] / 20 < 6)
                {
                    cardStates[gameState[16] / 20][1] = 2;
                }

                if (gameState[16] / 20 + 1 >= 0 && gameState[16] / 20 + 1 < 6)
                {
                    cardStates[gameState[16] / 20 + 1][1] = 2;
                }
            }

            // Draw background tiles
            for (int w = 0; w < 7; w++)
            {
                for (int h = 0; h < 6; h++)
                {
                    if (repaintNeeded)
                    {
                        g.drawImage(sprites[83 + tileStyle], w * 40, h * 60, Graphics.LEFT | Graphics.TOP);
                        // A full redraw of the background sets field 16 to -1, so the next depth
                        // check always marks the tableau piles.
                        gameState[16] = -1;
                    }
                }
            }

            int i = 0;
            int cardOffset = 0;

            for (int w = 0; w < 6; w++)
            {
                for (int h = 0; h < 2; h++)
                {

                    // A pile is drawn when its repaint flag is set or the whole screen is being
                    // redrawn; the flags are cleared after each frame in run.
                    if (cardStates[w][h] != 0 || repaintNeeded)
                    {
                        i = 0;
                        cardOffset = 0;

                        // Stock and waste
                        if (h == 0 && w <= 1)
                        {
                            if (pileSizes[w][h] != 0)
                            {
                                drawCard(g, w, h, piles[w][h][pileSizes[w][h] - 1], 1 + 40 * w, 30, true, true);
                            }
                            else
                            {
                                emptySeen = true;
                                // Draw empty stock marker
                                if (w == 0)
                                {
                                    g.drawImage(sprites[67], 1 + 40 * w, 30 + 6, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        }

                        // Foundation
                        else if (h == 0)
                        {
                            if (pileSizes[w][h] != 0)
                            {
                                drawCard(g, w, h, piles[w][h][pileSizes[w][h] - 1], 1 + 40 * w, 30, true, false);
                            }
                            else
                            {
                                g.drawImage(sprites[0], 1 + 40 * w, 30, Graphics.LEFT | Graphics.TOP);

                                // Draw foundation suit marker
                                g.drawImage(sprites[69 + (w - 2)], 1 + 2 + 40 * w, 30 + 6, Graphics.LEFT | Graphics.TOP);
                            }
                        }

                        // Tableau pile
                        else
                        {
                            if (pileSizes[w][h] > 0)
                            {
                                for (i = 0; i < pileSizes[w][h]; i++)
                                {
                                    cardOffset = pileOffset(w, h, i + 1);
                                    // Flag 2 or a full repaint redraws the whole pile; flag 1
                                    // redraws only its top card.
                                    if (cardStates[w][h] == 2 || repaintNeeded)
                                    {
                                        drawCard(g, w, h, piles[w][h][i], 1 + 40 * w, 85 + 2 + cardOffset, i == pileSizes[w][h] - 1, false);
                                    }
                                    else if (cardStates[w][h] == 1 && i == pileSizes[w][h] - 1)
                                    {
                                        drawCard(g, w, h, piles[w][h][i], 1 + 40 * w, 85 + 2 + cardOffset, true, false);
                                    }
                                }
                            }

                            emptySeen = true;

                        }

                        // Cursor
                        if (gameState[7] == w && gameState[8] == h && gameState[0] != STATE_RESULT)
                        {
                            // Blinking cursor frame
                            if (gameState[9] / 2 % 10 != 9)
                            {
                                g.drawImage(sprites[2], 1 + 40 * w, 30 + 57 * h + cardOffset, Graphics.LEFT | Graphics.TOP);
                            }

                            // Marker for a multi-card selection
                            if (gameState[24] == 1)
                            {
                                g.drawImage(sprites[68], 1 + 2 + 40 * w, 87 * h + cardOffset + 6, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                }
            }

            // Draw the moving card
            if (!animDone)
            {
                drawCard(g, fromCol, fromRow, movingCard, currentX, currentY, true, true);
            }

            // Elapsed time
            if (gameState[0] == STATE_GAME)
            {
                g.drawImage(sprites[66], 0, 0, Graphics.LEFT | Graphics.TOP);
                drawNumber(g, gameState[21], 26 + 1, 4 + 1, 0);
            }

            // Result screen
            if (gameState[0] == STATE_RESULT)
            {
                // The clock face steps every 5 frames through 3 sprites, and is drawn again only
                // when it changes.
                int clockFace = (gameState[2] / 5) % 3;
                for (int w = 0; w < 7; w++)
                {
                    for (int h = 0; h < 6; h++)
                    {
                        if (repaintNeeded)
                        {
                            g.drawImage(sprites[83 + tileStyle], w * 40, h * 60, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
                if (gameState[14] != clockFace)
                {
                    g.drawImage(sprites[77 + clockFace], 65, 25, Graphics.LEFT | Graphics.TOP);
                    gameState[14] = clockFace;
                }

                g.drawImage(sprites[4 + gameState[5]], 100 + 15, 45 + 47, Graphics.LEFT | Graphics.TOP);

                // Elapsed time
                g.drawImage(sprites[80], 0 + 15, 120 + 30, Graphics.LEFT | Graphics.TOP);
                drawNumber(g, gameState[21], 95 + 15, 120 + 30, 0);

                // Score
                g.drawImage(sprites[82], 0 + 15, 150 + 30, Graphics.LEFT | Graphics.TOP);
                drawNumber(g, gameState[22], 95 + 15, 150 + 30, gameState[22] == bestScore ? 1 : 0);

                // Best score
                g.drawImage(sprites[81], 0 + 15, 180 + 30, Graphics.LEFT | Graphics.TOP);
                drawNumber(g, bestScore, 95 + 15, 180 + 30, gameState[22] == bestScore ? 1 : 0);
            }
            if (gameState[0] == STATE_CONFIRM && repaintNeeded)
            {
                g.setColor(255, 255, 255);
                g.fillRect(0, 150 - fontHeight * 2, 240, fontHeight * 4);

                g.setColor(0, 0, 0);
                g.drawRect(1, 150 - fontHeight * 2 + 2, 240 - 3, (fontHeight * 4) - 5);
                g.setColor(0, 0, 0);
                drawCenteredString(g, texts[37], 240 / 2, ((300 - fontHeight) / 2) + 1);
            }
        }
        // The soft key bar takes the bottom 20 rows of a 320-pixel screen, except on the splash
        // and start menu.
        if (gameState[0] != STATE_SPLASH && gameState[0] != STATE_START_MENU)
        {
            g.setColor(255, 255, 255);
            g.fillRect(0, 300, 240, 20);

            g.setColor(0, 0, 0);
            // Draw label texts...
            g.drawString(softKeyLabels[0], 1, 319, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(softKeyLabels[1], 240, 319, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    private void drawAnimatedSprite(Graphics g, int id, int x, int y, boolean advance)
    {
        // Frames id and id + 1 alternate; only a call with advance true moves on the shared frame,
        // at most once every 100 ms.
        g.drawImage(sprites[id + animFrame], x, y, Graphics.LEFT | Graphics.TOP);
        if (advance && System.currentTimeMillis() - lastAnimTime > 100)
        {
            animFrame++;
            if (animFrame > 1)
                animFrame = 0;
            lastAnimTime = System.currentTimeMillis();
        }
    }

    /**
     * Shuffles and deals a new game
     */
    private void newGame()
    {
        int deckPos = 0;
        int i = 0;
        Random r = new Random();
        moveSpeed = 3;

        gameState[7] = 0; // Cursor column
        gameState[8] = 0; // Cursor row
        gameState[9] = 0; // Cursor blink counter
        gameState[10] = -1; // Selected pile column
        gameState[11] = -1; // Selected pile row
        gameState[12] = 0; // Cards moved in the current frame
        gameState[13] = 0;
        gameState[14] = 0; // Clock sprite last drawn
        gameState[15] = -111;
        gameState[16] = -1;
        gameState[17] = 0; // New best time flag
        gameState[18] = 0; // New best score flag
        gameState[21] = 0; // Elapsed time
        gameState[22] = 700; // Starting score
        gameState[23] = 0; // First recycle flag
        gameState[24] = 0; // Multi-card selection marker
        gameState[25] = 0;
        gameState[26] = 1; // Search the deal for automatic moves
        gameState[27] = 0;
        gameState[28] = 0;
        showInstructions = false;
        showingWin = false;
        winFinished = false;
        for (int w = 0; w < 6; w++)
        {
            for (int h = 0; h < 2; h++)
            {
                // Clear repaint flags
                cardStates[w][h] = 0;
            }
        }

        repaintNeeded = true;

        hiddenCount = 52;

        // Reshuffle deck contents
        for (i = 0; i < 100; i++)
        {
            // Pick 2 random cards
            int first = (((r.nextInt() % 52) + 52) % 52);
            int second = (((r.nextInt() % 52) + 52) % 52);

            // Swap values
            int copy = deck[first];
            deck[first] = deck[second];
            deck[second] = copy;
        }

        // Flush pile settings
        for (int x = 0; x < 6; x++)
        {
            for (int y = 0; y < 2; y++)
            {
                pileSizes[x][y] = 0;
                faceUpCounts[x][y] = 0;
            }
        }

        // Put the first 31 cards on the stock
        for (i = 0; i < 31; i++)
        {
            piles[0][0][i] = deck[deckPos++];
            pileSizes[0][0]++;
        }

        // Deal the tableau, the last card of each pile face up
        for (int y = 0; y < 6; y++)
        {
            for (int x = 0; x < y + 1; x++)
            {
                piles[y][1][x] = deck[deckPos++];
                pileSizes[y][1]++;

                // Only the last card dealt to each tableau pile (x == y) is turned face up; the
                // ones below stay hidden.
                if (x != y)
                    continue;
                setFaceUp(y, 1, x, true);
            }
        }

        // The pre-increment stores the new count before the modulo is applied, so the counter
        // cycles 1, 2, 0.
        gameState[6] = ++gameState[6] % 3;
    }

    /**
     * Sets the game state to into a new state
     * @param s State to switch game into
     */
    private static void setState(int s)
    {
        // Field 1 keeps the state being left before field 0 is overwritten.
        gameState[1] = gameState[0]; // Set previous state index to current one
        gameState[0] = s; // Set current state index to newly defined one
        gameState[2] = 0; // Reset state frame counter
        gameState[3] = 0;
        // Every state change resets the highlighted menu entry to the first one.
        gameState[4] = 0; // Reset menu option to default (zero)
        // A state change always forces the whole screen to be redrawn on the next paint.
        repaintNeeded = true;
    }

    //#region Card drawing & animation

    /**
     * Turns a card face up or face down
     *
     * @param faceUp Whether card should be face up
     *
     */
    private static final void setFaceUp(int x, int y, int card, boolean faceUp)
    {
        if (faceUp)
        {
            // hiddenCount goes down only when the card was face down, so turning a card twice
            // leaves it unchanged.
            if ((piles[x][y][card] & 0xF000) == 0)
                hiddenCount--;
            // 0xF000 marks a card face up; rank (bits 0-3) and suit (bits 4-7) stay unchanged.
            piles[x][y][card] = piles[x][y][card] | 0xF000;
        }
        else
        {
            hiddenCount++;
            piles[x][y][card] = piles[x][y][card] & ~0xF000;
        }
    }

    /**
     * Draws a card
     * @param g
     * Graphics object which is being written to
     * @param col
     * Column of the pile the card lies on
     * @param card Card value
     * @param x X coordinate to draw the card at
     * @param y Y coordinate to draw the card at
     * @param wholeFace Whether the whole face of the card is shown
     * @param row
     * Row of the pile the card lies on
     * @param secondBackSet Whether the back is drawn from the second set of backs
     */
    private void drawCard(Graphics g, int col, int row, int card, int x, int y, boolean wholeFace, boolean secondBackSet)
    {
        Image img;
        int px = 0;
        int py = 0;

        // Face up
        if ((card & 0xF000) != 0)
        {
            // The selected flag takes priority over the cursor sprite in choosing the card face.
            if ((card & 0xF00) != 0)
            {
                // Selected
                g.drawImage(sprites[1], x, y, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                // Standard
                if (col == gameState[7] && row == gameState[8])
                {
                    g.drawImage(sprites[3], x, y, Graphics.LEFT | Graphics.TOP);
                }
                else
                {
                    g.drawImage(sprites[0], x, y, Graphics.LEFT | Graphics.TOP);
                }

                // Drawing an unselected face up card asks for a full repaint on the next frame.
                repaintNeeded = true;
            }

            // Draw suit symbol
            if (wholeFace && y + 56 < 300)
            {
                g.drawImage(sprites[73 + ((card & 0xF0) >> 4)], x + 9, y + 27, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                g.drawImage(sprites[73 + ((card & 0xF0) >> 4)], x + 10, y + 13, Graphics.LEFT | Graphics.TOP);
            }

            // Draw rank in the colour of the suit
            if (((card & 0xF0) >> 4) % 2 == 0)
            {
                img = sprites[19 + (card & 0xF)];
                px = x + 2;
                py = y + 2;
            }
            else
            {
                img = sprites[32 + (card & 0xF)];
                px = x + 2;
                py = y + 2;
            }

            g.drawImage(img, px, py, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
            // Draw card back
            if (secondBackSet)
            {
                g.drawImage(sprites[12 + backStyle], x, y, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                g.drawImage(sprites[8 + backStyle], x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Starts the animation of a moving card
     * @param card The value of the card being moved
     * @param toCol The column of the pile receiving the card
     * @param toRow The row of the pile receiving the card
     * @param fromCol The column of the pile the card leaves
     * @param fromRow The row of the pile the card leaves
     */
    private void startMove(int card, int toCol, int toRow, int fromCol, int fromRow)
    {
        int toOffset = 0;
        movingCard = card;
        this.fromCol = fromCol;
        this.fromRow = fromRow;

        // Each pile column is 40 pixels wide, starting one pixel in from the left edge.
        toX = 1 + toCol * 40;
        fromX = 1 + fromCol * 40;

        // When stock and waste are both empty, moving cards take 3 steps.
        if (pileSizes[0][0] == 0 && pileSizes[1][0] == 0)
        {
            moveSpeed = 3;
        }

        if (toRow == 0)
        {
            toY = 30;
        }
        else
        {
            // A card lands in a tableau pile below the last card of the pile, with 6 more pixels
            // when the pile is not empty.
            toOffset = pileOffset(toCol, 1, pileSizes[toCol][1]);
            if (pileSizes[toCol][1] != 0)
            {
                toOffset = toOffset + 6;
            }
            toY = 30 + 56 + toOffset;
        }

        if (fromRow == 0)
        {
            fromY = 30;
        }
        else
        {
            fromY = 30 + pileOffset(fromCol, 1, pileSizes[fromCol][1]) + 56;
        }

        // The drawn position starts at the pile the card leaves, and animateMove steps it toward
        // the receiving pile.
        currentX = fromX;
        currentY = fromY;

        // Clearing animDone makes updateState run only animateMove until the card arrives.
        animDone = false;
    }

    /**
     * Updates the current position of a moving card
     */
    private void animateMove()
    {
        // When the two positions share an axis only the other coordinate moves; the step is (to -
        // from) / moveSpeed per frame.
        if (toX - fromX == 0 || toY - fromY == 0)
        {
            if (toX == fromX)
            {
                // Integer division rounds toward zero. Example: toY 100, fromY 30, moveSpeed
                // 3 gives 23 per step: 53, 76, 99, 122.
                currentY = fromY + ((toY - fromY) / moveSpeed) * animStep;
            }
            else if (toY == fromY)
            {
                currentX = fromX + ((toX - fromX) / moveSpeed) * animStep;
            }
        }
        else
        {
            // The card walks from the pile it leaves toward the receiving pile in equal steps;
            // animStep grows by one each frame.
            currentX = fromX + ((toX - fromX) / moveSpeed) * animStep;
            currentY = fromY + ((toY - fromY) / moveSpeed) * animStep;
        }
        animStep++;

        // The end test looks for the card passing the receiving pile's position, with separate
        // cases for each direction of travel from row 1 to row 0.
        if (toRow == 0 && fromRow == 1)
        {
            if (fromCol > toCol)
            {
                if (currentX < toX || currentY < toY)
                {
                    animDone = true;
                }
            }
            else if (fromCol < toCol)
            {
                if (currentX > toX || currentY < toY)
                {
                    animDone = true;
                }
            }
            else
            {
                if (currentY < toY)
                {
                    animDone = true;
                }
            }
        }
        else
        {
            if (fromCol > toCol)
            {
                if (currentX < toX)
                {
                    animDone = true;
                }
            }
            else if (toCol >= fromCol)
            {
                if (currentX > toX || currentY > toY)
                {
                    animDone = true;
                }
            }
            else
            {
                animDone = true;
            }
        }

        // Once the animation ends, the carried card is put on the receiving pile, turned face up
        // and the frame delay returns to 83 ms.
        if (animDone == true)
        {
            // Put the card on the receiving pile
            piles[toCol][toRow][pileSizes[toCol][toRow]++] = carriedCard;

            setSelected(toCol, toRow, false);

            // Set card face up
            setFaceUp(toCol, toRow, pileSizes[toCol][toRow] - 1, true);

            // Set flag for re-paint
            cardStates[toCol][toRow] = 1;
            faceUpCounts[toCol][toRow] = 1;
            animStep = 1;
            frameDelay = 83;
        }
    }

    //#endregion
    //#region Utility functions

    /**
     * Retrieves the top card of a pile
     * @param col The column of the pile
     * @param row The row of the pile
     * @return The pile's top card, -1 if the pile is empty
     */
    private static int topCard(int col, int row)
    {
        if (pileSizes[col][row] > 0)
        {
            return piles[col][row][pileSizes[col][row] - 1];
        }
        else
        {
            return -1;
        }
    }

    /**
     * Retrieve the first face up card of the selected part of a pile
     * @param col Column of pile to query
     * @param row Row of pile to query
     * @return Value of the card, -1 if there is none
     */
    private static int firstFaceUpCard(int col, int row)
    {
        int i = 0;

        // Waste and foundations only offer their top card
        if (col != 0 && row == 0)
        {
            if (pileSizes[col][row] > 0)
            {
                return piles[col][row][pileSizes[col][row] - 1];
            }
        }
        else
        {
            // Start at the first card taken
            i = pileSizes[col][row] - faceUpCounts[col][row];

            for (; i < pileSizes[col][row]; i++)
            {
                // Returns the first face up card
                if ((piles[col][row][i] & 0xF000) != 0)
                {
                    return piles[col][row][i];
                }
            }
        }
        return -1;
    }

    /**
     * Counts all face up cards in a stack
     * @param col Column of pile to query
     * @param row Row of pile to query
     * @return Number of face up cards
     */
    private static int countFaceUp(int col, int row)
    {
        int faceUpCount = 0;
        for (int i = 0; i < pileSizes[col][row]; i++)
        {
            if ((piles[col][row][i] & 0xF000) != 0)
            {
                faceUpCount++;
            }
        }
        return faceUpCount;
    }

    /**
     * Selects or deselects a pile
     * @param col Column of the pile
     * @param row Row of the pile
     * @param selected Whether the pile is selected
     */
    private void setSelected(int col, int row, boolean selected)
    {
        // Stock can not be selected
        if (col == 0 && row == 0)
        {
            return;
        }

        // Select the last card in a stack
        if (row == 0)
        {
            if (selected)
            {
                // Add on selected flag
                piles[col][row][pileSizes[col][row] - 1] = piles[col][row][pileSizes[col][row] - 1] | 0xF00;
            }
            else
            {
                // Remove selected flag
                piles[col][row][pileSizes[col][row] - 1] = piles[col][row][pileSizes[col][row] - 1] & ~0xF00;
            }
        }
        // Select the taken face up cards in a tableau pile
        else
        {
            if (selected)
            {
                // First card taken
                int start = pileSizes[col][row] - faceUpCounts[col][row];
                for (int i = 0; i < pileSizes[col][row]; i++)
                {
                    // Add on selected flag
                    if (((piles[col][row][i] & 0xF000) != 0) && i >= start)
                    {
                        piles[col][row][i] = piles[col][row][i] | 0xF00;
                    }
                    else
                    {
                        piles[col][row][i] = piles[col][row][i] & ~0xF00;
                    }
                }
            }
            else
            {
                for (int i = 0; i < pileSizes[col][row]; i++)
                {
                    // De-select face up cards
                    if ((piles[col][row][i] & 0xF000) != 0)
                    {
                        piles[col][row][i] = piles[col][row][i] & ~0xF00;
                    }
                }
                faceUpCounts[col][row] = countFaceUp(col, row);
            }
        }

        // Store or clear the selection
        if (selected)
        {
            gameState[10] = col;
            gameState[11] = row;
        }
        else
        {
            gameState[10] = -1;
            gameState[11] = -1;
        }

        // Clear the reachable piles
        for (int x = 0; x < 6; x++)
        {
            for (int y = 0; y < 2; y++)
            {
                canDrop[x][y] = false;
            }
        }

        if (gameState[10] != -1 && gameState[11] != -1)
        {
            canDrop[0][0] = false;
            canDrop[gameState[10]][gameState[11]] = true;

            // Mark every pile the selection may be dropped on
            for (int x = 0; x < 6; x++)
            {
                for (int y = 0; y < 2; y++)
                {
                    if ((canMoveTo(x, y, gameState[10], gameState[11]) || canPlaceOnFoundation(x, y, gameState[10], gameState[11])))
                    {
                        canDrop[x][y] = true;
                    }
                }
            }
        }
    }

    /**
     * Moves cards from one pile onto another
     * @param toCol Column of the pile receiving the cards
     * @param toRow Row of the pile receiving the cards
     * @param fromCol Column of the pile the cards leave
     * @param fromRow Row of the pile the cards leave
     */
    private void moveCards(int toCol, int toRow, int fromCol, int fromRow)
    {
        int movedCount = 0;
        this.toCol = toCol;
        this.toRow = toRow;
        // A move from the stock row, or onto a foundation, carries only the top card and goes
        // through the animation; the pile receiving it grows only when the animation ends.
        if (fromRow == 0 || (toCol >= 2 && toRow == 0))
        {
            // Only move top card, animated
            startMove(piles[fromCol][fromRow][pileSizes[fromCol][fromRow] - 1], toCol, toRow, fromCol, fromRow);
            piles[fromCol][fromRow][pileSizes[fromCol][fromRow] - 1] = piles[fromCol][fromRow][pileSizes[fromCol][fromRow] - 1] & ~0xF00;
            // The carried card is saved after its selected flag is cleared, so it lands without
            // the selection highlight.
            carriedCard = piles[fromCol][fromRow][pileSizes[fromCol][fromRow] - 1];
            movedCount = 1;
        }
        else
        {
            // Move the taken cards
            for (int i = pileSizes[fromCol][fromRow] - faceUpCounts[fromCol][fromRow]; i < pileSizes[fromCol][fromRow]; i++)
            {
                if ((piles[fromCol][fromRow][i] & 0xF000) != 0)
                {
                    piles[toCol][toRow][pileSizes[toCol][toRow]++] = piles[fromCol][fromRow][i];

                    // Remove select flag
                    piles[fromCol][fromRow][i] &= ~0xF00;

                    movedCount++;
                }
            }
        }

        // The source pile shrinks by the number of cards moved; for the animated case that is 1.
        pileSizes[fromCol][fromRow] = pileSizes[fromCol][fromRow] - movedCount;
        // A non-zero count makes updateState skip input handling for the rest of this frame.
        gameState[12] = movedCount;

        // Transfer face up counts
        faceUpCounts[toCol][toRow] += movedCount;
        faceUpCounts[fromCol][fromRow] -= movedCount;
    }

    /**
     * Moves the cursor to the next reachable pile
     * @param direction 0 up, 1 down, 2 left, 3 right
     */
    private static void moveCursor(int direction)
    {
        int x = gameState[7];
        int y = gameState[8];

        // Up and down switch rows
        if (direction < 2)
        {
            // Up and down both flip between row 0 and row 1, since there are only two rows.
            y = 1 - y;
        }

        // Directions 0 and 2 search backward through the columns, 1 and 3 forward.
        if (direction % 2 == 0)
        {
            // Left
            if (direction == 2)
            {
                x--;
                x = (6 + x) % 6;
            }

            // Search backwards for a reachable pile
            for (int i = 0; i < 6; i++)
            {
                for (int j = 0; j < 2; j++)
                {
                    // Adding 6 before % 6 keeps the column in 0..5 when x - i is negative.
                    int testCol = (x - i + 6) % 6;
                    int testRow = (y + j) % 2;

                    // The cursor stops only on piles marked as a valid drop while something is
                    // selected; the selected pile itself counts as valid.
                    if (canDrop[testCol][testRow] == true)
                    {
                        // Skip the current position
                        if (gameState[7] == testCol && gameState[8] == testRow)
                        {
                            continue;
                        }

                        gameState[7] = testCol;
                        gameState[8] = testRow;
                        return;
                    }
                }
            }
        }
        else
        {
            // Right
            if (direction == 3)
            {
                x++;
                x = (x) % 6;
            }

            // Search forwards for a reachable pile
            for (int i = 0; i < 6; i++)
            {
                for (int j = 0; j < 2; j++)
                {
                    int testCol = (x + i) % 6;
                    int testRow = (y + j) % 2;

                    if (canDrop[testCol][testRow] == true)
                    {
                        // Skip the current position
                        if (gameState[7] == testCol && gameState[8] == testRow)
                        {
                            continue;
                        }

                        gameState[7] = testCol;
                        gameState[8] = testRow;
                        return;
                    }
                }
            }

        }
    }

    /**
     * Gets the vertical offset of a card in a tableau pile
     * @param col The column of the pile
     * @param row The row of the pile
     * @param size Position of the card, counting from 1
     * @return Y offset of the card
     */
    private static int pileOffset(int col, int row, int size)
    {
        int offset = 0;
        // The offset sums the spacing of every card above the given position, counting from 1, so
        // position 1 has offset 0.
        for (int i = 0; i < size - 1; i++)
        {
            if ((piles[col][row][i] & 0xF000) != 0)
            {
                // Selected pile: space out the first card taken
                if (gameState[10] == col && gameState[11] == row)
                {
                    // In the selected pile, the first taken card gets the wide spacing so the
                    // selection stands apart.
                    if (i == pileSizes[col][row] - faceUpCounts[col][row])
                    {
                        offset += topCardSpacing;
                    }
                    else
                    {
                        offset += faceUpSpacing;
                    }
                }
                else
                {
                    // Check if card above is face up
                    if (i > 0 && (piles[col][row][i - 1] & 0xF000) != 0)
                    {
                        offset += faceUpSpacing;
                    }
                    else
                    {
                        offset += topCardSpacing;
                    }
                }
            }
            else
            {
                // Face down cards are stacked 5 pixels apart.
                offset += faceDownSpacing;
            }
        }
        return offset;
    }

    /**
     * Draws a number of up to three digits
     * @param g Reference to graphics to write to
     * @param num Number to display
     * @param x X position of number
     * @param y Y position of number
     * @param digitSet Index of the digit sprite set
     */
    private static void drawNumber(Graphics g, int num, int x, int y, int digitSet)
    {
        // Draw 100 digit
        if (num >= 100)
        {
            // Digit sprites start at 45, with 10 digits per set; digitSet picks the set. Example:
            // num 257 with digitSet 1 draws sprites 57, 60 and 62.
            g.drawImage(sprites[45 + digitSet * 10 + (num / 100) % 10], x, y, Graphics.LEFT | Graphics.TOP);
        }

        // Draw 10 digit
        if (num >= 10)
        {
            // Each digit is 16 pixels to the right of the one before it, so a number takes 48
            // pixels and is right-aligned.
            g.drawImage(sprites[45 + digitSet * 10 + (num / 10) % 10], x + 16, y, Graphics.LEFT | Graphics.TOP);
        }

        // Always draw 1 digit
        g.drawImage(sprites[45 + digitSet * 10 + (num % 10)], x + 32, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Checks if a foundation can take the top card of another pile
     * @param toCol Column of the receiving pile
     * @param toRow Row of the receiving pile
     * @param fromCol Column of the pile offering the card
     * @param fromRow Row of the pile offering the card
     */
    private boolean canPlaceOnFoundation(int toCol, int toRow, int fromCol, int fromRow)
    {
        // Top card of the receiving pile
        int receivingCard = topCard(toCol, toRow);
        // Card being placed
        int offeredCard = topCard(fromCol, fromRow);

        // Stock offers no card
        if (fromCol == 0 && fromRow == 0)
        {
            return false;
        }

        // If user is trying to place card on itself
        if (toCol == fromCol && toRow == fromRow)
        {
            return false;
        }

        // Check for foundation pile
        if (toCol >= 2 && toRow == 0)
        {
            // Suit must match the foundation
            if (((offeredCard & 0xF0) >> 4) == toCol - 2)
            {
                // An empty foundation takes only rank 0; a non-empty one takes only the next rank
                // up.
                if (pileSizes[toCol][toRow] == 0 && (offeredCard & 0xF) == 0 || (pileSizes[toCol][toRow] > 0) && ((offeredCard & 0xF) == (receivingCard & 0xF) + 1))
                {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Checks if cards can be moved onto another pile
     * @param toCol Column of the receiving pile
     * @param toRow Row of the receiving pile
     * @param fromCol Column of the pile offering the cards
     * @param fromRow Row of the pile offering the cards
     */
    private boolean canMoveTo(int toCol, int toRow, int fromCol, int fromRow)
    {
        // Card offered must be face up
        if ((topCard(fromCol, fromRow) & 0xF000) == 0)
        {
            return false;
        }

        // Stock offers no card
        if (fromCol == 0 && fromRow == 0)
        {
            return false;
        }

        // Foundations offer no card here
        if (fromCol >= 2 && fromRow == 0)
        {
            return false;
        }

        // If user is trying to place card on itself
        if (toCol == fromCol && toRow == fromRow)
        {
            return false;
        }

        // Foundation
        if (toCol >= 2 && toRow == 0)
        {
            int receivingCard = topCard(toCol, toRow);

            int offeredCard = topCard(fromCol, fromRow);

            // The two neighbouring foundations wrap around inside columns 2 to 5. Example: column
            // 2 has neighbours 5 and 3.
            int prevFoundation = toCol - 1;
            int nextFoundation = toCol + 1;

            prevFoundation = prevFoundation < 2 ? 5 : prevFoundation;
            nextFoundation = nextFoundation > 5 ? 2 : nextFoundation;

            int prevCard = topCard(prevFoundation, toRow);
            int nextCard = topCard(nextFoundation, toRow);

            // Suit must match the foundation
            if (((offeredCard & 0xF0) >> 4) == toCol - 2)
            {
                // Ace on an empty foundation
                if (pileSizes[toCol][toRow] == 0 && (offeredCard & 0xF) == 0)
                {
                    return true;
                }

                // Next rank, while the neighbouring foundations hold at least the rank below
                if ((offeredCard & 0xF) == (receivingCard & 0xF) + 1 && (pileSizes[prevFoundation][toRow] > 0) && (pileSizes[nextFoundation][toRow] > 0) && ((prevCard & 0xF) >= ((offeredCard & 0xF) - 1)) && ((nextCard & 0xF) >= ((offeredCard & 0xF) - 1)))
                {
                    return true;
                }
            }
            return false;
        }
        // Non-empty tableau pile
        else if (toRow == 1 && pileSizes[toCol][toRow] != 0)
        {
            int receivingCard = topCard(toCol, toRow);

            int offeredCard = firstFaceUpCard(fromCol, fromRow);

            if ((receivingCard & 0xF000) != 0)
            {
                // Colours must differ
                if ((((receivingCard & 0xF0) >> 4) % 2 == 0) != (((offeredCard & 0xF0) >> 4) % 2 == 0))
                {
                    // The card offered must be one rank below the receiving card.
                    if ((receivingCard & 0xF) == (offeredCard & 0xF) + 1)
                    {
                        return true;
                    }
                }
            }
            return false;
        }
        // Empty tableau pile takes only a king
        else if (toRow == 1)
        {
            int offeredCard = firstFaceUpCard(fromCol, fromRow);

            // Rank 0xC (12, the highest rank of 0..12) is the only one accepted by an empty
            // tableau pile.
            if ((offeredCard & 0xF) == 0xC)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Adjusts the score for a game event
     * @param event Key value for event which occured (0 to 6)
     */
    private void scoreEvent(int event)
    {
        // Time penalty
        if (event == 0)
        {
            adjustScore(-3);
        }

        // Tableau card to foundation
        else if (event == 1)
        {
            adjustScore(5);
        }

        // Waste card to foundation
        else if (event == 2)
        {
            adjustScore(10);
        }

        // Waste card to tableau
        else if (event == 3)
        {
            adjustScore(5);
        }

        // Foundation card back to tableau
        else if (event == 4)
        {
            adjustScore(-40);
        }

        // Hidden tableau card turned over
        else if (event == 5)
        {
            adjustScore(5);
        }

        // Waste moved back to the stock; the first time is free
        else if (event == 6)
        {
            if (gameState[23] == 1)
            {
                adjustScore(-30);
            }
            else
            {
                gameState[23] = 1;
            }
        }
    }

    private static void adjustScore(int value)
    {
        // Keep the score between 0 and 999
        if (gameState[22] + value < 0)
        {
            gameState[22] = 0;
        }
        else
        {
            if (gameState[22] + value > 999)
            {
                gameState[22] = 999;
            }
            else
            {
                gameState[22] += (value);
            }
        }
    }

    /**
     * Moves the top card of the waste or a tableau pile onto a foundation if possible
     * @param col Column of the source pile
     * @param row Row of the source pile
     * @param turnOver Whether a face down top card is turned over first
     * @return Whether a card was moved
     */
    private boolean tryAutoMove(int col, int row, boolean turnOver)
    {
        // Only the waste (column 1, row 0) and tableau piles are considered for an automatic move.
        if ((col == 1 || row == 1) && pileSizes[col][row] > 0)
        {
            // With turnOver set, a face down top card is turned over and scored before the move is
            // tried.
            if (turnOver == true && (piles[col][row][pileSizes[col][row] - 1] & 0xF000) == 0)
            {
                // Set last card to being face up
                setFaceUp(col, row, pileSizes[col][row] - 1, true);
                cardStates[col][row] = 1;

                // Awards player for turning a face down card over
                scoreEvent(5);
            }

            for (int f = 0; f < 4; f++)
            {
                // Goes through the four foundations and moves onto the first one that takes the
                // card.
                if (canMoveTo(2 + f, 0, col, row) && (piles[col][row][pileSizes[col][row] - 1] & 0xF000) != 0)
                {
                    if (row == 0)
                    {
                        scoreEvent(2);
                    }
                    else
                    {
                        scoreEvent(1);
                    }

                    cardStates[2 + f][0] = 2;
                    cardStates[col][row] = 2;

                    // Remove selection
                    if (gameState[10] == col && gameState[11] == row)
                    {
                        setSelected(col, row, false);
                    }

                    moveCards(2 + f, 0, col, row);

                    return true;
                }
            }
        }
        return false;
    }

    private static void drawCenteredString(Graphics g, String text, int x, int y)
    {
        g.drawString(text, x - (font.stringWidth(text) / 2), y, Graphics.LEFT | Graphics.TOP);
    }

    //#endregion
    //#region Key and button events

    /**
     * Retrieve the last active key code and reset it to zero
     * @return Key code of the last active key
     */
    private synchronized int takeKey()
    {
        // The finally block clears the stored key after its value has been taken, so each press is
        // handed to exactly one frame; keyPressed holds the same lock, so no press comes between.
        try
        {
            return lastKey;
        }
        finally
        {
            lastKey = 0;
        }
    }

    public final synchronized void keyPressed(int keyCode)
    {
        // Only the latest press before a frame is kept; two presses in one frame leave only the
        // second.
        lastKey = keyCode; // store the key immediately
    }

    /**
     * Returns the state of the passed key code
     * @param key Key code to query
     * @return Integer representing the keys state, 0 if the key is un-pressed, 1 if a new press, 2 if being held
     * and 3 if the key is released
     */
    private static int keyState(int key)
    {
        // Compares the key of the previous frame (field 4) with the current one (field 5).
        // Example: previous 53, current 53 gives 2 for key 53; previous 53, current 0 gives 3;
        // previous 0, current 53 gives 1.
        return key == screenInfo[4] ? (key == screenInfo[5] ? 2 : 3) : (key == screenInfo[5] ? 1 : 0);
    }
    //#endregion

    //#region Sound methods

    /**
     * Loads a song from the resources
     * @param file Path to sound from the root directory
     */
    private void playSong(String file)
    {
        if (player != null)
        {
            destroySong();
        }
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream(file), "audio/midi");
            player.realize();
            // The player must be realized first, since the volume control only exists after
            // realize.
            setVolume(100);
            player.prefetch();

            player.getControl("MIDIControl");
        }
        catch (Exception ex)
        {
        }
    }

    private boolean isPlayerReady()
    {
        if (player.getState() == Player.PREFETCHED)
        {
            return true;
        }
        return false;
    }

    /**
     * Plays the loaded song if it is ready
     * @param loops Number of times to play the loaded sound object
     */
    private void startSong(int loops)
    {
        if (player == null)
            return;
        try
        {
            player.setLoopCount(loops);

            if (isPlayerReady())
            {
                player.start();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Stops the loaded data
     */
    private void stopSong()
    {
        if (player == null)
            return;
        int state = player.getState();
        if (state == Player.STARTED)
        {
            try
            {
                player.stop();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Closes the player
     */
    private void destroySong()
    {
        try
        {
            if (player != null)
            {
                stopSong();

                // Wait until the player has stopped
                while (player.getState() == Player.STARTED)
                {
                }
                // Close and destroy player
                player.close();

                player = null;
            }
        }
        catch (Exception ex)
        {
        }
    }

    private void setVolume(int value)
    {
        VolumeControl volCont = (VolumeControl) player.getControl("VolumeControl");
        volCont.setLevel(value);
    }

    /**
     * Switches the currently playing song to a new one
     * @param index Index of the song, 7 stops the music
     */
    private void switchMusic(int index)
    {
        // With sound off no tune is started; any current tune is stopped.
        if (soundMode == 1)
        {
            try
            {
                stopSong();
                return;
            }
            catch (Exception ex)
            {
                return;
            }
        }

        // Index 7 stops the music
        if (index == 7)
        {
            stopSong();
            return;
        }

        // Load selected song from the resources
        try
        {
            playSong(songFiles[index]);

            // Songs 0 and 1 loop forever
            if (index == 1 || index == 0)
            {
                startSong(-1);
            }
            else
            {
                startSong(1);
            }
            return;
        }
        catch (Exception ex)
        {
            return;
        }
    }

    //#endregion

    private static String ellipsize(String value, int width, int maxChars)
    {
        StringBuffer tempString = new StringBuffer();
        String output;
        if (font.stringWidth(value) > width)
        {
            System.out.println(font.stringWidth(value));
            System.out.println(width);
            // Keeps the first maxChars - 2 characters and adds two dots. With maxChars 10 the
            // result has 10 characters; a value with fewer than 8 characters that is still wider
            // than width throws from charAt.
            for (int i = 0; i < maxChars - 2; i++)
            {
                tempString.append(value.charAt(i));
            }
            tempString.append('.');
            tempString.append('.');
            output = tempString.toString();
        }
        else
        {
            return value;
        }
        return output;
    }

    private static String[] wrapText(String message, int sizeToFit)
    {
        int lastBreak = 0;
        int line = 0;
        int textStart = 0;
        // At most 10 wrapped lines are held; a longer text overflows the array.
        String[] lineDump = new String[10];
        String[] result;
        for (int i = 0; i < message.length(); i++)
        {
            if (message.charAt(i) == ' ' || message.charAt(i) == '\n')
            {
                // When the text up to this space is too wide, the line ends at the previous space
                // (lastBreak) and the next line starts after it.
                if (font.stringWidth(message.substring(textStart, i)) >= sizeToFit)
                {
                    lineDump[line++] = message.substring(textStart, lastBreak);
                    textStart = lastBreak + 1;
                }
                else if (message.charAt(i) == '\n')
                {
                    lineDump[line++] = message.substring(textStart, i);
                    textStart = i + 1;
                }
                lastBreak = i;
            }
        }
        // The remaining tail is split once more if it is too wide; after that the rest goes on a
        // single line.
        if (font.stringWidth(message.substring(textStart, message.length() - 1)) >= sizeToFit)
        {
            lineDump[line++] = message.substring(textStart, lastBreak);
            textStart = lastBreak;
        }
        // The last part of the text is always added, so the result has at least one line, even for
        // an empty message.
        lineDump[line++] = message.substring(textStart);
        // The result is trimmed to the number of lines used.
        result = new String[line];
        System.arraycopy(lineDump, 0, result, 0, result.length);
        return result;
    }

    private void setSoftKey(int buttonIndex, String caption)
    {
        softKeyLabels[buttonIndex] = caption;
    }

    private final String[] loadMenuStrings()
    {
        DataInputStream dis = null;

        // The first five strings are the entries of the start menu
        texts = new String[5];
        try
        {
            // The menu file holds the start menu entries first; those five are read into texts,
            // which loadLanguageTexts replaces later.
            dis = new DataInputStream(getClass().getResourceAsStream("all.txt"));
            for (int i = 0; i < 5; i++)
            {
                texts[i] = dis.readUTF();
            }
        }
        catch (Throwable e)
        {
        }
        finally
        {
            if (dis != null)
            {
                try
                {
                    dis.close();
                }
                catch (Exception e)
                {
                }
            }
        }
        return texts;
    }

    private final void loadLanguageTexts(int language)
    {
        DataInputStream dis = null;
        int count = 0;
        String text;
        texts = new String[38];
        // The file starts with the 5 start menu strings, followed by text sets of 38 strings each.
        // Example: language 2 skips 5 + 76 = 81 strings.
        int offset = (language * 38) + 5;
        try
        {
            dis = new DataInputStream(getClass().getResourceAsStream("all.txt"));
            // Skip the menu entries and the preceding text sets
            for (int i = 0; i < offset; i++)
            {
                dis.readUTF();
            }

            // Read in text sequentially
            while (!( (text = dis.readUTF()) == null))
            {
                texts[count] = text;
                count++;
            }
        }
        catch (Throwable e)
        {
        }
        finally
        {
            if (dis != null)
            {
                try
                {
                    dis.close();
                }
                catch (Exception e)
                {
                }
            }
        }

    }

    /**
     * Loads the user's saved settings and best score
     */
    private void loadProgress()
    {
        RecordStore rs = null;
        DataInputStream dis;
        try
        {
            try
            {
                // Open or create record store
                rs = RecordStore.openRecordStore("SF", true);

                // Set defaults if record store is empty
                if (rs.getNumRecords() == 0)
                {
                    bestScore = 0;
                    soundMode = 0;
                    tileStyle = 0;
                    backStyle = 0;
                    vibrationOff = 0;
                }
                else
                {
                    // Read in RMS data
                    byte[] rmsData = rs.getRecord(1);

                    // Get best score
                    dis = new DataInputStream(new ByteArrayInputStream(rmsData, 0, 4));
                    bestScore = dis.readInt();

                    // Get settings for sound and layout
                    dis = new DataInputStream(new ByteArrayInputStream(rmsData, 4, 4));
                    soundMode = dis.readInt();
                    // Each value is read from its own 4-byte window at offsets 0, 4, 8, 12 and 16
                    // of the record.
                    tileStyle = new DataInputStream(new ByteArrayInputStream(rmsData, 8, 4)).readInt();
                    backStyle = new DataInputStream(new ByteArrayInputStream(rmsData, 12, 4)).readInt();
                    dis = new DataInputStream(new ByteArrayInputStream(rmsData, 16, 4));
                    vibrationOff = dis.readInt();

                    dis.close();
                }
            }
            finally
            {
                // Close record store
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
        }
        // Set defaults on failure
        catch (Exception ex)
        {
            System.out.println(ex);
            bestScore = 0;
            soundMode = 0;
            tileStyle = 0;
            backStyle = 0;
            vibrationOff = 0;
        }
    }

    /**
     * Saves the user's settings and best score
     */
    private void saveProgress()
    {
        RecordStore rs = null;
        DataOutputStream dos;
        try
        {
            try
            {
                // Delete old record store
                RecordStore.deleteRecordStore("SF");

                // Open or create record store
                rs = RecordStore.openRecordStore("SF", true);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                // The order of the writes sets the byte layout loadProgress expects.
                dos.writeInt(bestScore);
                dos.writeInt(soundMode);
                dos.writeInt(tileStyle);
                dos.writeInt(backStyle);
                dos.writeInt(vibrationOff);

                // Add and finish writing to rms
                byte[] rmsData = baos.toByteArray();
                rs.addRecord(rmsData, 0, rmsData.length);
            }
            finally
            {
                // Close record store
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
        }
        // Ignore failure
        catch (Exception e)
        {
        }
    }
}
