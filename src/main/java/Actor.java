import javax.microedition.lcdui.Graphics;

public final class Actor {

    /**
     * Indexed by params[0] in loadGraphics. A null entry has no resource, so an actor whose
     * params[0] selects it must never load graphics.
     */
    public static final String[] spriteNames = {
            "m3_0", "m1_0", "m2_0",                 // 0, 1, 2
            "m0", "m7", "m3_1",                     // 3, 4, 5
            "m1_1", "m2_1", "m3_2",                 // 6, 7, 8
            null, "m2_2", null,                     // 9, 10, 11
            null, "m2_3"                            // 12, 13
    };

    /**
     * Mole holes are actors[0..3]. The mole code also loops 0..3 and wraps slot 3 back to 0, so
     * changing this alone is not enough.
     */
    private static final int SLOT_COUNT = 4;

    /**
     * Width of the play area. Its height runs from y 48 to 280 (232 pixels), and those numbers are
     * written out by hand throughout the class.
     */
    private static final int VIEW_W = 240;
    private static final int HUD_H = 20;

    /* tech */
    public int type;
    /**
     * True while the actor must be drawn in the next paint. drawSprite clears it after drawing.
     */
    public boolean dirty;
    /* graphics */
    public Sprite sprite;
    public int frame;
    public int anim;
    public int posX;
    public int posY;
    /* logic */
    public int[] params;
    /**
     * Index of the frame within anim that is shown now.
     */
    public int aframe;
    public int counter;
    /**
     * See animate for what each mode does. A mode of 0 or below means stopped.
     */
    public int playMode;
    public int baseAnim;//initial animation
    public int originX;
    public int originY;//initial position

    /* creates a dynamic object
     * */
    public Actor(int actorType, int x, int y, int[] data) {
        dirty = true;
        type = actorType;
        posX = x;
        posY = y;
        params = data;
        sprite = null;
        frame = -1;
        anim = -1;

        int[] arr;

        // padding
        switch (type) {
            // Types 23 and 25 get params[0] * params[1] (or params[2] * params[1]) extra zeroed
            // cells after the given data. The array passed in is not modified; params is replaced
            // by the longer copy.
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

            // params[0] < 0 means no sprite. Types 37 and 100 and data shorter than 4 keep frame
            // and anim at -1. Otherwise params[3] is the static frame and params[4] the animation;
            // type 38 takes only the frame.
            default:
                // check sprite
                if (params[0] < 0 || type == 37 || type == 100 ||
                        params.length <= 3) {
                    break;
                }
                // set frame/animation
                frame = params[3];
                if (type == 38 || params.length <= 4) {
                    break;
                }
                anim = params[4];
                break;
        }

        // initial position
        originX = posX;
        originY = posY;
        // The origin and baseAnim are taken after the switch, so reset() returns to what the data
        // selected.
        baseAnim = anim;
    }

    /* creates a dynamic object
     * */
    public Actor(int x, int y, int id, Sprite sprite) {
        // The delegated call sees {0, 0, -1, id}, which sets frame to id and records anim -1 as
        // baseAnim. The lines below make id the animation instead and record the origin again.
        this(35, x, y, new int[]{0, 0, -1, id});

        // set sprite
        this.sprite = sprite;
        frame = -1;
        anim = id;
        originX = posX;
        originY = posY;
        baseAnim = anim;
    }

    /* destroys the object
     * */
    public final void release() {
        sprite = null;
        params = null;
    }

    /**
     * Claims cell src[params[0]][params[2]] for state params[1], and uses the row argument to hold
     * the cell's previous value. It returns 0 when params[0] < 0, when params[1] is not 1 and row
     * differs from col, or when the cell holds 1 or a value of 25 or more; those cells are left
     * unchanged. It returns 1 only when the cell was -1 and params[1] is not -1. Any other
     * previous value is overwritten but still returns 0.
     */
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

    /**
     * Cell values of 25 and up select sprites[value - 25] with mode 1. Values 0..24 select
     * sprites[value] with mode 0, but only when row equals col. Values of -1 and below change
     * nothing. Example: 27 gives sprites[2] with mode 1. The mode is written back to params[1].
     */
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

        if (type == 37) {
            // Text is centred in the play area below y 48: a glyph height of 20 gives 48 + (232 -
            // 20) / 2 = 154. layoutText then measures the text with the new sprite.
            originY = 48 + ((232 - (sprite.moduleHeights[0] & 0xFF)) >> 1);
            posY = originY;
            layoutText();
        }
    }

    /* loads the graphics
     * */
    public final void loadGraphics(int dest) {
        // Two chunks per entry: with params[2] = 0 and params[3] = 3 it reads chunks 7 and 8. The
        // stream is closed before the tile set is built, and the second chunk is passed first.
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
        // Restores what the constructors recorded and stops playback. The switch then restores
        // per-type state.
        int i;

        // restore state
        posX = originX;
        posY = originY;
        anim = baseAnim;
        dirty = true;
        counter = aframe = playMode = 0;

        switch (type) {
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
                // Text starts half its measured width (params[7]) left of x 0, so tryAdvance
                // slides it in from the left.
                posX = 0 - (params[7] >> 1);
                break;

            case 36:
                // params[7] is a start delay in ticks, copied into the countdown params[8]. A
                // value of 0 or more keeps the actor hidden until updateMotion moves params[8] to
                // -1.
                if ((params[8] = params[7]) >= 0) {
                    dirty = false;
                }
                break;
        }
    }

    /**
     * Arms checkCrossing. params[1] picks the axis (0 for X, else Y), params[4] is the target's
     * starting coordinate on that axis, params[5] = 1 enables the check, and params[3] counts
     * crossings from 0.
     */
    private void linkTarget(Actor target) {
        if (params[1] == 0) {
            params[4] = target.originX;
        } else {
            params[4] = target.originY;
        }
        params[5] = 1;
        params[3] = 0;
    }

    /* sets the animation
     * */
    public final void setAnim(int id) {
        // redraw
        redraw();
        // setting
        anim = id;
    }

    public final void setPlayMode(int mode) {
        // redraw
        redraw();
        // setting
        aframe = (mode <= 3) ? 0 : sprite.frameCount(anim) - 1;
        counter = 0;
        playMode = mode;
    }

    public final void resetPlayMode() {
        // params[5] holds the mode to restart with. Nothing happens without an animation, or while
        // a type 36 actor is still counting down its delay.
        if (anim < 0 ||
                (type == 36 && params[8] >= 0)
                ) {
            return;
        }
        setPlayMode(params[5]);
    }

    public final void stopAnim() {
        // Only modes 1 and 4 keep the actor dirty; for 2 and 5 this also clears a dirty flag set
        // earlier. After a stop in animate the frame held is the one already shown, so nothing new
        // needs drawing.
        dirty = (playMode == 1 || playMode == 4);
        playMode = 0;
    }

    private void setAframe(int frame) {
        // redraw
        redraw();
        // setting
        aframe = frame;
    }

    private int getFrameCount() {
        return sprite.frameCount(anim);
    }

    /**
     * Play modes: 1 and 2 play forward once, 3 loops forward, 4 and 5 play backward once, 6 loops
     * backward. Modes 1 and 4 leave the actor dirty when they stop; 2 and 5 do not (see stopAnim).
     */
    public final void animate() {
        int time, limit;

        if (playMode <= 0) {
            return;
        }

        // sync
        if ((time = sprite.frameDuration(anim, aframe)) == 0) {
            return;
        }
        // counter counts calls on the current frame. With duration 3 the frame changes on the
        // third call; until then the actor is only marked dirty, so it is drawn every frame
        // without queuing a repaint area.
        if ((++counter) < time) {
            dirty = true;
            return;
        }
        // redraw runs before aframe changes, so the area of the old frame is what gets recorded.
        redraw();
        counter = 0;
        aframe = playMode <= 3 ? aframe + 1 : aframe - 1;

        // check limits
        limit = sprite.frameCount(anim);
        // Past the end, loop mode 3 restarts at 0. The other forward modes stop on the last frame
        // (aframe - 1 equals frameCount - 1 here).
        if (aframe >= limit) {
            if (playMode != 3) {
                stopAnim();
                limit = aframe - 1;
            } else {
                limit = 0;
            }
            aframe = limit;
        } else if (aframe < 0) {
            if (playMode == 6) {
                limit--;
            } else {
                stopAnim();
                limit = 0;
            }
            aframe = limit;
        }
    }

    /**
     * Last frame in the playing direction: frameCount - 1 for forward modes, 0 for backward ones.
     */
    private boolean isLastFrame() {
        return (aframe == (playMode <= 3 ? sprite.frameCount(anim) - 1 : 0));
    }

    public final void draw(Graphics g) {
        sprite.paint(g, anim, aframe, posX, posY, 0, 0, 0);
    }

    /**
     * Type 36 and 37 actors count as drawable even without an animation.
     */
    public final boolean hasSprite() {
        if (anim < 0 && type != 36 &&
                type != 37) {
            return false;
        }
        return true;
    }

    /* flags object for redrawing
     * */
    public final void redraw() {
        // Callers run this before moving an actor or changing its frame. In render mode 1 it
        // records the area the actor covers now, so that area gets repainted. An actor already
        // dirty has been recorded and returns early. A type 36 actor still waiting (params[8] >=
        // 0) is not shown, so it records nothing.
        if (dirty || (type == 36 && params[8] >= 0)) {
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
        if (type == 37) {
            // Text actors (type 37) register a strip 300 wide that starts at posY + params[9] and
            // is params[8] high, the extent computed by layoutText.
            GameEngine.addClipRect(0, posY + params[9], 300, params[8]);
        } else {
            GameEngine.drawFrameAt(sprite, anim, aframe, posX, posY);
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
        // Every call passes row 0, so slot col maps to params[9 + col].
        return params[9 + row * col + col];
    }

    // sets data at cell row/col
    private void setDataAt(int value, int row, int col) {
        params[9 + row * col + col] = value;
    }

    // returns cell row/col
    private int getCell(int row, int col) {
        // params[2] is the row width: cell (1, 2) of a 3-wide grid is params[4 + 3 + 2] =
        // params[9].
        return params[4 + row * params[2] + col];
    }

    // sets cell row/col index
    private void setCell(int row, int col, int entry) {
        params[4 + row * params[2] + col] = entry;
    }

    // performs an action
    public final void perform(Actor actor, Actor[] array, int[] ctl, int rows, int cols) {
        // ctl entries are applied before the set-up handler runs, so they can override the params
        // it reads.
        applyUpdates(ctl, rows, cols);
        dirty = true;

        switch (type) {
            case 50:
                initWave(actor, array);
                break;

            case 51:
                initBallReach(actor, array);
                break;

            case 52:
                initCarts(actor, array);
                break;

            case 53:
                initWallClimb(actor, array);
                break;

            case 54:
                initSignLanes(actor, array);
                break;

            case 55:
                resetBoard(actor, array);
                break;

            case 56:
                reposition(actor, array);
                break;

            case 57:
                initMoleHoles(actor, array);
                break;

            case 58:
                beginPhase(actor, array);
                break;

            case 59:
                initJuggle(actor, array);
                break;

            case 60:
                resetLayout(actor, array);
                break;

            case 61:
                initDrum(actor);
                break;

            case 62:
                initBlades(actor, array);
                break;

            case 63:
                setupLayout(actor, array);
                break;

            case 64:
                initRopeClimb(array);
                break;

            case 65:
                setupRound(actor, array);
                break;

            case 66:
                initTargetThrow(actor, array);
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
                initChase(actor, array);
                break;

            case 71:
                layoutEntities(actor, array);
                break;

            case 72:
                initWeight(actor, array);
                break;

            case 73:
                resetLevel(actor, array);
                break;

            case 74:
                reset(actor, array);
                break;

            case 75:
                resetSprites(actor, array);
                break;

            case 76:
                initCartRide(actor, array);
                break;

            case 77:
                initLevel(actor, array);
                break;

            case 78:
                initBridgeWalk(array);
                break;

            case 79:
                resetPositions(array);
                break;

            case 80:
                resetStats(actor, array);
                break;

            case 81:
                initFlagHaul(actor, array);
                break;
        }
    }

    // applies ctl instructions
    private void applyUpdates(int[] ctl, int pairCount, int level) {
        // ctl is a flat list of (index, value) pairs, grouped in blocks of pairCount per level,
        // and block level is applied. With pairCount 3 and level 2, ctl[12..17] sets three params.
        int firstPair = pairCount * level;

        for (int i = firstPair << 1; i < (firstPair << 1) + (pairCount << 1); i += 2) {
            params[ctl[i]] = ctl[i + 1];
        }
    }

    private void initWave(Actor player, Actor[] towers) {
        params[4] = 0;
        params[5] = 0;
        params[8] = -1;

        // Screen 12 draws new random values. Other screens reuse the tower saved in params[12] and
        // the current params[7].
        if (GameCanvas.screen == 12) {
            // pick a random row and offset
            params[6] = 2 + ((3 - params[6]) << 1);
            if (params[6] > 1) {
                params[6] += GameCanvas.nextRandom() % 2;
            } else {
                params[6] += GameCanvas.nextRandom() % (params[0] - params[6] - 1);
            }
            // The player's row is 1..params[1] - 1, never the top row 0.
            params[7] = 1 + GameCanvas.nextRandom() % (params[1] - 1);
            params[12] = params[6];
        }
        params[6] = params[12];

        // first layover
        player.setPosition(towers[params[6]].posX, posY + params[7] * params[3]);

        // repaint
        GameEngine.setTimeLimit(params[11] * (params[10] + params[0]), true);
    }

    /**
     * params[4] is the index of the wave's head tower and params[5] a tick counter. The head
     * advances every params[11] ticks, never on tick 0. params[0] counts the towers, params[10]
     * the wave length.
     */
    private void updateWave(Actor player, Actor[] towers) {
        int limit = params[4];
        int trigger = params[5];
        int towerCount = params[0];
        int maxLen = params[10];

        // key pressed?
        if (GameCanvas.pressedKeys == 0 || player.params[9] == 1) {
            // The wave runs only while no key is pressed or the player has already committed
            // (player.params[9] == 1).
            if (trigger % params[11] == 0) {
                if (trigger > 0) {
                    params[4]++;
                }
                limit = params[4];

                // update snake
                for (int i = limit; i >= 0 && i >= limit - maxLen; i--) {
                    // Covers the head and the params[10] towers behind it. The head drops by 6 *
                    // length / 2, the front half rises 6 a step and the rest sinks 6. With length
                    // 4 a tower's offset below originY goes 12, 6, 0, 6, then back to 0 when the
                    // tail leaves it.
                    if (i >= towerCount) {
                        continue;
                    }

                    towers[i].redraw();
                    if (i == limit - maxLen) {
                        // blank
                        towers[i].aframe = 0;
                        towers[i].posY = towers[i].originY;
                    } else {
                        // next aframe
                        towers[i].aframe = 1;

                        if (limit == i) {
                            // fore
                            towers[i].posY = towers[i].originY + 6 * (maxLen >> 1);
                        } else if (limit - i <= maxLen >> 1) {
                            // up
                            towers[i].posY = towers[i].posY - 6;
                        } else {
                            // down
                            towers[i].posY = towers[i].posY + 6;
                        }
                    }
                }

                // animate foremost component
                player.animate();

                // end of level?
                if (limit - maxLen >= towerCount) {
                    // The round ends once the tail has passed the last tower.
                    endRound(player, true);
                    return;
                }
            } else if (player.params[9] == 0) {
                player.animate();
            }
            // add to normal counter
            params[5]++;
        } else {
            // begin advance
            player.setAnim((params[10] == 3) ? 3 + player.baseAnim : 4 + player.baseAnim);
            player.setPlayMode(1);
            player.setData(9, 1);
            // mark block
            params[8] = params[5];

            // mark user
            if (params[6] > limit - params[10] &&
                    params[6] <= limit) {
                // A press while the wave covers the player's tower is graded by how far the head
                // is past it: 0 towers gives 3, 1 gives 2, 2 or more gives 1. A press outside the
                // wave scores 0 and ends the round.
                GameEngine.moveStep = 3 - ((limit - params[6]) < 3 ? (limit - params[6]) : 2);
            } else {
                GameEngine.moveStep = 0;
                endRound(player, true);
            }
        }
    }

    // tower
    private void paintTowers(Graphics g, Actor player, Actor[] towers, int mode) {
        // The clip runs from y 48 to the bottom of the last row, posY + params[1] * params[3].
        int i, j;

        // clip
        g.setClip(0, 48, VIEW_W, posY + params[1] * params[3] - 48);

        // spines
        for (j = 0; j < params[0]; j++) {
            // force render
            if (mode == 1 || GameEngine.state == 0 || dirty) {
                towers[j].dirty = true;
            }

            // drawing
            if (!towers[j].dirty && (!dirty || mode != 0) && (!player.dirty || j != params[6])) {
                // A tower is skipped unless it is dirty, a full repaint is requested in pass 0, or
                // it is the player's tower and the player changed.
                continue;
            }

            if (dirty) {
                towers[j].dirty = true;
            }
            // Palette 1 for towers the wave is not on (aframe 0), palette 0 for raised ones.
            towers[j].sprite.palette = (towers[j].aframe == 0) ? 1 : 0;

            if (j == params[6]) {
                // spine with the moving component inserted
                for (i = 0; i < params[1]; i++) {
                    if (params[7] == i) {
                        if (mode != 1) {
                            player.dirty = true;
                            player.drawSprite(g);
                        }
                    } else {
                        // Segments above the player use anim 4 + i and those below 4 + i - 1, so
                        // the segments stay in order around the gap. With the player in row 2,
                        // rows 0, 1 and 3 use anims 4, 5 and 6.
                        towers[j].sprite.paint(g, (params[7] > i) ? 4 + i : 4 + i - 1, towers[j].aframe, towers[j].posX, towers[j].posY + i * params[3], 0, 0, 0);
                    }
                }
            } else {
                // vertical spine
                towers[j].drawSprite(g);
            }

            towers[j].dirty = false;
        }
    }

    /**
     * params[1] is a random start delay of 10..29 ticks, and the projectile's path ends at
     * (params[7], params[8] + 48). params[3] is the player's slot; slots start at items[2], and
     * the last two items are the border and the top layer.
     */
    private void initBallReach(Actor player, Actor[] items) {
        params[0] = 0;
        // random start delay
        params[1] = 10 + GameCanvas.nextRandom() % 20;
        params[5] = 0;
        params[10] = params[7];
        params[11] = params[8] + 48;

        player.setPosition(items[2 + params[3]].posX, items[2 + params[3]].posY);
        items[items.length - 2].setAnim(GameEngine.markerFrame);
        items[items.length - 1].setAnim(GameEngine.markerFrame);
        items[1].setPlayMode(3);
        items[0].dirty = false;

        // The value passed is the delay plus 240 / params[6], the ticks a projectile at speed
        // params[6] needs to cross 240 pixels.
        GameEngine.setTimeLimit(params[1] + 240 / params[6], true);
    }

    private void updateBallReach(Actor player, Actor[] items) {
        boolean hit = false;
        int startX = items[1].posX;

        // key pressed?
        if (GameCanvas.pressedKeys != 0 && player.params[9] != 1) {
            if (player.params[9] == 0) {
                player.setAnim(player.baseAnim + 3);
                player.setPlayMode(1);
                player.setData(9, 2);
            }
        } else if (params[0] >= params[1]) {
            // params[0] counts ticks. items[0] starts on the tick the delay ends and animates on
            // the ticks after.
            if (params[0] == params[1]) {
                items[0].setPlayMode(2);
            } else {
                items[0].animate();
            }

            // move the projectile along its path
            if (startX >= params[10]) {
                // The projectile moves params[9] * params[6] a tick along the line from its origin
                // to (params[10], params[11]). It keeps moving until its x drops below params[10].
                items[1].animate();
                int x = items[1].posX + params[9] * params[6];
                int y = lerp(items[1].originX, items[1].originY, params[10], params[11], x);
                items[1].setPosition(x, y);
            } else {
                items[1].dirty = true;
            }
        }
        player.animate();

        // the others react when the projectile reaches them
        for (int i = 2; i < items.length - 2; i++) {
            // Other slots react once the projectile's path reaches them. The first slot always
            // reacts, the rest half the time. Their params[9] is cleared so each reacts only once.
            if (i != 2 + params[3]) {
                if (overlapsAlong(items[i], items[1], startX) && items[i].params[9] > 0) {
                    if (i == 2 || GameCanvas.nextRandom() % 2 == 0) {
                        items[i].setPlayMode(1);
                    }
                    items[i].params[9] = 0;
                }
                items[i].animate();
            }
        }

        // After the swing, params[5] counts ticks of the hit window up to params[4], with a hit
        // test on each tick. When the window closes the swing plays backward.
        if (player.params[9] == 2 && (player.playMode == 0 || player.isLastFrame())) {
            if (params[5] < params[4]) {
                params[5]++;
                hit = overlapsAlong(player, items[1], startX);
            } else {
                player.setPlayMode(4);
                player.setData(9, 1);
            }
        }

        if (hit || GameEngine.moveStep > 0 || items[1].posX < params[10]) {
            if (hit) {
                // Earlier hits score higher, with params[4] / 3 as the band width, so params[4]
                // must be at least 3. With params[4] = 9, window ticks 1..3 give moveStep 3, ticks
                // 4..6 give 2 and ticks 7..9 give 1.
                int grade = (params[4] - params[5]) / (params[4] / 3);
                GameEngine.moveStep = 1 + (grade == 3 ? 2 : grade);
                items[1].anim++;
                items[1].setPlayMode(1);
            }
            // The round ends only once the swing is over and either a grade was given or the first
            // other slot has stopped.
            if ((player.params[9] == 0 || player.playMode == 0 || player.isLastFrame()) &&
                    (GameEngine.moveStep > 0 || items[2].playMode == 0)) {
                endRound(player, true);
            }
        }
        params[0]++;
    }

    // track
    private void paintAll(Graphics g, Actor player, Actor[] items, int mode) {
        // Draw order: the border (full paint only), then each slot with the top layer redrawn over
        // it if it changed, then the player, then the top layer once more.
        int i;
        boolean changed;

        // outer border
        if (mode == 1) {
            // overlay
            items[items.length - 2].dirty = true;
            items[items.length - 2].drawSprite(g);
        }

        // neighbors
        if (player.dirty && params[3] < params[2] - 1) {
            // The player's neighbours, items[1 + params[3]] and items[3 + params[3]], are marked
            // dirty along with it.
            items[1 + params[3] + 2].dirty = true;
        }
        if (player.dirty && params[3] > 0) {
            items[1 + params[3]].dirty = true;
        }

        if (items[2].dirty && params[3] > 1) {
            items[3].dirty = true;
        }

        for (i = 0; i < items.length - 2; i++) {
            // screen refreshing
            if (mode == 1 || dirty || GameEngine.state == 0) {
                // On a full paint the other slots go back to their start, while the player's own
                // slot is left undrawn because the player stands in it.
                if (i > 1 && i != 2 + params[3]) {
                    if (mode == 1) {
                        items[i].reset();
                    } else {
                        items[i].dirty = true;
                    }
                } else if (i > 1) {
                    items[i].dirty = false;
                }
            }

            changed = i > 1 && items[i].dirty;

            // draw appropriate sprite
            items[i].drawSprite(g);

            // redraw the top layer over the changed piece
            if (changed && mode != 1) {
                setClipToFrame(g, items[i].sprite, items[i].anim, items[i].aframe, items[i].posX, items[i].posY);
                items[items.length - 1].dirty = true;
                items[items.length - 1].drawSprite(g);
                GameEngine.setClipMain(g);
            }
        }

        if (mode != 1) {
            player.dirty = true;
            player.drawSprite(g);
            setClipToFrame(g, player.sprite, player.anim, player.aframe, player.posX, player.posY);
        }
        items[items.length - 1].dirty = true;
        items[items.length - 1].drawSprite(g);
    }

    /**
     * params[16] is the number of goods kinds, whose anims start at params[15]. params[12] is the
     * wanted kind shown by actors[3]; params[13] is the kind carried by actors[1] on the cart
     * actors[0].
     */
    private void initCarts(Actor player, Actor[] actors) {
        int goodsW;

        params[4] = 0;
        player.reset();
        params[12] = GameCanvas.nextRandom() % params[16];
        actors[3].anim = params[12] + params[15];
        // With at least 3 kinds the offset is 1..params[16] - 2 modulo params[16], so the cart's
        // goods differ from the wanted kind. With 5 kinds and wanted kind 3 the goods are 4, 0 or
        // 1.
        params[13] = ((params[16] < 3) ? params[12] + 1 : params[12] + 1 + GameCanvas.nextRandom() % (params[16] - 2)) % params[16];

        actors[1].anim = params[13] + params[15];
        params[14] = -1;

        goodsW = Actor.frameWidth(actors[1].sprite, actors[1].anim, actors[1].aframe);
        int goodsH = Actor.frameHeight(actors[1].sprite, actors[1].anim, actors[1].aframe);
        int wantedW = Actor.frameWidth(actors[3].sprite, actors[3].anim, actors[3].aframe);
        int wantedH = Actor.frameHeight(actors[3].sprite, actors[3].anim, actors[3].aframe);

        // params[11] -1 means the cart enters from the left, just off screen, with anim 4; +1
        // means it enters from x 243 with anim 5. Goods are centred in a 32 x 24 box, shifted 20
        // when the cart comes from the left.
        if ((GameCanvas.nextRandom() % 2) == 0) {
            params[11] = -1;
            actors[0].anim = 4;
            actors[0].posX = -(Actor.frameWidth(actors[0].sprite, actors[0].anim, actors[0].aframe) + 3);
            actors[1].posX = (actors[0].posX + 20) + ((32 - goodsW) >> 1);
        } else {
            params[11] = 1;
            actors[0].anim = 5;
            actors[0].posX = 243;
            actors[1].posX = actors[0].posX + ((32 - goodsW) >> 1);
        }
        actors[1].posY = actors[0].posY + ((24 - goodsH) >> 1);

        // draw the other ground columns into the back buffer
        for (int i = 4; i < actors.length; i++) {
            // Every ground column except the player's is drawn once into the back buffer with
            // palette 1, each clipped to its own column of width params[2].
            if (i != (3 + params[5] + 1)) {
                GameEngine.backGraphics.setClip((i - 4) * params[2], posY, params[2], params[1] * params[3]);
                actors[i].sprite.palette = 1;
                actors[i].drawSprite(GameEngine.backGraphics);
            }
        }
        player.setPosition(actors[3 + params[5] + 1].posX, actors[3 + params[5] + 1].posY + params[6] * params[3]);
        actors[2].anim = 8;
        actors[2].setPosition(params[2] * (params[5] + 1), posY - actors[3].sprite.frameHeight(0) + params[3] * params[6] - 5);
        actors[3].setPosition(actors[2].posX + ((32 - wantedW) >> 1), actors[2].posY + ((24 - wantedH) >> 1));
        actors[0].setPlayMode(3);
        actors[1].setPlayMode(3);
        actors[2].dirty = false;
        actors[3].dirty = false;
        // The value passed covers params[9] passes of the cart, each (cart width + 3 + 240 +
        // params[7]) / params[7] ticks, plus params[10] - 1 waiting ticks per pass.
        GameEngine.setTimeLimit((params[9] * (Actor.frameWidth(actors[0].sprite, actors[0].anim, actors[0].aframe) + 3 + VIEW_W + params[7]) / params[7]) + (params[9] * params[10] - params[9]), true);
    }

    private void updateCars(Actor player, Actor[] actors) {
        player.animate();
        actors[2].animate();
        actors[3].animate();
        actors[0].animate();
        actors[1].animate();

        if (GameCanvas.pressedKeys != 0 && player.params[9] != 1) {
            player.setAnim(player.baseAnim + 3);
            player.setPlayMode(2);
            player.setData(9, 1);
            actors[2].anim = 6;

            int per;
            // A hit needs matching goods and the cart at least partly on screen. per is the share
            // of the 240-pixel width the cart's centre has already crossed: below 45 scores 3,
            // below 75 scores 2, later 1. A cart from the left centred at x 60 gives 25, so 3.
            if (params[13] == params[12] && (actors[0].posX <= VIEW_W) && (actors[0].posX >= -Actor.frameWidth(actors[0].sprite, actors[0].anim, actors[0].aframe))) {
                int car_centerXpos = actors[0].posX + (Actor.frameWidth(actors[0].sprite, actors[0].anim, actors[0].aframe) >> 1);

                if (params[11] < 0) {
                    per = 100 - (100 * (VIEW_W - car_centerXpos) / VIEW_W);
                } else {
                    per = 100 * (VIEW_W - car_centerXpos) / VIEW_W;
                }
                per = (per < 45) ? 3 : ((per < 75) ? 2 : 1);
            } else {
                per = 0;
            }
            GameEngine.moveStep = per;

            if (actors[0].isOnScreen()) {
                int goodsW = Actor.frameWidth(actors[1].sprite, actors[1].anim, actors[1].aframe);
                int cartW = Actor.frameWidth(actors[0].sprite, actors[0].anim, actors[0].aframe);

                if (params[11] < 0) {
                    if (actors[0].posX > 43) {
                        params[11] = 1;
                        if (actors[0].posX > (VIEW_W - cartW)) actors[0].posX = VIEW_W - cartW;
                        if (actors[0].posX < 0) actors[0].posX = 0;
                        actors[0].anim = 5;
                        actors[1].posX = actors[0].posX + ((32 - goodsW) >> 1);
                    } else {
                        actors[0].anim = 4;
                    }
                } else if (params[11] > 0) {
                    if (actors[0].posX < 43) {
                        params[11] = -1;
                        actors[0].anim = 4;
                        if (actors[0].posX > (VIEW_W - cartW)) actors[0].posX = VIEW_W - cartW;
                        if (actors[0].posX < 0) actors[0].posX = 0;
                        actors[1].posX = (actors[0].posX + 20) + ((32 - goodsW) >> 1);
                    } else {
                        actors[0].anim = 5;
                    }
                }
            }

            int goodsW = Actor.frameWidth(actors[1].sprite, actors[1].anim, actors[1].aframe);
            if (GameEngine.moveStep == 0) {

                int cartW = Actor.frameWidth(actors[0].sprite, actors[0].anim, actors[0].aframe);

                GameEngine.layerAnims[GameEngine.layerIndex][3][0].posX = actors[0].posX;
                if ((params[11] > 0) || (params[11] < 0)) {
                    GameEngine.layerAnims[GameEngine.layerIndex][3][0].posX += cartW;
                }
                GameEngine.layerAnims[GameEngine.layerIndex][3][0].posY = 220;

                if (params[11] > 0) {
                    actors[0].anim = 11;
                    actors[1].posX = actors[0].posX + 5 + ((32 - goodsW) >> 1);

                } else if (params[11] < 0) {
                    actors[0].anim = 10;
                    actors[1].posX = actors[0].posX + 20 + ((32 - goodsW) >> 1);
                }
                // A miss sets params[4] to 1000. The blink below runs while it counts to 1024, 24
                // ticks, showing anim 0 or 1 on 2 ticks out of every 6.
                params[4] = 1000;
            } else {
                if (params[11] > 0) actors[0].setAnim(1);
                else if (params[11] < 0)
                    actors[0].setAnim(0);
                actors[1].stopAnim();

                actors[3].posX = actors[0].posX;
                int wantedH = Actor.frameHeight(actors[3].sprite, actors[3].anim, actors[3].aframe);
                actors[3].posY = GameEngine.layerItems[GameEngine.layerIndex][1].posY - wantedH;

                actors[2].stopAnim();
            }
            actors[0].setPlayMode(3);

            // remember where the flight of actors[3] starts
            params[17] = actors[3].posX;
            params[18] = actors[3].posY;
        } else {
            if (params[4] == 1) {
                actors[2].setPlayMode(3);
                actors[3].setPlayMode(3);
            }

            if ((player.params[9] == 1) && (actors[0].isOnScreen() || actors[1].isOnScreen()))
            {
                if (GameEngine.moveStep != 0) {
                    int wantedW = 0;
                    wantedW = Actor.frameWidth(actors[3].sprite, actors[3].anim, actors[3].aframe);
                    // actors[3] flies 7 pixels up a tick along the line from (params[17],
                    // params[18]) to (115 - its width, player.posY + 20). It snaps there, and the
                    // round ends on the next tick.
                    if (actors[3].posY > (player.posY + 20)) {
                        actors[3].posY -= 7;
                        actors[3].posX = inverseLerp(params[17], params[18], (115 - wantedW), player.posY + 20, actors[3].posY);
                        if (actors[3].posY < (player.posY + 20)) {
                            actors[3].posY = player.posY + 20;
                            actors[3].posX = (115 - wantedW);
                        }
                    }
                    else {
                        actors[3].dirty = true;
                        endRound(player, true);
                    }
                }
                else {
                    if (params[4] < 1024) {
                        // blink: alternate between the normal and the kicked frame
                        if (params[4] % 6 < 2) {
                            actors[3].dirty = false;
                            actors[2].dirty = false;
                            actors[1].dirty = false;
                            if (params[11] < 0) {
                                actors[0].anim = 0;
                            } else if (params[11] > 0) {
                                actors[0].anim = 1;
                            }
                            actors[0].dirty = true;
                        } else {
                            if (params[11] < 0) {
                                actors[0].anim = 10;
                            } else if (params[11] > 0) {
                                actors[0].anim = 11;

                            }
                            actors[0].dirty = true;
                        }

                    } else {
                        actors[3].stopAnim();
                        actors[2].stopAnim();
                        actors[1].stopAnim();

                        if (params[11] < 0) {
                            actors[0].anim = 0;
                        } else if (params[11] > 0) {
                            actors[0].anim = 1;
                        }
                        actors[0].dirty = true;

                        endRound(player, true);
                    }
                }
            } else if ((player.params[9] == 1) && player.isLastFrame() && player.anim == (player.baseAnim + 3))
            {
                endRound(player, true);
            }

            // The cart waits until params[4] reaches params[10] - 1, then moves params[7] a tick
            // toward the far side. It stops moving once the player has pressed.
            if (params[4] >= (params[10] - 1) && player.params[9] != 1) {
                int step = (params[11] < 0) ? params[7] : -params[7];
                actors[0].posX += step;
                actors[1].posX += step;
            }

            // Once the cart has left, one pass is used up and params[4] restarts (from -1 to 0
            // after the increment below). With no passes left the time limit is set to 0 and the
            // round ends.
            if (!actors[0].isOnScreen() && params[4] >= (params[10] - 1) && player.params[9] != 1) {
                params[4] = -1;
                params[9]--;

                if (params[9] <= 0) {
                    GameEngine.setTimeLimit(0, true);
                    endRound(player, true);
                }

                int rand;
                // The next goods are a wrong kind when a random 0..99 is above params[8]. The
                // exception is the final pass, which shows the wanted kind if no earlier pass did;
                // params[14] records that one did.
                if (((rand = (GameCanvas.nextRandom()) % 100) > params[8]) && (params[14] >= 0 || params[9] != 1)) {
                    params[13] = ((params[16] < 3) ? params[12] + 1 : params[12] + 1 + (GameCanvas.nextRandom() % (params[16] - 2))) % params[16];
                } else {
                    params[13] = params[12];
                    params[14] = 1;
                }

                actors[1].anim = params[13] + params[15];
                int goodsW = Actor.frameWidth(actors[1].sprite, actors[1].anim, actors[1].aframe);
                int goodsH = Actor.frameHeight(actors[1].sprite, actors[1].anim, actors[1].aframe);

                // The next cart comes from the side opposite the last one.
                if (params[11] > 0) {
                    params[11] = -1;
                    actors[0].anim = 4;
                    actors[0].setPlayMode(3);
                    actors[0].posX = -(Actor.frameWidth(actors[0].sprite, actors[0].anim, actors[0].aframe) + 3);
                    actors[1].posX = actors[0].posX + 20 + ((32 - goodsW) >> 1);
                    actors[1].posY = actors[0].posY + ((24 - goodsH) >> 1);
                    actors[1].setPlayMode(3);
                } else {
                    params[11] = 1;
                    actors[0].anim = 5;
                    actors[0].setPlayMode(3);
                    actors[0].posX = 243;
                    actors[1].posX = actors[0].posX + ((32 - goodsW) >> 1);
                    actors[1].posY = actors[0].posY + ((24 - goodsH) >> 1);
                    actors[1].setPlayMode(3);
                }
            }
        }

        params[4]++;
    }

    private void paintCarts(Graphics g, Actor player, Actor[] actors, int phase) {
        if (phase == 2 && !actors[0].isOnScreen()) GameEngine.layerAnims[GameEngine.layerIndex][3][0].dirty = false;

        if (phase == 1) {
            for (int i = 0; i < actors.length; i++) {
                actors[i].dirty = i > 3 && i != 4 + params[5];
                g.setClip((i - 4) * params[2], posY, params[2], params[1] * params[3]);
                actors[i].drawSprite(g);
            }
        }
        // The player's column is clipped to its width and drawn row by row, with the four ground
        // anims 4..7 repeating down it and the player in row params[6].
        g.setClip(params[2] * params[5], posY, params[2], params[3] * params[1]);

        int row;
        for (row = 0; row < params[1]; row++) {
            if (params[6] == row)
            {
                if (phase != 1) {
                    player.redraw();
                    player.drawSprite(g);
                }
            } else {
                actors[3 + params[5] + 1].sprite.paint(g, 4 + (row % 4), 0, params[5] * params[2], actors[3 + params[5] + 1].posY + (row * params[3]), 0, 0, 0);
            }
        }
        if ((GameEngine.moveStep != 0) && phase == 1) actors[3].dirty = true;
        g.setClip(0, 0, VIEW_W, 300);

        actors[2].drawSprite(g);
        actors[3].drawSprite(g);

        if (dirty) actors[0].dirty = true;
        actors[0].drawSprite(g);
        actors[1].drawSprite(g);
    }

    private void initWallClimb(Actor player, Actor[] actors) {
        int line = 1;
        int k;
        // Skips params[0] groups. Each group header holds its member count in params[2], so the
        // next header is size + 1 further on. Sizes 3 and 2 with params[0] = 2 move line from 1 to
        // 5 to 8.
        for (k = 0; k != params[0]; k++) {
            line += actors[line].params[2]+1;
        }
        params[1] = line;
        params[6] = 0;
        // params[1] is this group's header and params[2] the number of items after its marker at
        // line + 1.
        params[2] = actors[line].params[2]-1;

        GameEngine.setMapRange(actors[line].params[1], actors[line].posX, actors[line].posY, 1, params[0]);
        GameEngine.repositionSprite(player);
        GameEngine.repositionSprite(actors[0]);
        int m = line + 1;
        GameEngine.repositionSprite(actors[m]);

        actors[m].linkTarget(player);
        int itemCount=params[2];
        for (m = line + 1 + 1; m < (line + 1 + 1 + itemCount); m++) {
            GameEngine.repositionSprite(actors[m]);
            actors[m].setPlayMode(3);
        }

        player.posY = 280;
        params[8] = 0;
        params[7] = player.posX;
        // The value passed is enough ticks to scroll from scrollY down to 48 at params[5] a tick.
        GameEngine.setTimeLimit((48 - GameEngine.scrollY) / params[5], true);
    }

    /**
     * Climb: the player first rises to its landing line, then the map scrolls until scrollY is 48,
     * then the player climbs the rest and finishes at y posY. Of the items after the marker, the
     * first params[2] - params[3] are hazards and the rest are pickups counted in params[6].
     */
    private void movePlayer(Actor player, Actor[] actors) {
        int playerX = player.posX, playerY = player.posY;
        int landY = player.originY - GameEngine.scrollY;
        int shift = 0;
        boolean falling = false;
        // A fall (anim base + 3) scrolls 5 a tick until the fall animation stops, then the round
        // ends with no grade set here.
        if (player.anim == (player.baseAnim + 3)) {
            if (player.playMode == 0) {
                player.setAnim(player.baseAnim + 4);
                player.setPlayMode(3);
                endRound(player, false);
                params[8] = -1;
            } else {
                shift = 5;
                GameEngine.scrollMap(0, shift, false);
                playerY -= shift;
                actors[0].setPosition(actors[0].posX, actors[0].posY - shift);
            }
            falling = true;
        } else {
            if (player.posY > landY) {
                playerY += params[5];
                if (playerY < landY) playerY = landY;
            } else if (GameEngine.scrollY > 48) {
                shift = params[5];
                GameEngine.scrollMap(0, shift, false);
                // A scroll that overshoots 48 is replaced by an absolute scroll to 48.
                if (GameEngine.scrollY < 48) GameEngine.scrollMap(0, 48, true);
                actors[0].setPosition(actors[0].posX, actors[0].posY - shift);
            } else {
                playerY += params[5];
                if (player.posY <= posY) {
                    player.setData(9, 2);
                    // Grade by pickups: none gives 1, one gives 2, two or more give 3.
                    GameEngine.moveStep = params[6] > 1 ? 3 : params[6] + 1;
                    actors[0].setAnim(actors[0].baseAnim + 2);
                    actors[0].setPlayMode(3);
                    endRound(player, true);
                }
            }
            // horizontal movement, kept inside the 240 pixel wide screen
            int edge;
            // As elsewhere in this class, 0x1000 or 0x10 moves left and 0x2000 or 0x40 moves
            // right. The frame edge is kept inside 0..240.
            if ((GameCanvas.lastKeys & 0x1000) != 0 || (GameCanvas.lastKeys & 0x10) != 0) {
                playerX -= 8;
                edge = frameCoord(player.sprite, player.anim, player.aframe, playerX, player.posY, 0);
                if (edge < 0) playerX = playerX - edge;
            } else if ((GameCanvas.lastKeys & 0x2000) != 0 || (GameCanvas.lastKeys & 0x40) != 0) {
                playerX += 8;
                edge = frameCoord(player.sprite, player.anim, player.aframe, playerX, player.posY, 1);
                if (edge > VIEW_W) playerX = VIEW_W - (edge - playerX);
            }
        }

        player.animate();
        player.setPosition(playerX, playerY);

        if (!falling) {
            if (actors[params[1] + 1].checkCrossing(player, shift)) {
                player.setAnim(player.baseAnim + 1);
                player.setPlayMode(1);
            } else if (player.playMode == 0) {
                player.setAnim(player.baseAnim);
                player.setPlayMode(3);
            }
        }
        int start = 1 + params[1] + 1, finish = start + params[2], potCount = params[2] - params[3];
        for (int i = start; i < finish; i++) {
            int itemX = actors[i].posX;
            if (!falling) {
                // A hazard whose y is less than 232 above the player's drifts params[4] a tick
                // toward params[7], which is the player's x sampled every 5 ticks.
                if (params[4] > 0
                    && player.posY - actors[i].posY < 232
                    && (i - start) < potCount
                ) itemX = itemX > params[7] ? itemX - params[4] : itemX + params[4];
                if (params[8] % 5 == 0) params[7] = player.posX;
            }
            actors[i].animate();
            actors[i].setPosition(itemX, actors[i].posY - shift);
            if (!falling) {
                boolean collide = collides(player, actors[i]);
                // Touching a hazard starts the fall. Touching a pickup still flagged in params[9]
                // counts it once and stops its animation.
                if ((i - start) < potCount) {
                    if (collide) {
                        player.setAnim(player.baseAnim + 3);
                        player.setPlayMode(1);
                        actors[i].setAnim(actors[i].baseAnim + 1);
                        actors[i].setPlayMode(1);
                    }
                } else if (collide && (actors[i].params[9] > 0)) {
                    params[6]++;
                    actors[i].params[9] = 0;
                    actors[i].stopAnim();
                }
            }
        }
        params[8]++;
    }

    private static void animateAll(Actor[] actors) {
        for (int i = 0; i < actors.length; ++i) {
            actors[i].animate();
        }
        GameEngine.showMessage();
    }

    private void paintRows(Graphics g, Actor player, Actor[] actors, int phase) {
        if (phase == 1) {
            GameEngine.drawTiles(g);
            return;
        } else if (phase == 2 && GameEngine.moveStep != 0) {} else {
            player.dirty = true;
            player.drawSprite(g);
        }

        if (actors[0].isOnScreen()) {
            actors[0].dirty = true;
            actors[0].drawSprite(g);
        }

        int last;
        // Drawn back to front. Only the hazards are forced dirty; pickups draw only when they
        // changed.
        for (int index = last = params[1] + 2 + params[2] - 1; index >= params[1] + 2; index -= 1) {
            if (actors[index].isOnScreen()) {
                if (index <= last - params[3]) actors[index].dirty = true;
                actors[index].drawSprite(g);
            }
        }
    }

    private void paintLanes(Graphics g, Actor plr, Actor[] row, int phase) {
        // Lane groups are params[1] + params[0] - 2 actors long, and group params[5] is used. The
        // player's lane starts at first + params[3] and takes params[0] - 1 entries; every other
        // lane takes one.
        int first = 1 + params[5] * (params[1] + params[0] - 2);
        int end = first + params[1] + params[0] - 2;
        g.setClip(0, 48, VIEW_W, params[0] * params[4] + (posY - 48));
        for (int index = first; index < end; index += 1) {
            if (index == first + params[3]) {
                if (phase == 1) {}
                else {
                    // The player is drawn after the first params[2] entries of its lane, so the
                    // entries after it cover it.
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

                    // In state 1 a white 24 x 24 box blinks on even player frames.
                    if (GameEngine.state == 1 && plr.aframe % 2 == 0) {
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
        if (GameEngine.state == 1 || phase == 2) {
            // row[0] slides up 10 pixels a frame to its origin; its old area is queued for repaint
            // first.
            if (GameEngine.state == 1 && row[0].posY > row[0].originY) {
                GameEngine.drawFrameAt(row[0].sprite, row[0].anim, row[0].aframe, row[0].posX, row[0].posY);
                GameEngine.applyClipRects(g);
                row[0].posY -= 10;
                if (row[0].posY < row[0].originY) {
                    row[0].posY = row[0].originY;
                }
            }

            row[0].dirty = true;
            row[0].drawSprite(g);
        }
    }

    private void updateSignChoice(Actor plr, Actor[] row) {
        boolean timeUp = GameEngine.isTimeUp();
        // Left or right decides, and running out of time counts as no answer. Left is correct when
        // params[6] equals params[7], right when they differ. A correct answer is graded by
        // getTimeRank(params[10], params[11]).
        if (timeUp || (GameCanvas.lastKeys & 4096) != 0 || (GameCanvas.lastKeys & 16) != 0 || (GameCanvas.lastKeys & 8192) != 0 || (GameCanvas.lastKeys & 64) != 0) {
            plr.setData(9, 1);
            if ((GameCanvas.lastKeys & 4096) != 0 || (GameCanvas.lastKeys & 16) != 0) {
                if (this.params[6] == this.params[7]) {
                    GameEngine.moveStep = GameEngine.getTimeRank(this.params[10], this.params[11]);
                } else {
                    GameEngine.moveStep = 0;
                }

                row[0].setAnim(2 + this.params[6]);
                plr.setAnim(plr.baseAnim + 3 + 2 + this.params[6]);
                plr.setPlayMode(1);
            } else if ((GameCanvas.lastKeys & 8192) != 0 || (GameCanvas.lastKeys & 64) != 0) {
                if (this.params[6] != this.params[7]) {
                    GameEngine.moveStep = GameEngine.getTimeRank(this.params[10], this.params[11]);
                } else {
                    GameEngine.moveStep = 0;
                }

                row[0].setAnim(4 + this.params[6]);
                plr.setAnim(plr.baseAnim + 3 + 2 + (1 - this.params[6]));
                plr.setPlayMode(1);
            } else {
                row[0].setAnim(6 + this.params[6]);
                plr.setAnim(plr.baseAnim + 3 + 0);
                plr.setPlayMode(4);
            }

            row[0].posY = row[0].originY;
            row[0].setPlayMode(1);
            endRound(plr, false);
        } else {
            row[0].animate();
            plr.animate();
        }
    }

    /**
     * Columns: actors[1..params[0]] are the column sprites, actors[5 + 3 * params[12] + k] each
     * column's contents and actors[4] the crate sprite. Slot values: -2 empty, -1 the player, 0
     * and up a crate anim. params[1] is the player's column, params[2] its slot, params[3] the
     * slot count and params[4] the slot height.
     */
    private void resetBoard(Actor player, Actor[] actors) {
        player.reset();
        GameEngine.setMapOffset(actors[0].params[1], 0);
        GameEngine.setTimeLimit(this.params[11] == 0 ? this.params[8] : 0, true);
        this.params[5] = 0;
        this.params[1] = this.params[9];
        this.params[2] = this.params[10];
        this.params[13] = -1;

        for (int index = 0; index < this.params[0]; ++index) {
            actors[5 + 3 * this.params[12] + index].params[5] = 0;
            actors[5 + 3 * this.params[12] + index].params[6] = -1;
            actors[5 + 3 * this.params[12] + index].params[7] = -1;
            actors[5 + 3 * this.params[12] + index].params[8] = -1;
        }

        int width = actors[1].sprite.rects[2] & 255;
        int height = actors[1].sprite.rects[3] & 255;
        // Columns are centred: 3 columns 40 wide start at (240 - 120) / 2 = 60. >> binds looser
        // than -, so the whole difference is halved.
        int left = VIEW_W - this.params[0] * width >> 1;

        for (int index = 0; index < this.params[0]; ++index) {
            actors[1 + index].posX = left + index * width;
            actors[1 + index].posY = -height + actors[5 + 3 * this.params[12] + index].posY + actors[5 + 3 * this.params[12] + index].params[2] * this.params[4];
        }

        for (int index = 0; index < this.params[0]; ++index) {
            Actor contents = actors[5 + 3 * this.params[12] + index];
            // - binds tighter than &, so the whole difference width - rects[2] is masked to 0..255
            // before halving.
            contents.posX = actors[1 + index].posX + ((width - actors[4].sprite.rects[2] & 255) >> 1);
            contents.posY = actors[1 + index].originY;
            actors[1 + index].posX = left + index * width;
            actors[1 + index].posY = actors[1 + index].originY + (contents.params[2] - 1) * this.params[4];

            // fill the column onto the background in 11-pixel steps
            for (int y = actors[1 + index].originY; y < actors[1 + index].posY; y += 11) {
                actors[1 + index].sprite.drawFrame(GameEngine.backGraphics, 0, actors[1 + index].posX, y, 0, 0, 0);
            }

            actors[1 + index].sprite.drawFrame(GameEngine.backGraphics, 0, actors[1 + index].posX, actors[1 + index].posY, 0, 0, 0);

            for (int slot = 0; slot < this.params[3]; ++slot) {
                int value;
                // Slots from contents.params[2], for contents.params[4] slots, hold crates: random
                // kinds 0..5 on screen 12, otherwise they keep their values. All other slots are
                // set empty.
                if (slot >= contents.params[2] && slot < contents.params[2] + contents.params[4]) {
                    if (GameCanvas.screen != 12) {
                        continue;
                    }
                    value = GameCanvas.nextRandom() % 6;
                } else {
                    value = -2;
                }

                contents.setDataAt(value, 0, slot);
            }

            // The player goes into its column at slot params[2], replacing what was there.
            if (index == this.params[1]) {
                contents.setDataAt(-1, 0, this.params[2]);
                player.posX = contents.posX;
                player.posY = contents.posY + this.params[2] * this.params[4];
            }
        }
    }

    private void initSignLanes(Actor player, Actor[] actors) {
        this.params[9] = 0;

        int first = 1 + this.params[5] * (this.params[1] + this.params[0] - 2);
        actors[first].setPlayMode(1);
        actors[first].sprite.palette = 0;
        if (this.params[3] == 0) {
            for (int offset = 1; offset < this.params[0] - 1; ++offset) {
                actors[first + offset].setPlayMode(1);
            }
        }

        player.setPosition(actors[first + this.params[3]].posX, this.params[4] + frameCoord(actors[first + this.params[3] + this.params[2] - 1].sprite, actors[first + this.params[3] + this.params[2] - 1].anim, actors[first + this.params[3] + this.params[2] - 1].aframe, actors[first + this.params[3] + this.params[2] - 1].posX, actors[first + this.params[3] + this.params[2] - 1].posY, 3));
        // params[6] picks one of two signs at random. actors[0] starts at y 232 and slides up in
        // paintLanes.
        this.params[6] = GameCanvas.nextRandom() % 2;
        actors[0].setAnim(this.params[6]);
        actors[0].posY = 232;
        GameEngine.setTimeLimit(this.params[8], false);
    }

    /**
     * Plays the lane entries one after another, with params[9] as the current lane; past params[3]
     * the index skips the player's extra entries. When the last lane has played, the result is
     * painted into the back buffer and state 0 is set.
     */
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
                plr.setAnim(plr.baseAnim + 3 + 0);
                plr.setPlayMode(1);
            }

            ++this.params[9];
            row[index + 1].setPlayMode(1);
            if (this.params[3] == this.params[9]) {
                for (int offset = 1; offset < this.params[0] - 1; ++offset) {
                    row[index + 1 + offset].setPlayMode(1);
                }
            }
        } else {
            dirty = true;
            paintLanes(GameEngine.backGraphics, plr, row, 1);
            plr.setAnim(plr.baseAnim + 3 + 1);
            plr.setPlayMode(3);
            row[0].setPlayMode(3);
            GameEngine.setState(0);
            this.params[9] = 0;
        }

        if (plr.playMode == 0) {
            plr.dirty = true;
        }
    }

    private void advance(Actor plr, Actor[] row) {
        int start = this.params[1] + 2;
        int end = start + this.params[2] - this.params[3];
        if (this.params[8] == 0) {
            int placed = 0;
            for (int index = start; index < end; ++index) {
                if (row[index].anim == row[index].baseAnim && row[index].isOnScreen()) {
                    ++placed;
                }
            }

            // scatter idle actors along the four screen edges
            int index = start;
            while (placed < 4) {
                if (row[index].anim == row[index].baseAnim && !row[index].isOnScreen()) {
                    ++placed;
                    int width = frameWidth(row[index].sprite, row[index].anim, row[index].aframe);
                    int height = frameHeight(row[index].sprite, row[index].anim, row[index].aframe);
                    int x;
                    int y;
                    switch (placed) {
                        case 1:
                            x = GameCanvas.nextRandom() % (VIEW_W - width);
                            y = 48 - (height >> 1);
                            break;
                        case 2:
                            x = VIEW_W - width;
                            y = 48 + GameCanvas.nextRandom() % (232 - height);
                            break;
                        case 3:
                            x = GameCanvas.nextRandom() % (VIEW_W - width);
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
            GameEngine.showMessage();
            this.params[8] = 6;
        } else if (this.params[8] > 1) {
            // move visible actors a step closer to the player
            for (int index = start; index < end; ++index) {
                if (row[index].anim == row[index].baseAnim && row[index].isOnScreen()) {
                    int stepY = (plr.posY - row[index].posY) / this.params[8];
                    int x = stepY == 0
                            ? row[index].posX + (plr.posX - row[index].posX) / this.params[8]
                            : inverseLerp(row[index].posX, row[index].posY, plr.posX, plr.posY, row[index].posY + stepY);
                    row[index].redraw();
                    row[index].setPosition(x, row[index].posY + stepY);
                }
            }

            this.params[8]--;
        }

        if (GameEngine.layerAnims[GameEngine.layerIndex][3][0].anim == GameEngine.layerAnims[GameEngine.layerIndex][3][0].baseAnim && GameEngine.layerAnims[GameEngine.layerIndex][3][0].isLastFrame()) {
            GameEngine.layerAnims[GameEngine.layerIndex][3][0].setAnim(GameEngine.layerAnims[GameEngine.layerIndex][3][0].baseAnim + 1);
            GameEngine.layerAnims[GameEngine.layerIndex][3][0].setPlayMode(3);
        }

        for (int index = start; index < end + this.params[3]; ++index) {
            row[index].animate();
        }
    }

    private void pulseRows(Actor plr, Actor[] row) {
        if (!GameEngine.messageShown) {
            row[0].animate();

            int start = 1 + this.params[5] * (this.params[1] + this.params[0] - 2);
            int end = start + this.params[1] + this.params[0] - 2;
            for (int index = start; index < end; ++index) {
                row[index].animate();
                row[index].dirty = true;
            }

            if (plr.playMode == 0) {
                if (plr.anim < plr.baseAnim + 3 + 4) {
                    plr.setAnim(plr.anim + 2);
                }

                this.params[9] = this.params[9] + 1;
                if (this.params[9] <= 4) {
                    for (int index = start; index < end; ++index) {
                        // Four plays alternate backward (odd counts, mode 4) and forward (even
                        // counts, mode 1); after that the message shows and the back buffer is
                        // repainted.
                        row[index].setPlayMode(1 + this.params[9] % 2 * 3);
                    }

                    plr.setPlayMode(1 + this.params[9] % 2 * 3);
                } else {
                    GameEngine.showMessage();
                    dirty = true;
                    paintLanes(GameEngine.backGraphics, plr, row, 1);
                }
            }
        }
    }

    private void flashRows(Actor plr, Actor[] row) {
        int start = 1 + this.params[5] * (this.params[1] + this.params[0] - 2);
        if (!GameEngine.messageShown) {
            row[0].animate();
            int end = start + this.params[1] + this.params[0] - 2;

            for (int index = start; index < end; ++index) {
                row[index].animate();
                row[index].dirty = true;
            }

            if (plr.playMode == 0 && row[start].playMode == 0) {
                if (plr.anim < plr.baseAnim + 3 + 6 && this.params[9] == 0) {
                    if (plr.anim >= plr.baseAnim + 3 + 2) {
                        plr.setAnim(plr.anim + 4);
                        plr.setPlayMode(1);
                    }

                    for (int index = start; index < end; ++index) {
                        row[index].setPlayMode(4);
                    }

                    this.params[9] = this.params[9] + 1;
                    return;
                }

                GameEngine.showMessage();
                dirty = true;
                paintLanes(GameEngine.backGraphics, plr, row, 1);
                plr.setAnim(plr.baseAnim + 2);
                plr.setPlayMode(3);
                int last = start + this.params[3] + this.params[2] - 1;
                row[last].setAnim(row[last].baseAnim + 1);
                row[last].setPlayMode(3);
            }
        } else {
            row[start + this.params[3] + this.params[2] - 1].animate();
        }
    }

    /**
     * params[5] bit k marks column k as released. contents.params[5] is a per-column delay, and
     * contents.params[6..8] describe a crate in flight: its y, a frame 0..3 and its source slot.
     */
    private void move(Actor player, Actor actors[]) {
        boolean isTimeOver = GameEngine.isTimeUp();
        boolean confirmed = false;

        player.animate();

        if (this.params[11] == 0) {
            int playerDepth = 0;
            int minDepth = this.params[3];
            int slot;
            // For each released column, counts filled slots from its top down to the player or
            // until the count exceeds the best so far; unreleased columns count as params[3] + 1
            // and never win. If the player's column is no deeper than the best, the move is
            // confirmed and graded by time.
            for (int k = 0; k < this.params[0]; ++k) {
                int depth = 0;
                final Actor contents = actors[5 + 3 * this.params[12] + k];
                slot = contents.params[2];
                for (int j = this.params[3]; slot < j; ++slot) {
                    if ((this.params[5] & (1 << k)) == 0) {
                        depth = this.params[3] + 1;
                        break;
                    }
                    if (contents.getDataAt(0, slot) != -2) {
                        depth++;
                    }
                    if (contents.getDataAt(0, slot) == -1 || depth > minDepth) {
                        break;
                    }
                }
                if (depth < minDepth) {
                    this.params[13] = k;
                    minDepth = depth;
                }
                if (k == this.params[1]) {
                    playerDepth = depth;
                }
            }
            if (playerDepth <= minDepth) {
                GameEngine.moveStep = GameEngine.getTimeGrade();
                this.params[13] = this.params[1];
                confirmed = true;
            } else if (isTimeOver) {
                player.anim = 6;
                player.setPlayMode(3);
            }
        }

        // left or right pressed
        if ((GameCanvas.lastKeys & 0x1010) != 0 || (GameCanvas.lastKeys & 0x2040) != 0) {
            if (!isTimeOver || this.params[11] == 1) {
                if (player.params[9] != 1) {
                    if (player.anim != 1) {
                        if (!confirmed) {
                            if ((GameCanvas.lastKeys & 0x1010) != 0) {
                                if (this.params[1] > 0) {
                                    // A side move is refused while the neighbour column's top
                                    // (params[2]) reaches the player's slot. If the slot beside
                                    // the player is empty and no crate is rising into it, the
                                    // player steps across (anim 3 left, 2 right). Otherwise anim 5
                                    // or 4 plays and the round is lost.
                                    if (actors[5 + 3 * this.params[12] + this.params[1] - 1].params[2] >= this.params[2]) {
                                        return;
                                    }
                                    player.setData(9, 1);
                                    this.params[1]--;
                                    if (actors[5 + 3 * this.params[12] + this.params[1]].getDataAt(0, this.params[2]) == -2 && actors[5 + 3 * this.params[12] + this.params[1]].params[8] != this.params[2] + 1) {
                                        player.anim = 3;
                                        actors[5 + 3 * this.params[12] + this.params[1] + 1].setDataAt(-2, 0, this.params[2]);
                                        actors[5 + 3 * this.params[12] + this.params[1]].setDataAt(-1, 0, this.params[2]);
                                    } else {
                                        player.anim = 5;
                                    }
                                    player.setPlayMode(2);
                                }
                            } else if ((GameCanvas.lastKeys & 0x2040) != 0 && this.params[1] < this.params[0] - 1) {
                                if (actors[5 + 3 * this.params[12] + this.params[1] + 1].params[2] >= this.params[2]) {
                                    return;
                                }
                                player.setData(9, 1);
                                this.params[1]++;
                                if (actors[5 + 3 * this.params[12] + this.params[1]].getDataAt(0, this.params[2]) == -2 && actors[5 + 3 * this.params[12] + this.params[1]].params[8] != this.params[2] + 1) {
                                    player.anim = 2;
                                    actors[5 + 3 * this.params[12] + this.params[1] - 1].setDataAt(-2, 0, this.params[2]);
                                    actors[5 + 3 * this.params[12] + this.params[1]].setDataAt(-1, 0, this.params[2]);
                                } else {
                                    player.anim = 4;
                                }
                                player.setPlayMode(2);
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
            switch (player.anim) {
            case 2:
            case 3:
                player.posX = actors[5 + 3 * this.params[12] + this.params[1]].posX;
                player.setData(9, 2);
                player.anim = 0;
                player.setPlayMode(3);
                break;
            case 4:
            case 5:
                GameEngine.moveStep = 0;
                endRound(player, false);
                if (player.anim == 4) {
                    player.anim = 7;
                } else {
                    player.anim = 8;
                }
                player.setPlayMode(3);
            default:
                break;
            }
        }
        if (!isTimeOver || this.params[11] == 1 || this.params[13] == this.params[1] && this.params[11] == 0) {
            for (int k = 0; k < this.params[0]; ++k) {
                final Actor contents = actors[5 + 3 * this.params[12] + k];
                if (this.params[13] == k || this.params[11] != 0 || !isTimeOver) {
                    if (k == this.params[9] && this.params[7] == 0) {
                        continue;
                    }
                    if (!((this.params[5] & (1 << k)) != 0 || contents.params[3] > 0)) {
                        this.params[5] |= 1 << k;
                        contents.params[3] = 0;
                    }
                    for (int m = 0; m < contents.params[2]; ++m) {
                        contents.setDataAt(-2, 0, m);
                    }
                    if (contents.params[5] <= 0 && (this.params[5] & (1 << k)) != 0) {
                        if (contents.params[8] != -1) {
                            final int slot = contents.params[8];
                            final int item = contents.getDataAt(0, slot);
                            // A rising crate moves up 10 pixels a tick, cycling frames 0..3, until
                            // it reaches the slot above. If it carries the player, the player
                            // moves with it.
                            if (contents.posY + (slot - 1) * this.params[4] < contents.params[6]) {
                                contents.params[6] -= 10;
                                contents.params[7] = (contents.params[7] + 1) % 4;
                                if (contents.params[6] < contents.posY + this.params[4] * (slot - 1)) {
                                    contents.params[6] = contents.posY + this.params[4] * (slot - 1);
                                }
                                if (item == -1) {
                                    player.posY = contents.params[6];
                                }
                                continue;
                            }
                            contents.params[6] = -1;
                            contents.params[7] = -1;
                            contents.params[8] = -1;
                            contents.setDataAt(-2, 0, slot);
                            contents.setDataAt(item, 0, slot - 1);
                            if (this.params[13] != k || !isTimeOver || this.params[11] != 0) {
                                contents.params[5] = this.params[6];
                            }
                            if (item == -1) {
                                player.anim = 0;
                                player.setPlayMode(3);
                            }
                            continue;
                        } else if (contents.params[8] == -1) {
                            int slot;
                            // Finds the lowest filled slot, then the first filled slot above an
                            // empty one to lift next. A crate in the top slot is cleared instead.
                            for (slot = this.params[3] - 1; contents.getDataAt(0, slot) == -2; --slot);
                            while (slot >= contents.params[2]) {
                                if (slot == contents.params[2]) {
                                    contents.setDataAt(-2, 0, slot);
                                    break;
                                } else if (contents.getDataAt(0, slot - 1) == -2 && (slot > contents.params[2] || ((this.params[5] & (1 << k)) != 0))) {
                                    final int item = contents.getDataAt(0, slot);
                                    if (contents.params[8] < 0) {
                                        contents.params[6] = contents.posY + slot * this.params[4];
                                        contents.params[7] = 0;
                                        contents.params[8] = slot;
                                        if (item == -1) {
                                            player.anim = 1;
                                            player.setPlayMode(3);
                                            this.params[2]--;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                --slot;
                            }
                        }
                        continue;
                    }
                    --contents.params[5];
                }
            }
        }
        // Each column's countdown params[3] drops every tick, for the three columns of the group
        // (the stride 3 in 5 + 3 * params[12]).
        --actors[5 + 3 * this.params[12]].params[3];
        --actors[5 + 3 * this.params[12] + 1].params[3];
        --actors[5 + 3 * this.params[12] + 2].params[3];
        // When time is up, when the best column is the player's, or in mode params[11] == 1, that
        // column's slots shift up one per tick. Once it is empty the round ends: graded by time in
        // mode 1, and lost otherwise unless a grade was already set.
        if (isTimeOver && this.params[11] == 0 || this.params[13] == this.params[1] && this.params[11] == 0 || this.params[11] == 1) {
            Actor contents;
            if (this.params[11] == 0) {
                contents = actors[5 + 3 * this.params[12] + this.params[13]];
            } else {
                contents = actors[5 + 3 * this.params[12] + this.params[1]];
            }
            boolean emptied = true;
            for (int m = contents.params[2]; m < this.params[3] - 1; ++m) {
                if (this.params[11] != 1) {
                    final int item = contents.getDataAt(0, m + 1);
                    contents.setDataAt(item, 0, m);
                    contents.setDataAt(-2, 0, m + 1);
                    if (item == -1) {
                        player.posY -= this.params[4];
                        this.params[2]--;
                    }
                }
                if (contents.getDataAt(0, m) != -2) {
                    emptied = false;
                }
            }
            if (emptied) {
                player.setData(9, 1);
                if (this.params[11] == 1) {
                    GameEngine.moveStep = GameEngine.getTimeGrade();
                } else if (GameEngine.moveStep == 0) {
                    endRound(player, false);
                    player.anim = 6;
                    player.setPlayMode(3);
                    return;
                }
                endRound(player, true);
            }
        }
    }

    private static void ensureMessageShown() {
        if (!GameEngine.messageShown) {
            GameEngine.showMessage();
        }
    }

    private void paintLifts(Graphics g, Actor player, Actor actors[], int phase) {
        if (phase == 1) {
            GameEngine.drawTiles(g);
        }
        final Actor crates = actors[4];
        for (int i = 0; i < this.params[0]; ++i) {
            final Actor contents = actors[5 + 3 * this.params[12] + i];
            int x = contents.posX, y = contents.posY;
            if (phase == 1) {
                // On the background pass each column's body is drawn every 11 pixels down to its
                // top. Every pass redraws the top: frame 0 once released, 1 before.
                for (int j = actors[1 + i].originY; j < actors[1 + i].posY; j += 11) {
                    actors[1 + i].sprite.drawFrame(GameEngine.backGraphics, 0, actors[1 + i].posX, j, 0, 0, 0);
                }
                actors[1 + i].sprite.drawFrame(GameEngine.backGraphics, 0, actors[1 + i].posX, actors[1 + i].posY, 0, 0, 0);
            }
            if ((this.params[5] & (1 << i)) != 0) {
                actors[1 + i].sprite.drawFrame(GameEngine.backGraphics, 0, actors[1 + i].posX, actors[1 + i].posY, 0, 0, 0);
            } else {
                actors[1 + i].sprite.drawFrame(GameEngine.backGraphics, 1, actors[1 + i].posX, actors[1 + i].posY, 0, 0, 0);
            }
            for (int k = contents.params[2] - 1; k < this.params[3]; ++k) {
                final int item = contents.getDataAt(0, k);
                if (item != -2) {
                    if (item == -1) {
                        if (this.dirty) {
                            player.dirty = true;
                        }
                        player.drawSprite(g);
                    } else if (k == contents.params[8]) {
                        crates.sprite.paint(g, item, contents.params[7], x, contents.params[6], 0, 0, 0);
                    } else {
                        crates.sprite.paint(g, item, 0, x, y + this.params[4] * k, 0, 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Chase between four posts, actors[1..4]. actors[0] runs from post params[8] toward post
     * params[9] at params[3] a tick, and actors[5] marks the target. On screen 12 the start post
     * is random.
     */
    private void reposition(Actor player, Actor actors[]) {
        if (GameCanvas.screen == 12) {
            this.params[8] = 1 + GameCanvas.nextRandom() % 4;
        }
        // From post 2 or 4 the target is 1 or 3; from 1 or 3 it is 2 or 4.
        if (this.params[8] == 2 || this.params[8] == 4) {
            this.params[9] = ((GameCanvas.nextRandom() % 2) == 0) ? 3 : 1;
        } else {
            this.params[9] = ((GameCanvas.nextRandom() % 2) == 0) ? 2 : 4;
        }
        final int left = frameCoord(actors[this.params[9]].sprite, actors[this.params[9]].anim, actors[this.params[9]].aframe, actors[this.params[9]].posX, actors[this.params[9]].posY, 0);
        final int right = frameCoord(actors[this.params[9]].sprite, actors[this.params[9]].anim, actors[this.params[9]].aframe, actors[this.params[9]].posX, actors[this.params[9]].posY, 1);
        final int top = frameCoord(actors[this.params[9]].sprite, actors[this.params[9]].anim, actors[this.params[9]].aframe, actors[this.params[9]].posX, actors[this.params[9]].posY, 2);

        actors[5].posX = (left + right) >> 1;
        actors[5].posY = top;
        actors[5].setPlayMode(2);
        actors[5].dirty = false;

        actors[0].setPosition(actors[this.params[8]].posX, actors[this.params[8]].posY);
        // The speed sign follows the direction to the target's x.
        this.params[3] = GameCanvas.abs(this.params[3]);
        if (actors[this.params[9]].posX < actors[this.params[8]].posX) {
            this.params[3] = -this.params[3];
        }

        for (int k = 0; k < 5; ++k) {
            actors[k].setPlayMode(3);
        }
        player.setPlayMode(3);
        actors[this.params[8]].setAnim(actors[this.params[8]].baseAnim + 1);
        actors[this.params[8]].setPlayMode(1);

        GameEngine.setMapOffset(actors[6].params[1], 6);
        GameEngine.setTimeLimit(this.params[2], false);
    }

    private void steer(Actor player, Actor actors[]) {
        boolean isTimeOver = GameEngine.isTimeUp();
        boolean caught = false, moved = false;
        int walkAnim = player.anim;
        for (int i = 0; i < 5; ++i) {
            actors[i].animate();
            if (actors[i].playMode == 0) {
                actors[i].setAnim(actors[i].baseAnim);
                actors[i].setPlayMode(3);
            }
        }


        int x;
        int y;
        if (GameCanvas.lastKeys != 0) {
            x = player.posX;
            y = player.posY;
            // Bits 0x2, 0x8, 0x80 and 0x200 each belong to one horizontal and one vertical group,
            // so they move diagonally. The vertical walk animation wins because it is set later.
            if ((GameCanvas.lastKeys & 0x00001000) != 0 || (GameCanvas.lastKeys & 0x00000010) != 0 || (GameCanvas.lastKeys & 0x00000002) != 0 || (GameCanvas.lastKeys & 0x00000080) != 0) {
                x -= 8;
                moved = true;
                walkAnim = player.baseAnim + 3 + 2;
            }
            if ((GameCanvas.lastKeys & 0x00002000) != 0 || (GameCanvas.lastKeys & 0x00000040) != 0 || (GameCanvas.lastKeys & 0x00000008) != 0 || (GameCanvas.lastKeys & 0x00000200) != 0) {
                x += 8;
                moved = true;
                walkAnim = player.baseAnim + 3 + 3;
            }
            if ((GameCanvas.lastKeys & 0x00000400) != 0 || (GameCanvas.lastKeys & 0x00000004) != 0 || (GameCanvas.lastKeys & 0x00000002) != 0 || (GameCanvas.lastKeys & 0x00000008) != 0) {
                y -= 8;
                moved = true;
                walkAnim = player.baseAnim + 3 + 1;
            }
            if ((GameCanvas.lastKeys & 0x00000800) != 0 || (GameCanvas.lastKeys & 0x00000100) != 0 || (GameCanvas.lastKeys & 0x00000080) != 0 || (GameCanvas.lastKeys & 0x00000200) != 0) {
                y += 8;
                moved = true;
                walkAnim = player.baseAnim + 3 + 0;
            }
            if (moved) {
                // keep the player inside this area
                if (x < this.posX) {
                    x = this.posX;
                } else if (x > this.posX + this.params[0]) {
                    x = this.posX + this.params[0];
                }

                // The vertical limits are posY..posY + params[1]; the horizontal ones above are
                // posX..posX + params[0].
                if (y < this.posY) {
                    y = this.posY;
                } else if (y > this.posY + this.params[1]) {
                    y = this.posY + this.params[1];
                }

                if (player.anim != walkAnim) {
                    player.setAnim(walkAnim);
                    player.setPlayMode(3);
                } else {
                    player.animate();
                }
                player.setPosition(x, y);
            }
        }
        if (!moved) {
            if (player.anim != player.baseAnim) {
                player.setPlayMode(3);
            }
        }
        // At the target, the next post is chosen from the other three by the player's squared
        // distance from the line between this post and each of them. A random 0..99 below
        // params[4] takes the farthest, below params[4] + params[5] the second, otherwise the
        // nearest.
        if (this.params[8] == this.params[9]) {
            // rank the three other posts by distance, farthest first
            int candidates[] = new int[3];
            int distances[] = {-1, -1, -1};
            int dist = -1;
            int post = this.params[8];
            for (int i = 0; i < 3; ++i) {
                // Cycles through 1..4, so the three posts after the current one are tried.
                post = post >= 4 ? 1 : post + 1;
                dist = projectedDistSq(player.posX, player.posY, actors[this.params[8]].posX, actors[this.params[8]].posY, actors[post].posX, actors[post].posY);
                if (dist > distances[0]) {
                    distances[1] = distances[0];
                    distances[0] = dist;
                    candidates[2] = candidates[1];
                    candidates[1] = candidates[0];
                    candidates[0] = post;
                } else if (dist > distances[1]) {
                    distances[1] = dist;
                    candidates[2] = candidates[1];
                    candidates[1] = post;
                } else {
                    candidates[2] = post;
                }
            }
            final int rnd = GameCanvas.nextRandom() % 100;
            this.params[9] = rnd < this.params[4] ? candidates[0] : rnd < this.params[4] + this.params[5] ? candidates[1] : candidates[2];
            this.params[3] = GameCanvas.abs(this.params[3]);
            if (actors[this.params[9]].posX < actors[this.params[8]].posX) {
                this.params[3] = -this.params[3];
            }

            final int left = frameCoord(actors[this.params[9]].sprite, actors[this.params[9]].anim, actors[this.params[9]].aframe, actors[this.params[9]].posX, actors[this.params[9]].posY, 0);
            final int right = frameCoord(actors[this.params[9]].sprite, actors[this.params[9]].anim, actors[this.params[9]].aframe, actors[this.params[9]].posX, actors[this.params[9]].posY, 1);
            final int top = frameCoord(actors[this.params[9]].sprite, actors[this.params[9]].anim, actors[this.params[9]].aframe, actors[this.params[9]].posX, actors[this.params[9]].posY, 2);

            actors[5].redraw();

            actors[5].posX = (left + right) >> 1;
            actors[5].posY = top;
            actors[5].setPlayMode(2);

            actors[this.params[8]].setAnim(actors[this.params[8]].baseAnim + 1);
            actors[this.params[8]].setPlayMode(1);
        } else {
            // When the posts share an x, the run is vertical at |params[3]| a tick; otherwise y
            // follows the line between the posts.
            if (actors[this.params[8]].posX == actors[this.params[9]].posX) {
                x = actors[0].posX;
                y = GameCanvas.abs(this.params[3]);
                if (actors[this.params[9]].posY < actors[this.params[8]].posY) {
                    y = -y;
                }
                y = actors[0].posY + y;
            } else {
                x = actors[0].posX + this.params[3];
                y = lerp(actors[this.params[8]].posX, actors[this.params[8]].posY, actors[this.params[9]].posX, actors[this.params[9]].posY, x);
            }
            // Arrival is tested on the axis of travel: post 2 is reached moving up, 3 moving left,
            // 4 moving down and 1 moving right.
            if (this.params[9] == 2 ? y <= actors[2].posY : (this.params[9] == 3 ? x <= actors[3].posX : (this.params[9] == 4 ? y >= actors[4].posY : x >= actors[1].posX))) {
                x = actors[this.params[9]].posX;
                y = actors[this.params[9]].posY;
                final int d0 = squaredDistance(actors[this.params[8]].posX, actors[this.params[8]].posY, actors[this.params[9]].posX, actors[this.params[9]].posY);
                final int d1 = squaredDistance(actors[this.params[9]].posX, actors[this.params[9]].posY, player.posX, player.posY);
                // The chaser leaves the target only once the player is within 48 % of the leg's
                // squared length, about 69 % of its length. Until then it stays at the target.
                if (d1 <= (48 * d0) / 100) {
                    this.params[8] = this.params[9];
                }
            }
            actors[0].setPosition(x, y);
            caught = collides(player, actors[0]);
            if (caught) {
                GameEngine.moveStep = GameEngine.getTimeRank(this.params[6], this.params[7]);
                player.setData(9, 1);
                actors[0].setPosition(player.posX, player.posY);
            }
        }

        actors[5].animate();

        if (isTimeOver || caught) {
            endRound(player, true);
        }
    }

    private void paintPosts(Graphics g, Actor player, Actor[] actors, int phase)
    {
        boolean clipToPlayer = false;
        player.dirty = true;

        if (phase == 1)
        {
            GameEngine.drawTiles(g);
        }

        for (int i = 1; i < 5; i++)
        {
            if (dirty || phase == 1 || GameEngine.mode == 0)
            {
                actors[i].dirty = true;
            }

            if (i < 4)
            {
                if (player.dirty && phase != 1 && i != 2)
                {
                    boolean overlap;

                    overlap = collidesOriented(player, actors[i]);

                    // The player is drawn first when it overlaps a post and stands above it, so
                    // the post covers it.
                    if (overlap && player.posY < actors[i].posY)
                    {
                        player.drawSprite(g);
                        actors[i].dirty = true;
                    }
                }

                actors[i].drawSprite(g);
            }
        }

        if (GameEngine.mode == 0 || phase == 0 || (phase == 1 && GameEngine.moveStep == 0))
        {
            actors[0].dirty = true;
        }

        // drawSprite clears dirty, so drawing actors[0] here puts it behind the player. The call
        // near the end then draws it only if it was not drawn here.
        if (player.posY + player.params[6] > actors[0].posY + actors[0].params[6] + (actors[0].params[8] >> 1))
        {
            actors[0].drawSprite(g);
        }

        if (phase != 1)
        {
            player.drawSprite(g);

            // Once the player's bottom reaches below post 4's top, post 4 is drawn last, clipped
            // to the player's frame, so it covers the player.
            if (frameCoord(player.sprite, player.anim, player.aframe, player.posX, player.posY, 3) > frameCoord(actors[4].sprite, actors[4].anim, actors[4].aframe, actors[4].posX, actors[4].posY, 2))
            {
                if (!actors[4].dirty)
                {
                    clipToPlayer = true;
                    actors[4].dirty = true;
                }
            }

            if (dirty)
            {
                if (actors[5].playMode != 0)
                {
                    if (GameEngine.mode == 1)
                    {
                        actors[5].dirty = true;
                    }
                }
            }

            actors[5].drawSprite(g);
        }

        actors[0].drawSprite(g);

        if (clipToPlayer && phase != 2)
        {
            setClipToFrame(g, player.sprite, player.anim, player.aframe, player.posX, player.posY);
        }

        actors[4].drawSprite(g);
    }

    private void initMoleHoles(Actor player, Actor[] actors)
    {
        params[6] = params[4];
        params[7] = params[5];
        params[10] = 0;
        params[9] = -1;
        params[11] = -1;
        player.setData(9, 2);

        for (int i = 0; i <= 3; i++)
        {
            actors[4].setCell(i, 0, 0);
        }

        // One random hole plays its opening animation (base + 5) at the start.
        int randomSlot = GameCanvas.nextRandom() % SLOT_COUNT;
        actors[randomSlot].setAnim(actors[randomSlot].baseAnim + 5);
        actors[randomSlot].setPlayMode(1);
        GameEngine.setMapOffset(actors[6].params[1], 6);
        GameEngine.setTimeLimit(params[2], false);
    }

    private void updateMoles(Actor player, Actor[] actors)
    {
        boolean overtime = GameEngine.isTimeUp();
        int currentTime = GameEngine.getElapsed();
        int freeSlots = 0;
        int mole;

        // Per-slot cells of actors[4]: 0 = active variant, 1 = start time, 2 = duration
        for (int i = 0; i <= 3; i++)
        {
            if ((mole = actors[4].getCell(i, 0)) != 0)
            {
                // A mole whose stay has run out goes down (mode 4 plays backward). Cell 2 becomes
                // a cooldown of one animation length, counted down below.
                if (currentTime - actors[4].getCell(i, 1) >= actors[4].getCell(i, 2))
                {
                    actors[4].setCell(i, 0, 0);
                    actors[4].setCell(i, 2, animDuration(actors[i].sprite, actors[i].anim));
                    actors[i].setPlayMode(4);
                }
                else
                {
                    continue;
                }
            }

            freeSlots++;
        }

        if (params[11] == -1)
        {
            int totalMoles = params[4] + params[5];
            int molesLeft = params[6] + params[7];
            // No spawns after lastSpawnTime. A mole spawned then stays params[0], plus twice anim
            // 1's length, before the limit params[2].
            int lastSpawnTime = params[2] - (params[0] + (animDuration(actors[0].sprite, 1) << 1));

            // Spawns happen only while fewer than params[3] holes are busy, and only when behind
            // schedule: molesLeft must exceed the share of the time still left. With 20 moles,
            // lastSpawnTime 10000 and time 5000, more than 10 must be left.
            if (SLOT_COUNT - freeSlots < params[3] && currentTime < lastSpawnTime && molesLeft > (lastSpawnTime - currentTime) * totalMoles / lastSpawnTime)
            {
                int startSlot = GameCanvas.nextRandom() % SLOT_COUNT;
                int variant;

                // Tries each of the 4 holes at most once, in order from a random start, wrapping
                // from 3 to 0.
                for (int attempt = SLOT_COUNT; attempt > 0; attempt--)
                {
                    if (actors[4].getCell(startSlot, 0) != 0 || actors[4].getCell(startSlot, 2) != 0)
                    {
                        if (startSlot >= 3)
                        {
                            startSlot = 0;
                        }
                        else
                        {
                            startSlot++;
                        }

                        continue;
                    }

                    // Chance in percent: 75 weighted by moles left plus 25 weighted by time
                    // passed. 10 of 20 left at half time gives 37 + 12 = 49.
                    int spawnChance = molesLeft * 75 / totalMoles + currentTime * 25 / lastSpawnTime;

                    if (GameCanvas.nextRandom() % 100 >= spawnChance)
                    {
                        if (startSlot >= 3)
                        {
                            startSlot = 0;
                        }
                        else
                        {
                            startSlot++;
                        }

                        continue;
                    }

                    int plainLeftPct = 0;

                    if (params[4] > 0)
                    {
                        plainLeftPct = params[6] * 100 / params[4];
                    }

                    int spikedLeftPct = 0;

                    if (params[5] > 0)
                    {
                        spikedLeftPct = params[7] * 100 / params[5];
                    }

                    // The kind with the larger share left is used, plain (1) on a tie. With both
                    // used up nothing spawns.
                    if (plainLeftPct >= spikedLeftPct)
                    {
                        variant = 1;
                    }
                    else
                    {
                        variant = 2;
                    }

                    if (plainLeftPct <= 0 && spikedLeftPct <= 0)
                    {
                        if (startSlot >= 3)
                        {
                            startSlot = 0;
                        }
                        else
                        {
                            startSlot++;
                        }

                        continue;
                    }

                    actors[4].setCell(startSlot, 0, variant);
                    actors[startSlot].setAnim(actors[startSlot].baseAnim + variant);
                    actors[startSlot].setPlayMode(1);
                    actors[4].setCell(startSlot, 1, currentTime);
                    // The stay shrinks linearly from params[1] at time 0 to params[0] at
                    // lastSpawnTime. With 500 and 1500, halfway through it is 1000.
                    actors[4].setCell(startSlot, 2, params[0] + (lastSpawnTime - currentTime) * (params[1] - params[0]) / lastSpawnTime);

                    if (variant == 1)
                    {
                        params[6]--;
                    }
                    else
                    {
                        params[7]--;
                    }

                    break;
                }
            }
        }

        for (int i = 0; i <= 3; i++)
        {
            actors[i].animate();
            mole = actors[4].getCell(i, 0);
            int pause = actors[4].getCell(i, 2);

            if (mole == 0 && pause > 0)
            {
                actors[4].setCell(i, 2, pause - 1);
            }
        }

        actors[5].animate();

        if (params[11] == -1)
        {
            if (player.params[9] == 2)
            {
                boolean jump = false;

                // Direction keys pick a hole: left 3, right 1, up 0, down 2. params[8] = 2 makes
                // the jump take two ticks.
                if ((GameCanvas.pressedKeys & 0x1000) == 0 && (GameCanvas.pressedKeys & 0x0010) == 0)
                {
                    if ((GameCanvas.pressedKeys & 0x2000) == 0 && (GameCanvas.pressedKeys & 0x0040) == 0)
                    {
                        if ((GameCanvas.pressedKeys & 0x0400) == 0 && (GameCanvas.pressedKeys & 0x0004) == 0)
                        {
                            if ((GameCanvas.pressedKeys & 0x0800) == 0 && (GameCanvas.pressedKeys & 0x0100) == 0)
                            {
                                jump = false;
                            }
                            else
                            {
                                params[9] = 2;
                                jump = true;
                            }
                        }
                        else
                        {
                            params[9] = 0;
                            jump = true;
                        }
                    }
                    else
                    {
                        params[9] = 1;
                        jump = true;
                    }
                }
                else
                {
                    params[9] = 3;
                    jump = true;
                }

                if (jump)
                {
                    params[8] = 2;
                    player.setData(9, 1);
                }
            }
            else
            {
                int x = player.posX;
                int y = player.posY;
                player.animate();

                // On the second tick the player lands. A plain mole scores in params[10]; a spiked
                // mole or an empty hole (anim 10) records the hole in params[11], and the round
                // ends when that hole's animation stops. The player then heads back to its origin.
                if (params[8] == 1)
                {
                    if (params[9] < 0)
                    {
                        x = player.originX;
                        y = player.originY;
                        player.setData(9, 2);
                    }
                    else
                    {
                        x = actors[params[9]].posX;
                        y = actors[params[9]].posY;

                        mole = actors[4].getCell(params[9], 0);

                        if (mole == 1)
                        {
                            params[10]++;
                        }
                        else if (mole == 2)
                        {
                            params[11] = params[9];
                        }

                        if (mole != 0)
                        {
                            actors[4].setCell(params[9], 0, 0);
                            actors[params[9]].setAnim(actors[params[9]].baseAnim + 3 + mole - 1);
                            actors[params[9]].setPlayMode(1);
                            actors[4].setCell(params[9], 2, animDuration(actors[params[9]].sprite, actors[params[9]].anim));
                        }
                        else
                        {
                            actors[params[9]].setAnim(10);
                            actors[params[9]].setPlayMode(1);
                            params[11] = params[9];
                        }

                        params[9] = -1;
                        params[8] = 2;
                    }
                }
                else
                {
                    Actor target = params[9] < 0 ? player : actors[params[9]];
                    // The first tick covers 1 / params[8] of the vertical gap, with x on the
                    // straight line to the target.
                    y += (target.originY - player.posY) / params[8];

                    if (target.originX != player.posX)
                    {
                        x = inverseLerp(player.posX, player.posY, target.originX, target.originY, y);
                    }

                    params[8]--;
                }

                player.setPosition(x, y);
            }
        }

        int moodAnim = actors[5].baseAnim + (params[10] >= 1 ? 1 : 2);

        if (moodAnim != actors[5].anim)
        {
            actors[5].setAnim(moodAnim);
            actors[5].setPlayMode(3);
        }

        boolean lastReleased = params[11] != -1 && actors[params[11]].playMode == 0;

        if (overtime || lastReleased)
        {
            // Time up with no failure: 1, 2 or 3+ plain hits give 1, 2 or 3, and none loses.
            if (overtime && params[11] == -1)
            {
                if (params[10] >= 1)
                {
                    GameEngine.moveStep = 1;

                    if (params[10] >= 3)
                    {
                        GameEngine.moveStep = 3;
                    }
                    else if (params[10] >= 2)
                    {
                        GameEngine.moveStep = 2;
                    }

                    actors[5].setAnim(actors[5].baseAnim + 1);
                    int randomSlot = GameCanvas.nextRandom() % SLOT_COUNT;
                    actors[randomSlot].setAnim(actors[randomSlot].baseAnim + 9);
                    actors[randomSlot].setPlayMode(1);
                }
                else
                {
                    actors[5].setAnim(actors[5].baseAnim + 2);
                }
            }

            endRound(player, true);

            if (GameEngine.moveStep == 0)
            {
                if (actors[5].anim != actors[5].baseAnim + 2)
                {
                    actors[5].setAnim(actors[5].baseAnim + 2);
                    actors[5].setPlayMode(3);
                }
            }
        }
    }

    private void paintMoleHoles(Graphics g, Actor player, Actor[] actors, int phase)
    {
        if (phase == 1)
        {
            GameEngine.drawTiles(g);
        }

        for (int i = 0; i < actors.length; i++)
        {
            actors[i].dirty = phase != 1;
            actors[i].drawSprite(g);
        }

        if (phase == 0)
        {
            if (dirty)
            {
                player.dirty = true;
            }

            player.drawSprite(g);
        }
    }

    private static void checkFinished(Actor[] actors)
    {
        int finished = 0;

        for (int i = 0; i <= 3; i++)
        {
            actors[i].animate();

            if (actors[i].playMode == 0)
            {
                finished++;
            }
        }

        actors[5].animate();

        // State 0 is set once all 4 holes have stopped.
        if (finished == SLOT_COUNT)
        {
            GameEngine.setState(0);
        }
    }

    /**
     * params[3] wall hits make a rally, counted down in params[4]. actors[0] is the wall,
     * actors[2] the ball, and actors[1] follows the ball's x.
     */
    private void beginPhase(Actor player, Actor[] actors)
    {
        int speed = params[2];
        params[4] = params[3];
        params[5] = params[0];
        params[7] = 0;
        params[8] = 0;
        params[9] = actors[0].posX;
        actors[3].dirty = false;
        actors[0].setPlayMode(3);
        actors[2].setPlayMode(3);
        actors[2].dirty = false;
        // >> binds looser than -, so this is halfway between player and wall.
        int midp = player.posX + (actors[0].posX - player.posX >> 1);
        actors[2].setPosition(midp, params[5]);
        params[6] = -speed;
        actors[1].posX = actors[2].posX;
        actors[1].dirty = false;
        GameEngine.setMapOffset(actors[4].params[1], 4);
        int totalTime = 0;

        for (int i = 0; i < params[3]; i++)
        {
            // Each trip takes 2 * distance / speed ticks, and the speed rises by 1 per trip. A
            // distance of 120 at speed 4 over 2 trips gives 60 + 48 = 108.
            totalTime += (actors[0].posX - player.posX) / speed << 1;
            speed++;
        }

        GameEngine.setTimeLimit(totalTime, true);
    }

    private void updateWallKick(Actor player, Actor[] actors)
    {
        int tempX = 0;
        boolean hitWall = false;
        boolean hit = false;
        // Toward the wall the ball moves 20 a tick, 25 on the last trip. Back toward the player it
        // moves at params[6], or 6 on the first serve.
        int dir = params[6] < 0 && params[4] == params[3] ? -6 : params[6];

        if (params[6] > 0)
        {
            dir = params[4] <= 1 ? 25 : 20;
        }

        player.animate();

        if (player.playMode == 0 && player.anim == player.baseAnim + 3)
        {
            player.setAnim(player.baseAnim);
            player.setPlayMode(3);
        }

        actors[2].animate();

        if (actors[2].playMode == 0)
        {
            if (actors[2].anim == actors[2].baseAnim + 1)
            {
                actors[2].setAnim(actors[2].baseAnim + 2);
            }

            if (actors[2].anim == actors[2].baseAnim + 3)
            {
                actors[2].setAnim(actors[2].baseAnim + 0);
            }

            actors[2].setPlayMode(3);
        }

        actors[3].animate();
        tempX = actors[2].posX + dir;
        // Toward the player the ball follows an arc from the wall; toward the wall it follows the
        // line to (wall x, params[10]).
        int tempY = dir < 0 ? (player.posY - arcHeight(params[9] - player.posX, player.posY - params[5], tempX - player.posX)) : lerp(actors[2].posX, actors[2].posY, actors[0].posX, params[10], tempX);

        actors[2].setPosition(tempX, tempY);

        if (params[4] > 0)
        {
            if (dir > 0)
            {
                hitWall = tempX >= actors[0].posX;

                if (hitWall)
                {
                    actors[2].setPosition(actors[0].posX, actors[2].posY);
                    params[4]--;

                    if (params[4] == 0)
                    {
                        actors[0].setAnim(actors[0].baseAnim + 1);
                        actors[0].setPlayMode(1);
                        hitWall = false;
                    }
                    else
                    {
                        actors[0].animate();
                        player.setData(9, 0);
                        // Each wall hit raises params[5] by params[1] / params[3], which changes
                        // the next arc.
                        params[5] += params[1] / params[3];
                        params[9] = params[5] >= actors[2].posY ? (actors[0].posX << 1) + player.posX : actors[0].posX + ((player.posY - actors[2].posY) * (actors[0].posX - player.posX) / ((player.posY - params[5]) << 1));
                        actors[2].setAnim(actors[2].baseAnim + 3);
                        actors[2].setPlayMode(1);
                        actors[3].setPosition(actors[2].posX, actors[2].posY);
                        actors[3].setPlayMode(2);
                    }

                    tempY = player.posY - (player.posY + player.params[6] - actors[2].params[8] - actors[2].params[6]);
                    int height = tempY / 3;
                    int depth = actors[0].posY <= actors[2].posY ? 1 : actors[0].posY - actors[2].posY;
                    depth = depth >= height * 3 ? height * 3 - 1 : depth;
                    // depth is how far above the wall's y the ball hit, capped just under 3 *
                    // (tempY / 3). Under 50 % adds 3, under 75 % adds 2, otherwise 1. The final
                    // grade is the average params[8] / params[3].
                    int heightPercent = depth * 100 / (height * 3);

                    if (heightPercent < 50)
                    {
                        params[8] += 3;
                    }
                    else if (heightPercent < 75)
                    {
                        params[8] += 2;
                    }
                    else
                    {
                        params[8]++;
                    }
                }
            }
            else
            {
                // A press opens a 3-tick hit window (params[7]).
                if (GameCanvas.pressedKeys != 0 && player.params[9] == 0)
                {
                    player.setAnim(params[4] == 1 ? player.baseAnim + 3 + 1 : player.baseAnim + 3);
                    player.setPlayMode(1);
                    player.setData(9, 2);
                    params[7] = 3;
                }

                if (params[7] > 0)
                {
                    hit = collides(player, actors[2]);
                    params[7]--;
                }

                // The ball passed the player without a hit, so the round is over.
                boolean passed = tempX <= player.posX;

                if (passed && !hit)
                {
                    endRound(player, true);
                }
                else if (hit)
                {
                    params[7] = 0;
                    params[6]--;
                    params[10] = player.posY - actors[2].posY <= 0 ? actors[0].posY : actors[0].posY + (actors[2].posY - player.posY);
                    actors[2].setAnim(actors[2].baseAnim + 1);
                    actors[2].setPlayMode(1);
                }

                if (passed)
                {
                    actors[2].setPosition(player.posX, player.posY);
                }
            }
        }
        else
        {
            actors[0].animate();

            int leftExtent = actors[2].posX - frameCoord(actors[2].sprite, actors[2].anim, actors[2].aframe, actors[2].posX, actors[2].posY, 0);

            // After the last wall hit the ball flies off. Once its left edge passes 240, the
            // average grade is given.
            if (tempX > VIEW_W + leftExtent)
            {
                GameEngine.moveStep = params[8] / params[3];
                player.setData(9, 1);
                endRound(player, true);
            }
        }

        actors[1].redraw();
        actors[1].posX = actors[2].posX;

        if (hitWall || hit)
        {
            params[6] *= -1;
        }
    }

    private void paintWallKick(Graphics g, Actor player, Actor[] actors, int phase)
    {
        if (phase == 1)
        {
            GameEngine.drawTiles(g);
        }
        else
        {
            player.dirty = true;
            player.drawSprite(g);
        }

        if (((dirty && phase != 1) || phase == 2) && GameEngine.mode != 4 && GameEngine.mode != 0)
        {
            actors[2].dirty = true;
            actors[1].dirty = true;
        }

        if (phase != 2 || GameEngine.moveStep != 0)
        {
            actors[0].dirty = true;
        }

        if (dirty)
        {
            if (actors[3].playMode != 0)
            {
                actors[3].dirty = true;
            }
        }

        if (phase != 1)
        {
            if (params[4] == 0)
            {
                if (actors[2].posX > actors[0].posX)
                {
                    actors[1].drawSprite(g);
                    actors[2].drawSprite(g);
                }
            }
        }

        if (phase != 1 || GameEngine.moveStep == 0)
        {
            actors[0].drawSprite(g);
        }

        if (phase != 1)
        {
            actors[3].drawSprite(g);
            actors[1].drawSprite(g);
            actors[2].drawSprite(g);
        }
    }

    private static void animateWall(Actor[] actors)
    {
        actors[0].animate();
    }

    private void initJuggle(Actor player, Actor[] actors)
    {
        actors[0].setPosition(player.posX, player.posY + player.params[6] - 120);
        actors[1].setPosition(player.posX, player.posY + player.params[6] - (actors[1].params[8] >> 1));

        // Per-ball cells in actors[2]: 0 x step, 1 ticks between x steps, 2 ticks left, 3 arc
        // start x, 4 arc end x, 5 arc peak, 6 touched last tick. The first arc is 2 pixels wide
        // and 120 high, so the ball goes nearly straight up and down.
        for (int i = 0; i < params[0]; i++)
        {
            actors[i].setPlayMode(3);
            actors[2].setCell(i, 3, actors[i].posX - 1);
            actors[2].setCell(i, 4, actors[i].posX + 1);
            actors[2].setCell(i, 5, 120);
            // The x step is width * params[1] / 110; below 1 it becomes 1 pixel every 110 / (width
            // * params[1]) ticks. With params[1] 20 and width 2, 40 / 110 is 0, so the ball moves
            // 1 pixel every 2 ticks.
            int scaledWidth = params[1] * (actors[2].getCell(i, 4) - actors[2].getCell(i, 3));
            int step = scaledWidth / 110;
            int frames = 1;

            if (step == 0)
            {
                step = 1;
                frames = 110 / scaledWidth;
            }

            actors[2].setCell(i, 0, step);
            actors[2].setCell(i, 1, frames - 1);
            actors[2].setCell(i, 2, frames - 1);
        }

        params[3] = 0;
        params[4] = 0;
        player.setPlayMode(3);
        GameEngine.setMapOffset(actors[3].params[1], 3);
        GameEngine.setTimeLimit(params[2], false);
    }

    /**
     * Moves the player with the left/right keys and advances the balls
     * along their arcs. A ball that comes down onto the player starts a
     * new arc. The round ends when time is up, a ball falls past the
     * player or a ball leaves the screen.
     */
    private void updateJuggle(Actor player, Actor[] actors) {
        boolean timeUp;

        timeUp = GameEngine.isTimeUp();

        player.redraw();

        // Left/right movement via key input
        if ((GameCanvas.lastKeys & 0x1000) != 0
                || (GameCanvas.lastKeys & 0x10) != 0) {
            player.posX -= 8;

        } else if ((GameCanvas.lastKeys & 0x2000) != 0
                || (GameCanvas.lastKeys & 0x40) != 0) {
            player.posX += 8;
        }

        // Screen-bounds X
        if (player.posX < 0) {
            player.posX = 0;
        } else if (player.posX >= VIEW_W) {
            player.posX = VIEW_W - 1;
        }

        player.animate();

        if (player.playMode == 0) {
            player.setAnim(player.baseAnim);
            player.setPlayMode(3);
        }

        for (int i = 0; i < params[0]; i++) {
            actors[i].animate();
        }

        boolean ballLanded = false;  // A ball fell past the player
        boolean ballLost = false;    // A ball left the screen

        // Arc trajectory update for every ball
        for (int i = 0; i < params[0]; i++) {
            // Read current arc movement parameters
            int framesLeft = actors[2].getCell(i, 2);
            int srcX = actors[2].getCell(i, 3);
            int horizDist = actors[2].getCell(i, 4) - srcX;
            int arcPeak = actors[2].getCell(i, 5);
            int stepX = actors[2].getCell(i, 0);

            int nX, nY;

            if (framesLeft > 0) {

                // Between x steps, y eases toward the next arc point, covering 1 / (ticks left +
                // 1) of the gap each tick.
                int archOffset = arcHeight(horizDist, arcPeak, actors[i].posX - srcX + stepX);
                int dstY = player.posY + player.params[6] - archOffset;
                nX = actors[i].posX;
                nY = actors[i].posY + (dstY - actors[i].posY) / (framesLeft + 1);

                actors[2].setCell(i, 2, framesLeft - 1);

            } else {
                nX = actors[i].posX + actors[2].getCell(i, 0);
                int arcOffset = arcHeight(horizDist, arcPeak, nX - srcX);
                nY = player.posY + player.params[6] - arcOffset;

                actors[2].setCell(i, 2, actors[2].getCell(i, 1));
            }

            // Above catch height the ball may not drop below that height this tick. Once at catch
            // height it can fall further, and reaching the player's y means it landed.
            if (actors[i].posY
                    < player.posY + player.params[6] - (actors[i].params[8] >> 1)) {
                if (nY > player.posY + player.params[6]
                         - (actors[i].params[8] >> 1)) {
                    nY = player.posY + player.params[6]
                         - (actors[i].params[8] >> 1);
                }

            } else if (nY > player.posY) {
                nY = player.posY;  // Cap at the player's Y
                ballLanded = true;
            }

            actors[i].setPosition(nX, nY);
            ballLost = ballLost || !actors[i].isOnScreen();
        }

        // Contact detection: start a new arc for each ball touching the player
        boolean jumpedByContact;
        int arcWidth;
        int arcPeak;
        int fdx;
        int ratingBand;

        for (int i = 0; i < params[0]; i++) {
            int touched = actors[2].getCell(i, 6);
            // Cell 6 stops a second catch on the tick right after one.
            if (touched != 1
                    && actors[i].posY + actors[i].params[6]
                         < player.posY + player.params[6]) {

                jumpedByContact = collides(player, actors[i]);

            } else { jumpedByContact = false; }

            if (jumpedByContact) {

                fdx = GameCanvas.abs(actors[i].posX - player.posX);

                // Accumulate a hit rating: the closer to the centre, the higher
                ratingBand = ((player.params[7] >> 1) + actors[i].params[7]) / 3;
                // The score adds 3 minus the distance from centre in bands of (player width / 2 +
                // ball width) / 3. With widths 40 and 20 a band is 13, so 15 pixels off adds 2;
                // the score goes negative beyond 3 bands.
                params[3] += 3 - fdx / ratingBand;
                params[4]++;

                // Arc width grows and arc height shrinks with the distance from the centre
                arcWidth = player.params[7] + actors[i].params[7] >> 1;
                // Off-centre catches throw wider and lower. Half the summed widths is 30 for 40
                // and 20, so 15 pixels off gives width 25 + 42 = 67 and peak 120 - 41 = 79.
                arcWidth = 25 + (fdx * 85 / arcWidth);
                arcPeak = 120 - (fdx * 82 / (player.params[7]
                             + actors[i].params[7] >> 1));

                // A ball left of the player arcs leftward: the arc runs from x - width to x and
                // the step is negative.
                if (actors[i].posX - player.posX < 0) {

                    actors[2].setCell(i, 3, actors[i].posX - arcWidth);
                    actors[2].setCell(i, 4, actors[i].posX);
                    arcWidth = -arcWidth;

                } else {
                    actors[2].setCell(i, 3, actors[i].posX);
                    actors[2].setCell(i, 4, actors[i].posX + arcWidth);
                }

                actors[2].setCell(i, 5, arcPeak);

                // A step of 0 means under a pixel a tick, so the ball moves ±1 every |110 /
                // params[1] / width| ticks; an rFrames of 0 stores -1, which acts as no wait.
                // Otherwise the step is 1 larger in the travel direction: speed 20 and width 67
                // give 12 + 1 = 13.
                int step = params[1] * arcWidth / 110;
                int rFrames = 1;
                int stepX;

                if (step == 0) {

                    stepX = arcWidth > 0 ? 1 : -1;

                    rFrames = GameCanvas.abs(110 / params[1] / arcWidth);

                } else {
                    stepX = step + (arcWidth > 0 ? 1 : -1);
                }

                // Store step and frame values for the next frames
                actors[2].setCell(i, 0, stepX);
                actors[2].setCell(i, 1, rFrames - 1);
                actors[2].setCell(i, 2, rFrames - 1);

                actors[2].setCell(i, 6, 1);         // Skip the contact check next frame
                player.setAnim(player.baseAnim + 3);
                player.setPlayMode(1);

                GameEngine.registerMove();

            } else if (touched == 1) {
                actors[2].setCell(i, 6, 0);
            }
        }

        // End the round on a landed or lost ball, or when time is up
        if (ballLanded || ballLost || timeUp) {
            if (timeUp) {
                // The grade is the average rating per catch.
                GameEngine.moveStep = params[3] / params[4];
                player.setData(9, 1);
            }
            endRound(player, true);
        }
    }

    // Advances the balls along their arcs
    private void advanceBalls(Actor player, Actor[] actors) {

        // Advance every ball by one animation frame
        for (int i = 0; i < params[0]; i++) {
            actors[i].animate();
        }

        // Arc trajectory update for every ball
        for (int i = 0; i < params[0]; i++) {
            // Read current arc movement parameters
            int framesLeft = actors[2].getCell(i, 2);
            int srcX = actors[2].getCell(i, 3);
            int horizDist = actors[2].getCell(i, 4) - srcX;
            int arcPeak = actors[2].getCell(i, 5);
            int stepX = actors[2].getCell(i, 0);

            int nX, nY;

            // Same arc update as in updateJuggle, with no catch or landing test.
            if (framesLeft > 0) {

                int archOffset = arcHeight(horizDist, arcPeak, actors[i].posX - srcX + stepX);
                int dstY = player.posY + player.params[6] - archOffset;
                nX = actors[i].posX;
                nY = actors[i].posY + (dstY - actors[i].posY) / (framesLeft + 1);

                actors[2].setCell(i, 2, framesLeft - 1);

            } else {
                nX = actors[i].posX + actors[2].getCell(i, 0);

                int archOffset = arcHeight(horizDist, arcPeak, nX - srcX);
                nY = player.posY + player.params[6] - archOffset;

                actors[2].setCell(i, 2, actors[2].getCell(i, 1));
            }

            actors[i].setPosition(nX, nY);
        }
    }

    // Draws the player and the balls
    private void paintActors(Graphics g, Actor player, Actor[] actors, int phase) {

        if (phase == 1) {
            GameEngine.drawTiles(g);
            return;
        }

        // Force redraw for the player and every ball
        player.dirty = true;
        player.drawSprite(g);

        for (int i = 0; i < params[0]; i++) {
            actors[i].dirty = true;
            actors[i].drawSprite(g);
        }
    }

    // Places the opponent, the ball and the player for a new rally and starts the timer
    private void resetLayout(Actor player, Actor[] actors) {
        int margin;

        // Screen 12: pick a random target X inside the field
        if (GameCanvas.screen == 12) {
            params[15] = posX + (params[0] >> 2)
                    + (GameCanvas.nextRandom() % (params[0] >> 1));
        }

        // Bring actors[0] back into the field when it stands outside the margin
        margin = VIEW_W - params[0] >> 1;
        // margin is half the space outside a field params[0] wide centred in 240. An opponent
        // outside it is brought back into the middle half.
        if (actors[0].posX < margin || actors[0].posX > VIEW_W - margin) {
            actors[0].posX = posX + (params[0] >> 2)
                    + (GameCanvas.nextRandom() % (params[0] >> 1));
        }

        player.posX = posX + (params[0] >> 1);

        // Put actors[1] on actors[0] and actors[2] on the player
        actors[1].setPosition(actors[0].posX, actors[0].posY);
        actors[2].setPosition(player.posX, player.posY);
        actors[2].setData(9, 0);

        // Reset all tracking state
        params[6] = 0;
        params[9] = 0;
        params[10] = 0;
        params[11] = actors[0].posX;
        params[12] = actors[0].posX;
        params[13] = 0;
        params[14] = 0;

        actors[0].setPlayMode(3);
        actors[1].setPlayMode(3);
        player.setPlayMode(3);

        // Start level timer
        GameEngine.setTimeLimit(params[2], false);
    }

    // Moves the player with the keys, walks the opponent and plays the rally
    private void steerPlayer(Actor player, Actor[] actors) {
        int left, right;

        int nX = player.posX;
        boolean timeUp;
        int topY, aimOffset;
        int maxW;

        timeUp = GameEngine.isTimeUp();

        player.redraw();
        player.animate();

        actors[0].animate();
        actors[1].animate();

        // Leave the hit animation once it has stopped playing
        if (player.anim == player.baseAnim + 5 && player.playMode == 0) {
            player.setAnim(player.baseAnim + 0);
            player.setPlayMode(3);
        }

        // The player can move except while a missed ball (params[14] > 0) waits at the player's y.
        if (params[14] == 0 || player.posY != actors[1].posY) {

            // Handle left/right input: update nX
            if ((GameCanvas.lastKeys & 0x1000) != 0
                    || (GameCanvas.lastKeys & 0x10) != 0) {

                // Switch animation if not already moving left or hitting
                if (player.anim != player.baseAnim + 3
                        && player.anim != player.baseAnim + 5) {
                    player.setAnim(player.baseAnim + 3);
                    player.setPlayMode(3);
                }

                player.redraw();
                nX -= 9;

                // Direction changed: restart the speed counter and turn actors[2]
                if (params[9] >= 0) {

                    params[9] = 0;
                    actors[2].setData(9, 1);
                    actors[2].setAnim(actors[2].baseAnim + 1);
                    actors[2].setPlayMode(1);
                }

            } else if ((GameCanvas.lastKeys & 0x2000) != 0
                    || (GameCanvas.lastKeys & 0x40) != 0) {

                if (player.anim != player.baseAnim + 4
                        && player.anim != player.baseAnim + 5) {
                    player.setAnim(player.baseAnim + 4);
                    player.setPlayMode(3);
                }

                player.redraw();
                nX += 9;

                // Direction changed: restart the speed counter and turn actors[2]
                if (params[9] <= 0) {

                    params[9] = 0;
                    actors[2].setData(9, 1);
                    actors[2].setAnim(actors[2].baseAnim + 0);
                    actors[2].setPlayMode(1);
                }
            }
        }

        // Keep the player's frame inside the screen
        left = frameCoord(player.sprite, player.baseAnim, 0, nX, player.posY, 0);
        right = frameCoord(player.sprite, player.baseAnim, 0, nX, player.posY, 1);
        if (right > VIEW_W) {

            nX = VIEW_W - (right - nX);
        } else if (left < 0) {

            nX = nX - left;
        }

        if (nX > player.posX || nX < player.posX) {

            // maxW here is the cap (posX + params[0]) / 17 on the run counter params[9]. delay
            // scales actors[2]'s frames to the run speed.
            maxW = (posX + params[0]) / 17;

            // Build up speed while moving
            int speed;
            if ((speed = GameCanvas.abs(params[9])) < maxW) {

                // Moving right counts up, moving left counts down
                if (nX > player.posX) {
                    params[9]++;
                } else {
                    params[9]--;
                }

                // Faster movement advances actors[2]'s animation sooner
                int delay = (speed + 1) * actors[2].sprite.frameCount(actors[2].anim) / maxW;

                if (delay > actors[2].aframe) {
                    actors[2].animate();
                }
            }

        } else {
            params[9] = 0;
            actors[2].redraw();
            actors[2].setData(9, 0);

            // Return to idle if was walking
            if (player.anim == player.baseAnim + 3
                    || player.anim == player.baseAnim + 4) {
                player.setAnim(player.baseAnim + 0);
                player.setPlayMode(3);
            }
        }

        player.posX = nX;

        // Sync actors[2]'s X position and redraw
        if (nX != actors[2].posX) {
            actors[2].redraw();
            actors[2].posX = nX;
        }

        // Return actors[0] to idle once its hit animation has run out
        if (actors[0].anim == actors[0].baseAnim + 4 && actors[0].playMode == 0) {
            actors[0].setAnim(actors[0].baseAnim + 0);
            actors[0].setPlayMode(3);
        }

        // Y values between which actors[1] travels
        int startY = actors[0].posY;
        int endY = player.posY;
        aimOffset = 0;

        // params[10] < 0 means the ball travels from the player toward the opponent. The opponent
        // walks params[4] a tick toward its planned x params[7] and snaps when within one step;
        // aimOffset keeps the lean for its return.
        if (params[10] < 0) {

            if (params[7] >= 0 && params[14] == 0) {

                actors[0].redraw();

                int dY = (actors[1].posY - actors[0].posY) / params[3];
                int dX = GameCanvas.abs(actors[0].posX - params[12]) / params[4];
                nX = actors[0].posX;

                if (dY <= params[8]) {
                    nX = dY <= dX ? params[12] : params[7];

                    // Keep nX within the field boundary
                    right = posX - actors[0].params[5];
                    // Here right holds the lower bound and left the upper bound of the opponent's
                    // x.
                    left = posX + params[0]
                            - (actors[0].params[7] + actors[0].params[5]);

                    if (nX < right) {
                        nX = right;
                    } else if (nX > left) {
                        nX = left;
                    }
                }

                if (nX > actors[0].posX) {
                    left = GameCanvas.abs(actors[0].posX - nX) < params[4] ? 1 : 0;

                    actors[0].posX += params[4];

                    if (left != 0
                            && GameCanvas.abs(actors[0].posX - nX) < params[4]) {
                        actors[0].posX = nX;
                    }

                    aimOffset = params[6];

                    // Switch to the walking animation
                    if (actors[0].anim == actors[0].baseAnim + 0) {
                        actors[0].setAnim(actors[0].baseAnim + 3);
                        actors[0].setPlayMode(3);
                    }

                } else if (nX < actors[0].posX) {

                    left = GameCanvas.abs(actors[0].posX - nX) < params[4] ? 1 : 0;

                    actors[0].posX -= params[4];

                    if (left != 0
                            && GameCanvas.abs(actors[0].posX - nX) < params[4]) {

                        actors[0].posX = nX;
                    }

                    aimOffset = -params[6];

                    // Switch to the walking animation
                    if (actors[0].anim == actors[0].baseAnim + 0) {

                        actors[0].setAnim(actors[0].baseAnim + 3);
                        actors[0].setPlayMode(3);
                    }
                }
            }
            startY = player.posY;
            endY = actors[0].posY;

        } else if (params[14] > 0 && actors[1].posY == player.posY) {

            if (GameCanvas.abs(actors[0].posX - player.posX) >= params[4]) {

                actors[0].redraw();

                // Walk toward the player
                if (actors[0].posX > player.posX) {

                    actors[0].posX -= params[4];

                    if (actors[0].anim == actors[0].baseAnim + 0) {

                        actors[0].setAnim(actors[0].baseAnim + 3);
                        actors[0].setPlayMode(3);
                    }

                } else if (actors[0].posX < player.posX) {

                    actors[0].posX += params[4];

                    if (actors[0].anim == actors[0].baseAnim + 0) {

                        actors[0].setAnim(actors[0].baseAnim + 3);
                        actors[0].setPlayMode(3);
                    }
                }
            }

        } else if (actors[0].anim == actors[0].baseAnim + 3) {

            actors[0].setAnim(actors[0].baseAnim + 0);
            actors[0].setPlayMode(3);
        }

        // The ball moves params[10] in y a tick, with x on the line from (params[11], startY) to
        // (params[12], endY).
        nX = inverseLerp(params[11], startY, params[12], endY, actors[1].posY + params[10]);

        int ballY = actors[1].posY + params[10];

        actors[1].redraw();
        actors[1].setPosition(nX, ballY);

        // Restart once actors[1] has left the screen after a miss
        if (params[14] > 0 && !actors[1].isOnScreen() && params[13] == 0) {

            player.posX = 120;
            actors[0].posX = 120;

            if (params[14] == 1) {

                // Missed at the top: register it and restart from actors[0]
                GameEngine.registerMove();
                actors[1].setPosition(actors[0].posX, actors[0].posY);
                params[6] = 0;
                params[9] = 0;
                params[10] = 0;

                params[11] = actors[0].posX;
                params[12] = actors[0].posX;
                params[13] = 0;
                params[14] = 0;

            } else {
                // Missed at the bottom: restart from the player
                actors[1].setPosition(player.posX, player.posY);
                params[6] = 0;
                params[9] = 0;
                params[10] = 0;

                params[7] = -1;

                params[11] = player.posX;
                params[12] = player.posX;
                params[13] = 0;
                params[14] = 0;
            }
        } else if (params[13] > 0) {
            params[13]--;
        }

        // Check actors[1] against the field while it is in play
        if (params[14] == 0) {
            topY = frameCoord(actors[1].sprite, actors[1].anim, actors[1].aframe, actors[1].posX, actors[1].posY, 2);
            int bottomY = frameCoord(actors[1].sprite, actors[1].anim, actors[1].aframe, actors[1].posX, actors[1].posY, 3);

            // Past the top of the field, or off its sides while rising, the opponent missed. Past
            // the bottom, or off the sides while falling, the player missed.
            boolean outside = actors[1].posX < posX || actors[1].posX > posX + params[0];

            // Still inside the field at the top
            if (topY > posY && (params[10] <= 0 || !outside)) {

                // Still inside the field at the bottom
                if (bottomY < posY + params[1] && (params[10] >= 0 || !outside)) {

                    if (params[14] == 0) {

                        boolean playerHits = collides(player, actors[1]);
                        boolean opponentHits = collides(actors[0], actors[1]);

                        // Send it back from whoever touches it
                        if (params[10] >= 0 && playerHits) {

                            // A return aims where the hitter stands plus 8 pixels per unit of its
                            // run: params[9] for the player, aimOffset for the opponent.
                            params[10] = -params[3];
                            params[11] = actors[1].posX;
                            params[12] = player.posX + params[9] * 8;
                            params[7] = -1;

                            player.setAnim(player.baseAnim + 5);
                            player.setPlayMode(1);

                        } else if (params[10] <= 0 && opponentHits) {

                            params[10] = params[3];
                            params[11] = actors[1].posX;
                            params[12] = actors[0].posX + aimOffset * 8;

                            actors[0].setAnim(actors[0].baseAnim + 4);
                            actors[0].setPlayMode(1);
                        }

                    }

                } else {

                    if (GameEngine.isEndlessMode()) {

                        params[14] = 2;
                        params[13] = 10;

                    } else {

                        if (bottomY >= posY + params[1]) {

                            actors[1].posY = posY + params[1] - (bottomY - actors[1].posY);
                        }

                        actors[0].setAnim(actors[0].baseAnim + 1);
                        actors[0].setPlayMode(3);
                        endRound(player, true);
                    }
                }

            } else {

                if (GameEngine.isEndlessMode()) {

                    params[14] = 1;
                    params[13] = 10;

                } else {

                    // Opponent missed: out at the side scores 2, over the top edge 3.
                    GameEngine.moveStep = outside ? 2 : 3;
                    player.setData(9, 1);

                    if (topY <= posY) {

                        actors[1].posY = posY + (actors[1].posY - topY);
                    }

                    actors[0].setAnim(actors[0].baseAnim + 2);
                    actors[0].setPlayMode(3);
                    endRound(player, true);
                }
            }

            // Plan actors[0]'s next target once actors[1] has come far enough
            if (params[7] < 0) {
                // maxW now holds how far the ball is above the field's bottom, in percent of the
                // field height. Planning starts once that reaches params[5].
                maxW = (posY + params[1] - actors[1].posY) * 100 / params[1];

                if (maxW >= params[5]) {
                    int dY = (actors[1].posY - actors[0].posY) / params[3];
                    int dX = GameCanvas.abs(actors[0].posX - params[12]) / params[4];

                    // If the ball arrives before the opponent can reach the aim point params[12],
                    // it heads there anyway. With spare steps it aims up to that many steps aside,
                    // on the side farther from the player, at least 15 pixels inside the field.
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
                        if (GameCanvas.abs(player.posX - ldX) >= GameCanvas.abs(player.posX - rdX)) {

                            rdX = ldX;
                            rightSteps = leftSteps;
                        }

                        int steps = (params[12] - rdX) / 8;

                        // Limit the offset to the steps available
                        if (GameCanvas.abs(steps) > rightSteps) {

                            steps = steps < 0 ? -rightSteps : rightSteps;
                        }

                        params[7] = params[12] + steps * params[4];
                        params[8] = GameCanvas.abs(params[7] - actors[0].posX) / params[4]
                                + GameCanvas.abs(steps) + 1;
                        params[6] = GameCanvas.abs(steps);
                    }
                }
            }
        }

        // End the round when time is up
        if (timeUp) {

            if (!GameEngine.isEndlessMode()) {

                // Time up outside endless mode means the rally was survived: grade 1.
                GameEngine.moveStep = 1;
                player.setData(9, 1);
            }

            endRound(player, true);

            if (GameEngine.isEndlessMode()) {

                if (GameEngine.moveStep == 0) {
                    actors[0].setAnim(actors[0].baseAnim + 1);
                    actors[0].setPlayMode(3);

                } else {
                    actors[0].setAnim(actors[0].baseAnim + 2);
                    actors[0].setPlayMode(3);
                }
            }
        }
    }

    private void paintRally(Graphics g, Actor player, Actor[] actors, int phase)
    {
        if (phase == 1)
            return;

        for (int i = 0; i < actors.length; i++)
        {
            if (dirty || GameEngine.state == 0)
                actors[i].dirty = true;
        }

        if (actors[1].posY < actors[0].posY)
        {
            actors[1].drawSprite(g);
        }

        actors[0].drawSprite(g);

        actors[1].drawSprite(g);

        if (actors[2].params[9] == 1)
        {
            actors[2].drawSprite(g);
        }

        // Player
        player.dirty = true;
        player.drawSprite(g);
    }

    private void advanceRally(Actor player, Actor[] actors)
    {
        // Same ball step as steerPlayer, used while no input is handled.
        int startY = actors[0].posY;
        int endY = player.posY;

        if (params[10] < 0)
        {
            startY = player.posY;
            endY = actors[0].posY;
        }

        int ballY = actors[1].posY + params[10];
        int ballX = inverseLerp(params[11], startY, params[12], endY, ballY);

        actors[1].redraw();
        actors[1].setPosition(ballX, ballY);

        actors[0].animate();
        actors[1].animate();
    }

    private void initFlagHaul(Actor player, Actor[] actors)
    {
        GameEngine.setTimeLimit(params[0], false);
        params[4] = 0;
        // The flag's animation is picked by the turn number, counting from this actor's baseAnim.
        actors[0].setAnim(baseAnim + GameEngine.turnCount);
        actors[0].setPlayMode(3);

        player.setPlayMode(3);

        GameCanvas.enableKeys();
        GameEngine.setMapOffset(actors[3].params[1], 3);
    }

    private void
    updateFlagHaul(Actor player, Actor[] actors)
    {
        boolean advance = false;
        int keyPresses = 0;

        actors[0].animate();
        player.animate();

        int keyCount = GameCanvas.getKeyQueueSize();

        // Count presses of keys 16384 and 32
        for (int i = 0; i < keyCount; i++)
        {
            int k = GameCanvas.getQueuedKey(i);
            if (k == 16384 || k == 32)
                keyPresses++;
        }

        // Clear all key presses
        GameCanvas.clearKeyQueue();

        // Move the flag upward based on number of key presses, if time left
        if (keyPresses > 0 && !GameEngine.isTimeUp())
        {
            // Each press lifts the flag by the remaining distance over the remaining presses, so
            // the top is reached on the last press. 90 pixels left with 6 presses to go moves 15
            // per press.
            int yDiff = actors[0].posY - actors[2].posY;
            int yStep = yDiff / (params[1] - params[4]);
            int yShift = yStep * keyPresses;

            actors[0].redraw();
            actors[0].posY -= yShift;
            params[4] += keyPresses;
        }

        // See if enough keys pressed
        if (params[4] >= params[1])
        {
            actors[0].posY = actors[2].posY;
            GameEngine.moveStep = GameEngine.getTimeRank(params[2], params[3]);
            player.setData(9, 1);
            player.redraw();
            advance = true;
        }

        if (GameEngine.isTimeUp() || advance)
        {
            if (GameEngine.isTimeUp())
            {
                if (GameEngine.moveStep != 0)
                    return;

                if (player.anim != player.baseAnim + 3)
                {
                    player.setAnim(player.baseAnim + 3);
                    player.setPlayMode(3);
                }

                // Slide back down to y 300
                if (actors[0].posY < 300)
                {
                    actors[0].posY += 40;
                    return;
                }
                else
                {
                    actors[0].redraw();
                    actors[0].posY = 300;

                }
            }

            endRound(player, true);
        }
    }

    private static void paintFlagHaul(Graphics g, Actor player, Actor[] actors, int action)
    {
        if (action == 1)
            GameEngine.drawTiles(g);
        else {
            player.dirty = true;
            player.drawSprite(g);
        }

        if (action == 0 || action == 2 && GameEngine.moveStep == 0)
        {
            actors[0].dirty = true;
            actors[0].drawSprite(g);
        }
    }

    private void
    initDrum(Actor player)
    {
        player.setAnim(player.baseAnim);
        player.setPlayMode(3);
        params[5] = 0;
        params[6] = 0;
        GameEngine.setTimeLimit(params[0], false);

        // params[2] == 0 is tap mode using the key queue; otherwise presses must alternate sides.
        if (params[2] == 0)
            GameCanvas.enableKeys();
    }

    private void
    processInput(Actor player, Actor[] actors)
    {
        boolean advance = false;
        int keyPresses = 0;

        if (player.anim != player.baseAnim + 3)
        {
            player.setAnim(player.baseAnim + 3);
            player.setPlayMode(3);

            if (params[2] == 0)
                GameCanvas.clearKeyQueue();
        }

        // Count queued key presses
        if (params[2] == 0)
        {
            int keyCount = GameCanvas.getKeyQueueSize();

            // Count presses of keys 16384 and 32
            for (int i = 0; i < keyCount; i++)
            {
                int k = GameCanvas.getQueuedKey(i);
                if (k == 16384 || k == 32)
                    keyPresses++;
            }

            // Clear all key presses
            GameCanvas.clearKeyQueue();
        }
        // Alternate between the left keys (0x1000, 0x10) and the right keys (0x2000, 0x40)
        else {
            // A press counts only when the expected side is held alone: left first (params[5] 0),
            // then right.
            if (params[5] == 0)
            {
                // Check for first key press
                if ((GameCanvas.lastKeys & 0x1000) != 0 ||
                    (GameCanvas.lastKeys & 0x10) != 0)
                {
                    if ((GameCanvas.lastKeys & 0x2000) == 0 &&
                        (GameCanvas.lastKeys & 0x40) == 0)
                    {
                        keyPresses++;
                        params[5] = 1;
                    }
                }
            }
            else {
                // Check for second key press
                if ((GameCanvas.lastKeys & 0x2000) != 0 ||
                    (GameCanvas.lastKeys & 0x40) != 0)
                {
                    if ((GameCanvas.lastKeys & 0x1000) == 0 &&
                        (GameCanvas.lastKeys & 0x10) == 0)
                    {
                        keyPresses++;
                        params[5] = 0;
                    }
                }
            }
        }

        if (keyPresses > 0)
        {
            player.animate();
            params[6] += keyPresses;

            // params[6] never exceeds params[1].
            if (params[6] > params[1])
                params[6] = params[1];
        }

        // See if enough keys pressed
        if (params[6] >= params[1])
        {
            GameEngine.moveStep = GameEngine.getTimeRank(params[3], params[4]);
            player.setData(9, 1);
            advance = true;
            actors[1].setAnim(actors[1].baseAnim + 2);
            actors[1].setPlayMode(3);
        }
        else if (GameEngine.isTimeUp())
        {
            advance = true;
            actors[1].setAnim(actors[1].baseAnim + 3);
            actors[1].setPlayMode(3);
        }

        if (advance)
        {
            if (params[2] == 0)
                GameCanvas.disableKeys();

            endRound(player, true);
        }
    }

    private void
    paintDrum(Graphics g, Actor player, Actor[] actors, int action)
    {
        if (action != 1)
        {
            player.dirty = true;
            player.drawSprite(g);
            actors[1].dirty = true;
            actors[1].drawSprite(g);
        }

        if (action == 0)
        {
            Actor indicator = actors[0];
            int ix = indicator.posX + indicator.params[5];
            int iy = indicator.posY + indicator.params[6];

            // Draw white gauge background
            g.setColor(0xffffff);
            g.fillRect(ix, iy, indicator.params[7], indicator.params[8]);

            // Draw gauge fill
            int progressHeight = params[6] * indicator.params[8] / params[1];
            // The clip hides the top progressHeight pixels of the gauge sprite, more as presses
            // add up. With height 100 and params[1] 20, 5 presses hide 25 pixels.
            g.setClip(ix, indicator.posY + progressHeight, indicator.params[7], indicator.params[8] - progressHeight);
            indicator.dirty = true;
            indicator.drawSprite(g);

            // Restore clip
            g.setClip(0, 0, VIEW_W, 300);
        }
    }

    private void
    setupLayout(Actor player, Actor[] actors)
    {
        // Arc state: params[5] start x, params[6] ground y, params[7] width, params[8] height,
        // params[9] the y that drives the ball, params[10] direction (1 toward the player, -1
        // back), params[13] ticks before a new serve.
        actors[1].posX = 120;
        params[5] = 60; // X
        params[6] = player.posY + player.params[6]; // Y
        params[7] = 120; // W
        params[8] = params[6] - actors[1].posY; // H
        params[9] = actors[1].posY; // current arc Y
        params[10] = 1; // Direction
        params[11] = 5;
        params[12] = 5;
        params[13] = 0; // Delay counter

        player.params[5] = -(player.params[7] >> 1);
        player.params[9] = 2;

        actors[0].setPlayMode(3);
        actors[1].setPlayMode(3);
        player.setPlayMode(3);
        GameEngine.setMapOffset(actors[2].params[1], 2);
        GameEngine.setTimeLimit(params[0], false);
    }

    private void
    updateVolley(Actor player, Actor[] actors)
    {
        // Remember whether time has run out
        boolean timeUp = GameEngine.isTimeUp();

        int xDiff = 0;
        int newAnim = player.anim;
        if ((GameCanvas.lastKeys & 0x1000) != 0 ||
            (GameCanvas.lastKeys & 0x10) != 0)
        {
            // Move to the left
            player.redraw();

            xDiff -= 5;

            params[11] = 0;
            params[12]++;

            // params[12] counts ticks since right was last pressed. Pressing left within 4 ticks
            // of it plays the dive (base + 5).
            if (params[12] < 5 && player.anim != player.baseAnim + 3 + 2)
            {
                newAnim = player.baseAnim + 3 + 2;
            }
            else if (player.anim != player.baseAnim + 3 + 2 || player.isLastFrame())
            {
                newAnim = player.baseAnim + 3 + 0;
            }
        }
        else if ((GameCanvas.lastKeys & 0x2000) != 0 ||
            (GameCanvas.lastKeys & 0x40) != 0)
        {
            // Move to the right
            player.redraw();

            xDiff += 5;

            if (player.anim != player.baseAnim + 3 + 2 || player.isLastFrame())
                newAnim = player.baseAnim + 3 + 1;

            params[11]++;
            params[12] = 0;
        }
        else {
            if (player.anim != player.baseAnim + 3 + 2 || player.isLastFrame())
                newAnim = player.baseAnim;

            params[11]++;
            params[12]++;
        }

        // See if player state changed
        boolean animChanged = player.anim != newAnim;

        if (animChanged)
        {
            player.setAnim(newAnim);

            if (newAnim == player.baseAnim + 3 + 2)
                player.setPlayMode(1);
            else player.setPlayMode(3);
        }

        // Get frame sprite collision box
        int leftX = frameCoord(player.sprite, player.anim, player.aframe, player.posX + xDiff, player.posY, 0); // 0: left
        int rightX = frameCoord(player.sprite, player.anim, player.aframe, player.posX + xDiff, player.posY, 1); // 1: right
        int topY = frameCoord(player.sprite, player.anim, player.aframe, player.posX + xDiff, player.posY, 2); // 2: top

        // Update pivot offsets
        if (animChanged)
        {
            player.params[5] = -(player.params[7] >> 1); // X pivot

            if (player.anim == player.baseAnim + 3 + 0)
                player.params[5] = leftX - (player.posX + xDiff);
            else if (player.anim == player.baseAnim + 3 + 1)
                player.params[5] = rightX - player.params[7] - (player.posX + xDiff);

            player.params[6] = topY - player.posY; // Y pivot
        }

        // Keep the player between x 120 and 240
        if (rightX > 240)
        {
            xDiff -= rightX - 240;
        }
        else if (leftX < 120)
        {
            xDiff += 120 - leftX;
        }

        player.posX += xDiff;

        // Restart the throw once the delay runs out
        if (params[13] > 0)
        {
            params[13]--;

            if (params[13] == 0)
            {
                actors[1].redraw();
                actors[1].setPosition(params[5], params[6]);

                params[9] = actors[1].posY;

                params[5] = actors[0].posX;
                params[7] = GameCanvas.abs(player.posX - actors[0].posX);
            }
        }

        // Update opponent position and animation
        int opponentAnim = actors[0].baseAnim;

        if (actors[0].anim < actors[0].baseAnim + 3 + 2 || actors[0].isLastFrame())
        {
            int targetPos = params[5];
            if (params[10] < 0)
                targetPos = params[5];
            else targetPos = params[5] + params[7];

            // The opponent heads for the arc's end on its side: params[5] when the ball comes
            // back, otherwise params[5] + params[7] capped at 120. Only targets in 0..179 are
            // followed. It starts once the ball has covered params[3] percent of the arc, moves
            // params[2] a tick, and snaps when within one step.
            if (targetPos >= 0 && targetPos < 180)
            {
                // Top out at 120
                if (targetPos >= 120)
                    targetPos = 120;

                // Percentage of the span already covered
                int spanPercent = 0;

                if (params[10] > 0)
                    spanPercent = (actors[1].posX - params[5]) * 100 / params[7];
                else spanPercent = (params[5] + params[7] - actors[1].posX) * 100 / params[7];

                if (spanPercent >= params[3])
                {
                    actors[0].redraw();

                    boolean nudge = false;

                    if (GameCanvas.abs(actors[0].posX - targetPos) < params[2])
                        nudge = true;

                    if (targetPos > actors[0].posX)
                    {
                        actors[0].posX += params[2];
                        opponentAnim = actors[0].baseAnim + 3 + 0;
                    }
                    else if (targetPos < actors[0].posX)
                    {
                        actors[0].posX -= params[2];
                        opponentAnim = actors[0].baseAnim + 3 + 1;
                    }

                    if (nudge && GameCanvas.abs(actors[0].posX - targetPos) < params[2])
                        actors[0].posX = targetPos;
                }
            }

            // See if the opponent's state changed
            boolean opponentChanged = actors[0].anim != opponentAnim;

            if (opponentChanged)
            {
                actors[0].setAnim(opponentAnim);
                actors[0].setPlayMode(3);

                // Get frame sprite collision box
                int opponentLeftX = frameCoord(actors[0].sprite, actors[0].anim, actors[0].aframe, actors[0].posX, actors[0].posY, 0); // 0: left
                int opponentRightX = frameCoord(actors[0].sprite, actors[0].anim, actors[0].aframe, actors[0].posX, actors[0].posY, 1); // 1: right
                int opponentTopY = frameCoord(actors[0].sprite, actors[0].anim, actors[0].aframe, actors[0].posX, actors[0].posY, 2); // 2: top

                // Update pivot offsets
                if (opponentChanged)
                {
                    actors[0].params[5] = -(actors[0].params[7] >> 1); // X pivot

                    if (actors[0].anim == actors[0].baseAnim + 3 + 0)
                        actors[0].params[5] = opponentLeftX - actors[0].posX;
                    else if (actors[0].anim == actors[0].baseAnim + 3 + 1)
                        actors[0].params[5] = opponentRightX - actors[0].params[7] - actors[0].posX;

                    // Y pivot
                    actors[0].params[6] = opponentTopY - actors[0].posY; // Y pivot
                }
            }
        }

        // Move the thrown object along its arc
        if (params[13] == 0)
        {
            int newX, newY;
            int refY = params[9];

            // params[9] moves params[1] a tick. On the first half of the arc x comes from the line
            // from start to apex, on the second half from apex to end, and y comes from the
            // parabola. Passing the apex height switches halves and makes the player ready to hit
            // and the opponent ready to catch.
            if (actors[1].posX >= params[5] + (params[7] >> 1))
            {
                refY += params[1] * params[10];
                newX = inverseLerp(params[5] + (params[7] >> 1), params[6] - params[8], params[5] + params[7], params[6], refY);

                if (refY < params[6] - params[8])
                {
                    refY = lerp(params[5], params[6], params[5] + (params[7] >> 1), params[6] - params[8], newX);
                    player.setData(9, 2);
                    actors[0].setData(9, 1);
                }
            }
            else {
                refY -= params[1] * params[10];
                newX = inverseLerp(params[5], params[6], params[5] + (params[7] >> 1), params[6] - params[8], refY);

                if (refY <= params[6] - params[8])
                {
                    refY = lerp(params[5] + (params[7] >> 1), params[6] - params[8], params[5] + params[7], params[6], newX);
                    player.setData(9, 2);
                    actors[0].setData(9, 1);
                }
            }

            params[9] = refY;

            newY = params[6] - arcHeight(params[7], params[8], newX - params[5]);
            actors[1].redraw();
            actors[1].setPosition(newX, newY);
        }

        // Animate sprites
        player.animate();
        actors[0].animate();
        actors[1].animate();

        // Check for collision
        if (player.params[9] == 2 &&
            actors[1].posY + actors[1].params[6] <= player.posY + player.params[6] + (player.params[8] * 25 / 100))
        {
            boolean hit = collides(player, actors[1]);

            if (hit)
            {
                int width = 40;
                int height = 47;

                if (player.anim == player.baseAnim + 3 + 2)
                    { width = 60; height = 32; }
                else if (player.anim == player.baseAnim + 3 + 1 && params[11] < 5)
                    { width = 23; height = 32; }
                else if (actors[1].posX <= player.posX + player.params[5] + (40 * player.params[7] / 100))
                    { width = 50; height = 35; }

                // Shot size is given in percent of the 240 x 232 play area: 40 x 47 gives an arc
                // 96 wide and 109 high.
                params[7] = width * 240 / 100;
                params[8] = height * 232 / 100;

                params[5] = player.posX - params[7];
                params[6] = player.posY + player.params[6];
                actors[1].posY = player.posY + player.params[6];
                params[10] = -1;
                player.setData(9, 1);
            }
        }

        // Check whether the opponent catches the object
        if (actors[0].params[9] == 1 &&
            actors[1].posY + actors[1].params[6] <= actors[0].posY + actors[0].params[6] + (actors[0].params[8] * 25 / 100))
        {
            boolean hit = collides(actors[0], actors[1]);

            if (hit)
            {
                // Pick the return throw, at random or by distance
                int random = GameCanvas.nextRandom() % 100;
                int mode = -1;

                if (random < params[4])
                    mode = random % 3;

                int d;
                // The three throws land 144, 55 and 96 pixels ahead, which are 60, 23 and 40
                // percent of 240. Only points inside x 120..240 count, and the one farthest from
                // the player wins. A random 0..99 below params[4] picks the throw at random
                // instead.
                int longDist = (d = actors[0].posX + 144) > 120 && d <= 240 ? GameCanvas.abs(d - player.posX) : 0;
                int shortDist = (d = actors[0].posX + 55) > 120 && d <= 240 ? GameCanvas.abs(d - player.posX) : 0;
                int midDist = (d = actors[0].posX + 96) > 120 && d <= 240 ? GameCanvas.abs(d - player.posX) : 0;

                int width = 40;
                int height = 47;
                int catchState = actors[0].anim;
                if (mode == 0 || (mode < 0 && longDist >= shortDist && longDist >= midDist))
                    { width = 60; height = 32; catchState = actors[0].baseAnim + 3 + 2; }
                else if (mode == 1 || (mode < 0 && shortDist >= midDist))
                    { width = 23; height = 32; catchState = actors[0].baseAnim + 3 + 3; }

                params[7] = width * 240 / 100;
                params[8] = height * 232 / 100;

                params[5] = actors[0].posX;
                params[6] = actors[0].posY + actors[0].params[6];
                actors[1].posY = actors[0].posY + actors[0].params[6];
                params[10] = 1;
                actors[0].setData(9, 0);

                if (catchState != actors[0].anim)
                {
                    actors[0].setAnim(catchState);
                    actors[0].setPlayMode(1);
                }
            }
        }

        // Object fell below the player
        if (params[13] == 0 && actors[1].posY > player.posY)
        {
            // Landing on the opponent's side (x below 120), or an arc ending past 240, counts for
            // the player; anything else counts for the opponent.
            if ((params[5] > 0 && actors[1].posX < 120) ||
                (params[5] + params[7] > 240))
            {
                if (GameEngine.isEndlessMode())
                {
                    GameEngine.registerMove();
                    params[7] = GameCanvas.abs(player.posX - actors[0].posX);
                    // 74 is the height of a 32 % throw: 32 * 232 / 100.
                    params[8] = 74;
                    params[5] = actors[0].posX;
                    params[6] = actors[0].posY + actors[0].params[6];
                    params[10] = 1;
                    params[13] = 10;
                    actors[0].setData(9, 0);
                }
                else {
                    GameEngine.moveStep = GameEngine.getTimeRank(50, 50);
                    actors[0].setAnim(actors[0].baseAnim + 2);
                }
            }
            else {
                if (GameEngine.isEndlessMode())
                {
                    params[7] = GameCanvas.abs(player.posX - actors[0].posX);
                    params[8] = 74;
                    params[5] = player.posX;
                    params[6] = player.posY + player.params[6];
                    params[10] = -1;
                    params[13] = 10;
                    player.setData(9, 1);
                }
                else {
                    actors[0].setAnim(actors[0].baseAnim + 1);
                }
            }

            actors[1].posY = player.posY;

            if (!GameEngine.isEndlessMode()) {
                actors[0].setPlayMode(3);
                endRound(player, true);
            }
        }
        else if (timeUp)
        {
            GameEngine.moveStep = 1;
            actors[0].setAnim(actors[0].baseAnim + 2);
            endRound(player, true);

            if (GameEngine.isEndlessMode() && GameEngine.moveStep == 0)
                actors[0].setAnim(actors[0].baseAnim + 1);
        }
    }

    private void
    paintVolley(Graphics g, Actor player, Actor[] actors, int action)
    {
        if (action == 1)
        {
            GameEngine.drawTiles(g);
            return;
        }

        player.dirty = true;
        player.drawSprite(g);

        for (int i = 0; i < actors.length; i++)
        {
            if (dirty || GameEngine.state == 0)
                actors[i].dirty = true;

            actors[i].drawSprite(g);
        }
    }

    /**
     * Same arc step as updateVolley, without changing who may hit.
     */
    private void moveVolleyBall(Actor[] siblings) {
        int nx;
        Actor ball = siblings[1];
        int refY = params[9];
        if (ball.posX >= params[5] + (params[7] >> 1)) {
            refY += params[1] * params[10];
            nx = inverseLerp(params[5] + (params[7] >> 1), params[6] - params[8], params[5] + params[7], params[6], refY);
            if (refY < params[6] - params[8]) {
                refY = lerp(params[5], params[6], params[5] + (params[7] >> 1), params[6] - params[8], nx);
            }
        } else {
            refY -= params[1] * params[10];
            nx = inverseLerp(params[5], params[6], params[5] + (params[7] >> 1), params[6] - params[8], refY);
            if (refY <= params[6] - params[8]) {
                refY = lerp(params[5] + (params[7] >> 1), params[6] - params[8], params[5] + params[7], params[6], nx);
            }
        }
        params[9] = refY;
        int arcY = params[6] - arcHeight(params[7], params[8], nx - params[5]);
        Actor opponent = siblings[0];
        ball.redraw();
        ball.setPosition(nx, arcY);
        ball.animate();
        opponent.animate();
    }

    private void initBlades(Actor player, Actor[] parts) {
        player.setPlayMode(3);
        params[4] = -1;
        params[5] = 0;
        params[6] = -1;
        params[8] = 0;
        params[15] = -1200;
        params[19] = 0;
        params[18] = 0;
        // Two pickups per turn: parts[6 + 2 * turn] and the one after it. Only the current turn's
        // pickups are shown, and never in endless mode.
        for (int i = 0; i < 12; i++) {
            int turn = i / 2;
            int shown = 0;
            if (turn == GameEngine.turnCount && !GameEngine.isEndlessMode()) {
                shown = 1;
            }
            parts[6 + i].setData(9, shown);
        }
        GameEngine.setMapOffset(parts[5].params[1], 5);
        // The value passed covers params[0] waves, each params[1] long plus a params[2] gap.
        GameEngine.setTimeLimit(params[0] * (params[1] + params[2]), false);
    }

    private void updateBlades(Actor player, Actor[] parts) {
        int curX = player.posX;
        int curY = player.posY;
        int facing = player.anim;
        boolean inputDirty = false;
        boolean hit = false;

        // Direction input -> step and facing; the screen clamp follows below
        if ((GameCanvas.lastKeys & 0x1000) != 0 || (GameCanvas.lastKeys & 0x10) != 0) {
            inputDirty = true;
            curX -= 9;
            facing = player.baseAnim + 3 + 3;
        } else if ((GameCanvas.lastKeys & 0x2000) != 0 || (GameCanvas.lastKeys & 0x40) != 0) {
            inputDirty = true;
            curX += 9;
            facing = player.baseAnim + 3 + 1;
        }
        if ((GameCanvas.lastKeys & 0x400) != 0 || (GameCanvas.lastKeys & 4) != 0) {
            inputDirty = true;
            curY -= 9;
            facing = player.baseAnim + 3 + 2;
        } else if ((GameCanvas.lastKeys & 0x800) != 0 || (GameCanvas.lastKeys & 0x100) != 0) {
            inputDirty = true;
            curY += 9;
            facing = player.baseAnim + 3 + 0;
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
            // Outside endless mode params[4] counts waves up to params[0] - 1; endless mode never
            // advances it.
            if (!endless) {
                params[4]++;
            }
            params[5] = now;
            // params[6] is the kind: 0 sweeps across, 1 sweeps up or down, 2 crosses diagonally
            // through the player. params[8] is the number of blades: 1, except params[3] on the
            // last wave (4 forces diagonal) and 2 on the wave before it when params[3] is 4. Two
            // blades are never diagonal, and several blades get half the time.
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
                    params[13] = frameCoord(parts[0].sprite, 0, parts[0].aframe, 0, 0, 0);
                    params[14] = frameCoord(parts[0].sprite, 0, parts[0].aframe, 0, 0, 1);
                    break;
                case 1:
                    params[11] = curX;
                    params[13] = frameCoord(parts[0].sprite, 2, parts[0].aframe, 0, 0, 2);
                    params[14] = frameCoord(parts[0].sprite, 2, parts[0].aframe, 0, 0, 3);
                    break;
                case 2: {
                    int spaceAbove = curY - 48;
                    int spaceBelow = 280 - curY;
                    int maxOffset = spaceAbove > spaceBelow ? spaceAbove : spaceBelow;
                    // The diagonal passes at least 46 pixels above or below the player (only above
                    // for 4 blades), and at most the larger space to the play area's edge.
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
                    // params[11] is where the line from (0, params[10]) through the player meets x
                    // 240.
                    params[11] = lerp(0, params[10], curX, curY, 240);
                    params[16] = curX;
                    params[17] = curY;
                    params[13] = frameCoord(parts[0].sprite, 7, parts[0].aframe, 0, 0, 2);
                    params[14] = frameCoord(parts[0].sprite, 7, parts[0].aframe, 0, 0, 3);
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
                        // One blade travels from just off the left edge (its right edge at 0) to
                        // just off the right (its left edge at 240). With frame edges -10 and 10,
                        // halfway is (240 + 10 + 10) / 2 - 10 = 120. params[7] 0 mirrors it.
                        int ax0 = (240 - params[13] + params[14]) * dropElapsed / params[9] - params[14];
                        if (params[7] == 0) ax0 = 240 - ax0;
                        parts[0].setPosition(ax0, params[11]);
                    } else {
                        // Two blades start at opposite edges and meet near the middle when the
                        // wave ends.
                        int ax0 = (240 + params[14]) * dropElapsed / (2 * params[9]) - params[14];
                        parts[0].setPosition(ax0, params[11]);
                        parts[1].setPosition(240 - ax0, params[11]);
                    }
                    if (params[12] == 1) {
                        if (activeCount == 1) {
                            parts[0].setAnim(params[7] == 1 ? 0 : 1);
                            parts[0].setPlayMode(3);
                        } else {
                            parts[0].setAnim(0);
                            parts[1].setAnim(1);
                            parts[0].setPlayMode(3);
                            parts[1].setPlayMode(3);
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
                            parts[0].setAnim(params[7] == 1 ? 2 : 3);
                            parts[0].setPlayMode(3);
                        } else {
                            parts[0].setAnim(2);
                            parts[1].setAnim(3);
                            parts[0].setPlayMode(3);
                            parts[1].setPlayMode(3);
                        }
                        params[12] = 0;
                    }
                    break;
                case 2:
                    if (activeCount == 1) {
                        int ax2 = (240 + params[14]) * dropElapsed / params[9] - params[14];
                        int ay2 = lerp(0, params[10], 240, params[11], ax2);
                        if (params[7] == 0) ax2 = 240 - ax2;
                        parts[0].setPosition(ax2, ay2);
                    } else if (activeCount == 4) {
                        // Four blades come in from the corners, mirrored about the player's
                        // position (params[16], params[17]), and meet there.
                        int tx = (params[16] + params[14]) * dropElapsed / params[9] - params[14];
                        int ty = lerp(0, params[10], 240, params[11], tx);
                        parts[0].setPosition(tx, ty);
                        int ux = params[16] + (240 - params[16]) * (params[16] - tx) / params[16];
                        int vy = params[17] + (232 - params[17]) * (params[17] - ty) / params[17];
                        parts[1].setPosition(ux, ty);
                        parts[2].setPosition(tx, vy);
                        parts[3].setPosition(ux, vy);
                    }
                    if (params[12] == 1) {
                        if (activeCount == 1) {
                            int sweepAnim = 0;
                            if (params[7] == 1) {
                                sweepAnim = params[10] < params[11] ? 6 : 4;
                            } else {
                                sweepAnim = params[10] < params[11] ? 7 : 5;
                            }
                            parts[0].setAnim(sweepAnim);
                            parts[0].setPlayMode(3);
                        } else if (activeCount == 4) {
                            parts[0].setAnim(6);
                            parts[1].setAnim(7);
                            parts[2].setAnim(4);
                            parts[3].setAnim(5);
                            for (int i = 0; i <= 3; i++) {
                                parts[i].setPlayMode(3);
                            }
                        }
                        params[12] = 0;
                    }
                    break;
            }

            for (int i = 0; i < activeCount; i++) {
                parts[i].animate();
                if (collides(player, parts[i])) {
                    hit = true;
                }
            }
        } else {
            // Wave over: the next wave starts params[2] later, and the blades are parked off
            // screen at -100.
            GameEngine.registerMove();
            params[6] = -1;
            params[5] = now + params[2];
            if (activeCount > 1) {
                params[15] = dropElapsed;
                Actor effect = parts[4];
                if (effect.playMode != 0) {
                    effect.redraw();
                }
                effect.setPosition(parts[0].posX, parts[0].posY);
                effect.setAnim(activeCount == 2 ? 8 : 9);
                effect.setPlayMode(2);
            }
            for (int i = 0; i < activeCount; i++) {
                parts[i].redraw();
                parts[i].setPosition(-100, -100);
                parts[i].animate();
            }
            params[8] = 0;
        }

        if (parts[4].playMode != 0) {
            parts[4].animate();
        }

        // Move the player and keep it inside the play area
        if (inputDirty) {
            player.redraw();
            int x1 = frameCoord(player.sprite, player.anim, player.aframe, curX, curY, 0);
            int x2 = frameCoord(player.sprite, player.anim, player.aframe, curX, curY, 1);
            // The player's frame is kept inside posX..posX + 240 horizontally and 28 (HUD_H + 8)
            // ..280 vertically.
            if (x2 > posX + VIEW_W) {
                curX = posX + VIEW_W - (x2 - curX);
            } else if (x1 < posX) {
                curX = posX + (curX - x1);
            }
            player.posX = curX;

            int y1 = frameCoord(player.sprite, player.anim, player.aframe, curX, curY, 2);
            int y2 = frameCoord(player.sprite, player.anim, player.aframe, curX, curY, 3);
            if (y2 > 280) {
                curY = 280 - (y2 - curY);
            } else if (y1 < HUD_H + 8) {
                curY = HUD_H + 8 + (curY - y1);
            }

            player.posY = curY;
            player.setPosition(curX, curY);

            if (!GameEngine.isEndlessMode()) {
                for (int i = 0; i < 2; i++) {
                    Actor keyItem = parts[6 + GameEngine.turnCount * 2 + i];
                    if (keyItem.params[9] == 1 && collides(player, keyItem)) {
                        params[18]++;
                        keyItem.setData(9, 0);
                        keyItem.redraw();
                    }
                }
            }

            if (player.anim != facing) {
                player.setAnim(facing);
                player.setPlayMode(3);
            } else {
                player.animate();
            }
        }

        // A hit ends the round. Outlasting all waves until time is up grades by pickups: 0 gives
        // 1, 1 gives 2, 2 gives 3.
        if (hit || (params[4] >= params[0] - 1 && params[6] == -1 && GameEngine.isTimeUp())) {
            if (!hit) {
                player.setData(9, 1);
                if (params[18] == 1) {
                    GameEngine.moveStep = 2;
                } else if (params[18] == 2) {
                    GameEngine.moveStep = 3;
                } else {
                    GameEngine.moveStep = 1;
                }
            }
            endRound(player, true);
        }
    }

    private void paintBlades(Graphics g, Actor player, Actor[] parts, int pass) {
        if (pass == 1) {
            GameEngine.drawTiles(g);
            return;
        }

        int activeCount = params[8];
        for (int i = 0; i < activeCount; i++) {
            parts[i].dirty = true;
            parts[i].drawSprite(g);
        }
        if (parts[4].playMode != 0) {
            parts[4].dirty = true;
            parts[4].drawSprite(g);
        }

        // Pickups of the current turn
        for (int i = 0; i < 2; i++) {
            Actor keyItem = parts[6 + GameEngine.turnCount * 2 + i];
            if (keyItem.params[9] == 1) {
                keyItem.dirty = true;
                keyItem.drawSprite(g);
            }
        }

        player.dirty = true;
        player.drawSprite(g);
    }

    private void initRopeClimb(Actor[] parts) {
        params[7] = 0;
        params[8] = 0;
        params[9] = -1;
        params[10] = -1;
        params[11] = -1;
        params[12] = params[3];
        parts[1].setPlayMode(3);
        GameEngine.setTimeLimit(params[1], false);
        GameCanvas.enableKeys();
    }

    private void updateRopeClimb(Actor player, Actor[] parts) {
        if (player.anim < player.baseAnim + 3) {
            player.setAnim(player.baseAnim + 3 + 0);
            player.stopAnim();
            GameCanvas.clearKeyQueue();
            if (params[2] > 0) {
                // Evenly spaced checks sit at total * k / (params[2] + 1), and the first comes
                // earlier by params[3] / (2 * params[2]). With total 30000, 2 checks and 3000, the
                // first check is at 10000 - 750 = 9250.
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
                        parts[1].setAnim(2);
                        parts[1].setPlayMode(3);
                    }
                }
                confirmPressed = true;
            }
        }
        GameCanvas.clearKeyQueue();

        int now = GameEngine.getElapsed();
        // Each following check is at (k + 1) * params[1] / (params[2] + 1). The value after the
        // last one equals params[1], so the warning stops.
        if (now >= params[9] && params[8] < params[2]) {
            params[8]++;
            params[10] = now;
            params[9] = (params[8] + 1) * params[1] / (params[2] + 1);
            parts[0].setAnim(0);
            parts[0].setPlayMode(1);

            int duration;
            if (params[8] == params[2]) {
                duration = params[12];
            } else {
                // Each look gets a random length from share / 2 to share * 3 / 2 - 1 of an even
                // share of the remaining budget params[12], capped at what is left; the last look
                // takes all the rest. 3000 over 2 looks gives the first look 750..2249.
                int share = params[12] / (params[2] - params[8] + 1);
                duration = share / 2 + GameCanvas.nextRandom() % share;
                if (duration > params[12]) {
                    duration = params[12];
                }
            }
            params[12] -= duration;
            params[11] = now + duration;
        }

        // The guard warns (anim 3) when the next check is less than params[4] away, looks (anim 4)
        // during the look window, and is idle otherwise.
        if (params[9] >= 0 && params[9] < params[1] && params[9] - now < params[4]) {
            if (parts[0].anim != parts[0].baseAnim + 3) {
                parts[0].setAnim(3);
                parts[0].setPlayMode(1);
            }
        } else if (now >= params[10] && now < params[11]) {
            if (parts[0].anim != parts[0].baseAnim + 4) {
                parts[0].setAnim(4);
                parts[0].setPlayMode(1);
            }
        } else {
            if (parts[0].anim != parts[0].baseAnim + 0) {
                parts[0].setAnim(0);
                parts[0].setPlayMode(1);
            }
        }
        parts[0].animate();

        if (parts[1].anim == 2) {
            // The gauge frame tracks presses: 10 of 20 with 11 frames shows frame 5.
            int gaugeFrame = (parts[1].getFrameCount() - 1) * params[7] / params[0];
            parts[1].setAframe(gaugeFrame);
        }

        // Player sprite
        if (confirmPressed) {
            if (params[7] > params[0] >> 1) {
                if (player.anim != player.baseAnim + 3 + 1) {
                    player.setAnim(player.baseAnim + 3 + 1);
                }
            }
            player.setPlayMode(1);
        }
        player.animate();

        boolean finished = false;
        // Pressing while the guard looks ends the round at once, with no grade set here.
        if (now >= params[10] && now < params[11] && confirmPressed) {
            parts[0].setAnim(1);
            parts[0].setPlayMode(1);
            finished = true;
        } else if (params[7] == params[0]) {
            parts[1].setAnim(5);
            parts[1].setPlayMode(3);
            parts[1].posY = parts[1].originY;
            GameEngine.moveStep = GameEngine.getTimeRank(params[5], params[6]);
            player.setData(9, 1);
            finished = true;
        }
        if (finished || GameEngine.isTimeUp()) {
            GameCanvas.disableKeys();
            endRound(player, true);
        }
    }

    private static void paintRopeClimb(Graphics g, Actor player, Actor[] parts, int pass) {
        if (pass == 1) {
            return;
        }
        Actor guard = parts[0];
        guard.dirty = true;
        guard.drawSprite(g);

        Actor gauge = parts[1];
        gauge.dirty = true;
        g.setClip(gauge.posX + gauge.params[5],
                gauge.originY + gauge.params[6],
                gauge.params[7],
                gauge.params[8]);
        gauge.drawSprite(g);
        g.setClip(0, 0, VIEW_W, 300);

        player.dirty = true;
        player.drawSprite(g);
    }

    private static void animateGauge(Actor[] parts) {
        Actor gauge = parts[1];
        gauge.animate();
    }

    private void initTargetThrow(Actor player, Actor[] parts) {
        GameEngine.setMapOffset(parts[0].params[1], 0);
        GameEngine.setTimeLimit(params[0], false);
        params[7] = 1;
        params[9] = 0;
        params[8] = params[1];
        parts[7].setPlayMode(3);
        parts[4].setPlayMode(3);
        parts[5].setPlayMode(3);
        parts[6].setPlayMode(3);
        player.setAnim(player.baseAnim + 3 + 0);
        player.setPlayMode(3);
    }

    private void updateAttack(Actor player, Actor[] actors)
    {
        boolean finished = false;
        player.animate();
        actors[7].animate();
        actors[4].animate();
        actors[5].animate();
        actors[6].animate();
        if (GameCanvas.pressedKeys != 0 && this.params[9] == 0) {
            this.params[9] = -1;
            player.setAnim(player.baseAnim + 3 + 1);
            player.setPlayMode(1);
        }
        actors[7].redraw();
        // Before the throw the player sweeps params[3] a tick within params[6] of its origin,
        // turning at each end, and the projectile actors[7] follows it.
        if (this.params[9] == 0) {
            player.redraw();
            player.posX = player.posX + this.params[7] * this.params[3];
            if (player.posX - player.originX >= this.params[6]) {
                player.posX = player.originX + this.params[6];
                this.params[7] = -1;
            }
            if (player.originX - player.posX >= this.params[6]) {
                player.posX = player.originX - this.params[6];
                this.params[7] = 1;
            }
            actors[7].posX = player.posX;
        } else {
            // params[9] -1 moves the projectile up 25 a tick and 1 brings it back down. It turns
            // back off a live target, or once it has passed the top row without hitting anything.
            actors[7].posY = actors[7].posY + this.params[9] * 25;
            boolean hitAny = false;
            int target = 0;
            while (target < this.params[1]) {
                if (this.collides(actors[7], actors[target + 4])) {
                    hitAny = true;
                    if (actors[target + 4].params[9] > 0) {
                        this.params[9] = 1;
                        actors[target + 4].setAnim(actors[target + 4].baseAnim + 1);
                        actors[target + 4].setPlayMode(1);
                        actors[target + 4].redraw();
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
                player.setAnim(player.baseAnim + 3 + 0);
                player.setPlayMode(3);
            }
        }
        // A target counts as cleared once, when its hit animation has stopped; params[8] targets
        // remain.
        if (actors[4].playMode == 0 && actors[4].params[9] > 0) {
            actors[4].setData(9, 0);
            this.params[8] = this.params[8] - 1;
        }
        if (actors[5].playMode == 0 && actors[5].params[9] > 0) {
            actors[5].setData(9, 0);
            this.params[8] = this.params[8] - 1;
        }
        if (actors[6].playMode == 0 && actors[6].params[9] > 0) {
            actors[6].setData(9, 0);
            this.params[8] = this.params[8] - 1;
        }
        if (this.params[8] == 0) {
            finished = true;
            GameEngine.moveStep = GameEngine.getTimeRank(this.params[4], this.params[5]);
            player.params[9] = 2;
            int index = 8;
            while (index < 14) {
                actors[index].setPlayMode(3);
                index++;
            }
        }
        if (!finished && !GameEngine.isTimeUp()) {
            return;
        } else {
            this.endRound(player, true);
            return;
        }
    }

    private static void moveWinPieces(Actor[] actors)
    {
        int index = 8;
        while (index < 14) {
            actors[index].animate();
            // Pieces actors[8..13] step 3 pixels a tick toward actors[14..19] on each axis and
            // snap when within 2.
            int dx = actors[index + 6].posX - actors[index].posX;
            int dy = actors[index + 6].posY - actors[index].posY;
            if (dx != 0) {
                if (GameCanvas.abs(dx) <= 2) {
                    actors[index].posX = actors[index + 6].posX;
                } else {
                    if (dx < 0) {
                        actors[index].posX = actors[index].posX - 3;
                    } else {
                        actors[index].posX = actors[index].posX + 3;
                    }
                }
            }
            if (dy != 0) {
                if (GameCanvas.abs(dy) <= 2) {
                    actors[index].posY = actors[index + 6].posY;
                } else {
                    if (dy < 0) {
                        actors[index].posY = actors[index].posY - 3;
                    } else {
                        actors[index].posY = actors[index].posY + 3;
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
            GameEngine.drawTiles(graphics);
        }
        if (mode != 2) {
            int index = 0;
            while (index < 8) {
                if (actors[index].type != 21 || actors[index].type == 21 && actors[index].params[9] > 0) {
                    if (index != 7 || index == 7 && this.params[9] != 0) {
                        actors[index].dirty = true;
                        actors[index].drawSprite(graphics);
                    }
                }
                index++;
            }
        }
        if (mode != 1) {
            player.dirty = true;
            player.drawSprite(graphics);
        }
        if (mode == 2 && GameEngine.moveStep > 0) {
            int index = 8;
            while (index < 14) {
                actors[index].dirty = true;
                actors[index].drawSprite(graphics);
                index++;
            }
        }
        return;
    }

    private void initStage(Actor player, Actor[] actors)
    {
        // Positions are kept in 1/16 pixel. Both speeds start at -params[0] and the acceleration
        // params[7] at 0; with params[0] 32 the head rises 2 pixels a tick.
        this.params[2] = actors[10].posX << 4;
        this.params[3] = actors[10].posY << 4;
        this.params[7] = 0;
        this.params[8] = 0;
        this.params[4] = 0;
        this.params[9] = 0;
        this.params[5] = -this.params[0];
        this.params[6] = -this.params[0];
        this.params[10] = -1;
        this.params[11] = GameEngine.turnCount;
        actors[this.params[11]].setPlayMode(3);
        actors[7].setAnim(1);
        actors[7].stopAnim();
        GameEngine.setTimeLimit(1900, false);
        this.paintStage(GameEngine.backGraphics, player, actors, 1);
        return;
    }

    private void updateShot(Actor player, Actor[] actors)
    {
        int top = actors[6].posY + actors[6].params[6];
        int bottom = top + actors[6].params[8];
        if (this.params[10] == -1) {
            // Holding right raises the acceleration by 3; otherwise it drops by 3 but never below
            // 2, so the x speed always grows.
            if ((GameCanvas.lastKeys & 8192) == 0 && (GameCanvas.lastKeys & 64) == 0) {
                this.params[7] = this.params[7] - 3;
            } else {
                this.params[7] = this.params[7] + 3;
                this.params[8] = 1;
            }
            if (this.params[7] < 2) {
                this.params[7] = 2;
            }
            // the shot position is kept in 1/16 pixel units
            this.params[5] = this.params[5] + this.params[7];
            this.params[2] = this.params[2] + this.params[5];
            this.params[3] = this.params[3] + this.params[6];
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
            head.posX = this.params[2] >> 4;
            head.posY = this.params[3] >> 4;
            head.animate();
            actors[this.params[11]].animate();
            actors[7].redraw();
            int limit = bottom + 20;
            // Once the head rises within 20 pixels below the goal's bottom, the keeper actors[7]
            // starts. It then slides up to params[1] pixels as the head climbs those 20.
            if (head.posY < limit && this.params[9] == 0) {
                actors[7].setPlayMode(1);
                this.params[9] = 1;
            }
            if (this.params[9] != 0) {
                int offset = head.posY - limit;
                if (offset < -20) {
                    offset = -20;
                }
                actors[7].posX = actors[7].originX - offset * this.params[1] / (bottom - limit);
            }
            actors[7].animate();
            if (this.collides(head, actors[7])) {
                this.params[4] = 1;
                actors[7].setAnim(2);
                actors[7].setPlayMode(3);
            }
            boolean blocked = this.collides(head, actors[this.params[11]]);
            if (!blocked && this.params[4] == 0 && head.posY > top && head.posY <= bottom) {
                int left = actors[6].posX + actors[6].params[5];
                int right = actors[7].posX + actors[7].params[5] + actors[7].params[7];
                // A shot scores between the goal's left edge and the keeper's right edge: within
                // the first 25 % gives 3, up to 50 % gives 2, beyond that 1.
                if (head.posX > left && head.posX <= right) {
                    int percent = (head.posX - left) * 100 / (right - left);
                    if (percent > 25) {
                        if (percent > 50) {
                            GameEngine.moveStep = 1;
                        } else {
                            GameEngine.moveStep = 2;
                        }
                    } else {
                        GameEngine.moveStep = 3;
                    }
                    player.setData(9, 1);
                    this.params[10] = 1;
                    actors[12].setPlayMode(1);
                }
            }
            // The shot is over when the head is above the goal bottom and the tail has left the
            // screen, or when the head hits actors[params[11]].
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
                this.endRound(player, true);
            }
        }
        return;
    }

    private void paintStage(Graphics graphics, Actor player, Actor[] actors, int mode)
    {
        if (mode == 1) {
            actors[6].dirty = true;
            actors[6].drawSprite(graphics);
        } else {
            if (this.params[10] > 0) {
                actors[12].dirty = true;
                actors[12].drawSprite(graphics);
            }
            actors[7].dirty = true;
            actors[7].drawSprite(graphics);
            actors[this.params[11]].dirty = true;
            actors[this.params[11]].drawSprite(graphics);
            if (this.params[4] == 0 && this.params[10] <= 0 && GameEngine.moveStep == 0) {
                actors[8].dirty = true;
                actors[8].drawSprite(graphics);
                actors[9].dirty = true;
                actors[9].drawSprite(graphics);
                actors[10].dirty = true;
                actors[10].drawSprite(graphics);
            }
            actors[11].dirty = true;
            actors[11].drawSprite(graphics);
            player.dirty = true;
            player.drawSprite(graphics);
        }
        return;
    }

    private void setupRound(Actor player, Actor[] actors)
    {
        actors[3].posX = 0;
        player.setPosition(actors[3].posX, actors[3].posY);
        this.params[8] = 0;
        if (GameEngine.isEndlessMode()) {
            // Endless mode always runs 27 waves.
            this.params[0] = 27;
        }
        this.params[11] = this.params[0];
        actors[1].posX = 480;
        actors[2].posX = 480;
        actors[5].setData(9, 0);
        this.params[12] = 0;
        player.setPlayMode(3);
        int index = 1;
        while (index < actors.length) {
            actors[index].setPlayMode(3);
            index++;
        }
        GameEngine.setMapRange(actors[0].params[1], actors[0].posX, actors[0].posY, 0, 0);
        // The value passed is the time to clear all waves at the average gap and speed, plus 25:
        // (240 + p3 + (p4 - p3) / 2) * p0 / (p1 + (p2 - p1) / 2).
        GameEngine.setTimeLimit((240 + this.params[3] + (this.params[4] - this.params[3] >> 1)) * this.params[0] / (this.params[1] + (this.params[2] - this.params[1] >> 1)) + 25, true);
        return;
    }

    private void updateTraffic(Actor player, Actor[] actors)
    {
        int crashLane;
        if (GameCanvas.pressedKeys != 0) {
            // A press switches lanes: the player moves 15 a tick from actors[3]'s y toward
            // actors[4]'s, and back.
            if (player.posY == actors[3].posY) {
                this.params[8] = 15;
            } else {
                if (player.posY == actors[4].posY) {
                    this.params[8] = -15;
                }
            }
        }
        if (this.params[8] != 0) {
            player.posY = player.posY + this.params[8];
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
            // All waves passed while settled in a lane: grade 1 plus the bonuses collected in
            // params[12].
            if (this.params[11] <= 0 && !GameEngine.isEndlessMode()) {
                if (this.params[8] == 0) {
                    player.setData(9, 1);
                    GameEngine.moveStep = 1 + this.params[12];
                    int lane = 3;
                    if (actors[3].posY == player.posY) {
                        lane = 4;
                    }
                    actors[lane].setAnim(actors[lane].baseAnim + 1);
                    actors[lane].setPlayMode(3);
                    this.endRound(player, true);
                }
            } else {
                // Gap and speed follow the waves left (params[11] of params[0]): the gap shrinks
                // from params[4] to params[3] and the speed grows from params[1] to params[2].
                // With speeds 5 and 9, half the waves left gives 7.
                int gap = this.params[3] + (this.params[4] - this.params[3]) * this.params[11] / this.params[0] + actors[1].params[7];
                int speed = this.params[2] - (this.params[2] - this.params[1]) * this.params[11] / this.params[0];
                int pattern = GameCanvas.nextRandom() % 100;
                // A random 0..99 picks the pattern: below params[5] gives 1, the next params[6]
                // give 2, the next params[7] give 3, the rest 4. Patterns 1 and 2 space the cars
                // by gap; 3 and 4 send the second car 5 faster.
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
                        actors[2].posX = actors[1].posX + gap;
                        this.params[9] = speed;
                        this.params[10] = speed;
                    } else {
                        actors[2].posX = 240;
                        actors[1].posX = actors[2].posX + gap;
                        this.params[9] = speed;
                        this.params[10] = speed;
                    }
                } else {
                    int fastSpeed = speed + 5;
                    // offset starts the faster car so that it reaches the player's x,
                    // actors[3].posX, while the first car is still gap away. It is never negative.
                    int offset = fastSpeed * (240 - actors[3].posX - gap) / speed + actors[3].posX - 240;
                    if (offset < 0) {
                        offset = 0;
                    }
                    if ((this.params[8] < 0 || player.posY == actors[3].posY) && pattern == 3 || (this.params[8] > 0 || player.posY == actors[4].posY) && pattern == 4) {
                        actors[1].posX = 240;
                        this.params[9] = speed;
                        actors[2].posX = actors[1].posX + offset;
                        this.params[10] = fastSpeed;
                    } else {
                        actors[2].posX = 240;
                        this.params[10] = speed;
                        actors[1].posX = actors[2].posX + offset;
                        this.params[9] = fastSpeed;
                    }
                }
                // During the last three waves a bonus (actors[5]) rides just ahead of or behind
                // the leading car.
                if (this.params[11] <= 2) {
                    int lead = 1;
                    if (actors[1].posX <= actors[2].posX) {
                        lead = 2;
                    }
                    int width = frameWidth(actors[5].sprite, actors[5].anim, actors[5].aframe);
                    if (pattern < 3) {
                        actors[5].posX = frameCoord(actors[lead].sprite, actors[lead].anim, actors[lead].aframe, actors[lead].posX, actors[lead].posY, 0) - width;
                    } else {
                        actors[5].posX = frameCoord(actors[lead].sprite, actors[lead].anim, actors[lead].aframe, actors[lead].posX, actors[lead].posY, 1) + width;
                    }
                    actors[5].setData(9, 1);
                }
                if (this.params[11] < this.params[0]) {
                    GameEngine.registerMove();
                }
                if (this.params[11] > 0) {
                    this.params[11] = this.params[11] - 1;
                }
            }
        }
        actors[1].posX = actors[1].posX - this.params[9];
        actors[2].posX = actors[2].posX - this.params[10];
        if (actors[5].params[9] == 1) {
            actors[5].posX = actors[5].posX - (this.params[9] > this.params[10]?this.params[9]:this.params[10]);
            if (this.collides(player, actors[5])) {
                this.params[12] = this.params[12] + 1;
                actors[5].setData(9, 0);
            }
        }
        GameEngine.scrollMap(this.params[1], 0, false);
        boolean hit = this.collides(player, actors[1]);
        if (!hit && !this.collides(player, actors[2])) {
            hit = false;
        } else {
            hit = true;
        }
        if (hit) {
            crashLane = 3;
            if ((this.params[8] != 0 || actors[4].posY != player.posY) && this.params[8] >= 0) {
                crashLane = 4;
            }
            actors[crashLane].setAnim(actors[crashLane].baseAnim + 2);
            actors[crashLane].setPlayMode(3);
            this.endRound(player, true);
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
            GameEngine.drawTiles(graphics);
        }
        int index = 1;
        while (index < actors.length) {
            actors[index].dirty = true;
            index++;
        }
        if (mode != 1) {
            actors[3].drawSprite(graphics);
            actors[1].drawSprite(graphics);
            actors[2].drawSprite(graphics);
            actors[4].drawSprite(graphics);
        }
        if (actors[5].params[9] == 1) {
            actors[5].drawSprite(graphics);
        }
        if (mode != 1) {
            player.dirty = true;
            player.drawSprite(graphics);
        }
        return;
    }

    private void updateApproach(Actor player, Actor[] actors)
    {
        if (actors[3].posX < actors[4].posX) {
            actors[3].redraw();
            player.redraw();
            actors[3].posX = actors[3].posX + 6;
            player.posX = player.posX + 6;
            if (actors[3].posX >= actors[4].posX) {
                actors[3].posX = actors[4].posX;
                this.params[8] = 15;
            }
        } else {
            player.posY = player.posY + this.params[8];
            if (player.posY > actors[4].posY) {
                player.posY = actors[4].posY;
                this.params[8] = 0;
            }
        }
        GameEngine.scrollMap(this.params[1], 0, false);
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
            actors[lane].posX = actors[lane].posX + 5;
        } else {
            if (actors[lane].anim != (actors[lane].baseAnim + 3)) {
                actors[lane].setAnim(actors[lane].baseAnim + 3);
                actors[lane].setPlayMode(1);
            }
        }
        actors[1].posX = actors[1].posX - this.params[9];
        actors[2].posX = actors[2].posX - this.params[9];
        player.posX = player.posX - this.params[9];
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
        actors[lane].posX = actors[lane].posX + 5;
        player.posX = player.posX + 5;
        player.animate();
        actors[3].animate();
        actors[4].animate();
        return;
    }

    private void initTrack(Actor player, Actor[] actors)
    {
        GameEngine.setTimeLimit(this.params[4], false);
        this.params[3] = this.params[1];
        this.params[6] = 0;
        player.setPlayMode(3);
        GameEngine.setMapRange(actors[0].params[1], actors[0].posX, actors[0].posY, 0, 0);
        this.params[8] = 176;
        // Map row 0 is params[7] pixels wider than the view, and the goal sits 2 tiles from the
        // end, minus params[0].
        this.params[7] = GameEngine.levelMapData[GameEngine.currentMap][0].length * 32 - VIEW_W;
        GameEngine.scrollOffsetX = 0;
        actors[1].posX = (GameEngine.levelMapData[GameEngine.currentMap][0].length - 2) * 32 - this.params[0];
        int index = 0;
        while (index < 4) {
            actors[index + 5].posY = -20;
            index++;
        }
        int tile = 0;
        while (tile < GameEngine.levelMapData[GameEngine.currentMap][0].length) {
            GameEngine.levelMapData[GameEngine.currentMap][0][tile] = GameEngine.levelMapData[GameEngine.currentMap][0][0];
            tile++;
        }
        // the column under the goal drops by two, every column after it by one
        int column = actors[1].posX / 32;
        int drop = 2;
        while (true) {
            GameEngine.levelMapData[GameEngine.currentMap][0][column] = (byte) (GameEngine.levelMapData[GameEngine.currentMap][0][column] - drop);
            column++;
            if (column >= GameEngine.levelMapData[GameEngine.currentMap][0].length) {
                break;
            }
            drop = 1;
        }
        int lane = 0;
        while (lane < 3) {
            actors[lane + 2].setPlayMode(3);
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
            actors[9].setPlayMode(1);
        } else {
            // Speed params[3] drops by 1 every params[5] ticks, and by params[2] more on each tick
            // a key is held.
            this.params[6] = this.params[6] + 1;
            if (this.params[6] == this.params[5]) {
                this.params[6] = 0;
                this.params[3] = this.params[3] - 1;
            }
            if (this.params[3] > 0) {
                if (GameCanvas.lastKeys != 0) {
                    this.params[3] = this.params[3] - this.params[2];
                    player.setAnim(player.baseAnim + 3);
                    player.setPlayMode(3);
                } else {
                    player.setAnim(player.baseAnim);
                    player.setPlayMode(3);
                }
            } else {
                this.params[3] = 0;
                // Stopping within params[0] before the line params[8] is graded by the distance
                // left: under a fifth gives 3, under half gives 2, otherwise 1. Stopping farther
                // back (markers shown) or reaching the line scores 0.
                if (player.posX > this.params[8] - this.params[0]) {
                    result = 1;
                } else {
                    result = 2;
                    int index = 0;
                    while (index < 4) {
                        actors[index + 5].posY = actors[index + 5].originY;
                        actors[index + 5].setPlayMode(1);
                        if (index > 0) {
                            // The markers are spaced in quarters of the gap from actors[5] to the
                            // goal.
                            actors[index + 5].posX = actors[5].posX + (actors[1].posX - actors[5].posX) / 4 * index;
                        }
                        index++;
                    }
                }
            }
        }
        if (result != 0) {
            GameEngine.moveStep = 0;
            if (result != 2) {
                int distance = this.params[8] - player.posX;
                if (distance < this.params[0] / 5) {
                    GameEngine.moveStep = 3;
                } else {
                    if (distance < this.params[0] / 2) {
                        GameEngine.moveStep = 2;
                    } else {
                        GameEngine.moveStep = 1;
                    }
                }
            }
            player.params[9] = 2;
            this.endRound(player, true);
        }
        return;
    }

    // Draws all actors; when stateId is 1 only the map is drawn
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
        // Whatever state the actors are in, the view keeps scrolling right
        GameEngine.scrollMap(15, 0, false);
        // The actor scrolls along with the view
        actors[1].posX = (GameEngine.levelMapData[GameEngine.currentMap][0].length - 2)
                * 32
                - params[0] - GameEngine.scrollOffsetX;

        // Until actors[3] switches to anim base - 1 (at scroll 200) the three actors only animate.
        // After that, two of them shift 4 left a tick, and the middle one jumps 10 left while
        // actors[3] is on its last frame.
        if(actors[3].anim != actors[3].baseAnim - 1)
        {
            for (int i = 0; i < 3; i++) {
                actors[2 + i].animate();
            }

            if (GameEngine.scrollOffsetX >= 200) {
                actors[3].setAnim(actors[3].baseAnim - 1);
                actors[3].setPlayMode(1);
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
                if(actors[3].aframe == actors[3].getFrameCount() - 1 && i == 1)
                {
                    actors[2 + i].posX -= 10;
                }
                actors[2 + i].animate();
            }
        }

        // Once the scroll offset reaches its limit, the view stops scrolling
        if (GameEngine.scrollOffsetX >= params[7]) {
            GameEngine.scrollOffsetX = params[7];
            actors[1].posX = (GameEngine.levelMapData[GameEngine.currentMap][0].length - 2)
                    * 32 - params[0] - GameEngine.scrollOffsetX;
            GameEngine.setState(7);
        }
    }

    private static void advanceGroup(Actor[] actors) {
        if (!GameEngine.messageShown) {
            GameEngine.showMessage();
        }
        for (int j = 0; j < 4; j++) {
            actors[5 + j].animate();
        }
        actors[9].animate();
    }

    // params[6..9] hold the nearest node above, below, left and right of the current node
    private void planRoute(Actor actor, Actor[] actors) {
        int count;
        int current;
        this.params[11] = 0;
        // Skips params[10] groups, each its size params[2] plus 4 long.
        for (count = 0; count < this.params[10]; ++count) {
            this.params[11] += (actors[this.params[11]].params[2] + 4);
        }
        this.params[12] = this.params[11] + 3;
        count = actors[this.params[11]].params[2];
        this.params[13] = this.params[12] + count;
        this.params[4] = 0;
        actor.setPosition(actors[this.params[11] + 1].params[1], actors[this.params[11] + 1].params[2] + 48);
        // The moving actor is put into the array as a node, so the neighbour search can find it as
        // a destination.
        actors[this.params[11] + 2] = actor;
        this.params[12]--;
        count++;
        current = this.params[13];
        int n = this.params[12];
        actor.setPlayMode(3);
        for (int j = 0; j < count; ++j) {
            actors[n].setPlayMode(3);
            if (actors[n].posX == actors[current].posX && actors[n].posY == actors[current].posY) {
                this.params[5] = n;
            }
            // Anim 6 nodes sway horizontally and anim 7 nodes vertically around a base kept in
            // their params[9], offset back by half the amplitude params[3].
            if (actors[n].anim == 6) {
                actors[n].params[9] = actors[n].posX - this.params[3] / 2;
            }
            if (actors[n].anim == 7) {
                actors[n].params[9] = actors[n].posY - this.params[3] / 2;
            }
            ++n;
        }
        current = this.params[5];
        n = this.params[12];
        for (int j = 6; j <= 9; ++j) {
            if (this.params[j] == -1) {
                continue;
            }
            actors[this.params[j]].setAnim(0);
            this.params[j] = -1;
        }
        for (int k = 0; k < count; ++k) {
            while (actors[n].anim == 6 || actors[n].anim == 7 || n == current) {
                ++n;
            }
            if (n == this.params[13]) break;
            // A node within params[17] of the current x lies above or below; the nearest exactly
            // aligned one is kept in params[6] (above) or params[7] (below). The same test on y
            // gives params[8] (left) and params[9] (right). Nodes that are not aligned are still
            // marked with the direction anims 2..5.
            if (actors[n].posX > actors[current].posX - this.params[17]
                    && actors[n].posX < actors[current].posX + this.params[17]) {
                if (actors[current].posY > actors[n].posY) {
                    if (actors[n] != actor) {
                        actors[n].setAnim(3);
                    }
                    if (this.params[6] == -1) {
                        if (actors[n].posX == actors[current].posX) {
                            this.params[6] = n;
                        }
                    } else if (actors[n].posX == actors[current].posX
                            && actors[n].posY > actors[this.params[6]].posY) {
                        this.params[6] = n;
                    }
                } else {
                    if (actors[n] != actor) {
                        actors[n].setAnim(2);
                    }
                    if (this.params[7] == -1) {
                        if (actors[n].posX == actors[current].posX) {
                            this.params[7] = n;
                        }
                    } else if (actors[n].posX == actors[current].posX
                            && actors[n].posY < actors[this.params[7]].posY) {
                        this.params[7] = n;
                    }
                }
            }
            if (actors[n].posY <= actors[current].posY - this.params[17]
                    || actors[n].posY >= actors[current].posY + this.params[17]) {
                ++n;
                continue;
            }
            if (actors[current].posX > actors[n].posX) {
                if (actors[n] != actor) {
                    actors[n].setAnim(5);
                }
                if (this.params[8] == -1) {
                    if (actors[n].posY == actors[current].posY) {
                        this.params[8] = n;
                    }
                } else if (actors[n].posY == actors[current].posY
                        && actors[n].posX > actors[this.params[8]].posX) {
                    this.params[8] = n;
                }
            } else {
                if (actors[n] != actor) {
                    actors[n].setAnim(4);
                }
                if (this.params[9] == -1) {
                    if (actors[n].posY == actors[current].posY) {
                        this.params[9] = n;
                    }
                } else if (actors[n].posY == actors[current].posY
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
        boolean arrived = false;
        int length = actors[this.params[11]].params[2] + 1;
        int node = this.params[5];
        if (node != -1 && actors[node] != actor) {
            // A direction key picks the neighbour in that direction, only while no move is running
            // (params[4] 0). params[4] 1..4 means up, down, left, right. A move toward -1 keeps
            // going until the cursor leaves the area.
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
        int cursor = this.params[13];
        switch (this.params[4]) {
            case 1: {
                actors[cursor].posY -= this.params[1];
                if (node == -1 || actors[cursor].posY >= actors[node].posY)
                    break;
                actors[cursor].posY = actors[node].posY;
                this.params[4] = 0;
                arrived = true;
                break;
            }
            case 2: {
                actors[cursor].posY += this.params[1];
                if (node == -1 || actors[cursor].posY <= actors[node].posY)
                    break;
                actors[cursor].posY = actors[node].posY;
                this.params[4] = 0;
                arrived = true;
                break;
            }
            case 3: {
                actors[cursor].posX -= this.params[1];
                if (node == -1 || actors[cursor].posX >= actors[node].posX)
                    break;
                actors[cursor].posX = actors[node].posX;
                this.params[4] = 0;
                arrived = true;
                break;
            }
            case 4: {
                actors[cursor].posX += this.params[1];
                if (node == -1 || actors[cursor].posX <= actors[node].posX)
                    break;
                actors[cursor].posX = actors[node].posX;
                this.params[4] = 0;
                arrived = true;
                break;
            }
        }
        if (arrived) {
            node = this.params[5];
            int n = this.params[12];
            for (int i = 6; i <= 9; ++i) {
                if (this.params[i] == -1)
                    continue;
                this.params[i] = -1;
            }
            for (int i = n; i < this.params[13]; ++i) {
                if (actors[i].anim == 6 || actors[i].anim == 7)
                    continue;
                actors[i].setAnim(0);
            }
            if (actors[node] != actor) {
                for (int i = 0; i < length; ++i) {
                    while (actors[n].anim == 6 || actors[n].anim == 7 || n == node) {
                        ++n;
                    }
                    if (n == this.params[13])
                        break;
                    if (actors[n].posX > actors[node].posX - this.params[17]
                            && actors[n].posX < actors[node].posX + this.params[17]) {
                        if (actors[node].posY > actors[n].posY) {
                            if (actors[n] != actor) {
                                actors[n].setAnim(3);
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
                                actors[n].setAnim(2);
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
                                actors[n].setAnim(5);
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
                                actors[n].setAnim(4);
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
        boolean lost = false;
        int elapsed = GameEngine.getElapsed();
        // Triangle wave over the period params[2]: phase runs 0..params[2] / 2 and back, starting
        // a quarter in, and the sway is phase * 2 * params[3] / params[2], 0..params[3]. With
        // period 2000 and amplitude 40, time 0 gives phase 500 and sway 20.
        int phase = (elapsed + this.params[2] / 4) % this.params[2];
        if (phase > this.params[2] / 2) {
            phase = this.params[2] - phase;
        }
        for (int i = 0; i < length; ++i) {
            if (actors[this.params[12] + i].anim == 6) {
                if (collides(actors[this.params[13]],
                        actors[this.params[12] + i])) {
                    actors[this.params[13]].posX = actors[this.params[12] + i].posX;
                    actors[this.params[13]].posY = actors[this.params[12] + i].posY;
                    lost = true;
                }
                actors[this.params[12] + i].posX = actors[this.params[12] + i].params[9] + phase
                        * this.params[3] * 2 / this.params[2];
            }
            if (actors[this.params[12] + i].anim != 7) continue;
            if (collides(actors[this.params[13]],
                    actors[this.params[12] + i])) {
                actors[this.params[13]].posX = actors[this.params[12] + i].posX;
                actors[this.params[13]].posY = actors[this.params[12] + i].posY;
                lost = true;
            }
            actors[this.params[12] + i].posY = actors[this.params[12] + i].params[9] + phase
                    * this.params[3] * 2 / this.params[2];
        }
        // Leaving x 0..240 or y 0..280 loses.
        if (actors[this.params[13]].posX < 0 || actors[this.params[13]].posX > VIEW_W
                || actors[this.params[13]].posY < 0 || actors[this.params[13]].posY > 280) {
            lost = true;
        }
        if (actor.anim != actor.baseAnim + 1 && actor.anim != actor.baseAnim + 3) {
            actor.setAnim(actor.baseAnim + 3);
        }
        actor.animate();
        for (int i = 1; i < length; ++i) {
            actors[this.params[12] + i].animate();
        }
        actors[cursor].animate();
        GameEngine.scrollMap(0, -this.params[14], false);
        if (this.params[5] != -1) {
            if (actors[this.params[5]] == actor
                    && actors[this.params[13]].posX == actor.posX
                    && actors[this.params[13]].posY == actor.posY) {
                // On reaching the exit node the actor rises 6 a tick until y -25, then it is
                // graded by time.
                if (actor.posY > -25) {
                    if (actor.anim != actor.baseAnim + 1) {
                        actor.setAnim(actor.baseAnim + 1);
                    }
                    actor.posY -= 6;
                    actors[this.params[13]].posY = actor.posY;
                    return;
                }
                int score = GameEngine.getTimeRank(this.params[15], this.params[16]);
                GameEngine.moveStep = score;
                actor.params[9] = 2;
                endRound(actor, true);
            } else if (GameEngine.isTimeUp() || lost) {
                int score = 0;
                GameEngine.moveStep = score;
                actor.params[9] = 2;
                endRound(actor, true);
            }
        } else {
            int score;
            if (GameEngine.isTimeUp() || lost) {
                score = 0;
                GameEngine.moveStep = score;
                actor.params[9] = 2;
                endRound(actor, true);
            }
        }
    }


    private void drawRoute(Graphics g, Actor actor, Actor[] actors, int stateId) {
        int length = actors[this.params[11]].params[2] + 1;
        if (stateId != 1) {
            int cursor = this.params[13];
            int cursorDrawn = 0;
            int playerDrawn = 0;
            for (int i = 1; i < length; ++i) {
                int node = this.params[12] + i;
                if (actors[node].posY <= actors[cursor].posY && cursorDrawn == 0) {
                    cursorDrawn = 1;
                    actors[cursor].dirty = true;
                    actors[cursor].drawSprite(g);
                }
                if (actors[node].posY <= actor.posY && playerDrawn == 0) {
                    playerDrawn = 1;
                    actor.dirty = true;
                    actor.drawSprite(g);
                }
                actors[node].dirty = true;
                actors[node].drawSprite(g);
            }
            if (cursorDrawn == 0) {
                actors[cursor].dirty = true;
                actors[cursor].drawSprite(g);
            }
            if (playerDrawn == 0) {
                actor.dirty = true;
                actor.drawSprite(g);
            }
        } else {
            GameEngine.drawTiles(g);
        }
    }

    private void initChase(Actor actor, Actor[] actors) {
        // The value passed is 12000 per chaser, for params[1] chasers.
        GameEngine.setTimeLimit(this.params[1] * 12000, false);
        actors[1].setAnim(actors[1].baseAnim + 4);
        actors[1].setPlayMode(3);
        this.params[13] = 0;
        this.params[14] = 1;
        this.params[16] = 0;
        this.params[15] = 0;
        this.params[17] = GameEngine.getElapsed();
        this.params[18] = 0;
        this.params[19] = 2;
        actors[this.params[14]].posX = actor.posX;
        GameEngine.setMapRange(actors[0].params[1], actors[0].posX, actors[0].posY, 0, 0);
        int zero = 0;
        this.params[23] = zero;
        this.params[20] = zero;
        this.params[21] = zero;
        this.params[22] = zero;
    }

    private void chase(Actor player, Actor[] subActors)
    {
        boolean end = false;
        int playerAnim = player.anim;
        int chaserAnim = subActors[params[14]].anim;
        int playerNextAnim = playerAnim;
        int chaserNextAnim = chaserAnim;

        if (player.anim == player.baseAnim)
        {
            player.setAnim(player.baseAnim + 3 + 2);
            player.setPlayMode(3);
        }

        GameEngine.scrollMap(0, -params[0], false);
        subActors[params[14]].posY += params[0];

        int diffY = player.posY - (subActors[params[14]].posY + subActors[params[14]].sprite.frameHeight(0));

        if (GameCanvas.pressedKeys != 0)
        {
            int sinceLastKey = GameEngine.getElapsed() - params[17];
            params[17] = GameEngine.getElapsed();

            int playerLeft = player.posX - player.sprite.frameWidth(0);
            int playerRight = player.posX + (player.sprite.frameWidth(0) << 1);
            int chaserLeft = subActors[params[14]].posX;
            int chaserRight = chaserLeft + subActors[params[14]].sprite.frameWidth(0);

            if (((GameCanvas.lastKeys & 0x1000) != 0) || ((GameCanvas.lastKeys & 0x10) != 0))
            {
                // A push needs alternating left and right presses no more than params[2] apart,
                // while the chaser overlaps the player horizontally and is within params[5] above.
                // Each push stuns the chaser for params[11] more ticks (capped at params[12]) and
                // counts toward params[3] pushes.
                if ((params[15] == 1) && (sinceLastKey<=params[2]))
                {
                    // go left
                    playerNextAnim = player.baseAnim + 3 + 0;
                    if ((chaserLeft<=playerRight) && (chaserRight>=playerLeft) && (diffY <= params[5]))
                    {
                        params[23] += params[11];
                        if (params[23] > params[12])
                            params[23] = params[12];
                        if (params[18] == 0)
                        {
                            chaserNextAnim = subActors[params[14]].baseAnim + 2;
                            params[16]++;
                        }
                    }
                }
                else
                    params[16] = 1;
                // set direction
                params[15] = -1;
            }

            if (((GameCanvas.lastKeys & 0x2000) != 0) || ((GameCanvas.lastKeys & 0x40) != 0))
            {
                if ((params[15] == -1) && (sinceLastKey<=params[2]))
                {
                    // go right
                    playerNextAnim = player.baseAnim + 3 + 1;
                    if ((chaserLeft<=playerRight) && (chaserRight>=playerLeft) && (diffY<=params[5]))
                    {
                        params[23] += params[11];
                        if (params[23]>params[12])
                            params[23] = params[12];
                        if (params[18] == 0)
                        {
                            chaserNextAnim = subActors[params[14]].baseAnim + 2;
                            params[16]++;
                        }
                    }
                }
                else
                    params[16] = 1;
                // set direction
                params[15] = 1;
            }
        }
        else
        {
            if (((GameCanvas.lastKeys & 0x1000) != 0) || ((GameCanvas.lastKeys & 0x10) != 0))
            {
                player.posX -= params[6];
                if(player.posX < 0)
                    player.posX = 0;
            }
            if (((GameCanvas.lastKeys & 0x2000) != 0) || ((GameCanvas.lastKeys & 0x40) != 0))
            {
                player.posX += params[6];
                if(player.posX >= (VIEW_W - player.sprite.frameWidth(0)))
                    player.posX = VIEW_W - player.sprite.frameWidth(0);
            }
        }

        if (params[18] == 0)
        {
            if (params[23] == 0)
            {
                // track
                if (subActors[params[14]].posX < player.posX)
                {
                    subActors[params[14]].posX += params[6];
                    if (subActors[params[14]].posX > player.posX)
                        subActors[params[14]].posX = player.posX;
                    if ((diffY <= params[5]) && (params[18] == 0))
                        chaserNextAnim = subActors[params[14]].baseAnim + 0;
                }
                else
                {
                    subActors[params[14]].posX -= params[6];
                    if (subActors[params[14]].posX < player.posX)
                        subActors[params[14]].posX = player.posX;
                    if ((diffY <= params[5]) && (params[18] == 0))
                        chaserNextAnim = subActors[params[14]].baseAnim + 1;
                }
            }
            else
                params[23]--;
        }
        // params[3] pushes throw the chaser, graded by the gap diffY: at most params[7] is best
        // (params[22]), at most params[8] middle (params[21]), otherwise weakest (params[20]).
        if (params[16] >= params[3])
        {
            if ((diffY <= params[5]) && (params[18] == 0))
            {
                chaserNextAnim = subActors[params[14]].baseAnim + 3;
                params[18] = 1;
                int pushGrade = 1;
                if (diffY <= params[7])
                    pushGrade = 3;
                else if (diffY <= params[8])
                    pushGrade = 2;
                else if (diffY <= params[9])
                    pushGrade = 1;

                if (pushGrade == 3)
                    params[22]++;
                if (pushGrade == 2)
                    params[21]++;
                if (pushGrade == 1)
                    params[20]++;
            }
            params[16] = 0;
        }

        if (chaserAnim != chaserNextAnim)
        {
            subActors[params[14]].setAnim(chaserNextAnim);
            subActors[params[14]].setPlayMode(3);
        }
        else
            subActors[params[14]].animate();

        if (playerAnim != playerNextAnim)
        {
            player.setAnim(playerNextAnim);
            player.setPlayMode(1);
        }
        else
        {
            player.animate();
            if (player.playMode == 0)
            {
                player.setAnim(player.baseAnim + 3 + 2);
                player.setPlayMode(3);
            }
        }

        if (!subActors[params[14]].isOnScreen())
        {
            // Got one
            GameEngine.registerMove();

            if (!GameEngine.isEndlessMode())
                params[13]++;
            // A chaser that leaves without being thrown counts as weakest.
            if (params[18] == 0)
                params[20]++;
            params[18] = 0;

            int nextChaser = params[14];
            params[14] = params[19];
            subActors[params[14]].posX = player.posX;
            subActors[params[19]].setAnim(subActors[params[14]].baseAnim + 4);
            subActors[params[14]].setPlayMode(3);
            params[19] = nextChaser;
            subActors[params[19]].posY = subActors[params[19]].originY;
            subActors[params[19]].posX = player.posX;

            params[23] = 0;
            params[16] = 0;

            if (params[13] == params[1])
            {
                end = true;
                GameEngine.moveStep = GameEngine.getTimeGrade();
                int rank = 1;
                if (params[22] == params[1])
                    rank = 3;
                else if ((params[20] > params[21]) && (params[20] > params[22]))
                    rank = 1;
                else
                    rank = 2;
                GameEngine.moveStep = rank;
                player.params[9] = 2;
            }
        }
        if (collides(player, subActors[params[14]]))
        {
            // Collision
            GameEngine.moveStep = 0;
            end = true;
        }

        if (end)
            endRound(player, true);
    }

    private void drawAll(Graphics g, Actor player, Actor[] subActors, int mode)
    {
        dirty = true;
        if (mode != 1)
        {
            for (int i = 0; i < subActors.length; i++)
            {
                subActors[i].dirty = true;
                subActors[i].drawSprite(g);
            }
            player.dirty = true;
            player.drawSprite(g);
            return;
        }
        else
            GameEngine.drawTiles(g);
    }

    private static void stepBack(Actor actor)
    {
        actor.redraw();
        actor.posY -= 3;
    }

    private void layoutEntities(Actor player, Actor[] subActors)
    {
        switch (params[1])
        {
            case 1:
                params[16] = 3;
                    break;
            case 2:
                params[16] = 3 + params[15];
                break;
            case 3:
                params[16] = 3 + (params[15] * 3);
                break;
        }
        player.setPlayMode(3);
        for (int i = 0; i < subActors.length; i++)
            subActors[i].setPlayMode(3);

        for (int c = 0; c < params[1]; c++)
        {
            params[12 + c] = 0;
            for (int i = 0; i < params[15]; i++)
            {
                int index = params[16] + ((c * params[15]) + i);
                subActors[index].posX = params[12 + c];
                params[12 + c] += frameWidth(subActors[index].sprite, subActors[index].anim, subActors[index].aframe) + params[2 + c];
            }
        }

        params[17] = 0;
        drawEntities(GameEngine.backGraphics, player, subActors, 1);
        GameEngine.setTimeLimit(params[0], false);
    }

    private void updateGapThrow(Actor player, Actor[] subActors)
    {
        int startIndex = params[16];
        int endIndex = params[16] + (params[15] * params[1]);

        player.redraw();
        player.animate();
        subActors[0].redraw();
        subActors[0].animate();
        subActors[2].redraw();
        subActors[2].animate();
        for (int i = startIndex; i < endIndex; i++)
        {
            subActors[i].redraw();
            subActors[i].animate();
        }

        if (GameCanvas.lastKeys != 0 && player.anim != player.baseAnim + 3)
        {
            player.setAnim(3);
            player.setPlayMode(1);
            subActors[0].setAnim(1);
            subActors[0].setPlayMode(1);
        }

        if ((player.anim == player.baseAnim + 3) && (player.aframe == 0))
        {
            params[17] = 1;
            subActors[2].setAnim(4);
            subActors[2].setPlayMode(1);
        }

        for (int c = 0; c < params[1]; c++)
        {
            for (int i = 0; i < params[15]; i++)
            {
                int index = params[16] + ((c * params[15]) + i);
                subActors[index].posX -= params[5 + c];
                if (subActors[index].posX < -frameWidth(subActors[index].sprite, subActors[index].anim, subActors[index].aframe))
                    subActors[index].posX += params[12 + c];
            }
        }

        if (params[17] == 1)
        {
            subActors[2].posY -= params[8];
            if (collides(subActors[0], subActors[2]))
            {
                params[17] = 2;
                subActors[2].setAnim(subActors[2].baseAnim + 2);
                subActors[2].setPlayMode(1);
                subActors[0].setAnim(subActors[0].baseAnim + 2);
                subActors[0].setPlayMode(1);
                GameEngine.moveStep = GameEngine.getTimeRank(params[10], params[11]);
                player.params[9] = 2;
            }
            else
            {
                for (int i = startIndex; i < endIndex; i++)
                {
                    if (collides(subActors[i], subActors[2]))
                    {
                        params[17] = 2;
                        subActors[2].setAnim(subActors[2].baseAnim + 2);
                        subActors[2].setPlayMode(1);
                        GameEngine.moveStep = 0;
                        player.params[9] = 2;
                    }
                }
            }
        }

        if (subActors[0].anim == subActors[0].baseAnim + 2)
        {
            if (subActors[0].aframe != subActors[0].getFrameCount() - 1)
                return;
        }
        else if (subActors[2].anim == subActors[2].baseAnim + 2)
        {
            if (subActors[2].aframe != subActors[2].getFrameCount() - 1)
                return;
        }
        else
        {
            if (!GameEngine.isTimeUp())
                return;
            GameEngine.moveStep = 0;
            player.params[9] = 2;
        }
        endRound(player, true);
    }

    private void drawEntities(Graphics g, Actor player, Actor[] subActors, int mode)
    {
        if (mode != 1)
        {
            int startIndex = params[16];
            int endIndex = params[16] + (params[15] * params[1]);
            for (int i = startIndex; i < endIndex; i++)
            {
                subActors[i].dirty = true;
                subActors[i].drawSprite(g);
            }
            subActors[1].dirty = true;
            subActors[1].drawSprite(g);

            subActors[0].dirty = true;
            subActors[0].drawSprite(g);

            subActors[2].dirty = true;
            subActors[2].drawSprite(g);

            player.dirty = true;
            player.drawSprite(g);
        }
    }

    private void resetLevel(Actor player, Actor[] subActors)
    {
        player.setPlayMode(3);
        subActors[2].setPlayMode(1);
        subActors[1].setPlayMode(1);

        params[2] = 0;
        params[1] = 0;
        params[4] = 0;

        drawBlink(GameEngine.backGraphics, player, subActors, 1);
        GameEngine.setTimeLimit(5000, false);
        params[5] = -1;
    }

    private void updatePlayer(Actor player, Actor[] subActors)
    {
        int rank;

        if (GameCanvas.lastKeys != 0 && params[2] == 0)
        {
            player.setAnim(player.baseAnim + 3);
            player.setPlayMode(1);
            params[2] = params[4];
        }

        params[4]++;

        if ((params[4] > params[0]) && (params[1] == 0) && (subActors[2].anim != subActors[2].baseAnim + 2))
        {
            subActors[0].setAnim(subActors[0].baseAnim + 1);
            subActors[0].setPlayMode(1);
            params[1] = 1;
        }

        if (subActors[2].anim == subActors[2].baseAnim && subActors[2].aframe > subActors[2].getFrameCount() - params[3])
        {
            if ((player.aframe > subActors[0].aframe) && (player.anim == player.baseAnim + 3) &&
                    ((player.aframe <= player.sprite.frameCount(player.baseAnim + 3) / 2 + params[3]) ||
                            (subActors[0].aframe == 0 && player.aframe != player.getFrameCount() - 1)) && params[5] == -1)
            {
                params[5] = 5;
            }
        }
        else if (subActors[2].aframe == subActors[2].getFrameCount() - 1)
        {
            if (subActors[2].anim == subActors[2].baseAnim + 1)
            {
                int diff = params[2] - (subActors[2].getFrameCount() - params[3]);
                switch (diff)
                {
                    case 0:
                        rank = 3;
                        break;
                    case 1:
                    case 2:
                        rank = 2;
                        break;
                    default:
                        rank = 1;
                        break;
                }
                GameEngine.moveStep = rank;
            }
            else
                GameEngine.moveStep = 0;

            player.params[9] = 2;
            endRound(player, true);
        }

        if (params[5] <= 0)
        {
            if (subActors[0].anim == subActors[0].baseAnim + 1 && subActors[0].aframe == (subActors[0].getFrameCount() >> 1) && subActors[2].anim != subActors[2].baseAnim + 1)
            {
                subActors[2].setAnim(subActors[2].baseAnim + 2);
                subActors[2].setPlayMode(1);
            }   
            if (subActors[2].anim == subActors[2].baseAnim && subActors[2].aframe == subActors[2].getFrameCount() - 1 && 
                    subActors[0].anim != subActors[0].baseAnim + 4 && (subActors[0].anim != subActors[0].baseAnim + 1 || subActors[0].anim == subActors[0].baseAnim + 1 && subActors[0].aframe < 9))
            {
                subActors[0].setAnim(subActors[0].baseAnim + 4);
                subActors[0].setPlayMode(1);
            }
            if (subActors[0].anim == subActors[0].baseAnim + 4 && subActors[2].anim == subActors[2].baseAnim && subActors[0].aframe >= 1)
            {
                subActors[2].setAnim(subActors[2].baseAnim + 3);
                subActors[2].setPlayMode(1);
            }
            player.redraw();
            player.animate();

            subActors[0].redraw();
            subActors[0].animate();

            subActors[1].redraw();
            subActors[1].animate();

            subActors[2].redraw();
            subActors[2].animate();
        }
        else
        {
            if (params[5] == 1)
            {
                subActors[2].redraw();
                subActors[2].posX += 90;
                subActors[2].setAnim(subActors[2].baseAnim + 1);
                subActors[2].setPlayMode(1);
                params[5] = 0;
                GameEngine.needRedraw = true;
            }
            else
            {
                if ((params[5] % 2) == 0)
                    GameEngine.needRedraw = true;
                params[5]--;
            }
        }
    }

    private void drawBlink(Graphics g, Actor player, Actor[] subActors, int mode)
    {
        if (mode != 1)
        {
            if (params[5] > 0 && (params[5] % 2) == 0)
            {
                g.setColor(0);
                g.fillRect(0, 48, VIEW_W, 232);
                player.dirty = true;
                player.drawSprite(g);
                subActors[2].dirty = true;
                subActors[2].drawSprite(g);
            }
            else
            {
                subActors[0].dirty = true;
                subActors[0].drawSprite(g);
                subActors[1].dirty = true;
                subActors[1].drawSprite(g);
                player.dirty = true;
                player.drawSprite(g);
                subActors[2].dirty = true;
                subActors[2].drawSprite(g);
                subActors[3].dirty = true;
                subActors[3].drawSprite(g);
            }
        }
    }

    private void initWeight(Actor player, Actor[] subActors)
    {
        GameEngine.setTimeLimit(17000, false);
        params[8] = 0;
        params[7] = 0;
        params[9] = 0;
        params[10] = 1;
        params[11] = 8;
        params[12] = 280;
        params[14] = 0;

        player.setAnim(player.baseAnim + 3 + 1);
        player.setPlayMode(3);

        subActors[3].setAnim(-1);
        subActors[4].setAnim(-1);
        subActors[3].posY = subActors[3].originY;
        subActors[4].posY = subActors[4].originY;
        subActors[3].posX = subActors[3].originX;
        subActors[4].posX = subActors[4].originX;

        subActors[5].setPlayMode(3);
        subActors[1].setAnim(subActors[1].baseAnim + 0);
        subActors[1].setPlayMode(3);

        GameEngine.backGraphics.setClip(0, 0, GameEngine.backBuffer.getWidth(), GameEngine.backBuffer.getHeight());
        GameEngine.fillScreen(GameEngine.layerColors[GameEngine.layerIndex][0]);

        GameEngine.layerItems[GameEngine.layerIndex][0].sprite.drawFrame(GameEngine.backGraphics, GameEngine.layerItems[GameEngine.layerIndex][0].frame, GameEngine.layerItems[GameEngine.layerIndex][0].posX, GameEngine.backBuffer.getHeight(), 0, 0, 0);

        subActors[1].posY = GameEngine.backBuffer.getHeight();
        subActors[1].drawSprite(GameEngine.backGraphics);
        subActors[2].posY = GameEngine.backBuffer.getHeight();
        subActors[2].drawSprite(GameEngine.backGraphics);
        params[13] = 0;
        subActors[0].setPlayMode(3);
    }

    private final void updateWeight(Actor actor, Actor[] actors) {
        boolean finished = false;
        if(actors[1].anim == actors[1].baseAnim + 1 && this.params[14] < 5) {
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
        this.params[12] = 280 - offset + 12;
        GameEngine.layerItems[GameEngine.layerIndex][0].posY = this.params[12];
        actors[1].posY = this.params[12];
        actors[2].posY = this.params[12];
        actor.animate();
        if(actor.anim == actor.baseAnim + 3 + 4 && actor.playMode == 0) {
            actor.setAnim(actor.baseAnim + 3 - 1);
            actor.setPlayMode(1);
        }

        if(actors[3].anim != -1) {
            actors[3].animate();
        }

        if(actors[4].anim != -1) {
            actors[4].animate();
        }

        actors[1].animate();
        if(actors[1].playMode == 0) {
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
            actors[5].setAnim(actors[5].baseAnim + 1);
            actors[5].setPlayMode(3);
        }

        if(top >= zone3End && this.params[9] == 1) {
            actors[5].setAnim(actors[5].baseAnim + 0);
            actors[5].setPlayMode(3);
        }

        if(GameCanvas.pressedKeys != 0) {
            if(GameEngine.getElapsed() < 12000 || actors[3].anim != -1 || actors[4].anim != -1) {
                if(actor.anim == actor.baseAnim + 3 + 1) {
                    this.params[10] = 0;
                    this.params[7] = -1;
                    actor.setAnim(actor.baseAnim + 3 + 2);
                    actor.setPlayMode(3);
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
                            actor.setAnim(actor.baseAnim + 3 + 4);
                            actor.setPlayMode(1);
                            break;
                        default:
                            actor.setAnim(actor.baseAnim + 3 + 0);
                            actor.setPlayMode(1);
                            actors[2].setAnim(actors[2].baseAnim + 1);
                            actors[2].setPlayMode(1);
                            actors[1].setAnim(actors[1].baseAnim + 1);
                            actors[1].setPlayMode(1);
                            this.params[9] = 0;
                            GameEngine.layerItems[GameEngine.layerIndex][0].sprite.drawFrame(GameEngine.backGraphics, GameEngine.layerItems[GameEngine.layerIndex][0].frame, GameEngine.layerItems[GameEngine.layerIndex][0].posX, GameEngine.backBuffer.getHeight(), 0, 0, 0);
                            this.params[9] = 0;
                            actor.params[9] = 2;
                    }

                    GameEngine.moveStep = result;
                }
            }
        }

        if(actor.anim == actor.baseAnim + 3 + 2) {
            actor.posY += this.params[7] * this.params[4];
            if(this.params[7] == -1) {
                if(actor.posY <= actor.originY - this.params[3]) {
                    actor.posY = actor.originY - this.params[3];
                    this.params[7] = 1;
                }
            } else if(actor.posY >= actor.originY) {
                this.params[10] = 1;
                actor.posY = actor.originY;
                this.params[7] = 0;
                actor.setAnim(actor.baseAnim + 3 + 1);
                actors[12].params[9] = 0;
            }
        }

        int coin = GameCanvas.nextRandom() % 2;
        int chance = GameCanvas.nextRandom() % 100;
        if(actors[3].anim == -1) {
            if(chance < this.params[1] && GameEngine.getElapsed() < 11000 && coin == 0 && actors[4].anim == -1) {
                actors[3].anim = actors[3].baseAnim + 0;
                actors[3].setPlayMode(3);
            }
        } else {
            actors[3].posX += this.params[0];
            if(actors[3].posX > actor.posX) {
                ++actors[3].posY;
            }

            if(!actors[3].isOnScreen()) {
                actors[3].posX = actors[3].originX;
                actors[3].posY = actors[3].originY;
                actors[3].anim = -1;
            }
        }

        if(actors[4].anim == -1) {
            if(chance < this.params[1] && GameEngine.getElapsed() < 11000 && coin == 1 && actors[3].anim == -1) {
                actors[4].anim = actors[4].baseAnim + 0;
                actors[4].setPlayMode(3);
            }
        } else {
            actors[4].posX -= this.params[0];
            if(actors[4].posX < actor.posX) {
                ++actors[4].posY;
            }

            if(!actors[4].isOnScreen()) {
                actors[4].posX = actors[4].originX;
                actors[4].posY = actors[4].originY;
                actors[4].anim = -1;
            }
        }

        if(this.params[9] == 0 && actors[3].anim == -1 && actors[4].anim == -1 && GameEngine.getElapsed() > 12000 && this.params[8] == 0) {
            int endAnim = actor.baseAnim + 3 + 5;
            if(actor.anim != endAnim && actor.posY <= actor.originY) {
                actor.posY = actor.originY;
                actors[12].params[9] = 0;
                actors[0].stopAnim();
                actor.setAnim(actor.baseAnim + 3 + 5);
                actor.setPlayMode(1);
            }
        }

        if(actor.anim == actor.baseAnim + 3 + 5 && actor.aframe == 2) {
            this.params[9] = -1;
        }

        if(this.params[9] == 1) {
            actors[5].posY += this.params[2];
            int limit = actor.originY + frameHeight(actor.sprite, 0, 0);
            if(bottom >= limit) {
                actors[5].posY = limit;
                finished = true;
                actors[5].setAnim(actors[5].baseAnim + 2);
                actors[5].setPlayMode(1);
                this.params[9] = 0;
            }
        }

        if(this.params[9] == -1) {
            actors[5].posY -= this.params[2];
            if(actors[5].posY < 125) {
                actors[5].posY = 125;
                if(this.params[13] == 0) {
                    this.params[13] = 1;
                    GameEngine.setMessageValue(this.params[6]);
                    GameEngine.showMessage();
                    actors[5].setAnim(actors[5].baseAnim + 1);
                    actors[5].setPlayMode(3);
                } else if(GameEngine.consumeMessageKey()) {
                    actors[5].setAnim(actors[5].baseAnim + 0);
                    actors[5].setPlayMode(3);
                    this.params[9] = 1;
                    this.params[13] = 0;
                }
            }
        }

        if(this.params[10] == 1 && (collides(actor, actors[3]) || collides(actor, actors[4]))) {
            finished = true;
            actors[5].posY = actors[5].originY;
            actors[5].setAnim(actors[5].baseAnim + 2);
            actors[5].setPlayMode(1);
        }

        if(finished) {
            actor.params[9] = 2;
            endRound(actor, true);
        }

    }

    private final void paintWeight(Graphics g, Actor actor, Actor[] actors, int pass) {
        int clipHeight;
        int frameSize = GameEngine.layerItems[GameEngine.layerIndex][0].sprite.frameHeight(GameEngine.layerItems[GameEngine.layerIndex][0].frame);
        clipHeight = this.params[12] - frameSize - 48 + 1;
        if(clipHeight < 0) {
            clipHeight *= -1;
        }

        if(pass == 0) {
            g.setClip(0, 48, VIEW_W, 138);
            GameEngine.drawBackBufferAt(g, 0, -this.params[11]);
            g.setClip(0, 48, VIEW_W, 232);
            if(actor.params[9] == 2) {
                actors[1].dirty = true;
                actors[1].drawSprite(g);
                actors[2].dirty = true;
                actors[2].drawSprite(g);
            }

            g.setClip(0, 48, VIEW_W, clipHeight);

            for(int n = 9; n < 12; ++n) {
                actors[n].dirty = true;
                actors[n].drawSprite(g);
            }

            g.setClip(0, 48, VIEW_W, 232);
            if(this.params[13] == 1) {
                GameEngine.drawMessage(g);
            }
        }

        if(pass == 1) {
            actors[1].dirty = true;
            actors[1].drawSprite(g);
            actors[2].dirty = true;
            actors[2].drawSprite(g);
        }

        if(pass != 2) {
            g.setClip(0, 186, VIEW_W, 94);
            actors[0].dirty = true;
            actors[0].drawSprite(g);
            g.setClip(0, 48, VIEW_W, 232);
            this.dirty = true;

            for(int n = 3; n < 5; ++n) {
                actors[n].dirty = true;
                actors[n].drawSprite(g);
            }
        }

        if(pass != 1) {
            if(this.params[8] == 1 && actor.anim == actor.baseAnim + 3 + 0 && actor.playMode != 0 && GameEngine.moveStep != 0 && actor.aframe % 2 == 0) {
                g.setColor(0);
                g.fillRect(0, 48, VIEW_W, 232);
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

            g.setClip(0, 48, VIEW_W, clipHeight);

            for(int n = 9; n < 12; ++n) {
                actors[n].dirty = true;
                actors[n].drawSprite(g);
            }

            g.setClip(0, 48, VIEW_W, 232);
        }

    }

    private final void updateJumperPose(Actor actor, Actor[] actors) {
        if(this.params[8] == 1) {
            actor.aframe = actor.sprite.frameCount(actor.anim) - 1;
        } else {
            int elapsed;
            elapsed = GameEngine.getElapsed();
            if(elapsed >= 12000) {
                if(actor.anim != actor.baseAnim + 4 && actor.playMode == 3) {
                    actor.setAnim(actor.baseAnim + 3 + 4);
                    actor.setPlayMode(1);
                } else if(actor.playMode == 0) {
                    actor.setAnim(actor.baseAnim + 2);
                    actor.setPlayMode(1);
                }
            }
        }

        actors[5].animate();
    }

    private final void reset(Actor actor, Actor[] actors) {
        GameEngine.setTimeLimit(this.params[0], false);
        actors[2].setPlayMode(3);
        actors[3].setPlayMode(3);
        actors[4].setPlayMode(3);
        actor.setPlayMode(3);
        this.params[3] = 0;
        this.params[4] = 0;
        this.params[5] = this.params[1];
        this.params[6] = 0;
        actors[7].params[9] = 0;
        GameEngine.setMapOffset(actors[8].params[1], 8);
    }

    private final void updateStrike(Actor actor, Actor[] actors) {
        int finished = 0;
        int outcome = 0;
        actor.animate();
        actors[2].animate();
        actors[3].animate();
        actors[4].animate();
        actors[7].animate();
        int nextAnim = actor.anim;
        if(GameCanvas.pressedKeys != 0 && actor.anim == actor.baseAnim) {
            if(actors[2].posY + actors[2].params[8] >= actors[1].posY) {
                if(actors[2].posY + actors[2].params[8] >= actors[0].posY) {
                    this.params[4] = 1;
                    nextAnim = actor.baseAnim + 3 + 1;
                    ++this.params[3];
                } else {
                    this.params[4] = 2;
                    nextAnim = actor.baseAnim + 3 + 0;
                }

                actors[7].params[9] = 0;
                actors[7].redraw();
            } else {
                nextAnim = actor.baseAnim + 3 + 0;
            }
        }

        if(nextAnim != actor.anim) {
            actor.setAnim(nextAnim);
            actor.setPlayMode(1);
        }

        if(actor.playMode == 0) {
            actor.setAnim(actor.baseAnim);
            actor.setPlayMode(3);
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
                        if(actors[2].posY <= 48 - (actors[2].params[8] >> 1)) {
                            actors[2].posY = 48 - (actors[2].params[8] >> 1);
                        }

                        this.params[5] = 0;
                        this.params[6] = this.params[4];
                        this.params[4] = 0;
                    }
                }
            } else if(actors[2].posY <= -(actors[2].params[8] >> 1)) {
                actors[2].posY = actors[2].originY - (actors[2].params[8] >> 1);
                finished = 1;
                outcome = 3;
                actors[2].setAnim(actors[2].baseAnim + 2);
                actors[2].setPlayMode(1);
            }
        }

        if(this.params[4] == 1 && actors[2].posY <= actors[5].posY && actors[2].anim == actors[2].baseAnim + 0) {
            actors[2].setAnim(actors[2].baseAnim + 1);
            actors[2].setPlayMode(3);
        }

        if(this.params[4] == 0 && actors[2].posY >= actors[5].posY && actors[2].anim == actors[2].baseAnim + 1) {
            actors[2].setAnim(actors[2].baseAnim + 0);
            actors[2].setPlayMode(3);
        }

        if(this.params[4] == 0 && actors[2].posY + actors[2].params[8] >= actors[0].posY && actors[7].params[9] != 1) {
            actors[7].params[9] = 1;
        }

        if(actors[2].posY + actors[2].params[8] >= 280) {
            actors[7].params[9] = 0;
            actors[7].redraw();
            actors[2].setAnim(actors[2].baseAnim + 3);
            actors[2].setPlayMode(1);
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
                actors[3].setAnim(actors[3].baseAnim + 2);
                actors[3].setPlayMode(3);
                actors[4].setAnim(actors[4].baseAnim + 2);
                actors[4].setPlayMode(3);
            } else {
                actors[3].setAnim(actors[3].baseAnim + 1);
                actors[3].setPlayMode(3);
                actors[4].setAnim(actors[4].baseAnim + 1);
                actors[4].setPlayMode(3);
            }

            actor.params[9] = 2;
            endRound(actor, true);
        }

    }

    private static final void paintStrike(Graphics g, Actor actor, Actor[] actors, int pass) {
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
            actors[0 + n].setPlayMode(3);
            actors[4 + n].setPlayMode(3);
            actors[8 + n].setPlayMode(3);
            actors[12 + n].setPlayMode(3);
        }

        for(int n = this.params[8] + 1; n < this.params[8] + 1 + actors[this.params[8]].params[2]; ++n) {
            actors[n].setPlayMode(3);
        }

        actor.setAnim(actor.baseAnim + 3 + 0);
        actor.setPlayMode(3);
        this.params[9] = 0;
        this.params[10] = -1;
        this.params[11] = 0;
        this.params[12] = -1;
        this.params[13] = 0;
        this.params[14] = 0;
        GameEngine.setMapOffset(actors[19].params[1], 19);
        this.paintLane(GameEngine.backGraphics, actor, actors, 1);
    }

    private void updateLane(final Actor actor, final Actor[] actors) {
        boolean roundOver = false;
        final int[] params = this.params;
        final int n = 14;
        ++params[n];
        for (int i = 0; i < 4; ++i) {
            actors[0 + i].animate();
            actors[4 + i].animate();
            actors[8 + i].animate();
            actors[12 + i].animate();
        }
        for (int i = this.params[8] + 1; i < this.params[8] + 1 + actors[this.params[8]].params[2]; ++i) {
            actors[i].animate();
        }
        actor.animate();
        if (this.params[12] == -1) {
            final int actorX = actor.posX;
            final int actorY = actor.posY;
            int newX = actorX;
            final int newY = actorY;
            if ((GameCanvas.lastKeys & 0x1000) != 0 || (GameCanvas.lastKeys & 0x10) != 0) {
                newX -= this.params[1];
                if (actor.posX + actor.params[5] <= actors[16].posX) {
                    newX = actors[16].posX - actor.params[5];
                }
            }
            if ((GameCanvas.lastKeys & 0x2000) != 0 || (GameCanvas.lastKeys & 0x40) != 0) {
                newX += this.params[1];
                if (actor.posX + actor.params[7] >= actors[17].posX) {
                    newX = actors[17].posX - actor.params[7];
                }
            }
            actor.posY = newY - this.params[2];
            // undo each axis of the move separately when it hits an obstacle
            for (int j = this.params[8] + 1; j < this.params[8] + 1 + actors[this.params[8]].params[2]; ++j) {
                if (this.collides(actor, actors[j])) {
                    actor.posY = actorY;
                }
            }
            actor.posX = newX;
            for (int j = this.params[8] + 1; j < this.params[8] + 1 + actors[this.params[8]].params[2]; ++j) {
                if (this.collides(actor, actors[j])) {
                    actor.posX = actorX;
                }
            }
        }
        if (this.params[11] == 0) {
            if (this.params[14] % 2 == 0) {
                final Actor[] array = actors;
                final int n2 = 0 + this.params[13];
                array[n2].posX += 3;
                actors[4 + this.params[13]].posX -= 3;
            }
            else {
                final Actor[] array2 = actors;
                final int n3 = 0 + this.params[13];
                array2[n3].posX -= 3;
                actors[4 + this.params[13]].posX += 3;
            }
            if (GameEngine.getElapsed() >= this.params[9] + this.params[3]) {
                this.params[11] = 1;
                actors[0 + this.params[13]].posX = actors[0 + this.params[13]].originX;
                actors[4 + this.params[13]].posX = actors[4 + this.params[13]].originX;
                actors[0 + this.params[13]].setAnim(actors[0 + this.params[13]].baseAnim + 1);
                actors[4 + this.params[13]].setAnim(actors[4 + this.params[13]].baseAnim + 1);
                actors[0 + this.params[13]].setPlayMode(1);
                actors[4 + this.params[13]].setPlayMode(1);
            }
        }
        if (this.params[11] == 1 && actors[0 + this.params[13]].playMode == 0) {
            this.params[11] = 2;
            if (this.collides(actor, actors[0 + this.params[13]]) || this.collides(actor, actors[4 + this.params[13]])) {
                this.params[12] = 1;
                actor.setAnim(actor.baseAnim + 3 + 1);
                actor.setPlayMode(1);
            }
            else {
                this.params[9] = GameEngine.getElapsed();
            }
            this.params[10] = 1;
        }
        if (this.params[11] == 2 && this.params[13] < 3) {
            if (this.params[14] % 2 == 0) {
                final Actor[] array3 = actors;
                final int n4 = 0 + this.params[13] + 1;
                array3[n4].posX += 3;
                actors[4 + this.params[13] + 1].posX -= 3;
            }
            else {
                final Actor[] array4 = actors;
                final int n5 = 0 + this.params[13] + 1;
                array4[n5].posX -= 3;
                actors[4 + this.params[13] + 1].posX += 3;
            }
        }
        if (this.params[10] == 1) {
            final Actor[] array5 = actors;
            final int n6 = 8 + this.params[13];
            array5[n6].posX += this.params[4];
            actors[12 + this.params[13]].posX -= this.params[4];
            if (this.collides(actor, actors[8 + this.params[13]]) || this.collides(actor, actors[12 + this.params[13]])) {
                this.params[12] = 1;
                actor.setAnim(actor.baseAnim + 3 + 1);
                actor.setPlayMode(1);
            }
            if (actors[8 + this.params[13]].posX + actors[8 + this.params[13]].params[7] >= 120) {
                this.params[10] = -1;
                this.params[11] = 0;
                this.params[9] = GameEngine.getElapsed();
                final int[] params2 = this.params;
                final int n7 = 13;
                ++params2[n7];
                if (this.params[12] == 1) {
                    roundOver = true;
                }
            }
        }
        if (actor.posY <= 48) {
            roundOver = true;
            GameEngine.moveStep = GameEngine.getTimeRank(this.params[6], this.params[7]);
        }
        if (roundOver || GameEngine.isTimeUp()) {
            actor.params[9] = 2;
            this.endRound(actor, true);
        }
    }

    private void paintLane(final Graphics g, final Actor actor, final Actor[] actors, final int stage) {
        boolean actorPainted = false;
        if (stage == 1) {
            GameEngine.drawTiles(g);
            actors[18].dirty = true;
            actors[18].drawSprite(g);
        }
        for (int i = this.params[8] + 1; i < this.params[8] + 1 + actors[this.params[8]].params[2]; ++i) {
            if (!actorPainted && actor.posY + actor.params[6] + actor.params[8] < actors[i].posY + actors[i].params[6]) {
                actorPainted = true;
                if (stage != 1) {
                    actor.dirty = true;
                    actor.drawSprite(g);
                }
            }
            actors[i].dirty = true;
            actors[i].drawSprite(g);
        }
        if (!actorPainted && stage != 1) {
            actor.dirty = true;
            actor.drawSprite(g);
        }
        for (int i = 3; i >= 0; --i) {
            actors[0 + i].dirty = true;
            actors[0 + i].drawSprite(g);
            actors[4 + i].dirty = true;
            actors[4 + i].drawSprite(g);
        }
        // repeat each strip sprite across the screen, then restore its position
        for (int i = 3; i >= 0; --i) {
            final int savedX = actors[8 + i].posX;
            for (int objX = actors[8 + i].posX, step = actors[8 + i].params[7]; objX > -step; objX -= step) {
                actors[8 + i].posX = objX;
                actors[8 + i].dirty = true;
                actors[8 + i].drawSprite(g);
            }
            actors[8 + i].posX = savedX;
            final int savedX2 = actors[12 + i].posX;
            for (int objX2 = actors[12 + i].posX, step2 = actors[12 + i].params[7]; objX2 < VIEW_W; objX2 += step2) {
                actors[12 + i].posX = objX2;
                actors[12 + i].dirty = true;
                actors[12 + i].drawSprite(g);
            }
            actors[12 + i].posX = savedX2;
        }
    }

    private void initCartRide(final Actor actor, final Actor[] actors) {
        this.params[7] = 0;
        this.params[8] = -1;
        this.params[9] = -1;
        this.params[12] = 0;
        this.params[11] = 0;
        this.params[10] = 4;
        for (int i = 0; i < this.params[3]; ++i) {
            this.params[10] += actors[this.params[10]].params[2] + 1;
        }
        actors[1].posX = -actors[1].params[5] - (actors[1].params[7] >> 1);
        actor.posX = actors[1].params[7] >> 2;
        actor.setPlayMode(3);
        actors[1].setPlayMode(3);
        GameEngine.setMapOffset(actors[0].params[1], 0);
        GameEngine.setTimeLimit((VIEW_W - (actors[1].params[7] >> 2) - (actors[1].posX + actors[1].params[5])) / this.params[0], true);
    }

    private void updateCartRide(final Actor actor, final Actor[] actors) {
        boolean caughtBad = false;
        actors[1].redraw();
        final Actor actor2 = actors[1];
        actor2.posX += this.params[0];
        actor.redraw();
        final Actor actor3 = actor;
        actor3.posX += this.params[0];
        if ((GameCanvas.lastKeys & 0x1000) != 0 || (GameCanvas.lastKeys & 0x10) != 0) {
            if (actor.anim == actor.baseAnim) {
                actor.setAnim(actor.baseAnim + 3 + 1);
                actor.setPlayMode(3);
            }
            final Actor actor4 = actor;
            actor4.posX -= this.params[1];
        }
        else if ((GameCanvas.lastKeys & 0x2000) != 0 || (GameCanvas.lastKeys & 0x40) != 0) {
            if (actor.anim == actor.baseAnim) {
                actor.setAnim(actor.baseAnim + 3 + 1);
                actor.setPlayMode(3);
            }
            final Actor actor5 = actor;
            actor5.posX += this.params[1];
        }
        else {
            actor.setAnim(actor.baseAnim);
            actor.setPlayMode(3);
        }
        final int playerLeft = actor.posX + actor.params[5];
        final int playerRight = playerLeft + actor.params[7];
        // keep the actor within the platform and the screen
        if (playerLeft < actors[1].posX + actors[1].params[5]) {
            actor.posX = actors[1].posX + actors[1].params[5] - actor.params[5];
        }
        else if (playerLeft < 0) {
            actor.posX = -actor.params[5];
        }
        if (playerRight > actors[1].posX + actors[1].params[5] + actors[1].params[7]) {
            actor.posX = actors[1].posX + actors[1].params[5] + actors[1].params[7] - (actor.params[5] + actor.params[7]);
        }
        else if (playerRight > VIEW_W) {
            actor.posX = VIEW_W - (actor.params[5] + actor.params[7]);
        }
        for (int i = 8; i <= 9; ++i) {
            final int thingIndex = 2 + i - 8;
            if (this.params[i] >= 0 && actors[thingIndex].params[9] == 1) {
                final int fallTick;
                if ((fallTick = actors[this.params[i]].params[12] + this.params[2]) <= this.params[12]) {
                    if (fallTick == this.params[12]) {
                        actors[thingIndex].setAnim(actors[thingIndex].baseAnim + (actors[this.params[i]].params[10] << 1));
                        actors[thingIndex].setPlayMode(3);
                    }
                    actors[thingIndex].redraw();
                    final Actor actor6 = actors[thingIndex];
                    actor6.posY += actors[this.params[i]].params[11];
                    if (this.collidesOriented(actor, actors[thingIndex])) {
                        if (actors[this.params[i]].params[10] == 0) {
                            final int[] params = this.params;
                            final int n = 7;
                            ++params[n];
                            actor.setAnim(actor.baseAnim + 3);
                            actor.setPlayMode(1);
                            actors[thingIndex].params[9] = 0;
                        }
                        else {
                            caughtBad = true;
                            actors[thingIndex].setAnim(actors[thingIndex].baseAnim + (actors[this.params[i]].params[10] << 1) + 2);
                            actors[thingIndex].setPlayMode(2);
                        }
                    }
                    if (!actors[thingIndex].isOnScreen() || actors[thingIndex].params[9] == 0) {
                        actors[this.params[i]].redraw();
                        this.params[i] = -1;
                        actors[thingIndex].params[9] = 0;
                    }
                }
                if (this.params[i] >= 0) {
                    actors[this.params[i]].animate();
                    actors[thingIndex].animate();
                }
            }
        }
        if (this.params[11] < actors[this.params[10]].params[2]) {
            if (this.params[12] >= actors[this.params[10] + this.params[11] + 1].params[9]) {
                int index = -1;
                if (this.params[8] < 0) {
                    index = 8;
                }
                else if (this.params[9] < 0) {
                    index = 9;
                }
                if (index >= 0) {
                    this.params[index] = this.params[10] + this.params[11] + 1;
                    actors[this.params[index]].params[12] = this.params[12];
                    actors[this.params[index]].setPlayMode(3);
                    final int thingIndex = 2 + index - 8;
                    actors[thingIndex].setPosition(actors[this.params[index]].posX, actors[this.params[index]].posY);
                    actors[thingIndex].params[9] = 1;
                    actors[thingIndex].setAnim(actors[thingIndex].baseAnim + 1 + (actors[this.params[index]].params[10] << 1));
                    actors[thingIndex].setPlayMode(3);
                    final int[] params2 = this.params;
                    final int n2 = 11;
                    ++params2[n2];
                }
            }
        }
        actors[1].animate();
        final int cartLeft = actors[1].posX + actors[1].params[5];
        if (caughtBad || cartLeft >= VIEW_W - (actors[1].params[7] >> 2)) {
            if (!caughtBad) {
                for (int j = 6; j >= 4; --j) {
                    if (GameEngine.moveStep == 0) {
                        if (this.params[7] >= this.params[j]) {
                            GameEngine.moveStep = j - 4 + 1;
                            actor.setData(9, 1);
                        }
                    }
                }
            }
            this.endRound(actor, true);
        }
        if (actor.playMode == 0) {
            actor.setAnim(actor.baseAnim);
            actor.setPlayMode(3);
        }
        else {
            actor.animate();
        }
        final int[] params3 = this.params;
        final int n3 = 12;
        ++params3[n3];
    }

    private void paintCartRide(final Graphics g, final Actor actor, final Actor[] actors, final int stage) {
        if (stage == 1) {
            GameEngine.drawTiles(g);
            for (int i = 8; i <= 9; ++i) {
                if (this.params[i] >= 0) {
                    actors[this.params[i]].dirty = true;
                    actors[this.params[i]].drawSprite(g);
                }
            }
        }
        actors[1].dirty = true;
        actors[1].drawSprite(g);
        for (int i = 8; i <= 9; ++i) {
            if (this.params[i] >= 0) {
                if (this.dirty) {
                    actors[this.params[i]].dirty = true;
                }
                actors[this.params[i]].drawSprite(g);
                final int thingIndex = 2 + i - 8;
                if (actors[thingIndex].params[9] == 1) {
                    if (stage != 1) {
                        if (this.dirty) {
                            actors[thingIndex].dirty = true;
                        }
                        actors[thingIndex].drawSprite(g);
                    }
                }
            }
        }
        if (stage != 1) {
            if (this.dirty) {
                actor.dirty = true;
            }
            actor.drawSprite(g);
        }
        if (stage == 2) {
            for (int i = 8; i <= 9; ++i) {
                if (this.params[i] >= 0) {
                    final int thingIndex = 2 + i - 8;
                    if (actors[thingIndex].params[9] == 1) {
                        actors[thingIndex].dirty = true;
                        actors[thingIndex].drawSprite(g);
                    }
                }
            }
        }
    }

    private void updateSprites(final Actor[] actors) {
        for (int i = 8; i <= 9; ++i) {
            if (this.params[i] >= 0) {
                final int thingIndex = 2 + i - 8;
                if (actors[thingIndex].playMode == 0) {
                    actors[thingIndex].params[9] = 0;
                }
                if (actors[thingIndex].params[9] == 1) {
                    actors[thingIndex].redraw();
                    if (actors[thingIndex].anim != actors[thingIndex].baseAnim + (actors[this.params[i]].params[10] << 1) + 2) {
                        final Actor actor = actors[thingIndex];
                        actor.posY += actors[this.params[i]].params[11];
                    }
                    actors[thingIndex].animate();
                }
            }
        }
    }

    private void resetSprites(final Actor actor, final Actor[] actors) {
        actor.setPlayMode(3);
        actors[0].setPlayMode(3);
        actors[1].setPlayMode(3);
        actors[3].stopAnim();
        this.params[4] = -1;
        this.params[8] = -2;
        this.params[11] = actors[0].posX;
        this.params[10] = actors[1].posX;
        this.params[9] = 0;
        this.params[13] = 0;
        GameEngine.setMapOffset(actors[2].params[1], 2);
        actors[3].params[9] = 0;
        GameEngine.setTimeLimit(this.params[6] * 6, true);
    }

    private void updateStates(final Actor actor, final Actor[] actors) {
        actor.redraw();
        actor.animate();
        actors[0].redraw();
        actors[0].animate();
        actors[1].redraw();
        actors[1].animate();
        actors[3].redraw();
        actors[3].animate();
        switch (this.params[8]) {
            case -3: {
                if (actors[1].anim != actors[1].baseAnim + 1) {
                    if (actors[3].playMode == 0) {
                        actors[3].params[9] = 1;
                        actors[3].setPlayMode(1);
                    }
                    if (actors[1].posX < VIEW_W - this.params[10]) {
                        final Actor actor2 = actors[1];
                        actor2.posX += this.params[12] / 3;
                    }
                    if (!actors[1].isOnScreen()) {
                        actors[3].params[9] = 0;
                        actors[3].stopAnim();
                        actors[1].posX = this.params[10];
                        this.params[8] = -2;
                        actors[1].setAnim(actors[1].baseAnim + 0);
                        actors[1].setPlayMode(3);
                        final int[] params = this.params;
                        final int n = 13;
                        params[n] += 10;
                    }
                    break;
                }
                if (actors[1].posX > this.params[10]) {
                    final Actor actor3 = actors[1];
                    actor3.posX -= this.params[12] / 3;
                }
                if (actors[1].posX <= this.params[10] && (actors[0].posX >= VIEW_W - this.params[11] || this.params[4] == -1)) {
                    actors[1].posX = this.params[10];
                    this.params[8] = -2;
                    actors[1].setAnim(actors[1].baseAnim + 0);
                    actors[1].setPlayMode(3);
                    final int[] params2 = this.params;
                    final int n2 = 13;
                    params2[n2] += 10;
                    break;
                }
                break;
            }
            case -2: {
                if (actors[1].posX < 0) {
                    final Actor actor4 = actors[1];
                    actor4.posX += this.params[12] / 3;
                    if (actors[1].posX >= 0) {
                        actors[1].posX = 0;
                        this.params[8] = 0;
                    }
                    break;
                }
                break;
            }
            default: {
                ++this.params[8];
                if (this.params[8] >= this.params[6] / 2) {
                    if (actors[1].anim != actors[1].baseAnim + 1) {
                        actors[1].setAnim(actors[1].baseAnim + 1);
                        actors[1].setPlayMode(3);
                    }
                    if (this.params[8] >= this.params[6]) {
                        this.params[9] = 0;
                        this.params[8] = -3;
                        break;
                    }
                    break;
                }
                break;
            }
        }
        switch (this.params[4]) {
            case -3: {
                if (actors[0].posX < VIEW_W) {
                    final Actor actor5 = actors[0];
                    actor5.posX += this.params[12];
                    break;
                }
                actors[0].posX = this.params[11];
                this.params[4] = -1;
                break;
            }
            case -2: {
                if (actors[0].posX < 0) {
                    final Actor actor6 = actors[0];
                    actor6.posX += this.params[12];
                    if (actors[0].posX >= 0) {
                        actors[0].posX = 0;
                        this.params[5] = GameCanvas.nextRandom() % this.params[3];
                        this.params[4] = 0;
                        break;
                    }
                    break;
                }
                break;
            }
            case -1: {
                switch (this.params[this.params[13] / 10]) {
                    case 1:
                    case 2: {
                        if (this.params[8] >= 0) {
                            this.params[4] = -2;
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                ++this.params[4];
                if (this.params[4] >= this.params[5]) {
                    if (actors[0].anim != actors[0].baseAnim + 1) {
                        actors[0].setAnim(actors[0].baseAnim + 1);
                        actors[0].setPlayMode(1);
                        break;
                    }
                    if (actors[0].aframe == actors[0].getFrameCount() - 1) {
                        if (actor.anim == actor.baseAnim + 3) {
                            GameEngine.moveStep = 0;
                            actor.params[9] = 2;
                            this.endRound(actor, true);
                        }
                        actors[0].setAnim(actors[0].baseAnim + 0);
                        actors[0].setPlayMode(3);
                        this.params[4] = -3;
                        break;
                    }
                    break;
                }
                break;
            }
        }
        if ((GameCanvas.lastKeys & 0x20) != 0 || (GameCanvas.lastKeys & 0x4000) != 0) {
            if (actor.anim == actor.baseAnim + 3) {
                if (this.params[8] >= 0) {
                    final int[] params3 = this.params;
                    final int n3 = 9;
                    ++params3[n3];
                    if (this.params[9] >= this.params[7]) {
                        if (actors[1].anim != actors[1].baseAnim + 0) {
                            actors[1].setAnim(actors[1].baseAnim + 0);
                            actors[1].setPlayMode(3);
                        }
                        this.params[9] = 0;
                        this.params[8] = -3;
                        final int[] params4 = this.params;
                        final int n4 = 13;
                        ++params4[n4];
                    }
                }
            }
            else {
                actor.setAnim(actor.baseAnim + 3);
                actor.setPlayMode(3);
            }
        }
        else if (actors[0].anim == actors[0].baseAnim + 1) {
            if (actor.anim != actor.baseAnim + 4) {
                actor.setAnim(actor.baseAnim + 4);
                actor.setPlayMode(3);
            }
        }
        else if (actor.anim != actor.baseAnim + 0) {
            actor.setAnim(actor.baseAnim + 0);
            actor.setPlayMode(3);
        }
        if (this.params[13] >= 30) {
            GameEngine.moveStep = this.params[13] - 30;
            actor.params[9] = 2;
            this.endRound(actor, true);
        }
    }

    private static void paintHero(final Graphics g, final Actor actor, final Actor[] actors, final int stage) {
        if (stage == 1) {
            GameEngine.drawTiles(g);
            return;
        }
        actors[0].dirty = true;
        actors[0].drawSprite(g);
        if (actor.anim == actor.baseAnim + 3) {
            actors[1].dirty = true;
            actors[1].drawSprite(g);
            actor.dirty = true;
            actor.drawSprite(g);
        }
        else {
            actor.dirty = true;
            actor.drawSprite(g);
            actors[1].dirty = true;
            actors[1].drawSprite(g);
        }
        if (actors[3].params[9] == 1) {
            actors[3].dirty = true;
            actors[3].drawSprite(g);
        }
    }

    private void initBridgeWalk(Actor[] actors) {
        params[3] = 0;
        params[5] = 0;
        params[11] = 0;
        params[13] = 0;

        actors[1].anim = actors[1].baseAnim + 0;
        params[6] = actors[1].getFrameCount();
        actors[1].aframe = params[6] / 2 + params[3] / 1000;

        GameEngine.setMapOffset(actors[0].params[1], 0);
        int timeLimit = (232 - params[10] + 48) / params[7];
        GameEngine.setTimeLimit(timeLimit, true);
    }

    private void updateBridgeWalk(Actor walker, Actor[] actors) {
        params[11]++; // step count

        walker.redraw();
        walker.animate();

        if (walker.anim != walker.baseAnim + 3) {
            walker.setAnim(walker.baseAnim + 3);
            walker.setPlayMode(3);
        }
        for (int ii = 0; ii < actors.length; ii++) {
            actors[ii].redraw();
            actors[ii].animate();
        }

        if (params[11] % params[7] == 0)
            walker.posY--;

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
        walker.posX += params[5] * 2;

        if (walker.posX < params[1]) {
            walker.posX = params[1];
            params[5] = 0;
            if (params[3] < 0)
                params[3] = -params[3];
        }

        if (walker.posX > params[1] + params[2] - frameWidth(walker.sprite, walker.anim, walker.aframe)) {
            walker.posX = params[1] + params[2] - frameWidth(walker.sprite, walker.anim, walker.aframe);
            params[5] = 0;
            if (params[3] > 0)
                params[3] = -params[3];
        }

        Actor indicator = actors[1];
        indicator.posX = walker.posX - params[8];
        indicator.posY = walker.posY - params[9];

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
            walker.params[9] = 2;
            endRound(walker, true);
            indicator.setAnim(indicator.baseAnim + 3);
            indicator.setPlayMode(3);
            indicator.posX = walker.posX + frameWidth(walker.sprite, walker.anim, walker.aframe) / 3;
            indicator.posY = walker.posY - frameHeight(walker.sprite, walker.anim, walker.aframe) / 2;
        } else if (params[3] < (-params[6] / 2 - 1) * 10) { // left
            GameEngine.moveStep = 0;
            walker.params[9] = 2;
            endRound(walker, true);
            indicator.setAnim(indicator.baseAnim + 3);
            indicator.setPlayMode(3);
            indicator.posX = walker.posX - frameWidth(walker.sprite, walker.anim, walker.aframe) * 2;
            indicator.posY = walker.posY - frameHeight(walker.sprite, walker.anim, walker.aframe) / 2;
        } else
            indicator.aframe = (params[6] / 2 + params[3] / 10 < 0) ? 0 : params[6] / 2 + params[3] / 11;

        params[13] += params[6] * 10 - GameCanvas.abs(params[3]);

        if (walker.posY - 5 <= params[10]) {
            GameEngine.moveStep = (params[13] > params[11] * (params[6] - 2) * 11) ? 3 : ((params[13] > params[11] * (params[6] - 3) * 11) ? 2 : 1);
            indicator.posY *= -1;
            indicator.aframe = params[6] / 2 + params[3] / 1000;
            walker.params[9] = 2;
            endRound(walker, true);
        }
    }

    private static void paintScene(Graphics g, Actor walker, Actor[] actors, int pass) {
        if (pass == 1) {
            GameEngine.drawTiles(g);
            return;
        }

        // walker
        walker.dirty = true;
        walker.drawSprite(g);

        if (GameEngine.state != 2) {
            actors[1].dirty = true;
            actors[1].drawSprite(g);
        }

        for (int ii = 2; ii < actors.length; ii++) {
            actors[ii].dirty = true;
            actors[ii].drawSprite(g);
        }
    }

    private void resetStats(Actor catcher, Actor[] actors) {
        params[7] = params[6];
        params[9] = 0;
        params[10] = 0;
        params[11] = 0;

        catcher.setPlayMode(3);
        actors[1].setPlayMode(3);

        GameEngine.setMapOffset(actors[0].params[1], 0);
        GameEngine.setTimeLimit(5000, false);
    }

    private void updateEnemies(Actor catcher, Actor[] actors) {
        params[9]++;

        catcher.redraw();
        catcher.animate();

        for (int ii = 1; ii < actors.length; ii++) {
            actors[ii].redraw();
            actors[ii].animate();
        }

        actors[1].posX += params[7];
        if (actors[1].posX >= VIEW_W - frameWidth(actors[1].sprite, actors[1].anim, actors[1].aframe)) {
            actors[1].posX = VIEW_W - frameWidth(actors[1].sprite, actors[1].anim, actors[1].aframe);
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
            catcher.posX += params[5];
            moving = true;
        }
        if ((GameCanvas.lastKeys & 0x10) != 0 || (GameCanvas.lastKeys & 0x1000) != 0) {
            catcher.posX -= params[5];
            moving = true;
        }

        if (moving) {
            if (catcher.anim == catcher.baseAnim + 0) {
                catcher.setAnim(catcher.baseAnim + 3);
                catcher.setPlayMode(3);
            }
        } else if (catcher.anim == catcher.baseAnim + 3) {
            catcher.setAnim(catcher.baseAnim + 0);
            catcher.setPlayMode(3);
        }

        if (catcher.posX >= VIEW_W - frameWidth(catcher.sprite, catcher.anim, catcher.aframe))
            catcher.posX = VIEW_W - frameWidth(catcher.sprite, catcher.anim, catcher.aframe);
        if (catcher.posX <= 0)
            catcher.posX = 0;

        // flies
        boolean containsRunningFly = false;
        boolean spawned = false;
        for (int ii = 4; ii < actors.length; ii++) {
            if (actors[ii].anim == actors[ii].baseAnim + 0) {
                if (params[9] % params[3] == 0) {
                    if (!spawned) {
                        spawned = !spawned;
                        if (!GameEngine.isTimeUp()) {
                            actors[ii].posX = actors[1].posX;
                            actors[ii].posY = actors[1].posY;

                            actors[ii].setAnim(actors[ii].baseAnim + 1);
                            actors[ii].setPlayMode(3);

                            params[10]++; // activated flies
                        }
                    }
                }
            } else {
                containsRunningFly = true;

                if (actors[ii].anim == actors[ii].baseAnim + 1) {
                    // fly moving
                    actors[ii].posY += params[4];
                    if (collides(catcher, actors[ii])) {
                        actors[ii].setAnim(actors[ii].baseAnim + 2);
                        actors[ii].setPlayMode(3);

                        GameEngine.registerMove();
                    }

                    if (actors[ii].posY >= params[8] - actors[ii].params[5] - 5) {
                        actors[ii].setAnim(actors[ii].baseAnim + 2);
                        actors[ii].setPlayMode(3);

                        params[11]++;
                    }
                } else if (actors[ii].aframe == actors[ii].getFrameCount() - 1) {
                    actors[ii].posY = actors[1].posY;
                    actors[ii].setAnim(actors[ii].baseAnim + 0);
                    actors[ii].setPlayMode(3);
                }
            }
        }

        if (params[11] >= params[12]) { // dead flies
            GameEngine.moveStep = 0;
            catcher.params[9] = 2;
            endRound(catcher, true);
        }

        if (GameEngine.isTimeUp() && !containsRunningFly) { // no fly
            GameEngine.moveStep = params[11] == 0 ? 3 : (params[11] < 3 ? 2 : 1);
            catcher.params[9] = 2;
            endRound(catcher, true);
        }
    }

    private void paintFlyCatch(Graphics g, Actor catcher, Actor[] actors, int pass) {
        if (pass == 1) {
            GameEngine.drawTiles(g);
            return;
        }

        g.setColor(0xffd000);
        if (params[11] > 0) {
            g.fillRect(0, catcher.posY - 30, 239, 1);
            if (params[11] > params[12] / 3) {
                g.fillRect(0, catcher.posY - 31, 239, 1);
                if (params[11] > params[12] / 3 * 2)
                    g.fillRect(0, catcher.posY - 32, 238, 1);
            }
        }

        catcher.dirty = true;
        catcher.drawSprite(g);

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
        params[12] = -params[7];
        params[13] = 0;

        GameEngine.setMapRange(
                actors[0].params[1],
                actors[0].posX,
                actors[0].posY,
                0,
                0);

        GameEngine.setTimeLimit(params[0], false);
    }

    private void updateRivals(Actor flyer, Actor[] actors) {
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
                params[11 + index] = -params[6 + index];
            }

            // update interval
            params[14 + index]--;
            if (params[14 + index] == 0) {
                if (actors[id].anim == actors[id].baseAnim + 0) {
                    int rand = GameCanvas.nextRandom() % 100;
                    if (rand <= params[4 + index]) {
                        actors[id].setAnim(actors[id].baseAnim + 1);
                        actors[id].setPlayMode(3);

                        params[14 + index] = 15;
                    } else {
                        params[14 + index] = params[3];
                    }
                } else if (actors[id].anim == actors[id].baseAnim + 1) {
                    actors[id].setAnim(actors[id].baseAnim + 2);
                    actors[id].setPlayMode(3);

                    params[14 + index] = params[2];
                } else if (actors[id].anim == actors[id].baseAnim + 2) {
                    actors[id].setAnim(actors[id].baseAnim + 0);
                    actors[id].setPlayMode(3);

                    params[14 + index] = params[3];
                }
            }
        }

        if ((GameCanvas.lastKeys & 0x400) != 0 || (GameCanvas.lastKeys & 4) != 0 || (GameCanvas.lastKeys & 0x4000) != 0 || (GameCanvas.lastKeys & 0x20) != 0) {
            if (params[13] > params[9])
                params[13] = params[9];
            params[13] -= params[8];

            if (flyer.anim != 3 + flyer.baseAnim + 1) {
                flyer.setAnim(3 + flyer.baseAnim + 1);
                flyer.setPlayMode(3);
            }
        } else {
            if (flyer.anim == 3 + flyer.baseAnim + 1) {
                flyer.setAnim(flyer.baseAnim + 0);
                flyer.setPlayMode(3);
            }

            if (params[13] < -params[9])
                params[13] = -params[9];
            params[13] += params[8];
        }

        flyer.posY += params[13];
        if (flyer.posY < 48 - flyer.params[6]) {
            flyer.posY = 48 - flyer.params[6];
            params[13] = 0;
        } else if (flyer.posY > 280 - (flyer.params[6] + flyer.params[8])) {
            flyer.posY = 280 - (flyer.params[6] + flyer.params[8]);
            params[13] = 0;
        }

        for (int index = 0; index < params[1]; index++) {
            int id = 1 + index;
            if (actors[id].anim == actors[id].baseAnim + 2 && params[14 + index] < params[2]) {
                if (collides(flyer, actors[id])) {
                    params[10]++;
                    actors[id].setAnim(actors[id].baseAnim + 0);
                    actors[id].setPlayMode(3);

                    params[14 + index] = params[3];

                    flyer.setAnim(flyer.baseAnim + 3 + 0);
                    flyer.setPlayMode(1);
                }
            }
        }

        actors[1].animate();
        actors[2].animate();
        flyer.animate();
        if (flyer.playMode == 0) {
            flyer.setAnim(flyer.baseAnim);
            flyer.setPlayMode(3);
        }

        if (params[10] >= 1 || timeUp) {
            if (params[10] < 1) {
                GameEngine.moveStep = 3;
                flyer.setData(9, 1);
            }
            endRound(flyer, true);
        }
    }

    private void paintBeamDodge(Graphics g, Actor flyer, Actor[] actors, int pass) {
        if (pass != 1 && flyer.anim == flyer.baseAnim + 3 + 0 && flyer.aframe <= 1) {
            g.setColor(0xffffff);
            g.fillRect(0, 48, VIEW_W, 232);
            return;
        }

        if (pass == 1)
            GameEngine.drawTiles(g);

        if (pass != 1) {
            flyer.dirty = true;
            flyer.drawSprite(g);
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
    public final void dispatchUpdate(Actor player, Actor[] actors) {
        // Types without a case here set state 0 at once.
        switch (type) {
            case 54:
                stepSequence(player, actors);
                break;
            case 57:
                checkFinished(actors);
                break;
            case 64:
                animateGauge(actors);
                break;
            case 65:
                updateApproach(player, actors);
                break;
            case 67:
                scrollSprites(actors);
                break;
            default:
                GameEngine.setState(0);
        }
    }

    /**
     * Advances this actor by one frame.
     */
    public final void tick() {
        // Type 36 follows its delayed motion and type 37 slides its text. All other types only
        // animate, and only when they have something to draw.
        switch (type) {
            case 36:
                updateMotion();
                break;

            case 37:
                tryAdvance(true);
                break;

            default:
                if (hasSprite()) {
                    animate();
                }
                break;
        }
    }

    /**
     * params[8] < 0 means moving, > 0 means delay ticks left, and 0 means the delay just ended, so
     * movement starts and play mode params[5] is restored. Each axis moves by its speed
     * (params[10] for X, params[12] for Y) until it is the range (params[9] or params[11]) away
     * from its origin, then stays there. A range of 0 leaves that axis still.
     */
    private void updateMotion() {
        if (params[8] < 0) {
            if (params[9] > 0) {
                redraw();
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
                redraw();
                if (params[12] > 0) {
                    if (posY < originY + params[11]) {
                        posY += params[12];
                    }
                } else {
                    if (posY > originY - params[11]) {
                        posY += params[12];
                    }
                }
            }
            animate();
        } else if (params[8] > 0) {
            params[8] -= 1;
        } else if (params[8] == 0) {
            params[8] = -1;
            resetPlayMode();
        }
    }

    /**
     * Steps continuous horizontal movement toward a target position.
     *
     * @param wait false to report leaving the screen instead of switching state
     * @return true when the actor has left the screen and wait is false
     */
    public final boolean tryAdvance(boolean wait) {
        // Three stages around the stop at x 120. Left of it, the actor moves right by params[11]
        // and snaps to 120, so an overshoot still stops there. At 120 it waits while the counter
        // params[12] is below params[13]. Then it moves right until x passes 240 + half the width
        // params[7]. params[11] must be positive or the actor never arrives.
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
                // With wait set, leaving the screen switches to state params[10] when that is 0 or
                // more.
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
            dirty = true;
            params[12] += 1;
            return false;
        } else {
            redraw();
            posX += params[11];
        }
        return false;
    }

    /**
     * When armed, shifts this marker by deltaX on its axis (deltaX is applied to Y too). It then
     * reports whether the player now lies on the far side of the marker from where the target
     * started. Each crossing adds to params[3]; when params[2] is above 0 the marker disarms after
     * that many.
     */
    private boolean checkCrossing(Actor player, int deltaX) {
        boolean result = false;

        if (params[5] == 1) {
            int previous;
            if (params[1] == 0) {
                previous = posX;
                posX -= deltaX;
                int pos = posX;
                int playerPos = player.posX;
                if ((params[4] < previous && playerPos >= pos) || (params[4] > previous && playerPos <= pos)) {
                    result = true;
                    params[3] += 1;
                    if (params[2] > 0 && params[3] >= params[2]) {
                        params[5] = 0;
                    }
                }
            } else {
                previous = posY;
                posY -= deltaX;
                int pos = posY;
                int playerPos = player.posY;
                if ((params[4] < previous && playerPos >= pos) || (params[4] > previous && playerPos <= pos)) {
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

    public final void update(Actor player, Actor[] actors) {
        // Same type numbers as perform and render, written in hex.
        switch (type) {
            case 0x32: updateWave(player, actors); break;
            case 0x33: updateBallReach(player, actors); break;
            case 0x34: updateCars(player, actors); break;
            case 0x35: movePlayer(player, actors); break;
            case 0x36: updateSignChoice(player, actors); break;
            case 0x37: move(player, actors); break;
            case 0x38: steer(player, actors); break;
            case 0x39: updateMoles(player, actors); break;
            case 0x3a: updateWallKick(player, actors); break;
            case 0x3b: updateJuggle(player, actors); break;
            case 0x3c: steerPlayer(player, actors); break;
            case 0x3d: processInput(player, actors); break;
            case 0x3e: updateBlades(player, actors); break;
            case 0x3f: updateVolley(player, actors); break;
            case 0x40: updateRopeClimb(player, actors); break;
            case 0x41: updateTraffic(player, actors); break;
            case 0x42: updateAttack(player, actors); break;
            case 0x43: updateLaunch(player, actors); break;
            case 0x44: updateShot(player, actors); break;
            case 0x45: moveAlongRoute(player, actors); break;
            case 0x46: chase(player, actors); break;
            case 0x47: updateGapThrow(player, actors); break;
            case 0x48: updateWeight(player, actors); break;
            case 0x49: updatePlayer(player, actors); break;
            case 0x4a: updateStrike(player, actors); break;
            case 0x4b: updateStates(player, actors); break;
            case 0x4c: updateCartRide(player, actors); break;
            case 0x4d: updateLane(player, actors); break;
            case 0x4e: updateBridgeWalk(player, actors); break;
            case 0x4f: updateRivals(player, actors); break;
            case 0x50: updateEnemies(player, actors); break;
            case 0x51: updateFlagHaul(player, actors); break;
        }
    }  

    // Ends the round: takes the grade and sets the result state from the current level entry; redraws the layer when asked.
    private static void endRound(Actor actor, boolean redraw) {
        // A result flag of 0 in params[9] clears resultState before the grade is taken.
        if (actor.params[9] == 0) {
            GameEngine.resultState = 0;
        }
        GameEngine.takeGrade();
        if (GameEngine.hasLevelTable()) {
            GameEngine.resultState = 0;
            // An entry whose column 3 is 1 never raises resultState here.
            boolean locked = GameEngine.levelTable[GameEngine.currentSet][GameEngine.currentLevel][3] == 1;
            if (!locked && GameEngine.beatsBestGrade()) {
                boolean anyReady = false;
                // Slots above the entry's column 1 are checked. If any stat named in columns
                // 11..13 is 1 and the grade beats the best, resultState becomes 2.
                for (int slot = 1; slot <= 3; slot++) {
                    if (GameEngine.levelTable[GameEngine.currentSet][GameEngine.currentLevel][1] < slot) {
                        int status = GameEngine.getStat(GameEngine.levelTable[GameEngine.currentSet][GameEngine.currentLevel][11 + slot - 1]);
                        anyReady = anyReady || status == 1;
                    }
                }
                if (anyReady) {
                    GameEngine.resultState = 2;
                }
            }
        }
        // Any positive resultState becomes 2; 0 or below becomes 3.
        GameEngine.setResultState(GameEngine.resultState > 0 ? 2 : 3);
        GameEngine.endPlay();
        if (redraw) {
            GameEngine.repaintLayer();
        }
    }

    public final void apply(Actor player, Actor[] actors) {
        // Types without a case clear GameEngine.pending.
        switch (type) {
            case 0x34: case 0x39: case 0x40: case 0x4a: updateAll(actors); break;
            case 0x35: animateAll(actors); break;
            case 0x36: pulseRows(player, actors); break;
            case 0x3a: animateWall(actors); break;
            case 0x3b: advanceBalls(player, actors); break;
            case 0x3c: advanceRally(player, actors); break;
            case 0x3f: moveVolleyBall(actors); break;
            case 0x41: pushAside(player, actors); break;
            case 0x42: moveWinPieces(actors); break;
            case 0x46: stepBack(player); break;
            case 0x4c: updateSprites(actors); break;
            default: GameEngine.pending = false; break;
        }
    }

    private static void updateAll(Actor[] actors) {
        for (int i = 0; i < actors.length; i++) {
            actors[i].tick();
        }
    }

    public final void resolve(Actor player, Actor[] actors) {
        // Types without a case clear GameEngine.pending.
        switch (type) {
            case 0x34: case 0x39: case 0x3f: case 0x4a: updateAll(actors); break;
            case 0x35: advance(player, actors); break;
            case 0x36: flashRows(player, actors); break;
            case 0x37: ensureMessageShown(); break;
            case 0x3b: advanceBalls(player, actors); break;
            case 0x3c: advanceRally(player, actors); break;
            case 0x41: scrollAfterHit(player, actors); break;
            case 0x43: advanceGroup(actors); break;
            case 0x48: updateJumperPose(player, actors); break;
            case 0x4c: updateSprites(actors); break;
            default: GameEngine.pending = false; break;
        }
    }


    public final void drawSprite(Graphics g) {
        // Draws only dirty actors and clears the flag. A static frame wins over an animation. A
        // type 0x25 (37) actor with neither draws its text.
        if (sprite == null || !dirty) return;
        if (frame >= 0) {
            sprite.drawFrame(g, frame, posX, posY, 0, 0, 0);
        } else if (anim >= 0) {
            draw(g);
        } else if (type == 0x25) {
            drawIcon(g);
        }
        dirty = false;
    }

    public final void render(Graphics g, Actor player, Actor[] actors, int pass) {
        // Paint handlers read this actor's dirty flag as a request to repaint everything; it is
        // cleared after the pass. Pass 1 is the background pass: several init methods call their
        // painter with GameEngine.backGraphics and 1.
        GameEngine.setClipMain(g);
        // The type codes are hex: 0x32..0x51 are the same 50..81 that perform uses in decimal.
        switch (type) {
            case 0x32: paintTowers(g, player, actors, pass); break;
            case 0x33: paintAll(g, player, actors, pass); break;
            case 0x34: paintCarts(g, player, actors, pass); break;
            case 0x35: paintRows(g, player, actors, pass); break;
            case 0x36: paintLanes(g, player, actors, pass); break;
            case 0x37: paintLifts(g, player, actors, pass); break;
            case 0x38: paintPosts(g, player, actors, pass); break;
            case 0x39: paintMoleHoles(g, player, actors, pass); break;
            case 0x3a: paintWallKick(g, player, actors, pass); break;
            case 0x3b: paintActors(g, player, actors, pass); break;
            case 0x3c: paintRally(g, player, actors, pass); break;
            case 0x3d: paintDrum(g, player, actors, pass); break;
            case 0x3e: paintBlades(g, player, actors, pass); break;
            case 0x3f: paintVolley(g, player, actors, pass); break;
            case 0x40: paintRopeClimb(g, player, actors, pass); break;
            case 0x41: paintTraffic(g, player, actors, pass); break;
            case 0x42: paintSprites(g, player, actors, pass); break;
            case 0x43: drawGroup(g, player, actors, pass); break;
            case 0x44: paintStage(g, player, actors, pass); break;
            case 0x45: drawRoute(g, player, actors, pass); break;
            case 0x46: drawAll(g, player, actors, pass); break;
            case 0x47: drawEntities(g, player, actors, pass); break;
            case 0x48: paintWeight(g, player, actors, pass); break;
            case 0x49: drawBlink(g, player, actors, pass); break;
            case 0x4a: paintStrike(g, player, actors, pass); break;
            case 0x4b: paintHero(g, player, actors, pass); break;
            case 0x4c: paintCartRide(g, player, actors, pass); break;
            case 0x4d: paintLane(g, player, actors, pass); break;
            case 0x4e: paintScene(g, player, actors, pass); break;
            case 0x50: paintFlyCatch(g, player, actors, pass); break;
            case 0x4f: paintBeamDodge(g, player, actors, pass); break;
            case 0x51: paintFlagHaul(g, player, actors, pass); break;
        }
        dirty = false;
    }

    private void drawIcon(Graphics g) {
        // Style 3 flips the palette between 0 and 1 on every draw, so the text blinks.
        if (params[4] == 3) {
            params[5] = params[5] > 0 ? 0 : 1;
        }
        sprite.palette = params[5];
        GameCanvas.drawTextBlock(g, sprite, params[3], params[4], posX, posY, 1);
        // Queues an area 120 wide and one glyph row high for the next repaint.
        GameEngine.addClipRect(posX, posY, 120, sprite.moduleHeights[0]);
    }

    /**
     * Returns the value at x on the line through (x0, y0) and (x1, y1); lerp(0, 0, 10, 20, 5) is
     * 10. The slope term and the intercept are divided separately, so each truncates on its own. A
     * vertical line (x0 == x1) returns y1.
     */
    public static int lerp(int x0, int y0, int x1, int y1, int x) {
        int dy = y1 - y0, dx = x1 - x0;
        if (dx == 0) return y1;
        return dy * x / dx + (y0 - dy * x0 / dx);
    }

    /**
     * Inverse of lerp: returns the x at which that line reaches y; inverseLerp(0, 0, 10, 20, 10)
     * is 5. A vertical line returns x1, and so does a horizontal one, where every x has the same
     * y.
     */
    public static int inverseLerp(int x0, int y0, int x1, int y1, int y) {
        int dy = y1 - y0, dx = x1 - x0;
        if (dx == 0) return x1;
        int b = y0 - dy * x0 / dx;
        if (dy == 0) return x1;
        return (y - b) * dx / dy;
    }

    /**
     * Parabola through (0, 0) and (span, 0) that peaks at height when x = span / 2. With span 100
     * and height 120 it gives 120 at x 50 and 90 at x 25. It is negative outside 0..span, and span
     * must not be 0.
     */
    private static int arcHeight(int span, int height, int x) {
        return 4 * height * (span * x - x * x) / (span * span);
    }

    // Squared distance from (px, py) to the line through (x0, y0) and (x1, y1), in fixed point.
    private static int projectedDistSq(int px, int py, int x0, int y0, int x1, int y1) {
        int a, b, c, d;
        // Vertical and horizontal lines are written as x = d or y = d, so the result is the plain
        // squared gap. A vertical line at x 10 and a point at x 13 give 9.
        if (x0 == x1) { a = 1; b = 0; c = 0; d = x0; }
        else if (y0 == y1) { a = 0; b = 1; c = 0; d = y1; }
        else {
            // Otherwise the line is a*x + 100*y = d, with a = 100 * (y1 - y0) / (x0 - x1), a slope
            // kept in hundredths. The integer division truncates that slope, so the result is
            // approximate.
            b = 100;
            a = 100 * (y1 - y0) / (x0 - x1);
            c = 0;
            d = a * x0 + b * y0;
        }
        int num = a * px + b * py + (c - d);
        // Dividing by a*a + b*b turns the squared line value into a squared distance in pixels.
        return num * num / (a * a + b * b);
    }

    private static int squaredDistance(int x, int y, int x2, int y2) {
        int dx = x - x2, dy = y - y2;
        return dx * dx + dy * dy;
    }

    /**
     * Hit boxes come from params[5..8]: x offset, y offset, width and height relative to
     * posX/posY. Both actors must therefore carry at least 9 params.
     */
    private static boolean collides(Actor a, Actor b) {
        return rectsOverlap(a.posX + a.params[5], a.posY + a.params[6], a.params[7], a.params[8],
                                                b.posX + b.params[5], b.posY + b.params[6], b.params[7], b.params[8]);
    }

    /**
     * Same test as collides, but it uses the box of the frame now shown, so the box follows the
     * animation.
     */
    private static boolean collidesOriented(Actor a, Actor b) {
        int x1 = frameCoord(a.sprite, a.anim, a.aframe, a.posX, a.posY, 0);
        int y1 = frameCoord(a.sprite, a.anim, a.aframe, a.posX, a.posY, 2);
        int x2 = frameCoord(b.sprite, b.anim, b.aframe, b.posX, b.posY, 0);
        int y2 = frameCoord(b.sprite, b.anim, b.aframe, b.posX, b.posY, 2);
        int w1 = frameCoord(a.sprite, a.anim, a.aframe, a.posX, a.posY, 1) - x1;
        int h1 = frameCoord(a.sprite, a.anim, a.aframe, a.posX, a.posY, 3) - y1;
        int w2 = frameCoord(b.sprite, b.anim, b.aframe, b.posX, b.posY, 1) - x2;
        int h2 = frameCoord(b.sprite, b.anim, b.aframe, b.posX, b.posY, 3) - y2;
        return rectsOverlap(x1, y1, w1, h1, x2, y2, w2, h2);
    }

    /**
     * Edges are inclusive, so two boxes that only touch count as overlapping. An example is one
     * box ending at x 10 and the next starting at x 10.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return (y2 + h2 >= y1 && y1 + h1 >= y2 && x2 + w2 >= x1 && x1 + w1 >= x2);
    }

    // Horizontal overlap test with b's position replaced by x.
    private static boolean overlapsAlong(Actor a, Actor b, int x) {
        // Going by the values, not the local names: the result is true when the horizontal span b
        // covers while moving from x to its current posX overlaps a's span. a's span runs from
        // a.posX + a.params[5] for a.params[7] pixels.
        int aLeft, aRight, bLeft, bRight;
        Actor b2;
        // If b moved right or stayed, the test is b's left at x <= a's right and b's current right
        // >= a's left. Otherwise it is a's left <= b's right at x and a's right >= b's current
        // left.
        if (b.posX >= x) {
            aLeft = x + b.params[5]; 
            aRight = a.posX + a.params[5] + a.params[7];
            bLeft = b.posX + b.params[5] + b.params[7];
            bRight = a.posX;
            b2 = a;
        } else {
            aLeft = a.posX + a.params[5];
            aRight = x + b.params[5] + b.params[7];
            bLeft = a.posX + a.params[5] + a.params[7];
            bRight = b.posX;
            b2 = b;
        }
        int left2 = bRight + b2.params[5];
        return aLeft <= aRight && bLeft >= left2;
    }

    /**
     * Uses the same frame-box lookup as frameCoord; the clip is that box placed at (x, y).
     */
    public static void setClipToFrame(Graphics g, Sprite sprite, int anim, int aframe, int x, int y) {
        int frameIdx = sprite.frameStarts[anim] + aframe;
        int d = frameIdx * 5;
        int relX = sprite.records[d + 2];
        int relY = sprite.records[d + 3];
        int rectAt = (sprite.records[d] & 0xFF) << 2;
        int clipX = relX + sprite.rects[rectAt++];
        int clipY = relY + sprite.rects[rectAt++];
        int clipW = sprite.rects[rectAt++] & 0xFF;
        int clipH = sprite.rects[rectAt] & 0xFF;
        g.setClip(x + clipX, y + clipY, clipW, clipH);
    }

    /**
     * Each frame record is 5 entries in sprite.records. Entry 0 picks a rect of 4 entries in
     * sprite.rects (signed x and y, then width and height as 0..255), and entries 2 and 3 offset
     * it. which selects 0 left, 1 right, 2 top, 3 bottom; any other value returns 0.
     */
    private static int frameCoord(Sprite sprite, int anim, int aframe, int x, int y, int which) {
        int frameIdx = sprite.frameStarts[anim] + aframe;
        int d = frameIdx * 5;
        int relX = sprite.records[d + 2];
        int relY = sprite.records[d + 3];
        int rectAt = (sprite.records[d] & 0xFF) << 2;
        int clipX = relX + sprite.rects[rectAt++];
        int clipY = relY + sprite.rects[rectAt++];
        int clipW = sprite.rects[rectAt++] & 0xFF;
        int clipH = sprite.rects[rectAt] & 0xFF;
        switch (which) {
            case 0: return x + clipX;
            case 1: return x + clipX + clipW;
            case 2: return y + clipY;
            case 3: return y + clipY + clipH;
        }
        return 0;
    }

    public final boolean isOnScreen() {
        int frameIdx = sprite.frameStarts[anim] + aframe;
        int d = frameIdx * 5;
        int relX = sprite.records[d + 2];
        int relY = sprite.records[d + 3];
        int rectAt = (sprite.records[d] & 0xFF) << 2;
        int clipX = relX + sprite.rects[rectAt++];
        int clipY = relY + sprite.rects[rectAt++];
        int clipW = sprite.rects[rectAt++] & 0xFF;
        int clipH = sprite.rects[rectAt] & 0xFF;
        // The play area here is x 0..240 and y 48..280 (0x30 is 48, 0xE8 is 232 high).
        return rectsOverlap(posX + clipX, posY + clipY, clipW, clipH, 0, 0x30, VIEW_W, 0xE8);
    }

    /**
     * For static frames: frame indexes sprite.rects directly, with no record offset.
     */
    public final boolean isVisible() {
        int rectAt = frame << 2;
        int clipX = sprite.rects[rectAt++];
        int clipY = sprite.rects[rectAt++];
        int clipW = sprite.rects[rectAt++] & 0xFF;
        int clipH = sprite.rects[rectAt] & 0xFF;
        return rectsOverlap(posX + clipX, posY + clipY, clipW, clipH, 0, 0x30, VIEW_W, 0xE8);
    }

    private static int frameWidth(Sprite sprite, int anim, int aframe) {
        return frameCoord(sprite, anim, aframe, 0, 0, 1) - frameCoord(sprite, anim, aframe, 0, 0, 0);
    }

    public static int frameHeight(Sprite sprite, int anim, int aframe) {
        return frameCoord(sprite, anim, aframe, 0, 0, 3) - frameCoord(sprite, anim, aframe, 0, 0, 2);
    }

    /**
     * Measures entry params[4] of text table params[3]. params[7] gets the width plus 1, params[9]
     * the topmost glyph offset and params[8] the height. Only the first line counts, since
     * measuring stops at a newline (10). An entry with no glyphs leaves params[9] at 300 and
     * params[8] at -300.
     */
    public final void layoutText() {
        byte[] textData = GameCanvas.textTables[params[3]];
        int offset = GameCanvas.getTextOffset(params[3], params[4]);
        int length = GameCanvas.getTextLength(params[3], params[4], offset);
        int i = offset;
        int end = offset + length;
        boolean finished = false;
        int xPos = 0;
        int maxWidth = 0;
        int topY = 300;
        int maxBottom = 0;
        while (i < end && !finished) {
            char c = (char)(textData[i] & 0xFF);
            // Codes above 0x20 go through Sprite.charMap to a glyph. A space advances by glyph
            // module 0's width plus the spacing frameModules[1] - 1.
            if (c > 0x20) {
                if (c > 0xFF) c = 0;
                c = (char)(Sprite.charMap[c] & 0xFF);
            } else if (c == 0x20) {
                xPos += (sprite.moduleWidths[0] & 0xFF) + sprite.frameModules[1] - 1;
                i++;
                continue;
            } else if (c == 10) finished = true;
            if (finished) {
                if (offset == -1) finished = false;
                xPos = 0;
            } else {
                int idx = sprite.frameModules[c << 2] & 0xFF;
                // Each glyph uses 4 frameModules entries: module index, x adjustment and top
                // offset. Its advance is the module width minus the x adjustment plus the spacing.
                xPos += (sprite.moduleWidths[idx] & 0xFF) - sprite.frameModules[(c << 2) + 1] + sprite.frameModules[1] - 1;
                int h = sprite.moduleHeights[idx] & 0xFF;
                int top = sprite.frameModules[(c << 2) + 2];
                if (top < topY) topY = top;
                if (top + h > maxBottom) maxBottom = top + h;
                if (xPos > maxWidth) maxWidth = xPos;
            }
            i++;
        }
        params[7] = maxWidth + 1;
        params[9] = topY;
        params[8] = maxBottom - topY;
    }

    /**
     * Total ticks of one pass through anim: the sum of its frame durations.
     */
    private static int animDuration(Sprite sprite, int anim) {
        int result = 0;
        int count = sprite.frameCount(anim);
        for (int i = 0; i < count; i++) {
            result += sprite.frameDuration(anim, i);
        }
        return result;
    }
}
