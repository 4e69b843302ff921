import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameEngine {

	// settings and progress
	public static int		languageIndex;
	public static boolean	soundEnabled		= true;
	public static byte[][]	unlockFlags			= new byte[4][8];
	public static int[]		playerStats;
	public static int[][]	cellTable;
	public static int[][][]	mainMenu;
	public static int[][][]	levelTable;
	public static int		currentSet;
	public static int		currentLevel;
	public static int		turnCount;

	// menus and screens
	public static boolean	needRedraw;
	public static int		worldIndex;
	public static int		layerIndex;
	public static int		selectedIndex;
	public static int		mode;
	public static int		state;
	public static boolean	pending;
	public static boolean	menuActive;
	public static int		menuState;
	public static int		overlay				= -1;

	// graphics
	public static Sprite[]	sprites				= new Sprite[23];
	public static Sprite[]	uiSprites			= new Sprite[3];
	public static Image		backBuffer;
	public static Graphics	backGraphics;
	public static int		renderMode;
	public static int[]		clipRects			= new int[64];
	public static int		clipCount;

	// a cell
	public static Actor[]	layerActors			= new Actor[8];
	public static Actor[][]	layerItems			= new Actor[8][];
	public static Actor[][][] layerAnims		= new Actor[8][][];
	public static int[][]	layerColors			= new int[8][];
	public static int		moveStep;
	public static int		markerFrame;

	// tile maps
	public static byte[][][] levelMapData		= new byte[4][][];
	public static int		currentCourse;
	public static int		scrollY;
	public static int		scrollOffsetX;

	public static Player	music;

	public GameEngine() {
		GameCanvas.screen = 0;
	}

	public static void initMenuState() {
		resizeBackBuffer(0);
		needRedraw = true;
	}

	/* one frame: called from GameCanvas.paint */
	public void tick() {
		Graphics g = GameCanvas.graphics;
		switch (GameCanvas.screen) {
		case 0:
			start();
			break;
		case 11:
			GameCanvas.updateScreen();
			break;
		case 14:
			GameCanvas.handleInput();
			if (needRedraw && GameCanvas.screen == 14) {
				paintMenus(g);
				needRedraw = false;
			}
			break;
		}
	}

	/* loads the common resources and the saved settings; a first run asks for the language */
	private static void start() {
		GameCanvas.initRecordStore();
		GameCanvas.loadResource("/u");
		Sprite.charMap = GameCanvas.readChunk(0);
		for (int i = 0; i < 3; i++) {
			uiSprites[i] = new Sprite(GameCanvas.readChunk(1 + i));
		}
		sprites[11] = new Sprite(GameCanvas.readChunk(4));
		sprites[12] = new Sprite(GameCanvas.readChunk(5));
		GameCanvas.closeStream();
		boolean firstRun = false;
		try {
			// a first run holds 1-byte records: reading byte 1 fails before anything is set
			GameCanvas.loadSettings();
		} catch (Exception e) {
			firstRun = true;
		}
		loadText();
		GameCanvas.screen = 14;
		if (firstRun) {
			GameCanvas.setMenu(13, 2);
			needRedraw = true;
		} else {
			enterScene(1);
		}
	}

	private static void loadText() {
		GameCanvas.loadResource("/t");
		GameCanvas.setFrameData(0, GameCanvas.readChunk(languageIndex * 2), null);
		GameCanvas.setFrameData(1, GameCanvas.readChunk(languageIndex * 2 + 1), null);
		GameCanvas.closeStream();
		GameCanvas.lastX = -1;
	}

	/* the title background, then the current menu, or the paged text of help and about */
	private static void paintMenus(Graphics g) {
		g.setClip(0, 0, 240, 300);
		g.setColor(0);
		g.fillRect(0, 0, 240, 300);
		sprites[11].drawFrame(g, 0, 0, 0, 0, 0, 0);
		if (GameCanvas.menuU == 7 || GameCanvas.menuU == 8) {
			GameCanvas.drawScreen(g, uiSprites, 1, false, 1, GameCanvas.menuU == 8 ? 0 : 1);
		}
		GameCanvas.drawTitle(g, uiSprites[1]);
	}

	public static void enterScene(int scene) {
		switch (scene) {
		case 1:
			GameCanvas.screen = 14;
			createMenuButtons();
			showOverlay(0);
			break;
		case 2:
			loadText();
			GameCanvas.saveSettings();
			if (GameCanvas.menuU == 13) {
				GameCanvas.openDialog(56, 0);
			} else {
				GameCanvas.popScreen();
			}
			break;
		}
		needRedraw = true;
	}

	public static void createMenuButtons() {
		GameCanvas.resetStack();
		GameCanvas.setMenu(0, 2);
	}

	public static void showOverlay(int index) {
		overlay = index;
		needRedraw = true;
	}

	public static void clearOverlay(int index) {
		overlay = -1;
	}

	public static void resumeGame(boolean fromMenu) {
		needRedraw = true;
	}

	public static void updatePause() {
		stopMusic();
	}

	public static void playMusic(int id) {
		stopMusic();
		if (!soundEnabled) {
			return;
		}
		try {
			InputStream in = "".getClass().getResourceAsStream("/s" + id);
			music = Manager.createPlayer(in, "audio/midi");
			music.setLoopCount(-1);
			music.start();
		} catch (Exception e) {
			music = null;
		}
	}

	public static void stopMusic() {
		if (music != null) {
			try {
				music.close();
			} catch (Exception e) {
			}
			music = null;
		}
	}

	// back buffer and dirty rectangles

	public static void resizeBackBuffer(int height) {
		backBuffer = Image.createImage(240, height > 0 ? height : 300);
		backGraphics = backBuffer.getGraphics();
	}

	public static void drawBackBuffer(Graphics g) {
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawBackBufferAt(Graphics g, int x, int y) {
		g.drawImage(backBuffer, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void addClipRect(int x, int y, int w, int h) {
		if (clipCount < clipRects.length) {
			clipRects[clipCount++] = x;
			clipRects[clipCount++] = y;
			clipRects[clipCount++] = w;
			clipRects[clipCount++] = h;
		}
	}

	/* restores the back buffer under each queued rectangle */
	public static void applyClipRects(Graphics g) {
		for (int i = 0; i < clipCount; i += 4) {
			g.setClip(clipRects[i], clipRects[i + 1], clipRects[i + 2], clipRects[i + 3]);
			drawBackBuffer(g);
		}
		clipCount = 0;
		g.setClip(0, 0, 240, 300);
	}

	public static void clearClipRects() {
		clipCount = 0;
	}

	public static void resetClipRects() {
		clipCount = 0;
	}

	public static int getFrameOffset(Sprite sprite, int frame) {
		return sprite.frameHeight(frame);
	}
	// a cell: its phases, timer and grade (the cell runner)

	public static void setState(int value) {
		state = value;
	}

	public static void setMode(int value, int sub) {
		mode = value;
	}

	public static void clearHints() {
	}

	public static void activateMenu() {
		menuActive = true;
	}

	public static void setMenuValue(int value) {
	}

	public static boolean consumeMenuAction() {
		return false;
	}

	public static void drawMenu(Graphics g) {
	}

	public static void refreshMenu() {
	}

	public static boolean hasSelection() {
		return false;
	}

	public static boolean canAdvance() {
		return false;
	}

	public static int getItemState(int item) {
		return 0;
	}

	public static void setMenuMode(int value) {
	}

	public static void updateMenuLayout() {
	}

	public static void repaintMenu() {
	}

	public static void setTimeLimit(int amount, boolean frames) {
	}

	public static boolean isTimeUp() {
		return false;
	}

	public static int getElapsed() {
		return 0;
	}

	public static int getTimeRank(int good, int bad) {
		return 0;
	}

	public static int getTimeGrade() {
		return 0;
	}

	public static boolean isEndlessMode() {
		return false;
	}

	public static void registerMove() {
	}

	public static void drawOverlay(Graphics g) {
	}

	public static void fillScreen(int color) {
		backGraphics.setColor(color);
		backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
	}

	public static void setClipMain(Graphics g) {
		g.setClip(0, 0, 240, 300);
	}

	public static void drawFrameAt(Sprite sprite, int anim, int aframe, int x, int y) {
	}

	// tile maps

	public static void loadTileSet(int dest, byte[] tiles, byte[] map) {
	}

	public static void setMapOffset(int map, int index) {
	}

	public static void setMapRange(int map, int x, int y, int index, int extra) {
	}

	public static void scrollMap(int dx, int dy, boolean absolute) {
	}

	public static void repositionSprite(Actor actor) {
	}

	public static void drawTiles(Graphics g) {
	}
	// the campaign

	public static boolean hasCells() {
		return false;
	}

	public static void enterStage(int world, int cell) {
	}

	public static void drawMenuScreen() {
	}

	public static void returnToTitle() {
	}

	public static void resetScreen() {
	}

	public static void endTurnFailure() {
	}

	public static void releaseLevel() {
	}

	public static void releaseBattle() {
	}

	public static void clearFrame(Sprite font, int palette) {
	}
}
