import javax.microedition.lcdui.Image;

/**
 * This class paints the screen chosen by Game.screen onto Game.graphics, using a 240x320 layout
 * and state held in Game's static fields.
 */
public final class GameLogic
{
  /**
   * Every text lookup falls back to the literal "null" when getText returns null, so drawing never
   * gets a null string.
   */
  public static void paintScreen()
  {
    switch (Game.screen)
    {
      case 0:
        if (Game.mode != 1)
        {
          if (Game.mode == 6)
          {
            if (Game.queued > 0)
              Painter.drawFrames(1);
            // The white frame spans x 78..162 and y 298..307. The bar at 80,300 is at most 80x5,
            // so it leaves a 2 px border on every side.
            Painter.fillRect(Game.graphics, 78, 298, 84, 9, 16777215);
            Painter.drawSelector(Game.graphics, 16777215);
            if (Game.progress > -1)
            {
              // The bar fills 80 px when progress reaches progressMax - 1. With progressMax 10 and
              // progress 4, the bar is 5 * 80 / 10 = 40 px. progressMax must be nonzero, and
              // progress -1 means no bar is drawn.
              int barLength = (Game.progress + 1) * 80 / Game.progressMax;
              Painter.fillRect(Game.graphics, 80, 300, barLength, 5, Game.progressColors[0]);
            }
          }
          else if (Game.mode == 2)
          {
            if (Game.queued > 0)
              Painter.drawFrames(8);
          }
          else
            Painter.drawFrames(8);
        }
        else
        {
          // The logo is loaded on first use only. A load failure is ignored, and the load is
          // retried on the next paint while logoImage stays null.
          Painter.drawFullScreen(104696);
          try
          {
            if (Game.logoImage == null)
              Game.logoImage = Image.createImage("/logo.png");
          }
          catch (Exception localException)
          {}
          // Anchor 3 is HCENTER | VCENTER, so the logo is centred on the 240x320 screen.
          Game.graphics.drawImage(Game.logoImage, 120, 160, 3);
        }
        // Only modes 3 and 5 go on to the title and progress bar. Mode 2 sets nextPhase on every
        // paint.
        if ((Game.mode != 3) && (Game.mode != 5))
        {
          if (Game.mode == 2)
          {
            drawFrame(14, 0, Game.clock, 120, 160);
            Game.nextPhase = Game.phase + 1;
          }
          break;
        }
        Painter.drawTitle();
        if (Game.scrollOffset == 0)
        {
          Painter.fillRect(Game.graphics, 78, 298, 84, 9, 16777215);
          Painter.drawSelector(Game.graphics, 16777215);
          if (Game.progress > -1)
          {
            // This uses the same bar formula as the mode 6 branch. For example, progress 9 of
            // progressMax 10 gives 10 * 80 / 10 = 80 px, the full width.
            int barLength = (Game.progress + 1) * 80 / Game.progressMax;
            Painter.fillRect(Game.graphics, 80, 300, barLength, 5, Game.progressColors[0]);
          }
        }
        break;
      case 1:
        Painter.drawFullScreen(104696);
        break;
      case 2:
        {
          Painter.drawFrames(2);
          Painter.showStatusText(true, 31);
          int rowY = 206 - Game.rowBase;
          int frameWidth = Game.sprites[12].width(11);
          int frameHeight = Game.sprites[12].height(11);
          // The clip limits rows to y 206..300. At 33 px per row, rowBase scrolls the list and
          // partly visible rows are cut off.
          Game.graphics.setClip(0, 206, 240, 95);
          for (int row = 0; row < Math.min(Game.itemCount, Game.itemCount); row++)
          {
            int index;
            if ((index = row % Game.itemCount) >= 0)
            {
              String label;
              if (Game.labelKeys != null)
              {
                // Only the low 28 bits of an item id are used as the text id. The top bit is
                // tested separately below.
                if ((label = Game.getText(Game.itemIds[index] & 0xFFFFFFF)) == null)
                  label = "null";
              }
              else
              {
                String prefix;
                if ((prefix = Game.getText(0)) == null)
                  prefix = "null";
                // When there are no label keys, each row shows text 0 followed by its 1-based
                // number. For example, index 2 shows the prefix with " 3" after it.
                label = prefix + " " + (index + 1);
              }
              // the top bit of an item id selects the alternate button frames
              if ((Game.itemIds[index] & 0x80000000) != Integer.MIN_VALUE)
                Game.sprites[12].setPalette(0);
              int x = 240 - Game.scrollOffset;
              int frame;
              if ((Game.selected == index) && (Game.focusOn == 0))
                frame = 12;
              else
                frame = 11;
              // Items with the top bit set use frames 32/33 instead of 11/12. The higher frame of
              // each pair marks the selected row, but only while focusOn is 0.
              if ((Game.itemIds[index] & 0x80000000) == Integer.MIN_VALUE)
              {
                if ((Game.selected == index) && (Game.focusOn == 0))
                  frame = 33;
                else
                  frame = 32;
              }
              Game.sprites[12].drawFrame(Game.graphics, frame, x, rowY, 0, 0, 0);
              // Items 36 and 621 use text style 51 and are raised 2 px. Every other item uses
              // style 4144.
              if ((Game.itemIds[index] != 36) && (Game.itemIds[index] != 621))
              {
                // Subtracting -1 adds one pixel. For example, frameWidth 100 puts the label at x -
                // 49.
                Painter.drawText(label, x - (frameWidth >> 1) - -1, rowY + (frameHeight >> 1), 4144);
              }
              else
              {
                Painter.drawText(label, x - (frameWidth >> 1) - -1, rowY + (frameHeight >> 1) - 2, 51);
              }
              // Only item 36 gets the animated marker left of its button, and it is hidden while
              // the game is busy.
              if ((Game.itemIds[index] == 36) && (!Game.isBusy()))
              {
                drawFrame(4, 5, Game.clock, x - frameWidth, rowY + (frameHeight >> 1));
              }
            }
            rowY += 33;
          }
          Game.graphics.setClip(0, 0, 240, 320);
          // Arrows show only when the list is longer than a page and not sliding. With 7 items and
          // pageSize 3, the down arrow shows until scrollPos reaches 4.
          if ((Game.itemCount > Game.pageSize) && (Game.scrollOffset == 0))
          {
            if (Game.scrollPos > 0)
              drawFrame(35, 2, Game.spriteSets[Game.spriteIndex], 162, 180);
            if (Game.scrollPos < Game.itemCount - Game.pageSize)
              drawFrame(35, 3, Game.spriteSets[Game.spriteIndex], 162, 300);
          }
          Game.setCursor(false, Game.cursorX, Game.cursorY);
          break;
        }
      case 3:
        Painter.drawFrames(1);
        Game.goTo(355);
        break;
      case 4:
        Painter.drawFrames(3);
        // While subState is 2, the status text id moves up by one.
        Painter.showStatusText(true, 60 + (Game.subState == 2 ? Game.subIndex + 1 : Game.subIndex));
        drawItemGrid();
        runFrame();
        break;
      case 5:
        Painter.drawFrames(3);
        Painter.showStatusText(true, 638);
        for (int slot = 0; slot < 7; slot++)
        {
          // Subtraction binds tighter than >>, so the whole width difference is halved to centre
          // the icon in the card. For example, a card 66 wide and an icon 40 wide give 13.
          int iconOffsetX = Game.sprites[15].width(0) - Game.sprites[42].width(slot) >> 1;
          int iconOffsetY = Game.sprites[15].height(0) - Game.sprites[42].height(slot) >> 1;
          // The unlock flag for each slot is read from save data at index slot + 547. A value of 1
          // draws the badge below.
          byte unlocked = Game.readFlag(Game.saveData, slot + 547);
          Game.sprites[15].setPalette(slot);
          // Each card sits in column slot % 3 and row slot / 3, at x = 12 + 75 * column and y = 46
          // + 82 * row. Slot 6 is the only slot above 5, and 2 - 6 % 3 puts it in column 2, the
          // right side of the third row. The middle row moves by +scrollOffset while the other
          // rows move by -scrollOffset, so rows slide in opposite directions. For example, slot 4
          // is column 1, row 1, drawn at x = 87 + scrollOffset and y = 128.
          Game.drawSprite(15, 0, 12 + 75 * (slot > 5 ? 2 - slot % 3 : slot % 3) + (slot / 3 == 1 ? Game.scrollOffset : -Game.scrollOffset), 46 + 82 * (slot / 3));
          Game.drawSprite(42, slot, 12 + iconOffsetX + 75 * (slot > 5 ? 2 - slot % 3 : slot % 3) + (slot / 3 == 1 ? Game.scrollOffset : -Game.scrollOffset), 46 + 82 * (slot / 3) + iconOffsetY + 9);
          String text;
          if ((text = Game.getText(slot + 60)) == null)
            text = "null";
          Painter.drawWrappedText(text, 12 + 75 * (slot > 5 ? 2 - slot % 3 : slot % 3) + 34 + (slot / 3 == 1 ? Game.scrollOffset : -Game.scrollOffset), 46 + 82 * (slot / 3) + 5, 60, 21, 16);
          if (slot == Game.selected)
          {
            Game.graphics.setColor(16579836);
            // The two nested rectangles make a 2 px outline. The outer one starts one pixel above
            // the card.
            Game.graphics.drawRect(12 + 75 * (slot > 5 ? 2 - slot % 3 : slot % 3) + (slot / 3 == 1 ? Game.scrollOffset : -Game.scrollOffset), 46 + 82 * (slot / 3) - 1, 66, 62);
            Game.graphics.drawRect(12 + 75 * (slot > 5 ? 2 - slot % 3 : slot % 3) + (slot / 3 == 1 ? Game.scrollOffset : -Game.scrollOffset) + 1, 46 + 82 * (slot / 3) - 1 + 1, 64, 60);
          }
          if (unlocked == 1)
            Game.drawSprite(23, unlocked == 1 ? 4 : 3, 36 + 75 * (slot > 5 ? 2 - slot % 3 : slot % 3) + (slot / 3 == 1 ? Game.scrollOffset : -Game.scrollOffset), 20 + 82 * (slot / 3) + 82);
          // The effect is skipped while cards are sliding or once it has finished.
          if ((!Game.effectsEnabled) || (Game.effect == null) || (Game.effect.isFinished()) || (Game.scrollOffset != 0))
            continue;
          Game.effect.draw();
        }
        runFrame();
        break;
      case 6:
        Painter.drawFrames(3);
        Painter.showStatusText(true, 73);
        for (int slot = 0; slot < 3; slot++)
        {
          SpriteSet frameSprite;
          int palette;
          if (Game.subState == 4)
          {
            frameSprite = Game.sprites[15];
            palette = 2;
          }
          else
          {
            frameSprite = Game.sprites[15];
            // The card palette is 2 in subStates 2 and 4, and otherwise follows subIndex.
            palette = (Game.subState == 2 ? 2 : Game.subIndex);
          }
          frameSprite.setPalette(palette);
          Game.drawSprite(15, 0, 12 + 75 * (slot % 3) - Game.scrollOffset, 107);
          // The icon is centred in a 65x50 area inside the card.
          int iconOffsetX = 65 - Game.sprites[24].width(slot) >> 1;
          int iconOffsetY = 50 - Game.sprites[24].height(slot) >> 1;
          Game.drawSprite(24, slot, 10 + 75 * (slot % 3) + iconOffsetX - Game.scrollOffset, iconOffsetY + 122);
          String text;
          if ((text = Game.getText(slot + 46)) == null)
            text = "null";
          Painter.drawText(text, 12 + 75 * (slot % 3) + 34 - Game.scrollOffset, 107, 16);
          if (slot == Game.selected)
          {
            Game.graphics.setColor(16579836);
            Game.graphics.drawRect(12 + 75 * (slot % 3) - Game.scrollOffset, 106, 66, 62);
            Game.graphics.drawRect(12 + 75 * (slot % 3) - Game.scrollOffset + 1, 107, 64, 60);
          }
        }
        runFrame();
        break;
      case 8:
        if (!Game.loaded)
        {
          Painter.popScreen();
          drawFrame(45, Game.messageFrame, Game.spriteSets[Game.spriteIndex], 120, 100);
          int textId = Game.messageIndex + 416;
          String text;
          if ((text = Game.getText(textId)) == null)
            text = "null";
          // The panel is drawn first and the message text on top of it. Message text ids start at
          // 416.
          drawTextPanel(180, Painter.drawTextAndGetWidth(text, 4112, 228) + 4);
          Game.sprites[0].setPalette(0);
          String message;
          if ((message = Game.getText(textId)) == null)
            message = "null";
          Game.drawText(message, 120, 181, 4112, 228);
        }
        break;
      case 9:
        {
          Painter.popScreen();
          // soundPlayed makes the outcome event fire once per visit to this screen, not on every
          // paint.
          if (!Game.soundPlayed)
          {
            Game.soundPlayed = true;
            if (Game.outcome == 1)
            {
              // Streak milestones of 5, 10 and 15 send no win event here.
              if ((Game.streak == 0) || (Game.streak % 5 != 0) || (Game.streak > 15))
              {
                if (Game.rankChange != 0)
                  Painter.sendEvent(12);
                else
                  Painter.sendEvent(12);
              }
            }
            else
              Painter.sendEvent(14);
          }
          drawFrame(7, Game.outcomeFrame, Game.spriteSets[Game.spriteIndex], 120, 185);
          String text;
          // A rank change takes priority over the plain win text. Rank up uses text 999, rank down
          // uses 1001, and a win with no rank change uses 1000.
          if (Game.rankChange == 1)
          {
            Game.drawSprite(6, 0, 120, 195);
            if ((text = Game.getText(999)) == null)
              text = "null";
            Painter.drawText(text, 120, 203, 8208);
          }
          else if (Game.rankChange == -1)
          {
            Game.drawSprite(6, 0, 120, 195);
            if ((text = Game.getText(1001)) == null)
              text = "null";
            Painter.drawText(text, 120, 203, 8208);
          }
          else if (Game.outcome == 1)
          {
            Game.drawSprite(6, 0, 120, 195);
            if ((text = Game.getText(1000)) == null)
              text = "null";
            Painter.drawText(text, 120, 203, 8208);
          }
          if ((Game.streak != 0) && (Game.streak % 5 == 0) && (Game.streak <= 15))
          {
            Game.drawSprite(6, 4, 120, 235);
            // Milestones map to text 635..637. For example, streak 10 gives 635 + 1 = 636.
            if ((text = Game.getText(635 + (Game.streak / 5 - 1))) == null)
              text = "null";
            Painter.drawText(text, 120, 243, 8208);
          }
          break;
        }
      case 10:
        if ((Game.subState == 1) && (!Painter.isPaused()))
        {
          Painter.clearScreen();
          if (Game.spriteSets[Game.spriteIndex] < 10)
          {
            drawFrame(44, 0, Game.spriteSets[Game.spriteIndex], 120, 135);
            Game.startTime = System.currentTimeMillis();
          }
          else if (Game.spriteSets[Game.spriteIndex] >= 10)
          {
            drawFrame(44, 0, 55L, 120, 60);
            drawBanner(false, 120);
            boolean justStarted = false;
            // The countdown digit appears 100 ms after startTime. startTime is reset on every
            // frame while the sprite value is below 10, so the delay counts from the last of those
            // frames.
            if (System.currentTimeMillis() - Game.startTime >= 100L)
            {
              if (!Game.countStarted)
              {
                Game.countStarted = true;
                justStarted = true;
              }
              Game.sprites[40].drawFrame(Game.graphics, Game.countdownValue, 77, 175, 0, 0, 0);
            }
            // justStarted stops the count being handled on the same frame the digit first shows.
            // The handling runs once, on the next paint, because countHandled latches it.
            if ((Game.countStarted) && (!Game.countHandled) && (!justStarted))
            {
              Game.countHandled = true;
              // Event 22 is sent only when the countdown value is 1 or less. The ticks reset and
              // countOver apply for any value.
              if (Game.countdownValue <= 1)
              {
                Painter.sendEvent(22);
              }
              Game.ticks = 3L;
              Game.countOver = true;
            }
            // This screen leaves 3800 ms after startTime, whether or not the count was handled.
            if (System.currentTimeMillis() - Game.startTime >= 3800L)
              Game.goTo(355);
          }
        }
        else
        {
          Painter.clearScreen();
          drawFrame(44, 0, Game.spriteSets[Game.spriteIndex], 120, 160);
        }
        break;
      case 11:
        Painter.drawFrames(9);
        Painter.showStatusText(true, 915);
        for (int row = 0; row < Game.itemCount; row++)
        {
          String text;
          if ((text = Game.getText(Game.itemIds[row])) == null)
            text = "null";
          Painter.drawText(text, 120, Game.listTop + row * 40 + 30, 48);
        }
        break;
      case 12:
        Painter.clearScreen();
        drawTitleBar();
        if (Game.loaded)
        {
          String text;
          if ((text = Game.getText(499)) == null)
            text = "null";
          Game.drawHeading(text, 35, false);
          // The strip is drawn twice, 240 px apart, so it tiles across the screen. A stripX
          // between -240 and 0 leaves no gap.
          Game.sprites[54].drawFrame(Game.graphics, 28, Game.stripX, 262, 0, 0, 0);
          Game.sprites[54].drawFrame(Game.graphics, 28, 240 + Game.stripX, 262, 0, 0, 0);
          drawSideSprites();
          // A button is drawn as its static first frame unless it is pressed while the centre
          // button is active.
          if ((!Game.leftButton.isPressed()) || (Game.centerButton == null) || (!Game.centerButton.isActive()))
          {
            if (Platform.hasPointer())
            {
              // On pointer devices the first animation frame is drawn directly. Otherwise the
              // button paints itself.
              Game.sprites[54].drawAnimFrame(Game.graphics, Game.leftButton.frame, 0, Game.leftButton.x, Game.leftButton.y, 0, 0);
            }
            else
            {
              Game.leftButton.paint();
            }
          }
          if ((!Game.rightButton.isPressed()) || (Game.centerButton == null) || (!Game.centerButton.isActive()))
          {
            if (Platform.hasPointer())
            {
              Game.sprites[54].drawAnimFrame(Game.graphics, Game.rightButton.frame, 0, Game.rightButton.x, Game.rightButton.y, 0, 0);
            }
            else
            {
              Game.rightButton.paint();
            }
          }
          if ((Game.centerEnabled) && (Game.centerButton.isActive()))
          {
            // The centre button is held on the last frame of its animation.
            int lastFrame = Game.sprites[54].frameCount(Game.centerButton.frame) - 1;
            Game.sprites[54].drawAnimFrame(Game.graphics, Game.centerButton.frame, lastFrame, Game.centerButton.x, Game.centerButton.y, 0, 0);
          }
          if ((!Game.actionButton.isPressed()) || (Game.centerButton == null) || (!Game.centerButton.isActive()))
          {
            if ((!Game.actionButton.isPressed()) && ((Game.outcome != 0) || (!Game.hasFlag(12) && !Game.hasFlag(4) && !Game.hasFlag(10) && !Game.hasFlag(3))))
            {
              Game.sprites[54].drawAnimFrame(Game.graphics, Game.actionButton.frame, 0, Game.actionButton.x, Game.actionButton.y, 0, 0);
            }
            else
            {
              Game.actionButton.paint();
            }
          }
        }
        drawTimer(-1);
        break;
      case 13:
        Painter.clearScreen();
        drawTitleBar();
        if (Game.loaded)
        {
          Game.drawSprite(50, 10, 0, 265);
        }
        drawTimer(-1);
        if (Game.loaded)
        {
          String text;
          if ((text = Game.getText(495)) == null)
            text = "null";
          Game.drawHeading(text, 35, false);
          if (Game.gameMode == 9)
          {
            drawTileGrid(Game.gridId, 120, 160, false);
          }
          else
          {
            drawTileGrid(Game.gridId, 120, 160, true);
          }
          // The reward sprite index follows rewardIndex once collected reaches target.
          if (Game.collected >= Game.target)
          {
            Game.drawSprite(50, 11 + Game.rewardIndex, 0, 265);
          }
          if (Game.subState == 2)
          {
            drawNeeded();
          }
        }
        break;
      case 15:
        Painter.clearScreen();
        drawTitleBar();
        if (Game.loaded)
        {
          // The clip keeps pieces below the 58 px title bar, since 58 + 262 = 320.
          Game.graphics.setClip(0, 58, 240, 262);
          for (int piece = 0; piece < Game.pieceCount; piece++)
          {
            Game.sprites[48].setPalette(Game.pieces[piece][3]);
            if (Game.selectedPiece == piece)
            {
              // Each piece row holds x, y, a frame offset and a palette. Selected pieces use the
              // frames starting at 8.
              Game.drawSprite(48, 8 + Game.pieces[piece][2], Game.pieces[piece][0], Game.pieces[piece][1]);
            }
            else
            {
              Game.drawSprite(48, 0 + Game.pieces[piece][2], Game.pieces[piece][0], Game.pieces[piece][1]);
            }
          }
          Game.graphics.setClip(0, 0, 240, 320);
          // The dragged piece is drawn after the full clip is restored, so it can cover the title
          // bar.
          if (Game.dragging)
          {
            drawFrame(48, 0, Game.spriteSets[Game.spriteIndex], Game.dragX, Game.dragY);
          }
        }
        if (Game.loaded)
        {
          String text;
          if ((text = Game.getText(497)) == null)
            text = "null";
          Game.drawHeading(text, 35, false);
        }
        drawTimer(-1);
        if ((Game.loaded) && (Game.subState == 2))
        {
          drawNeeded();
        }
        if (Game.loaded)
        {
          // The pointer is drawn last so it stays on top.
          Game.sprites[1].drawFrame(Game.graphics, 11, Game.pointerX, Game.pointerY, 0, 0, 0);
        }
        break;
      case 17:
        Screens.paintTutorial();
        break;
      case 22:
        drawStatusPanel();
        break;
      case 23:
        Painter.clearScreen();
        drawTitleBar();
        if (Game.loaded)
        {
          Game.drawSprite(51, 22, 0, -40);
          if ((Game.timeLeft < 0) && (!Game.finished))
            Game.drawSprite(51, 25, 0, -40);
        }
        drawTimer(-1);
        if (Game.loaded)
        {
          String text;
          if ((text = Game.getText(504)) == null)
            text = "null";
          Game.drawHeading(text, 35, false);
          if (Game.timeFrozen)
          {
            Game.drawSprite(51, 24, 0, -40);
          }
          else if (Game.timeLeft <= 5000)
          {
            Game.drawSprite(51, 23, 0, -40);
          }
          if (Game.finished)
          {
            Painter.drawNumber(Game.finalScore);
          }
          // The final score replaces the timer once finished. Otherwise the timer shows when
          // visible or when it has gone negative.
          if ((Game.timerVisible) || (Game.timeLeft < 0))
          {
            if (!Game.finished)
            {
              Painter.drawNumber(Game.timeLeft);
            }
          }
          // Above 5000 the idle frames show. Between 1000 and 3000, and at 1000 or below, the
          // warning frames show, except in game mode 9.
          if (Game.timeLeft > 5000)
          {
            drawFrame(35, 3, Game.spriteSets[Game.spriteIndex], 105, 85);
            drawFrame(51, 0, Game.spriteSets[Game.spriteIndex], -15, -40);
          }
          if ((Game.gameMode != 9) && (Game.timeLeft > 0))
          {
            if ((Game.timeLeft > 1000) && (Game.timeLeft < 3000))
            {
              drawFrame(51, 2, Game.spriteSets[Game.spriteIndex], -15, -40);
            }
            else if ((Game.timeLeft > 0) && (Game.timeLeft <= 1000))
            {
              drawFrame(51, 1, Game.spriteSets[Game.spriteIndex], -15, -40);
            }
          }
        }
        break;
      case 24:
        Screens.paintHighScores();
        break;
      case 25:
        Painter.clearScreen();
        drawTitleBar();
        if (Game.loaded)
        {
          String text;
          if ((text = Game.getText(526)) == null)
            text = "null";
          Game.drawHeading(text, 35, false);
          drawSideSprites();
          Game.graphics.setClip(0, 80, 240, 200);
          Game.board.paint();
          Game.particles.render();
          Game.graphics.setClip(0, 0, 240, 320);
        }
        drawTimer(-1);
        break;
      case 27:
        if (Game.loaded)
        {
          Painter.clearScreen();
          Game.sprites[57].drawFrame(Game.graphics, 0, 120, 145, 0, 0, 0);
        }
        else
        {
          Painter.clearScreen();
        }
        drawTitleBar();
        if (Game.loaded)
        {
          drawPolygons();
          drawRowMarkers();
          if (Game.hoverFrame != -1)
          {
            int markerWidth = Game.sprites[56].width(1);
            int markerHeight = Game.sprites[56].height(1);
            int frame = 1 + Game.hoverFrame;
            // The marker is offset by about 3/8 of its size, summed from quarter and eighth
            // shifts. For example, a width of 40 gives 10 + 5 = 15 px to the right.
            int x = Game.hoverX + ((markerWidth >> 2) + (markerWidth >> 3));
            int y = Game.hoverY - ((markerHeight >> 2) + (markerHeight >> 3));
            Game.sprites[56].drawFrame(Game.graphics, frame, x, y, 0, 0, 0);
          }
        }
        if (Game.loaded)
        {
          String text;
          if ((text = Game.getText(500)) == null)
            text = "null";
          Game.drawHeading(text, 35, false);
        }
        drawTimer(-1);
        break;
      case 29:
        drawLevelMap();
        break;
      case 30:
        Screens.paintMap();
        break;
      case 31:
        Painter.clearScreen();
        drawTitleBar();
        if (Game.loaded)
        {
          if (Game.fillPercent < 66)
            Game.drawSprite(59, 0, 0, 0);
          else
            Game.drawSprite(59, 1, 0, 0);
          for (int row = 0; row < Game.rowCount; row++)
          {
            for (int col = 0; col < 7; col++)
            {
              // In the last row, only columns up to 3 + revealCount are drawn. Value -1 marks an
              // empty cell everywhere.
              if ((Game.cells[row][col] != -1) && ((row != Game.rowCount - 1) || (col <= 3 + Game.revealCount)))
              {
                // Columns 4..6 of the last row come from lastRow[col - 4], not from cells. A slot
                // shows placeholder frame 9 until its value is set, while not all of revealCount
                // has been revealed.
                if ((row == Game.rowCount - 1) && (col >= 4))
                {
                  if ((Game.revealedCount < Game.revealCount) && (col <= 3 + Game.revealCount) && (Game.lastRow[col - 4] == -1))
                    Game.drawSprite(59, 9, Game.gridX + Game.cellWidth * col, Game.gridY + row * 40);
                  else
                    Game.drawSprite(68, 0 + Game.lastRow[col - 4], Game.gridX + Game.cellWidth * col + 15, Game.gridY + row * 40 + 15);
                }
                else if (Game.cells[row][col] == 5)
                  Game.drawSprite(59, 8, Game.gridX + Game.cellWidth * col, Game.gridY + row * 40);
                else
                  Game.drawSprite(68, 0 + Game.cells[row][col], Game.gridX + Game.cellWidth * col + 15, Game.gridY + row * 40 + 15);
              }
            }
          }
          // Choices are spread evenly across the width inside choiceMargin, so there must be at
          // least two of them. With margin 30 and 5 choices, the spacing is 180 / 4 = 45, giving x
          // 30, 75, ... 210.
          int spacing = (240 - 2 * Game.choiceMargin) / (Game.choices.length - 1);
          for (int choice = 0; choice < Game.choices.length; choice++)
          {
            int frame = 0 + Game.choices[choice];
            // A choice is drawn only while its state is -1. The cursor below is drawn whatever the
            // state.
            if (Game.choiceState[choice] == -1)
              Game.drawSprite(68, frame, Game.choiceMargin + choice * spacing, Game.choiceY);
          }
        }
        if (Game.loaded)
        {
          int spacing = (240 - 2 * Game.choiceMargin) / (Game.choices.length - 1);
          drawFrame(1, 19, 0L, Game.choiceMargin + Game.choiceIndex * spacing, Game.choiceY);
        }
        if (Game.loaded)
        {
          String text;
          if ((text = Game.getText(461)) == null)
            text = "null";
          Game.drawHeading(text, 35, false);
        }
        drawTimer(-1);
        break;
      case 38:
        paintBoardScreen();
        break;
      case 39:
        Painter.clearScreen();
        drawTitleBar();
        if (Game.loaded)
        {
          Game.drawSprite(68, 5, 2, 16);
          if (Game.questionState == 2)
          {
            String title;
            if ((title = Game.getText(512)) == null)
              title = "null";
            String hint;
            if ((hint = Game.getText(514)) == null)
              hint = "null";
            drawTextLine(title, hint, 35, 68, 0 + Game.questionItems[Game.questionIndex][0], 25, 10, 15, true);
          }
          drawSelectionMarks();
          // Answers form a 2x2 grid. For example, answerIndex 3 puts the cursor at (180, 260).
          drawFrame(1, 19, 3L, 60 + 120 * (Game.answerIndex % 2), 140 + 120 * (Game.answerIndex / 2));
        }
        if ((Game.loaded) && (Game.questionState != 2))
        {
          String title;
          if ((title = Game.getText(512)) == null)
            title = "null";
          String hint;
          if ((hint = Game.getText(513)) == null)
            hint = "null";
          Game.drawHeading(title + " " + hint, 35, false);
        }
        drawTimer(-1);
        break;
      case 40:
        Painter.clearScreen();
        drawTitleBar();
        if (Game.loaded)
        {
          Screens.drawBoard();
        }
        if (Game.loaded)
        {
          String text;
          if ((text = Game.getText(515)) == null)
            text = "null";
          Game.drawHeading(text, 35, false);
          drawSprites();
        }
        drawTimer(-1);
        break;
      case 45:
        paintListScreen();
        break;
      case 46:
        Painter.clearScreen();
        drawTitleBar();
        if (Game.loaded)
        {
          Painter.drawIconFrame(70);
        }
        if (Game.loaded)
        {
          String text;
          if ((text = Game.getText(521)) == null)
            text = "null";
          Game.drawHeading(text, 35, false);
          if (Game.hoverCell != -1)
          {
            // The hex grid is 6 cells wide and indexed as row * 6 + col, with odd rows shifted
            // right by half a cell. For example, cell 13 is row 2, col 1, and is not shifted.
            int row = Game.hoverCell / 6;
            int col = Game.hoverCell % 6;
            int y = 70 + row * (Game.rowHeight + 1);
            Screens.drawHexCell(Game.hexX + Game.cellSize * col + (row % 2 == 0 ? 0 : Game.cellSize >> 1), y, Game.hexCells[row][col], true);
          }
          // The cursor is drawn only when it is on a different cell from the hover cell. It is
          // centred over the cell by half the size difference in each direction.
          if (Game.cursorCell != Game.hoverCell)
          {
            int row = Game.cursorCell / 6;
            int col = Game.cursorCell % 6;
            int cursorWidth = Game.sprites[60].width(36);
            int cursorHeight = Game.sprites[60].height(36);
            int cellHeight = Game.sprites[60].height(38);
            int offsetX = cursorWidth - Game.cellSize >> 1;
            int y = 70 + row * (Game.rowHeight + 1) - (cursorHeight - cellHeight >> 1);
            Game.drawCellHighlight(Game.hexX + Game.cellSize * col + (row % 2 == 0 ? 0 : Game.cellSize >> 1) - offsetX, y, Game.hexCells[row][col], false, true);
          }
        }
        drawTimer(-1);
        break;
      case 47:
        Screens.paintEditor();
        break;
      case 48:
        Painter.clearScreen();
        drawTitleBar();
        if (Game.loaded)
        {
          for (int bar = 0; bar < Game.barCount; bar++)
          {
            int step = Game.barWidth + Game.barGap;
            int labelWidth = Game.sprites[65].width(bar + 1);
            int offsetX = Game.barWidth - labelWidth >> 1;
            int top = Game.barHeight + 12;
            int left = Game.barLeft + step * bar;
            Game.sprites[65].drawFrame(Game.graphics, bar + 1, left + offsetX, top + 85, 0, 0, 0);
          }
          switch (Game.panelMode)
          {
            case 1:
              Painter.drawBars(false, 0);
              break;
            case 2:
              Painter.drawBarLabels(0, 1);
              Painter.drawBars(true, 0);
              Painter.drawBarValues(0);
              break;
            default:
              break;
          }
        }
        if (Game.loaded)
        {
          switch (Game.panelMode)
          {
            case 1:
              {
                String text;
                if ((text = Game.getText(522)) == null)
                  text = "null";
                Game.drawHeading(text, 35, false);
                break;
              }
            case 2:
              {
                String text;
                if ((text = Game.getText(523)) == null)
                  text = "null";
                Game.drawHeading(text, 35, false);
                break;
              }
            case 3:
              {
                String text;
                if ((text = Game.getText(522)) == null)
                  text = "null";
                Game.drawHeading(text, 35, false);
                // The slide starts one full barHeight up and reaches 0 when animTicks is 20. For
                // example, barHeight 100 gives a step of -5, so animTicks 0 gives an offset of
                // -100.
                int stepSize = -Game.barHeight / 20;
                int offset = (20 - Game.animTicks) * stepSize;
                // Each layer gets its own clip so the sliding bars, values and labels stay inside
                // their bands. The full-screen clip is restored afterwards.
                Game.graphics.setClip(0, 85, 240, Game.barHeight);
                Painter.drawBars(false, 0);
                Painter.drawBars(true, offset);
                Game.graphics.setClip(0, 230, 240, Game.barHeight);
                Painter.drawBarValues(offset);
                Game.graphics.setClip(0, 208, 240, 30);
                Painter.drawBarLabels(offset, 1);
                Game.graphics.setClip(0, 0, 240, 320);
                break;
              }
            default:
              break;
          }
        }
        drawTimer(-1);
        break;
      case 49:
        Painter.paintLinkScreen();
        break;
      case 51:
        paintResultScreen();
        break;
      case 52:
        Painter.clearScreen();
        drawTitleBar();
        if (Game.loaded)
        {
          if (Game.stage == 0)
          {
            // Subtraction binds first, so the sprite is centred with 5 px taken off its width. For
            // example, width 100 gives 135 >> 1 = 67.
            Game.drawSprite(67, 2, 240 - Game.sprites[67].width(2) - 5 >> 1, 67);
            Game.drawSprite(67, 4, (240 - Game.sprites[67].width(4) >> 1) + 7, Game.markerY);
            Game.drawSprite(67, 3, 240 - Game.sprites[67].width(2) - 5 >> 1, 67);
          }
          Game.drawSprite(67, 1, 240 - Game.sprites[67].width(0) >> 1, 250);
          Game.drawSprite(67, 0, 240 - Game.sprites[67].width(0) >> 1, 250);
        }
        drawTimer(-1);
        if (Game.loaded)
        {
          String text;
          if ((text = Game.getText(527)) == null)
            text = "null";
          Game.drawHeading(text, 35, false);
          // A particle failure is caught so the stage sprites below are still drawn.
          try
          {
            Game.particles.render();
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
          }
          switch (Game.stage)
          {
            case 1:
            case 2:
              Game.drawSprite(67, 4, (240 - Game.sprites[67].width(4) >> 1) + 7, Game.markerY);
              Game.drawSprite(67, 9, 240 - Game.sprites[67].width(2) - 10 >> 1, 67);
              break;
            case 3:
              if (Game.animation != null)
                Game.animation.draw();
              Game.drawSprite(67, 9, 240 - Game.sprites[67].width(2) - 10 >> 1, 67);
              break;
            default:
              break;
          }
          if (Game.gameMode == 9)
          {
            if (Game.outcome == -1)
            {
              Game.drawSprite(67, 7, 240 - Game.sprites[67].width(0) >> 1, 250);
            }
            else if (Game.outcome == 1)
            {
              Game.drawSprite(67, 8, 240 - Game.sprites[67].width(0) >> 1, 250);
            }
          }
        }
        break;
      case 58:
        if (Game.queued > 0)
        {
          Painter.tintFrame(21, 4, 19, 0);
          Painter.tintFrame(21, 5, 19, 0);
          Painter.tintFrame(21, 6, 19, 0);
          Painter.tintFrame(21, 7, 19, 0);
          Painter.fillBackground(0);
          Painter.drawFrames(21);
          Painter.showStatusText(true, 38);
          Game.sprites[0].setPalette(1);
          String firstLabel;
          if ((firstLabel = Game.getText(43)) == null)
            firstLabel = "null";
          String secondLabel;
          if ((secondLabel = Game.getText(44)) == null)
            secondLabel = "null";
          // The \0 and \1 markers are passed to the text sprite as literal backslash sequences.
          Game.pageText = ("\\0" + firstLabel + "\n\\1" + Painter.getVersionText() + "\n\n" + "\\0" + secondLabel + "\n\\1" + Painter.getVendorText());
          Game.pageLines = (Game.pageLayout = Game.sprites[0].layoutText(Game.pageText, 215, false))[0];
          Game.sprites[0].drawTextLines(Game.graphics, Game.pageText, Game.pageLayout, 12, 100, Game.pageScroll, 11, 20, -1, false);
          // pageLayout[0] is the line count, and 11 lines are visible starting from pageScroll.
          // For example, 15 lines at scroll 2 leave 15 - 2 - 11 = 2, so the down arrow shows.
          if (Game.pageLines - Game.pageScroll - 11 > 0)
          {
            drawFrame(4, 1, Game.spriteSets[Game.spriteIndex], 120, 276);
          }
          if (Game.pageScroll > 0)
          {
            drawFrame(4, 0, Game.spriteSets[Game.spriteIndex], 120, 102);
          }
        }
        if (Game.queued < 1)
        {
          Painter.showStatusText(true, 38);
        }
        break;
      case 59:
        if (!Game.overlayActive)
        {
          Painter.clearScreen();
          Game.drawSprite(5, 0, 120, 23);
        }
        else
        {
          Painter.popScreen();
        }
        if (!Game.overlayActive)
        {
          Game.setCursor(false, Game.cursorX, Game.cursorY);
        }
        if (Game.promptState == 1)
        {
          runFrame();
          // blink the prompt
          if (Game.clock % 10L < 5L)
          {
            String text;
            if ((text = Game.getText(990)) == null)
              text = "null";
            Painter.drawText(text, 120, Game.screen == 3 ? 274 : 304, 17);
          }
        }
        break;
      case 60:
        Painter.paintTextInput();
        break;
      case 61:
        paintInfoScreen();
        break;
      case 62:
        paintExtraScreen();
        break;
      case 63:
        Painter.fillBackground(0);
        Painter.showStatusText(true, 32);
        Game.setCursor(false, 0, 0);
        runFrame();
        // A pending reply is dropped as soon as the link leaves the ready state.
        if ((Game.waitingReply) && (Game.linkState != Game.linkReady))
        {
          Game.waitingReply = false;
        }
        // The list appears only after the link has been ready for more than 10 ticks and the
        // transition has run more than 2 ticks.
        if ((Game.linkState == Game.linkReady) && (Game.linkTicks > 10))
        {
          if ((Game.transitionState == 2) && (Game.transitionTicks > 2))
          {
            drawItemList(60 - Game.scrollOffset + 80, 260);
          }
        }
        if ((Game.linkState != Game.linkReady) && (Game.transitionState == 2) && (Game.transitionTicks > 2))
        {
          Game.goTo(355);
        }
        break;
      case 64:
        Painter.clearScreen();
        Painter.showStatusText(true, 32);
        Game.setCursor(false, 0, 0);
        runFrame();
        if ((Game.linkState == Game.linkAnswered) && (Game.transitionState == 2) && (Game.transitionTicks > 2))
        {
          if (Game.waitingReply)
          {
            Game.waitingReply = false;
          }
          // answers is indexed from question 117, so questionId must be 117 or more. Text 359 and
          // frame 2 mark a correct answer, and 360 and frame 3 a wrong one.
          boolean correct = (Game.answers[(Game.questionId - 117)] == Game.chosenAnswer);
          if ((!Game.quietMode) && (!Game.hideFeedback))
          {
            drawFrame(7, correct ? 2 : 3, Game.spriteSets[Game.spriteIndex], 170, 295);
            String text;
            if ((text = Game.getText(correct ? 359 : 360)) == null)
              text = "null";
            Painter.drawText(text, 225, 233, 4129);
          }
          Game.goTo(355);
        }
        else if ((Game.transitionState == 2) && (Game.transitionTicks > 2))
        {
          Game.goTo(355);
        }
        break;
      case 65:
        Painter.clearScreen();
        // This is the intro timeline: text 101 after 10 ticks, 102 after 20, the two body lines
        // after 40, frame updates from 50, and the exit after 70.
        if (Game.introStep == 0)
        {
          Painter.showStatusText(true, 623);
          if (Game.ticks >= 50L)
          {
            runFrame();
          }
          if (Game.ticks > 10L)
          {
            String text;
            if ((text = Game.getText(101)) == null)
              text = "null";
            Painter.drawText(text, 120, 40, 4113);
          }
          if (Game.ticks > 20L)
          {
            String text;
            if ((text = Game.getText(102)) == null)
              text = "null";
            Painter.drawText(text, 120, 65, 4112);
          }
          if (Game.ticks > 40L)
          {
            // The body lines are drawn first without shadow and then with it. textShadow is left
            // true for the rest of the paint.
            Game.textShadow = false;
            String first;
            if ((first = Game.getText(543)) == null)
              first = "null";
            Game.drawText(first, 120, 170, 4112, 230);
            String second;
            if ((second = Game.getText(544)) == null)
              second = "null";
            Game.drawText(second, 120, 190, 4112, 230);
            Game.textShadow = true;
            String firstAgain;
            if ((firstAgain = Game.getText(543)) == null)
              firstAgain = "null";
            Game.drawText(firstAgain, 120, 170, 4112, 230);
            String secondAgain;
            if ((secondAgain = Game.getText(544)) == null)
              secondAgain = "null";
            // In the shadowed pass, the second line is placed lineHeight + 5 below the first, not
            // at the fixed y 190 of the first pass.
            Game.drawText(secondAgain, 120, 170 + Game.lineHeight + 5, 4112, 230);
          }
          if (Game.ticks > 70L)
          {
            Game.goTo(355);
          }
        }
        else
        {
          Painter.showStatusText(true, Game.quietMode ? 100 : -1);
          runFrame();
          Game.goTo(355);
        }
        break;
      case 66:
        Painter.clearScreen();
        Painter.drawTitle();
        Game.goTo(355);
        break;
      case 67:
        Painter.paintWaitScreen();
        break;
      case 68:
        // Messages 989 and 992 get a bare panel with no frames or item list and leave this screen
        // in the same paint.
        if ((Game.messageId != 989) && (Game.messageId != 992))
        {
          if (!Game.overlayBackground)
          {
            Painter.fillBackground(0);
            Painter.drawFrames(12);
          }
          else
          {
            Painter.drawFrames(13);
          }
          String text;
          if ((text = Game.getText(Game.messageId)) == null)
            text = "null";
          // The panel is drawn before the message so the text sits on top. Its size is the
          // helper's return value plus 4.
          drawTextPanel(48, Painter.drawTextAndGetWidth(text, 4112, 220) + 4);
          String message;
          if ((message = Game.getText(Game.messageId)) == null)
            message = "null";
          Game.drawText(message, 120, 50, 4112, 220);
          drawItemList(120, 155);
        }
        else
        {
          Painter.fillBackground(0);
          String text;
          if ((text = Game.getText(Game.messageId)) == null)
            text = "null";
          drawTextPanel(48, Painter.drawTextAndGetWidth(text, 4112, 220) + 4);
          String message;
          if ((message = Game.getText(Game.messageId)) == null)
            message = "null";
          Game.drawText(message, 120, 52, 4112, 220);
          Game.goTo(355);
        }
        break;
      case 69:
        drawState();
        break;
      case 70:
        Screens.paintGallery();
        break;
      case 73:
        Painter.paintSummary();
        break;
      case 74:
        Painter.clearScreen();
        Painter.showStatusText(true, 32);
        Game.setCursor(false, 0, 0);
        runFrame();
        Game.goTo(355);
        break;
      case 75:
        Painter.fillBackground(0);
        Painter.showStatusText(true, 39);
        drawTextPanel(56, 231);
        // The parentheses make page + 1 numeric before concatenation. For example, page 0 of 3
        // shows "1/3".
        Game.sprites[0].drawLabel(Game.graphics, "" + (Game.page + 1) + "/" + Game.pageCount);
        Game.sprites[4].drawFrame(Game.graphics, 3, 100, 308, 0, 0, 0);
        Game.sprites[4].drawFrame(Game.graphics, 2, 140, 308, 0, 0, 0);
        // Each page holds 10 lines, starting at page * 10.
        Game.sprites[0].drawTextLines(Game.graphics, Game.pageText, Game.pageLayout, 120, 160, Game.page * 10, 10, 3, -1, false);
        break;
      case 76:
        Cutscene.paint(Game.graphics);
        break;
      case 78:
        Cutscene.paint(Game.graphics);
        break;
      case 84:
        Painter.fillBackground(0);
        Painter.drawFrames(6);
        Painter.showStatusText(true, 1020);
        Painter.drawMenuItems();
        Game.setCursor(false, 0, 0);
        break;
      case 85:
        Painter.drawFrames(11);
        Painter.showStatusText(true, 202);
        for (int row = 0; row < Game.itemCount; row++)
        {
          String name;
          if ((name = Game.getText(Game.itemIds[row])) == null)
            name = "null";
          String line = name + " : ";
          // Settings rows 917 and 201 append on/off text, 206 when the setting is on and 207 when
          // it is off.
          if (Game.itemIds[row] == 917)
          {
            String value;
            if ((value = Game.getText(Game.musicOn ? 206 : 207)) == null)
              value = "null";
            line = line + value;
          }
          if (Game.itemIds[row] == 201)
          {
            String value;
            if ((value = Game.getText(Game.soundOn ? 206 : 207)) == null)
              value = "null";
            line = line + value;
          }
          Painter.drawText(line, 120, 75 + row * 45 + 9, 16);
        }
        break;
      case 86:
        Painter.paintScores();
        break;
      case 87:
        Painter.paintAchievements();
        break;
      case 88:
        Painter.paintStats();
        break;
      case 89:
        Painter.paintHistory();
        break;
      case 90:
        Painter.paintMessages();
        break;
      case 91:
        Painter.paintMessages();
        break;
      case 92:
        Game.paintOptionsPage();
        break;
      case 93:
        Game.paintHelpPage();
        break;
      default:
        break;
    }
    // Any exception from the overlay or softkeys is swallowed, so it never leaves paintScreen.
    try
    {
      // The overlay and softkeys are skipped only on screen 76 while the cutscene state is 0.
      if ((Game.screen != 76) || (Cutscene.getState() != 0))
      {
        Game.paintOverlay(Game.graphics, 0, 0, 240, 320);
        // On the text input screen (60), the left softkey is hidden while the input is empty.
        // Softkey 25 is drawn from sprite 9, all others from sprite 33.
        if ((Game.leftSoftkey != -1) && ((Game.screen != 60) || (Game.inputText.length() != 0)))
          Game.drawSprite(Game.leftSoftkey == 25 ? 9 : 33, Game.leftSoftkey, 1, 320);
        if (Game.rightSoftkey != -1)
          Game.drawSprite(33, Game.rightSoftkey, 239, 320);
      }
    }
    catch (Exception localException1)
    {
    }
  }
}
