import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstRunShowsTheLanguageMenu() {
		GameDriver.start();
		assertEquals(14, GameDriver.getInt("GameCanvas", "screen"));
		assertEquals(13, GameDriver.getInt("GameCanvas", "menuU"));
		GameDriver.press(GameDriver.DOWN);
		assertEquals(3, GameDriver.getInt("GameCanvas", "menuV"));
	}
}

