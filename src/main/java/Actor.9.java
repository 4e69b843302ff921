import javax.microedition.lcdui.Graphics;

public final class Actor
{
	public int frameCount;
	public boolean dirty;
	public Sprite sprite;
	public int kind;
	public int state;
	public int posX;
	public int posY;
	public int[] params;
	public int variant;
	public int frame;
	public int timer;
	public int baseFrame;
	public int originX;
	public int baseY;

	private void updateAttack(Actor player, Actor[] actors)
	{
		boolean finished = false;
		player.animate();
		actors[7].animate();
		actors[4].animate();
		actors[5].animate();
		actors[6].animate();
		if (MainCanvas.pressedKeys != 0 && this.params[9] == 0) {
			this.params[9] = -1;
			player.setFrameIndex(player.baseFrame + 3 + 1);
			player.setState(1);
		}
		actors[7].redraw();
		if (this.params[9] == 0) {
			player.redraw();
			player.posX = (player.posX + this.params[7] * this.params[3]);
			if (player.posX - player.originX >= this.params[6]) {
				player.posX = (player.originX + this.params[6]);
				this.params[7] = -1;
			}
			if (player.originX - player.posX >= this.params[6]) {
				player.posX = (player.originX - this.params[6]);
				this.params[7] = 1;
			}
			actors[7].posX = player.posX;
		} else {
			actors[7].posY = (actors[7].posY + (this.params[9] * 25));
			boolean hitAny = false;
			int target = 0;
			while (target < this.params[1]) {
				if (this.collides(actors[7], actors[(target + 4)])) {
					hitAny = true;
					if (actors[(target + 4)].params[9] > 0) {
						this.params[9] = 1;
						actors[(target + 4)].setFrameIndex(actors[(target + 4)].baseFrame + 1);
						actors[(target + 4)].setState(1);
						actors[(target + 4)].redraw();
					} else {
						if (actors[7].posY <= actors[4].posY + 22) {
							finished = true;
							actors[7].setData(9, 0);
						}
					}
				}
				target++;
			}
			if (!hitAny && actors[7].posY <= actors[4].posY + actors[4].sprite.frameHeight(0)) {
				this.params[9] = 1;
			}
			if (this.collides(actors[7], player)) {
				this.params[9] = 0;
				player.setFrameIndex(player.baseFrame + 3 + 0);
				player.setState(3);
			}
		}
		if (actors[4].timer == 0 && actors[4].params[9] > 0) {
			actors[4].setData(9, 0);
			this.params[8] = (this.params[8] - 1);
		}
		if (actors[5].timer == 0 && actors[5].params[9] > 0) {
			actors[5].setData(9, 0);
			this.params[8] = (this.params[8] - 1);
		}
		if (actors[6].timer == 0 && actors[6].params[9] > 0) {
			actors[6].setData(9, 0);
			this.params[8] = (this.params[8] - 1);
		}
		if (this.params[8] == 0) {
			finished = true;
			Game.moveStep = Game.computeRating(this.params[4], this.params[5]);
			player.params[9] = 2;
			int index = 8;
			while (index < 14) {
				actors[index].setState(3);
				index++;
			}
		}
		if (!finished && !Game.isTimeUp()) {
			return;
		} else {
			this.refreshStatus(player, true);
			return;
		}
	}

	private static void moveTowardTargets(Actor[] actors)
	{
		int index = 8;
		while (index < 14) {
			actors[index].animate();
			int dx = actors[(index + 6)].posX - actors[index].posX;
			int dy = actors[(index + 6)].posY - actors[index].posY;
			if (dx != 0) {
				if (MainCanvas.abs(dx) <= 2) {
					actors[index].posX = actors[(index + 6)].posX;
				} else {
					if (dx < 0) {
						actors[index].posX = (actors[index].posX - 3);
					} else {
						actors[index].posX = (actors[index].posX + 3);
					}
				}
			}
			if (dy != 0) {
				if (MainCanvas.abs(dy) <= 2) {
					actors[index].posY = actors[(index + 6)].posY;
				} else {
					if (dy < 0) {
						actors[index].posY = (actors[index].posY - 3);
					} else {
						actors[index].posY = (actors[index].posY + 3);
					}
				}
			}
			index++;
		}
		return;
	}

	private void paintSprites(Graphics graphics, Actor player, Actor[] actors, int mode)
	{
		if (mode == 1) {
			Game.drawTiles(graphics);
		}
		if (mode != 2) {
			int index = 0;
			while (index < 8) {
				if (actors[index].frameCount != 21 || actors[index].frameCount == 21 && actors[index].params[9] > 0) {
					if (index != 7 || index == 7 && this.params[9] != 0) {
						actors[index].dirty = true;
						actors[index].draw(graphics);
					}
				}
				index++;
			}
		}
		if (mode != 1) {
			player.dirty = true;
			player.draw(graphics);
		}
		if (mode == 2 && Game.moveStep > 0) {
			int index = 8;
			while (index < 14) {
				actors[index].dirty = true;
				actors[index].draw(graphics);
				index++;
			}
		}
		return;
	}

	private void initStage(Actor player, Actor[] actors)
	{
		this.params[2] = (actors[10].posX << 4);
		this.params[3] = (actors[10].posY << 4);
		this.params[7] = 0;
		this.params[8] = 0;
		this.params[4] = 0;
		this.params[9] = 0;
		this.params[5] = (-this.params[0]);
		this.params[6] = (-this.params[0]);
		this.params[10] = (-1);
		this.params[11] = (0 + Game.turnCount);
		actors[this.params[11]].setState(3);
		actors[7].setFrameIndex(1);
		actors[7].clearState();
		Game.setTimeLimit(1900, false);
		this.paintStage(Game.backGraphics, player, actors, 1);
		return;
	}

	private void updateShot(Actor player, Actor[] actors)
	{
		int top = actors[6].posY + actors[6].params[6];
		int bottom = top + actors[6].params[8];
		if (this.params[10] == (-1)) {
			if ((MainCanvas.lastKeys & 8192) == 0 && (MainCanvas.lastKeys & 64) == 0) {
				this.params[7] = (this.params[7] - 3);
			} else {
				this.params[7] = (this.params[7] + 3);
				this.params[8] = 1;
			}
			if (this.params[7] < 2) {
				this.params[7] = 2;
			}
			// the shot position is kept in 1/16 pixel units
			this.params[5] = (this.params[5] + this.params[7]);
			this.params[2] = (this.params[2] + this.params[5]);
			this.params[3] = (this.params[3] + this.params[6]);
			Actor head = actors[10];
			Actor middle = actors[9];
			Actor tail = actors[8];
			tail.redraw();
			tail.posX = middle.posX;
			tail.posY = middle.posY;
			tail.animate();
			middle.redraw();
			middle.posX = head.posX;
			middle.posY = head.posY;
			middle.animate();
			head.redraw();
			head.posX = (this.params[2] >> 4);
			head.posY = (this.params[3] >> 4);
			head.animate();
			actors[this.params[11]].animate();
			actors[7].redraw();
			int limit = bottom + 20;
			if (head.posY < limit && this.params[9] == 0) {
				actors[7].setState(1);
				this.params[9] = 1;
			}
			if (this.params[9] != 0) {
				int offset = head.posY - limit;
				if (offset < -20) {
					offset = -20;
				}
				actors[7].posX = (actors[7].originX - (offset * this.params[1] / (bottom - limit)));
			}
			actors[7].animate();
			if (this.collides(head, actors[7])) {
				this.params[4] = 1;
				actors[7].setFrameIndex(2);
				actors[7].setState(3);
			}
			boolean blocked = this.collides(head, actors[this.params[11]]);
			if (!blocked && this.params[4] == 0 && head.posY > top && head.posY <= bottom) {
				int left = actors[6].posX + actors[6].params[5];
				int right = actors[7].posX + actors[7].params[5] + actors[7].params[7];
				if (head.posX > left && head.posX <= right) {
					int percent = (head.posX - left) * 100 / (right - left);
					if (percent > 25) {
						if (percent > 50) {
							Game.moveStep = 1;
						} else {
							Game.moveStep = 2;
						}
					} else {
						Game.moveStep = 3;
					}
					player.setData(9, 1);
					this.params[10] = 1;
					actors[12].setState(1);
				}
			}
			if (head.posY < bottom && !tail.isOnScreen() || blocked) {
				this.params[10] = 0;
			}
		}
		if (this.params[10] > 0) {
			actors[12].animate();
			if (actors[12].isLastFrame()) {
				this.params[10] = 0;
			}
		} else {
			if (this.params[10] == 0) {
				this.refreshStatus(player, true);
			}
		}
		return;
	}

	private void paintStage(Graphics graphics, Actor player, Actor[] actors, int mode)
	{
		if (mode == 1) {
			actors[6].dirty = true;
			actors[6].draw(graphics);
		} else {
			if (this.params[10] > 0) {
				actors[12].dirty = true;
				actors[12].draw(graphics);
			}
			actors[7].dirty = true;
			actors[7].draw(graphics);
			actors[this.params[11]].dirty = true;
			actors[this.params[11]].draw(graphics);
			if (this.params[4] == 0 && this.params[10] <= 0 && Game.moveStep == 0) {
				actors[8].dirty = true;
				actors[8].draw(graphics);
				actors[9].dirty = true;
				actors[9].draw(graphics);
				actors[10].dirty = true;
				actors[10].draw(graphics);
			}
			actors[11].dirty = true;
			actors[11].draw(graphics);
			player.dirty = true;
			player.draw(graphics);
		}
		return;
	}

	private void setupRound(Actor player, Actor[] actors)
	{
		actors[3].posX = 0;
		player.setPosition(actors[3].posX, actors[3].posY);
		this.params[8] = 0;
		if (Game.isEndlessMode()) {
			this.params[0] = 27;
		}
		this.params[11] = this.params[0];
		actors[1].posX = 480;
		actors[2].posX = 480;
		actors[5].setData(9, 0);
		this.params[12] = 0;
		player.setState(3);
		int index = 1;
		while (index < actors.length) {
			actors[index].setState(3);
			index++;
		}
		Game.setMapRange(actors[0].params[1], actors[0].posX, actors[0].posY, 0, 0);
		Game.setTimeLimit((240 + this.params[3] + (this.params[4] - this.params[3] >> 1)) * this.params[0] / (this.params[1] + (this.params[2] - this.params[1] >> 1)) + 25, true);
		return;
	}

	private void updateTraffic(Actor player, Actor[] actors)
	{
		int crashed;
		if (MainCanvas.pressedKeys != 0) {
			if (player.posY == actors[3].posY) {
				this.params[8] = 15;
			} else {
				if (player.posY == actors[4].posY) {
					this.params[8] = -15;
				}
			}
		}
		if (this.params[8] != 0) {
			player.posY = (player.posY + this.params[8]);
			if (player.posY < actors[3].posY) {
				player.posY = actors[3].posY;
				this.params[8] = 0;
			} else {
				if (player.posY > actors[4].posY) {
					player.posY = actors[4].posY;
					this.params[8] = 0;
				}
			}
		}
		boolean clear;
		if (!actors[1].isOnScreen() && !actors[2].isOnScreen()) {
			clear = true;
		} else {
			clear = false;
		}
		if (clear) {
			if (this.params[11] <= 0 && !Game.isEndlessMode()) {
				if (this.params[8] == 0) {
					player.setData(9, 1);
					Game.moveStep = (1 + this.params[12]);
					int lane = 3;
					if (actors[3].posY == player.posY) {
						lane = 4;
					}
					actors[lane].setFrameIndex(actors[lane].baseFrame + 1);
					actors[lane].setState(3);
					this.refreshStatus(player, true);
				}
			} else {
				int gap = this.params[3] + (this.params[4] - this.params[3]) * this.params[11] / this.params[0] + actors[1].params[7];
				int speed = this.params[2] - (this.params[2] - this.params[1]) * this.params[11] / this.params[0];
				int pattern = MainCanvas.rand() % 100;
				if (pattern >= this.params[5]) {
					int threshold = this.params[5] + this.params[6];
					if (pattern >= threshold) {
						if (pattern < threshold + this.params[7]) {
							pattern = 3;
						} else {
							pattern = 4;
						}
					} else {
						pattern = 2;
					}
				} else {
					pattern = 1;
				}
				if (pattern < 3) {
					if ((this.params[8] > 0 || player.posY == actors[4].posY) && pattern == 1 || (this.params[8] < 0 || player.posY == actors[3].posY) && pattern == 2) {
						actors[1].posX = 240;
						actors[2].posX = (actors[1].posX + gap);
						this.params[9] = speed;
						this.params[10] = speed;
					} else {
						actors[2].posX = 240;
						actors[1].posX = (actors[2].posX + gap);
						this.params[9] = speed;
						this.params[10] = speed;
					}
				} else {
					int fastSpeed = speed + 5;
					int offset = fastSpeed * (240 - actors[3].posX - gap) / speed + actors[3].posX - 0 - 240;
					if (offset < 0) {
						offset = 0;
					}
					if ((this.params[8] < 0 || player.posY == actors[3].posY) && pattern == 3 || (this.params[8] > 0 || player.posY == actors[4].posY) && pattern == 4) {
						actors[1].posX = 240;
						this.params[9] = speed;
						actors[2].posX = (actors[1].posX + offset);
						this.params[10] = fastSpeed;
					} else {
						actors[2].posX = 240;
						this.params[10] = speed;
						actors[1].posX = (actors[2].posX + offset);
						this.params[9] = fastSpeed;
					}
				}
				if (this.params[11] <= 2) {
					int lead = 1;
					if (actors[1].posX <= actors[2].posX) {
						lead = 2;
					}
					int width = frameWidth(actors[5].sprite, actors[5].state, actors[5].variant);
					if (pattern < 3) {
						actors[5].posX = (frameCoord(actors[lead].sprite, actors[lead].state, actors[lead].variant, actors[lead].posX, actors[lead].posY, 0) - width);
					} else {
						actors[5].posX = (frameCoord(actors[lead].sprite, actors[lead].state, actors[lead].variant, actors[lead].posX, actors[lead].posY, 1) + width);
					}
					actors[5].setData(9, 1);
				}
				if (this.params[11] < this.params[0]) {
					Game.registerMove();
				}
				if (this.params[11] > 0) {
					this.params[11] = (this.params[11] - 1);
				}
			}
		}
		actors[1].posX = (actors[1].posX - this.params[9]);
		actors[2].posX = (actors[2].posX - this.params[10]);
		if (actors[5].params[9] == 1) {
			actors[5].posX = (actors[5].posX - (this.params[9] > this.params[10]?this.params[9]:this.params[10]));
			if (this.collides(player, actors[5])) {
				this.params[12] = (this.params[12] + 1);
				actors[5].setData(9, 0);
			}
		}
		Game.scrollMap(this.params[1], 0, false);
		boolean hit = this.collides(player, actors[1]);
		if (!hit && !this.collides(player, actors[2])) {
			hit = false;
		} else {
			hit = true;
		}
		if (hit) {
			crashed = 3;
			if ((this.params[8] != 0 || actors[4].posY != player.posY) && this.params[8] >= 0) {
				crashed = 4;
			}
			actors[crashed].setFrameIndex(actors[crashed].baseFrame + 2);
			actors[crashed].setState(3);
			this.refreshStatus(player, true);
		}
		player.animate();
		int index = 1;
		while (index < actors.length) {
			actors[index].animate();
			index++;
		}
		return;
	}

	private static void paintTraffic(Graphics graphics, Actor player, Actor[] actors, int mode)
	{
		if (mode == 1) {
			Game.drawTiles(graphics);
		}
		int index = 1;
		while (index < actors.length) {
			actors[index].dirty = true;
			index++;
		}
		if (mode != 1) {
			actors[3].draw(graphics);
			actors[1].draw(graphics);
			actors[2].draw(graphics);
			actors[4].draw(graphics);
		}
		if (actors[5].params[9] == 1) {
			actors[5].draw(graphics);
		}
		if (mode != 1) {
			player.dirty = true;
			player.draw(graphics);
		}
		return;
	}

	private void updateApproach(Actor player, Actor[] actors)
	{
		if (actors[3].posX < actors[4].posX) {
			actors[3].redraw();
			player.redraw();
			actors[3].posX = (actors[3].posX + 6);
			player.posX = (player.posX + 6);
			if (actors[3].posX >= actors[4].posX) {
				actors[3].posX = actors[4].posX;
				this.params[8] = 15;
			}
		} else {
			player.posY = (player.posY + this.params[8]);
			if (player.posY > actors[4].posY) {
				player.posY = actors[4].posY;
				this.params[8] = 0;
			}
		}
		Game.scrollMap(this.params[1], 0, false);
		player.animate();
		actors[3].animate();
		actors[4].animate();
		return;
	}

	private void scrollAfterHit(Actor player, Actor[] actors)
	{
		int lane = 3;
		if (this.params[8] == 0 && actors[4].posY == player.posY || this.params[8] < 0) {
			lane = 4;
		}
		player.redraw();
		int index = 1;
		while (index < actors.length) {
			actors[index].redraw();
			index++;
		}
		if (actors[lane].posX - actors[lane].originX < 40) {
			actors[lane].posX = (actors[lane].posX + 5);
		} else {
			if (actors[lane].state != (actors[lane].baseFrame + 3)) {
				actors[lane].setFrameIndex(actors[lane].baseFrame + 3);
				actors[lane].setState(1);
			}
		}
		actors[1].posX = (actors[1].posX - this.params[9]);
		actors[2].posX = (actors[2].posX - this.params[9]);
		player.posX = (player.posX - this.params[9]);
		player.animate();
		index = 1;
		while (index < actors.length) {
			actors[index].animate();
			index++;
		}
		return;
	}

	private static void pushAside(Actor player, Actor[] actors)
	{
		int lane = 3;
		if (actors[3].posY != player.posY) {
			lane = 4;
		}
		actors[lane].redraw();
		player.redraw();
		actors[lane].posX = (actors[lane].posX + 5);
		player.posX = (player.posX + 5);
		player.animate();
		actors[3].animate();
		actors[4].animate();
		return;
	}

	private void initTrack(Actor player, Actor[] actors)
	{
		Game.setTimeLimit(this.params[4], false);
		this.params[3] = this.params[1];
		this.params[6] = 0;
		player.setState(3);
		Game.setMapRange(actors[0].params[1], actors[0].posX, actors[0].posY, 0, 0);
		this.params[8] = 176;
		this.params[7] = (Game.tileMaps[Game.mapIndex][0].length * 32 - 240);
		Game.scrollX = 0;
		actors[1].posX = ((Game.tileMaps[Game.mapIndex][0].length - 2) * 32 - this.params[0]);
		int index = 0;
		while (index < 4) {
			actors[(index + 5)].posY = (-20);
			index++;
		}
		int tile = 0;
		while (tile < Game.tileMaps[Game.mapIndex][0].length) {
			Game.tileMaps[Game.mapIndex][0][tile] = Game.tileMaps[Game.mapIndex][0][0];
			tile++;
		}
		// the column under the goal drops by two, every column after it by one
		int column = actors[1].posX / 32;
		int drop = 2;
		while (true) {
			Game.tileMaps[Game.mapIndex][0][column] = ((byte) (Game.tileMaps[Game.mapIndex][0][column] - drop));
			column++;
			if (column >= Game.tileMaps[Game.mapIndex][0].length) {
				break;
			}
			drop = 1;
		}
		int lane = 0;
		while (lane < 3) {
			actors[(lane + 2)].setState(3);
			lane++;
		}
		return;
	}

	private void updateLaunch(Actor player, Actor[] actors)
	{
		int result = 0;
		player.animate();
		player.setPosition(player.posX + this.params[3], player.posY);
		if (player.posX >= this.params[8]) {
			player.setPosition(this.params[8], player.posY);
			result = 2;
			actors[9].posX = player.posX;
			actors[9].posY = player.posY;
			actors[9].setState(1);
		} else {
			this.params[6] = (this.params[6] + 1);
			if (this.params[6] == this.params[5]) {
				this.params[6] = 0;
				this.params[3] = (this.params[3] - 1);
			}
			if (this.params[3] > 0) {
				if (MainCanvas.lastKeys != 0) {
					this.params[3] = (this.params[3] - this.params[2]);
					player.setFrameIndex(player.baseFrame + 3);
					player.setState(3);
				} else {
					player.setFrameIndex(player.baseFrame + 0);
					player.setState(3);
				}
			} else {
				this.params[3] = 0;
				if (player.posX > this.params[8] - this.params[0]) {
					result = 1;
				} else {
					result = 2;
					int index = 0;
					while (index < 4) {
						actors[(index + 5)].posY = actors[(index + 5)].baseY;
						actors[(index + 5)].setState(1);
						if (index > 0) {
							actors[(index + 5)].posX = (actors[5].posX + (actors[1].posX - actors[5].posX) / 4 * index);
						}
						index++;
					}
				}
			}
		}
		if (result != 0) {
			Game.moveStep = 0;
			if (result != 2) {
				int distance = this.params[8] - player.posX;
				if (distance < this.params[0] / 5) {
					Game.moveStep = 3;
				} else {
					if (distance < this.params[0] / 2) {
						Game.moveStep = 2;
					} else {
						Game.moveStep = 1;
					}
				}
			}
			player.params[9] = 2;
			this.refreshStatus(player, true);
		}
		return;
	}
}
