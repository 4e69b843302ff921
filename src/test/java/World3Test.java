import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* the mini-games of tower 3 (Actor types 66..73), each played from its cell with keys */
public class World3Test {

	/* ends the result screen with a key and checks the cell list is back */
	private static void leaveResult() {
		// Up to 3000 ticks for the result, then 70 more frames before the key.
		GameDriver.tickUntilState(2, 3000);
		GameDriver.tick(70);
		GameDriver.leaveResult(2);
	}

	/* plays again from the cell list and does nothing: the time runs out */
	@Test
	public void type66ThrowAtTheTargets() {
		GameDriver.enter(2, 0);
		int[] c = GameDriver.controllerParams();
		// Targets are actors 4 to 6. Each throw waits for the player within 4 px, then for c[9] to
		// return to 0.
		for (int t = 4; t < 7; t++) {
			int x = GameDriver.posX(GameDriver.actor(t));
			for (int i = 0; i < 200 && Math.abs(GameDriver.posX(GameDriver.player()) - x) > 4; i++) {
				GameDriver.tick(1);
			}
			GameDriver.press(GameDriver.FIRE);
			for (int i = 0; i < 100 && c[9] != 0; i++) {
				GameDriver.tick(1);
			}
		}
		GameDriver.tickUntilState(2, 100);
		assertTrue(GameDriver.grade() > 0);
		leaveResult();
		GameDriver.missAgain(2, 0, 3000);
	}

	@Test
	public void type67SlideAndBrake() {
		GameDriver.enter(2, 1);
		int[] c = GameDriver.controllerParams();
		boolean held = false;
		for (int i = 0; i < 600 && GameDriver.state() == 0; i++) {
			// where the slider stops without more braking: the speed falls by one each c[5] frames
			int v = c[3];
			// e.g. v = 3, c[5] = 4, c[6] = 1: 3 * 3 + 4 * 3 * 2 / 2 = 21 px further.
			int stop = GameDriver.posX(GameDriver.player()) + v * (c[5] - c[6]) + c[5] * v * (v - 1) / 2;
			// The brake is held while the stop would pass c[8] - c[0] / 4, and the key is sent
			// only when that changes.
			if ((stop > c[8] - c[0] / 4) != held) {
				held = !held;
				GameDriver.hold(GameDriver.FIRE, held);
			}
			GameDriver.tick(1);
		}
		// The loop may end with the brake still held.
		GameDriver.hold(GameDriver.FIRE, false);
		assertTrue(GameDriver.grade() > 0);
		leaveResult();
		// no braking: the slider passes the goal
		GameDriver.choose(39);
		GameDriver.tickUntilState(0, 300);
		GameDriver.tickUntilState(2, 600);
		assertEquals(0, GameDriver.grade());
		assertTrue(GameDriver.posX(GameDriver.player()) >= c[8]);
		leaveResult();
	}

	@Test
	public void type68CurlTheBall() {
		GameDriver.enter(2, 2);
		// the ball curls left; Right held for five frames brings it round the wall into the goal
		GameDriver.tick(12);
		GameDriver.hold(GameDriver.RIGHT, true);
		GameDriver.tick(5);
		GameDriver.hold(GameDriver.RIGHT, false);
		GameDriver.tickUntilState(2, 100);
		assertTrue(GameDriver.grade() > 0);
		leaveResult();
		GameDriver.missAgain(2, 2, 3000);
	}

	@Test
	public void type69LeapFromStoneToStone() {
		GameDriver.enter(2, 3);
		int[] c = GameDriver.controllerParams();
		// round the moving stone: up, left, up, right, up to the one waiting
		int[] keys = { GameDriver.UP, GameDriver.LEFT, GameDriver.UP, GameDriver.RIGHT, GameDriver.UP };
		for (int k = 0; k < keys.length; k++) {
			GameDriver.press(keys[k]);
			// Up to 50 ticks for c[4] to return to 0 before the next key.
			for (int i = 0; i < 50 && c[4] != 0; i++) {
				GameDriver.tick(1);
			}
		}
		GameDriver.tickUntilState(2, 100);
		assertTrue(GameDriver.grade() > 0);
		leaveResult();
		// down leaps into nothing
		GameDriver.choose(41);
		GameDriver.tickUntilState(0, 300);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.tickUntilState(2, 100);
		assertEquals(0, GameDriver.grade());
		leaveResult();
	}

	@Test
	public void type70PushAndDodge() {
		GameDriver.enter(2, 4);
		int[] c = GameDriver.controllerParams();
		for (int g = 0; g < 3 && GameDriver.state() == 0; g++) {
			// c[14] names the guard actor to face; it goes 1, 2, 1 as g counts up.
			Object guard = GameDriver.actor(c[14]);
			// near enough for the best push: the gap below the guard is 48 at most
			for (int i = 0; i < 200 && GameDriver.posY(GameDriver.player()) - GameDriver.posY(guard) - 32 > 48; i++) {
				GameDriver.tick(1);
			}
			// Four alternating presses, then Left held for five frames.
			GameDriver.press(GameDriver.LEFT);
			GameDriver.press(GameDriver.RIGHT);
			GameDriver.press(GameDriver.LEFT);
			GameDriver.press(GameDriver.RIGHT);
			GameDriver.hold(GameDriver.LEFT, true);
			GameDriver.tick(5);
			GameDriver.hold(GameDriver.LEFT, false);
			// Waits until c[14] moves on to the next guard, or the cell ends.
			for (int i = 0; i < 100 && c[14] == (g % 2) + 1 && GameDriver.state() == 0; i++) {
				GameDriver.tick(1);
			}
		}
		GameDriver.tickUntilState(2, 100);
		assertEquals(3, GameDriver.grade());
		leaveResult();
		// Left and Right further apart than the window (c[2] ms, 7.5 frames) are no push; then the guard gets the player
		GameDriver.again(2, 4);
		// again() starts a new run, so the controller's array is read again.
		c = GameDriver.controllerParams();
		Object guard = GameDriver.actor(c[14]);
		for (int i = 0; i < 200 && GameDriver.posY(GameDriver.player()) - GameDriver.posY(guard) - 32 > 56; i++) {
			GameDriver.tick(1);
		}
		GameDriver.press(GameDriver.LEFT);
		// press(LEFT) takes two ticks, plus six more: Right comes 8 frames after Left, past the
		// 7.5-frame window.
		GameDriver.tick(6);
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(1, c[16]);
		GameDriver.tickUntilState(2, 3000);
		assertEquals(0, GameDriver.grade());
		leaveResult();
	}

	@Test
	public void type71ThrowThroughAGap() {
		GameDriver.enter(2, 5);
		// the ball meets the blocks' line 8 to 11 frames after the key, as the blocks move 3 px a
		// frame: throw when no block is where it would then cross the ball's path
		boolean clear = false;
		for (int i = 0; i < 200 && !clear; i++) {
			GameDriver.tick(1);
			clear = true;
			for (int b = 3; b < 6; b++) {
				int x = GameDriver.posX(GameDriver.actor(b));
				// A block is out of the way when left of 90 or right of 168.
				clear &= x < 90 || x > 168;
			}
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.tickUntilState(2, 100);
		assertTrue(GameDriver.grade() > 0);
		leaveResult();
		GameDriver.missAgain(2, 5, 3000);
	}

	@Test
	public void type72JumpThenCatch() {
		GameDriver.enter(2, 6);
		int[] c = GameDriver.controllerParams();
		// jump each roller when it is 7 to 12 px from the player's box, until the weight is raised
		for (int i = 0; i < 400 && c[13] == 0 && GameDriver.state() == 0; i++) {
			int px = GameDriver.posX(GameDriver.player());
			Object l = GameDriver.actor(3), r = GameDriver.actor(4);
			// A roller whose anim is -1 is gone; 99 keeps it out of the 7..12 range.
			int left = GameDriver.fieldInt(l, "anim") != -1 ? px + 4 - GameDriver.posX(l) - 16 : 99;
			int right = GameDriver.fieldInt(r, "anim") != -1 ? GameDriver.posX(r) - px - 20 : 99;
			// Jumps only while c[10] is 1.
			if (c[10] == 1 && (left >= 7 && left <= 12 || right >= 7 && right <= 12)) {
				GameDriver.press(GameDriver.FIRE);
			} else {
				GameDriver.tick(1);
			}
		}
		assertEquals(1, c[13]);
		GameDriver.press(GameDriver.FIRE);
		// catch the weight low in the last zone: its bottom past the zone's top
		Object weight = GameDriver.actor(5), zone = GameDriver.actor(8);
		// Waits until the weight's bottom, posY + 24, is more than 6 px below the zone's top.
		for (int i = 0; i < 100 && GameDriver.posY(weight) + 24 <= GameDriver.posY(zone) + 6; i++) {
			GameDriver.tick(1);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.tickUntilState(2, 100);
		assertEquals(3, GameDriver.grade());
		leaveResult();
		// standing still: a roller knocks the player over
		GameDriver.choose(44);
		GameDriver.tickUntilState(2, 600);
		assertEquals(0, GameDriver.grade());
		leaveResult();
	}

	@Test
	public void type73HitTheBallLate() {
		GameDriver.enter(2, 7);
		int[] c = GameDriver.controllerParams();
		// the best key: in the frame where the window of the last c[3] aframes (of twenty) starts
		for (int i = 0; i < 100 && c[4] < 20 - c[3]; i++) {
			GameDriver.tick(1);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.tickUntilState(2, 100);
		assertEquals(3, GameDriver.grade());
		leaveResult();
		GameDriver.missAgain(2, 7, 3000);
	}
}
