/*
 * Plays the campaign through GameDriver. New game starts at the first pair of campaignOrder, and a
 * won stage raises playerStats[0] and the keys won. That progress is saved, so Continue resumes it
 * after a restart, while New game, once confirmed, resets it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/* New game and Continue: the campaign through the fort's cells, its progress saved */
public class CampaignTest {

	private static int stat(int index) {
		return ((int[]) GameDriver.get("GameEngine", "playerStats"))[index];
	}

	/* from the campaign screen into its cell 1-1 (type 50), won with 3 keys, back to the campaign screen */
	private static void winFirstStage() {
		GameDriver.press(GameDriver.FIRE);
		assertEquals(80, GameDriver.getInt("GameCanvas", "pendingCode"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals(4, GameDriver.getInt("GameCanvas", "screen"));
		assertEquals(1, GameDriver.getInt("GameEngine", "mode"));
		// The cell opens in its intro phase (state 1), and play, and so winWave, needs state 0.
		GameDriver.tickUntilState(0, 200);
		GameDriver.winWave();
		// In the end phase a key press finishes the cell only once endFrames exceeds 15, so these
		// frames come first.
		GameDriver.tick(20);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(10, GameDriver.getInt("GameCanvas", "screen"));
	}

	@Test
	public void newGamePlaysTheCellsInTheirOrderAndKeepsTheKeys() {
		GameDriver.startToMenu();
		GameDriver.choose(2);
		assertEquals(10, GameDriver.getInt("GameCanvas", "screen"));
		assertEquals(0, GameDriver.getInt("GameEngine", "worldIndex"));
		assertEquals(0, GameDriver.getInt("GameEngine", "selectedIndex"));
		winFirstStage();
		assertEquals(1, stat(0));
		// A grade of 3 turns the cell's three keys from 1 to 2 in finishCell, each adding one to
		// playerStats[1] and to cellTable[0][0].
		assertEquals(3, stat(1));
		assertEquals(3, ((int[][]) GameDriver.get("GameEngine", "cellTable"))[0][0]);
		// openStage now selects the campaignOrder pair of stage 1.
		assertEquals(1, GameDriver.getInt("GameEngine", "worldIndex"));
		assertEquals(0, GameDriver.getInt("GameEngine", "selectedIndex"));
	}

	@Test
	public void continueResumesAfterARestartAndNewGameAsksFirst() {
		GameDriver.startToMenu();
		GameDriver.choose(2);
		winFirstStage();
		GameDriver.restart("GloftFBPT.jad");
		assertEquals(16, GameDriver.getInt("GameCanvas", "menuIndex"));
		GameDriver.choose(1);
		assertEquals(10, GameDriver.getInt("GameCanvas", "screen"));
		assertEquals(1, stat(0));
		assertEquals(1, GameDriver.getInt("GameEngine", "worldIndex"));
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.choose(54);
		assertEquals(16, GameDriver.getInt("GameCanvas", "menuIndex"));
		GameDriver.choose(2);
		assertEquals(59, GameDriver.getInt("GameCanvas", "pendingCode"));
		GameDriver.choose(54);
		assertEquals(10, GameDriver.getInt("GameCanvas", "screen"));
		assertEquals(0, stat(0));
		assertEquals(0, stat(1));
	}
}
