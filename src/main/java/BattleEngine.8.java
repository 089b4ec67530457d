import java.util.Random;

/**
 * Each cell field in cellData is a block of 101 entries indexed by cell 1..100, so field f of cell
 * c is cellData[f + c]. Cells 1..50 belong to side 0 and 51..100 to side 1, matching (cell - 1) /
 * 50. Each change to a weighted value is bracketed: value*weight is subtracted from checksum.score
 * before the change and added after it. The score therefore stays the weighted sum of the current
 * values, and any new change must keep this pattern.
 */
public final class BattleEngine {
   byte mapWidth;
   byte mapHeight;
   byte mode;
   byte[][] branchFlags = new byte[2][2];
   byte[] cellCounts = new byte[400];
   byte[] ageTicks = new byte[400];
   byte[] cellTimers = new byte[400];
   byte[] bandEnergy = new byte[60];
   byte[] bandMask = new byte[60];
   byte[] baseCost = new byte[2];
   byte[] countsB = new byte[2];
   byte[] levels = new byte[6];
   byte[] incomeBase = new byte[2];
   private byte[] flags = new byte[2];
   byte[] actionBuf = new byte[14];
   byte[] buffer;
   long clock;
   long completedMask;
   private int channel;
   private int currentCell;
   private int threshold;
   private int activeSide;
   int commandCount;
   private Random rng;
   Random random;
   private int bestX;
   private int bestY;
   private int bestCost2;
   AppContext context;
   ChatScreen checksum;
   private byte[] lookupTable;
   private short[] offsets;
   private byte[] cellData;
   private byte[][] costTable2;
   private byte[][] contextBytes;

   // Returns the upper bits of the offset table entry for the slot's target, or 127 when it is out of range.
   private int evaluateNeighbor(int slot) {
      byte target = cellData[1919 + slot * 101 + currentCell];
      // Slot 0 and targets above 100 use the stored position at 1717/1818. Testing slot != 0 first
      // also keeps the offsets[44] lookup from reading index slot - 1 = -1. A positive target
      // reads that cell's coordinates. A zero or negative target reads the 5252 - target entry,
      // or, when the type lookup equals 3, the current coordinate clamped into the span starting
      // at 6363 - target whose length is the tables[18] entry.
      int dx = (slot != 0 && target <= 100
            ? target > 0 ? (int)cellData[target + 0]
            : lookupTable[offsets[59] + lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + slot - 1]] != 3 ? (int)cellData[5252 - target]
            : clampValue(cellData[0 + currentCell], cellData[6363 - target], cellData[6363 - target] + context.tables[18][cellData[5656 - target]] - 1)
            : (int)cellData[1717 + currentCell]) - cellData[0 + currentCell];
      int dy = (slot != 0 && target <= 100
            ? target > 0 ? (int)cellData[target + 101]
            : lookupTable[offsets[59] + lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + slot - 1]] != 3 ? (int)cellData[5353 - target]
            : clampValue(cellData[101 + currentCell], cellData[6464 - target], cellData[6464 - target] + context.tables[19][cellData[5656 - target]] - 1)
            : (int)cellData[1818 + currentCell]) - cellData[101 + currentCell];
      if (dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15) {
         // The table is 31 by 31 with dx = dy = 0 at its centre; dx 2 and dy -1 give 31*14 + 17 =
         // 451. Masking with 255 before the shift keeps results in 0..31, apart from the 127
         // returned when out of range.
         return (lookupTable[offsets[4] + 31 * (dy + 15) + dx + 15] & 255) >> 3;
      }
      return 127;
   }

   private int evaluateLast() {
      // The 5757 entry names a cell when positive and selects the 5252 - ref entry otherwise. The
      // offset is measured from this cell's 5252/5353 entries, not from its 0/101 position.
      int dx = (cellData[5757 + currentCell] > 0
            ? cellData[0 + cellData[5757 + currentCell]]
            : cellData[5252 - cellData[5757 + currentCell]]) - cellData[5252 + currentCell];
      int dy = (cellData[5757 + currentCell] > 0
            ? cellData[101 + cellData[5757 + currentCell]]
            : cellData[5353 - cellData[5757 + currentCell]]) - cellData[5353 + currentCell];
      if (dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15) {
         return (lookupTable[offsets[4] + 31 * (dy + 15) + dx + 15] & 255) >> 3;
      }
      return 127;
   }

   // Returns the low three bits of the offset table entry for the slot's target, or 0 when it is out of range.
   private int getPairBits(int slot) {
      byte target = cellData[1919 + slot * 101 + currentCell];
      // Unlike evaluateNeighbor, slot 0 uses the stored 1717/1818 position only when its target
      // exceeds 100; otherwise it follows the target like the other slots.
      int dx = (target > 100 ? (int)cellData[1717 + currentCell]
            : target > 0 ? (int)cellData[target + 0]
            : slot != 0 && lookupTable[offsets[59] + lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + slot - 1]] == 3
            ? clampValue(cellData[0 + currentCell], cellData[6363 - target], cellData[6363 - target] + context.tables[18][cellData[5656 - target]] - 1)
            : (int)cellData[5252 - target]) - cellData[0 + currentCell];
      int dy = (target > 100 ? (int)cellData[1818 + currentCell]
            : target > 0 ? (int)cellData[target + 101]
            : slot != 0 && lookupTable[offsets[59] + lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + slot - 1]] == 3
            ? clampValue(cellData[101 + currentCell], cellData[6464 - target], cellData[6464 - target] + context.tables[19][cellData[5656 - target]] - 1)
            : (int)cellData[5353 - target]) - cellData[101 + currentCell];
      if (Math.abs(dx) <= 15 && Math.abs(dy) <= 15) {
         // Only values 0..7 come back. 0 is also the out-of-range result, so callers cannot tell
         // the two cases apart.
         return lookupTable[offsets[4] + 31 * (dy + 15) + dx + 15] & 7;
      }
      return 0;
   }

   private int getPairBitsAtHead() {
      int dx = (cellData[5757 + currentCell] > 0
            ? cellData[0 + cellData[5757 + currentCell]]
            : cellData[5252 - cellData[5757 + currentCell]]) - cellData[5252 + currentCell];
      int dy = (cellData[5757 + currentCell] > 0
            ? cellData[101 + cellData[5757 + currentCell]]
            : cellData[5353 - cellData[5757 + currentCell]]) - cellData[5353 + currentCell];
      if (Math.abs(dx) <= 15 && Math.abs(dy) <= 15) {
         return lookupTable[offsets[4] + 31 * (dy + 15) + dx + 15] & 7;
      }
      return 0;
   }

   // Compares the circular distance between two of eight directions with the allowed turn for the slot.
   private boolean isWithinRange(int direction, int slot) {
      int low = Math.min(direction, cellData[404 + currentCell]);
      int high = Math.max(direction, cellData[404 + currentCell]);
      // This is the wrap-around distance over eight directions; 1 and 7 give min(6, 2) = 2. Both
      // values must lie in 0..7, and slot must be at least 1 because slot - 1 indexes the per-type
      // row.
      int distance = Math.min(high - low, low + 8 - high);

      if (distance <= lookupTable[
         offsets[51]
            + lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + (slot - 1)]
      ]) {
         return true;
      } else {
         return false;
      }
   }

   final void updateGroup(int side) {
      short previous = 0;
      if (channel == context.activeSide) {
         previous = context.groupStats[side][3];
      }

      // Stat 3 weighs 10 for side 0 and 4 for side 1; stat 2 weighs 3 for side 0 and 10 for side
      // 1.
      checksum.score -= context.groupStats[side][3] * ((((side + 3) * 7) % 13) + 2);
      checksum.score -= context.groupStats[side][2] * ((((side + 2) * 7) % 13) + 2);
      context.groupStats[side][3] = 0;
      context.groupStats[side][2] = 0;
      // Both stats were just zeroed, so these lines add nothing; they close the bracket around the
      // reset.
      checksum.score += context.groupStats[side][3] * ((((side + 3) * 7) % 13) + 2);
      checksum.score += context.groupStats[side][2] * ((((side + 2) * 7) % 13) + 2);
      checksum.recordEvent(0);

      for (int cell = side * 50 + 1; cell <= (side + 1) * 50; cell++) {
         // Adding 1 and masking skips cells whose 5454 byte is 0 or -1; every other value counts.
         if ((cellData[5454 + cell] + 1 & 255) > 1) {
            if (cellData[5656 + cell] == 1 || cellData[5656 + cell] == 9) {
               if ((cellData[6060 + cell] & 1) == 0) {
                  context.groupStats[side][3] += countsB[side];
                  checksum.score += countsB[side] * ((((side + 3) * 7) % 13) + 2);
                  checksum.recordEvent(1);
               }
            }

            context.groupStats[side][2] += lookupTable[offsets[72] + cellData[5656 + cell]];
            checksum.score += lookupTable[offsets[72] + cellData[5656 + cell]] * ((((side + 2) * 7) % 13) + 2);
            checksum.recordEvent(2);
         }
      }

      // previous is read only under the same channel test that captured it, so its default of 0 is
      // never compared.
      if (channel == context.activeSide && previous < context.groupStats[side][3]) {
         checksum.slots[8] = 0;
      }

      int used = 0;

      // Marks are greedy in cell order: a cell gets 1 while the running cost stays within stat 3,
      // otherwise 0, and later cheaper cells can still fit. Example: a limit of 5 with costs 3, 4,
      // 2 gives marks 1, 0, 1. Cells skipped by the 5454 test keep their old 7171 value.
      for (int cell = side * 50 + 1; cell <= (side + 1) * 50; cell++) {
         if ((cellData[5454 + cell] + 1 & 255) > 1) {
            if (used + lookupTable[offsets[72] + cellData[5656 + cell]] <= context.groupStats[side][3]) {
               cellData[7171 + cell] = 1;
               used += lookupTable[offsets[72] + cellData[5656 + cell]];
            } else {
               cellData[7171 + cell] = 0;
            }
         }
      }
   }

   final void applyRule(int rule) {
      switch (rule) {
         case 0:
            costTable2[2][1] += 2;
            costTable2[2][3] += 2;
            costTable2[2][5] += 2;
            checksum.score += 14 * 2;
            checksum.score += 2 * 2;
            checksum.score += 5 * 2;
            markFlag(1);
            break;
         case 1:
            checksum.score -= branchFlags[0][1] * 2 * 3;
            // Integer division truncates, so 8 becomes 2, and repeated use shrinks the value
            // toward 0.
            branchFlags[0][1] /= 3;
            checksum.score += branchFlags[0][1] * 2 * 3;
            break;
         case 2:
            contextBytes[2][1] -= 2;
            checksum.score -= 4 * 2;
            break;
         case 3:
            contextBytes[0][1] += 2;
            checksum.score += 10 * 2;
            costTable2[4][1] += 2;
            checksum.score += 2 * 2;
            break;
         case 4:
            contextBytes[0][16] += 4;
            checksum.score += 9 * 4;
            costTable2[4][3] += 4;
            checksum.score += 5 * 4;
            break;
         case 5:
            checksum.counters[1]++;
            checksum.score += 5;
            markFlag(6);
            break;
         case 6:
            checksum.score -= actionBuf[3] * 3 * 3;
            actionBuf[3] = 7;
            checksum.score += actionBuf[3] * 3 * 3;

            // Type 18 becomes 7 both in the cell types and in lookupTable entries from
            // offsets[130] up to offsets[131] - 1. Each lookupTable entry weighs (index * 13 % 23)
            // + 2 in the score.
            for (int cell = 1; cell <= 100; cell++) {
               if (cellData[2323 + cell] == 18) {
                  cellData[2323 + cell] = 7;
               }
            }

            for (int index = offsets[130]; index < offsets[131]; index++) {
               if (lookupTable[index] == 18) {
                  checksum.score -= lookupTable[index] * ((index * 13 % 23) + 2);
                  lookupTable[index] = 7;
                  checksum.score += lookupTable[index] * ((index * 13 % 23) + 2);
               }
            }
            break;
         case 7:
            contextBytes[0][11] += 5;
            contextBytes[0][13] += 8;
            checksum.score += 2 * 5;
            checksum.score += 7 * 8;
            costTable2[4][11] += 8;
            costTable2[4][17] += 8;
            costTable2[4][9] += 5;
            checksum.score += 2 * 8;
            checksum.score += 11 * 8;
            checksum.score += 10 * 7;
            break;
         case 8:
            // The remap reads costTable2[0] before the decrements below; running it afterwards
            // would use the lowered costs. Mask 0x403f covers types 0..5 and 14: cases 8 and 32
            // remap the other types, and case 27 remaps these.
            for (int cell = 1; cell <= 50; cell++) {
               if ((0x403f & 1 << cellData[2323 + cell]) == 0) {
                  int parity = cellData[404 + cell] & 1;
                  byte cost = costTable2[0][cellData[2323 + cell]];
                  cellData[1212 + cell] = lookupTable[
                     offsets[25 + parity]
                        + lookupTable[offsets[20 + (parity << 1)] + cost]
                        + cellData[1212 + cell]
                  ];
               }
            }

            costTable2[0][7]--;
            costTable2[0][18]--;
            costTable2[0][9]--;
            costTable2[0][11]--;
            costTable2[0][17]--;
            costTable2[0][13]--;
            costTable2[0][16]--;
            checksum.score -= 5;
            checksum.score -= 7 * 2;
            checksum.score -= 4 * 2;
            checksum.score -= 11;
            checksum.score -= 5;
            checksum.score -= 2 * 7;
            checksum.score -= 11 * 1;
            markFlag(9);
            markFlag(10);
            markFlag(11);
            markFlag(12);
            markFlag(13);
            checksum.counters[2]++;
            checksum.score += 3;
            break;
         case 9:
            costTable2[2][7] += 2;
            costTable2[2][18] += 2;
            costTable2[2][9] += 2;
            costTable2[2][11] += 2;
            costTable2[2][17] += 2;
            costTable2[2][13] += 2;
            costTable2[2][16] += 2;
            checksum.score += 2 * 8;
            checksum.score += 2 * 2;
            checksum.score += 11 * 2;
            checksum.score += 14 * 2;
            checksum.score += 2 * 8;
            checksum.score += 2 * 2;
            checksum.score += 2 * 14;
            break;
         case 10:
            checksum.score -= branchFlags[0][0] << 1;
            branchFlags[0][0] /= 3;
            checksum.score += branchFlags[0][0] << 1;
            break;
         case 11:
            contextBytes[2][11] -= 2;
            contextBytes[2][13] -= 2;
            checksum.score -= 7 * 2;
            checksum.score -= 12 * 2;
            break;
         case 12:
            checksum.score -= actionBuf[5] * 2 * 5;
            actionBuf[5] = 11;
            checksum.score += actionBuf[5] * 2 * 5;

            for (int cell = 1; cell <= 100; cell++) {
               if (cellData[2323 + cell] == 17) {
                  cellData[2323 + cell] = 11;
               }
            }

            checksum.eventCounts[5]++;

            for (int index = offsets[130]; index < offsets[131]; index++) {
               if (lookupTable[index] == 17) {
                  checksum.score -= lookupTable[index] * ((index * 13 % 23) + 2);
                  lookupTable[index] = 11;
                  checksum.score += lookupTable[index] * ((index * 13 % 23) + 2);
               }
            }
            break;
         case 13:
            checksum.counters[2]++;
            checksum.score += 3;
            markFlag(14);
            break;
         case 14:
            contextBytes[0][21] += 10;
            contextBytes[1][21] += 2;
            checksum.score += 10 * 5;
            checksum.score += 4;
            costTable2[3][16] += 2;
            costTable2[4][13] += 5;
            checksum.score += 2 * 8;
            checksum.score += 5 * 5;
            break;
         case 15:
            checksum.score -= (countsB[0] + 13) * 9;
            countsB[0] = 8;
            checksum.score += (countsB[0] + 13) * 9;
            // updateGroup must run after countsB changes so that stat 3 and the 7171 marks use the
            // new value.
            this.updateGroup(0);
            break;
         case 16:
            checksum.score -= (baseCost[0] + 9) * 3;
            baseCost[0] = 9;
            checksum.score += (baseCost[0] + 9) * 3;
            break;
         case 17:
            context.bonus[0] += 2;
            checksum.tileCounts[15]++;
            checksum.tileFlags[0] = 20;
            checksum.score -= buffer[15] * 2;
            buffer[15] = 20;
            checksum.score += buffer[15] * 2;
            break;
         case 18:
            checksum.counters[0]++;
            checksum.score += 2;
            break;
         case 19:
            levels[1] = 7;
            break;
         case 20:
            levels[2] = 7;
            break;
         case 21:
            checksum.score -= (incomeBase[0] + 1) * 5;
            incomeBase[0] = 120;
            checksum.score += (incomeBase[0] + 1) * 5;
            break;
         case 22:
            flags[0] = 30;
            break;
         case 23:
            checksum.score -= (checksum.limits[0] + 5) * 3;
            checksum.limits[0] = 25;
            checksum.score += (checksum.limits[0] + 5) * 3;
            break;
         case 24:
            costTable2[2][0]++;
            costTable2[2][2]++;
            costTable2[2][4]++;
            costTable2[2][14]++;
            checksum.score += 5;
            checksum.score += 4 * 2;
            checksum.score += 11;
            checksum.score += 11 * 1;
            break;
         case 25:
            checksum.score -= branchFlags[1][1] * 1 * 3;
            branchFlags[1][1] /= 3;
            checksum.score += branchFlags[1][1] * 1 * 3;
            break;
         case 26:
            contextBytes[0][0]++;
            contextBytes[0][2]++;
            contextBytes[0][3]++;
            checksum.score += 2;
            checksum.score += 7;
            checksum.score += 2 * 2;
            costTable2[4][0]++;
            costTable2[4][4]++;
            checksum.score += 1 * 8;
            checksum.score += 7 * 2;
            break;
         case 27:
            for (int cell = 51; cell <= 100; cell++) {
               if ((0x403f & 1 << cellData[2323 + cell]) != 0) {
                  int parity = cellData[404 + cell] & 1;
                  byte cost = costTable2[0][cellData[2323 + cell]];
                  cellData[1212 + cell] = lookupTable[
                     offsets[25 + parity]
                        + lookupTable[offsets[20 + (parity << 1)] + cost]
                        + cellData[1212 + cell]
                  ];
               }
            }

            costTable2[0][0]--;
            costTable2[0][2]--;
            costTable2[0][4]--;
            costTable2[0][14]--;
            checksum.score -= 1 * 2;
            checksum.score -= 5;
            checksum.score -= 1 * 8;
            checksum.score -= 8;
            break;
         case 28:
            contextBytes[1][15]++;
            checksum.score += 3 * 3;
            costTable2[3][2]++;
            costTable2[1][2]++;
            checksum.score += 2;
            checksum.score += 7 * 2;
            break;
         case 29:
            checksum.counters[4]++;
            checksum.score += 4;
            markFlag(30);
            break;
         case 30:
            contextBytes[0][3] += 2;
            contextBytes[1][3] += 2;
            checksum.score += 1 * 8;
            checksum.score += 4 * 6;
            costTable2[1][14] += 2;
            costTable2[3][14] += 2;
            costTable2[1][4] += 2;
            costTable2[4][4] += 2;
            checksum.score += 2 * 2;
            checksum.score += 5 * 2;
            checksum.score += 2 * 2;
            checksum.score += 7 * 4;
            break;
         case 31:
            contextBytes[0][4]++;
            contextBytes[0][5]++;
            checksum.score += 6 * 2;
            checksum.score += 3 * 3;
            costTable2[4][6]++;
            costTable2[4][8]++;
            checksum.score += 1 * 2;
            checksum.score += 1 * 5;
            break;
         case 32:
            for (int cell = 51; cell <= 100; cell++) {
               if ((0x403f & 1 << cellData[2323 + cell]) == 0) {
                  int parity = cellData[404 + cell] & 1;
                  byte cost = costTable2[0][cellData[2323 + cell]];
                  cellData[1212 + cell] = lookupTable[
                     offsets[25 + parity]
                        + lookupTable[offsets[20 + (parity << 1)] + cost]
                        + cellData[1212 + cell]
                  ];
               }
            }

            costTable2[0][6]--;
            costTable2[0][8]--;
            costTable2[0][10]--;
            costTable2[0][15]--;
            costTable2[0][12]--;
            checksum.score -= 11;
            checksum.score -= 7 * 2;
            checksum.score -= 1 * 2;
            checksum.score -= 1 * 2;
            checksum.score -= 5;
            markFlag(33);
            markFlag(34);
            markFlag(35);
            markFlag(36);
            markFlag(37);
            checksum.counters[5]++;
            checksum.score += 1 * 2;
            break;
         case 33:
            costTable2[2][6]++;
            costTable2[2][8]++;
            costTable2[2][10]++;
            costTable2[2][15]++;
            costTable2[2][12]++;
            checksum.score += 7 * 2;
            checksum.score += 1 * 2;
            checksum.score += 5;
            checksum.score += 5;
            checksum.score += 1 * 8;
            break;
         case 34:
            checksum.score -= branchFlags[1][0] * 2 * 3;
            branchFlags[1][0] /= 3;
            checksum.score += branchFlags[1][0] * 2 * 3;
            break;
         case 35:
            contextBytes[2][12] -= 2;
            contextBytes[2][14] -= 2;
            checksum.score -= 1 * 8;
            checksum.score -= 18;
            break;
         case 36:
            checksum.score -= lookupTable[offsets[63] + 10] * (((offsets[63] + 10) * 13 % 23) + 2);
            lookupTable[offsets[63] + 10] = 15;
            checksum.score += lookupTable[offsets[63] + 10] * (((offsets[63] + 10) * 13 % 23) + 2);
            break;
         case 37:
            checksum.counters[5]++;
            checksum.score += 1 * 2;
            markFlag(38);
            break;
         case 38:
            contextBytes[0][20] += 2;
            contextBytes[1][20] += 2;
            checksum.score += 16;
            checksum.score += 10;
            costTable2[1][12] += 2;
            checksum.score += 28;
            break;
         case 39:
            checksum.score -= (countsB[1] + 13) * 9;
            countsB[1] = 8;
            checksum.score += (countsB[1] + 13) * 9;
            this.updateGroup(1);
            break;
         case 40:
            checksum.score -= (baseCost[1] + 9) * 3;
            baseCost[1] = 9;
            checksum.score += (baseCost[1] + 9) * 3;
            break;
         case 41:
            checksum.counters[3]++;
            checksum.score += 3 * 2;
            markFlag(42);
            break;
         case 42:
            checksum.counters[3]++;
            checksum.score += 3 * 2;
            break;
         case 43:
            levels[4] = 7;
            break;
         case 44:
            levels[5] = 7;
            break;
         case 45:
            checksum.score -= (incomeBase[1] + 1) * 5;
            incomeBase[1] = 120;
            checksum.score += (incomeBase[1] + 1) * 5;
            break;
         case 46:
            flags[1] = 30;
            break;
         case 47:
            checksum.score -= (checksum.limits[1] + 5) * 3;
            checksum.limits[1] = 25;
            checksum.score += (checksum.limits[1] + 5) * 3;
      }

      // The event is recorded for every rule number, including numbers with no case, which change
      // nothing else.
      checksum.recordEvent(rule + 50);
   }

   // Sets the bit once and keeps the running score in step with the new value.
   private void markFlag(int bit) {
      // The guard tests completedMask, but the bit is set in clock. A call therefore repeats while
      // completedMask lacks the bit; once clock has the bit, the bracket adds nothing but event 38
      // is still recorded. Example: with clock 0 and bit 1, the score drops by 10 and then rises
      // by 20. The long result is narrowed to int.
      if ((completedMask & 1L << bit) == 0L) {
         checksum.score = (int)(checksum.score - (clock + 2L) * 5L);
         clock |= 1L << bit;
         checksum.score = (int)(checksum.score + (clock + 2L) * 5L);
         checksum.recordEvent(38);
      }
   }

   /**
    * The value is clamped into [min, max], and when min > max the result is min. Examples: (7, 2,
    * 4) gives 4 and (1, 2, 4) gives 2.
    */
   static int clampValue(int value, int min, int max) {
      if (value < min) {
         return min;
      } else {
         return value < max ? value : max;
      }
   }

   private void propagateCell(int cell, int slot, boolean rescan) {
      // For types whose costTable2[3] entry is 0 or less nothing is stored; only the slot 0 rescan
      // runs.
      if (costTable2[3][cellData[2323 + cell]] <= 0) {
         if (slot == 0 && rescan) {
            this.scanAround(
               cellData[0 + cell],
               cellData[101 + cell],
               costTable2[1][cellData[2323 + cell]],
               (cell - 1) / 50
            );
         }
      } else {
         // The old target must be compared before line 611 overwrites it. A changed target clears
         // bit slot - 1 in the 2828 field; slot 0 never touches that field.
         if (slot > 0 && cellData[1919 + slot * 101 + cell] != bestCost2) {
            cellData[2828 + cell] = (byte)(cellData[2828 + cell] & ~(1 << slot - 1));
         }

         // bestCost2 is narrowed to a byte. A positive target up to 100 copies that cell's 3030
         // entry, zero or less copies the 5858 - target entry, and above 100 leaves the 3131 entry
         // unchanged.
         cellData[1919 + slot * 101 + cell] = (byte)bestCost2;
         if (bestCost2 <= 100) {
            cellData[3131 + slot * 101 + cell] = (byte)(
               bestCost2 > 0 ? cellData[3030 + bestCost2] : cellData[5858 - bestCost2]
            );
         }

         if (slot == 0) {
            // bestX and bestY must be stored before evaluateNeighbor(0) below, which reads the
            // slot 0 position from 1717/1818.
            cellData[1717 + cell] = (byte)bestX;
            cellData[1818 + cell] = (byte)bestY;
            cellData[1111 + cell] = 0;
            cellData[707 + cell] = cellData[404 + cell];
            if (cell == currentCell) {
               // This reads the slot 0 target just written above; a zero target gives a threshold
               // of 0.
               threshold = cellData[1919 + currentCell] != 0 ? (int)costTable2[3][cellData[2323 + currentCell]] : 0;
               activeSide = this.evaluateNeighbor(0);
            }

            if (rescan) {
               // The side argument is (cell - 1) / 50: 0 for cells 1..50 and 1 for cells 51..100.
               this.scanAround(
                  cellData[0 + cell],
                  cellData[101 + cell],
                  costTable2[1][cellData[2323 + cell]],
                  (cell - 1) / 50
               );
            }
         }
      }
   }
}
