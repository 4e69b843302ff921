import javax.microedition.lcdui.Graphics;

public final class Actor
{
    public int frame;
    public int state;
    public int posX, posY;
    public int variant;
    public Sprite sprite;
    public boolean dirty;

    public int baseFrame;

    // Extended properties
    public int[] params;
    public int counter;

    private void paintFrames(Graphics g, Actor player, Actor[] scrollers, int action)
    {
        if (action == 1)
            return;

        for (int i = 0; i < scrollers.length; i++)
        {
            if (dirty || GameEngine.state == 0)
                scrollers[i].dirty = true;
        }

        if (scrollers[1].posY < scrollers[0].posY)
        {
            scrollers[1].drawSprite(g);
        }

        scrollers[0].drawSprite(g);

        scrollers[1].drawSprite(g);

        if (scrollers[2].params[9] == 1)
        {
            scrollers[2].drawSprite(g);
        }

        // Player
        player.dirty = true;
        player.drawSprite(g);
    }

    private void animateSlide(Actor player, Actor[] scrollers)
    {
        int startY = scrollers[0].posY;
        int endY = player.posY;

        if (params[10] < 0)
        {
            startY = player.posY;
            endY = scrollers[0].posY;
        }

        int barY = scrollers[1].posY + params[10];
        int barX = inverseLerp(params[11], startY, params[12], endY, barY);

        scrollers[1].redraw();
        scrollers[1].setPosition(barX, barY);

        scrollers[0].animate();
        scrollers[1].animate();
    }

    private void beginTransition(Actor player, Actor[] scrollers)
    {
        GameEngine.setTimeLimit(params[0], false);
        params[4] = 0;
        scrollers[0].setFrameIndex(baseFrame + GameEngine.turnCount);
        scrollers[0].setState(3);

        player.setState(3);

        GameCanvas.enableKeys();
        GameEngine.setMapOffset(scrollers[3].params[1], 3);
    }

    private void
    updateScroll(Actor player, Actor[] scrollers)
    {
        boolean advance = false;
        int keyPresses = 0;

        scrollers[0].animate();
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

        // Move scroll upward based on number of key presses, if time left
        if (keyPresses > 0 && !GameEngine.isTimeUp())
        {
            int yDiff = scrollers[0].posY - scrollers[2].posY;
            int yStep = yDiff / (params[1] - params[4]);
            int yShift = yStep * keyPresses;

            scrollers[0].redraw();
            scrollers[0].posY -= yShift;
            params[4] += keyPresses;
        }

        // See if enough keys pressed
        if (params[4] >= params[1])
        {
            scrollers[0].posY = scrollers[2].posY;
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

                if (player.state != player.baseFrame + 3 + 0)
                {
                    player.setFrameIndex(player.baseFrame + 3 + 0);
                    player.setState(3);
                }

                // Slide back down to y 300
                if (scrollers[0].posY < 300)
                {
                    scrollers[0].posY += 40;
                    return;
                }
                else
                {
                    scrollers[0].redraw();
                    scrollers[0].posY = 300;

                }
            }

            refreshStatus(player, true);
        }
    }

    private static void paintSelection(Graphics g, Actor player, Actor[] scrollers, int action)
    {
        if (action == 1)
            GameEngine.drawTiles(g);
        else {
            player.dirty = true;
            player.drawSprite(g);
        }

        if (action == 0 || action == 2 && GameEngine.moveStep == 0)
        {
            scrollers[0].dirty = true;
            scrollers[0].drawSprite(g);
        }
    }

    private void
    resetState(Actor player)
    {
        player.setFrameIndex(player.baseFrame + 0);
        player.setState(3);
        params[5] = 0;
        params[6] = 0;
        GameEngine.setTimeLimit(params[0], false);

        if (params[2] == 0)
            GameCanvas.enableKeys();
    }

    private void
    processInput(Actor player, Actor[] scrollers)
    {
        boolean advance = false;
        int keyPresses = 0;

        if (player.state != player.baseFrame + 3 + 0)
        {
            player.setFrameIndex(player.baseFrame + 3 + 0);
            player.setState(3);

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

            if (params[6] > params[1])
                params[6] = params[1];
        }

        // See if enough keys pressed
        if (params[6] >= params[1])
        {
            GameEngine.moveStep = GameEngine.getTimeRank(params[3], params[4]);
            player.setData(9, 1);
            advance = true;
            scrollers[1].setFrameIndex(scrollers[1].baseFrame + 2);
            scrollers[1].setState(3);
        }
        else if (GameEngine.isTimeUp())
        {
            advance = true;
            scrollers[1].setFrameIndex(scrollers[1].baseFrame + 3);
            scrollers[1].setState(3);
        }

        if (advance)
        {
            if (params[2] == 0)
                GameCanvas.disableKeys();

            refreshStatus(player, true);
        }
    }

    private void
    paintSlide(Graphics g, Actor player, Actor[] scrollers, int action)
    {
        if (action != 1)
        {
            player.dirty = true;
            player.drawSprite(g);
            scrollers[1].dirty = true;
            scrollers[1].drawSprite(g);
        }

        if (action == 0)
        {
            Actor indicator = scrollers[0];
            int ix = indicator.posX + indicator.params[5];
            int iy = indicator.posY + indicator.params[6];

            // Draw white gauge background
            g.setColor(0xffffff);
            g.fillRect(ix, iy, indicator.params[7], indicator.params[8]);

            // Draw gauge fill
            int percent = params[6] * indicator.params[8] / params[1];
            g.setClip(ix, indicator.posY + percent, indicator.params[7], indicator.params[8] - percent);
            indicator.dirty = true;
            indicator.drawSprite(g);

            // Restore clip
            g.setClip(0, 0, 240, 300);
        }
    }

    private void
    setupLayout(Actor player, Actor[] scrollers)
    {
        scrollers[1].posX = 120;
        params[5] = 60; // X
        params[6] = player.posY + player.params[6]; // Y
        params[7] = 120; // W
        params[8] = params[6] - scrollers[1].posY; // H
        params[9] = scrollers[1].posY; // current arc Y
        params[10] = 1; // Direction
        params[11] = 5;
        params[12] = 5;
        params[13] = 0; // Delay counter

        player.params[5] = -(player.params[7] >> 1);
        player.params[9] = 2;

        scrollers[0].setState(3);
        scrollers[1].setState(3);
        player.setState(3);
        GameEngine.setMapOffset(scrollers[2].params[1], 2);
        GameEngine.setTimeLimit(params[0], false);
    }

    private void
    updateMotion(Actor player, Actor[] scrollers)
    {
        // Remember whether time has run out
        boolean offscreen = GameEngine.isTimeUp();

        int xDiff = 0;
        int newState = player.state;
        if ((GameCanvas.lastKeys & 0x1000) != 0 ||
            (GameCanvas.lastKeys & 0x10) != 0)
        {
            // Move to the left
            player.redraw();

            xDiff -= 5;

            params[11] = 0;
            params[12]++;

            if (params[12] < 5 && player.state != player.baseFrame + 3 + 2)
            {
                newState = player.baseFrame + 3 + 2;
            }
            else if (player.state != player.baseFrame + 3 + 2 || player.isLastFrame())
            {
                newState = player.baseFrame + 3 + 0;
            }
        }
        else if ((GameCanvas.lastKeys & 0x2000) != 0 ||
            (GameCanvas.lastKeys & 0x40) != 0)
        {
            // Move to the right
            player.redraw();

            xDiff += 5;

            if (player.state != player.baseFrame + 3 + 2 || player.isLastFrame())
                newState = player.baseFrame + 3 + 1;

            params[11]++;
            params[12] = 0;
        }
        else {
            if (player.state != player.baseFrame + 3 + 2 || player.isLastFrame())
                newState = player.baseFrame;

            params[11]++;
            params[12]++;
        }

        // See if player state changed
        boolean refresh = (player.state != newState);

        if (refresh)
        {
            player.setFrameIndex(newState);

            if (newState == player.baseFrame + 3 + 2)
                player.setState(1);
            else player.setState(3);
        }

        // Get frame sprite collision box
        int leftX = frameCoord(player.sprite, player.state, player.variant, player.posX + xDiff, player.posY, 0); // 0: left
        int rightX = frameCoord(player.sprite, player.state, player.variant, player.posX + xDiff, player.posY, 1); // 1: right
        int topY = frameCoord(player.sprite, player.state, player.variant, player.posX + xDiff, player.posY, 2); // 2: top

        // Update pivot offsets
        if (refresh)
        {
            player.params[5] = -(player.params[7] >> 1); // X pivot

            if (player.state == player.baseFrame + 3 + 0)
                player.params[5] = leftX - (player.posX + xDiff);
            else if (player.state == player.baseFrame + 3 + 1)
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
                scrollers[1].redraw();
                scrollers[1].setPosition(params[5], params[6]);

                params[9] = scrollers[1].posY;

                params[5] = scrollers[0].posX;
                params[7] = GameCanvas.abs(player.posX - scrollers[0].posX);
            }
        }

        // Update scroller position and animation
        int newState2 = scrollers[0].baseFrame;

        if (newState2 < scrollers[0].baseFrame + 3 + 2 || scrollers[0].isLastFrame())
        {
            int targetPos = params[5];
            if (params[10] < 0)
                targetPos = params[5];
            else targetPos = params[5] + params[7];

            if (targetPos >= 0 && targetPos < 180)
            {
                // Top out at 120
                if (targetPos >= 120)
                    targetPos = 120;

                // Percentage of the span already covered
                int yAngle = 0;

                if (params[10] > 0)
                    yAngle = ((scrollers[1].posX) - (params[5])) * 100 / params[7];
                else yAngle = ((params[5] + params[7]) - (scrollers[1].posX)) * 100 / params[7];

                if (yAngle >= params[3])
                {
                    scrollers[0].redraw();

                    boolean nudge = false;

                    if (GameCanvas.abs(scrollers[0].posX - targetPos) < params[2])
                        nudge = true;

                    if (targetPos > scrollers[0].posX)
                    {
                        scrollers[0].posX += params[2];
                        newState2 = scrollers[0].baseFrame + 3 + 0;
                    }
                    else if (targetPos < scrollers[0].posX)
                    {
                        scrollers[0].posX -= params[2];
                        newState2 = scrollers[0].baseFrame + 3 + 1;
                    }

                    if (nudge && GameCanvas.abs(scrollers[0].posX - targetPos) < params[2])
                        scrollers[0].posX = targetPos;
                }
            }

            if (scrollers[0].state != newState2)
            {
                scrollers[0].setFrameIndex(newState2);
                scrollers[0].setState(3);

                // Get frame sprite collision box
                int leftX2 = frameCoord(scrollers[0].sprite, scrollers[0].state, scrollers[0].variant, scrollers[0].posX, scrollers[0].posY, 0); // 0: left
                int rightX2 = frameCoord(scrollers[0].sprite, scrollers[0].state, scrollers[0].variant, scrollers[0].posX, scrollers[0].posY, 1); // 1: right
                int topY2 = frameCoord(scrollers[0].sprite, scrollers[0].state, scrollers[0].variant, scrollers[0].posX, scrollers[0].posY, 2); // 2: top

                // Update pivot offsets
                if (refresh)
                {
                    scrollers[0].params[5] = -(scrollers[0].params[7] >> 1); // X pivot

                    if (scrollers[0].state == scrollers[0].baseFrame + 3 + 0)
                        scrollers[0].params[5] = leftX2 - scrollers[0].posX;
                    else if (scrollers[0].state == scrollers[0].baseFrame + 3 + 1)
                        scrollers[0].params[5] = rightX2 - scrollers[0].params[7] - scrollers[0].posX;

                    // Y pivot
                    scrollers[0].params[6] = topY2 - scrollers[0].posY; // Y pivot
                }
            }
        }

        // Move the thrown object along its arc
        if (params[13] == 0)
        {
            int newX, newY;
            int refY = params[9];

            if (scrollers[1].posX >= params[5] + (params[7] >> 1))
            {
                refY += params[1] * params[10];
                newX = inverseLerp(params[5] + (params[7] >> 1), params[6] - params[8], params[5] + params[7], params[6], refY);

                if (refY < params[6] - params[8])
                {
                    refY = lerp(params[5], params[6], params[5] + (params[7] >> 1), params[6] - params[8], newX);
                    player.setData(9, 2);
                    scrollers[0].setData(9, 1);
                }
            }
            else {
                refY -= params[1] * params[10];
                newX = inverseLerp(params[5], params[6], params[5] + (params[7] >> 1), params[6] - params[8], refY);

                if (refY <= params[6] - params[8])
                {
                    refY = lerp(params[5] + (params[7] >> 1), params[6] - params[8], params[5] + params[7], params[6], newX);
                    player.setData(9, 2);
                    scrollers[0].setData(9, 1);
                }
            }

            params[9] = refY;

            newY = (params[6] - arcHeight(params[7], params[8], newX - params[5]));
            scrollers[1].redraw();
            scrollers[1].setPosition(newX, newY);
        }

        // Animate sprites
        player.animate();
        scrollers[0].animate();
        scrollers[1].animate();

        // Check for collision
        if (player.params[9] == 2 &&
            scrollers[1].posY + scrollers[1].params[6] <= player.posY + player.params[6] + (player.params[8] * 25 / 100))
        {
            boolean hit = collides(player, scrollers[1]);

            if (hit)
            {
                int width = 40;
                int height = 47;

                if (player.state == player.baseFrame + 3 + 2)
                    { width = 60; height = 32; }
                else if (player.state == player.baseFrame + 3 + 1 && params[11] < 5)
                    { width = 23; height = 32; }
                else if (scrollers[1].posX <= player.posX + player.params[5] + (40 * player.params[7] / 100))
                    { width = 50; height = 35; }

                params[7] = width * 240 / 100;
                params[8] = height * 232 / 100;

                params[5] = player.posX - params[7];
                params[6] = player.posY + player.params[6];
                scrollers[1].posY = player.posY + player.params[6];
                params[10] = -1;
                player.setData(9, 1);
            }
        }

        // Check whether scrollers[0] catches the object
        if (scrollers[0].params[9] == 1 &&
            scrollers[1].posY + scrollers[1].params[6] <= scrollers[0].posY + scrollers[0].params[6] + (scrollers[0].params[8] * 25 / 100))
        {
            boolean hit = collides(scrollers[0], scrollers[1]);

            if (hit)
            {
                // Pick the return throw, at random or by distance
                int random = GameCanvas.nextRandom() % 100;
                int mode = -1;

                if (random < params[4])
                    mode = random % 3;

                int d;
                int lD = (d = scrollers[0].posX + 144) > 120 && (d <= 240) ? GameCanvas.abs(d - player.posX) : 0;
                int rD = (d = scrollers[0].posX + 55) > 120 && (d <= 240) ? GameCanvas.abs(d - player.posX) : 0;
                int bD = (d = scrollers[0].posX + 96) > 120 && (d <= 240) ? GameCanvas.abs(d - player.posX) : 0;

                int width = 40;
                int height = 47;
                int catchState = scrollers[0].state;
                if (mode == 0 || (mode < 0 && lD >= rD && lD >= bD))
                    { width = 60; height = 32; catchState = scrollers[0].baseFrame + 3 + 2; }
                else if (mode == 1 || (mode < 0 && rD >= bD))
                    { width = 23; height = 32; catchState = scrollers[0].baseFrame + 3 + 3; }

                params[7] = width * 240 / 100;
                params[8] = height * 232 / 100;

                params[5] = scrollers[0].posX;
                params[6] = scrollers[0].posY + scrollers[0].params[6];
                scrollers[1].posY = scrollers[0].posY + scrollers[0].params[6];
                params[10] = 1;
                scrollers[0].setData(9, 0);

                if (catchState != scrollers[0].state)
                {
                    scrollers[0].setFrameIndex(catchState);
                    scrollers[0].setState(1);
                }
            }
        }

        // Object fell below the player
        if (params[13] == 0 && scrollers[1].posY > player.posY)
        {
            if ((params[5] > 0 && scrollers[1].posX < 120) ||
                (params[5] + params[7] > 240))
            {
                if (GameEngine.isEndlessMode())
                {
                    GameEngine.registerMove();
                    params[7] = GameCanvas.abs(player.posX - scrollers[0].posX);
                    params[8] = 74;
                    params[5] = scrollers[0].posX;
                    params[6] = scrollers[0].posY + scrollers[0].params[6];
                    params[10] = 1;
                    params[13] = 10;
                    scrollers[0].setData(9, 0);
                }
                else {
                    GameEngine.moveStep = GameEngine.getTimeRank(50, 50);
                    scrollers[0].setFrameIndex(scrollers[0].baseFrame + 2);
                }
            }
            else {
                if (GameEngine.isEndlessMode())
                {
                    params[7] = GameCanvas.abs(player.posX - scrollers[0].posX);
                    params[8] = 74;
                    params[5] = player.posX;
                    params[6] = player.posY + player.params[6];
                    params[10] = -1;
                    params[13] = 10;
                    player.setData(9, 1);
                }
                else {
                    scrollers[0].setFrameIndex(scrollers[0].baseFrame + 1);
                }
            }

            scrollers[1].posY = player.posY;

            if (!GameEngine.isEndlessMode()) {
                scrollers[0].setState(3);
                refreshStatus(player, true);
            }
        }
        else if (offscreen)
        {
            GameEngine.moveStep = 1;
            scrollers[0].setFrameIndex(scrollers[0].baseFrame + 2);
            refreshStatus(player, true);

            if (GameEngine.isEndlessMode() && GameEngine.moveStep == 0)
                scrollers[0].setFrameIndex(scrollers[0].baseFrame + 1);
        }
    }

    private void
    paintAll(Graphics g, Actor player, Actor[] boxes, int action)
    {
        if (action == 1)
        {
            GameEngine.drawTiles(g);
            return;
        }

        player.dirty = true;
        player.drawSprite(g);

        for (int i = 0; i < boxes.length; i++)
        {
            if (dirty || GameEngine.state == 0)
                boxes[i].dirty = true;

            boxes[i].drawSprite(g);
        }
    }
}
