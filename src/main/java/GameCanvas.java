import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas
   extends FullCanvas
   implements Runnable
{
   private static long animationStartTime;
   private static int animDuration;
   private static int animElapsed;
   private static int animSteps;
   private static int animStep;
   private static int animDelta;
   private static boolean animDone;
   private static int animStart;
   private static int animEnd;
   private static int animValue;
   private static Object[][] imageBanks;
   private static int[] bankCounts;
   private static int[] fontSpecs =
   new int[] { 8, 264, 8, 256 };
   private static int[] fontHeights = new int[4];
   private static int yesTextId = 3;
   private static int noTextId = 1;
   private static int confirmTextId = 2;
   private static int cancelTextId = 0;
   private static Image arrowsImage;
   private static int menuSelection;
   private static int cursorShift = 0;
   private static int cursorShiftStep = 1;
   private static boolean selectionVisible = true;
   private static byte[] opFlags;
   private static long scriptTimerStart;
   private static int transitionType;
   private static boolean transitionStarted;
   private static int transitionState;
   private static boolean transitionBlank;
   private static boolean lastTransitionBlank;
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
   private static int timerResolution;
   private static int frameDebt;
   private static long lastFrameTime;
   private static long sessionTime;
   private static long elapsedTime;
   private static int gamesStarted;
   private static volatile int heldKeyCode = -99999;
   private static volatile int gameKey = 0;
   private static volatile int lastKeyCode = -99999;
   private static volatile int currentKey = 0;
   private static int sleepScale = 1024;
   private static volatile boolean paintSkipped = true;
   private static volatile boolean painting = false;
   private static short[][] drawList;
   private static int drawCount = -1;
   private static boolean hideScene;
   private static int textColor;
   private static int originX;
   private static int originY;
   private static int extentX;
   private static int extentY;
   private static int viewClipX;
   private static int viewClipY;
   private static int viewClipWidth;
   private static int viewClipHeight;
   private static Object[] drawImages;
   private static int drawImageCount = -1;
   private static int[] archiveOffsets;
   private static DataInputStream archiveStream;
   private static int archivePosition = -1;
   private static String archiveName;
   private static char[] boxText;
   private static int[] boxLayout;
   private static int nextUpdateDelay;
   private static char[] hintText;
   private static int hintScroll;
   private static int hintScrollStep;
   private static char[][] itemLabels;
   private static short[] itemIds;
   private static short[] itemIcons;
   private static int iconSpacing;
   private static boolean[] itemDisabled;
   private static byte[] itemKinds;
   private static short[] itemValue;
   private static int[] itemRanges;
   private static int[] itemLinks;
   private static int highlightScript;
   private static int choiceIndex;
   private static int itemCount;
   private static int columnCount;
   private static int cursorPos;
   private static int scrollOffset;
   private static int menuMode;
   private static int rows;
   private static int valueX;
   private static int contentTop;
   private static int boxWidth;
   private static int boxHeight;
   private static int boxX;
   private static int boxY;
   private static int maxPanelHeight;
   private static int columnOffset;
   private static boolean dialogOpen = false;
   private static boolean panelPinned;
   private static int dismissKey = -999;
   private static int cursorCol;
   private static int cursorRow;
   private static int fillColor;
   private static int edgeColor;
   private static int boxTextColor;
   private static int previousGameState;
   private static boolean clearItemsOnExit;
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
   private static int[][] landingStacks = new int[16][15];
   private static int[] landingTop = new int[16];
   private static short[][] cellGrid = new short[16][16];
   private static int[] readPos = new int[16];
   private static byte[] bytecode;
   private static int codeLength;
   private static short[][] stacks = new short[16][];
   private static int[] stackTop = new int[16];
   private static int[] frameBase = new int[16];
   private static boolean abortRequested;
   private static int activeCount;
   private static volatile boolean exitFlag;
   private static short[] variables;
   private static byte[] flagBits;
   private static short[][] cellData;
   private static short[] taskQueue;
   private static int queueTail;
   private static int queueHead;
   private static boolean triggersEnabled = true;
   private static byte[][] midiTracks;
   private static boolean soundOn = false;
   private static boolean musicEnabled = false;
   private static long songPosition = -1L;
   private static int currentSong = -1;
   private static int requestedSong = -1;
   private static int lastSong = -1;
   private static long songStartTime;
   private static char[][] extraStrings = new char[10][];
   private static int extraStringCount = 0;
   private static char[][] stringPool;
   private static StringBuffer outputBuf = new StringBuffer();
   private static int[] delayTable = new int[] { 750, 500, 250 };
   private static int basePageDelay = 3 * GameCanvas.delayTable[1];
   private static int wordDelay = GameCanvas.delayTable[1];
   private static char[] dashChars = new char[] { '-' };
   private static Font[] fonts;
   private static int[] colors;
   private static int[] shadowColors;
   private static char[] digitBuffer;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   private static int randomIndex = 0;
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
   private static boolean pauseShown;
   private static Image[][] iconImages;
   private static int[] iconWidths;
   private static int[] iconHeights;
   private static boolean quitRequested;
   private static int loadProgress;
   private static Image sceneImage;
   private static int sceneImageId;
   private static boolean sceneImageSmall;
   private static int sceneWidth;
   private static int sceneHeight;
   private static int currentScene = -1;
   private static int currentObject = -1;
   private static int currentObjectRow = 0;
   private static int highlightedObject = -1;
   private static boolean noAction;
   private static char[] objectLabel;
   private static int menuOffset = 0;
   private static Image portraitImage;
   private static int portraitIndex;
   private static int portraitX;
   private static int portraitY = -1;
   private static int portraitStyle;
   private static boolean inputLocked;
   private static char[][] expansions = new char[11][];
   private static int[][][] sceneObjects;
   private static int[] cursorData;
   private static int cursorType;
   private static boolean markerVisible;
   private static Image cursorImage;
   private static int[] altRow;
   private static int[] sizeCodes = new int[] { 1, 1, 4, 1, 2 };
   private static int[] sceneTable;
   private static boolean countingDisabled = false;
   private static int[] pendingAmounts;
   private static int[] pendingTimers;
   private static int messageTimer;
   private static char[] messageLeft;
   private static char[] messageRight;
   private static int messageRightWidth;
   private static int[] pendingVars = new int[] { -1, 37, 42, 33, 32, 31, 43, 38 };
   // time of day as hours * 100 + minutes
   private static int clockTime;
   // elapsed days
   private static int clockDays;
   private static boolean newGamePending;
   private static int clockFormat = 24;
   private static char[][] statusTexts = new char[10][];
   private static int counterVar;
   private static int counterLabel;
   private static int counterTimer;
   private static int focusIndex = -1;
   private static int phase = 0;
   private static int pulseStep = 1;
   private static int startCount = 0;
   private static int endCount = 0;
   private static int stepCount = 0;
   private static int statusTimer = 0;
   private static String[] bankResources = new String[]
   { "/RSP.bin", "/ARM.bin", "/DAN.bin", "/POT.bin", "/INT.bin", "/CLA.bin" };
   private static int blinkTimer;
   private static boolean blinkOn = false;
   private static int colonWidth = -1;
   private static int statusLayout = 0;
   /**
    * All of this state is static: there is a single canvas, and the script interpreter and the UI
    * share it without locking, apart from the volatile key and thread fields.
    */
   private static int savedStatusLayout;
   // each entry: low 16 bits label index, bits 16-23 item kind, bits 24-27 alignment, bits 28-31 bottom bar
   private static int[][] statusLayouts = new int[][]
   {
      { 67108865, 0, 134217730, -2147483640, -2013265917 },
      { 5, -2147483639, -2013265914 },
      { 3, 134348800 },
      { 67108865, 0, 134217730, -2147483640, -2013265917 }
   };
   private static int[] barLeft = new int[2];
   private static int[] barRight = new int[2];
   private static int shakeOffset = 0;
   private static int shakeDir = 1;

   private static void startAnimation(
      int start,
      int end,
      int duration,
      int steps)
   {
      GameCanvas.animationStartTime = System.currentTimeMillis();
      GameCanvas.animStart = start;
      GameCanvas.animValue = start;
      GameCanvas.animEnd = end;
      GameCanvas.animDone = false;
      GameCanvas.animDuration = duration;
      GameCanvas.animSteps = steps;
      GameCanvas.animStep = 0;
      GameCanvas.animDelta =
         (steps > 0)
          ? (GameCanvas.animEnd
             - GameCanvas.animStart)
             / steps
          : (GameCanvas.animEnd
             - GameCanvas.animStart);
   }

   /**
    * Advances the interpolated animation value using the last start/end values recorded by startAnimation().
    *
    * @return Current interpolated value based on progress.
    */
   private static int advanceAnimation()
   {
      GameCanvas.animStep++;
      GameCanvas.animElapsed =
         (int)(System.currentTimeMillis()
               - GameCanvas.animationStartTime);

      if (GameCanvas.animSteps > 0)
      {
         GameCanvas.animValue +=
            GameCanvas.animDelta;
         GameCanvas.animDone =
            GameCanvas.animStep >= GameCanvas.animSteps;
      }
      else
      {
         GameCanvas.animValue =
            GameCanvas.animStart
            + (GameCanvas.animElapsed
               * GameCanvas.animDelta)
            / GameCanvas.animDuration;
         GameCanvas.animDone =
            GameCanvas.animElapsed >= GameCanvas.animDuration;
      }

      if (GameCanvas.animDone)
      {
         GameCanvas.animValue = GameCanvas.animEnd;
      }

      return GameCanvas.animValue;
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
                 / 176));
   }

   /**
    * Initializes fonts and their colors from the packed face/style/size specs.
    */
   private static void initFonts()
   {
      GameCanvas.colors = new int[4];
      GameCanvas.fonts = new Font[4];
      GameCanvas.shadowColors = new int[4];

      for (int index = 0; index < 4; index++)
      {
         int fontIndex = GameCanvas.fontSpecs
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
         GameCanvas.fontHeights[index] =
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
   private static void slidePortrait(
      boolean show)
   {
      if (GameCanvas.portraitImage != null)
      {
         if (show)
         {
            if ((GameCanvas.portraitStyle & 1)
                == 0)
            {
               GameCanvas.startAnimation(
                  GameCanvas.portraitX =
                     -GameCanvas.portraitImage
                         .getWidth(),
                  0,
                  500,
                  0);

               while (!GameCanvas.animDone)
               {
                  GameCanvas.portraitX =
                     GameCanvas.stepAnimation(50);

                  GameCanvas.tickAndToggle(50);
               }

               GameCanvas.portraitY = -1;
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
               & (((GameCanvas.portraitStyle
                    & 2)
                   == 0)
                  ? 1
                  : 0);
            if ((GameCanvas.portraitStyle & 4)
                != 0)
            {
               canSlide &=
                  !GameCanvas.panelPinned ? 1 : 0;
            }

            if (canSlide != 0)
            {
               GameCanvas.startAnimation(
                  GameCanvas.portraitX,
                  -GameCanvas.portraitImage
                      .getWidth(),
                  300,
                  0);

               while (!GameCanvas.animDone)
               {
                  GameCanvas.portraitX =
                     GameCanvas.stepAnimation(50);

                  GameCanvas.tickAndToggle(50);
               }

               GameCanvas.portraitY = -1;
               GameCanvas.portraitImage = null;
            }
         }
      }
   }

   private static void paintItemList()
   {
      if (GameCanvas.itemLabels == null)
      {
         return;
      }

      Graphics g = gfx;
      GameCanvas.pushClipRect(
         g,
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
            if (GameCanvas.portraitImage != null)
            {
               GameCanvas.maxPanelHeight =
                  GameCanvas.screenHeight
                  - (GameCanvas.portraitY
                     + (GameCanvas.portraitImage
                        .getHeight()
                        / 3));
               if (GameCanvas.boxText != null)
               {
                  GameCanvas.nextUpdateDelay =
                     (GameCanvas.boxLayout =
                        GameCanvas.layoutText(
                           GameCanvas.boxText,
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
            (GameCanvas.menuMode != 3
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
         if (GameCanvas.boxText != null)
         {
            GameCanvas.boxHeight +=
               GameCanvas.boxLayout[8];
            GameCanvas.boxWidth =
               GameCanvas.maxValue(
                  GameCanvas.boxWidth,
                  GameCanvas.boxLayout[5]);
         }

         if (GameCanvas.hintText != null)
         {
            GameCanvas.boxHeight +=
               GameCanvas.fontHeight(2);
         }

         int fitHeight = GameCanvas.boxHeight;
         if (GameCanvas.menuMode != 3)
         {
            for (int index = 0;
                 index < GameCanvas.itemCount;
                 index++)
            {
               char[] line =
                  GameCanvas.itemLabels[index];
               int lineWidth =
                  GameCanvas.textWidth(
                     1,
                     line,
                     0,
                     line.length);
               int rowSpan = rowHeight;
               if (GameCanvas.itemIcons[index] >= 0)
               {
                  short itemIndex =
                     GameCanvas.itemIcons[index];
                  iconSum =
                     GameCanvas.maxValue(
                        iconSum,
                        5
                        + GameCanvas.iconWidths[
                           itemIndex]);
                  rowSpan =
                     GameCanvas.maxValue(
                        rowSpan,
                        GameCanvas.iconHeights[
                           itemIndex]);
               }

               if (GameCanvas.itemKinds[index]
                   == 1)
               {
                  badgeSum =
                     GameCanvas.maxValue(
                        badgeSum,
                        20);
               }
               else if (GameCanvas.itemKinds[index]
                        == 2
                        || GameCanvas.itemKinds[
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

         if (GameCanvas.menuMode != 1
             && GameCanvas.portraitImage != null)
         {
            GameCanvas.boxWidth =
               GameCanvas.screenWidth;
         }

         switch (GameCanvas.menuMode)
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
                  if (GameCanvas.boxText != null)
                  {
                     GameCanvas.boxHeight -=
                        GameCanvas.boxLayout[8];
                  }
                  if (GameCanvas.hintText != null)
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
                  if (GameCanvas.portraitImage != null)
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
                  if (GameCanvas.boxText != null)
                  {
                     GameCanvas.boxHeight +=
                        GameCanvas.boxLayout[7];
                  }
                  if (GameCanvas.hintText != null)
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
         if (GameCanvas.portraitImage != null
             && GameCanvas.portraitY
                + GameCanvas.portraitImage.getHeight()
                < GameCanvas.screenHeight
                  - GameCanvas.boxHeight)
         {
            int oldHeight = GameCanvas.boxHeight;
            GameCanvas.boxHeight =
               GameCanvas.screenHeight
               - (GameCanvas.portraitY
                  + GameCanvas.portraitImage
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
         GameCanvas.cursorShiftStep = 1;
      }

      switch (GameCanvas.menuMode)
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
            if (GameCanvas.menuMode == 3
                && GameCanvas.portraitImage != null)
            {
               GameCanvas.boxY =
                  GameCanvas.screenHeight
                  - GameCanvas.boxHeight;
            }
            break;
      }
      int frameTop = GameCanvas.boxY;
      int frameHeight = GameCanvas.boxHeight;
      if (GameCanvas.boxText != null
          && GameCanvas.menuMode != 3)
      {
         frameTop += GameCanvas.boxLayout[8] + 2;
         frameHeight -=
            GameCanvas.boxLayout[8] + 2;
      }
      drawFrame(
         g,
         -14713592,
         -400215,
         GameCanvas.boxX,
         frameTop,
         GameCanvas.boxWidth,
         frameHeight);

      if (GameCanvas.hintText != null)
      {
         GameCanvas.colors[2] = -29148;
         int hintY =
            GameCanvas.boxY
            + GameCanvas.boxHeight
            - GameCanvas.fontHeight(2);
         int hintWidth =
            GameCanvas.textWidth(
               2,
               GameCanvas.hintText,
               0,
               GameCanvas.hintText.length);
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
            if ((GameCanvas.hintScroll +=
                 GameCanvas.hintScrollStep)
                    > hintWidth
                      - GameCanvas.boxWidth
                      + 5
                || GameCanvas.hintScroll
                   <= -5)
            {
               GameCanvas.hintScrollStep =
                  -GameCanvas.hintScrollStep;
            }
         }
         else
         {
            GameCanvas.hintScroll = 0;
         }
         int[] savedClip =
            GameCanvas.saveClip(g);
         GameCanvas.pushClipRect(
            g,
            GameCanvas.boxX + 3,
            hintY - 4,
            GameCanvas.boxWidth - 6,
            rowHeight);
         GameCanvas.drawText(
            2,
            GameCanvas.hintText,
            0,
            GameCanvas.hintText.length,
            GameCanvas.boxX
            + hintX
            - GameCanvas.hintScroll,
            hintY - 4);
         GameCanvas.restoreClip(
            g,
            savedClip);
      }
      if (GameCanvas.boxText != null)
      {
         if (GameCanvas.menuMode != 3)
         {
            int titleSlot =
               GameCanvas.boxLayout[13];
            GameCanvas.colors[titleSlot] =
               -340127;
            GameCanvas.directGraphics.setARGBColor(
               -8014759);
            g.fillRect(
               GameCanvas.boxX,
               GameCanvas.boxY,
               GameCanvas.boxWidth,
               GameCanvas.boxLayout[8] + 2);
            GameCanvas.directGraphics.setARGBColor(
               -14713592);
            g.drawRect(
               GameCanvas.boxX,
               GameCanvas.boxY,
               GameCanvas.boxWidth - 1,
               GameCanvas.boxLayout[8] + 2);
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
               GameCanvas.boxText,
               GameCanvas.boxLayout);
            GameCanvas.shadowColors[
               titleSlot] =
               savedShadow;
         }
         else
         {
            int titleSlot =
               GameCanvas.boxLayout[13];
            GameCanvas.colors[titleSlot] =
               -340127;
            GameCanvas.drawLayoutText(
               GameCanvas.screenWidth
               >> 1,
               GameCanvas.boxY
               + GameCanvas.contentTop,
               16711935,
               9,
               GameCanvas.boxText,
               GameCanvas.boxLayout);
            if (GameCanvas.background == null)
            {
               g.setColor(0);
               g.fillRect(
                  0,
                  GameCanvas.screenHeight,
                  GameCanvas.screenWidth,
                  0);
            }
         }

         GameCanvas.boxY +=
            GameCanvas.boxLayout[8];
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
            GameCanvas.itemLabels[cell];
         int cellLeft =
            GameCanvas.boxX
            + 5
            + cellX
            + GameCanvas.columnOffset;
         int cellTop =
            GameCanvas.boxY
            + GameCanvas.contentTop
            + columnY;
         switch (GameCanvas.menuMode)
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
               cellWidth =
                  GameCanvas.textWidth(
                     1,
                     line,
                     0,
                     line.length)
                  + 4;
               cellLeft =
                  cell
                  * (GameCanvas.screenWidth
                     - cellWidth)
                  + 2;
               break;
         }

         int itemSpan = rowHeight;
         int iconDrop = 0;
         int textDrop = 1;
         short iconIndex;
         if ((iconIndex =
                 GameCanvas.itemIcons[cell]) >= 0)
         {
            if (iconIndex >= 0)
            {
               itemSpan =
                  GameCanvas.maxValue(
                     itemSpan,
                     GameCanvas.iconHeights[
                        iconIndex]);
               int halfGap;
               if ((halfGap =
                       (rowHeight
                        - GameCanvas.iconHeights[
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

         if (cell
               == GameCanvas.choiceIndex
             && GameCanvas.menuMode != 3)
         {
            int selY =
               cellTop
               + (itemSpan
                  + GameCanvas.fontAscent(1)
                  - (GameCanvas.arrowsImage == null
                      ? 0
                      : GameCanvas.arrowsImage
                     .getHeight())
                  >> 1)
               + 1
               - 2;
            int selX = cellLeft;
            if (GameCanvas.arrowsImage != null)
            {

               int[] clipState =
                  GameCanvas.saveClip(
                     g);
               GameCanvas.pushClipRect(
                  g,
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
               g.drawImage(
                  GameCanvas.arrowsImage,
                  selX,
                  selY,
                  Graphics.TOP | Graphics.LEFT);
               GameCanvas.restoreClip(
                  g,
                  clipState);
            }
            int selWidth =
               GameCanvas.textWidth(
                  1,
                  GameCanvas.itemLabels[cell],
                  0,
                  GameCanvas.itemLabels[cell]
                     .length);
            int selLimit =
               (GameCanvas.valueX > 0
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
                && GameCanvas.itemKinds[cell]
                   == 0)
            {
               selLimit += GameCanvas.boxWidth
                           - GameCanvas.valueX;
            }

            // a selected label too wide for its row scrolls back and forth
            if (selWidth > selLimit
                && GameCanvas.boxWidth
                   == GameCanvas.screenWidth
                && GameCanvas.rows == 1)
            {
               if ((GameCanvas.cursorShift +=
                    GameCanvas.cursorShiftStep)
                      > selWidth
                        - selLimit
                        + 5
                   || GameCanvas.cursorShift
                      <= -5)
               {
                  GameCanvas.cursorShiftStep =
                     -GameCanvas.cursorShiftStep;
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
         if (GameCanvas.itemDisabled[cell])
         {
            inkColor = -2894893;
            labelColor = -2894893;
         }

         if (GameCanvas.menuMode == 3)
         {
            labelColor = -340127;
            if (GameCanvas.itemDisabled[cell])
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
                     - GameCanvas.iconWidths[
                        iconIndex]
                     >> 1));
            if (cell
                    != GameCanvas.choiceIndex
                  || GameCanvas.selectionVisible)
            {
               if (GameCanvas.itemDisabled[cell])
               {
                  g.drawImage(
                     GameCanvas.iconImages
                        [1][iconIndex],
                     cellLeft + imageX,
                     cellTop + iconDrop,
                     Graphics.TOP | Graphics.LEFT);
               }
               else
               {
                  g.drawImage(
                     GameCanvas.iconImages
                        [0][iconIndex],
                     cellLeft + imageX,
                     cellTop + iconDrop,
                     Graphics.TOP | Graphics.LEFT);
               }
            }
         }

         columnY += itemSpan + 1;
         if (GameCanvas.menuMode != 3)
         {

            GameCanvas.pushClipRect(
               g,
               cellLeft
               + GameCanvas.iconSpacing,
               cellTop,
               (GameCanvas.valueX > 0
                && GameCanvas.itemKinds[cell]
                   != 0
                && GameCanvas.itemKinds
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
               g,
               0,
               0,
               GameCanvas.screenWidth,
               GameCanvas.screenHeight);
         }
         if (cell
                != GameCanvas.choiceIndex
             || GameCanvas.selectionVisible)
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

         GameCanvas.pushClipRect(
            g,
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
         switch (GameCanvas.itemKinds[cell])
         {
            case 1:
               int markerShift;
               if (GameCanvas.boxWidth
                   - GameCanvas.valueX
                   > 40)
               {
                  markerShift = 20;
               }
               else
               {
                  markerShift = 0;
               }

               g.drawRect(
                  GameCanvas.valueX
                  + GameCanvas.boxX
                  + markerShift,
                  cellTop
                  + textDrop
                  + markerOffset,
                  markerSize,
                  markerSize);
               if (GameCanvas.itemValue[cell]
                   != 0)
               {
                  g.drawLine(
                     GameCanvas.valueX
                     + GameCanvas.boxX
                     + 2
                     + markerShift,
                     cellTop
                     + 2
                     + textDrop
                     + markerOffset,
                     GameCanvas.valueX
                     + GameCanvas.boxX
                     - 2
                     + markerSize
                     + markerShift,
                     cellTop
                     - 2
                     + markerSize
                     + textDrop
                     + markerOffset);
                  g.drawLine(
                     GameCanvas.valueX
                     + GameCanvas.boxX
                     + 2
                     + markerShift,
                     cellTop
                     - 2
                     + markerSize
                     + textDrop
                     + markerOffset,
                     GameCanvas.valueX
                     + GameCanvas.boxX
                     - 2
                     + markerSize
                     + markerShift,
                     cellTop
                     + 2
                     + textDrop
                     + markerOffset);
               }
               break;
            case 3:
               GameCanvas.drawNumber(
                  1,
                  GameCanvas.itemValue[cell],
                  30
                  / GameCanvas.charWidth(
                     1,
                     '0'),
                  GameCanvas.valueX
                  + GameCanvas.boxX,
                  cellTop + textDrop,
                  false,
                  false);
               break;
            case 4:
               GameCanvas.colors[2] = inkColor;
               GameCanvas.drawNumber(
                  2,
                  GameCanvas.itemValue[cell],
                  30
                  / GameCanvas.charWidth(
                     2,
                     '0'),
                  cellLeft
                  + 17 - 5,
                  cellTop
                  + textDrop + 6 - 6,
                  false,
                  false);
               break;
            case 2:
               g.drawRect(
                  GameCanvas.valueX
                  + GameCanvas.boxX,
                  cellTop
                  + textDrop
                  + markerOffset,
                  30,
                  markerSize);
               short barValue =
                  GameCanvas.itemValue[cell];
               // upper half holds the maximum, lower half the minimum
               int barMax =
                  GameCanvas.itemRanges[
                     cell]
                  >> 16;
               short barMin =
                  (short)GameCanvas
                     .itemRanges[
                     cell];
               int barFill =
                  27
                  * (barValue - barMin)
                  / (barMax - barMin);
               g.fillRect(
                  GameCanvas.valueX
                  + GameCanvas.boxX
                  + 2,
                  cellTop
                  + 2
                  + textDrop
                  + markerOffset,
                  barFill,
                  markerSize - 3);
               break;
         }
      }
      if (GameCanvas.columnCount
          > GameCanvas.cursorPos)
      {
         g.setColor(-14713592);
         int scrollHeight = GameCanvas.boxHeight;
         if (GameCanvas.boxText != null)
         {
            scrollHeight -=
               GameCanvas.boxLayout[8];
         }
         if (GameCanvas.hintText != null)
         {
            scrollHeight -=
               GameCanvas.fontHeight(2);
         }
         g.drawRect(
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
         g.setColor(-8014759);
         g.fillRect(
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


  private static void tickAndToggle(int elapsed) {
    updateTimers(elapsed);
    // Blink toggles only on layer 2 with zero columns.
    if (activeLayer == 2 && columnCount == 0)
      selectionVisible = !selectionVisible; 
  }
  
  private static void runHighlightScript(int script, int id) {
    if (script >= 0) {
      int slot = findFreeSlot();
      if (slot >= 0)
        cellGrid[slot][3] = (short)id; 
      scheduleTask(script, true, slot, false);
    } 
  }
  
  private static int setModeAndState(int state, int layer) {
    int previousState = gameState;
    activeLayer = layer;
    gameState = state;
    return previousState;
  }
  
  private static void flashSelection() {
    startAnimation(0, 3, 160, -1);
    while (!animDone) {
      // Flickers the selection on each animation step until the animation ends, then
      // leaves it on.
      selectionVisible = (stepAnimation(20) & 1) == 1;
      tickAndToggle(20);
    } 
    selectionVisible = true;
  }
  
  private static void savePrefs() {
    focusIndex = -1;
    repaintCanvas();
    DataOutputStream stream = openOutputStream("prefs", false);
    try {
      // The order is: 1 flag byte, 3 shorts from variables 16–18, the games-started count, then the two times.
      // loadPrefs reads them back in this same order.
      stream.write(flagBits, 0, 1);
      for (int var = 0; var < 3; var++)
        stream.writeShort(variables[var + 16]); 
      stream.writeInt(gamesStarted);
      stream.writeLong(elapsedTime);
      stream.writeLong(sessionTime);
      flushRecord();
    } catch (Exception exception) {}
    focusIndex = -1;
  }
  
  private static boolean loadPrefs() {
    DataInputStream stream = openInputStream("prefs");
    if (stream == null)
      return false; 
    // A read failure partway through returns false, but any values already applied stay in place.
    boolean ok = true;
    try {
      byte[] flagByte = new byte[1];
      stream.readFully(flagByte);
      // Only flags 0–7 live in the prefs byte. loadGame restores flag 8 onward from the game
      // record.
      for (int i = 0; i < 8; i++)
        setFlag(i, ((flagByte[i >> 3] & 1 << (i & 0x7)) != 0), true); 
      for (int j = 0; j < 3; j++)
        setValue(j + 16, stream.readShort(), true); 
      gamesStarted = stream.readInt();
      elapsedTime = stream.readLong();
      sessionTime = stream.readLong();
    } catch (Exception exception) {
      ok = false;
    } 
    return ok;
  }
  
  private static void loadGame() {
    DataInputStream stream = openInputStream("game");
    if (stream == null)
      return; 
    try {
      byte[] flagBytes = new byte[flagBits.length - 1];
      stream.readFully(flagBytes);
      // The first game-record byte holds flags 8–15, which is why the byte index is offset by 8.
      for (int i = 8; i < flagBits.length << 3; i++) {
        int b = i - 8 >> 3;
        setFlag(i, ((flagBytes[b] & 1 << (i & 0x7)) != 0), true);
      } 
      // Variables 0–18 and the last 19 slots are not restored from the game record.
      for (int var = 19; var < variables.length - 3 - 16; var++)
        setValue(var, stream.readShort(), true); 
      short listCount;
      cellData = new short[listCount = stream.readShort()][];
      for (int list = 0; list < listCount; list++) {
        short size = stream.readShort();
        cellData[list] = new short[size];
        for (int cell = 0; cell < size; cell++)
          cellData[list][cell] = stream.readShort(); 
      } 
      // At most 10 strings fit in the strings array. A larger count throws, and the exception is
      // swallowed after partial loading.
      extraStringCount = stream.readByte();
      for (int s = 0; s < extraStringCount; s++) {
        extraStrings[s] = new char[stream.readShort()];
        for (int c = 0; c < extraStrings[s].length; c++)
          extraStrings[s][c] = stream.readChar(); 
      } 
    } catch (Exception exception) {}
  }
  
  private static short runObjectScript(int row, int script, int scriptField, boolean unusedFlag, int unusedIndex, int slot) {
    int ranSlot = -1;
    int[] objectRow;
    // A negative row skips the row lookup and uses script directly. If the row lookup fails, scriptField has
    // no effect.
    if ((objectRow = getRow(row)) != null || row < 0) {
      if (row >= 0 && scriptField >= 0 && objectRow.length > scriptField)
        script = objectRow[scriptField]; 
      if (script >= 0) {
        if (slot < 0)
          slot = findFreeSlot(); 
        if (slot >= 0) {
          int previousThread = activeThread;
          activeThread = slot;
          // Variables 2, 3 and 0 are set only for the scheduled task, then reset. activeThread is
          // restored so the caller's context is unchanged.
          setValue(2, row, false);
          setValue(3, -1, false);
          setValue(0, 65535, false);
          ranSlot = scheduleTask(script, true, slot, false);
          setValue(2, -1, false);
          setValue(3, -1, false);
          activeThread = previousThread;
          // 65535 cast to short is -1 here, the same value as the "nothing run" return.
          return (short)((ranSlot >= 0) ? cellGrid[ranSlot][0] : 65535);
        } 
      } 
    } 
    return -1;
  }
  
  private static void setBackground(Image image, int color) {
    background = image;
    bgWidth = image.getWidth();
    bgHeight = image.getHeight();
    bgColor = imageBackground(image, color);
  }
  
  private static void paintTransition() {
    if (pauseShown)
      return; 
    Graphics graphics = gfx;
    int previousState = gameState;
    // gameState is swapped to the transition target while drawing and restored on every exit path,
    // including the early return.
    gameState = transitionState;
    int cellSize = 0;
    if (!transitionStarted) {
      transitionStarted = true;
      switch (transitionType) {
        case 2:
        case 3:
          startAnimation((transitionType == 3) ? 0 : 20, (transitionType == 3) ? 20 : 0, 500, -1);
          break;
        default:
          animDone = true;
          gameState = previousState;
          return;
      } 
    } 
    transitionBlank = false;
    switch (transitionType) {
      case 3:
        transitionBlank = true;
        // falls through: type 3 draws the same grid as type 2
      case 2:
        paintScene(graphics);
        graphics.setColor(0);
        // Cell size scales with a 176-pixel reference width, so a 176-wide screen gives 32-pixel
        // cells and a 128-wide screen gives 23.
        cellSize = 32 * screenWidth / 176;
        int cellColumns = (screenWidth + cellSize - 1) / cellSize;
        int cellRows = (screenHeight + cellSize - 1) / cellSize;
        // The cell count is rounded up first and the cell size recomputed, so the cells cover the
        // whole screen exactly. marginX and marginY centre any leftover.
        int cellWidth = (screenWidth + cellColumns - 1) / cellColumns;
        int cellHeight = (screenHeight + cellRows - 1) / cellRows;
        int marginX = screenWidth - cellColumns * cellWidth + cellWidth >> 1;
        int marginY = screenHeight - cellRows * cellHeight + cellHeight >> 1;
        // animValue is taken as 0 to 20, so each rectangle grows from nothing to a full cell as
        // the animation runs.
        int rectWidth = cellWidth * animValue / 20;
        int rectHeight = cellHeight * animValue / 20;
        advanceAnimation();
        if (gameState != 5)
          graphics.setClip(0, 0, screenWidth, screenHeight); 
        for (int column = 0; column < cellColumns; column++) {
          for (int row = 0; row < cellRows; row++)
            graphics.fillRect(column * cellWidth - (rectWidth >> 1) + marginX, row * cellHeight - (rectHeight >> 1) + marginY, rectWidth, rectHeight); 
        } 
        break;
    } 
    if (animDone) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if (transitionBlank) {
        graphics.fillRect(0, 0, screenWidth, screenHeight);
      } else {
        paintScene(graphics);
      } 
    } 
    gameState = previousState;
  }
  
  public static final void playTransition(int type, int targetState) {
    // Transition types are folded into 2 (grid, then frame) or 3 (grid, then blank) before they
    // are used.
    if (type == 1 || type == 0)
      type = 2; 
    if (type == 8) {
      type = 2;
    } else if (type == 9) {
      type = 3;
    } 
    if (type == 4) {
      type = 2;
    } else if (type == 5) {
      type = 3;
    } 
    clearKeys();
    int oldGameState = gameState;
    transitionState = targetState;
    gameState = 5;
    transitionType = type;
    animDone = false;
    transitionStarted = false;
    // Focus is hidden during the transition and restored afterwards.
    int savedFocus = focusIndex;
    focusIndex = -1;
    while (!animDone) {
      repaintCanvas();
      // keeps running until key 9 ends the transition or a skip is allowed
      if (currentKey != 9 && (transitionBlank || !lastTransitionBlank || System.currentTimeMillis() - lastTransitionTime >= 300L))
        continue; 
      clearKeys();
      animValue = animEnd;
      animDone = true;
      // Recording whether the transition ended on a blank screen decides whether the next
      // transition may be skipped before 300 ms have passed.
      lastTransitionBlank = transitionBlank;
    } 
    repaintCanvas();
    focusIndex = savedFocus;
    lastTransitionTime = System.currentTimeMillis();
    gameState = oldGameState;
    transitionType = -1;
    transitionStarted = false;
  }
  
  private static void runTransition(int firstType, int secondType, int unusedState, int unusedDelay) {
    playTransition(firstType, 5);
    sleepFrame(2500);
    playTransition(secondType, 5);
  }
  
  private static int blendColors(int first, int second) {
    int firstWeight = first >>> 24 & 0xFF;
    int secondWeight = second >>> 24 & 0xFF;
    int sum;
    // When the two alphas add up to more than 255, both weights are rescaled to add up to about
    // 256. For example, 200 and 200 become 128 each, so the channels average instead of
    // overflowing.
    if ((sum = firstWeight + secondWeight) > 255) {
      firstWeight = (firstWeight << 8) / sum;
      secondWeight = (secondWeight << 8) / sum;
    } 
    // The result is always fully opaque, whatever the input alphas.
    return 0xFF000000 + ((first >>> 16 & 0xFF) * firstWeight + (second >>> 16 & 0xFF) * secondWeight >> 8 << 16) + ((first >>> 8 & 0xFF) * firstWeight + (second >>> 8 & 0xFF) * secondWeight >> 8 << 8) + ((first & 0xFF) * firstWeight + (second & 0xFF) * secondWeight >> 8);
  }
  
  private static int interpolateColor(int fromColor, int toColor, int percent) {
    // percent is a percentage from 0 to 100: 0 returns the first colour and 100 the second, with
    // alpha mixed the same way.
    int rest = 100 - percent;
    return (((fromColor >>> 24 & 0xFF) * rest + (toColor >>> 24 & 0xFF) * percent) / 100 << 24) + (((fromColor >>> 16 & 0xFF) * rest + (toColor >>> 16 & 0xFF) * percent) / 100 << 16) + (((fromColor >>> 8 & 0xFF) * rest + (toColor >>> 8 & 0xFF) * percent) / 100 << 8) + ((fromColor & 0xFF) * rest + (toColor & 0xFF) * percent) / 100;
  }
  
  private static int sleepFrame(int millis) {
    long startTime = System.currentTimeMillis();
    // sleepScale is a 1/1024 scale factor, so the 1024 default sleeps exactly the requested time.
    // A scale of 512 would halve every sleep.
    int scaledMillis = millis * sleepScale >> 10;
    try {
      Thread.sleep(scaledMillis);
    } catch (Exception exception) {}
    // A measured time of zero or less falls back to the requested sleep, so callers never get zero
    // back.
    if ((millis = (int)(System.currentTimeMillis() - startTime)) > 0) {
      // recalibrate when the device sleeps noticeably longer than asked
      if (scaledMillis > timerResolution && millis > timerResolution << 1)
        sleepScale = (scaledMillis << 10) / millis; 
    } else {
      millis = scaledMillis;
    } 
    return millis;
  }
  
  private static void repaintCanvas() {
    // When painting is set, the repaint is skipped. paintSkipped is false only while a paint is
    // being serviced.
    if (painting)
      return; 
    paintSkipped = false;
    canvas.repaint();
    canvas.serviceRepaints();
    paintSkipped = true;
    painting = false;
  }
  
  private static void clearKeys() {
    currentKey = 0;
    gameKey = 0;
    lastKeyCode = -99999;
    heldKeyCode = -99999;
  }
  
  private static boolean advanceTimers(int elapsed) {
    if (elapsed == -1)
      elapsed = (int)(System.currentTimeMillis() - lastFrameTime); 
    elapsedTime += elapsed;
    sessionTime += elapsed;
    // The load screen runs only on the game thread, and not while a load is already in progress,
    // so the call cannot recurse.
    if (hidden && Thread.currentThread() == gameThread && !loading) {
      runPauseScreen();
      return true;
    } 
    return false;
  }
  
  private static void clearDrawList() {
    drawList = new short[0][];
    drawCount = -1;
    drawImages = null;
    drawImageCount = -1;
    System.gc();
    hideScene = false;
  }
  
  private static byte[] loadResourceBytes(String name, int archiveIndex) {
    byte[] bytes = null;
    if (archiveIndex >= 0) {
      bytes = readArchiveEntry(name, archiveIndex);
    } else {
      bytes = readResource(name);
    } 
    return bytes;
  }
  
  private static byte[] readResource(String name) {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try {
      InputStream stream = midlet.getClass().getResourceAsStream(name);
      int b;
      while ((b = stream.read()) != -1)
        buffer.write(b); 
      stream.close();
    } catch (Exception exception) {}
    return buffer.toByteArray();
  }
  
  private static DataInputStream openResourceStream(String name, int unusedEntry) {
    return new DataInputStream(midlet.getClass().getResourceAsStream(name));
  }
  
  private static Image loadImage(String name, int archiveIndex, int flags, int tintColor) {
    Image image = null;
    byte[] bytes = loadResourceBytes(name, archiveIndex);
    if ((flags & 0x8) != 0) {
      // tint the PNG palette (PLTE chunk) towards the given ARGB colour
      int pos = 0;
      // Scans forward for the ASCII bytes 'P','L','T','E', the PNG palette chunk type. There is no
      // bound check, so a PNG without a PLTE chunk runs past the array end and throws.
      while (bytes[pos] != 80 || bytes[pos + 1] != 76 || bytes[pos + 2] != 84 || bytes[pos + 3] != 69)
        pos++; 
      int alpha = tintColor >>> 24 & 0xFF;
      int inverse = 255 - alpha;
      int red = tintColor >>> 16 & 0xFF;
      int green = tintColor >>> 8 & 0xFF;
      int blue = tintColor & 0xFF;
      outputPos = chunkStart = pos;
      // The four bytes before the chunk type are the big-endian data length. Dividing by 3 gives
      // the palette entry count, for example 48 bytes gives 16 RGB entries.
      int entries = ((bytes[pos - 4] & 0xFF) << 24) + ((bytes[pos - 3] & 0xFF) << 16) + ((bytes[pos - 2] & 0xFF) << 8) + (bytes[pos - 1] & 0xFF);
      entries /= 3;
      // outputPos is set to the first byte after the palette data, which is where the chunk's CRC
      // field starts.
      for (outputPos = pos + 4 + entries * 3; entries-- > 0;) {
        // Each channel becomes (old*(255-a) + tint*a) >>> 8, where a is the tint's alpha byte.
        // With a=0 and old=200, the result is 200*255>>8 = 199, so a zero alpha still darkens
        // slightly.
        bytes[pos + 4 + entries * 3] = (byte)((bytes[pos + 4 + entries * 3] & 0xFF) * inverse + red * alpha >>> 8);
        bytes[pos + 4 + entries * 3 + 1] = (byte)((bytes[pos + 4 + entries * 3 + 1] & 0xFF) * inverse + green * alpha >>> 8);
        bytes[pos + 4 + entries * 3 + 2] = (byte)((bytes[pos + 4 + entries * 3 + 2] & 0xFF) * inverse + blue * alpha >>> 8);
      } 
      // rewrite the chunk's CRC-32 over its type and data
      int crcStart = chunkStart;
      // The CRC covers the 4 type bytes plus the data: for a 48-byte palette that is 52 bytes
      // starting at chunkStart. The length field is not included.
      int crcLength = outputPos - chunkStart;
      int crc = -1;
      // The reflected CRC-32 table (polynomial 0xEDB88320) is built once and reused by later
      // tinted loads.
      if (crcTable == null) {
        crcTable = new int[256];
        for (pos = 0; pos < 256; pos++) {
          int value = pos;
          for (int bit = 0; bit < 8; bit++) {
            if ((value & 0x1) != 0) {
              value = 0xEDB88320 ^ value >>> 1;
              continue;
            } 
            value >>>= 1;
          } 
          crcTable[pos] = value;
        } 
      } 
      for (int index = crcStart; index < crcStart + crcLength; index++)
        crc = crcTable[(crc ^ bytes[index]) & 0xFF] ^ crc >>> 8; 
      // XOR with all ones is the final inversion that PNG's CRC-32 requires. The result is written
      // big-endian over the old CRC, so the image decoder accepts the edited chunk.
      crc = crc ^ 0xFFFFFFFF;
      int out = outputPos;
      bytes[out++] = (byte)(crc >>> 24);
      bytes[out++] = (byte)(crc >>> 16);
      bytes[out++] = (byte)(crc >>> 8);
      bytes[out++] = (byte)crc;
      outputPos = out;
    } 
    if (bytes != null && bytes.length != 0)
      image = Image.createImage(bytes, 0, bytes.length); 
    return image;
  }
  
  private static Image[] loadImages(String name, int[] unusedSizes, int unusedFlags, int unusedTint) {
    Image[] images;
    String previousArchive = archiveName;
    openArchive(name);
    int count = getFrameCount(name);
    images = new Image[count];
    for (int i = 0; i < count; i++)
      images[i] = loadImage(name, i, 0, 0); 
    // This restores the previously open archive. If none was open, previousArchive is null and openArchive
    // closes the stream.
    openArchive(previousArchive);
    return images;
  }
  
  private static int readUnsigned(DataInputStream stream, int width) throws Exception {
    switch (width) {
      case 1:
        return stream.readByte() & 0xFF;
      case 2:
        return stream.readShort() & 0xFFFF;
      case 4:
        // A width of 4 is returned signed, and any width other than 1, 2 or 4 yields 0 without
        // reading.
        return stream.readInt();
    } 
    return 0;
  }
  
  private static Object readArray(DataInputStream stream, int unusedA, int unusedB) {
    try {
      int length;
      // The length is a single unsigned byte, so arrays hold at most 255 bytes. Any read error
      // gives null.
      byte[] bytes = new byte[length = readUnsigned(stream, 1)];
      for (int i = 0; i < length; i++)
        bytes[i] = (byte)readUnsigned(stream, 1); 
      return bytes;
    } catch (Exception exception) {
      return null;
    } 
  }
  
  private static int getFrameCount(String name) {
    int openedHere = 0;
    if (archiveStream == null || archivePosition == -1 || !name.equals(archiveName)) {
      openArchive(name);
      openedHere = 1;
    } 
    // The table holds one more offset than there are entries, because the last offset only closes
    // the final entry.
    int count = archiveOffsets.length - 1;
    if (openedHere != 0)
      closeArchive(); 
    return count;
  }
  
  private static void openArchive(String name) {
    if (name == null) {
      closeArchive();
      return;
    } 
    if (name.equals(archiveName))
      return; 
    try {
      if (archiveStream != null)
        archiveStream.close(); 
      archiveName = name;
      archiveStream = new DataInputStream(midlet.getClass().getResourceAsStream(name));
      archiveStream.skip(3L);
      // The header is 3 skipped bytes, then an int giving the first entry offset. That offset
      // divided by 4 gives the table size, which suggests the offsets fill the space up to it.
      archivePosition = archiveStream.readInt();
      archiveOffsets = new int[archivePosition >> 2];
      archiveOffsets[0] = archivePosition;
      for (int i = 1; i < archiveOffsets.length; i++)
        archiveOffsets[i] = archiveStream.readInt(); 
    } catch (Exception exception) {}
  }
  
  private static void closeArchive() {
    try {
      if (archiveStream != null)
        archiveStream.close(); 
      archiveStream = null;
      archiveOffsets = null;
      archiveName = null;
      archivePosition = -1;
    } catch (Exception exception) {}
  }
  
  private static byte[] readArchiveEntry(String name, int archiveIndex) {
    int start = 0;
    byte[] bytes = null;
    try {
      int openedHere = 0;
      String previousArchive = archiveName;
      if (archiveStream == null || archivePosition == -1 || !name.equals(previousArchive)) {
        openArchive(name);
        openedHere = 1;
      } 
      // Entry n spans archiveOffsets[n] up to archiveOffsets[n+1], so valid n runs from 0 to
      // length-2. Any other n throws inside the try, and the method returns null.
      start = archiveOffsets[archiveIndex];
      int end = archiveOffsets[archiveIndex + 1];
      // the stream only moves forward, so reopen it to read an earlier entry
      if (start < archivePosition) {
        archiveName = null;
        openArchive(name);
      } 
      archiveStream.skip((start - archivePosition));
      archiveStream.readFully(bytes = new byte[end - start]);
      archivePosition = end;
      // When this call opened the archive itself, it closes it again and restores whichever
      // archive was open before, so callers keep their current archive.
      if (openedHere != 0) {
        closeArchive();
        if (previousArchive != null)
          openArchive(previousArchive); 
      } 
    } catch (Exception exception) {}
    System.gc();
    return bytes;
  }
  
  private static void openMenu(int kind) {
    itemLabels = new char[26][];
    itemIds = new short[26];
    itemIcons = new short[26];
    iconSpacing = 0;
    itemKinds = new byte[26];
    itemValue = new short[26];
    itemRanges = new int[26];
    itemLinks = new int[26];
    highlightScript = -1;
    itemDisabled = new boolean[26];
    choiceIndex = -1;
    rows = 1;
    itemCount = 0;
    menuMode = kind;
    boxWidth = boxHeight = -1;
    maxPanelHeight = 0;
    clearItemsOnExit = true;
  }
  
  private static void setMenuTitle(char[] title) {
    boxText = title;
    int[] layout = layoutText(title, '\0', screenWidth - 10, screenHeight / 3, 1, 2, true);
    boxLayout = layout;
    // Element 14 of the layout result is used as the delay before the title's next page.
    nextUpdateDelay = layout[14];
  }
  
  private static void addMenuItem(int id, char[] label, int icon, boolean selected) {
    // All item tables hold 26 entries, so a 27th addMenuItem after openMenu throws.
    itemIds[itemCount] = (short)id;
    itemIcons[itemCount] = (short)icon;
    itemLinks[itemCount] = -1;
    itemLabels[itemCount] = label;
    if (selected)
      choiceIndex = itemCount; 
    itemCount++;
  }

    // Runs the menu loop until an item is chosen and returns the chosen item's id.
    private static int showSelectionMenu(int itemId) {
        // dialogOpen stays true for the whole menu loop and is cleared on every return path, including
        // the empty-menu exit.
        dialogOpen = true;
        panelPinned = false;
        if (GameCanvas.arrowsImage == null) {
            GameCanvas.arrowsImage = loadImage("/menu_arrows.png", -1, 0, 0);
        }
        GameCanvas.menuSelection = -1;
        int foundIndex = -1;
        // Scanning downward means the lowest index whose id equals itemId ends up in foundIndex;
        // it stays -1 when no item matches.
        for (int idx = GameCanvas.itemCount - 1; idx >= 0; --idx) {
            if (GameCanvas.itemIds[idx] == itemId) {
                foundIndex = idx;
            }
        }
        if (GameCanvas.itemCount <= 0) {
            dialogOpen = false;
            return -1;
        }
        // With columnCount equal to itemCount, cursorRow is always 0 and cursorCol equals
        // choiceIndex, so the menu lays out as a single row.
        GameCanvas.columnCount = GameCanvas.itemCount;
        // A negative choiceIndex means no preset choice: the first item whose itemDisabled entry is
        // false is picked, or item 0 if every item is flagged.
        if (GameCanvas.choiceIndex < 0) {
            for (int idx = 0; idx < GameCanvas.itemCount; ++idx) {
                if (!GameCanvas.itemDisabled[idx]) {
                    GameCanvas.choiceIndex = idx;
                    break;
                }
            }
            if (GameCanvas.choiceIndex < 0) {
                GameCanvas.choiceIndex = 0;
            }
        }
        // A negative highlightScript turns off running it with the highlighted item's id.
        if (GameCanvas.highlightScript >= 0) {
            runHighlightScript(GameCanvas.highlightScript, GameCanvas.itemIds[GameCanvas.choiceIndex]);
        }
        GameCanvas.cursorCol = GameCanvas.choiceIndex % GameCanvas.columnCount;
        GameCanvas.cursorRow = GameCanvas.choiceIndex / GameCanvas.columnCount;
        GameCanvas.scrollOffset = 0;
        int done = 0;
        short result = -1;
        clearKeys();
        GameCanvas.previousGameState = setModeAndState(3, 0);
        GameCanvas.boxHeight = -1;
        GameCanvas.boxWidth = -1;
        slidePortrait(true);
        while (done == 0) {
            lastFrameTime = System.currentTimeMillis();
            int previousChoice = GameCanvas.choiceIndex;
            int resetKey = 1;
            switch (currentKey) {
                case 1: {
                    // In mode 3 the up and down keys do not move the choice; the text-scrolling
                    // code after repaintCanvas handles them.
                    if (GameCanvas.menuMode != 3 && --GameCanvas.choiceIndex < 0) {
                        GameCanvas.choiceIndex = GameCanvas.itemCount - 1;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (GameCanvas.menuMode != 3 && ++GameCanvas.choiceIndex >= GameCanvas.itemCount) {
                        GameCanvas.choiceIndex = 0;
                        break;
                    }
                    break;
                }
                case 2:
                case 4: {
                    if (GameCanvas.menuMode != 3) {
                        if (GameCanvas.itemKinds[GameCanvas.choiceIndex] == 2 || GameCanvas.itemKinds[GameCanvas.choiceIndex] == 3) {
                            // Slider item: the packed range holds the maximum in the high half, the minimum in the low half
                            if (!GameCanvas.itemDisabled[GameCanvas.choiceIndex]) {
                                // While the key is still held (gameKey equals currentKey)
                                // currentKey is left set and resetKey becomes 0, so the slider
                                // keeps stepping on each frame of the hold.
                                if (gameKey != currentKey) {
                                    currentKey = 0;
                                }
                                int value = GameCanvas.itemValue[GameCanvas.choiceIndex];
                                int maxValue = GameCanvas.itemRanges[GameCanvas.choiceIndex] >> 16;
                                // The low 16 bits are cast to short, so the minimum may be
                                // negative.
                                short minValue = (short) GameCanvas.itemRanges[GameCanvas.choiceIndex];
                                // Ten steps span the range, rounded up: max 100 and min 0 give
                                // step 10; max 5 and min 0 give step 1.
                                int step = (maxValue - minValue + 9) / 10;
                                // Key 4 lowers the value and key 2 raises it, each clamped to the
                                // range; a value already at the bound is not moved.
                                if (currentKey == 4 && value > minValue && (value -= step) < minValue) {
                                    value = minValue;
                                }
                                if (currentKey == 2 && value < maxValue && (value += step) > maxValue) {
                                    value = maxValue;
                                }
                                GameCanvas.itemValue[GameCanvas.choiceIndex] = (short) value;
                                // A negative itemLinks entry means the slider is not linked to
                                // a stored value.
                                if (GameCanvas.itemLinks[GameCanvas.choiceIndex] >= 0) {
                                    setValue(GameCanvas.itemLinks[GameCanvas.choiceIndex], value, true);
                                }
                                resetKey = 0;
                                break;
                            }
                            break;
                        } else if (GameCanvas.rows > 1) {
                            int wrapped = 0;
                            final int lastRow = GameCanvas.rows - 1;
                            // When the last row has no item in the cursor's column, wrapped
                            // reduces the row limit by one so the cursor never lands past itemCount.
                            // Example: 3 rows of 4 columns with 10 items and cursorCol 3 give
                            // rows 0 and 1 to move between.
                            if (lastRow * GameCanvas.columnCount + GameCanvas.cursorCol >= GameCanvas.itemCount) {
                                wrapped = 1;
                            }
                            final int effectiveLastRow = lastRow - wrapped;
                            int newRow;
                            if (currentKey == 4) {
                                if (--GameCanvas.cursorRow < 0) {
                                    GameCanvas.cursorRow = effectiveLastRow;
                                }
                                newRow = GameCanvas.cursorRow * GameCanvas.columnCount + GameCanvas.cursorCol;
                            }
                            else {
                                if (++GameCanvas.cursorRow > effectiveLastRow) {
                                    GameCanvas.cursorRow = 0;
                                }
                                newRow = GameCanvas.cursorRow * GameCanvas.columnCount + GameCanvas.cursorCol;
                            }
                            GameCanvas.choiceIndex = newRow;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 10:
                case 9: {
                    // In mode 3 only item 0 can be chosen, and only while its itemDisabled entry is
                    // false.
                    if (GameCanvas.menuMode == 3) {
                        if (!GameCanvas.itemDisabled[0]) {
                            result = GameCanvas.itemIds[0];
                            done = 1;
                        }
                    }
                    else {
                        switch (GameCanvas.itemKinds[GameCanvas.choiceIndex]) {
                            case 0:
                            case 2:
                            case 3:
                            case 4: {
                                if (!GameCanvas.itemDisabled[GameCanvas.choiceIndex]) {
                                    result = GameCanvas.itemIds[GameCanvas.choiceIndex];
                                    done = 1;
                                    break;
                                }
                                break;
                            }
                            // Toggle items flip their value between 0 and 1 and keep the menu
                            // open; only types 0, 2, 3 and 4 end the loop.
                            case 1: {
                                if (!GameCanvas.itemDisabled[GameCanvas.choiceIndex]) {
                                    GameCanvas.itemValue[GameCanvas.choiceIndex] = (short)(1 - GameCanvas.itemValue[GameCanvas.choiceIndex]);
                                    flashSelection();
                                    if (GameCanvas.itemLinks[GameCanvas.choiceIndex] >= 0) {
                                        setFlag(GameCanvas.itemLinks[GameCanvas.choiceIndex], GameCanvas.itemValue[GameCanvas.choiceIndex] == 1, true);
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    if (done != 0) {
                        flashSelection();
                    }
                    break;
                }
                case 11:
                case 14: {
                    // Keys 11 and 14 pick the item that matched itemId on entry, and do nothing if
                    // there was none.
                    if (foundIndex >= 0) {
                        result = GameCanvas.itemIds[foundIndex];
                        GameCanvas.choiceIndex = foundIndex;
                        flashSelection();
                        done = 1;
                        break;
                    }
                    break;
                }
            }
            // Row and column are derived again from choiceIndex after every key, so they always
            // agree with it.
            GameCanvas.cursorCol = GameCanvas.choiceIndex % GameCanvas.columnCount;
            GameCanvas.cursorRow = GameCanvas.choiceIndex / GameCanvas.columnCount;
            if (resetKey != 0) {
                currentKey = 0;
            }
            // The id is stored only when the choice actually moved, not on every frame.
            if (previousChoice != GameCanvas.choiceIndex && GameCanvas.highlightScript >= 0) {
                runHighlightScript(GameCanvas.highlightScript, GameCanvas.itemIds[GameCanvas.choiceIndex]);
            }
            // Linked items are refreshed from their stored flag or value on every frame, so
            // changes made elsewhere show up in the menu.
            for (int idx = 0; idx < GameCanvas.itemCount; ++idx) {
                if (GameCanvas.itemLinks[idx] >= 0) {
                    if (GameCanvas.itemKinds[idx] == 1) {
                        GameCanvas.itemValue[idx] = (short)(isFlagSet(GameCanvas.itemLinks[idx]) ? 1 : 0);
                    }
                    else {
                        GameCanvas.itemValue[idx] = getValue(GameCanvas.itemLinks[idx]);
                    }
                }
            }
            repaintCanvas();
            sleepFrame(10);
            final int elapsed = (int)(System.currentTimeMillis() - lastFrameTime);
            advanceTimers(elapsed);
            // elapsed covers the whole frame, including the repaint and the 10 ms sleep.
            tickAndToggle(elapsed);
            GameCanvas.nextUpdateDelay -= elapsed;
            if (done == 0 && GameCanvas.boxText != null) {
                int useNext = 1;
                // In mode 3, up (key 1) steps the text back and down steps it forward at once,
                // bypassing the delay.
                if (GameCanvas.menuMode == 3 && (currentKey == 1 || currentKey == 3)) {
                    GameCanvas.nextUpdateDelay = 0;
                    if (currentKey == 1) {
                        useNext = 0;
                    }
                    clearKeys();
                }
                if (GameCanvas.nextUpdateDelay <= 0) {
                    if (useNext != 0) {
                        layoutTextNextLine(GameCanvas.boxText, GameCanvas.boxLayout);
                    }
                    else {
                        skipLines(GameCanvas.boxText, GameCanvas.boxLayout);
                    }
                    // boxLayout[14] gives the delay before the next automatic text step.
                    GameCanvas.nextUpdateDelay = GameCanvas.boxLayout[14];
                }
            }
        }
        // The menu's arrays are dropped on exit; itemIds is kept because it is read just below and
        // is cleared only when clearItemsOnExit is set.
        slidePortrait(false);
        setModeAndState(GameCanvas.previousGameState, -1);
        GameCanvas.itemLabels = null;
        GameCanvas.itemIcons = null;
        GameCanvas.itemKinds = null;
        GameCanvas.itemRanges = null;
        GameCanvas.itemLinks = null;
        GameCanvas.boxText = null;
        GameCanvas.boxLayout = null;
        GameCanvas.hintText = null;
        GameCanvas.itemDisabled = null;
        if (foundIndex >= 0) {
            // panelPinned is true only when the chosen id equals the id of the item that matched
            // itemId on entry.
            GameCanvas.panelPinned = (result == GameCanvas.itemIds[foundIndex]);
        }
        if (GameCanvas.clearItemsOnExit) {
            clearItems();
        }
        lastFrameTime = System.currentTimeMillis();
        dialogOpen = false;
        return result;
    }
    
    private static void clearItems() {
        GameCanvas.itemIds = null;
        GameCanvas.itemValue = null;
        GameCanvas.itemCount = 0;
    }
    
    private static void showTextBox(final char[] text, final int textColorArg, final int fillArg, final int edgeArg, final int boxXArg, final int boxYArg, final int layoutWidth, final int layoutHeight, final int spare, int timeout, final boolean spareFlag) {
        dialogOpen = true;
        GameCanvas.boxText = text;
        GameCanvas.boxLayout = layoutText(text, '\0', layoutWidth, layoutHeight, 1, 2, true);
        GameCanvas.fillColor = fillArg;
        GameCanvas.edgeColor = edgeArg;
        GameCanvas.boxTextColor = textColorArg;
        GameCanvas.boxX = boxXArg;
        GameCanvas.boxY = boxYArg;
        GameCanvas.boxHeight = GameCanvas.boxLayout[7];
        GameCanvas.boxWidth = GameCanvas.boxLayout[5];
        // A timeout of -1 takes the per-page delay from the layout; any other negative timeout
        // turns off auto-advance.
        final boolean pageDelay = timeout == -1;
        if (pageDelay) {
            timeout = GameCanvas.boxLayout[14];
        }
        GameCanvas.boxWidth = screenWidth;
        // The box spans the full screen width and is placed by half its height from the bottom
        // edge.
        GameCanvas.boxY = screenHeight - (GameCanvas.boxHeight >> 1) - 1;
        clearKeys();
        GameCanvas.previousGameState = setModeAndState(3, 1);
        GameCanvas.activeLayer = 1;
        long start = System.currentTimeMillis();
        GameCanvas.animFrame = (GameCanvas.animTimer = 0);
        int finished = 0;
        while (finished == 0) {
            lastFrameTime = System.currentTimeMillis();
            // The key equal to dismissKey closes the text box at once, both before and after the
            // frame is drawn.
            if (currentKey == GameCanvas.dismissKey) {
                break;
            }
            if (currentKey == 9 || currentKey == 10 || currentKey == 3 || currentKey == 1 || (timeout >= 0 && System.currentTimeMillis() - start > timeout)) {
                int advancing;
                // Key 1 always steps back. Every other trigger steps forward until the layout
                // reports it is done, and the next trigger after that ends the loop.
                if ((advancing = ((currentKey != 1) ? 1 : 0)) == 0 || !isLayoutDone(GameCanvas.boxLayout)) {
                    if (advancing != 0) {
                        layoutTextNextLine(GameCanvas.boxText, GameCanvas.boxLayout);
                    }
                    else {
                        skipLines(GameCanvas.boxText, GameCanvas.boxLayout);
                    }
                    GameCanvas.boxWidth = GameCanvas.boxLayout[5];
                    GameCanvas.boxHeight = GameCanvas.boxLayout[7];
                    // The timeout restarts with each new page.
                    start = System.currentTimeMillis();
                    if (pageDelay) {
                        timeout = GameCanvas.boxLayout[14];
                    }
                    GameCanvas.boxWidth = screenWidth;
                    GameCanvas.boxY = screenHeight - (GameCanvas.boxHeight >> 1);
                }
                else {
                    finished = 1;
                }
                lastFrameTime = System.currentTimeMillis();
                clearKeys();
            }
            repaintCanvas();
            sleepFrame(50);
            final int elapsed = (int)(System.currentTimeMillis() - lastFrameTime);
            advanceTimers(elapsed);
            if (currentKey == GameCanvas.dismissKey) {
                break;
            }
            tickAndToggle(elapsed);
            // The animation timer counts down a fixed 50 per frame whatever time actually passed,
            // and animFrame cycles 1, 2, 1 about every ten frames.
            if ((GameCanvas.animTimer -= 50) > 0) {
                continue;
            }
            if (++GameCanvas.animFrame == 3) {
                GameCanvas.animFrame = 1;
            }
            GameCanvas.animTimer = 500;
        }
        // Both counters are reset so the next script starts its animation from frame 0.
        animFrame = (animTimer = 0);
        setModeAndState(GameCanvas.previousGameState, -1);
        GameCanvas.previousGameState = -1;
        GameCanvas.boxText = null;
        GameCanvas.boxLayout = null;
        lastFrameTime = System.currentTimeMillis();
        clearKeys();
        dialogOpen = false;
    }
    
    // Closes the store as many times as it was opened.
    private static void closeStore(final RecordStore recordStore) {
        if (recordStore == null) {
            return;
        }
        int closed = 0;
        // RecordStore counts opens, so closeRecordStore is called until the store reports it is
        // not open. Other exceptions are ignored and the loop tries again.
        while (closed == 0) {
            try {
                recordStore.closeRecordStore();
            }
            catch (RecordStoreNotOpenException ignore) {
                closed = 1;
            }
            catch (Exception ex) {}
        }
    }
    
    private static byte[] readRecord(final String name) {
        try {
            // The store is left open in recordStore for the caller.
            GameCanvas.recordStore = RecordStore.openRecordStore(name, false);
            // The record with the highest id, one below getNextRecordID, is taken as the latest
            // save. Any failure, such as a missing store, yields null.
            return GameCanvas.recordStore.getRecord(GameCanvas.recordStore.getNextRecordID() - 1);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    private static DataInputStream openInputStream(final String name) {
        final byte[] bytes;
        if ((bytes = readRecord(name)) == null) {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }
    
    private static DataOutputStream openOutputStream(final String name, final boolean overwrite) {
        try {
            GameCanvas.recordStore = RecordStore.openRecordStore(name, true);
            // An existing store is closed, deleted and created again, so after flushRecord it
            // holds exactly one record.
            if (GameCanvas.recordStore.getNumRecords() > 0) {
                closeStore(GameCanvas.recordStore);
                RecordStore.deleteRecordStore(name);
                GameCanvas.recordStore = RecordStore.openRecordStore(name, true);
            }
            GameCanvas.recordBuffer = new ByteArrayOutputStream();
            return new DataOutputStream(GameCanvas.recordBuffer);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    private static void flushRecord() {
        // An empty buffer adds no record, but the store is still closed.
        if (GameCanvas.recordBuffer.size() > 0) {
            final byte[] bytes = GameCanvas.recordBuffer.toByteArray();
            try {
                GameCanvas.recordStore.addRecord(bytes, 0, bytes.length);
                GameCanvas.recordBuffer.reset();
            }
            catch (Exception ex) {}
        }
        // recordBuffer is null afterwards, so each save needs a new openOutputStream first.
        GameCanvas.recordBuffer = null;
        closeStore(GameCanvas.recordStore);
    }
    
    private static boolean recordExists(final String name) {
        boolean found = false;
        RecordStore store = null;
        try {
            // Both the store and the last record must be readable for this to return true; the
            // store is closed on either path.
            store = RecordStore.openRecordStore(name, false);
            store.getRecord(store.getNextRecordID() - 1);
            closeStore(store);
            found = true;
        }
        catch (Exception e) {
            closeStore(store);
        }
        return found;
    }
    
    // Each script thread keeps its own stack of 16-bit values.
    private static void pushValue(final int value) throws Exception {
        // The per-thread top index starts at -1, so it is pre-incremented: the first push lands in
        // slot 0. A stack holds 64 entries.
        GameCanvas.stacks[GameCanvas.activeThread][++GameCanvas.stackTop[GameCanvas.activeThread]] = (short)value;
    }
    
    private static boolean popBool() throws Exception {
        final int value;
        // The value is read as unsigned 16-bit and the top index drops after the read; any nonzero
        // value is true.
        if ((value = (GameCanvas.stacks[GameCanvas.activeThread][GameCanvas.stackTop[GameCanvas.activeThread]--] & 0xFFFF)) != 0) {
            return true;
        }
        return false;
    }
    
    private static void pushBool(final boolean value) throws Exception {
        // True is stored as all 16 bits set, which reads back as -1 through a short.
        pushValue(value ? '\uffff' : '\0');
    }
    
    // Pushes the read position (high and low halves) and the previous frame top, then opens a new frame.
    private static void pushState(final boolean restart) throws Exception {
        final int position;
        // A restart stores position -1, which pushes 0xFFFF for both halves. Three values are
        // pushed per frame.
        pushValue((position = (restart ? -1 : GameCanvas.readPos[GameCanvas.activeThread])) >> 16);
        pushValue(position & '\uffff');
        pushValue(GameCanvas.frameBase[GameCanvas.activeThread]);
        // The new frame starts at the first slot above the three saved values.
        GameCanvas.frameBase[GameCanvas.activeThread] = GameCanvas.stackTop[GameCanvas.activeThread] + 1;
    }
    
    private static byte readByte() {
        return GameCanvas.bytecode[GameCanvas.readPos[GameCanvas.activeThread]++];
    }
    
    private static void seekTo(final int pos) {
        GameCanvas.readPos[GameCanvas.activeThread] = pos;
    }
    
    private static void resetDecoder(final boolean forceTables, final boolean resetBytecode) {
        if (resetBytecode) {
            GameCanvas.bytecode = new byte[0];
            // An empty bytecode array gets an unbounded length.
            GameCanvas.codeLength = Integer.MAX_VALUE;
        }
        for (int idx = 0; idx < 16; ++idx) {
            GameCanvas.stacks[idx] = new short[64];
            // -1 marks both an empty stack and an unset read position for all 16 threads.
            GameCanvas.readPos[idx] = (GameCanvas.stackTop[idx] = -1);
            GameCanvas.landingTop[idx] = -1;
            GameCanvas.frameBase[idx] = 0;
        }
        activeThread = 0;
        // The tables are kept across resets unless forced or not yet built.
        if (forceTables || GameCanvas.variables == null || GameCanvas.flagBits == null) {
            initTables();
        }
    }
    
    private static void initTables() {
        // Existing tables are saved before they are replaced, so preferences are not lost on a
        // rebuild.
        if (GameCanvas.variables != null) {
            savePrefs();
        }
        GameCanvas.variables = new short[256];
        GameCanvas.flagBits = new byte[256];
        GameCanvas.cellData = new short[3][];
        for (int idx = 0; idx < 3; ++idx) {
            GameCanvas.cellData[idx] = new short[0];
        }
        (GameCanvas.taskQueue = new short[5])[4] = -1;
        for (int idx = 3; idx >= 0; --idx) {
            GameCanvas.taskQueue[idx] = -1;
        }
        queueHead = (queueTail = 0);
        loadPrefs();
    }

  // Runs the script threads of one slot, or of all 16 slots when threadIndex is negative.
  private static void runThreads(int threadIndex, int elapsed)
    throws Exception
  {
    int first = 0;
    int last = 15;
    if (threadIndex >= 0)
    {
      last = threadIndex;
      first = threadIndex;
    }
    for (int thread = first; thread <= last; thread++)
    {
      activeThread = thread;
      short state;
      if (((state = slotFlags[thread]) & 0x1) != 0)
      {
        if ((state & 0x2) == 0)
        {
          int waitType;
          boolean ready;
          // Wait types: 0 never resumes here, 1 counts slotKeys down by the elapsed time, 3 waits
          // until no blocking dialog is busy, and anything else stays blocked.
          switch (waitType = (state & 0x1C) >> 2)
          {
          case 0: 
            continue;
          case 1: 
            // The countdown is a short. An elapsed value above 32767 wraps when cast, so very long
            // frames can leave the slot waiting.
            slotKeys[thread] = (short)(slotKeys[thread] - elapsed);
            ready = slotKeys[thread] <= 0;
            break;
          default: 
            switch (waitType)
            {
            case 3: 
              ready = !dialogOpen;
              break;
            default: 
              ready = false;
              break;
            }
            break;
          }
          if (!ready) {
            continue;
          }
          // When a wait is satisfied its type bits (2 to 4) are cleared and the running bit (0x2)
          // is set. A running slot then skips the wait check on later passes until a native call
          // (101 or 102) clears bit 0x2 again.
          slotFlags[thread] = (short)(slotFlags[thread] & ~0x1C);
          slotFlags[thread] = (short)(slotFlags[thread] | 0x2);
        }
        threadStopped = false;
        // A negative or out-of-range readPos ends the slot's run. The cleanup after the loop
        // checks for -1 specifically.
        while (!threadStopped && readPos[thread] < codeLength && readPos[thread] >= 0)
        {
          // An abort exits the whole pass, skipping the remaining slots and the end-of-thread
          // cleanup below.
          if (abortRequested)
          {
            abortRequested = false;
            return;
          }
          // The byte is masked because opcodes run 0 to 255, and values of 100 and above select
          // native calls.
          int opcode = bytecode[readPos[activeThread]++] & 0xFF;
          boolean wide = false;
          switch (opcode)
          {
          case 0: 
          {
            short value = stacks[activeThread][stackTop[activeThread]--];
            stacks[thread][stackTop[thread]] = (short)(stacks[thread][stackTop[thread]] + value);
            break;
          }
          case 1: 
          {
            short value = stacks[activeThread][stackTop[activeThread]--];
            stacks[thread][stackTop[thread]] = (short)(stacks[thread][stackTop[thread]] - value);
            break;
          }
          case 2: 
          {
            short value = stacks[activeThread][stackTop[activeThread]--];
            stacks[thread][stackTop[thread]] = (short)(stacks[thread][stackTop[thread]] & value);
            break;
          }
          case 3: 
          {
            short value = stacks[activeThread][stackTop[activeThread]--];
            stacks[thread][stackTop[thread]] = (short)(stacks[thread][stackTop[thread]] | value);
            break;
          }
          case 6: 
          {
            short value = stacks[activeThread][stackTop[activeThread]--];
            // Comparisons yield -1 (0xFFFF) for true and 0 for false, which matches the -1 truth
            // test used for native-call flags.
            stacks[thread][stackTop[thread]] = stacks[thread][stackTop[thread]] == value ? (short)65535 : (short)0;
            break;
          }
          case 7: 
          {
            short value = stacks[activeThread][stackTop[activeThread]--];
            stacks[thread][stackTop[thread]] = stacks[thread][stackTop[thread]] >= value ? (short)65535 : (short)0;
            break;
          }
          case 8: 
          {
            short value = stacks[activeThread][stackTop[activeThread]--];
            stacks[thread][stackTop[thread]] = stacks[thread][stackTop[thread]] > value ? (short)65535 : (short)0;
            break;
          }
          case 9: 
          {
            short value = stacks[activeThread][stackTop[activeThread]--];
            stacks[thread][stackTop[thread]] = stacks[thread][stackTop[thread]] <= value ? (short)65535 : (short)0;
            break;
          }
          case 10: 
          {
            short value = stacks[activeThread][stackTop[activeThread]--];
            stacks[thread][stackTop[thread]] = stacks[thread][stackTop[thread]] < value ? (short)65535 : (short)0;
            break;
          }
          // The wide form falls through into the narrow case. Its offset is a 4-byte little-endian
          // int, while the narrow form is one signed byte.
          case 12: 
            wide = true;
          case 11: 
          {
            int offset = wide
              ? (readByte() & 0xFF) + ((readByte() & 0xFF) << 8) + ((readByte() & 0xFF) << 16) + ((readByte() & 0xFF) << 24)
              : bytecode[readPos[activeThread]++];
            // Offsets are relative to the position after the operand. For example, a narrow jump
            // at 10 with operand -3 reads its operand at 11 and lands on 12 - 3 = 9.
            seekTo(offset + readPos[thread]);
            break;
          }
          case 14: 
            wide = true;
          case 13: 
          {
            int offset = wide
              ? (readByte() & 0xFF) + ((readByte() & 0xFF) << 8) + ((readByte() & 0xFF) << 16) + ((readByte() & 0xFF) << 24)
              : bytecode[readPos[activeThread]++];
            // The return frame must be pushed before the jump, while readPos still points past the
            // operand.
            pushState(false);
            seekTo(offset + readPos[thread]);
            break;
          }
          case 15: 
          case 39: 
          {
            // return from a call, keeping the returned value on top if there is one
            boolean hasResult = frameBase[thread] - 1 < stackTop[thread];
            short value = 0;
            if (hasResult) {
              value = stacks[activeThread][stackTop[activeThread]--];
            }
            byte argCount = 0;
            if (opcode == 39) {
              argCount = bytecode[readPos[activeThread]++];
            }
            frameBase[thread] = stacks[activeThread][stackTop[activeThread]--];
            // A call frame holds, from the top down, the saved frame base, then the low 16 bits
            // and the high 16 bits of the return address. They are popped in that order and joined
            // into one int address.
            seekTo((stacks[activeThread][stackTop[activeThread]--] & 0xFFFF) + ((stacks[activeThread][stackTop[activeThread]--] & 0xFFFF) << 16));
            // Opcode 39 also drops the caller's argCount arguments once the frame is gone, so the
            // result ends up where the first argument was.
            stackTop[thread] -= argCount;
            if (hasResult) {
              pushValue(value);
            }
            break;
          }
          case 31: 
            wide = true;
          case 16: 
          {
            int offset = wide
              ? (readByte() & 0xFF) + ((readByte() & 0xFF) << 8) + ((readByte() & 0xFF) << 16) + ((readByte() & 0xFF) << 24)
              : bytecode[readPos[activeThread]++];
            if (stacks[activeThread][stackTop[activeThread]--] != 0) {
              seekTo(readPos[thread] + offset);
            }
            break;
          }
          case 32: 
            wide = true;
          case 17: 
          {
            int offset = wide
              ? (readByte() & 0xFF) + ((readByte() & 0xFF) << 8) + ((readByte() & 0xFF) << 16) + ((readByte() & 0xFF) << 24)
              : bytecode[readPos[activeThread]++];
            if (stacks[activeThread][stackTop[activeThread]--] == 0) {
              seekTo(readPos[thread] + offset);
            }
            break;
          }
          case 19: 
            pushValue((short)((readByte() & 0xFF) + ((readByte() & 0xFF) << 8)));
            break;
          case 20: 
            pushBool(isFlagSet((short)((readByte() & 0xFF) + ((readByte() & 0xFF) << 8))));
            break;
          case 21: 
            pushValue(getValue(bytecode[readPos[activeThread]++] & 0xFF));
            break;
          case 22: 
            setFlag((short)((readByte() & 0xFF) + ((readByte() & 0xFF) << 8)), popBool(), true);
            break;
          case 23: 
            setValue(bytecode[readPos[activeThread]++] & 0xFF, stacks[activeThread][stackTop[activeThread]--], true);
            break;
          case 27: 
          {
            boolean right = popBool();
            pushBool(popBool() && right);
            break;
          }
          case 28: 
          {
            boolean right = popBool();
            pushBool(popBool() || right);
            break;
          }
          case 30: 
            stacks[thread][stackTop[thread]] = stacks[thread][stackTop[thread]] != 0 ? (short)0 : (short)65535;
            break;
          case 33: 
          {
            short value = stacks[activeThread][stackTop[activeThread]--];
            stacks[thread][stackTop[thread]] = (short)(stacks[thread][stackTop[thread]] * value);
            break;
          }
          case 34: 
          {
            short value = stacks[activeThread][stackTop[activeThread]--];
            // Division by zero throws ArithmeticException, which propagates out of runThreads.
            stacks[thread][stackTop[thread]] = (short)(stacks[thread][stackTop[thread]] / value);
            break;
          }
          case 35: 
            pushValue(bytecode[readPos[activeThread]++]);
            break;
          case 36: 
            // Locals are addressed relative to frameBase, the base of the current call, with
            // a signed byte index.
            pushValue(stacks[thread][frameBase[thread] + bytecode[readPos[activeThread]++]]);
            break;
          case 37: 
            stacks[thread][frameBase[thread] + bytecode[readPos[activeThread]++]] = stacks[activeThread][stackTop[activeThread]--];
            break;
          case 38: 
            stackTop[thread] += bytecode[readPos[activeThread]++];
            break;
          case 40: 
            // The handler target is absolute: the position of the 4-byte operand, plus the offset,
            // plus 4, which is the position after the operand. The stack depth and frame base are
            // saved with it, three ints per entry.
            landingStacks[thread][++landingTop[thread]] = readPos[thread] + ((readByte() & 0xFF) + ((readByte() & 0xFF) << 8)
              + ((readByte() & 0xFF) << 16) + ((readByte() & 0xFF) << 24)) + 4;
            landingStacks[thread][++landingTop[thread]] = stackTop[thread];
            landingStacks[thread][++landingTop[thread]] = frameBase[thread];
            break;
          case 41: 
            // Opcode 41 discards one 3-int handler entry pushed by opcode 40 without jumping.
            landingTop[thread] -= 3;
            break;
          case 42: 
            pushValue(0);
            break;
          case 43: 
            pushValue(stacks[thread][stackTop[thread]]);
            break;
          case 45: 
          case 47: 
          case 49: 
          case 51: 
          case 53: 
          case 55: 
            wide = true;
          case 44: 
          case 46: 
          case 48: 
          case 50: 
          case 52: 
          case 54: 
          {
            int offset = wide
              ? (readByte() & 0xFF) + ((readByte() & 0xFF) << 8) + ((readByte() & 0xFF) << 16) + ((readByte() & 0xFF) << 24)
              : bytecode[readPos[activeThread]++];
            // The right operand is on top of the stack, so it is popped before the left.
            short right = stacks[activeThread][stackTop[activeThread]--];
            short left = stacks[activeThread][stackTop[activeThread]--];
            boolean jump = false;
            switch (opcode)
            {
            case 44: 
            case 45: 
              jump = left == right;
              break;
            case 46: 
            case 47: 
              jump = left != right;
              break;
            case 48: 
            case 49: 
              jump = left < right;
              break;
            case 50: 
            case 51: 
              jump = left <= right;
              break;
            case 52: 
            case 53: 
              jump = left > right;
              break;
            case 54: 
            case 55: 
              jump = left >= right;
              break;
            default: 
              break;
            }
            if (jump) {
              seekTo(readPos[thread] + offset);
            }
            break;
          }
          case 56: 
            pushValue(1);
            break;
          case 57: 
            pushValue(65535);
            break;
          case 58: 
            stacks[thread][stackTop[thread]] = (short)(stacks[thread][stackTop[thread]] + 1);
            break;
          case 59: 
            stacks[thread][stackTop[thread]] = (short)(stacks[thread][stackTop[thread]] - 1);
            break;
          case 60: 
          {
            int variable;
            setValue(variable = bytecode[readPos[activeThread]++] & 0xFF, variables[variable] + 1, true);
            break;
          }
          case 61: 
          {
            int variable;
            setValue(variable = bytecode[readPos[activeThread]++] & 0xFF, variables[variable] - 1, true);
            break;
          }
          case 62: 
          {
            int local = frameBase[thread] + bytecode[readPos[activeThread]++];
            stacks[thread][local] = (short)(stacks[thread][local] + 1);
            break;
          }
          case 63: 
          {
            int local = frameBase[thread] + bytecode[readPos[activeThread]++];
            stacks[thread][local] = (short)(stacks[thread][local] - 1);
            break;
          }
          case 64: 
          case 65: 
          {
            short value = opcode == 64 ? (short)bytecode[readPos[activeThread]++]
              : (short)((readByte() & 0xFF) + ((readByte() & 0xFF) << 8));
            stacks[thread][stackTop[thread]] = stacks[thread][stackTop[thread]] == value ? (short)65535 : (short)0;
            break;
          }
          default: 
            if (opcode >= 100)
            {
              // native call: arguments come off the stack, a value of -1 also counts as true
              int call = opcode - 100;
              byte callInfo = opFlags[call];
              int argCount = callInfo & 0x7F;
              short[] args = new short[argCount];
              boolean[] flags = new boolean[argCount];
              int result = 0;
              // Arguments are popped in reverse so that args[0] is the first argument pushed. A
              // flag is true only when its argument is exactly -1.
              for (int arg = argCount - 1; arg >= 0; arg--)
              {
                args[arg] = stacks[activeThread][stackTop[activeThread]--];
                flags[arg] = args[arg] == -1;
              }
              int callerThread = activeThread;
              switch (call)
              {
              case 0: 
              {
                short x = args[0];
                short y = args[1];
                short width = args[2];
                short height = args[3];
                boolean flag = flags[4];
                clearDrawList();
                drawImages = new Object[20];
                drawImageCount = 0;
                drawList = new short[30][];
                drawCount = 0;
                viewClipX = originX = scaleToScreenOffset(x, true);
                viewClipY = originY = scaleToScreenOffset(y, false);
                // The stored width is the scaled right edge minus the unscaled x, not minus the
                // scaled origin.
                viewClipWidth = extentX = scaleToScreenOffset(x + width, true) - x;
                viewClipHeight = extentY = scaleToScreenOffset(y + height, false) - y;
                hideScene = flag;
                break;
              }
              case 1: 
                repaintCanvas();
                break;
              case 2: 
                clearDrawList();
                break;
              case 3: 
                drawList[drawCount] = new short[] { 3, args[4], args[0], args[1], args[2], args[3] };
                result = drawCount++;
                break;
              case 5: 
              {
                short imageIndex;
                Image image = (imageIndex = args[0]) < 0 ? sceneImage : (Image)imageBanks[0][imageIndex];
                drawList[drawCount] = new short[] { 1, (short)(args[3] | 0x1000), args[1], args[2],
                  (short)image.getWidth(), (short)image.getHeight(), (short)drawImageCount };
                drawImages[drawImageCount++] = image;
                result = drawCount++;
                break;
              }
              case 6: 
              {
                // The two shorts are packed into an int and split again, giving low half args[1]
                // and high half args[0] in slots 2 and 3.
                int packed = ((args[0] & 0xFFFF) << 16) + (args[1] & 0xFFFF);
                drawList[drawCount] = new short[] { 2, args[2], (short)packed, (short)((packed & ~0xFFFF) >> 16) };
                result = drawCount++;
                break;
              }
              case 9: 
              {
                short x = args[1];
                short y = args[2];
                short valueIndex = args[0];
                int style;
                // Bit 0x1000 is always set on the stored style. Style bit 0x2 adds 4 pixels of
                // padding to the cell width and height.
                int padding = ((style = args[3] | 0x1000) & 0x2) != 0 ? 4 : 0;
                drawList[drawCount] = new short[] { 9, (short)style, x, y, 0, 0, valueIndex };
                short[] tile = drawList[drawCount];
                char[] digits = "0123456789".toCharArray();
                int widest = -1;
                // The digit cell is sized to the widest digit in font 3, so changing the value
                // never changes the cell width.
                for (int i = digits.length - 1; i >= 0; i--)
                {
                  int width;
                  if ((width = charWidth(3, digits[i])) > widest) {
                    widest = width;
                  }
                }
                tile[4] = (short)(widest + padding);
                drawList[drawCount][5] = (short)(fontHeight(3) + padding);
                result = drawCount++;
                break;
              }
              case 11: 
                drawList[drawCount] = new short[] { 11, args[3] };
                result = drawCount++;
                break;
              case 14: 
                result = scaleToScene(args[0], flags[1]);
                break;
              case 15: 
                drawImages[drawList[args[0]][6]] = imageBanks[0][args[1]];
                break;
              case 16: 
                result = drawList[args[0]][args[1]];
                break;
              case 17: 
                drawList[args[0]][args[1]] = args[2];
                break;
              case 19: 
              {
                short[] tile = drawList[args[0]];
                if (flags[1])
                {
                  tile[1] = (short)(tile[1] & ~0x1);
                  break;
                }
                tile[1] = (short)(tile[1] | 0x1);
                break;
              }
              case 25: 
              case 27: 
              {
                int[] row = getRow(args[0]);
                if (call == 25)
                {
                  row[args[1]] = args[2];
                  break;
                }
                row[args[1]] += args[2];
                break;
              }
              case 26: 
                result = getRow(args[0])[args[1]];
                break;
              case 28: 
              {
                // Values 2 and 3 are temporarily replaced to pass coordinates to the scheduled
                // task, then restored even though the task may have read them.
                short savedX = getValue(2);
                short savedY = getValue(3);
                setValue(2, args[0], false);
                setValue(3, args[1], false);
                scheduleTask(args[2], true, activeThread, false);
                setValue(2, savedX, false);
                setValue(3, savedY, false);
                break;
              }
              case 29: 
              case 30: 
              {
                boolean replace = call == 30;
                short packed = (short)packIndex(true, args[1]);
                // A replace first writes -1 and then the packed object index, so the write always
                // counts as a change, and highlights the object. A plain write uses the packed
                // index directly.
                setValue(args[0], replace ? -1 : packed, true);
                if (replace)
                {
                  setValue(args[0], packed, true);
                  highlightedObject = args[1];
                  // Frames are pumped for up to 2000 ms only when no message is counting
                  // down.
                  if (messageTimer <= 0)
                  {
                    int slot = takeCurrentSlot();
                    pumpFrames(2000, false);
                    setCurrentSlot(slot);
                  }
                  break;
                }
                highlightedObject = -1;
                break;
              }
              case 31: 
              {
                savedStatusLayout = statusLayout;
                short bank = args[0];
                if (imageBanks == null)
                {
                  imageBanks = new Object[2][];
                  bankCounts = new int[2];
                }
                for (int i = 0; i < 2; i++)
                {
                  imageBanks[i] = new Object[25];
                  bankCounts[i] = 0;
                }
                Image[] images = null;
                // An out-of-range bank leaves both menu banks empty instead of failing.
                if (bank >= 0 && bank < bankResources.length) {
                  images = loadImages(bankResources[bank], null, 0, 0);
                }
                if (images != null) {
                  for (int i = 0; i < images.length; i++)
                  {
                    imageBanks[0][bankCounts[0]] = images[i];
                    bankCounts[0]++;
                  }
                }
                messageTimer = 0;
                break;
              }
              case 32: 
                statusLayout = savedStatusLayout;
                // This undoes call 31 by restoring the layout mode saved in savedStatusLayout and dropping
                // the image banks for collection.
                statusTexts[7] = null;
                imageBanks = null;
                bankCounts = null;
                System.gc();
                break;
              case 33: 
              case 34: 
              {
                int slot = takeCurrentSlot();
                showTextBox(expandCodes(getStringChars(args[0])), -340127, -400215, -400215, screenWidth >> 1, screenHeight >> 1,
                  screenWidth - 10, screenHeight >> 1, 24, Integer.MAX_VALUE, true);
                setCurrentSlot(slot);
                break;
              }
              case 35: 
              {
                // text entry: up/down cycle the character under the cursor, left/right move it
                int slot = takeCurrentSlot();
                StringBuffer output = outputBuf;
                char[] prompt = getStringChars(args[0]);
                char[] charset = getStringChars(args[1]);
                char[] initial = getStringChars(args[2]);
                short maxLength = args[3];
                dialogOpen = true;
                openMenu(0);
                boxText = prompt;
                // The text-entry flow: left/right (4/2) move the cursor, up/down (1/3) cycle
                // through the charset with wraparound, 9 or 10 confirm, and 11 cancels.
                boxLayout = layoutText(prompt, '\000', screenWidth - 10, screenHeight >> 1, 1, 2, true);
                fillColor = -400215;
                edgeColor = -400215;
                boxTextColor = -340127;
                boxWidth = screenWidth;
                boxHeight = boxLayout[8] + 3 * fontHeight(1);
                boxX = screenWidth - boxWidth >> 1;
                boxY = screenHeight - boxHeight;
                clearKeys();
                previousGameState = setModeAndState(3, 2);
                animTimer = 0;
                animFrame = 0;
                boolean done = false;
                clearKeys();
                char[] text = new char[maxLength];
                int length;
                // The initial text is truncated to maxLength. With an empty initial string the
                // cursor starts on position 0, which is still empty.
                if ((length = initial.length) > maxLength) {
                  length = maxLength;
                }
                System.arraycopy(initial, 0, text, 0, length);
                itemLabels[0] = text;
                itemLabels[1] = getStringChars(confirmTextId);
                itemLabels[2] = getStringChars(cancelTextId);
                cursorPos = maxValue(length - 1, 0);
                choiceIndex = 0;
                int charIndex = 0;
                boolean syncCharIndex = true;
                columnCount = 0;
                while (!done)
                {
                  lastFrameTime = System.currentTimeMillis();
                  // Keys 9, 10 and 11 are taken straight from currentKey, so confirm and cancel
                  // work even when no gameKey event arrived.
                  if (currentKey == 10 || currentKey == 11 || currentKey == 9)
                  {
                    columnCount = 1;
                    gameKey = currentKey;
                  }
                  // columnCount alternates so that a key is handled at most every other frame,
                  // which debounces the held key.
                  if (columnCount == 0)
                  {
                    columnCount = 1;
                  }
                  else
                  {
                    switch (gameKey)
                    {
                    case 1: 
                      if (charIndex > 0) {
                        charIndex--;
                      } else {
                        charIndex = charset.length - 1;
                      }
                      text[cursorPos] = charset[charIndex];
                      break;
                    case 2: 
                      if (cursorPos < maxLength - 1)
                      {
                        // Moving right copies the previous character into the new position, so the
                        // next character starts from the same letter.
                        text[++cursorPos] = text[cursorPos - 1];
                        syncCharIndex = true;
                      }
                      break;
                    case 3: 
                      if (charIndex < charset.length - 1) {
                        charIndex++;
                      } else {
                        charIndex = 0;
                      }
                      text[cursorPos] = charset[charIndex];
                      break;
                    case 4: 
                      if (cursorPos > 0)
                      {
                        // Moving left erases the character being left, so the entered text is
                        // always cursorPos + 1 characters long.
                        text[cursorPos--] = '\000';
                        syncCharIndex = true;
                      }
                      break;
                    case 11: 
                      // Cancel restores the initial text and falls through to set choiceIndex to
                      // 2. Confirm sets it to 1.
                      text = initial;
                      cursorPos = initial.length - 1;
                    case 9: 
                    case 10: 
                      choiceIndex = gameKey == 11 ? 2 : 1;
                      done = true;
                      break;
                    default: 
                      break;
                    }
                    columnCount = 0;
                  }
                  if (syncCharIndex)
                  {
                    gameKey = 0;
                    if (text[cursorPos] == '\000') {
                      charIndex = 0;
                    } else {
                      // The charset position of the current character is found with a
                      // case-insensitive match. If nothing matches, charIndex becomes
                      // charset.length.
                      for (charIndex = 0; charIndex < charset.length && text[cursorPos] != charset[charIndex]
                        && Character.toUpperCase(text[cursorPos]) != Character.toUpperCase(charset[charIndex]); charIndex++) {}
                    }
                    syncCharIndex = false;
                  }
                  repaintCanvas();
                  sleepFrame(50);
                  int frameTime = (int)(System.currentTimeMillis() - lastFrameTime);
                  advanceTimers(frameTime);
                  tickAndToggle(frameTime);
                }
                flashSelection();
                setModeAndState(previousGameState, -1);
                boxText = null;
                boxLayout = null;
                lastFrameTime = System.currentTimeMillis();
                clearKeys();
                // The result length comes from cursorPos, not from the buffer size, and it is
                // appended to outputBuf rather than returned.
                char[] entered = new char[cursorPos + 1];
                System.arraycopy(text, 0, entered, 0, cursorPos + 1);
                openMenu(0);
                dialogOpen = false;
                output.append(entered);
                setCurrentSlot(slot);
                break;
              }
              case 36: 
              {
                int slot = takeCurrentSlot();
                int portrait = args[0];
                short textId = args[1];
                short style = (short)(portraitStyle = args[2]);
                String path = "/ACT.bin";
                dialogOpen = true;
                char[] text = expandCodes(getStringChars(textId));
                int frameCount = getFrameCount(path);
                // Clamping applies only to portraits up to 2. Larger indexes past frameCount go to
                // loadImage unchanged.
                if (portrait <= 2 && portrait >= frameCount) {
                  portrait = frameCount - 1;
                }
                if (portraitImage == null || portraitIndex != portrait)
                {
                  portraitImage = loadImage(path, portrait, 0, 0);
                  portraitIndex = portrait;
                }
                // Without a portrait image, the text is shown as an ordinary script box instead.
                if (portraitImage == null)
                {
                  int innerSlot = takeCurrentSlot();
                  showTextBox(text, -340127, -400215, -400215, screenWidth >> 1, screenHeight >> 1, screenWidth - 10,
                    screenHeight >> 1, 24, Integer.MAX_VALUE, true);
                  setCurrentSlot(innerSlot);
                }
                else
                {
                  boxHeight = -1;
                  clearKeys();
                  if (textId != -1)
                  {
                    boxText = text;
                    int textHeight;
                    // The text area is whatever height remains below the portrait, but never less
                    // than one line plus 10 pixels.
                    if ((textHeight = screenHeight - portraitImage.getHeight()) < fontHeight(1) + 10) {
                      textHeight = fontHeight(1) + 10;
                    }
                    boxLayout = layoutText(boxText, '\000', screenWidth - 10, textHeight, 1, 2, true);
                  }
                  else
                  {
                    boxText = null;
                    boxLayout = null;
                  }
                  dialog:
                  {
                    if ((style & 0x1) == 0)
                    {
                      // slide the portrait in from the left
                      portraitY = -1;
                      startAnimation(portraitX = -portraitImage.getWidth(), 0, 500, 0);
                      repaintCanvas();
                      // Key 9 during the slide-in adjusts the animation counters so that it
                      // finishes sooner. The dismiss key skips the dialog completely.
                      while (!animDone)
                      {
                        lastFrameTime = System.currentTimeMillis();
                        if (currentKey == dismissKey) {
                          break dialog;
                        }
                        if (currentKey == 9)
                        {
                          animStep++;
                          animElapsed = (int)(System.currentTimeMillis() - animationStartTime);
                          if (animSteps > 0) {
                            animStep = animSteps - 1;
                          } else {
                            animElapsed = animDuration;
                          }
                        }
                        portraitX = stepAnimation(50);
                        sleepFrame(50);
                        advanceTimers(-1);
                      }
                    }
                    portraitX = 0;
                    boolean more = true;
                    while (currentKey != dismissKey)
                    {
                      lastFrameTime = System.currentTimeMillis();
                      clearKeys();
                      repaintCanvas();
                      if (boxLayout != null)
                      {
                        int remaining = Integer.MAX_VALUE;
                        clearKeys();
                        // Each page stays until a key is pressed. remaining starts at
                        // Integer.MAX_VALUE, so in practice only a key ends the wait.
                        do
                        {
                          lastFrameTime = System.currentTimeMillis();
                          int waited;
                          sleepFrame(waited = sleepFrame(50));
                          repaintCanvas();
                          remaining -= waited;
                          advanceTimers(-1);
                        } while (remaining > 0 && currentKey == 0);
                        lastFrameTime = System.currentTimeMillis();
                      }
                      else
                      {
                        more = false;
                      }
                      boolean forward;
                      // Key 1 goes back a page. Any other key goes forward, and the dialog ends
                      // after the last page.
                      if (forward = currentKey != 1) {
                        more = !isLayoutDone(boxLayout);
                      }
                      if (forward && more) {
                        layoutTextNextLine(boxText, boxLayout);
                      } else if (!forward) {
                        skipLines(boxText, boxLayout);
                      }
                      advanceTimers(-1);
                      if (!more) {
                        break;
                      }
                    }
                  }
                  repaintCanvas();
                  // Style bit 0x2 keeps the portrait on screen after the dialog. Otherwise it
                  // slides out and is released.
                  if ((style & 0x2) == 0 && portraitImage != null)
                  {
                    // slide the portrait back out
                    startAnimation(portraitX, -portraitImage.getWidth(), 500, 0);
                    while (!animDone)
                    {
                      lastFrameTime = System.currentTimeMillis();
                      portraitX = stepAnimation(50);
                      advanceTimers(-1);
                    }
                    portraitY = -1;
                    portraitImage = null;
                    portraitIndex = -1;
                  }
                  else
                  {
                    portraitX = 0;
                  }
                  boxText = null;
                  boxLayout = null;
                  lastFrameTime = System.currentTimeMillis();
                  clearKeys();
                  dialogOpen = false;
                }
                setCurrentSlot(slot);
                break;
              }
              case 37: 
                expansions[args[0]] = getStringChars(args[1]);
                break;
              case 38: 
                result = nextRandom(args[0]);
                break;
              case 39: 
              case 70: 
              {
                long start = System.currentTimeMillis();
                boolean waitAll = call == 70;
                boolean pump = waitAll ? true : flags[1];
                short duration = waitAll ? (short)0 : args[0];
                if (!pump)
                {
                  // Without pumping, the result is the slept time plus 1, so even a zero wait
                  // returns a nonzero value.
                  result = sleepFrame(duration) + 1;
                  break;
                }
                int slot = takeCurrentSlot();
                pumpFrames(duration, waitAll);
                setCurrentSlot(slot);
                result = (int)(System.currentTimeMillis() - start);
                break;
              }
              case 41: 
                scriptTimerStart = System.currentTimeMillis();
                lastFrameTime = System.currentTimeMillis();
                break;
              case 42: 
                if (advanceTimers(-1)) {
                  scriptTimerStart = System.currentTimeMillis();
                }
                // scriptTimerStart is reset when advanceTimers reports true. The result is truncated
                // to a short, so it wraps after about 32 seconds.
                result = (short)(System.currentTimeMillis() - scriptTimerStart);
                break;
              case 43: 
                playTransition(args[0], gameState);
                break;
              case 44: 
                outputBuf.setLength(0);
                appendString(args[0], false);
                break;
              case 45: 
                appendString(args[0], flags[1]);
                break;
              case 46: 
                if (flags[1]) {
                  outputBuf.append(' ');
                }
                outputBuf.append(args[0]);
                break;
              case 47: 
                replacePlaceholder(args[0], String.valueOf(args[1]).toCharArray());
                break;
              case 48: 
                replacePlaceholder(args[0], getStringChars(args[1]));
                break;
              case 49: 
              {
                char[] text = getStringChars(-2);
                extraStrings[extraStringCount++] = text;
                // Extra strings are numbered after the fixed pool. extraStrings holds 10 entries,
                // and an 11th throws.
                result = stringPool.length + extraStringCount - 1;
                break;
              }
              case 50: 
                openMenu(args[0]);
                break;
              case 51: 
                setMenuTitle(expandCodes(getStringChars(args[0])));
                break;
              case 52: 
                hintText = getStringChars(args[0]);
                hintScroll = 0;
                hintScrollStep = 2;
                break;
              case 53: 
                addMenuItem(args[0], getStringChars(args[1]), args[2], flags[3]);
                break;
              case 54: 
              {
                char[] text = getStringChars(args[1]);
                itemIds[itemCount] = args[0];
                itemIcons[itemCount] = args[2];
                itemLabels[itemCount] = text;
                itemKinds[itemCount] = 1;
                itemValue[itemCount] = flags[3] ? (short)1 : (short)0;
                itemLinks[itemCount] = args[4];
                if (flags[5]) {
                  choiceIndex = itemCount;
                }
                itemCount++;
                clearItemsOnExit = false;
                break;
              }
              case 55: 
              {
                char[] text = getStringChars(args[1]);
                itemIds[itemCount] = args[0];
                itemIcons[itemCount] = args[2];
                itemLabels[itemCount] = text;
                itemKinds[itemCount] = flags[7] ? (byte)3 : (byte)2;
                itemValue[itemCount] = args[5];
                // The range is packed as high short args[4] and low short args[3]. The low half is
                // sign-extended, so a negative args[3] borrows from the high half.
                itemRanges[itemCount] = ((short)args[4] << 16) + (short)args[3];
                itemLinks[itemCount] = args[6];
                if (flags[8]) {
                  choiceIndex = itemCount;
                }
                itemCount++;
                clearItemsOnExit = false;
                break;
              }
              case 56: 
              {
                char[] text = getStringChars(args[1]);
                itemIds[itemCount] = args[0];
                itemIcons[itemCount] = args[2];
                itemLinks[itemCount] = -1;
                itemLabels[itemCount] = text;
                itemKinds[itemCount] = 4;
                itemValue[itemCount] = args[3];
                if (flags[4]) {
                  choiceIndex = itemCount;
                }
                itemCount++;
                break;
              }
              case 57: 
              {
                int slot = takeCurrentSlot();
                result = showSelectionMenu(args[0]);
                setCurrentSlot(slot);
                break;
              }
              case 59: 
                clearItems();
                break;
              case 60: 
              {
                int slot = takeCurrentSlot();
                char[] text = expandCodes(getStringChars(args[0]));
                openMenu(3);
                boxText = text;
                boxLayout = layoutText(text, '\000', screenWidth - 10, screenHeight - 25, 1, 2, true);
                addMenuItem(0, getStringChars(yesTextId), -1, true);
                addMenuItem(1, getStringChars(noTextId), -1, false);
                result = showSelectionMenu(1) == 0 ? 65535 : 0;
                setCurrentSlot(slot);
                break;
              }
              case 61: 
              {
                int portrait = args[0];
                String path = "/ACT.bin";
                int frameCount = getFrameCount("/ACT.bin");
                if (portrait <= 2 && portrait >= frameCount) {
                  portrait = frameCount - 1;
                }
                if (portraitImage == null || portraitIndex != portrait)
                {
                  portraitImage = portrait < 0 ? null : loadImage(path, portrait, 0, 0);
                  portraitIndex = portrait;
                }
                portraitStyle = args[1];
                if ((args[1] & 0x1) != 0) {
                  portraitX = 0;
                }
                break;
              }
              case 62: 
                for (int i = 0; i < itemCount; i++) {
                  if (itemIds[i] == args[0]) {
                    itemDisabled[i] = !flags[1];
                  }
                }
                break;
              case 63: 
                openMenu(-1);
                break;
              case 64: 
                highlightScript = args[0];
                break;
              case 65: 
                result = dismissKey;
                dismissKey = args[0];
                break;
              case 67: 
              {
                // first line is the title, each further line is an option keyed by its first character
                int slot = takeCurrentSlot();
                char[] text;
                int[] layout;
                // Each packed line entry holds the start in its high 16 bits and the length in its
                // low 15 bits.
                int lineCount = (layout = layoutText(text = expandCodes(getStringChars(args[0])), '\000', 1000, 1000, 1, 0, true))[0];
                openMenu(0);
                for (int line = 0; line < lineCount; line++)
                {
                  int packed;
                  int start = (packed = layout[16 + line]) >>> 16;
                  int length = packed & 0x7FFF;
                  // Lines after the first drop their leading character, which becomes that
                  // option's key.
                  if (line > 0)
                  {
                    start++;
                    length--;
                  }
                  char[] part = new char[length];
                  System.arraycopy(text, start, part, 0, length);
                  if (line == 0) {
                    setMenuTitle(part);
                  } else {
                    addMenuItem(text[start - 1], part, -1, false);
                  }
                }
                // The answer is true only when the option keyed '1' (49) was chosen.
                result = showSelectionMenu(-1) == 49 ? 65535 : 0;
                setCurrentSlot(slot);
                break;
              }
              case 68: 
              {
                // an hhmm time becomes minutes after the clock offset, wrapped into one day
                int minutes = args[0];
                if (!flags[1])
                {
                  // hhmm values are converted to minutes since clockTime, wrapped into one day.
                  // For example, 0130 with offset 2300 gives 90 - 1380 = -1290, plus 1440 gives
                  // 150.
                  for (minutes = minutes / 100 * 60 + minutes % 100
                    - (clockTime / 100 * 60 + clockTime % 100); minutes < 0; minutes += 1440) {}
                  pendingAmounts[0] = 0;
                }
                adjustValue(0, minutes, true);
                break;
              }
              case 69: 
                if (!flags[2])
                {
                  // pendingVars maps clock indexes to variables. Index 0 maps to -1, so calling
                  // with args[0] 0 and no flag throws.
                  variables[pendingVars[args[0]]] = 0;
                  pendingAmounts[args[0]] = 0;
                }
                adjustValue(args[0], args[1], true);
                break;
              case 72: 
              {
                char[] title = getStringChars(args[0]);
                char[] text = getStringChars(args[1]);
                messageLeft = title;
                messageRight = text;
                messageRightWidth = textWidth(0, text, 0, text.length);
                messageTimer = 4000;
                break;
              }
              case 73: 
                objectLabel = getStringChars(args[0]);
                break;
              case 76: 
              {
                focusIndex = -1;
                repaintCanvas();
                DataOutputStream stream = openOutputStream("game", false);
                try
                {
                  // The save record layout is: flag bytes without byte 0, variables 19 to
                  // length-20, a row count, each row's length and cells, then the extra strings as
                  // length followed by chars. Loading must read the fields in this same order.
                  stream.write(flagBits, 1, flagBits.length - 1);
                  for (int i = 19; i < variables.length - 3 - 16; i++) {
                    stream.writeShort(variables[i]);
                  }
                  int rows = cellData.length;
                  stream.writeShort(rows);
                  for (int i = 0; i < rows; i++)
                  {
                    int cells = cellData[i].length;
                    stream.writeShort(cells);
                    for (int cell = 0; cell < cells; cell++) {
                      stream.writeShort(cellData[i][cell]);
                    }
                  }
                  stream.writeByte(extraStringCount);
                  for (int i = 0; i < extraStringCount; i++)
                  {
                    stream.writeShort(extraStrings[i].length);
                    stream.writeChars(new String(extraStrings[i]));
                  }
                  flushRecord();
                }
                catch (Exception e) {}
                focusIndex = -1;
                break;
              }
              case 77: 
                try
                {
                  closeStore(recordStore);
                  RecordStore.deleteRecordStore("game");
                }
                catch (Exception e) {}
                break;
              case 78: 
                reloadLevel(false);
                loadGame();
                break;
              case 79: 
                result = recordExists("game") ? 65535 : 0;
                break;
              case 80: 
                result = newGamePending ? 65535 : 0;
                break;
              case 81: 
                newGamePending = false;
                break;
              case 82: 
                reloadLevel(true);
                break;
              case 83: 
                savePrefs();
                gameThread = null;
                resetDecoder(false, false);
                abortRequested = true;
                gameState = -1;
                exitFlag = false;
                quitRequested = true;
                break;
              case 84: 
                runIntroStep(args[0]);
                break;
              case 85: 
                initTables();
                clockTime = 0;
                clockDays = 0;
                setValue(26, screenWidth, false);
                setValue(27, screenHeight, false);
                break;
              case 86: 
                result = loadPrefs() ? 65535 : 0;
                break;
              case 87: 
                savePrefs();
                break;
              case 88: 
                resetDecoder(false, false);
                abortRequested = true;
                exitFlag = false;
                exitRequested = true;
                break;
              case 90: 
                setValue(args[0], args[1], true);
                break;
              case 91: 
                result = variables[args[0]];
                break;
              case 92: 
              {
                // append two values to a cell row
                int length = cellData[args[0]].length;
                short[] row = cellData[args[0]];
                short[] grown = new short[length + 2];
                // The copy length is always row.length, because the new row is 2 longer.
                System.arraycopy(row, 0, grown, 0, minValue(row.length, length + 2));
                grown[length] = args[1];
                grown[length + 1] = args[2];
                cellData[args[0]] = grown;
                break;
              }
              case 94: 
              {
                int song;
                // A song below -1 names a resource file: -2 is "/0.mid", -3 is "/1.mid", and so
                // on. While sound is on, the current song is cleared.
                if ((currentSong = (song = args[0]) < -1 ? song : soundOn ? -1 : currentSong) != -1) {
                  lastSong = currentSong;
                }
                if (soundOn)
                {
                  songStartTime = System.currentTimeMillis();
                  requestedSong = song;
                  try
                  {
                    resetTimer();
                    if (song != -1)
                    {
                      byte[] data;
                      if (song < 0)
                      {
                        int fileNumber = -song - 2;
                        data = loadResourceBytes(new StringBuffer().append("/").append(fileNumber).append(".mid").toString(), -1);
                      }
                      else
                      {
                        // Track indexes past the table are clamped to the last track.
                        if (song >= midiTracks.length) {
                          song = midiTracks.length - 1;
                        }
                        data = midiTracks[song];
                      }
                      Sound sound = new Sound(data, 1);
                      sound.play(1);
                    }
                  }
                  catch (Exception e) {}
                  lastFrameTime = System.currentTimeMillis();
                }
                break;
              }
              case 95: 
                switch (args[0])
                {
                case 0: 
                case 1: 
                  countingDisabled = args[0] == 0;
                  break;
                case 2: 
                  statusLayout = args[1];
                  break;
                default: 
                  break;
                }
                break;
              case 96: 
                result = allocSlot(args[0] * 5, true, -1, false, false);
                break;
              case 98: 
                result = slotFlags[args[0]] != 0 ? 65535 : 0;
                break;
              case 100: 
                threadStopped = true;
                break;
              case 101: 
                slotKeys[activeThread] = args[0];
                // Calls 101 and 102 clear the running and wait bits, set a new wait, and stop the
                // slot until runThreads sees the wait satisfied. 101 always uses wait type 1, the
                // timer.
                slotFlags[activeThread] = (short)(slotFlags[activeThread] & ~0x1E);
                slotFlags[activeThread] = (short)(slotFlags[activeThread] | 0x4);
                threadStopped = true;
                break;
              case 102: 
                slotKeys[activeThread] = args[1];
                slotFlags[activeThread] = (short)(slotFlags[activeThread] & ~0x1E);
                slotFlags[activeThread] = (short)(slotFlags[activeThread] | args[0] << 2);
                threadStopped = true;
                break;
              case 103: 
                popSlotState(args[0], args[1]);
                break;
              default: 
                break;
              }
              // Native calls can swap activeThread, for example through scheduleTask or the slot
              // take/restore pairs, so the result is pushed onto the caller's stack rather than
              // onto whichever thread is current.
              if ((callInfo & 0x80) != 0)
              {
                // the result goes onto the stack of the thread that made the call
                int current = activeThread;
                activeThread = callerThread;
                pushValue(result);
                activeThread = current;
              }
              break;
            }
            // Opcodes from 66 to 99 push the constant opcode - 64. For example, 66 pushes 2.
            if (opcode >= 66) {
              pushValue(opcode - 66 + 2);
            }
            break;
          }
          // While the canvas is hidden, the frame timer is reset after each instruction so that no
          // time is charged to waits.
          if (hidden) {
            resetTimer();
          }
        }
        // A slot ends when both its code position and its stack are at -1. It is then cleared, the
        // active count drops, and event 2 is raised for it.
        if (readPos[thread] == -1 && stackTop[thread] == -1 && slotFlags[thread] != 0)
        {
          slotFlags[thread] = 0;
          activeCount--;
          clearMatchingSlots(2, true, thread, true);
        }
        // This is cleared so that a stop inside one slot does not carry over to the next slot.
        threadStopped = false;
      }
    }
  }

   private static void clearMatchingSlots(int ignoredSlot, boolean ignoredFlag, int key, boolean ignoredFlag2) {
      for(int slot = 0; slot < 16; ++slot) {
         short s = slotFlags[slot];
         // Matches a slot in use (bit 0), not yet marked (bit 1), whose 3-bit state field (bits
         // 2-4) equals 2 and whose key equals the given key; only the key argument is read.
         if ((s & 1) != 0 && (s & 2) == 0 && (s & 28) >> 2 == 2 && slotKeys[slot] == key) {
            // Masking with -29 clears bits 2-4, so the state field drops to 0 before bit 1 is set;
            // the slot stays in use.
            slotFlags[slot] = (short)(slotFlags[slot] & -29);
            slotFlags[slot] = (short)(slotFlags[slot] | 2);
         }
      }
   }

   private static void clearSlotFlags(int key) {
      for(int slot = 0; slot < 16; ++slot) {
         short s = slotFlags[slot];
         // Same test as clearMatchingSlots: in use, bit 1 clear, state field 2, and a key equal to
         // the given value.
         if ((s & 1) != 0 && (s & 2) == 0 && (s & 28) >> 2 == 2 && slotKeys[slot] == key) {
            slotFlags[slot] = (short)(slotFlags[slot] & -29);
            slotFlags[slot] = (short)(slotFlags[slot] | 2);
         }
      }
   }

   /**
    * Each landing stack holds frames of three ints pushed as readPos, stack top, frame base, so they pop in
    * reverse order; a landing top of -1 means the sentinel frame from allocSlot is gone.
    */
   private static void popSlotState(int slot, int value) {
      frameBase[slot] = landingStacks[slot][landingTop[slot]--];
      stackTop[slot] = landingStacks[slot][landingTop[slot]--];
      readPos[slot] = landingStacks[slot][landingTop[slot]--];
      // A slot freed elsewhere (flags 0) is only unwound here: no return value is stored and the
      // live count is not changed.
      if (slotFlags[slot] != 0) {
         slotFlags[slot] = (short)(slotFlags[slot] & -29);
         slotFlags[slot] = (short)(slotFlags[slot] | 2);
         // Cell 15 of the slot receives the value being returned.
         cellGrid[slot][15] = (short)value;
         // Popping the last frame ends the slot: the live count falls, the slot is freed, and any
         // other slot that matches this index as its key is released.
         if (landingTop[slot] == -1) {
            --activeCount;
            slotFlags[slot] = 0;
            clearSlotFlags(slot);
         }

      }
   }

   // Packs the active slot index (high 16 bits) with its flags (low 16 bits)
   private static int takeCurrentSlot() {
      int slot = activeThread;
      short s = slotFlags[slot];
      // Clears bit 1 of the active slot; the value returned still holds the flags as they were
      // before this clear.
      slotFlags[slot] = (short)(slotFlags[slot] & -3);
      // Example: slot 3 with flags 0x0005 packs to 0x00030005; setCurrentSlot undoes this.
      return (slot << 16) + s;
   }

   private static void setCurrentSlot(int packed) {
      int slot = packed >> 16;
      // A slot freed in the meantime is left free and does not become the active thread.
      if (slotFlags[slot] != 0) {
         slotFlags[activeThread = slot] = (short)packed;
      }

   }

   private static int findFreeSlot() {
      // Slot 0 is never handed out here, so a result of -1 means slots 1-15 are all in use.
      for(int slot = 1; slot < 16; ++slot) {
         if (slotFlags[slot] == 0) {
            return slot;
         }
      }

      return -1;
   }

   /**
    * Returns the slot used, or -1 if none is free; activeThread is always restored before a normal
    * return.
    */
   private static short allocSlot(int codePos, boolean unusedFlag, int slot, boolean runNow, boolean runAll) throws Exception {
      int previousThread = activeThread;
      abortRequested = false;
      int result;
      if (slot < 0) {
         slot = result = findFreeSlot();
         if (result < 0) {
            return -1;
         }
      } else {
         result = slot;
      }

      activeThread = slot;
      short savedFlags = slotFlags[slot];
      // Flags 3 mark the slot as in use with bit 1 set while its frame is built.
      slotFlags[slot] = 3;
      int fresh;
      // A stack top of -1 marks a slot with no earlier frame: its stack is reset and a sentinel
      // frame (-1, -1, 0) is pushed.
      if ((fresh = stackTop[slot] == -1 ? 1 : 0) != 0) {
         ++activeCount;
         landingTop[slot] = -1;
         landingStacks[slot][++landingTop[activeThread]] = -1;
         landingStacks[slot][++landingTop[activeThread]] = -1;
         landingStacks[slot][++landingTop[activeThread]] = 0;
      } else {
         // A slot that has been used before keeps its old stack and gets a frame holding -1 and
         // its stack top and frame base.
         landingStacks[slot][++landingTop[slot]] = -1;
         landingStacks[slot][++landingTop[slot]] = stackTop[slot];
         landingStacks[slot][++landingTop[slot]] = frameBase[slot];
      }

      pushState(fresh != 0 || runNow);
      int savedPos = readPos[slot];
      seekTo(codePos);
      if (runNow) {
         short previousFlags = slotFlags[previousThread];
         // The previous thread has bit 1 cleared while the run goes on; slot 0 and the slot being
         // run keep their flags.
         if (previousThread != 0 && previousThread != activeThread) {
            slotFlags[previousThread] = (short)(slotFlags[previousThread] & -3);
         }

         // With runAll every slot runs; otherwise only this one.
         try {
            runThreads(runAll ? -1 : slot, 0);
         } finally {
            // The previous thread's flags are put back, also when the run throws, unless it is
            // the slot that ran (which may now sleep or wait) or it was freed during the run.
            if (previousThread != slot && slotFlags[previousThread] != 0) {
               slotFlags[previousThread] = previousFlags;
            }
            activeThread = previousThread;
         }

         // A reused slot is unwound back to its earlier frame and position, so the interrupted
         // script goes on as before.
         if (fresh == 0) {
            if (readPos[slot] != -1) {
               popSlotState(slot, codeLength);
            } else {
               // A readPos of -1 means the frame has already finished, so only its three words are
               // dropped from the stack.
               landingTop[slot] -= 3;
            }

            readPos[slot] = savedPos;
            slotFlags[slot] = savedFlags;
         }
      }

      activeThread = previousThread;
      return (short)result;
   }

   private static int scheduleTask(int script, boolean runNow, int slot, boolean runAll) {
      // A negative script number means no script and returns -1; -2 means the script was queued.
      if (script < 0) {
         return -1;
      } else {
         if (slot < 0) {
            slot = findFreeSlot();
         }

         if (!runNow && slot == -1) {
            // No free slot: remember the script in the ring queue
            taskQueue[queueTail++] = (short)script;

            // Keeps queueTail in 0..4, so the queue wraps after five entries and a sixth
            // overwrites the first.
            while(queueTail >= 5) {
               queueTail -= 5;
            }

            return -2;
         } else {
            // Each script entry takes five code words: script 4 starts at code position 20.
            int codePos = script * 5;

            short result;
            try {
               result = allocSlot(codePos, true, slot, runNow, runAll);
            } catch (Exception e) {
               // Any failure while starting or running the script returns -1 instead of an
               // exception.
               result = -1;
            }

            return result;
         }
      }
   }

   private static boolean isFlagSet(int flag) {
      if (flagBits == null) {
         return false;
      } else {
         try {
            // Eight flags per byte: flag 19 is bit 3 of byte 2.
            int index = flag >> 3;
            int mask = 1 << (flag & 7);
            // An index past the end of flagBits falls into the catch and counts as unset.
            if ((flagBits[index] & mask) == mask) {
               return true;
            }
         } catch (Exception e) {
         }

         return false;
      }
   }

   private static void setFlag(int flag, boolean value, boolean applyEffects) {
      if (flagBits == null) {
         return;
      }

      try {
         int index = flag >> 3;
         int mask = 1 << (flag & 7);
         byte oldBits = flagBits[index];
         if (value) {
            flagBits[index] = (byte)(flagBits[index] | mask);
         } else {
            flagBits[index] = (byte)(flagBits[index] & ~mask);
         }

         if (applyEffects) {
            switch (flag) {
               case 3:
                  repaintCanvas();
                  soundOn = value;
                  // Turning flag 3 off with no active song resets the timer.
                  if (!value && currentSong == -1) {
                     resetTimer();
                  }

                  // The sound effect tracks load once, on the first time flag 3 is switched on.
                  if (value && midiTracks == null && isFlagSet(3)) {
                     openArchive("/SFX.bin");
                     midiTracks = new byte[getFrameCount("/SFX.bin")][];

                     for(int track = 0; track < midiTracks.length; ++track) {
                        midiTracks[track] = loadResourceBytes("/SFX.bin", track);
                     }

                     closeArchive();
                  }
                  break;
               case 4:
                  musicEnabled = value;
                  break;
               case 18:
                  exitRequested = value;
                  break;
               case 21:
                  inputLocked = value;
                  break;
               default:
                  break;
            }
         }

         // A changed flag may start the script bound to it
         if (flagBits[index] != oldBits && triggersEnabled) {
            // cellData[1] holds pairs (flag, script); the scan runs from the last pair, so the
            // last match wins and only one script starts.
            short[] triggers = cellData[1];

            for(int i = triggers.length - 2; i >= 0; i -= 2) {
               if (triggers[i] == flag) {
                  int slot = findFreeSlot();
                  // The new slot finds the number of the flag that started it in cell 3. With no
                  // free slot, scheduleTask queues the script.
                  if (slot >= 0) {
                     cellGrid[slot][3] = (short)flag;
                  }
                  scheduleTask(triggers[i + 1], false, slot, false);
                  return;
               }
            }
         }
      } catch (Exception e) {
      }

   }

   private static short getValue(int index) {
      try {
         // Indices below 16 are cells of the active thread; higher ones are global. A bad index
         // reads as 0.
         return index < 16 ? cellGrid[activeThread][index] : variables[index];
      } catch (Exception e) {
         return 0;
      }
   }

   private static void setValue(int index, int value, boolean applyEffects) {
      try {
         short oldValue;
         if (index < 16) {
            oldValue = cellGrid[activeThread][index];
            cellGrid[activeThread][index] = (short)value;
            // Writing cell 15 returns from the current frame of the active thread.
            if (index == 15) {
               popSlotState(activeThread, value);
            }
         } else {
            oldValue = variables[index];
            variables[index] = (short)value;
         }

         if (applyEffects) {
            boolean changed = oldValue != value;
            int shown = value;
            switch (index) {
               case 16: {
                  // The cap in entry 16 is reset only when -1 is written or the value changes.
                  if (shown != -1 && !changed) {
                     break;
                  }

                  String cheat = midlet.getAppProperty("cheat");
                  int limit = 33;
                  if (cheat != null && cheat.toUpperCase().equals("YES")) {
                     limit = 97;
                  }

                  variables[16] = (short)limit;
                  break;
               }
               case 18:
                  // Values outside 0..100 are replaced by 50.
                  if (shown < 0 || shown > 100) {
                     variables[18] = 50;
                     changed = true;
                  }
                  break;
               case 31:
               case 32:
               case 33: {
                  counterVar = index;
                  if (index == 31) {
                     counterLabel = 14;
                  } else if (index == 33) {
                     counterLabel = 12;
                  } else if (index == 32) {
                     counterLabel = 13;
                  }

                  // Caps the counter at 99; the trigger scan below sees the capped value once.
                  if (shown > 99) {
                     shown = 99;
                     variables[index] = (short)(value = 99);
                  }

                  if (index == counterVar) {
                     statusTimer = 2000;
                     String padded = "0000" + variables[index];
                     char[] chars = statusTexts[6] = new StringBuffer().append(new String(getStringChars(counterLabel))).append(" ").append(padded.substring(padded.length() - 5)).toString().toCharArray();
                     // Overwrite the last five characters with the counter digits
                     for(int pos = 4; pos >= 0; --pos) {
                        char digit = (char)(48 + shown % 10);
                        // This branch leaves the digit as '0', so leading zeros stay.
                        if ((shown /= 10) == 0 && digit == '0' && pos < 4) {
                           digit = '0';
                        }

                        chars[chars.length - 5 + pos] = digit;
                     }
                  }
                  break;
               }
               case 37: {
                  if (changed || statusTexts[2] == null) {
                     statusTimer = 2000;
                     if (statusTexts[2] == null) {
                        statusTexts[2] = new StringBuffer().append(new String(getStringChars(11))).append("     ").toString().toCharArray();
                     }

                     char[] chars = statusTexts[2];
                     for(int pos = 3; pos >= 0; --pos) {
                        char digit = (char)(48 + shown % 10);
                        // Four digits, written over the last four characters of the padded label.
                        if ((shown /= 10) == 0 && digit == '0' && pos < 4) {
                           digit = '0';
                        }

                        chars[chars.length - 4 + pos] = digit;
                     }
                  }
                  break;
               }
               case 42: {
                  if (changed || statusTexts[3] == null) {
                     statusTimer = 2000;
                     if (statusTexts[3] == null) {
                        statusTexts[3] = new StringBuffer().append(new String(getStringChars(55))).append("      ").toString().toCharArray();
                     }

                     char[] chars = statusTexts[3];
                     for(int pos = 4; pos >= 0; --pos) {
                        char digit = (char)(48 + shown % 10);
                        if ((shown /= 10) == 0 && digit == '0' && pos < 4) {
                           digit = '0';
                        }

                        // Five digits written over the last five of the six padding spaces.
                        chars[chars.length - 5 + pos] = digit;
                     }
                  }
                  break;
               }
               case 43:
                  statusTimer = 2000;
                  statusTexts[8] = getStringChars(362 + shown);
                  break;
               case 52:
                  if (changed) {
                     sceneImage = loadSceneImage(currentScene, shown > 0);
                  }
                  break;
               case 62:
                  statusTexts[7] = pickPair(shown);
                  break;
               case 63: {
                  StringBuffer buffer = new StringBuffer();
                  // Nine values per group; groups 0 and 1 add a number from 1 to 3, e.g. 13 gives
                  // string 22 and "2".
                  int group = shown / 9;
                  buffer.append(getStringChars(21 + group));
                  if (group < 2) {
                     buffer.append(shown / 3 % 3 + 1);
                  }

                  // Strips leading spaces; a string that is all spaces or empty would make charAt
                  // throw, and the catch below stops any further work.
                  while(buffer.charAt(0) == ' ') {
                     buffer.delete(0, 1);
                  }

                  statusTexts[5] = buffer.toString().toCharArray();
                  break;
               }
               case 66:
               case 67:
               case 68:
                  clockTime = clockDays = 0;
                  // Converts days, hours and minutes to minutes: 1, 2, 30 gives 1440+120+30 =
                  // 1590.
                  adjustValue(0, getValue(66) * 1440 + getValue(67) * 60 + getValue(68), false);
                  break;
               case 69:
               case 70:
                  if (changed) {
                     // The map reloads only when one of the coordinates changed.
                     enterScene(getValue(69), getValue(70), true);
                  }
                  break;
               default:
                  break;
            }
         }

         // A changed value may start the script bound to it
         if (oldValue != value && triggersEnabled) {
            // cellData[0] holds pairs (value index, script), scanned like the flag triggers.
            short[] triggers = cellData[0];

            for(int i = triggers.length - 2; i >= 0; i -= 2) {
               if (triggers[i] == index) {
                  int slot = findFreeSlot();
                  if (slot >= 0) {
                     cellGrid[slot][3] = (short)index;
                  }
                  scheduleTask(triggers[i + 1], false, slot, false);
                  return;
               }
            }
         }
      } catch (Exception e) {
      }

   }

   public static final void resetTimer() {
      requestedSong = -1;
      if (currentSong != -1) {
         songPosition = -1L;
      }

      // This holds only when currentSong is set, so songPosition then holds the time since the song
      // started.
      if (currentSong != -1 && songPosition < 0L) {
         songPosition = System.currentTimeMillis() - songStartTime;
      }

      lastFrameTime = System.currentTimeMillis();
   }

   // Reads the string table: counts, character ranges, a skipped index block, then 0xFF-terminated strings
   private static void loadStringTable(InputStream stream) {
      try {
         // Numbers are two bytes, little-endian.
         int count = (stream.read() & 255) | (stream.read() & 255) << 8;
         stringPool = new char[count][];
         int maxLength = (stream.read() & 255) | (stream.read() & 255) << 8;
         // Each range is a triplet: first code, count, and first char (two bytes).
         int rangeCount = stream.read() * 3;
         int[] ranges = new int[rangeCount];

         for(int i = 0; i < rangeCount; i += 3) {
            ranges[i] = stream.read() & 255;
            ranges[i + 1] = stream.read() & 255;
            ranges[i + 2] = stream.read() & 255 | (stream.read() & 255) << 8;
         }

         stream.read();
         stream.read();
         // Skips count*2 bytes of the index block.
         int skip = ((stream.read() & 255) | (stream.read() & 255) << 8) << 1;

         for(int i = 0; i < skip; ++i) {
            stream.read();
         }

         char[] buffer = new char[maxLength];

         for(int index = 0; index < stringPool.length; ++index) {
            int length = 0;
            int code;

            while((code = stream.read() & 255) != 255) {
               int range;
               // A code that fits no range runs past the array and throws, and the catch ends
               // loading.
               for(range = 0; range < ranges.length && (code < ranges[range] || code >= ranges[range] + ranges[range + 1]); range += 3) {
               }

               buffer[length] = (char)(code - ranges[range] + ranges[range + 2]);
               ++length;
            }

            stringPool[index] = new char[length];
            System.arraycopy(buffer, 0, stringPool[index], 0, length);
         }

         stream.close();
      } catch (Exception e) {
      }

   }

   // -2 drains the output buffer, -3 and below read application properties
   private static char[] getStringChars(int id) {
      if (id == -2) {
         int length;
         char[] chars = new char[length = outputBuf.length()];
         outputBuf.getChars(0, length, chars, 0);
         outputBuf.setLength(0);
         return chars;
      } else if (id <= -3) {
         // -3 maps to property index 0, the only name listed.
         String key = appPropertyNames[-id - 3];
         String property = midlet.getAppProperty(key);
         if (property == null) {
            property = "";
         }

         return property.toCharArray();
      } else if (id >= stringPool.length) {
         // Ids just past the pool go into extraStrings: pool size + 2 gives entry 2.
         return extraStrings[id - stringPool.length];
      } else {
         // Negative ids other than -2 and -3 and below give an empty array.
         return id >= 0 && id < stringPool.length ? stringPool[id] : new char[0];
      }
   }

   private static void appendString(int id, boolean withSpace) {
      if (withSpace) {
         outputBuf.append(' ');
      }

      outputBuf.append(getStringChars(id));
   }

   private static void replacePlaceholder(int number, char[] replacement) {
      String text = outputBuf.toString();
      int shift = 0;
      String token = ":" + number + ":";
      int searchFrom = -1;
      int found;

      while((found = text.indexOf(token, searchFrom + 1)) >= 0) {
         searchFrom = found;
         // Positions come from the original text, so shift adds the growth from replacements
         // already made.
         int pos = found + shift;
         outputBuf.delete(pos, pos + token.length());
         outputBuf.insert(pos, replacement);
         shift += replacement.length - token.length();
      }

   }

   private static int textWidth(int fontIndex, char[] chars, int offset, int length) {
      // The width and height include 2 extra pixels for the one-pixel shadow on each side.
      return fonts[fontIndex].charsWidth(chars, offset, length) + 2;
   }

   private static int charWidth(int fontIndex, char c) {
      return fonts[fontIndex].charWidth(c);
   }

   private static int fontHeight(int fontIndex) {
      return fonts[fontIndex].getHeight() + 2;
   }

   private static int fontAscent(int fontIndex) {
      Font font = fonts[fontIndex];
      // This returns the space below the baseline, not the part above it.
      return font.getHeight() - font.getBaselinePosition();
   }

   private static void drawText(int fontIndex, char[] chars, int offset, int length, int x, int y) {
      if (length > 0) {
         Graphics g;
         (g = gfx).setFont(fonts[fontIndex]);
         // Integer.MIN_VALUE means no shadow; otherwise the text is drawn offset in four
         // directions and then again at the centre (+1,+1).
         if (shadowColors[fontIndex] != Integer.MIN_VALUE) {
            g.setColor(shadowColors[fontIndex]);
            g.drawChars(chars, offset, length, x, y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawChars(chars, offset, length, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
            g.drawChars(chars, offset, length, x + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawChars(chars, offset, length, x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
         }

         g.setColor(colors[fontIndex]);
         g.drawChars(chars, offset, length, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
      }
   }

   private static void drawNumber(int fontIndex, int value, int digits, int x, int y, boolean unusedFlag, boolean unusedFlag2) {
      boolean negative = value < 0;
      if (value < 0) {
         negative = true;
         value = -value;
      }

      if (digits == -1) {
         int rest = value;
         digits = 0;

         do {
            // After the sign flip, only Integer.MIN_VALUE stays negative; it breaks out at once
            // with zero digits.
            if (rest < 0) {
               break;
            }

            ++digits;
         } while((rest /= 10) != 0);
      }

      int length = digits + (negative ? 1 : 0);
      // The buffer grows as needed and is never shrunk, and it is shared between calls.
      if (digitBuffer == null || digitBuffer.length < length) {
         digitBuffer = new char[length];
      }

      // Fill from the right; leading zeros become spaces
      for(int pos = length - 1; pos >= 0; --pos) {
         digitBuffer[pos] = '0';
         digitBuffer[pos] = (char)(digitBuffer[pos] + value % 10);
         // The last position always shows a digit, so a value of 0 draws as "0".
         if (value == 0 && pos < length - 1) {
            digitBuffer[pos] = ' ';
         }

         value /= 10;
      }

      if (negative) {
         // The sign takes the leftmost position; with a fixed digit count that position holds a
         // digit, which this overwrites.
         digitBuffer[0] = negative ? '-' : '+';
      }

      drawText(fontIndex, digitBuffer, 0, length, x, y);
   }

   /*
    * Layout array slots: [0] line count, [1] lines per page, [2] lines on current page,
    * [3] first line of current page, [4] next line, [5] max line width, [6] total height,
    * [7] page height, [13] font, [14] spacing, [15] item gap, [16..] packed line start/length.
    */
   private static int[] layoutText(char[] data, char splitChar, int widthLimit, int heightLimit, int rowGap, int itemGap, boolean autoWidth) {
      int length = data.length;
      int rowCount = 0;
      int maxRowWidth = 0;
      int[] lineEntries = new int[100];
      boolean wrapMode = splitChar == 0;
      int maxRowLength = Math.max(widthLimit / charWidth(1, 'i') * (wrapMode ? 1 : 4), 1);
      int rowStart = 0;
      int remaining = data.length;

      for(; length >= 0 && rowCount < 100; ++rowCount) {
         int rowWidth = 0;
         length = Math.min(maxRowLength, remaining - rowStart);
         int fitLength = -1;
         int splitPos = -1;
         int pageBreakPos = -1;
         int backslashPos = -1;
         int spacePos = -1;
         boolean truncated = false;
         if (length <= 0) {
            break;
         }

         for(int k = 0; k < length && splitPos == -1 && backslashPos == -1; ++k) {
            if (rowWidth <= widthLimit) {
               fitLength = k + 1;
            } else if (wrapMode && spacePos >= 0) {
               break;
            }

            char c;
            if ((c = data[rowStart + k]) == ' ') {
               spacePos = k;
            } else if (autoWidth) {
               if (backslashPos == -1 && c == '\\') {
                  backslashPos = k;
               } else if (pageBreakPos == -1 && c == '~') {
                  pageBreakPos = k;
               } else if (pageBreakPos == -1 && c == '_') {
                  pageBreakPos = k;
               } else if (!wrapMode && splitPos == -1 && c == splitChar) {
                  splitPos = k;
               } else if (splitPos == -1 && k == length - 1 && rowStart + length == data.length) {
                  splitPos = k + 1;
               } else if (c == '|') {
                  data[rowStart + k] = ' ';
                  c = ' ';
               }
            }

            rowWidth += charWidth(1, c);
         }

         if (spacePos > -1) {
            length = spacePos;
         }

         if (backslashPos > -1) {
            length = backslashPos;
         }

         if (splitPos > -1) {
            length = splitPos;
         }

         if (pageBreakPos > -1) {
            length = pageBreakPos;
         }

         boolean skipSeparator = true;
         // single-line mode: cut the row and leave room for the trailing dash
         if (wrapMode && fitLength < length) {
            length = fitLength - 3;
            skipSeparator = false;
            truncated = true;
         }

         int textWidth;
         if ((textWidth = textWidth(1, data, rowStart, length)) > maxRowWidth) {
            maxRowWidth = textWidth;
         }

         lineEntries[rowCount] = (rowStart << 16) + length + (truncated ? 32768 : 0);
         rowStart += length + (skipSeparator ? 1 : 0);
      }

      int[] layout = new int[rowCount + 16];
      int lineHeight = fontHeight(1) + itemGap;
      int visibleLines = heightLimit / lineHeight;
      layout[0] = rowCount;
      layout[15] = itemGap;
      layout[1] = visibleLines;
      layout[3] = -1;
      layout[4] = 0;
      layout[5] = maxRowWidth;
      layout[6] = rowCount * lineHeight;
      if (rowCount > 0) {
         layout[11] = visibleLines * lineHeight / rowCount;
         layout[12] = visibleLines * lineHeight % rowCount;
      }

      layout[10] = -1;
      layout[9] = 0;
      layout[13] = 1;
      System.arraycopy(lineEntries, 0, layout, 16, rowCount);
      layout[8] = 0;

      while(!isLayoutDone(layout)) {
         layoutTextNextLine(data, layout);
         if (layout[8] < layout[7]) {
            layout[8] = layout[7];
         }
      }

      layoutTextNextLine(data, layout);
      return layout;
   }

   private static void skipLines(char[] textBuffer, int[] layout) {
      if (layout[3] > 0) {
         int targetLines = layout[3];
         layout[3] = -1;
         layout[4] = 0;

         while(layout[3] == -1 || layout[4] < targetLines) {
            layoutTextNextLine(textBuffer, layout);
         }
      }
   }

   private static void layoutTextNextLine(char[] textBuffer, int[] layout) {
      if (isLayoutDone(layout)) {
         layout[3] = -1;
         layout[4] = 0;
      }

      int firstLine = layout[3] = layout[4];
      int lineCount = layout[1];
      if (lineCount > layout[0] - firstLine) {
         lineCount = layout[0] - firstLine;
      }

      int i = 0;
      int wordCount = 0;
      layout[14] = basePageDelay;
      int maxWidth = 0;

      while(i < lineCount) {
         int lineInfo = 16 + firstLine + i;
         int lineStart = layout[lineInfo] >>> 16;
         int lineLength = layout[lineInfo] & 32767;
         int wordStart = lineStart;

         int textWidth;
         if ((textWidth = textWidth(layout[13], textBuffer, lineStart, lineLength)) > maxWidth) {
            maxWidth = textWidth;
         }

         // count words longer than three characters
         for(int pos = lineStart; pos < lineStart + lineLength; ++pos) {
            if (textBuffer[pos] == ' ') {
               if (pos - wordStart > 3) {
                  ++wordCount;
               }

               wordStart = pos;
            }
         }

         if (lineStart + lineLength - wordStart > 3) {
            ++wordCount;
         }

         ++i;
         if (textBuffer.length <= lineStart + lineLength) {
            continue;
         }

         char endChar;
         if ((endChar = textBuffer[lineStart + lineLength]) == '_') {
            wordCount = 0;
         }

         if (endChar == '~' || endChar == '_') {
            break;
         }
      }

      layout[4] = firstLine + i;
      layout[2] = i;
      layout[14] += wordCount * wordDelay;
      layout[7] = i * (fontHeight(layout[13]) + layout[15]);
      layout[5] = maxWidth;
      layout[10]++;
   }

   private static boolean isLayoutDone(int[] layout) {
      if (layout == null) {
         return true;
      } else {
         return layout[4] >= layout[0];
      }
   }

   private static void drawLayoutText(int x, int y, int unusedColor, int anchor, char[] textBuffer, int[] layout) {
      if (layout == null) {
         layout = layoutText(textBuffer, '\u0000', screenWidth, 1000, 1, 2, true);
      }

      int font = layout[13];
      int lineStep = fontHeight(font) + layout[15];
      int lineIndex = 16 + layout[3];
      int width = layout[5];
      switch(anchor & 12) {
      case 4:
         x -= layout[5];
         break;
      case 8:
         x -= layout[5] >> 1;
      }

      switch(anchor & 48) {
      case 16:
         y -= layout[7];
         break;
      case 32:
         y -= layout[7] >> 1;
      }

      // keep the text block on screen
      if ((anchor & 64) != 0) {
         if (x < 0) {
            x = 0;
         } else if (x + layout[5] > screenWidth) {
            x = screenWidth - layout[5];
         }

         if (y < 0) {
            y = 0;
         }
      }

      int bottom = layout[7] + y;

      while(lineIndex < layout.length && y + lineStep <= bottom) {
         int offsetX = 0;
         int lineStart = layout[lineIndex] >>> 16;
         int lineLength = layout[lineIndex] & '\uffff';
         boolean truncated = false;
         if (lineLength >>> 15 == 1) {
            lineLength &= 32767;
            truncated = true;
         }

         int lineWidth = textWidth(font, textBuffer, lineStart, lineLength);
         switch(anchor & 3) {
         case 1:
            offsetX = width - lineWidth >> 1;
            break;
         case 2:
            offsetX = width - lineWidth;
         }

         if (offsetX < 0) {
            offsetX = 0;
         }

         drawText(font, textBuffer, lineStart, lineLength, x + offsetX, y);
         if (truncated) {
            drawText(font, dashChars, 0, 1, x + offsetX + lineWidth, y);
         }

         y += lineStep;
         ++lineIndex;
         layout[4] = lineIndex - 16;
         char endChar;
         if (textBuffer.length > lineStart + lineLength && ((endChar = textBuffer[lineStart + lineLength]) == '~' || endChar == '_')) {
            break;
         }
      }
   }

   private static void setClipRect(Graphics g, int x, int y, int width, int height) {
      if (x < 0) {
         width += x;
         x = 0;
      }

      if (y < 0) {
         height += y;
         y = 0;
      }

      if (width < 0) {
         width = 0;
      }

      if (height < 0) {
         height = 0;
      }

      g.setClip(x, y, width, height);
   }

   private static void pushClipRect(Graphics g, int x, int y, int width, int height) {
      clipX = x;
      clipY = y;
      clipWidth = width;
      clipHeight = height;
      setClipRect(g, x, y, width, height);
   }

   private static int[] saveClip(Graphics g) {
      int[] clip = new int[8];
      clip[0] = g.getClipX();
      clip[1] = g.getClipY();
      clip[2] = g.getClipWidth();
      clip[3] = g.getClipHeight();
      clip[4] = clipX;
      clip[5] = clipY;
      clip[6] = clipWidth;
      clip[7] = clipHeight;
      return clip;
   }

   private static void restoreClip(Graphics g, int[] clip) {
      pushClipRect(g, clip[4], clip[5], clip[6], clip[7]);
      setClipRect(g, clip[0], clip[1], clip[2], clip[3]);
   }

   private static int imageBackground(Image image, int color) {
      int first = blendColors(color, color);
      return blendColors(first, blendColors(color, color));
   }

   private static int absValue(int a) {
      return a >= 0 ? a : -a;
   }

   private static int maxValue(int a, int b) {
      return a >= b ? a : b;
   }

   private static int minValue(int a, int b) {
      return a <= b ? a : b;
   }

   private static void initRandoms(int n) {
      randoms = new Random[2];

      for(int i = 0; i < 2; ++i) {
         randoms[i] = new Random();
      }
   }

   private static int nextRandom(int max) {
      return (int)((randoms[randomIndex].nextInt() & 4294967295L) * max >> 32);
   }

   public GameCanvas(MIDlet m, Display display) {
      super();
      activeCanvas = this;
      canvas = this;
      GameCanvas.display = display;
      midlet = (MainMidlet) m;
      gameState = 0;
      dismissKey = 13;
      initRandoms(2);
   }

   public final synchronized void start() {
      activeCanvas = MainMidlet.canvas;
      pauseShown = false;
      exitFlag = false;
      if (gameThread == null) {
         (gameThread = new Thread(this)).start();
      }

      if (activeCount == 0 && gameState != 0) {
         previousMode = gameState;
         if (gameState != 3) {
            gameState = 1;
         }

         if (previousMode != 2) {
            enterState(2);
         }
      }
   }

   // Asks the run loop to switch to the given state at the end of its current frame.
   private static void enterState(int state) {
      nextMode = state;
   }

   // A thread started again in a later state begins with a fresh frame clock and no stale keys.
   private static void restoreState() {
      clearKeys();
      lastFrameTime = System.currentTimeMillis();
   }

   public final void hideNotify() {
      hidden = true;
      resetTimer();
   }

   public static synchronized void stopThread() {
      gameThread = null;
   }

   public final void run() {
      int frameTime = 50;
      while(display.getCurrent() != this) {
         display.setCurrent(this);
         sleepFrame(100);
      }

      while(screenWidth == 0 || screenHeight == 0) {
         gameState = 0;
         screenWidth = getWidth();
         screenHeight = getHeight();
         sleepFrame(100);
      }

      repaintCanvas();

      for(int i = 0; i < 4; ++i) {
         System.gc();
      }

      // measure the timer resolution
      timerResolution = 0;
      for(int i = 0; i < 8; ++i) {
         long start = System.currentTimeMillis();
         long tickStart;
         while((tickStart = System.currentTimeMillis()) == start) {
            Thread.yield();
         }

         int tick;
         while((tick = (int)(System.currentTimeMillis() - tickStart)) == 0) {
            Thread.yield();
         }

         timerResolution += tick;
      }

      timerResolution >>= 3;
      if (gameState != 0) {
         restoreState();
      }

      while(Thread.currentThread() == gameThread) {
         lastFrameTime = System.currentTimeMillis();
         switch(gameState) {
         case 0:
         case 1:
            if (variables == null) {
               nextMode = 2;
               loadProgress = 0;
               repaintCanvas();
               randoms = new Random[2];

               for(int i = 0; i < 2; ++i) {
                  randoms[i] = new Random();
               }

               loadStringTable(openResourceStream("/text.bin", -1));
               loadProgress = 10;
               repaintCanvas();
               loading = true;
               initTables();
               setValue(29, 0, false);
               screenWidth = activeCanvas.getWidth();
               screenHeight = activeCanvas.getHeight();
               setValue(26, screenWidth, false);
               setValue(27, screenHeight, false);
               loadProgress = 25;
               repaintCanvas();
               iconImages = new Image[2][];
               iconImages[0] = loadImages("/ICON.bin", null, 0, 0);
               iconImages[1] = new Image[iconImages[0].length];

               for(int i = 5; i <= 12; ++i) {
                  iconImages[1][i] = loadImage("/ICON.bin", i, 8, Integer.MIN_VALUE);
               }

               iconWidths = new int[iconImages[0].length];
               iconHeights = new int[iconImages[0].length];

               for(int i = 0; i < iconImages[0].length; ++i) {
                  if (iconImages[0][i] != null) {
                     iconWidths[i] = iconImages[0][i].getWidth();
                     iconHeights[i] = iconImages[0][i].getHeight();
                  }
               }

               loadProgress = 30;
               repaintCanvas();
               initFonts();
               loadProgress = 40;
               repaintCanvas();
               loadProgress = 60;
               repaintCanvas();
               cursorImage = loadImage("/cursor.png", -1, 0, 0);
               loadProgress = 90;
               repaintCanvas();
               DataInputStream functionsStream = openResourceStream("/functions.bin", -1);
               opFlags = (byte[]) readArray(functionsStream, 1, 1);
               byte[] scripts = loadResourceBytes("/scripts.bin", -1);
               loadProgress = 100;
               repaintCanvas();
               advanceState();
               loading = false;
               resetDecoder(false, true);
               bytecode = scripts;
               codeLength = scripts.length;
               scheduleTask(0, true, 0, false);
            } else if (activeCount == 0) {
               nextMode = 2;
               advanceState();
            }

            if (quitRequested) {
               midlet.exitRequested();
               return;
            }
            break;
         case 2:
         case 6:
            updateGame(frameTime);
            break;
         default:
            try {
               runThreads(-1, frameTime);
            } catch (Exception e) {
            }
         }

         repaintCanvas();
         long now = System.currentTimeMillis();
         int sleepTime;
         if ((sleepTime = 50 - frameTime + frameDebt) > 0) {
            sleepFrame(sleepTime);
         } else {
            Thread.yield();
         }

         long after;
         frameTime = (int)((after = System.currentTimeMillis()) - lastFrameTime);
         frameDebt = (int)(sleepTime - (after - now));
         advanceTimers(frameTime);
         advanceState();
      }

      if (quitRequested) {
         midlet.exitRequested();
      }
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
        painting = true;
        paintSkipped = true;
        gfx = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();

        // A focused frame image takes over the whole paint, centred on screen, except while the
        // text box state (3) is showing.
        if (focusIndex != -1 && gameState != 3) {
            int i = focusIndex;
            if (iconImages != null && iconImages[0][i] != null) {
                gfx.drawImage(iconImages[0][i],
                        screenWidth - iconWidths[i] >> 1,
                        screenHeight - iconHeights[i] >> 1, Graphics.TOP | Graphics.LEFT);
                // The Graphics references are dropped on every exit so nothing draws through them
                // outside paint.
                gfx = null;
                directGraphics = null;
                return;
            }
        }
        switch (gameState) {
            case 0: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (screenWidth != 0) {
                    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                    g.setFont(font);
                    // The bar width is half the screen rounded down to a multiple of 8, e.g. width
                    // 176 gives 88 and width 130 gives 64.
                    int halfWidth = screenWidth >> 1;
                    int quarterWidth = halfWidth >> 2;
                    int barWidth = quarterWidth << 2;
                    g.fillRect((screenWidth >> 2) - 1, screenHeight - 15, barWidth + 1, 5);
                    g.setColor(32768);
                    g.drawRect((screenWidth >> 2) - 1, screenHeight - 15, barWidth + 1, 5);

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
                    int endColor = interpolateColor(-11887098, -3998062, loadProgress);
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
                        g.setColor(interpolateColor(-11887098, endColor, offset * 100 / filledWidth));
                        g.fillRect(segmentX, segmentY, segmentWidth, 4);
                        segmentX += 4;
                    }
                    g.setColor(16777215);
                    String percentText = new StringBuffer().append(String.valueOf(loadProgress)).append("%").toString();
                    int percentWidth = font.stringWidth(percentText);
                    g.drawString(percentText, screenWidth - percentWidth >> 1, screenHeight - 35, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 2:
            case 3:
                if (pauseShown) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                } else {
                    pushClipRect(g, 0, 0, screenWidth, screenHeight);
                    // With no scene image, background, draw command or portrait there is nothing to draw, so the
                    // scene is cleared to black.
                    if (sceneImage == null && background == null && drawCount <= 0
                            && portraitImage == null) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    } else {
                        int savedState = gameState;
                        // gameState is switched to 5 only for the paintScene call and restored
                        // right after, so that call takes its plain background path.
                        if (sceneImage == null && drawCount <= 0) {
                            gameState = 5;
                            if (background == null && portraitImage != null) {
                                bgColor = 0;
                            }
                        }
                        paintScene(g);
                        gameState = savedState;
                    }
                }
                if (gameState == 3) {
                    switch (activeLayer) {
                        case 0:
                            paintItemList();
                            break;
                        case 1: {
                            g.setClip(-100, -100, 1000, 1000);
                            int fontId = boxLayout[13];
                            colors[fontId] = boxTextColor;

                            // A negative height is folded into the box position, so the box moves
                            // up by the overflow and its height becomes zero.
                            if (boxHeight < 0) {
                                int overflow = 0 - boxHeight;
                                boxHeight = 0;
                                boxY -= overflow;
                            }

                            int left = maxValue(boxX - (boxWidth >> 1) - 3, 0);
                            // The height is rounded up before halving, e.g. height 5 gives 3,
                            // which keeps the text centred on boxY.
                            int top = boxY - (boxHeight + 1 >> 1) - 3;
                            int width = maxValue(boxWidth + 6, screenWidth);
                            int height = boxHeight + 6;
                            // 16711935 acts as a "no fill" marker; with it the frame is not drawn.
                            if (fillColor != 16711935) {
                                drawFrame(g, -14713592, fillColor, left, top, width, height);
                            }

                            drawLayoutText(boxX, boxY, 16711935, 41, boxText, boxLayout);
                            break;
                        }
                        case 2: {
                            gfx.setClip(-100, -100, 1000, 1000);
                            int fontId = boxLayout[13];
                            colors[fontId] = boxTextColor;
                            int lineHeight = fontHeight(fontId);
                            if (fillColor != 16711935) {
                                drawFrame(gfx, -14713592, fillColor, boxX,
                                        boxY + boxLayout[8] + 2, boxWidth,
                                        boxHeight - lineHeight - boxLayout[8] + 2);
                            }

                            // title bar
                            colors[fontId] = -340127;
                            directGraphics.setARGBColor(-8014759);
                            g.fillRect(boxX, boxY, boxWidth, boxLayout[8] + 2);
                            directGraphics.setARGBColor(-14713592);
                            g.drawRect(boxX, boxY, boxWidth - 1, boxLayout[8] + 2);

                            int savedShadow = shadowColors[fontId];
                            // The title is drawn without shadow; the font's shadow colour is
                            // restored right after so other text keeps it.
                            shadowColors[fontId] = Integer.MIN_VALUE;
                            drawLayoutText(boxX + (boxWidth >> 1), boxY + 2, 16711935, 9, boxText, boxLayout);
                            shadowColors[fontId] = savedShadow;

                            int typedWidth = textWidth(fontId, itemLabels[0], 0, cursorPos + 1);
                            int textOffset;
                            // When the typed text is wider than the field the offset goes negative
                            // and is doubled, scrolling the start of the text further left so the
                            // cursor end stays visible.
                            if ((textOffset = boxWidth - 10 - typedWidth >> 1) < 0) {
                                textOffset <<= 1;
                            }
                            // The clip is saved before the field clip is pushed and restored
                            // after, so the soft key labels below are not clipped.
                            int[] savedClip = saveClip(g);

                            // cursor marks above and below the current character
                            if (choiceIndex == 0 && selectionVisible) {
                                g.setColor(-16777216);
                                int cursorWidth = charWidth(fontId, itemLabels[0][cursorPos]);
                                int cursorLeft = boxX + 5 + textOffset + typedWidth - cursorWidth - 1;
                                int cursorRight = cursorLeft + cursorWidth + 2;
                                int cursorTop = boxY + 5 + boxLayout[8];
                                int cursorBottom = cursorTop + lineHeight + 2;
                                g.drawLine(cursorLeft, cursorTop, cursorRight, cursorTop);
                                g.drawLine(cursorLeft, cursorBottom, cursorRight, cursorBottom);
                            }

                            pushClipRect(g, boxX + 5, boxY + 5 + boxLayout[8], boxWidth - 10, lineHeight);
                            drawText(fontId, itemLabels[0], 0, cursorPos + 1, boxX + 5 + textOffset,
                                    boxY + 5 + boxLayout[8]);
                            restoreClip(g, savedClip);
                            // A label is hidden only when it is the focused choice and selectionVisible is
                            // off, which makes the focused label blink.
                            if (choiceIndex != 1 || selectionVisible) {
                                drawText(fontId, itemLabels[1], 0,
                                        itemLabels[1].length, 0, screenHeight - lineHeight);
                            }

                            if (choiceIndex != 2 || selectionVisible) {
                                drawText(fontId, itemLabels[2], 0,
                                        itemLabels[2].length,
                                        screenWidth - textWidth(fontId, itemLabels[2], 0,
                                                itemLabels[2].length), screenHeight - lineHeight);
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
                paintTransition();
                break;

            case 7: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(-1);
                Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                g.setFont(font);
                char[] message = getStringChars(4);
                g.drawChars(message, 0, message.length, screenWidth -
                        font.charsWidth(message, 0, message.length) >> 1, screenHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
                break;
            }
            default:
                break;
        }

        gfx = null;
        directGraphics = null;
    }

    public final void keyPressed(int keyCode) {
        // Key 0 marks the game as hidden.
        if (keyCode == KEY_NUM0) {
            hidden = true;
        }
        // During state 2 the # key resets the status bar timer to 2000 ms.
        if (gameState == 2 && keyCode == KEY_POUND) {
            statusTimer = 2000;
        }

        lastKeyCode = keyCode;
        heldKeyCode = keyCode;
        // Digit keys and soft keys get fixed game key codes; others fall back to the canvas game
        // action and become 15 when none matches.
        switch (keyCode) {
            case KEY_POUND:
                gameKey = 13;
                break;
            case KEY_STAR:
                gameKey = 12;
                break;
            case -7:
                gameKey = 11;
                break;
            case -6:
                gameKey = 10;
                break;
            case KEY_NUM1:
                gameKey = 5;
                break;
            case KEY_NUM2:
                gameKey = 1;
                break;
            case KEY_NUM3:
                gameKey = 6;
                break;
            case KEY_NUM4:
                gameKey = 4;
                break;
            case KEY_NUM5:
                gameKey = 9;
                break;
            case KEY_NUM6:
                gameKey = 2;
                break;
            case KEY_NUM7:
                gameKey = 7;
                break;
            case KEY_NUM8:
                gameKey = 3;
                break;
            case KEY_NUM9:
                gameKey = 8;
                break;
            default:
                try {
                    switch (canvas.getGameAction(keyCode)) {
                        case UP:
                            gameKey = 1;
                            break;
                        case LEFT:
                            gameKey = 4;
                            break;
                        case RIGHT:
                            gameKey = 2;
                            break;
                        case DOWN:
                            gameKey = 3;
                            break;
                        case FIRE:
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
        setValue(95, heldKeyCode, false);
        setValue(93, lastKeyCode, false);
    }

    public final void keyReleased(int keyCode) {
        // Releasing any key clears the held key and raw code, while currentKey and lastKeyCode keep
        // the last press.
        gameKey = 0;
        heldKeyCode = -99999;
        setValue(94, gameKey, false);
        setValue(95, heldKeyCode, false);
    }

    private static void advanceState() {
        // A pending mode change is applied once; nextMode is reset to -1 so it does not repeat.
        if (nextMode >= 0) {
            previousMode = gameState;
            gameState = nextMode;
            nextMode = -1;
        }
    }

    private static void runPauseScreen() {
        // Reentry guard: a second call while the pause screen is up returns at once.
        if (loading) {
            return;
        }
        long startTime = System.currentTimeMillis();
        hidden = false;
        loading = pauseShown = true;
        resetTimer();

        currentKey = 0;

        int savedState = gameState;
        gameState = 7;
        // wait for any key
        while (currentKey == 0) {
            repaintCanvas();
            sleepFrame(200);
        }

        clearKeys();

        lastFrameTime = System.currentTimeMillis();
        // Time spent paused is added to scriptTimerStart, and lastFrameTime is reset so the pause
        // does not count as one long frame.
        scriptTimerStart += System.currentTimeMillis() - startTime;
        statusTimer = 2000;

        gameState = savedState;
        hidden = loading = pauseShown = false;
    }

    // maps a coordinate from the 176x176 design space to the actual screen size
    private static int scaleToScene(int value, boolean horizontal) {
        int size = horizontal ? sceneWidth : sceneHeight;
        // The 176x176 layout is used as is; anything else is rescaled about the centre (88).
        if (sceneWidth == 176 && sceneHeight == 176) {
            return value;
        }
        value -= 88;
        // The offset is first moved to an 800x600 style space: 600/176 per unit, e.g. 88 units out
        // becomes 300.
        int scaled = value * 600 / 176;
        int scaleX = 800000 / sceneWidth;
        int scaleY = 600000 / sceneHeight;
        // The smaller of the two scales in thousandths keeps the map's aspect ratio inside
        // 800x600, e.g. a 240x320 map takes 1875 and fits as 450x600.
        int scale = scaleX < scaleY ? scaleX : scaleY;
        int fitWidth = (sceneWidth * scale + 500) / 1000;
        int fitHeight = (sceneHeight * scale + 500) / 1000;
        // Rounding can push a side past its limit; that side is clamped and the other is taken
        // from the aspect ratio.
        if (fitWidth > 800) {
            fitWidth = 800;
            fitHeight = sceneHeight * 800 / sceneWidth;
        } else if (fitHeight > 600) {
            fitHeight = 600;
            fitWidth = sceneWidth * 600 / sceneHeight;
        }
        // The result is scaled back to the map size and shifted to its centre, e.g. on a 240x320
        // map with horizontal true, value 176 gives 300*240/450+120 = 280.
        return scaled * size / (horizontal ? fitWidth : fitHeight) + (size >> 1);
    }

    private static void updateTimers(int delta) {
        if (counterTimer > 0) {
            counterTimer -= delta;
        }
        if (statusTimer > 0) {
            statusTimer -= delta;
        }
        // While a message timer runs the status bar stays shown; when it runs out both message texts
        // are cleared.
        if (messageTimer > 0) {
            statusTimer = 2000;
            if ((messageTimer -= delta) <= 0) {
                messageRight = messageLeft = null;
            }
        }
        // count pending values down step by step
        if (!countingDisabled && pendingTimers != null && messageTimer <= 0) {
            for (int slot = pendingTimers.length - 1; slot >= 0; --slot) {
                if (countingDisabled && slot == 0) {
                    continue;
                }
                if (pendingTimers[slot] > 0) {
                    pendingTimers[slot] -= delta;
                }
                if (pendingAmounts[slot] == 0) {
                    continue;
                }
                if (pendingTimers[slot] > 0) {
                    continue;
                }
                int step = 1;
                int remaining = absValue(pendingAmounts[slot]);
                int sign = pendingAmounts[slot] == 0 ? 0
                        : pendingAmounts[slot] > 0 ? 1 : -1;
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
                statusTimer = 2000;
                int change = step * sign;
                // The step leaves the pending amount and goes into the shown value, so the total
                // change is kept.
                pendingAmounts[slot] -= change;
                pendingTimers[slot] += wait;
                adjustValue(slot, change, false);
            }
        }
        blinkTimer -= delta;
        if (statusTexts != null && blinkTimer < 0) {
            blinkTimer = 500;
            if (statusTexts[1] != null) {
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
        if (!inputLocked
                && (currentKey == 10 || currentKey == 11 || exitRequested)) {
            setValue(29, currentKey == 11 ? 3 : 2, false);
            clearKeys();
            scheduleTask(0, true, 0, true);
            setFlag(18, false, false);
            exitRequested = false;
            return;
        }
        updateTimers(delta);
        if (!inputLocked) {
            switch (currentKey) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 15: {
                    int direction = currentKey;
                    if (currentObject >= 0) {
                        // pick the nearest entry lying in the pressed direction
                        int best = -1;
                        int bestDistance = 32767;
                        int originX = sceneObjects[currentScene][currentObject][3];
                        int originY = sceneObjects[currentScene][currentObject][4];
                        int vertical = direction != 1 && direction != 3 ? 0 : 1;
                        for (int candidate = 0; candidate < sceneObjects[currentScene].length; ++candidate) {
                            int[] entry = sceneObjects[currentScene][candidate];
                            if (candidate != currentObject && entry[11] >= 0) {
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
                            enterScene(currentScene, best, true);
                        }
                    }
                    clearKeys();
                    break;
                }
                case 9: {
                    // Fire does nothing while no entry is selected, as after a reload.
                    if (currentObject < 0) {
                        break;
                    }
                    clearKeys();
                    flashSelection();
                    markerVisible = false;
                    int[] entry = sceneObjects[currentScene][currentObject];
                    int targetMap = entry[9];
                    int targetEntry = entry[10];
                    // The clock cost in field 12 is applied minus 1 now, and the last 1 after
                    // the frames pump.
                    if (noAction && entry[12] > 0) {
                        adjustValue(0, entry[12] - 1, true);
                    }
                    // Field 8 >= 0 means the entry leads straight to its target when no cell
                    // blocks it; otherwise a free slot is tried first.
                    if (entry[8] >= 0) {
                        if (runObjectScript(currentObjectRow, -1, 8, false, -1, -1) == -1
                                && (targetMap >= 0 || targetEntry >= 0)) {
                            enterScene(targetMap, targetEntry, true);
                        }
                    } else {
                        int slot;
                        if ((slot = findFreeSlot()) >= 0) {
                            // noAction is set by the check: when a cell is found the slot's text,
                            // if any, is shown in place of moving.
                            if (!(noAction = runObjectScript(currentObjectRow, -1, 7, false, -1, slot) == -1)) {
                                short textId;
                                if ((textId = cellGrid[slot][1]) >= 0) {
                                    showTextBox(getStringChars(textId),
                                            -340127, -400215, -400215, screenWidth >> 1,
                                            screenHeight >> 1, screenWidth - 10, screenHeight >> 1,
                                            24, Integer.MAX_VALUE, true);
                                }
                            } else if (targetMap >= 0 || targetEntry >= 0) {
                                enterScene(targetMap, targetEntry, true);
                            }
                        }
                    }
                    if (noAction && entry[12] > 0) {
                        pumpFrames(0, true);
                        adjustValue(0, 1, true);
                    }
                    noAction = runObjectScript(currentObjectRow, -1, 7, false, -1, -1) == -1;
                    setCursorType(cursorType);
                    markerVisible = true;
                    break;
                }
                default:
                    break;
            }
        }
        short task = taskQueue[queueHead];
        // Each queue slot is used once and cleared to -1; the head wraps at 5, making it a ring of
        // five tasks.
        taskQueue[queueHead++] = -1;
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
                        // The new game flag is read before newGamePending is cleared, as it still picks
                        // the transition and the following state.
                        boolean newGame = newGamePending;
                        gameState = 5;
                        if (newGamePending) {
                            newGamePending = false;
                            sceneImage = null;
                        }
                        playTransition(newGame ? 7 : 4, 5);
                        if (newGame) {
                            gameState = 6;
                            if (!inputLocked) {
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

    private static void reloadLevel(boolean startNew) {
        newGamePending = true;
        sceneImageId = -1;
        if (background != null || sceneImage != null) {
            if (!startNew) {
                playTransition(5, 5);
            }
            background = null;
            sceneImage = null;
        }
        // Pending counters and their timers start empty on every reload, with 8 slots each.
        pendingAmounts = new int[8];
        pendingTimers = new int[8];
        if (startNew) {
            elapsedTime = 0L;
            ++gamesStarted;
            savePrefs();
            extraStrings = new char[10][];
            extraStringCount = 0;
            // Slot 49 takes the low 16 bits of the clock as a seed value.
            setValue(49, (short) System.currentTimeMillis(), true);
            if (statusTexts != null) {
                statusTexts[0] = null;
                adjustValue(0, 0, false);
            }
        }
        nextMode = 2;
        advanceState();
        DataInputStream stream = openResourceStream("/objects.bin", -1);
        try {
            // Object data is read in order: a group count, then per group 5 header fields with the
            // byte sizes from sizeCodes, then an entry count and 14 shorts per entry.
            sceneTable = new int[(sceneObjects = new int[stream.readByte()][][]).length * 5];
            for (int group = 0; group < sceneObjects.length; ++group) {
                // header values of the group, each stored with its own byte size
                for (int field = 0; field < 5; ++field) {
                    int index = group * 5 + field;
                    switch (sizeCodes[field]) {
                        case 1:
                            sceneTable[index] = stream.readByte();
                            break;
                        case 2:
                            sceneTable[index] = stream.readShort();
                            break;
                        case 4:
                            sceneTable[index] = stream.readInt();
                            break;
                        default:
                            break;
                    }
                }
                int[][] entries = sceneObjects[group] = new int[stream.readByte()][];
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
        cursorData = new int[16];
        altRow = new int[16];
        for (int i = 0; i < 2; ++i) {
            altRow[14 + i] = -1;
            cursorData[14 + i] = -1;
        }
        currentScene = -1;
        currentObject = -1;
        setValue(69, -1, false);
        if (startNew) {
            background = null;
            playTransition(6, 4);
            sceneImage = null;
        }
        setFlag(18, false, false);
        countingDisabled = false;
    }


   private static void enterScene(int scene, int object, boolean animate) {
      // Out-of-range scene indexes fall back to scene 0.
      if (scene < 0 || scene >= sceneObjects.length) {
         scene = 0;
      }
      highlightedObject = -1;
      setCursorType(cursorType);
      // An invalid object in scene 0 falls back to the one saved in var 83. If even that is out of
      // range, the object becomes -1.
      if (object < 0 || object >= sceneObjects[scene].length) {
         object = scene == 0 ? getValue(83) : 0;
      }
      if (object >= sceneObjects[scene].length) {
         object = -1;
      }
      if (currentScene != scene) {
         if (!isFlagSet(6)) {
            animate = false;
         }
         try {
            // The text and the fade-in only run when the scene differs from sceneImageId.
            boolean newArea = sceneImageId != scene;
            boolean hadImage = false;
            if (sceneImage != null || background != null) {
               hadImage = newArea;
               background = null;
            }
            if (currentScene >= 0) {
               // The scene-table entry +1 is the leave script of the old scene, and it runs before
               // anything is replaced. Scene 0 also saves its current object to var 83, so it can
               // be restored on return.
               scheduleTask(sceneTable[currentScene * 5 + 1], true, -1, false);
               if (currentScene == 0) {
                  setValue(83, currentObject, false);
               }
            }
            // Slots 14 and 15 hold the unscaled x and y. They are written back before the scene is
            // left, so the next entry does not scale already-scaled values twice.
            if (sceneImage != null) {
               // restore the unscaled coordinates of the scene being left
               int oldScene = currentScene;
               for (int i = 0; i < sceneObjects[oldScene].length; i++) {
                  sceneObjects[oldScene][i][3] = sceneObjects[oldScene][i][14];
                  sceneObjects[oldScene][i][4] = sceneObjects[oldScene][i][15];
               }
            }
            boolean variant = variables[52] > 0;
            Image image;
            // If the new image fails to load, the old scene's image is reloaded and the area
            // counts as unchanged.
            if ((image = loadSceneImage(scene, variant)) == null) {
               image = loadSceneImage(currentScene, variant);
               newArea = false;
            } else if (hadImage && animate && isFlagSet(6)) {
               int transition = 4;
               if (background != null) {
                  transition = 5;
               }
               playTransition(5, transition);
            }
            sceneImage = image;
            sceneWidth = image.getWidth();
            sceneHeight = sceneImage.getHeight();
            bgColor = imageBackground(sceneImage, -16777216);
            // keep the original coordinates and scale the working ones to the screen
            for (int i = 0; i < sceneObjects[scene].length; i++) {
               // The originals are saved before scaling and restored when the scene is left.
               sceneObjects[scene][i][14] = sceneObjects[scene][i][3];
               sceneObjects[scene][i][15] = sceneObjects[scene][i][4];
               sceneObjects[scene][i][3] = scaleToScreenOffset(sceneObjects[scene][i][3], true);
               sceneObjects[scene][i][4] = scaleToScreenOffset(sceneObjects[scene][i][4], false);
            }
            currentScene = scene;
            setValue(69, scene, false);
            currentObject = object;
            setValue(70, object, false);
            // The entry script, at table slot +0, may change currentObject, and that change is
            // kept.
            scheduleTask(sceneTable[currentScene * 5], true, -1, false);
            if (currentObject != object) {
               object = currentObject;
            }
            if (newArea) {
               getStringChars(sceneTable[currentScene * 5 + 4]);
               if (animate && isFlagSet(6)) {
                  playTransition(4, 4);
               }
            } else {
               messageTimer = 0;
            }
            lastFrameTime = System.currentTimeMillis();
         } catch (Exception e) {
            // a failed scene load is ignored
         }
      }
      objectLabel = null;
      currentObject = object;
      setValue(70, object, false);
      // currentObjectRow is set as a side effect inside this expression. noAction is true when no
      // action of kind 7 exists for the object.
      noAction = runObjectScript(currentObjectRow = packIndex(false, (currentScene << 16) + currentObject), -1, 7, false, -1, -1) == -1;
      if (currentObjectRow >= 0) {
         int[] data = getRow(currentObjectRow);
         setCursorType(data[13]);
         if (objectLabel == null) {
            objectLabel = getStringChars(data[11]);
         }
         // The cursor starts offset by the current pulse, matching the pulsing marker drawn in
         // paintScene.
         cursorData[3] = data[3] + phase - 3;
         cursorData[4] = data[4] - phase + 3;
      }
      repaintCanvas();
   }

   private static void paintScene(Graphics graphics) {
      switch (gameState) {
         case 2:
         case 3:
         case 4:
            if (statusLayout != 3 && sceneImage != null && !hideScene) {
               if (sceneWidth < screenWidth || sceneHeight < screenHeight) {
                  graphics.setColor(bgColor);
                  graphics.fillRect(0, 0, screenWidth, screenHeight);
               }
               graphics.setClip(0, 0, screenWidth, screenHeight);
               // The image is centred, and a negative offset crops it evenly when it is larger
               // than the screen.
               graphics.drawImage(sceneImage, screenWidth - sceneWidth >> 1, screenHeight - sceneHeight >> 1, Graphics.TOP | Graphics.LEFT);
               if (statusLayout != 3 && currentScene >= 0) {
                  Graphics g = gfx;
                  int width = screenWidth;
                  int height = screenHeight;
                  int offsetX = -(width - sceneWidth) >> 1;
                  // offsetY is the negated centring offset, so object coordinates relative to the
                  // image map back to the screen.
                  int offsetY = -(height - sceneHeight >> 1);
                  int count = sceneObjects[currentScene].length;
                  boolean playing = gameState == 2;
                  int baseIndex = packIndex(false, currentScene << 16);
                  pushClipRect(g, 0, 0, width, height);
                  int objectIndex = maxValue(currentObject, 0);
                  boolean highlighted = highlightedObject == objectIndex + baseIndex;
                  if (objectIndex == currentObject && playing && (markerVisible || highlighted) && portraitImage == null) {
                     int[] obj = sceneObjects[currentScene][objectIndex];
                     if (selectionVisible && highlightedObject == -1 && obj[11] >= 0 && !inputLocked && objectLabel != null) {
                        drawMessage(-1, obj[3] - offsetX + (obj[5] >> 1), obj[4] - 10 - offsetY, objectLabel,
                              !noAction && !highlighted ? -2894893 : -340127, true);
                     }
                     if (count > 0) {
                        if (highlighted) {
                           // A zero step would freeze the pulse, so highlighting restarts it.
                           if (pulseStep == 0) {
                              pulseStep = 2;
                           }
                           directGraphics.setARGBColor(-1595304326);
                           g.drawRect(obj[3] - phase - offsetX - 3, obj[4] - phase - offsetY - 3, 6 + phase << 1, 6 + phase << 1);
                           directGraphics.setARGBColor(-1601503232);
                           g.drawRect(obj[3] - phase - offsetX - 2, obj[4] - phase - offsetY - 2, 5 + phase << 1, 5 + phase << 1);
                        } else if (!inputLocked) {
                           // The arrow offset is scaled to a 176-pixel-wide reference. At width
                           // 176 a pulse of 6 shifts by 6.
                           int shift = phase * 176 / screenWidth;
                           cursorData[3] = obj[3] + shift;
                           cursorData[4] = obj[4] - shift;
                           if (screenWidth > 128 && cursorData[3] < 15) {
                              cursorData[3] = 15;
                           }
                           int[] savedClip = saveClip(g);
                           int arrowSize = cursorImage.getHeight();
                           // The arrow is lifted above the object unless the object is too close
                           // to the top.
                           if (obj[4] > arrowSize) {
                              offsetY -= arrowSize;
                           }
                           int x = cursorData[3] + offsetX;
                           int y = cursorData[4] + offsetY;
                           pushClipRect(g, x, y, arrowSize, arrowSize);
                           g.drawImage(cursorImage, x - (noAction ? 0 : arrowSize), y, Graphics.TOP | Graphics.LEFT);
                           restoreClip(g, savedClip);
                        }
                        // the marker pulses between 0 and 6
                        if ((phase += pulseStep) <= 6 && phase >= 0) {
                           break;
                        }
                        pulseStep = -pulseStep;
                     }
                  }
               }
            }
            break;
         case 5:
            if (!hideScene) {
               if (bgWidth < screenWidth || bgHeight < screenHeight) {
                  graphics.setColor(bgColor);
                  graphics.fillRect(0, 0, screenWidth, screenHeight);
               }
               if (background != null) {
                  graphics.drawImage(background, screenWidth - bgWidth >> 1, screenHeight - bgHeight >> 1, Graphics.TOP | Graphics.LEFT);
               }
            }
            break;
         default:
            break;
      }
      if (drawCount > 0) {
         Graphics g = gfx;
         int[] savedClip = saveClip(g);
         // The translation is reset to the absolute view origin instead of being added to, and
         // back to 0 after the list, so nothing is stacked.
         g.translate(-g.getTranslateX() + originX, -g.getTranslateY() + originY);
         pushClipRect(g, viewClipX - originX, viewClipY - originY, viewClipWidth, viewClipHeight);
         for (int i = 0; i < drawCount; i++) {
            short[] cmd = drawList[i];
            short flags = cmd[1];
            // Bit 0 of the flags turns a command off, and it is skipped.
            if ((flags & 1) == 0) {
               int x = 0;
               int y = 0;
               int w = 0;
               int h = 0;
               // Commands of six shorts or fewer carry no geometry, and x, y, w and h stay 0.
               // Colour commands rely on this.
               if (cmd.length > 5) {
                  x = cmd[2];
                  w = cmd[4];
                  y = cmd[3];
                  h = cmd[5];
                  boolean scaleSize = (flags & 0x1000) == 0;
                  // Size and position are scaled unless the 0x1000 or 0x2000 flag is set, so a
                  // command can give raw pixels for either one alone.
                  boolean scalePosition = (flags & 0x2000) == 0;
                  if (scaleSize) {
                     w = scaleToScreen(w, true);
                     h = scaleToScreen(h, false);
                  }
                  if (scalePosition) {
                     x = scaleToScreen(x, true);
                     y = scaleToScreen(y, false);
                  }
                  // Anchoring runs in a fixed order: offset by the view edge or centre first, then
                  // pull back by the command's own size. Flag 4 wins over 8, 0x10 over 0x20, 0x40
                  // over 0x80 and 0x100 over 0x200. For example, with flags 0x4|0x40, w 20 and
                  // extentX 176, x 0 ends at 156, so the right edge meets the view.
                  if ((flags & 4) != 0) {
                     x += extentX;
                  } else if ((flags & 8) != 0) {
                     x += extentX >> 1;
                  }
                  if ((flags & 0x10) != 0) {
                     y += extentY;
                  } else if ((flags & 0x20) != 0) {
                     y += extentY >> 1;
                  }
                  if ((flags & 0x40) != 0) {
                     x -= w;
                  } else if ((flags & 0x80) != 0) {
                     x -= w >> 1;
                  }
                  if ((flags & 0x100) != 0) {
                     y -= h;
                  } else if ((flags & 0x200) != 0) {
                     y -= h >> 1;
                  }
               }
               switch (cmd[0]) {
                  case 0:
                     if ((flags & 2) != 0) {
                        pushClipRect(g, x, y, w, h);
                     } else {
                        // intersect with the current clip
                        int left = clipX > x ? clipX : x;
                        int top = clipY > y ? clipY : y;
                        setClipRect(g, left, top, (clipX + clipWidth < x + w ? clipX + clipWidth : x + w) - left,
                              (clipY + clipHeight < y + h ? clipY + clipHeight : y + h) - top);
                     }
                     break;
                  case 1: {
                     boolean flipHorizontal = (flags & 0x400) != 0;
                     boolean flipVertical = (flags & 0x800) != 0;
                     directGraphics.drawImage((Image) drawImages[cmd[6]], x, y, Graphics.TOP | Graphics.LEFT,
                           (flipHorizontal ? DirectGraphics.FLIP_HORIZONTAL : 0) | (flipVertical ? DirectGraphics.FLIP_VERTICAL : 0));
                     break;
                  }
                  case 2:
                     // The ARGB colour is built from two shorts, low half in cmd[2] and high half
                     // in cmd[3]. The masks keep sign extension from spilling into the other half.
                     // The value is kept in textColor so that later digit commands use the same
                     // colour.
                     directGraphics.setARGBColor(textColor = cmd[2] & 0xffff | (cmd[3] & 0xffff) << 16);
                     break;
                  case 3:
                     if ((flags & 2) != 0) {
                        g.fillRect(x, y, w, h);
                     } else {
                        g.drawRect(x, y, w, h);
                     }
                     break;
                  case 9: {
                     // The digit value in cmd[6] becomes its ASCII character, so 0 to 9 map to '0'
                     // to '9'. Larger values give other characters.
                     char[] digit = {(char) (48 + cmd[6])};
                     if ((flags & 2) != 0) {
                        drawMessage(3, x, y, digit, textColor, false);
                     } else {
                        // The unboxed path draws with font 3 directly, so that font's colour has
                        // to be set first. It uses the same right or centre flags as geometry, but
                        // against the digit's width inside w.
                        colors[3] = textColor;
                        int digitWidth = charWidth(3, digit[0]);
                        if ((flags & 0x40) != 0) {
                           x += w - digitWidth;
                        } else if ((flags & 0x80) != 0) {
                           x += w - digitWidth >> 1;
                        }
                        drawText(3, digit, 0, 1, x, y);
                     }
                     break;
                  }
                  default:
                     break;
               }
            }
         }
         g.translate(-g.getTranslateX(), -g.getTranslateY());
         restoreClip(g, savedClip);
      }
      if ((gameState == 2 || gameState == 3 || gameState == 4) && (statusTimer > 0 || messageTimer > 0)) {
         int barHeight = fontHeights[0];
         int bottomHeight = barHeight;
         barLeft[1] = 0;
         barLeft[0] = 0;
         barRight[0] = barRight[1] = screenWidth;
         Graphics g = gfx;
         pushClipRect(g, 0, 0, screenWidth, screenHeight);
         g.setColor(0);
         if (statusLayout == 3) {
            g.fillRect(0, 0, screenWidth, screenHeight);
         } else {
            g.fillRect(0, 0, screenWidth, barHeight);
            g.fillRect(0, screenHeight - bottomHeight, screenWidth, bottomHeight);
         }
         g.setColor(0);
         int[] layout = statusLayouts[statusLayout];
         if (statusLayout == 0 && pendingAmounts != null) {
            int labelIndex = 3;
            if (counterTimer > 0 || pendingAmounts[5] > 0 || pendingAmounts[3] > 0 || pendingAmounts[4] > 0) {
               labelIndex = 6;
               if (pendingAmounts[5] > 0) {
                  counterVar = 31;
                  counterLabel = 14;
               } else if (pendingAmounts[3] > 0) {
                  counterVar = 33;
                  counterLabel = 12;
               } else if (pendingAmounts[4] > 0) {
                  counterVar = 32;
                  counterLabel = 13;
               }
            }
            // The last item of layout 0 is rewritten every frame: bottom bar, right aligned, label
            // 3 or 6. Layout 3 is never patched, even though it has the same entries.
            layout[4] = 0x88000000 | labelIndex;
         }
         int textOffset = barHeight - fontHeights[0] >> 1;
         colors[0] = -6250336;
         // Items are laid out from last to first. Right-aligned items take from barRight and
         // left-aligned ones add to barLeft, per bar, so earlier array entries are placed inside
         // the space later ones leave. Both edges are reset above for each frame.
         for (int i = layout.length - 1; i >= 0; i--) {
            int item = layout[i];
            int index = item & 0xffff;
            int kind = item & 0xff0000;
            int align = item & 0xf000000;
            int bottom = item & 0xf0000000;
            int width = 0;
            int y = textOffset + (bottom == 0 ? 0 : screenHeight - bottomHeight);
            int bar = bottom == 0 ? 0 : 1;
            char[] text = null;
            switch (kind) {
               case 0:
                  if (index != 8) {
                     width = (text = statusTexts[index]) == null ? 0 : textWidth(0, text, 0, text.length);
                  }
                  break;
               case 131072:
                  width = 50;
                  break;
               default:
                  break;
            }
            int x;
            switch (align) {
               case 67108864:
                  x = barLeft[bar] + (barRight[bar] - barLeft[bar] - width >> 1);
                  break;
               case 134217728:
                  x = barRight[bar] - width - 2;
                  barRight[bar] = x;
                  break;
               default:
                  x = barLeft[bar] + 2;
                  barLeft[bar] += width;
                  // In layout 1, when left items run past the right edge, the top bar is blanked
                  // before the remaining items draw.
                  if (bar == 0 && statusLayout == 1 && barLeft[0] > barRight[0]) {
                     g.setColor(-16777216);
                     g.fillRect(0, 0, screenWidth, barHeight);
                  }
                  break;
            }
            pushClipRect(g, 0, bar == 0 ? 0 : screenHeight - bottomHeight, screenWidth, bottomHeight);
            switch (kind) {
               case 0:
                  if (text != null) {
                     drawText(0, text, 0, text.length, x, y);
                     if (blinkOn && text == statusTexts[1]) {
                        if (colonWidth < 0) {
                           Font font = fonts[0];
                           // The colon goes after two digit-width characters and half a space.
                           // This is measured once with font 0 and cached in colonWidth, which
                           // starts at -1.
                           colonWidth = font.charWidth('1') + font.charWidth('2')
                                 + (font.charWidth(' ') >> 1);
                        }
                        g.drawChar(':', x + colonWidth, y, Graphics.TOP | Graphics.LEFT);
                     }
                  }
                  break;
               case 131072: {
                  // gauge: red to orange below the threshold, orange to green above it
                  short level = getValue(38);
                  short threshold = getValue(39);
                  int percent = minValue(maxValue(level, 0), 100);
                  // The gauge is 50 pixels wide. A level of 60 fills 30 pixels, and the level is
                  // clamped to 0..100 first.
                  int filled = 50 * percent / 100;
                  int color;
                  if (percent < threshold) {
                     // These divisions assume a threshold strictly between 0 and 100. A threshold
                     // of 0 or 100 would divide by zero. With threshold 40 and level 60, the blend
                     // factor is 100*20/60 = 33.
                     color = interpolateColor(-65536, -23296, 100 * percent / threshold);
                  } else {
                     color = interpolateColor(-23296, -16744448, 100 * (percent - threshold) / (100 - threshold));
                  }
                  g.setColor(color);
                  // Ten lines fan from the bottom-left corner to form a rising wedge. The unfilled
                  // part to the right is then blacked out.
                  for (int j = 1; j <= 10; j++) {
                     g.drawLine(x, y + 10, x + 50, y + 11 - j);
                  }
                  g.setColor(-16777216);
                  g.fillRect(x + filled, y, 50 - filled, 10);
                  int markX = 50 * threshold / 100;
                  g.setColor(threshold <= percent ? -16777216 : color);
                  g.drawLine(x + markX, y + 9 * threshold / 100, x + markX, y + 9);
                  g.setColor(color);
                  g.drawLine(x, y + 10, x + 50, y + 1);
                  break;
               }
               default:
                  break;
            }
         }
         if (messageTimer > 0) {
            pushClipRect(g, 0, 0, screenWidth, screenHeight);
            colors[0] = -16711936;
            char[] left = messageLeft;
            int top = fontHeights[0];
            // The message rises and falls over a 4000 ms cycle peaking at 2000. At timer 2000 the
            // rise is 2000/speed, capped by the bar height. speed assumes the divisor is positive;
            // a zero bar size divides by zero.
            int speed = 400 / (top + ((bottomHeight - top >> 1) + textOffset));
            int rise = minValue(minValue(bottomHeight, top + textOffset), (2000 - absValue(messageTimer - 2000)) / speed);
            g.setColor(-16777216);
            g.fillRect(0, screenHeight - bottomHeight, screenWidth, bottomHeight);
            if (left != null && left.length > 0) {
               drawText(0, left, 0, left.length, 2, screenHeight - rise);
            }
            char[] right;
            if ((right = messageRight) != null && right.length > 0) {
               drawText(0, right, 0, right.length, screenWidth - 2 - messageRightWidth, screenHeight - rise);
            }
         }
         pushClipRect(g, 0, 0, screenWidth, screenHeight);
         // In these menu states the bottom bar is blanked again, so menu content there is not
         // hidden by the message.
         if (gameState == 3 && (menuMode == 3 || activeLayer == 2)) {
            g.setColor(0);
            g.fillRect(0, screenHeight - bottomHeight, screenWidth, bottomHeight);
         }
      }
      if (portraitImage != null) {
         if (gameState != 3 && boxLayout != null) {
            int boxHeight = boxLayout[7] + 10;
            int textTop = 0;
            if (portraitY != -1) {
               // With a fixed portraitY, the box fills the space under the portrait but never
               // shrinks below the text height, and the text is centred in any extra room.
               GameCanvas.boxHeight = maxValue(screenHeight - portraitY - portraitImage.getHeight(), boxHeight);
               textTop = GameCanvas.boxHeight - boxHeight >> 1;
               boxHeight = GameCanvas.boxHeight;
            } else if (boxHeight < GameCanvas.boxHeight) {
               textTop = GameCanvas.boxHeight - boxHeight >> 1;
               boxHeight = GameCanvas.boxHeight;
            } else {
               GameCanvas.boxHeight = boxHeight;
            }
            // On first use the portrait sits on top of the box, clamped to 0. portraitY then keeps
            // that value until it is reset to -1.
            if (portraitY == -1 && GameCanvas.boxHeight != -1) {
               portraitY = maxValue(screenHeight - boxHeight - portraitImage.getHeight(), 0);
            }
            graphics.drawImage(portraitImage, portraitX, portraitY, Graphics.TOP | Graphics.LEFT);
            drawFrame(graphics, -14713592, -400215, 0, screenHeight - boxHeight, screenWidth, boxHeight);
            colors[boxLayout[13]] = -340127;
            drawLayoutText(screenWidth >> 1, screenHeight - boxHeight + textTop + 5, 16711935, 9, boxText, boxLayout);
            // The dialog box is drawn over the status bar, and the painter returns early.
            return;
         }
         int height = GameCanvas.boxHeight;
         if (portraitY == -1 && GameCanvas.boxHeight != -1) {
            portraitY = maxValue(screenHeight - height - portraitImage.getHeight(), 0);
         }
         graphics.drawImage(portraitImage, portraitX, portraitY, Graphics.TOP | Graphics.LEFT);
      }
   }

	private static void adjustValue(int index, int delta, boolean gradually) {
		if (gradually) {
			pendingAmounts[index] += delta;
			adjustValue(index, 0, false);
		} else {
			switch (index) {
			default:
				break;
			case 3:
			case 4:
			case 5:
				counterTimer = 5000;
				break;
			case 0:
				// Carry minutes into hours and hours into days. Example: clockTime 2350 with
				// delta 25 gives 75 minutes, hours 23 + 1 = 24, minutes 15, days 1, hours 0,
				// stored as 0015 with clockDays up by one.
				int totalMinutes = clockTime % 100 + delta;
				int hours = clockTime / 100 + totalMinutes / 60;
				totalMinutes %= 60;
				int days = hours / 24;
				hours %= 24;
				clockDays += days;
				clockTime = hours * 100 + totalMinutes;
				statusTimer = 2000;
				int corrMinutes = totalMinutes;
				int corrHours = hours;
				int corrDays = clockDays;
				// A minute ending in 4 or 9 is shown one minute ahead, carrying into the hour and
				// day when needed; the stored clock stays unrounded. Example: 23:59 is shown as
				// 00:00 of the next day.
				if (totalMinutes % 5 == 4) {
					corrMinutes++;
					if (corrMinutes >= 60) {
						corrMinutes -= 60;
						corrHours++;
					}
					if (corrHours >= 24) {
						corrHours -= 24;
						corrDays++;
					}
				}
				// In 12-hour form 13..23 become 1..11 and 0 becomes 12; 12 itself stays.
				if (clockFormat == 12) {
					if (corrHours > 12) {
						corrHours -= 12;
					} else if (corrHours == 0) {
						corrHours = 12;
					}
				}
				char[] timeStr = statusTexts[1];
				if (timeStr == null) {
					String template = (clockFormat == 24 ? "12 00" : "12 00 PM");
					timeStr = template.toCharArray();
					statusTexts[1] = timeStr;
				}
				// Only the 12-hour template "12 00 PM" is longer than five chars; index 6 holds
				// its A/P letter, chosen from the unconverted 24-hour value.
				if (timeStr.length > 5) {
					timeStr[6] = (hours < 12 ? 'A' : 'P');
				}
				timeStr[0] = (char) ('0' + corrHours / 10);
				timeStr[1] = (char) ('0' + corrHours % 10);
				timeStr[3] = (char) ('0' + corrMinutes / 10);
				timeStr[4] = (char) ('0' + corrMinutes % 10);
				char[] dateStr = statusTexts[0];
				if (dateStr == null) {
					String dateTemplate = "" + "_1";
					dateStr = dateTemplate.toCharArray();
					statusTexts[0] = dateStr;
				}
				// The day count is written as two digits, so it is only correct below 100.
				if (corrDays < 10) {
					dateStr[0] = '0';
				} else {
					dateStr[0] = (char) ('0' + corrDays / 10);
				}
				dateStr[1] = (char) ('0' + corrDays % 10);
				setValue(66, clockDays, false);
				// triggersEnabled is cleared only around the hours update.
				triggersEnabled = false;
				setValue(67, hours, false);
				triggersEnabled = true;
				setValue(68, totalMinutes, false);
				return;
			}
			// Indexes outside 0..5 adjust the value named by pendingVars[index]; indexes 1 and 2
			// reach this through the default branch.
			setValue(pendingVars[index], getValue(pendingVars[index]) + delta, true);
		}
	}

	private static int[] getRow(int index) {
		switch (index) {
		case -4:
			return null;
		case -3:
			return altRow;
		case -2:
			return cursorData;
		case -1:
			return null;
		}
		// A result of packIndex carries the outer table index in the high 16 bits and the row
		// inside it in the low 16 bits.
		return ((index = packIndex(true, index)) != -1 ? sceneObjects[index >>> 16 & 0xffff][index & 0xffff] : null);
	}

	/**
	 * With invertEncoding a flat position across all sub-tables is turned into (table << 16) +
	 * row; values above 4096 are taken as already packed. Without it the packed form is turned
	 * back into the flat position. Example: sub-table lengths 3 and 5, flat 4 gives (1 << 16) + 1,
	 * and back gives 3 + 1 = 4. Out-of-range input gives -1.
	 */
	private static int packIndex(boolean invertEncoding, int index) {
		if (index == -1) {
			return -1;
		}
		if (index > 4096 && invertEncoding) {
			return index;
		}
		if (invertEncoding) {
			int table = 0;
			while (table < sceneObjects.length && sceneObjects[table].length <= index) {
				index -= sceneObjects[table++].length;
			}
			return (table < sceneObjects.length && sceneObjects[table].length > index ? (table << 16) + index
					: -1);
		}
		int table = index >>> 16 & 0xffff;
		index &= 0xffff;
		int offset = 0;
		if (sceneObjects.length > table && sceneObjects[table].length > index) {
			for (int i = 0; i < table; ++i) {
				offset += sceneObjects[i].length;
			}
			return offset + index;
		}
		return -1;
	}

	private static void setCursorType(int delay) {
		if (delay < 0) {
			delay = 0;
		}
		cursorType = delay;
		// With an action the pulse is stopped; without one a stopped pulse is restarted at step 1.
		if (noAction) {
			if (pulseStep == 0) {
				pulseStep = 1;
			}
		} else {
			phase = 0;
			pulseStep = 0;
		}
		markerVisible = true;
	}

	// replaces every "^X" pair with the expansion numbered by letter X
	private static char[] expandCodes(char[] codes) {
		outputBuf.setLength(0);
		outputBuf.append(codes);
		int index = 0;
		for (int pos = 0; pos < outputBuf.length(); ++pos) {
			// A '^' must be followed by an uppercase letter from 'A' to 'K', since there are 11
			// expansions.
			if (outputBuf.charAt(pos) == '^') {
				index = outputBuf.charAt(pos + 1) - 65;

				outputBuf.delete(pos, pos + 2);
				outputBuf.insert(pos, expansions[index]);

				// Skip over the inserted text so that a '^' inside an expansion is not expanded
				// again.
				pos += expansions[index].length - 1;
			}
		}
		codes = new char[outputBuf.length()];
		outputBuf.getChars(0, codes.length, codes, 0);
		outputBuf.setLength(0);
		return codes;
	}

	private static char[] pickPair(int index) {
		StringBuffer pairText = new StringBuffer();
		randomIndex = 1;
		long seed = getValue(49);
		randoms[1].setSeed(seed);
		int[] used = new int[24];
		if (index < 0)
			openMenu(0);
		// Draws distinct (r1, r2) pairs until 24 are found; key packs r1 in the high byte so each
		// pair compares as one int. With 100 possible pairs the loop always ends.
		for (int count = 0; count < used.length;) {
			int r1 = nextRandom(10), r2 = nextRandom(10), key = (r1 << 8) + r2;
			boolean dupe = false;
			for (int i = 0; i < count; ++i) {
				if (used[i] == key) {
					dupe = true;
					break;
				}
			}
			try {
				Thread.sleep(1);
			} catch (Exception e) {
			}
			if (!dupe) {
				used[count] = key;
				pairText.append(getStringChars(r1 + 31));
				pairText.append(' ');
				pairText.append(getStringChars(r2 + 41));
				char[] pair = new char[pairText.length()];
				pairText.getChars(0, pairText.length(), pair, 0);
				pairText.setLength(0);
				// A negative index adds all 24 pairs as menu items; otherwise only the pair at that position is
				// returned, and null if the index is 24 or more.
				if (index < 0) {
					addMenuItem(count, pair, -1, false);
				} else if (index == count) {
					randomIndex = 0;
					return pair;
				}
				count++;
			}
		}
		randomIndex = 0;
		return null;
	}

	private static void drawMessage(int font, int x, int y, char[] text,
			int color, boolean centered) {
		Graphics g = GameCanvas.gfx;
		if (font < 0)
			font = 1;
		int len = text.length;
		int paddedWidth = textWidth(font, text, 0, len);
		paddedWidth += 3;
		if (centered)
			x -= paddedWidth >> 1;
		int h = fontHeight(font) + fontAscent(font) + 1;
		int w = paddedWidth;
		boolean clip = false;
		// Text wider than the screen is clipped and scrolled back and forth by shakeOffset,
		// bouncing between -5 and 5 past the overflow.
		if (w > screenWidth - 3) {
			w = screenWidth - 3;
			clip = true;
			if ((shakeOffset += shakeDir) > paddedWidth - w + 5
					|| shakeOffset <= -5)
				shakeDir = -shakeDir;
		} else
			shakeOffset = 0;
		if (centered) {
			x -= 4;
			y -= h + 1;
			// A centered box pushed above the top is moved below the active row when it overlaps
			// that row's y, otherwise to the top edge.
			if (y < 0) {
				int y2 = getRow(-2)[6] >> 1;
				int y1 = getRow(currentObjectRow)[4] - 2;
				y1 = (y <= y1 && y + h >= y1 ? y1 + y2 : 0);
				y = y1;
			}
		}

		// Clamp to the screen edges; the left clamp runs last so x never goes below 1.
		if (y + h > screenHeight - 3)
			y = screenHeight - 3 - h;
		if (x + w > screenWidth - 2)
			x = screenWidth - 2 - w;

		if (x < 1)
			x = 1;
		drawFrame(g, -14713592, -400215, x - 2, y, w + 6, h + 2);

		if (clip)
			g.setClip(x + 2, y + 2, w - 3, h - 2);
		colors[font] = color;
		drawText(font, text, 0, len, x + 2 - shakeOffset, y + 2);
		if (clip)
			g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawFrame(Graphics g, int borderColor, int bgColor,
			int x, int y, int w, int h) {
		int right = x + w - 1, bottom = y + h - 1;
		directGraphics.setARGBColor(bgColor);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(borderColor);
		g.drawLine(x + 1, y, right - 1, y);
		g.drawLine(x + 1, bottom, right - 1, bottom); // horizontals
		g.drawLine(x, y + 1, x, bottom - 1);
		g.drawLine(right, y + 1, right, bottom - 1); // verticals
	}

	private static void pumpFrames(int frameMs, boolean canWait) {
		// In wait mode nothing runs while a song file plays and counting is disabled.
		if (canWait && -1 != currentSong && countingDisabled)
			return;
		long startTime = System.currentTimeMillis();
		boolean savedMarker = markerVisible;
		markerVisible = false;
		// Waits longer than 2000 ms may be skipped with key 9.
		long keepGoing = 1, skippable = (frameMs > 2000 ? 1 : 0);
		clearKeys();
		while (keepGoing != 0) {
			lastFrameTime = System.currentTimeMillis();
			long frameStart = System.currentTimeMillis();
			sleepFrame(50);
			if (skippable != 0 && currentKey == 9) {
				keepGoing = 0;
				clearKeys();
			}
			// In wait mode the loop keeps going while the message timer runs, until a handled key
			// or the awaited key arrives; then for up to 7 s after a song started with sound on; and while
			// any pending amount is nonzero, unless counting is disabled.
			if (canWait) {
				keepGoing = 0;
				if (messageTimer > 0) {
					keepGoing = 1;
					boolean keyHandled = (gameKey == 1 || gameKey == 3
							|| gameKey == 4 || gameKey == 2 || gameKey == 9);
					if (keyHandled || currentKey == dismissKey) {
						messageTimer = 0;
						keepGoing = 0;
						clearKeys();
					}
				} else {
					if (-1 == currentSong) {
						keepGoing = 0;
						keepGoing |= (soundOn && -1 == currentSong ? (System
								.currentTimeMillis() - songStartTime < 7000
								? 1 : 0) : 0);
						if (currentKey == 9) {
							keepGoing = 0;
							clearKeys();
						}
					}
				}
				if (!countingDisabled) {
					for (int i = pendingAmounts.length - 1; i >= 0; --i) {
						if (pendingAmounts[i] != 0) {
							keepGoing = 1;
							break;
						}
					}
				}
			} else {
				keepGoing = (System.currentTimeMillis() - startTime > frameMs
						? 0
						: keepGoing);
			}
			updateTimers((int) (System.currentTimeMillis() - frameStart));
			repaintCanvas();
			advanceTimers(-1);
		}
		// The marker is hidden during the loop and then restored.
		markerVisible = savedMarker;
	}

	private static Image loadSceneImage(int scene, boolean small) {
		boolean isBaseScene;
		// Pictures 0 and 1 also reload when the variant changes; any other picture reloads only when
		// the id changes.
		boolean reload = (isBaseScene = (0 == scene || 1 == scene)) && small != sceneImageSmall
				|| sceneImageId != scene;
		if (reload || sceneImage == null) {
			int tintFlag = 0;
			int tintColor = 0;
			if (small && isBaseScene) {
				tintFlag = 8;
				tintColor = Integer.MIN_VALUE;
			}
			Image image = null;
			sceneImage = null;
			sceneImageId = scene;
			sceneImageSmall = small;
			if ((image = loadImage("/" + scene + ".png", -1, tintFlag,
					tintColor)) != null)
				setValue(28, 0, false);
			return image;
		}
		return sceneImage;
	}

}
