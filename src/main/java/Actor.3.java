import javax.microedition.lcdui.Graphics;

public final class Actor {
    public boolean dirty; // repaint

    // sprite
    public int baseFrame;
    public Sprite sprite;
    public int variant; // variation
    public int frame; // current frame
    public int state;
    public int timer;

    // pos
    public int posX;
    public int posY;

    public int[] params; // data
    public int baseY;

    private void paintRows(Graphics g, Actor plr, Actor[] row, int redraw) {
        if (redraw == 1) {
            GameEngine.drawTiles(g);
            return;
        } else if (redraw == 2 && GameEngine.moveStep != 0) {} else {
            plr.dirty = true;
            plr.drawSprite(g);
        }

        if (row[0].isOnScreen()) {
            row[0].dirty = true;
            row[0].drawSprite(g);
        }

        int last;
        for (int index = last = params[1] + 2 + params[2] - 1; index >= params[1] + 2; index -= 1) {
            if (row[index].isOnScreen()) {
                if (index <= last - params[3]) row[index].dirty = true;
                row[index].drawSprite(g);
            }
        }
    }

    private void paintLanes(Graphics g, Actor plr, Actor[] row, int redraw) {
        int first = 1 + params[5] * (params[1] + params[0] - 2);
        int end = first + params[1] + params[0] - 2;
        g.setClip(0, 48, 240, params[0] * params[4] + (posY - 48));
        for (int index = first; index < end; index += 1) {
            if (index == first + params[3]) {
                if (redraw == 1) {}
                else {
                    for (int offset = 0; offset < params[2]; ++offset) {
                        row[index + offset].dirty = true;
                        row[index + offset].drawSprite(g);
                    }

                    plr.dirty = true;
                    plr.drawSprite(g);

                    for (int offset = params[2]; offset < params[0] - 1; ++offset) {
                        row[index + offset].dirty = true;
                        row[index + offset].drawSprite(g);
                    }

                    if (GameEngine.state == 1 && plr.variant % 2 == 0) {
                        g.setColor(16777215);
                        g.drawRect(plr.posX, row[index + params[2] - 1].posY + 31, 24, 24);
                    }
                }

                // the player's lane spans several entries
                index += params[0] - 2;
            } else {
                if (dirty) {
                    row[index].dirty = true;
                }
                row[index].drawSprite(g);
            }
        }

        GameEngine.drawOverlay(g);
        if (GameEngine.state == 1 || redraw == 2) {
            if (GameEngine.state == 1 && row[0].posY > row[0].baseY) {
                GameEngine.drawFrameAt(row[0].sprite, row[0].state, row[0].variant, row[0].posX, row[0].posY);
                GameEngine.applyClipRects(g);
                row[0].posY -= 10;
                if (row[0].posY < row[0].baseY) {
                    row[0].posY = row[0].baseY;
                }
            }

            row[0].dirty = true;
            row[0].drawSprite(g);
        }
    }

    private void selectState(Actor plr, Actor[] row) {
        boolean timeUp = GameEngine.isTimeUp();
        if (timeUp || (GameCanvas.lastKeys & 4096) != 0 || (GameCanvas.lastKeys & 16) != 0 || (GameCanvas.lastKeys & 8192) != 0 || (GameCanvas.lastKeys & 64) != 0) {
            plr.setData(9, 1);
            if ((GameCanvas.lastKeys & 4096) != 0 || (GameCanvas.lastKeys & 16) != 0) {
                if (this.params[6] == this.params[7]) {
                    GameEngine.moveStep = GameEngine.getTimeRank(this.params[10], this.params[11]);
                } else {
                    GameEngine.moveStep = 0;
                }

                row[0].setFrameIndex(2 + this.params[6]);
                plr.setFrameIndex(plr.baseFrame + 3 + 2 + this.params[6]);
                plr.setState(1);
            } else if ((GameCanvas.lastKeys & 8192) != 0 || (GameCanvas.lastKeys & 64) != 0) {
                if (this.params[6] != this.params[7]) {
                    GameEngine.moveStep = GameEngine.getTimeRank(this.params[10], this.params[11]);
                } else {
                    GameEngine.moveStep = 0;
                }

                row[0].setFrameIndex(4 + this.params[6]);
                plr.setFrameIndex(plr.baseFrame + 3 + 2 + (1 - this.params[6]));
                plr.setState(1);
            } else {
                row[0].setFrameIndex(6 + this.params[6]);
                plr.setFrameIndex(plr.baseFrame + 3 + 0);
                plr.setState(4);
            }

            row[0].posY = row[0].baseY;
            row[0].setState(1);
            this.refreshStatus(plr, false);
        } else {
            row[0].animate();
            plr.animate();
        }
    }

    private void resetBoard(Actor player, Actor[] actor) {
        player.reset();
        GameEngine.setMapOffset(actor[0].params[1], 0);
        GameEngine.setTimeLimit(this.params[11] == 0 ? this.params[8] : 0, true);
        this.params[5] = 0;
        this.params[1] = this.params[9];
        this.params[2] = this.params[10];
        this.params[13] = -1;

        for (int index = 0; index < this.params[0]; ++index) {
            actor[5 + 3 * this.params[12] + index].params[5] = 0;
            actor[5 + 3 * this.params[12] + index].params[6] = -1;
            actor[5 + 3 * this.params[12] + index].params[7] = -1;
            actor[5 + 3 * this.params[12] + index].params[8] = -1;
        }

        int width = actor[1].sprite.data[2] & 255;
        int height = actor[1].sprite.data[3] & 255;
        int left = 240 - this.params[0] * width >> 1;

        for (int index = 0; index < this.params[0]; ++index) {
            actor[1 + index].posX = left + index * width;
            actor[1 + index].posY = -height + actor[5 + 3 * this.params[12] + index].posY + actor[5 + 3 * this.params[12] + index].params[2] * this.params[4];
        }

        for (int index = 0; index < this.params[0]; ++index) {
            Actor cell = actor[5 + 3 * this.params[12] + index];
            cell.posX = actor[1 + index].posX + ((width - actor[4].sprite.data[2] & 255) >> 1);
            cell.posY = actor[1 + index].baseY;
            actor[1 + index].posX = left + index * width;
            actor[1 + index].posY = actor[1 + index].baseY + (cell.params[2] - 1) * this.params[4];

            // fill the column onto the background in 11-pixel steps
            for (int y = actor[1 + index].baseY; y < actor[1 + index].posY; y += 11) {
                actor[1 + index].sprite.draw(GameEngine.backGraphics, 0, actor[1 + index].posX, y, 0, 0, 0);
            }

            actor[1 + index].sprite.draw(GameEngine.backGraphics, 0, actor[1 + index].posX, actor[1 + index].posY, 0, 0, 0);

            for (int slot = 0; slot < this.params[3]; ++slot) {
                int value;
                if (slot >= cell.params[2] && slot < cell.params[2] + cell.params[4]) {
                    if (GameCanvas.screen != 12) {
                        continue;
                    }
                    value = GameCanvas.nextRandom() % 6;
                } else {
                    value = -2;
                }

                cell.setDataAt(value, 0, slot);
            }

            if (index == this.params[1]) {
                cell.setDataAt(-1, 0, this.params[2]);
                player.posX = cell.posX;
                player.posY = cell.posY + this.params[2] * this.params[4];
            }
        }
    }

    private void initLevel3(Actor player, Actor[] actor) {
        this.params[9] = 0;

        int first = 1 + this.params[5] * (this.params[1] + this.params[0] - 2);
        actor[first].setState(1);
        actor[first].sprite.counter = 0;
        if (this.params[3] == 0) {
            for (int offset = 1; offset < this.params[0] - 1; ++offset) {
                actor[first + offset].setState(1);
            }
        }

        player.setPosition(actor[first + this.params[3]].posX, this.params[4] + frameHeight(actor[first + this.params[3] + this.params[2] - 1].sprite, actor[first + this.params[3] + this.params[2] - 1].state, actor[first + this.params[3] + this.params[2] - 1].variant, actor[first + this.params[3] + this.params[2] - 1].posX, actor[first + this.params[3] + this.params[2] - 1].posY, 3));
        this.params[6] = GameCanvas.nextRandom() % 2;
        actor[0].setFrameIndex(this.params[6]);
        actor[0].posY = 232;
        GameEngine.setTimeLimit(this.params[8], false);
    }

    private void stepSequence(Actor plr, Actor[] row) {
        int start = 1 + this.params[5] * (this.params[1] + this.params[0] - 2);
        int index = start + this.params[9];
        if (this.params[9] > this.params[3]) {
            index += this.params[0] - 2;
        }

        if (!row[index].isLastFrame()) {
            row[index].animate();
            if (this.params[3] == this.params[9]) {
                for (int offset = 1; offset < this.params[0] - 1; ++offset) {
                    row[index + offset].animate();
                }
            }
        } else if (this.params[9] + 1 < this.params[1]) {
            if (this.params[9] == this.params[3]) {
                index += this.params[0] - 2;
                plr.setFrameIndex(plr.baseFrame + 3 + 0);
                plr.setState(1);
            }

            ++this.params[9];
            row[index + 1].setState(1);
            if (this.params[3] == this.params[9]) {
                for (int offset = 1; offset < this.params[0] - 1; ++offset) {
                    row[index + 1 + offset].setState(1);
                }
            }
        } else {
            dirty = true;
            paintLanes(GameEngine.backGraphics, plr, row, 1);
            plr.setFrameIndex(plr.baseFrame + 3 + 1);
            plr.setState(3);
            row[0].setState(3);
            GameEngine.setState(0);
            this.params[9] = 0;
        }

        if (plr.timer == 0) {
            plr.dirty = true;
        }
    }

    private void advance(Actor plr, Actor[] row) {
        int start = this.params[1] + 2;
        int end = start + this.params[2] - this.params[3];
        if (this.params[8] == 0) {
            int placed = 0;
            for (int index = start; index < end; ++index) {
                if (row[index].state == row[index].baseFrame && row[index].isOnScreen()) {
                    ++placed;
                }
            }

            // scatter idle actors along the four screen edges
            int index = start;
            while (placed < 4) {
                if (row[index].state == row[index].baseFrame && !row[index].isOnScreen()) {
                    ++placed;
                    int width = frameWidth(row[index].sprite, row[index].state, row[index].variant);
                    int height = frameHeight(row[index].sprite, row[index].state, row[index].variant);
                    int x;
                    int y;
                    switch (placed) {
                        case 1:
                            x = 0 + GameCanvas.nextRandom() % (240 - width);
                            y = 48 - (height >> 1);
                            break;
                        case 2:
                            x = 240 - width;
                            y = 48 + GameCanvas.nextRandom() % (232 - height);
                            break;
                        case 3:
                            x = 0 + GameCanvas.nextRandom() % (240 - width);
                            y = 280 - (height >> 1);
                            break;
                        default:
                            x = 0;
                            y = 48 + GameCanvas.nextRandom() % (232 - height);
                            break;
                    }

                    row[index].setPosition(x, y);
                }

                ++index;
            }

            GameEngine.layerAnims[GameEngine.layerIndex][3][0].setPosition(plr.posX, plr.posY);
            GameEngine.activateMenu();
            this.params[8] = 6;
        } else if (this.params[8] > 1) {
            // move visible actors a step closer to the player
            for (int index = start; index < end; ++index) {
                if (row[index].state == row[index].baseFrame && row[index].isOnScreen()) {
                    int stepY = (plr.posY - row[index].posY) / this.params[8];
                    int x = stepY == 0
                            ? row[index].posX + (plr.posX - row[index].posX) / this.params[8]
                            : inverseLerp(row[index].posX, row[index].posY, plr.posX, plr.posY, row[index].posY + stepY);
                    row[index].redraw();
                    row[index].setPosition(x, row[index].posY + stepY);
                }
            }

            this.params[8] += -1;
        }

        if (GameEngine.layerAnims[GameEngine.layerIndex][3][0].state == GameEngine.layerAnims[GameEngine.layerIndex][3][0].baseFrame && GameEngine.layerAnims[GameEngine.layerIndex][3][0].isLastFrame()) {
            GameEngine.layerAnims[GameEngine.layerIndex][3][0].setFrameIndex(GameEngine.layerAnims[GameEngine.layerIndex][3][0].baseFrame + 1);
            GameEngine.layerAnims[GameEngine.layerIndex][3][0].setState(3);
        }

        for (int index = start; index < end + this.params[3]; ++index) {
            row[index].animate();
        }
    }

    private void pulseRows(Actor plr, Actor[] row) {
        if (!GameEngine.menuActive) {
            row[0].animate();

            int start = 1 + this.params[5] * (this.params[1] + this.params[0] - 2);
            int end = start + this.params[1] + this.params[0] - 2;
            for (int index = start; index < end; ++index) {
                row[index].animate();
                row[index].dirty = true;
            }

            if (plr.timer == 0) {
                if (plr.state < plr.baseFrame + 3 + 4) {
                    plr.setFrameIndex(plr.state + 2);
                }

                this.params[9] = this.params[9] + 1;
                if (this.params[9] <= 4) {
                    for (int index = start; index < end; ++index) {
                        row[index].setState(1 + this.params[9] % 2 * 3);
                    }

                    plr.setState(1 + this.params[9] % 2 * 3);
                } else {
                    GameEngine.activateMenu();
                    dirty = true;
                    paintLanes(GameEngine.backGraphics, plr, row, 1);
                }
            }
        }
    }

    private void flashRows(Actor plr, Actor[] row) {
        int start = 1 + this.params[5] * (this.params[1] + this.params[0] - 2);
        if (!GameEngine.menuActive) {
            row[0].animate();
            int end = start + this.params[1] + this.params[0] - 2;

            for (int index = start; index < end; ++index) {
                row[index].animate();
                row[index].dirty = true;
            }

            if (plr.timer == 0 && row[start].timer == 0) {
                if (plr.state < plr.baseFrame + 3 + 6 && this.params[9] == 0) {
                    if (plr.state >= plr.baseFrame + 3 + 2) {
                        plr.setFrameIndex(plr.state + 4);
                        plr.setState(1);
                    }

                    for (int index = start; index < end; ++index) {
                        row[index].setState(4);
                    }

                    this.params[9] = this.params[9] + 1;
                    return;
                }

                GameEngine.activateMenu();
                dirty = true;
                paintLanes(GameEngine.backGraphics, plr, row, 1);
                plr.setFrameIndex(plr.baseFrame + 2);
                plr.setState(3);
                int last = start + this.params[3] + this.params[2] - 1;
                row[last].setFrameIndex(row[last].baseFrame + 1);
                row[last].setState(3);
            }
        } else {
            row[start + this.params[3] + this.params[2] - 1].animate();
        }
    }
}
