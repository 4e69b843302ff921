import javax.microedition.lcdui.Graphics;

public final class Actor {
    public int originX;
    public int state;
    public int frameCount;
    public int[] params;
    public int baseFrame;
    public int posX;
    public int posY;
    public int variant;
    public int frame;
    public int timer;
    public boolean dirty;
    
    private void updateLane(final Actor actor, final Actor[] actors) {
        boolean nextFrame = false;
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
                actors[0 + this.params[13]].setFrameIndex(actors[0 + this.params[13]].baseFrame + 1);
                actors[4 + this.params[13]].setFrameIndex(actors[4 + this.params[13]].baseFrame + 1);
                actors[0 + this.params[13]].setState(1);
                actors[4 + this.params[13]].setState(1);
            }
        }
        if (this.params[11] == 1 && actors[0 + this.params[13]].timer == 0) {
            this.params[11] = 2;
            if (this.collides(actor, actors[0 + this.params[13]]) || this.collides(actor, actors[4 + this.params[13]])) {
                this.params[12] = 1;
                actor.setFrameIndex(actor.baseFrame + 3 + 1);
                actor.setState(1);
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
                actor.setFrameIndex(actor.baseFrame + 3 + 1);
                actor.setState(1);
            }
            if (actors[8 + this.params[13]].posX + actors[8 + this.params[13]].params[7] >= 120) {
                this.params[10] = -1;
                this.params[11] = 0;
                this.params[9] = GameEngine.getElapsed();
                final int[] params2 = this.params;
                final int n7 = 13;
                ++params2[n7];
                if (this.params[12] == 1) {
                    nextFrame = true;
                }
            }
        }
        if (actor.posY <= 48) {
            nextFrame = true;
            GameEngine.moveStep = GameEngine.getTimeRank(this.params[6], this.params[7]);
        }
        if (nextFrame || GameEngine.isTimeUp()) {
            actor.params[9] = 2;
            this.refreshStatus(actor, true);
        }
    }
    
    private void paintLane(final Graphics g, final Actor actor, final Actor[] actors, final int stage) {
        boolean actorPainted = false;
        if (stage == 1) {
            GameEngine.drawTiles(g);
            actors[18].dirty = true;
            actors[18].draw(g);
        }
        for (int i = this.params[8] + 1; i < this.params[8] + 1 + actors[this.params[8]].params[2]; ++i) {
            if (!actorPainted && actor.posY + actor.params[6] + actor.params[8] < actors[i].posY + actors[i].params[6]) {
                actorPainted = true;
                if (stage != 1) {
                    actor.dirty = true;
                    actor.draw(g);
                }
            }
            actors[i].dirty = true;
            actors[i].draw(g);
        }
        if (!actorPainted && stage != 1) {
            actor.dirty = true;
            actor.draw(g);
        }
        for (int i = 3; i >= 0; --i) {
            actors[0 + i].dirty = true;
            actors[0 + i].draw(g);
            actors[4 + i].dirty = true;
            actors[4 + i].draw(g);
        }
        // repeat each strip sprite across the screen, then restore its position
        for (int i = 3; i >= 0; --i) {
            final int savedX = actors[8 + i].posX;
            for (int objX = actors[8 + i].posX, step = actors[8 + i].params[7]; objX > -step; objX -= step) {
                actors[8 + i].posX = objX;
                actors[8 + i].dirty = true;
                actors[8 + i].draw(g);
            }
            actors[8 + i].posX = savedX;
            final int savedX2 = actors[12 + i].posX;
            for (int objX2 = actors[12 + i].posX, step2 = actors[12 + i].params[7]; objX2 < 240; objX2 += step2) {
                actors[12 + i].posX = objX2;
                actors[12 + i].dirty = true;
                actors[12 + i].draw(g);
            }
            actors[12 + i].posX = savedX2;
        }
    }
    
    private void initLevel2(final Actor actor, final Actor[] actors) {
        this.params[7] = 0;
        this.params[8] = -1;
        this.params[9] = -1;
        this.params[12] = 0;
        this.params[11] = 0;
        this.params[10] = 4;
        for (int i = 0; i < this.params[3]; ++i) {
            this.params[10] += actors[this.params[10]].params[2] + 1;
        }
        actors[1].posX = 0 - actors[1].params[5] - (actors[1].params[7] >> 1);
        actor.posX = actors[1].params[7] >> 2;
        actor.setState(3);
        actors[1].setState(3);
        GameEngine.setMapOffset(actors[0].params[1], 0);
        GameEngine.setTimeLimit((240 - (actors[1].params[7] >> 2) - (actors[1].posX + actors[1].params[5])) / this.params[0], true);
    }
    
    private void advanceFrame(final Actor actor, final Actor[] actors) {
        boolean err = false;
        actors[1].redraw();
        final Actor actor2 = actors[1];
        actor2.posX += this.params[0];
        actor.redraw();
        final Actor actor3 = actor;
        actor3.posX += this.params[0];
        if ((GameCanvas.lastKeys & 0x1000) != 0 || (GameCanvas.lastKeys & 0x10) != 0) {
            if (actor.state == actor.baseFrame) {
                actor.setFrameIndex(actor.baseFrame + 3 + 1);
                actor.setState(3);
            }
            final Actor actor4 = actor;
            actor4.posX -= this.params[1];
        }
        else if ((GameCanvas.lastKeys & 0x2000) != 0 || (GameCanvas.lastKeys & 0x40) != 0) {
            if (actor.state == actor.baseFrame) {
                actor.setFrameIndex(actor.baseFrame + 3 + 1);
                actor.setState(3);
            }
            final Actor actor5 = actor;
            actor5.posX += this.params[1];
        }
        else {
            actor.setFrameIndex(actor.baseFrame);
            actor.setState(3);
        }
        final int actorRight = actor.posX + actor.params[5];
        final int actorLeft = actorRight + actor.params[7];
        // keep the actor within the platform and the screen
        if (actorRight < actors[1].posX + actors[1].params[5]) {
            actor.posX = actors[1].posX + actors[1].params[5] - actor.params[5];
        }
        else if (actorRight < 0) {
            actor.posX = 0 - actor.params[5];
        }
        if (actorLeft > actors[1].posX + actors[1].params[5] + actors[1].params[7]) {
            actor.posX = actors[1].posX + actors[1].params[5] + actors[1].params[7] - (actor.params[5] + actor.params[7]);
        }
        else if (actorLeft > 240) {
            actor.posX = 240 - (actor.params[5] + actor.params[7]);
        }
        for (int i = 8; i <= 9; ++i) {
            final int laneIndex = 2 + i - 8;
            if (this.params[i] >= 0 && actors[laneIndex].params[9] == 1) {
                final int lanePosY;
                if ((lanePosY = actors[this.params[i]].params[12] + this.params[2]) <= this.params[12]) {
                    if (lanePosY == this.params[12]) {
                        actors[laneIndex].setFrameIndex(actors[laneIndex].baseFrame + (actors[this.params[i]].params[10] << 1));
                        actors[laneIndex].setState(3);
                    }
                    actors[laneIndex].redraw();
                    final Actor actor6 = actors[laneIndex];
                    actor6.posY += actors[this.params[i]].params[11];
                    if (this.collidesOriented(actor, actors[laneIndex])) {
                        if (actors[this.params[i]].params[10] == 0) {
                            final int[] params = this.params;
                            final int n = 7;
                            ++params[n];
                            actor.setFrameIndex(actor.baseFrame + 3);
                            actor.setState(1);
                            actors[laneIndex].params[9] = 0;
                        }
                        else {
                            err = true;
                            actors[laneIndex].setFrameIndex(actors[laneIndex].baseFrame + (actors[this.params[i]].params[10] << 1) + 2);
                            actors[laneIndex].setState(2);
                        }
                    }
                    if (!actors[laneIndex].isOnScreen() || actors[laneIndex].params[9] == 0) {
                        actors[this.params[i]].redraw();
                        this.params[i] = -1;
                        actors[laneIndex].params[9] = 0;
                    }
                }
                if (this.params[i] >= 0) {
                    actors[this.params[i]].animate();
                    actors[laneIndex].animate();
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
                    actors[this.params[index]].setState(3);
                    final int laneIndex = 2 + index - 8;
                    actors[laneIndex].setPosition(actors[this.params[index]].posX, actors[this.params[index]].posY);
                    actors[laneIndex].params[9] = 1;
                    actors[laneIndex].setFrameIndex(actors[laneIndex].baseFrame + 1 + (actors[this.params[index]].params[10] << 1));
                    actors[laneIndex].setState(3);
                    final int[] params2 = this.params;
                    final int n2 = 11;
                    ++params2[n2];
                }
            }
        }
        actors[1].animate();
        final int bridgeRight = actors[1].posX + actors[1].params[5];
        if (err || bridgeRight >= 240 - (actors[1].params[7] >> 2)) {
            if (!err) {
                for (int j = 6; j >= 4; --j) {
                    if (GameEngine.moveStep == 0) {
                        if (this.params[7] >= this.params[j]) {
                            GameEngine.moveStep = j - 4 + 1;
                            actor.setData(9, 1);
                        }
                    }
                }
            }
            this.refreshStatus(actor, true);
        }
        if (actor.timer == 0) {
            actor.setFrameIndex(actor.baseFrame);
            actor.setState(3);
        }
        else {
            actor.animate();
        }
        final int[] params3 = this.params;
        final int n3 = 12;
        ++params3[n3];
    }
    
    private void paintLanes2(final Graphics g, final Actor actor, final Actor[] actors, final int stage) {
        if (stage == 1) {
            GameEngine.drawTiles(g);
            for (int i = 8; i <= 9; ++i) {
                if (this.params[i] >= 0) {
                    actors[this.params[i]].dirty = true;
                    actors[this.params[i]].draw(g);
                }
            }
        }
        actors[1].dirty = true;
        actors[1].draw(g);
        for (int i = 8; i <= 9; ++i) {
            if (this.params[i] >= 0) {
                if (this.dirty) {
                    actors[this.params[i]].dirty = true;
                }
                actors[this.params[i]].draw(g);
                final int laneIndex = 2 + i - 8;
                if (actors[laneIndex].params[9] == 1) {
                    if (stage != 1) {
                        if (this.dirty) {
                            actors[laneIndex].dirty = true;
                        }
                        actors[laneIndex].draw(g);
                    }
                }
            }
        }
        if (stage != 1) {
            if (this.dirty) {
                actor.dirty = true;
            }
            actor.draw(g);
        }
        if (stage == 2) {
            for (int i = 8; i <= 9; ++i) {
                if (this.params[i] >= 0) {
                    final int laneIndex = 2 + i - 8;
                    if (actors[laneIndex].params[9] == 1) {
                        actors[laneIndex].dirty = true;
                        actors[laneIndex].draw(g);
                    }
                }
            }
        }
    }
    
    private void updateSprites(final Actor[] actors) {
        for (int i = 8; i <= 9; ++i) {
            if (this.params[i] >= 0) {
                final int laneIndex = 2 + i - 8;
                if (actors[laneIndex].timer == 0) {
                    actors[laneIndex].params[9] = 0;
                }
                if (actors[laneIndex].params[9] == 1) {
                    actors[laneIndex].redraw();
                    if (actors[laneIndex].state != actors[laneIndex].baseFrame + (actors[this.params[i]].params[10] << 1) + 2) {
                        final Actor actor = actors[laneIndex];
                        actor.posY += actors[this.params[i]].params[11];
                    }
                    actors[laneIndex].animate();
                }
            }
        }
    }
    
    private void resetSprites(final Actor actor, final Actor[] actors) {
        actor.setState(3);
        actors[0].setState(3);
        actors[1].setState(3);
        actors[3].clearState();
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
                if (actors[1].state != actors[1].baseFrame + 1) {
                    if (actors[3].timer == 0) {
                        actors[3].params[9] = 1;
                        actors[3].setState(1);
                    }
                    if (actors[1].posX < 240 - this.params[10]) {
                        final Actor actor2 = actors[1];
                        actor2.posX += this.params[12] / 3;
                    }
                    if (!actors[1].isOnScreen()) {
                        actors[3].params[9] = 0;
                        actors[3].clearState();
                        actors[1].posX = this.params[10];
                        this.params[8] = -2;
                        actors[1].setFrameIndex(actors[1].baseFrame + 0);
                        actors[1].setState(3);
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
                if (actors[1].posX <= this.params[10] && (actors[0].posX >= 240 - this.params[11] || this.params[4] == -1)) {
                    actors[1].posX = this.params[10];
                    this.params[8] = -2;
                    actors[1].setFrameIndex(actors[1].baseFrame + 0);
                    actors[1].setState(3);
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
                    if (actors[1].state != actors[1].baseFrame + 1) {
                        actors[1].setFrameIndex(actors[1].baseFrame + 1);
                        actors[1].setState(3);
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
                if (actors[0].posX < 240) {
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
                switch (this.params[0 + this.params[13] / 10]) {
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
                    if (actors[0].state != actors[0].baseFrame + 1) {
                        actors[0].setFrameIndex(actors[0].baseFrame + 1);
                        actors[0].setState(1);
                        break;
                    }
                    if (actors[0].frame == actors[0].getFrameCount() - 1) {
                        if (actor.state == actor.baseFrame + 3) {
                            GameEngine.moveStep = 0;
                            actor.params[9] = 2;
                            this.refreshStatus(actor, true);
                        }
                        actors[0].setFrameIndex(actors[0].baseFrame + 0);
                        actors[0].setState(3);
                        this.params[4] = -3;
                        break;
                    }
                    break;
                }
                break;
            }
        }
        if ((GameCanvas.lastKeys & 0x20) != 0 || (GameCanvas.lastKeys & 0x4000) != 0) {
            if (actor.state == actor.baseFrame + 3) {
                if (this.params[8] >= 0) {
                    final int[] params3 = this.params;
                    final int n3 = 9;
                    ++params3[n3];
                    if (this.params[9] >= this.params[7]) {
                        if (actors[1].state != actors[1].baseFrame + 0) {
                            actors[1].setFrameIndex(actors[1].baseFrame + 0);
                            actors[1].setState(3);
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
                actor.setFrameIndex(actor.baseFrame + 3);
                actor.setState(3);
            }
        }
        else if (actors[0].state == actors[0].baseFrame + 1) {
            if (actor.state != actor.baseFrame + 4) {
                actor.setFrameIndex(actor.baseFrame + 4);
                actor.setState(3);
            }
        }
        else if (actor.state != actor.baseFrame + 0) {
            actor.setFrameIndex(actor.baseFrame + 0);
            actor.setState(3);
        }
        if (this.params[13] >= 30) {
            GameEngine.moveStep = this.params[13] - 30;
            actor.params[9] = 2;
            this.refreshStatus(actor, true);
        }
    }
    
    private static void paintHero(final Graphics g, final Actor actor, final Actor[] actors, final int stage) {
        if (stage == 1) {
            GameEngine.drawTiles(g);
            return;
        }
        actors[0].dirty = true;
        actors[0].draw(g);
        if (actor.state == actor.baseFrame + 3) {
            actors[1].dirty = true;
            actors[1].draw(g);
            actor.dirty = true;
            actor.draw(g);
        }
        else {
            actor.dirty = true;
            actor.draw(g);
            actors[1].dirty = true;
            actors[1].draw(g);
        }
        if (actors[3].params[9] == 1) {
            actors[3].dirty = true;
            actors[3].draw(g);
        }
    }
}
