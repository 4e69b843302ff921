import javax.microedition.lcdui.Graphics;

public final class Actor
{
    private static final int SLOT_COUNT = 4;
    public boolean rState;
    public Sprite sprite;
    public int kind;
    public int rSequence;
    public int posX;
    public int posY;
    public int[] params;
    public int rFrame;
    public int timer;
    public int baseSequence;
    public int anchorX;
    public int anchorY;

    private void paintLanes2(Graphics g, Actor player, Actor[] actors, int phase)
    {
        boolean paintDrawn = false;
        player.rState = true;

        if (phase == 1)
        {
            GameEngine.drawTiles(g);
        }

        for (int i = 1; i < 5; i++)
        {
            if (rState || phase == 1 || GameEngine.mode == 0)
            {
                actors[i].rState = true;
            }

            if (i < 4)
            {
                if (player.rState && phase != 1 && i != 2)
                {
                    boolean overlap;

                    overlap = collidesOriented(player, actors[i]);

                    if (overlap && player.posY < actors[i].posY)
                    {
                        player.drawSprite(g);
                        actors[i].rState = true;
                    }
                }

                actors[i].drawSprite(g);
            }
        }

        if (GameEngine.mode == 0 || phase == 0 || (phase == 1 && GameEngine.moveStep == 0))
        {
            actors[0].rState = true;
        }

        if (player.posY + player.params[6] > actors[0].posY + actors[0].params[6] + (actors[0].params[8] >> 1))
        {
            actors[0].drawSprite(g);
        }

        if (phase != 1)
        {
            player.drawSprite(g);

            if (zOrder(player.sprite, player.rSequence, player.rFrame, player.posX, player.posY, 3) > zOrder(actors[4].sprite, actors[4].rSequence, actors[4].rFrame, actors[4].posX, player.posY, 2))
            {
                if (!actors[4].rState)
                {
                    paintDrawn = true;
                    actors[4].rState = true;
                }
            }

            if (rState)
            {
                if (actors[5].timer != 0)
                {
                    if (GameEngine.mode == 1)
                    {
                        actors[5].rState = true;
                    }
                }
            }

            actors[5].drawSprite(g);
        }

        actors[0].drawSprite(g);

        if (paintDrawn && phase != 2)
        {
            setClipToFrame(g, player.sprite, player.rSequence, player.rFrame, player.posX, player.posY);
        }

        actors[4].drawSprite(g);
    }

    private void resetState(Actor player, Actor[] actors)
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

        int randomSlot = 0 + GameCanvas.nextRandom() % 4;
        actors[randomSlot].setFrameIndex(actors[randomSlot].baseSequence + 5);
        actors[randomSlot].setState(1);
        GameEngine.setMapOffset(actors[6].params[1], 6);
        GameEngine.setTimeLimit(params[2], false);
    }

    private void updatePlayers(Actor player, Actor[] actors)
    {
        boolean overtime = GameEngine.isTimeUp();
        int currentTime = GameEngine.getElapsed();
        int slotCount = 0;
        int topSweep;

        // Per-slot cells of actors[4]: 0 = active variant, 1 = start time, 2 = duration
        for (int i = 0; i <= 3; i++)
        {
            if ((topSweep = actors[4].getCell(i, 0)) != 0)
            {
                if (currentTime - actors[4].getCell(i, 1) >= actors[4].getCell(i, 2))
                {
                    actors[4].setCell(i, 0, 0);
                    actors[4].setCell(i, 2, totalWidth(actors[i].sprite, actors[i].rSequence) + 0);
                    actors[i].setState(4);
                }
                else
                {
                    continue;
                }
            }

            slotCount++;
        }

        if (params[11] == -1)
        {
            int overallDifficulty = params[4] + params[5];
            int overallHealth = params[6] + params[7];
            int halfSpawningTime = params[2] - ((params[0] + (totalWidth(actors[0].sprite, 1) << 1)));

            if (SLOT_COUNT - slotCount < params[3] && currentTime < halfSpawningTime && overallHealth > (halfSpawningTime - currentTime) * overallDifficulty / halfSpawningTime)
            {
                int startSlot = 0 + GameCanvas.nextRandom() % 4;
                int variant;

                for (int attempt = 4; attempt > 0; attempt--)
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

                    int spawnChance = overallHealth * 75 / overallDifficulty + currentTime * 25 / halfSpawningTime;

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

                    int healthRatioH = 0;

                    if (params[4] > 0)
                    {
                        healthRatioH = params[6] * 100 / params[4];
                    }

                    int healthRatioV = 0;

                    if (params[5] > 0)
                    {
                        healthRatioV = params[7] * 100 / params[5];
                    }

                    if (healthRatioH >= healthRatioV)
                    {
                        variant = 1;
                    }
                    else
                    {
                        variant = 2;
                    }

                    if (healthRatioH <= 0 && healthRatioV <= 0)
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
                    actors[startSlot].setFrameIndex(actors[startSlot].baseSequence + variant);
                    actors[startSlot].setState(1);
                    actors[4].setCell(startSlot, 1, currentTime);
                    actors[4].setCell(startSlot, 2, params[0] + (halfSpawningTime - currentTime) * (params[1] - params[0]) / halfSpawningTime);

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
            actors[i].update();
            topSweep = actors[4].getCell(i, 0);
            int nextTime = actors[4].getCell(i, 2);

            if (topSweep == 0 && nextTime > 0)
            {
                actors[4].setCell(i, 2, nextTime - 1);
            }
        }

        actors[5].update();

        if (params[11] == -1)
        {
            if (player.params[9] == 2)
            {
                boolean refresh = false;

                if ((GameCanvas.pressedKeys & 0x1000) == 0 && (GameCanvas.pressedKeys & 0x0010) == 0)
                {
                    if ((GameCanvas.pressedKeys & 0x2000) == 0 && (GameCanvas.pressedKeys & 0x0040) == 0)
                    {
                        if ((GameCanvas.pressedKeys & 0x0400) == 0 && (GameCanvas.pressedKeys & 0x0004) == 0)
                        {
                            if ((GameCanvas.pressedKeys & 0x0800) == 0 && (GameCanvas.pressedKeys & 0x0100) == 0)
                            {
                                refresh = false;
                            }
                            else
                            {
                                params[9] = 2;
                                refresh = true;
                            }
                        }
                        else
                        {
                            params[9] = 0;
                            refresh = true;
                        }
                    }
                    else
                    {
                        params[9] = 1;
                        refresh = true;
                    }
                }
                else
                {
                    params[9] = 3;
                    refresh = true;
                }

                if (refresh)
                {
                    params[8] = 2;
                    player.setData(9, 1);
                }
            }
            else
            {
                int x = player.posX;
                int y = player.posY;
                player.update();

                if (params[8] == 1)
                {
                    if (params[9] < 0)
                    {
                        x = player.anchorX;
                        y = player.anchorY;
                        player.setData(9, 2);
                    }
                    else
                    {
                        x = actors[params[9]].posX;
                        y = actors[params[9]].posY;

                        topSweep = actors[4].getCell(params[9], 0);

                        if (topSweep == 1)
                        {
                            params[10]++;
                        }
                        else if (topSweep == 2)
                        {
                            params[11] = params[9];
                        }

                        if (topSweep != 0)
                        {
                            actors[4].setCell(params[9], 0, 0);
                            actors[params[9]].setFrameIndex(actors[params[9]].baseSequence + 3 + topSweep - 1);
                            actors[params[9]].setState(1);
                            actors[4].setCell(params[9], 2, ((totalWidth(actors[params[9]].sprite, actors[params[9]].rSequence)) + 0));
                        }
                        else
                        {
                            actors[params[9]].setFrameIndex(10);
                            actors[params[9]].setState(1);
                            params[11] = params[9];
                        }

                        params[9] = -1;
                        params[8] = 2;
                    }
                }
                else
                {
                    Actor target = params[9] < 0 ? player : actors[params[9]];
                    y += ((target.anchorY - player.posY) / params[8]);

                    if (target.anchorX != player.posX)
                    {
                        x = inverseLerp(player.posX, player.posY, target.anchorX, target.anchorY, y);
                    }

                    params[8]--;
                }

                player.setPosition(x, y);
            }
        }

        int ressequ = actors[5].baseSequence + (params[10] >= 1 ? 1 : 2);

        if (ressequ != actors[5].rSequence)
        {
            actors[5].setFrameIndex(ressequ);
            actors[5].setState(3);
        }

        boolean lastReleased = params[11] != -1 && actors[params[11]].timer == 0;

        if (overtime || lastReleased)
        {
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

                    actors[5].setFrameIndex(actors[5].baseSequence + 1);
                    int randomSlot = 0 + GameCanvas.nextRandom() % 4;
                    actors[randomSlot].setFrameIndex(actors[randomSlot].baseSequence + 9);
                    actors[randomSlot].setState(1);
                }
                else
                {
                    actors[5].setFrameIndex(actors[5].baseSequence + 2);
                }
            }

            refreshStatus(player, true);

            if (GameEngine.moveStep == 0)
            {
                if (actors[5].rSequence != actors[5].baseSequence + 2)
                {
                    actors[5].setFrameIndex(actors[5].baseSequence + 2);
                    actors[5].setState(3);
                }
            }
        }
    }

    private void paintAll2(Graphics g, Actor player, Actor[] actors, int phase)
    {
        if (phase == 1)
        {
            GameEngine.drawTiles(g);
        }

        for (int i = 0; i < actors.length; i++)
        {
            actors[i].rState = phase != 1;
            actors[i].drawSprite(g);
        }

        if (phase == 0)
        {
            if (rState)
            {
                player.rState = true;
            }

            player.drawSprite(g);
        }
    }

    private static void checkFinished(Actor[] actors)
    {
        int finished = 0;

        for (int i = 0; i <= 3; i++)
        {
            actors[i].update();

            if (actors[i].timer == 0)
            {
                finished++;
            }
        }

        actors[5].update();

        if (finished == 4)
        {
            GameEngine.setState(0);
        }
    }

    private void beginPhase(Actor player, Actor[] actors)
    {
        int maxY = params[2];
        params[4] = params[3];
        params[5] = params[0];
        params[7] = 0;
        params[8] = 0;
        params[9] = actors[0].posX;
        actors[3].rState = false;
        actors[0].setState(3);
        actors[2].setState(3);
        actors[2].rState = false;
        int midp = player.posX + (actors[0].posX - player.posX >> 1);
        actors[2].setPosition(midp, params[5]);
        params[6] = 0 - maxY;
        actors[1].posX = actors[2].posX;
        actors[1].rState = false;
        GameEngine.setMapOffset(actors[4].params[1], 4);
        int half = 0;

        for (int i = 0; i < params[3]; i++)
        {
            half += (actors[0].posX - player.posX) / maxY << 1;
            maxY++;
        }

        GameEngine.setTimeLimit(half, true);
    }

    private void moveTracker(Actor player, Actor[] actors)
    {
        int tempX = 0;
        boolean kicked = false;
        boolean hit = false;
        int dir = params[6] < 0 && params[4] == params[3] ? -6 : params[6];

        if (params[6] > 0)
        {
            dir = (params[4] <= 1 ? 25 : 20);
        }

        player.update();

        if (player.timer == 0 && player.rSequence == player.baseSequence + 3)
        {
            player.setFrameIndex(player.baseSequence);
            player.setState(3);
        }

        actors[2].update();

        if (actors[2].timer == 0)
        {
            if (actors[2].rSequence == actors[2].baseSequence + 1)
            {
                actors[2].setFrameIndex(actors[2].baseSequence + 2);
            }

            if (actors[2].rSequence == actors[2].baseSequence + 3)
            {
                actors[2].setFrameIndex(actors[2].baseSequence + 0);
            }

            actors[2].setState(3);
        }

        actors[3].update();
        tempX = (actors[2].posX + dir);
        int tempY = dir < 0 ? (player.posY - arcHeight(params[9] - player.posX, player.posY - params[5], tempX - player.posX)) : lerp(actors[2].posX, actors[2].posY, actors[0].posX, params[10], tempX);

        actors[2].setPosition(tempX, tempY);

        if (params[4] > 0)
        {
            if (dir > 0)
            {
                kicked = (tempX >= actors[0].posX ? true : false);

                if (kicked)
                {
                    actors[2].setPosition(actors[0].posX, actors[2].posY);
                    params[4]--;

                    if (params[4] == 0)
                    {
                        actors[0].setFrameIndex(actors[0].baseSequence + 1);
                        actors[0].setState(1);
                        kicked = false;
                    }
                    else
                    {
                        actors[0].update();
                        player.setData(9, 0);
                        params[5] += (params[1] / params[3]);
                        params[9] = params[5] >= actors[2].posY ? (actors[0].posX << 1) + player.posX : actors[0].posX + ((player.posY - actors[2].posY) * (actors[0].posX - player.posX) / ((player.posY - params[5]) << 1));
                        actors[2].setFrameIndex(actors[2].baseSequence + 3);
                        actors[2].setState(1);
                        actors[3].setPosition(actors[2].posX, actors[2].posY);
                        actors[3].setState(2);
                    }

                    tempY = (player.posY - (player.posY + player.params[6] - (actors[2].params[8]) - actors[2].params[6]));
                    int height = tempY / 3;
                    int depth = actors[0].posY <= actors[2].posY ? 1 : ((actors[0].posY) - actors[2].posY);
                    depth = depth >= height * 3 ? height * 3 - 1 : depth;
                    int lastKick = (depth) * 100 / (height * 3);

                    if (lastKick < 75)
                    {
                        params[8] += 3;
                    }
                    else if (lastKick < 75)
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
                if (GameCanvas.pressedKeys != 0 && player.params[9] == 0)
                {
                    player.setFrameIndex(params[4] == 1 ? player.baseSequence + 3 + 1 : player.baseSequence + 3);
                    player.setState(1);
                    player.setData(9, 2);
                    params[7] = 3;
                }

                if (params[7] > 0)
                {
                    hit = ((collides(player, actors[2])) ? true : false);
                    params[7]--;
                }

                boolean passed = tempX <= player.posX ? true : false;

                if (passed && !hit)
                {
                    refreshStatus(player, true);
                }
                else if (hit)
                {
                    params[7] = 0;
                    params[6]--;
                    params[10] = player.posY - actors[2].posY <= 0 ? actors[0].posY : actors[0].posY + (actors[2].posY - player.posY);
                    actors[2].setFrameIndex(actors[2].baseSequence + 1);
                    actors[2].setState(1);
                }

                if (passed)
                {
                    actors[2].setPosition(player.posX, player.posY);
                }
            }
        }
        else
        {
            actors[0].update();

            int counter = (actors[2].posX - (zOrder(actors[2].sprite, actors[2].rSequence, actors[2].rFrame, actors[2].posX, actors[2].posY, 0)));

            if (tempX > 240 + counter)
            {
                GameEngine.moveStep = (params[8] / params[3]);
                player.setData(9, 1);
                refreshStatus(player, true);
            }
        }

        actors[1].follow();
        actors[1].posX = actors[2].posX;

        if (kicked || hit)
        {
            params[6] *= -1;
        }
    }

    private void paintOverlay(Graphics g, Actor player, Actor[] actors, int phase)
    {
        if (phase == 1)
        {
            GameEngine.drawTiles(g);
        }
        else
        {
            player.rState = true;
            player.drawSprite(g);
        }

        if (((rState && phase != 1) || phase == 2) && GameEngine.mode != 4 && GameEngine.mode != 0)
        {
            actors[2].rState = true;
            actors[1].rState = true;
        }

        if (phase != 2 || GameEngine.moveStep != 0)
        {
            actors[0].rState = true;
        }

        if (rState)
        {
            if (actors[3].timer != 0)
            {
                actors[3].rState = true;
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

    private static void settleFirst(Actor[] actors)
    {
        actors[0].update();
    }

    private void layoutSlots(Actor player, Actor[] actors)
    {
        actors[0].setPosition(player.posX, player.posY + player.params[6] - (120));
        actors[1].setPosition(player.posX, player.posY + player.params[6] - (actors[1].params[8] >> 1));

        for (int i = 0; i < params[0]; i++)
        {
            actors[i].setState(3);
            actors[2].setCell(i, 3, actors[i].posX - 1);
            actors[2].setCell(i, 4, actors[i].posX + 1);
            actors[2].setCell(i, 5, 120);
            int beam = params[1] * (actors[2].getCell(i, 4) - actors[2].getCell(i, 3));
            int step = beam / 110;
            int counter = 1;

            if (step == 0)
            {
                step = 1;
                counter = 110 / beam;
            }

            actors[2].setCell(i, 0, step);
            actors[2].setCell(i, 1, counter - 1);
            actors[2].setCell(i, 2, counter - 1);
        }

        params[3] = 0;
        params[4] = 0;
        player.setState(3);
        GameEngine.setMapOffset(actors[3].params[1], 3);
        GameEngine.setTimeLimit(params[2], false);
    }

}
