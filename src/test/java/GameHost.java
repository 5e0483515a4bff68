import java.lang.reflect.Field;

import javax.microedition.media.Player;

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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int START_MENU = -2, MAIN_MENU = 1, OPTIONS = 2, GAME = 3, RESULT = 4, PAUSE = 10;
    private static final long TIMEOUT = 20000;

    final Object canvas;

    private GameHost(Object canvas)
    {
        this.canvas = canvas;
    }

    private static volatile String lastTune;

    /** Starts the MIDlet and waits for its start menu. */
    static GameHost start(String... extraArgs) throws Exception
    {
        MIDletResourceLoader.traceResourceLoading = true;
        Logger.addAppender(event -> {
            if (String.valueOf(event.getData()).endsWith(".mid"))
                lastTune = (String) event.getData();
        });
        final String[] args = new String[3 + extraArgs.length];
        System.arraycopy(extraArgs, 0, args, 0, extraArgs.length);
        args[extraArgs.length] = "--device";
        args[extraArgs.length + 1] = "org/microemu/device/large/device.xml";
        args[extraArgs.length + 2] = "Main";
        Thread host = new Thread(() -> Headless.main(args), "host");
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + TIMEOUT;
        Object current = null;
        while (current == null || !current.getClass().getName().equals("SolitaireCanvas"))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the canvas never showed");
            Thread.sleep(20);
            current = MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
        }
        GameHost game = new GameHost(current);
        game.waitFor(() -> game.state() == START_MENU);
        return game;
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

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

    int state()
    {
        return ints("gameState")[0];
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

    /** The state of the canvas's player, or -1 while it has none. */
    int playerState()
    {
        Player player = (Player) get("player");
        return player == null ? -1 : player.getState();
    }

    /** The number of the tune file the MIDlet loaded last, as the host's resource trace tells. */
    int tune()
    {
        return lastTune.charAt(1) - '0';
    }

    /** The loop count given to the player, -1 for a tune that loops. */
    int loops()
    {
        return (Integer) read(get("player"), "iLoopCount");
    }

    Object get(String name)
    {
        return read(canvas, name);
    }

    private static Object read(Object owner, String name)
    {
        try
        {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value)
    {
        try
        {
            field(name).set(canvas, value);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    private Field field(String name)
    {
        try
        {
            Field f = canvas.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        }
        catch (NoSuchFieldException e)
        {
            throw new AssertionError(e);
        }
    }
}
