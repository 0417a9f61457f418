import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
   private static String[] appPropertyNames = new String[]{"MIDlet-Version"};
   private static boolean exitRequested;
   private static int fade = 0;
   private static short[] slotFlags = new short[16];
   private static short[] slotKeys = new short[16];
   private static int[][] slotStacks = new int[16][15];
   private static int[] stackBase = new int[16];
   private static short[][] cellGrid = new short[16][16];
   private static int[] readPos = new int[16];
   private static int codeLength;
   private static int[] slotSavedB = new int[16];
   private static int[] savedTop = new int[16];
   private static int activeThread;
   private static boolean abortRequested;
   private static int activeCount;
   private static short[] codeTable;
   private static byte[] flagBits;
   private static short[][] cellData;
   private static short[] queueBuffer;
   private static int queueSize;
   private static boolean canDraw = true;
   private static Image background;
   private static byte[][] midiTracks;
   private static boolean alarmArmed = false;
   private static boolean musicEnabled = false;
   private static boolean drawBlank;
   private static long lastFrameTime;
   private static long elapsedMs = -1L;
   private static int activeIndex = -1;
   private static int requestedSong = -1;
   private static long alarmStartTime;
   private static char[][] extraStrings = new char[10][];
   private static char[][] stringPool;
   private static StringBuffer outputBuf = new StringBuffer();
   private static DataInputStream dataStream;
   private static boolean soundOn;
   private static int baseX;
   private static int scrollOffset2;
   private static Font[] fonts;
   private static Graphics gfx;
   private static Object[] cachedObjects;
   private static int[] colors;
   private static int[] shadowColors;
   private static char[] charBuffer;
   private static char[] digitBuffer;
   private static String alphabet;
   private static MainMidlet midlet;
   private static Image bannerImage;
   private static int bannerIndex = -1;
   private static boolean bannerFlag;
   private static RecordStore recordStore;
   private static int clockOffset;
   private static int clockTemp;
   private static long elapsedMillis;
   private static char[][] displayText = new char[10][];
   private static int bestScore;
   private static int colorIndex;
   private static int iconId2;
   private static int iconY;
   private static int modeNormal = 1;
   private static int menuSelection;
   private static short[] itemData;
   private static short[][] itemTable;
   private static int scrollOffset;
   private static byte[] opFlags;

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
    * Each slot stack holds frames of three ints pushed as readPos, saved B, top, so they pop in
    * reverse order; a stack base of -1 means the sentinel frame from allocSlot is gone.
    */
   private static void popSlotState(int slot, int value) {
      savedTop[slot] = slotStacks[slot][stackBase[slot]--];
      slotSavedB[slot] = slotStacks[slot][stackBase[slot]--];
      readPos[slot] = slotStacks[slot][stackBase[slot]--];
      // A slot freed elsewhere (flags 0) is only unwound here: no return value is stored and the
      // live count is not changed.
      if (slotFlags[slot] != 0) {
         slotFlags[slot] = (short)(slotFlags[slot] & -29);
         slotFlags[slot] = (short)(slotFlags[slot] | 2);
         // Cell 15 of the slot receives the value being returned.
         cellGrid[slot][15] = (short)value;
         // Popping the last frame ends the slot: the live count falls, the slot is freed, and any
         // other slot that matches this index as its key is released.
         if (stackBase[slot] == -1) {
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
      // A saved B of -1 marks a slot with no earlier frame: its stack is reset and a sentinel
      // frame (-1, -1, 0) is pushed.
      if ((fresh = slotSavedB[slot] == -1 ? 1 : 0) != 0) {
         ++activeCount;
         stackBase[slot] = -1;
         slotStacks[slot][++stackBase[activeThread]] = -1;
         slotStacks[slot][++stackBase[activeThread]] = -1;
         slotStacks[slot][++stackBase[activeThread]] = 0;
      } else {
         // A slot that has been used before keeps its old stack and gets a frame holding -1 and
         // its saved B and top values.
         slotStacks[slot][++stackBase[slot]] = -1;
         slotStacks[slot][++stackBase[slot]] = slotSavedB[slot];
         slotStacks[slot][++stackBase[slot]] = savedTop[slot];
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
         runThreads(runAll ? -1 : slot, 0);
         // The previous thread's flags are put back only if it was not freed during the run.
         if (slotFlags[previousThread] != 0) {
            slotFlags[previousThread] = previousFlags;
         }

         // A reused slot is unwound back to its earlier frame and position, so the interrupted
         // script goes on as before.
         if (fresh == 0) {
            if (readPos[slot] != -1) {
               popSlotState(slot, codeLength);
            } else {
               // A readPos of -1 means the frame has already finished, so only its three words are
               // dropped from the stack.
               stackBase[slot] -= 3;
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
            queueBuffer[queueSize++] = (short)script;

            // Keeps queueSize in 0..4, so the queue wraps after five entries and a sixth
            // overwrites the first.
            while(queueSize >= 5) {
               queueSize -= 5;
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
                  alarmArmed = value;
                  // Turning flag 3 off with no active song resets the timer.
                  if (!value && activeIndex == -1) {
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
                  bannerFlag = value;
                  break;
               default:
                  break;
            }
         }

         // A changed flag may start the script bound to it
         if (flagBits[index] != oldBits && canDraw) {
            // cellData[1] holds pairs (flag, script); the scan runs from the last pair, so the
            // last match wins and only one script starts.
            short[] triggers = cellData[1];

            for(int i = triggers.length - 2; i >= 0; i -= 2) {
               if (triggers[i] == flag) {
                  int slot = findFreeSlot();
                  // The new slot finds the number of the flag that started it in cell 3.
                  cellGrid[slot][3] = (short)flag;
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
         return index < 16 ? cellGrid[activeThread][index] : codeTable[index];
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
            oldValue = codeTable[index];
            codeTable[index] = (short)value;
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

                  String cheat = ((MIDlet)midlet).getAppProperty("cheat");
                  int limit = 33;
                  if (cheat != null && cheat.toUpperCase().equals("YES")) {
                     limit = 97;
                  }

                  codeTable[16] = (short)limit;
                  break;
               }
               case 18:
                  // Values outside 0..100 are replaced by 50.
                  if (shown < 0 || shown > 100) {
                     codeTable[18] = 50;
                     changed = true;
                  }
                  break;
               case 31:
               case 32:
               case 33: {
                  iconId2 = index;
                  if (index == 31) {
                     iconY = 14;
                  } else if (index == 33) {
                     iconY = 12;
                  } else if (index == 32) {
                     iconY = 13;
                  }

                  // Caps the counter at 99; the recursive call does not apply effects again.
                  if (shown > 99) {
                     shown = 99;
                     setValue(index, 99, false);
                  }

                  if (index == iconId2) {
                     fade = 2000;
                     String padded = "0000" + codeTable[index];
                     char[] chars = displayText[6] = new StringBuffer().append(new String(getStringChars(iconY))).append(" ").append(padded.substring(padded.length() - 5)).toString().toCharArray();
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
                  if (changed || displayText[2] == null) {
                     fade = 2000;
                     if (displayText[2] == null) {
                        displayText[2] = new StringBuffer().append(new String(getStringChars(11))).append("     ").toString().toCharArray();
                     }

                     char[] chars = displayText[2];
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
                  if (changed || displayText[3] == null) {
                     fade = 2000;
                     if (displayText[3] == null) {
                        displayText[3] = new StringBuffer().append(new String(getStringChars(55))).append("      ").toString().toCharArray();
                     }

                     char[] chars = displayText[3];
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
                  fade = 2000;
                  displayText[8] = getStringChars(362 + shown);
                  break;
               case 52:
                  if (changed) {
                     bannerImage = loadIcon(bannerIndex, shown > 0);
                  }
                  break;
               case 62:
                  displayText[7] = pickPair(shown);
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

                  displayText[5] = buffer.toString().toCharArray();
                  break;
               }
               case 66:
               case 67:
               case 68:
                  clockOffset = clockTemp = 0;
                  // Converts days, hours and minutes to minutes: 1, 2, 30 gives 1440+120+30 =
                  // 1590.
                  adjustValue(0, getValue(66) * 1440 + getValue(67) * 60 + getValue(68), false);
                  break;
               case 69:
               case 70:
                  if (changed) {
                     // The map reloads only when one of the coordinates changed.
                     loadMap(getValue(69), getValue(70), true);
                  }
                  break;
               default:
                  break;
            }
         }

         // A changed value may start the script bound to it
         if (oldValue != value && canDraw) {
            // cellData[0] holds pairs (value index, script), scanned like the flag triggers.
            short[] triggers = cellData[0];

            for(int i = triggers.length - 2; i >= 0; i -= 2) {
               if (triggers[i] == index) {
                  int slot = findFreeSlot();
                  cellGrid[slot][3] = (short)index;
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
      if (activeIndex != -1) {
         elapsedMs = -1L;
      }

      // This holds only when activeIndex is set, so elapsedMs then holds the time since the alarm
      // started.
      if (activeIndex != -1 && elapsedMs < 0L) {
         elapsedMs = System.currentTimeMillis() - alarmStartTime;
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
         String property = ((MIDlet)midlet).getAppProperty(key);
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

   private static int charWidth2(int fontIndex, char c) {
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
            // Anchor 20 is TOP|LEFT.
            g.drawChars(chars, offset, length, x, y + 1, 20);
            g.drawChars(chars, offset, length, x + 2, y + 1, 20);
            g.drawChars(chars, offset, length, x + 1, y, 20);
            g.drawChars(chars, offset, length, x + 1, y + 2, 20);
         }

         g.setColor(colors[fontIndex]);
         g.drawChars(chars, offset, length, x + 1, y + 1, 20);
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
}
