/*
 * Tests the menus, text and settings by starting the game headless through GameDriver, pressing
 * keys and reading or calling the game's static members by reflection. Each test begins with start
 * or startToMenu, so the in-memory record store is empty at its start. The helpers read the
 * current menu index, format a number through formatNumber into digitBuffer, and cut one text out
 * of a table using its offset and length.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/* the menus, the text and the settings: start, language, sound, help and about, exit */
public class MenusTest {

	private static int menu() {
		return GameDriver.getInt("GameCanvas", "menuIndex");
	}

	/* the number GameCanvas formats, in the current language */
	private static String number(int value) {
		// formatNumber returns how many bytes it wrote into digitBuffer, so only that many are
		// taken; 10 and -1 are passed as they stand.
		int count = ((Integer) GameDriver.call("GameCanvas", "formatNumber", value, 10, -1)).intValue();
		return new String((byte[]) GameDriver.get("GameCanvas", "digitBuffer"), 0, count);
	}

	private static String text(int table, int code) {
		byte[] data = ((byte[][]) GameDriver.get("GameCanvas", "textTables"))[table];
		// The offset comes first because getTextLength needs it as its third argument.
		int start = ((Integer) GameDriver.call("GameCanvas", "getTextOffset", table, code)).intValue();
		int length = ((Integer) GameDriver.call("GameCanvas", "getTextLength", table, code, start)).intValue();
		return new String(data, start, length);
	}

	@Test
	public void firstRunAsksLanguageAndSoundThenLaterRunsKeepThem() {
		GameDriver.start();
		// With the store empty, the game opens menu 13 first, the one startToMenu answers with
		// FIRE.
		assertEquals(13, menu());
		GameDriver.press(GameDriver.DOWN);
		assertEquals(3, GameDriver.getInt("GameCanvas", "menuItem"));
		// choose presses DOWN until the selected item's code is 72; the assertions show this sets
		// language 3 and raises prompt 56, which FIRE answers with sound on.
		GameDriver.choose(72);
		assertEquals(3, GameDriver.getInt("GameEngine", "languageIndex"));
		assertEquals(56, GameDriver.getInt("GameCanvas", "pendingCode"));
		GameDriver.press(GameDriver.FIRE);
		assertTrue(((Boolean) GameDriver.get("GameEngine", "soundEnabled")).booleanValue());
		assertEquals(14, GameDriver.getInt("GameCanvas", "screen"));
		assertEquals(15, menu());
		assertEquals("Optionen", text(0, 4));

		// restart loads the game's classes anew but keeps the record store, so the main menu, the
		// language and its text come back from storage.
		GameDriver.restart("GloftFBPT.jad");
		assertEquals(15, menu());
		assertEquals(3, GameDriver.getInt("GameEngine", "languageIndex"));
		assertEquals("Optionen", text(0, 4));
	}

	private static byte[] bytes(InputStream in) throws Exception {
		// Reads exactly in.available() bytes, so it suits only streams that report every remaining
		// byte as available, such as a ByteArrayInputStream.
		byte[] data = new byte[in.available()];
		new DataInputStream(in).readFully(data);
		return data;
	}

	/* a pack from a stream that has only a part of it available at a time (as a JAR's) decodes as from a file */
	@Test
	public void packsAreReadWholeFromAStreamInParts() throws Exception {
		GameDriver.start();
		byte[] pack = bytes(GameDriver.type("GameCanvas").getResourceAsStream("/t"));
		// SequenceInputStream reports only the current part as available (1000 bytes at first), so
		// decompressStream must keep reading until the pack ends; the pack must be longer than
		// 1000 bytes.
		InputStream parts = new SequenceInputStream(new ByteArrayInputStream(pack, 0, 1000),
			new ByteArrayInputStream(pack, 1000, pack.length - 1000));
		byte[] whole = bytes((InputStream) GameDriver.call("GameCanvas", "decompressStream", new ByteArrayInputStream(pack)));
		assertTrue(whole.length > pack.length);
		assertTrue(Arrays.equals(whole, bytes((InputStream) GameDriver.call("GameCanvas", "decompressStream", parts))));
	}

	@Test
	public void languageMenuReloadsTheTextAndNumbersFollowTheLanguage() {
		GameDriver.startToMenu();
		// The language chosen by startToMenu groups thousands with a comma.
		assertEquals("12,345", number(12345));
		GameDriver.choose(4);
		GameDriver.choose(69);
		GameDriver.choose(71);
		assertEquals(11, menu());
		assertEquals(1, GameDriver.getInt("GameEngine", "languageIndex"));
		// In language 1 the group separator is a space and, as 1234 shows, is used only from five
		// digits up.
		assertEquals("12 345", number(12345));
		assertEquals("1234", number(1234));
		GameDriver.choose(69);
		GameDriver.choose(72);
		assertEquals("12.345", number(12345));
	}

	@Test
	public void soundIsSwitchedByThePromptAndTheOptions() {
		GameDriver.startToMenu();
		assertFalse(((Boolean) GameDriver.get("GameEngine", "soundEnabled")).booleanValue());
		GameDriver.choose(4);
		GameDriver.choose(68);
		assertTrue(((Boolean) GameDriver.get("GameEngine", "soundEnabled")).booleanValue());
		GameDriver.choose(67);
		assertFalse(((Boolean) GameDriver.get("GameEngine", "soundEnabled")).booleanValue());
		// After sound is switched off, slot 2 of menu row 11 holds 68, the code that switched it
		// on.
		assertEquals(68, ((int[][]) GameDriver.get("GameCanvas", "menuTable"))[11][2]);
	}

	@Test
	public void helpPagesWithTheSoftKeyAndAboutShowsTheVersion() {
		GameDriver.startToMenu();
		GameDriver.choose(5);
		assertEquals(7, menu());
		int pages = 1;
		// Each SOFT_LEFT turns a help page until textOverflow becomes true; the loop stops at 10
		// pages.
		while (!((Boolean) GameDriver.get("GameCanvas", "textOverflow")).booleanValue() && pages < 10) {
			GameDriver.press(GameDriver.SOFT_LEFT);
			pages++;
		}
		assertTrue(pages >= 2 && pages < 10);
		// One more SOFT_LEFT past the last page resets pressCount to 0.
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(0, GameDriver.getInt("GameCanvas", "pressCount"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.choose(7);
		assertEquals(8, menu());
		// On menu 8, numericArgs holds the three parts of the version.
		int[] args = (int[]) GameDriver.get("GameCanvas", "numericArgs");
		assertEquals("1.0.2", args[0] + "." + args[1] + "." + args[2]);
	}

	@Test
	public void exitAsksFirstAndYesEndsTheMidlet() {
		GameDriver.startToMenu();
		GameDriver.choose(8);
		assertEquals(57, GameDriver.getInt("GameCanvas", "pendingCode"));
		// FIRE on exit prompt 57 keeps the game running on the main menu.
		GameDriver.press(GameDriver.FIRE);
		assertEquals(14, GameDriver.getInt("GameCanvas", "screen"));
		assertEquals(15, menu());
		GameDriver.choose(8);
		GameDriver.choose(54);
		assertEquals(5, GameDriver.getInt("GameCanvas", "screen"));
		// GameDriver cleared this field at start; setting it again lets run act on screen 5 and
		// clear it, which the null check shows.
		GameDriver.set("GloftFBPT", "display", Display.getDisplay(MIDletBridge.getCurrentMIDlet()));
		GameDriver.call(GameDriver.canvas, "run");
		assertNull(GameDriver.get("GloftFBPT", "display"));
	}
}
