import javax.microedition.lcdui.Graphics;

public final class Actor {
    public boolean dirty;
    public Sprite sprite;
    public int frame;
    public int state;
    public int posX;
    public int posY;
    public int[] params;
    public int variant;
    public int timer;
    public int baseFrame;
    public int originX;
    public int baseY;

    private final void updateState(Actor actor, Actor[] actors) {
        boolean finished = false;
        if(actors[1].state == actors[1].baseFrame + 1 && this.params[14] < 5) {
            ++this.params[14];
            return;
        }

        // Scroll offset grows with elapsed time, clamped to 0..106
        int offset = GameEngine.getElapsed();
        offset = (offset * 106) / 12000;
        if(offset > 106) {
            offset = 106;
        }

        if(offset < 0) {
            offset = 0;
        }

        this.params[11] = offset + 20 - 12;
        this.params[12] = 280 - offset - -12;
        GameEngine.layerItems[GameEngine.layerIndex][0].posY = this.params[12];
        actors[1].posY = this.params[12];
        actors[2].posY = this.params[12];
        actor.animate();
        if(actor.state == actor.baseFrame + 3 + 4 && actor.timer == 0) {
            actor.setFrameIndex(actor.baseFrame + 3 - 1);
            actor.setState(1);
        }

        if(actors[3].state != -1) {
            actors[3].animate();
        }

        if(actors[4].state != -1) {
            actors[4].animate();
        }

        actors[1].animate();
        if(actors[1].timer == 0) {
            finished = true;
        }

        actors[2].animate();
        actors[5].animate();
        actors[0].animate();
        int top = actors[5].posY + actors[5].params[6];
        int bottom = top + actors[5].params[8];
        int zone1 = actors[6].posY;
        int zone2 = actors[7].posY;
        int zone3 = actors[8].posY;
        int zone3End = zone3 + actors[8].params[4];
        if(top >= zone1 && this.params[9] == 1 && this.params[8] == 0) {
            actors[5].setFrameIndex(actors[5].baseFrame + 1);
            actors[5].setState(3);
        }

        if(top >= zone3End && this.params[9] == 1) {
            actors[5].setFrameIndex(actors[5].baseFrame + 0);
            actors[5].setState(3);
        }

        if(GameCanvas.transitionPending != 0) {
            if(GameEngine.getElapsed() < 12000 || actors[3].state != -1 || actors[4].state != -1) {
                if(actor.state == actor.baseFrame + 3 + 1) {
                    this.params[10] = 0;
                    this.params[7] = -1;
                    actor.setFrameIndex(actor.baseFrame + 3 + 2);
                    actor.setState(3);
                    actors[12].params[9] = 1;
                    actors[12].posY = actor.posY;
                }
            } else if(this.params[8] == 0 && this.params[9] == 1) {
                this.params[8] = 1;
                int result = 0;
                if(this.params[9] == 1) {
                    if(bottom < zone1) {
                        result = 0;
                    } else if(bottom < zone2) {
                        result = 1;
                    } else if(bottom > zone3) {
                        if(top > zone3End) {
                            result = 0;
                        } else {
                            result = 3;
                        }
                    } else {
                        result = 2;
                    }

                    switch(result) {
                        case 0:
                            actor.setFrameIndex(actor.baseFrame + 3 + 4);
                            actor.setState(1);
                            break;
                        default:
                            actor.setFrameIndex(actor.baseFrame + 3 + 0);
                            actor.setState(1);
                            actors[2].setFrameIndex(actors[2].baseFrame + 1);
                            actors[2].setState(1);
                            actors[1].setFrameIndex(actors[1].baseFrame + 1);
                            actors[1].setState(1);
                            this.params[9] = 0;
                            GameEngine.layerItems[GameEngine.layerIndex][0].sprite.drawFrame(GameEngine.backGraphics, GameEngine.layerItems[GameEngine.layerIndex][0].frame, GameEngine.layerItems[GameEngine.layerIndex][0].posX, GameEngine.backBuffer.getHeight(), 0, 0, 0);
                            this.params[9] = 0;
                            actor.params[9] = 2;
                    }

                    GameEngine.moveStep = result;
                }
            }
        }

        if(actor.state == actor.baseFrame + 3 + 2) {
            actor.posY += this.params[7] * this.params[4];
            if(this.params[7] == -1) {
                if(actor.posY <= actor.baseY - this.params[3]) {
                    actor.posY = actor.baseY - this.params[3];
                    this.params[7] = 1;
                }
            } else if(actor.posY >= actor.baseY) {
                this.params[10] = 1;
                actor.posY = actor.baseY;
                this.params[7] = 0;
                actor.setFrameIndex(actor.baseFrame + 3 + 1);
                actors[12].params[9] = 0;
            }
        }

        int coin = GameCanvas.nextRandom() % 2;
        int chance = GameCanvas.nextRandom() % 100;
        if(actors[3].state == -1) {
            if(chance < this.params[1] && GameEngine.getElapsed() < 11000 && coin == 0 && actors[4].state == -1) {
                actors[3].state = actors[3].baseFrame + 0;
                actors[3].setState(3);
            }
        } else {
            actors[3].posX += this.params[0];
            if(actors[3].posX > actor.posX) {
                ++actors[3].posY;
            }

            if(!actors[3].isOnScreen()) {
                actors[3].posX = actors[3].originX;
                actors[3].posY = actors[3].baseY;
                actors[3].state = -1;
            }
        }

        if(actors[4].state == -1) {
            if(chance < this.params[1] && GameEngine.getElapsed() < 11000 && coin == 1 && actors[3].state == -1) {
                actors[4].state = actors[4].baseFrame + 0;
                actors[4].setState(3);
            }
        } else {
            actors[4].posX -= this.params[0];
            if(actors[4].posX < actor.posX) {
                ++actors[4].posY;
            }

            if(!actors[4].isOnScreen()) {
                actors[4].posX = actors[4].originX;
                actors[4].posY = actors[4].baseY;
                actors[4].state = -1;
            }
        }

        if(this.params[9] == 0 && actors[3].state == -1 && actors[4].state == -1 && GameEngine.getElapsed() > 12000 && this.params[8] == 0) {
            int endFrame = actor.baseFrame + 3 + 5;
            if(actor.state != endFrame && actor.posY <= actor.baseY) {
                actor.posY = actor.baseY;
                actors[12].params[9] = 0;
                actors[0].clearState();
                actor.setFrameIndex(actor.baseFrame + 3 + 5);
                actor.setState(1);
            }
        }

        if(actor.state == actor.baseFrame + 3 + 5 && actor.variant == 2) {
            this.params[9] = -1;
        }

        if(this.params[9] == 1) {
            actors[5].posY += this.params[2];
            int limit = actor.baseY + frameHeight(actor.sprite, 0, 0);
            if(bottom >= limit) {
                actors[5].posY = limit;
                finished = true;
                actors[5].setFrameIndex(actors[5].baseFrame + 2);
                actors[5].setState(1);
                this.params[9] = 0;
            }
        }

        if(this.params[9] == -1) {
            actors[5].posY -= this.params[2];
            if(actors[5].posY < 125) {
                actors[5].posY = 125;
                if(this.params[13] == 0) {
                    this.params[13] = 1;
                    GameEngine.setMenuValue(this.params[6]);
                    GameEngine.activateMenu();
                    actors[5].setFrameIndex(actors[5].baseFrame + 1);
                    actors[5].setState(3);
                } else if(GameEngine.consumeMenuAction()) {
                    actors[5].setFrameIndex(actors[5].baseFrame + 0);
                    actors[5].setState(3);
                    this.params[9] = 1;
                    this.params[13] = 0;
                }
            }
        }

        if(this.params[10] == 1 && (collides(actor, actors[3]) || collides(actor, actors[4]))) {
            finished = true;
            actors[5].posY = actors[5].baseY;
            actors[5].setFrameIndex(actors[5].baseFrame + 2);
            actors[5].setState(1);
        }

        if(finished) {
            actor.params[9] = 2;
            refreshStatus(actor, true);
        }

    }

    private final void paintLane2(Graphics g, Actor actor, Actor[] actors, int pass) {
        int clipHeight;
        int frameSize = GameEngine.layerItems[GameEngine.layerIndex][0].sprite.getFrameSize(GameEngine.layerItems[GameEngine.layerIndex][0].frame);
        clipHeight = this.params[12] - frameSize - 48 + 1;
        if(clipHeight < 0) {
            clipHeight *= -1;
        }

        if(pass == 0) {
            g.setClip(0, 48, 240, 138);
            GameEngine.drawBackBufferAt(g, 0, -this.params[11]);
            g.setClip(0, 48, 240, 232);
            if(actor.params[9] == 2) {
                actors[1].dirty = true;
                actors[1].drawSprite(g);
                actors[2].dirty = true;
                actors[2].drawSprite(g);
            }

            g.setClip(0, 48, 240, clipHeight);

            for(int n = 9; n < 12; ++n) {
                actors[n].dirty = true;
                actors[n].drawSprite(g);
            }

            g.setClip(0, 48, 240, 232);
            if(this.params[13] == 1) {
                GameEngine.drawMenu(g);
            }
        }

        if(pass == 1) {
            actors[1].dirty = true;
            actors[1].drawSprite(g);
            actors[2].dirty = true;
            actors[2].drawSprite(g);
        }

        if(pass != 2) {
            g.setClip(0, 186, 240, 94);
            actors[0].dirty = true;
            actors[0].drawSprite(g);
            g.setClip(0, 48, 240, 232);
            this.dirty = true;

            for(int n = 3; n < 5; ++n) {
                actors[n].dirty = true;
                actors[n].drawSprite(g);
            }
        }

        if(pass != 1) {
            if(this.params[8] == 1 && actor.state == actor.baseFrame + 3 + 0 && actor.timer != 0 && GameEngine.moveStep != 0 && actor.variant % 2 == 0) {
                g.setColor(0);
                g.fillRect(0, 48, 240, 232);
            }

            if(actors[12].params[9] > 0) {
                actors[12].dirty = true;
                actors[12].drawSprite(g);
            }

            actor.dirty = true;
            actor.drawSprite(g);
            if(this.params[9] != 0) {
                actors[5].dirty = true;
                actors[5].drawSprite(g);
            }
        }

        if(pass == 2) {
            if(GameEngine.moveStep == 0) {
                actors[5].dirty = true;
                actors[5].drawSprite(g);
            }

            g.setClip(0, 48, 240, clipHeight);

            for(int n = 9; n < 12; ++n) {
                actors[n].dirty = true;
                actors[n].drawSprite(g);
            }

            g.setClip(0, 48, 240, 232);
        }

    }

    private final void updateBlock(Actor actor, Actor[] actors) {
        if(this.params[8] == 1) {
            actor.variant = actor.sprite.getFrameLength(actor.state) - 1;
        } else {
            int elapsed;
            elapsed = GameEngine.getElapsed();
            if(elapsed >= 12000) {
                if(actor.state != actor.baseFrame + 4 && actor.timer == 3) {
                    actor.setFrameIndex(actor.baseFrame + 3 + 4);
                    actor.setState(1);
                } else if(actor.timer == 0) {
                    actor.setFrameIndex(actor.baseFrame + 2);
                    actor.setState(1);
                }
            }
        }

        actors[5].animate();
    }

    private final void reset(Actor actor, Actor[] actors) {
        GameEngine.setTimeLimit(this.params[0], false);
        actors[2].setState(3);
        actors[3].setState(3);
        actors[4].setState(3);
        actor.setState(3);
        this.params[3] = 0;
        this.params[4] = 0;
        this.params[5] = this.params[1];
        this.params[6] = 0;
        actors[7].params[9] = 0;
        GameEngine.setMapOffset(actors[8].params[1], 8);
    }

    private final void updatePlayer2(Actor actor, Actor[] actors) {
        int finished = 0;
        byte outcome = 0;
        actor.animate();
        actors[2].animate();
        actors[3].animate();
        actors[4].animate();
        actors[7].animate();
        int nextFrame = actor.state;
        if(GameCanvas.transitionPending != 0 && actor.state == actor.baseFrame) {
            if(actors[2].posY + actors[2].params[8] >= actors[1].posY) {
                if(actors[2].posY + actors[2].params[8] >= actors[0].posY) {
                    this.params[4] = 1;
                    nextFrame = actor.baseFrame + 3 + 1;
                    ++this.params[3];
                } else {
                    this.params[4] = 2;
                    nextFrame = actor.baseFrame + 3 + 0;
                }

                actors[7].params[9] = 0;
                actors[7].redraw();
            } else {
                nextFrame = actor.baseFrame + 3 + 0;
            }
        }

        if(nextFrame != actor.state) {
            actor.setFrameIndex(nextFrame);
            actor.setState(1);
        }

        if(actor.timer == 0) {
            actor.setFrameIndex(actor.baseFrame);
            actor.setState(3);
        }

        if(this.params[4] == 0) {
            actors[2].redraw();
            if(this.params[5] < this.params[1]) {
                this.params[5] += 2;
            } else {
                this.params[5] = this.params[1];
            }

            if(this.params[6] == 1) {
                actors[2].posY += this.params[5] * 3 / 2;
            } else {
                actors[2].posY += this.params[5];
            }
        } else {
            if(this.params[4] == 2) {
                actors[2].posY -= this.params[5];
            } else {
                actors[2].posY -= this.params[5] * 3 / 2;
            }

            if(this.params[3] != this.params[2]) {
                if(this.params[4] == 1 && actors[2].posY <= actors[5].posY || this.params[4] == 2 && actors[2].posY <= actors[6].posY) {
                    this.params[5] -= 2;
                    if(this.params[5] <= 0 || actors[2].posY <= 48 - (actors[2].params[8] >> 1)) {
                        if(actors[2].posY <= '0' - (actors[2].params[8] >> 1)) {
                            actors[2].posY = '0' - (actors[2].params[8] >> 1);
                        }

                        this.params[5] = 0;
                        this.params[6] = this.params[4];
                        this.params[4] = 0;
                    }
                }
            } else if(actors[2].posY <= -(actors[2].params[8] >> 1)) {
                actors[2].posY = actors[2].baseY - (actors[2].params[8] >> 1);
                finished = 1;
                outcome = 3;
                actors[2].setFrameIndex(actors[2].baseFrame + 2);
                actors[2].setState(1);
            }
        }

        if(this.params[4] == 1 && actors[2].posY <= actors[5].posY && actors[2].state == actors[2].baseFrame + 0) {
            actors[2].setFrameIndex(actors[2].baseFrame + 1);
            actors[2].setState(3);
        }

        if(this.params[4] == 0 && actors[2].posY >= actors[5].posY && actors[2].state == actors[2].baseFrame + 1) {
            actors[2].setFrameIndex(actors[2].baseFrame + 0);
            actors[2].setState(3);
        }

        if(this.params[4] == 0 && actors[2].posY + actors[2].params[8] >= actors[0].posY && actors[7].params[9] != 1) {
            actors[7].params[9] = 1;
        }

        if(actors[2].posY + actors[2].params[8] >= '\u0118') {
            actors[7].params[9] = 0;
            actors[7].redraw();
            actors[2].setFrameIndex(actors[2].baseFrame + 3);
            actors[2].setState(1);
            finished = 1;
            outcome = 0;
        }

        if(GameEngine.isTimeUp()) {
            finished = 1;
            if(this.params[3] > 0 && this.params[3] >= this.params[2] >> 1) {
                outcome = 2;
            } else {
                outcome = 1;
            }
        }

        if(finished != 0) {
            GameEngine.moveStep = outcome;
            if(outcome == 0) {
                actors[3].setFrameIndex(actors[3].baseFrame + 2);
                actors[3].setState(3);
                actors[4].setFrameIndex(actors[4].baseFrame + 2);
                actors[4].setState(3);
            } else {
                actors[3].setFrameIndex(actors[3].baseFrame + 1);
                actors[3].setState(3);
                actors[4].setFrameIndex(actors[4].baseFrame + 1);
                actors[4].setState(3);
            }

            actor.params[9] = 2;
            refreshStatus(actor, true);
        }

    }

    private static final void paintFrame(Graphics g, Actor actor, Actor[] actors, int pass) {
        if(pass == 1) {
            GameEngine.drawTiles(g);
        } else {
            actors[2].dirty = true;
            actors[2].drawSprite(g);
            if(actors[7].params[9] > 0) {
                actors[7].dirty = true;
                actors[7].drawSprite(g);
            }

            actors[3].dirty = true;
            actors[4].dirty = true;
            actors[3].drawSprite(g);
            actors[4].drawSprite(g);
            actor.dirty = true;
            actor.drawSprite(g);
        }
    }

    private final void initLevel(Actor actor, Actor[] actors) {
        int step = 232 / this.params[2];
        int span = step * 3;
        GameEngine.setTimeLimit(span / 2, true);
        this.params[8] = 20;

        // Skip past earlier groups: each group header holds its member count in params[2]
        for(int n = 0; n < this.params[5]; ++n) {
            this.params[8] += actors[this.params[8]].params[2] + 1;
        }

        for(int n = 0; n < 4; ++n) {
            actors[0 + n].setState(3);
            actors[4 + n].setState(3);
            actors[8 + n].setState(3);
            actors[12 + n].setState(3);
        }

        for(int n = this.params[8] + 1; n < this.params[8] + 1 + actors[this.params[8]].params[2]; ++n) {
            actors[n].setState(3);
        }

        actor.setFrameIndex(actor.baseFrame + 3 + 0);
        actor.setState(3);
        this.params[9] = 0;
        this.params[10] = -1;
        this.params[11] = 0;
        this.params[12] = -1;
        this.params[13] = 0;
        this.params[14] = 0;
        GameEngine.setMapOffset(actors[19].params[1], 19);
        this.paintLane(GameEngine.backGraphics, actor, actors, 1);
    }

}
