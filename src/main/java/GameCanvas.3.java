import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static int tickCount;
    private static int bestScore;
    private static int colorIndex;
    private static int baseX;
    private static boolean animDone;
    private static int fadeLevel;
    private static int accumulator;
    private static int[] bankCounts;
    private static int[] argBuffer = new int[4];
    private static int modeNormal = 1;
    private static int labelIndexC = 2;
    private static Image arrowsImage;
    private static int menuSelection;
    private static int cursorShift = 0;
    private static int activeState = 1;
    private static int pauseDepth;
    private static Image background;
    private static Canvas canvas;
    private static int screenWidth;
    private static int screenHeight;
    private static Graphics gfx;
    private static DirectGraphics directGraphics;
    private static long lastFrameTime;
    private static volatile int gameKey = 0;
    private static volatile int currentKey = 0;
    private static Object[] cachedObjects;
    private static char[] charBuffer;
    private static int[] hudData;
    private static int nextUpdateDelay;
    private static char[] activeText;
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
    private static int scrollOffset;
    private static int mode;
    private static int rows;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxX;
    private static int boxY;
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
    private static ByteArrayOutputStream recordBuffer;
    private static RecordStore recordStore;
    private static int activeThread;
    private static int[] stackBase = new int[16];
    private static int[] readPos = new int[16];
    private static byte[] bytecode;
    private static int codeLength;
    private static short[][] stackData = new short[16][];
    private static int[] slotSavedB = new int[16];
    private static int[] savedTop = new int[16];
    private static short[] codeTable;
    private static byte[] flagBits;
    private static short[][] cellData;
    private static short[] queueBuffer;
    private static int queueSize;
    private static int queueHead;
    private static int frameCounter;
    private static boolean busy2 = false;
    private static boolean resultMatched;

    // Runs the menu loop until an item is chosen and returns the chosen item's id.
    private static int showSelectionMenu(int itemId) {
        // busy2 stays true for the whole menu loop and is cleared on every return path, including
        // the empty-menu exit.
        busy2 = true;
        resultMatched = false;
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
            busy2 = false;
            return -1;
        }
        // With columnCount equal to itemCount, cursorRow is always 0 and cursorCol equals
        // choiceIndex, so the menu lays out as a single row.
        GameCanvas.columnCount = GameCanvas.itemCount;
        // A negative choiceIndex means no preset choice: the first item whose flagTable entry is
        // false is picked, or item 0 if every item is flagged.
        if (GameCanvas.choiceIndex < 0) {
            for (int idx = 0; idx < GameCanvas.itemCount; ++idx) {
                if (!GameCanvas.flagTable[idx]) {
                    GameCanvas.choiceIndex = idx;
                    break;
                }
            }
            if (GameCanvas.choiceIndex < 0) {
                GameCanvas.choiceIndex = 0;
            }
        }
        // defaultSlot below zero turns off mirroring of the highlighted item's id into
        // storeCellEntry.
        if (GameCanvas.defaultSlot >= 0) {
            storeCellEntry(GameCanvas.defaultSlot, GameCanvas.itemIds[GameCanvas.choiceIndex]);
        }
        GameCanvas.cursorCol = GameCanvas.choiceIndex % GameCanvas.columnCount;
        GameCanvas.cursorRow = GameCanvas.choiceIndex / GameCanvas.columnCount;
        GameCanvas.scrollOffset = 0;
        int done = 0;
        short result = -1;
        resetTimers();
        GameCanvas.menuWidth = setModeAndState(3, 0);
        GameCanvas.boxHeight = -1;
        GameCanvas.boxWidth = -1;
        animateInfoPanel(true);
        while (done == 0) {
            lastFrameTime = System.currentTimeMillis();
            int previousChoice = GameCanvas.choiceIndex;
            int resetKey = 1;
            switch (currentKey) {
                case 1: {
                    // In mode 3 the up and down keys do not move the choice; the text-scrolling
                    // code after repaintCanvas handles them.
                    if (GameCanvas.mode != 3 && --GameCanvas.choiceIndex < 0) {
                        GameCanvas.choiceIndex = GameCanvas.itemCount - 1;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (GameCanvas.mode != 3 && ++GameCanvas.choiceIndex >= GameCanvas.itemCount) {
                        GameCanvas.choiceIndex = 0;
                        break;
                    }
                    break;
                }
                case 2:
                case 4: {
                    if (GameCanvas.mode != 3) {
                        if (GameCanvas.byteBuffer[GameCanvas.choiceIndex] == 2 || GameCanvas.byteBuffer[GameCanvas.choiceIndex] == 3) {
                            // Slider item: the packed range holds the maximum in the high half, the minimum in the low half
                            if (!GameCanvas.flagTable[GameCanvas.choiceIndex]) {
                                // While the key is still held (gameKey equals currentKey)
                                // currentKey is left set and resetKey becomes 0, so the slider
                                // keeps stepping on each frame of the hold.
                                if (gameKey != currentKey) {
                                    currentKey = 0;
                                }
                                int value = GameCanvas.itemValue[GameCanvas.choiceIndex];
                                int maxValue = GameCanvas.itemMaxValues[GameCanvas.choiceIndex] >> 16;
                                // The low 16 bits are cast to short, so the minimum may be
                                // negative.
                                short minValue = (short) GameCanvas.itemMaxValues[GameCanvas.choiceIndex];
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
                                // A negative itemMinValues entry means the slider is not linked to
                                // a stored value.
                                if (GameCanvas.itemMinValues[GameCanvas.choiceIndex] >= 0) {
                                    setValue(GameCanvas.itemMinValues[GameCanvas.choiceIndex], value, true);
                                }
                                resetKey = 0;
                                break;
                            }
                            break;
                        } else if (GameCanvas.rows > 1) {
                            int wrapped = 0;
                            final int lastRow = GameCanvas.rows - 1;
                            // When the last row has no item in the cursor's column, wrapped
                            // reduces the row limit so the cursor never lands past itemCount.
                            // Example: 3 rows of 4 columns with 10 items and cursorCol 3 give
                            // 2*4+3-10+1 = 2 as the value of wrapped.
                            if (lastRow * GameCanvas.columnCount + GameCanvas.cursorCol >= GameCanvas.itemCount) {
                                wrapped = lastRow * GameCanvas.columnCount + GameCanvas.cursorCol - GameCanvas.itemCount + 1;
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
                    // In mode 3 only item 0 can be chosen, and only while its flagTable entry is
                    // false.
                    if (GameCanvas.mode == 3) {
                        if (!GameCanvas.flagTable[0]) {
                            result = GameCanvas.itemIds[0];
                            done = 1;
                        }
                    }
                    else {
                        switch (GameCanvas.byteBuffer[GameCanvas.choiceIndex]) {
                            case 0:
                            case 2:
                            case 3:
                            case 4: {
                                if (!GameCanvas.flagTable[GameCanvas.choiceIndex]) {
                                    result = GameCanvas.itemIds[GameCanvas.choiceIndex];
                                    done = 1;
                                    break;
                                }
                                break;
                            }
                            // Toggle items flip their value between 0 and 1 and keep the menu
                            // open; only types 0, 2, 3 and 4 end the loop.
                            case 1: {
                                if (!GameCanvas.flagTable[GameCanvas.choiceIndex]) {
                                    final short[] itemValue = GameCanvas.itemValue;
                                    final int choiceIndex = GameCanvas.choiceIndex;
                                    itemValue[choiceIndex] = (short)(1 - itemValue[choiceIndex]);
                                    runIntro();
                                    if (GameCanvas.itemMinValues[GameCanvas.choiceIndex] >= 0) {
                                        setFlag(GameCanvas.itemMinValues[GameCanvas.choiceIndex], GameCanvas.itemValue[GameCanvas.choiceIndex] == 1, true);
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    if (done != 0) {
                        runIntro();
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
                        runIntro();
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
            if (previousChoice != GameCanvas.choiceIndex && GameCanvas.defaultSlot >= 0) {
                storeCellEntry(GameCanvas.defaultSlot, GameCanvas.itemIds[GameCanvas.choiceIndex]);
            }
            // Linked items are refreshed from their stored flag or value on every frame, so
            // changes made elsewhere show up in the menu.
            for (int idx = 0; idx < GameCanvas.itemCount; ++idx) {
                if (GameCanvas.itemMinValues[idx] >= 0) {
                    if (GameCanvas.byteBuffer[idx] == 1) {
                        GameCanvas.itemValue[idx] = (short)(isFlagSet(GameCanvas.itemMinValues[idx]) ? 1 : 0);
                    }
                    else {
                        GameCanvas.itemValue[idx] = getValue(GameCanvas.itemMinValues[idx]);
                    }
                }
            }
            repaintCanvas();
            sleepFrame(10);
            final long now;
            final int elapsed = (int)((now = System.currentTimeMillis()) - lastFrameTime);
            advanceTimers(elapsed);
            // elapsed covers the whole frame, including the repaint and the 10 ms sleep.
            tickAndToggle(elapsed);
            GameCanvas.nextUpdateDelay -= elapsed;
            if (done == 0 && GameCanvas.charBuffer != null) {
                int useNext = 1;
                // In mode 3, up (key 1) steps the text back and down steps it forward at once,
                // bypassing the delay.
                if (GameCanvas.mode == 3 && (currentKey == 1 || currentKey == 3)) {
                    GameCanvas.nextUpdateDelay = 0;
                    if (currentKey == 1) {
                        useNext = 0;
                    }
                    resetTimers();
                }
                if (GameCanvas.nextUpdateDelay <= 0) {
                    if (useNext != 0) {
                        nextLine(GameCanvas.charBuffer, GameCanvas.hudData);
                    }
                    else {
                        skipLines(GameCanvas.charBuffer, GameCanvas.hudData);
                    }
                    // hudData[14] gives the delay before the next automatic text step.
                    GameCanvas.nextUpdateDelay = GameCanvas.hudData[14];
                }
            }
        }
        // The menu's arrays are dropped on exit; itemIds is kept because it is read just below and
        // is cleared only when dirtyFlag is set.
        animateInfoPanel(false);
        setModeAndState(GameCanvas.menuWidth, -1);
        GameCanvas.textLines = null;
        GameCanvas.itemData = null;
        GameCanvas.byteBuffer = null;
        GameCanvas.itemMaxValues = null;
        GameCanvas.itemMinValues = null;
        GameCanvas.charBuffer = null;
        GameCanvas.hudData = null;
        GameCanvas.activeText = null;
        GameCanvas.flagTable = null;
        if (foundIndex >= 0) {
            // resultMatched is true only when the chosen id equals the id of the item that matched
            // itemId on entry.
            GameCanvas.resultMatched = (result == GameCanvas.itemIds[foundIndex]);
        }
        if (GameCanvas.dirtyFlag) {
            clearItems();
        }
        lastFrameTime = System.currentTimeMillis();
        busy2 = false;
        return result;
    }
    
    private static void clearItems() {
        GameCanvas.itemIds = null;
        GameCanvas.itemValue = null;
        GameCanvas.itemCount = 0;
    }
    
    private static void showScript(final char[] text, final int scoreArg, final int fillArg, final int edgeArg, final int boxXArg, final int boxYArg, final int layoutWidth, final int layoutHeight, final int spare, int timeout, final boolean spareFlag) {
        busy2 = true;
        GameCanvas.charBuffer = text;
        GameCanvas.hudData = layoutText(text, '\0', layoutWidth, layoutHeight, 1, 2, true);
        GameCanvas.fillColor = fillArg;
        GameCanvas.edgeColor = edgeArg;
        GameCanvas.levelScore = scoreArg;
        GameCanvas.boxX = boxXArg;
        GameCanvas.boxY = boxYArg;
        GameCanvas.boxHeight = GameCanvas.hudData[7];
        GameCanvas.boxWidth = GameCanvas.hudData[5];
        // A timeout of -1 takes the per-page delay from the layout; any other negative timeout
        // turns off auto-advance.
        if (timeout == -1) {
            timeout = GameCanvas.hudData[14];
        }
        GameCanvas.boxWidth = screenWidth;
        // The box spans the full screen width and is placed by half its height from the bottom
        // edge.
        GameCanvas.boxY = screenHeight - (GameCanvas.boxHeight >> 1) - 1;
        resetTimers();
        GameCanvas.menuWidth = setModeAndState(3, 1);
        GameCanvas.activeLayer = 1;
        long start = System.currentTimeMillis();
        GameCanvas.animFrame = (GameCanvas.animTimer = 0);
        int finished = 0;
        while (finished == 0) {
            lastFrameTime = System.currentTimeMillis();
            // The key equal to currentState aborts the script at once, both before and after the
            // frame is drawn.
            if (currentKey == GameCanvas.currentState) {
                break;
            }
            if (currentKey == 9 || currentKey == 10 || currentKey == 3 || currentKey == 1 || (timeout >= 0 && System.currentTimeMillis() - start > timeout)) {
                int advancing;
                // Key 1 always steps back. Every other trigger steps forward until the layout
                // reports it is done, and the next trigger after that ends the loop.
                if ((advancing = ((currentKey != 1) ? 1 : 0)) == 0 || !isLayoutDone(GameCanvas.hudData)) {
                    if (advancing != 0) {
                        nextLine(GameCanvas.charBuffer, GameCanvas.hudData);
                    }
                    else {
                        skipLines(GameCanvas.charBuffer, GameCanvas.hudData);
                    }
                    GameCanvas.boxWidth = GameCanvas.hudData[5];
                    GameCanvas.boxHeight = GameCanvas.hudData[7];
                    // The timeout restarts with each new page.
                    start = System.currentTimeMillis();
                    if (timeout == -1) {
                        timeout = GameCanvas.hudData[14];
                    }
                    GameCanvas.boxWidth = screenWidth;
                    GameCanvas.boxY = screenHeight - (GameCanvas.boxHeight >> 1);
                }
                else {
                    finished = 1;
                }
                lastFrameTime = System.currentTimeMillis();
                resetTimers();
            }
            repaintCanvas();
            sleepFrame(50);
            final long now;
            final int elapsed = (int)((now = System.currentTimeMillis()) - lastFrameTime);
            advanceTimers(elapsed);
            if (currentKey == GameCanvas.currentState) {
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
        animFrame = (frameCounter = 0);
        setModeAndState(GameCanvas.menuWidth, -1);
        GameCanvas.menuWidth = -1;
        GameCanvas.charBuffer = null;
        GameCanvas.hudData = null;
        lastFrameTime = System.currentTimeMillis();
        resetTimers();
        busy2 = false;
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
        GameCanvas.stackData[GameCanvas.activeThread][++GameCanvas.slotSavedB[GameCanvas.activeThread]] = (short)value;
    }
    
    private static boolean popBool() throws Exception {
        final int value;
        // The value is read as unsigned 16-bit and the top index drops after the read; any nonzero
        // value is true.
        if ((value = (GameCanvas.stackData[GameCanvas.activeThread][GameCanvas.slotSavedB[GameCanvas.activeThread]--] & 0xFFFF)) != 0) {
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
        pushValue(GameCanvas.savedTop[GameCanvas.activeThread]);
        // The new frame starts at the first slot above the three saved values.
        GameCanvas.savedTop[GameCanvas.activeThread] = GameCanvas.slotSavedB[GameCanvas.activeThread] + 1;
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
            GameCanvas.stackData[idx] = new short[64];
            // -1 marks both an empty stack and an unset read position for all 16 threads.
            GameCanvas.readPos[idx] = (GameCanvas.slotSavedB[idx] = -1);
            GameCanvas.stackBase[idx] = -1;
            GameCanvas.savedTop[idx] = 0;
        }
        activeThread = 0;
        // The tables are kept across resets unless forced or not yet built.
        if (forceTables || GameCanvas.codeTable == null || GameCanvas.flagBits == null) {
            initTables();
        }
    }
    
    private static void initTables() {
        // Existing tables are saved before they are replaced, so preferences are not lost on a
        // rebuild.
        if (GameCanvas.codeTable != null) {
            savePrefs();
        }
        GameCanvas.codeTable = new short[256];
        GameCanvas.flagBits = new byte[256];
        GameCanvas.cellData = new short[3][];
        for (int idx = 0; idx < 3; ++idx) {
            GameCanvas.cellData[idx] = new short[0];
        }
        (GameCanvas.queueBuffer = new short[5])[4] = -1;
        for (int idx = 3; idx >= 0; --idx) {
            GameCanvas.queueBuffer[idx] = -1;
        }
        queueHead = (queueSize = 0);
        loadPrefs();
    }
}
