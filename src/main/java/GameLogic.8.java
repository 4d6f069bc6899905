import javax.microedition.lcdui.Graphics;

/** Logica do jogo: regras, estados, fisica */
public final class GameLogic {
    public static void setupBoard() {
        Game.boardOriginX = 120;
        Game.boardOriginY = 180;
        // With no obstacles or no kinds, this returns after setting the origin, so
        // BoardSetup.action and initLevelData are skipped.
        if (Game.obstacleCount == 0 || Game.obstacleKinds == 0) return;

        Game.subState = 1;
        Game.selectedObstacle = -1;
        for (int o = 0; o < Game.obstacleCount; o++) {
            int[] obstacle = Game.obstacles[o];
            obstacle[0] = 30 + Game.randomInt(0, 32) * 5;
            obstacle[1] = 90 + Game.randomInt(0, 32) * 5;
            if (o < 2) {
                // qualquer direcao, exceto 0 e 4
                obstacle[2] = Game.randomInt(0, 8);
                while (obstacle[2] == 0 || obstacle[2] == 4) obstacle[2] = Game.randomInt(0, 8);
            } else {
                // From the third obstacle on, the direction alternates by index: even indices get
                // 0 and odd indices get 4.
                obstacle[2] = (o % 2 == 0) ? 0 : 4;
            }
            obstacle[3] = Game.randomInt(0, Game.obstacleKinds);
            if (o > 0) {
                int[] prev = Game.obstacles[o - 1];
                // Two consecutive obstacles never share a kind. This loop can only end when
                // obstacleKinds is at least 2.
                while (obstacle[3] == prev[3]) {
                    obstacle[3] = Game.randomInt(0, Game.obstacleKinds);
                }
                // Re-sortear a posicao ate o segmento cruzar o do obstaculo anterior
                // num ponto dentro da area e longe do cruzamento anterior
                search:
                while (true) {
                    // After 31 failed draws, lastCrossPoint is cleared below. The next round then
                    // accepts any crossing inside the area, with no distance rule.
                    int tries = 0;
                    do {
                        int ax1 = obstacle[0] + Game.monkey[obstacle[2]][8];
                        int ay1 = obstacle[1] + Game.monkey[obstacle[2]][9];
                        int ax2 = obstacle[0] + Game.monkey[obstacle[2]][10];
                        int ay2 = obstacle[1] + Game.monkey[obstacle[2]][11];
                        int bx1 = prev[0] + Game.monkey[prev[2]][8];
                        int by1 = prev[1] + Game.monkey[prev[2]][9];
                        int bx2 = prev[0] + Game.monkey[prev[2]][10];
                        int by2 = prev[1] + Game.monkey[prev[2]][11];

                        // Os segmentos se cruzam se cada um separa as pontas do outro
                        if (((long) (ax1 - bx1) * (ay2 - by1) - (ay1 - by1) * (ax2 - bx1))
                                * ((long) (ax1 - bx2) * (ay2 - by2) - (ay1 - by2) * (ax2 - bx2)) < 0L
                                && ((long) (bx1 - ax1) * (by2 - ay1) - (by1 - ay1) * (bx2 - ax1))
                                * ((long) (bx1 - ax2) * (by2 - ay2) - (by1 - ay2) * (bx2 - ax2)) < 0L) {
                            int denom = (ay2 - ay1) * (bx2 - bx1) - (by2 - by1) * (ax2 - ax1);
                            int[] point = new int[2];
                            point[0] = ((ax2 - ax1) * (bx2 - bx1) * (by1 - ay1) + (ay2 - ay1) * (bx2 - bx1) * ax1
                                    - (by2 - by1) * (ax2 - ax1) * bx1) / denom;
                            point[1] = ((ay2 - ay1) * (by2 - by1) * (bx1 - ax1) + (ax2 - ax1) * (by2 - by1) * ay1
                                    - (bx2 - bx1) * (ay2 - ay1) * by1) / -denom;
                            boolean inside;
                            // The crossing must lie strictly inside x 1..239 and y 59..289.
                            // crossPoint is only overwritten when it does.
                            if (point[0] > 0 && point[0] < 240 && point[1] > 58 && point[1] < 290) {
                                Game.crossPoint = point;
                                inside = true;
                            } else {
                                inside = false;
                            }
                            // The squared distance must exceed 2500, so the crossings must be more
                            // than 50 apart. For example, (100,100) against (130,140) gives 900 +
                            // 1600 = 2500, which is rejected.
                            if (inside && (Game.lastCrossPoint == null
                                    || (Game.crossPoint[0] - Game.lastCrossPoint[0]) * (Game.crossPoint[0] - Game.lastCrossPoint[0])
                                    + (Game.crossPoint[1] - Game.lastCrossPoint[1]) * (Game.crossPoint[1] - Game.lastCrossPoint[1]) > 2500)) {
                                Game.lastCrossPoint = Game.crossPoint;
                                break search;
                            }
                        }
                        // The redraw uses the same rules as the first draw: steps of 5 from 30 and
                        // 90, and the same direction rules by index.
                        obstacle[0] = 30 + Game.randomInt(0, 32) * 5;
                        obstacle[1] = 90 + Game.randomInt(0, 32) * 5;
                        if (o < 2) {
                            obstacle[2] = Game.randomInt(0, 8);
                            while (obstacle[2] == 0 || obstacle[2] == 4) obstacle[2] = Game.randomInt(0, 8);
                        } else {
                            obstacle[2] = (o % 2 == 0) ? 0 : 4;
                        }
                    } while (++tries <= 30);
                    Game.lastCrossPoint = null;
                }
            }
        }

        BoardSetup.action();
        if (Game.gameMode == 2) initLevelData();
    }

    /** Proxima linha ativa no menu */
    private static int findNextActive() {
        // There is no wraparound. If no enabled item lies below, the index stays the same and no
        // sound event is sent.
        for (int i2 = Game.menuIndex + 1; i2 < Game.menuItems.length; i2++) {
            if (Game.menuEnabled[i2] != 0) {
                BoardSetup.sendEvent(13);
                return i2;
            }
        }
        return Game.menuIndex;
    }

    public static void updateState() {
        if (Game.resetPending) BoardSetup.resetCounters();

        // The order matters: scroll is updated before the board is rebuilt, and the counters are
        // cleared after it.
        if (Game.rebuildPending) { updateScroll(); BoardSetup.initBoard(); BoardSetup.resetCounters(); Game.rebuildPending = false; }

        if (ActionControl.backRequested()) {
            BoardSetup.requestScreen(10);
        }
        accumulateTime();

        // This is the cell count. A count of 4 is handled as a 2-wide grid, and anything larger as
        // 3 wide.
        int remaining = Game.gridCols * Game.gridRows;

        // Mover cursor com d-pad
        if (Game.keyPressed(3) && ((Game.cursor % 2 != 0 && remaining == 4) || (Game.cursor % 3 != 0 && remaining > 4)) ) { BoardSetup.sendEvent(13); Game.cursor--; }
        // Right movement stops at the last column. In the 3-wide grid, cursor 5 has 5 % 3 == 2, so
        // it cannot move right.
        if (Game.keyPressed(4) && ((Game.cursor % 2 == 0 && remaining == 4) || (Game.cursor % 3 != 2 && remaining > 4)) ) { BoardSetup.sendEvent(13); Game.cursor++; }
        if (Game.keyPressed(1)) {

            // Up is blocked on the top row, which is cells 0..1 in the 2-wide grid and 0..2 in the
            // 3-wide grid.
            if (Game.cursor != 0 && Game.cursor != 1 && remaining == 4)                      { BoardSetup.sendEvent(13); Game.cursor -= 2; }
            if (Game.cursor != 0 && Game.cursor != 1 && Game.cursor != 2 && remaining > 4) { BoardSetup.sendEvent(13); Game.cursor -= 3; }
        }
        if (Game.keyPressed(2)) {
            if (Game.cursor != 2 && Game.cursor != 3 && remaining == 4) { BoardSetup.sendEvent(13); Game.cursor += 2; }
            // Down only moves for 6 or 9 cells. Any other count above 4 never moves down.
            if ((Game.cursor != 3 && Game.cursor != 4 && Game.cursor != 5 && remaining == 6)
              || (Game.cursor != 6 && Game.cursor != 7 && Game.cursor != 8 && remaining == 9))
            { BoardSetup.sendEvent(13); Game.cursor += 3; }
        }
        if (Game.keyPressed(5)) Game.selected[Game.cursor] = !Game.selected[Game.cursor];

        // Com 2 ou mais marcadas: acerto so se forem exatamente 2, todas com valor 0
        boolean someSelected = false;
        // The result is only decided once at least two cells are marked. With one or none, result
        // is left as it was.
        if (Game.selected != null) {
            int count = 0;
            for (int i2 = 0; i2 < Game.selected.length; i2++) if (Game.selected[i2]) count++;
            someSelected = count >= 2;
        }
        if (someSelected) {
            int correct = 0;
            for (int i2 = 0; i2 < Game.selected.length; i2++) {
                if (!Game.selected[i2]) continue;
                // Any marked card whose value is not 0 fails at once.
                if (Game.cards[i2][1] != 0) { correct = -1; break; }
                correct++;
            }
            // Three or more zero-valued marked cards also fail. Only exactly 2 wins.
            boolean ready = correct == 2;
            Game.result = ready ? 1 : -1;
        }
        // result is not cleared here, so while it holds 1 or -1, screen 9 is requested and
        // outcomeTimer is reset to 0 on every call.
        if (Game.result == 1 || Game.result == -1) {
            BoardSetup.requestScreen(9);
            Game.outcome = (Game.result == 1) ? 2 : 3;
            Game.outcomeTimer = 0;
        }
    }

    /** Inicializar objetos de dados da fase */
    public static void initLevelData() {
        switch (Game.levelType) {
            case 13:
                // Quantidade de bolas conforme a dificuldade
                if (Game.difficulty < 33)      Game.ballCount = 2;
                else if (Game.difficulty < 66) Game.ballCount = 3;
                else                           Game.ballCount = 4;
                Game.balls = new int[Game.ballCount][4]; // [0]=x, [1]=y, [2]=vx, [3]=vy
                for (int i2 = 0; i2 < Game.ballCount; i2++) {
                    // x cycles through ballStartX, and odd balls are shifted 60 right. For
                    // example, ball 3 with two start values gets ballStartX[1] + 60.
                    Game.balls[i2][0] = Game.ballStartX[i2 % Game.ballStartX.length] + i2 % 2 * 60;
                    // The balls are stacked 30 apart: 127, 157, 187, 217.
                    Game.balls[i2][1] = 127 + i2 * 30;
                    int speed = Game.randomInt(3, 5);
                    int vx = Game.randomInt(0, 2) == 0 ? speed : -speed;
                    Game.balls[i2][2] = vx;
                    Game.balls[i2][3] = -5;
                }
                return;
            case 15:
                // Velocidade e tamanho do alvo conforme a dificuldade
                if (Game.difficulty < 33)      { Game.targetSpeed = 5;  Game.targetFrame = 6; }
                else if (Game.difficulty < 66) { Game.targetSpeed = 8;  Game.targetFrame = 5; }
                else                           { Game.targetSpeed = 10; Game.targetFrame = 4; }
                Game.targetWidth = Game.sprites[66].frameWidth(Game.targetFrame);
                Game.targetHeight = Game.sprites[66].frameHeight(Game.targetFrame);
                // These limits keep the whole target frame inside the 240x320 screen. y starts at
                // 53 below.
                Game.targetMaxX = 240 - Game.targetWidth;
                Game.targetMaxY = 320 - Game.targetHeight;
                Game.targetX = Game.randomInt(0, Game.targetMaxX);
                Game.targetY = Game.randomInt(53, Game.targetMaxY);
                Game.targetDx = Game.randomInt(0, 2) == 0 ? Game.targetSpeed : -Game.targetSpeed;
                Game.targetDy = Game.randomInt(0, 2) == 0 ? Game.targetSpeed : -Game.targetSpeed;
                return;
            case 29:
                {
                    // Quantidade de pares conforme a dificuldade
                    if (Game.difficulty < 33)      { Game.pairCount = 2; Game.signRange = 1; }
                    else if (Game.difficulty < 66) { Game.pairCount = 3; Game.signRange = 1; }
                    else                           { Game.pairCount = 4; Game.signRange = 1; }
                    Game.pairs = new int[Game.pairCount][3]; // [0]=rotulo, [1]=rotulo, [2]=passo

                    // Embaralhar: escolher rotulos para quadrados
                    int numL = Game.rowLabels.length;
                    for (int i2 = 0; i2 < numL; i2++) { int j2 = Game.randomInt(0, numL); int t = Game.rowLabels[i2]; Game.rowLabels[i2] = Game.rowLabels[j2]; Game.rowLabels[j2] = t; }
                    // Embaralhar: escolher rotulos para linhas
                    int numM = Game.columnLabels.length;
                    for (int i2 = 0; i2 < numM; i2++) { int j2 = Game.randomInt(0, numM); int t = Game.columnLabels[i2]; Game.columnLabels[i2] = Game.columnLabels[j2]; Game.columnLabels[j2] = t; }
                    // Gerar pares de rotulos
                    for (int i2 = 0; i2 < Game.pairCount; i2++) {
                        // Pairs are filled row by row. With 3 column labels, pair 3 takes column 0
                        // of row 1, so rowLabels must cover every row used.
                        int col = i2 % Game.columnLabels.length;
                        int lin = i2 / Game.columnLabels.length;
                        Game.pairs[i2][0] = Game.rowLabels[lin];
                        Game.pairs[i2][1] = Game.columnLabels[col];
                        // Passo aleatorio, com sinal
                        int palIdx = Game.randomInt(0, 3);
                        if (Game.randomInt(0, Game.signRange) == 0) Game.pairs[i2][2] = Tables.steps[palIdx];
                        else                                       Game.pairs[i2][2] = -Tables.steps[palIdx];
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Rodar um frame da logica da fase */
    public static void runFrame() {
        int si = Game.hudFrame;
        // hudFrame 7 maps to -1, so the frame kept below is si + 1 = 0.
        if (si == 7) si = -1;
        boolean isBoss = Game.gameMode == 2;
        boolean isGame = Game.gameMode == 5;
        if (!isBoss && Game.gameMode != 3) {
            if (Game.gameMode == 4 && Game.levelType == 6) si = -1;
            else if (isGame) si = 6;
        } else {
            // Modes 2 and 3 always use subcursor 2, which is frame 3.
            si = 2;
        }
        if (Game.levelType == 73 || Game.levelType == 59 || Game.levelType == 65 || Game.levelType == 60
         || Game.levelType == 61 || Game.levelType == 62 || Game.levelType == 86 || Game.levelType == 88
         || Game.levelType == 74 || Game.levelType == 64
         || Game.levelType == 63 || Game.levelType == 2 || Game.levelType == 5
         || (Game.levelType == 0 && Game.stage == 2 && Game.stage == 5)
         || Game.levelType == 90 || Game.levelType == 91) si = -1;

        // Esconder todos os subcursores exceto o atual
        if (Game.sprites[10] != null) {
            // Only frame si + 1 of sprite 10 stays active. Every other frame is turned off each
            // call.
            for (int i2 = 0; i2 < Game.sprites[10].frameCount; i2++) {
                if (i2 != si + 1) {
                    if (Game.sprites[10].isActive(i2)) Game.sprites[10].deactivate(i2);
                }
            }
            if (!Game.sprites[10].isActive(si + 1)) Game.sprites[10].activate(si + 1, 0, -1, -1);
        }

        // Atualizar deslocamento do painel (estado 0 fecha, 2 abre)
        if (Game.panelState == 0) { Game.panelOffset -= 48; if (Game.panelOffset <= 0) Game.panelOffset = 0; }
        if (Game.panelState == 2) { Game.panelOffset += 48; if (Game.panelOffset >= 100) Game.panelOffset = 100; }

        // Tratar o ponteiro, se ativo
        if (Game.pointerActive) {
            Game.handlePointer(false, Game.pointerX, Game.pointerY);
        }

        // Iniciar a animacao do personagem que fala
        if (Game.dialogSlide == 0 && Game.dialogState == 0 && Game.dialogText != null) {
            int[] monkeyAnimSize = new int[4];
            // Animacao por personagem/tipo de fase
            if ((Game.levelType >= 60 && Game.levelType <= 62) || (Game.levelType >= 4 && Game.levelType <= 6) || Game.levelType == 80 || Game.levelType == 73 || Game.levelType == 65) {
                Game.speakerAnim = 9;
                if (Game.visibleLines > 5) Game.speakerAnim = 27;
                if (Game.levelType == 60 || Game.levelType == 61 || Game.levelType == 62) Game.speakerAnim = 39;
            }
            else if (Game.levelType == 59) {
                // Tension above 6 gives 33, exactly 6 gives 36, 4..5 gives 0, and anything lower
                // gives 24.
                Game.speakerAnim = (Game.tension > 6) ? 33 : (Game.tension > 5) ? 36 : (Game.tension > 3) ? 0 : 24;
            } else if (Game.levelType == 66 || Game.levelType == 0)
                Game.speakerAnim = 0;
            else if (Game.levelType == 63 || Game.levelType == 64 || Game.levelType == 74) {
                Game.speakerAnim = (Game.visibleLines > 6) ? 33 : (Game.visibleLines > 5) ? 36 : (Game.visibleLines > 3) ? 0 : 24;
            }
            else if (Game.levelType == 87) Game.speakerAnim = 39;
            else if (Game.levelType == 70) Game.speakerAnim = 9;
            else if (Game.levelType == 2) Game.speakerAnim = 15;
            else if (Game.levelType == 86) Game.speakerAnim = 15;
            else if (Game.levelType == 88) Game.speakerAnim = 15;
            else if (Game.levelType == 91) Game.speakerAnim = 15;
            else if (Game.levelType == 90) Game.speakerAnim = 15;
            else if (Game.levelType == 69) Game.speakerAnim = (Game.subState == 11 || Game.subState == 16) ? 3 : 18;

            Game.dialogState = 1;  // entrar no modo animacao
            // This is the same level list that hides the subcursor above. Those levels use
            // speakerFrame itself, and the others use the next frame.
            if (Game.levelType == 73 || Game.levelType == 59 || Game.levelType == 65 || Game.levelType == 60
             || Game.levelType == 61 || Game.levelType == 62 || Game.levelType == 86 || Game.levelType == 88
             || Game.levelType == 74 || Game.levelType == 64
             || Game.levelType == 63 || Game.levelType == 2 || Game.levelType == 5
             || (Game.levelType == 0 && Game.stage == 2 && Game.stage == 5)
             || Game.levelType == 90 || Game.levelType == 91)
                Game.speaker.frameBase = Game.speakerFrame;
            else
                Game.speaker.frameBase = Game.speakerFrame + 1;

            Game.sprites[10].measure(Game.speakerAnim + 1, 0, 0, monkeyAnimSize, 0, true);
            Game.speaker.play(Game.speakerAnim, 1);  // executar
            // Centralizar a animacao na caixa de dialogo
            Game.speaker.x = Game.boxX - (monkeyAnimSize[2] - Game.boxWidth) / 2;
            Game.speaker.y = Game.boxY - (monkeyAnimSize[3] - Game.boxHeight) / 2;
        }

        // Piscar enquanto o tempo decorrido for menor que o limite
        Game.blinkOn = System.currentTimeMillis() - Game.blinkStart < Game.blinkDuration;

        Game.speaker.update();
        Game.speaker.tick(Game.frameTime);
        if (Game.dialogSlide != 0) {
            // While the dialog is sliding, it ends once text is showing or the speaker is already
            // on its loop animation.
            boolean dialogEnd = (Game.dialogState == 2 || Game.speaker.currentAnim == Game.speakerAnim + 1);
            if (dialogEnd) {
                Game.dialogState = 3;
                Game.speaker.play(Game.speakerAnim + 2, 1);
                Game.selectedOption = -1;
            }
        } else {

        if (Game.dialogSlide == 0) {
        if (Game.dialogState == 1) {
            if (Game.speaker.isDone()) {
                Game.revealedChars = 0;
                Game.holdFrames = 0;
                Game.dialogState = 2;
                Game.speaker.play(Game.speakerAnim + 1, -1);
            }
        } else if (Game.dialogState == 2) {
            // Revelar o texto palavra por palavra
            if (++Game.revealTick % 3 == 0) {
                byte[] strBytes = Game.dialogText.getBytes();
                while (Game.revealedChars < Game.dialogText.length() && strBytes[Game.revealedChars] != 32)
                    Game.revealedChars++;
                Game.revealedChars++;
            }
            // Stepping past the last word can overshoot the length, so it is clamped here.
            if (Game.revealedChars >= Game.dialogText.length())
                Game.revealedChars = Game.dialogText.length();

            // Rolagem automatica do texto
            if (Game.textHeight <= Game.boxHeight) {
                Game.scrollY = 0;
            } else if (Game.autoScroll) {
                Game.scrollTime += Game.frameTime;
                // Scroll advances one pixel per 50 of accumulated frameTime, counted from
                // scrollStart.
                Game.scrollY = Game.scrollStart + (int) Game.scrollTime / 50;
                // Clearing the time makes the text restart from scrollStart on the next frame.
                if (Game.scrollY >= Game.textHeight && Game.holdFrames > Game.minHoldFrames) {
                    Game.scrollTime = 0;
                }
            }
            // Na fase 59, as teclas 11 e 5 encerram a fala
            boolean bossSkip = (Game.levelType == 59) && (Game.keyDown(11) || Game.keyDown(5));

            if (bossSkip) {
                Game.dialogState = 3;
                Game.speaker.play(Game.speakerAnim + 2, 1);
                Game.selectedOption = -1;
                BoardSetup.sendEvent(23);
            } else {
                // holdFrames counts frames in which the end of the text is visible. It gates
                // closing below.
                if (Game.scrollY + Game.boxHeight >= Game.textHeight || Game.textHeight <= Game.boxHeight) {
                    Game.holdFrames++;
                }
                if (Game.scrollY >= Game.textHeight || Game.textHeight <= Game.boxHeight) {
                    // Other levels close only when another text is queued. Level 59 closes after
                    // the hold alone.
                    if (Game.holdFrames > Game.minHoldFrames && (Game.nextDialogText != null && Game.levelType != 59 || Game.levelType == 59)) {
                        Game.dialogState = 3;
                        Game.speaker.play(Game.speakerAnim + 2, 1);
                        Game.selectedOption = -1;
                    }
                }
                // Level 69 closes as soon as a text is queued, without waiting for the hold.
                if (Game.levelType == 69 && Game.nextDialogText != null) {
                    Game.dialogState = 3;
                    Game.speaker.play(Game.speakerAnim + 2, 1);
                    Game.selectedOption = -1;
                }
            }

            if (Game.dialogState == 2) {
                if (Game.pageCount > 1 || Game.autoScroll) {
                    // The clip is set only when the text can scroll, and resetClip below undoes
                    // it.
                    Game.graphics.setClip(Game.boxX + 2, Game.boxY + 1, Game.boxWidth, Game.boxHeight - 1);
                }

                int t2 = Game.textAnchor & 0xf0;
                int drawX, drawY;
                // drawY holds the Graphics horizontal anchor: HCENTER is 1, RIGHT is 8, and LEFT
                // is 4.
                if (t2 == 16) { drawX = Game.boxX + Game.boxWidth / 2; drawY = 1; }
                else if (t2 == 32) { drawY = 8; drawX = Game.boxX + Game.boxWidth; }
                else { drawY = 4; drawX = Game.boxX; }

                Game.currentText = Game.dialogText;
                Game.sprites[0].spacing = 10;
                BoardSetup.setSource(Game.currentText, Game.textAnchor, Game.boxWidth);
                Game.sprites[0].setMode(1);
                Game.textLayout = Game.sprites[0].wrap(Game.currentText, Game.boxWidth, false);
                int wrapDx = drawX - Game.dialogSlide + 2;
                // The text block is centred vertically. For example, 3 lines of height 12 with gap
                // 2 make a block of 40; in a 60-high box it starts 10 down, minus 2.
                Game.sprites[0].drawText(Game.graphics, Game.currentText, Game.textLayout, wrapDx, Game.boxY - Game.scrollY + (Game.boxHeight - (Game.visibleLines * Game.sprites[0].lineHeight() + (Game.visibleLines - 1) * Game.sprites[0].lineGap()) >> 1) - 2, 0, 999, drawY, -1, false);
                Game.sprites[0].endText();
                ActionControl.resetClip();
                Game.sprites[0].setMode(0);

                // Setas de rolagem quando o texto tem mais linhas que a caixa
                if (Game.textLayout[0] > Game.visibleLines && !Game.autoScroll) {
                    int sy = Game.boxY + 4, sy2 = Game.boxY + Game.boxHeight - 4;
                    if (!Game.arrowDown) drawMarker(4, 0, Game.arrowFrames[Game.arrowIndex], Game.boxX + Game.boxWidth - Game.dialogSlide - Game.sprites[4].frameWidth(1) / 2, sy);
                    if (Game.arrowDown)  drawMarker(4, 1, Game.arrowFrames[Game.arrowIndex], Game.boxX + Game.boxWidth - Game.dialogSlide - Game.sprites[4].frameWidth(1) / 2, sy2);
                }
            }
        }
        } // gd==0
        } // else ( gd!=0)
        if (Game.dialogState == 3 && Game.speaker.isDone()) {
            if (Game.levelType == 59) {
                BoardSetup.sendEvent(23);
                Game.panelState = 2;
            }
            if (Game.nextDialogText != null) {
                // The current text is dropped before the queued one is shown, and the reveal
                // restarts from 0.
                Game.dialogText = null;
                String msg = Game.nextDialogText;
                Game.nextDialogText = null;
                Game.revealedChars = 0;
                Game.showDialog(msg, 0, 0, Game.pendingBoxX, Game.pendingBoxY, Game.pendingBoxWidth, Game.pendingBoxHeight, Game.pendingAnchor, Game.pendingLines);
            }
            Game.dialogState = 0;
            Game.dialogTimer = 0;
            Game.randomInt(1, 3);
        }
    }

}
