import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
  extends FullCanvas
  implements Runnable
{
  private static long animationStartTime;
  private static int tickCount;
  private static int animFrame;
  private static int colorIndex;
  private static int animTimer;
  private static boolean animDone;
  private static int viewOffsetX;
  private static int viewOffsetY;
  private static int viewState;
  private static Object[][] menuItems;
  private static int[] bankCounts;
  private static int[] paletteSlots = new int[4];
  private static int gameMode = 3;
  private static int modeNormal = 1;
  private static int labelIndexC = 2;
  private static int modeEasy = 0;
  private static int cursorShift = 0;
  private static int stageIndex = 1;
  private static boolean active = true;
  private static byte[] opFlags;
  private static long elapsedMillis;
  private static int pauseDepth;
  private static boolean drawBlank;
  private static Image background;
  private static int bgWidth;
  private static int screenWidth;
  private static int screenHeight;
  private static Graphics gfx;
  private static DirectGraphics directGraphics;
  private static long lastFrameTime;
  private static volatile int gameKey = 0;
  private static volatile int currentKey = 0;
  private static volatile boolean inputReady = false;
  private static short[][] itemTable;
  private static int currentTileIndex = -1;
  private static boolean cacheDirty;
  private static int originX;
  private static int originY;
  private static int viewWidth;
  private static int viewHeight;
  private static int extentX;
  private static int extentY;
  private static int clipWidth;
  private static int clipHeight;
  private static Object[] cachedObjects;
  private static int cachedIndex = -1;
  private static DataInputStream inputData;
  private static String alphabet;
  private static char[] charBuffer;
  private static int[] hudData;
  private static char[] activeText;
  private static int readIndex;
  private static int readMode;
  private static char[][] textLines;
  private static short[] itemIds;
  private static short[] itemData;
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
  private static int boxWidth;
  private static int boxHeight;
  private static int boxX;
  private static int boxY;
  private static boolean busy = false;
  private static int dismissKey = -999;
  private static int fillColor;
  private static int edgeColor;
  private static int levelScore;
  private static int menuWidth;
  private static boolean layoutDirty;
  private static int inputRow;
  private static int inputColumn;
  private static boolean exitRequested;
  private static ByteArrayOutputStream recordBuffer;
  private static RecordStore recordStore;
  private static int activeThread;
  private static boolean threadStopped;
  private static short[] slotFlags = new short[16];
  private static short[] slotKeys = new short[16];
  private static int[][] slotStacks = new int[16][15];
  private static int[] stackBase = new int[16];
  private static int[] readPos = new int[16];
  private static byte[] bytecode;
  private static int codeLength;
  private static short[][] stackData = new short[16][];
  private static int[] stackTop = new int[16];
  private static int[] savedTop = new int[16];
  private static boolean abortRequested;
  private static int activeCount;
  private static volatile boolean exitFlag;
  private static short[] codeTable;
  private static byte[] flagBits;
  private static short[][] cellData;
  private static byte[][] midiTracks;
  private static boolean alarmArmed = false;
  private static int activeIndex = -1;
  private static int requestedSong = -1;
  private static int lastSong = -1;
  private static long alarmStartTime;
  private static char[][] extraStrings = new char[10][];
  private static int extraCount = 0;
  private static char[][] stringPool;
  private static StringBuffer outputBuf = new StringBuffer();
  private static volatile Thread gameThread;
  private static volatile int gameState;
  private static volatile boolean hidden;
  private static boolean quitRequested;
  private static Image bannerImage;
  private static int currentSound = -1;
  private static char[] titleText;
  private static Image actorImage;
  private static int actorFrame;
  private static int actorOffset;
  private static int actorState = -1;
  private static int actorFlags;
  private static char[][] displayText = new char[11][];
  private static boolean disabled = false;
  private static int[] clockValues;
  private static int frameCounter;
  private static char[] answerTitle;
  private static char[] answerText;
  private static int answerLength;
  private static int[] keyCodes = {-1, 37, 42, 33, 32, 31, 43, 38};
  private static int clockOffset;
  private static int clockTemp;
  private static boolean noSave;
  private static char[][] expansions = new char[10][];
  private static int focusIndex = -1;
  private static String[] bankResources = {"/RSP.bin", "/ARM.bin", "/DAN.bin", "/POT.bin", "/INT.bin", "/CLA.bin"};
  private static int layoutMode = 0;
  /**
   * Everything below runRunThreads is static: there is a single canvas, and the script interpreter
   * and the UI share this state without locking, apart from the volatile key and thread fields.
   */
  private static int prevBank;
  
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
              ready = !busy;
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
            short value = stackData[activeThread][stackTop[activeThread]--];
            stackData[thread][stackTop[thread]] = (short)(stackData[thread][stackTop[thread]] + value);
            break;
          }
          case 1: 
          {
            short value = stackData[activeThread][stackTop[activeThread]--];
            stackData[thread][stackTop[thread]] = (short)(stackData[thread][stackTop[thread]] - value);
            break;
          }
          case 2: 
          {
            short value = stackData[activeThread][stackTop[activeThread]--];
            stackData[thread][stackTop[thread]] = (short)(stackData[thread][stackTop[thread]] & value);
            break;
          }
          case 3: 
          {
            short value = stackData[activeThread][stackTop[activeThread]--];
            stackData[thread][stackTop[thread]] = (short)(stackData[thread][stackTop[thread]] | value);
            break;
          }
          case 6: 
          {
            short value = stackData[activeThread][stackTop[activeThread]--];
            // Comparisons yield -1 (0xFFFF) for true and 0 for false, which matches the -1 truth
            // test used for native-call flags.
            stackData[thread][stackTop[thread]] = stackData[thread][stackTop[thread]] == value ? (short)65535 : (short)0;
            break;
          }
          case 7: 
          {
            short value = stackData[activeThread][stackTop[activeThread]--];
            stackData[thread][stackTop[thread]] = stackData[thread][stackTop[thread]] >= value ? (short)65535 : (short)0;
            break;
          }
          case 8: 
          {
            short value = stackData[activeThread][stackTop[activeThread]--];
            stackData[thread][stackTop[thread]] = stackData[thread][stackTop[thread]] > value ? (short)65535 : (short)0;
            break;
          }
          case 9: 
          {
            short value = stackData[activeThread][stackTop[activeThread]--];
            stackData[thread][stackTop[thread]] = stackData[thread][stackTop[thread]] <= value ? (short)65535 : (short)0;
            break;
          }
          case 10: 
          {
            short value = stackData[activeThread][stackTop[activeThread]--];
            stackData[thread][stackTop[thread]] = stackData[thread][stackTop[thread]] < value ? (short)65535 : (short)0;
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
              : (int)bytecode[readPos[activeThread]++];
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
              : (int)bytecode[readPos[activeThread]++];
            // The return frame must be pushed before the jump, while readPos still points past the
            // operand.
            pushReturn(false);
            seekTo(offset + readPos[thread]);
            break;
          }
          case 15: 
          case 39: 
          {
            // return from a call, keeping the returned value on top if there is one
            boolean hasResult = savedTop[thread] - 1 < stackTop[thread];
            short value = 0;
            if (hasResult) {
              value = stackData[activeThread][stackTop[activeThread]--];
            }
            byte argCount = 0;
            if (opcode == 39) {
              argCount = bytecode[readPos[activeThread]++];
            }
            savedTop[thread] = stackData[activeThread][stackTop[activeThread]--];
            // A call frame holds, from the top down, the saved frame base, then the low 16 bits
            // and the high 16 bits of the return address. They are popped in that order and joined
            // into one int address.
            seekTo((stackData[activeThread][stackTop[activeThread]--] & 0xFFFF) + ((stackData[activeThread][stackTop[activeThread]--] & 0xFFFF) << 16));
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
              : (int)bytecode[readPos[activeThread]++];
            if (stackData[activeThread][stackTop[activeThread]--] != 0) {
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
              : (int)bytecode[readPos[activeThread]++];
            if (stackData[activeThread][stackTop[activeThread]--] == 0) {
              seekTo(readPos[thread] + offset);
            }
            break;
          }
          case 19: 
            pushValue((short)((readByte() & 0xFF) + ((readByte() & 0xFF) << 8)));
            break;
          case 20: 
            pushBool(testFlag((short)((readByte() & 0xFF) + ((readByte() & 0xFF) << 8))));
            break;
          case 21: 
            pushValue(getValue(bytecode[readPos[activeThread]++] & 0xFF));
            break;
          case 22: 
            setFlag((short)((readByte() & 0xFF) + ((readByte() & 0xFF) << 8)), popBool(), true);
            break;
          case 23: 
            setValue(bytecode[readPos[activeThread]++] & 0xFF, stackData[activeThread][stackTop[activeThread]--], true);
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
            stackData[thread][stackTop[thread]] = stackData[thread][stackTop[thread]] != 0 ? (short)0 : (short)65535;
            break;
          case 33: 
          {
            short value = stackData[activeThread][stackTop[activeThread]--];
            stackData[thread][stackTop[thread]] = (short)(stackData[thread][stackTop[thread]] * value);
            break;
          }
          case 34: 
          {
            short value = stackData[activeThread][stackTop[activeThread]--];
            // Division by zero throws ArithmeticException, which propagates out of runThreads.
            stackData[thread][stackTop[thread]] = (short)(stackData[thread][stackTop[thread]] / value);
            break;
          }
          case 35: 
            pushValue(bytecode[readPos[activeThread]++]);
            break;
          case 36: 
            // Locals are addressed relative to savedTop, the frame base of the current call, with
            // a signed byte index.
            pushValue(stackData[thread][savedTop[thread] + bytecode[readPos[activeThread]++]]);
            break;
          case 37: 
            stackData[thread][savedTop[thread] + bytecode[readPos[activeThread]++]] = stackData[activeThread][stackTop[activeThread]--];
            break;
          case 38: 
            stackTop[thread] += bytecode[readPos[activeThread]++];
            break;
          case 40: 
            // The handler target is absolute: the position of the 4-byte operand, plus the offset,
            // plus 4, which is the position after the operand. The stack depth and frame base are
            // saved with it, three ints per entry.
            slotStacks[thread][++stackBase[thread]] = readPos[thread] + ((readByte() & 0xFF) + ((readByte() & 0xFF) << 8)
              + ((readByte() & 0xFF) << 16) + ((readByte() & 0xFF) << 24)) + 4;
            slotStacks[thread][++stackBase[thread]] = stackTop[thread];
            slotStacks[thread][++stackBase[thread]] = savedTop[thread];
            break;
          case 41: 
            // Opcode 41 discards one 3-int handler entry pushed by opcode 40 without jumping.
            stackBase[thread] -= 3;
            break;
          case 42: 
            pushValue(0);
            break;
          case 43: 
            pushValue(stackData[thread][stackTop[thread]]);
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
              : (int)bytecode[readPos[activeThread]++];
            // The right operand is on top of the stack, so it is popped before the left.
            short right = stackData[activeThread][stackTop[activeThread]--];
            short left = stackData[activeThread][stackTop[activeThread]--];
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
            stackData[thread][stackTop[thread]] = (short)(stackData[thread][stackTop[thread]] + 1);
            break;
          case 59: 
            stackData[thread][stackTop[thread]] = (short)(stackData[thread][stackTop[thread]] - 1);
            break;
          case 60: 
          {
            int variable;
            setValue(variable = bytecode[readPos[activeThread]++] & 0xFF, codeTable[variable] + 1, true);
            break;
          }
          case 61: 
          {
            int variable;
            setValue(variable = bytecode[readPos[activeThread]++] & 0xFF, codeTable[variable] - 1, true);
            break;
          }
          case 62: 
          {
            int local = savedTop[thread] + bytecode[readPos[activeThread]++];
            stackData[thread][local] = (short)(stackData[thread][local] + 1);
            break;
          }
          case 63: 
          {
            int local = savedTop[thread] + bytecode[readPos[activeThread]++];
            stackData[thread][local] = (short)(stackData[thread][local] - 1);
            break;
          }
          case 64: 
          case 65: 
          {
            short value = opcode == 64 ? (short)bytecode[readPos[activeThread]++]
              : (short)((readByte() & 0xFF) + ((readByte() & 0xFF) << 8));
            stackData[thread][stackTop[thread]] = stackData[thread][stackTop[thread]] == value ? (short)65535 : (short)0;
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
                args[arg] = stackData[activeThread][stackTop[activeThread]--];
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
                clearCaches();
                cachedObjects = new Object[20];
                cachedIndex = 0;
                itemTable = new short[30][];
                currentTileIndex = 0;
                extentX = originX = scaleCoord(x, true);
                extentY = originY = scaleCoord(y, false);
                // The stored width is the scaled right edge minus the unscaled x, not minus the
                // scaled origin.
                clipWidth = viewWidth = scaleCoord(x + width, true) - x;
                clipHeight = viewHeight = scaleCoord(y + height, false) - y;
                cacheDirty = flag;
                break;
              }
              case 1: 
                repaintCanvas();
                break;
              case 2: 
                clearCaches();
                break;
              case 3: 
                itemTable[currentTileIndex] = new short[] { 3, args[4], args[0], args[1], args[2], args[3] };
                result = currentTileIndex++;
                break;
              case 5: 
              {
                short imageIndex;
                Image image = (imageIndex = args[0]) < 0 ? bannerImage : (Image)menuItems[0][imageIndex];
                itemTable[currentTileIndex] = new short[] { 1, (short)(args[3] | 0x1000), args[1], args[2],
                  (short)image.getWidth(), (short)image.getHeight(), (short)cachedIndex };
                cachedObjects[cachedIndex++] = image;
                result = currentTileIndex++;
                break;
              }
              case 6: 
              {
                // The two shorts are packed into an int and split again, giving low half args[1]
                // and high half args[0] in slots 2 and 3.
                int packed = ((args[0] & 0xFFFF) << 16) + (args[1] & 0xFFFF);
                itemTable[currentTileIndex] = new short[] { 2, args[2], (short)packed, (short)((packed & ~0xFFFF) >> 16) };
                result = currentTileIndex++;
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
                itemTable[currentTileIndex] = new short[] { 9, (short)style, x, y, 0, 0, valueIndex };
                short[] tile = itemTable[currentTileIndex];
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
                itemTable[currentTileIndex][5] = (short)(fontHeight(3) + padding);
                result = currentTileIndex++;
                break;
              }
              case 11: 
                itemTable[currentTileIndex] = new short[] { 11, args[3] };
                result = currentTileIndex++;
                break;
              case 14: 
                result = computeScreenX(args[0], flags[1]);
                break;
              case 15: 
                cachedObjects[itemTable[args[0]][6]] = menuItems[0][args[1]];
                break;
              case 16: 
                result = itemTable[args[0]][args[1]];
                break;
              case 17: 
                itemTable[args[0]][args[1]] = args[2];
                break;
              case 19: 
              {
                short[] tile = itemTable[args[0]];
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
                short sound = (short)packIndex(true, args[1]);
                // A replace first unbinds with -1 and then binds the new sound. A plain bind uses
                // the packed index directly.
                bindSound(args[0], replace ? -1 : (int)sound, true);
                if (replace)
                {
                  bindSound(args[0], sound, true);
                  currentSound = args[1];
                  // Frames are pumped for up to 2000 ms only when no answer banner is counting
                  // down.
                  if (frameCounter <= 0)
                  {
                    int slot = takeCurrentSlot();
                    pumpFrames(2000, false);
                    setCurrentSlot(slot);
                  }
                  break;
                }
                currentSound = -1;
                break;
              }
              case 31: 
              {
                prevBank = layoutMode;
                short bank = args[0];
                if (menuItems == null)
                {
                  menuItems = new Object[2][];
                  bankCounts = new int[2];
                }
                for (int i = 0; i < 2; i++)
                {
                  menuItems[i] = new Object[25];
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
                    menuItems[0][bankCounts[0]] = images[i];
                    bankCounts[0]++;
                  }
                }
                frameCounter = 0;
                break;
              }
              case 32: 
                layoutMode = prevBank;
                // This undoes call 31 by restoring the layout mode saved in prevBank and dropping
                // the image banks for collection.
                expansions[7] = null;
                menuItems = null;
                bankCounts = null;
                System.gc();
                break;
              case 33: 
              case 34: 
              {
                int slot = takeCurrentSlot();
                showScript(expandCodes(getStringChars(args[0])), -340127, -400215, -400215, screenWidth >> 1, screenHeight >> 1,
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
                busy = true;
                openMenu(0);
                charBuffer = prompt;
                // The text-entry flow: left/right (4/2) move the cursor, up/down (1/3) cycle
                // through the charset with wraparound, 9 or 10 confirm, and 11 cancels.
                hudData = layoutText(prompt, '\000', screenWidth - 10, screenHeight >> 1, 1, 2, true);
                fillColor = -400215;
                edgeColor = -400215;
                levelScore = -340127;
                boxWidth = screenWidth;
                boxHeight = hudData[8] + 3 * fontHeight(1);
                boxX = screenWidth - boxWidth >> 1;
                boxY = screenHeight - boxHeight;
                resetTimers();
                menuWidth = charWidth(3, 2);
                inputColumn = 0;
                inputRow = 0;
                boolean done = false;
                resetTimers();
                char[] text = new char[maxLength];
                int length;
                // The initial text is truncated to maxLength. With an empty initial string,
                // cursorPos starts at -1 and the first edit would index text[-1].
                if ((length = initial.length) > maxLength) {
                  length = maxLength;
                }
                System.arraycopy(initial, 0, text, 0, length);
                textLines[0] = text;
                textLines[1] = getStringChars(labelIndexC);
                textLines[2] = getStringChars(0);
                cursorPos = length - 1;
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
                  sleepDelay(50);
                  int frameTime = (int)(System.currentTimeMillis() - lastFrameTime);
                  advanceTimers(frameTime);
                  updateClock(frameTime);
                }
                clearKeys();
                charWidth(menuWidth, -1);
                charBuffer = null;
                hudData = null;
                lastFrameTime = System.currentTimeMillis();
                resetTimers();
                // The result length comes from cursorPos, not from the buffer size, and it is
                // appended to outputBuf rather than returned.
                char[] entered = new char[cursorPos + 1];
                System.arraycopy(text, 0, entered, 0, cursorPos + 1);
                openMenu(0);
                busy = false;
                output.append(entered);
                setCurrentSlot(slot);
                break;
              }
              case 36: 
              {
                int slot = takeCurrentSlot();
                int portrait = args[0];
                short textId = args[1];
                short style = (short)(actorFlags = args[2]);
                String path = "/ACT.bin";
                busy = true;
                char[] text = expandCodes(getStringChars(textId));
                int frameCount = getFrameCount(path);
                // Clamping applies only to portraits up to 2. Larger indexes past frameCount go to
                // loadImage unchanged.
                if (portrait <= 2 && portrait >= frameCount) {
                  portrait = frameCount - 1;
                }
                if (actorImage == null || actorFrame != portrait)
                {
                  actorImage = loadImage(path, portrait, 0, 0);
                  actorFrame = portrait;
                }
                // Without a portrait image, the text is shown as an ordinary script box instead.
                if (actorImage == null)
                {
                  int innerSlot = takeCurrentSlot();
                  showScript(text, -340127, -400215, -400215, screenWidth >> 1, screenHeight >> 1, screenWidth - 10,
                    screenHeight >> 1, 24, Integer.MAX_VALUE, true);
                  setCurrentSlot(innerSlot);
                }
                else
                {
                  boxHeight = -1;
                  resetTimers();
                  if (textId != -1)
                  {
                    charBuffer = text;
                    int textHeight;
                    // The text area is whatever height remains below the portrait, but never less
                    // than one line plus 10 pixels.
                    if ((textHeight = screenHeight - actorImage.getHeight()) < fontHeight(1) + 10) {
                      textHeight = fontHeight(1) + 10;
                    }
                    hudData = layoutText(charBuffer, '\000', screenWidth - 10, textHeight, 1, 2, true);
                  }
                  else
                  {
                    charBuffer = null;
                    hudData = null;
                  }
                  dialog:
                  {
                    if ((style & 0x1) == 0)
                    {
                      // slide the portrait in from the left
                      actorState = -1;
                      startAnimation(actorOffset = -actorImage.getWidth(), 0, 500, 0);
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
                          animTimer++;
                          animFrame = (int)(System.currentTimeMillis() - animationStartTime);
                          if (colorIndex > 0) {
                            animTimer = colorIndex - 1;
                          } else {
                            animFrame = tickCount;
                          }
                        }
                        actorOffset = stepAnimation(50);
                        sleepFrame(50);
                        advanceTimers(-1);
                      }
                    }
                    actorOffset = 0;
                    boolean more = true;
                    while (currentKey != dismissKey)
                    {
                      lastFrameTime = System.currentTimeMillis();
                      resetTimers();
                      repaintCanvas();
                      if (hudData != null)
                      {
                        int remaining = Integer.MAX_VALUE;
                        resetTimers();
                        // Each page stays until a key is pressed. remaining starts at
                        // Integer.MAX_VALUE, so in practice only a key ends the wait.
                        do
                        {
                          lastFrameTime = System.currentTimeMillis();
                          int waited;
                          sleepFrame(waited = sleepDelay(50));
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
                        more = !onLastPage(hudData);
                      }
                      if (forward && more) {
                        nextPage(charBuffer, hudData);
                      } else if (!forward) {
                        previousPage(charBuffer, hudData);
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
                  if ((style & 0x2) == 0 && actorImage != null)
                  {
                    // slide the portrait back out
                    startAnimation(actorOffset, -actorImage.getWidth(), 500, 0);
                    while (!animDone)
                    {
                      lastFrameTime = System.currentTimeMillis();
                      actorOffset = stepAnimation(50);
                      advanceTimers(-1);
                    }
                    actorState = -1;
                    actorImage = null;
                    actorFrame = -1;
                  }
                  else
                  {
                    actorOffset = 0;
                  }
                  charBuffer = null;
                  hudData = null;
                  lastFrameTime = System.currentTimeMillis();
                  resetTimers();
                  busy = false;
                }
                setCurrentSlot(slot);
                break;
              }
              case 37: 
                displayText[args[0]] = getStringChars(args[1]);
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
                  result = sleepDelay(duration) + 1;
                  break;
                }
                int slot = takeCurrentSlot();
                pumpFrames(duration, waitAll);
                setCurrentSlot(slot);
                result = (int)(System.currentTimeMillis() - start);
                break;
              }
              case 41: 
                elapsedMillis = System.currentTimeMillis();
                lastFrameTime = System.currentTimeMillis();
                break;
              case 42: 
                if (advanceTimers(-1)) {
                  elapsedMillis = System.currentTimeMillis();
                }
                // elapsedMillis is reset when advanceTimers reports true. The result is truncated
                // to a short, so it wraps after about 32 seconds.
                result = (short)(int)(System.currentTimeMillis() - elapsedMillis);
                break;
              case 43: 
                playSfx(args[0], gameState);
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
                extraStrings[extraCount++] = text;
                // Extra strings are numbered after the fixed pool. extraStrings holds 10 entries,
                // and an 11th throws.
                result = stringPool.length + extraCount - 1;
                break;
              }
              case 50: 
                openMenu(args[0]);
                break;
              case 51: 
                setMenuTitle(expandCodes(getStringChars(args[0])));
                break;
              case 52: 
                activeText = getStringChars(args[0]);
                readIndex = 0;
                readMode = 2;
                break;
              case 53: 
                addMenuItem(args[0], getStringChars(args[1]), args[2], flags[3]);
                break;
              case 54: 
              {
                char[] text = getStringChars(args[1]);
                itemIds[itemCount] = args[0];
                itemData[itemCount] = args[2];
                textLines[itemCount] = text;
                byteBuffer[itemCount] = 1;
                itemValue[itemCount] = flags[3] ? (short)1 : (short)0;
                itemMinValues[itemCount] = args[4];
                if (flags[5]) {
                  choiceIndex = itemCount;
                }
                itemCount++;
                layoutDirty = false;
                break;
              }
              case 55: 
              {
                char[] text = getStringChars(args[1]);
                itemIds[itemCount] = args[0];
                itemData[itemCount] = args[2];
                textLines[itemCount] = text;
                byteBuffer[itemCount] = flags[7] ? (byte)3 : (byte)2;
                itemValue[itemCount] = args[5];
                // The range is packed as high short args[4] and low short args[3]. The low half is
                // sign-extended, so a negative args[3] borrows from the high half.
                itemMaxValues[itemCount] = ((short)args[4] << 16) + (short)args[3];
                itemMinValues[itemCount] = args[6];
                if (flags[8]) {
                  choiceIndex = itemCount;
                }
                itemCount++;
                layoutDirty = false;
                break;
              }
              case 56: 
              {
                char[] text = getStringChars(args[1]);
                itemIds[itemCount] = args[0];
                itemData[itemCount] = args[2];
                itemMinValues[itemCount] = -1;
                textLines[itemCount] = text;
                byteBuffer[itemCount] = 4;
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
                charBuffer = text;
                hudData = layoutText(text, '\000', screenWidth - 10, screenHeight - 25, 1, 2, true);
                addMenuItem(0, getStringChars(gameMode), -1, true);
                addMenuItem(1, getStringChars(modeNormal), -1, false);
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
                if (actorImage == null || actorFrame != portrait)
                {
                  actorImage = portrait < 0 ? null : loadImage(path, portrait, 0, 0);
                  actorFrame = portrait;
                }
                actorFlags = args[1];
                if ((args[1] & 0x1) != 0) {
                  actorOffset = 0;
                }
                break;
              }
              case 62: 
                for (int i = 0; i < itemCount; i++) {
                  if (itemIds[i] == args[0]) {
                    flagTable[i] = !flags[1];
                  }
                }
                break;
              case 63: 
                resetMenu(-1);
                break;
              case 64: 
                defaultSlot = args[0];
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
                  // hhmm values are converted to minutes since clockOffset, wrapped into one day.
                  // For example, 0130 with offset 2300 gives 90 - 1380 = -1290, plus 1440 gives
                  // 150.
                  for (minutes = minutes / 100 * 60 + minutes % 100
                    - (clockOffset / 100 * 60 + clockOffset % 100); minutes < 0; minutes += 1440) {}
                  clockValues[0] = 0;
                }
                adjustValue(0, minutes, true);
                break;
              }
              case 69: 
                if (!flags[2])
                {
                  // keyCodes maps clock indexes to codeTable slots. Index 0 maps to -1, so calling
                  // with args[0] 0 and no flag throws.
                  codeTable[keyCodes[args[0]]] = 0;
                  clockValues[args[0]] = 0;
                }
                adjustValue(args[0], args[1], true);
                break;
              case 72: 
              {
                char[] title = getStringChars(args[0]);
                char[] text = getStringChars(args[1]);
                answerTitle = title;
                answerText = text;
                answerLength = textWidth(0, text, 0, text.length);
                frameCounter = 4000;
                break;
              }
              case 73: 
                titleText = getStringChars(args[0]);
                break;
              case 76: 
              {
                focusIndex = -1;
                repaintCanvas();
                DataOutputStream stream = openOutputStream("game", false);
                try
                {
                  // The save record layout is: flag bytes without byte 0, codeTable entries 19 to
                  // length-20, a row count, each row's length and cells, then the extra strings as
                  // length followed by chars. Loading must read the fields in this same order.
                  stream.write(flagBits, 1, flagBits.length - 1);
                  for (int i = 19; i < codeTable.length - 3 - 16; i++) {
                    stream.writeShort(codeTable[i]);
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
                  stream.writeByte(extraCount);
                  for (int i = 0; i < extraCount; i++)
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
                result = noSave ? 65535 : 0;
                break;
              case 81: 
                noSave = false;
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
                resetGame();
                clockOffset = 0;
                clockTemp = 0;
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
                result = codeTable[args[0]];
                break;
              case 92: 
              {
                // append two values to a cell row
                int length = cellData[args[0]].length;
                short[] row = cellData[args[0]];
                short[] grown = new short[length + 2];
                // The copy length is always row.length, because the new row is 2 longer.
                System.arraycopy(row, 0, grown, 0, minValue(row.length, length + 2));
                cellData[args[0]] = grown;
                grown[length] = args[1];
                grown[length + 1] = args[2];
                cellData[args[0]] = grown;
                break;
              }
              case 94: 
              {
                int song;
                // A song below -1 names a resource file: -2 is "/0.mid", -3 is "/1.mid", and so
                // on. While the alarm is armed, the active index is cleared.
                if ((activeIndex = (song = args[0]) < -1 ? song : alarmArmed ? -1 : activeIndex) != -1) {
                  lastSong = activeIndex;
                }
                if (alarmArmed)
                {
                  alarmStartTime = System.currentTimeMillis();
                  requestedSong = song;
                  try
                  {
                    dataStream();
                    if (song != -1)
                    {
                      byte[] data;
                      if (song < 0)
                      {
                        int fileNumber = -song - 2;
                        data = readResource(new StringBuffer().append("/").append(fileNumber).append(".mid").toString(), -1);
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
                  disabled = args[0] == 0;
                  break;
                case 2: 
                  layoutMode = args[1];
                  break;
                default: 
                  break;
                }
                break;
              case 96: 
                result = runTimed(args[0] * 5, true, -1, false, false);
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
          raiseEvent(2, true, thread, true);
        }
        // This is cleared so that a stop inside one slot does not carry over to the next slot.
        threadStopped = false;
      }
    }
  }
}
