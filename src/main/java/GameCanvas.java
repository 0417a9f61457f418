import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
   extends FullCanvas
   implements Runnable
{
   private static long animationStartTime;
   private static int tickCount;
   private static int bestScore;
   private static int colorIndex;
   private static int baseX;
   private static int scrollOffset2;
   private static boolean animDone;
   private static int fadeLevel;
   private static int accumulator;
   private static int currentLevel;
   private static Object[][] menuItems;
   private static int[] bankCounts;
   private static int[] bufferSizes =
   new int[] { 8, 264, 8, 256 };
   private static int[] argBuffer = new int[4];
   private static int gameMode = 3;
   private static int modeNormal = 1;
   private static int labelIndexC = 2;
   private static int modeEasy = 0;
   private static Image arrowsImage;
   private static int menuSelection;
   private static int cursorShift = 0;
   private static int activeState = 1;
   private static boolean active = true;
   private static byte[] opFlags;
   private static long elapsedMillis;
   private static int pauseDepth;
   private static boolean busy;
   private static int hudY;
   private static boolean drawBlank;
   private static boolean soundOn;
   private static long lastTransitionTime;
   private static Image background;
   private static int bgWidth;
   private static int bgHeight;
   private static int bgColor;
   private static String[] appPropertyNames = new String[]
   { "MIDlet-Version" };
   private static Canvas canvas;
   private static int screenWidth;
   private static int screenHeight;
   private static Graphics gfx;
   private static DirectGraphics directGraphics;
   private static int averageFrameTime;
   private static int frameDebt;
   private static long lastFrameTime;
   private static long sessionTime;
   private static long elapsedTime;
   private static int highScore;
   private static volatile int pendingInput = -99999;
   private static volatile int gameKey = 0;
   private static volatile int lastInput = -99999;
   private static volatile int currentKey = 0;
   private static int frameBudget = 1024;
   private static volatile boolean paintSkipped = true;
   private static volatile boolean inputReady = false;
   private static short[][] itemTable;
   private static int currentTileIndex = -1;
   private static boolean cacheDirty;
   private static int textColor;
   private static int originX;
   private static int originY;
   private static int extentX;
   private static int extentY;
   private static int anchorX;
   private static int anchorY;
   private static int clipWidth;
   private static int clipHeight;
   private static Object[] cachedObjects;
   private static int cachedIndex = -1;
   private static int[] archiveOffsets;
   private static DataInputStream dataStream;
   private static int archivePosition = -1;
   private static String alphabet;
   private static char[] charBuffer;
   private static int[] hudData;
   private static int nextUpdateDelay;
   private static char[] activeText;
   private static int textShake;
   private static int shakeStep;
   private static char[][] textLines;
   private static short[] itemIds;
   private static short[] itemData;
   private static int iconSpacing;
   private static boolean[] flagTable;
   private static byte[] byteBuffer;
   private static short[] itemValue;
   private static int[] itemMaxValues;
   private static int[] itemMinValues;
   private static int defaultSlot;
   private static int choiceIndex;
   private static int itemCount;
   private static int columnCount;
   private static int cursorPos;
   private static int scrollOffset;
   private static int mode;
   private static int rows;
   private static int valueX;
   private static int contentTop;
   private static int boxWidth;
   private static int boxHeight;
   private static int boxX;
   private static int boxY;
   private static int maxPanelHeight;
   private static int columnOffset;
   private static boolean optionFlag = false;
   private static boolean panelPinned;
   private static int currentState = -999;
   private static int cursorCol;
   private static int cursorRow;
   private static int fillColor;
   private static int edgeColor;
   private static int levelScore;
   private static int menuWidth;
   private static boolean dirtyFlag;
   private static int animFrame;
   private static int animTimer;
   private static int activeLayer = -1;
   private static boolean exitRequested;
   private static int outputPos;
   private static int chunkStart;
   private static int[] crcTable;
   private static ByteArrayOutputStream recordBuffer;
   private static RecordStore recordStore;
   private static int activeThread;
   private static boolean threadStopped;
   private static short[] slotFlags = new short[16];
   private static short[] slotKeys = new short[16];
   private static int[][] slotStacks = new int[16][15];
   private static int[] stackBase = new int[16];
   private static short[][] cellGrid = new short[16][16];
   private static int[] readPos = new int[16];
   private static byte[] bytecode;
   private static int codeLength;
   private static short[][] stackData = new short[16][];
   private static int[] slotSavedB = new int[16];
   private static int[] savedTop = new int[16];
   private static boolean abortRequested;
   private static int activeCount;
   private static volatile boolean exitFlag;
   private static short[] codeTable;
   private static byte[] flagBits;
   private static short[][] cellData;
   private static short[] queueBuffer;
   private static int queueSize;
   private static int queueHead;
   private static boolean canDraw = true;
   private static byte[][] midiTracks;
   private static boolean alarmArmed = false;
   private static boolean musicEnabled = false;
   private static long elapsedMs = -1L;
   private static int activeIndex = -1;
   private static int requestedSong = -1;
   private static int lastSong = -1;
   private static long alarmStartTime;
   private static char[][] extraStrings = new char[10][];
   private static int labelCount = 0;
   private static char[][] stringPool;
   private static StringBuffer outputBuf = new StringBuffer();
   private static int[] delayTable = new int[] { 750, 500, 250 };
   private static int lineWidthFactor = 3 * GameCanvas.delayTable[1];
   private static int wordWidthFactor = GameCanvas.delayTable[1];
   private static char[] dashChars = new char[] { '-' };
   private static Font[] fonts;
   private static int[] colors;
   private static int[] shadowColors;
   private static char[] digitBuffer;
   private static int clipX;
   private static int clipY;
   private static int clipWidth2;
   private static int clipHeight2;
   private static int buildingCode = 0;
   private static Random[] randoms = new Random[] { new Random() };
   private static GameCanvas activeCanvas;
   private static MainMidlet midlet;
   private static Display display;
   private static volatile Thread gameThread;
   private static volatile int gameState;
   private static int previousMode = -1;
   private static int nextMode = -1;
   private static boolean loading;
   private static volatile boolean hidden;
   private static boolean loadingFlag;
   private static Image[][] frameImages;
   private static int[] frameWidths;
   private static int[] frameHeights;
   private static boolean quitRequested;
   private static int loadProgress;
   private static Image bannerImage;
   private static int iconId;
   private static boolean iconSmall;
   private static int mapWidth;
   private static int mapHeight;
   private static int bannerIndex = -1;
   private static int entryIndex = -1;
   private static int entryCount = 0;
   private static int currentSound = -1;
   private static boolean hasBonus;
   private static char[] titleText;
   private static int menuOffset = 0;
   private static Image actorImage;
   private static int actorFrame;
   private static int actorOffset;
   private static int actorState = -1;
   private static int actorFlags;
   private static boolean bannerFlag;
   private static char[][] expansions = new char[11][];
   private static int[][][] indexTable;
   private static int[] labelPos;
   private static int delayMs;
   private static boolean cellDirty;
   private static Image cursorImage;
   private static int[] altRow;
   private static int[] sizeCodes = new int[] { 1, 1, 4, 1, 2 };
   private static int[] objectData;
   private static boolean disabled = false;
   private static int[] clockValues;
   private static int[] delayTimers;
   private static int frameCounter;
   private static char[] messageChars;
   private static char[] answerText;
   private static int answerLength;
   private static int[] keyCodes = new int[] { -1, 37, 42, 33, 32, 31, 43, 38 };
   private static int clockOffset;
   private static int clockTemp;
   private static boolean noSave;
   private static int clockFormat = 24;
   private static char[][] displayText = new char[10][];
   private static int iconId2;
   private static int iconY;
   private static int score;
   private static int focusIndex = -1;
   private static int phase = 0;
   private static int pulseStep = 1;
   private static int startCount = 0;
   private static int endCount = 0;
   private static int stepCount = 0;
   private static int fade = 0;
   private static String[] bankResources = new String[]
   { "/RSP.bin", "/ARM.bin", "/DAN.bin", "/POT.bin", "/INT.bin", "/CLA.bin" };
   private static int blinkTimer;
   private static boolean blinkOn = false;
   private static int colonWidth = -1;
   private static int layoutMode = 0;
   private static int prevBank;
   private static int[][] layouts = new int[][]
   {
      { 67108865, 0, 134217730, -2147483640, -2013265917 },
      { 5, -2147483639, -2013265914 },
      { 3, 134348800 },
      { 67108865, 0, 134217730, -2147483640, -2013265917 }
   };
   private static int[] cursorX = new int[2];
   private static int[] cursorY = new int[2];
   private static int shakeOffset = 0;
   private static int shakeDir = 1;

   private static void startAnimation(
      int start,
      int end,
      int duration,
      int steps)
   {
      GameCanvas.animationStartTime = System.currentTimeMillis();
      GameCanvas.fadeLevel = start;
      GameCanvas.currentLevel = start;
      GameCanvas.accumulator = end;
      GameCanvas.animDone = false;
      GameCanvas.tickCount = duration;
      GameCanvas.colorIndex = steps;
      GameCanvas.baseX = 0;
      GameCanvas.scrollOffset2 =
         (steps > 0)
          ? (GameCanvas.accumulator
             - GameCanvas.fadeLevel)
             / steps
          : (GameCanvas.accumulator
             - GameCanvas.fadeLevel);
   }

   /**
    * Advances the interpolated animation value using the last start/end values recorded by startAnimation().
    *
    * @return Current interpolated value based on progress.
    */
   private static int advanceAnimation()
   {
      GameCanvas.baseX++;
      GameCanvas.bestScore =
         (int)(System.currentTimeMillis()
               - GameCanvas.animationStartTime);

      if (GameCanvas.colorIndex > 0)
      {
         GameCanvas.currentLevel +=
            GameCanvas.scrollOffset2;
         GameCanvas.animDone =
            GameCanvas.baseX >= GameCanvas.colorIndex;
      }
      else
      {
         GameCanvas.currentLevel =
            GameCanvas.fadeLevel
            + (GameCanvas.bestScore
               * GameCanvas.scrollOffset2)
            / GameCanvas.tickCount;
         GameCanvas.animDone =
            GameCanvas.bestScore >= GameCanvas.tickCount;
      }

      if (GameCanvas.animDone)
      {
         GameCanvas.currentLevel = GameCanvas.accumulator;
      }

      return GameCanvas.currentLevel;
   }

   private static int stepAnimation(int durationMs)
   {
      int value = advanceAnimation();
      GameCanvas.repaintCanvas();
      if (durationMs > 0)
      {
         GameCanvas.sleepFrame(durationMs);
      }
      return value;
   }

   private static int scaleToScreen(
      int coord,
      boolean horizontal)
   {
      return horizontal
             ? (coord * GameCanvas.screenWidth
                / 176)
             : (coord
                * GameCanvas.screenHeight
                / 176);
   }

   private static int scaleToScreenOffset(
      int coord,
      boolean horizontal)
   {
      return (horizontal
              ? (coord * GameCanvas.screenWidth
                 / 176)
              : (coord
                 * GameCanvas.screenHeight
                 / 176))
             + 0;
   }

   /**
    * Initializes fonts and their colors from the packed face/style/size specs.
    */
   private static void initFonts()
   {
      int fontCount = 4;
      GameCanvas.colors = new int[4];
      GameCanvas.fonts = new Font[4];
      GameCanvas.shadowColors = new int[4];

      for (int index = 0; index < 4; index++)
      {
         int fontIndex = GameCanvas.bufferSizes
               [index];
         GameCanvas.fonts
            [index] =
            Font.getFont(
               (fontIndex
                & 0xFF0000)
               >> 16,
               (fontIndex & 0xFF00)
               >> 8,
               fontIndex & 0xFF);
         GameCanvas.colors[index] = -1;
         GameCanvas.shadowColors[index] = 0;
         GameCanvas.argBuffer[index] =
            fontHeight(index);
      }

      GameCanvas.shadowColors
         [0] = Integer.MIN_VALUE;
   }

   /**
    * Slides the info panel image in or out depending on the current flag bits.
    *
    * @param show When true, slides the panel in unless flag bit 1 is set; when false, slides it out if the flags permit.
    */
   private static void animateInfoPanel(
      boolean show)
   {
      if (GameCanvas.actorImage != null)
      {
         if (show)
         {
            if ((GameCanvas.actorFlags & 1)
                == 0)
            {
               GameCanvas.startAnimation(
                  GameCanvas.actorOffset =
                     -GameCanvas.actorImage
                         .getWidth(),
                  0,
                  500,
                  0);

               while (!GameCanvas.animDone)
               {
                  GameCanvas.actorOffset =
                     GameCanvas.stepAnimation(50);

                  GameCanvas.tickAndToggle(50);
               }

               GameCanvas.actorState = -1;
            }
            else
            {
               GameCanvas.repaintCanvas();
            }
         }
         else
         {
            int offset = 0;
            int canSlide =
               1
               & (((GameCanvas.actorFlags
                    & 2)
                   == 0)
                  ? 1
                  : 0);
            if ((GameCanvas.actorFlags & 4)
                != 0)
            {
               canSlide &=
                  !GameCanvas.panelPinned ? 1 : 0;
            }

            if (canSlide != 0)
            {
               GameCanvas.startAnimation(
                  GameCanvas.actorOffset,
                  -GameCanvas.actorImage
                      .getWidth(),
                  300,
                  0);

               while (!GameCanvas.animDone)
               {
                  GameCanvas.actorOffset =
                     GameCanvas.stepAnimation(50);

                  GameCanvas.tickAndToggle(50);
               }

               GameCanvas.actorState = -1;
               GameCanvas.actorImage = null;
            }
         }
      }
   }

   private static void paintItemList()
   {
      if (GameCanvas.textLines == null)
      {
         return;
      }

      Graphics paint = gfx;
      GameCanvas.pushClipRect(
         paint,
         0,
         0,
         GameCanvas.screenWidth,
         GameCanvas.screenHeight);
      int rowHeight =
         fontHeight(1) + 2;

      // a negative width means the layout has to be measured again
      if (GameCanvas.boxWidth < 0)
      {
         if (GameCanvas.maxPanelHeight == 0)
         {
            if (GameCanvas.actorImage != null)
            {
               GameCanvas.maxPanelHeight =
                  GameCanvas.screenHeight
                  - (GameCanvas.actorState
                     + (GameCanvas.actorImage
                        .getHeight()
                        / 3));
               if (GameCanvas.charBuffer != null)
               {
                  GameCanvas.nextUpdateDelay =
                     (GameCanvas.hudData =
                        GameCanvas.layoutText(
                           GameCanvas.charBuffer,
                           '\u0000',
                           GameCanvas.screenWidth
                           - 10,
                           (GameCanvas.maxPanelHeight
                            << 1)
                           / 3,
                           1,
                           2,
                           true))[14];
               }
            }
            else
            {
               GameCanvas.maxPanelHeight =
                  GameCanvas.screenHeight;
            }
         }
         GameCanvas.valueX = 0;
         GameCanvas.contentTop = 5;
         int iconSum = 0;
         int badgeSum = 0;
         int arrowWidth =
            (GameCanvas.mode != 3
             && GameCanvas.arrowsImage
                != null)
               ? ((GameCanvas
                     .arrowsImage
                  == null)
                  ? 0
                  : GameCanvas.arrowsImage
                     .getWidth()
                     >> 2)
                 + 2
               : 0;
         int extraGap = 0;
         GameCanvas.boxHeight = 0;
         int textSum = 0;
         if (GameCanvas.charBuffer != null)
         {
            GameCanvas.boxHeight +=
               GameCanvas.hudData[8];
            GameCanvas.boxWidth =
               GameCanvas.maxValue(
                  GameCanvas.boxWidth,
                  GameCanvas.hudData[5]);
         }

         if (GameCanvas.activeText != null)
         {
            GameCanvas.boxHeight +=
               GameCanvas.fontHeight(2);
         }

         int fitHeight = GameCanvas.boxHeight;
         if (GameCanvas.mode != 3)
         {
            for (int index = 0;
                 index < GameCanvas.itemCount;
                 index++)
            {
               char[] line =
                  GameCanvas.textLines[index];
               int lineWidth =
                  GameCanvas.textWidth(
                     1,
                     line,
                     0,
                     line.length);
               int rowSpan = rowHeight;
               if (GameCanvas.itemData[index] >= 0)
               {
                  short itemIndex =
                     GameCanvas.itemData[index];
                  iconSum =
                     GameCanvas.maxValue(
                        iconSum,
                        5
                        + GameCanvas.frameWidths[
                           itemIndex]);
                  rowSpan =
                     GameCanvas.maxValue(
                        rowSpan,
                        GameCanvas.frameHeights[
                           itemIndex]);
               }

               if (GameCanvas.byteBuffer[index]
                   == 1)
               {
                  badgeSum =
                     GameCanvas.maxValue(
                        badgeSum,
                        20);
               }
               else if (GameCanvas.byteBuffer[index]
                        == 2
                        || GameCanvas.byteBuffer[
                              index
                           ]
                           == 3)
               {
                  badgeSum =
                     GameCanvas.maxValue(
                        badgeSum,
                        40);
               }

               GameCanvas.boxWidth =
                  GameCanvas.maxValue(
                     GameCanvas.boxWidth,
                     lineWidth);
               textSum =
                  GameCanvas.maxValue(
                     textSum,
                     lineWidth);
               GameCanvas.boxHeight +=
                  rowSpan + 1;
               if (GameCanvas.boxHeight
                   <= GameCanvas.maxPanelHeight)
               {
                  fitHeight =
                     GameCanvas.boxHeight;
                  GameCanvas.cursorPos =
                     index + 1;
               }
            }

            GameCanvas.boxWidth +=
               arrowWidth + iconSum + badgeSum;
            textSum += arrowWidth + iconSum
                       + badgeSum;
         }

         if (GameCanvas.mode != 1
             && GameCanvas.actorImage != null)
         {
            GameCanvas.boxWidth =
               GameCanvas.screenWidth;
         }

         switch (GameCanvas.mode)
         {
            case 3:
               GameCanvas.columnCount = 1;
            /* FALLTHRU */
            case 2:
               GameCanvas.boxWidth =
                  GameCanvas.minValue(
                     GameCanvas.boxWidth + 10,
                     GameCanvas.screenWidth);
               break;
            case 1:
               if (GameCanvas.columnCount > 1)
               {
                  if (GameCanvas.charBuffer != null)
                  {
                     GameCanvas.boxHeight -=
                        GameCanvas.hudData[8];
                  }
                  if (GameCanvas.activeText != null)
                  {
                     GameCanvas.boxHeight -=
                        GameCanvas.fontHeight(2);
                  }
                  GameCanvas.rows =
                     GameCanvas.maxValue(
                        1,
                        GameCanvas.screenWidth
                        / (textSum + 5));
                  GameCanvas.columnCount =
                     (GameCanvas.itemCount
                      + GameCanvas.rows
                      - 1)
                     / GameCanvas.rows;
                  GameCanvas.rows =
                     (GameCanvas.itemCount
                      + GameCanvas.columnCount
                      - 1)
                     / GameCanvas.columnCount;
                  int colWidth =
                     textSum * GameCanvas.rows;
                  GameCanvas.cursorCol =
                     GameCanvas.choiceIndex
                     % GameCanvas.columnCount;
                  GameCanvas.cursorRow =
                     GameCanvas.choiceIndex
                     / GameCanvas.columnCount;
                  if (GameCanvas.actorImage != null)
                  {
                     GameCanvas.columnOffset =
                        GameCanvas.maxValue(
                           (((GameCanvas.screenWidth
                              - colWidth)
                             >> 1)
                            - arrowWidth)
                           * GameCanvas.boxWidth
                           / GameCanvas.screenWidth,
                           -4);
                     GameCanvas.boxWidth =
                        GameCanvas.screenWidth;
                  }
                  else
                  {
                     GameCanvas.columnOffset =
                        GameCanvas.maxValue(
                           (((GameCanvas.boxWidth =
                                 GameCanvas.minValue(
                                    (GameCanvas
                                       .boxWidth =
                                       GameCanvas.maxValue(
                                          colWidth
                                          + 5,
                                          GameCanvas
                                             .boxWidth))
                                    + (arrowWidth
                                       << 1),
                                    GameCanvas
                                       .screenWidth))
                            - colWidth)
                           >> 1)
                           - arrowWidth,
                           -4);
                  }
                  GameCanvas.boxHeight =
                     GameCanvas.boxHeight
                     * GameCanvas.columnCount
                     / GameCanvas.itemCount;
                  if (GameCanvas.charBuffer != null)
                  {
                     GameCanvas.boxHeight +=
                        GameCanvas.hudData[7];
                  }
                  if (GameCanvas.activeText != null)
                  {
                     GameCanvas.boxHeight +=
                        GameCanvas.fontHeight(2);
                  }
                  break;
               }
            /* FALLTHRU */
            default:
               GameCanvas.columnOffset =
                  GameCanvas.maxValue(
                     (((GameCanvas.boxWidth =
                           GameCanvas.minValue(
                              GameCanvas.boxWidth
                              + (arrowWidth << 1),
                              GameCanvas
                                 .screenWidth))
                      - textSum)
                     >> 1)
                     - arrowWidth,
                     -4);
               break;
         }

         if (GameCanvas.cursorPos == 0)
         {
            GameCanvas.cursorPos = 1;
            fitHeight += rowHeight;
         }

         if (GameCanvas.columnCount
             > GameCanvas.cursorPos)
         {
            extraGap = 10;
            GameCanvas.boxWidth =
               GameCanvas.minValue(
                  GameCanvas.boxWidth + 10,
                  GameCanvas.screenWidth);
            GameCanvas.boxHeight = fitHeight;
         }
         else
         {
            GameCanvas.scrollOffset = 0;
         }
         GameCanvas.boxX =
            GameCanvas.screenWidth
            - GameCanvas.boxWidth
            >> 1;
         GameCanvas.boxHeight =
            GameCanvas.minValue(
               GameCanvas.boxHeight,
               GameCanvas.maxPanelHeight);
         if (badgeSum > 0)
         {
            GameCanvas.valueX = GameCanvas.boxWidth
                                - badgeSum
                                - extraGap
                                + 5
                                - GameCanvas.columnOffset;
         }

         if (iconSum + arrowWidth > 0)
         {
            GameCanvas.iconSpacing = iconSum
                                     + arrowWidth;
         }
         GameCanvas.boxHeight =
            GameCanvas.minValue(
               GameCanvas.boxHeight + 10,
               GameCanvas.screenHeight);
         if (GameCanvas.actorImage != null
             && GameCanvas.actorState
                + GameCanvas.actorImage.getHeight()
                < GameCanvas.screenHeight
                  - GameCanvas.boxHeight)
         {
            int oldHeight = GameCanvas.boxHeight;
            GameCanvas.boxHeight =
               GameCanvas.screenHeight
               - (GameCanvas.actorState
                  + GameCanvas.actorImage
                     .getHeight());
            GameCanvas.contentTop +=
               (GameCanvas.boxHeight
                - oldHeight)
               >> 1;
         }
      }

      if (GameCanvas.menuSelection
          != GameCanvas.choiceIndex)
      {
         GameCanvas.menuSelection =
            GameCanvas.choiceIndex;
         GameCanvas.cursorShift = 0;
         GameCanvas.activeState = 1;
      }

      switch (GameCanvas.mode)
      {
         case 0:
         case 1:
            GameCanvas.boxY =
               GameCanvas.screenHeight
               - GameCanvas.boxHeight;
            break;
         default:
            GameCanvas.boxY =
               GameCanvas.screenHeight
               - GameCanvas.boxHeight
               >> 1;
            if (GameCanvas.mode == 3
                && GameCanvas.actorImage != null)
            {
               GameCanvas.boxY =
                  GameCanvas.screenHeight
                  - GameCanvas.boxHeight;
            }
            break;
      }
      int frameTop = GameCanvas.boxY;
      int frameHeight = GameCanvas.boxHeight;
      if (GameCanvas.charBuffer != null
          && GameCanvas.mode != 3)
      {
         frameTop += GameCanvas.hudData[8] + 2;
         frameHeight -=
            GameCanvas.hudData[8] + 2;
      }
      drawFrame(
         paint,
         -14713592,
         -400215,
         GameCanvas.boxX,
         frameTop,
         GameCanvas.boxWidth,
         frameHeight);

      if (GameCanvas.activeText != null)
      {
         GameCanvas.colors[2] = -29148;
         int hintY =
            GameCanvas.boxY
            + GameCanvas.boxHeight
            - GameCanvas.fontHeight(2);
         int hintWidth =
            GameCanvas.textWidth(
               2,
               GameCanvas.activeText,
               0,
               GameCanvas.activeText.length);
         int hintX;
         // text wider than the box scrolls back and forth
         if ((
            hintX =
            GameCanvas.boxWidth
            - 4
            - hintWidth
            >> 1)
            < 0)
         {
            hintX = 0;
            if ((GameCanvas.textShake +=
                 GameCanvas.shakeStep)
                    > hintWidth
                      - GameCanvas.boxWidth
                      + 5
                || GameCanvas.textShake
                   <= -5)
            {
               GameCanvas.shakeStep =
                  -GameCanvas.shakeStep;
            }
         }
         else
         {
            GameCanvas.textShake = 0;
         }
         int[] savedClip =
            GameCanvas.saveClip(paint);
         GameCanvas.pushClipRect(
            paint,
            GameCanvas.boxX + 3,
            hintY - 4,
            GameCanvas.boxWidth - 6,
            rowHeight);
         GameCanvas.drawText(
            2,
            GameCanvas.activeText,
            0,
            GameCanvas.activeText.length,
            GameCanvas.boxX
            + hintX
            - GameCanvas.textShake,
            hintY - 4);
         GameCanvas.restoreClip(
            paint,
            savedClip);
      }
      if (GameCanvas.charBuffer != null)
      {
         if (GameCanvas.mode != 3)
         {
            int titleSlot;
            int titleIndex =
               (titleSlot =
                   GameCanvas.hudData[13]);
            GameCanvas.colors[titleIndex] =
               -340127;
            GameCanvas.directGraphics.setARGBColor(
               -8014759);
            paint.fillRect(
               GameCanvas.boxX,
               GameCanvas.boxY,
               GameCanvas.boxWidth,
               GameCanvas.hudData[8] + 2);
            GameCanvas.directGraphics.setARGBColor(
               -14713592);
            paint.drawRect(
               GameCanvas.boxX,
               GameCanvas.boxY,
               GameCanvas.boxWidth - 1,
               GameCanvas.hudData[8] + 2);
            int savedShadow =
               GameCanvas.shadowColors[
                  titleSlot];
            GameCanvas.shadowColors[titleSlot] =
               Integer.MIN_VALUE;
            GameCanvas.drawLayoutText(
               GameCanvas.boxX
               + (GameCanvas.boxWidth
                  >> 1),
               GameCanvas.boxY + 2,
               16711935,
               9,
               GameCanvas.charBuffer,
               GameCanvas.hudData);
            GameCanvas.shadowColors[
               titleSlot] =
               savedShadow;
         }
         else
         {
            int titleSlot =
               GameCanvas.hudData[13];
            GameCanvas.colors[titleSlot] =
               -340127;
            GameCanvas.drawLayoutText(
               GameCanvas.screenWidth
               >> 1,
               GameCanvas.boxY
               + GameCanvas.contentTop,
               16711935,
               9,
               GameCanvas.charBuffer,
               GameCanvas.hudData);
            if (GameCanvas.background == null)
            {
               paint.setColor(0);
               paint.fillRect(
                  0,
                  GameCanvas.screenHeight,
                  GameCanvas.screenWidth,
                  0);
            }
         }

         GameCanvas.boxY +=
            GameCanvas.hudData[8];
      }

      int columnY = 0;
      if (GameCanvas.rows == 0)
      {
         GameCanvas.rows = 1;
      }
      int cellWidth;
      int cellX =
         -(cellWidth =
              (GameCanvas.boxWidth - 5)
              / GameCanvas.rows);
      if (GameCanvas.cursorCol
          >= GameCanvas.scrollOffset
             + GameCanvas.cursorPos)
      {
         GameCanvas.scrollOffset =
            GameCanvas.cursorCol
            - GameCanvas.cursorPos
            + 1;
      }
      else
      {
         if (GameCanvas.scrollOffset
             > GameCanvas.cursorCol)
         {
            GameCanvas.scrollOffset =
               GameCanvas.cursorCol;
         }
      }
      int rowInColumn = 0;
      for (int cell = 0;
           cell < GameCanvas.itemCount;
           cell++)
      {
         if (cell % GameCanvas.columnCount == 0)
         {
            rowInColumn = 0;
            columnY = 0;
            cellX += cellWidth;
         }
         // only rows inside the visible scroll window are drawn
         if (++rowInColumn - 1
             >= GameCanvas.scrollOffset)
         {
            if (rowInColumn
                > GameCanvas.scrollOffset
                     + GameCanvas.cursorPos)
            {
               continue;
            }
         }
         else
         {
            continue;
         }
         char[] line =
            GameCanvas.textLines[cell];
         int indent = 0;
         int cellLeft =
            GameCanvas.boxX
            + indent
            + 5
            + cellX
            + GameCanvas.columnOffset;
         int cellTop =
            GameCanvas.boxY
            + GameCanvas.contentTop
            + columnY;
         switch (GameCanvas.mode)
         {
            case 2:
               cellLeft +=
                  (cellWidth
                   - GameCanvas.textWidth(
                      1,
                      line,
                      0,
                      line.length))
                  >> 1;
               break;
            case 3:
               cellTop =
                  GameCanvas.screenHeight
                  - GameCanvas.fontHeight(1)
                  - 2;
               int slotOffset;
               cellWidth =
                  GameCanvas.textWidth(
                     1,
                     line,
                     0,
                     line.length)
                  + 4;
               cellLeft =
                  (slotOffset =
                      cell
                      * (GameCanvas.screenWidth
                         - cellWidth))
                  + 2;
               break;
         }

         int itemSpan = rowHeight;
         int iconDrop = 0;
         int textDrop = 1;
         short iconIndex;
         if ((iconIndex =
                 GameCanvas.itemData[cell]) >= 0)
         {
            if (iconIndex >= 0)
            {
               itemSpan =
                  GameCanvas.maxValue(
                     itemSpan,
                     GameCanvas.frameHeights[
                        iconIndex]);
               int halfGap;
               if ((halfGap =
                       (rowHeight
                        - GameCanvas.frameHeights[
                           iconIndex])
                       >> 1)
                   > 0)
               {
                  iconDrop = halfGap;
               }
               else
               {
                  textDrop = -halfGap + 1;
               }
            }
         }

         int spare = 0;
         if (cell
               == GameCanvas.choiceIndex
             && GameCanvas.mode != 3)
         {
            int selY =
               cellTop
               + (itemSpan
                  + GameCanvas.fontAscent(1)
                  - GameCanvas.arrowsImage
                     .getHeight()
                  >> 1)
               + 1
               - 2;
            int selX = cellLeft;
            int selExtra = 0;
            Graphics graphics = paint;
            if (GameCanvas.arrowsImage != null)
            {

               int[] clipState =
                  GameCanvas.saveClip(
                     graphics);
               GameCanvas.pushClipRect(
                  graphics,
                  selX,
                  selY,
                  GameCanvas.arrowsImage
                     == null
                      ? 0
                      : GameCanvas.arrowsImage
                            .getWidth()
                        >> 2,
                  GameCanvas.arrowsImage
                     .getHeight());
               graphics.drawImage(
                  GameCanvas.arrowsImage,
                  selX - selExtra,
                  selY,
                  20);
               GameCanvas.restoreClip(
                  graphics,
                  clipState);
            }
            int selWidth =
               GameCanvas.textWidth(
                  1,
                  GameCanvas.textLines[cell],
                  0,
                  GameCanvas.textLines[cell]
                     .length);
            int maxX;
            int selLimit =
               maxX = (GameCanvas.valueX > 0
                      ? GameCanvas.valueX
                        + GameCanvas.boxX
                      : GameCanvas.boxWidth
                        + GameCanvas.boxX)
                      - (cellLeft
                         + GameCanvas.iconSpacing)
                      - 3
                      - (GameCanvas.columnCount > GameCanvas.cursorPos
                         ? 8
                         : 0);

            if (GameCanvas.valueX > 0
                && GameCanvas.byteBuffer[cell]
                   == 0)
            {
               selLimit += GameCanvas.boxWidth
                           - GameCanvas.valueX;
            }

            // a selected label too wide for its row scrolls back and forth
            int overflow;
            if ((
                  overflow =
                  selWidth > selLimit
                  ? 1
                  : 0)
                  != 0
                && GameCanvas.boxWidth
                   == GameCanvas.screenWidth
                && GameCanvas.rows == 1)
            {
               if ((GameCanvas.cursorShift +=
                    GameCanvas.activeState)
                      > selWidth
                        - selLimit
                        + 5
                   || GameCanvas.cursorShift
                      <= -5)
               {
                  GameCanvas.activeState =
                     -GameCanvas.activeState;
               }
            }
            else
            {
               GameCanvas.cursorShift = 0;
            }
         }

         int labelColor =
            cell == GameCanvas.choiceIndex
             ? -29148
             : -340127;
         int inkColor =
            cell == GameCanvas.choiceIndex
             ? -3699200
             : -11101163;
         if (GameCanvas.flagTable[cell])
         {
            inkColor = -2894893;
            labelColor = -2894893;
         }

         if (GameCanvas.mode == 3)
         {
            labelColor = -340127;
            if (GameCanvas.flagTable[cell])
            {
               labelColor = -2894893;
            }
         }

         GameCanvas.colors[1] = labelColor;

         if (iconIndex >= 0)
         {
            int imageWidth;
            int imageX =
               (imageWidth =
                  GameCanvas.arrowsImage == null
                   ? 0
                   : GameCanvas.arrowsImage.getWidth()
                      >> 2)
               + (2
                  + (GameCanvas.iconSpacing
                     - imageWidth
                     - GameCanvas.frameWidths[
                        iconIndex]
                     >> 1));
            if (cell
                    != GameCanvas.choiceIndex
                  || GameCanvas.active)
            {
               if (GameCanvas.flagTable[cell])
               {
                  paint.drawImage(
                     GameCanvas.frameImages
                        [1][iconIndex],
                     cellLeft + imageX,
                     cellTop + iconDrop,
                     20);
               }
               else
               {
                  paint.drawImage(
                     GameCanvas.frameImages
                        [0][iconIndex],
                     cellLeft + imageX,
                     cellTop + iconDrop,
                     20);
               }
            }
         }

         columnY += itemSpan + 1;
         if (GameCanvas.mode != 3)
         {

            GameCanvas.pushClipRect(
               paint,
               cellLeft
               + GameCanvas.iconSpacing,
               cellTop,
               (GameCanvas.valueX > 0
                && GameCanvas.byteBuffer[cell]
                   != 0
                && GameCanvas.byteBuffer
                      [cell]
                   != 4
                 ? GameCanvas.valueX
                   + GameCanvas.boxX
                 : GameCanvas.boxWidth
                   + GameCanvas.boxX)
               - (cellLeft
                  + GameCanvas.iconSpacing)
               - 3
               - (GameCanvas.columnCount > GameCanvas.cursorPos
                  ? 8
                  : 0),
               rowHeight << 1);
         }
         else
         {

            GameCanvas.pushClipRect(
               paint,
               0,
               0,
               GameCanvas.screenWidth,
               GameCanvas.screenHeight);
         }
         if (cell
                != GameCanvas.choiceIndex
             || GameCanvas.active)
         {
            GameCanvas.drawText(
               1,
               line,
               0,
               line.length,
               cellLeft
               + GameCanvas.iconSpacing
               - (cell == GameCanvas.choiceIndex
                  ? GameCanvas.cursorShift
                  : 0),
               cellTop + textDrop);
         }

         int textDropY = textDrop;
         GameCanvas.pushClipRect(
            paint,
            0,
            0,
            GameCanvas.screenWidth,
            GameCanvas.screenHeight);

         GameCanvas.directGraphics.setARGBColor(
            inkColor);
         int markerSize =
            GameCanvas.minValue(
               rowHeight,
               12)
            - 2;
         int markerOffset =
            GameCanvas.maxValue(
               rowHeight
               - markerSize,
               0)
            >> 1;
         switch (GameCanvas.byteBuffer[cell])
         {
            case 1:
               int rightSpace;
               int markerShift;
               if ((
                     rightSpace =
                     GameCanvas.boxWidth
                     - GameCanvas.valueX)
                     > 40)
               {
                  markerShift = 20;
               }
               else
               {
                  markerShift = 0;
               }

               paint.drawRect(
                  GameCanvas.valueX
                  + GameCanvas.boxX
                  + markerShift,
                  cellTop
                  + textDropY
                  + markerOffset,
                  markerSize,
                  markerSize);
               if (GameCanvas.itemValue[cell]
                   != 0)
               {
                  paint.drawLine(
                     GameCanvas.valueX
                     + GameCanvas.boxX
                     + 2
                     + markerShift,
                     cellTop
                     + 2
                     + textDropY
                     + markerOffset,
                     GameCanvas.valueX
                     + GameCanvas.boxX
                     - 2
                     + markerSize
                     + markerShift,
                     cellTop
                     - 2
                     + markerSize
                     + textDropY
                     + markerOffset);
                  paint.drawLine(
                     GameCanvas.valueX
                     + GameCanvas.boxX
                     + 2
                     + markerShift,
                     cellTop
                     - 2
                     + markerSize
                     + textDropY
                     + markerOffset,
                     GameCanvas.valueX
                     + GameCanvas.boxX
                     - 2
                     + markerSize
                     + markerShift,
                     cellTop
                     + 2
                     + textDropY
                     + markerOffset);
               }
               break;
            case 3:
               GameCanvas.drawNumber(
                  1,
                  GameCanvas.itemValue[cell],
                  30
                  / GameCanvas.charWidth2(
                     1,
                     '0'),
                  GameCanvas.valueX
                  + GameCanvas.boxX,
                  cellTop + textDropY,
                  false,
                  false);
               break;
            case 4:
               GameCanvas.colors[2] = inkColor;
               GameCanvas.drawNumber(
                  2,
                  GameCanvas.itemValue[cell],
                  30
                  / GameCanvas.charWidth2(
                     2,
                     '0'),
                  cellLeft
                  + 17 - 5,
                  cellTop
                  + textDropY + 6 - 6,
                  false,
                  false);
               break;
            case 2:
               paint.drawRect(
                  GameCanvas.valueX
                  + GameCanvas.boxX,
                  cellTop
                  + textDropY
                  + markerOffset,
                  30,
                  markerSize);
               short barValue =
                  GameCanvas.itemValue[cell];
               // upper half holds the maximum, lower half the minimum
               int barMax =
                  GameCanvas.itemMaxValues[
                     cell]
                  >> 16;
               short barMin =
                  (short)GameCanvas
                     .itemMaxValues[
                     cell];
               int barFill =
                  27
                  * (barValue - barMin)
                  / (barMax - barMin);
               paint.fillRect(
                  GameCanvas.valueX
                  + GameCanvas.boxX
                  + 2,
                  cellTop
                  + 2
                  + textDropY
                  + markerOffset,
                  barFill,
                  markerSize - 3);
               break;
         }
      }
      if (GameCanvas.columnCount
          > GameCanvas.cursorPos)
      {
         paint.setColor(-14713592);
         int scrollHeight = GameCanvas.boxHeight;
         if (GameCanvas.charBuffer != null)
         {
            scrollHeight -=
               GameCanvas.hudData[8];
         }
         if (GameCanvas.activeText != null)
         {
            scrollHeight -=
               GameCanvas.fontHeight(2);
         }
         paint.drawRect(
            GameCanvas.boxX
            + GameCanvas.boxWidth
            - 9,
            GameCanvas.boxY + 5,
            6,
            scrollHeight - 10);
         int thumbHeight =
            ((scrollHeight
              - 13)
             * GameCanvas.cursorPos
             + GameCanvas.columnCount
             - 1)
            / GameCanvas.columnCount;
         int thumbTop =
            (scrollHeight
             - 13)
            * GameCanvas.scrollOffset
            / GameCanvas.columnCount;
         paint.setColor(-8014759);
         paint.fillRect(
            GameCanvas.boxX
            + GameCanvas.boxWidth
            - 7,
            GameCanvas.boxY
            + 7
            + thumbTop,
            3,
            thumbHeight);
      }
   }

}
