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

	/* one frame with a key held (0: none) */
	private static void step(int key) {
		if (key != 0) {
			GameDriver.call(GameDriver.canvas, "keyPressed", Integer.valueOf(key));
		}
		GameDriver.tick(1);
		if (key != 0) {
			GameDriver.call(GameDriver.canvas, "keyReleased", Integer.valueOf(key));
		}
	}

	@Test
	public void type59JuggleTwoBalls() {
		GameDriver.startToMenu();
		enter(1);
		// stand where the ball that comes down first will land (its arc in the table, actor 2), a little to
		// the side that sends it back to the middle
		for (int i = 0; i < 400 && state() == 0; i++) {
			int[] t = params(actor(2));
			int px = field(player(), "posX");
			int target = -1, soonest = 1000;
			for (int b = 0; b < 2; b++) {
				int land = t[4 + 7 * b] < 0 ? t[7 + 7 * b] : t[8 + 7 * b];
				int steps = (Math.abs(land - field(actor(b), "posX")) + Math.abs(t[4 + 7 * b]) - 1) / Math.abs(t[4 + 7 * b]);
				int time = (steps - 1) * (t[5 + 7 * b] + 1) + t[6 + 7 * b] + 1;
				int to = land < 120 ? land - 5 : land + 5;
				// a ball that cannot be reached in time is left to the other one's sake only when that is also late
				if (time * 8 < Math.abs(to - px)) {
					time += 500;
				}
				if (time < soonest) {
					soonest = time;
					target = to;
				}
			}
			step(target < 0 || Math.abs(target - px) < 4 ? 0 : target < px ? GameDriver.LEFT : GameDriver.RIGHT);
		}
		GameDriver.tickUntilState(2, 100);
		assertTrue(grade() > 0);
		leaveResult();
		// standing still: a ball falls
		GameDriver.choose(31);
		GameDriver.tickUntilState(2, 400);
		assertEquals(2, state());
		assertEquals(0, grade());
		leaveResult();
	}

	@Test
	public void type60RallyPastTheOpponent() {
		GameDriver.startToMenu();
		enter(2);
		// run to where the ball comes down (controller param 12)
		for (int i = 0; i < 400 && state() == 0; i++) {
			int[] c = GameDriver.controllerParams();
			int px = field(player(), "posX");
			int target = c[10] > 0 ? c[12] : px;
			step(Math.abs(target - px) < 5 ? 0 : target < px ? GameDriver.LEFT : GameDriver.RIGHT);
		}
		GameDriver.tickUntilState(2, 100);
		assertEquals(3, grade());
		leaveResult();
		// standing still: the ball gets past
		GameDriver.choose(32);
		GameDriver.tickUntilState(2, 400);
		assertEquals(2, state());
		assertEquals(0, grade());
		leaveResult();
	}

	@Test
	public void type61PressToWindTheDrum() {
		GameDriver.startToMenu();
		enter(3);
		// two presses a frame
		for (int i = 0; i < 100 && state() == 0; i++) {
			GameDriver.call(GameDriver.canvas, "keyPressed", Integer.valueOf(GameDriver.FIRE));
			GameDriver.call(GameDriver.canvas, "keyReleased", Integer.valueOf(GameDriver.FIRE));
			GameDriver.press(GameDriver.FIRE);
		}
		GameDriver.tickUntilState(2, 100);
		assertEquals(3, grade());
		leaveResult();
		// a press now and then: the time runs out
		GameDriver.choose(33);
		GameDriver.tickUntilState(0, 200);
		for (int i = 0; i < 300 && state() == 0; i++) {
			GameDriver.press(GameDriver.FIRE);
			GameDriver.tick(8);
		}
		assertEquals(2, state());
		assertEquals(0, grade());
		leaveResult();
	}

	/* one frame of the dodger of cell 2-5: out of the sweep's line, else to the next key */
	private static void dodge() {
		int[] c = GameDriver.controllerParams();
		int px = field(player(), "posX"), py = field(player(), "posY");
		int key = 0;
		if (c[6] == 0 && Math.abs(py - c[11]) < 48) {
			key = c[11] > 164 ? GameDriver.UP : GameDriver.DOWN;
		} else if (c[6] == 1 && Math.abs(px - c[11]) < 48) {
			key = c[11] > 120 ? GameDriver.LEFT : GameDriver.RIGHT;
		} else if (c[6] == 2 && Math.abs(py - (c[10] + (c[11] - c[10]) * px / 240)) < 56) {
			key = py > 164 ? GameDriver.UP : GameDriver.DOWN;
		} else if (c[6] == -1) {
			for (int k = 6; k < 8 && key == 0; k++) {
				if (params(actor(k))[9] == 1) {
					int dx = field(actor(k), "posX") - px, dy = field(actor(k), "posY") - py;
					key = Math.abs(dx) > 4 ? (dx < 0 ? GameDriver.LEFT : GameDriver.RIGHT)
						: Math.abs(dy) > 4 ? (dy < 0 ? GameDriver.UP : GameDriver.DOWN) : 0;
				}
			}
		}
		step(key);
	}

	@Test
	public void type62DodgeTheBlades() {
		GameDriver.startToMenu();
		enter(4);
		GameDriver.set("GameCanvas", "randomSeed", Integer.valueOf(7));
		for (int i = 0; i < 400 && state() == 0; i++) {
			dodge();
		}
		GameDriver.tickUntilState(2, 100);
		assertTrue(grade() > 0);
		leaveResult();
		// standing still: the first blade comes along your line
		GameDriver.choose(34);
		GameDriver.tickUntilState(2, 400);
		assertEquals(2, state());
		assertEquals(0, grade());
		leaveResult();
	}

	@Test
	public void type63VolleyOverToTheOpponent() {
		GameDriver.startToMenu();
		enter(5);
		// under the end of the ball's arc (controller params 5 + 7) whenever it comes over
		for (int i = 0; i < 400 && state() == 0; i++) {
			int[] c = GameDriver.controllerParams();
			int px = field(player(), "posX");
			int target = c[10] > 0 ? c[5] + c[7] + 8 : 180;
			step(Math.abs(target - px) < 3 ? 0 : target < px ? GameDriver.LEFT : GameDriver.RIGHT);
		}
		GameDriver.tickUntilState(2, 100);
		assertTrue(grade() > 0);
		leaveResult();
		// standing aside: the ball falls on your side
		GameDriver.choose(35);
		GameDriver.tickUntilState(0, 200);
		for (int i = 0; i < 300 && state() == 0; i++) {
			step(GameDriver.RIGHT);
		}
		assertEquals(2, state());
		assertEquals(0, grade());
		leaveResult();
	}

	@Test
	public void type64ClimbWhileTheGuardLooksAway() {
		GameDriver.startToMenu();
		enter(6);
		// a press a frame, but none from the guard's warning to the end of his look
		for (int i = 0; i < 400 && state() == 0; i++) {
			int[] c = GameDriver.controllerParams();
			int next = (GameDriver.getInt("GameEngine", "playFrames") + 1) * 1000 / 15;
			boolean looking = next >= c[10] && next < c[11] || c[8] < c[2] && c[9] - next < c[4];
			if (!looking) {
				GameDriver.call(GameDriver.canvas, "keyPressed", Integer.valueOf(GameDriver.FIRE));
				GameDriver.call(GameDriver.canvas, "keyReleased", Integer.valueOf(GameDriver.FIRE));
			}
			GameDriver.tick(1);
		}
		GameDriver.tickUntilState(2, 100);
		assertTrue(grade() > 0);
		leaveResult();
		// a press now and then, looking or not: caught, or out of time
		GameDriver.choose(36);
		GameDriver.tickUntilState(0, 300);
		for (int i = 0; i < 300 && state() == 0; i++) {
			GameDriver.press(GameDriver.FIRE);
			GameDriver.tick(10);
		}
		assertEquals(2, state());
		assertEquals(0, grade());
		leaveResult();
	}

	@Test
	public void type65HopBetweenTheCarts() {
		GameDriver.startToMenu();
		enter(7);
		GameDriver.set("GameCanvas", "randomSeed", Integer.valueOf(7));
		// hop when the barrel of your lane comes near and the other lane is free
		for (int i = 0; i < 600 && state() == 0; i++) {
			int[] c = GameDriver.controllerParams();
			int py = field(player(), "posY"), px = field(player(), "posX");
			int mine = py == field(actor(1), "posY") ? 1 : 2;
			int near = field(actor(mine), "posX") - px, other = field(actor(3 - mine), "posX") - px;
			int speed = Math.max(c[9], c[10]);
			boolean hop = c[8] == 0 && near > 0 && near < 30 + 6 * speed && (other < -26 || other > 30 + 5 * speed);
			if (hop) {
				GameDriver.press(GameDriver.FIRE);
			} else {
				GameDriver.tick(1);
			}
		}
		GameDriver.tickUntilState(2, 100);
		assertTrue(grade() > 0);
		leaveResult();
		// no hop: a barrel runs into you
		GameDriver.choose(37);
		GameDriver.tickUntilState(2, 400);
		assertEquals(2, state());
		assertEquals(0, grade());
		leaveResult();
	}
}
