import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* the mini-games of tower 1 (Actor types 50..57), each played from its cell with keys */
public class World1Test {

	private static int grade() {
		return GameDriver.getInt("GameEngine", "moveStep");
	}

	/* the running cell's actor 'index' (GameEngine.cellActors) */
	private static Object actor(int index) {
		return GameDriver.element(GameDriver.get("GameEngine", "cellActors"), index);
	}

	private static int posX(Object actor) {
		return ((Integer) GameDriver.fieldOf(actor, "posX")).intValue();
	}

	/* holds a key down for 'ticks' frames */
	private static void hold(int key, int ticks) {
		GameDriver.call(GameDriver.canvas, "keyPressed", Integer.valueOf(key));
		GameDriver.tick(ticks);
		GameDriver.call(GameDriver.canvas, "keyReleased", Integer.valueOf(key));
		GameDriver.tick(1);
	}

	private static int posY(Object actor) {
		return ((Integer) GameDriver.fieldOf(actor, "posY")).intValue();
	}

	/* from the cell list into cell 'cell' of tower 1, up to its play phase */
	private static void play(int cell) {
		GameDriver.choose(22 + cell);
		assertEquals(4, GameDriver.getInt("GameCanvas", "screen"));
		GameDriver.tickUntilState(0, 200);
	}

	private static void enter(int cell) {
		GameDriver.startToMenu();
		GameDriver.enterCell(0, cell);
		assertEquals(4, GameDriver.getInt("GameCanvas", "screen"));
		GameDriver.tickUntilState(0, 200);
	}

	/* ends the result screen with a key and checks the cell list is back */
	private static void leaveResult() {
		GameDriver.tick(16);
		for (int i = 0; i < 80 && !((Boolean) GameDriver.get("GameEngine", "menuActive")).booleanValue(); i++) {
			GameDriver.tick(1);
		}
		GameDriver.press(GameDriver.FIRE);
		assertEquals(14, GameDriver.getInt("GameCanvas", "screen"));
		assertEquals(2, GameDriver.getInt("GameCanvas", "menuU"));
	}

	@Test
	public void type50WaveAcrossTheTowers() {
		GameDriver.startToMenu();
		GameDriver.enterCell(0, 0);
		assertEquals(4, GameDriver.getInt("GameCanvas", "screen"));
		GameDriver.tickUntilState(0, 200);
		int[] p = GameDriver.controllerParams();
		for (int i = 0; i < 200 && p[4] < p[6]; i++) {
			GameDriver.tick(1);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.tickUntilState(2, 300);
		assertEquals(3, grade());
		leaveResult();
		assertEquals(1, ((byte[][]) GameDriver.get("GameEngine", "unlockFlags"))[0][1]);

		GameDriver.choose(22);
		GameDriver.tickUntilState(2, 400);
		assertEquals(0, grade());
		leaveResult();
	}

	@Test
	public void type51ReachForTheBall() {
		enter(1);
		for (int i = 0; i < 200 && posX(actor(1)) > 150; i++) {
			GameDriver.tick(1);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.tickUntilState(2, 100);
		assertTrue(grade() > 0);
		leaveResult();

		play(1);
		GameDriver.tickUntilState(2, 300);
		assertEquals(0, grade());
		leaveResult();
	}

	@Test
	public void type52CallTheRightCart() {
		enter(2);
		int[] p = GameDriver.controllerParams();
		for (int i = 0; i < 600 && !(p[13] == p[12] && cartTravel(p) >= 5 && cartTravel(p) < 40); i++) {
			GameDriver.tick(1);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.tickUntilState(2, 100);
		assertEquals(3, grade());
		leaveResult();

		play(2);
		GameDriver.tickUntilState(2, 600);
		assertEquals(0, grade());
		leaveResult();
	}

	/* how far (percent) the cart of cell 1-3 has come across the screen */
	private static int cartTravel(int[] p) {
		int x = posX(actor(0));
		if (x < -26 || x > 214) {
			return -1;
		}
		return p[11] < 0 ? 100 * (x + 26) / 240 : 100 * (214 - x) / 240;
	}

	@Test
	public void type53ClimbTheWall() {
		enter(3);
		hold(GameDriver.RIGHT, 10);
		GameDriver.tickUntilState(2, 300);
		assertEquals(3, grade());
		leaveResult();

		play(3);
		GameDriver.tickUntilState(2, 300);
		assertEquals(0, grade());
		leaveResult();
	}

	@Test
	public void type54FollowTheSign() {
		enter(4);
		GameDriver.press(GameDriver.controllerParams()[6] == 0 ? GameDriver.LEFT : GameDriver.RIGHT);
		GameDriver.tickUntilState(2, 10);
		assertEquals(3, grade());
		leaveResult();

		play(4);
		GameDriver.tickUntilState(2, 100);
		assertEquals(0, grade());
		leaveResult();
	}

	@Test
	public void type55StepIntoTheFasterLift() {
		enter(5);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.tickUntilState(2, 300);
		assertEquals(3, grade());
		leaveResult();

		play(5);
		GameDriver.tickUntilState(2, 400);
		assertEquals(0, grade());
		leaveResult();
	}

	@Test
	public void type56CatchTheBall() {
		enter(6);
		Object me = GameDriver.get("GameEngine", "cellPlayer");
		int[] keys = { 49, 50, 51, 52, 0, 54, 55, 56, 57 };
		for (int i = 0; i < 300 && GameDriver.getInt("GameEngine", "state") == 0; i++) {
			int dx = posX(actor(0)) - posX(me), dy = posY(actor(0)) - 4 - posY(me);
			int key = keys[(dy < -4 ? 0 : dy > 4 ? 6 : 3) + (dx < -4 ? 0 : dx > 4 ? 2 : 1)];
			if (key == 0) {
				GameDriver.tick(1);
			} else {
				hold(key, 1);
			}
		}
		assertTrue(grade() > 0);
		leaveResult();

		play(6);
		GameDriver.tickUntilState(2, 300);
		assertEquals(0, grade());
		leaveResult();
	}

	@Test
	public void type57JumpOnTheMoles() {
		enter(7);
		int[] holes = (int[]) GameDriver.fieldOf(actor(4), "params");
		int[] keys = { GameDriver.UP, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.LEFT };
		for (int i = 0; i < 400 && GameDriver.getInt("GameEngine", "state") == 0; i++) {
			int ready = ((int[]) GameDriver.fieldOf(GameDriver.get("GameEngine", "cellPlayer"), "params"))[9];
			for (int h = 0; h < 4 && ready == 2; h++) {
				if (holes[4 + 3 * h] == 1) {
					GameDriver.press(keys[h]);
					break;
				}
			}
			GameDriver.tick(1);
		}
		assertEquals(3, grade());
		leaveResult();

		play(7);
		GameDriver.tickUntilState(2, 400);
		assertEquals(0, grade());
		leaveResult();
	}
}
