/*
 * Plays each mini-game cell of tower 4 through GameDriver. Every frame it reads actor positions,
 * actor fields and the controller's int array, then presses or holds keys in response, and asserts
 * grade 3. Each test enters its cell and runs a bounded frame loop while state is 0. It then
 * releases any held key, checks the grade, leaves the result screen through leaveResult and
 * replays the cell through missAgain or again. steer keeps at most one direction key held across
 * frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* the mini-games of tower 4 (Actor types 74..81), each played from its cell with keys */
public class World4Test {

	/* ends the result screen with a key and checks the cell list is back */
	private static void leaveResult() {
		GameDriver.tickUntilState(2, 10);
		// tickUntilState can stop at its frame limit, so reaching state 2 is asserted rather than
		// assumed.
		assertEquals(2, GameDriver.state());
		GameDriver.tick(70);
		GameDriver.leaveResult(3);
	}

	@Test
	public void type74StrikeTheFallingBall() {
		GameDriver.enter(3, 0);
		Object ball = GameDriver.actor(2);
		int line = GameDriver.posY(GameDriver.actor(0)), foot = GameDriver.params(ball)[8];
		int[] p = GameDriver.controllerParams();
		for (int i = 0; i < 2000 && GameDriver.state() == 0; i++) {
			if (p[4] == 0 && GameDriver.posY(ball) + foot >= line) {
				GameDriver.press(GameDriver.FIRE);
			} else {
				GameDriver.tick(1);
			}
		}
		assertEquals(3, GameDriver.grade());
		leaveResult();
		assertEquals(1, ((byte[][]) GameDriver.get("GameEngine", "unlockFlags"))[3][1]);

		GameDriver.missAgain(3, 0, 600);
	}

	@Test
	public void type75PushTheRivalAway() {
		GameDriver.enter(3, 1);
		Object sneak = GameDriver.actor(0);
		int blow = GameDriver.fieldInt(sneak, "baseAnim") + 1;
		boolean down = false;
		for (int i = 0; i < 1500 && GameDriver.state() == 0; i++) {
			// FIRE is held except while the rival shows frame baseAnim+1, and hold is called only
			// when that changes.
			boolean safe = GameDriver.fieldInt(sneak, "anim") != blow;
			if (safe != down) {
				GameDriver.hold(GameDriver.FIRE, down = safe);
			}
			GameDriver.tick(1);
		}
		// The loop may end with FIRE still down, so it is released before grading.
		GameDriver.hold(GameDriver.FIRE, false);
		assertEquals(3, GameDriver.grade());
		leaveResult();

		GameDriver.missAgain(3, 1, 1500);
	}

	@Test
	public void type76CatchTheGoodThings() {
		GameDriver.enter(3, 2);
		Object player = GameDriver.player();
		int key = 0;
		for (int i = 0; i < 600 && GameDriver.state() == 0; i++) {
			int want = 0, lowest = -1;
			for (int k = 2; k <= 3; k++) {
				Object thing = GameDriver.actor(k);
				int y = GameDriver.posY(thing);
				int shown = GameDriver.fieldInt(thing, "anim") - GameDriver.fieldInt(thing, "baseAnim");
				// Only things with params[9] equal to 1 and a frame offset under 2 are chased, and
				// the lowest (largest y) wins. A dead zone of ±2 stops the player jittering: thing
				// x 100 against player x 90 gives 106−102 = 4, so RIGHT.
				if (GameDriver.params(thing)[9] == 1 && shown < 2 && y > lowest) {
					lowest = y;
					int dx = GameDriver.posX(thing) + 6 - (GameDriver.posX(player) + 12);
					want = dx > 2 ? GameDriver.RIGHT : dx < -2 ? GameDriver.LEFT : 0;
				}
			}
			key = steer(key, want);
			GameDriver.tick(1);
		}
		steer(key, 0);
		assertEquals(3, GameDriver.grade());
		leaveResult();

		GameDriver.missAgain(3, 2, 600);
	}

	/* holds the key 'want' (0: none) instead of 'key'; returns the key now held */
	private static int steer(int key, int want) {
		// Nothing is sent while want equals key, so a held key stays held; on a change the old key
		// is released before the new one is held.
		if (want != key) {
			if (key != 0) {
				GameDriver.hold(key, false);
			}
			if (want != 0) {
				GameDriver.hold(want, true);
			}
		}
		return want;
	}

	@Test
	public void type77ClimbBetweenTheClosingRows() {
		GameDriver.enter(3, 3);
		Object player = GameDriver.player();
		int[] p = GameDriver.controllerParams();
		int key = 0;
		for (int i = 0; i < 400 && GameDriver.state() == 0; i++) {
			// the next pillar above (actors 21..24: rows 3..0): wait under it while its row is open
			int top = GameDriver.posY(player), row = -1;
			for (int k = 0; k < 4 && row < 0; k++) {
				Object pillar = GameDriver.actor(24 - k);
				// row is the first k whose pillar (actor 24−k) has its y plus params[8] above the
				// player's top.
				if (GameDriver.posY(pillar) + GameDriver.params(pillar)[8] < top) {
					row = k;
				}
			}
			// Example: row 1 with p[13] 0 waits at x 110; no pillar above, or p[13] greater than
			// row, heads for 150.
			int x = row >= 0 && p[13] <= row ? 110 : 150, dx = x - GameDriver.posX(player);
			key = steer(key, dx > 0 ? GameDriver.RIGHT : dx < 0 ? GameDriver.LEFT : 0);
			GameDriver.tick(1);
		}
		steer(key, 0);
		assertEquals(3, GameDriver.grade());
		leaveResult();

		GameDriver.missAgain(3, 3, 400);
	}

	@Test
	public void type78KeepTheBalance() {
		GameDriver.enter(3, 4);
		int[] p = GameDriver.controllerParams();
		int key = 0;
		for (int i = 0; i < 400 && GameDriver.state() == 0; i++) {
			// params 3 the tipping, 5 the leaning against it
			key = steer(key, p[3] > 4 && p[5] <= 0 ? GameDriver.RIGHT : p[3] < -4 && p[5] >= 0 ? GameDriver.LEFT : 0);
			GameDriver.tick(1);
		}
		steer(key, 0);
		assertEquals(3, GameDriver.grade());
		leaveResult();

		GameDriver.missAgain(3, 4, 400);
	}

	@Test
	public void type79KeepOutOfTheBeams() {
		GameDriver.enter(3, 5);
		Object player = GameDriver.player(), guard = GameDriver.actor(1);
		int[] p = GameDriver.controllerParams();
		int key = 0, target = 150;
		boolean warned = false;
		for (int i = 0; i < 400 && GameDriver.state() == 0; i++) {
			// the upper guard warns: go where its next 35 frames (params[11] its speed) leave the most room
			if (warned != GameDriver.fieldInt(guard, "anim") > 0 && (warned = !warned)) {
				int y = GameDriver.posY(guard), end = Math.max(48, Math.min(264, y + 35 * p[11]));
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
			key = steer(key, GameDriver.posY(player) + 3 * p[13] > target ? GameDriver.UP : 0);
			GameDriver.tick(1);
		}
		steer(key, 0);
		assertEquals(3, GameDriver.grade());
		leaveResult();

		GameDriver.missAgain(3, 5, 400);
	}

	@Test
	public void type80CatchTheFallingThings() {
		GameDriver.enter(3, 6);
		Object player = GameDriver.player();
		int key = 0;
		for (int i = 0; i < 400 && GameDriver.state() == 0; i++) {
			// run under the lowest falling thing (actors 4..9, state 1: falling)
			int lowest = -1, dx = 0;
			for (int k = 4; k < 10; k++) {
				Object thing = GameDriver.actor(k);
				if (GameDriver.fieldInt(thing, "anim") == 1 && GameDriver.posY(thing) > lowest) {
					lowest = GameDriver.posY(thing);
					// Offsets 5 and 15 line the thing up with the player, with a ±3 dead zone.
					dx = GameDriver.posX(thing) + 5 - (GameDriver.posX(player) + 15);
				}
			}
			key = steer(key, dx > 3 ? GameDriver.RIGHT : dx < -3 ? GameDriver.LEFT : 0);
			GameDriver.tick(1);
		}
		steer(key, 0);
		assertEquals(3, GameDriver.grade());
		leaveResult();

		GameDriver.missAgain(3, 6, 400);
	}

	@Test
	public void type81HaulTheFlagUp() {
		GameDriver.enter(3, 7);
		int[] p = GameDriver.controllerParams();
		// The loop allows up to 60 presses, stopping early once the state leaves 0.
		for (int i = 0; i < 60 && GameDriver.state() == 0; i++) {
			GameDriver.press(GameDriver.FIRE);
		}
		GameDriver.tickUntilState(2, 10);
		assertEquals(30, p[4]);
		assertEquals(GameDriver.posY(GameDriver.actor(2)), GameDriver.posY(GameDriver.actor(0)));
		assertEquals(3, GameDriver.grade());
		leaveResult();

		GameDriver.again(3, 7);
		GameDriver.press(GameDriver.FIRE, 10);
		GameDriver.tickUntilState(2, 400);
		// The replay uses press with a second argument of 10 instead of the full run and expects
		// grade 0.
		assertEquals(0, GameDriver.grade());
		leaveResult();
	}
}
