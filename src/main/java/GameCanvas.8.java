import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

   private static int colorIndex;
   private static int score;
   private static Object[][] menuItems;
   private static int[] barSizes = new int[4];
   private static int scoreDirty = 2;
   private static boolean active = true;
   private static boolean busy;
   private static Image background;
   private static int bgWidth;
   private static int bgHeight;
   private static int bgColor;
   private static int screenWidth;
   private static int screenHeight;
   private static Graphics gfx;
   private static DirectGraphics directGraphics;
   private static long sceneStartTime;
   private static long elapsedTime;
   private static short[][] drawCommands;
   private static int drawCommandCount = -1;
   private static boolean hideBackground;
   private static int textColor;
   private static int viewOriginX;
   private static int viewOriginY;
   private static int viewWidth;
   private static int viewHeight;
   private static int scrollX;
   private static int scrollY;
   private static int clipW;
   private static int clipH;
   private static Object[] resources;
   private static String textData;
   private static char[] dialogText;
   private static int[] dialogLayout;
   private static char[][] textLines;
   private static short[] shortValues;
   private static boolean[] switches;
   private static int menuMode;
   private static int dialogHeight;
   private static int subState = -1;
   private static RecordStore recordStore;
   private static short[] gameVars;
   private static Font[] fonts;
   private static int[] fontColors;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   private static volatile int gameState;
   private static Image cachedBitmap;
   private static int lastScene;
   private static int cachedWidth;
   private static int cachedHeight;
   private static int currentScene = -1;
   private static int currentObject = -1;
   private static int activeObjectIndex = 0;
   private static int highlightedObject = -1;
   private static boolean noAction;
   private static char[] objectLabel;
   private static Image portraitImage;
   private static int portraitX;
   private static int portraitY = -1;
   private static boolean hideMarker;
   private static int[][][] sceneObjects;
   private static int[] cursorData;
   private static int cursorType;
   private static boolean alwaysShowMarker;
   private static Image arrowImage;
   private static int[] sceneTable;
   private static int[] statusValues;
   private static int messageTimer;
   private static char[] messageLeft;
   private static char[] messageRight;
   private static int messageRightWidth;
   private static char[][] label = new char[10][];
   private static int statusIcon;
   private static int statusLabel;
   private static int statusCount;
   private static int pulse = 0;
   private static int pulseStep = 1;
   private static int barTimer = 0;
   private static boolean showClock = false;
   private static int colonWidth = -1;
   private static int layout_type = 0;
   // each entry: low 16 bits label index, bits 16-23 item kind, bits 24-27 alignment, bits 28-31 bottom bar
   private static int[][] layouts = {{67108865, 0, 134217730, -2147483640, -2013265917}, {5, -2147483639, -2013265914},
         {3, 134348800}, {67108865, 0, 134217730, -2147483640, -2013265917}};
   private static int[] leftEdges = new int[2];
   private static int[] rightEdges = new int[2];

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
         object = scene == 0 ? (int) getShortVar(83) : 0;
      }
      if (object >= sceneObjects[scene].length) {
         object = -1;
      }
      if (currentScene != scene) {
         if (!isOptionEnabled(6)) {
            animate = false;
         }
         try {
            // The text and the fade-in only run when the scene differs from lastScene.
            boolean newArea = lastScene != scene;
            boolean hadImage = false;
            if (cachedBitmap != null || background != null) {
               hadImage = newArea;
               background = null;
            }
            if (currentScene >= 0) {
               // The scene-table entry +1 is the leave script of the old scene, and it runs before
               // anything is replaced. Scene 0 also saves its current object to var 83, so it can
               // be restored on return.
               runScript(sceneTable[currentScene * 5 + 1], true, -1, false);
               if (currentScene == 0) {
                  setVar(83, currentObject, false);
               }
            }
            // Slots 14 and 15 hold the unscaled x and y. They are written back before the scene is
            // left, so the next entry does not scale already-scaled values twice.
            if (cachedBitmap != null) {
               // restore the unscaled coordinates of the scene being left
               int oldScene = currentScene;
               for (int i = 0; i < sceneObjects[oldScene].length; i++) {
                  sceneObjects[oldScene][i][3] = sceneObjects[oldScene][i][14];
                  sceneObjects[oldScene][i][4] = sceneObjects[oldScene][i][15];
               }
            }
            boolean variant = gameVars[52] > 0;
            Image image;
            // If the new image fails to load, the old scene's image is reloaded and the area
            // counts as unchanged.
            if ((image = loadSceneImage(scene, variant)) == null) {
               image = loadSceneImage(currentScene, variant);
               newArea = false;
            } else if (hadImage && animate && isOptionEnabled(6)) {
               int transition = 4;
               if (background != null) {
                  transition = 5;
               }
               startTransition(5, transition);
            }
            cachedBitmap = image;
            cachedWidth = image.getWidth();
            cachedHeight = cachedBitmap.getHeight();
            bgColor = sampleColor(cachedBitmap, -16777216);
            // keep the original coordinates and scale the working ones to the screen
            for (int i = 0; i < sceneObjects[scene].length; i++) {
               // The originals are saved before scaling, and line 133 restores them on exit.
               sceneObjects[scene][i][14] = sceneObjects[scene][i][3];
               sceneObjects[scene][i][15] = sceneObjects[scene][i][4];
               sceneObjects[scene][i][3] = scaleCoord(sceneObjects[scene][i][3], true);
               sceneObjects[scene][i][4] = scaleCoord(sceneObjects[scene][i][4], false);
            }
            currentScene = scene;
            setVar(69, scene, false);
            currentObject = object;
            setVar(70, object, false);
            // The entry script, at table slot +0, may change currentObject, and that change is
            // kept.
            runScript(sceneTable[currentScene * 5], true, -1, false);
            if (currentObject != object) {
               object = currentObject;
            }
            if (newArea) {
               loadText(sceneTable[currentScene * 5 + 4]);
               if (animate && isOptionEnabled(6)) {
                  startTransition(4, 4);
               }
            } else {
               messageTimer = 0;
            }
            sceneStartTime = System.currentTimeMillis();
         } catch (Exception e) {
            // a failed scene load is ignored
         }
      }
      objectLabel = null;
      currentObject = object;
      setVar(70, object, false);
      // activeObjectIndex is set as a side effect inside this expression. noAction is true when no
      // action of kind 7 exists for the object.
      noAction = findAction(activeObjectIndex = findObjectIndex(false, (currentScene << 16) + currentObject), -1, 7, false, -1, -1) == -1;
      if (activeObjectIndex >= 0) {
         int[] data = getObjectData(activeObjectIndex);
         setCursorType(data[13]);
         if (objectLabel == null) {
            objectLabel = loadText(data[11]);
         }
         // The cursor starts offset by the current pulse, matching the pulsing marker drawn in
         // paintScene.
         cursorData[3] = data[3] + pulse - 3;
         cursorData[4] = data[4] - pulse + 3;
      }
      refreshState();
   }

   private static void paintScene(Graphics graphics) {
      switch (gameState) {
         case 2:
         case 3:
         case 4:
            if (layout_type != 3 && cachedBitmap != null && !hideBackground) {
               if (cachedWidth < screenWidth || cachedHeight < screenHeight) {
                  graphics.setColor(bgColor);
                  graphics.fillRect(0, 0, screenWidth, screenHeight);
               }
               graphics.setClip(0, 0, screenWidth, screenHeight);
               // The image is centred, and a negative offset crops it evenly when it is larger
               // than the screen.
               graphics.drawImage(cachedBitmap, screenWidth - cachedWidth >> 1, screenHeight - cachedHeight >> 1, 20);
               if (layout_type != 3 && currentScene >= 0) {
                  Graphics g = gfx;
                  int width = screenWidth;
                  int height = screenHeight;
                  int offsetX = -(width - cachedWidth) >> 1;
                  // offsetY is the negated centring offset, so object coordinates relative to the
                  // image map back to the screen.
                  int offsetY = -(height - cachedHeight >> 1);
                  int count = sceneObjects[currentScene].length;
                  boolean playing = gameState == 2;
                  int baseIndex = findObjectIndex(false, currentScene << 16);
                  setClip(g, 0, 0, width, height);
                  int objectIndex = max(currentObject, 0);
                  boolean highlighted = highlightedObject == objectIndex + baseIndex;
                  if (objectIndex == currentObject && playing && (alwaysShowMarker || highlighted) && portraitImage == null) {
                     int[] obj = sceneObjects[currentScene][objectIndex];
                     if (active && highlightedObject == -1 && obj[11] >= 0 && !hideMarker && objectLabel != null) {
                        drawLabel(-1, obj[3] - offsetX + (obj[5] >> 1), obj[4] - 10 - offsetY, objectLabel,
                              !noAction && !highlighted ? -2894893 : -340127, true);
                     }
                     if (count > 0) {
                        if (highlighted) {
                           // A zero step would freeze the pulse, so highlighting restarts it.
                           if (pulseStep == 0) {
                              pulseStep = 2;
                           }
                           directGraphics.setARGBColor(-1595304326);
                           g.drawRect(obj[3] - pulse - offsetX - 3, obj[4] - pulse - offsetY - 3, 6 + pulse << 1, 6 + pulse << 1);
                           directGraphics.setARGBColor(-1601503232);
                           g.drawRect(obj[3] - pulse - offsetX - 2, obj[4] - pulse - offsetY - 2, 5 + pulse << 1, 5 + pulse << 1);
                        } else if (!hideMarker) {
                           // The arrow offset is scaled to a 176-pixel-wide reference. At width
                           // 176 a pulse of 6 shifts by 6.
                           int shift = pulse * 176 / screenWidth;
                           cursorData[3] = obj[3] + shift;
                           cursorData[4] = obj[4] - shift;
                           if (screenWidth > 128 && cursorData[3] < 15) {
                              cursorData[3] = 15;
                           }
                           int[] savedClip = saveClip(g);
                           int arrowSize = arrowImage.getHeight();
                           // The arrow is lifted above the object unless the object is too close
                           // to the top.
                           if (obj[4] > arrowSize) {
                              offsetY -= arrowSize;
                           }
                           int x = cursorData[3] + offsetX;
                           int y = cursorData[4] + offsetY;
                           setClip(g, x, y, arrowSize, arrowSize);
                           g.drawImage(arrowImage, x - (noAction ? 0 : arrowSize), y, 20);
                           restoreClip(g, savedClip);
                        }
                        // the marker pulses between 0 and 6
                        if ((pulse += pulseStep) <= 6 && pulse >= 0) {
                           break;
                        }
                        pulseStep = -pulseStep;
                     }
                  }
               }
            }
            break;
         case 5:
            if (!hideBackground) {
               if (bgWidth < screenWidth || bgHeight < screenHeight) {
                  graphics.setColor(bgColor);
                  graphics.fillRect(0, 0, screenWidth, screenHeight);
               }
               if (background != null) {
                  graphics.drawImage(background, screenWidth - bgWidth >> 1, screenHeight - bgHeight >> 1, 20);
               }
            }
            break;
         default:
            break;
      }
      if (drawCommandCount > 0) {
         Graphics g = gfx;
         int[] savedClip = saveClip(g);
         // The translation is reset to the absolute view origin instead of being added to. Line
         // 377 resets it to 0, so nothing is stacked.
         g.translate(-g.getTranslateX() + viewOriginX, -g.getTranslateY() + viewOriginY);
         setClip(g, scrollX - viewOriginX, scrollY - viewOriginY, clipW, clipH);
         for (int i = 0; i < drawCommandCount; i++) {
            short[] cmd = drawCommands[i];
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
                     w = scale(w, true);
                     h = scale(h, false);
                  }
                  if (scalePosition) {
                     x = scale(x, true);
                     y = scale(y, false);
                  }
                  // Anchoring runs in a fixed order: offset by the view edge or centre first, then
                  // pull back by the command's own size. Flag 4 wins over 8, 0x10 over 0x20, 0x40
                  // over 0x80 and 0x100 over 0x200. For example, with flags 0x4|0x40, w 20 and
                  // viewWidth 176, x 0 ends at 156, so the right edge meets the view.
                  if ((flags & 4) != 0) {
                     x += viewWidth;
                  } else if ((flags & 8) != 0) {
                     x += viewWidth >> 1;
                  }
                  if ((flags & 0x10) != 0) {
                     y += viewHeight;
                  } else if ((flags & 0x20) != 0) {
                     y += viewHeight >> 1;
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
                        setClip(g, x, y, w, h);
                     } else {
                        // intersect with the current clip
                        int left = clipX > x ? clipX : x;
                        int top = clipY > y ? clipY : y;
                        applyClip(g, left, top, (clipX + clipWidth < x + w ? clipX + clipWidth : x + w) - left,
                              (clipY + clipHeight < y + h ? clipY + clipHeight : y + h) - top);
                     }
                     break;
                  case 1: {
                     boolean flipHorizontal = (flags & 0x400) != 0;
                     boolean flipVertical = (flags & 0x800) != 0;
                     directGraphics.drawImage((Image) resources[cmd[6]], x, y, 20,
                           (flipHorizontal ? 8192 : 0) | (flipVertical ? 16384 : 0));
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
                        drawLabel(3, x, y, digit, textColor, false);
                     } else {
                        // The unboxed path draws with font 3 directly, so that font's colour has
                        // to be set first. It uses the same right or centre flags as geometry, but
                        // against the digit's width inside w.
                        fontColors[3] = textColor;
                        int digitWidth = charWidth(3, digit[0]);
                        if ((flags & 0x40) != 0) {
                           x += w - digitWidth;
                        } else if ((flags & 0x80) != 0) {
                           x += w - digitWidth >> 1;
                        }
                        drawChars(3, digit, 0, 1, x, y);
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
      if ((gameState == 2 || gameState == 3 || gameState == 4) && (barTimer > 0 || messageTimer > 0)) {
         int barHeight = barSizes[0];
         int bottomHeight = barHeight;
         leftEdges[1] = 0;
         leftEdges[0] = 0;
         rightEdges[0] = rightEdges[1] = screenWidth;
         Graphics g = gfx;
         setClip(g, 0, 0, screenWidth, screenHeight);
         g.setColor(0);
         if (layout_type == 3) {
            g.fillRect(0, 0, screenWidth, screenHeight);
         } else {
            g.fillRect(0, 0, screenWidth, barHeight);
            g.fillRect(0, screenHeight - bottomHeight, screenWidth, bottomHeight);
         }
         g.setColor(0);
         int[] layout = layouts[layout_type];
         if (layout_type == 0 && statusValues != null) {
            int labelIndex = 3;
            if (statusCount > 0 || statusValues[5] > 0 || statusValues[3] > 0 || statusValues[4] > 0) {
               labelIndex = 6;
               if (statusValues[5] > 0) {
                  statusIcon = 31;
                  statusLabel = 14;
               } else if (statusValues[3] > 0) {
                  statusIcon = 33;
                  statusLabel = 12;
               } else if (statusValues[4] > 0) {
                  statusIcon = 32;
                  statusLabel = 13;
               }
            }
            // The last item of layout 0 is rewritten every frame: bottom bar, right aligned, label
            // 3 or 6. Layout 3 is never patched, even though it has the same entries.
            layout[4] = 0x88000000 | labelIndex;
         }
         int textOffset = barHeight - barSizes[0] >> 1;
         fontColors[0] = -6250336;
         // Items are laid out from last to first. Right-aligned items take from rightEdges and
         // left-aligned ones add to leftEdges, per bar, so earlier array entries are placed inside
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
                     width = (text = label[index]) == null ? 0 : charsWidth(0, text, 0, text.length);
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
                  x = leftEdges[bar] + (rightEdges[bar] - leftEdges[bar] - width >> 1);
                  break;
               case 134217728:
                  x = rightEdges[bar] - width - 2;
                  rightEdges[bar] = x;
                  break;
               default:
                  x = leftEdges[bar] + 2;
                  leftEdges[bar] += width;
                  // In layout 1, when left items run past the right edge, the top bar is blanked
                  // before the remaining items draw.
                  if (bar == 0 && layout_type == 1 && leftEdges[0] > rightEdges[0]) {
                     g.setColor(-16777216);
                     g.fillRect(0, 0, screenWidth, barHeight);
                  }
                  break;
            }
            setClip(g, 0, bar == 0 ? 0 : screenHeight - bottomHeight, screenWidth, bottomHeight);
            switch (kind) {
               case 0:
                  if (text != null) {
                     drawChars(0, text, 0, text.length, x, y);
                     if (showClock && text == label[1]) {
                        if (colonWidth < 0) {
                           Font font = fonts[0];
                           // The colon goes after two digit-width characters and half a space.
                           // This is measured once with font 0 and cached in colonWidth, which
                           // starts at -1.
                           colonWidth = font.charWidth('1') + font.charWidth('2')
                                 + (font.charWidth(' ') >> 1);
                        }
                        g.drawChar(':', x + colonWidth, y, 20);
                     }
                  }
                  break;
               case 131072: {
                  // gauge: red to orange below the threshold, orange to green above it
                  short level = getShortVar(38);
                  short threshold = getShortVar(39);
                  int percent = min(max(level, 0), 100);
                  // The gauge is 50 pixels wide. A level of 60 fills 30 pixels, and the level is
                  // clamped to 0..100 first.
                  int filled = 50 * percent / 100;
                  int color;
                  if (percent < threshold) {
                     // These divisions assume a threshold strictly between 0 and 100. A threshold
                     // of 0 or 100 would divide by zero. With threshold 40 and level 60, the blend
                     // factor is 100*20/60 = 33.
                     color = blendColor(-65536, -23296, 100 * percent / threshold);
                  } else {
                     color = blendColor(-23296, -16744448, 100 * (percent - threshold) / (100 - threshold));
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
            setClip(g, 0, 0, screenWidth, screenHeight);
            fontColors[0] = -16711936;
            char[] left = messageLeft;
            int top = barSizes[0];
            // The message rises and falls over a 4000 ms cycle peaking at 2000. At timer 2000 the
            // rise is 2000/speed, capped by the bar height. speed assumes the divisor is positive;
            // a zero bar size divides by zero.
            int speed = 400 / (top + ((bottomHeight - top >> 1) + textOffset));
            int rise = min(min(bottomHeight, top + textOffset), (2000 - abs(messageTimer - 2000)) / speed);
            g.setColor(-16777216);
            g.fillRect(0, screenHeight - bottomHeight, screenWidth, bottomHeight);
            if (left != null && left.length > 0) {
               drawChars(0, left, 0, left.length, 2, screenHeight - rise);
            }
            char[] right;
            if ((right = messageRight) != null && right.length > 0) {
               drawChars(0, right, 0, right.length, screenWidth - 2 - messageRightWidth, screenHeight - rise);
            }
         }
         setClip(g, 0, 0, screenWidth, screenHeight);
         // In these menu states the bottom bar is blanked again, so menu content there is not
         // hidden by the message.
         if (gameState == 3 && (menuMode == 3 || subState == 2)) {
            g.setColor(0);
            g.fillRect(0, screenHeight - bottomHeight, screenWidth, bottomHeight);
         }
      }
      if (portraitImage != null) {
         if (gameState != 3 && dialogLayout != null) {
            int boxHeight = dialogLayout[7] + 10;
            int textTop = 0;
            if (portraitY != -1) {
               // With a fixed portraitY, the box fills the space under the portrait but never
               // shrinks below the text height, and the text is centred in any extra room.
               dialogHeight = max(screenHeight - portraitY - portraitImage.getHeight(), boxHeight);
               textTop = dialogHeight - boxHeight >> 1;
               boxHeight = dialogHeight;
            } else if (boxHeight < dialogHeight) {
               textTop = dialogHeight - boxHeight >> 1;
               boxHeight = dialogHeight;
            } else {
               dialogHeight = boxHeight;
            }
            // On first use the portrait sits on top of the box, clamped to 0. portraitY then keeps
            // that value until it is reset to -1.
            if (portraitY == -1 && dialogHeight != -1) {
               portraitY = max(screenHeight - boxHeight - portraitImage.getHeight(), 0);
            }
            graphics.drawImage(portraitImage, portraitX, portraitY, 20);
            fillGradient(graphics, -14713592, -400215, 0, screenHeight - boxHeight, screenWidth, boxHeight);
            fontColors[dialogLayout[13]] = -340127;
            drawTextBox(screenWidth >> 1, screenHeight - boxHeight + textTop + 5, 16711935, 9, dialogText, dialogLayout);
            // The dialog box is drawn over the status bar, and the painter returns early.
            return;
         }
         int height = dialogHeight;
         if (portraitY == -1 && dialogHeight != -1) {
            portraitY = max(screenHeight - height - portraitImage.getHeight(), 0);
         }
         graphics.drawImage(portraitImage, portraitX, portraitY, 20);
      }
   }
}
