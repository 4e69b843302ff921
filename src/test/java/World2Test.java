import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* the mini-games of tower 2 (Actor types 58..65), each played from its cell with keys */
public class World2Test {

	/* kicks each time the returning ball (actor 2) is within 'reach' px of the kicker, to the end of the cell */
	private static void kick(int reach) {
		for (int i = 0; i < 400 && GameDriver.state() == 0; i++) {
			int[] c = GameDriver.controllerParams();
			// Kicks only while c[6] is negative and the player's param 9 is 0; otherwise the frame
			// passes with no key.
			if (c[6] < 0 && GameDriver.params(GameDriver.player())[9] == 0
				&& GameDriver.posX(GameDriver.actor(2)) <= GameDriver.posX(GameDriver.player()) + reach) {
				GameDriver.press(GameDriver.FIRE);
			} else {
				GameDriver.tick(1);
			}
		}
		GameDriver.tickUntilState(2, 100);
	}

	@Test
	public void type58KickTheBallAgainstTheWall() {
		GameDriver.enter(1, 0);
		// kicked late, the ball low: each strike low on the wall
		kick(12);
		assertEquals(3, GameDriver.grade());
		GameDriver.leaveResult(1);
		// kicked early, the first strike is higher (56 percent of the way up): 2 points of 3 for it
		GameDriver.again(1, 0);
		kick(24);
		assertEquals(2, GameDriver.grade());
		GameDriver.leaveResult(1);
		// no kick: the ball gets past
		GameDriver.missAgain(1, 0, 400);
	}

	/* one frame with a key held (0: none) */
	private static void step(int key) {
		// The key is held across exactly one paint.
		if (key != 0) {
			GameDriver.hold(key, true);
		}
		GameDriver.tick(1);
		if (key != 0) {
			GameDriver.hold(key, false);
		}
	}

	@Test
	public void type59JuggleTwoBalls() {
		GameDriver.enter(1, 1);
		// stand where the ball that comes down first will land (its arc in the table, actor 2), a little to
		// the side that sends it back to the middle
		for (int i = 0; i < 400 && GameDriver.state() == 0; i++) {
			int[] t = GameDriver.params(GameDriver.actor(2));
			int px = GameDriver.posX(GameDriver.player());
			int target = -1, soonest = 1000;
			for (int b = 0; b < 2; b++) {
				// Ball b's values start at 4 + 7b. The sign of the speed t[4 + 7b] picks which
				// end, t[7 + 7b] or t[8 + 7b], it lands at.
				int land = t[4 + 7 * b] < 0 ? t[7 + 7 * b] : t[8 + 7 * b];
				// Rounds up, e.g. 30 px at speed 4 is (30 + 3) / 4 = 8 steps.
				int steps = (Math.abs(land - GameDriver.posX(GameDriver.actor(b))) + Math.abs(t[4 + 7 * b]) - 1)
					/ Math.abs(t[4 + 7 * b]);
				// e.g. 8 steps, t[5] = 2, t[6] = 1: 7 * 3 + 2 = 23 frames.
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
			// Within 4 px of the target, no key.
			step(target < 0 || Math.abs(target - px) < 4 ? 0 : target < px ? GameDriver.LEFT : GameDriver.RIGHT);
		}
		GameDriver.tickUntilState(2, 100);
		assertTrue(GameDriver.grade() > 0);
		GameDriver.leaveResult(1);
		// standing still: a ball falls
		GameDriver.missAgain(1, 1, 400);
	}

	@Test
	public void type60RallyPastTheOpponent() {
		GameDriver.enter(1, 2);
		// run to where the ball comes down (controller param 12)
		for (int i = 0; i < 400 && GameDriver.state() == 0; i++) {
			int[] c = GameDriver.controllerParams();
			int px = GameDriver.posX(GameDriver.player());
			// Only while c[10] is positive; otherwise the player stands still.
			int target = c[10] > 0 ? c[12] : px;
			step(Math.abs(target - px) < 5 ? 0 : target < px ? GameDriver.LEFT : GameDriver.RIGHT);
		}
		GameDriver.tickUntilState(2, 100);
		assertEquals(3, GameDriver.grade());
		GameDriver.leaveResult(1);
		// standing still: the ball gets past
		GameDriver.missAgain(1, 2, 400);
	}

	@Test
	public void type61PressToWindTheDrum() {
		GameDriver.enter(1, 3);
		// two presses a frame
		for (int i = 0; i < 100 && GameDriver.state() == 0; i++) {
			GameDriver.hold(GameDriver.FIRE, true);
			GameDriver.hold(GameDriver.FIRE, false);
			// press() adds a second press and two ticks to each round.
			GameDriver.press(GameDriver.FIRE);
		}
		GameDriver.tickUntilState(2, 100);
		assertEquals(3, GameDriver.grade());
		GameDriver.leaveResult(1);
		// a press now and then: the time runs out
		GameDriver.again(1, 3);
		for (int i = 0; i < 300 && GameDriver.state() == 0; i++) {
			GameDriver.press(GameDriver.FIRE);
			GameDriver.tick(8);
		}
		assertEquals(2, GameDriver.state());
		assertEquals(0, GameDriver.grade());
		GameDriver.leaveResult(1);
	}

	/* one frame of the dodger of cell 2-5: out of the sweep's line, else to the next key */
	private static void dodge() {
		int[] c = GameDriver.controllerParams();
		int px = GameDriver.posX(GameDriver.player()), py = GameDriver.posY(GameDriver.player());
		int key = 0;
		// Sweep 0 is a row at y = c[11]: the player moves to the side away from it, with 164
		// splitting up from down.
		if (c[6] == 0 && Math.abs(py - c[11]) < 48) {
			key = c[11] > 164 ? GameDriver.UP : GameDriver.DOWN;
		} else if (c[6] == 1 && Math.abs(px - c[11]) < 48) {
			key = c[11] > 120 ? GameDriver.LEFT : GameDriver.RIGHT;
		} else if (c[6] == 2 && Math.abs(py - (c[10] + (c[11] - c[10]) * px / 240)) < 56) {
			key = py > 164 ? GameDriver.UP : GameDriver.DOWN;
		} else if (c[6] == -1) {
			for (int k = 6; k < 8 && key == 0; k++) {
				if (GameDriver.params(GameDriver.actor(k))[9] == 1) {
					int dx = GameDriver.posX(GameDriver.actor(k)) - px, dy = GameDriver.posY(GameDriver.actor(k)) - py;
					key = Math.abs(dx) > 4 ? (dx < 0 ? GameDriver.LEFT : GameDriver.RIGHT)
						: Math.abs(dy) > 4 ? (dy < 0 ? GameDriver.UP : GameDriver.DOWN) : 0;
				}
			}
		}
		step(key);
	}

	@Test
	public void type62DodgeTheBlades() {
		GameDriver.enter(1, 4);
		for (int i = 0; i < 400 && GameDriver.state() == 0; i++) {
			dodge();
		}
		GameDriver.tickUntilState(2, 100);
		assertTrue(GameDriver.grade() > 0);
		GameDriver.leaveResult(1);
		// standing still: the first blade comes along your line
		GameDriver.missAgain(1, 4, 400);
	}

	@Test
	public void type63VolleyOverToTheOpponent() {
		GameDriver.enter(1, 5);
		// under the end of the ball's arc (controller params 5 + 7) whenever it comes over
		for (int i = 0; i < 400 && GameDriver.state() == 0; i++) {
			int[] c = GameDriver.controllerParams();
			int px = GameDriver.posX(GameDriver.player());
			// Stands at 180 while c[10] is not positive.
			int target = c[10] > 0 ? c[5] + c[7] + 8 : 180;
			step(Math.abs(target - px) < 3 ? 0 : target < px ? GameDriver.LEFT : GameDriver.RIGHT);
		}
		GameDriver.tickUntilState(2, 100);
		assertTrue(GameDriver.grade() > 0);
		GameDriver.leaveResult(1);
		// standing aside: the ball falls on your side
		GameDriver.again(1, 5);
		for (int i = 0; i < 300 && GameDriver.state() == 0; i++) {
			step(GameDriver.RIGHT);
		}
		assertEquals(2, GameDriver.state());
		assertEquals(0, GameDriver.grade());
		GameDriver.leaveResult(1);
	}

	@Test
	public void type64ClimbWhileTheGuardLooksAway() {
		GameDriver.enter(1, 6);
		// a press a frame, but none from the guard's warning to the end of his look
		for (int i = 0; i < 400 && GameDriver.state() == 0; i++) {
			int[] c = GameDriver.controllerParams();
			// The next frame's time in ms at 1000/15 ms a frame, e.g. playFrames 29 gives 30 *
			// 1000 / 15 = 2000.
			int next = (GameDriver.getInt("GameEngine", "playFrames") + 1) * 1000 / 15;
			// Looking from c[10] up to c[11], or, while c[8] < c[2], when fewer than c[4] ms are
			// left before c[9].
			boolean looking = next >= c[10] && next < c[11] || c[8] < c[2] && c[9] - next < c[4];
			if (!looking) {
				GameDriver.hold(GameDriver.FIRE, true);
				GameDriver.hold(GameDriver.FIRE, false);
			}
			GameDriver.tick(1);
		}
		GameDriver.tickUntilState(2, 100);
		assertTrue(GameDriver.grade() > 0);
		GameDriver.leaveResult(1);
		// a press now and then, looking or not: caught, or out of time
		GameDriver.choose(36);
		GameDriver.tickUntilState(0, 300);
		for (int i = 0; i < 300 && GameDriver.state() == 0; i++) {
			GameDriver.press(GameDriver.FIRE);
			GameDriver.tick(10);
		}
		assertEquals(2, GameDriver.state());
		assertEquals(0, GameDriver.grade());
		GameDriver.leaveResult(1);
	}

	@Test
	public void type65HopBetweenTheCarts() {
		GameDriver.enter(1, 7);
		// hop when the barrel of your lane comes near and the other lane is free
		for (int i = 0; i < 600 && GameDriver.state() == 0; i++) {
			int[] c = GameDriver.controllerParams();
			int py = GameDriver.posY(GameDriver.player()), px = GameDriver.posX(GameDriver.player());
			// Same y as actor 1 means lane 1; 3 - mine is the other lane's barrel.
			int mine = py == GameDriver.posY(GameDriver.actor(1)) ? 1 : 2;
			int near = GameDriver.posX(GameDriver.actor(mine)) - px;
			int other = GameDriver.posX(GameDriver.actor(3 - mine)) - px;
			int speed = Math.max(c[9], c[10]);
			// e.g. speed 3: hop when the near barrel is 1 to 47 px ahead and the other lane's is
			// behind -26 or past 45.
			boolean hop = c[8] == 0 && near > 0 && near < 30 + 6 * speed && (other < -26 || other > 30 + 5 * speed);
			if (hop) {
				GameDriver.press(GameDriver.FIRE);
			} else {
				GameDriver.tick(1);
			}
		}
		GameDriver.tickUntilState(2, 100);
		assertTrue(GameDriver.grade() > 0);
		GameDriver.leaveResult(1);
		// no hop: a barrel runs into you
		GameDriver.missAgain(1, 7, 400);
	}
}
