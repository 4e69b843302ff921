/*
 * Plays each of tower 1's eight cells through GameDriver. Each test waits on actor positions or
 * the controller's params for the moment to press a key, checks the grade, and leaves the result.
 * It then plays the same cell again without keys to see a miss, grade 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* the mini-games of tower 1 (Actor types 50..57), each played from its cell with keys */
public class World1Test {

	private static int posX(Object actor) {
		return GameDriver.fieldInt(actor, "posX");
	}

	private static int posY(Object actor) {
		return GameDriver.fieldInt(actor, "posY");
	}

	/* holds a key down for 'ticks' frames */
	private static void hold(int key, int ticks) {
		GameDriver.hold(key, true);
		GameDriver.tick(ticks);
		GameDriver.hold(key, false);
		GameDriver.tick(1);
	}

	@Test
	public void type50WaveAcrossTheTowers() {
		GameDriver.enter(0, 0);
		GameDriver.winWave();
		assertEquals(3, GameDriver.grade());
		GameDriver.leaveResult(0);
		// A win writes 1 into unlockFlags for cell 1 of tower 0.
		assertEquals(1, ((byte[][]) GameDriver.get("GameEngine", "unlockFlags"))[0][1]);

		// Code 22 is cell 0 of tower 0 (22 + 8 * 0 + 0), played again with no key to a miss.
		GameDriver.choose(22);
		GameDriver.tickUntilState(2, 400);
		assertEquals(0, GameDriver.grade());
		GameDriver.leaveResult(0);
	}

	@Test
	public void type51ReachForTheBall() {
		GameDriver.enter(0, 1);
		for (int i = 0; i < 200 && posX(GameDriver.actor(1)) > 150; i++) {
			GameDriver.tick(1);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.tickUntilState(2, 100);
		assertTrue(GameDriver.grade() > 0);
		GameDriver.leaveResult(0);

		GameDriver.missAgain(0, 1, 300);
	}

	@Test
	public void type52CallTheRightCart() {
		GameDriver.enter(0, 2);
		int[] p = GameDriver.controllerParams();
		// The loop waits until params 13 and 12 match and the cart has come 5 to 39 percent of the
		// way.
		for (int i = 0; i < 600 && !(p[13] == p[12] && cartTravel(p) >= 5 && cartTravel(p) < 40); i++) {
			GameDriver.tick(1);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.tickUntilState(2, 100);
		assertEquals(3, GameDriver.grade());
		GameDriver.leaveResult(0);

		GameDriver.missAgain(0, 2, 600);
	}

	/* how far (percent) the cart of cell 1-3 has come across the screen */
	private static int cartTravel(int[] p) {
		int x = posX(GameDriver.actor(0));
		// Outside x from -26 to 214 the cart is off screen, so -1 fails the 5-to-39 check.
		if (x < -26 || x > 214) {
			return -1;
		}
		// p[11] gives the direction; for example, x = 34 gives 100 * 60 / 240 = 25 when p[11] < 0,
		// and 100 * 180 / 240 = 75 otherwise.
		return p[11] < 0 ? 100 * (x + 26) / 240 : 100 * (214 - x) / 240;
	}

	@Test
	public void type53ClimbTheWall() {
		GameDriver.enter(0, 3);
		hold(GameDriver.RIGHT, 10);
		GameDriver.tickUntilState(2, 300);
		assertEquals(3, GameDriver.grade());
		GameDriver.leaveResult(0);

		GameDriver.missAgain(0, 3, 300);
	}

	@Test
	public void type54FollowTheSign() {
		GameDriver.enter(0, 4);
		GameDriver.press(GameDriver.controllerParams()[6] == 0 ? GameDriver.LEFT : GameDriver.RIGHT);
		GameDriver.tickUntilState(2, 10);
		assertEquals(3, GameDriver.grade());
		GameDriver.leaveResult(0);

		GameDriver.missAgain(0, 4, 100);
	}

	@Test
	public void type55StepIntoTheFasterLift() {
		GameDriver.enter(0, 5);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.tickUntilState(2, 300);
		assertEquals(3, GameDriver.grade());
		GameDriver.leaveResult(0);

		GameDriver.missAgain(0, 5, 400);
	}

	@Test
	public void type56CatchTheBall() {
		GameDriver.enter(0, 6);
		Object me = GameDriver.player();
		int[] keys = { 49, 50, 51, 52, 0, 54, 55, 56, 57 };
		for (int i = 0; i < 300 && GameDriver.state() == 0; i++) {
			int dx = posX(GameDriver.actor(0)) - posX(me), dy = posY(GameDriver.actor(0)) - 4 - posY(me);
			// The keys 1 to 9 form a 3x3 grid, with rows taken from dy and columns from dx, each
			// within ±4; for example, dx = 10 and dy = -8 give index 0 + 2, key 51, while index 4
			// (0) waits a frame.
			int key = keys[(dy < -4 ? 0 : dy > 4 ? 6 : 3) + (dx < -4 ? 0 : dx > 4 ? 2 : 1)];
			if (key == 0) {
				GameDriver.tick(1);
			} else {
				hold(key, 1);
			}
		}
		assertTrue(GameDriver.grade() > 0);
		GameDriver.leaveResult(0);

		GameDriver.missAgain(0, 6, 300);
	}

	@Test
	public void type57JumpOnTheMoles() {
		GameDriver.enter(0, 7);
		int[] holes = GameDriver.params(GameDriver.actor(4));
		int[] keys = { GameDriver.UP, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.LEFT };
		for (int i = 0; i < 400 && GameDriver.state() == 0; i++) {
			// Keys go in only while the player's param 9 is 2, and only to a hole whose flag at 4
			// + 3h is 1, in the order UP, RIGHT, DOWN, LEFT.
			int ready = GameDriver.params(GameDriver.player())[9];
			for (int h = 0; h < 4 && ready == 2; h++) {
				if (holes[4 + 3 * h] == 1) {
					GameDriver.press(keys[h]);
					break;
				}
			}
			GameDriver.tick(1);
		}
		assertEquals(3, GameDriver.grade());
		GameDriver.leaveResult(0);

		GameDriver.missAgain(0, 7, 400);
	}
}
