/*
 * Lays out and draws text made of bitmap glyph strips. Text is held as parallel code and style
 * bytes: the code's low four bits pick a strip row, its high bits pick an image from glyphImages,
 * and the style picks a column whose pixel span comes from glyphEdges. loadPlane decodes a keyed
 * resource into one of three planes. layoutPlane expands a line's placeholders into plane 1 and
 * wraps it for drawVisibleLines, while rebuildFrom wraps the screen's raw byte segments for
 * drawLines. appendStyledLine, appendBytesLine and appendRowShifted queue single rows that
 * drawRows paints and then clears. Loop counters are shared fields, so a method that loops while
 * calling another must use its own counter.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class ChatTextLayout {
   /**
    * Shared table from the context. For byte value b, the bytes at tableOffsets[154] + b and
    * tableOffsets[155] + b give its glyph code and style. The entries from tableOffsets[156] and
    * [157], indexed by style, give the digit code and digit column base that storeText uses.
    */
   private byte[] glyphTable;
   private short[] tableOffsets;
   /**
    * One row per strip index (code & 15) listing column boundaries in pixels. A glyph with style s
    * spans glyphEdges[row][s] up to glyphEdges[row][s + 1]; for row 0 and style 2 that is 16 to
    * 24, a glyph 8 pixels wide.
    */
   private short[][] glyphEdges;
   /**
    * Glyph height, top of the strip in its image, and extra vertical shift, each indexed by code &
    * 15.
    */
   private byte[] glyphHeights;
   private byte[] glyphSheetTops;
   private byte[] glyphYShifts;
   /**
    * Plane 0 codes and styles, filled by loadPlane(0). The line slot at lastLineIndex is also
    * reused as scratch by storeText, appendBytesLine and measureText.
    */
   private byte[] primaryCodes;
   private byte[] primaryStyles;
   /**
    * Plane 0 line bounds: line n occupies lineStarts[n] up to lineStarts[n + 1].
    */
   private short[] lineStarts;
   /**
    * Queue of up to 20 single rows of up to 120 glyphs, filled by finishRow and emptied by
    * drawRows.
    */
   private byte[][] rowStyles;
   private byte[][] rowCodes;
   private byte[] rowLength;
   /**
    * Pixel width of each queued row, glyph widths plus one gap between neighbours.
    */
   short[] rowWidth;
   private short[] rowY;
   short[] rowX;
   byte rowCount;
   byte[][] planeCodes;
   byte[][] planeStyles;
   /**
    * Line bounds per plane, aliasing lineStarts, scriptBreaks and overlayBreaks. In plane 1, slots
    * 213 and 214 hold the start and end of the text built by layoutPlane.
    */
   short[][] planeBreaks;
   private String[] resourceSuffixes;
   /**
    * Row last written by finishRow; appendRowShifted extends this row.
    */
   int currentRow;
   private int lineOriginY;
   /**
    * Pixels that rebuildFrom moves text down when fewer lines exist than fit.
    */
   int centerOffset;
   private int activePlane;
   /**
    * How many 11-pixel lines fit, how many wrapped lines exist, and the first one drawn.
    */
   int visibleLines;
   int lineCount;
   int scrollLine;
   boolean atTop;
   boolean atBottom;
   private byte[] scriptCodes;
   private byte[] scriptStyles;
   private short[] scriptBreaks;
   /**
    * Last line read by loadPlane(0); its slot in plane 0 is where staged text goes.
    */
   private int lastLineIndex;
   private byte[] overlayCodes;
   private byte[] overlayStyles;
   private short[] overlayBreaks;
   private InputStream resourceStream;
   private int currentByte;
   /**
    * Shared by storeText, finishRow, measureText, copyLineToPlane and others, which is why
    * layoutPlane loops with its own i.
    */
   private int loopIndex;
   private int codeIndex;
   private int lineIndex;
   private int charIndex;
   private byte pendingByte;
   private int rowIndex;
   private int colIndex;
   private int penX;
   private int glyphY;
   private int glyphWidth;
   private int glyphX;
   /**
    * Write position in plane 1 for measureText and copyLineToPlane, which advance it; also the
    * scan position while wrapping.
    */
   private int planeIndex;
   /**
    * Wrap candidate: the index the next line would start at, with breakWidth holding the line
    * width up to it.
    */
   private int breakPos;
   private int lineWidth;
   private int breakWidth;
   private AppContext context;
   ChatScreen screen;
   /**
    * Repeating key XORed over each resource byte by readKeyedByte.
    */
   private byte[] xorKey;
   private int keyIndex;
   /**
    * -1 outside a colour run, otherwise the pen x where the run began.
    */
   private int colorActive;
   private int colorArgb;
   /**
    * Wrap output: line n covers lineStartOffsets[n] up to lineStartOffsets[n + 1], read as
    * unsigned 16-bit values; lineXs gives each layoutPlane line's x.
    */
   short[] lineStartOffsets;
   private short[] lineXs;
   /**
    * Segment each rebuildFrom line came from, or -1 for the empty separator line placed before
    * each later segment.
    */
   byte[] lineSourceIndex;

   /**
    * Capacities are fixed: 500 wrapped lines, 15123 glyphs and 215 line slots in plane 1, 2000
    * glyphs and 20 lines in plane 2, 3337 glyphs and 314 lines in plane 0. Nothing grows, so
    * writing past them throws ArrayIndexOutOfBoundsException.
    */
   public ChatTextLayout(AppContext context) {
      this.keyIndex = (this.colorArgb = this.colorActive = 0);
      this.xorKey = new byte[]{'K', 'E', 'Y'};
      this.lineStartOffsets = new short[500];
      this.lineXs = new short[500];
      this.lineSourceIndex = new byte[500];
      this.scriptCodes = new byte[15123];
      this.scriptStyles = new byte[15123];
      this.scriptBreaks = new short[215];
      this.overlayCodes = new byte[2000];
      this.overlayStyles = new byte[2000];
      this.overlayBreaks = new short[20];
      this.primaryCodes = new byte[3337];
      this.primaryStyles = new byte[3337];
      this.lineStarts = new short[314];
      this.rowStyles = new byte[20][120];
      this.rowCodes = new byte[20][120];
      this.rowLength = new byte[20];
      this.rowWidth = new short[20];
      this.rowY = new short[20];
      this.rowX = new short[20];
      this.rowCount = 0;
      this.loopIndex = 0;
      this.lastLineIndex = 0;
      // Plane 0 aliases primaryCodes, primaryStyles and lineStarts, plane 1 the script arrays,
      // plane 2 the overlay arrays. Writes through planeCodes[1] change scriptCodes.
      this.planeCodes = new byte[][]{this.primaryCodes, this.scriptCodes, this.overlayCodes};
      this.planeStyles = new byte[][]{this.primaryStyles, this.scriptStyles, this.overlayStyles};
      this.planeBreaks = new short[][]{this.lineStarts, this.scriptBreaks, this.overlayBreaks};
      // Suffix per plane used to build the resource name in loadPlane.
      this.resourceSuffixes = new String[]{"/s", "/t", "/d"};
      this.currentByte = (this.codeIndex = (this.currentRow = (this.rowIndex = (this.lineIndex = (this.charIndex = 0)))));
      this.pendingByte = 0;
      this.glyphX = (this.glyphWidth = (this.glyphY = (this.penX = (this.colIndex = 0))));
      this.lineOriginY = 0;
      this.activePlane = (this.centerOffset = 0);
      this.lineCount = (this.visibleLines = 0);
      this.atBottom = (this.atTop = false);
      this.scrollLine = 0;
      this.planeIndex = (this.breakWidth = (this.lineWidth = (this.breakPos = 0)));
      this.context = context;
      // The context's table and offsets must be loaded before construction, as they are read here
      // once and kept.
      this.glyphTable = this.context.resourceBytes;
      this.tableOffsets = this.context.offsetTable;
      this.glyphEdges = new short[][]{{0, 8, 16, 24, 32, 39, 46, 54, 62, 68, 75, 83, 90, 99, 107, 115, 123}, {0, 9, 17, 25, 33, 41, 49, 59, 67, 75, 83, 90, 98, 106, 114, 122}, {0, 7, 11, 18, 25, 32, 39, 46, 52, 59, 66, 71, 77, 79, 82, 84, 87, 89, 96, 104, 107}, {0, 7, 11, 18, 25, 32, 39, 46, 52, 59, 66, 72, 80, 89, 98, 106, 110, 114, 118, 122}, {0, 4, 7, 11, 15, 19, 23, 27, 31, 35, 39, 43, 46, 50, 54, 58, 62, 66, 70, 74, 78, 89, 96, 101, 107}, {0, 7, 14, 21, 28, 35, 42, 50, 57, 64, 71, 78, 85, 92, 99, 106, 113, 120}, {0, 7, 13, 20, 30, 37, 45, 52, 62, 73, 81, 91, 98, 105, 115, 122}, {0, 8, 18, 25, 33, 41, 49, 57, 67, 75, 87, 95}, {0, 9, 18, 26, 36, 47, 56, 67, 75, 82, 90, 98}, {0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 81, 90, 99}};
      this.glyphHeights = new byte[]{7, 9, 8, 7, 5, 7, 7, 7, 8, 8};
      this.glyphSheetTops = new byte[]{0, 7, 16, 24, 31, 0, 7, 14, 21, 0};
      this.glyphYShifts = new byte[]{0, -1, 0, 0, 1, 0, 2, 0, 0, 0};
   }

   /**
    * Decodes one plane's resource byte by byte through readKeyedByte, converts each byte through
    * the table into the plane's codes and styles, and records a line start after each '|'. A
    * missing resource leaves the plane arrays untouched.
    */
   final void loadPlane(int plane) {
      if (plane == 0) {
         this.context.chatScreen.pendingText = "";
      }

      // Raw colour bytes still to copy; kept across loop iterations.
      int rawBytesLeft = 0;
      // Restarts the key so each resource decodes from the first key byte.
      this.keyIndex = 0;

      try {
         // For plane 1 the name read is "/0/t0".
         this.resourceStream = this.getClass().getResourceAsStream(new StringBuffer().append("/0").append(this.resourceSuffixes[plane]).append("0").toString());
         if (this.resourceStream != null) {
            this.lineIndex = 0;
            this.planeBreaks[plane][0] = 0;
            this.codeIndex = 0;

            while ((this.currentByte = this.readKeyedByte()) != -1) {
               // '|' separates lines
               if (this.currentByte == 124) {
                  ++this.lineIndex;
                  this.planeBreaks[plane][this.lineIndex] = (short)this.codeIndex;
                  continue;
               }

               // Byte 31 inserts every character of context.textSource, each converted through the
               // table. The decrement offsets the shared increment below so codeIndex ends just
               // past the inserted text; an empty textSource inserts nothing.
               if (this.currentByte == 31) {
                  for(this.charIndex = 0; this.charIndex < this.context.textSource.length(); ++this.codeIndex) {
                     this.planeCodes[plane][this.codeIndex] = this.glyphTable[this.tableOffsets[154] + (byte)this.context.textSource.charAt(this.charIndex)];
                     this.planeStyles[plane][this.codeIndex] = this.glyphTable[this.tableOffsets[155] + (byte)this.context.textSource.charAt(this.charIndex)];
                     ++this.charIndex;
                  }

                  --this.codeIndex;
               } else {
                  if (rawBytesLeft > 0) {
                     // Colour bytes go raw into the code array; their style slots keep old values.
                     this.planeCodes[plane][this.codeIndex] = (byte)this.currentByte;
                     --rawBytesLeft;
                  } else {
                     this.planeCodes[plane][this.codeIndex] = this.glyphTable[this.tableOffsets[154] + this.currentByte];
                     this.planeStyles[plane][this.codeIndex] = this.glyphTable[this.tableOffsets[155] + this.currentByte];
                     // a colour marker is followed by four raw bytes
                     if (this.planeCodes[plane][this.codeIndex] == -70) {
                        rawBytesLeft = 4;
                     }
                  }

                  if (plane == 0 && this.lineIndex == 309) {
                     this.context.chatScreen.pendingText = new StringBuffer().append(this.context.chatScreen.pendingText).append((char)this.currentByte).toString();
                  }
               }

               ++this.codeIndex;
            }

            if (plane == 0) {
               // Fixes the scratch slot used by storeText and measureText at the line after the
               // last '|'.
               this.lastLineIndex = this.lineIndex;
            }
         }

         this.resourceStream.close();
         this.resourceStream = null;
      } catch (IOException e) {
         return;
      } catch (Exception e) {
      }

   }

   /**
    * Returns the next byte XORed with the key, or -1 at end of stream; an IOException returns 0.
    */
   private int readKeyedByte() {
      int value = 0;

      try {
         if ((value = this.resourceStream.read()) == -1) {
            return -1;
         }

         value ^= this.xorKey[this.keyIndex];
         // Steps 0, 1, 2, 0 and so on through the three key bytes.
         this.keyIndex = (this.keyIndex + 1) % this.xorKey.length;
      } catch (IOException e) {
      }

      return value;
   }

   /**
    * Stages text in the plane 0 scratch slot, with digits drawn from the style's digit strip, then
    * queues it as a new row.
    */
   final void appendStyledLine(int x, int y, int align, String text, int style) {
      this.storeText(text, style);
      this.finishRow(x, y, align, this.lastLineIndex);
   }

   /**
    * Appends suffix, without digit substitution, to the row last queued. Width grows by the
    * suffix's glyph widths plus one less than its length, and rowX moves left by half the growth,
    * so a row centred by finishRow stays centred: growth 20 moves it 10 left.
    */
   final void appendRowShifted(int x, int y, int align, String suffix, int value) {
      this.storeText(suffix, -1);
      int startLine = this.lastLineIndex;
      short previousWidth = this.rowWidth[this.currentRow];
      this.rowWidth[this.currentRow] += this.lineStarts[startLine + 1] - this.lineStarts[startLine] - 1;

      for(this.loopIndex = 0; this.loopIndex < this.lineStarts[startLine + 1] - this.lineStarts[startLine]; ++this.loopIndex) {
         this.rowCodes[this.currentRow][this.rowLength[this.currentRow] + this.loopIndex] = this.primaryCodes[this.lineStarts[startLine] + this.loopIndex];
         this.rowStyles[this.currentRow][this.rowLength[this.currentRow] + this.loopIndex] = this.primaryStyles[this.lineStarts[startLine] + this.loopIndex];
         this.rowWidth[this.currentRow] += this.glyphEdges[this.primaryCodes[this.lineStarts[startLine] + this.loopIndex] & 15][this.primaryStyles[this.lineStarts[startLine] + this.loopIndex] + 1] - this.glyphEdges[this.primaryCodes[this.lineStarts[startLine] + this.loopIndex] & 15][this.primaryStyles[this.lineStarts[startLine] + this.loopIndex]];
      }

      this.rowLength[this.currentRow] += this.lineStarts[startLine + 1] - this.lineStarts[startLine];
      this.rowX[this.currentRow] -= (this.rowWidth[this.currentRow] - previousWidth) / 2;
   }

   /**
    * Writes suffix into the plane 0 line at lastLineIndex and sets that line's end, overwriting
    * earlier staged text.
    */
   private void storeText(String suffix, int style) {
      for(this.loopIndex = 0; this.loopIndex < suffix.length(); ++this.loopIndex) {
         int codepoint;
         // Characters above 500 are lowered by 848 before lookup, so 1040 becomes 192.
         if ((codepoint = suffix.charAt(this.loopIndex)) > 500) {
            codepoint -= 848;
         }

         // With a style of 0 or more, digits take their code from the style's digit entry and
         // their column from the digit base plus the digit value: '7' uses base + 7.
         if (style >= 0 && codepoint >= 48 && codepoint <= 57) {
            this.primaryCodes[this.lineStarts[this.lastLineIndex] + this.loopIndex] = this.glyphTable[this.tableOffsets[156] + style];
            this.primaryStyles[this.lineStarts[this.lastLineIndex] + this.loopIndex] = (byte)(codepoint - 48 + this.glyphTable[this.tableOffsets[157] + style]);
         } else {
            this.primaryCodes[this.lineStarts[this.lastLineIndex] + this.loopIndex] = this.glyphTable[this.tableOffsets[154] + codepoint];
            this.primaryStyles[this.lineStarts[this.lastLineIndex] + this.loopIndex] = this.glyphTable[this.tableOffsets[155] + codepoint];
         }
      }

      this.lineStarts[this.lastLineIndex + 1] = (short)(this.lineStarts[this.lastLineIndex] + suffix.length());
   }

   /**
    * Raw-byte version of appendStyledLine: each byte is read unsigned, so -1 looks up entry 255.
    */
   final void appendBytesLine(int x, int y, int align, byte[] bytes, int offset, int length, int ignore) {
      for(this.loopIndex = 0; this.loopIndex < length; ++this.loopIndex) {
         int code = bytes[offset + this.loopIndex] & 255;
         this.primaryCodes[this.lineStarts[this.lastLineIndex] + this.loopIndex] = this.glyphTable[this.tableOffsets[154] + code];
         this.primaryStyles[this.lineStarts[this.lastLineIndex] + this.loopIndex] = this.glyphTable[this.tableOffsets[155] + code];
      }

      this.lineStarts[this.lastLineIndex + 1] = (short)(this.lineStarts[this.lastLineIndex] + length);
      this.finishRow(x, y, align, this.lastLineIndex);
   }

   /**
    * Copies plane 0 line lineIndex into the next queue slot. Width starts at length - 1 gaps and
    * adds each glyph width, so glyphs 8 and 7 wide give 1 + 15 = 16. At most 20 rows fit before
    * drawRows clears the queue.
    */
   final void finishRow(int x, int y, int align, int lineIndex) {
      this.currentRow = this.rowCount;
      this.rowLength[this.currentRow] = (byte)(this.lineStarts[lineIndex + 1] - this.lineStarts[lineIndex]);
      this.rowWidth[this.currentRow] = (short)(this.rowLength[this.currentRow] - 1);
      this.rowX[this.currentRow] = (short)x;
      this.rowY[this.currentRow] = (short)y;

      for(this.loopIndex = 0; this.loopIndex < this.rowLength[this.currentRow]; ++this.loopIndex) {
         this.rowCodes[this.currentRow][this.loopIndex] = this.primaryCodes[this.lineStarts[lineIndex] + this.loopIndex];
         this.rowStyles[this.currentRow][this.loopIndex] = this.primaryStyles[this.lineStarts[lineIndex] + this.loopIndex];
         this.rowWidth[this.currentRow] += this.glyphEdges[this.rowCodes[this.currentRow][this.loopIndex] & 15][this.rowStyles[this.currentRow][this.loopIndex] + 1] - this.glyphEdges[this.rowCodes[this.currentRow][this.loopIndex] & 15][this.rowStyles[this.currentRow][this.loopIndex]];
      }

      // rowX is the row's left pen position in drawRows. Align 0 keeps it, 1 centres the row on
      // it, and 2 ends the row at it.
      this.rowX[this.currentRow] -= this.rowWidth[this.currentRow] * align / 2;
      ++this.rowCount;
   }

   /**
    * Stages s in the plane 0 scratch slot without digit substitution, then copies it into plane 1
    * at planeIndex.
    */
   private int measureText(String s, Graphics graphics) {
      for(this.loopIndex = 0; this.loopIndex < s.length(); ++this.loopIndex) {
         int codepoint;
         if ((codepoint = s.charAt(this.loopIndex)) > 500) {
            codepoint -= 848;
         }

         this.primaryCodes[this.lineStarts[this.lastLineIndex] + this.loopIndex] = this.glyphTable[this.tableOffsets[154] + codepoint];
         this.primaryStyles[this.lineStarts[this.lastLineIndex] + this.loopIndex] = this.glyphTable[this.tableOffsets[155] + codepoint];
      }

      this.lineStarts[this.lastLineIndex + 1] = (short)(this.lineStarts[this.lastLineIndex] + s.length());
      return this.copyLineToPlane(this.lastLineIndex);
   }

   /**
    * Copies plane 0 line index into plane 1 at planeIndex, advancing it. Returns length - 1
    * because the copy replaces one placeholder slot, so a 5-glyph insert shifts later glyphs by 4.
    */
   private int copyLineToPlane(int index) {
      int length = this.lineStarts[index + 1] - this.lineStarts[index];

      for(this.loopIndex = 0; this.loopIndex < length; ++this.loopIndex) {
         this.planeCodes[1][this.planeIndex] = this.primaryCodes[this.lineStarts[index] + this.loopIndex];
         this.planeStyles[1][this.planeIndex++] = this.primaryStyles[this.lineStarts[index] + this.loopIndex];
      }

      return length - 1;
   }

   /**
    * Width of raw bytes without staging them: glyph widths plus length - 2, so three glyphs 5 wide
    * give 15 + 1 = 16.
    */
   final int measureBytes(byte[] data, int length) {
      int width = length - 2;

      for(this.loopIndex = 0; this.loopIndex < length; ++this.loopIndex) {
         width += this.glyphEdges[this.glyphTable[this.tableOffsets[154] + (data[this.loopIndex] & 255)] & 15][this.glyphTable[this.tableOffsets[155] + (data[this.loopIndex] & 255)] + 1] - this.glyphEdges[this.glyphTable[this.tableOffsets[154] + (data[this.loopIndex] & 255)] & 15][this.glyphTable[this.tableOffsets[155] + (data[this.loopIndex] & 255)]];
      }

      return width;
   }

   /**
    * Paints each queued row from rowX, offset 15 in x and 10 plus topOffset in y, then empties the
    * queue, so rows must be queued again for each frame.
    */
   final void drawRows(Graphics graphics) {
      for(this.rowIndex = 0; this.rowIndex < this.rowCount; ++this.rowIndex) {
         this.penX = this.rowX[this.rowIndex];

         for(this.colIndex = 0; this.colIndex < this.rowLength[this.rowIndex]; ++this.colIndex) {
            // Code 126 draws nothing and pulls the pen back 3 pixels.
            if (this.rowCodes[this.rowIndex][this.colIndex] == 126) {
               this.penX -= 3;
            } else {
               this.glyphY = this.rowY[this.rowIndex] + this.glyphYShifts[this.rowCodes[this.rowIndex][this.colIndex] & 15];
               this.glyphX = this.penX;
               this.glyphX += 15;
               this.glyphY += 10 + this.context.chatScreen.topOffset;
               this.glyphWidth = this.glyphEdges[this.rowCodes[this.rowIndex][this.colIndex] & 15][this.rowStyles[this.rowIndex][this.colIndex] + 1] - this.glyphEdges[this.rowCodes[this.rowIndex][this.colIndex] & 15][this.rowStyles[this.rowIndex][this.colIndex]];
               // The last argument 20 equals Graphics.TOP | Graphics.LEFT.
               ChatScreen.drawGlyph(graphics, this.context.glyphImages[0][34 + (this.rowCodes[this.rowIndex][this.colIndex] >> 4)], this.glyphEdges[this.rowCodes[this.rowIndex][this.colIndex] & 15][this.rowStyles[this.rowIndex][this.colIndex]], this.glyphSheetTops[this.rowCodes[this.rowIndex][this.colIndex] & 15], this.glyphWidth, this.glyphHeights[this.rowCodes[this.rowIndex][this.colIndex] & 15], this.glyphX, this.glyphY, 20);
               // One-pixel gap after each glyph, matching the width finishRow computed.
               this.penX += this.glyphWidth + 1;
            }
         }
      }

      this.rowCount = 0;
   }

   /**
    * Builds line lineIndex of sourcePlane into plane 1 from planeBreaks[1][213], then wraps it
    * into lines no wider than width starting at x. Passing 213 skips the build and rewraps the
    * text already there. Align bit 0 centres each line; align 3 also centres the block vertically.
    */
   final void layoutPlane(int x, int y, int width, int height, int sourcePlane, int lineIndex, int align) {
      this.activePlane = sourcePlane;
      if (lineIndex != 213) {
         int length = 0;

         for(int i = 0; i < (this.planeBreaks[this.activePlane][lineIndex + 1] & 65535) - (this.planeBreaks[this.activePlane][lineIndex] & 65535); ++i) {
            // Code 32 is a placeholder whose style picks the text inserted; length adds up the
            // extra glyphs so far, shifting later copies.
            if (this.planeCodes[this.activePlane][i + (this.planeBreaks[this.activePlane][lineIndex] & 65535)] == 32) {
               // Points the insert helpers at the placeholder's target slot.
               this.planeIndex = i + length + this.planeBreaks[1][213];
               int style = this.planeStyles[this.activePlane][i + (this.planeBreaks[this.activePlane][lineIndex] & 65535)];
               int seconds;
               switch(style) {
               case 7:
                  length += this.measureText("www.developer.example", null);
                  break;
               case 8:
                  length += this.copyLineToPlane(311);
                  break;
               case 9:
                  length += this.copyLineToPlane(310);
                  break;
               case 10:
                  // Time left of a 300000 ms window from timerStart, clamped at zero and shown as
                  // mm:ss: 83400 ms left gives 83 s, printed 01:23.
                  seconds = (int)(this.screen.timerStart + 300000L - this.context.nowMillis);
                  seconds = Math.max(seconds / 1000, 0);
                  length += this.measureText(new StringBuffer().append("").append(seconds / 60 < 10 ? "0" : "").append(seconds / 60).append(":").append(seconds % 60 < 10 ? "0" : "").append(seconds % 60).toString(), null);
                  break;
               case 11:
               case 12:
               case 13:
               case 14:
               case 15:
               case 16:
               case 17:
               case 18:
               case 19:
               case 27:
               default:
                  // Styles 11 to 19, 27 and any unlisted style insert the same fixed text.
                  length += this.measureText("nullissimo", null);
                  break;
               // Style 20 inserts nothing and leaves length unchanged.
               case 20:
                  break;
               case 21:
                  length += this.copyLineToPlane(246 + this.context.chatScreen.variantIndex);
                  break;
               case 22:
                  String text;
                  // With modeCode 6 a menu text is shown; otherwise a label, a marker chosen by
                  // whether modeCode is 4, and currentValue.
                  if (this.context.chatScreen.modeCode == 6) {
                     text = this.context.chatScreen.menuTexts[this.context.chatScreen.selectedIndex * 3 + 2];
                  } else {
                     text = new StringBuffer().append(this.context.labelTable[1][this.context.chatScreen.selectedItem]).append(this.context.chatScreen.modeCode == 4 ? "57+" : "57 ").append(this.context.chatScreen.currentValue()).append("").toString();
                  }

                  length += this.measureText(text, null);
                  break;
               case 23:
                  length += this.measureText(new StringBuffer().append("").append(this.context.chatScreen.currentValue()).toString(), null);
                  break;
               case 24:
                  length += this.measureText(new StringBuffer().append("").append(this.context.chatScreen.amount).toString(), null);
                  break;
               case 25:
                  length += this.measureText(new StringBuffer().append("").append(this.context.chatScreen.totalAmount).toString(), null);
                  break;
               case 26:
                  length += this.measureText(new StringBuffer().append("").append(this.context.unitCosts[this.context.chatScreen.selectedItem]).toString(), null);
                  break;
               case 28:
                  length += this.measureText("wap.publisher.example", null);
                  break;
               case 29:
                  length += this.measureText(this.context.labelTable[0][this.context.chatScreen.selectedItem], null);
                  break;
               case 30:
                  length += this.measureText(new StringBuffer().append(this.context.labelTable[2][this.context.chatScreen.selectedItem]).append(this.context.labelTable[4][this.context.chatScreen.selectedItem]).toString(), null);
                  break;
               }
            } else {
               this.planeCodes[1][i + length + this.planeBreaks[1][213]] = this.planeCodes[this.activePlane][i + (this.planeBreaks[this.activePlane][lineIndex] & 65535)];
               this.planeStyles[1][i + length + this.planeBreaks[1][213]] = this.planeStyles[this.activePlane][i + (this.planeBreaks[this.activePlane][lineIndex] & 65535)];
            }
         }

         // End of the built text: its start plus the source line length plus the growth from
         // placeholders.
         this.planeBreaks[1][214] = (short)(this.planeBreaks[1][213] + (this.planeBreaks[this.activePlane][lineIndex + 1] & 65535) - (this.planeBreaks[this.activePlane][lineIndex] & 65535) + length);
      }

      // From here plane 1 is wrapped: lineStartOffsets and lineXs are rebuilt and scrollLine
      // returns to 0.
      this.activePlane = 1;
      this.screen.dirty = true;
      this.breakPos = 0;
      this.lineCount = 0;
      this.lineStartOffsets[0] = this.planeBreaks[this.activePlane][213];
      this.lineWidth = 0;
      this.planeIndex = this.planeBreaks[this.activePlane][213] & '\uffff';

      while(this.planeIndex < (this.planeBreaks[this.activePlane][214] & '\uffff')) {
         // Skips the four bytes after a colour marker; the marker and code -69 add no width.
         if (this.planeCodes[this.activePlane][this.planeIndex] == -70) {
            this.planeIndex += 4;
         } else if (this.planeCodes[this.activePlane][this.planeIndex] != -69) {
            // Break candidates come after code 1 with style 10, unless the next style is 90 to
            // 111, and after code -1, which also forces a new line below.
            if (this.planeCodes[this.activePlane][this.planeIndex] == 1 && this.planeStyles[this.activePlane][this.planeIndex] == 10 && (this.planeStyles[this.activePlane][this.planeIndex + 1] < 90 || this.planeStyles[this.activePlane][this.planeIndex + 1] >= 112) || this.planeCodes[this.activePlane][this.planeIndex] == -1) {
               this.breakPos = this.planeIndex + 1;
               this.breakWidth = this.lineWidth;
            }

            // Each other glyph adds its width plus one gap; codes 32 and -1 add nothing.
            if (this.planeCodes[this.activePlane][this.planeIndex] != 32 && this.planeCodes[this.activePlane][this.planeIndex] != -1) {
               ++this.lineWidth;
               this.lineWidth += this.glyphEdges[this.planeCodes[this.activePlane][this.planeIndex] & 15][this.planeStyles[this.activePlane][this.planeIndex] + 1] - this.glyphEdges[this.planeCodes[this.activePlane][this.planeIndex] & 15][this.planeStyles[this.activePlane][this.planeIndex]];
            }

            // Wraps only when a candidate lies past the line start, so a long run with no
            // candidate stays on one line. Scanning resumes at breakPos, as planeIndex is set one
            // before it and then incremented.
            if (this.lineWidth > width && this.breakPos > (this.lineStartOffsets[this.lineCount] & '\uffff') || this.planeCodes[this.activePlane][this.planeIndex] == -1) {
               ++this.lineCount;
               this.lineStartOffsets[this.lineCount] = (short)this.breakPos;
               // Centred lines move right by half the unused width: width 100 and text 60 give x +
               // 20.
               this.lineXs[this.lineCount - 1] = (short)(x + (width - this.breakWidth) * (align & 1) / 2);
               this.planeIndex = this.breakPos - 1;
               this.lineWidth = 0;
            }

            // Code 1 with style 12 or 13 becomes a candidate only after the wrap check, keeping
            // that glyph on the current line.
            if (this.planeCodes[this.activePlane][this.planeIndex] == 1 && (this.planeStyles[this.activePlane][this.planeIndex] == 12 || this.planeStyles[this.activePlane][this.planeIndex] == 13)) {
               this.breakPos = this.planeIndex + 1;
               this.breakWidth = this.lineWidth;
            }
         }

         ++this.planeIndex;
      }

      // Closes the final partial line at the built text's end.
      if (this.lineWidth > 0) {
         ++this.lineCount;
         this.lineXs[this.lineCount - 1] = (short)(x + (width - this.lineWidth) * (align & 1) / 2);
         this.lineStartOffsets[this.lineCount] = this.planeBreaks[this.activePlane][214];
      }

      // With align 3 and spare room the block is centred: height 60 and 3 lines of 11 move it down
      // 13 pixels.
      this.lineOriginY = y + (align != 3 || 11 * this.lineCount >= height ? 0 : (height - 11 * this.lineCount) / 2);
      this.visibleLines = height / 11;
      this.scrollLine = 0;
      // The selected line is cleared unless fixedScroll is set.
      if (!this.screen.fixedScroll) {
         this.screen.selectedLine = -1;
      }

   }

   /**
    * Draws plane 1 lines from scrollLine that fit. Any exception ends drawing quietly and leaves
    * atTop and atBottom as before.
    */
   final void drawVisibleLines(Graphics graphics) {
      try {
         this.colorActive = -1;

         for(this.rowIndex = this.scrollLine; this.rowIndex < this.scrollLine + this.visibleLines && this.rowIndex < this.lineCount; ++this.rowIndex) {
            this.penX = this.lineXs[this.rowIndex];

            for(this.colIndex = this.lineStartOffsets[this.rowIndex] & '\uffff'; this.colIndex < (this.lineStartOffsets[this.rowIndex + 1] & '\uffff'); ++this.colIndex) {
               if (this.planeCodes[this.activePlane][this.colIndex] != -1) {
                  if (this.planeCodes[this.activePlane][this.colIndex] == -70) {
                     // The four bytes after a marker form one big-endian int: 0x00, 0x12, 0x34,
                     // 0x56 give 0x00123456. The marker records the pen x and passes a 2 by 11
                     // area left of the pen to ChatScreen.drawGlyph.
                     this.colorActive = this.penX;
                     ++this.colIndex;
                     this.colorArgb = ((this.planeCodes[this.activePlane][this.colIndex++] & 255) << 24) + ((this.planeCodes[this.activePlane][this.colIndex++] & 255) << 16) + ((this.planeCodes[this.activePlane][this.colIndex++] & 255) << 8) + (this.planeCodes[this.activePlane][this.colIndex] & 255);
                     graphics.setColor(this.colorArgb);
                     ChatScreen.drawGlyph(graphics, this.penX + 15 - 2, this.lineOriginY + (this.rowIndex - this.scrollLine) * 11 + 10 + this.context.chatScreen.topOffset - 2, 2, 11);
                  } else if (this.planeCodes[this.activePlane][this.colIndex] == -69) {
                     // Code -69 ends the colour run and passes a 2 by 11 area at the pen.
                     this.colorActive = -1;
                     ChatScreen.drawGlyph(graphics, this.penX + 15, this.lineOriginY + (this.rowIndex - this.scrollLine) * 11 + 10 + this.context.chatScreen.topOffset - 2, 2, 11);
                  } else {
                     this.glyphY = this.lineOriginY + (this.rowIndex - this.scrollLine) * 11 + this.glyphYShifts[this.planeCodes[this.activePlane][this.colIndex] & 15];
                     this.glyphX = this.penX;
                     this.glyphX += 15;
                     this.glyphY += 10 + this.context.chatScreen.topOffset;
                     // Code 32 is neither drawn nor advances the pen.
                     if (this.planeCodes[this.activePlane][this.colIndex] != 32) {
                        this.glyphWidth = this.glyphEdges[this.planeCodes[this.activePlane][this.colIndex] & 15][this.planeStyles[this.activePlane][this.colIndex] + 1] - this.glyphEdges[this.planeCodes[this.activePlane][this.colIndex] & 15][this.planeStyles[this.activePlane][this.colIndex]];
                        // Inside a colour run, an area one pixel wider than the glyph and 11 tall
                        // is passed before the glyph is drawn.
                        if (this.colorActive >= 0) {
                           ChatScreen.drawGlyph(graphics, this.penX + 15, this.lineOriginY + (this.rowIndex - this.scrollLine) * 11 + 10 + this.context.chatScreen.topOffset - 2, this.glyphWidth + 1, 11);
                        }

                        ChatScreen.drawGlyph(graphics, this.context.glyphImages[0][34 + (this.planeCodes[this.activePlane][this.colIndex] >> 4)], this.glyphEdges[this.planeCodes[this.activePlane][this.colIndex] & 15][this.planeStyles[this.activePlane][this.colIndex]], this.glyphSheetTops[this.planeCodes[this.activePlane][this.colIndex] & 15], this.glyphWidth, this.glyphHeights[this.planeCodes[this.activePlane][this.colIndex] & 15], this.glyphX, this.glyphY, 20);
                        this.penX += this.glyphWidth + 1;
                     }
                  }
               }
            }
         }

         // True when the first line is drawn, and when the last line is within view.
         this.atTop = this.scrollLine == 0;
         this.atBottom = this.scrollLine + this.visibleLines >= this.lineCount;
      } catch (Exception e) {
      }

   }

   /**
    * Wraps the screen's raw textBytes, converting bytes through the table as it scans, from
    * segment to the end of the last segment. Segment 0 starts over; a later segment appends to
    * lines already built, closing any partial line and adding an empty separator line first. With
    * segment not below segmentCount it returns after clearing dirty.
    */
   final void rebuildFrom(int x, int y, int width, int height, int segment) {
      new StringBuffer().append("Chat rebuild from ").append(segment).append(" at ").append(x).append(",").append(y).append(" ").append(width).append(",").append(height).toString();
      this.screen.dirty = false;
      if (segment >= this.screen.segmentCount) {
         return;
      }

      // A rebuild from segment 0 scrolls to the bottom; an append does so only with autoScroll,
      // and lockScroll blocks both.
      int mode = segment == 0 ? 1 : 0;
      this.breakPos = 0;
      if (segment == 0) {
         this.lineCount = 0;
         this.lineStartOffsets[0] = 0;
      }

      this.lineWidth = 0;
      this.planeIndex = this.screen.segmentStarts[segment];

      while(this.planeIndex < this.screen.segmentStarts[this.screen.segmentCount]) {
         // Crossing a segment start bumps segment, so segment - 1 is the one being scanned.
         if (this.planeIndex == this.screen.segmentStarts[segment]) {
            if (segment > 0) {
               if (this.lineWidth > 0) {
                  ++this.lineCount;
                  this.breakPos = this.planeIndex;
                  this.lineStartOffsets[this.lineCount] = (short)this.breakPos;
                  this.lineSourceIndex[this.lineCount - 1] = (byte)(segment - 1);
                  this.lineWidth = 0;
               }

               ++this.lineCount;
               // The separator line is empty: its start and end offsets are equal.
               this.lineStartOffsets[this.lineCount] = this.lineStartOffsets[this.lineCount - 1];
               this.lineSourceIndex[this.lineCount - 1] = -1;
            }

            ++segment;
         }

         byte code = this.glyphTable[this.tableOffsets[154] + (this.screen.textBytes[this.planeIndex] & 255)];
         byte style = this.glyphTable[this.tableOffsets[155] + (this.screen.textBytes[this.planeIndex] & 255)];
         if (code == -70) {
            this.planeIndex += 4;
         } else if (code != -69) {
            if (code == 1 && style == 10 || code == -1) {
               this.breakPos = this.planeIndex + 1;
               this.breakWidth = this.lineWidth;
            }

            if (code != -1) {
               ++this.lineWidth;
               this.lineWidth += this.glyphEdges[code & 15][style + 1] - this.glyphEdges[code & 15][style];
            }

            if (this.lineWidth > width || code == -1) {
               ++this.lineCount;
               // With no candidate past the line start, the line is cut before the current glyph,
               // which is scanned again on the next line.
               if (code != -1 && this.breakPos <= this.lineStartOffsets[this.lineCount - 1]) {
                  this.breakPos = this.planeIndex;
               }

               this.lineStartOffsets[this.lineCount] = (short)this.breakPos;
               this.lineSourceIndex[this.lineCount - 1] = (byte)(segment - 1);
               this.planeIndex = this.breakPos - 1;
               this.lineWidth = 0;
            }

            if (code == 1 && (style == 12 || style == 13)) {
               this.breakPos = this.planeIndex + 1;
               this.breakWidth = this.lineWidth;
            }
         }

         ++this.planeIndex;
      }

      if (this.lineWidth > 0) {
         ++this.lineCount;
         this.lineStartOffsets[this.lineCount] = this.screen.segmentStarts[this.screen.segmentCount];
         this.lineSourceIndex[this.lineCount - 1] = (byte)(segment - 1);
      }

      this.visibleLines = height / 11;
      if (!this.screen.lockScroll) {
         if (mode != 0 || this.screen.autoScroll) {
            this.scrollLine = Math.max(this.lineCount - this.visibleLines, 0);
         }
      }

      // Fewer lines than fit are pushed down to end at the bottom: 7 fit and 3 exist gives 44
      // pixels.
      this.centerOffset = this.visibleLines > this.lineCount ? (this.visibleLines - this.lineCount) * 11 : 0;
      this.lineOriginY = y + this.centerOffset;
   }

   /**
    * Draws rebuildFrom lines at pen x, with a divider sprite on separator lines, a tag sprite
    * above each segment's first line, and the row range of the segment at highlightIndex.
    */
   final void drawLines(Graphics graphics, int x) {
      try {
         // Clamps scrollLine so the last page is full, or to 0 when all lines fit or it is
         // negative: 30 lines, 7 visible and scrollLine 28 give 23.
         if (this.scrollLine >= 0 && this.visibleLines < this.lineCount) {
            if (this.scrollLine + this.visibleLines > this.lineCount) {
               this.scrollLine = this.lineCount - this.visibleLines;
            }
         } else {
            this.scrollLine = 0;
         }

         this.screen.highlightRow = -1;
         this.colorActive = -1;

         for(this.rowIndex = this.scrollLine; this.rowIndex < this.scrollLine + this.visibleLines && this.rowIndex < this.lineCount; ++this.rowIndex) {
            this.penX = x;
            if (this.lineSourceIndex[this.rowIndex] < 0) {
               this.screen.drawSprite(this.screen.dividerSprite, this.screen.dividerX, this.screen.dividerY + this.centerOffset + (this.rowIndex - this.scrollLine) * 11);
            }

            if (this.lineSourceIndex[this.rowIndex] >= 0 && (this.rowIndex == 0 || this.lineSourceIndex[this.rowIndex - 1] < 0)) {
               // The tag sits one line above the segment's first line, on its separator, with the
               // sprite chosen by tagIndices for that segment.
               this.screen.drawSprite(this.screen.tagSpriteBase + this.screen.tagIndices[this.lineSourceIndex[this.rowIndex]], this.screen.tagX, this.screen.tagY + this.centerOffset + (this.rowIndex - this.scrollLine - 1) * 11);
               if (this.lineSourceIndex[this.rowIndex] == this.screen.highlightIndex) {
                  // Visible row where the highlighted segment's first line is drawn.
                  this.screen.highlightRow = this.rowIndex - this.scrollLine;
               }
            }

            // Rows after highlightRow up to the segment's last visible line; 0 means one row.
            if (this.lineSourceIndex[this.rowIndex] == this.screen.highlightIndex && (this.rowIndex == this.lineCount - 1 || this.rowIndex == this.scrollLine + this.visibleLines - 1 || this.lineSourceIndex[this.rowIndex + 1] < 0)) {
               this.screen.highlightLength = this.rowIndex - this.scrollLine - this.screen.highlightRow;
            }

            for(this.colIndex = this.lineStartOffsets[this.rowIndex] & '\uffff'; this.colIndex < (this.lineStartOffsets[this.rowIndex + 1] & '\uffff'); ++this.colIndex) {
               byte code = this.glyphTable[this.tableOffsets[154] + (this.screen.textBytes[this.colIndex] & 255)];
               byte style = this.glyphTable[this.tableOffsets[155] + (this.screen.textBytes[this.colIndex] & 255)];
               if (code != -1) {
                  if (code == -70) {
                     this.colorActive = this.penX;
                     ++this.colIndex;
                     this.colorArgb = ((this.screen.textBytes[this.colIndex++] & 255) << 24) + ((this.screen.textBytes[this.colIndex++] & 255) << 16) + ((this.screen.textBytes[this.colIndex++] & 255) << 8) + (this.screen.textBytes[this.colIndex] & 255);
                     graphics.setColor(this.colorArgb);
                     ChatScreen.drawGlyph(graphics, this.penX + 15 - 2, this.lineOriginY + (this.rowIndex - this.scrollLine) * 11 + 10 + this.context.chatScreen.topOffset - 2, 2, 11);
                  } else if (code == -69) {
                     this.colorActive = -1;
                     ChatScreen.drawGlyph(graphics, this.penX + 15, this.lineOriginY + (this.rowIndex - this.scrollLine) * 11 + 10 + this.context.chatScreen.topOffset - 2, 2, 11);
                  } else {
                     this.glyphY = this.lineOriginY + (this.rowIndex - this.scrollLine) * 11 + this.glyphYShifts[code & 15];
                     this.glyphX = this.penX;
                     this.glyphX += 15;
                     this.glyphY += 10 + this.context.chatScreen.topOffset;
                     if (code != 32) {
                        this.glyphWidth = this.glyphEdges[code & 15][style + 1] - this.glyphEdges[code & 15][style];
                        if (this.colorActive >= 0) {
                           ChatScreen.drawGlyph(graphics, this.penX + 15, this.lineOriginY + (this.rowIndex - this.scrollLine) * 11 + 10 + this.context.chatScreen.topOffset - 2, this.glyphWidth + 1, 11);
                        }

                        ChatScreen.drawGlyph(graphics, this.context.glyphImages[0][34 + (code >> 4)], this.glyphEdges[code & 15][style], this.glyphSheetTops[code & 15], this.glyphWidth, this.glyphHeights[code & 15], this.glyphX, this.glyphY, 20);
                        this.penX += this.glyphWidth + 1;
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Writers and reader for plane 2; planeCodes[2], planeStyles[2] and planeBreaks[2] alias these
    * arrays, so layoutPlane reads them with sourcePlane 2.
    */
   final void setOverlayCode(int i, byte code) {
      this.overlayCodes[i] = code;
   }

   final void setOverlayStyle(int i, byte style) {
      this.overlayStyles[i] = style;
   }

   final void setOverlayBreak(int i, short off) {
      this.overlayBreaks[i] = off;
   }

   final short getOverlayBreak(int i) {
      return this.overlayBreaks[i];
   }
}
