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
	public static boolean	messageShown;
	public static int		resultState;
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
	public static Actor		cellPlayer;
	public static Actor[]	cellActors;
	public static Sprite[]	cellSprites;
	public static int		playFrames;
	public static int		timeLimit;
	public static int		endFrames;
	public static int		moves;
	public static int		messageValue;

	// tile maps
	public static byte[][][] levelMapData		= new byte[4][][];
	public static int		currentMap;
	public static int		scrollY;
	public static int		scrollOffsetX;
	public static Sprite[]	tileSets			= new Sprite[4];
	public static int		mapX;
	public static int		mapY;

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
		case 4:
			playCell(g);
			break;
		case 11:
			GameCanvas.updateScreen();
			break;
		case 15:
			GameCanvas.update();
			break;
		case 10:
			// campaignOrder holds one (tower, cell) pair per stage, so length >> 1 is the stage
			// count (32 bytes give 16 stages). While playerStats[0] is below it, a stage is left
			// and these keys open dialog 80; otherwise the campaign is over.
			if ((GameCanvas.pressedKeys & 16416) != 0 && playerStats[0] < campaignOrder.length >> 1) {
				GameCanvas.openDialog(80, 0);
			} else if ((GameCanvas.pressedKeys & 16416) != 0) {
				// the campaign is over: no more Continue
				GameCanvas.campaignSaved = 0;
				GameCanvas.saveSettings();
				enterScene(1);
			} else if ((GameCanvas.pressedKeys & 98304) != 0) {
				GameCanvas.openDialog(58, 1);
			} else if (needRedraw) {
				drawMenuScreen();
			}
			break;
		case 6:
		case 14:
			int screen = GameCanvas.screen;
			GameCanvas.handleInput();
			// Paint only if handleInput kept the same screen, so these menus are not drawn over a
			// screen it just switched to.
			if (needRedraw && GameCanvas.screen == screen) {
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
		boolean firstRun = false;
		try {
			// a first run holds 1-byte records: reading byte 1 fails before anything is set
			GameCanvas.loadSettings();
		} catch (Exception e) {
			firstRun = true;
		}
		// Read before closeStream: newCampaign and openStage below index into campaignOrder.
		campaignOrder = GameCanvas.readChunk(6);
		GameCanvas.closeStream();
		// These tables must exist before newCampaign fills them and loadProgress reads into them.
		levelTable = new int[4][8][17];
		// 2 counters (stage reached, keys won) plus 3 keys for each of the 4 x 8 cells: 2 + 96
		// entries.
		playerStats = new int[2 + 96];
		cellTable = new int[4][8];
		newCampaign();
		if (firstRun) {
			// A first run opens cell 0 of every tower; other cells open by a win or by the
			// campaign.
			for (int w = 0; w < 4; w++) {
				unlockFlags[w][0] = 1;
			}
		} else if (GameCanvas.saveFlag == 1) {
			// Runs after newCampaign has set the defaults; openStage then recomputes the locks and
			// the selection from the stage loaded.
			GameCanvas.loadProgress();
			openStage();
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
		for (int i = 0; i < 6; i++) {
			// Each language has 6 consecutive text chunks: language 2 uses chunks 12 to 17.
			GameCanvas.setTextTable(i, GameCanvas.readChunk(languageIndex * 6 + i), null);
		}
		GameCanvas.closeStream();
		GameCanvas.lastTable = -1;
	}

	/* the title background, then the current menu, or the paged text of help and about */
	private static void paintMenus(Graphics g) {
		g.setClip(0, 0, 240, 300);
		g.setColor(0);
		g.fillRect(0, 0, 240, 300);
		if (overlay == 0) {
			sprites[11].drawFrame(g, 0, 0, 0, 0, 0, 0);
		}
		if (GameCanvas.menuIndex == 7 || GameCanvas.menuIndex == 8) {
			GameCanvas.drawScreen(g, uiSprites, 1, false, 1, GameCanvas.menuIndex == 8 ? 0 : 1);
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
		case 4:
			// more games: sprites[16..22], the promotion texts (textTables[7]) and font 0
			GameCanvas.loadResource("/u");
			uiSprites[0] = new Sprite(GameCanvas.readChunk(1));
			GameCanvas.loadResource("/p");
			for (int i = 0; i < 7; i++) {
				sprites[16 + i] = new Sprite(GameCanvas.readChunk(i));
			}
			// One promotion chunk per language after the 7 sprite chunks: language 0 is chunk 7,
			// language 1 chunk 8.
			GameCanvas.setTextTable(7, GameCanvas.readChunk(7 + languageIndex), null);
			GameCanvas.closeStream();
			GameCanvas.screen = 15;
			GameCanvas.needsRedraw = true;
			break;
		case 99:
			loadCell(worldIndex, layerIndex);
			break;
		case 3:
			// the campaign: new when no campaign is saved (GameCanvas.campaignSaved 0), else where it stopped
			if (GameCanvas.campaignSaved == 0) {
				newCampaign();
			}
			GameCanvas.campaignSaved = 1;
			GameCanvas.saveFlag = 1;
			GameCanvas.saveSettings();
			GameCanvas.saveProgress();
			// The screen stack is emptied before the campaign screen becomes the current one.
			GameCanvas.resetStack();
			openStage();
			GameCanvas.screen = 10;
			break;
		case 2:
			loadText();
			GameCanvas.saveSettings();
			if (GameCanvas.menuIndex == 13) {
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
		// Only the cell (track 1) and the title menus (track 0) have music; other screens stay
		// silent.
		if (GameCanvas.screen == 4 || GameCanvas.screen == 14) {
			playMusic(GameCanvas.screen == 4 ? 1 : 0);
		}
	}

	/* the MIDlet is paused: a cell in play opens its pause menu */
	public static void updatePause() {
		// The end phase (state 2) has no pause menu; it only waits for a key.
		if (GameCanvas.screen == 4 && state != 2) {
			openPause();
		}
		stopMusic();
	}

	public static void playMusic(int id) {
		stopMusic();
		if (!soundEnabled) {
			return;
		}
		try {
			// The track is resource "/s" plus the id; any failure below leaves music null, and the
			// game runs without sound.
			InputStream in = "".getClass().getResourceAsStream("/s" + id);
			music = Manager.createPlayer(in, "audio/midi");
			// A loop count of -1 makes the MIDI track repeat until stopped.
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
		// A height of 0 or less gives the full 240 x 300 screen.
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
		// 64 ints hold 16 rectangles of x, y, w, h; more in one frame are dropped without notice.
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
		// The queue is emptied and the clip restored to the whole screen for the drawing that
		// follows.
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

	// a cell: its level data, phases, timer and grade. GameEngine.state: 1 the intro (dispatchUpdate),
	// 0 play (update), 2 the end (apply after a win, resolve after a miss, then the result), 3 and up the
	// banner phases (the banners of layerAnims[..][0] whose params[6] is that state move; they set the next)

	/* builds the cell from pack "/c<world>": its actors, their sprites and maps, then starts it */
	public static void loadCell(int world, int cell) {
		// Worlds 0 to 3 use packs "/c1" to "/c4". Chunk 0 indexes the cells; a cell's data chunk
		// is followed by its data[3] sprite chunks.
		GameCanvas.loadResource("/c" + (world + 1));
		byte[] index = GameCanvas.readChunk(0);
		short[] data = toShorts(GameCanvas.readChunk(index[cell]));
		cellSprites = new Sprite[data[3]];
		for (int i = 0; i < cellSprites.length; i++) {
			cellSprites[i] = new Sprite(GameCanvas.readChunk(index[cell] + 1 + i));
		}
		GameCanvas.closeStream();
		// Cell data: [0] first state, [1] and [2] background colour, [3] sprite count, [4] and [5]
		// the size of the control table, which takes 2 * [4] * [5] shorts from [6].
		int rows = data[4];
		int[] ctl = new int[2 * rows * data[5]];
		for (int i = 0; i < ctl.length; i++) {
			ctl[i] = data[6 + i];
		}
		// readPos is the shared cursor that readActors advances, so the reads below must follow
		// the data's order: controller, player, then count-prefixed lists of actors, items and
		// four animation groups.
		readPos = 6 + ctl.length;
		Actor controller = readActors(data, 1)[0];
		cellPlayer = readActors(data, 1)[0];
		cellActors = readActors(data, data[readPos++]);
		layerItems[cell] = readActors(data, data[readPos++]);
		layerAnims[cell] = new Actor[4][];
		for (int g = 0; g < 4; g++) {
			layerAnims[cell][g] = readActors(data, data[readPos++]);
		}
		layerActors[cell] = controller;
		// data[1] gives the top byte and data[2] the low two; the mask drops the sign of the
		// short. Values 0x20 and 0x2040 give 0x202040.
		layerColors[cell] = new int[] { (data[1] & 0xFF) << 16 | data[2] & 0xFFFF };
		for (int i = 0; i < cellActors.length; i++) {
			// Type 100 actors get no sprite in readActors; they load their own graphics from
			// params[1].
			if (cellActors[i].type == 100) {
				cellActors[i].loadGraphics(cellActors[i].params[1]);
			}
		}
		resizeBackBuffer(0);
		moveStep = 0;
		moves = 0;
		playFrames = 0;
		timeLimit = 0;
		messageShown = false;
		pending = false;
		scrollY = scrollOffsetX = 0;
		turnCount = 0;
		currentSet = world;
		currentLevel = cell;
		// The controller sets up the cell from the control table before the first state is set;
		// setState also clears GameCanvas's key queue.
		controller.perform(cellPlayer, cellActors, ctl, rows, 0);
		setState(data[0]);
		GameCanvas.screen = 4;
		needRedraw = true;
		stopMusic();
		playMusic(1);
	}

	private static int readPos;

	private static short[] toShorts(byte[] chunk) {
		// A trailing odd byte is dropped.
		short[] out = new short[chunk.length >> 1];
		for (int i = 0; i < out.length; i++) {
			out[i] = GameCanvas.readShort(chunk, i << 1);
		}
		return out;
	}

	private static Actor[] readActors(short[] data, int count) {
		Actor[] actors = new Actor[count];
		for (int i = 0; i < count; i++) {
			int type = data[readPos];
			int x = data[readPos + 1];
			int y = data[readPos + 2];
			// An actor record is type, x, y, a count n and n params: 4 + n shorts.
			int[] params = new int[data[readPos + 3]];
			for (int k = 0; k < params.length; k++) {
				params[k] = data[readPos + 4 + k];
			}
			readPos += 4 + params.length;
			Actor a = actors[i] = new Actor(type, x, y, params);
			if (type == 37) {
				a.sprite = uiSprites[params[0]];
				// Centred vertically in the play area (top 48, height 232): a module 40 high gives
				// 48 + (192 >> 1) = 144.
				a.originY = a.posY = 48 + ((232 - (a.sprite.moduleHeights[0] & 0xFF)) >> 1);
				a.layoutText();
				a.reset();
			} else if (type != 100 && params.length > 0 && params[0] >= 0 && params[0] < cellSprites.length) {
				a.sprite = cellSprites[params[0]];
			}
		}
		return actors;
	}

	/* one frame of the cell: the phase's update, the banners and animations, then the drawing */
	private static void playCell(Graphics g) {
		Actor c = layerActors[layerIndex];
		// Keys of this mask open the pause menu in every phase but the end.
		if ((GameCanvas.pressedKeys & 98304) != 0 && state != 2) {
			openPause();
			return;
		}
		switch (state) {
		case 0:
			// The clock counts only play frames: intro, end, banner phases and the pause menu
			// (screen 6, which never calls playCell) do not advance it.
			playFrames++;
			c.update(cellPlayer, cellActors);
			break;
		case 1:
			c.dispatchUpdate(cellPlayer, cellActors);
			break;
		case 2:
			endFrames++;
			if (pending) {
				if (moveStep > 0) {
					c.apply(cellPlayer, cellActors);
				} else {
					c.resolve(cellPlayer, cellActors);
				}
			}
			// The result waits at least 16 end frames, then shows once nothing is pending, or
			// after 60 frames anyway; once shown, any key leaves the cell.
			if (endFrames > 15 && (messageShown || !pending || endFrames > 60)) {
				messageShown = true;
				if (GameCanvas.pressedKeys != 0) {
					finishCell();
					return;
				}
			}
			break;
		}
		Actor[][] groups = layerAnims[layerIndex];
		for (int i = 0; i < groups.length; i++) {
			for (int k = 0; k < groups[i].length; k++) {
				// Group 0 holds the banners, which run only in the state given by their params[6];
				// groups 1 to 3 always run.
				if (i != 0 || groups[i][k].params[6] == state) {
					groups[i][k].tick();
				}
			}
		}
		// The static layer (background colour, items, controller in mode 1) is built in the back
		// buffer only when a redraw is asked for.
		if (needRedraw) {
			backGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
			fillScreen(layerColors[layerIndex][0]);
			Actor[] items = layerItems[layerIndex];
			for (int i = 0; i < items.length; i++) {
				items[i].dirty = true;
				items[i].drawSprite(backGraphics);
			}
			c.dirty = true;
			c.render(backGraphics, cellPlayer, cellActors, 1);
			needRedraw = false;
		}
		g.setClip(0, 0, 240, 300);
		// The whole back buffer is copied every frame, so queued rectangles are discarded unused.
		drawBackBuffer(g);
		clipCount = 0;
		cellPlayer.dirty = true;
		for (int i = 0; i < cellActors.length; i++) {
			cellActors[i].dirty = true;
		}
		c.dirty = true;
		// Render mode 2 while the result box is up, 0 otherwise.
		c.render(g, cellPlayer, cellActors, state == 2 && messageShown ? 2 : 0);
		setClipMain(g);
		for (int i = 0; i < groups.length; i++) {
			for (int k = 0; k < groups[i].length; k++) {
				if (i != 0 || groups[i][k].params[6] == state) {
					groups[i][k].dirty = true;
					groups[i][k].drawSprite(g);
				}
			}
		}
		setClipMain(g);
		drawOverlay(g);
		if (state == 2 && messageShown) {
			drawResult(g);
		}
	}

	/* the top band: the cell's name, the time left and the score */
	public static void drawOverlay(Graphics g) {
		g.setClip(0, 0, 240, 48);
		g.setColor(0x202040);
		g.fillRect(0, 0, 240, 48);
		// One name text per cell from 22: tower 1, cell 3 is text 33.
		GameCanvas.drawTextBlock(g, uiSprites[1], 0, 22 + 8 * worldIndex + layerIndex, 120, 4, 1);
		if (timeLimit > 0) {
			// Elapsed time is capped at the limit, so the bar never goes negative: limit 30000 ms,
			// elapsed 7500 gives 220 - 55 = 165 pixels.
			int left = 220 - 220 * (getElapsed() < timeLimit ? getElapsed() : timeLimit) / timeLimit;
			g.setColor(0xFFE000);
			g.fillRect(10, 30, left, 8);
			g.drawRect(10, 30, 220, 8);
		}
		setClipMain(g);
	}

	/* the result box: the grade of this try (keys 0 to 3) and the best one */
	private static void drawResult(Graphics g) {
		g.setColor(0x202040);
		g.fillRect(30, 110, 180, 80);
		g.setColor(0xFFE000);
		g.drawRect(30, 110, 179, 79);
		GameCanvas.drawTextBlock(g, uiSprites[1], 0, moveStep > 0 ? 60 : 61, 120, 120, 1);
		GameCanvas.setNumericArg(0, moveStep);
		GameCanvas.drawTextBlock(g, uiSprites[1], 0, 62, 120, 145, 1);
		GameCanvas.setNumericArg(0, levelTable[worldIndex][layerIndex][1]);
		GameCanvas.drawTextBlock(g, uiSprites[1], 0, 63, 120, 165, 1);
	}

	/* back to the cell list with the result kept: the best grade, and a win opens the next cell */
	private static void finishCell() {
		// Only a better grade replaces the best one.
		if (moveStep > levelTable[worldIndex][layerIndex][1]) {
			levelTable[worldIndex][layerIndex][1] = moveStep;
		}
		// A win opens the next cell of the same tower; cell 7 has none.
		if (moveStep > 0 && layerIndex < 7 && unlockFlags[worldIndex][layerIndex + 1] == 0) {
			unlockFlags[worldIndex][layerIndex + 1] = 1;
		}
		int[] entry = levelTable[worldIndex][layerIndex];
		entry[16]++;
		// A grade of n earns the cell's first n keys. A key counts only once the campaign has
		// reached the cell ([3] 0) and only while it is still to win (1); setting it to 2 keeps a
		// replay from counting it again.
		for (int slot = 1; slot <= moveStep; slot++) {
			if (entry[3] == 0 && getStat(entry[11 + slot - 1]) == 1) {
				playerStats[entry[11 + slot - 1]] = 2;
				playerStats[1]++;
				cellTable[worldIndex][layerIndex]++;
			}
		}
		// Only a win in campaign mode advances the stage.
		if (mode == 1 && moveStep > 0) {
			playerStats[0]++;
			openStage();
		}
		// Progress is saved before releaseLevel drops the cell.
		GameCanvas.saveFlag = 1;
		GameCanvas.saveSettings();
		GameCanvas.saveProgress();
		releaseLevel();
		resizeBackBuffer(0);
		GameCanvas.popScreen();
		GameCanvas.screen = mode == 1 ? 10 : 14;
		needRedraw = true;
		playMusic(0);
	}

	private static void openPause() {
		GameCanvas.pushScreen();
		GameCanvas.setMenu(mode == 1 ? 10 : 6, 2);
		GameCanvas.screen = 6;
		needRedraw = true;
		stopMusic();
	}

	public static void setState(int value) {
		state = value;
		GameCanvas.clearKeyQueue();
	}

	public static void setMode(int value, int sub) {
		mode = value;
	}

	/* a new try: no message of the cell is up */
	public static void clearHints() {
		messageShown = false;
		messageValue = 0;
	}

	/* the cell's message: shown at once; a key press after it is consumed by consumeMessageKey */
	public static void showMessage() {
		messageShown = true;
	}

	public static void setMessageValue(int value) {
		messageValue = value;
	}

	public static boolean consumeMessageKey() {
		if (messageShown && GameCanvas.pressedKeys != 0) {
			messageShown = false;
			return true;
		}
		return false;
	}

	public static void drawMessage(Graphics g) {
		GameCanvas.setNumericArg(0, messageValue);
		GameCanvas.drawTextBlock(g, uiSprites[1], 0, 64, 120, 150, 1);
	}

	/* the end of a round (Actor.endRound): the grade is moveStep */
	public static void takeGrade() {
		resultState = moveStep;
	}

	public static boolean hasLevelTable() {
		return levelTable != null;
	}

	public static boolean beatsBestGrade() {
		return moveStep > levelTable[currentSet][currentLevel][1];
	}

	public static int getStat(int item) {
		return item >= 0 && item < playerStats.length ? playerStats[item] : 0;
	}

	public static void setResultState(int value) {
		resultState = value;
	}

	public static void endPlay() {
		setState(2);
		pending = true;
		messageShown = false;
		endFrames = 0;
	}

	public static void repaintLayer() {
		layerActors[layerIndex].dirty = true;
	}

	/* the time limit in frames (frames == true) or milliseconds; the game runs at GameCanvas.frameRate */
	public static void setTimeLimit(int amount, boolean frames) {
		// Frames become milliseconds: 90 frames at 15 frames per second give 6000 ms.
		timeLimit = frames ? amount * 1000 / GameCanvas.frameRate : amount;
		playFrames = 0;
	}

	public static boolean isTimeUp() {
		// With no limit (0) this is true at once.
		return getElapsed() >= timeLimit;
	}

	public static int getElapsed() {
		return playFrames * 1000 / GameCanvas.frameRate;
	}

	/* 3 when done within good percent of the time limit, 2 within good + fair percent, else 1 */
	public static int getTimeRank(int good, int fair) {
		// Percent of the limit used: limit 60000, elapsed 18000 gives 30, under 34, so rank 3. No
		// limit counts as 0 percent.
		int used = timeLimit > 0 ? getElapsed() * 100 / timeLimit : 0;
		return used < good ? 3 : (used < good + fair ? 2 : 1);
	}

	public static int getTimeGrade() {
		return getTimeRank(34, 33);
	}

	public static boolean isEndlessMode() {
		return mode == 4;
	}

	public static void registerMove() {
		moves++;
	}

	public static void fillScreen(int color) {
		backGraphics.setColor(color);
		backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
	}

	public static void setClipMain(Graphics g) {
		g.setClip(0, 48, 240, 232);
	}

	/* queues the rectangle of an animation frame at x, y (its old place, to be restored) */
	public static void drawFrameAt(Sprite sprite, int anim, int aframe, int x, int y) {
		// Aframe records are 5 bytes, frame rectangles 4; the box is placed by the aframe offset
		// plus the rectangle's own x, y.
		int at = (sprite.frameStarts[anim] + aframe) * 5;
		int frame = (sprite.records[at] & 255) << 2;
		addClipRect(x + sprite.records[at + 2] + sprite.rects[frame], y + sprite.records[at + 3] + sprite.rects[frame + 1],
			sprite.rects[frame + 2] & 255, sprite.rects[frame + 3] & 255);
	}

	// tile maps: levelMapData[slot][row][column] of 32x32 tiles from tileSets[slot]; the map currentMap is
	// drawn with its top left at (mapX - scrollOffsetX, mapY - scrollY)

	public static void loadTileSet(int dest, byte[] tiles, byte[] map) {
		tileSets[dest] = new Sprite(tiles);
		// map[0] rows and map[1] columns (unsigned), then the tiles row by row.
		levelMapData[dest] = new byte[map[0]][map[1] & 255];
		for (int r = 0; r < map[0]; r++) {
			System.arraycopy(map, 2 + r * (map[1] & 255), levelMapData[dest][r], 0, map[1] & 255);
		}
	}

	/* shows map 'map' where the actor cellActors[index] stands */
	public static void setMapOffset(int map, int index) {
		setMapRange(map, cellActors[index].posX, cellActors[index].posY, index, 0);
		scrollY = 0;
	}

	/* shows map 'map' from (x, y), scrolled so that its bottom meets the bottom of the play area */
	public static void setMapRange(int map, int x, int y, int index, int extra) {
		currentMap = map;
		mapX = x;
		mapY = y;
		scrollOffsetX = 0;
		// Tiles are 32 pixels; the map's bottom is placed at 280, the bottom of the play area: y
		// 48 and 10 rows give 48 + 320 - 280 = 88. A shorter map is not scrolled.
		scrollY = y + (levelMapData[map].length << 5) - 280;
		if (scrollY < 0) {
			scrollY = 0;
		}
	}

	public static void scrollMap(int dx, int dy, boolean absolute) {
		if (absolute) {
			scrollOffsetX = dx;
			scrollY = dy;
		} else {
			scrollOffsetX += dx;
			scrollY += dy;
		}
		// the tiles are in the static layer: a scrolled map is drawn anew
		needRedraw = true;
	}

	/* places an actor given in map coordinates on the screen */
	public static void repositionSprite(Actor actor) {
		actor.posX = actor.originX - scrollOffsetX;
		actor.posY = actor.originY - scrollY;
	}

	public static void drawTiles(Graphics g) {
		byte[][] map = levelMapData[currentMap];
		Sprite tiles = tileSets[currentMap];
		for (int r = 0; r < map.length; r++) {
			int y = mapY + (r << 5) - scrollY;
			for (int col = 0; col < map[r].length; col++) {
				int x = mapX + (col << 5) - scrollOffsetX;
				int t = map[r][col] & 255;
				// Tile numbers past the tile set are skipped, and so are tiles wholly off the
				// screen.
				if (t < tiles.frames.length && x > -32 && x < 240 && y > -32 && y < 300) {
					tiles.drawFrame(g, t, x, y, 0, 0, 0);
				}
			}
		}
	}

	// the campaign: the cells in the order of campaignOrder (tower, cell pairs); playerStats[0] the stage
	// reached, [1] the keys won, [2..97] the keys of the cells (1 to win, 2 won); levelTable[tower][cell]:
	// [1] best grade, [3] 1 while the campaign has not reached the cell, [11..13] its keys, [16] its tries;
	// cellTable[tower][cell] the keys won there

	public static byte[]	campaignOrder;

	private static void newCampaign() {
		for (int w = 0; w < 4; w++) {
			for (int c = 0; c < 8; c++) {
				cellTable[w][c] = 0;
				levelTable[w][c][16] = 0;
				for (int k = 0; k < 3; k++) {
					// Cell (w, c) has keys 2 + 3 * (8w + c) to + 2: tower 1, cell 0 has 26, 27,
					// 28; the last cell ends at 97, the last entry.
					levelTable[w][c][11 + k] = 2 + 3 * (8 * w + c) + k;
					playerStats[2 + 3 * (8 * w + c) + k] = 1;
				}
			}
		}
		playerStats[0] = playerStats[1] = 0;
		openStage();
	}

	/* the stage reached: its cell is selected, and it and those before it are open */
	private static void openStage() {
		for (int w = 0; w < 4; w++) {
			for (int c = 0; c < 8; c++) {
				// All cells start as not reached; the loop below opens the stages reached.
				levelTable[w][c][3] = 1;
			}
		}
		// Stages 0 up to the one reached are opened; the last pair visited leaves worldIndex and
		// selectedIndex on the stage reached, or on the final stage once the campaign is over.
		for (int i = 0; i <= playerStats[0] && 2 * i < campaignOrder.length; i++) {
			worldIndex = campaignOrder[2 * i];
			selectedIndex = campaignOrder[2 * i + 1];
			levelTable[worldIndex][selectedIndex][3] = 0;
			unlockFlags[worldIndex][selectedIndex] = 1;
		}
		needRedraw = true;
	}

	public static boolean hasCells() {
		return GameCanvas.campaignSaved == 1 && GameCanvas.stackTop >= 0;
	}

	/* dialog 80, yes: the stage's cell is chosen */
	public static void enterStage(int world, int cell) {
		worldIndex = world;
		layerIndex = cell;
		setMode(1, 0);
		GameCanvas.screen = 10;
		GameCanvas.pushScreen();
	}

	/* the campaign screen: the tower of the stage, its cells with their keys, the keys won */
	public static void drawMenuScreen() {
		Graphics g = GameCanvas.graphics;
		g.setClip(0, 0, 240, 300);
		g.setColor(0x101830);
		g.fillRect(0, 0, 240, 300);
		GameCanvas.drawTextBlock(g, uiSprites[2], 0, 17 + worldIndex, 120, 20, 1);
		for (int c = 0; c < 8; c++) {
			int y = 60 + 24 * c;
			// The highlight is drawn only while a stage is left.
			if (c == selectedIndex && playerStats[0] < campaignOrder.length >> 1) {
				g.setColor(0xFFE000);
				g.fillRect(0, y - 2, 240, 20);
			}
			uiSprites[1].palette = c == selectedIndex ? 1 : 0;
			// A cell the campaign has not reached shows text 78 instead of its name.
			GameCanvas.drawTextBlock(g, uiSprites[1], 0, levelTable[worldIndex][c][3] == 1 ? 78 : 22 + 8 * worldIndex + c, 20, y, 0);
			g.setColor(c == selectedIndex ? 0x202020 : 0xFFE000);
			for (int k = 0; k < cellTable[worldIndex][c]; k++) {
				g.fillRect(190 + 14 * k, y + 2, 10, 10);
			}
		}
		// The loop leaves the font on the palette of the last row.
		uiSprites[1].palette = 0;
		GameCanvas.setNumericArg(0, playerStats[1]);
		GameCanvas.drawTextBlock(g, uiSprites[1], 0, playerStats[0] < campaignOrder.length >> 1 ? 77 : 79, 120, 262, 1);
		needRedraw = false;
	}

	/* dialog 80, yes: the cell starts with its title */
	public static void returnToTitle() {
		enterScene(99);
	}

	/* dialog 80, no: the campaign screen again */
	public static void resetScreen() {
		GameCanvas.screen = 10;
		needRedraw = true;
	}

	/* abandons the cell from its pause menu: a miss */
	public static void abandonCell() {
		GameCanvas.popScreen();
		// A grade of 0 makes finishCell count a try with no grade, keys, unlock or stage.
		moveStep = 0;
		finishCell();
	}

	public static void releaseLevel() {
		cellActors = null;
		cellPlayer = null;
		cellSprites = null;
		layerActors[layerIndex] = null;
		layerItems[layerIndex] = null;
		layerAnims[layerIndex] = null;
		// A new cell starts from state 0 until loadCell sets the first one.
		levelMapData[currentMap] = null;
		state = 0;
	}

	public static void resumeTitleMusic() {
		playMusic(0);
	}

	/* a screen that used a font's palette is left: the font goes back to its first palette */
	public static void clearFrame(Sprite font, int palette) {
		if (font.palette == palette) {
			font.palette = 0;
		}
	}
}
