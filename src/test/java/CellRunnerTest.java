/*
 * Checks through GameDriver how a cell is chosen from the tower menu, that a locked cell stays
 * closed, and how the pause menu resumes, abandons or leaves a cell.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/* choosing a cell, its lock, the pause menu: resume, abandon, main menu */
public class CellRunnerTest {

	private static int screen() {
		return GameDriver.getInt("GameCanvas", "screen");
	}

	@Test
	public void lockedCellsOpenOnlyByTheirFlagOrTheCheat() {
		GameDriver.startToMenu();
		GameDriver.choose(3);
		GameDriver.choose(17);
		assertEquals(2, GameDriver.getInt("GameCanvas", "menuIndex"));
		assertEquals(0, GameDriver.getInt("GameEngine", "worldIndex"));
		GameDriver.choose(23);
		assertEquals(14, screen());
		GameDriver.cheat();
		GameDriver.press(GameDriver.FIRE);
		assertEquals(4, screen());
		assertEquals(1, GameDriver.getInt("GameEngine", "layerIndex"));
	}

	@Test
	public void pauseStopsTheClockAndResumeOrAbandonFollow() {
		GameDriver.enter(0, 0);
		GameDriver.tick(5);
		// playCell opens the pause menu (screen 6) on this key unless the cell is in its end
		// phase.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(6, screen());
		int frames = GameDriver.getInt("GameEngine", "playFrames");
		// On screen 6, tick only handles menu input, so playCell does not run and playFrames
		// stands still.
		GameDriver.tick(10);
		assertEquals(frames, GameDriver.getInt("GameEngine", "playFrames"));
		GameDriver.choose(14);
		assertEquals(4, screen());
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.choose(15);
		assertEquals(66, GameDriver.getInt("GameCanvas", "pendingCode"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(6, screen());
		GameDriver.choose(15);
		GameDriver.choose(54);
		assertEquals(14, screen());
		assertEquals(2, GameDriver.getInt("GameCanvas", "menuIndex"));
		// abandonCell sets moveStep to 0 before finishCell, so the try counts as a miss and wins
		// no key and no next cell.
		assertEquals(0, GameDriver.getInt("GameEngine", "moveStep"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(1, GameDriver.getInt("GameCanvas", "menuIndex"));
	}

	@Test
	public void mainMenuFromThePauseLeavesTheCell() {
		GameDriver.startToMenu();
		GameDriver.enterCell(0, 0);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.choose(65);
		assertEquals(58, GameDriver.getInt("GameCanvas", "pendingCode"));
		GameDriver.choose(54);
		assertEquals(14, screen());
		assertEquals(15, GameDriver.getInt("GameCanvas", "menuIndex"));
	}
}
