import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.log.Logger;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, as the host starts it, hands it keys as the
 * device does and reads the canvas's fields.
 */
final class GameHost
{
    /**
     * Key codes handed to keyPressed; the canvas copies the key it reads into screenInfo[5], which
     * press() waits on.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Values of gameState[0], as state() returns them.
     */
    static final int START_MENU = -2, MAIN_MENU = 1, OPTIONS = 2, GAME = 3, RESULT = 4, PAUSE = 10;
    private static final long TIMEOUT = 20000;

    /**
     * Written from whatever thread logs and read by the test thread, hence volatile; null until a
     * tune file loads, and tune() throws before then.
     */
    private static volatile String lastTune;
    /**
     * The canvas the last start() returned; a later start in the same JVM must wait for a
     * different one.
     */
    private static Object lastCanvas;

    static
    {
        // The host logs each resource the MIDlet loads; the last tune file tells which tune plays.
        MIDletResourceLoader.traceResourceLoading = true;
        // String.valueOf turns a null datum into text, so the check cannot throw.
        Logger.addAppender(event -> {
            if (String.valueOf(event.getData()).endsWith(".mid"))
                lastTune = (String) event.getData();
        });
    }

    final Object canvas;

    private GameHost(Object canvas)
    {
        this.canvas = canvas;
    }

    /** Starts the MIDlet and waits for its start menu. */
    static GameHost start(String... extraArgs) throws Exception
    {
        // Extra arguments go first, then the device file, then the MIDlet class, Main, last.
        final String[] args = new String[3 + extraArgs.length];
        System.arraycopy(extraArgs, 0, args, 0, extraArgs.length);
        args[extraArgs.length] = "--device";
        args[extraArgs.length + 1] = "org/microemu/device/large/device.xml";
        args[extraArgs.length + 2] = "Main";
        // Headless.main keeps running while the MIDlet runs, so it gets its own thread, a daemon
        // one so it never keeps the test JVM alive.
        Thread host = new Thread(() -> Headless.main(args), "host");
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + TIMEOUT;
        Object current = null;
        // The bridge can still show the previous run's canvas, so only a SolitaireCanvas other
        // than the last one ends the wait.
        while (current == null || current == lastCanvas || !current.getClass().getName().equals("SolitaireCanvas"))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the canvas never showed");
            Thread.sleep(20);
            // The MIDlet access and its display are both null while the host is still starting.
            current = MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
        }
        lastCanvas = current;
        GameHost game = new GameHost(current);
        game.waitFor(() -> game.state() == START_MENU);
        return game;
    }

    /** Starts the MIDlet, chooses English and starts a game. */
    static GameHost play() throws Exception
    {
        GameHost game = start();
        game.press(FIRE, FIRE);
        game.settle();
        return game;
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Like a boolean supplier, but allowed to throw checked exceptions.
     */
    interface Condition
    {
        boolean holds() throws Exception;
    }

    /**
     * Polls every millisecond and fails after TIMEOUT, 20 s, naming the state the canvas was in.
     */
    void waitFor(Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out in state " + state());
            Thread.sleep(1);
        }
    }

    /** Presses a key and returns once the frame that read it has ended and a frame without it has begun. */
    void press(final int key) throws Exception
    {
        // The canvas's own array, so the lambdas below see each frame's writes as long as the
        // canvas keeps this array.
        final int[] screenInfo = ints("screenInfo");
        display().keyPressed(key);
        waitFor(() -> screenInfo[5] == key);
        waitFor(() -> screenInfo[5] != key);
    }

    /** Presses keys in turn. */
    void press(int... keys) throws Exception
    {
        for (int key : keys)
            press(key);
    }

    /** Presses a key and tells whether the boolean field was seen set before a frame without the key ended. */
    boolean pressSeeing(final int key, String flag) throws Exception
    {
        final int[] screenInfo = ints("screenInfo");
        boolean seen = false;
        display().keyPressed(key);
        long end = System.currentTimeMillis() + TIMEOUT;
        int frames = -1;
        // frames stays -1 until screenInfo[5] shows the key. After that the loop runs until the
        // frame counter is 2 past that frame: a key read at frame 40 stops the loop at 42.
        while (frames == -1 || screenInfo[10] < frames + 2)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the key was not read");
            if (frames == -1 && screenInfo[5] == key)
                frames = screenInfo[10];
            // Polled every millisecond, since the flag may be set and cleared again within a
            // frame.
            seen |= (Boolean) get(flag);
            Thread.sleep(1);
        }
        return seen;
    }

    /** Presses a key just after a timer tick and returns how much it changed the score. */
    int scoreChangeOf(int key) throws Exception
    {
        final int[] screenInfo = ints("screenInfo");
        int[] gameState = ints("gameState");
        // screenInfo[10] counts frames and the timer ticks every screenInfo[9] of them, which must
        // not be 0. Pressing one frame after a tick keeps a tick's time penalty out of the change.
        waitFor(() -> screenInfo[10] % screenInfo[9] == 1);
        int before = gameState[22];
        press(key);
        return gameState[22] - before;
    }

    /** Waits until no card moves and a frame has found no automatic move. */
    void settle() throws Exception
    {
        final int[] gameState = ints("gameState");
        // Two frames first, so the values read below come from a frame that began after the last
        // press.
        frames(2);
        waitFor(() -> (Boolean) get("animDone") && gameState[26] == 0);
    }

    /** Waits until the frame running now and count - 1 more have ended. */
    void frames(int count) throws Exception
    {
        final int[] screenInfo = ints("screenInfo");
        // With frame 100 and count 2, the wait ends when screenInfo[10] reaches 102.
        final int frame = screenInfo[10];
        waitFor(() -> screenInfo[10] >= frame + count);
    }

    /** Waits for a state and for the frame that reached it to end. */
    void waitForState(int state) throws Exception
    {
        waitFor(() -> state() == state);
        frames(1);
    }

    /** Presses right soft in the main menu and waits until the host has destroyed the MIDlet. */
    void exit() throws Exception
    {
        // Read before the key; the wait ends when the host no longer has a context for this
        // MIDlet.
        final MIDlet midlet = (MIDlet) get("midlet");
        display().keyPressed(RIGHT_SOFT);
        waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    /** The five ints of record 1 of the record store SF. */
    static int[] savedRecord() throws Exception
    {
        // With false, openRecordStore throws if SF does not exist.
        byte[] record = MIDletBridge.getMicroEmulator().getRecordStoreManager().openRecordStore("SF", false).getRecord(1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        // 4 bytes per int; if the length is not a multiple of 4, the last bytes stay unread.
        int[] values = new int[record.length / 4];
        for (int i = 0; i < values.length; i++)
            values[i] = in.readInt();
        return values;
    }

    /** A face up card: rank 0 (ace) to 12 (king), suits 0 and 2 red, 1 and 3 black. */
    static int up(int rank, int suit)
    {
        // up(8, 0) is 0xF008; any bit in 0xF000 counts as face up.
        return down(rank, suit) | 0xF000;
    }

    static int down(int rank, int suit)
    {
        // Rank in the low 4 bits and suit in the next 2: down(7, 1) is 0x17.
        return rank | (suit << 4);
    }

    /** A layout for arrange() with every pile empty. */
    static int[][][] emptyPiles()
    {
        int[][][] layout = new int[6][2][];
        // Both rows share one empty array; arrange() only reads layouts.
        for (int col = 0; col < 6; col++)
            layout[col][0] = layout[col][1] = new int[0];
        return layout;
    }

    /**
     * Lays out the piles, layout[column][row] bottom card first, with nothing selected and the
     * cursor on the stock. Only while the game loop leaves the piles alone: menus or pause.
     */
    void arrange(int[][][] layout)
    {
        int[][][] piles = piles();
        int[][] sizes = pileSizes();
        int[][] taken = (int[][]) get("faceUpCounts");
        boolean[][] canDrop = (boolean[][]) get("canDrop");
        for (int col = 0; col < 6; col++)
        {
            for (int row = 0; row < 2; row++)
            {
                int[] cards = layout[col][row];
                // Copies into the canvas's own arrays, so arrays a test read earlier stay current;
                // a layout longer than a pile's array throws.
                System.arraycopy(cards, 0, piles[col][row], 0, cards.length);
                sizes[col][row] = cards.length;
                taken[col][row] = 0;
                // faceUpCounts starts as the number of face-up cards in each pile.
                for (int card : cards)
                    taken[col][row] += (card & 0xF000) != 0 ? 1 : 0;
                canDrop[col][row] = false;
            }
        }
        int[] gameState = ints("gameState");
        gameState[7] = 0;
        gameState[8] = 0;
        gameState[10] = -1;
        gameState[11] = -1;
    }

    /** The cursor's column and row. */
    String cursor()
    {
        // As "col,row"; row 1 is the tableau, so "0,1" is tableau pile 0.
        return ints("gameState")[7] + "," + ints("gameState")[8];
    }

    int state()
    {
        return ints("gameState")[0];
    }

    int score()
    {
        return ints("gameState")[22];
    }

    /** The state of the canvas's player, or -1 while it has none. */
    int playerState()
    {
        Player player = (Player) get("player");
        // -1 equals none of Player's state constants.
        return player == null ? -1 : player.getState();
    }

    /** The number of the tune file the MIDlet loaded last. */
    int tune()
    {
        // The path's second character read as one digit, so only tunes 0 to 9 read right.
        return lastTune.charAt(1) - '0';
    }

    /** The loop count given to the player, -1 for a tune that loops. */
    int loops()
    {
        // Read from the player's own class; field() finds only declared fields, not inherited
        // ones.
        return (Integer) read(get("player"), "iLoopCount");
    }

    int[] ints(String name)
    {
        return (int[]) get(name);
    }

    int[][] pileSizes()
    {
        return (int[][]) get("pileSizes");
    }

    int[][][] piles()
    {
        return (int[][][]) get("piles");
    }

    Object get(String name)
    {
        return read(canvas, name);
    }

    void set(String name, Object value)
    {
        try
        {
            // Field.set unboxes a wrapper for a primitive field, so set("bestScore", 321) works on
            // an int field.
            field(canvas, name).set(canvas, value);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    private static Object read(Object owner, String name)
    {
        try
        {
            return field(owner, name).get(owner);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name)
    {
        try
        {
            // Looks only at the runtime class itself; a missing name fails the test as an
            // AssertionError.
            Field f = owner.getClass().getDeclaredField(name);
            // Opened so fields of any access can be read and written.
            f.setAccessible(true);
            return f;
        }
        catch (NoSuchFieldException e)
        {
            throw new AssertionError(e);
        }
    }
}
