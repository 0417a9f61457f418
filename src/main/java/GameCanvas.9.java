import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

	private static int mainState;
	private static int subState;
	private static int auxState;
	private static int[] valueTable;
	private static int modeNormal = 1;
	private static int modeAlternate = 2;
	private static boolean active = true;
	private static boolean needRecord;
	private static boolean soundOn;
	private static int screenWidth;
	private static int screenHeight;
	private static Graphics gfx;
	private static DirectGraphics directGraphics;
	private static long frameTimestamp;
	private static volatile int gameKey = 0;
	private static volatile int currentKey = 0;
	private static volatile boolean inputReady = false;
	private static Object[] cachedObjects;
	private static String currentText;
	private static short[] storedValues;
	private static boolean[] flags;
	private static byte[] byteBuffer;
	private static int currentState = -999;
	private static ByteArrayOutputStream scoreboardBuffer;
	private static RecordStore gameData;
	private static boolean canDraw = true;
	private static boolean alarmArmed = false;
	private static int carryIndex = -1;
	private static long alarmStartTime;
	private static StringBuffer outputBuf = new StringBuffer();
	private static int[] colors;
	private static int buildingCode = 0;
	private static Random[] randoms = {new Random()};
	private static Image bannerImage;
	private static int iconId;
	private static boolean iconSmall;
	private static int activeRow = 0;
	private static boolean hasBonus;
	private static char[][] expansions = new char[11][];
	private static int[][][] indexTable;
	private static int[] labelPos;
	private static int delayMs;
	private static boolean cellDirty;
	private static int[] altRow;
	private static boolean disabled = false;
	private static int[] clockValues;
	private static int frameCounter;
	private static int[] keyCodes = {-1, 37, 42, 33, 32, 31, 43, 38};
	// time of day as hours * 100 + minutes
	private static int clockOffset;
	// elapsed days
	private static int clockTemp;
	private static int clockFormat = 24;
	private static char[][] displayText = new char[10][];
	private static int score;
	private static int phase = 0;
	private static int pulseStep = 1;
	private static int fade = 0;
	private static int shakeOffset = 0;
	private static int shakeDir = 1;

	private static void adjustValue(int index, int delta, boolean apply) {
		if (apply) {
			clockValues[index] += delta;
			adjustValue(index, 0, false);
		} else {
			switch (index) {
			default:
				break;
			case 3:
			case 4:
			case 5:
				score = 5000;
				break;
			case 0:
				// Carry minutes into hours and hours into days. Example: clockOffset 2350 with
				// delta 25 gives 75 minutes, hours 23 + 1 = 24, minutes 15, days 1, hours 0,
				// stored as 0015 with clockTemp up by one.
				int totalMinutes = clockOffset % 100 + delta;
				int hours = clockOffset / 100 + totalMinutes / 60;
				totalMinutes %= 60;
				int days = hours / 24;
				hours %= 24;
				clockTemp += days;
				clockOffset = hours * 100 + totalMinutes;
				fade = 2000;
				if (days > 0) {
					fade = 2000;
				}
				int corrMinutes = totalMinutes;
				int corrHours = hours;
				int corrDays = clockTemp;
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
				char[] timeStr = displayText[1];
				if (timeStr == null) {
					String srcStr = (clockFormat == 24 ? "12 00" : "12 00 PM");
					timeStr = srcStr.toCharArray();
					displayText[1] = timeStr;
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
				char[] dateStr = displayText[0];
				if (dateStr == null) {
					String src2 = "" + "_1";
					dateStr = src2.toCharArray();
					displayText[0] = dateStr;
				}
				// The day count is written as two digits, so it is only correct below 100.
				if (corrDays < 10) {
					dateStr[0] = '0';
				} else {
					dateStr[0] = (char) ('0' + corrDays / 10);
				}
				dateStr[1] = (char) ('0' + corrDays % 10);
				setValue(66, clockTemp, false);
				// canDraw is cleared only around the hours update.
				canDraw = false;
				setValue(67, hours, false);
				canDraw = true;
				setValue(68, totalMinutes, false);
				return;
			}
			// Indexes outside 0..5 adjust the value named by keyCodes[index]; indexes 1 and 2
			// reach this through the default branch.
			setValue(keyCodes[index], getValue(keyCodes[index]) + delta, true);
		}
	}

	private static int[] getRow(int index) {
		switch (index) {
		case -4:
			return null;
		case -3:
			return altRow;
		case -2:
			return labelPos;
		case -1:
			return null;
		}
		// A result of packIndex carries the outer table index in the high 16 bits and the row
		// inside it in the low 16 bits.
		return ((index = packIndex(true, index)) != -1 ? indexTable[index >>> 16 & 0xffff][index & 0xffff] : null);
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
			int index1 = 0;
			while (index1 < indexTable.length && indexTable[index1].length <= index) {
				index -= indexTable[index1++].length;
			}
			return (index1 < indexTable.length && indexTable[index1].length > index ? (index1 << 16) + index
					: -1);
		}
		int index1 = index >>> 16 & 0xffff;
		index &= 0xffff;
		int index2 = 0;
		if (indexTable.length > index1 && indexTable[index1].length > index) {
			for (int i = 0; i < index1; ++i) {
				index2 += indexTable[i].length;
			}
			return index2 + index;
		}
		return -1;
	}

	private static void setDelay(int delay) {
		if (delay < 0) {
			delay = 0;
		}
		delayMs = delay;
		// Without bonus the pulse is stopped; with it a stopped pulse is restarted at step 1.
		if (hasBonus) {
			if (pulseStep == 0) {
				pulseStep = 1;
			}
		} else {
			phase = 0;
			pulseStep = 0;
		}
		cellDirty = true;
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
		StringBuffer dualChars = new StringBuffer();
		buildingCode = 1;
		long seed = getValue(49);
		randoms[1].setSeed(seed);
		int[] used = new int[24];
		if (index < 0)
			initTables(0);
		// Draws distinct (r1, r2) pairs until 24 are found; chk packs r1 in the high byte so each
		// pair compares as one int. With 100 possible pairs the loop always ends.
		for (int count = 0; count < used.length;) {
			int r1 = nextRandom(10), r2 = nextRandom(10), chk = (r1 << 8) + r2;
			boolean dupe = false;
			for (int i = 0; i < count; ++i) {
				if (used[i] == chk) {
					dupe = true;
					break;
				}
			}
			try {
				Thread.sleep(1);
			} catch (Exception e) {
			}
			if (!dupe) {
				used[count] = chk;
				dualChars.append(getStringChars(r1 + 31));
				dualChars.append(' ');
				dualChars.append(getStringChars(r2 + 41));
				char[] ssub = new char[dualChars.length()];
				dualChars.getChars(0, dualChars.length(), ssub, 0);
				dualChars.setLength(0);
				// A negative index fills all 24 tiles; otherwise only the pair at that position is
				// returned, and null if the index is 24 or more.
				if (index < 0) {
					addTile(count, ssub, -1, false);
				} else if (index == count) {
					buildingCode = 0;
					return ssub;
				}
				count++;
			}
		}
		buildingCode = 0;
		return null;
	}

	private static void drawMessage(int idx, int x, int y, char[] text,
			int xC, boolean centered) {
		Graphics g = GameCanvas.gfx;
		if (idx < 0)
			idx = 1;
		int len = text.length;
		int textPxW = textWidth(idx, text, 0, len);
		textPxW += 3;
		if (centered)
			x -= textPxW >> 1;
		int h = fontHeight(idx) + fontAscent(idx) + 1;
		int w = textPxW;
		boolean clip = false;
		// Text wider than the screen is clipped and scrolled back and forth by shakeOffset,
		// bouncing between -5 and 5 past the overflow.
		if (w > screenWidth - 3) {
			w = screenWidth - 3;
			clip = true;
			if ((shakeOffset += shakeDir) > textPxW - w + 5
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
				int y1 = getRow(activeRow)[4] - 2;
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
		colors[idx] = xC;
		drawText(idx, text, 0, len, x + 2 - shakeOffset, y + 2);
		if (clip)
			g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawFrame(Graphics g, int borderColor, int bgColor,
			int x, int y, int w, int h) {
		int w2 = x + w - 1, h2 = y + h - 1;
		directGraphics.setARGBColor(bgColor);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(borderColor);
		g.drawLine(x + 1, y, w2 - 1, y);
		g.drawLine(x + 1, h2, w2 - 1, h2); // horizontals
		g.drawLine(x, y + 1, x, h2 - 1);
		g.drawLine(w2, y + 1, w2, h2 - 1); // verticals
	}

	private static void pumpFrames(int frameMs, boolean canWait) {
		// In wait mode nothing runs while an item is carried and the canvas is disabled.
		if (canWait && -1 != carryIndex && disabled)
			return;
		long startTime = System.currentTimeMillis();
		boolean oldCell = cellDirty;
		cellDirty = false;
		// Waits longer than 2000 ms may be skipped with key 9.
		long frameselapsed = 1, longWait = (frameMs > 2000 ? 1 : 0);
		resetTimers();
		while (frameselapsed != 0) {
			frameTimestamp = System.currentTimeMillis();
			long frameStart = System.currentTimeMillis();
			sleepFrame(50);
			if (longWait != 0 && currentKey == 9) {
				frameselapsed = 0;
				resetTimers();
			}
			// In wait mode the loop keeps going while the frame counter runs, until a handled key
			// or the awaited key arrives; then for up to 7 s after the alarm is armed; and while
			// any clock value is nonzero unless disabled.
			if (canWait) {
				frameselapsed = 0;
				if (frameCounter > 0) {
					frameselapsed = 1;
					boolean keyHandled = (gameKey == 1 || gameKey == 3
							|| gameKey == 4 || gameKey == 2 || gameKey == 9);
					if (keyHandled || currentKey == currentState) {
						frameCounter = 0;
						frameselapsed = 0;
						resetTimers();
					}
				} else {
					if (-1 == carryIndex) {
						frameselapsed = 0;
						frameselapsed |= (alarmArmed && -1 == carryIndex ? (System
								.currentTimeMillis() - alarmStartTime < 7000
								? 1 : 0) : 0);
						if (currentKey == 9) {
							frameselapsed = 0;
							resetTimers();
						}
					}
				}
				if (!disabled) {
					for (int i = clockValues.length - 1; i >= 0; --i) {
						if (clockValues[i] != 0) {
							frameselapsed = 1;
							break;
						}
					}
				}
			} else {
				frameselapsed = (System.currentTimeMillis() - startTime > frameMs
						? 0
						: frameselapsed);
			}
			updateTimers((int) (System.currentTimeMillis() - frameStart));
			repaintCanvas();
			advanceTimers(-1);
		}
		// The dirty flag is held off during the loop and then restored.
		cellDirty = oldCell;
	}

	private static Image loadIcon(int i, boolean small) {
		boolean isBaseIcon;
		// Icons 0 and 1 also reload when the size changes; any other icon reloads only when the id
		// changes.
		boolean reload = (isBaseIcon = (0 == i || 1 == i)) && small != iconSmall
				|| iconId != i;
		if (reload || bannerImage == null) {
			int retinaInt = 0;
			int typeFlag = 0;
			String suffix = "";
			if (small && isBaseIcon) {
				retinaInt = 8;
				typeFlag = Integer.MIN_VALUE;
			}
			Image image = null;
			bannerImage = image;
			iconId = i;
			iconSmall = small;
			if ((image = loadImage("/" + i + suffix + ".png", -1, 0 | retinaInt,
					typeFlag)) != null)
				setValue(28, 0, false);
			return image;
		}
		return bannerImage;
	}

}
