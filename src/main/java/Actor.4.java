import javax.microedition.lcdui.Graphics;

public final class Actor {
	public int frame;
	public int state;
	public int posX;
	public int posY;
	public int timer;
	public int counter;

	public int variant;
	public boolean dirty;
	public Sprite sprite;
	public int baseFrame;
	public int baseY;
	public int[] params;

	private void move(Actor player, Actor actors[]) {
		boolean isTimeOver = GameEngine.isTimeUp();
		boolean confirmed = false;
		
		player.animate();
		
		if (this.params[11] == 0) {
			int currentY = 0;
			int selectedY = this.params[3];
			int testY;
			for (int k = 0; k < this.params[0]; ++k) {
				int y = 0;
				final Actor part = actors[5 + 3 * this.params[12] + k];
				testY = part.params[2];
				for (int j = this.params[3]; testY < j; ++testY) {
					if ((this.params[5] & (1 << k)) == 0) {
						y = this.params[3] + 1;
						break;
					}
					if (part.getDataAt(0, testY) != -2) {
						y++;
					}
					if (part.getDataAt(0, testY) == -1 || y > selectedY) {
						break;
					}
				}
				if (y < selectedY) {
					this.params[13] = k;
					selectedY = y;
				}
				if (k == this.params[1]) {
					currentY = y;
				}
			}
			if (currentY <= selectedY) {
				GameEngine.moveStep = GameEngine.getTimeGrade();
				this.params[13] = this.params[1];
				confirmed = true;
			} else if (isTimeOver) {
				player.state = 6;
				player.setState(3);
			}
		}

		// 判断左右方向
		if ((GameCanvas.lastKeys & 0x1010) != 0 || (GameCanvas.lastKeys & 0x2040) != 0) {
			if (!isTimeOver || this.params[11] == 1) {
				if (player.params[9] != 1) {
					if (player.state != 1) {
						if (!confirmed) {
							if ((GameCanvas.lastKeys & 0x1010) != 0) {
								if (this.params[1] > 0) {
									if (actors[5 + 3 * this.params[12] + this.params[1] - 1].params[2] >= this.params[2]) {
										return;
									}
									player.setData(9, 1);
									this.params[1]--;
									if (actors[5 + 3 * this.params[12] + this.params[1]].getDataAt(0, this.params[2]) == -2 && actors[5 + 3 * this.params[12] + this.params[1]].params[8] != this.params[2] + 1) {
										player.state = 3;
										actors[5 + 3 * this.params[12] + this.params[1] + 1].setDataAt(-2, 0, this.params[2]);
										actors[5 + 3 * this.params[12] + this.params[1]].setDataAt(-1, 0, this.params[2]);
									} else {
										player.state = 5;
									}
									player.setState(2);
								}
							} else if ((GameCanvas.lastKeys & 0x2040) != 0 && this.params[1] < this.params[0] - 1) {
								if (actors[5 + 3 * this.params[12] + this.params[1] + 1].params[2] >= this.params[2]) {
									return;
								}
								player.setData(9, 1);
								this.params[1]++;
								if (actors[5 + 3 * this.params[12] + this.params[1]].getDataAt(0, this.params[2]) == -2 && actors[5 + 3 * this.params[12] + this.params[1]].params[8] != this.params[2] + 1) {
									player.state = 2;
									actors[5 + 3 * this.params[12] + this.params[1] - 1].setDataAt(-2, 0, this.params[2]);
									actors[5 + 3 * this.params[12] + this.params[1]].setDataAt(-1, 0, this.params[2]);
								} else {
									player.state = 4;
								}
								player.setState(2);
							}
						}
					}
				}
			}
		}
		if (player.params[9] == 1) {
			if (!player.isLastFrame()) {
				return;
			}
			switch (player.state) {
			case 2:
			case 3:
				player.posX = actors[5 + 3 * this.params[12] + this.params[1]].posX;
				player.setData(9, 2);
				player.state = 0;
				player.setState(3);
				break;
			case 4:
			case 5:
				GameEngine.moveStep = 0;
				refreshStatus(player, false);
				if (player.state == 4) {
					player.state = 7;
				} else {
					player.state = 8;
				}
				player.setState(3);
			default:
				break;
			}
		}
		if (!isTimeOver || this.params[11] == 1 || this.params[13] == this.params[1] && this.params[11] == 0) {
			for (int k = 0; k < this.params[0]; ++k) {
				final Actor part = actors[5 + 3 * this.params[12] + k];
				if (this.params[13] == k || (this.params[11] != 0) || !isTimeOver) {
					if (k == this.params[9] && this.params[7] == 0) {
						continue;
					}
					if (!((this.params[5] & (1 << k)) != 0 || part.params[3] > 0)) {
						this.params[5] |= 1 << k;
						part.params[3] = 0;
					}
					for (int m = 0; m < part.params[2]; ++m) {
						part.setDataAt(-2, 0, m);
					}
					if (part.params[5] <= 0 && ((this.params[5] & (1 << k)) != 0)) {
						if (part.params[8] != -1) {
							final int T = part.params[8];
							final int S = part.getDataAt(0, T);
							if (part.posY + (T - 1) * this.params[4] < part.params[6]) {
								part.params[6] -= 10;
								part.params[7] = ++part.params[7] % 4;
								if (part.params[6] < (part.posY + this.params[4] * (T - 1))) {
									part.params[6] = part.posY + this.params[4] * (T - 1);
								}
								if (S == -1) {
									player.posY = part.params[6];
								}
								continue;
							}
							part.params[6] = -1;
							part.params[7] = -1;
							part.params[8] = -1;
							part.setDataAt(-2, 0, T);
							part.setDataAt(S, 0, T - 1);
							if (this.params[13] != k || !isTimeOver || this.params[11] != 0) {
								part.params[5] = this.params[6];
							}
							if (S == -1) {
								player.state = 0;
								player.setState(3);
							}
							continue;
						} else if (part.params[8] == -1) {
							int T;
							for (T = this.params[3] - 1; part.getDataAt(0, T) == -2; --T);
							while (T >= part.params[2]) {
								if (T == part.params[2]) {
									part.setDataAt(-2, 0, T);
									break;
								} else if (part.getDataAt(0, T - 1) == -2 && (T > part.params[2] || ((this.params[5] & (1 << k)) != 0))) {
									final int S = part.getDataAt(0, T);
									if (part.params[8] < 0) {
										part.params[6] = part.posY + T * this.params[4];
										part.params[7] = 0;
										part.params[8] = T;
										if (S == -1) {
											player.state = 1;
											player.setState(3);
											this.params[2]--;
											break;
										}
									}
									break;
								}
								--T;
							}
						}
						continue;
					}
					--part.params[5];
				}
			}
		}
		--actors[5 + 3 * this.params[12]].params[3];
		--actors[5 + 3 * this.params[12] + 1].params[3];
		--actors[5 + 3 * this.params[12] + 2].params[3];
		if (isTimeOver && this.params[11] == 0 || this.params[13] == this.params[1] && this.params[11] == 0 || this.params[11] == 1) {
			Actor actor;
			if (this.params[11] == 0) {
				actor = actors[5 + 3 * this.params[12] + this.params[13]];
			} else {
				actor = actors[5 + 3 * this.params[12] + this.params[1]];
			}
			boolean flag = true;
			for (int m = actor.params[2]; m < this.params[3] - 1; ++m) {
				if (this.params[11] != 1) {
					final int T = actor.getDataAt(0, m + 1);
					actor.setDataAt(T, 0, m);
					actor.setDataAt(-2, 0, m + 1);
					if (T == -1) {
						player.posY -= this.params[4];
						this.params[2]--;
					}
				}
				if (actor.getDataAt(0, m) != -2) {
					flag = false;
				}
			}
			if (flag) {
				player.setData(9, 1);
				if (this.params[11] == 1) {
					GameEngine.moveStep = GameEngine.getTimeGrade();
				} else if (GameEngine.moveStep == 0) {
					refreshStatus(player, false);
					player.state = 6;
					player.setState(3);
					return;
				}
				refreshStatus(player, true);
			}
		}
	}

	private static void ensureLoaded() {
		if (!GameEngine.menuActive) {
			GameEngine.activateMenu();
		}
	}
	
	private void draw2(Graphics g, Actor p, Actor actors[], int sw) {
		if (sw == 1) {
			GameEngine.drawTiles(g);
		}
		final Actor actor = actors[4];
		for (int i = 0; i < this.params[0]; ++i) {
			final Actor part = actors[5 + 3 * this.params[12] + i];
			int x = part.posX, y = part.posY;
			if (sw == 1) {
				for (int j = actors[(1 + i)].baseY; j < actors[(1 + i)].posY; j += 11) {
					actors[(1 + i)].sprite.paint(GameEngine.backGraphics, 0, actors[(1 + i)].posX, j, 0, 0, 0);
				}
				actors[(1 + i)].sprite.paint(GameEngine.backGraphics, 0, actors[(1 + i)].posX, actors[(1 + i)].posY, 0, 0, 0);
			}
			if (((this.params[5] & (1 << i)) != 0)) {
				actors[(1 + i)].sprite.paint(GameEngine.backGraphics, 0, actors[(1 + i)].posX, actors[(1 + i)].posY, 0, 0, 0);
			} else {
				actors[(1 + i)].sprite.paint(GameEngine.backGraphics, 1, actors[(1 + i)].posX, actors[(1 + i)].posY, 0, 0, 0);
			}
			for (int k = part.params[2] - 1; k < this.params[3]; ++k) {
				final int brk = part.getDataAt(0, k);
				if (brk != -2) {
					if (brk == -1) {
						if (this.dirty) {
							p.dirty = true;
						}
						p.drawSprite(g);
					} else if (k == part.params[8]) {
						actor.sprite.paintFrame(g, brk, part.params[7], x, part.params[6], 0, 0, 0);
					} else {
						actor.sprite.paintFrame(g, brk, 0, x, y + this.params[4] * k, 0, 0, 0);
					}
				}
			}
		}
	}

	private void reposition(Actor player, Actor actors[]) {
		if (GameCanvas.screen == 12) {
			this.params[8] = (1 + GameCanvas.nextRandom() % 4);
		}
		if (this.params[8] == 2 || this.params[8] == 4) {
			this.params[9] = ((GameCanvas.nextRandom() % 2) == 0) ? 3 : 1;
		} else {
			this.params[9] = ((GameCanvas.nextRandom() % 2) == 0) ? 2 : 4;
		}
		final int z = frameCoord(actors[this.params[9]].sprite, actors[this.params[9]].state, actors[this.params[9]].variant, actors[this.params[9]].posX, actors[this.params[9]].posY, 0);
		final int w = frameCoord(actors[this.params[9]].sprite, actors[this.params[9]].state, actors[this.params[9]].variant, actors[this.params[9]].posX, actors[this.params[9]].posY, 1);
		final int h = frameCoord(actors[this.params[9]].sprite, actors[this.params[9]].state, actors[this.params[9]].variant, actors[this.params[9]].posX, actors[this.params[9]].posY, 2);

		actors[5].posX = (z + w) >> 1;
		actors[5].posY = h;
		actors[5].setState(2);
		actors[5].dirty = false;

		actors[0].setPosition(actors[this.params[8]].posX, actors[this.params[8]].posY);
		this.params[3] = GameCanvas.abs(this.params[3]);
		if (actors[this.params[9]].posX < actors[this.params[8]].posX) {
			this.params[3] = 0 - this.params[3];
		}

		for (int k = 0; k < 5; ++k) {
			actors[k].setState(3);
		}
		player.setState(3);
		actors[this.params[8]].setFrameIndex(actors[this.params[8]].baseFrame + 1);
		actors[this.params[8]].setState(1);

		GameEngine.setMapOffset(actors[6].params[1], 6);
		GameEngine.setTimeLimit(this.params[2], false);
	}

	private void steer(Actor player, Actor actors[]) {
		boolean isTimeOver = GameEngine.isTimeUp();
		boolean bool = false, confirmed = false;
		int current = player.state;
		for (int i = 0; i < 5; ++i) {
			actors[i].animate();
			if (actors[i].timer == 0) {
				actors[i].setFrameIndex(actors[i].baseFrame);
				actors[i].setState(3);
			}
		}


		int x;
		int y;
		if (GameCanvas.lastKeys != 0) {
			x = player.posX;
			y = player.posY;
			if ((GameCanvas.lastKeys & 0x00001000) != 0 || (GameCanvas.lastKeys & 0x00000010) != 0 || (GameCanvas.lastKeys & 0x00000002) != 0 || (GameCanvas.lastKeys & 0x00000080) != 0) {
				x -= 8;
				confirmed = true;
				current = player.baseFrame + 3 + 2;
			}
			if ((GameCanvas.lastKeys & 0x00002000) != 0 || (GameCanvas.lastKeys & 0x00000040) != 0 || (GameCanvas.lastKeys & 0x00000008) != 0 || (GameCanvas.lastKeys & 0x00000200) != 0) {
				x += 8;
				confirmed = true;
				current = player.baseFrame + 3 + 3;
			}
			if ((GameCanvas.lastKeys & 0x00000400) != 0 || (GameCanvas.lastKeys & 0x00000004) != 0 || (GameCanvas.lastKeys & 0x00000002) != 0 || (GameCanvas.lastKeys & 0x00000008) != 0) {
				y -= 8;
				confirmed = true;
				current = player.baseFrame + 3 + 1;
			}
			if ((GameCanvas.lastKeys & 0x00000800) != 0 || (GameCanvas.lastKeys & 0x00000100) != 0 || (GameCanvas.lastKeys & 0x00000080) != 0 || (GameCanvas.lastKeys & 0x00000200) != 0) {
				y += 8;
				confirmed = true;
				current = player.baseFrame + 3 + 0;
			}
			if (confirmed) {
				// 限制在本区域范围内
				if (x < this.posX) {
					x = this.posX;
				} else if (x > this.posX + this.params[0]) {
					x = this.posX + this.params[0];
				}

				if (y < this.posY) {
					y = this.posY;
				} else if (y > this.posY + this.params[1]) {
					y = this.posY + this.params[1];
				}

				if (player.state != current) {
					player.setFrameIndex(current);
					player.setState(3);
				} else {
					player.animate();
				}
				player.setPosition(x, y);
			}
		}
		if (!confirmed) {
			if (player.state != player.baseFrame) {
				player.setState(3);
			}
		}
		if (this.params[8] == this.params[9]) {
			// 按距离从大到小排列三个候选点
			int ds[] = new int[3];
			int dt[] = {-1, -1, -1};
			int dis = -1;
			int w1 = this.params[8];
			for (int i = 0; i < 3; ++i) {
				w1 = w1 >= 4 ? 1 : w1 + 1;
				dis = actor_getDistance(player.posX, player.posY, actors[this.params[8]].posX, actors[this.params[8]].posY, actors[w1].posX, actors[w1].posY);
				if (dis > dt[0]) {
					dt[1] = dt[0];
					dt[0] = dis;
					ds[2] = ds[1];
					ds[1] = ds[0];
					ds[0] = w1;
				} else if (dis > dt[1]) {
					dt[1] = dis;
					ds[2] = ds[1];
					ds[1] = w1;
				} else {
					ds[2] = w1;
				}
			}
			final int rnd = GameCanvas.nextRandom() % 100;
			this.params[9] = rnd < this.params[4] ? ds[0] : rnd < this.params[4] + this.params[5] ? ds[1] : ds[2];
			this.params[3] = GameCanvas.abs(this.params[3]);
			if (actors[this.params[9]].posX < actors[this.params[8]].posX) {
				this.params[3] = 0 - this.params[3];
			}

			final int z = frameCoord(actors[this.params[9]].sprite, actors[this.params[9]].state, actors[this.params[9]].variant, actors[this.params[9]].posX, actors[this.params[9]].posY, 0);
			final int w = frameCoord(actors[this.params[9]].sprite, actors[this.params[9]].state, actors[this.params[9]].variant, actors[this.params[9]].posX, actors[this.params[9]].posY, 1);
			final int h = frameCoord(actors[this.params[9]].sprite, actors[this.params[9]].state, actors[this.params[9]].variant, actors[this.params[9]].posX, actors[this.params[9]].posY, 2);

			actors[5].redraw();

			actors[5].posX = (z + w) >> 1;
			actors[5].posY = h;
			actors[5].setState(2);

			actors[this.params[8]].setFrameIndex(actors[this.params[8]].baseFrame + 1);
			actors[this.params[8]].setState(1);
		} else {
			if (actors[this.params[8]].posX == actors[this.params[9]].posX) {
				x = actors[0].posX;
				y = GameCanvas.abs(this.params[3]);
				if (actors[this.params[9]].posY < actors[this.params[8]].posY) {
					y = 0 - y;
				}
				y = actors[0].posY + y;
			} else {
				x = actors[0].posX + this.params[3];
				y = actor_lerp(actors[this.params[8]].posX, actors[this.params[8]].posY, actors[this.params[9]].posX, actors[this.params[9]].posY, x);
			}
			if (this.params[9] == 2 ? y <= actors[2].posY : (this.params[9] == 3 ? x <= actors[3].posX : (this.params[9] == 4 ? y >= actors[4].posY : x >= actors[1].posX))) {
				x = actors[this.params[9]].posX;
				y = actors[this.params[9]].posY;
				final int d0 = squaredDistance(actors[this.params[8]].posX, actors[this.params[8]].posY, actors[this.params[9]].posX, actors[this.params[9]].posY);
				final int d1 = squaredDistance(actors[this.params[9]].posX, actors[this.params[9]].posY, player.posX, player.posY);
				if (d1 <= (48 * d0) / 100) {
					this.params[8] = this.params[9];
				}
			}
			actors[0].setPosition(x, y);
			bool = collides(player, actors[0]);
			if (bool) {
				GameEngine.moveStep = GameEngine.getTimeRank(this.params[6], this.params[7]);
				player.setData(9, 1);
				actors[0].setPosition(player.posX, player.posY);
			}
		}

		actors[5].animate();

		if (isTimeOver || bool) {
			refreshStatus(player, true);
		}
	}
}
