import javax.microedition.lcdui.Graphics;

public final class Actor {
    public Sprite sprite;
    public int variant;
    public int state, baseFrame, timer;
    public int frame;
    public int posX, posY, originX, baseY;
    public int[] params;
    public boolean dirty;

    private void initLanes(Actor char1, Actor[] vehicles) {
        int m;

        params[4] = 0;
        char1.reset();
        params[12] = GameCanvas.nextRandom() % params[16];
        vehicles[3].state = params[12] + params[15];
        params[13] = ((params[16] < 3) ? params[12] + 1 : params[12] + 1 + GameCanvas.nextRandom() % (params[16] - 2)) % params[16];

        vehicles[1].state = params[13] + params[15];
        params[14] = -1;

        m = Actor.frameWidth(vehicles[1].sprite, vehicles[1].state, vehicles[1].variant);
        int p = Actor.frameHeight(vehicles[1].sprite, vehicles[1].state, vehicles[1].variant);
        int k = Actor.frameWidth(vehicles[3].sprite, vehicles[3].state, vehicles[3].variant);
        int w = Actor.frameHeight(vehicles[3].sprite, vehicles[3].state, vehicles[3].variant);

        if ((GameCanvas.nextRandom() % 2) == 0) {
            params[11] = -1;
            vehicles[0].state = 4;
            vehicles[0].posX = -(Actor.frameWidth(vehicles[0].sprite, vehicles[0].state, vehicles[0].variant) + 3);
            vehicles[1].posX = (vehicles[0].posX + 20) + ((32 - m) >> 1);
        } else {
            params[11] = 1;
            vehicles[0].state = 5;
            vehicles[0].posX = 243;
            vehicles[1].posX = vehicles[0].posX + ((32 - m) >> 1);
        }
        vehicles[1].posY = vehicles[0].posY + ((24 - p) >> 1);

        // draw the other ground columns into the back buffer
        for (int i = 4; i < vehicles.length; i++) {
            if (i != (3 + params[5] + 1)) {
                GameEngine.backGraphics.setClip((i - 4) * params[2], posY, params[2], (params[1] * params[3]));
                vehicles[i].sprite.lockFrame = 1;
                vehicles[i].drawSprite(GameEngine.backGraphics);
            }
        }
        char1.setPosition(vehicles[3 + params[5] + 1].posX, vehicles[3 + params[5] + 1].posY + params[6] * params[3]);
        vehicles[2].state = 8;
        vehicles[2].setPosition(params[2] * (params[5] + 1), posY - vehicles[3].sprite.getHeight(0) + params[3] * params[6] - 5);
        vehicles[3].setPosition(vehicles[2].posX + ((32 - k) >> 1), vehicles[2].posY + ((24 - w) >> 1));
        vehicles[0].setState(3);
        vehicles[1].setState(3);
        vehicles[2].dirty = false;
        vehicles[3].dirty = false;
        GameEngine.setTimeLimit((params[9] * (Actor.frameWidth(vehicles[0].sprite, vehicles[0].state, vehicles[0].variant) + 3 + 240 + params[7]) / params[7]) + (params[9] * params[10] - params[9]), true);
    }

    private void updateCars(Actor char1, Actor[] vehicles) {
        char1.animate();
        vehicles[2].animate();
        vehicles[3].animate();
        vehicles[0].animate();
        vehicles[1].animate();

        if (GameCanvas.pressedKeys != 0 && char1.params[9] != 1) {
            char1.setFrameIndex(char1.baseFrame + 3);
            char1.setState(2);
            char1.setData(9, 1);
            vehicles[2].state = 6;

            int per;
            if (params[13] == params[12] && (vehicles[0].posX <= 240) && (vehicles[0].posX >= -Actor.frameWidth(vehicles[0].sprite, vehicles[0].state, vehicles[0].variant))) {
                int car_centerXpos = vehicles[0].posX + (Actor.frameWidth(vehicles[0].sprite, vehicles[0].state, vehicles[0].variant) >> 1);

                if (params[11] < 0) {
                    per = 100 - (100 * (240 - car_centerXpos) / 240);
                } else {
                    per = 100 * (240 - car_centerXpos) / 240;
                }
                per = (per < 45) ? 3 : ((per < 75) ? 2 : 1);
            } else {
                per = 0;
            }
            GameEngine.moveStep = per;

            if (vehicles[0].isOnScreen()) {
                int p = Actor.frameWidth(vehicles[1].sprite, vehicles[1].state, vehicles[1].variant);
                int w = Actor.frameWidth(vehicles[0].sprite, vehicles[0].state, vehicles[0].variant);

                if (params[11] < 0) {
                    if (vehicles[0].posX > 43) {
                        params[11] = 1;
                        if (vehicles[0].posX > (240 - w)) vehicles[0].posX = 240 - w;
                        if (vehicles[0].posX < 0) vehicles[0].posX = 0;
                        vehicles[0].state = 5;
                        vehicles[1].posX = vehicles[0].posX + ((32 - p) >> 1);
                    } else {
                        vehicles[0].state = 4;
                    }
                } else if (params[11] > 0) {
                    if (vehicles[0].posX < 43) {
                        params[11] = -1;
                        vehicles[0].state = 4;
                        if (vehicles[0].posX > (240 - w)) vehicles[0].posX = 240 - w;
                        if (vehicles[0].posX < 0) vehicles[0].posX = 0;
                        vehicles[1].posX = (vehicles[0].posX + 20) + ((32 - p) >> 1);
                    } else {
                        vehicles[0].state = 5;
                    }
                }
            }

            int p = Actor.frameWidth(vehicles[1].sprite, vehicles[1].state, vehicles[1].variant);
            if (GameEngine.moveStep == 0) {

                int w = Actor.frameWidth(vehicles[1].sprite, vehicles[0].state, vehicles[0].variant);

                GameEngine.layerAnims[GameEngine.layerIndex][3][0].posX = vehicles[0].posX;
                if ((params[11] > 0) || (params[11] < 0)) {
                    GameEngine.layerAnims[GameEngine.layerIndex][3][0].posX += w;
                }
                GameEngine.layerAnims[GameEngine.layerIndex][3][0].posY = 220;

                if (params[11] > 0) {
                    vehicles[0].state = 11;
                    vehicles[1].posX = vehicles[0].posX + 5 + ((32 - p) >> 1);

                } else if (params[11] < 0) {
                    vehicles[0].state = 10;
                    vehicles[1].posX = vehicles[0].posX + 20 + ((32 - p) >> 1);
                }
                params[4] = 1000;
            } else {
                if (params[11] > 0) vehicles[0].setFrameIndex(1);
                else if (params[11] < 0)
                    vehicles[0].setFrameIndex(0);
                vehicles[1].clearState();

                vehicles[3].posX = vehicles[0].posX;
                int k = Actor.frameHeight(vehicles[3].sprite, vehicles[3].state, vehicles[3].variant);
                vehicles[3].posY = GameEngine.layerItems[GameEngine.layerIndex][1].posY - k;

                vehicles[2].clearState();
            }
            vehicles[0].setState(3);

            // remember where the flight of vehicles[3] starts
            params[17] = vehicles[3].posX;
            params[18] = vehicles[3].posY;
        } else {
            if (params[4] == 1) {
                vehicles[2].setState(3);
                vehicles[3].setState(3);
            }

            if ((char1.params[9] == 1) && (vehicles[0].isOnScreen() || vehicles[1].isOnScreen()))
            {
                if (GameEngine.moveStep != 0) {
                    int w = 0;
                    w = Actor.frameWidth(vehicles[3].sprite, vehicles[3].state, vehicles[3].variant);
                    if (vehicles[3].posY > (char1.posY + 20)) {
                        vehicles[3].posY -= 7;
                        vehicles[3].posX = inverseLerp(params[17], params[18], (115 - w), char1.posY + 20, vehicles[3].posY);
                        if (vehicles[3].posY < (char1.posY + 20)) {
                            vehicles[3].posY = char1.posY + 20;
                            vehicles[3].posX = (115 - w);
                        }
                    }
                    else {
                        vehicles[3].dirty = true;
                        refreshStatus(char1, true);
                    }
                }
                else {
                    if (params[4] < 1024) {
                        // blink: alternate between the normal and the kicked frame
                        if (params[4] % 6 < 2) {
                            vehicles[3].dirty = false;
                            vehicles[2].dirty = false;
                            vehicles[1].dirty = false;
                            if (params[11] < 0) {
                                vehicles[0].state = 0;
                            } else if (params[11] > 0) {
                                vehicles[0].state = 1;
                            }
                            vehicles[0].dirty = true;
                        } else {
                            if (params[11] < 0) {
                                vehicles[0].state = 10;
                            } else if (params[11] > 0) {
                                vehicles[0].state = 11;

                            }
                            vehicles[0].dirty = true;
                        }

                    } else {
                        vehicles[3].clearState();
                        vehicles[2].clearState();
                        vehicles[1].clearState();

                        if (params[11] < 0) {
                            vehicles[0].state = 0;
                        } else if (params[11] > 0) {
                            vehicles[0].state = 1;
                        }
                        vehicles[0].dirty = true;

                        refreshStatus(char1, true);
                    }
                }
            } else if ((char1.params[9] == 1) && char1.isLastFrame() && char1.state == (char1.baseFrame + 3))
            {
                refreshStatus(char1, true);
            }

            if (params[4] >= (params[10] - 1) && char1.params[9] != 1) {
                int w = (params[11] < 0) ? params[7] : -params[7];
                vehicles[0].posX += w;
                vehicles[1].posX += w;
            }

            if (!vehicles[0].isOnScreen() && params[4] >= (params[10] - 1) && char1.params[9] != 1) {
                params[4] = -1;
                params[9]--;

                if (params[9] <= 0) {
                    GameEngine.setTimeLimit(0, true);
                    refreshStatus(char1, true);
                }

                int rand;
                if (((rand = (GameCanvas.nextRandom()) % 100) > params[8]) && (params[14] >= 0 || params[9] != 1)) {
                    params[13] = ((params[16] < 3) ? params[12] + 1 : params[12] + 1 + (GameCanvas.nextRandom() % (params[16] - 2))) % params[16];
                } else {
                    params[13] = params[12];
                    params[14] = 1;
                }

                vehicles[1].state = params[13] + params[15];
                int p = Actor.frameWidth(vehicles[1].sprite, vehicles[1].state, vehicles[1].variant);
                int q = Actor.frameHeight(vehicles[1].sprite, vehicles[1].state, vehicles[1].variant);

                if (params[11] > 0) {
                    params[11] = -1;
                    vehicles[0].state = 4;
                    vehicles[0].setState(3);
                    vehicles[0].posX = -(Actor.frameWidth(vehicles[0].sprite, vehicles[0].state, vehicles[0].variant) + 3);
                    vehicles[1].posX = vehicles[0].posX + 20 + ((32 - p) >> 1);
                    vehicles[1].posY = vehicles[0].posY + ((24 - q) >> 1);
                    vehicles[1].setState(3);
                } else {
                    params[11] = 1;
                    vehicles[0].state = 5;
                    vehicles[0].setState(3);
                    vehicles[0].posX = 243;
                    vehicles[1].posX = vehicles[0].posX + ((32 - p) >> 1);
                    vehicles[1].posY = vehicles[0].posY + ((24 - q) >> 1);
                    vehicles[1].setState(3);
                }
            }
        }

        params[4]++;
    }

    private void draw(Graphics g, Actor char1, Actor[] vehicles, int phase) {
        if (phase == 2 && !vehicles[0].isOnScreen()) GameEngine.layerAnims[GameEngine.layerIndex][3][0].dirty = false;

        if (phase == 1) {
            for (int yPos = 0; yPos < vehicles.length; yPos++) {
                vehicles[yPos].dirty = (yPos > 3 && yPos != (4 + params[5])) ? true : false;
                g.setClip((yPos - 4) * params[2], posY, params[2], (params[1] * params[3]));
                vehicles[yPos].drawSprite(g);
            }
        }
        g.setClip(params[2] * params[5], posY, params[2], (params[3] * params[1]));

        int xPos;
        for (xPos = 0; xPos < params[1]; xPos++) {
            if (params[6] == xPos)
            {
                if (phase != 1) {
                    char1.redraw();
                    char1.drawSprite(g);
                }
            } else {
                vehicles[3 + params[5] + 1].sprite.drawFrame(g, 4 + (xPos % 4), 0, (params[5] * params[2]), vehicles[3 + params[5] + 1].posY + (xPos * params[3]), 0, 0, 0);
            }
        }
        if ((GameEngine.moveStep != 0) && phase == 1) vehicles[3].dirty = true;
        g.setClip(0, 0, 240, 300);

        vehicles[2].drawSprite(g);
        vehicles[3].drawSprite(g);

        if (dirty) vehicles[0].dirty = true;
        vehicles[0].drawSprite(g);
        vehicles[1].drawSprite(g);
    }

    private void scrollRow(Actor char1, Actor[] vehicles) {
        int line = 1;
        int k;
        for (k = 0; k != params[0]; k++) {
            line += (vehicles[line].params[2]+1);
        }
        params[1] = line;
        params[6] = 0;
        params[2] = vehicles[line].params[2]-1;

        GameEngine.setMapRange(vehicles[line].params[1], vehicles[line].posX, vehicles[line].posY, 1, params[0]);
        GameEngine.repositionSprite(char1);
        GameEngine.repositionSprite(vehicles[0]);
        int m = line + 1;
        GameEngine.repositionSprite(vehicles[m]);

        vehicles[m].linkTarget(char1);
        int logsLimit=params[2];
        for (m = line + 1 + 1; m < (line + 1 + 1 + logsLimit); m++) {
            GameEngine.repositionSprite(vehicles[m]);
            vehicles[m].setState(3);
        }

        char1.posY = 280;
        params[8] = 0;
        params[7] = char1.posX;
        GameEngine.setTimeLimit((48 - GameEngine.scrollY) / params[5], true);
    }

    private void movePlayer(Actor char1, Actor[] vehicles) {
        int playerX = char1.posX, playerY = char1.posY;
        int landY = char1.baseY - GameEngine.scrollY;
        int shift = 0;
        boolean falling = false;
        if (char1.state == (char1.baseFrame + 3)) {
            if (char1.timer == 0) {
                char1.setFrameIndex(char1.baseFrame + 4);
                char1.setState(3);
                refreshStatus(char1, false);
                params[8] = -1;
            } else {
                shift = 5;
                GameEngine.scrollMap(0, shift, false);
                playerY -= shift;
                vehicles[0].setPosition(vehicles[0].posX, vehicles[0].posY - shift);
            }
            falling = true;
        } else {
            if (char1.posY > landY) {
                playerY += params[5];
                if (playerY < landY) playerY = landY;
            } else if (GameEngine.scrollY > 48) {
                shift = params[5];
                GameEngine.scrollMap(0, shift, false);
                if (GameEngine.scrollY < 48) GameEngine.scrollMap(0, 48, true);
                vehicles[0].setPosition(vehicles[0].posX, vehicles[0].posY - shift);
            } else {
                playerY += params[5];
                if (char1.posY <= posY) {
                    char1.setData(9, 2);
                    GameEngine.moveStep = params[6] > 1 ? 3 : params[6] + 1;
                    vehicles[0].setFrameIndex(vehicles[0].baseFrame + 2);
                    vehicles[0].setState(3);
                    refreshStatus(char1, true);
                }
            }
            // horizontal movement, kept inside the 240 pixel wide screen
            int r;
            if ((GameCanvas.lastKeys & 0x1000) != 0 || (GameCanvas.lastKeys & 0x10) != 0) {
                playerX -= 8;
                r = frameCoord(char1.sprite, char1.state, char1.variant, playerX, char1.posY, 0);
                if (r < 0) playerX = playerX - r;
            } else if ((GameCanvas.lastKeys & 0x2000) != 0 || (GameCanvas.lastKeys & 0x40) != 0) {
                playerX += 8;
                r = frameCoord(char1.sprite, char1.state, char1.variant, playerX, char1.posY, 1);
                if (r > 240) playerX = 240 - (r - playerX);
            }
        }

        char1.animate();
        char1.setPosition(playerX, playerY);

        if (!falling) {
            if (vehicles[params[1] + 1].checkCrossing(char1, shift)) {
                char1.setFrameIndex(char1.baseFrame + 1);
                char1.setState(1);
            } else if (char1.timer == 0) {
                char1.setFrameIndex(char1.baseFrame);
                char1.setState(3);
            }
        }
        int start = 1 + params[1] + 1, finish = start + params[2], nearFront = params[2] - params[3], nearPoint = 0;
        for (int i = start; i < finish; i++) {
            int xLogs = vehicles[i].posX;
            if (!falling) {
                if (params[4] > 0
                    && char1.posY - vehicles[i].posY < 232
                    && (i - start) < nearFront
                ) xLogs = (xLogs > params[7] ? xLogs - params[4] : xLogs + params[4]);
                if (params[8] % 5 == 0) params[7] = char1.posX;
            }
            vehicles[i].animate();
            vehicles[i].setPosition(xLogs, vehicles[i].posY - shift);
            if (!falling) {
                boolean collide = (collides(char1, vehicles[i]));
                if ((i - start) < nearFront) {
                    if (collide) {
                        char1.setFrameIndex(char1.baseFrame + 3);
                        char1.setState(1);
                        vehicles[i].setFrameIndex(vehicles[i].baseFrame + 1);
                        vehicles[i].setState(1);
                    }
                } else if (collide && (vehicles[i].params[9] > 0)) {
                    params[6]++;
                    vehicles[i].params[9] = 0;
                    vehicles[i].clearState();
                }
            }
        }
        params[8]++;
    }

    private static void animateAll(Actor[] actors) {
        for (int i = 0; i < actors.length; ++i) {
            actors[i].animate();
        }
        GameEngine.activateMenu();
    }

}
