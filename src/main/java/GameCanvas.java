/*
 * Runs a MIDP game on a Canvas. run repaints at a target frame rate and re-queues itself through
 * Display.callSerially, and each paint turns the raw key mask into newly pressed and released bits
 * before passing the Graphics to GameEngine.tick. The class also holds a static toolkit that
 * GameEngine calls into: zero-separated text tables with a paged, word-wrapping layout that reads
 * inline escape codes, an LZMA decoder that unpacks a resource into chunks read only forward, RMS
 * storage of settings and progress, a stack-based menu and confirmation dialog, and a promotion
 * screen built from application properties. Almost all state is static and shared. The carry and
 * page buffers hold whichever text was laid out last, so each draw call either resets that layout
 * or relies on it, as drawMenu does when it reads maxCarryWidth right after drawTextBlock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	public static String	version;
	/**
	 * Major, minor and micro version that drawScreen passes as numeric args 0-2 for entry 0; stays
	 * 1, 0, 0 unless readVersion finds digits in the MIDlet-Version property.
	 */
	public static int[]		versionDigits		= { 1, 0, 0 };
	/**
	 * Set by onPause and cleared by onResume, which then makes this canvas current on the display
	 * again.
	 */
	public static boolean	paused;
	/**
	 * While true, run skips the repaint and frame wait and paint returns at once, so the engine
	 * does not tick.
	 */
	public static boolean	hidden;
	/**
	 * Re-entrancy guard around the engine tick in paint; a paint that arrives while another is
	 * still running is dropped.
	 */
	public static volatile boolean painting;
	public static GameEngine engine;
	public static Thread	gameThread;
	public static Graphics graphics;
	/**
	 * Current screen id shared with GameEngine; run destroys the MIDlet once it becomes 5, and 11
	 * marks the confirmation dialog that updateScreen draws.
	 */
	public static int		screen;
	public static long		frameStart;
	/**
	 * Page index of the paged text drawn by drawScreen; action 11 advances it and actions 5 and 7
	 * reset it to 0.
	 */
	public static int		pressCount;
	/**
	 * Key mask as of the previous paint; paint copies keys here after deriving the edge masks.
	 */
	public static int		lastKeys;
	/**
	 * Bits that are down now but were not at the previous paint, i.e. keys pressed since the last
	 * frame.
	 */
	public static int		pressedKeys;
	/**
	 * Bits that were down at the previous paint and are up now, i.e. keys released since the last
	 * frame; the cheat check in paint reads the value left by the previous frame.
	 */
	public static int		justPressed;
	/**
	 * Current key mask written by keyPressed and keyRepeated; each press replaces the whole mask,
	 * so only the latest key is held.
	 */
	public static int		keys;
	/**
	 * Releases that arrived before any paint saw the press; paint removes them from keys only
	 * after one tick, so a very quick tap still counts as pressed for one frame.
	 */
	public static int		releasedKeys;
	/**
	 * While positive, keyPressed and keyRepeated ignore input; run counts it down once per visible
	 * frame, and releases are still processed.
	 */
	public static int		keyLockTicks;

	private static boolean	keyQueueEnabled		= false;
	/**
	 * Holds up to 16 press and release events while queueing is on; further events are dropped
	 * until clearKeyQueue or enableKeys empties it.
	 */
	private static int[]	keyQueue			= new int[16];
	private static int		keyQueueSize;
	/**
	 * State of the linear congruential generator in nextRandom, seeded from the clock when the
	 * class loads.
	 */
	public static int		randomSeed			= (int) System.currentTimeMillis();
	/**
	 * Set from drawText's result in drawScreen: true when the page at pressCount is the last,
	 * which makes action 11 wrap back to page 0.
	 */
	public static boolean	textOverflow		= false;
	/**
	 * Target frames per second; run waits 1000 / frameRate ms per frame, which is 66 ms at 15
	 * because of integer division.
	 */
	public static int		frameRate			= 15;
	/**
	 * Position reached in cheatCodeMasks; each matching release advances it and any other release
	 * sends it back to 0.
	 */
	public static int		cheatIndex			= 0;
	/**
	 * Release sequence that unlocks every level: the mapKeyCode masks of key codes 35, 49, 51, 55
	 * and 57, in that order.
	 */
	public static final int[] cheatCodeMasks	= { 524288, 2, 8, 128, 512 };
	/**
	 * Once set, level entries are playable and drawn as unlocked whatever GameEngine.unlockFlags
	 * holds.
	 */
	public static boolean	cheatUnlocked		= false;

	/**
	 * Up to 8 tables of zero-terminated text entries, filled by setTextTable; table 7 holds the
	 * promotion texts and resetAssets releases it.
	 */
	public static byte[][]	textTables			= new byte[8][];
	/**
	 * For each table, the start offset of every entry after the first, read as unsigned 16-bit
	 * values.
	 */
	public static short[][] textOffsets		= new short[8][];

	// text layout state
	public static int		lastTable;
	/**
	 * Together with lastTable, names the entry whose layout the carry and page buffers hold;
	 * drawText lays out again only when the pair changes, and the block drawers set lastTable to
	 * -1 to force that.
	 */
	public static int		lastEntry;
	/**
	 * Index into the fonts array used for glyph widths and drawing; escape code 102 changes it in
	 * the middle of a text.
	 */
	public static byte		currentFont;
	/**
	 * Palette chosen by escape code 112 during layout; each page's value is saved in pageFlag.
	 */
	public static byte		lineIndex;
	/**
	 * Next numericArgs slot to use; escape 110, and escape 105 without digits, read it and advance
	 * it.
	 */
	public static byte		spanIndex;
	/**
	 * Extra vertical gap between wrapped lines, taken from the starting font's lineSpacing when a
	 * new entry is laid out.
	 */
	public static int		lineHeight;

	// line break buffers
	public static int[]		carryEnds			= new int[90];
	/**
	 * Pixel width of each laid-out line; carryEnds holds the text position where that line stops
	 * and carryFonts the font that sets its height.
	 */
	public static int[]		carryWidths			= new int[90];
	/**
	 * Font index per line, kept as the tallest font switched to on that line so its height fits
	 * every glyph.
	 */
	public static byte[]	carryFonts			= new byte[90];
	/**
	 * Index of the line being built, so the buffers hold carryCount + 1 lines; growCarry advances
	 * it.
	 */
	public static int		carryCount;

	/**
	 * Text position where each page after the first begins; the entry after the last page holds
	 * the entry's end, which is how drawTextLines detects the last page.
	 */
	public static int[]		pageEnds			= new int[10];
	/**
	 * Index of each page's first line in the carry buffers; the next page's value bounds the lines
	 * drawn for a page.
	 */
	public static int[]		pageStarts			= new int[10];
	/**
	 * Sum of line heights and gaps on each page, used to centre the page vertically.
	 */
	public static int[]		pageWidths			= new int[10];
	/**
	 * Width of each page's widest line, used to work out the horizontal margin.
	 */
	public static int[]		pageHeights			= new int[10];
	/**
	 * spanIndex at the page start, so numeric args resume at the right slot when that page is
	 * drawn on its own.
	 */
	public static byte[]	pageAlign			= new byte[10];
	/**
	 * Font in effect at the page start.
	 */
	public static byte[]	pageFont			= new byte[10];
	/**
	 * Palette in effect at the page start; drawTextLines applies it to that font before drawing.
	 */
	public static byte[]	pageFlag			= new byte[10];
	/**
	 * Number of pages laid out so far; layoutLine stops once it passes the page asked for.
	 */
	public static byte		pageCount;

	/**
	 * Values substituted in order by escape 110 (formatted number) and escape 105 (icon frame);
	 * setNumericArg ignores indexes of 10 or more.
	 */
	public static int[]		numericArgs			= new int[10];

	// digit layout buffer
	public static byte[]	digitBuffer			= new byte[20];
	/**
	 * Output character for each digit value, indexed by value % radix, so formatNumber can handle
	 * radixes up to 16.
	 */
	public static final byte[] digitChars		= { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102 };
	/**
	 * Thousands separator per GameEngine.languageIndex (0-6); a value of 32 also drops the
	 * separator for four-digit numbers.
	 */
	public static final byte[] separatorChars	= { 44, 32, 32, 46, 46, 46, 46 };

	// resource stream and LZMA decoder state
	public static int[]		streamOffsets;
	/**
	 * Number of offsets read from the decoded resource; the last offset only marks the end, so
	 * chunks 0..streamCount-2 exist.
	 */
	public static int		streamCount;
	/**
	 * Index of the chunk at the stream's current position; the stream cannot rewind, so readChunk
	 * refuses lower indexes.
	 */
	public static int		streamPos;
	public static InputStream dataStream;
	/**
	 * Compressed bytes read by the range decoder, with inputLength and inputPos as bound and
	 * cursor.
	 */
	public static byte[]	lzmaInput;
	public static int		inputLength;
	/**
	 * Range coder state kept in longs so unsigned 32-bit arithmetic cannot overflow.
	 */
	public static long		rangeRange;
	public static long		rangeCode;
	/**
	 * Decompressed output written by decodeLzma; decompressStream wraps it in a stream and then
	 * drops this reference.
	 */
	public static byte[]	decodedBuffer;
	public static int		inputPos;
	/**
	 * Adaptive 11-bit LZMA probabilities, each starting at 1024 (one half); allocated per decode
	 * and released afterwards.
	 */
	private static short[]	probs;
	/**
	 * One-byte placeholder content written by ensureRecords.
	 */
	private static final byte[] oneByte= new byte[1];

	// saved settings
	public static byte		saveFlag			= 0;
	/**
	 * 1 while a campaign is in progress; it selects menu rows 14 or 16 in setMenu and makes action
	 * 2 ask for confirmation first.
	 */
	public static byte		campaignSaved			= 0;
	/**
	 * Set to 1 and saved the first time action 6 runs; while it is 0, drawMenu draws a badge next
	 * to item 6.
	 */
	public static byte		moreGamesSeen		= 0;

	// menu tool
	public static int[]		stackScreen			= new int[8];
	public static int[]		stackMenu				= new int[8];
	public static int[]		stackItem				= new int[8];
	public static int		stackTop			= -1;

	/**
	 * Row of menuTable in use; currentMenu is that row itself, so changes written into menuTable
	 * show at once.
	 */
	public static int		menuIndex;
	/**
	 * Index in currentMenu of the highlighted item, kept within 2..length-3.
	 */
	public static int		menuItem;
	public static int[]		currentMenu;
	/**
	 * Items in the row without the hidden bit 131072; selectableCount also leaves out those with
	 * the disabled bit 65536.
	 */
	public static int		itemCount;
	public static int		selectableCount;
	/**
	 * True when loadUrls enables at least one promotion entry; setMenu then swaps main menu 0 for
	 * a row that adds action 6.
	 */
	public static boolean	anyUnlocked			= false;
	/**
	 * Set when the first property read by loadUrls equals 1; it disables the grouped links and
	 * entry 5 and changes how entry 6 is drawn.
	 */
	public static boolean	orangeMode			= false;
	/**
	 * Control the badge beside item 6 in drawMenu: showIcon draws it, and showLock repaints its
	 * area on frames that are not full redraws.
	 */
	public static boolean	showIcon			= true;
	public static boolean	showLock			= false;
	/**
	 * Requests a full redraw of the promotion screen into the back buffer on the next
	 * drawScreenFrame.
	 */
	public static boolean	needsRedraw;
	/**
	 * Each row holds: [0] the text table for its labels, [1] the title entry or -1, [2..length-3]
	 * item actions, [length-2] the action for key mask 32768 and [length-1] the action for key
	 * mask 65536, where -1 means none. Action 10 runs the highlighted item and 12 goes back.
	 * executeAction rewrites [6][5], [11][2] and [10][4] to flip the sound toggle.
	 */
	public static int[][]	menuTable			= { { 0, 0, 2, 3, 4, 5, 7, 8, -1, 10 }, { 0, 16, 17, 18, 19, 20, 12, 10 },
											{ 0, 21, 22, 23, 24, 25, 26, 27, 28, 29, 12, 10 },
											{ 0, 21, 30, 31, 32, 33, 34, 35, 36, 37, 12, 10 },
											{ 0, 21, 38, 39, 40, 41, 42, 43, 44, 45, 12, 10 },
											{ 0, 21, 46, 47, 48, 49, 50, 51, 52, 53, 12, 10 },
											{ 0, -1, 14, 15, 65, 67, 5, 8, -1, 10 }, { 0, 5, 12, 11 }, { 0, 7, 12, 11 },
											{ 0, -1, 54, 55, -1, 10 }, { 0, -1, 14, 65, 67, 5, 8, -1, 10 },
											{ 0, 4, 67, 69, 12, 10 },
											{ 0, 69, 70, 71, 72, 73, 74, 75, 76, 12, 10 },
											{ 0, 69, 70, 71, 72, 73, 74, 75, 76, -1, 10 }, { 0, 0, 2, 1, 3, 4, 5, 7, 8, -1, 10 },
											{ 0, 0, 2, 3, 6, 4, 5, 7, 8, -1, 10 }, { 0, 0, 2, 1, 3, 6, 4, 5, 7, 8, -1, 10 },
											{ 0, 21, 24, 25, 27, 28, 29, 12, 10 }, { 0, 21, 30, 33, 35, 36, 37, 12, 10 },
											{ 0, 21, 38, 39, 40, 41, 42, 12, 10 }, { 0, 21, 46, 49, 50, 51, 47, 12, 10 } };
	/**
	 * Question passed to openDialog; it is also the text entry shown in the panel and the selector
	 * for answers 54 and 55.
	 */
	public static int		pendingCode			= 0;
	/**
	 * Screen and menu to return to, which action 55 restores when the dialog is dismissed.
	 */
	public static int		savedScreen			= 0;
	public static int		savedMenu				= 0;

	// promotion screen selection
	public static int		selectedIndex;

	/**
	 * blinkOn and blinkState let each half-second of drawBlink act only once: one gates drawing
	 * the highlighted label, the other gates the redraw request.
	 */
	public static boolean	blinkOn				= true;
	public static boolean	blinkState			= true;

	// promotion screen state
	public static int		scrollOffset		= 0;
	public static boolean	scrollDir			= true;
	/**
	 * Usable links in group 0 and group 1, counted by loadUrls and used for the popup height.
	 */
	public static int		urlCountWh			= 0;
	public static int		urlCountBs			= 0;
	/**
	 * 0 or 1 while entry 3 or 4 is selected, otherwise -1; selectedItem is the chosen link slot
	 * 0..3 inside that group.
	 */
	public static int		selectedGroup		= -1;
	public static int		selectedItem		= 0;
	/**
	 * Popup box geometry computed by drawUrlList and reused by drawSelectionFrame and by the
	 * partial redraws in update.
	 */
	public static int		popupHeight;
	public static int		popupWidth;
	public static int		popupY;
	public static int		popupX;
	/**
	 * Frames of the left and right arrows in sprites[18]; update switches to the pressed frames 1
	 * and 3 while their keys are held.
	 */
	public static int		arrowLeftFrame		= 0;
	public static int		arrowRightFrame		= 2;

	/**
	 * Property key suffixes for slots 0-2 of the two link groups; slot 3 uses the group key
	 * without a suffix.
	 */
	public static final String[] whSuffixes		= { "LOST", "ASP3", "BUBA" };
	public static final String[] bsSuffixes		= { "BRBO", "RF07", "MMN" };
	/**
	 * Links for entries 0, 1, 2, 5 and 6 in that order, read from properties, with missing ones
	 * stored as empty strings.
	 */
	public static String[]	urlSingles;
	/**
	 * Which of the 7 promotion entries can be selected.
	 */
	public static boolean[] menuEnabled;
	/**
	 * Two groups of four links read from properties, an empty string where a property is absent.
	 */
	public static String[][] urlGroups;

	/**
	 * The engine must exist before initMenuState runs, and readVersion runs once the canvas is
	 * current; the thread's single run call starts the frame loop, which then continues through
	 * callSerially.
	 */
	public GameCanvas() {
		engine = new GameEngine();
		GameEngine.initMenuState();
		Display.getDisplay(GloftFBPT.instance).setCurrent(this);
		readVersion();
		gameThread = new Thread(this);
		gameThread.start();
	}

	private void readVersion() {
		// Full-screen mode is set before the property is read, so it happens even when the version
		// is missing.
		setFullScreenMode(true);
		version = GloftFBPT.instance.getAppProperty("MIDlet-Version");
		if (version == null) {
			return;
		}
		// Only characters 0, 2 and 4 are read, so 1.2.3 gives {1, 2, 3}; a non-digit or a shorter
		// string leaves that slot at its default.
		for (int i = 0; i < 3; i++) {
			if (i * 2 < version.length()) {
				switch (version.charAt(i * 2)) {
				case 48:
					versionDigits[i] = 0;
					break;
				case 49:
					versionDigits[i] = 1;
					break;
				case 50:
					versionDigits[i] = 2;
					break;
				case 51:
					versionDigits[i] = 3;
					break;
				case 52:
					versionDigits[i] = 4;
					break;
				case 53:
					versionDigits[i] = 5;
					break;
				case 54:
					versionDigits[i] = 6;
					break;
				case 55:
					versionDigits[i] = 7;
					break;
				case 56:
					versionDigits[i] = 8;
					break;
				case 57:
					versionDigits[i] = 9;
					break;
				}
			}
		}
	}

	/**
	 * Clears paused and makes this canvas current again; if showNotify has not yet cleared hidden,
	 * it is called here so frames resume. The engine is resumed on every call, paused or not.
	 */
	public final void onResume() {
		if (paused) {
			paused = false;
			Display.getDisplay(GloftFBPT.instance).setCurrent(this);
			if (hidden) {
				showNotify();
			}
		}
		repaint();
		GameEngine.resumeGame(false);
	}

	/**
	 * Marks the canvas hidden first, so run stops ticking the engine, then lets the engine react
	 * to the pause.
	 */
	public final void onPause() {
		paused = true;
		if (!hidden) {
			hideNotify();
		}
		GameEngine.updatePause();
	}

	public static void refreshState() {
		GameEngine.stopMusic();
	}

	/**
	 * Each call runs one frame: it requests a repaint and busy-waits with Thread.yield until the
	 * frame time has passed, then queues itself through callSerially, so the first call runs on
	 * gameThread and later ones on the display's event thread.
	 */
	public final void run() {
		// Screen 5 is set when quitting is confirmed; the MIDlet is destroyed instead of a frame
		// being drawn.
		if (screen == 5) {
			GloftFBPT.instance.destroyApp(true);
		} else if (!hidden) {
			if (keyLockTicks > 0) {
				keyLockTicks--;
			}
			frameStart = System.currentTimeMillis();
			repaint();
			long elapsed;
			// A negative elapsed value, from the clock stepping back, ends the wait rather than
			// stalling it.
			do {
				elapsed = System.currentTimeMillis() - frameStart;
				Thread.yield();
			} while (elapsed >= 0 && elapsed < 1000 / frameRate);
		}
		// Without a display there is nowhere to queue the next frame, so the loop ends here.
		if (GloftFBPT.display == null) {
			return;
		}
		GloftFBPT.display.callSerially(this);
	}

	public final void hideNotify() {
		if (!hidden) {
			hidden = true;
		}
	}

	public final void showNotify() {
		if (hidden) {
			hidden = false;
		}
	}

	/**
	 * Derives the edge masks once per frame and runs the engine with this Graphics; deferred
	 * releases are applied only after the tick, so a press and release between two frames is still
	 * seen once.
	 */
	public final void paint(Graphics g) {
		// Uses justPressed from the previous frame, before it is recomputed below. Releasing keys
		// with masks 524288, 2, 8, 128 and 512 in order sets cheatUnlocked; a release without the
		// expected bit sends cheatIndex back to 0.
		if (justPressed != 0) {
			if ((justPressed & cheatCodeMasks[cheatIndex]) != 0) {
				cheatIndex++;
				if (cheatIndex == cheatCodeMasks.length) {
					cheatIndex = 0;
					cheatUnlocked = true;
				}
			} else {
				cheatIndex = 0;
			}
		}
		// Drops nested paints; the cheat check above has still run.
		if (painting) {
			return;
		}
		painting = true;
		// The guard is cleared before leaving so the next visible paint can tick.
		if (hidden) {
			painting = false;
			return;
		}
		// Edge detection: with lastKeys 4 and keys 0, pressedKeys is 0 and justPressed is 4.
		pressedKeys = (~lastKeys & keys);
		justPressed = (lastKeys & ~keys);
		lastKeys = keys;
		graphics = g;
		engine.tick();
		// A release that came before its press had been seen takes effect now, after the engine
		// has had one frame with the key down.
		if (releasedKeys != 0) {
			keys &= ~releasedKeys;
		}
		releasedKeys = 0;
		painting = false;
	}

	/**
	 * Stores value little-endian at pos and returns pos + 4; readInt reads it back the same way.
	 */
	private static int writeInt(byte[] data, int pos, int value) {
		data[pos++] = (byte) (value & 255);
		data[pos++] = (byte) (value >>> 8 & 255);
		data[pos++] = (byte) (value >>> 16 & 255);
		data[pos++] = (byte) (value >>> 24 & 255);
		return pos;
	}

	/**
	 * Little-endian 16-bit read; the result is signed, so callers mask it with 0xFFFF where
	 * offsets can pass 32767.
	 */
	public static short readShort(byte[] data, int pos) {
		return (short) (data[pos++] & 255 | (data[pos] & 255) << 8);
	}

	private static int readInt(byte[] data, int pos) {
		return (data[pos++] & 255 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos] & 255) << 24);
	}

	/**
	 * 32-bit linear congruential step that wraps on overflow; the unsigned shift returns the top
	 * 16 bits as a value 0..65535.
	 */
	public static int nextRandom() {
		randomSeed = 1664525 * randomSeed + 1013904223;
		return randomSeed >>> 16;
	}

	/**
	 * Returns value when it is positive, otherwise its negation, so 0 gives 0.
	 */
	public static int abs(int value) {
		if (value > 0) {
			return value;
		}
		return -value;
	}

	public static void collectGarbage() {
		System.gc();
	}

	/**
	 * Maps the key to one bit and replaces keys with it, so a second key pressed while one is held
	 * takes over.
	 */
	public final void keyPressed(int key) {
		if (keyLockTicks > 0) {
			return;
		}
		keys = mapKeyCode(key);
		if (keyQueueEnabled) {
			queueKey(keys, false);
		}
	}

	/**
	 * Repeats refresh the mask but are never queued.
	 */
	public final void keyRepeated(int key) {
		if (keyLockTicks > 0) {
			return;
		}
		keys = mapKeyCode(key);
	}

	/**
	 * If the last paint already saw this key down it is cleared at once; otherwise the release
	 * waits in releasedKeys so the press shows for one frame.
	 */
	public final void keyReleased(int key) {
		int keyMask = mapKeyCode(key);
		if ((lastKeys & keyMask) != 0) {
			keys &= ~keyMask;
		} else {
			releasedKeys |= keyMask;
		}
		// Releases are queued with bit 16777216 set, so readers of the queue can tell them from
		// presses.
		if (keyQueueEnabled) {
			queueKey(keyMask, true);
		}
	}

	/**
	 * Queueing always starts from an empty queue.
	 */
	public static void enableKeys() {
		keyQueueEnabled = true;
		clearKeyQueue();
	}

	public static void disableKeys() {
		keyQueueEnabled = false;
	}

	public static void clearKeyQueue() {
		keyQueueSize = 0;
	}

	/**
	 * Events past the 16th are dropped.
	 */
	private static void queueKey(int key, boolean released) {
		if (keyQueueSize < 16) {
			keyQueue[keyQueueSize] = (released ? key | 16777216 : key);
			keyQueueSize++;
		}
	}

	/**
	 * Callers keep index below getKeyQueueSize(); slots at or past it hold older events.
	 */
	public static int getQueuedKey(int index) {
		return keyQueue[index];
	}

	public static int getKeyQueueSize() {
		return keyQueueSize;
	}

	/**
	 * Maps a key code to a single bit; codes not listed give 0, which sets no bit.
	 */
	private static int mapKeyCode(int keyCode) {
		// Negative codes are treated like their positive values, so -1 and 1 both give 1024.
		if (keyCode < 0) {
			keyCode = -keyCode;
		}
		switch (keyCode) {
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		case 1:
			return 1024;
		case 6:
			return 2048;
		case 2:
			return 4096;
		case 5:
			return 8192;
		case 35:
			return 524288;
		case 42:
			return 262144;
		case 21:
			return 65536;
		case 22:
			return 32768;
		case 20:
			return 16384;
		default:
			return 0;
		}
	}

	/**
	 * offsets, when given, starts with a 16-bit entry count followed by that many little-endian
	 * 16-bit offsets; when null the offsets are rebuilt by scanning data for zero bytes.
	 */
	public static void setTextTable(int index, byte[] data, byte[] offsets) {
		textTables[index] = data;
		if (offsets == null) {
			buildTextOffsets(index);
		} else {
			short count = readShort(offsets, 0);
			textOffsets[index] = new short[count];
			for (int i = 0; i < count; i++) {
				// Shift binds looser than addition, so offset i is read at byte (i + 1) * 2, right
				// after the count.
				textOffsets[index][i] = readShort(offsets, i + 1 << 1);
			}
		}
	}

	/**
	 * Each zero byte ends an entry, and the position after it is stored as the start of the next:
	 * a 7-byte table with zeros at positions 2 and 6 gives offsets {3, 7}.
	 */
	private static void buildTextOffsets(int index) {
		int length = textTables[index].length;
		int zeroCount = 0;
		for (int i = 0; i < length; i++) {
			if (textTables[index][i] == 0) {
				zeroCount++;
			}
		}
		// The first pass counts terminators so the array is sized exactly.
		textOffsets[index] = new short[zeroCount];
		int slot = 0;
		for (int i = 0; i < length; i++) {
			if (textTables[index][i] == 0) {
				textOffsets[index][slot++] = (short) (i + 1);
			}
		}
	}

	/**
	 * Entry 0 starts at 0 and entry e at textOffsets[e - 1]; a bad table or entry index returns
	 * -1. With offsets {3, 7}, entry 1 starts at 3.
	 */
	public static int getTextOffset(int index, int entry) {
		if (index >= 0 && index < 8 && textTables[index] != null && textOffsets[index] != null) {
			if (entry >= 0 && entry < textOffsets[index].length) {
				if (entry == 0) {
					return 0;
				}
				return textOffsets[index][entry - 1] & '\uffff';
			}
		}
		return -1;
	}

	/**
	 * The length leaves out the zero terminator: with offsets {3, 7} and base 3, entry 1 is 7 - 3
	 * - 1 = 3 bytes. A negative base, as from a failed getTextOffset, gives -1.
	 */
	public static int getTextLength(int index, int entry, int base) {
		if (index >= 0 && index < 8 && textTables[index] != null && textOffsets[index] != null) {
			if (entry >= 0 && entry < textOffsets[index].length) {
				if (base >= 0) {
					return (textOffsets[index][entry] & '\uffff') - base - 1;
				}
			}
		}
		return -1;
	}

	public static void setNumericArg(int index, int value) {
		if (index < 10) {
			numericArgs[index] = value;
		}
	}

	/**
	 * Draws page number page of a word-wrapped entry inside the width by height box and returns
	 * true when that page is the last. The layout is cached per table and entry, so asking for the
	 * next page continues from where layout stopped.
	 */
	public static boolean drawText(Graphics g, Sprite[] fonts, Sprite font, int table, int entry, int fontIndex, int x, int y,
									int width, int height, int page, int align) {
		// A new entry clears the cached lines and pages and starts from fontIndex with its
		// lineSpacing as gap; the same pair keeps the pages already laid out.
		if (table != lastTable || entry != lastEntry) {
			pageCount = 0;
			carryCount = 0;
			lastTable = table;
			lastEntry = entry;
			currentFont = (byte) fontIndex;
			lineHeight = fonts[fontIndex].lineSpacing;
			lineIndex = 0;
			spanIndex = 0;
		}
		int start = getTextOffset(table, entry);
		int length = getTextLength(table, entry, start);
		return drawTextLines(g, fonts, font, textTables[table], start, length, x, y, width, height, page, align);
	}

	/**
	 * Lays out up to the requested page when needed, then draws that page's lines centred in the
	 * box, putting spanIndex and currentFont back afterwards so the cached layout state stays as
	 * it was.
	 */
	private static boolean drawTextLines(Graphics g, Sprite[] fonts, Sprite font, byte[] text, int start, int length,
											int x, int y, int width, int height, int page, int align) {
		int startX = x;
		// Layout resumes after the last line already laid out, so pages are computed only as far
		// as they are asked for.
		if (page >= pageCount) {
			int layoutStart = (pageCount != 0) ? (carryEnds[pageStarts[pageCount]] + 1) : start;
			int layoutLength = (pageCount != 0) ? (start + length - layoutStart) : length;
			layoutLine(fonts, font, text, layoutStart, layoutLength, width, height, page);
		}
		// Horizontal margin that centres the page's widest line; it feeds the right alignment
		// below.
		int offX = width - pageHeights[page] >> 1;
		// Vertical centring by the page's summed height: a 100-pixel box holding 60 pixels of
		// lines starts 20 below y.
		int baseY = y + (height - pageWidths[page] >> 1);
		byte savedSpan = spanIndex;
		// Numeric arg position, font and palette are set back to their values at the page start,
		// so a page drawn on its own shows what layout measured.
		spanIndex = pageAlign[page];
		byte savedFont = currentFont;
		currentFont = pageFont[page];
		fonts[currentFont].palette = pageFlag[page];
		int pageEnd = pageStarts[page + 1];
		for (int idx = pageStarts[page]; idx < pageEnd; idx++) {
			// Align bit 8 right-aligns each line inside the centred block and bit 1 centres each
			// line; otherwise lines start at x.
			if ((align & 8) != 0) {
				x = startX + width - offX - carryWidths[idx];
			} else if ((align & 1) != 0) {
				x = startX + (width - carryWidths[idx] >> 1);
			}
			// A line begins one byte after the previous line's end, which skips the break byte.
			int startPos = (idx != 0) ? (carryEnds[idx - 1] + 1) : start;
			int end = carryEnds[idx] - startPos;
			// A line whose tallest font is taller than the page's starting font is moved down by
			// the difference in height.
			drawLine(g, fonts, font, text, startPos, end, x,
				baseY + ((fonts[carryFonts[idx]].moduleHeights[0] & 255) - (fonts[currentFont].moduleHeights[0] & 255)));
			// No gap is added after the page's last line.
			if (idx < pageEnd - 1) {
				baseY += lineHeight + (fonts[carryFonts[idx]].moduleHeights[0] & 255);
			}
		}
		spanIndex = savedSpan;
		currentFont = savedFont;
		// The page is the last when the following page's start equals the entry's end.
		if (pageEnds[page + 1] == start + length) {
			return true;
		}
		return false;
	}

	/**
	 * Greedy word wrap: widths add up per glyph, each space records a fallback break, and when a
	 * line grows past width the text rewinds to that break. Lines are grouped into pages at most
	 * height pixels tall, and the method returns as soon as page number page is complete.
	 */
	private static void layoutLine(Sprite[] fonts, Sprite font, byte[] text, int start, int length, int width,
									int height, int page) {
		int end = start + length;
		int breakPos = 0;
		int breakX = 0;
		byte breakLayer = 0;
		byte breakSpan = 0;

		byte savedFont = currentFont;
		byte savedLine = lineIndex;
		byte savedSpan = spanIndex;
		boolean newLine = false;
		boolean firstLine = false;

		if (carryCount == 0) {
			carryWidths[0] = 0;
			pageEnds[0] = 0;
			pageStarts[0] = 0;
			pageFont[0] = savedFont;
			pageAlign[0] = 0;
			carryFonts[0] = savedFont;
			pageFlag[0] = savedLine;
			firstLine = true;
		}

		for (int pos = start; pos < end; pos++) {
			int ch;
			// Bytes above 32 are glyphs or escapes; 32 offers a break, 10 forces one, and other
			// bytes below 32 are skipped.
			if ((ch = (text[pos] & 255)) > 32) {
				// Byte 37 starts an escape, and the next byte picks its kind.
				if (ch == 37) {
					if ((ch = (text[++pos] & 255)) == 110) {
						// Code 110: the next numeric arg is formatted and the width of each
						// character it yields is added.
						int count = formatNumber(numericArgs[spanIndex], 10, -1);
						for (int idx = 0; idx < count; idx++) {
							int glyph = Sprite.charMap[digitBuffer[idx]] & 255;
							int chIdx = fonts[currentFont].frameModules[glyph << 2] & 255;
							carryWidths[carryCount] += (fonts[currentFont].moduleWidths[chIdx] & 255)
								- fonts[currentFont].frameModules[(glyph << 2) + 1] + fonts[currentFont].frameModules[1] - 1;
						}
						spanIndex++;
					} else if (ch == 105) {
						int idx;
						if (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] != 32) {
							// Digits build up as idx * 10 + byte - 48: bytes 49 and 50 give 1,
							// then 1 * 10 + 50 - 48 = 12.
							int digit = text[++pos];
							while (true) {
								idx = digit - 48;
								if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] == 32) {
									break;
								}
								digit = idx * 10 + text[++pos];
							}
						} else {
							idx = numericArgs[spanIndex++];
						}
						if (font != null && idx < font.frames.length) {
							carryWidths[carryCount] += font.frameWidth(idx) + fonts[currentFont].frameModules[1];
						}
					} else if (ch == 102) {
						int fi = text[++pos];
						int fontIdx;
						while (true) {
							fontIdx = fi - 48;
							if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] == 32) {
								break;
							}
							fi = fontIdx * 10 + text[++pos];
						}
						if (fontIdx < fonts.length) {
							// The line keeps the tallest font it uses, so its height fits every
							// glyph.
							if (fonts[fontIdx].moduleHeights[0] > fonts[carryFonts[carryCount]].moduleHeights[0]) {
								carryFonts[carryCount] = (byte) fontIdx;
							}
							currentFont = (byte) fontIdx;
							// A font switch resets the palette to 0.
							lineIndex = 0;
						}
						// Skips the byte that ends the code and marks this point as a break
						// position.
						pos++;
						breakPos = pos;
					} else if (ch == 112) {
						int fi = text[++pos];
						int v;
						while (true) {
							v = fi - 48;
							if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] == 32) {
								break;
							}
							fi = v * 10 + text[++pos];
						}
						if (v < fonts[currentFont].paletteCount) {
							lineIndex = (byte) v;
						}
						pos++;
					} else if (ch == 106) {
						// forced page break
						pos++;
						// The line ends at this code, taking width, tallest font and arg position
						// from the last recorded break.
						carryEnds[carryCount] = pos;
						carryWidths[carryCount] = breakX;
						carryFonts[carryCount] = breakLayer;
						spanIndex = breakSpan;

						carryWidths[carryCount] -= fonts[currentFont].frameModules[1] - 1;
						// The page is closed after adding this line's height, and the next page
						// starts at the following line with the current font and palette.
						pageWidths[pageCount] += lineHeight + (fonts[carryFonts[carryCount]].moduleHeights[0] & 255);
						growPages();
						pageEnds[pageCount] = carryEnds[carryCount] + 1;
						pageStarts[pageCount] = carryCount + 1;
						pageAlign[pageCount] = spanIndex;
						pageFont[pageCount] = currentFont;
						pageFlag[pageCount] = lineIndex;
						firstLine = true;

						// A new empty line is opened only while text remains.
						if (pos < end - 1) {
							growCarry();
							carryWidths[carryCount] = 0;
							carryFonts[carryCount] = currentFont;
							breakPos = 0;
						}

						// Stops once the requested page has been closed.
						if (page < pageCount) {
							return;
						}
						savedFont = currentFont;
						savedLine = lineIndex;
						savedSpan = spanIndex;
					} else if (ch == 37) {
						int idx = Sprite.charMap[ch] & 255;
						int glyph = fonts[currentFont].frameModules[idx << 2] & 255;
						carryWidths[carryCount] += (fonts[currentFont].moduleWidths[glyph] & 255)
							- fonts[currentFont].frameModules[(idx << 2) + 1] + fonts[currentFont].frameModules[1] - 1;
					}
				} else {
					// Glyph advance: the width of the character's module, minus the second byte of
					// the character's frame entry, plus the second byte of frame 0's entry, minus
					// 1.
					int idx = Sprite.charMap[ch] & 255;
					int glyph = fonts[currentFont].frameModules[idx << 2] & 255;
					carryWidths[carryCount] += (fonts[currentFont].moduleWidths[glyph] & 255)
						- fonts[currentFont].frameModules[(idx << 2) + 1] + fonts[currentFont].frameModules[1] - 1;
				}

				int nextCh;
				// Wraps only when the line has a break position, so a single word wider than the
				// line stays on it. The glyph bytes 63, 33 and 58 never cause a wrap, which keeps
				// them on the line.
				if (carryWidths[carryCount] > width && breakPos > 0 && (nextCh = (text[pos] & 255)) != 63
					&& nextCh != 33 && nextCh != 58) {
					carryEnds[carryCount] = breakPos;
					carryWidths[carryCount] = breakX;
					carryFonts[carryCount] = breakLayer;
					spanIndex = breakSpan;
					// Rewinding to the break makes the loop start the next line just after it,
					// measuring the overflowing word again.
					pos = breakPos;
					newLine = true;
				}
			} else if (ch == 32) {
				breakPos = pos;
				breakX = carryWidths[carryCount];
				breakLayer = carryFonts[carryCount];
				breakSpan = spanIndex;
				carryWidths[carryCount] += (fonts[currentFont].moduleWidths[0] & 255) + fonts[currentFont].frameModules[1] - 1;
			} else if (ch == 10) {
				carryEnds[carryCount] = pos;
				newLine = true;
			}

			// The last byte always closes the current line at end.
			if (pos == end - 1) {
				carryEnds[carryCount] = end;
				newLine = true;
			}

			if (newLine) {
				// Drops the spacing added after the final glyph.
				carryWidths[carryCount] -= fonts[currentFont].frameModules[1] - 1;
				// A page's first line sets the page's height and widest-line values.
				if (firstLine) {
					pageWidths[pageCount] = (fonts[carryFonts[carryCount]].moduleHeights[0] & 255);
					pageHeights[pageCount] = carryWidths[carryCount];
					firstLine = false;
				} else {
					// Each further line adds the gap plus its font height; a line that would push
					// the page past height opens a new page with that line, using the font,
					// palette and arg position saved at the line's start.
					int step = lineHeight + (fonts[carryFonts[carryCount]].moduleHeights[0] & 255);
					pageWidths[pageCount] += step;
					if (pageWidths[pageCount] > height) {
						pageWidths[pageCount] -= step;
						growPages();
						// The new page begins just after the previous line's end.
						pageEnds[pageCount] = carryEnds[carryCount - 1] + 1;
						pageStarts[pageCount] = carryCount;
						pageWidths[pageCount] = (fonts[carryFonts[carryCount]].moduleHeights[0] & 255);
						pageHeights[pageCount] = carryWidths[carryCount];
						pageAlign[pageCount] = savedSpan;
						pageFont[pageCount] = savedFont;
						pageFlag[pageCount] = savedLine;
					} else if (carryWidths[carryCount] > pageHeights[pageCount]) {
						pageHeights[pageCount] = carryWidths[carryCount];
					}
				}

				if (pos < end - 1) {
					growCarry();
					carryWidths[carryCount] = 0;
					carryFonts[carryCount] = currentFont;
					breakPos = 0;
				}

				if (page < pageCount) {
					return;
				}
				// Snapshot of the state at the start of the next line, used if that line begins a
				// page.
				savedFont = currentFont;
				savedLine = lineIndex;
				savedSpan = spanIndex;
				newLine = false;
			}
		}

		// Closes the final page: the sentinel start is the entry's end and its first line index is
		// one past the last line.
		growPages();
		pageEnds[pageCount] = end;
		pageStarts[pageCount] = carryCount + 1;
	}

	/**
	 * Draws one laid-out line of length bytes from start, reading the same escapes as layoutLine;
	 * with a null Graphics it only moves the pen.
	 */
	private static void drawLine(Graphics g, Sprite[] fonts, Sprite font, byte[] text, int start, int length, int x,
									int y) {
		int curX = x;
		int curY = y;
		int end = start + length;
		for (int pos = start; pos < end; pos++) {
			int ch;
			if ((ch = (text[pos] & 255)) > 32) {
				if (ch == 37) {
					int code;
					if ((code = (text[++pos] & 255)) == 110) {
						int count = formatNumber(numericArgs[spanIndex], 10, -1);
						for (int idx = 0; idx < count; idx++) {
							int glyph = Sprite.charMap[digitBuffer[idx]] & 255;
							int chIdx = fonts[currentFont].frameModules[glyph << 2] & 255;
							if (g != null) {
								fonts[currentFont].drawModule(g, 0, glyph, curX, curY, 0, 0, 0);
							}
							curX += (fonts[currentFont].moduleWidths[chIdx] & 255) - fonts[currentFont].frameModules[(glyph << 2) + 1]
								+ fonts[currentFont].frameModules[1] - 1;
						}
						spanIndex++;
					} else if (code == 105) {
						int idx;
						if (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] != 32) {
							int digit = text[++pos];
							while (true) {
								idx = digit - 48;
								if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] == 32) {
									break;
								}
								digit = idx * 10 + text[++pos];
							}
						} else {
							idx = numericArgs[spanIndex++];
						}
						if (font != null && idx < font.frames.length) {
							if (g != null) {
								font.drawFrame(g, idx, curX, curY, 0, 0, 0);
							}
							curX += font.frameWidth(idx) + fonts[currentFont].frameModules[1];
						} else {
							continue;
						}
					} else if (code == 102) {
						int fi = text[++pos];
						int fontIdx;
						while (true) {
							fontIdx = fi - 48;
							if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] == 32) {
								break;
							}
							fi = fontIdx * 10 + text[++pos];
						}
						if (fontIdx < fonts.length) {
							// Moves the pen so the new font's glyphs share the line's bottom:
							// switching from a 12-pixel to a 9-pixel font moves down 3.
							curY += (fonts[currentFont].moduleHeights[0] & 255) - (fonts[fontIdx].moduleHeights[0] & 255);
							currentFont = (byte) fontIdx;
							// Each font switch starts with palette 0, as layoutLine resets its
							// palette too.
							fonts[fontIdx].palette = 0;
						}
						pos++;
					} else if (code == 112) {
						int fi = text[++pos];
						int v;
						while (true) {
							v = fi - 48;
							if (pos + 1 >= end || text[pos + 1] == 10 || text[pos + 1] == 32) {
								break;
							}
							fi = v * 10 + text[++pos];
						}
						if (v < fonts[currentFont].paletteCount) {
							fonts[currentFont].palette = v;
						}
						pos++;
					} else if (code == 106) {
						pos++;
					} else if (code == 37) {
						int idx = Sprite.charMap[code] & 255;
						int glyph = fonts[currentFont].frameModules[idx << 2] & 255;
						if (g != null) {
							fonts[currentFont].drawModule(g, 0, idx, curX, curY, 0, 0, 0);
						}
						curX += (fonts[currentFont].moduleWidths[glyph] & 255) - fonts[currentFont].frameModules[(idx << 2) + 1]
							+ fonts[currentFont].frameModules[1] - 1;
					}
				} else {
					int idx = Sprite.charMap[ch] & 255;
					int glyph = fonts[currentFont].frameModules[idx << 2] & 255;
					if (g != null) {
						fonts[currentFont].drawModule(g, 0, idx, curX, curY, 0, 0, 0);
					}
					curX += (fonts[currentFont].moduleWidths[glyph] & 255) - fonts[currentFont].frameModules[(idx << 2) + 1]
						+ fonts[currentFont].frameModules[1] - 1;
				}
			} else if (ch == 32 || ch == 10) {
				curX += (fonts[currentFont].moduleWidths[0] & 255) + fonts[currentFont].frameModules[1] - 1;
			}
		}
	}

	/**
	 * Moves to the next line, growing the three carry arrays by 90 entries when the index reaches
	 * their size; contents are copied and the old arrays are dropped before the garbage collector
	 * runs.
	 */
	private static void growCarry() {
		carryCount++;
		int length = carryEnds.length;
		if (carryCount >= length) {
			System.out.println("STR TOOLS WARNING: carry buffer is too small");
			int[][] grown = new int[2][length + 90];
			byte[] grownLayers = new byte[length + 90];
			for (int i = 0; i < length; i++) {
				grown[0][i] = carryEnds[i];
				grown[1][i] = carryWidths[i];
				grownLayers[i] = carryFonts[i];
			}
			carryEnds = null;
			carryWidths = null;
			carryFonts = null;
			collectGarbage();
			carryEnds = grown[0];
			carryWidths = grown[1];
			carryFonts = grownLayers;
		}
	}

	/**
	 * Does the same as growCarry for the seven page arrays, 10 entries at a time.
	 */
	private static void growPages() {
		pageCount++;
		int length = pageEnds.length;
		if (pageCount >= length) {
			System.out.println("STR TOOLS WARNING: page buffer is too small");
			int[][] grown = new int[4][length + 10];
			byte[][] grownBytes = new byte[3][length + 10];
			for (int i = 0; i < length; i++) {
				grown[0][i] = pageEnds[i];
				grown[1][i] = pageStarts[i];
				grown[2][i] = pageWidths[i];
				grown[3][i] = pageHeights[i];
				grownBytes[0][i] = pageAlign[i];
				grownBytes[1][i] = pageFont[i];
				grownBytes[2][i] = pageFlag[i];
			}
			pageEnds = null;
			pageStarts = null;
			pageWidths = null;
			pageHeights = null;
			pageAlign = null;
			pageFont = null;
			pageFlag = null;
			collectGarbage();
			pageEnds = grown[0];
			pageStarts = grown[1];
			pageWidths = grown[2];
			pageHeights = grown[3];
			pageAlign = grownBytes[0];
			pageFont = grownBytes[1];
			pageFlag = grownBytes[2];
		}
	}

	/**
	 * Draws an entry without wrapping: byte 10 starts a new line and flags position the block. It
	 * resets spanIndex and clears drawText's cache key because it reuses the carry buffers.
	 */
	public static void drawTextBlock(Graphics g, Sprite font, int dataIndex, int entry, int posX, int posY, int flags) {
		int start = getTextOffset(dataIndex, entry);
		int length = getTextLength(dataIndex, entry, start);
		carryCount = 0;
		spanIndex = 0;
		lastTable = -1;
		drawAlignedLine(g, font, null, textTables[dataIndex], start, length, posX, posY, flags);
	}

	public static void drawTextBlockWithIcons(Graphics g, Sprite font, Sprite icons, int dataIndex, int entry, int posX,
												int posY, int flags) {
		int start = getTextOffset(dataIndex, entry);
		int length = getTextLength(dataIndex, entry, start);
		carryCount = 0;
		spanIndex = 0;
		lastTable = -1;
		drawAlignedLine(g, font, icons, textTables[dataIndex], start, length, posX, posY, flags);
	}

	/**
	 * Measures an entry without drawing, leaving each line's width in carryWidths and the total
	 * height in Sprite.textHeight for maxCarryWidth and getFontHeight.
	 */
	public static void layoutText(Sprite font, Sprite icons, int dataIndex, int entry) {
		int start = getTextOffset(dataIndex, entry);
		int length = getTextLength(dataIndex, entry, start);
		carryCount = 0;
		spanIndex = 0;
		lastTable = -1;
		measureLine(font, icons, textTables[dataIndex], start, length);
	}

	/**
	 * Draws glyphs, formatted numbers (code 110) and icons (code 105, always taken from the
	 * numeric args) over one or more lines in a single font.
	 */
	private static void drawAlignedLine(Graphics g, Sprite font, Sprite icons, byte[] text, int start, int length, int x,
										int y, int align) {
		int curX = x;
		int maxH = font.moduleHeights[0] & 255;
		// 43 combines bits 1, 2, 8 and 32, and any of them needs the measured widths and height
		// first. Bit 8 moves x left by the full width and bit 1 by half; bit 32 moves y up by the
		// height and bit 2 by half. A 60-pixel line drawn with flags 17 at x 120 starts at 90.
		if ((align & 43) != 0) {
			measureLine(font, icons, text, start, length);
			if ((align & 8) != 0) {
				curX -= carryWidths[0];
			} else if ((align & 1) != 0) {
				curX -= carryWidths[0] >> 1;
			}
			if ((align & 32) != 0) {
				y -= Sprite.textHeight;
			} else if ((align & 2) != 0) {
				y -= Sprite.textHeight >> 1;
			}
		}
		int lineNo = 1;
		int lineY = y;
		int end = start + length;
		for (int pos = start; pos < end; pos++) {
			int ch;
			if ((ch = (text[pos] & 255)) > 32) {
				int idx;
				if (ch == 37) {
					int code;
					if ((code = (text[++pos] & 255)) == 110) {
						int count = formatNumber(numericArgs[spanIndex], 10, -1);
						for (int k = 0; k < count; k++) {
							int glyph = Sprite.charMap[digitBuffer[k]] & 255;
							int chIdx = font.frameModules[glyph << 2] & 255;
							font.drawModule(g, 0, glyph, curX, lineY, 0, 0, 0);
							curX += (font.moduleWidths[chIdx] & 255) - font.frameModules[(glyph << 2) + 1] + font.frameModules[1] - 1;
						}
						spanIndex++;
					} else if (code == 105) {
						int fi = numericArgs[spanIndex++];
						if (icons != null && fi < icons.frames.length) {
							icons.drawFrame(g, fi, curX, lineY, 0, 0, 0);
							curX += icons.frameWidth(fi) + font.frameModules[1];
							if (icons.frameHeight(fi) > maxH) {
								maxH = icons.frameHeight(fi);
							}
						}
					} else {
						idx = Sprite.charMap[code] & 255;
						int glyph = font.frameModules[idx << 2] & 255;
						font.drawModule(g, 0, idx, curX, lineY, 0, 0, 0);
						curX += (font.moduleWidths[glyph] & 255) - font.frameModules[(idx << 2) + 1] + font.frameModules[1] - 1;
					}
				} else {
					idx = Sprite.charMap[ch] & 255;
					int glyph = font.frameModules[idx << 2] & 255;
					font.drawModule(g, 0, idx, curX, lineY, 0, 0, 0);
					curX += (font.moduleWidths[glyph] & 255) - font.frameModules[(idx << 2) + 1] + font.frameModules[1] - 1;
				}
			} else if (ch == 32) {
				curX += (font.moduleWidths[0] & 255) + font.frameModules[1] - 1;
			} else if (ch == 10) {
				curX = x;
				if ((align & 8) != 0) {
					curX -= carryWidths[lineNo];
				} else if ((align & 1) != 0) {
					curX -= carryWidths[lineNo] >> 1;
				}
				lineNo++;
				// Line height is the font gap plus the tallest glyph or icon on the finished line,
				// which is then reset for the next one.
				lineY += font.lineSpacing + maxH;
				maxH = font.moduleHeights[0] & 255;
			}
		}
	}

	/**
	 * Measures as drawAlignedLine draws, without drawing: each byte 10 stores the finished line's
	 * width and adds the gap plus its tallest height to Sprite.textHeight.
	 */
	private static void measureLine(Sprite font, Sprite icons, byte[] text, int start, int length) {
		Sprite.textHeight = font.moduleHeights[0] & 255;
		int width = 0;
		int end = start + length;
		int maxH = font.moduleHeights[0] & 255;
		for (int pos = start; pos < end; pos++) {
			int ch;
			if ((ch = (text[pos] & 255)) > 32) {
				int idx;
				if (ch == 37) {
					int code;
					if ((code = (text[++pos] & 255)) == 110) {
						int count = formatNumber(numericArgs[spanIndex], 10, -1);
						for (int k = 0; k < count; k++) {
							int glyph = Sprite.charMap[digitBuffer[k]] & 255;
							int chIdx = font.frameModules[glyph << 2] & 255;
							width += (font.moduleWidths[chIdx] & 255) - font.frameModules[(glyph << 2) + 1] + font.frameModules[1] - 1;
						}
						spanIndex++;
					} else if (code == 105) {
						int fi = numericArgs[spanIndex++];
						if (icons != null && fi < icons.frames.length) {
							width += icons.frameWidth(fi) + font.frameModules[1];
							if (icons.frameHeight(fi) > maxH) {
								maxH = icons.frameHeight(fi);
							}
						}
					} else {
						idx = Sprite.charMap[code] & 255;
						int glyph = font.frameModules[idx << 2] & 255;
						width += (font.moduleWidths[glyph] & 255) - font.frameModules[(idx << 2) + 1] + font.frameModules[1] - 1;
					}
				} else {
					idx = Sprite.charMap[ch] & 255;
					int glyph = font.frameModules[idx << 2] & 255;
					width += (font.moduleWidths[glyph] & 255) - font.frameModules[(idx << 2) + 1] + font.frameModules[1] - 1;
				}
			} else if (ch == 32) {
				width += (font.moduleWidths[0] & 255) + font.frameModules[1] - 1;
			} else if (ch == 10) {
				// Removes the trailing spacing so the width ends at the last glyph.
				carryWidths[carryCount] = width - font.frameModules[1] + 1;
				growCarry();
				width = 0;
				Sprite.textHeight += font.lineSpacing + maxH;
				maxH = font.moduleHeights[0] & 255;
			}
		}
		carryWidths[carryCount] = width - font.frameModules[1] + 1;
		// Resets the arg cursor so the draw that follows substitutes the same values.
		spanIndex = 0;
	}

	/**
	 * Writes value into digitBuffer with a separator every three digits and returns the character
	 * count; a negative digits argument means count them. For 12345 that is 5 digits and 1
	 * separator, written right to left as 1, 2, separator, 3, 4, 5, a count of 6. 0 gives one
	 * digit and negative values give 0.
	 */
	private static int formatNumber(int value, int radix, int digits) {
		int extra = 0;
		if (digits < 0) {
			int tmp = value;
			digits = 0;
			while (tmp >= 1) {
				tmp /= radix;
				digits++;
				if (digits % 3 == 0 && tmp >= 1) {
					extra++;
				}
			}
			if (value == 0) {
				digits = 1;
			}
		}
		// When the language's separator is 32, four-digit numbers such as 1234 get no separator.
		if (separatorChars[GameEngine.languageIndex] == 32 && digits == 4) {
			extra = 0;
		}
		int pos = extra;
		int rest = digits;
		while (rest != 0) {
			digitBuffer[rest - 1 + pos] = digitChars[value % radix];
			// After every third digit from the right, and only while more digits follow, the write
			// position moves left by one and the separator goes there.
			if ((digits - rest + 1) % 3 == 0 && rest > 1 && pos > 0) {
				pos--;
				digitBuffer[rest - 1 + pos] = separatorChars[GameEngine.languageIndex];
			}
			rest--;
			value /= radix;
		}
		return digits + extra;
	}

	public static int maxCarryWidth() {
		int max = 0;
		for (int i = 0; i <= carryCount; i++) {
			if (carryWidths[i] > max) {
				max = carryWidths[i];
			}
		}
		return max;
	}

	public static int getFontHeight() {
		return Sprite.textHeight;
	}

	/**
	 * Replaces any open resource with the named one: the whole resource is read and LZMA-decoded
	 * into memory, then a count byte and that many little-endian 32-bit chunk offsets are read
	 * from its start. Exceptions are caught and ignored.
	 */
	public static void loadResource(String name) {
		closeStream();
		try {
			dataStream = new DataInputStream(name.getClass().getResourceAsStream(name));
			dataStream = decompressStream(dataStream);
			streamCount = dataStream.read();
			streamOffsets = new int[streamCount];
			for (int i = 0; i < streamCount; i++) {
				streamOffsets[i] = (dataStream.read() & 255);
				streamOffsets[i] |= (dataStream.read() & 255) << 8;
				streamOffsets[i] |= (dataStream.read() & 255) << 16;
				streamOffsets[i] |= (dataStream.read() & 255) << 24;
			}
			streamPos = 0;
		} catch (Exception e) {
		}
	}

	/**
	 * Returns chunk index as a new array, or null when the index is out of range, the chunk is
	 * empty or it lies behind the read position. Chunks must be read in ascending order; skipping
	 * ahead discards the bytes between.
	 */
	public static byte[] readChunk(int index) {
		byte[] chunk = null;
		if (index >= 0 && index < streamCount - 1) {
			int size;
			if ((size = streamOffsets[index + 1] - streamOffsets[index]) == 0) {
				return null;
			}
			try {
				if (index < streamPos) {
					return null;
				}
				int skip;
				// The stream sits at chunk streamPos's offset, so the difference to the wanted
				// chunk's offset is skipped.
				if ((skip = streamOffsets[index] - streamOffsets[streamPos]) > 0) {
					dataStream.skip(skip);
				}
				chunk = new byte[size];
				dataStream.read(chunk);
				streamPos = index + 1;
			} catch (Exception e) {
			}
			return chunk;
		}
		return null;
	}

	/**
	 * Closes the stream and forgets the offset table; the next loadResource sets streamPos again.
	 */
	public static void closeStream() {
		if (dataStream != null) {
			try {
				dataStream.close();
				dataStream = null;
			} catch (Exception e) {
			}
		}
		streamOffsets = null;
		streamCount = 0;
	}

	public static boolean isStreamClosed() {
		if (dataStream == null) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the whole input into one array, decodes it into decodedBuffer and wraps that in a
	 * ByteArrayInputStream; the static reference is cleared afterwards so only the returned stream
	 * keeps the data.
	 */
	private static InputStream decompressStream(InputStream stream) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(stream.available());
			byte[] buf = new byte[1024];
			int count;
			while ((count = stream.read(buf)) != -1) {
				bytes.write(buf, 0, count);
			}
			buf = bytes.toByteArray();
			stream.close();
			stream = null;
			decompressHeader(buf);
			stream = new ByteArrayInputStream(decodedBuffer);
		} catch (Exception e) {
		}
		decodedBuffer = null;
		System.gc();
		return stream;
	}

	// LZMA Engine

	private static int readLzmaByte() {
		// Past the end of input the decoder gets 255 bytes instead of failing.
		if (inputPos == inputLength) {
			return 255;
		}
		return lzmaInput[inputPos++] & 255;
	}

	/**
	 * The range starts at 2^32 - 1 and the code takes the first 5 input bytes, as the LZMA range
	 * coder requires.
	 */
	private static void initRangeDecoder(byte[] input, int length) {
		lzmaInput = input;
		inputLength = length;
		inputPos = 0;
		rangeCode = 0L;
		rangeRange = 4294967295L;
		for (int i = 0; i < 5; i++) {
			rangeCode = (rangeCode << 8 | readLzmaByte());
		}
	}

	/**
	 * Decodes one bit with adaptive probability probs[index], the 11-bit chance of a 0. The range
	 * splits at (range >> 11) * p; a 0 raises p by (2048 - p) >> 5, a 1 lowers it by p >> 5, and a
	 * range below 2^24 takes one more input byte. With p 1024 and range 2^32 - 1 the split lands
	 * near 2^31.
	 */
	private static int decodeBit(int index) {
		long bound = (rangeRange >> 11) * probs[index];
		if (rangeCode < bound) {
			rangeRange = bound;
			int diff = 2048 - probs[index];
			probs[index] += diff >> 5;
			if (rangeRange < 16777216L) {
				rangeCode = (rangeCode << 8 | readLzmaByte());
				rangeRange <<= 8;
			}
			return 0;
		}
		rangeRange -= bound;
		rangeCode -= bound;
		probs[index] -= probs[index] >> 5;
		if (rangeRange < 16777216L) {
			rangeCode = (rangeCode << 8 | readLzmaByte());
			rangeRange <<= 8;
			return 1;
		}
		return 1;
	}

	/**
	 * Matched literal decoding: while the bits agree with matchByte, the probability set depends
	 * on the match bit (256 or 512 past base); after the first mismatch the remaining bits use the
	 * plain tree. The result is 256..511 and callers keep the low byte.
	 */
	private static int decodeLiteral(int base, byte matchByte) {
		int sym = 1;
		do {
			int matchBit = matchByte >> 7 & 1;
			matchByte = (byte) (matchByte << 1);
			int bit = decodeBit(base + (1 + matchBit << 8) + sym);
			sym = (sym << 1 | bit);
			if (matchBit != bit) {
				for (; sym < 256; sym = (sym << 1 | decodeBit(base + sym))) {
				}
				return sym;
			}
		} while (sym < 256);
		return sym;
	}

	/**
	 * Decodes 8 bits, most significant first, through a bit tree at base, giving 256..511.
	 */
	private static int decodeSymbol(int base) {
		int sym = 1;
		while ((sym = (sym << 1 | decodeBit(base + sym))) < 256) {
		}
		return sym;
	}

	/**
	 * Decodes count bits, most significant first, through a bit tree and removes the leading
	 * marker bit, giving 0..2^count - 1.
	 */
	private static int decodeBits(int base, int count) {
		int sym = 1;
		for (int i = count; i > 0; i--) {
			sym = (sym << 1) + decodeBit(base + sym);
		}
		return sym - (1 << count);
	}

	/**
	 * Decodes a match length minus 2 from a length coder at base: a first 0 bit takes 3 bits from
	 * this posState's low tree (0-7), a second 0 the mid tree (8-15), otherwise 8 bits from the
	 * high tree (16-271).
	 */
	private static int decodeDistance(int base, int state) {
		if (decodeBit(base + 0) == 0) {
			return decodeBits(base + 2 + (state << 3), 3);
		}
		if (decodeBit(base + 1) == 0) {
			return 8 + decodeBits(base + 130 + (state << 3), 3);
		}
		return 16 + decodeBits(base + 258, 8);
	}

	/**
	 * Bit-tree decoding with bits placed least significant first, as LZMA uses for the low bits of
	 * distances.
	 */
	private static int decodeBitsReverse(int base, int count) {
		int sym = 1;
		int result = 0;
		for (int i = 0; i < count; i++) {
			int bit = decodeBit(base + sym);
			sym = (sym << 1) + bit;
			result |= bit << i;
		}
		return result;
	}

	/**
	 * Decodes count bits at a fixed one-half probability by halving the range, without touching
	 * probs.
	 */
	private static int decodeDirect(int count) {
		long rng = rangeRange;
		long cod = rangeCode;
		int res = 0;
		for (int n = count; n > 0; n--) {
			rng >>= 1;
			res <<= 1;
			if (cod >= rng) {
				cod -= rng;
				res |= 1;
			}
			if (rng < 16777216L) {
				rng <<= 8;
				cod = (cod << 8 | readLzmaByte());
			}
		}
		rangeRange = rng;
		rangeCode = cod;
		return res;
	}

	/**
	 * LZMA decoding into decodedBuffer until outSize bytes exist. probs follows the usual LZMA
	 * layout: match flags at 0, repeat flags at 192, 204, 216, 228 and 240, position slots at 432,
	 * special distances at 688, align bits at 802, lengths at 818 and 1332, and literals from
	 * 1846.
	 */
	private static void decodeLzma(int limit, int lc, int lp, int pb, byte[] input, int outSize) {
		int inLen = input.length;
		// 768 literal probabilities per context: with lc 3 and lp 0 this is 1846 + 6144 = 7990
		// entries.
		int probCount = 1846 + (768 << lc + lp);
		short[] probArr = probs;
		int state = 0;
		boolean prevMatch = false;
		int prevByte = 0;
		// Distances are kept plus one, so a copy reads decodedBuffer[outPos - rep0].
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int outPos = 0;
		int pbMask = (1 << pb) - 1;
		int lpMask = (1 << lp) - 1;
		if (limit < probCount * 2) {
			return;
		}
		for (int k = 0; k < probCount; k++) {
			probArr[k] = 1024;
		}
		initRangeDecoder(input, inLen);
		while (outPos < outSize) {
			int posState = outPos & pbMask;
			// posState picks per-position probabilities from the low pb bits of the output
			// position.
			if (decodeBit(0 + (state << 4) + posState) == 0) {
				// The literal context mixes the low lp position bits with the top lc bits of the
				// previous byte: with lc 3, lp 0 and previous byte 200, base is 1846 + 768 * 6 =
				// 6454.
				int litBase = 1846 + 768
					* (((outPos & lpMask) << lc) + ((prevByte & 255) >> 8 - lc));
				// State after a literal: 0..3 go to 0, 4..9 drop by 3 and 10..11 drop by 6.
				state = state < 4 ? 0 : (state < 10 ? state - 3 : state - 6);
				if (prevMatch) {
					// Right after a match, the literal is decoded against the byte found at the
					// last distance.
					prevByte = decodeLiteral(litBase, decodedBuffer[outPos - rep0]) & 255;
					prevMatch = false;
				} else {
					prevByte = decodeSymbol(litBase) & 255;
				}
				decodedBuffer[outPos++] = (byte) prevByte;
			} else {
				prevMatch = true;
				int len;
				// A repeat match reuses a recent distance; otherwise a new distance is decoded
				// below.
				if (decodeBit(192 + state) == 1) {
					if (decodeBit(204 + state) == 0) {
						// Short repeat: a single byte copied from distance rep0, with no length
						// decoded.
						if (decodeBit(240 + (state << 4) + posState) == 0) {
							state = state < 7 ? 9 : 11;
							prevByte = decodedBuffer[outPos - rep0] & 255;
							decodedBuffer[outPos++] = (byte) prevByte;
							continue;
						}
					} else {
						// Repeat distances 1 to 3 move to the front and the ones before them shift
						// back.
						int dist;
						if (decodeBit(216 + state) == 0) {
							dist = rep1;
						} else {
							if (decodeBit(228 + state) == 0) {
								dist = rep2;
							} else {
								dist = rep3;
								rep3 = rep2;
							}
							rep2 = rep1;
						}
						rep1 = rep0;
						rep0 = dist;
					}
					// Repeat lengths use the coder at 1332; state becomes 8 after a literal state
					// (below 7) and 11 otherwise.
					len = decodeDistance(1332, posState);
					state = state < 7 ? 8 : 11;
				} else {
					// A new match pushes the old distances down one place.
					rep3 = rep2;
					rep2 = rep1;
					rep1 = rep0;
					state = state < 7 ? 7 : 10;
					len = decodeDistance(818, posState);
					int slot;
					int dist;
					// Position slot from the tree chosen by len (length minus 2, capped at 3).
					// Slots 0-3 are the distance itself; higher slots give a base of 2 or 3
					// shifted by numDirect plus low bits. Slot 9 gives numDirect 3 and base 3 << 3
					// = 24, plus 3 reverse-coded bits, so 24..31. From slot 14 the middle bits are
					// direct and the low 4 come from the align tree.
					if ((slot = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
						int numDirect = (slot >> 1) - 1;
						int base = (2 | slot & 1) << numDirect;
						int base3;
						dist = slot < 14 ? (base + decodeBitsReverse(688 + base - slot - 1, numDirect))
							: (base3 = base + (decodeDirect(numDirect - 4) << 4)) + decodeBitsReverse(802, 4);
					} else {
						dist = slot;
					}
					rep0 = dist;
					rep0++;
				}
				// The shortest match is 2 bytes.
				len += 2;
				// Copies byte by byte so a distance shorter than the length repeats bytes just
				// written; the copy also stops at outSize.
				do {
					prevByte = decodedBuffer[outPos - rep0] & 255;
					decodedBuffer[outPos++] = (byte) prevByte;
				} while (--len > 0 && outPos < outSize);
			}
		}
	}

	/**
	 * Splits off the 13-byte LZMA header: byte 0 packs the model parameters and bytes 5-8 hold the
	 * low 32 bits of the output size, little-endian.
	 */
	private static void decompressHeader(byte[] data) throws Exception {
		byte[] header = new byte[13];
		byte[] payload = new byte[data.length - 13];
		System.arraycopy(data, 0, header, 0, 13);
		System.arraycopy(data, 13, payload, 0, payload.length);
		int[] props = new int[5];
		for (int k = 0; k < 5; k++) {
			props[k] = (header[k] & 255);
		}
		int outSize = 0;
		for (int k = 0; k < 4; k++) {
			outSize += (header[k + 5] & 255) << (k << 3);
		}
		// Byte 0 equals (pb * 5 + lp) * 9 + lc, unpacked by repeated subtraction: 93 holds one 45
		// (pb 2), no 9 (lp 0) and leaves lc 3.
		int propByte = props[0];
		int count45 = 0;
		for (; propByte >= 45; propByte -= 45) {
			count45++;
		}
		int count9 = 0;
		for (; propByte >= 9; propByte -= 9) {
			count9++;
		}
		int rem9 = propByte;
		int probCount = 1846 + (768 << rem9 + count9);
		decodedBuffer = new byte[outSize];
		probs = new short[probCount];
		decodeLzma(probCount * 2, rem9, count9, count45, payload, outSize);
		// Dropping the tables after decoding frees the probability and input memory.
		probs = null;
		lzmaInput = null;
	}

	// record tools

	private static void ensureRecords(int count) {
		// Opens store a, creating it if needed, and when it is empty adds count one-byte records
		// so ids 1..count exist for later setRecord calls.
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("a", true);
			if (store.getNumRecords() == 0) {
				for (int i = 0; i < count; i++) {
					store.addRecord(oneByte, 0, 1);
				}
			}
		} catch (Exception e) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns record id of store a, or null if it cannot be read; the store is closed in every
	 * case.
	 */
	private static byte[] readRecord(int id) {
		RecordStore store = null;
		byte[] record = null;
		try {
			store = RecordStore.openRecordStore("a", true);
			record = store.getRecord(id);
		} catch (Exception e) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		return record;
	}

	/**
	 * Overwrites record id, which must already exist; ensureRecords sees to that.
	 */
	private static void writeRecord(int id, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("a", true);
			store.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Record 1 holds settings and record 2 holds progress.
	 */
	public static void initRecordStore() {
		ensureRecords(2);
	}

	/**
	 * True whenever record 1 can be read, including the one-byte placeholder written by
	 * ensureRecords.
	 */
	public static boolean hasSaveData() {
		byte[] data = null;
		if ((data = readRecord(1)) == null) {
			return false;
		}
		return true;
	}

	/**
	 * Record 1 layout: byte 0 language, byte 1 saveFlag, byte 2 campaignSaved, byte 3
	 * moreGamesSeen, then each unlockFlags row in order; it must match saveSettings and the
	 * current shape of unlockFlags.
	 */
	public static void loadSettings() {
		byte[] data = null;
		data = readRecord(1);
		saveFlag = data[1];
		GameEngine.languageIndex = data[0];
		campaignSaved = data[2];
		moreGamesSeen = data[3];
		int offset = 4;
		for (int row = 0; row < GameEngine.unlockFlags.length; row++) {
			for (int col = 0; col < GameEngine.unlockFlags[row].length; col++) {
				GameEngine.unlockFlags[row][col] = data[offset++];
			}
		}
	}

	/**
	 * The record is 4 header bytes plus one per unlock flag, so 4 rows of 8 flags give 36 bytes.
	 */
	public static void saveSettings() {
		byte[] data = null;
		int total = 0;
		int offset = 0;
		for (int row = 0; row < GameEngine.unlockFlags.length; row++) {
			total += GameEngine.unlockFlags[row].length;
		}

		data = new byte[4 + total];
		data[1] = saveFlag;
		data[0] = (byte) GameEngine.languageIndex;
		data[2] = campaignSaved;
		data[3] = moreGamesSeen;
		offset = 4;
		for (int row = 0; row < GameEngine.unlockFlags.length; row++) {
			for (int col = 0; col < GameEngine.unlockFlags[row].length; col++) {
				data[offset++] = GameEngine.unlockFlags[row][col];
			}
		}
		writeRecord(1, data);
	}

	/**
	 * Reads record 2 as little-endian ints in the order saveProgress writes them: playerStats,
	 * each cellTable row, then elements 1 and 16 of every levelTable entry. Nothing happens unless
	 * all three arrays exist.
	 */
	public static void loadProgress() {
		int length = 0;
		int i = 0, j = 0, offset = 0;
		if ((GameEngine.playerStats != null) && (GameEngine.cellTable != null) && (GameEngine.levelTable != null)) {
			length = GameEngine.playerStats.length;
			byte[] record = readRecord(2);
			for (i = 0; i < length; i++) {
				GameEngine.playerStats[i] = readInt(record, offset);
				offset += 4;
			}
			for (i = 0; i < GameEngine.cellTable.length; i++) {
				for (j = 0; j < GameEngine.cellTable[i].length; j++) {
					GameEngine.cellTable[i][j] = readInt(record, offset);
					offset += 4;
				}
			}
			for (i = 0; i < GameEngine.levelTable.length; i++) {
				for (j = 0; j < GameEngine.levelTable[i].length; j++) {
					GameEngine.levelTable[i][j][1] = readInt(record, offset);
					offset += 4;
					GameEngine.levelTable[i][j][16] = readInt(record, offset);
					offset += 4;
				}
			}
		}
	}

	/**
	 * Sizes the record at 4 bytes per int: 3 stats, 10 cells and 4 level entries give (3 + 10 + 2
	 * * 4) * 4 = 84 bytes.
	 */
	public static void saveProgress() {
		int length = 0;
		int offset = 0;
		int i = 0, j = 0, stats = 0, bytes = 0, data = 0;
		if ((GameEngine.playerStats != null) && (GameEngine.cellTable != null) && (GameEngine.levelTable != null)) {
			length = GameEngine.playerStats.length;
			for (i = 0; i < GameEngine.cellTable.length; i++) {
				offset += GameEngine.cellTable[i].length;
			}
			for (i = 0; i < GameEngine.levelTable.length; i++) {
				for (j = 0; j < GameEngine.levelTable[i].length; j++) {
					stats += 2;
				}
			}
			data = length + offset + stats;
			bytes = 4 * data;
			byte[] record = new byte[bytes];
			offset = 0;
			for (i = 0; i < GameEngine.playerStats.length; i++) {
				offset = writeInt(record, offset, GameEngine.playerStats[i]);
			}
			for (i = 0; i < GameEngine.cellTable.length; i++) {
				for (j = 0; j < GameEngine.cellTable[i].length; j++) {
					offset = writeInt(record, offset, GameEngine.cellTable[i][j]);
				}
			}
			for (i = 0; i < GameEngine.levelTable.length; i++) {
				for (j = 0; j < GameEngine.levelTable[i].length; j++) {
					offset = writeInt(record, offset, GameEngine.levelTable[i][j][1]);
					offset = writeInt(record, offset, GameEngine.levelTable[i][j][16]);
				}
			}
			writeRecord(2, record);
		}
	}

	// menu tool

	public static void pushScreen() {
		// Saves the current screen, menu and item; when all 8 slots are full the oldest entry is
		// dropped by shifting the rest down. menuItem is then set to 1 for the caller to replace.
		if (stackTop < 7) {
			stackTop++;
		} else {
			for (int i = 1; i < 8; i++) {
				stackScreen[i - 1] = stackScreen[i];
				stackMenu[i - 1] = stackMenu[i];
				stackItem[i - 1] = stackItem[i];
			}
		}
		stackScreen[stackTop] = screen;
		stackMenu[stackTop] = menuIndex;
		stackItem[stackTop] = menuItem;
		menuItem = 1;
	}

	/**
	 * Restores the top entry through setMenu, which can move the item off a hidden one; callers
	 * keep the stack non-empty.
	 */
	public static void popScreen() {
		screen = stackScreen[stackTop];
		setMenu(stackMenu[stackTop], stackItem[stackTop]);
		stackTop--;
	}

	public static void resetStack() {
		stackTop = -1;
	}

	/**
	 * Loads a menuTable row and counts its items; menu 0 becomes row 14, 15 or 16 depending on a
	 * saved campaign and promotion availability.
	 */
	public static void setMenu(int menu, int item) {
		if (menu == 0) {
			int fallback;
			if (anyUnlocked) {
				fallback = (campaignSaved == 1 ? 16 : 15);
				menu = fallback;
			} else if (campaignSaved == 1) {
				fallback = 14;
				menu = fallback;
			}
		}
		menuIndex = menu;
		menuItem = item;
		currentMenu = menuTable[menu];
		itemCount = 0;
		selectableCount = 0;
		// Items sit between the two header values and the two soft key actions. Bit 131072 hides
		// an item, and bit 65536 shows it but blocks selection.
		for (int i = 2; i <= currentMenu.length - 3; i++) {
			if ((currentMenu[i] & 131072) == 0) {
				itemCount++;
				if ((currentMenu[i] & 65536) == 0) {
					selectableCount++;
				}
			}
		}
		// Moves the starting item forward, wrapping to 2, until it is neither hidden nor disabled;
		// the guard keeps this from looping forever on a row with nothing selectable.
		if (selectableCount > 0) {
			while ((currentMenu[menuItem] & 196608) != 0) {
				menuItem++;
				if (menuItem > currentMenu.length - 3) {
					menuItem = 2;
				}
			}
		}
	}

	/**
	 * Opens a submenu on item 2 and pushes the current one so action 12 can return to it.
	 */
	public static void switchMenu(int menu) {
		pushScreen();
		setMenu(menu, 2);
		GameEngine.needRedraw = true;
	}

	/**
	 * Moves the highlight with up (mask 1028) or down (mask 2304), wrapping and skipping hidden or
	 * disabled items, then runs the action for mask 32768, mask 65536 or select (16416); a soft
	 * key set to -1 does nothing.
	 */
	public static void handleInput() {
		if (selectableCount > 0) {
			if ((pressedKeys & 1028) != 0) {
				do {
					menuItem--;
					if (menuItem <= 1) {
						menuItem = currentMenu.length - 3;
					}
				} while ((currentMenu[menuItem] & 196608) != 0);
				GameEngine.needRedraw = true;
			} else if ((pressedKeys & 2304) != 0) {
				do {
					menuItem++;
					if (menuItem > currentMenu.length - 3) {
						menuItem = 2;
					}
				} while ((currentMenu[menuItem] & 196608) != 0);
				GameEngine.needRedraw = true;
			}
		}
		int idx;
		if ((pressedKeys & 32768) != 0) {
			if (currentMenu[currentMenu.length - 2] == -1) {
				return;
			} else {
				idx = currentMenu.length - 2;
			}
		} else if ((pressedKeys & 65536) != 0) {
			if (currentMenu[currentMenu.length - 1] == -1) {
				return;
			} else {
				idx = currentMenu.length - 1;
			}
		} else if ((pressedKeys & 16416) != 0 && selectableCount > 0) {
			idx = menuItem;
		} else {
			return;
		}
		executeAction(currentMenu[idx]);
	}

	/**
	 * Performs a menu action; disabled actions (bit 65536) are ignored and the low 16 bits pick
	 * the case.
	 */
	private static void executeAction(int action) {
		if ((action & 65536) != 0) {
			return;
		}
		int code;
		switch (code = (action & 65535)) {
		case 1:
			GameEngine.enterScene(3);
			break;
		case 2:
			// With a campaign in progress, starting a new one first asks question 59.
			if (campaignSaved == 1) {
				openDialog(59, 1);
				break;
			} else {
				GameEngine.enterScene(3);
				break;
			}
		case 3:
			switchMenu(1);
			break;
		case 4:
			switchMenu(11);
			break;
		case 5:
			switchMenu(7);
			// Text pages start again from the first.
			pressCount = 0;
			textOverflow = false;
			break;
		case 6:
			GameEngine.clearOverlay(-1);
			GameEngine.uiSprites[0] = null;
			if (moreGamesSeen == 0) {
				moreGamesSeen = 1;
				saveSettings();
			}
			GameEngine.enterScene(4);
			break;
		case 7:
			switchMenu(8);
			pressCount = 0;
			textOverflow = false;
			break;
		case 8:
			openDialog(57, 1);
			break;
		// Action 10 runs whatever item is highlighted, so a soft key can confirm the selection.
		case 10:
			executeAction(currentMenu[menuItem]);
			break;
		case 11:
			// Advances the text page, or wraps to 0 when the page shown was the last.
			pressCount = textOverflow ? 0 : ++pressCount;
			GameEngine.needRedraw = true;
			break;
		case 12:
			popScreen();
			GameEngine.needRedraw = true;
			break;
		case 14:
			popScreen();
			screen = 4;
			GameEngine.needRedraw = true;
			GameEngine.layerActors[GameEngine.layerIndex].dirty = true;
			GameEngine.resumeGame(true);
			break;
		case 15:
			openDialog(66, 1);
			break;
		case 17:
		case 18:
		case 19:
		case 20:
			// Actions 17-20 pick world 0-3 and open its level menu, rows 2-5.
			GameEngine.worldIndex = (code - 17);
			switchMenu(2 + code - 17);
			break;
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
			// Level actions start the level at menuItem - 2 in the current world, unless its
			// unlock flag is not 1 and the cheat is off.
			if (GameEngine.unlockFlags[GameEngine.worldIndex][menuItem - 2] != 1 && !cheatUnlocked) {
				break;
			}
			GameEngine.clearOverlay(-1);
			GameEngine.setMode(2, 0);
			GameEngine.layerIndex = (menuItem - 2);
			GameEngine.clearHints();
			pushScreen();
			GameEngine.enterScene(99);
			break;
		// Answer 55: for question 56 sound is set off, the menu buttons and overlay are rebuilt
		// and screen 14 shown; questions 57, 58, 59 and 66 return to the saved screen and menu.
		case 55:
			switch (pendingCode) {
			case 56:
				GameEngine.soundEnabled = false;
				menuTable[6][5] = 68;
				menuTable[11][2] = 68;
				menuTable[10][4] = 68;
				GameEngine.resetClipRects();
				GameEngine.createMenuButtons();
				GameEngine.showOverlay(0);
				screen = 14;
				GameEngine.needRedraw = true;
				GameEngine.playMusic(0);
				break;
			case 57:
			case 58:
			case 66:
				screen = savedScreen;
				setMenu(savedMenu, 2);
				break;
			case 59:
				screen = savedScreen;
				setMenu(savedMenu, 2);
				break;
			case 80:
				GameEngine.resetScreen();
				break;
			}
			GameEngine.needRedraw = true;
			break;
		// Answer 54: 56 turns sound on and shows screen 14, 57 sets screen 5 so run destroys the
		// MIDlet, 58 releases the level and enters scene 1, 59 clears the campaign and enters
		// scene 3, and 66 and 80 hand over to the engine.
		case 54:
			switch (pendingCode) {
			case 56:
				GameEngine.soundEnabled = true;
				menuTable[6][5] = 67;
				menuTable[11][2] = 67;
				menuTable[10][4] = 67;
				GameEngine.resetClipRects();
				GameEngine.createMenuButtons();
				GameEngine.showOverlay(0);
				screen = 14;
				GameEngine.needRedraw = true;
				GameEngine.playMusic(0);
				break;
			case 57:
				screen = 5;
				break;
			case 58:
				GameEngine.releaseLevel();
				GameEngine.resizeBackBuffer(0);
				GameEngine.enterScene(1);
				GameEngine.resumeTitleMusic();
				break;
			case 59:
				campaignSaved = 0;
				saveFlag = 0;
				GameEngine.enterScene(3);
				break;
			case 66:
				GameEngine.abandonCell();
				break;
			case 80:
				resetStack();
				GameEngine.enterStage(GameEngine.worldIndex, GameEngine.selectedIndex);
				GameEngine.clearHints();
				GameEngine.drawMenuScreen();
				GameEngine.returnToTitle();
				break;
			}
			break;
		case 65:
			openDialog(58, 1);
			break;
		// Actions 67 and 68 swap with each other: the three sound cells in menuTable are rewritten
		// so the item now offers the opposite action.
		case 67:
			menuTable[6][5] = 68;
			menuTable[11][2] = 68;
			menuTable[10][4] = 68;
			GameEngine.stopMusic();
			GameEngine.soundEnabled = false;
			GameEngine.needRedraw = true;
			break;
		case 68:
			menuTable[6][5] = 67;
			menuTable[11][2] = 67;
			menuTable[10][4] = 67;
			GameEngine.soundEnabled = true;
			GameEngine.playMusic(4);
			GameEngine.needRedraw = true;
			break;
		case 69:
			switchMenu(12);
			break;
		// Actions 70-76 each set a language index, not in the same order as the action codes, and
		// enter scene 2.
		case 70:
			GameEngine.languageIndex = 0;
			GameEngine.enterScene(2);
			break;
		case 71:
			GameEngine.languageIndex = 1;
			GameEngine.enterScene(2);
			break;
		case 72:
			GameEngine.languageIndex = 3;
			GameEngine.enterScene(2);
			break;
		case 73:
			GameEngine.languageIndex = 2;
			GameEngine.enterScene(2);
			break;
		case 74:
			GameEngine.languageIndex = 5;
			GameEngine.enterScene(2);
			break;
		case 75:
			GameEngine.languageIndex = 4;
			GameEngine.enterScene(2);
			break;
		case 76:
			GameEngine.languageIndex = 6;
			GameEngine.enterScene(2);
			break;
		}
	}

	/**
	 * Centres the menu between the header height and 282: a 40-pixel header gives 40 + 121 = 161.
	 */
	public static void drawTitle(Graphics g, Sprite font) {
		int total = (GameEngine.getFrameOffset(GameEngine.sprites[11], 0)
			+ GameEngine.getFrameOffset(GameEngine.sprites[11], 1));
		drawMenu(g, font, total + (282 - total >> 1));
	}

	/**
	 * Draws the rows of currentMenu around the vertical position centerX, highlighting menuItem;
	 * when needRedraw is set it also draws the title, background and soft keys. lineSpacing is
	 * forced to 2 and restored at the end.
	 */
	public static void drawMenu(Graphics g, Sprite font, int centerX) {
		int savedLineH = font.lineSpacing;
		font.lineSpacing = 2;
		int rowH = font.moduleHeights[0] & 255;
		int gap = font.lineSpacing;
		// Height covers length - 4 item rows and one more gap than rows: 4 rows of 12 pixels with
		// gap 2 give 58.
		int totalH = rowH * (currentMenu.length - 4) + gap * (currentMenu.length - 3);
		int top = centerX - (totalH >> 1);
		if (GameEngine.needRedraw) {
			font.palette = 0;
			if (currentMenu[1] > -1 && GameEngine.sprites[11] != null) {
				font.palette = 0;
				if (currentMenu[1] > -1) {
					int frameW = GameEngine.getFrameOffset(GameEngine.sprites[11], 0);
					GameEngine.uiSprites[2].palette = 0;
					drawTextBlock(g, GameEngine.uiSprites[2], currentMenu[0], currentMenu[1], 120, frameW, 33);
				} else if (screen != 11) {
					graphics.setColor(3355443);
					graphics.fillRect(0, top, 240, totalH);
				}
			} else if (screen != 11 && menuIndex != 7) {
				graphics.setColor(3355443);
				graphics.fillRect(0, top, 240, totalH);
			}
		}
		int rowY = top + gap;
		// Item 6 uses palette 2 and the highlighted item palette 1.
		for (int i = 2; i < currentMenu.length - 2; i++) {
			if (currentMenu[i] == 6) {
				font.palette = 2;
				if (currentMenu[i] == 6) {
					font.palette = 2;
				}
			}
			if (i == menuItem) {
				font.palette = 1;
			} else if (currentMenu[i] != 6) {
				font.palette = 0;
			}
			if (GameEngine.needRedraw) {
				if (i == menuItem) {
					g.setColor(16766472);
					g.fillRect(0, rowY - 1, 240, rowH + 2);
				}
				Graphics g2;
				Sprite font2;
				int frameA;
				int frameB;
				// Locked levels in rows 2-5 show entry 78 of table 0 instead of their name.
				if (menuIndex >= 2 && menuIndex <= 5 && !cheatUnlocked
					&& GameEngine.unlockFlags[GameEngine.worldIndex][i - 2] == 0) {
					g2 = graphics;
					font2 = font;
					frameA = 0;
					frameB = 78;
				} else {
					g2 = graphics;
					font2 = font;
					frameA = currentMenu[0];
					frameB = currentMenu[i];
				}
				drawTextBlock(g2, font2, frameA, frameB, 120, rowY, 17);
			}
			// drawTextBlock has just measured this row, so maxCarryWidth and getFontHeight
			// describe it; frame 5 arrows of sprites[12] sit a quarter of their width outside each
			// side of the label.
			if (GameEngine.needRedraw && i == menuItem) {
				int fontH = getFontHeight();
				int lineW = maxCarryWidth();
				int xL = 120 - (lineW >> 1) - GameEngine.sprites[12].frameWidth(5) - (GameEngine.sprites[12].frameWidth(5) >> 2);
				int yT = rowY + (fontH >> 1) - (GameEngine.sprites[12].frameHeight(5) >> 1);
				GameEngine.sprites[12].drawFrame(graphics, 5, xL, yT, 0, 0, 0);
				int xR = 120 + (lineW >> 1) + (GameEngine.sprites[12].frameWidth(5) >> 2);
				GameEngine.sprites[12].drawFrame(graphics, 5, xR, yT, 0, 0, 0);
			}
			// While moreGamesSeen is 0, a badge (frame 7) is placed left of item 6's label, using
			// entry 6 of table 0 for the width.
			if (currentMenu[i] == 6 && moreGamesSeen == 0) {
				layoutText(GameEngine.uiSprites[1], null, 0, 6);
				int fontH = getFontHeight();
				int xL = 120 - (maxCarryWidth() >> 1) - GameEngine.sprites[12].frameWidth(7)
					- (GameEngine.sprites[12].frameWidth(7) >> 3);
				int yT = rowY + (fontH >> 1) - (GameEngine.sprites[12].frameHeight(7) >> 1);
				if (showIcon) {
					GameEngine.sprites[12].drawFrame(graphics, 7, xL, yT, 0, 0, 0);
				}
				// On frames that are not full redraws, the badge area is repainted with the
				// highlight colour or from the back buffer.
				if (showLock && !GameEngine.needRedraw) {
					graphics.setClip(xL, yT, GameEngine.sprites[12].frameWidth(7), GameEngine.sprites[12].frameHeight(7));
					if (i == menuItem) {
						graphics.setColor(16766472);
						graphics.fillRect(0, 0, 240, 300);
						int fontH2 = getFontHeight();
						int xL2 = 120 - (maxCarryWidth() >> 1) - GameEngine.sprites[12].frameWidth(5)
							- (GameEngine.sprites[12].frameWidth(5) >> 2);
						int yT2 = rowY + (fontH2 >> 1) - (GameEngine.sprites[12].frameHeight(5) >> 1);
						GameEngine.sprites[12].drawFrame(graphics, 5, xL2, yT2, 0, 0, 0);
					} else {
						GameEngine.drawBackBuffer(graphics);
					}
				}
			}
			rowY += rowH + gap;
		}
		// The right soft key for action 11 is hidden only when the whole text fits on one page;
		// for locked levels in rows 2-5 it is hidden too.
		if (GameEngine.needRedraw) {
			g.setClip(0, 0, 240, 300);
			if (currentMenu[currentMenu.length - 1] > -1) {
				Graphics g2;
				int sprIdx, flag;
				if (currentMenu[currentMenu.length - 1] == 11) {
					if (pressCount > 0 || !textOverflow) {
						g2 = graphics;
						sprIdx = 12;
						flag = 3;
						drawElement(g2, sprIdx, flag, 1);
					}
				} else if (menuIndex < 2 || menuIndex > 5 || cheatUnlocked
					|| GameEngine.unlockFlags[GameEngine.worldIndex][menuItem - 2] != 0) {
					g2 = graphics;
					sprIdx = 12;
					flag = 1;
					drawElement(g2, sprIdx, flag, 1);
				}
			}
			if (currentMenu[currentMenu.length - 2] > -1) {
				drawElement(graphics, 12, 0, 0);
			}
		}
		font.lineSpacing = savedLineH;
	}

	/**
	 * Draws page pressCount of a text entry below either a title on a filled background or the
	 * sprites[11] header, and records in textOverflow whether that page was the last.
	 */
	public static void drawScreen(Graphics g, Sprite[] fonts, int fontIndex, boolean showHeader, int table, int entry) {
		int extra = 0;
		int headerH;
		int bodyH;
		if (showHeader) {
			graphics.setColor(7266);
			graphics.fillRect(0, 0, 240, 300);
			graphics.setColor(15490);
			graphics.fillRect(10, 5, 220, 272);
			extra += 10;
			if (currentMenu[1] > -1) {
				GameEngine.uiSprites[2].palette = 0;
				drawTextBlock(g, GameEngine.uiSprites[2], currentMenu[0], currentMenu[1], 120, 10, 1);
				headerH = 10;
				bodyH = (GameEngine.uiSprites[2].moduleHeights[0] & 255) + 10;
				extra = headerH + bodyH;
			}
		} else {
			headerH = (GameEngine.getFrameOffset(GameEngine.sprites[11], 0)
				+ GameEngine.getFrameOffset(GameEngine.sprites[11], 1));
			bodyH = 10;
			extra = headerH + bodyH;
		}
		// Entry 0 shows the version numbers as numeric args 0-2.
		if (entry == 0) {
			setNumericArg(0, versionDigits[0]);
			setNumericArg(1, versionDigits[1]);
			setNumericArg(2, versionDigits[2]);
		}
		// The text box is 200 pixels wide from x 20 and ends 28 pixels above y 300.
		textOverflow = drawText(g, fonts, null, table, entry, fontIndex, 20, extra, 200, 300 - extra - 28, pressCount, 1);
	}

	/**
	 * Draws a frame of GameEngine.sprites at y 300, at x 0 or, when align is 0, flush against the
	 * right edge.
	 */
	public static void drawElement(Graphics g, int index, int frame, int align) {
		int x = 0;
		if (align == 0) {
			x = 240 - GameEngine.sprites[index].frameWidth(frame);
		}
		GameEngine.sprites[index].drawFrame(g, frame, x, 300, 0, 0, 0);
	}

	// dialog box

	public static void openDialog(int code, int item) {
		// Remembers the question and the screen and menu to go back to, then shows menu 9 with
		// item 2 + item highlighted, so 1 preselects the second answer.
		pendingCode = code;
		savedScreen = screen;
		savedMenu = menuIndex;
		GameEngine.needRedraw = true;
		screen = 11;
		setMenu(9, 2 + item);
	}

	/**
	 * Fills the screen, draws the question entry wrapped inside the frame and the answers menu in
	 * the bar below, clipped to that bar.
	 */
	private static void drawPanel() {
		graphics.setColor(3355443);
		graphics.fillRect(0, 0, 240, 300);
		graphics.setColor(12316415);
		graphics.drawRect(19, 39, 201, 221);
		int h0;
		// Bar height is two font rows with 4 pixels each plus 6: a 12-pixel font gives (16 << 1) +
		// 6 = 38.
		int panelH = (((h0 = GameEngine.uiSprites[1].moduleHeights[0] & 255) + 4 << 1) + 6);
		graphics.setColor(2267596);
		graphics.fillRect(20, 260 - panelH, 200, panelH);
		int savedGap = GameEngine.uiSprites[1].lineSpacing;
		GameEngine.uiSprites[1].lineSpacing = 2;
		drawText(graphics, GameEngine.uiSprites, null, 0, pendingCode, 1, 24, 44, 192, 220 - panelH - 8, 0, 3);
		GameEngine.uiSprites[1].lineSpacing = savedGap;
		graphics.setClip(20, 260 - panelH, 200, panelH);
		drawMenu(graphics, GameEngine.uiSprites[1], 260 - (panelH >> 1));
	}

	/**
	 * Handles dialog input every frame and redraws the panel only when needRedraw is set while
	 * screen is 11; question 56 clears to black first.
	 */
	public static void updateScreen() {
		handleInput();
		if (GameEngine.needRedraw && screen == 11) {
			switch (pendingCode) {
			case 56:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 300);
				break;
			}
			drawPanel();
			GameEngine.needRedraw = false;
		}
	}

	// promotion links read from the application properties

	public static void loadUrls() {
		// A missing property makes compareTo throw, which is caught and leaves orangeMode false.
		try {
			if (GloftFBPT.instance.getAppProperty("URL-ORANGE").compareTo("1") == 0) {
				orangeMode = true;
			}
		} catch (Exception e) {
		}
		urlSingles = new String[5];
		for (int index = 0; index < 5; index++) {
			String key = null;
			switch (index) {
			case 0:
				key = "URL-SPBK";
				break;
			case 1:
				key = "URL-RRRA";
				break;
			case 2:
				key = "URL-GANG";
				break;
			case 3:
				key = "URL-ARCADE";
				break;
			case 4:
				key = "URL-OPERATOR";
				break;
			}
			try {
				urlSingles[index] = GloftFBPT.instance.getAppProperty(key);
			} catch (Exception e) {
			}
			// Missing keys become empty strings, so later compareTo calls never see null.
			if (urlSingles[index] == null) {
				urlSingles[index] = "";
			}
		}
		// Group 0 keys join URL-WH, a dash and whSuffixes[slot], group 1 uses URL-BS and
		// bsSuffixes, and slot 3 uses the group key alone.
		urlGroups = new String[2][4];
		String key = null;
		for (int group = 0; group < 2; group++) {
			for (int slot = 0; slot < 4; slot++) {
				if (group == 0) {
					key = "URL-WH";
					if (slot < 3) {
						key = new StringBuffer().append(key).append("-").append(whSuffixes[slot]).toString();
					}
				} else if (group == 1) {
					key = "URL-BS";
					if (slot < 3) {
						key = new StringBuffer().append(key).append("-").append(bsSuffixes[slot]).toString();
					}
				}
				try {
					urlGroups[group][slot] = GloftFBPT.instance.getAppProperty(key);
				} catch (Exception e) {
				}
				if (urlGroups[group][slot] == null) {
					urlGroups[group][slot] = "";
				}
			}
		}
		// Entries 0, 1, 2 and 6 are disabled only by DEL; entry 5 also by an empty value or NO;
		// group entries 3 and 4 need at least one slot that is not DEL, empty or NO. orangeMode
		// disables 3, 4 and 5.
		menuEnabled = new boolean[7];
		for (int index = 0; index < 7; index++) {
			switch (index) {
			case 0:
				if (urlSingles[0].compareTo("DEL") != 0) {
					menuEnabled[index] = true;
				}
				break;
			case 1:
				if (urlSingles[1].compareTo("DEL") != 0) {
					menuEnabled[index] = true;
				}
				break;
			case 2:
				if (urlSingles[2].compareTo("DEL") != 0) {
					menuEnabled[index] = true;
				}
				break;
			case 3:
				for (int slot = 0; slot < 4; slot++) {
					if (urlGroups[0][slot].compareTo("DEL") != 0 && urlGroups[0][slot].compareTo("") != 0
						&& urlGroups[0][slot].compareTo("NO") != 0 && !orangeMode) {
						menuEnabled[index] = true;
						urlCountWh++;
					}
				}
				break;
			case 4:
				for (int slot = 0; slot < 4; slot++) {
					if (urlGroups[1][slot].compareTo("DEL") != 0 && urlGroups[1][slot].compareTo("") != 0
						&& urlGroups[1][slot].compareTo("NO") != 0 && !orangeMode) {
						menuEnabled[index] = true;
						urlCountBs++;
					}
				}
				break;
			case 5:
				if (urlSingles[3].compareTo("DEL") != 0 && urlSingles[3].compareTo("") != 0
					&& urlSingles[3].compareTo("NO") != 0 && !orangeMode) {
					menuEnabled[index] = true;
				}
				break;
			case 6:
				if (urlSingles[4].compareTo("DEL") != 0) {
					menuEnabled[index] = true;
				}
				break;
			}
		}
		// anyUnlocked also decides which main menu row setMenu shows.
		anyUnlocked = false;
		for (int index = 0; index < 7; index++) {
			if (menuEnabled[index]) {
				anyUnlocked = true;
			}
		}
		if (anyUnlocked) {
			selectFirst();
			needsRedraw = true;
			GameEngine.clearClipRects();
		}
	}

	/**
	 * Cycles forward to the next enabled entry; at least one must be enabled or this never ends.
	 */
	private static void selectNext() {
		do {
			selectedIndex++;
			if (selectedIndex >= 7) {
				selectedIndex = 0;
			}
		} while (!menuEnabled[selectedIndex]);
		updateSelectionGroup();
	}

	private static void selectPrev() {
		do {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = 6;
			}
		} while (!menuEnabled[selectedIndex]);
		updateSelectionGroup();
	}

	/**
	 * Entries 3 and 4 have a link list; selectedItem starts at 4 so nextItem wraps round to the
	 * first usable slot.
	 */
	private static void updateSelectionGroup() {
		selectedGroup = (selectedIndex == 3 ? 0 : (selectedIndex == 4 ? 1 : -1));
		if (selectedGroup != -1) {
			selectedItem = 4;
			nextItem();
		}
	}

	/**
	 * Cycles to the next slot that is not DEL, empty or NO; loadUrls enables a group only when it
	 * has at least one such slot.
	 */
	private static void nextItem() {
		if (selectedGroup != -1) {
			do {
				selectedItem++;
				if (selectedItem >= 4) {
					selectedItem = 0;
				}
			} while (urlGroups[selectedGroup][selectedItem].compareTo("DEL") == 0
				|| urlGroups[selectedGroup][selectedItem].compareTo("") == 0
				|| urlGroups[selectedGroup][selectedItem].compareTo("NO") == 0);
		}
	}

	private static void prevItem() {
		do {
			selectedItem--;
			if (selectedItem < 0) {
				selectedItem = 3;
			}
		} while (urlGroups[selectedGroup][selectedItem].compareTo("DEL") == 0
			|| urlGroups[selectedGroup][selectedItem].compareTo("") == 0
			|| urlGroups[selectedGroup][selectedItem].compareTo("NO") == 0);
	}

	/**
	 * Draws each usable link of the selected group as a 32-pixel row with an icon and text, the
	 * box centred vertically on (300 + arrow height) / 2. Slots 0-2 use frames 0-2 of the group's
	 * icon sprite and slot 3 frame 7 of sprites[18].
	 */
	private static void drawUrlList(Graphics g) {
		int count;
		if (selectedGroup == 0) {
			count = urlCountWh;
			popupHeight = count * 32;
		} else if (selectedGroup == 1) {
			count = urlCountBs;
			popupHeight = count * 32;
		}

		// Width leaves each arrow's width plus 5 pixels free on both sides.
		popupWidth = 240 - (GameEngine.sprites[18].frameWidth(2) + 5 << 1);
		popupY = ((300 + GameEngine.sprites[18].frameHeight(2) >> 1) - (popupHeight >> 1));
		popupX = (240 - popupWidth >> 1);

		int textFrame = 0;
		int iconIdx = 0;
		int tmpIdx;
		if (selectedGroup == 0) {
			textFrame = 10;
			tmpIdx = 17;
			iconIdx = tmpIdx;
		} else if (selectedGroup == 1) {
			textFrame = 14;
			tmpIdx = 16;
			iconIdx = tmpIdx;
		}
		int row = 0;
		int textX = popupX + 2 + 18;
		int textW = popupWidth - 2 - 18;

		for (int slot = 0; slot < 4; slot++) {
			if (urlGroups[selectedGroup][slot].compareTo("DEL") != 0 && urlGroups[selectedGroup][slot].compareTo("") != 0
				&& urlGroups[selectedGroup][slot].compareTo("NO") != 0) {
				Sprite iconSprite;
				Graphics target;
				int frame;
				if (slot < 3) {
					iconSprite = GameEngine.sprites[iconIdx];
					target = GameEngine.backGraphics;
					frame = 0 + slot;
				} else {
					iconSprite = GameEngine.sprites[18];
					target = GameEngine.backGraphics;
					frame = 7;
				}
				iconSprite.drawFrame(target, frame, popupX + 2, popupY + row * 32 + 7, 0, 0, 0);
				drawText(g, GameEngine.uiSprites, null, 7, textFrame + slot, 0, textX, popupY + row * 32, textW, 32, 0,
					2);
				row++;
			}
		}
	}

	private static void drawSelectionFrame(Graphics g) {
		int sel = getVisibleIndex();
		g.setColor(16711680);
		g.drawRect(popupX - 1, popupY + sel * 32, popupWidth + 3, 32);
		g.drawRect(popupX, popupY + sel * 32 + 1, popupWidth + 1, 30);
	}

	/**
	 * Turns selectedItem into its row among the usable links: with slots a, NO, b, c and
	 * selectedItem 2 the row is 1.
	 */
	private static int getVisibleIndex() {
		int visible = -1;
		int idx = -1;
		do {
			idx++;
			if (urlGroups[selectedGroup][idx].compareTo("DEL") != 0
				&& urlGroups[selectedGroup][idx].compareTo("") != 0
				&& urlGroups[selectedGroup][idx].compareTo("NO") != 0) {
				visible++;
			}
		} while (idx != selectedItem);
		return visible;
	}

	/**
	 * On needsRedraw, the selected entry's page is drawn into GameEngine.backGraphics and copied
	 * to the screen; every frame then draws the bouncing arrows and either the group selection
	 * frame or the blinking action label.
	 */
	private static void drawScreenFrame() {
		graphics.setClip(0, 0, 240, 300);
		if (needsRedraw) {
			int gradStart, gradEnd;
			if (selectedIndex == 5) {
				gradStart = 1376812;
				gradEnd = 5310631;
			} else {
				gradStart = 0;
				gradEnd = 250;
			}
			int gradEnd2 = gradEnd;
			fillGradient(GameEngine.backGraphics, 0, 0, 240, 300, gradStart, gradEnd2);
			switch (selectedIndex) {
			case 0:
			case 1:
			case 2: {
				int titleX = 240 - GameEngine.sprites[20 + selectedIndex].frameWidth(0) >> 1;
				GameEngine.sprites[20 + selectedIndex].drawFrame(GameEngine.backGraphics, 0, titleX, 5, 0, 0, 0);
				drawElement(GameEngine.backGraphics, 18, 4, 0);
				int textX = GameEngine.sprites[18].frameWidth(4) + 4;
				int textY = 5 + GameEngine.sprites[20 + selectedIndex].frameHeight(0) + 4;
				int textW = 240 - textX - GameEngine.sprites[18].frameWidth(6) - 4;
				drawText(GameEngine.backGraphics, GameEngine.uiSprites, null, 7, 0 + selectedIndex, 0, textX, textY,
					textW, 300 - textY, 0, 3);
				if (urlSingles[0 + selectedIndex].compareTo("") == 0 || urlSingles[0 + selectedIndex].compareTo("NO") == 0)
					;
				else {
					drawElement(GameEngine.backGraphics, 18, 6, 1);
				}
				break;
			}
			case 3: {
				int titleX = 240 - GameEngine.sprites[19].frameWidth(0) >> 1;
				GameEngine.sprites[19].drawFrame(GameEngine.backGraphics, 0, titleX, 15, 0, 0, 0);
				drawUrlList(GameEngine.backGraphics);
				GameEngine.uiSprites[0].palette = 2;
				drawTextBlockWithIcons(GameEngine.backGraphics, GameEngine.uiSprites[0], null, 7, 3, 120, 40, 1);
				drawElement(GameEngine.backGraphics, 18, 6, 1);
				break;
			}
			case 4: {
				int titleX = 240 - GameEngine.sprites[19].frameWidth(0) >> 1;
				GameEngine.sprites[19].drawFrame(GameEngine.backGraphics, 0, titleX, 15, 0, 0, 0);
				drawUrlList(GameEngine.backGraphics);
				GameEngine.uiSprites[0].palette = 2;
				drawTextBlockWithIcons(GameEngine.backGraphics, GameEngine.uiSprites[0], null, 7, 4, 120, 40, 1);
				drawElement(GameEngine.backGraphics, 18, 6, 1);
				break;
			}
			case 5: {
				int titleX = 240 - GameEngine.sprites[19].frameWidth(1) >> 1;
				GameEngine.sprites[19].drawFrame(GameEngine.backGraphics, 1, titleX, 15, 0, 0, 0);
				GameEngine.uiSprites[0].palette = 2;
				layoutText(GameEngine.uiSprites[0], null, 7, 5);
				int textX = GameEngine.sprites[18].frameWidth(2);
				int textW = 240 - (GameEngine.sprites[18].frameWidth(2) << 1);
				int textH = getFontHeight();
				int textY = 150 + (GameEngine.sprites[18].frameHeight(2) >> 1) - (textH >> 1);
				drawText(GameEngine.backGraphics, GameEngine.uiSprites, null, 7, 5, 0, textX, textY, textW, textH, 0, 3);
				if (urlSingles[3].compareTo("") == 0 || urlSingles[3].compareTo("NO") == 0)
					;
				else {
					drawElement(GameEngine.backGraphics, 18, 6, 1);
				}
				break;
			}
			case 6:
				if (!orangeMode) {
					int titleX = 240 - GameEngine.sprites[19].frameWidth(0) >> 1;
					GameEngine.sprites[19].drawFrame(GameEngine.backGraphics, 0, titleX, 15, 0, 0, 0);
					GameEngine.uiSprites[0].palette = 2;
					drawTextBlockWithIcons(GameEngine.backGraphics, GameEngine.uiSprites[0], null, 7, 6, 120, 40, 1);
					int textX = GameEngine.sprites[18].frameWidth(2);
					int textW = 240 - (GameEngine.sprites[18].frameWidth(2) << 1);
					int textY = 40 + (GameEngine.uiSprites[0].moduleHeights[0] & 255);
					int textH = 266 - textY;
					int savedGap = GameEngine.uiSprites[0].lineSpacing;
					GameEngine.uiSprites[0].lineSpacing = 4;
					drawText(GameEngine.backGraphics, GameEngine.uiSprites, null, 7, 7, 0, textX, textY, textW, textH, 0, 3);
					GameEngine.uiSprites[0].lineSpacing = savedGap;
				} else {
					GameEngine.backGraphics.setColor(0);
					GameEngine.backGraphics.fillRect(0, 0, 240, 300);
					int titleX = 240 - GameEngine.sprites[18].frameWidth(9) >> 1;
					GameEngine.sprites[18].drawFrame(GameEngine.backGraphics, 9, titleX, 15, 0, 0, 0);
					GameEngine.uiSprites[0].palette = 3;
					layoutText(GameEngine.uiSprites[0], null, 7, 18);
					int textX = GameEngine.sprites[18].frameWidth(2);
					int textW = 240 - (GameEngine.sprites[18].frameWidth(2) << 1);
					int textH = getFontHeight();
					drawText(GameEngine.backGraphics, GameEngine.uiSprites, null, 7, 18, 0, textX, 40, textW, textH, 0, 3);
					int iconX = 240 - GameEngine.sprites[18].frameWidth(2) - GameEngine.sprites[18].frameWidth(8) - 4;
					GameEngine.sprites[18].drawFrame(GameEngine.backGraphics, 8, iconX, 40 + textH, 0, 0, 0);
				}
				if (urlSingles[4].compareTo("") == 0 || urlSingles[4].compareTo("NO") == 0)
					;
				else {
					drawElement(GameEngine.backGraphics, 18, 6, 1);
				}
				break;
			}
			drawElement(GameEngine.backGraphics, 18, 4, 0);
			needsRedraw = false;
			GameEngine.drawBackBufferAt(graphics, 0, 0);
		}
		GameEngine.applyClipRects(graphics);
		// The left arrow moves left and the right arrow right by scrollOffset.
		GameEngine.sprites[18].drawFrame(graphics, arrowLeftFrame, -scrollOffset, 150, 0, 0, 0);
		GameEngine.sprites[18].drawFrame(graphics, arrowRightFrame, 240 - GameEngine.sprites[18].frameWidth(2) + scrollOffset, 150,
			0, 0, 0);
		Graphics g2;
		int frameA, frameB;
		// The blinking label appears only when the entry has a link: entries 0-2 at y 150, entries
		// 5 and 6 at y 270.
		switch (selectedIndex) {
		case 3:
		case 4:
			drawSelectionFrame(graphics);
			return;
		case 6:
			if (urlSingles[4].compareTo("") == 0 || urlSingles[4].compareTo("NO") == 0)
				return;
			g2 = graphics;
			frameA = 8;
			frameB = 270;
			break;
		case 0:
		case 1:
		case 2:
			if (urlSingles[0 + selectedIndex].compareTo("") == 0
				|| urlSingles[0 + selectedIndex].compareTo("NO") == 0)
				return;
			g2 = graphics;
			frameA = 9;
			frameB = 150;
			break;
		case 5:
			if (urlSingles[3].compareTo("") == 0 || urlSingles[3].compareTo("NO") == 0)
				return;
			g2 = graphics;
			frameA = 8;
			frameB = 270;
			break;
		default:
			return;
		}
		drawBlink(g2, frameA, frameB);
	}

	/**
	 * In the second half of each second the highlighted label is drawn once; in the first half a
	 * full redraw, which paints over it, is requested once.
	 */
	private static void drawBlink(Graphics g, int frame, int y) {
		boolean nextBlink;
		if (System.currentTimeMillis() % 1000L > 500L) {
			if (!blinkOn) {
				return;
			}
			layoutText(GameEngine.uiSprites[0], null, 7, frame);
			int textH = getFontHeight();
			int textW = maxCarryWidth();
			g.setColor(16711680);
			g.fillRect(240 - textW - 8 >> 1, y - 4, textW + 8 + 3, textH + 8);
			GameEngine.uiSprites[0].palette = 3;
			drawTextBlockWithIcons(g, GameEngine.uiSprites[0], null, 7, frame, 120, y, 1);
			blinkOn = false;
			nextBlink = true;
		} else {
			if (!blinkState) {
				return;
			}
			needsRedraw = true;
			blinkOn = true;
			nextBlink = false;
		}
		blinkState = nextBlink;
	}

	/**
	 * 7 wraps to 0 in selectNext, so the first enabled entry gets chosen.
	 */
	public static void selectFirst() {
		selectedIndex = 7;
		selectNext();
	}

	/**
	 * Runs one frame of the promotion screen: animates the arrows, draws, then reacts to keys
	 * pressed this frame, reading lastKeys to tell which.
	 */
	public static void update() {
		int arrowW = GameEngine.sprites[18].frameWidth(2);
		int arrowH = GameEngine.sprites[18].frameHeight(2);
		GameEngine.addClipRect(0, 150, arrowW, arrowH);
		GameEngine.addClipRect(240 - arrowW, 150, arrowW, arrowH);
		// The offset runs 0, 1, ..., 5, 4, ..., 0 and repeats.
		scrollOffset = (scrollDir ? (scrollOffset + 1) : (scrollOffset - 1));
		if (scrollOffset == 5) {
			scrollDir = false;
		}
		if (scrollOffset == 0 && !scrollDir) {
			scrollDir = true;
		}
		drawScreenFrame();
		// Arrow frames go back to normal once their keys are up.
		if ((lastKeys & 8192) == 0 && (lastKeys & 64) == 0) {
			arrowLeftFrame = 0;
		}
		if ((lastKeys & 4096) == 0 && (lastKeys & 16) == 0) {
			arrowRightFrame = 2;
		}
		if (pressedKeys != 0) {
			if ((lastKeys & 8192) != 0 || (lastKeys & 64) != 0) {
				selectNext();
				needsRedraw = true;
				arrowRightFrame = 3;
			}
			if ((lastKeys & 4096) != 0 || (lastKeys & 16) != 0) {
				selectPrev();
				needsRedraw = true;
				arrowLeftFrame = 1;
			}
			// Key 32768 leaves the screen: promotion assets are freed, then the game enters scene
			// 3 with screen 10 pushed on the stack, or scene 1 when GameEngine.hasCells is false.
			if ((lastKeys & 32768) != 0) {
				resetAssets();
				selectFirst();
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 300);
				int next;
				if (GameEngine.hasCells()) {
					GameEngine.clearFrame(GameEngine.uiSprites[1], 2);
					screen = 10;
					pushScreen();
					next = 3;
				} else {
					next = 1;
				}
				GameEngine.enterScene(next);
			}
			// Select keys open the entry's link with platformRequest; failures are ignored.
			if ((lastKeys & 65536) != 0 || (lastKeys & 32) != 0 || (lastKeys & 16384) != 0) {
				String url = "";
				switch (selectedIndex) {
				case 0:
				case 1:
				case 2:
					if (urlSingles[0 + selectedIndex].compareTo("") != 0
						&& urlSingles[0 + selectedIndex].compareTo("NO") != 0)
						url = urlSingles[0 + selectedIndex];
					break;
				case 3:
				case 4:
					url = urlGroups[selectedGroup][selectedItem];
					break;
				case 5:
					url = urlSingles[3];
					break;
				case 6:
					if (urlSingles[4].compareTo("") != 0 && urlSingles[4].compareTo("NO") != 0)
						url = urlSingles[4];
					break;
				}
				if (url != "") {
					try {
						GloftFBPT.instance.platformRequest(url);
					} catch (Exception e) {
					}
				}
			}
			// Up and down move within a link group, clearing the area of the old selection frame
			// before drawing the new one.
			if ((lastKeys & 1024) != 0 || (lastKeys & 4) != 0) {
				if (selectedIndex == 3 || selectedIndex == 4) {
					int sel = getVisibleIndex();
					GameEngine.addClipRect(popupX - 1, popupY + sel * 32, popupWidth + 4, 33);
					GameEngine.applyClipRects(graphics);
					prevItem();
					drawSelectionFrame(graphics);
				}
			}
			if ((lastKeys & 2048) != 0 || (lastKeys & 256) != 0) {
				if (selectedIndex == 3 || selectedIndex == 4) {
					int sel = getVisibleIndex();
					GameEngine.addClipRect(popupX - 1, popupY + sel * 32, popupWidth + 4, 33);
					GameEngine.applyClipRects(graphics);
					nextItem();
					drawSelectionFrame(graphics);
				}
			}
		}
	}

	/**
	 * Frees the promotion sprites, text table 7 and two frames of uiSprites[0] before leaving the
	 * screen.
	 */
	private static void resetAssets() {
		GameEngine.sprites[17] = null;
		GameEngine.sprites[16] = null;
		GameEngine.sprites[18] = null;
		GameEngine.sprites[19] = null;
		GameEngine.sprites[20] = null;
		GameEngine.sprites[21] = null;
		GameEngine.sprites[22] = null;
		textTables[7] = null;
		GameEngine.clearFrame(GameEngine.uiSprites[0], 2);
		GameEngine.clearFrame(GameEngine.uiSprites[0], 3);
		collectGarbage();
	}

	// vertical gradient that mirrors around the screen middle (row 150)
	private static void fillGradient(Graphics g, int x, int y, int w, int h, int fromColor, int toColor) {
		int r1 = fromColor >> 16;
		int g1 = fromColor >> 8 & 255;
		int b1 = fromColor & 255;
		int r2 = toColor >> 16;
		int g2 = toColor >> 8 & 255;
		int b2 = toColor & 255;
		// Clamps the area to the 240 by 300 screen.
		if (y + h > 300) {
			h = 300 - y;
		}
		if (x + w > 240) {
			w = 240 - x;
		}
		int dr = r2 - r1;
		int dg = g2 - g1;
		int db = b2 - b1;
		int cr = r1;
		int cg = g1;
		int cb = b1;
		for (int row = y; row < y + h; row++) {
			int t;
			// Above row 150 the colour moves from fromColor toward toColor in step with the row;
			// at 150 it jumps to toColor and then moves back, reaching fromColor at row 300. At
			// row 75 each channel is halfway between the two.
			if (row < 150) {
				t = row;
			} else if (row == 150) {
				cr = r2;
				cg = g2;
				cb = b2;
				t = 0;
			} else {
				t = 150 - row;
			}
			int step = t;
			g.setColor(cr + dr * step / 150, cg + dg * step / 150, cb + db * step / 150);
			g.drawLine(x, row, x + w, row);
		}
	}
}
