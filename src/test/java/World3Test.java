import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* the mini-games of tower 3 (Actor types 66..73), each played from its cell with keys */
public class World3Test {

	private static int grade() {
		return GameDriver.getInt("GameEngine", "moveStep");
	}

	private static Object actor(int i) {
		return GameDriver.element(GameDriver.get("GameEngine", "cellActors"), i);
	}

	private static Object player() {
		return GameDriver.get("GameEngine", "cellPlayer");
	}

	private static int field(Object actor, String name) {
		return ((Number) GameDriver.fieldOf(actor, name)).intValue();
	}

	private static int[] params(Object actor) {
		return (int[]) GameDriver.fieldOf(actor, "params");
	}

	/* into cell 'cell' of tower 3, past its banners */
	private static void enter(int cell) {
		GameDriver.startToMenu();
		GameDriver.enterCell(2, cell);
		assertEquals(4, GameDriver.getInt("GameCanvas", "screen"));
		GameDriver.tickUntilState(0, 200);
		assertEquals(0, GameDriver.getInt("GameEngine", "state"));
	}

	/* ends the result screen with a key and checks the cell list is back */
	private static void leaveResult() {
		GameDriver.tickUntilState(2, 3000);
		GameDriver.tick(70);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(14, GameDriver.getInt("GameCanvas", "screen"));
		assertEquals(4, GameDriver.getInt("GameCanvas", "menuU"));
	}

	/* plays again from the cell list and does nothing: the time runs out */
	private static void idleToMiss(int cell) {
		GameDriver.choose(22 + 16 + cell);
		GameDriver.tickUntilState(2, 3000);
		assertEquals(0, grade());
		leaveResult();
	}

	@Test
	public void type66ThrowAtTheTargets() {
		enter(0);
		int[] c = GameDriver.controllerParams();
		for (int t = 4; t < 7; t++) {
			int x = field(actor(t), "posX");
			for (int i = 0; i < 200 && Math.abs(field(player(), "posX") - x) > 4; i++) {
				GameDriver.tick(1);
			}
			GameDriver.press(GameDriver.FIRE);
			for (int i = 0; i < 100 && c[9] != 0; i++) {
				GameDriver.tick(1);
			}
		}
		GameDriver.tickUntilState(2, 100);
		assertTrue(grade() > 0);
		leaveResult();
		idleToMiss(0);
	}
}
