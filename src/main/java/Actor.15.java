import javax.microedition.lcdui.Graphics;

public final class Actor {
  
  public int frameCount;
  public boolean dirty;
  public Sprite sprite;
  public int frame;
  public int state;
  public int posX, posY;
  public int[] params;
  public int variant;
  public int originX, baseY;
  public int baseFrame;
  public int counter;
  public int timer;

  public final void update(Actor player, Actor[] actors) {
    switch (frameCount) {
      case 0x32: scroll(player, actors); break;
      case 0x33: advanceWave(player, actors); break;
      case 0x34: update2(player, actors); break;
      case 0x35: movePlayer(player, actors); break;
      case 0x36: selectState(player, actors); break;
      case 0x37: planMove(player, actors); break;
      case 0x38: steer(player, actors); break;
      case 0x39: updatePlayers(player, actors); break;
      case 0x3a: moveTracker(player, actors); break;
      case 0x3b: beginPhase(player, actors); break;
      case 0x3c: steerPlayer(player, actors); break;
      case 0x3d: processInput(player, actors); break;
      case 0x3e: updateFrame(player, actors); break;
      case 0x3f: updateMotion(player, actors); break;
      case 0x40: handleInput(player, actors); break;
      case 0x41: updateTraffic(player, actors); break;
      case 0x42: updateAttack(player, actors); break;
      case 0x43: updateRun(player, actors); break;
      case 0x44: updateGuide(player, actors); break;
      case 0x45: updateSelection(player, actors); break;
      case 0x46: resetLayout(player, actors); break;
      case 0x47: moveAlongRoute(player, actors); break;
      case 0x48: chase(player, actors); break;
      case 0x49: updateLaunch(player, actors); break;
      case 0x4a: updateState(player, actors); break;
      case 0x4b: updatePlayer(player, actors); break;
      case 0x4c: updatePlayer2(player, actors); break;
      case 0x4d: updateStates(player, actors); break;
      case 0x4e: advanceFrame(player, actors); break;
      case 0x4f: updateLane(player, actors); break;
      case 0x50: stepPlayerBall(player, actors); break;
      case 0x51: updateRivals(player, actors); break;
    }
  }  

  // Recomputes the menu state from the current level entry; redraws it when asked.
  private static void updateMenu(Actor actor, boolean redraw) {
    if (actor.params[9] == 0) {
      GameEngine.menuState = 0;
    }
    GameEngine.refreshMenu();
    if (GameEngine.hasSelection()) {
      GameEngine.menuState = 0;
      boolean locked = GameEngine.levelTable[GameEngine.currentSet][GameEngine.currentLevel][3] == 1;
      if (!locked && GameEngine.canAdvance()) {
        boolean anyReady = false;
        for (int slot = 1; slot <= 3; slot++) {
          if (GameEngine.levelTable[GameEngine.currentSet][GameEngine.currentLevel][1] < slot) {
            int status = GameEngine.getItemState(GameEngine.levelTable[GameEngine.currentSet][GameEngine.currentLevel][11 + slot - 1]);
            anyReady = anyReady || status == 1;
          }
        }
        if (anyReady) {
          GameEngine.menuState = 2;
        }
      }
    }
    GameEngine.setMenuMode(GameEngine.menuState > 0 ? 2 : 3);
    GameEngine.updateMenuLayout();
    if (redraw) {
      GameEngine.repaintMenu();
    }
  }

  public final void apply(Actor player, Actor[] actors) {
    switch (frameCount) {
      case 0x34: case 0x39: case 0x40: case 0x4a: updateAll(actors); break;
      case 0x35: stepAll(actors); break;
      case 0x36: pulseRows(player, actors); break;
      case 0x3a: settleFirst(actors); break;
      case 0x3b: positionFollowers(player, actors); break;
      case 0x3c: animateSlide(player, actors); break;
      case 0x3f: moveSlider(actors); break;
      case 0x41: moveTowardTargets(player, actors); break;
      case 0x42: alignAll(actors); break;
      case 0x46: stepBack(player); break;
      case 0x4c: updateSprites(actors); break;
      default: GameEngine.pending = false; break;
    }
  }

  private static void updateAll(Actor[] actors) {
    for (int i = 0; i < actors.length; i++) {
      actors[i].step();
    }
  }

  public final void resolve(Actor player, Actor[] actors) {
    switch (frameCount) {
      case 0x34: case 0x39: case 0x3f: case 0x4a: updateAll(actors); break;
      case 0x35: advance(player, actors); break;
      case 0x36: flashRows(player, actors); break;
      case 0x37: ensureLoaded(); break;
      case 0x3b: positionFollowers(player, actors); break;
      case 0x3c: animateSlide(player, actors); break;
      case 0x41: advanceGroup(player, actors); break;
      case 0x43: finishAll(actors); break;
      case 0x48: updateBlock(player, actors); break;
      case 0x4c: updateSprites(actors); break;
      default: GameEngine.pending = false; break;
    }
  }

  
  public final void drawSprite(Graphics g) {
    if (sprite == null || !dirty) return;
    if (frame >= 0) {
        sprite.paintFrame(g, frame, posX, posY, 0, 0, 0);
    } else if (state >= 0) {
        draw(g);
    } else if (frameCount == 0x25) {
        drawIcon(g);
    }
    dirty = false;
}
  
  public final void render(Graphics g, Actor player, Actor[] actors, int tick) {
    GameEngine.setClipMain(g);
    switch (frameCount) {
      case 0x32: paintRow(g, player, actors, tick); break;
      case 0x33: paintAll(g, player, actors, tick); break;
      case 0x34: draw(g, player, actors, tick); break;
      case 0x35: paintRows(g, player, actors, tick); break;
      case 0x36: paintLanes(g, player, actors, tick); break;
      case 0x37: draw2(g, player, actors, tick); break;
      case 0x38: paintLanes2(g, player, actors, tick); break;
      case 0x39: paintAll2(g, player, actors, tick); break;
      case 0x3a: paintOverlay(g, player, actors, tick); break;
      case 0x3b: paintActors(g, player, actors, tick); break;
      case 0x3c: paintFrames(g, player, actors, tick); break;
      case 0x3d: paintSlide(g, player, actors, tick); break;
      case 0x3e: paintScene2(g, player, actors, tick); break;
      case 0x3f: paintAll3(g, player, actors, tick); break;
      case 0x40: paintBoard(g, player, actors, tick); break;
      case 0x41: paintFrame3(g, player, actors, tick); break;
      case 0x42: paintSprites(g, player, actors, tick); break;
      case 0x43: paintScene(g, player, actors, tick); break;
      case 0x44: paintWithGuide(g, player, actors, tick); break;
      case 0x45: paintSelection(g, player, actors, tick); break;
      case 0x46: drawGroup(g, player, actors, tick); break;
      case 0x47: paintStage(g, player, actors, tick); break;
      case 0x48: drawRoute(g, player, actors, tick); break;
      case 0x49: drawScene(g, player, actors, tick); break;
      case 0x4a: drawEntities(g, player, actors, tick); break;
      case 0x4b: paintHero(g, player, actors, tick); break;
      case 0x4c: drawBlink(g, player, actors, tick); break;
      case 0x4d: paintFrame(g, player, actors, tick); break;
      case 0x4e: paintRunner(g, player, actors, tick); break;
      case 0x50: paintFrame2(g, player, actors, tick); break;
      case 0x4f: paintLane(g, player, actors, tick); break;
      case 0x51: paintBackdrop(g, player, actors, tick); break;
    }
    dirty = false;
  }

  private void drawIcon(Graphics g) {
    if (params[4] == 3) {
      params[5] = (params[5] > 0) ? 0 : 1;
    }
    sprite.mirrored = params[5];
    GameCanvas.drawTextBlock(g, sprite, params[3], params[4], posX, posY, 1);
    GameEngine.addClipRect(posX, posY, 120, sprite.bounds[0]);
  }

  public static int lerp(int x0, int y0, int x1, int y1, int x) {
    int dy = y1 - y0, dx = x1 - x0;
    if (dx == 0) return y1;
    return dy * x / dx + (y0 - dy * x0 / dx);
  }

  public static int inverseLerp(int x0, int y0, int x1, int y1, int y) {
    int dy = y1 - y0, dx = x1 - x0;
    if (dx == 0) return x1;
    int b = y0 - dy * x0 / dx;
    if (dy == 0) return x1;
    return (y - b) * dx / dy;
  }

  private static int arcHeight(int span, int height, int x) {
    return 4 * height * (span * x - x * x) / (span * span);
  }

  // Squared distance from (px, py) to the line through (x0, y0) and (x1, y1), in fixed point.
  private static int projectedDistSq(int px, int py, int x0, int y0, int x1, int y1) {
    int a, b, c, d;
    if (x0 == x1) { a = 1; b = 0; c = 0; d = x0; }
    else if (y0 == y1) { a = 0; b = 1; c = 0; d = y1; }
    else {
      b = 100;
      a = 100 * (y1 - y0) / (x0 - x1);
      c = 0;
      d = a * x0 + b * y0;
    }
    int num = a * px + b * py + (c - d);
    return num * num / (a * a + b * b);
  }

  private static int squaredDistance(int x, int y, int x2, int y2) {
    int dx = x - x2, dy = y - y2;
    return dx * dx + dy * dy;
  }

  private static boolean collides(Actor a, Actor b) {
    return rectsOverlap(a.posX + a.params[5], a.posY + a.params[6], a.params[7], a.params[8],
                        b.posX + b.params[5], b.posY + b.params[6], b.params[7], b.params[8]);
  }

  private static boolean collidesOriented(Actor a, Actor b) {
    int x1 = frameCoord(a.sprite, a.state, a.variant, a.posX, a.posY, 0);
    int y1 = frameCoord(a.sprite, a.state, a.variant, a.posX, a.posY, 2);
    int x2 = frameCoord(b.sprite, b.state, b.variant, b.posX, b.posY, 0);
    int y2 = frameCoord(b.sprite, b.state, b.variant, b.posX, b.posY, 2);
    int w1 = frameCoord(a.sprite, a.state, a.variant, a.posX, a.posY, 1) - x1;
    int h1 = frameCoord(a.sprite, a.state, a.variant, a.posX, a.posY, 3) - y1;
    int w2 = frameCoord(b.sprite, b.state, b.variant, b.posX, b.posY, 1) - x2;
    int h2 = frameCoord(b.sprite, b.state, b.variant, b.posX, b.posY, 3) - y2;
    return rectsOverlap(x1, y1, w1, h1, x2, y2, w2, h2);
  }

  public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    return (y2 + h2 >= y1 && y1 + h1 >= y2 && x2 + w2 >= x1 && x1 + w1 >= x2);
  }

  // Horizontal overlap test with b's position replaced by x.
  private static boolean overlapsAlong(Actor a, Actor b, int x) {
    int aLeft, aRight, bLeft, bRight;
    Actor b2;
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

  public static void setClipToFrame(Graphics g, Sprite sprite, int frame, int sub, int x, int y) {
    int frameIdx = sprite.frameStarts[frame] + sub;
    int d = frameIdx * 5;
    int relX = sprite.records[d + 2];
    int relY = sprite.records[d + 3];
    int spriteIdx = (sprite.records[d] & 0xFF) << 2;
    int clipX = relX + sprite.rects[spriteIdx++];
    int clipY = relY + sprite.rects[spriteIdx++];
    int clipW = sprite.rects[spriteIdx++] & 0xFF;
    int clipH = sprite.rects[spriteIdx] & 0xFF;
    g.setClip(x + clipX, y + clipY, clipW, clipH);
  }

  private static int frameCoord(Sprite sprite, int frame, int sub, int x, int y, int which) {
    int frameIdx = sprite.frameStarts[frame] + sub;
    int d = frameIdx * 5;
    int relX = sprite.records[d + 2];
    int relY = sprite.records[d + 3];
    int spriteIdx = (sprite.records[d] & 0xFF) << 2;
    int clipX = relX + sprite.rects[spriteIdx++];
    int clipY = relY + sprite.rects[spriteIdx++];
    int clipW = sprite.rects[spriteIdx++] & 0xFF;
    int clipH = sprite.rects[spriteIdx] & 0xFF;
    switch (which) {
      case 0: return x + clipX;
      case 1: return x + clipX + clipW;
      case 2: return y + clipY;
      case 3: return y + clipY + clipH;
    }
    return 0;
  }

  public final boolean isOnScreen() {
    int frameIdx = sprite.frameStarts[state] + variant;
    int d = frameIdx * 5;
    int relX = sprite.records[d + 2];
    int relY = sprite.records[d + 3];
    int spriteIdx = (sprite.records[d] & 0xFF) << 2;
    int clipX = relX + sprite.rects[spriteIdx++];
    int clipY = relY + sprite.rects[spriteIdx++];
    int clipW = sprite.rects[spriteIdx++] & 0xFF;
    int clipH = sprite.rects[spriteIdx] & 0xFF;
    return rectsOverlap(posX + clipX, posY + clipY, clipW, clipH, 0, 0x30, 0xF0, 0xE8);
  }

  public final boolean isVisible() {
    int spriteIdx = (frame << 2);
    int clipX = sprite.rects[spriteIdx++];
    int clipY = sprite.rects[spriteIdx++];
    int clipW = sprite.rects[spriteIdx++] & 0xFF;
    int clipH = sprite.rects[spriteIdx] & 0xFF;
    return rectsOverlap(posX + clipX, posY + clipY, clipW, clipH, 0, 0x30, 0xF0, 0xE8);
  }

  private static int frameWidth(Sprite sprite, int frame, int sub) {
    return frameCoord(sprite, frame, sub, 0, 0, 1) - frameCoord(sprite, frame, sub, 0, 0, 0);
  }

  public static int frameHeight(Sprite sprite, int frame, int sub) {
    return frameCoord(sprite, frame, sub, 0, 0, 3) - frameCoord(sprite, frame, sub, 0, 0, 2);
  }

  public final void layoutText() {
    byte[] textData = GameCanvas.frameData[params[3]];
    int offset = GameCanvas.getFrameOffset(params[3], params[4]);
    int length = GameCanvas.getFrameDelta(params[3], params[4], offset);
    int i = offset;
    int end = offset + length;
    boolean finished = false;
    int xPos = 0;
    int maxWidth = 0;
    int topY = 300;
    int maxBottom = 0;
    while (i < end && !finished) {
      char c = (char)(textData[i] & 0xFF);
      if (c > 0x20) {
        if (c > 0xFF) c = 0;
        c = (char)(Sprite.charMap[c] & 0xFF);
      } else if (c == 0x20) {
        xPos += (sprite.advances[0] & 0xFF) + sprite.glyphs[1] - 1;
        i++;
        continue;
      } else if (c == 10) finished = true;
      if (finished) {
        if (offset == -1) finished = false;
        xPos = 0;
      } else {
        int idx = (sprite.glyphs[c << 2] & 0xFF);
        xPos += (sprite.advances[idx] & 0xFF) - sprite.glyphs[(c << 2) + 1] + sprite.glyphs[1] - 1;
        int h = (sprite.bounds[idx] & 0xFF);
        int w = sprite.glyphs[(c << 2) + 2];
        if (w < topY) topY = w;
        if (w + h > maxBottom) maxBottom = w + h;
        if (xPos > maxWidth) maxWidth = xPos;
      }
      i++;
    }
    params[7] = maxWidth + 1;
    params[9] = topY;
    params[8] = maxBottom - topY;
  }

  private static int totalWidth(Sprite sprite, int state) {
    int result = 0;
    int count = sprite.subFrameCount(state);
    for (int i = 0; i < count; i++) {
      result += sprite.subFrameWidth(state, i);
    }
    return result;
  }
}
