import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged JAD in MicroEmulator the way its launcher does, and reaches the game's
 * classes, which live in the emulator's MIDlet class loader, by reflection.
 */
public class Emulator {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT2 = -7, STAR = 42, POUND = 35;

	/** Deletes the saved game, so that the next start finds an empty record store. */
	public static void wipeSave() {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	/** Starts the MIDlet and waits until the splash has ended and the main menu is up. */
	public static void start() throws Exception {
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "file", System.getProperty("jad")});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet() != null);
		waitFor(() -> Boolean.TRUE.equals(get("SWApp", "started")));
		key(FIRE); // a key ends the splash early
		waitFor(() -> !(Boolean) get(screen(), "overlayShown"));
	}

	/** A new game: a fresh start, Play, and the opening dialog paged through to its end. */
	public static void play() throws Exception {
		wipeSave();
		start();
		key(FIRE);
		closeDialog();
	}

	/** Puts the walker on marker i of the world map and presses fire, which enters its level. */
	public static void enter(int marker) throws Exception {
		Object level = get("GameScreen", "level");
		int tile = ((int[]) get(level, "extraIds"))[marker], width = num(level, "mapWidth");
		Object thread = get("SWApp", "gameThread");
		set(thread, "playerX", tile % width * 12 + 6);
		set(thread, "playerY", tile / width * 12 + 6);
		key(FIRE);
		waitFor(() -> !(Boolean) get("GameScreen", "inWorld"));
		Thread.sleep(250); // the tick goes on with the level's story clean-up and music
	}

	/** The colour at x, y of a frame that the game paints on the event thread, as the host would. */
	public static int pixel(int x, int y) throws Exception {
		Image frame = Image.createImage(176, 220);
		onEventThread(() -> call(screen(), "paintFrame", frame.getGraphics()));
		int[] rgb = new int[1];
		frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Puts a combatant's centre at tile x, y of the level, in 15-pixel tiles. */
	public static void place(Object combatant, int x, int y) {
		set(combatant, "posX", (x * 15 + 7) << 8);
		set(combatant, "posY", (y * 15 + 5) << 8);
	}

	public static Object fighter(int i) {
		return ((Object[]) get("Combatant", "fighters"))[i];
	}

	/** Fire until the dialog on screen has ended. */
	public static void closeDialog() throws Exception {
		while ((Boolean) get("GameScreen", "cutscene")) {
			Thread.sleep(60); // a frame, which tells whether the dialog has another page
			key(FIRE);
		}
	}

	/** Waits until the player stands on the ground. */
	public static void waitGrounded() throws Exception {
		waitFor(() -> (Boolean) get(player(), "grounded"));
	}

	public static Object player() {
		return get("Combatant", "player");
	}

	/** Fire on the menu's Exit. The display goes with the MIDlet, so nothing waits for it. */
	public static void exit() throws Exception {
		Object thread = get("SWApp", "gameThread");
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
		waitFor(() -> !((Thread) thread).isAlive());
	}

	public static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	public static Object screen() {
		return get("SWApp", "gameCanvas");
	}

	public static void key(int code) throws Exception {
		press(code);
		release(code);
	}

	public static void press(int code) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		idle();
	}

	public static void release(int code) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		idle();
	}

	/** Holds a key down for ms milliseconds of game time. */
	public static void hold(int code, int ms) throws Exception {
		press(code);
		Thread.sleep(ms);
		release(code);
	}

	/** Waits until the display's event thread has handled everything queued so far. */
	public static void idle() throws Exception {
		onEventThread(() -> {});
	}

	/** Runs work on the display's event thread after what is queued there, and waits for it. */
	public static void onEventThread(Runnable work) throws Exception {
		final boolean[] done = {false};
		MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(() -> {
			work.run();
			done[0] = true;
		});
		waitFor(() -> done[0]);
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	public static Class<?> type(String name) {
		try {
			return Class.forName(name, true, midlet().getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(name);
	}

	/** The owner of a member: a game class by its name or itself, or an object. */
	private static Class<?> typeOf(Object owner) {
		return owner instanceof String ? type((String) owner) : owner instanceof Class ? (Class<?>) owner : owner.getClass();
	}

	private static Object instance(Object owner) {
		return owner instanceof String || owner instanceof Class ? null : owner;
	}

	/** A static field of a game class, or a field of an object. */
	public static Object get(Object owner, String name) {
		try {
			return field(typeOf(owner), name).get(instance(owner));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int num(Object owner, String name) {
		return ((Number) get(owner, name)).intValue();
	}

	public static void set(Object owner, String name, Object value) {
		try {
			field(typeOf(owner), name).set(instance(owner), value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Object call(Object owner, String name, Object... args) {
		try {
			for (Class<?> c = typeOf(owner); c != null; c = c.getSuperclass())
				for (Method m : c.getDeclaredMethods())
					if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
						m.setAccessible(true);
						return m.invoke(instance(owner), args);
					}
			throw new NoSuchMethodException(name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
