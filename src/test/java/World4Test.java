import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* the mini-games of tower 4 (Actor types 74..81), each played from its cell with keys */
public class World4Test {

	private static int grade() {
		return GameDriver.getInt("GameEngine", "moveStep");
	}

	private static int state() {
		return GameDriver.getInt("GameEngine", "state");
	}

	private static Object actor(int i) {
		return GameDriver.element(GameDriver.get("GameEngine", "cellActors"), i);
	}

	private static int field(Object actor, String name) {
		return ((Number) GameDriver.fieldOf(actor, name)).intValue();
	}

	private static int[] params(Object actor) {
		return (int[]) GameDriver.fieldOf(actor, "params");
	}

	/* from the main menu into cell 'cell' of tower 4, on to play (state 0) */
	private static void enter(int cell) {
		GameDriver.startToMenu();
		GameDriver.enterCell(3, cell);
		assertEquals(4, GameDriver.getInt("GameCanvas", "screen"));
		GameDriver.tickUntilState(0, 200);
		assertEquals(0, state());
	}

	/* the same cell again from the cell list */
	private static void again(int cell) {
		GameDriver.choose(46 + cell);
		GameDriver.tickUntilState(0, 200);
		assertEquals(0, state());
	}

	/* ends the result screen with a key and checks the cell list is back */
	private static void leaveResult() {
		GameDriver.tickUntilState(2, 10);
		assertEquals(2, state());
		GameDriver.tick(70);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(14, GameDriver.getInt("GameCanvas", "screen"));
		assertEquals(5, GameDriver.getInt("GameCanvas", "menuU"));
	}

	@Test
	public void type74StrikeTheFallingBall() {
		enter(0);
		Object ball = actor(2);
		int line = field(actor(0), "posY"), foot = params(ball)[8];
		int[] p = GameDriver.controllerParams();
		for (int i = 0; i < 2000 && state() == 0; i++) {
			if (p[4] == 0 && field(ball, "posY") + foot >= line) {
				GameDriver.press(GameDriver.FIRE);
			} else {
				GameDriver.tick(1);
			}
		}
		assertEquals(3, grade());
		leaveResult();
		assertEquals(1, ((byte[][]) GameDriver.get("GameEngine", "unlockFlags"))[3][1]);

		again(0);
		GameDriver.tickUntilState(2, 600);
		assertEquals(0, grade());
		leaveResult();
	}

	private static void hold(int keyCode, boolean down) {
		GameDriver.call(GameDriver.canvas, down ? "keyPressed" : "keyReleased", Integer.valueOf(keyCode));
	}

	@Test
	public void type75PushTheRivalAway() {
		enter(1);
		Object sneak = actor(0);
		int blow = field(sneak, "baseFrame") + 1;
		boolean down = false;
		for (int i = 0; i < 1500 && state() == 0; i++) {
			boolean safe = field(sneak, "state") != blow;
			if (safe != down) {
				hold(GameDriver.FIRE, down = safe);
			}
			GameDriver.tick(1);
		}
		hold(GameDriver.FIRE, false);
		assertEquals(3, grade());
		leaveResult();

		again(1);
		GameDriver.tickUntilState(2, 1500);
		assertEquals(0, grade());
		leaveResult();
	}

	@Test
	public void type76CatchTheGoodThings() {
		enter(2);
		Object player = GameDriver.get("GameEngine", "cellPlayer");
		int key = 0;
		for (int i = 0; i < 600 && state() == 0; i++) {
			int want = 0, lowest = -1;
			for (int k = 2; k <= 3; k++) {
				Object thing = actor(k);
				int y = field(thing, "posY");
				if (params(thing)[9] == 1 && field(thing, "state") - field(thing, "baseFrame") < 2 && y > lowest) {
					lowest = y;
					int dx = field(thing, "posX") + 6 - (field(player, "posX") + 12);
					want = dx > 2 ? GameDriver.RIGHT : dx < -2 ? GameDriver.LEFT : 0;
				}
			}
			if (want != key) {
				if (key != 0) {
					hold(key, false);
				}
				if ((key = want) != 0) {
					hold(key, true);
				}
			}
			GameDriver.tick(1);
		}
		if (key != 0) {
			hold(key, false);
		}
		assertEquals(3, grade());
		leaveResult();

		again(2);
		GameDriver.tickUntilState(2, 600);
		assertEquals(0, grade());
		leaveResult();
	}

	/* holds the key 'want' (0: none) instead of 'key'; returns the key now held */
	private static int steer(int key, int want) {
		if (want != key) {
			if (key != 0) {
				hold(key, false);
			}
			if (want != 0) {
				hold(want, true);
			}
		}
		return want;
	}

	@Test
	public void type77ClimbBetweenTheClosingRows() {
		enter(3);
		Object player = GameDriver.get("GameEngine", "cellPlayer");
		int[] p = GameDriver.controllerParams();
		int key = 0;
		for (int i = 0; i < 400 && state() == 0; i++) {
			// the next pillar above (actors 21..24: rows 3..0): wait under it while its row is open
			int top = field(player, "posY"), row = -1;
			for (int k = 0; k < 4 && row < 0; k++) {
				Object pillar = actor(24 - k);
				if (field(pillar, "posY") + params(pillar)[8] < top) {
					row = k;
				}
			}
			int x = row >= 0 && p[13] <= row ? 110 : 150, dx = x - field(player, "posX");
			key = steer(key, dx > 0 ? GameDriver.RIGHT : dx < 0 ? GameDriver.LEFT : 0);
			GameDriver.tick(1);
		}
		steer(key, 0);
		assertEquals(3, grade());
		leaveResult();

		again(3);
		GameDriver.tickUntilState(2, 400);
		assertEquals(0, grade());
		leaveResult();
	}

	@Test
	public void type78KeepTheBalance() {
		enter(4);
		int[] p = GameDriver.controllerParams();
		int key = 0;
		for (int i = 0; i < 400 && state() == 0; i++) {
			// params 3 the tipping, 5 the leaning against it
			key = steer(key, p[3] > 4 && p[5] <= 0 ? GameDriver.RIGHT : p[3] < -4 && p[5] >= 0 ? GameDriver.LEFT : 0);
			GameDriver.tick(1);
		}
		steer(key, 0);
		assertEquals(3, grade());
		leaveResult();

		again(4);
		GameDriver.tickUntilState(2, 400);
		assertEquals(0, grade());
		leaveResult();
	}

	@Test
	public void type79KeepOutOfTheBeams() {
		enter(5);
		Object player = GameDriver.get("GameEngine", "cellPlayer"), guard = actor(1);
		int[] p = GameDriver.controllerParams();
		int key = 0, target = 150;
		boolean warned = false;
		for (int i = 0; i < 400 && state() == 0; i++) {
			// the upper guard warns: go where its next 35 frames (params[11] its speed) leave the most room
			if (warned != field(guard, "state") > 0 && (warned = !warned)) {
				int y = field(guard, "posY"), end = Math.max(48, Math.min(264, y + 35 * p[11]));
				int lo = Math.min(y, end) - 24, hi = Math.max(y, end) + 24, best = -1;
				for (int t = 60; t <= 220; t += 40) {
					int room = t < lo ? lo - t : t > hi ? t - hi : 0;
					if (room > best) {
						best = room;
						target = t;
					}
				}
			}
			// params[13] the player's speed (down)
			key = steer(key, field(player, "posY") + 3 * p[13] > target ? GameDriver.UP : 0);
			GameDriver.tick(1);
		}
		steer(key, 0);
		assertEquals(3, grade());
		leaveResult();

		again(5);
		GameDriver.tickUntilState(2, 400);
		assertEquals(0, grade());
		leaveResult();
	}

	@Test
	public void type80CatchTheFallingThings() {
		enter(6);
		Object player = GameDriver.get("GameEngine", "cellPlayer");
		int key = 0;
		for (int i = 0; i < 400 && state() == 0; i++) {
			// run under the lowest falling thing (actors 4..9, state 1: falling)
			int lowest = -1, dx = 0;
			for (int k = 4; k < 10; k++) {
				Object thing = actor(k);
				if (field(thing, "state") == 1 && field(thing, "posY") > lowest) {
					lowest = field(thing, "posY");
					dx = field(thing, "posX") + 5 - (field(player, "posX") + 15);
				}
			}
			key = steer(key, dx > 3 ? GameDriver.RIGHT : dx < -3 ? GameDriver.LEFT : 0);
			GameDriver.tick(1);
		}
		steer(key, 0);
		assertEquals(3, grade());
		leaveResult();

		again(6);
		GameDriver.tickUntilState(2, 400);
		assertEquals(0, grade());
		leaveResult();
	}

	@Test
	public void type81HaulTheFlagUp() {
		enter(7);
		int[] p = GameDriver.controllerParams();
		for (int i = 0; i < 60 && state() == 0; i++) {
			GameDriver.press(GameDriver.FIRE);
		}
		GameDriver.tickUntilState(2, 10);
		assertEquals(30, p[4]);
		assertEquals(field(actor(2), "posY"), field(actor(0), "posY"));
		assertEquals(3, grade());
		leaveResult();

		again(7);
		GameDriver.press(GameDriver.FIRE, 10);
		GameDriver.tickUntilState(2, 400);
		assertEquals(0, grade());
		leaveResult();
	}
}
