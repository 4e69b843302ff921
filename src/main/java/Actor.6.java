import javax.microedition.lcdui.Graphics;

public final class Actor {

    // --- Member fields ---
    public boolean dirty;      // Forces the next draw of this actor
    public Sprite  sprite;     // Animation data
    public int     frame;
    public int     state;      // Current animation index
    public int     posX;       // Screen X position
    public int     posY;       // Screen Y position
    public int[]   params;     // Per-actor parameters and state values

    public int     variant;
    public int     counter;
    public int     timer;      // Remaining animation time; 0 once it has run out
    public int     baseFrame;  // First animation index of this actor
    public int     baseY;

    /**
     * Moves the player with the left/right keys and advances the followers
     * along their arcs. A follower that comes down onto the player starts a
     * new arc. The round ends when time is up, a follower falls past the
     * player or a follower leaves the screen.
     */
    private void moveFollowers(Actor pointActor, Actor[] followers) {
        boolean managed;

        managed = GameEngine.isTimeUp();

        pointActor.redraw();

        // Left/right movement via key input
        if ((GameCanvas.lastKeys & 0x1000) != 0
                || (GameCanvas.lastKeys & 0x10) != 0) {
            pointActor.posX -= 8;

        } else if ((GameCanvas.lastKeys & 0x2000) != 0
                || (GameCanvas.lastKeys & 0x40) != 0) {
            pointActor.posX += 8;
        }

        // Screen-bounds X
        if (pointActor.posX < 0) {
            pointActor.posX = 0;
        } else if (pointActor.posX >= 240) {
            pointActor.posX = 239;
        }

        pointActor.animate();

        if (pointActor.timer == 0) {
            pointActor.setFrameIndex(pointActor.baseFrame);
            pointActor.setState(3);
        }

        for (int i = 0; i < params[0]; i++) {
            followers[i].animate();
        }

        boolean followerLanded = false;  // A follower fell past the player
        boolean followerLost = false;    // A follower left the screen

        // Arc trajectory update for every follower
        for (int i = 0; i < params[0]; i++) {
            // Read current arc movement parameters
            int fi = followers[2].getCell(i, 2);
            int srcX = followers[2].getCell(i, 3);
            int horizDist = followers[2].getCell(i, 4) - srcX;
            int n = followers[2].getCell(i, 5);
            int slot = followers[2].getCell(i, 0);

            int nX, nY;

            if (fi > 0) {

                int archOffset = arcHeight(horizDist, n, followers[i].posX - srcX + slot);
                int dstY = pointActor.posY + pointActor.params[6] - archOffset;
                nX = followers[i].posX;
                nY = followers[i].posY + (dstY - followers[i].posY) / (fi + 1);

                followers[2].setCell(i, 2, fi - 1);

            } else {
                nX = followers[i].posX + followers[2].getCell(i, 0);
                int arcOffset = arcHeight(horizDist, n, nX - srcX);
                nY = pointActor.posY + pointActor.params[6] - arcOffset;

                followers[2].setCell(i, 2, followers[2].getCell(i, 1));
            }

            if (followers[i].posY
                    < pointActor.posY + pointActor.params[6] - (followers[i].params[8] >> 1)) {
                if (nY > pointActor.posY + pointActor.params[6]
                         - (followers[i].params[8] >> 1)) {
                    nY = pointActor.posY + pointActor.params[6]
                         - (followers[i].params[8] >> 1);
                }

            } else if (nY > pointActor.posY) {
                nY = pointActor.posY;  // Cap at pointActor's Y
                followerLanded = true;
            }

            followers[i].setPosition(nX, nY);
            followerLost = followerLost || !followers[i].isOnScreen();
        }

        // Contact detection: start a new arc for each follower touching the player
        boolean jumpedByContact;
        int actorH;
        int fy1th;
        int fdx;
        int avgH;

        for (int i = 0; i < params[0]; i++) {
            int fi = followers[2].getCell(i, 6);
            if (fi != 1
                    && followers[i].posY + followers[i].params[6]
                         < pointActor.posY + pointActor.params[6]) {

                jumpedByContact = collides(pointActor, followers[i]);

            } else { jumpedByContact = false; }

            if (jumpedByContact) {

                fdx = GameCanvas.abs(followers[i].posX - pointActor.posX);

                // Accumulate a hit rating: the closer to the centre, the higher
                avgH = ((pointActor.params[7] >> 1) + followers[i].params[7]) / 3;
                params[3] += 3 - fdx / avgH;
                params[4]++;

                // Arc width grows and arc height shrinks with the distance from the centre
                actorH = pointActor.params[7] + followers[i].params[7] >> 1;
                actorH = 25 + (fdx * 85 / actorH);
                fy1th = 120 - (fdx * 82 / (pointActor.params[7]
                             + followers[i].params[7] >> 1));

                if (followers[i].posX - pointActor.posX < 0) {

                    followers[2].setCell(i, 3, followers[i].posX - actorH);
                    followers[2].setCell(i, 4, followers[i].posX);
                    actorH = 0 - actorH;

                } else {
                    followers[2].setCell(i, 3, followers[i].posX);
                    followers[2].setCell(i, 4, followers[i].posX + actorH);
                }

                followers[2].setCell(i, 5, fy1th);

                int step = params[1] * actorH / 110;
                int rFrames = 1;
                int jX;

                if (step == 0) {

                    jX = actorH > 0 ? 1 : -1;

                    rFrames = GameCanvas.abs(110 / params[1] / actorH);

                } else {
                    jX = step + (actorH > 0 ? 1 : -1);
                }

                // Store step and frame values for the next frames
                followers[2].setCell(i, 0, jX);
                followers[2].setCell(i, 1, rFrames - 1);
                followers[2].setCell(i, 2, rFrames - 1);

                followers[2].setCell(i, 6, 1);         // Skip the contact check next frame
                pointActor.setFrameIndex(pointActor.baseFrame + 3);
                pointActor.setState(1);

                GameEngine.registerMove();

            } else if (fi == 1) {
                followers[2].setCell(i, 6, 0);
            }
        }

        // End the round on a landed or lost follower, or when time is up
        if (followerLanded || followerLost || managed) {
            if (managed) {
                GameEngine.moveStep = params[3] / params[4];
                pointActor.setData(9, 1);
            }
            refreshStatus(pointActor, true);
        }
    }

    // ===== Internal helpers: positionFollowers =====
    private void positionFollowers(Actor pointActor, Actor[] followers) {

        // Advance every follower by one animation frame
        for (int i = 0; i < params[0]; i++) {
            followers[i].animate();
        }

        // Arc trajectory update for every follower
        for (int i = 0; i < params[0]; i++) {
            // Read current arc movement parameters
            int fi = followers[2].getCell(i, 2);
            int srcX = followers[2].getCell(i, 3);
            int horizDist = followers[2].getCell(i, 4) - srcX;
            int n = followers[2].getCell(i, 5);
            int slot = followers[2].getCell(i, 0);

            int nX, nY;

            if (fi > 0) {

                int archOffset = arcHeight(horizDist, n, followers[i].posX - srcX + slot);
                int targetY = pointActor.posY + pointActor.params[6] - archOffset;
                nX = followers[i].posX;
                nY = followers[i].posY + (targetY - followers[i].posY) / (fi + 1);

                followers[2].setCell(i, 2, fi - 1);

            } else {
                nX = followers[i].posX + followers[2].getCell(i, 0);

                int archOffset = arcHeight(horizDist, n, nX - srcX);
                nY = pointActor.posY + pointActor.params[6] - archOffset;

                followers[2].setCell(i, 2, followers[2].getCell(i, 1));
            }

            followers[i].setPosition(nX, nY);
        }
    }

    // ===== Internal helper: paint actors =====
    private void paintActors(Graphics g, Actor pointActor, Actor[] followers, int phase) {

        if (phase == 1) {
            GameEngine.drawTiles(g);
            return;
        }

        // Force redraw for the point actor and every follower
        pointActor.dirty = true;
        pointActor.drawSprite(g);

        for (int i = 0; i < params[0]; i++) {
            followers[i].dirty = true;
            followers[i].drawSprite(g);
        }
    }

    // ===== Internal helper: reset level state =====
    private void resetLayout(Actor pointActor, Actor[] followers) {
        int margin;

        // Screen 12: pick a random target X inside the field
        if (GameCanvas.screen == 12) {
            params[15] = posX + (params[0] >> 2)
                    + (GameCanvas.nextRandom() % (params[0] >> 1));
        }

        // Bring followers[0] back into the field when it stands outside the margin
        margin = 240 - params[0] >> 1;
        if (followers[0].posX < margin || followers[0].posX > 240 - margin) {
            followers[0].posX = posX + (params[0] >> 2)
                    + (GameCanvas.nextRandom() % (params[0] >> 1));
        }

        pointActor.posX = posX + (params[0] >> 1);

        // Put followers[1] on followers[0] and followers[2] on the player
        followers[1].setPosition(followers[0].posX, followers[0].posY);
        followers[2].setPosition(pointActor.posX, pointActor.posY);
        followers[2].setData(9, 0);

        // Reset all tracking state
        params[6] = 0;
        params[9] = 0;
        params[10] = 0;
        params[11] = followers[0].posX;
        params[12] = followers[0].posX;
        params[13] = 0;
        params[14] = 0;

        followers[0].setState(3);
        followers[1].setState(3);
        pointActor.setState(3);

        // Start level timer
        GameEngine.setTimeLimit(params[2], false);
    }

    // ===== Internal helper: steerPlayer — player input, opponent tracking and rally =====
    private void steerPlayer(Actor pointActor, Actor[] followers) {
        int left, right;

        int nX = pointActor.posX;
        boolean moving;
        int fdy, fy1th;
        int maxW;

        moving = GameEngine.isTimeUp();

        pointActor.redraw();
        pointActor.animate();

        followers[0].animate();
        followers[1].animate();

        // Leave the hit animation once its timer has run out
        if (pointActor.state == pointActor.baseFrame + 5 && pointActor.timer == 0) {
            pointActor.setFrameIndex(pointActor.baseFrame + 0);
            pointActor.setState(3);
        }

        if (params[14] == 0 || pointActor.posY != followers[1].posY) {

            // Handle left/right input: update nX
            if ((GameCanvas.lastKeys & 0x1000) != 0
                    || (GameCanvas.lastKeys & 0x10) != 0) {

                // Switch animation if not already moving left or hitting
                if (pointActor.state != pointActor.baseFrame + 3
                        && pointActor.state != pointActor.baseFrame + 5) {
                    pointActor.setFrameIndex(pointActor.baseFrame + 3);
                    pointActor.setState(3);
                }

                pointActor.redraw();
                nX -= 9;

                // Direction changed: restart the speed counter and turn followers[2]
                if (params[9] >= 0) {

                    params[9] = 0;
                    followers[2].setData(9, 1);
                    followers[2].setFrameIndex(followers[2].baseFrame + 1);
                    followers[2].setState(1);
                }

            } else if ((GameCanvas.lastKeys & 0x2000) != 0
                    || (GameCanvas.lastKeys & 0x40) != 0) {

                if (pointActor.state != pointActor.baseFrame + 4
                        && pointActor.state != pointActor.baseFrame + 5) {
                    pointActor.setFrameIndex(pointActor.baseFrame + 4);
                    pointActor.setState(3);
                }

                pointActor.redraw();
                nX += 9;

                // Direction changed: restart the speed counter and turn followers[2]
                if (params[9] <= 0) {

                    params[9] = 0;
                    followers[2].setData(9, 1);
                    followers[2].setFrameIndex(followers[2].baseFrame + 0);
                    followers[2].setState(1);
                }
            }
        }

        // Keep the player's frame inside the screen
        left = frameCoord(pointActor.sprite, pointActor.baseFrame, 0, nX, pointActor.posY, 0);
        right = frameCoord(pointActor.sprite, pointActor.baseFrame, 0, nX, pointActor.posY, 1);
        if (right > 240) {

            nX = 240 - (right - nX);
        } else if (left < 0) {

            nX = 0 + (nX - left);
        }

        if (nX > pointActor.posX || nX < pointActor.posX) {

            maxW = (posX + params[0]) / 17;

            // Build up speed while moving
            int speed;
            if ((speed = GameCanvas.abs(params[9])) < maxW) {

                // Moving right counts up, moving left counts down
                if (nX > pointActor.posX) {
                    params[9]++;
                } else {
                    params[9]--;
                }

                // Faster movement advances followers[2]'s animation sooner
                int delay = (speed + 1) * followers[2].sprite.frameDelay(followers[2].state) / maxW;

                if (delay > followers[2].variant) {
                    followers[2].animate();
                }
            }

        } else {
            params[9] = 0;
            followers[2].redraw();
            followers[2].setData(9, 0);

            // Return to idle if was walking
            if (pointActor.state == pointActor.baseFrame + 3
                    || pointActor.state == pointActor.baseFrame + 4) {
                pointActor.setFrameIndex(pointActor.baseFrame + 0);
                pointActor.setState(3);
            }
        }

        pointActor.posX = nX;

        // Sync follower X position and redraw
        if (nX != followers[2].posX) {
            followers[2].redraw();
            followers[2].posX = nX;
        }

        // Return followers[0] to idle once its hit animation has run out
        if (followers[0].state == followers[0].baseFrame + 4 && followers[0].timer == 0) {
            followers[0].setFrameIndex(followers[0].baseFrame + 0);
            followers[0].setState(3);
        }

        // Y values between which followers[1] travels
        int ttY0 = followers[0].posY;
        int ttY1 = pointActor.posY;
        fy1th = 0;

        if (params[10] < 0) {

            if (params[7] >= 0 && params[14] == 0) {

                followers[0].redraw();

                int dY = (followers[1].posY - followers[0].posY) / params[3];
                int dX = GameCanvas.abs(followers[0].posX - params[12]) / params[4];
                nX = followers[0].posX;

                if (dY <= params[8]) {
                    nX = dY <= dX ? params[12] : params[7];

                    // Keep nX within the field boundary
                    right = posX - followers[0].params[5];
                    left = posX + params[0]
                            - (followers[0].params[7] + followers[0].params[5]);

                    if (nX < right) {
                        nX = right;
                    } else if (nX > left) {
                        nX = left;
                    }
                }

                if (nX > followers[0].posX) {
                    left = GameCanvas.abs(followers[0].posX - nX) < params[4] ? 1 : 0;

                    followers[0].posX += params[4];

                    if (left != 0
                            && GameCanvas.abs(followers[0].posX - nX) < params[4]) {
                        followers[0].posX = nX;
                    }

                    fy1th = params[6];

                    // Switch to the walking animation
                    if (followers[0].state == followers[0].baseFrame + 0) {
                        followers[0].setFrameIndex(followers[0].baseFrame + 3);
                        followers[0].setState(3);
                    }

                } else if (nX < followers[0].posX) {

                    left = GameCanvas.abs(followers[0].posX - nX) < params[4] ? 1 : 0;

                    followers[0].posX -= params[4];

                    if (left != 0
                            && GameCanvas.abs(followers[0].posX - nX) < params[4]) {

                        followers[0].posX = nX;
                    }

                    fy1th = 0 - params[6];

                    // Switch to the walking animation
                    if (followers[0].state == followers[0].baseFrame + 0) {

                        followers[0].setFrameIndex(followers[0].baseFrame + 3);
                        followers[0].setState(3);
                    }
                }
            }
            ttY0 = pointActor.posY;
            ttY1 = followers[0].posY;

        } else if (params[14] > 0 && followers[1].posY == pointActor.posY) {

            if (GameCanvas.abs(followers[0].posX - pointActor.posX) >= params[4]) {

                followers[0].redraw();

                // Walk toward the player
                if (followers[0].posX > pointActor.posX) {

                    followers[0].posX -= params[4];

                    if (followers[0].state == followers[0].baseFrame + 0) {

                        followers[0].setFrameIndex(followers[0].baseFrame + 3);
                        followers[0].setState(3);
                    }

                } else if (followers[0].posX < pointActor.posX) {

                    followers[0].posX += params[4];

                    if (followers[0].state == followers[0].baseFrame + 0) {

                        followers[0].setFrameIndex(followers[0].baseFrame + 3);
                        followers[0].setState(3);
                    }
                }
            }

        } else if (followers[0].state == followers[0].baseFrame + 3) {

            followers[0].setFrameIndex(followers[0].baseFrame + 0);
            followers[0].setState(3);
        }

        nX = inverseLerp(params[11], ttY0, params[12], ttY1, followers[1].posY + params[10]);

        int fdx = followers[1].posY + params[10];

        followers[1].redraw();
        followers[1].setPosition(nX, fdx);

        // Restart once followers[1] has left the screen after a miss
        if (params[14] > 0 && !followers[1].isOnScreen() && params[13] == 0) {

            pointActor.posX = 120;
            followers[0].posX = 120;

            if (params[14] == 1) {

                // Missed at the top: register it and restart from followers[0]
                GameEngine.registerMove();
                followers[1].setPosition(followers[0].posX, followers[0].posY);
                params[6] = 0;
                params[9] = 0;
                params[10] = 0;

                params[11] = followers[0].posX;
                params[12] = followers[0].posX;
                params[13] = 0;
                params[14] = 0;

            } else {
                // Missed at the bottom: restart from the player
                followers[1].setPosition(pointActor.posX, pointActor.posY);
                params[6] = 0;
                params[9] = 0;
                params[10] = 0;

                params[7] = -1;

                params[11] = pointActor.posX;
                params[12] = pointActor.posX;
                params[13] = 0;
                params[14] = 0;
            }
        } else if (params[13] > 0) {
            params[13]--;
        }

        // Check followers[1] against the field while it is in play
        if (params[14] == 0) {
            fdy = frameCoord(followers[1].sprite, followers[1].state, followers[1].variant, followers[1].posX, followers[1].posY, 2);
            int bottomY = frameCoord(followers[1].sprite, followers[1].state, followers[1].variant, followers[1].posX, followers[1].posY, 3);

            boolean outside = followers[1].posX < posX || followers[1].posX > posX + params[0];

            // Still inside the field at the top
            if (fdy > posY && (params[10] <= 0 || !outside)) {

                // Still inside the field at the bottom
                if (bottomY < posY + params[1] && (params[10] >= 0 || !outside)) {

                    if (params[14] == 0) {

                        boolean orjWis = collides(pointActor, followers[1]);
                        boolean orjPis = collides(followers[0], followers[1]);

                        // Send it back from whoever touches it
                        if (params[10] >= 0 && orjWis != false) {

                            params[10] = 0 - params[3];
                            params[11] = followers[1].posX;
                            params[12] = pointActor.posX + params[9] * 8;
                            params[7] = -1;

                            pointActor.setFrameIndex(pointActor.baseFrame + 5);
                            pointActor.setState(1);

                        } else if (params[10] <= 0 && orjPis != false) {

                            params[10] = params[3];
                            params[11] = followers[1].posX;
                            params[12] = followers[0].posX + fy1th * 8;

                            followers[0].setFrameIndex(followers[0].baseFrame + 4);
                            followers[0].setState(1);
                        }

                    }

                } else {

                    if (GameEngine.isEndlessMode()) {

                        params[14] = 2;
                        params[13] = 10;

                    } else {

                        if (bottomY >= posY + params[1]) {

                            followers[1].posY = posY + params[1] - (bottomY - followers[1].posY);
                        }

                        followers[0].setFrameIndex(followers[0].baseFrame + 1);
                        followers[0].setState(3);
                        refreshStatus(pointActor, true);
                    }
                }

            } else {

                if (GameEngine.isEndlessMode()) {

                    params[14] = 1;
                    params[13] = 10;

                } else {

                    GameEngine.moveStep = outside ? 2 : 3;
                    pointActor.setData(9, 1);

                    if (fdy <= posY) {

                        followers[1].posY = posY + (followers[1].posY - fdy);
                    }

                    followers[0].setFrameIndex(followers[0].baseFrame + 2);
                    followers[0].setState(3);
                    refreshStatus(pointActor, true);
                }
            }

            // Plan followers[0]'s next target once followers[1] has come far enough
            if (params[7] < 0) {
                maxW = (posY + params[1] - followers[1].posY) * 100 / params[1];

                if (maxW >= params[5]) {
                    int dY = (followers[1].posY - followers[0].posY) / params[3];
                    int dX = GameCanvas.abs(followers[0].posX - params[12]) / params[4];

                    if (dY < dX) {

                        params[7] = params[12];
                        params[8] = dY;

                        params[6] = dY;

                    } else {
                        int leftSteps = (posX + params[0] - params[12]) / params[4];
                        leftSteps = dY - dX > leftSteps ? leftSteps : dY - dX;
                        int ldX = params[12] - leftSteps * 8 < posX + 15 ? posX + 15 : params[12] - leftSteps * 8;

                        int rightSteps = (params[12] - posX) / params[4];
                        rightSteps = dY - dX > rightSteps ? rightSteps : dY - dX;
                        int rdX = params[12] + rightSteps * 8 > posX + params[0] - 15
                                ? posX + params[0] - 15 : params[12] + rightSteps * 8;

                        // Keep the candidate that lies farther from the player
                        if (GameCanvas.abs(pointActor.posX - ldX) >= GameCanvas.abs(pointActor.posX - rdX)) {

                            rdX = ldX;
                            rightSteps = leftSteps;
                        }

                        int steps = (params[12] - rdX) / 8;

                        // Limit the offset to the steps available
                        if (GameCanvas.abs(steps) > rightSteps) {

                            steps = steps < 0 ? 0 - rightSteps : rightSteps;
                        }

                        params[7] = params[12] + steps * params[4];
                        params[8] = GameCanvas.abs(params[7] - followers[0].posX) / params[4]
                                + GameCanvas.abs(steps) + 1;
                        params[6] = GameCanvas.abs(steps);
                    }
                }
            }
        }

        // End the round when time is up
        if (moving) {

            if (!GameEngine.isEndlessMode()) {

                GameEngine.moveStep = 1;
                pointActor.setData(9, 1);
            }

            refreshStatus(pointActor, true);

            if (GameEngine.isEndlessMode()) {

                if (GameEngine.moveStep == 0) {
                    followers[0].setFrameIndex(followers[0].baseFrame + 1);
                    followers[0].setState(3);

                } else {
                    followers[0].setFrameIndex(followers[0].baseFrame + 2);
                    followers[0].setState(3);
                }
            }
        }
    }
}
