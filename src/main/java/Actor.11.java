import javax.microedition.lcdui.Graphics;

public final class Actor
{
	private static final int STATE_NONE		= -1;
	private static final int STATE_INIT		= 0;
	private static final int STATE_START	= 1;
	private static final int STATE_UPDATE	= 2;
	private static final int STATE_IDLE		= 3;
    
    private static final int LEVEL_2_DIFFICULTY_TIME	= 1;
	private static final int LEVEL_2_DIFFICULTY_SCROLL	= 2;
	private static final int LEVEL_2_DIFFICULTY_STEP	= 3;

	public int type;
	public boolean dirty;
	public Sprite sprite;
	public int frame;
	public int state;
	public int posX;
	public int posY;
	public int[] params;
	public int variant;
	public int counter;
	public int timer;
	public int baseFrame;
	public int originX;
    public int baseY;

    private void chase(Actor player, Actor[] subActors)
    {
        boolean end = false;
        int playerFrame = player.state;
        int chaserFrame = subActors[params[14]].state;
        int stateEnd = playerFrame;
        int targetFrame = chaserFrame;

        if (player.state == player.baseFrame)
        {
            player.setFrameIndex(player.baseFrame + STATE_IDLE + 2);
            player.setState(STATE_IDLE);
        }

        GameEngine.scrollMap(0, -params[0], false);
        subActors[params[14]].posY += params[0];

        int diffY = player.posY - (subActors[params[14]].posY + subActors[params[14]].sprite.getHeight(0));

        if (GameCanvas.pressedKeys != 0)
        {
            params[17] = GameEngine.getElapsed();
            int keyPressedBackupDuration = GameEngine.getElapsed() - params[17];

        	int playerLeft = player.posX - player.sprite.getWidth(0);
            int playerRight = player.posX + (player.sprite.getWidth(0) << 1);
            int chaserLeft = subActors[params[14]].posX;
            int chaserRight = chaserLeft + subActors[params[14]].sprite.getWidth(0);

            if (((GameCanvas.lastKeys & 0x1000) != 0) || ((GameCanvas.lastKeys & 0x10) != 0))
            {
                if ((params[15] == 1) && (keyPressedBackupDuration<=params[2]))
                {
                    // go left
                    stateEnd = player.baseFrame + STATE_IDLE + 0;
                    if ((chaserLeft<=playerRight) && (chaserRight>=playerLeft) && (diffY <= params[5]))
                    {
                        params[23] += params[11];
                        if (params[23] > params[12])
                        	params[23] = params[12];
                        if (params[18] == 0)
                        {
                            targetFrame = subActors[params[14]].baseFrame + 2;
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
                if ((params[15] == -1) && (keyPressedBackupDuration<=params[2]))
                {
                    // go right
                    stateEnd = player.baseFrame + STATE_IDLE + 1;
                    if ((chaserLeft<=playerRight) && (chaserRight>=playerLeft) && (diffY<=params[5]))
                    {
                        params[23] += params[11];
                        if (params[23]>params[12])
                        	params[23] = params[12];
                        if (params[18] == 0)
                        {
                            targetFrame = subActors[params[14]].baseFrame + 2;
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
                if(player.posX >= (240 - player.sprite.getWidth(0)))
                	player.posX = 240 - player.sprite.getWidth(0);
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
                    	targetFrame = subActors[params[14]].baseFrame + 0;
                }
                else
                {
                    subActors[params[14]].posX -= params[6];
                    if (subActors[params[14]].posX < player.posX)
                    	subActors[params[14]].posX = player.posX;
                    if ((diffY <= params[5]) && (params[18] == 0))
                    	targetFrame = subActors[params[14]].baseFrame + 1;
                }
            }
            else
            	params[23]--;
        }
        if (params[16] >= params[3])
        {
            if ((diffY <= params[5]) && (params[18] == 0))
            {
                targetFrame = subActors[params[14]].baseFrame + STATE_IDLE;
                params[18] = 1;
                int stepRate = 1;
                if (diffY <= params[7])
                	stepRate = STATE_IDLE;
                else if (diffY <= params[8])
                	stepRate = STATE_UPDATE;
                else if (diffY <= params[9])
                	stepRate = STATE_START;

                if (stepRate == STATE_IDLE)
                	params[22]++;
                if (stepRate == STATE_UPDATE)
                	params[21]++;
                if (stepRate == STATE_START)
                	params[20]++;
            }
            params[16] = 0;
        }

        if (chaserFrame != targetFrame)
        {
            subActors[params[14]].setFrameIndex(targetFrame);
            subActors[params[14]].setState(STATE_IDLE);
        }
        else
            subActors[params[14]].animate();

        if (playerFrame != stateEnd)
        {
            player.setFrameIndex(stateEnd);
            player.setState(STATE_START);
        }
        else
        {
            player.animate();
            if (player.timer == 0)
            {
                player.setFrameIndex(player.baseFrame + STATE_IDLE + 2);
                player.setState(STATE_IDLE);
            }
        }

        if (!subActors[params[14]].isOnScreen())
        {
        	// Got one
            GameEngine.registerMove();

            if (!GameEngine.isEndlessMode())
            	params[13]++;
            if (params[18] == 0)
            	params[20]++;
            params[18] = 0;

            int nextChaser = params[14];
            params[14] = params[19];
            subActors[params[14]].posX = player.posX;
            subActors[params[19]].setFrameIndex(subActors[params[14]].baseFrame + 4);
            subActors[params[14]].setState(STATE_IDLE);
            params[19] = nextChaser;
            subActors[params[19]].posY = subActors[params[19]].baseY;
            subActors[params[19]].posX = player.posX;

            params[23] = 0;
            params[16] = 0;

            if (params[13] == params[1])
            {
                end = true;
                GameEngine.moveStep = GameEngine.getTimeGrade();
                int rank = 1;
                if (params[22] == params[1])
                	rank = STATE_IDLE;
                else if ((params[20] > params[21]) && (params[20] > params[22]))
                	rank = STATE_START;
                else
                	rank = STATE_UPDATE;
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
        	refreshStatus(player, true);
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
        player.setState(STATE_IDLE);
        for (int i = 0; i < subActors.length; i++)
        	subActors[i].setState(STATE_IDLE);

        for (int c = 0; c < params[1]; c++)
        {
            params[12 + c] = 0;
            for (int i = 0; i < params[15]; i++)
            {
                int index = params[16] + ((c * params[15]) + i);
                subActors[index].posX = params[12 + c];
                params[12 + c] += frameWidth(subActors[index].sprite, subActors[index].state, subActors[index].variant) + params[2 + c];
            }
        }

        params[17] = 0;
        drawEntities(GameEngine.backGraphics, player, subActors, 1);
        GameEngine.setTimeLimit(params[0], false);
    }

    private void updateRun(Actor player, Actor[] subActors)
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

        if (GameCanvas.lastKeys != 0 && player.state != player.baseFrame + STATE_IDLE)
        {
            player.setFrameIndex(STATE_IDLE);
            player.setState(STATE_START);
            subActors[0].setFrameIndex(1);
            subActors[0].setState(STATE_START);
        }

        if ((player.state == player.baseFrame + STATE_IDLE) && (player.variant == 0))
        {
            params[17] = 1;
            subActors[2].setFrameIndex(4);
            subActors[2].setState(STATE_START);
        }

        for (int c = 0; c < params[1]; c++)
        {
            for (int i = 0; i < params[15]; i++)
            {
                int index = params[16] + ((c * params[15]) + i);
                subActors[index].posX -= params[5 + c];
                if (subActors[index].posX < -frameWidth(subActors[index].sprite, subActors[index].state, subActors[index].variant))
                	subActors[index].posX += params[12 + c];
            }
        }

        if (params[17] == 1)
        {
            subActors[2].posY -= params[8];
            if (collides(subActors[0], subActors[2]))
            {
                params[17] = 2;
                subActors[2].setFrameIndex(subActors[2].baseFrame + 2);
                subActors[2].setState(STATE_START);
                subActors[0].setFrameIndex(subActors[0].baseFrame + 2);
                subActors[0].setState(STATE_START);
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
                        subActors[2].setFrameIndex(subActors[2].baseFrame + 2);
                        subActors[2].setState(STATE_START);
                        GameEngine.moveStep = 0;
                        player.params[9] = 2;
                    }
                }
            }
        }

        if (subActors[0].state == subActors[0].baseFrame + 2)
        {
            if (subActors[0].variant != subActors[0].getFrameCount() - 1)
            	return;
        }
        else if (subActors[2].state == subActors[2].baseFrame + 2)
        {
            if (subActors[2].variant != subActors[2].getFrameCount() - 1)
            	return;
        }
        else
        {
            if (!GameEngine.isTimeUp())
            	return;
            GameEngine.moveStep = 0;
            player.params[9] = 2;
        }
        refreshStatus(player, true);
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
        player.setState(STATE_IDLE);
        subActors[2].setState(STATE_START);
        subActors[1].setState(STATE_START);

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
            player.setFrameIndex(player.baseFrame + STATE_IDLE);
            player.setState(STATE_START);
            params[2] = params[4];
        }

        params[4]++;

        if ((params[4] > params[0]) && (params[1] == 0) && (subActors[2].state != subActors[2].baseFrame + 2))
        {
            subActors[0].setFrameIndex(subActors[0].baseFrame + 1);
            subActors[0].setState(STATE_START);
            params[1] = 1;
        }

        if (subActors[2].state == subActors[2].baseFrame + STATE_INIT && subActors[2].variant > subActors[2].getFrameCount() - params[3])
        {
            if ((player.variant > subActors[0].variant) && (player.state == player.baseFrame + STATE_IDLE) &&
                    ((player.variant <= player.sprite.getFrameCount(player.baseFrame + STATE_IDLE) / 2 + params[3]) ||
                            (subActors[0].variant == 0 && player.variant != player.getFrameCount() - 1)) && params[5] == -1)
            {
                params[5] = 5;
            }
        }
        else if ((subActors[2].variant == subActors[2].getFrameCount() - 1))
        {
            if (subActors[2].state == subActors[2].baseFrame + 1)
            {
                int diff = params[2] - (subActors[2].getFrameCount() - params[3]);
                switch (diff)
                {
                    case 0:
                        rank = STATE_IDLE;
                        break;
                    case 1:
                    case 2:
                        rank = STATE_UPDATE;
                        break;
                    default:
                        rank = STATE_START;
                        break;
                }
                GameEngine.moveStep = rank;
            }
            else
                GameEngine.moveStep = 0;

            player.params[9] = 2;
            refreshStatus(player, true);
        }

        if (params[5] <= 0)
        {
            if (subActors[0].state == subActors[0].baseFrame + 1 && subActors[0].variant == (subActors[0].getFrameCount() >> 1) && subActors[2].state != subActors[2].baseFrame + 1)
            {
                subActors[2].setFrameIndex(subActors[2].baseFrame + 2);
                subActors[2].setState(STATE_START);
            }   
            if (subActors[2].state == subActors[2].baseFrame + STATE_INIT && subActors[2].variant == subActors[2].getFrameCount() - 1 && 
                    subActors[0].state != subActors[0].baseFrame + 4 && (subActors[0].state != subActors[0].baseFrame + 1 || subActors[0].state == subActors[0].baseFrame + 1 && subActors[0].variant < 9))
            {
                subActors[0].setFrameIndex(subActors[0].baseFrame + 4);
                subActors[0].setState(STATE_START);
            }
            if (subActors[0].state == subActors[0].baseFrame + 4 && subActors[2].state == subActors[2].baseFrame + STATE_INIT && subActors[0].variant >= 1)
            {
                subActors[2].setFrameIndex(subActors[2].baseFrame + 3);
                subActors[2].setState(STATE_START);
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
                subActors[2].setFrameIndex(subActors[2].baseFrame + 1);
                subActors[2].setState(STATE_START);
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
                g.fillRect(0, 48, 240, 232);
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

    private void startLevel2(Actor player, Actor[] subActors)
    {
        GameEngine.setTimeLimit(17000, false);
        params[8] = 0;
        params[7] = 0;
        params[9] = 0;
        params[10] = LEVEL_2_DIFFICULTY_TIME;
        params[11] = LEVEL_2_DIFFICULTY_SCROLL << (LEVEL_2_DIFFICULTY_STEP - LEVEL_2_DIFFICULTY_TIME);
        params[12] = 280;
        params[14] = 0;

        player.setFrameIndex(player.baseFrame + STATE_IDLE + 1);
        player.setState(STATE_IDLE);

        subActors[3].setFrameIndex(STATE_NONE);
        subActors[4].setFrameIndex(STATE_NONE);
        subActors[3].posY = subActors[3].baseY;
        subActors[4].posY = subActors[4].baseY;
        subActors[3].posX = subActors[3].originX;
        subActors[4].posX = subActors[4].originX;

        subActors[5].setState(STATE_IDLE);
        subActors[1].setFrameIndex(subActors[1].baseFrame + 0);
        subActors[1].setState(STATE_IDLE);

        GameEngine.backGraphics.setClip(0, 0, GameEngine.backBuffer.getWidth(), GameEngine.backBuffer.getHeight());
        GameEngine.fillScreen(GameEngine.layerColors[GameEngine.layerIndex][0]);

        GameEngine.layerItems[GameEngine.layerIndex][0].sprite.drawFrame(GameEngine.backGraphics, GameEngine.layerItems[GameEngine.layerIndex][0].frame, GameEngine.layerItems[GameEngine.layerIndex][0].posX, GameEngine.backBuffer.getHeight(), 0, 0, 0);

        subActors[1].posY = GameEngine.backBuffer.getHeight();
        subActors[1].drawSprite(GameEngine.backGraphics);
        subActors[2].posY = GameEngine.backBuffer.getHeight();
        subActors[2].drawSprite(GameEngine.backGraphics);
        params[13] = 0;
        subActors[0].setState(STATE_IDLE);
    }

}
