import javax.microedition.lcdui.Graphics;

public final class Actor {
	public int frameCount;
	public boolean dirty;
	public int frame;
	public int state;
	public int posX;
	public int posY;
	public int[] params;
	public int variant;
	public int counter;
	public int timer;
	public int baseFrame;
	public int baseY;

	// 绘制所有角色；stateId 为 1 时只绘制地图
	private static void drawGroup(Graphics g, Actor actor,
			Actor[] actors, int stateId) {
		if (stateId != 1) {
			actors[1].dirty = true;
			actors[1].drawSprite(g);
			for (int j = 0; j < 3; j++) {
				actors[2 + j].dirty = true;
				actors[2 + j].drawSprite(g);
			}
			for (int j = 0; j < 4; j++) {
				actors[5 + j].dirty = true;
				actors[5 + j].drawSprite(g);
			}
			
			
			actor.dirty = true;
			actor.drawSprite(g);
			actors[9].dirty = true;
			actors[9].drawSprite(g);
		} else {
			GameEngine.drawTiles(g);
		}
	}

	private void scrollSprites(Actor[] actors) {
		// 无论角色处于什么状态，画面都会向右努力滚动
		GameEngine.scrollMap(15, 0, false);
		// 角色跟随画面一起滚动
		actors[1].posX = (GameEngine.levelMapData[GameEngine.currentCourse][0].length - 2)
				* 32
				- params[0] - GameEngine.scrollOffsetX;
		
		if(actors[3].state != actors[3].baseFrame - 1)
		{
			for (int i = 0; i < 3; i++) {
				actors[2 + i].animate();
			}
			
			if (GameEngine.scrollOffsetX >= 200) {
				actors[3].setFrameIndex(actors[3].baseFrame - 1);
				actors[3].setState(1);
			}
		}
		else 
		{
			for(int i = 0; i < 3; i++) 
			{
				if(i!=1)
				{
					actors[2 + i].posX -= 4;
				}
				if(actors[3].variant == actors[3].getFrameCount() - 1 && i == 1)
				{
					actors[2 + i].posX -= 10;
				}
				actors[2 + i].animate();
			}
		}

		// 滚动偏移达到上限时，画面停止滚动
		if (GameEngine.scrollOffsetX >= params[7]) {
			GameEngine.scrollOffsetX = params[7];
			actors[1].posX = (GameEngine.levelMapData[GameEngine.currentCourse][0].length - 2)
					* 32 - params[0] - GameEngine.scrollOffsetX;
			GameEngine.setState(7);
		}
	}

	private static void advanceGroup(Actor[] actors) {
		if (!GameEngine.menuActive) {
			GameEngine.activateMenu();
		}
		for (int j = 0; j < 4; j++) {
			actors[5 + j].animate();
		}
		actors[9].animate();
	}

	// params[6..9] 记录当前节点上、下、左、右方向上最近的节点
	private void planRoute(Actor actor, Actor[] actors) {
		int m;
		int dir;
		this.params[11] = 0;
		for (m = 0; m < this.params[10]; ++m) {
			this.params[11] += (actors[this.params[11]].params[2] + 4);
		}
		this.params[12] = this.params[11] + 3;
		m = actors[this.params[11]].params[2];
		this.params[13] = this.params[12] + m;
		this.params[4] = 0;
		actor.setPosition(actors[this.params[11] + 1].params[1], actors[this.params[11] + 1].params[2] + 48);
		actors[this.params[11] + 2] = actor;
		this.params[12]--;
		m++;
		dir = this.params[13];
		int n = this.params[12];
		actor.setState(3);
		for (int j = 0; j < m; ++j) {
			actors[n].setState(3);
			if (actors[n].posX == actors[dir].posX && actors[n].posY == actors[dir].posY) {
				this.params[5] = n;
			}
			if (actors[n].state == 6) {
				actors[n].params[9] = actors[n].posX - this.params[3] / 2;
			}
			if (actors[n].state == 7) {
				actors[n].params[9] = actors[n].posY - this.params[3] / 2;
			}
			++n;
		}
		dir = this.params[5];
		n = this.params[12];
		for (int j = 6; j <= 9; ++j) {
			if (this.params[j] == -1) {
				continue;
			}
			actors[this.params[j]].setFrameIndex(0);
			this.params[j] = -1;
		}
		for (int k = 0; k < m; ++k) {
			while (actors[n].state == 6 || actors[n].state == 7 || n == dir) {
				++n;
			}
			if (n == this.params[13]) break;
			if (actors[n].posX > actors[dir].posX - this.params[17]
					&& actors[n].posX < actors[dir].posX + this.params[17]) {
				if (actors[dir].posY > actors[n].posY) {
					if (actors[n] != actor) {
						actors[n].setFrameIndex(3);
					}
					if (this.params[6] == -1) {
						if (actors[n].posX == actors[dir].posX) {
							this.params[6] = n;
						}
					} else if (actors[n].posX == actors[dir].posX
							&& actors[n].posY > actors[this.params[6]].posY) {
						this.params[6] = n;
					}
				} else {
					if (actors[n] != actor) {
						actors[n].setFrameIndex(2);
					}
					if (this.params[7] == -1) {
						if (actors[n].posX == actors[dir].posX) {
							this.params[7] = n;
						}
					} else if (actors[n].posX == actors[dir].posX
							&& actors[n].posY < actors[this.params[7]].posY) {
						this.params[7] = n;
					}
				}
			}
			if (actors[n].posY <= actors[dir].posY - this.params[17]
					|| actors[n].posY >= actors[dir].posY + this.params[17]) {
				++n;
				continue;
			}
			if (actors[dir].posX > actors[n].posX) {
				if (actors[n] != actor) {
					actors[n].setFrameIndex(5);
				}
				if (this.params[8] == -1) {
					if (actors[n].posY == actors[dir].posY) {
						this.params[8] = n;
					}
				} else if (actors[n].posY == actors[dir].posY
						&& actors[n].posX > actors[this.params[8]].posX) {
					this.params[8] = n;
				}
			} else {
				if (actors[n] != actor) {
					actors[n].setFrameIndex(4);
				}
				if (this.params[9] == -1) {
					if (actors[n].posY == actors[dir].posY) {
						this.params[9] = n;
					}
				} else if (actors[n].posY == actors[dir].posY
						&& actors[n].posX < actors[this.params[9]].posX) {
					this.params[9] = n;
				}
			}
			++n;
		}
		GameEngine.setMapRange(actors[this.params[11]].params[1], actors[this.params[11]].posX, actors[this.params[11]].posY, this.params[11], 0);
		GameEngine.setTimeLimit(this.params[0], false);
	}

	private void moveAlongRoute(Actor actor, Actor[] actors) {
		boolean m = false;
		int length = actors[this.params[11]].params[2] + 1;
		int node = this.params[5];
		if (node != -1 && actors[node] != actor) {
			if ((((GameCanvas.lastKeys & 0x100) != 0) || ((GameCanvas.lastKeys & 0x800) != 0))
					&& this.params[4] == 0) {
				this.params[5] = this.params[7];
				this.params[4] = 2;
			}
			if ((((GameCanvas.lastKeys & 4) != 0) || ((GameCanvas.lastKeys & 0x400) != 0))
					&& this.params[4] == 0) {
				this.params[5] = this.params[6];
				this.params[4] = 1;
			}
			if ((((GameCanvas.lastKeys & 0x10) != 0) || ((GameCanvas.lastKeys & 0x1000) != 0))
					&& this.params[4] == 0) {
				this.params[5] = this.params[8];
				this.params[4] = 3;
			}
			if ((((GameCanvas.lastKeys & 0x40) != 0) || ((GameCanvas.lastKeys & 0x2000) != 0))
					&& this.params[4] == 0) {
				this.params[5] = this.params[9];
				this.params[4] = 4;
			}
		}
		node = this.params[5];
		int k = this.params[13];
		switch (this.params[4]) {
			case 1: {
				actors[k].posY -= this.params[1];
				if (node == -1 || actors[k].posY >= actors[node].posY)
					break;
				actors[k].posY = actors[node].posY;
				this.params[4] = 0;
				m = true;
				break;
			}
			case 2: {
				actors[k].posY += this.params[1];
				if (node == -1 || actors[k].posY <= actors[node].posY)
					break;
				actors[k].posY = actors[node].posY;
				this.params[4] = 0;
				m = true;
				break;
			}
			case 3: {
				actors[k].posX -= this.params[1];
				if (node == -1 || actors[k].posX >= actors[node].posX)
					break;
				actors[k].posX = actors[node].posX;
				this.params[4] = 0;
				m = true;
				break;
			}
			case 4: {
				actors[k].posX += this.params[1];
				if (node == -1 || actors[k].posX <= actors[node].posX)
					break;
				actors[k].posX = actors[node].posX;
				this.params[4] = 0;
				m = true;
				break;
			}
		}
		if (m) {
			node = this.params[5];
			int n = this.params[12];
			for (int i = 6; i <= 9; ++i) {
				if (this.params[i] == -1)
					continue;
				this.params[i] = -1;
			}
			for (int i = n; i < this.params[13]; ++i) {
				if (actors[i].state == 6 || actors[i].state == 7)
					continue;
				actors[i].setFrameIndex(0);
			}
			if (actors[node] != actor) {
				for (int i = 0; i < length; ++i) {
					while (actors[n].state == 6 || actors[n].state == 7 || n == node) {
						++n;
					}
					if (n == this.params[13])
						break;
					if (actors[n].posX > actors[node].posX - this.params[17]
							&& actors[n].posX < actors[node].posX + this.params[17]) {
						if (actors[node].posY > actors[n].posY) {
							if (actors[n] != actor) {
								actors[n].setFrameIndex(3);
							}
							if (this.params[6] == -1) {
								if (actors[n].posX == actors[node].posX) {
									this.params[6] = n;
								}
							} else if (actors[n].posX == actors[node].posX
									&& actors[n].posY > actors[this.params[6]].posY) {
								this.params[6] = n;
							}
						} else {
							if (actors[n] != actor) {
								actors[n].setFrameIndex(2);
							}
							if (this.params[7] == -1) {
								if (actors[n].posX == actors[node].posX) {
									this.params[7] = n;
								}
							} else if (actors[n].posX == actors[node].posX
									&& actors[n].posY < actors[this.params[7]].posY) {
								this.params[7] = n;
							}
						}
					}
					if (actors[n].posY > actors[node].posY - this.params[17]
							&& actors[n].posY < actors[node].posY + this.params[17]) {
						if (actors[node].posX > actors[n].posX) {
							if (actors[n] != actor) {
								actors[n].setFrameIndex(5);
							}
							if (this.params[8] == -1) {
								if (actors[n].posY == actors[node].posY) {
									this.params[8] = n;
								}
							} else if (actors[n].posY == actors[node].posY
									&& actors[n].posX > actors[this.params[8]].posX) {
								this.params[8] = n;
							}
						} else {
							if (actors[n] != actor) {
								actors[n].setFrameIndex(4);
							}
							if (this.params[9] == -1) {
								if (actors[n].posY == actors[node].posY) {
									this.params[9] = n;
								}
							} else if (actors[n].posY == actors[node].posY
									&& actors[n].posX < actors[this.params[9]].posX) {
								this.params[9] = n;
							}
						}
					}
					++n;
				}
			}
		}
		boolean m2 = false;
		int l = GameEngine.getElapsed();
		int o = (l + this.params[2] / 4) % this.params[2];
		if (o > this.params[2] / 2) {
			o = this.params[2] - o;
		}
		for (int i = 0; i < length; ++i) {
			if (actors[this.params[12] + i].state == 6) {
				if (collides(actors[this.params[13]],
						actors[this.params[12] + i])) {
					actors[this.params[13]].posX = actors[this.params[12] + i].posX;
					actors[this.params[13]].posY = actors[this.params[12] + i].posY;
					m2 = true;
				}
				actors[this.params[12] + i].posX = actors[this.params[12] + i].params[9] + o
						* this.params[3] * 2 / this.params[2];
			}
			if (actors[this.params[12] + i].state != 7) continue;
			if (collides(actors[this.params[13]],
					actors[this.params[12] + i])) {
				actors[this.params[13]].posX = actors[this.params[12] + i].posX;
				actors[this.params[13]].posY = actors[this.params[12] + i].posY;
				m2 = true;
			}
			actors[this.params[12] + i].posY = actors[this.params[12] + i].params[9] + o
					* this.params[3] * 2 / this.params[2];
		}
		if (actors[this.params[13]].posX < 0 || actors[this.params[13]].posX > 240
				|| actors[this.params[13]].posY < 0 || actors[this.params[13]].posY > 280) {
			m2 = true;
		}
		if (actor.state != actor.baseFrame + 1 && actor.state != actor.baseFrame + 3) {
			actor.setFrameIndex(actor.baseFrame + 3);
		}
		actor.animate();
		for (int i = 1; i < length; ++i) {
			actors[this.params[12] + i].animate();
		}
		actors[k].animate();
		GameEngine.scrollMap(0, -this.params[14], false);
		if (this.params[5] != -1) {
			if (actors[this.params[5]] == actor
					&& actors[this.params[13]].posX == actor.posX
					&& actors[this.params[13]].posY == actor.posY) {
				if (actor.posY > -25) {
					if (actor.state != actor.baseFrame + 1) {
						actor.setFrameIndex(actor.baseFrame + 1);
					}
					actor.posY -= 6;
					actors[this.params[13]].posY = actor.posY;
					return;
				}
				int score = GameEngine.getTimeRank(this.params[15], this.params[16]);
				GameEngine.moveStep = score;
				actor.params[9] = 2;
				refreshStatus(actor, true);
			} else if (GameEngine.isTimeUp() || m2) {
				int score = 0;
				GameEngine.moveStep = score;
				actor.params[9] = 2;
				refreshStatus(actor, true);
			}
		} else {
			int score;
			if (GameEngine.isTimeUp() || m2) {
				score = 0;
				GameEngine.moveStep = score;
				actor.params[9] = 2;
				refreshStatus(actor, true);
			}
		}
	}

	
	private void drawRoute(Graphics g, Actor actor, Actor[] actors, int stateId) {
		int m = actors[this.params[11]].params[2] + 1;
		if (stateId != 1) {
			int k = this.params[13];
			int l = 0;
			int o = 0;
			for (int i = 1; i < m; ++i) {
				int p = this.params[12] + i;
				if (actors[p].posY <= actors[k].posY && l == 0) {
					l = 1;
					actors[k].dirty = true;
					actors[k].drawSprite(g);
				}
				if (actors[p].posY <= actor.posY && o == 0) {
					o = 1;
					actor.dirty = true;
					actor.drawSprite(g);
				}
				actors[p].dirty = true;
				actors[p].drawSprite(g);
			}
			if (l == 0) {
				actors[k].dirty = true;
				actors[k].drawSprite(g);
			}
			if (o == 0) {
				actor.dirty = true;
				actor.drawSprite(g);
			}
		} else {
			GameEngine.drawTiles(g);
		}
	}

	private void initRoute(Actor actor, Actor[] actors) {
		GameEngine.setTimeLimit(this.params[1] * 12000, false);
		actors[1].setFrameIndex(actors[1].baseFrame + 4);
		actors[1].setState(3);
		this.params[13] = 0;
		this.params[14] = 1;
		this.params[16] = 0;
		this.params[15] = 0;
		this.params[17] = GameEngine.getElapsed();
		this.params[18] = 0;
		this.params[19] = 2;
		actors[this.params[14]].posX = actor.posX;
		GameEngine.setMapRange(actors[0].params[1], actors[0].posX, actors[0].posY, 0, 0);
		int dir = 0;
		this.params[23] = dir;
		this.params[20] = dir;
		this.params[21] = dir;
		this.params[22] = dir;
	}
}
