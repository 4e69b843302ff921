/*
 * Tests the screen opened by item 6 of the main menu, whose entries follow the JAD. RIGHT and LEFT
 * move selectedIndex, DOWN moves selectedItem, and FIRE sends the chosen URL to platformRequest,
 * where GameDriver records it. A JAD without entries leaves the first menu at index 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/* the more games screen, from the application properties URL-* */
public class MoreGamesTest {

	private static int index() {
		return GameDriver.getInt("GameCanvas", "selectedIndex");
	}

	@Test
	public void pagesFollowTheJadAndSelectRequestsTheUrl() {
		GameDriver.startToMenu();
		assertEquals(15, GameDriver.getInt("GameCanvas", "menuIndex"));
		GameDriver.choose(6);
		assertEquals(15, GameDriver.getInt("GameCanvas", "screen"));
		assertEquals(0, index());
		GameDriver.press(GameDriver.RIGHT);
		// From 0, RIGHT goes to 2 and then 3, so the step follows the entries, not a fixed count.
		assertEquals(2, index());
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(3, index());
		assertEquals(0, GameDriver.getInt("GameCanvas", "selectedItem"));
		GameDriver.press(GameDriver.DOWN);
		assertEquals(2, GameDriver.getInt("GameCanvas", "selectedItem"));
		GameDriver.press(GameDriver.FIRE);
		assertEquals("http://127.0.0.1/wh/buba", GameDriver.requests.get(GameDriver.requests.size() - 1));
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.LEFT);
		assertEquals(0, index());
		// SOFT_RIGHT leaves the screen for the main menu.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(14, GameDriver.getInt("GameCanvas", "screen"));
		assertEquals(15, GameDriver.getInt("GameCanvas", "menuIndex"));
	}

	@Test
	public void noEntryNoMoreGames() {
		GameDriver.start("src/test/resources/nomore.jad");
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		// With no entries, the game opens on menu 0, not 15, and anyUnlocked stays false.
		assertEquals(0, GameDriver.getInt("GameCanvas", "menuIndex"));
		assertFalse(((Boolean) GameDriver.get("GameCanvas", "anyUnlocked")).booleanValue());
	}
}
