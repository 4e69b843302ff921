import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/* Starts the game headless the way MicroEmulator does (its MIDlet class loader, the 240x300 device, the JAD,
 * an in-memory record store kept across starts) and drives it: a tick is one GameCanvas.paint. */
public final class GameDriver {

	/**
	 * Arrow, fire and soft keys are negative device codes; digit and '#' keys are sent elsewhere
	 * as their character codes, e.g. 35 for '#', 49 for '1'.
	 */
	public static final int	UP		= -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
	/**
	 * Every URL the game passes to platformRequest, across all runs. The list is never cleared
	 * here, so tests read its last entry.
	 */
	public static final List<String> requests = new ArrayList<String>();
	/**
	 * Built once and reused by every start and restart. The in-memory record store lives in it,
	 * which is why a restart keeps the saved data.
	 */
	private static Common	emulator;
	/**
	 * One 240x300 off-screen image that every tick paints into; pixel() reads whatever the last
	 * paint left.
	 */
	private static Image	screen;
	/**
	 * The game's current Displayable, set by the polling loop in restart. It is untyped because
	 * the game's classes come from the MIDlet class loader, not the test's.
	 */
	public static Object	canvas;

	/* a first run of the game: an empty record store */
	public static void start(String jad) {
		// The record store is cleared only when an emulator already exists; the very first start
		// gets a fresh, empty memory store.
		if (emulator != null) {
			((org.microemu.util.MemoryRecordStoreManager) emulator.getRecordStoreManager()).deleteStores();
		}
		restart(jad);
	}

	/* a new run of the game; its classes (and so its static state) are new, the record store is kept */
	public static void restart(String jad) {
		// The context is built only once; later restarts only re-read the parameters and start a
		// new MIDlet.
		if (emulator == null) {
			emulator = new Common(new EmulatorContext() {
				private DisplayComponent	displayComponent	= new NoUiDisplayComponent();
				private InputMethod			inputMethod			= new J2SEInputMethod();
				private DeviceDisplay		deviceDisplay		= new J2SEDeviceDisplay(this);
				private FontManager			fontManager			= new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return displayComponent;
				}

				public InputMethod getDeviceInputMethod() {
					return inputMethod;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fontManager;
				}

				// Resources are looked up through the current MIDlet's class, so they come from
				// the game's class loader.
				public InputStream getResourceAsStream(String name) {
					return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
				}

				// The URL is recorded and nothing is opened.
				public boolean platformRequest(String url) {
					requests.add(url);
					return false;
				}
			});
		}
		// "--rms memory" keeps records in the emulator's memory, and the JAD given supplies the
		// application properties the game reads.
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "-d", "devices/moto240/device.xml", "GloftFBPT",
			"--propertiesjad", jad)), new DeviceEntry("Moto 240", null, "devices/moto240/device.xml", true, false),
			J2SEDevice.class);
		emulator.initMIDlet(true);
		if (screen == null) {
			screen = Image.createImage(240, 300);
		}
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// Waits at most 100 x 20 ms = 2 s for a current Displayable. If none appears, canvas stays
		// null and the next reflective call fails.
		for (int i = 0; i < 100 && (canvas = Display.getDisplay(midlet).getCurrent()) == null; i++) {
			sleep(20);
		}
		// the game's own loop paints the first frames; then the test paces the frames itself
		for (int i = 0; i < 250 && getInt("GameCanvas", "screen") == 0; i++) {
			sleep(20);
		}
		set("GloftFBPT", "display", null);
		// Clearing GloftFBPT.display stops the game's own loop (the exit test sets it back to run
		// that loop once). The pause lets that loop see it before tick() paints.
		sleep(300);
		// the seed of GameCanvas.nextRandom is taken from the clock: a fixed one makes every run play the same
		set("GameCanvas", "randomSeed", Integer.valueOf(7));
	}

	public static void start() {
		start("GloftFBPT.jad");
	}

	/* a first run through the language menu (English) and the sound prompt (no) to the main menu */
	public static void startToMenu() {
		start();
		press(FIRE);
		press(DOWN);
		press(FIRE);
	}

	/* moves the menu cursor to the item whose code is given and selects it */
	public static void choose(int code) {
		// Steps down at most 20 times. If the code is not in the current menu, FIRE selects
		// whatever is under the cursor.
		for (int i = 0; i < 20 && ((int[]) get("GameCanvas", "currentMenu"))[getInt("GameCanvas", "menuItem")] != code; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/* the cheat keys (# 1 3 7 9) that open every cell */
	public static void cheat() {
		// The codes of '#', '1', '3', '7', '9', sent in that order.
		press(35);
		press(49);
		press(51);
		press(55);
		press(57);
	}

	/* from the main menu into cell 'cell' of tower 'world' (0-based), all cells opened by the cheat */
	public static void enterCell(int world, int cell) {
		cheat();
		choose(3);
		// Tower items start at 17.
		choose(17 + world);
		// Cell items are 22 + 8 per tower + cell, e.g. tower 1, cell 6 is 22 + 8 + 6 = 36.
		choose(22 + 8 * world + cell);
	}

	/* ticks until the cell's phase (GameEngine.state) is 'state', at most 'limit' ticks */
	public static void tickUntilState(int state, int limit) {
		// Returns quietly when the limit runs out; callers assert the state themselves.
		for (int i = 0; i < limit && state() != state; i++) {
			tick(1);
		}
	}

	/* a first run into cell 'cell' of tower 'world' (0-based), ticked on to play (state 0) */
	public static void enter(int world, int cell) {
		startToMenu();
		enterCell(world, cell);
		toPlay();
	}

	/* from the cell list into cell 'cell' of tower 'world' again, ticked on to play (state 0) */
	public static void again(int world, int cell) {
		choose(22 + 8 * world + cell);
		toPlay();
	}

	/* checks a cell is running and ticks it on to play (state 0) */
	private static void toPlay() {
		// Fails at once if the selected item did not start a cell.
		assertEquals(4, getInt("GameCanvas", "screen"));
		tickUntilState(0, 200);
		assertEquals(0, state());
	}

	/* waits for the result box (16 frames at least), ends it with a key and checks the cell list of tower 'world' is back */
	public static void leaveResult(int world) {
		tick(16);
		// After the 16 ticks, at most 80 more for the message to show.
		for (int i = 0; i < 80 && !((Boolean) get("GameEngine", "messageShown")).booleanValue(); i++) {
			tick(1);
		}
		press(FIRE);
		// Screen 14 with menu 2 + world is the cell list of that tower, e.g. menu 2 for tower 0.
		assertEquals(14, getInt("GameCanvas", "screen"));
		assertEquals(2 + world, getInt("GameCanvas", "menuIndex"));
	}

	/* plays cell 'cell' of tower 'world' again without keys to its end, a miss, and back to the cell list */
	public static void missAgain(int world, int cell, int ticks) {
		again(world, cell);
		tickUntilState(2, ticks);
		assertEquals(2, state());
		assertEquals(0, grade());
		leaveResult(world);
	}

	/* in a type 50 cell (1-1): the key when the wave reaches its end (controller params 4 and 6), on to the result */
	public static void winWave() {
		int[] p = controllerParams();
		// p is the array the controller holds, so its entries change as ticks run.
		for (int i = 0; i < 200 && p[4] < p[6]; i++) {
			tick(1);
		}
		press(FIRE);
		tickUntilState(2, 300);
	}

	/* the running cell's phase (GameEngine.state): 0 play, 2 the result */
	public static int state() {
		return getInt("GameEngine", "state");
	}

	/* the grade of the cell just played (GameEngine.moveStep): 0 missed, up to 3 */
	public static int grade() {
		return getInt("GameEngine", "moveStep");
	}

	/* the running cell's actor 'index' (GameEngine.cellActors) */
	public static Object actor(int index) {
		return element(get("GameEngine", "cellActors"), index);
	}

	/* the running cell's player (GameEngine.cellPlayer) */
	public static Object player() {
		return get("GameEngine", "cellPlayer");
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static Graphics graphics() {
		return screen.getGraphics();
	}

	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so colours compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	public static void tick(int count) {
		for (int i = 0; i < count; i++) {
			// Image.getGraphics creates a new Graphics each time, so no clip or translation
			// carries over from the last frame.
			call(canvas, "paint", screen.getGraphics());
		}
	}

	/* presses and releases a key (device key code), a tick each */
	public static void press(int keyCode) {
		// Each half gets its own paint, so the game sees the key down for exactly one frame.
		hold(keyCode, true);
		tick(1);
		hold(keyCode, false);
		tick(1);
	}

	/* presses (down) or releases a key, without a tick */
	public static void hold(int keyCode, boolean down) {
		call(canvas, down ? "keyPressed" : "keyReleased", Integer.valueOf(keyCode));
	}

	public static void press(int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	public static Class<?> type(String name) {
		try {
			// Uses the canvas's loader because each restart loads the game's classes anew; the
			// test's own loader would not find this run's classes. Needs canvas to be set.
			return Class.forName(name, true, canvas.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(String cls, String name) throws Exception {
		// getDeclaredField looks only in that class, not in its superclasses.
		Field f = type(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/* a static field of the game, e.g. get("GameCanvas", "menuIndex") */
	public static Object get(String cls, String name) {
		try {
			return field(cls, name).get(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static int getInt(String cls, String name) {
		// Number covers byte, short, int and long fields alike; a boolean or object field throws
		// ClassCastException.
		return ((Number) get(cls, name)).intValue();
	}

	public static void set(String cls, String name, Object value) {
		try {
			field(cls, name).set(null, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/* a field of one of the game's objects, e.g. an Actor's params */
	public static Object fieldOf(Object target, String name) {
		try {
			// Only the object's own class is searched, unlike call(), which walks up the
			// superclasses.
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/* an int field of one of the game's objects, e.g. an Actor's posX */
	public static int fieldInt(Object target, String name) {
		return ((Number) fieldOf(target, name)).intValue();
	}

	/* an Actor's x */
	public static int posX(Object actor) {
		return fieldInt(actor, "posX");
	}

	/* an Actor's y */
	public static int posY(Object actor) {
		return fieldInt(actor, "posY");
	}

	/* an Actor's params */
	public static int[] params(Object actor) {
		return (int[]) fieldOf(actor, "params");
	}

	/* the params of the running cell's controller (GameEngine.layerActors[layerIndex]) */
	public static int[] controllerParams() {
		return params(element(get("GameEngine", "layerActors"), getInt("GameEngine", "layerIndex")));
	}

	/**
	 * Each index goes one level deeper: element(a, 2, 3) is a[2][3]. With no index the array
	 * itself comes back, and primitives come back boxed.
	 */
	public static Object element(Object array, int... index) {
		for (int i : index) {
			array = Array.get(array, i);
		}
		return array;
	}

	/* calls a method of the game by name and argument count: on a class name (static) or an object */
	public static Object call(Object target, String name, Object... args) {
		// A String target is always taken as a class name, so no method of a String object can be
		// called this way.
		Class<?> cls = target instanceof String ? type((String) target) : target.getClass();
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
				// The first method matching by name and argument count wins, searching the class
				// before its superclasses. Overloads with the same count are not told apart.
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(target instanceof String ? null : target, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						// Unwraps the game's own exception so the failure shows it rather than the
						// reflection wrapper.
						throw new IllegalStateException(e.getCause());
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		throw new IllegalArgumentException(name);
	}
}
