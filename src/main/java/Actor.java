import javax.microedition.lcdui.Graphics;

public final class Actor {

    public static final String[] spriteNames = {
            "m3_0", "m1_0", "m2_0",                 // 0, 1, 2
            "m0", "m7", "m3_1",                     // 3, 4, 5
            "m1_1", "m2_1", "m3_2",                 // 6, 7, 8
            null, "m2_2", null,                     // 9, 10, 11
            null, "m2_3"                            // 12, 13
    };

    /* tech */
    public int frameCount;
    public boolean dirty;
    /* graphics */
    public Sprite sprite;
    public int frame;
    public int state;
    public int posX;
    public int posY;
    /* logic */
    public int[] params;
    public int variant;
    public int counter;
    public int timer;
    public int baseFrame;//initial state
    public int originX;
    public int baseY;//initial position

    /* creates a dynamic object
     * */
    public Actor(int box, int x, int y, int[] data) {
        dirty = true;
        frameCount = box;
        posX = x;
        posY = y;
        params = data;
        sprite = null;
        frame = -1;
        state = -1;

        int[] arr;

        // padding
        switch (frameCount) {
            case 23:
                arr = new int[params.length + params[0] * params[1]];
                System.arraycopy(params, 0, arr, 0, params.length);
                params = arr;
                break;

            case 25:
                arr = new int[params.length + params[2] * params[1]];
                System.arraycopy(params, 0, arr, 0, params.length);
                params = arr;
                break;

            default:
                // check sprite
                if (params[0] < 0 || frameCount == 37 || frameCount == 100 ||
                        params.length <= 3) {
                    break;
                }
                // set sprite/state
                frame = params[3];
                if (frameCount == 38 || params.length <= 4) {
                    break;
                }
                state = params[4];
                break;
        }

        // initial position
        originX = posX;
        baseY = posY;
        baseFrame = state;
    }

    /* creates a dynamic object
     * */
    public Actor(int x, int y, int id, Sprite sprite) {
        this(35, x, y, new int[]{0, 0, -1, id});

        // set sprite
        this.sprite = sprite;
        frame = -1;
        state = id;
        originX = posX;
        baseY = posY;
        baseFrame = state;
    }

    /* destroys the object
     * */
    public final void release() {
        sprite = null;
        params = null;
    }

    public final int claimCell(int[][] src, int row, int col) {
        int found = 0;

        if (params[0] < 0) {
            return 0;
        }
        // free or owned?
        if (params[1] != 1 && row != col) {
            return 0;
        }
        // prev state
        if ((row = src[params[0]][params[2]]) == 1 || row >= 25) {
            return 0;
        }
        // register state
        src[params[0]][params[2]] = params[1];
        // set return code
        if (row == -1 && params[1] != -1) {
            found = 1;
        }
        return found;
    }

    public final void assignSprite(Sprite[] sprites, int[][] src, int row, int col) {
        int index, mode;
        Sprite sprite;

        if (params[0] < 0) {
            return;
        }

        // select proper sprite
        mode = index = -1;
        if (src[params[0]][params[2]] >= 25) {
            mode = 1;
            index = src[params[0]][params[2]] - 25;
        } else if (src[params[0]][params[2]] > -1 && row == col) {
            mode = 0;
            index = src[params[0]][params[2]];
        }

        if (index < 0) {
            return;
        }

        // set proper sprite
        sprite = this.sprite = sprites[index];
        params[1] = mode;

        if (frameCount == 37) {
            baseY = 48 + ((232 - (sprite.data[0] & 0xFF)) >> 1);
            posY = baseY;
            refreshLayout();
        }
    }

    /* loads the graphics
     * */
    public final void loadGraphics(int dest) {
        byte[] data1, data2;

        // resource
        GameCanvas.loadResource("/" + spriteNames[params[0]]);

        // data
        data1 = GameCanvas.readChunk(params[2] + (params[3] << 1) + 1);
        data2 = GameCanvas.readChunk(params[2] + (params[3] << 1) + 2);
        GameCanvas.closeStream();
        GameEngine.loadTileSet(dest, data2, data1);
    }

    /* restores the initial state
     * */
    public final void reset() {
        int i;

        // restore state
        posX = originX;
        posY = baseY;
        state = baseFrame;
        dirty = true;
        counter = variant = timer = 0;

        switch (frameCount) {
            case 10:
                params[9] = 0;
                break;

            case 21:
                params[9] = 1;
                break;

            case 25:
                // clean board
                for (i = 4; i < 4 + params[1] * params[2]; i++) {
                    params[i] = params[3];
                }
                break;

            case 37:
                params[12] = 0;
                posX = 0 - (params[7] >> 1);
                break;

            case 36:
                if ((params[8] = params[7]) >= 0) {
                    dirty = false;
                }
                break;
        }
    }

    private void linkTarget(Actor target) {
        if (params[1] == 0) {
            params[4] = target.originX;
        } else {
            params[4] = target.baseY;
        }
        params[5] = 1;
        params[3] = 0;
    }

    /* sets the frame index
     * */
    public final void setFrameIndex(int id) {
        // redraw
        redraw();
        // setting
        state = id;
    }

    public final void setState(int mode) {
        // redraw
        redraw();
        // setting
        variant = (mode <= 3) ? 0 : sprite.frameCount(state) - 1;
        counter = 0;
        timer = mode;
    }

    public final void resetState() {
        if (state < 0 ||
                (frameCount == 36 && params[8] >= 0)
                ) {
            return;
        }
        setState(params[5]);
    }

    public final void clearState() {
        dirty = (timer == 1 || timer == 4);
        timer = 0;
    }

    private void setAnimFrame(int frame) {
        // redraw
        redraw();
        // setting
        variant = frame;
    }

    private int getFrameCount() {
        return sprite.frameCount(state);
    }

    public final void animate() {
        int time, limit;

        if (timer <= 0) {
            return;
        }

        // sync
        if ((time = sprite.frameDuration(state, variant)) == 0) {
            return;
        }
        if ((++counter) < time) {
            dirty = true;
            return;
        }
        redraw();
        counter = 0;
        variant = timer <= 3 ? variant + 1 : variant - 1;

        // check limits
        limit = sprite.frameCount(state);
        if (variant >= limit) {
            if (timer != 3) {
                clearState();
                limit = variant - 1;
            } else {
                limit = 0;
            }
            variant = limit;
        } else if (variant < 0) {
            if (timer == 6) {
                limit--;
            } else {
                clearState();
                limit = 0;
            }
            variant = limit;
        }
    }

    private boolean isLastFrame() {
        return (variant == (timer <= 3 ? sprite.frameCount(state) - 1 : 0));
    }

    public final void draw(Graphics g) {
        sprite.paint(g, state, variant, posX, posY, 0, 0, 0);
    }

    public final boolean hasSprite() {
        if (state < 0 && frameCount != 36 &&
                frameCount != 37) {
            return false;
        }
        return true;
    }

    /* flags object for redrawing
     * */
    public final void redraw() {
        if (dirty || (frameCount == 36 && params[8] >= 0)) {
            return;
        }
        dirty = true;

        if (GameEngine.renderMode != 1) {
            return;
        }

        if (!hasSprite()) {
            return;
        }

        // add to clip stack
        if (frameCount == 37) {
            GameEngine.addClipRect(0, posY + params[9], 300, params[8]);
        } else {
            GameEngine.drawFrameAt(sprite, state, variant, posX, posY);
        }
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void setData(int i, int value) {
        params[i] = value;
    }

    // returns data from cell row/col
    private int getDataAt(int row, int col) {
        return params[9 + row * col + col];
    }

    // sets data at cell row/col
    private void setDataAt(int value, int row, int col) {
        params[9 + row * col + col] = value;
    }

    // returns cell row/col
    private int getCell(int row, int col) {
        return params[4 + row * params[2] + col];
    }

    // sets cell row/col index
    private void setCell(int row, int col, int entry) {
        params[4 + row * params[2] + col] = entry;
    }

    // performs an action
    public final void perform(Actor actor, Actor[] array, int[] ctl, int rows, int cols) {
        applyUpdates(ctl, rows, cols);
        dirty = true;

        switch (frameCount) {
            case 50:
                wander(actor, array);
                break;

            case 51:
                spawn(actor, array);
                break;

            case 52:
                initLanes(actor, array);
                break;

            case 53:
                scrollRow(actor, array);
                break;

            case 54:
                initLevel3(actor, array);
                break;

            case 55:
                resetBoard(actor, array);
                break;

            case 56:
                reposition(actor, array);
                break;

            case 57:
                restoreState(actor, array);
                break;

            case 58:
                beginPhase(actor, array);
                break;

            case 59:
                layoutSlots(actor, array);
                break;

            case 60:
                resetLayout(actor, array);
                break;

            case 61:
                prepareTarget(actor);
                break;

            case 62:
                resetRound(actor, array);
                break;

            case 63:
                setupLayout(actor, array);
                break;

            case 64:
                resetPieces(array);
                break;

            case 65:
                setupRound(actor, array);
                break;

            case 66:
                startLevel(actor, array);
                break;

            case 67:
                initTrack(actor, array);
                break;

            case 68:
                initStage(actor, array);
                break;

            case 69:
                planRoute(actor, array);
                break;

            case 70:
                initRoute(actor, array);
                break;

            case 71:
                layoutEntities(actor, array);
                break;

            case 72:
                startLevel2(actor, array);
                break;

            case 73:
                resetLevel(actor, array);
                break;

            case 74:
                restartStage(actor, array);
                break;

            case 75:
                resetSprites(actor, array);
                break;

            case 76:
                initLevel2(actor, array);
                break;

            case 77:
                initLevel(actor, array);
                break;

            case 78:
                prepareRound(array);
                break;

            case 79:
                resetPositions(array);
                break;

            case 80:
                resetStats(actor, array);
                break;

            case 81:
                beginTransition(actor, array);
                break;
        }
    }

    // applies ctl instructions
    private void applyUpdates(int[] ctl, int rows, int cols) {
        int entry = rows * cols;

        for (int i = entry << 1; i < (entry << 1) + (rows << 1); i += 2) {
            params[ctl[i]] = ctl[i + 1];
        }
    }

    private void wander(Actor fog, Actor[] rows) {
        params[4] = 0;
        params[5] = 0;
        params[8] = -1;

        if (GameCanvas.level == 12) {
            // pick a random row and offset
            params[6] = 2 + ((3 - params[6]) << 1);
            if (params[6] > 1) {
                params[6] += GameCanvas.nextRandom() % 2;
            } else {
                params[6] += GameCanvas.nextRandom() % (params[0] - params[6] - 1);
            }
            params[7] = 1 + GameCanvas.nextRandom() % (params[1] - 1);
            params[12] = params[6];
        }
        params[6] = params[12];

        // first layover
        fog.setPosition(rows[params[6]].posX, posY + params[7] * params[3]);

        // repaint
        GameEngine.setTimeLimit(params[11] * (params[10] + params[0]), true);
    }

    private void scroll(Actor p2, Actor[] snakes) {
        int limit = params[4];
        int trigger = params[5];
        int row = params[0];
        int maxLen = params[10];

        // key pressed?
        if ((GameCanvas.pressedKeys == 0 || p2.params[9] == 1)) {
            if (trigger % params[11] == 0) {
                if (trigger > 0) {
                    params[4]++;
                }
                limit = params[4];

                // update snake
                for (int y = limit; y >= 0 && y >= limit - maxLen; y--) {
                    if (y >= row) {
                        continue;
                    }

                    snakes[y].redraw();
                    if (y == limit - maxLen) {
                        // blank
                        snakes[y].variant = 0;
                        snakes[y].posY = snakes[y].baseY;
                    } else {
                        // next variant
                        snakes[y].variant = 1;

                        if (limit == y) {
                            // fore
                            snakes[y].posY = snakes[y].baseY + 6 * (maxLen >> 1);
                        } else if (limit - y <= maxLen >> 1) {
                            // up
                            snakes[y].posY = snakes[y].posY - 6;
                        } else {
                            // down
                            snakes[y].posY = snakes[y].posY + 6;
                        }
                    }
                }

                // animate foremost component
                p2.animate();

                // end of level?
                if (limit - maxLen >= row) {
                    tryAdvance(p2, true);
                    return;
                }
            } else if (p2.params[9] == 0) {
                p2.animate();
            }
            // add to normal counter
            params[5]++;
        } else {
            // begin advance
            p2.setFrameIndex((params[10] == 3) ? 3 + p2.baseFrame : 4 + p2.baseFrame);
            p2.setState(1);
            p2.setData(9, 1);
            // mark block
            params[8] = params[5];

            // mark user
            if (params[6] > limit - params[10] &&
                    params[6] <= limit) {
                GameEngine.moveStep = 3 - ((limit - params[6]) < 3 ? (limit - params[6]) : 2);
            } else {
                GameEngine.moveStep = 0;
                tryAdvance(p2, true);
            }
        }
    }

    // tower
    private void paintRow(Graphics g, Actor row, Actor[] towers, int mode) {
        int i, j;

        // clip
        g.setClip(0, 48, 240, posY + params[1] * params[3] - 48);

        // spines
        for (j = 0; j < params[0]; j++) {
            // force render
            if (mode == 1 || GameEngine.state == 0 || dirty) {
                towers[j].dirty = true;
            }

            // drawing
            if (!towers[j].dirty && (!dirty || mode != 0) && (!row.dirty || j != params[6])) {
                continue;
            }

            if (dirty) {
                towers[j].dirty = true;
            }
            towers[j].sprite.highlighted = (towers[j].variant == 0) ? 1 : 0;

            if (j == params[6]) {
                // spine with the moving component inserted
                for (i = 0; i < params[1]; i++) {
                    if (params[7] == i) {
                        if (mode != 1) {
                            row.dirty = true;
                            row.drawSprite(g);
                        }
                    } else {
                        towers[j].sprite.paint(g, (params[7] > i) ? 4 + i : 4 + i - 1, towers[j].variant, towers[j].posX, towers[j].posY + i * params[3], 0, 0, 0);
                    }
                }
            } else {
                // vertical spine
                towers[j].drawSprite(g);
            }

            towers[j].dirty = false;
        }
    }

    private void spawn(Actor thrower, Actor[] items) {
        params[0] = 0;
        // random start delay
        params[1] = 10 + GameCanvas.nextRandom() % 20;
        params[5] = 0;
        params[10] = params[7] + 0;
        params[11] = params[8] + 48;

        thrower.setPosition(items[2 + params[3]].posX, items[2 + params[3]].posY);
        items[items.length - 2].setFrameIndex(GameEngine.markerFrame);
        items[items.length - 1].setFrameIndex(GameEngine.markerFrame);
        items[1].setState(3);
        items[0].dirty = false;

        GameEngine.setTimeLimit(params[1] + 240 / params[6], true);
    }

    private void updateSpawn(Actor thrower, Actor[] items) {
        boolean hit = false;
        int startX = items[1].posX;

        // key pressed?
        if (GameCanvas.pressedKeys != 0 && thrower.params[9] != 1) {
            if (thrower.params[9] == 0) {
                thrower.setFrameIndex(thrower.baseFrame + 3);
                thrower.setState(1);
                thrower.setData(9, 2);
            }
        } else if (params[0] >= params[1]) {
            if (params[0] == params[1]) {
                items[0].setState(2);
            } else {
                items[0].animate();
            }

            // move the projectile along its path
            if (startX >= params[10]) {
                items[1].animate();
                int x = items[1].posX + params[9] * params[6];
                int y = interpolateY(items[1].originX, items[1].baseY, params[10], params[11], x);
                items[1].setPosition(x, y);
            } else {
                items[1].dirty = true;
            }
        }
        thrower.animate();

        // the others react when the projectile reaches them
        for (int i = 2; i < items.length - 2; i++) {
            if (i != 2 + params[3]) {
                if (collides(items[i], items[1], startX) && items[i].params[9] > 0) {
                    if (i == 2 || GameCanvas.nextRandom() % 2 == 0) {
                        items[i].setState(1);
                    }
                    items[i].params[9] = 0;
                }
                items[i].animate();
            }
        }

        if (thrower.params[9] == 2 && (thrower.timer == 0 || thrower.isLastFrame())) {
            if (params[5] < params[4]) {
                params[5]++;
                hit = collides(thrower, items[1], startX);
            } else {
                thrower.setState(4);
                thrower.setData(9, 1);
            }
        }

        if (hit || GameEngine.moveStep > 0 || items[1].posX < params[10]) {
            if (hit) {
                int grade = (params[4] - params[5]) / (params[4] / 3);
                GameEngine.moveStep = 1 + (grade == 3 ? 2 : grade);
                items[1].state++;
                items[1].setState(1);
            }
            if ((thrower.params[9] == 0 || thrower.timer == 0 || thrower.isLastFrame()) &&
                    (GameEngine.moveStep > 0 || items[2].timer == 0)) {
                tryAdvance(thrower, true);
            }
        }
        params[0]++;
    }

    // track
    private void paintAll(Graphics g, Actor fence, Actor[] snakes, int mode) {
        int i;
        boolean viewport;

        // outer border
        if (mode == 1) {
            // overlay
            snakes[snakes.length - 2].dirty = true;
            snakes[snakes.length - 2].drawSprite(g);
        }

        // neighbors
        if (fence.dirty && params[3] < params[2] - 1) {
            snakes[1 + params[3] + 2].dirty = true;
        }
        if (fence.dirty && params[3] < params[2] - 1) {
            snakes[1 + params[3]].dirty = true;
        }

        if (snakes[2].dirty && params[3] > 1) {
            snakes[3].dirty = true;
        }

        for (i = 0; i < snakes.length - 2; i++) {
            // screen refreshing
            if (mode == 1 || dirty || GameEngine.state == 0) {
                if (i > 1 && i != 2 + params[3]) {
                    if (mode == 1) {
                        snakes[i].reset();
                    } else {
                        snakes[i].dirty = true;
                    }
                } else if (i > 1) {
                    snakes[i].dirty = false;
                }
            }

            viewport = (i > 1 && snakes[i].dirty == true);

            // draw appropriate sprite
            snakes[i].drawSprite(g);

            // redraw the top layer over the changed piece
            if (viewport && mode != 1) {
                setClipToFrame(g, snakes[i].sprite, snakes[i].state, snakes[i].variant, snakes[i].posX, snakes[i].posY);
                snakes[snakes.length - 1].dirty = true;
                snakes[snakes.length - 1].drawSprite(g);
                GameEngine.setClipMain(g);
            }
        }

        if (mode != 1) {
            fence.dirty = true;
            fence.drawSprite(g);
            setClipToFrame(g, fence.sprite, fence.state, fence.variant, fence.posX, fence.posY);
        }
        snakes[snakes.length - 1].dirty = true;
        snakes[snakes.length - 1].drawSprite(g);
    }
}
