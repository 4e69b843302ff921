import javax.microedition.lcdui.Graphics;

public final class Actor {

    public Sprite sprite;

    public int spriteId;


    public int state;

    public int frameIndex;

    public int frameTimer;


    public boolean dirty;

    public int params[];

    public int posX;

    public int posY;

    public int baseY;

    public int originX;

    /** Id of the first state belonging to this cast member. */
    public int baseFrame;

    /** Selects the routine run by {@link #tick()} and {@link #dispatchUpdate}. */
    public int type;

    public int frameDelay;

    private void resetBall(Actor[] actors) {
        params[3] = 0;
        params[5] = 0;
        params[11] = 0;
        params[13] = 0;

        actors[1].state = actors[1].baseFrame + 0;
        params[6] = actors[1].getFrameCount();
        actors[1].frameIndex = params[6] / 2 + params[3] / 1000;

        GameEngine.setMapOffset(actors[0].params[1], 0);
        int timeLimit = (232 - params[10] + 48) / params[7];
        GameEngine.setTimeLimit(timeLimit, true);
    }

    private void stepPlayerBall(Actor ball, Actor[] actors) {
        params[11]++; // step count

        ball.redraw();
        ball.animate();

        if (ball.state != ball.baseFrame + 3) {
            ball.setState(ball.baseFrame + 3);
            ball.setFrameTimer(3);
        }
        for (int ii = 0; ii < actors.length; ii++) {
            actors[ii].redraw();
            actors[ii].animate();
        }

        if (params[11] % params[7] == 0)
            ball.posY--;

        if (params[11] % params[4] == 0) {
            if ((GameCanvas.lastKeys & 0x40) != 0 || (GameCanvas.lastKeys & 0x2000) != 0)
                params[5]++;
            if ((GameCanvas.lastKeys & 0x10) != 0 || (GameCanvas.lastKeys & 0x1000) != 0)
                params[5]--;
        }
        if (params[11] % params[12] == 0) {
            if (params[5] > 0)
                params[5]--;
            if (params[5] < 0)
                params[5]++;
        }
        ball.posX += params[5] * 2;

        if (ball.posX < params[1]) {
            ball.posX = params[1];
            params[5] = 0;
            if (params[3] < 0)
                params[3] = -params[3];
        }

        if (ball.posX > params[1] + params[2] - frameWidth(ball.sprite, ball.state, ball.frameIndex)) {
            ball.posX = params[1] + params[2] - frameWidth(ball.sprite, ball.state, ball.frameIndex);
            params[5] = 0;
            if (params[3] > 0)
                params[3] = -params[3];
        }

        Actor indicator = actors[1];
        indicator.posX = ball.posX - params[8];
        indicator.posY = ball.posY - params[9];

        if (params[7] == 1)
            params[3] -= params[5] * GameCanvas.abs(params[0] * 2);
        else
            params[3] -= params[5] * GameCanvas.abs(params[0]);

        if (params[3] > 0) {
            if (params[0] > 0)
                params[3] += params[0];
            else if (params[11] % (-params[0]) == 0)
                params[3]++;
        }    // right
        else if (params[3] < 0) {
            if (params[0] > 0)
                params[3] -= params[0];
            else if (params[11] % (-params[0]) == 0)
                params[3]--;
        }    // left
        else {
            if (GameCanvas.nextRandom() % 2 == 0)
                params[3]++;    // right
            else
                params[3]--;     // left
        }

        if (params[3] > (params[6] / 2 + 1) * 10) { // right
            GameEngine.moveStep = 0;
            ball.params[9] = 2;
            refreshStatus(ball, true);
            indicator.setState(indicator.baseFrame + 3);
            indicator.setFrameTimer(3);
            indicator.posX = ball.posX + frameWidth(ball.sprite, ball.state, ball.frameIndex) / 3;
            indicator.posY = ball.posY - frameHeight(ball.sprite, ball.state, ball.frameIndex) / 2;
        } else if (params[3] < (-params[6] / 2 - 1) * 10) { // left
            GameEngine.moveStep = 0;
            ball.params[9] = 2;
            refreshStatus(ball, true);
            indicator.setState(indicator.baseFrame + 3);
            indicator.setFrameTimer(3);
            indicator.posX = ball.posX - frameWidth(ball.sprite, ball.state, ball.frameIndex) * 2;
            indicator.posY = ball.posY - frameHeight(ball.sprite, ball.state, ball.frameIndex) / 2;
        } else
            indicator.frameIndex = (params[6] / 2 + params[3] / 10 < 0) ? 0 : params[6] / 2 + params[3] / 11;

        params[13] += params[6] * 10 - GameCanvas.abs(params[3]);

        if (ball.posY - 5 <= params[10]) {
            GameEngine.moveStep = (params[13] > params[11] * (params[6] - 2) * 11) ? 3 : ((params[13] > params[11] * (params[6] - 3) * 11) ? 2 : 1);
            indicator.posY *= -1;
            indicator.frameIndex = params[6] / 2 + params[3] / 1000;
            ball.params[9] = 2;
            refreshStatus(ball, true);
        }
    }

    private static void paintScene(Graphics g, Actor ball, Actor[] actors, int pass) {
        if (pass == 1) {
            GameEngine.drawTiles(g);
            return;
        }

        // ball
        ball.dirty = true;
        ball.drawSprite(g);

        if (GameEngine.state != 2) {
            actors[1].dirty = true;
            actors[1].drawSprite(g);
        }

        for (int ii = 2; ii < actors.length; ii++) {
            actors[ii].dirty = true;
            actors[ii].drawSprite(g);
        }
    }

    private void resetStats(Actor ball, Actor[] actors) {
        params[7] = params[6];
        params[9] = 0;
        params[10] = 0;
        params[11] = 0;

        ball.setFrameTimer(3);
        actors[1].setFrameTimer(3);

        GameEngine.setMapOffset(actors[0].params[1], 0);
        GameEngine.setTimeLimit(5000, false);
    }

    private void updateEnemies(Actor frog, Actor[] actors) {
        params[9]++;

        frog.redraw();
        frog.animate();

        for (int ii = 1; ii < actors.length; ii++) {
            actors[ii].redraw();
            actors[ii].animate();
        }

        actors[1].posX += params[7];
        if (actors[1].posX >= 240 - frameWidth(actors[1].sprite, actors[1].state, actors[1].frameIndex)) {
            actors[1].posX = 240 - frameWidth(actors[1].sprite, actors[1].state, actors[1].frameIndex);
            params[7] = -params[7];
        }
        if (actors[1].posX <= 0) {
            actors[1].posX = 0;
            params[7] = -params[7];
        }
        if (params[9] % params[0] == 0) {
            if (GameCanvas.nextRandom() % params[1] == 0) {
                params[7] = -params[7]; //direction
            }
            if (GameCanvas.nextRandom() % params[2] == 0) {
                if (params[7] < 0)
                    params[7] = -GameCanvas.nextRandom() % params[13] - 1;//speed
                else
                    params[7] = GameCanvas.nextRandom() % params[13] + 1;//speed
            }
        }

        // direction
        boolean moving = false;
        if ((GameCanvas.lastKeys & 0x40) != 0 || (GameCanvas.lastKeys & 0x2000) != 0) {
            frog.posX += params[5];
            moving = true;
        }
        if ((GameCanvas.lastKeys & 0x10) != 0 || (GameCanvas.lastKeys & 0x1000) != 0) {
            frog.posX -= params[5];
            moving = true;
        }

        if (moving) {
            if (frog.state == frog.baseFrame + 0) {
                frog.setState(frog.baseFrame + 3);
                frog.setFrameTimer(3);
            }
        } else if (frog.state == frog.baseFrame + 3) {
            frog.setState(frog.baseFrame + 0);
            frog.setFrameTimer(3);
        }

        if (frog.posX >= 240 - frameWidth(frog.sprite, frog.state, frog.frameIndex))
            frog.posX = 240 - frameWidth(frog.sprite, frog.state, frog.frameIndex);
        if (frog.posX <= 0)
            frog.posX = 0;

        // flies
        boolean containsRunningFly = false;
        boolean spawned = false;
        for (int ii = 4; ii < actors.length; ii++) {
            if (actors[ii].state == actors[ii].baseFrame + 0) {
                if (params[9] % params[3] == 0) {
                    if (!spawned) {
                        spawned = !spawned;
                        if (!GameEngine.isTimeUp()) {
                            actors[ii].posX = actors[1].posX;
                            actors[ii].posY = actors[1].posY;

                            actors[ii].setState(actors[ii].baseFrame + 1);
                            actors[ii].setFrameTimer(3);

                            params[10]++; // activated flies
                        }
                    }
                }
            } else {
                containsRunningFly = true;

                if (actors[ii].state == actors[ii].baseFrame + 1) {
                    // fly moving
                    actors[ii].posY += params[4];
                    if (collides(frog, actors[ii])) {
                        actors[ii].setState(actors[ii].baseFrame + 2);
                        actors[ii].setFrameTimer(3);

                        GameEngine.registerMove();
                    }

                    if (actors[ii].posY >= params[8] - actors[ii].params[5] - 5) {
                        actors[ii].setState(actors[ii].baseFrame + 2);
                        actors[ii].setFrameTimer(3);

                        params[11]++;
                    }
                } else if (actors[ii].frameIndex == actors[ii].getFrameCount() - 1) {
                    actors[ii].posY = actors[1].posY;
                    actors[ii].setState(actors[ii].baseFrame + 0);
                    actors[ii].setFrameTimer(3);
                }
            }
        }

        if (params[11] >= params[12]) { // dead flies
            GameEngine.moveStep = 0;
            frog.params[9] = 2;
            refreshStatus(frog, true);
        }

        if (GameEngine.isTimeUp() && !containsRunningFly) { // no fly
            GameEngine.moveStep = params[11] == 0 ? 3 : (params[11] < 3 ? 2 : 1);
            frog.params[9] = 2;
            refreshStatus(frog, true);
        }
    }

    private void paintWithGuide(Graphics g, Actor frog, Actor[] actors, int pass) {
        if (pass == 1) {
            GameEngine.drawTiles(g);
            return;
        }

        g.setColor(0xffd000);
        if (params[11] > 0) {
            g.fillRect(0, frog.posY - 30, 239, 1);
            if (params[11] > params[12] / 3) {
                g.fillRect(0, frog.posY - 31, 239, 1);
                if (params[11] > params[12] / 3 * 2)
                    g.fillRect(0, frog.posY - 32, 238, 1);
            }
        }

        frog.dirty = true;
        frog.drawSprite(g);

        actors[1].dirty = true;
        actors[1].drawSprite(g);

        actors[2].dirty = true;
        actors[2].drawSprite(g);

        actors[3].dirty = true;
        actors[3].drawSprite(g);

        for (int ii = 4; ii < actors.length; ii++) {
            actors[ii].dirty = true;
            actors[ii].drawSprite(g);
        }
    }

    private void resetPositions(Actor[] actors) {
        params[10] = 0;
        params[14] = params[3];
        params[15] = params[3];

        actors[1].posY = 48 - actors[1].params[6];
        params[11] = params[6];

        actors[2].posY = 280 - (actors[2].params[6] + actors[2].params[8]);
        params[12] = 0 - params[7];
        params[13] = 0;

        GameEngine.setMapRange(
                actors[0].params[1],
                actors[0].posX,
                actors[0].posY,
                0,
                0);

        GameEngine.setTimeLimit(params[0], false);
    }

    private void updateRivals(Actor frog, Actor[] actors) {
        boolean timeUp = GameEngine.isTimeUp();
        GameEngine.scrollMap(0, -10, false);

        for (int index = 0; index < params[1]; index++) {
            int id = 1 + index;

            // update y position
            actors[id].posY += params[11 + index];
            if (actors[id].posY < 48 - actors[id].params[6]) {
                actors[id].posY = 48 - actors[id].params[6];
                params[11 + index] = params[6 + index];
            } else if (actors[id].posY > 280 - (actors[id].params[6] + actors[id].params[8])) {
                actors[id].posY = 280 - (actors[id].params[6] + actors[id].params[8]);
                params[11 + index] = 0 - params[6 + index];
            }

            // update interval
            params[14 + index]--;
            if (params[14 + index] == 0) {
                if (actors[id].state == actors[id].baseFrame + 0) {
                    int rand = GameCanvas.nextRandom() % 100;
                    if (rand <= params[4 + index]) {
                        actors[id].setState(actors[id].baseFrame + 1);
                        actors[id].setFrameTimer(3);

                        params[14 + index] = 15;
                    } else {
                        params[14 + index] = params[3];
                    }
                } else if (actors[id].state == actors[id].baseFrame + 1) {
                    actors[id].setState(actors[id].baseFrame + 2);
                    actors[id].setFrameTimer(3);

                    params[14 + index] = params[2];
                } else if (actors[id].state == actors[id].baseFrame + 2) {
                    actors[id].setState(actors[id].baseFrame + 0);
                    actors[id].setFrameTimer(3);

                    params[14 + index] = params[3];
                }
            }
        }

        if ((GameCanvas.lastKeys & 0x400) != 0 || (GameCanvas.lastKeys & 4) != 0 || (GameCanvas.lastKeys & 0x4000) != 0 || (GameCanvas.lastKeys & 0x20) != 0) {
            if (params[13] > params[9])
                params[13] = params[9];
            params[13] -= params[8];

            if (frog.state != 3 + frog.baseFrame + 1) {
                frog.setState(3 + frog.baseFrame + 1);
                frog.setFrameTimer(3);
            }
        } else {
            if (frog.state == 3 + frog.baseFrame + 1) {
                frog.setState(frog.baseFrame + 0);
                frog.setFrameTimer(3);
            }

            if (params[13] < 0 - params[9])
                params[13] = 0 - params[9];
            params[13] += params[8];
        }

        frog.posY += params[13];
        if (frog.posY < 48 - frog.params[6]) {
            frog.posY = 48 - frog.params[6];
            params[13] = 0;
        } else if (frog.posY > 280 - (frog.params[6] + frog.params[8])) {
            frog.posY = 280 - (frog.params[6] + frog.params[8]);
            params[13] = 0;
        }

        for (int index = 0; index < params[1]; index++) {
            int id = 1 + index;
            if (actors[id].state == actors[id].baseFrame + 2 && params[14 + index] < params[2]) {
                if (collides(frog, actors[id])) {
                    params[10]++;
                    actors[id].setState(actors[id].baseFrame + 0);
                    actors[id].setFrameTimer(3);

                    params[14 + index] = params[3];

                    frog.setState(frog.baseFrame + 3 + 0);
                    frog.setFrameTimer(1);
                }
            }
        }

        actors[1].animate();
        actors[2].animate();
        frog.animate();
        if (frog.frameTimer == 0) {
            frog.setState(frog.baseFrame);
            frog.setFrameTimer(3);
        }

        if (params[10] >= 1 || timeUp) {
            if (params[10] < 1) {
                GameEngine.moveStep = 3;
                frog.setData(9, 1);
            }
            refreshStatus(frog, true);
        }
    }

    private void paintBackdrop(Graphics g, Actor frog, Actor[] actors, int pass) {
        if (pass != 1 && frog.state == frog.baseFrame + 3 + 0 && frog.frameIndex <= 1) {
            g.setColor(0xffffff);
            g.fillRect(0, 48, 240, 232);
            return;
        }

        if (pass == 1)
            GameEngine.drawTiles(g);

        if (pass != 1) {
            frog.dirty = true;
            frog.drawSprite(g);
        }

        for (int ii = 0; ii < params[1]; ii++) {
            int id = 1 + ii;

            actors[id].dirty = true;
            actors[id].drawSprite(g);
        }
    }

    /**
     * Dispatches to the handler for this actor's type.
     */
    public final void dispatchUpdate(Actor frog, Actor[] actors) {
        switch (type) {
            case 54:
                handleType54(frog, actors);
                break;
            case 57:
                handleType57(actors);
                break;
            case 64:
                handleType64(actors);
                break;
            case 65:
                handleType65(frog, actors);
                break;
            case 67:
                handleType67(actors);
                break;
            default:
                GameEngine.setState(0);
        }
    }

    /**
     * Advances this actor by one frame.
     */
    public final void tick() {
        switch (type) {
            case 36:
                updateMotion();
                break;

            case 37:
                {
                    tryAdvance(true);
                }
                break;

            default:
                if (hasSprite()) {
                    animate();
                }
                break;
        }
    }

    private void updateMotion() {
        Actor p;

        if (params[8] < 0) {
            if (params[9] > 0) {
                p = this;
                p.redraw();
                if (params[10] > 0) {
                    if (posX < originX + params[9]) {
                        posX += params[10];
                    }
                } else {
                    if (posX > originX - params[9]) {
                        posX += params[10];
                    }
                }
            }
            if (params[11] > 0) {
                p = this;
                p.redraw();
                if (params[12] > 0) {
                    if (posY < baseY + params[11]) {
                        posY += params[12];
                    }
                } else {
                    if (posY > baseY - params[11]) {
                        posY += params[12];
                    }
                }
            }
            animate();
        } else if (params[8] > 0) {
            params[8] -= 1;
        } else if (params[8] == 0) {
            params[8] = -1;
            resetState();
        }
    }

    /**
     * Steps continuous horizontal movement toward a target position.
     *
     * @param wait false to report leaving the screen instead of switching state
     * @return true when the actor has left the screen and wait is false
     */
    public final boolean tryAdvance(boolean wait) {
        Actor p;

        if (posX < 120) {
            redraw();
            posX += params[11];
            if (posX > 120) {
                posX = 120;
            }
        } else if (posX > 120) {
            if (posX <= 240 + (params[7] >> 1)) {
                redraw();
                posX += params[11];
            } else {
                if (wait) {
                    if (params[10] >= 0) {
                        GameEngine.setState(params[10]);
                    }
                    return false;
                } else {
                    return true;
                }
            }
        } else if (params[13] > params[12]) {
            p = this;
            p.dirty = true;
            params[12] += 1;
            return false;
        } else {
            redraw();
            posX += params[11];
        }
        return false;
    }

    private boolean checkCrossing(Actor player, int deltaX) {
        boolean result = false;

        if (params[5] == 1) {
            int previous;
            if (params[1] == 0) {
                previous = posX;
                posX -= deltaX;
                int otherX = posX;
                int otherY = player.posX;
                if ((params[4] < previous && otherY >= otherX) || (params[4] > previous && otherY <= otherX)) {
                    result = true;
                    params[3] += 1;
                    if (params[2] > 0 && params[3] >= params[2]) {
                        params[5] = 0;
                    }
                }
            } else {
                previous = posY;
                posY -= deltaX;
                int otherX = posY;
                int otherY = player.posY;
                if ((params[4] < previous && otherY >= otherX) || (params[4] > previous && otherY <= otherX)) {
                    result = true;
                    params[3] += 1;
                    if (params[2] > 0 && params[3] >= params[2]) {
                        params[5] = 0;
                    }
                }
            }
        }
        return result;
    }
}
