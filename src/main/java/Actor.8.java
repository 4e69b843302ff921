import javax.microedition.lcdui.Graphics;

public final class Actor {
    private static final int VIEW_W = 240;
    private static final int HUD_H = 20;

    private static final int MODE_DROP = 3;

    public int posX;
    public int posY;
    public int frame;
    public Sprite sprite;
    public int state;
    public boolean dirty;
    public int frameCount;
    public int variant;
    public int baseFrame;
    public int baseY;
    public int timer;
    public int[] params;
    public int counter;

    private void updateSliderDrop(Actor[] siblings) {
        int nx;
        Actor slider = siblings[1];
        int yOff = params[9];
        if (slider.posX >= params[5] + (params[7] >> 1)) {
            yOff += params[1] * params[10];
            nx = interpolateInverse(params[5] + (params[7] >> 1), params[6] - params[8], params[5] + params[7], params[6], yOff);
            if (yOff < params[6] - params[8]) {
                yOff = interpolate(params[5], params[6], params[5] + (params[7] >> 1), params[6] - params[8], nx);
            }
        } else {
            yOff -= params[1] * params[10];
            nx = interpolateInverse(params[5], params[6], params[5] + (params[7] >> 1), params[6] - params[8], yOff);
            if (yOff <= params[6] - params[8]) {
                yOff = interpolate(params[5] + (params[7] >> 1), params[6] - params[8], params[5] + params[7], params[6], nx);
            }
        }
        params[9] = yOff;
        int arcY = params[6] - arcHeight(params[7], params[8], nx - params[5]);
        Actor s2 = siblings[0];
        slider.redraw();
        slider.setPosition(nx, arcY);
        slider.animate();
        s2.animate();
    }

    private void resetSlider(Actor shadow, Actor[] parts) {
        shadow.setState(MODE_DROP);
        params[4] = -1;
        params[5] = 0;
        params[6] = -1;
        params[8] = 0;
        params[15] = -1200;
        params[19] = 0;
        params[18] = 0;
        for (int i = 0; i < 12; i++) {
            int rowIdx = i / 2;
            int flag = 0;
            if (rowIdx == GameEngine.turnCount && !GameEngine.isEndlessMode()) {
                flag = 1;
            }
            parts[6 + i].setData(9, flag != 0 ? 1 : 0);
        }
        GameEngine.setMapOffset(parts[5].params[1], 5);
        GameEngine.setTimeLimit(params[0] * (params[1] + params[2]), false);
    }

    private void refreshAfterAnimate(Actor shadow, Actor[] parts) {
        int curX = shadow.posX;
        int curY = shadow.posY;
        int facing = shadow.state;
        boolean inputDirty = false;
        boolean hit = false;

        // Direction input -> step and facing; the screen clamp follows below
        if ((GameCanvas.lastKeys & 0x1000) != 0 || (GameCanvas.lastKeys & 0x10) != 0) {
            inputDirty = true;
            curX -= 9;
            facing = shadow.baseFrame + 3 + 3;
        } else if ((GameCanvas.lastKeys & 0x2000) != 0 || (GameCanvas.lastKeys & 0x40) != 0) {
            inputDirty = true;
            curX += 9;
            facing = shadow.baseFrame + 3 + 1;
        }
        if ((GameCanvas.lastKeys & 0x400) != 0 || (GameCanvas.lastKeys & 4) != 0) {
            inputDirty = true;
            curY -= 9;
            facing = shadow.baseFrame + 3 + 2;
        } else if ((GameCanvas.lastKeys & 0x800) != 0 || (GameCanvas.lastKeys & 0x100) != 0) {
            inputDirty = true;
            curY += 9;
            facing = shadow.baseFrame + 3 + 0;
        }

        boolean endless = GameEngine.isEndlessMode();
        int now;
        if (endless) {
            // endless mode runs on its own clock
            params[19] += 100;
            now = params[19];
        } else {
            now = GameEngine.getElapsed();
        }

        // Drop roll
        if (params[6] == -1 && now >= params[5] && params[4] < params[0] - 1) {
            if (!endless) {
                params[4]++;
            }
            params[5] = now;
            params[6] = GameCanvas.nextRandom() % 3;
            params[8] = 1;

            if (params[4] >= params[0] - 1) {
                params[8] = params[3];
                if (params[8] == 4) {
                    params[6] = 2;
                }
            } else if (params[4] == params[0] - 2 && params[3] == 4) {
                params[8] = 2;
            }
            if (params[8] == 2 && params[6] == 2) {
                params[6] = GameCanvas.nextRandom() % 2;
            }

            params[7] = GameCanvas.nextRandom() % 2;
            params[9] = params[1];
            if (params[8] > 1) {
                params[9] /= 2;
            }
            params[12] = 1;

            switch (params[6]) {
                case 0:
                    params[11] = curY;
                    params[13] = frameCoord(parts[0].sprite, 0, parts[0].variant, 0, 0, 0);
                    params[14] = frameCoord(parts[0].sprite, 0, parts[0].variant, 0, 0, 1);
                    break;
                case 1:
                    params[11] = curX;
                    params[13] = frameCoord(parts[0].sprite, 2, parts[0].variant, 0, 0, 2);
                    params[14] = frameCoord(parts[0].sprite, 2, parts[0].variant, 0, 0, 3);
                    break;
                case 2: {
                    int a = curY - 48;
                    int b = 280 - curY;
                    int maxOffset = a > b ? a : b;
                    int offset = GameCanvas.nextRandom() % maxOffset;
                    if (offset < 46) {
                        offset = 46;
                    }
                    if (params[8] < 4) {
                        int dir = GameCanvas.nextRandom() % 2;
                        params[10] = curY + (dir == 0 ? offset : -offset);
                    } else {
                        params[10] = curY - offset;
                    }
                    params[11] = interpolate(0, params[10], curX, curY, 240);
                    params[16] = curX;
                    params[17] = curY;
                    params[13] = frameCoord(parts[0].sprite, 7, parts[0].variant, 0, 0, 2);
                    params[14] = frameCoord(parts[0].sprite, 7, parts[0].variant, 0, 0, 3);
                    break;
                }
            }
        }

        int dropElapsed = now - params[5];
        int activeCount = params[8];
        for (int i = 0; i < activeCount; i++) {
            parts[i].redraw();
        }

        if (dropElapsed < params[9]) {
            switch (params[6]) {
                case 0:
                    if (activeCount == 1) {
                        int ax0 = (240 - params[13] + params[14]) * dropElapsed / params[9] - params[14];
                        if (params[7] == 0) ax0 = 240 - ax0;
                        parts[0].setPosition(ax0, params[11]);
                    } else {
                        int ax0 = (240 + params[14]) * dropElapsed / (2 * params[9]) - params[14];
                        parts[0].setPosition(ax0, params[11]);
                        parts[1].setPosition(240 - ax0, params[11]);
                    }
                    if (params[12] == 1) {
                        if (activeCount == 1) {
                            parts[0].setFrameIndex(params[7] == 1 ? 0 : 1);
                            parts[0].setState(MODE_DROP);
                        } else {
                            parts[0].setFrameIndex(0);
                            parts[1].setFrameIndex(1);
                            parts[0].setState(MODE_DROP);
                            parts[1].setState(MODE_DROP);
                        }
                        params[12] = 0;
                    }
                    break;
                case 1:
                    if (activeCount == 1) {
                        int ay1 = (232 - params[13] + params[14]) * dropElapsed / params[9] - params[14];
                        if (params[7] == 0) ay1 = 280 - ay1;
                        parts[0].setPosition(params[11], ay1);
                    } else {
                        int ay1 = (232 + params[14]) * dropElapsed / (2 * params[9]) - params[14];
                        parts[0].setPosition(params[11], ay1);
                        parts[1].setPosition(params[11], 280 - ay1);
                    }
                    if (params[12] == 1) {
                        if (activeCount == 1) {
                            parts[0].setFrameIndex(params[7] == 1 ? 2 : 3);
                            parts[0].setState(MODE_DROP);
                        } else {
                            parts[0].setFrameIndex(2);
                            parts[1].setFrameIndex(3);
                            parts[0].setState(MODE_DROP);
                            parts[1].setState(MODE_DROP);
                        }
                        params[12] = 0;
                    }
                    break;
                case 2:
                    if (activeCount == 1) {
                        int ax2 = (240 + params[14]) * dropElapsed / params[9] - params[14];
                        int ay2 = interpolate(0, params[10], 240, params[11], ax2);
                        if (params[7] == 0) ax2 = 240 - ax2;
                        parts[0].setPosition(ax2, ay2);
                    } else if (activeCount == 4) {
                        int tx = (params[16] + params[14]) * dropElapsed / params[9] - params[14];
                        int ty = interpolate(0, params[10], 240, params[11], tx);
                        parts[0].setPosition(tx, ty);
                        int ux = params[16] + (240 - params[16]) * (params[16] - tx) / params[16];
                        int vy = params[17] + (232 - params[17]) * (params[17] - ty) / params[17];
                        parts[1].setPosition(ux, ty);
                        parts[2].setPosition(tx, vy);
                        parts[3].setPosition(ux, vy);
                    }
                    if (params[12] == 1) {
                        if (activeCount == 1) {
                            int si = 0;
                            if (params[7] == 1) {
                                si = params[10] < params[11] ? 6 : 4;
                            } else {
                                si = params[10] < params[11] ? 7 : 5;
                            }
                            parts[0].setFrameIndex(si);
                            parts[0].setState(MODE_DROP);
                        } else if (activeCount == 4) {
                            parts[0].setFrameIndex(6);
                            parts[1].setFrameIndex(7);
                            parts[2].setFrameIndex(4);
                            parts[3].setFrameIndex(5);
                            for (int i = 0; i <= 3; i++) {
                                parts[i].setState(MODE_DROP);
                            }
                        }
                        params[12] = 0;
                    }
                    break;
            }

            for (int i = 0; i < activeCount; i++) {
                parts[i].animate();
                if (collides(shadow, parts[i])) {
                    hit = true;
                }
            }
        } else {
            GameEngine.registerMove();
            params[6] = -1;
            params[5] = now + params[2];
            if (activeCount > 1) {
                params[15] = dropElapsed;
                Actor effect = parts[4];
                if (effect.timer != 0) {
                    effect.redraw();
                }
                effect.setPosition(parts[0].posX, parts[0].posY);
                effect.setFrameIndex(activeCount == 2 ? 8 : 9);
                effect.setState(2);
            }
            for (int i = 0; i < activeCount; i++) {
                parts[i].redraw();
                parts[i].setPosition(-100, -100);
                parts[i].animate();
            }
            params[8] = 0;
        }

        if (parts[4].timer != 0) {
            parts[4].animate();
        }

        // Move the player and keep it inside the play area
        if (inputDirty) {
            shadow.redraw();
            int x1 = frameCoord(shadow.sprite, shadow.state, shadow.variant, curX, curY, 0);
            int x2 = frameCoord(shadow.sprite, shadow.state, shadow.variant, curX, curY, 1);
            if (x2 > posX + VIEW_W) {
                curX = posX + VIEW_W - (x2 - curX);
            } else if (x1 < posX) {
                curX = posX + (curX - x1);
            }
            shadow.posX = curX;

            int y1 = frameCoord(shadow.sprite, shadow.state, shadow.variant, curX, curY, 2);
            int y2 = frameCoord(shadow.sprite, shadow.state, shadow.variant, curX, curY, 3);
            if (y2 > 280) {
                curY = 280 - (y2 - curY);
            } else if (y1 < HUD_H + 8) {
                curY = HUD_H + 8 + (curY - y1);
            }

            shadow.posY = curY;
            shadow.setPosition(curX, curY);

            if (!GameEngine.isEndlessMode()) {
                for (int i = 0; i < 2; i++) {
                    Actor drill = parts[6 + GameEngine.turnCount * 2 + i];
                    if (drill.params[9] == 1 && collides(shadow, drill)) {
                        params[18]++;
                        drill.setData(9, 0);
                        drill.redraw();
                    }
                }
            }

            if (shadow.state != facing) {
                shadow.setFrameIndex(facing);
                shadow.setState(MODE_DROP);
            } else {
                shadow.animate();
            }
        }

        if (hit || (params[4] >= params[0] - 1 && params[6] == -1 && GameEngine.isTimeUp())) {
            if (!hit) {
                shadow.setData(9, 1);
                if (params[18] == 1) {
                    GameEngine.moveStep = 2;
                } else if (params[18] == 2) {
                    GameEngine.moveStep = 3;
                } else {
                    GameEngine.moveStep = 1;
                }
            }
            refreshStatus(shadow, true);
        }
    }

    private void runUpdate(Graphics g, Actor shadow, Actor[] parts, int pass) {
        if (pass == 1) {
            GameEngine.drawTiles(g);
            return;
        }

        int activeCount = params[8];
        for (int i = 0; i < activeCount; i++) {
            parts[i].dirty = true;
            parts[i].drawSprite(g);
        }
        if (parts[4].timer != 0) {
            parts[4].dirty = true;
            parts[4].drawSprite(g);
        }

        // Pickups of the current turn
        for (int i = 0; i < 2; i++) {
            Actor drill = parts[6 + GameEngine.turnCount * 2 + i];
            if (drill.params[9] == 1) {
                drill.dirty = true;
                drill.drawSprite(g);
            }
        }

        shadow.dirty = true;
        shadow.drawSprite(g);
    }

    private void paintPlaceIndicator(Actor[] parts) {
        params[7] = 0;
        params[8] = 0;
        params[9] = -1;
        params[10] = -1;
        params[11] = -1;
        params[12] = params[3];
        parts[1].setState(MODE_DROP);
        GameEngine.setTimeLimit(params[1], false);
        GameCanvas.enableKeys();
    }

    private void startPlacePhase(Actor shadow, Actor[] parts) {
        if (shadow.state < shadow.baseFrame + 3) {
            shadow.setFrameIndex(shadow.baseFrame + 3 + 0);
            shadow.clearState();
            GameCanvas.clearKeyQueue();
            if (params[2] > 0) {
                params[9] = params[1] / (params[2] + 1) - params[3] / (2 * params[2]);
            }
        }
        parts[1].animate();

        boolean confirmPressed = false;
        int n = GameCanvas.getKeyQueueSize();
        for (int i = 0; i < n; i++) {
            int key = GameCanvas.getQueuedKey(i);
            if (key == 32 || key == 16384) {
                if (params[7] < params[0]) {
                    params[7]++;
                    if (params[7] == 1) {
                        parts[1].setFrameIndex(2);
                        parts[1].setState(MODE_DROP);
                    }
                }
                confirmPressed = true;
            }
        }
        GameCanvas.clearKeyQueue();

        int now = GameEngine.getElapsed();
        if (now >= params[9] && params[8] < params[2]) {
            params[8]++;
            params[10] = now;
            params[9] = (params[8] + 1) * params[1] / (params[2] + 1);
            parts[0].setFrameIndex(0);
            parts[0].setState(1);

            int offset;
            if (params[8] == params[2]) {
                offset = params[12];
            } else {
                int min = params[12] / (params[2] - params[8] + 1);
                offset = min / 2 + GameCanvas.nextRandom() % min;
                if (offset > params[12]) {
                    offset = params[12];
                }
            }
            params[12] -= offset;
            params[11] = now + offset;
        }

        if (params[9] >= 0 && params[9] < params[1] && params[9] - now < params[4]) {
            if (parts[0].state != parts[0].baseFrame + 3) {
                parts[0].setFrameIndex(3);
                parts[0].setState(1);
            }
        } else if (now >= params[10] && now < params[11]) {
            if (parts[0].state != parts[0].baseFrame + 4) {
                parts[0].setFrameIndex(4);
                parts[0].setState(1);
            }
        } else {
            if (parts[0].state != parts[0].baseFrame + 0) {
                parts[0].setFrameIndex(0);
                parts[0].setState(1);
            }
        }
        parts[0].animate();

        if (parts[1].state == 2) {
            int fi = (parts[1].getFrameCount() - 1) * params[7] / params[0];
            parts[1].setAnimFrame(fi);
        }

        // Player sprite
        if (confirmPressed) {
            if (params[7] > params[0] >> 1) {
                if (shadow.state != shadow.baseFrame + 3 + 1) {
                    shadow.setFrameIndex(shadow.baseFrame + 3 + 1);
                }
            }
            shadow.setState(1);
        }
        shadow.animate();

        boolean finished = false;
        if (now >= params[10] && now < params[11] && confirmPressed) {
            parts[0].setFrameIndex(1);
            parts[0].setState(1);
            finished = true;
        } else if (params[7] == params[0]) {
            parts[1].setFrameIndex(5);
            parts[1].setState(MODE_DROP);
            parts[1].posY = parts[1].baseY;
            GameEngine.moveStep = GameEngine.getTimeRank(params[5], params[6]);
            shadow.setData(9, 1);
            finished = true;
        }
        if (finished || GameEngine.isTimeUp()) {
            GameCanvas.disableKeys();
            refreshStatus(shadow, true);
        }
    }

    private static void centerBoard(Graphics g, Actor shadow, Actor[] parts, int pass) {
        if (pass == 1) {
            return;
        }
        Actor board = parts[0];
        board.dirty = true;
        board.drawSprite(g);

        Actor indicator = parts[1];
        indicator.dirty = true;
        g.setClip(indicator.posX + indicator.params[5],
                indicator.baseY + indicator.params[6],
                indicator.params[7],
                indicator.params[8]);
        indicator.drawSprite(g);
        g.setClip(0, 0, VIEW_W, 300);

        shadow.dirty = true;
        shadow.drawSprite(g);
    }

    private static void resetIndicator(Actor[] parts) {
        Actor indicator = parts[1];
        indicator.animate();
    }

    private void applyKeys(Actor shadow, Actor[] parts) {
        GameEngine.setMapOffset(parts[0].params[1], 0);
        GameEngine.setTimeLimit(params[0], false);
        params[7] = 1;
        params[9] = 0;
        params[8] = params[1];
        parts[7].setState(MODE_DROP);
        parts[4].setState(MODE_DROP);
        parts[5].setState(MODE_DROP);
        parts[6].setState(MODE_DROP);
        shadow.setFrameIndex(shadow.baseFrame + 3 + 0);
        shadow.setState(MODE_DROP);
    }
}
