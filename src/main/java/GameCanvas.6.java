import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {
   private static int playerScore;
   private static int visibleLines;
   private static int renderOffsetX;
   private static int titleFadeFrame;
   private static int[] valueTable;
   private static int[] dimensions = new int[]{8, 264, 8, 256};
   private static int CARD_EMPTY_OF_DECK = 3;
   private static int STATE_MAIN_MENU = 1;
   private static Image mainSprite;
   private static byte[] operatorStates;
   private static int pauseAnimationFrames;
   private static boolean isPausing;
   private static int textAreaY;
   private static boolean isScrolling = false;
   private static long textScrollLastTime;
   private static int canvasNode;
   private static Canvas instance;
   private static int canvasWidth;
   private static int canvasHeight;
   private static int estimatedFramerate;
   private static int sleepBudgetTotal;
   private static long lastLoopTime;
   private static long delta;
   private static volatile boolean loadedResources = false;
   private static short[][] rankingTable;
   private static DataInputStream stream;
   private static char[] textOutputBuffer;
   private static char[][] hostIpAddress;
   private static int _GAME_STATE = -999;
   private static byte[] scriptBytes;
   private static int operatorsLength;
   private static int randomCount;
   private static volatile boolean isGameExit;
   private static short[] neworders;
   private static int textRowHeight = 3 * GameCanvas.spacingTable[1];
   private static int textColumnWidth = GameCanvas.spacingTable[1];
   private static char[] oneLengthString = new char[]{'-'};
   private static int viewX;
   private static int viewY;
   private static int viewWidth;
   private static int viewHeight;
   private static int offset = 0;
   private static Random[] random = new Random[]{new Random()};
   private static GameCanvas self;
   private static MainMidlet parent;
   private static Display _display;
   private static volatile Thread t;
   private static volatile int _state;
   private static int state1 = -1;
   private static int state2 = -1;
   private static boolean paintSpriteSheet;
   private static volatile boolean isPausedIgnore;
   private static boolean isFadeDarkTime;
   private static Image[][] spriteSheets;
   private static int[] textRowCounts;
   private static int[] textColumnCounts;
   private static boolean isGameExitWait;
   private static int paintFrameId;
   private static Image __image;

   /*
    * Layout array slots: [0] line count, [1] lines per page, [2] lines on current page,
    * [3] first line of current page, [4] next line, [5] max line width, [6] total height,
    * [7] page height, [13] font, [14] spacing, [15] item gap, [16..] packed line start/length.
    */
   private static int[] layoutText(char[] data, char splitChar, int widthLimit, int heightLimit, int rowGap, int itemGap, boolean autoWidth) {
      int length = data.length;
      int rowCount = 0;
      int maxRowWidth = 0;
      int[] cache = new int[100];
      boolean splitCharMode = splitChar == 0;
      int maxIterCount = Math.max(widthLimit / getCharWidth(1, 'i') * (splitCharMode ? 1 : 4), 1);
      int rowPointerStart = 0;
      int remaining = data.length;

      for(; length >= 0 && rowCount < 100; ++rowCount) {
         int rowWidth = 0;
         length = Math.min(maxIterCount, remaining - rowPointerStart);
         int fitLength = -1;
         int splitNewlinePointer = -1;
         int firstNewLinePointer = -1;
         int firstSpecialPointer = -1;
         int splitCharPointer = -1;
         boolean spaceRow = false;
         if (length <= 0) {
            break;
         }

         for(int k = 0; k < length && splitNewlinePointer == -1 && firstSpecialPointer == -1; ++k) {
            if (rowWidth <= widthLimit) {
               fitLength = k + 1;
            } else if (splitCharMode && splitCharPointer >= 0) {
               break;
            }

            char rowWidthx;
            if ((rowWidthx = data[rowPointerStart + k]) == ' ') {
               splitCharPointer = k;
            } else if (autoWidth) {
               if (firstSpecialPointer == -1 && rowWidthx == '\\') {
                  firstSpecialPointer = k;
               } else if (firstNewLinePointer == -1 && rowWidthx == '~') {
                  firstNewLinePointer = k;
               } else if (firstNewLinePointer == -1 && rowWidthx == '_') {
                  firstNewLinePointer = k;
               } else if (!splitCharMode && splitNewlinePointer == -1 && rowWidthx == splitChar) {
                  splitNewlinePointer = k;
               } else if (splitNewlinePointer == -1 && k == length - 1 && rowPointerStart + length == data.length) {
                  splitNewlinePointer = k + 1;
               } else if (rowWidthx == '|') {
                  data[rowPointerStart + k] = ' ';
                  rowWidthx = ' ';
               }
            }

            rowWidth += getCharWidth(1, rowWidthx);
         }

         if (splitCharPointer > -1) {
            length = splitCharPointer;
         }

         if (firstSpecialPointer > -1) {
            length = firstSpecialPointer;
         }

         if (splitNewlinePointer > -1) {
            length = splitNewlinePointer;
         }

         if (firstNewLinePointer > -1) {
            length = firstNewLinePointer;
         }

         boolean spaceRowAdvance = true;
         // single-line mode: cut the row and leave room for the trailing dash
         if (splitCharMode && fitLength < length) {
            length = fitLength - 3;
            spaceRowAdvance = false;
            spaceRow = true;
         }

         int textWidth;
         if ((textWidth = getTextWidth(1, data, rowPointerStart, length)) > maxRowWidth) {
            maxRowWidth = textWidth;
         }

         cache[rowCount] = (rowPointerStart << 16) + length + (spaceRow ? 32768 : 0);
         rowPointerStart += length + (spaceRowAdvance ? 1 : 0);
      }

      int[] layout = new int[rowCount + 16];
      int lineHeight = getLineHeight(1) + itemGap;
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
      System.arraycopy(cache, 0, layout, 16, rowCount);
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

      int oldLineIndex = layout[3] = layout[4];
      int remaining = layout[1];
      if (remaining > layout[0] - oldLineIndex) {
         remaining = layout[0] - oldLineIndex;
      }

      int i = 0;
      int wordCount = 0;
      layout[14] = textRowHeight;
      int maxColumnX = 0;

      while(i < remaining) {
         int lineInfo = 16 + oldLineIndex + i;
         int itemTextStart = layout[lineInfo] >>> 16;
         int itemTextLength = layout[lineInfo] & 32767;
         int itemTextPointer = itemTextStart;

         int textWidth;
         if ((textWidth = getTextWidth(layout[13], textBuffer, itemTextStart, itemTextLength)) > maxColumnX) {
            maxColumnX = textWidth;
         }

         // count words longer than three characters
         for(int ichar = itemTextStart; ichar < itemTextStart + itemTextLength; ++ichar) {
            if (textBuffer[ichar] == ' ') {
               if (ichar - itemTextPointer > 3) {
                  ++wordCount;
               }

               itemTextPointer = ichar;
            }
         }

         if (itemTextStart + itemTextLength - itemTextPointer > 3) {
            ++wordCount;
         }

         ++i;
         if (textBuffer.length <= itemTextStart + itemTextLength) {
            continue;
         }

         char endIchar;
         if ((endIchar = textBuffer[itemTextStart + itemTextLength]) == '_') {
            wordCount = 0;
         }

         if (endIchar == '~' || endIchar == '_') {
            break;
         }
      }

      layout[4] = oldLineIndex + i;
      layout[2] = i;
      layout[14] += wordCount * textColumnWidth;
      layout[7] = i * (getLineHeight(layout[13]) + layout[15]);
      layout[5] = maxColumnX;
      layout[10]++;
   }

   private static boolean isLayoutDone(int[] layout) {
      if (layout == null) {
         return true;
      } else {
         return layout[4] >= layout[0];
      }
   }

   private static void drawText(int x, int y, int textHeight, int anchor, char[] textBuffer, int[] layout) {
      if (layout == null) {
         layout = layoutText(textBuffer, '\u0000', canvasWidth, 1000, 1, 2, true);
      }

      int pageNumber = layout[13];
      int textDistance = getLineHeight(pageNumber) + layout[15];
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
         } else if (x + layout[5] > canvasWidth) {
            x = canvasWidth - layout[5];
         }

         if (y < 0) {
            y = 0;
         }
      }

      int ynext = layout[7] + y;

      while(lineIndex < layout.length && y + textDistance <= ynext) {
         int offsetX = 0;
         int lineStart = layout[lineIndex] >>> 16;
         int lineLength = layout[lineIndex] & '\uffff';
         boolean truncated = false;
         if (lineLength >>> 15 == 1) {
            lineLength &= 32767;
            truncated = true;
         }

         int lw = getTextWidth(pageNumber, textBuffer, lineStart, lineLength);
         switch(anchor & 3) {
         case 1:
            offsetX = width - lw >> 1;
            break;
         case 2:
            offsetX = width - lw;
         }

         if (offsetX < 0) {
            offsetX = 0;
         }

         drawChars(pageNumber, textBuffer, lineStart, lineLength, x + offsetX, y);
         if (truncated) {
            drawChars(pageNumber, oneLengthString, 0, 1, x + offsetX + lw, y);
         }

         y += textDistance;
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
      viewX = x;
      viewY = y;
      viewWidth = width;
      viewHeight = height;
      setClipRect(g, x, y, width, height);
   }

   private static int[] saveClip(Graphics g) {
      int[] clip = new int[8];
      clip[0] = g.getClipX();
      clip[1] = g.getClipY();
      clip[2] = g.getClipWidth();
      clip[3] = g.getClipHeight();
      clip[4] = viewX;
      clip[5] = viewY;
      clip[6] = viewWidth;
      clip[7] = viewHeight;
      return clip;
   }

   private static void restoreClip(Graphics g, int[] clip) {
      pushClipRect(g, clip[4], clip[5], clip[6], clip[7]);
      setClipRect(g, clip[0], clip[1], clip[2], clip[3]);
   }

   private static int mixBits(Image img, int orig) {
      int first = combineValues(orig, orig);
      return combineValues(first, combineValues(orig, orig));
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
      random = new Random[2];

      for(int i = 0; i < 2; ++i) {
         random[i] = new Random();
      }
   }

   private static int nextRandom(int max) {
      return (int)(((long)random[offset].nextInt() & 4294967295L) * (long)max >> 32);
   }

   public GameCanvas(MIDlet m, Display display) {
      super();
      self = this;
      instance = this;
      _display = display;
      parent = (MainMidlet) m;
      _state = 0;
      _GAME_STATE = 13;
      initRandoms(2);
   }

   public final synchronized void start2() {
      self = MainMidlet.canvas;
      isFadeDarkTime = false;
      isGameExit = false;
      if (t == null) {
         (t = new Thread(this)).start();
      }

      if (randomCount == 0 && _state != 0) {
         state1 = _state;
         if (_state != 3) {
            _state = 1;
         }

         if (state1 != 2) {
            enterState(2);
         }
      }
   }

   public final void hideNotify() {
      isPausedIgnore = true;
      pauseGame();
   }

   public static synchronized void stopThread() {
      t = null;
   }

   public final void run() {
      int frameTime = 50;
      while(_display.getCurrent() != this) {
         _display.setCurrent(this);
         sleepMillis(100);
      }

      while(canvasWidth == 0 || canvasHeight == 0) {
         _state = 0;
         canvasWidth = getWidth();
         canvasHeight = getHeight();
         sleepMillis(100);
      }

      repaintCanvas();

      for(int i = 0; i < 4; ++i) {
         System.gc();
      }

      // measure the timer resolution
      estimatedFramerate = 0;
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

         estimatedFramerate += tick;
      }

      estimatedFramerate >>= 3;
      if (_state != 0) {
         restoreState();
      }

      while(Thread.currentThread() == t) {
         lastLoopTime = System.currentTimeMillis();
         switch(_state) {
         case 0:
         case 1:
            if (neworders == null) {
               state2 = 2;
               paintFrameId = 0;
               repaintCanvas();
               random = new Random[2];

               for(int i = 0; i < 2; ++i) {
                  random[i] = new Random();
               }

               loadText(openDataStream("/text.bin", -1));
               paintFrameId = 10;
               repaintCanvas();
               paintSpriteSheet = true;
               initResources();
               setScriptVar(29, 0, false);
               canvasWidth = self.getWidth();
               canvasHeight = self.getHeight();
               setScriptVar(26, canvasWidth, false);
               setScriptVar(27, canvasHeight, false);
               paintFrameId = 25;
               repaintCanvas();
               spriteSheets = new Image[2][];
               spriteSheets[0] = loadImages("/ICON.bin", null, 0, 0);
               spriteSheets[1] = new Image[spriteSheets[0].length];

               for(int i = 5; i <= 12; ++i) {
                  spriteSheets[1][i] = loadImage("/ICON.bin", i, 8, Integer.MIN_VALUE);
               }

               textRowCounts = new int[spriteSheets[0].length];
               textColumnCounts = new int[spriteSheets[0].length];

               for(int i = 0; i < spriteSheets[0].length; ++i) {
                  if (spriteSheets[0][i] != null) {
                     textRowCounts[i] = spriteSheets[0][i].getWidth();
                     textColumnCounts[i] = spriteSheets[0][i].getHeight();
                  }
               }

               paintFrameId = 30;
               repaintCanvas();
               loadGameData();
               paintFrameId = 40;
               repaintCanvas();
               paintFrameId = 60;
               repaintCanvas();
               __image = loadImage("/cursor.png", -1, 0, 0);
               paintFrameId = 90;
               repaintCanvas();
               DataInputStream functionsStream = openDataStream("/functions.bin", -1);
               operatorStates = (byte[]) loadArray(functionsStream, 1, 1);
               byte[] scripts = loadResourceBytes("/scripts.bin", -1);
               paintFrameId = 100;
               repaintCanvas();
               updateFrame();
               paintSpriteSheet = false;
               resetDecoder(false, true);
               scriptBytes = scripts;
               operatorsLength = scripts.length;
               scheduleTask(0, true, 0, false);
            } else if (randomCount == 0) {
               state2 = 2;
               updateFrame();
            }

            if (isGameExitWait) {
               parent.exitRequested();
               return;
            }
            break;
         case 2:
         case 6:
            updateGame(frameTime);
            break;
         default:
            try {
               updateScripts(-1, frameTime);
            } catch (Exception e) {
            }
         }

         repaintCanvas();
         long now = System.currentTimeMillis();
         int sleepTime;
         if ((sleepTime = 50 - frameTime + sleepBudgetTotal) > 0) {
            sleepMillis(sleepTime);
         } else {
            Thread.yield();
         }

         long after;
         frameTime = (int)((after = System.currentTimeMillis()) - lastLoopTime);
         sleepBudgetTotal = (int)(sleepTime - (after - now));
         updateTimers(frameTime);
         updateFrame();
      }

      if (isGameExitWait) {
         parent.exitRequested();
      }
   }
}
