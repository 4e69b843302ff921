import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* the mini-games of tower 2 (Actor types 58..65), each played from its cell with keys */
public class World2Test {

	private static int grade() {
		return GameDriver.getInt("GameEngine", "moveStep");
	}

	private static int state() {
		return GameDriver.getInt("GameEngine", "state");
	}

	/* ends the result screen with a key and checks the cell list is back */
	private static void leaveResult() {
		for (int i = 0; i < 80 && !((Boolean) GameDriver.get("GameEngine", "menuActive")).booleanValue(); i++) {
			GameDriver.tick(1);
		}
		GameDriver.press(GameDriver.FIRE);
		assertEquals(14, GameDriver.getInt("GameCanvas", "screen"));
		assertEquals(3, GameDriver.getInt("GameCanvas", "menuU"));
	}

	/* from the main menu into cell 'cell' of this tower, ticked on to play (state 0) */
	private static void enter(int cell) {
		GameDriver.enterCell(1, cell);
		assertEquals(4, GameDriver.getInt("GameCanvas", "screen"));
		GameDriver.tickUntilState(0, 200);
		assertEquals(0, state());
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

	@Test
	public void type58KickTheBallAgainstTheWall() {
		GameDriver.startToMenu();
		enter(0);
		// kick each time the returning ball (actor 2) is near the kicker
		for (int i = 0; i < 400 && state() == 0; i++) {
			int[] c = GameDriver.controllerParams();
			if (c[6] < 0 && params(player())[9] == 0 && field(actor(2), "posX") <= field(player(), "posX") + 24) {
				GameDriver.press(GameDriver.FIRE);
			} else {
				GameDriver.tick(1);
			}
		}
		GameDriver.tickUntilState(2, 100);
		assertEquals(3, grade());
		leaveResult();
		// no kick: the ball gets past
		GameDriver.choose(30);
		GameDriver.tickUntilState(2, 400);
		assertEquals(2, state());
		assertEquals(0, grade());
		leaveResult();
	}
}
