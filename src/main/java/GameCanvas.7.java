import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static int bestScore;
    private static int colorIndex;
    private static int baseX;
    private static int scrollOffset2;
    private static int fadeLevel;
    private static int accumulator;
    private static int currentLevel;
    private static Object[][] menuItems;
    private static int gameMode;
    private static int modeNormal;
    private static int labelIndexC;
    private static Image arrowsImage;
    private static boolean active;
    private static long elapsedMillis;
    private static boolean busy;
    private static int hudY;
    private static boolean drawBlank;
    private static Image background;
    private static int bgWidth;
    private static int bgColor;
    private static Canvas canvas;
    private static int screenWidth;
    private static int screenHeight;
    private static Graphics gfx;
    private static DirectGraphics directGraphics;
    private static long lastFrameTime;
    private static long elapsedTime;
    private static int highScore;
    private static volatile int pendingInput;
    private static volatile int gameKey;
    private static volatile int lastInput;
    private static volatile int currentKey;
    private static volatile boolean paintSkipped;
    private static volatile boolean inputReady;
    private static short[][] itemTable;
    private static int currentTileIndex;
    private static DataInputStream dataStream;
    private static String alphabet;
    private static char[] charBuffer;
    private static int[] hudData;
    private static char[][] textLines;
    private static short[] itemIds;
    private static byte[] byteBuffer;
    private static int choiceIndex;
    private static int cursorPos;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxX;
    private static int boxY;
    private static int fillColor;
    private static int levelScore;
    private static int activeLayer;
    private static boolean exitRequested;
    private static short[][] cellGrid;
    private static short[] queueBuffer;
    private static int queueHead;
    private static char[][] extraStrings;
    private static int labelCount;
    private static int[] colors;
    private static int[] shadowColors;
    private static int clipX;
    private static int clipY;
    private static int clipWidth2;
    private static int clipHeight2;
    private static volatile int gameState;
    private static int previousMode;
    private static int nextMode;
    private static boolean loading;
    private static volatile boolean hidden;
    private static boolean loadingFlag;
    private static Image[][] frameImages;
    private static int[] frameWidths;
    private static int[] frameHeights;
    private static int loadProgress;
    private static Image bannerImage;
    private static int iconId;
    private static int mapWidth;
    private static int mapHeight;
    private static int bannerIndex;
    private static int entryIndex;
    private static int entryCount;
    private static boolean hasBonus;
    private static Image actorImage;
    private static boolean bannerFlag;
    private static int[][][] indexTable;
    private static int[] labelPos;
    private static int delayMs;
    private static boolean cellDirty;
    private static int[] altRow;
    private static int[] sizeCodes;
    private static int[] objectData;
    private static boolean disabled;
    private static int[] clockValues;
    private static int[] delayTimers;
    private static int frameCounter;
    private static char[] messageChars;
    private static char[] answerText;
    private static boolean noSave;
    private static char[][] displayText;
    private static int score;
    private static int focusIndex;
    private static int fade;
    private static int blinkTimer;
    private static boolean blinkOn;

    static {
        gameMode = 3;
        modeNormal = 1;
        labelIndexC = 2;
        active = true;
        pendingInput = -99999;
        gameKey = 0;
        lastInput = -99999;
        currentKey = 0;
        paintSkipped = true;
        inputReady = false;
        currentTileIndex = -1;
        cellGrid = new short[16][16];
        extraStrings = new char[10][];
        labelCount = 0;
        activeLayer = -1;
        displayText = new char[10][];
        focusIndex = -1;
        fade = 0;
        blinkOn = false;
        nextMode = -1;
        previousMode = -1;
        bannerIndex = -1;
        entryIndex = -1;
        entryCount = 0;
        sizeCodes = new int[] {1, 1, 4, 1, 2};
        disabled = false;
    }

    /**
     * Painting only runs once per request: paintSkipped must be cleared before a repaint, and it
     * is set again at once, so extra system repaints return without drawing.
     */
    public final void paint(Graphics g) {
        if (paintSkipped) {
            return;
        }
        // Tells a waiting frame loop that this paint has actually happened.
        inputReady = true;
        paintSkipped = true;
        gfx = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth2 = g.getClipWidth();
        clipHeight2 = g.getClipHeight();

        // A focused frame image takes over the whole paint, centred on screen, except while the
        // text box state (3) is showing.
        if (focusIndex != -1 && gameState != 3) {
            int i = focusIndex;
            if (frameImages != null && frameImages[0][i] != null) {
                gfx.drawImage(frameImages[0][i],
                        screenWidth - frameWidths[i] >> 1,
                        screenHeight - frameHeights[i] >> 1, 20);
                // The Graphics references are dropped on every exit so nothing draws through them
                // outside paint.
                gfx = null;
                directGraphics = null;
                return;
            }
        }
        switch (gameState) {
            case 0: {
                Graphics loadGfx;
                (loadGfx = gfx).setColor(0);
                loadGfx.fillRect(0, 0, screenWidth, screenHeight);
                if (screenWidth != 0) {
                    Font font = Font.getFont(64, 1, 0);
                    loadGfx.setFont(font);
                    // The bar width is half the screen rounded down to a multiple of 8, e.g. width
                    // 176 gives 88 and width 130 gives 64.
                    int halfWidth = screenWidth >> 1;
                    int quarterWidth = halfWidth >> 2;
                    int barWidth = quarterWidth << 2;
                    loadGfx.fillRect((screenWidth >> 2) - 1, screenHeight - 15, barWidth + 1, 5);
                    loadGfx.setColor(32768);
                    loadGfx.drawRect((screenWidth >> 2) - 1, screenHeight - 15, barWidth + 1, 5);

                    int filledWidth;
                    // With 0 percent the fill still gets one pixel so the bar never looks empty.
                    if ((filledWidth = barWidth * loadProgress / 100) == 0) {
                        filledWidth = 1;
                    }

                    // progress bar filled with a colour gradient in 4 pixel wide segments
                    int segmentX = screenWidth >> 2;
                    int segmentY = screenHeight - 14;
                    // The gradient end colour moves with progress, so the bar's far edge shifts
                    // colour as loading goes on.
                    int endColor = blendColor(-11887098, -3998062, loadProgress);
                    int step = 4;
                    int segmentWidth = 4;
                    for (int offset = 0; offset < filledWidth; offset += step) {
                        // The last segment is cut to the remaining width so the fill never passes
                        // filledWidth.
                        if (offset + step > filledWidth) {
                            segmentWidth = step = filledWidth - offset;
                        }
                        // Each segment's colour is taken at its own share of the filled width,
                        // from 0 up to just under 100.
                        loadGfx.setColor(blendColor(-11887098, endColor, offset * 100 / filledWidth));
                        loadGfx.fillRect(segmentX, segmentY, segmentWidth, 4);
                        segmentX += 4;
                    }
                    loadGfx.setColor(16777215);
                    String percentText = new StringBuffer().append(String.valueOf(loadProgress)).append("%").toString();
                    int percentWidth = font.stringWidth(percentText);
                    loadGfx.drawString(percentText, screenWidth - percentWidth >> 1, screenHeight - 35, 20);
                }
                break;
            }
            case 2:
            case 3:
                if (loadingFlag) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                } else {
                    Graphics sceneGfx = gfx;
                    pushClipRect(sceneGfx, 0, 0, screenWidth, screenHeight);
                    // With no banner, background, tile or actor there is nothing to draw, so the
                    // scene is cleared to black.
                    if (bannerImage == null && background == null && currentTileIndex <= 0
                            && actorImage == null) {
                        sceneGfx.setColor(0);
                        sceneGfx.fillRect(0, 0, screenWidth, screenHeight);
                    } else {
                        int savedState = gameState;
                        // gameState is switched to 5 only for the drawBackground call and restored
                        // right after, so that call takes its plain background path.
                        if (bannerImage == null && currentTileIndex <= 0) {
                            gameState = 5;
                            if (background == null && actorImage != null) {
                                bgColor = 0;
                            }
                        }
                        drawBackground(sceneGfx);
                        gameState = savedState;
                    }
                }
                if (gameState == 3) {
                    switch (activeLayer) {
                        case 0:
                            paintItemList();
                            break;
                        case 1: {
                            Graphics boxGfx;
                            (boxGfx = gfx).setClip(-100, -100, 1000, 1000);
                            int fontId = hudData[13];
                            colors[fontId] = levelScore;

                            // A negative height is folded into the box position, so the box moves
                            // up by the overflow and its height becomes zero.
                            if (boxHeight < 0) {
                                int overflow = 0 - boxHeight;
                                boxHeight = 0;
                                boxY -= overflow;
                            }

                            int left = lowerBound(boxX - (boxWidth >> 1) - 3, 0);
                            // The height is rounded up before halving, e.g. height 5 gives 3,
                            // which keeps the text centred on boxY.
                            int top = boxY - (boxHeight + 1 >> 1) - 3;
                            int width = maxValue(boxWidth + 6, screenWidth);
                            int height = boxHeight + 6;
                            // 16711935 acts as a "no fill" marker; with it the frame is not drawn.
                            if (fillColor != 16711935) {
                                drawFrame(boxGfx, -14713592, fillColor, left, top, width, height);
                            }

                            drawStyledText(boxX, boxY, 16711935, 41, charBuffer, hudData);
                            break;
                        }
                        case 2: {
                            Graphics boxGfx = gfx;
                            gfx.setClip(-100, -100, 1000, 1000);
                            int fontId = hudData[13];
                            colors[fontId] = levelScore;
                            int lineHeight = fontHeight(fontId);
                            if (fillColor != 16711935) {
                                drawFrame(gfx, -14713592, fillColor, boxX,
                                        boxY + hudData[8] + 2, boxWidth,
                                        boxHeight - lineHeight - hudData[8] + 2);
                            }

                            // title bar
                            colors[fontId] = -340127;
                            directGraphics.setARGBColor(-8014759);
                            boxGfx.fillRect(boxX, boxY, boxWidth, hudData[8] + 2);
                            directGraphics.setARGBColor(-14713592);
                            boxGfx.drawRect(boxX, boxY, boxWidth - 1, hudData[8] + 2);

                            int savedShadow = shadowColors[fontId];
                            // The title is drawn without shadow; the font's shadow colour is
                            // restored right after so other text keeps it.
                            shadowColors[fontId] = Integer.MIN_VALUE;
                            drawStyledText(boxX + (boxWidth >> 1), boxY + 2, 16711935, 9, charBuffer, hudData);
                            shadowColors[fontId] = savedShadow;

                            int typedWidth = textWidth(fontId, textLines[0], 0, cursorPos + 1);
                            int textOffset;
                            // When the typed text is wider than the field the offset goes negative
                            // and is doubled, scrolling the start of the text further left so the
                            // cursor end stays visible.
                            if ((textOffset = boxWidth - 10 - typedWidth >> 1) < 0) {
                                textOffset <<= 1;
                            }
                            // The clip is saved before the field clip is pushed and restored
                            // after, so the soft key labels below are not clipped.
                            int[] savedClip = saveClip(boxGfx);

                            // cursor marks above and below the current character
                            if (choiceIndex == 0 && active) {
                                boxGfx.setColor(-16777216);
                                int cursorWidth = charWidth2(fontId, textLines[0][cursorPos]);
                                int cursorLeft = boxX + 5 + textOffset + typedWidth - cursorWidth - 1;
                                int cursorRight = cursorLeft + cursorWidth + 2;
                                int cursorTop = boxY + 5 + hudData[8];
                                int cursorBottom = cursorTop + lineHeight + 2;
                                boxGfx.drawLine(cursorLeft, cursorTop, cursorRight, cursorTop);
                                boxGfx.drawLine(cursorLeft, cursorBottom, cursorRight, cursorBottom);
                            }

                            pushClipRect(boxGfx, boxX + 5, boxY + 5 + hudData[8], boxWidth - 10, lineHeight);
                            drawText(fontId, textLines[0], 0, cursorPos + 1, boxX + 5 + textOffset,
                                    boxY + 5 + hudData[8]);
                            restoreClip(boxGfx, savedClip);
                            // A label is hidden only when it is the focused choice and active is
                            // off, which makes the focused label blink.
                            if (choiceIndex != 1 || active) {
                                drawText(fontId, textLines[1], 0,
                                        textLines[1].length, 0, screenHeight - lineHeight);
                            }

                            if (choiceIndex != 2 || active) {
                                drawText(fontId, textLines[2], 0,
                                        textLines[2].length,
                                        screenWidth - textWidth(fontId, textLines[2], 0,
                                                textLines[2].length), screenHeight - lineHeight);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;

            case 4:
            case 5:
                paintScreen();
                break;

            case 7: {
                Graphics pauseGfx;
                (pauseGfx = gfx).setColor(0);
                pauseGfx.fillRect(0, 0, screenWidth, screenHeight);
                pauseGfx.setColor(-1);
                Font font = Font.getFont(0, 1, 0);
                pauseGfx.setFont(font);
                char[] message = getStringChars(4);
                pauseGfx.drawChars(message, 0, message.length, screenWidth -
                        font.charsWidth(message, 0, message.length) >> 1, screenHeight - font.getHeight(), 20);
                break;
            }
            default:
                break;
        }

        gfx = null;
        directGraphics = null;
    }

    public final void keyPressed(int keyCode) {
        // Key 0 (code 48) marks the game as hidden.
        if (keyCode == 48) {
            hidden = true;
        }
        // During state 2 the # key resets the fade timer to 2000 ms.
        if (gameState == 2 && keyCode == 35) {
            fade = 2000;
        }

        lastInput = keyCode;
        pendingInput = keyCode;
        // Digit keys and soft keys get fixed game key codes; others fall back to the canvas game
        // action and become 15 when none matches.
        switch (keyCode) {
            case 35:
                gameKey = 13;
                break;
            case 42:
                gameKey = 12;
                break;
            case -7:
                gameKey = 11;
                break;
            case -6:
                gameKey = 10;
                break;
            case 49:
                gameKey = 5;
                break;
            case 50:
                gameKey = 1;
                break;
            case 51:
                gameKey = 6;
                break;
            case 52:
                gameKey = 4;
                break;
            case 53:
                gameKey = 9;
                break;
            case 54:
                gameKey = 2;
                break;
            case 55:
                gameKey = 7;
                break;
            case 56:
                gameKey = 3;
                break;
            case 57:
                gameKey = 8;
                break;
            default:
                try {
                    switch (canvas.getGameAction(keyCode)) {
                        case 1:
                            gameKey = 1;
                            break;
                        case 2:
                            gameKey = 4;
                            break;
                        case 5:
                            gameKey = 2;
                            break;
                        case 6:
                            gameKey = 3;
                            break;
                        case 8:
                            gameKey = 9;
                            break;
                        default:
                            gameKey = 15;
                            break;
                    }
                } catch (Exception ignored) {
                }
                break;
        }

        currentKey = gameKey;

        // The key values are copied into slots 92 to 95 so scripts can read them.
        setValue(94, gameKey, false);
        setValue(92, currentKey, false);
        setValue(95, pendingInput, false);
        setValue(93, lastInput, false);
    }

    public final void keyReleased(int keyCode) {
        // Releasing any key clears the held key and raw code, while currentKey and lastInput keep
        // the last press.
        gameKey = 0;
        pendingInput = -99999;
        setValue(94, gameKey, false);
        setValue(95, pendingInput, false);
    }

    private static void advanceState() {
        // A pending mode change is applied once; nextMode is reset to -1 so it does not repeat.
        if (nextMode >= 0) {
            previousMode = gameState;
            gameState = nextMode;
            nextMode = -1;
        }
    }

    private static void runLoadScreen() {
        // Reentry guard: a second call while the pause screen is up returns at once.
        if (loading) {
            return;
        }
        long startTime = System.currentTimeMillis();
        hidden = false;
        loading = loadingFlag = true;
        resetTimer();

        currentKey = 0;

        int savedState = gameState;
        gameState = 7;
        // wait for any key
        while (currentKey == 0) {
            repaintCanvas();
            sleepFrame(200);
        }

        resetTimers();

        lastFrameTime = System.currentTimeMillis();
        // Time spent paused is added to elapsedMillis, and lastFrameTime is reset so the pause
        // does not count as one long frame.
        elapsedMillis += System.currentTimeMillis() - startTime;
        fade = 2000;

        gameState = savedState;
        hidden = loading = loadingFlag = false;
    }

    // maps a coordinate from the 176x176 design space to the actual screen size
    private static int computeScreenX(int value, boolean horizontal) {
        int size = horizontal ? mapWidth : mapHeight;
        // The 176x176 layout is used as is; anything else is rescaled about the centre (88).
        if (mapWidth == 176 && mapHeight == 176) {
            return value;
        }
        value -= 88;
        // The offset is first moved to an 800x600 style space: 600/176 per unit, e.g. 88 units out
        // becomes 300.
        int scaled = value * 600 / 176;
        int scaleX = 800000 / mapWidth;
        int scaleY = 600000 / mapHeight;
        // The smaller of the two scales in thousandths keeps the map's aspect ratio inside
        // 800x600, e.g. a 240x320 map takes 1875 and fits as 450x600.
        int scale = scaleX < scaleY ? scaleX : scaleY;
        int fitWidth = (mapWidth * scale + 500) / 1000;
        int fitHeight = (mapHeight * scale + 500) / 1000;
        // Rounding can push a side past its limit; that side is clamped and the other is taken
        // from the aspect ratio.
        if (fitWidth > 800) {
            fitWidth = 800;
            fitHeight = mapHeight * 800 / mapWidth;
        } else if (fitHeight > 600) {
            fitHeight = 600;
            fitWidth = mapWidth * 600 / mapHeight;
        }
        // The result is scaled back to the map size and shifted to its centre, e.g. on a 240x320
        // map with horizontal true, value 176 gives 300*240/450+120 = 280.
        return scaled * size / (horizontal ? fitWidth : fitHeight) + (size >> 1);
    }

    private static void updateTimers(int delta) {
        if (score > 0) {
            score -= delta;
        }
        if (fade > 0) {
            fade -= delta;
        }
        // While a message timer runs the fade stays at full; when it runs out both message texts
        // are cleared.
        if (frameCounter > 0) {
            fade = 2000;
            if ((frameCounter -= delta) <= 0) {
                answerText = messageChars = null;
            }
        }
        // count pending values down step by step
        if (!disabled && delayTimers != null && frameCounter <= 0) {
            for (int slot = delayTimers.length - 1; slot >= 0; --slot) {
                if (disabled && slot == 0) {
                    continue;
                }
                if (delayTimers[slot] > 0) {
                    delayTimers[slot] -= delta;
                }
                if (clockValues[slot] == 0) {
                    continue;
                }
                if (delayTimers[slot] > 0) {
                    continue;
                }
                int step = 1;
                int remaining = absValue(clockValues[slot]);
                int sign = clockValues[slot] == 0 ? 0
                        : clockValues[slot] > 0 ? 1 : -1;
                int wait = 60;
                // Large amounts step faster: 500 or 100 for other slots, 15 every 30 ms for slot
                // 0, else 10 and finally 1, with 60 ms between steps.
                if (slot != 0 && remaining / 500 > 1) {
                    step = 500;
                } else if (slot != 0 && remaining / 100 > 1) {
                    step = 100;
                } else if (slot == 0 && remaining / 15 > 1) {
                    step = 15;
                    wait = 30;
                } else if (remaining / 10 > 1) {
                    step = 10;
                }
                fade = 2000;
                int change = step * sign;
                // The step leaves the pending amount and goes into the shown value, so the total
                // change is kept.
                clockValues[slot] -= change;
                delayTimers[slot] += wait;
                adjustValue(slot, change, false);
            }
        }
        blinkTimer -= delta;
        if (displayText != null && blinkTimer < 0) {
            blinkTimer = 500;
            if (displayText[1] != null) {
                blinkOn = !blinkOn;
            }
        }
        try {
            // Script thread errors are swallowed so one failing thread does not stop the frame.
            runThreads(-1, delta);
        } catch (Exception ignored) {
        }
    }

    private static void updateGame(int delta) {
        // Either soft key, or an exit request, leaves the screen: slot 29 becomes 3 for the right
        // soft key and 2 otherwise.
        if (!bannerFlag
                && (currentKey == 10 || currentKey == 11 || exitRequested)) {
            setValue(29, currentKey == 11 ? 3 : 2, false);
            resetTimers();
            scheduleTask(0, true, 0, true);
            setFlag(18, false, false);
            exitRequested = false;
            return;
        }
        updateTimers(delta);
        if (!bannerFlag) {
            switch (currentKey) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 15: {
                    int direction = currentKey;
                    if (entryIndex >= 0) {
                        // pick the nearest entry lying in the pressed direction
                        int best = -1;
                        int bestDistance = 32767;
                        int originX = indexTable[bannerIndex][entryIndex][3];
                        int originY = indexTable[bannerIndex][entryIndex][4];
                        int vertical = direction != 1 && direction != 3 ? 0 : 1;
                        for (int candidate = 0; candidate < indexTable[bannerIndex].length; ++candidate) {
                            int[] entry = indexTable[bannerIndex][candidate];
                            if (candidate != entryIndex && entry[11] >= 0) {
                                int dx = entry[3] - originX;
                                // dx and dy are flipped for left and up so a positive value always
                                // means "in the pressed direction".
                                if (direction == 4) {
                                    dx = -dx;
                                }
                                int dy = entry[4] - originY;
                                if (direction == 1) {
                                    dy = -dy;
                                }
                                if (vertical != 0) {
                                    if (dy < 0) {
                                        dy = 32767;
                                    }
                                } else if (dx < 0) {
                                    dx = 32767;
                                }
                                int distanceX = absValue(dx);
                                int distanceY = absValue(dy);
                                if (vertical != 0) {
                                    // A candidate counts only when it lies within a cone, its main
                                    // distance more than 2/3 of the sideways one; the sideways
                                    // distance is weighted four times.
                                    if (distanceY > 0 && distanceY * 15 > distanceX * 10) {
                                        distanceX <<= 2;
                                    } else {
                                        distanceX = 32767;
                                    }
                                } else if (distanceX > 0 && distanceX * 15 > distanceY * 10) {
                                    distanceY <<= 2;
                                } else {
                                    distanceY = 32767;
                                }
                                if (distanceX + distanceY < bestDistance) {
                                    best = candidate;
                                    bestDistance = distanceX + distanceY;
                                }
                            }
                        }
                        if (best != -1) {
                            loadMap(bannerIndex, best, true);
                        }
                    }
                    resetTimers();
                    break;
                }
                case 9: {
                    resetTimers();
                    runIntro();
                    cellDirty = false;
                    int[] entry = indexTable[bannerIndex][entryIndex];
                    int targetMap = entry[9];
                    int targetEntry = entry[10];
                    // The bonus amount is applied as field 12 minus 1 now, and the last 1 after
                    // the frames pump.
                    if (hasBonus && entry[12] > 0) {
                        adjustValue(0, entry[12] - 1, true);
                    }
                    // Field 8 >= 0 means the entry leads straight to its target when no cell
                    // blocks it; otherwise a free slot is tried first.
                    if (entry[8] >= 0) {
                        if (lookupCell(entryCount, -1, 8, false, -1, -1) == -1
                                && (targetMap >= 0 || targetEntry >= 0)) {
                            loadMap(targetMap, targetEntry, true);
                        }
                    } else {
                        int slot;
                        if ((slot = findFreeSlot()) >= 0) {
                            // hasBonus is set by the check: when a cell is found the slot's text,
                            // if any, is shown in place of moving.
                            if (!(hasBonus = lookupCell(entryCount, -1, 7, false, -1, slot) == -1)) {
                                short textId;
                                if ((textId = cellGrid[slot][1]) >= 0) {
                                    showMessage(getStringChars(textId),
                                            -340127, -400215, -400215, screenWidth >> 1,
                                            screenHeight >> 1, screenWidth - 10, screenHeight >> 1,
                                            24, Integer.MAX_VALUE, true);
                                }
                            } else if (targetMap >= 0 || targetEntry >= 0) {
                                loadMap(targetMap, targetEntry, true);
                            }
                        }
                    }
                    if (hasBonus && entry[12] > 0) {
                        pumpFrames(0, true);
                        adjustValue(0, 1, true);
                    }
                    hasBonus = lookupCell(entryCount, -1, 7, false, -1, -1) == -1;
                    setDelay(delayMs);
                    cellDirty = true;
                    break;
                }
                default:
                    break;
            }
        }
        short task = queueBuffer[queueHead];
        // Each queue slot is used once and cleared to -1; the head wraps at 5, making it a ring of
        // five tasks.
        queueBuffer[queueHead++] = -1;
        scheduleTask(task, true, -1, true);
        while (queueHead >= 5) {
            queueHead -= 5;
        }
    }

    private static void runIntroStep(int step) {
        switch (step) {
            case 0:
                try {
                    setBackground(loadImage("/n.jpg", -1, 0, 0), -1);
                    if (background != null) {
                        runTransition(1, 3, 5, 2500);
                    }
                } catch (Exception e) {
                }
                // The intro image is always dropped afterwards, also when loading failed.
                background = null;
                return;
            case 1: {
                // show numbered slides until the next one can't be loaded
                int more = 1;
                int index = 0;
                while (more != 0) {
                    String name = new StringBuffer().append("/s")
                            .append(String.valueOf(100 + index++).substring(1))
                            .append(".jpg").toString();
                    try {
                        setBackground(loadImage(name, -1, 0, 0), -16777216);
                        runTransition(4, 5, 5, 2500);
                    } catch (Exception e) {
                        more = 0;
                    }
                }
                background = null;
                return;
            }
            case 2:
                try {
                    setBackground(loadImage("/s.jpg", -1, 0, 0), -1);
                    if (background != null) {
                        // The new game flag is read before noSave is cleared, as it still picks
                        // the sound and the following state.
                        boolean newGame = noSave;
                        gameState = 5;
                        if (noSave) {
                            noSave = false;
                            bannerImage = null;
                        }
                        playSfx(newGame ? 7 : 4, 5);
                        if (newGame) {
                            gameState = 6;
                            if (!bannerFlag) {
                                sleepFrame(1000);
                                break;
                            }
                        } else {
                            sleepFrame(3000);
                        }
                    }
                    return;
                } catch (Exception e) {
                    break;
                }
            default:
                break;
        }
    }

    private static void reloadLevel(boolean forceLoad) {
        noSave = true;
        iconId = -1;
        if (background != null || bannerImage != null) {
            if (!forceLoad) {
                playSfx(5, 5);
            }
            background = null;
            bannerImage = null;
        }
        // Pending counters and their timers start empty on every reload, with 8 slots each.
        clockValues = new int[8];
        delayTimers = new int[8];
        if (forceLoad) {
            elapsedTime = 0L;
            ++highScore;
            savePrefs();
            extraStrings = new char[10][];
            labelCount = 0;
            // Slot 49 takes the low 16 bits of the clock as a seed value.
            setValue(49, (short) (int) System.currentTimeMillis(), true);
            if (displayText != null) {
                displayText[0] = null;
                adjustValue(0, 0, false);
            }
        }
        nextMode = 2;
        advanceState();
        DataInputStream stream = getDataStream("/objects.bin", -1);
        try {
            // Object data is read in order: a group count, then per group 5 header fields with the
            // byte sizes from sizeCodes, then an entry count and 14 shorts per entry.
            objectData = new int[(indexTable = new int[stream.readByte()][][]).length * 5];
            for (int group = 0; group < indexTable.length; ++group) {
                // header values of the group, each stored with its own byte size
                for (int field = 0; field < 5; ++field) {
                    int index = group * 5 + field;
                    switch (sizeCodes[field]) {
                        case 1:
                            objectData[index] = stream.readByte();
                            break;
                        case 2:
                            objectData[index] = stream.readShort();
                            break;
                        case 4:
                            objectData[index] = stream.readInt();
                            break;
                        default:
                            break;
                    }
                }
                int[][] entries = indexTable[group] = new int[stream.readByte()][];
                for (int entry = 0; entry < entries.length; ++entry) {
                    int[] values = entries[entry] = new int[16];
                    for (int i = 0; i < 14; ++i) {
                        values[i] = stream.readShort();
                    }
                    // Entries get 16 values; the last two are not in the file and start at -1.
                    for (int i = 0; i < 2; ++i) {
                        values[14 + i] = -1;
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
        }
        labelPos = new int[16];
        altRow = new int[16];
        for (int i = 0; i < 2; ++i) {
            altRow[14 + i] = -1;
            labelPos[14 + i] = -1;
        }
        bannerIndex = -1;
        setValue(69, -1, false);
        if (forceLoad) {
            background = null;
            playSfx(6, 4);
            bannerImage = null;
        }
        setFlag(18, false, false);
        disabled = false;
    }

}
