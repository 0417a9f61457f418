import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
  private static int counterValue;
  
  private static int scrollOffset;
  
  private static int scrollLimit;
  
  private static boolean animDone;
  
  private static int levelBase;
  
  private static int accumulator;
  
  private static int currentLevel;
  
  private static Object[][] resourceTable;
  
  private static int[] resourceIndex;
  
  private static int[] layoutFlags = { 8, 264, 8, 256 };
  
  private static int layoutColumns = 3;
  
  private static int layoutStep = 1;
  
  private static int layoutGap = 2;
  
  private static int layoutOrigin = 0;
  
  private static Image splashImage;
  
  private static int splashState;
  
  private static int speedFactor = 1;
  
  private static boolean blinkOn = true;
  
  private static byte[] dataBuffer;
  
  private static int pauseDepth;
  
  private static boolean busy;
  
  private static int transitionState;
  
  private static boolean drawBlank;
  
  private static boolean soundOn;
  
  private static long lastTransitionTime;
  
  private static Image backgroundImage;
  
  private static int backgroundWidth;
  
  private static int backgroundHeight;
  
  private static int backgroundMeasure;
  
  private static String[] appProperties = { "MIDlet-Version" };
  
  private static Canvas canvas;
  
  private static int screenWidth;
  
  private static int screenHeight;
  
  private static Graphics gfx;
  
  private static int averageFrameTime;
  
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
  
  private static short[][] cachedTables;
  
  private static int currentTileIndex = -1;
  
  private static boolean cacheDirty;
  
  private static Object[] cache;
  
  private static int cachedIndex = -1;
  
  private static int[] archiveOffsets;
  
  private static DataInputStream dataStream;
  
  private static int archivePosition = -1;
  
  private static String alphabet;
  
  private static char[] charBuffer;
  
  private static int[] hudData;
  
  private static int nextUpdateDelay;
  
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
  
  private static int mode;
  
  private static int rows;
  
  private static int boxWidth;
  
  private static int boxHeight;
  
  private static int maxPanelHeight;
  
  private static boolean dirtyFlag;
  
  private static int activeLayer = -1;
  
  private static int outputPos;
  
  private static int chunkStart;
  
  private static int[] crcTable;
  
  private static int activeThread;
  
  private static short[][] threads = new short[16][16];
  
  private static short[] variables;
  
  private static byte[] flagBytes;
  
  private static short[][] sequences;
  
  private static char[][] strings = new char[10][];
  
  private static int activeCount = 0;
  
  private static GameMidlet midlet;
  
  private static volatile Thread gameThread;
  
  private static volatile int gameState;
  
  private static boolean loading;
  
  private static volatile boolean hidden;
  
  private static boolean loadingFlag;
  
  private static int focusIndex = -1;
  
  private static void tickAndToggle(int paramInt) {
    updateTimers(paramInt);
    // Blink toggles only on layer 2 with zero columns.
    if (activeLayer == 2 && columnCount == 0)
      blinkOn = !blinkOn; 
  }
  
  private static void storeCellEntry(int paramInt1, int paramInt2) {
    if (paramInt1 >= 0) {
      int i = findFreeSlot();
      threads[i][3] = (short)paramInt2;
      scheduleTask(paramInt1, true, i, false);
    } 
  }
  
  private static int setModeAndState(int cellRef, int cells) {
    int statementType = gameState;
    activeLayer = cells;
    gameState = cellRef;
    return statementType;
  }
  
  private static void runIntro() {
    startAnimation(0, 3, 160, -1);
    while (!animDone) {
      // Randomly flickers the blink state on each tick until the intro animation ends, then leaves
      // it on.
      blinkOn = (randomInt(20) & 1) == 1;
      tickAndToggle(20);
    } 
    blinkOn = true;
  }
  
  private static void savePrefs() {
    focusIndex = -1;
    repaintCanvas();
    DataOutputStream stream = openOutputStream("prefs", false);
    try {
      // The order is: 1 flag byte, 3 shorts from variables 16–18, high score, then the two times.
      // loadPrefs reads them back in this same order.
      stream.write(flagBytes, 0, 1);
      for (int i = 0; i < 3; i++)
        stream.writeShort(variables[i + 16]); 
      stream.writeInt(highScore);
      stream.writeLong(elapsedTime);
      stream.writeLong(sessionTime);
      finishOutput();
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
      byte[] fv = new byte[1];
      stream.readFully(fv);
      // Only flags 0–7 live in the prefs byte. loadGame restores flag 8 onward from the game
      // record.
      for (int i = 0; i < 8; i++)
        setFlag(i, ((fv[i >> 3] & 1 << (i & 0x7)) != 0), true); 
      for (int j = 0; j < 3; j++)
        setVariable(j + 16, stream.readShort(), true); 
      highScore = stream.readInt();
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
      byte[] fv = new byte[flagBytes.length - 1];
      stream.readFully(fv);
      // The first game-record byte holds flags 8–15, which is why the byte index is offset by 8.
      for (int i = 8; i < flagBytes.length << 3; i++) {
        int b = i - 8 >> 3;
        setFlag(i, ((fv[b] & 1 << (i & 0x7)) != 0), true);
      } 
      // Variables 0–18 and the last 19 slots are not restored from the game record.
      for (int j = 19; j < variables.length - 3 - 16; j++)
        setVariable(j, stream.readShort(), true); 
      short listCount;
      sequences = new short[listCount = stream.readShort()][];
      for (int k = 0; k < listCount; k++) {
        short size = stream.readShort();
        sequences[k] = new short[size];
        for (int m = 0; m < size; m++)
          sequences[k][m] = stream.readShort(); 
      } 
      // At most 10 strings fit in the strings array. A larger count throws, and the exception is
      // swallowed after partial loading.
      activeCount = stream.readByte();
      for (int n = 0; n < activeCount; n++) {
        strings[n] = new char[stream.readShort()];
        for (int i1 = 0; i1 < strings[n].length; i1++)
          strings[n][i1] = stream.readChar(); 
      } 
    } catch (Exception exception) {}
  }
  
  private static short lookupCell(int row, int col, int col2, boolean useFirst, int paramInt1, int outputIndex) {
    int reverseType = -1;
    int[] flagBits;
    // A negative row skips the row lookup and uses col directly. If the row lookup fails, col2 has
    // no effect.
    if ((flagBits = getRow(row)) != null || row < 0) {
      if (row >= 0 && col2 >= 0 && flagBits.length > col2)
        col = flagBits[col2]; 
      if (col >= 0) {
        if (outputIndex < 0)
          outputIndex = findFreeSlot(); 
        if (outputIndex >= 0) {
          int oldOutputIndex = activeThread;
          activeThread = outputIndex;
          // Variables 2, 3 and 0 are set only for the scheduled task, then reset. activeThread is
          // restored so the caller's context is unchanged.
          setVariable(2, row, false);
          setVariable(3, -1, false);
          setVariable(0, 65535, false);
          reverseType = scheduleTask(col, true, outputIndex, false);
          setVariable(2, -1, false);
          setVariable(3, -1, false);
          activeThread = oldOutputIndex;
          // 65535 cast to short is -1 here, the same value as the "nothing run" return.
          return (short)((reverseType >= 0) ? threads[reverseType][0] : 65535);
        } 
      } 
    } 
    return -1;
  }
  
  private static void setBackground(Image image, int c) {
    backgroundImage = image;
    backgroundWidth = image.getWidth();
    backgroundHeight = image.getHeight();
    backgroundMeasure = measureImage(image, c);
  }
  
  private static void paintScreen() {
    if (loadingFlag)
      return; 
    Graphics graphics = gfx;
    int previousState = gameState;
    // gameState is swapped to the transition target while drawing and restored on every exit path,
    // including the early return.
    gameState = transitionState;
    int j = 0;
    if (!busy) {
      busy = true;
      switch (pauseDepth) {
        case 2:
        case 3:
          startAnimation((pauseDepth == 3) ? 0 : 20, (pauseDepth == 3) ? 20 : 0, 500, -1);
          break;
        default:
          animDone = true;
          gameState = previousState;
          return;
      } 
    } 
    drawBlank = false;
    switch (pauseDepth) {
      case 3:
        drawBlank = true;
        // falls through: type 3 draws the same grid as type 2
      case 2:
        drawFrame(graphics);
        graphics.setColor(0);
        // Cell size scales with a 176-pixel reference width, so a 176-wide screen gives 32-pixel
        // cells and a 128-wide screen gives 23.
        j = 32 * screenWidth / 176;
        int k = (screenWidth + j - 1) / j;
        int m = (screenHeight + j - 1) / j;
        // The cell count is rounded up first and the cell size recomputed, so the cells cover the
        // whole screen exactly. i2 and i3 centre any leftover.
        int n = (screenWidth + k - 1) / k;
        int i1 = (screenHeight + m - 1) / m;
        int i2 = screenWidth - k * n + n >> 1;
        int i3 = screenHeight - m * i1 + i1 >> 1;
        // currentLevel is taken as 0 to 20, so each rectangle grows from nothing to a full cell as
        // the animation runs.
        int i4 = n * currentLevel / 20;
        int i5 = i1 * currentLevel / 20;
        advanceAnimation();
        if (gameState != 5)
          graphics.setClip(0, 0, screenWidth, screenHeight); 
        for (int i6 = 0; i6 < k; i6++) {
          for (int i7 = 0; i7 < m; i7++)
            graphics.fillRect(i6 * n - (i4 >> 1) + i2, i7 * i1 - (i5 >> 1) + i3, i4, i5); 
        } 
        break;
    } 
    if (animDone) {
      if (gameState != 5) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
      } else {
        graphics.setClip(0, 0, screenWidth, screenHeight);
      } 
      if (drawBlank) {
        graphics.fillRect(0, 0, screenWidth, screenHeight);
      } else {
        drawFrame(graphics);
      } 
    } 
    gameState = previousState;
  }
  
  public static final void playSfx(int paramInt1, int paramInt2) {
    // Transition types are folded into 2 (grid, then frame) or 3 (grid, then blank) before they
    // are used.
    if (paramInt1 == 1 || paramInt1 == 0)
      paramInt1 = 2; 
    if (paramInt1 == 8) {
      paramInt1 = 2;
    } else if (paramInt1 == 9) {
      paramInt1 = 3;
    } 
    if (paramInt1 == 4) {
      paramInt1 = 2;
    } else if (paramInt1 == 5) {
      paramInt1 = 3;
    } 
    resetTimers();
    int oldGameState = gameState;
    transitionState = paramInt2;
    gameState = 5;
    pauseDepth = paramInt1;
    animDone = false;
    busy = false;
    // Focus is hidden during the transition and restored afterwards.
    int i = focusIndex;
    focusIndex = -1;
    System.currentTimeMillis();
    while (!animDone) {
      repaintCanvas();
      System.currentTimeMillis();
      // keeps running until key 9 ends the transition or a skip is allowed
      if (currentKey != 9 && (drawBlank || !soundOn || System.currentTimeMillis() - lastTransitionTime >= 300L))
        continue; 
      resetTimers();
      currentLevel = accumulator;
      animDone = true;
      // Recording whether the transition ended on a blank screen decides whether the next
      // transition may be skipped before 300 ms have passed.
      soundOn = drawBlank;
    } 
    repaintCanvas();
    focusIndex = i;
    lastTransitionTime = System.currentTimeMillis();
    gameState = oldGameState;
    pauseDepth = -1;
    busy = false;
  }
  
  private static void runTransition(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    playSfx(paramInt1, 5);
    sleepFrame(2500);
    playSfx(paramInt2, 5);
  }
  
  private static int blendColors(int paramInt1, int paramInt2) {
    int i = paramInt1 >>> 24 & 0xFF;
    int j = paramInt2 >>> 24 & 0xFF;
    int sum;
    // When the two alphas add up to more than 255, both weights are rescaled to add up to about
    // 256. For example, 200 and 200 become 128 each, so the channels average instead of
    // overflowing.
    if ((sum = i + j) > 255) {
      i = (i << 8) / sum;
      j = (j << 8) / sum;
    } 
    // The result is always fully opaque, whatever the input alphas.
    return 0xFF000000 + ((paramInt1 >>> 16 & 0xFF) * i + (paramInt2 >>> 16 & 0xFF) * j >> 8 << 16) + ((paramInt1 >>> 8 & 0xFF) * i + (paramInt2 >>> 8 & 0xFF) * j >> 8 << 8) + ((paramInt1 & 0xFF) * i + (paramInt2 & 0xFF) * j >> 8);
  }
  
  private static int interpolateColor(int paramInt1, int paramInt2, int paramInt3) {
    // paramInt3 is a percentage from 0 to 100: 0 returns the first colour and 100 the second, with
    // alpha mixed the same way.
    int i = 100 - paramInt3;
    return (((paramInt1 >>> 24 & 0xFF) * i + (paramInt2 >>> 24 & 0xFF) * paramInt3) / 100 << 24) + (((paramInt1 >>> 16 & 0xFF) * i + (paramInt2 >>> 16 & 0xFF) * paramInt3) / 100 << 16) + (((paramInt1 >>> 8 & 0xFF) * i + (paramInt2 >>> 8 & 0xFF) * paramInt3) / 100 << 8) + ((paramInt1 & 0xFF) * i + (paramInt2 & 0xFF) * paramInt3) / 100;
  }
  
  private static int sleepFrame(int paramInt) {
    long startTime = System.currentTimeMillis();
    // frameBudget is a 1/1024 scale factor, so the 1024 default sleeps exactly the requested time.
    // A budget of 512 would halve every sleep.
    int i = paramInt * frameBudget >> 10;
    try {
      Thread.sleep(i);
    } catch (Exception exception) {}
    // A measured time of zero or less falls back to the requested sleep, so callers never get zero
    // back.
    if ((paramInt = (int)(System.currentTimeMillis() - startTime)) > 0) {
      // recalibrate when the device sleeps noticeably longer than asked
      if (i > averageFrameTime && paramInt > averageFrameTime << 1)
        frameBudget = (i << 10) / paramInt; 
    } else {
      paramInt = i;
    } 
    return paramInt;
  }
  
  private static void repaintCanvas() {
    // When inputReady is set, the repaint is skipped. paintSkipped is false only while a paint is
    // being serviced.
    if (inputReady)
      return; 
    paintSkipped = false;
    canvas.repaint();
    canvas.serviceRepaints();
    paintSkipped = true;
    inputReady = false;
  }
  
  private static void resetTimers() {
    currentKey = 0;
    gameKey = 0;
    lastInput = -99999;
    pendingInput = -99999;
  }
  
  private static boolean advanceTimers(int paramInt) {
    if (paramInt == -1)
      paramInt = (int)(System.currentTimeMillis() - lastFrameTime); 
    elapsedTime += paramInt;
    sessionTime += paramInt;
    // The load screen runs only on the game thread, and not while a load is already in progress,
    // so the call cannot recurse.
    if (hidden && Thread.currentThread() == gameThread && !loading) {
      runLoadScreen();
      return true;
    } 
    return false;
  }
  
  private static void clearCaches() {
    cachedTables = new short[0][];
    currentTileIndex = -1;
    cache = null;
    cachedIndex = -1;
    System.gc();
    cacheDirty = false;
  }
  
  private static byte[] loadResourceBytes(String paramString, int paramInt) {
    byte[] arrayOfByte = null;
    if (paramInt >= 0) {
      arrayOfByte = readArchiveEntry(paramString, paramInt);
    } else {
      arrayOfByte = readResource(paramString);
    } 
    return arrayOfByte;
  }
  
  private static byte[] readResource(String paramString) {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    try {
      InputStream inputStream = midlet.getClass().getResourceAsStream(paramString);
      int i;
      while ((i = inputStream.read()) != -1)
        byteArrayOutputStream.write(i); 
      inputStream.close();
    } catch (Exception exception) {}
    return byteArrayOutputStream.toByteArray();
  }
  
  private static DataInputStream openResourceStream(String paramString, int paramInt) {
    return new DataInputStream(midlet.getClass().getResourceAsStream(paramString));
  }
  
  private static Image loadImage(String paramString, int paramInt1, int paramInt2, int paramInt3) {
    Image image = null;
    byte[] arrayOfByte = loadResourceBytes(paramString, paramInt1);
    if ((paramInt2 & 0x8) != 0) {
      // tint the PNG palette (PLTE chunk) towards the given ARGB colour
      int i = 0;
      // Scans forward for the ASCII bytes 'P','L','T','E', the PNG palette chunk type. There is no
      // bound check, so a PNG without a PLTE chunk runs past the array end and throws.
      while (arrayOfByte[i] != 80 || arrayOfByte[i + 1] != 76 || arrayOfByte[i + 2] != 84 || arrayOfByte[i + 3] != 69)
        i++; 
      int j = paramInt3 >>> 24 & 0xFF;
      int k = 255 - j;
      int m = paramInt3 >>> 16 & 0xFF;
      int n = paramInt3 >>> 8 & 0xFF;
      int i1 = paramInt3 & 0xFF;
      outputPos = chunkStart = i;
      // The four bytes before the chunk type are the big-endian data length. Dividing by 3 gives
      // the palette entry count, for example 48 bytes gives 16 RGB entries.
      int i2 = ((arrayOfByte[i - 4] & 0xFF) << 24) + ((arrayOfByte[i - 3] & 0xFF) << 16) + ((arrayOfByte[i - 2] & 0xFF) << 8) + (arrayOfByte[i - 1] & 0xFF);
      i2 /= 3;
      // outputPos is set to the first byte after the palette data, which is where the chunk's CRC
      // field starts.
      for (outputPos = i + 4 + i2 * 3; i2-- > 0;) {
        // Each channel becomes (old*(255-a) + tint*a) >>> 8, where a is the tint's alpha byte.
        // With a=0 and old=200, the result is 200*255>>8 = 199, so a zero alpha still darkens
        // slightly.
        arrayOfByte[i + 4 + i2 * 3] = (byte)((arrayOfByte[i + 4 + i2 * 3] & 0xFF) * k + m * j >>> 8);
        arrayOfByte[i + 4 + i2 * 3 + 1] = (byte)((arrayOfByte[i + 4 + i2 * 3 + 1] & 0xFF) * k + n * j >>> 8);
        arrayOfByte[i + 4 + i2 * 3 + 2] = (byte)((arrayOfByte[i + 4 + i2 * 3 + 2] & 0xFF) * k + i1 * j >>> 8);
      } 
      // rewrite the chunk's CRC-32 over its type and data
      int i3 = chunkStart;
      // The CRC covers the 4 type bytes plus the data: for a 48-byte palette that is 52 bytes
      // starting at chunkStart. The length field is not included.
      int i4 = outputPos - chunkStart;
      int crc = -1;
      // The reflected CRC-32 table (polynomial 0xEDB88320) is built once and reused by later
      // tinted loads.
      if (crcTable == null) {
        crcTable = new int[256];
        for (i = 0; i < 256; i++) {
          int i5 = i;
          for (int i6 = 0; i6 < 8; i6++) {
            if ((i5 & 0x1) != 0) {
              i5 = 0xEDB88320 ^ i5 >>> 1;
              continue;
            } 
            i5 >>>= 1;
          } 
          crcTable[i] = i5;
        } 
      } 
      for (int j5 = i3; j5 < i3 + i4; j5++)
        crc = crcTable[(crc ^ arrayOfByte[j5]) & 0xFF] ^ crc >>> 8; 
      // XOR with all ones is the final inversion that PNG's CRC-32 requires. The result is written
      // big-endian over the old CRC, so the image decoder accepts the edited chunk.
      crc = crc ^ 0xFFFFFFFF;
      int i7 = outputPos;
      arrayOfByte[i7++] = (byte)(crc >>> 24);
      arrayOfByte[i7++] = (byte)(crc >>> 16);
      arrayOfByte[i7++] = (byte)(crc >>> 8);
      arrayOfByte[i7++] = (byte)crc;
      outputPos = i7;
    } 
    if (arrayOfByte != null && arrayOfByte.length != 0)
      image = Image.createImage(arrayOfByte, 0, arrayOfByte.length); 
    return image;
  }
  
  private static Image[] loadImages(String paramString, int[] paramArrayOfint, int paramInt1, int paramInt2) {
    Image[] arrayOfImage;
    String str = alphabet;
    openArchive(paramString);
    int j = getFrameCount(paramString);
    arrayOfImage = new Image[j];
    for (int i = 0; i < j; i++)
      arrayOfImage[i] = loadImage(paramString, i, 0, 0); 
    // This restores the previously open archive. If none was open, str is null and openArchive
    // closes the stream.
    openArchive(str);
    return arrayOfImage;
  }
  
  private static int readUnsigned(DataInputStream paramDataInputStream, int paramInt) throws Exception {
    switch (paramInt) {
      case 1:
        return paramDataInputStream.readByte() & 0xFF;
      case 2:
        return paramDataInputStream.readShort() & 0xFFFF;
      case 4:
        // A width of 4 is returned signed, and any width other than 1, 2 or 4 yields 0 without
        // reading.
        return paramDataInputStream.readInt();
    } 
    return 0;
  }
  
  private static Object readArray(DataInputStream paramDataInputStream, int paramInt1, int paramInt2) {
    try {
      int j;
      // The length is a single unsigned byte, so arrays hold at most 255 bytes. Any read error
      // gives null.
      byte[] arrayOfByte = new byte[j = readUnsigned(paramDataInputStream, 1)];
      for (int i = 0; i < j; i++)
        arrayOfByte[i] = (byte)readUnsigned(paramDataInputStream, 1); 
      return arrayOfByte;
    } catch (Exception exception) {
      return null;
    } 
  }
  
  private static int getFrameCount(String paramString) {
    int cullMode = 0;
    if (dataStream == null || archivePosition == -1 || !paramString.equals(alphabet)) {
      openArchive(paramString);
      cullMode = 1;
    } 
    // The table holds one more offset than there are entries, because the last offset only closes
    // the final entry.
    int rot = archiveOffsets.length - 1;
    if (cullMode != 0)
      closeArchive(); 
    return rot;
  }
  
  private static void openArchive(String paramString) {
    if (paramString == null) {
      closeArchive();
      return;
    } 
    if (paramString.equals(alphabet))
      return; 
    try {
      if (dataStream != null)
        dataStream.close(); 
      alphabet = paramString;
      dataStream = new DataInputStream(midlet.getClass().getResourceAsStream(paramString));
      dataStream.skip(3L);
      // The header is 3 skipped bytes, then an int giving the first entry offset. That offset
      // divided by 4 gives the table size, which suggests the offsets fill the space up to it.
      archivePosition = dataStream.readInt();
      archiveOffsets = new int[archivePosition >> 2];
      archiveOffsets[0] = archivePosition;
      for (int i = 1; i < archiveOffsets.length; i++)
        archiveOffsets[i] = dataStream.readInt(); 
    } catch (Exception exception) {}
  }
  
  private static void closeArchive() {
    try {
      if (dataStream != null)
        dataStream.close(); 
      dataStream = null;
      archiveOffsets = null;
      alphabet = null;
      archivePosition = -1;
    } catch (Exception exception) {}
  }
  
  private static byte[] readArchiveEntry(String paramString, int paramInt) {
    int i = 0;
    byte[] arrayOfByte = null;
    try {
      int j = 0;
      String str = alphabet;
      if (dataStream == null || archivePosition == -1 || !paramString.equals(str)) {
        openArchive(paramString);
        j = 1;
      } 
      // Entry n spans archiveOffsets[n] up to archiveOffsets[n+1], so valid n runs from 0 to
      // length-2. Any other n throws inside the try, and the method returns null.
      i = archiveOffsets[paramInt];
      paramInt = archiveOffsets[paramInt + 1];
      // the stream only moves forward, so reopen it to read an earlier entry
      if (i < archivePosition) {
        alphabet = null;
        openArchive(paramString);
      } 
      dataStream.skip((i - archivePosition));
      dataStream.readFully(arrayOfByte = new byte[paramInt - i]);
      archivePosition = paramInt;
      // When this call opened the archive itself, it closes it again and restores whichever
      // archive was open before, so callers keep their current archive.
      if (j != 0) {
        closeArchive();
        if (str != null)
          openArchive(str); 
      } 
    } catch (Exception exception) {}
    System.gc();
    return arrayOfByte;
  }
  
  private static void initTables(int paramInt) {
    textLines = new char[26][];
    itemIds = new short[26];
    itemData = new short[26];
    iconSpacing = 0;
    byteBuffer = new byte[26];
    itemValue = new short[26];
    itemMaxValues = new int[26];
    itemMinValues = new int[26];
    defaultSlot = -1;
    flagTable = new boolean[26];
    choiceIndex = -1;
    rows = 1;
    itemCount = 0;
    mode = paramInt;
    boxWidth = boxHeight = -1;
    maxPanelHeight = 0;
    dirtyFlag = true;
  }
  
  private static void setPattern(char[] paramArrayOfchar) {
    charBuffer = paramArrayOfchar;
    int[] arrayOfInt = layoutText(paramArrayOfchar, '\0', screenWidth - 10, screenHeight / 3, 1, 2, true);
    hudData = arrayOfInt;
    // Element 14 of the layout result is used as the delay before the next HUD update.
    nextUpdateDelay = arrayOfInt[14];
  }
  
  private static void addTile(int paramInt1, char[] paramArrayOfchar, int paramInt2, boolean paramBoolean) {
    // All item tables hold 26 entries, so a 27th addTile after initTables throws.
    itemIds[itemCount] = (short)paramInt1;
    itemData[itemCount] = (short)paramInt2;
    itemMinValues[itemCount] = -1;
    textLines[itemCount] = paramArrayOfchar;
    if (paramBoolean)
      choiceIndex = itemCount; 
    itemCount++;
  }
}
