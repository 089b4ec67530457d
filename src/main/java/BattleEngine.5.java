public final class BattleEngine
{
    byte mapWidth;
    byte mapHeight;
    byte flagC;
    private byte[] seedState = new byte[6];
    private byte phase;
    private byte[] historyY = new byte[400];
    private byte[] historyZ = new byte[400];
    byte[] outBufferA = new byte[400];
    byte[] cellFlags = new byte[400];
    private byte[] ownerId = new byte[400];
    private byte[] stateBufferB = new byte[400];
    private byte[] colorTag = new byte[400];
    private byte[] dxSpeed = new byte[400];
    private byte[] dySpeed = new byte[400];
    byte[] cellCounts = new byte[400];
    byte[] ageTicks = new byte[400];
    byte[] cellTimers = new byte[400];
    byte[] outBufferF = new byte[400];
    byte[] cellStates = new byte[400];
    byte[][][] frameBuffer = new byte[2][4][400];
    /**
     * head is the oldest live particle slot and count the number of slots in use. Slots run (head
     * + i) % 400 for i in 0..count-1.
     */
    private int head;
    private int count;
    byte[] bandEnergy = new byte[60];
    byte[] bandMask = new byte[60];
    byte[] baseCost = new byte[2];
    byte[] actionBuf = new byte[14];
    byte[] buffer;
    byte[] codeR;
    long clock;
    private int currentLevel;
    private int channel;
    private int currentCell;
    private byte[] stepTable = { 11, 15, 18, 21, 25, 27, 32,
                                 35, 37, 39, 42, 45, 48,
                                 51, 55, 59
                               };
    private int index;
    private int count2;
    private int indexP;
    private int dxStep;
    private int dyStep;
    AppContext context;
    ChatScreen screen;
    private byte[] lookupTable;
    private short[] offsets;
    private short[] costTable;
    private short[] boundsIndex;
    private short[][] boardCells;
    private byte[][] dataTable;
    /**
     * Per-unit fields are packed with a stride of 101, indexed by unit id 1..100: x at 0, y at
     * 101, sub-tile x at 202, sub-tile y at 303, and so on.
     */
    private byte[] cellData;
    private byte[][] costTable2;
    private byte[][] contextBytes;

    /**
     * One simulation step of a unit on the board.
     */
    private void stepUnit() {
        // Each stage writes stepMarker before it runs, so the stored value names the last stage
        // entered.
        context.stepMarker = 507100;
        // Odd and even headings read different period and offset tables through offsets[23 +
        // parity] and related entries.
        int parity = (int) (cellData[404 + currentCell] & 1);
        byte mult = costTable2[0][cellData[2323 + currentCell]];

        context.stepMarker = 507110;
        // The step counter cycles through 0..period-1, where the period comes from the heading
        // parity and the unit's cost entry.
        cellData[1212 + currentCell] = (byte) (((int) cellData[1212 + currentCell] + 1) % (int) lookupTable[offsets[23 + parity] + (int) mult]);
        cellData[202 + currentCell] = (byte) ((int) lookupTable[offsets[17 + parity] + (int) lookupTable[offsets[20 + (parity << 1)] + (int) mult] + ((int) lookupTable[offsets[23 + parity] + (int) mult] + (int) cellData[1212 + currentCell] * (int) lookupTable[offsets[1] + (int) cellData[404 + currentCell]]) % (int) lookupTable[offsets[23 + parity] + (int) mult]]);
        cellData[303 + currentCell] = (byte) ((int) lookupTable[offsets[19 + (parity << 1)] + (int) lookupTable[offsets[20 + (parity << 1)] + (int) mult] + ((int) lookupTable[offsets[23 + parity] + (int) mult] + (int) cellData[1212 + currentCell] * (int) lookupTable[offsets[1] + 8 + (int) cellData[404 + currentCell]]) % (int) lookupTable[offsets[23 + parity] + (int) mult]]);

        context.stepMarker = 507120;

        // If we hit the middle of the step cycle, potentially update board position.
        if ((int) cellData[1212 + currentCell] == ((int) lookupTable[offsets[23 + parity] + (int) mult] + 1) / 2) {
            // With an even period the midpoint is not centred. For example, period 4 triggers at
            // counter 2. Negative direction components then get one extra tile of sub-offset, 30
            // in x or 20 in y.
            if (((int) lookupTable[offsets[23 + parity] + (int) mult] & 1) == 0) {
                if ((int) lookupTable[offsets[1] + (int) cellData[404 + currentCell]] < 0) {
                    cellData[202 + currentCell] = (byte) ((int) cellData[202 + currentCell] + 30);
                }
                if ((int) lookupTable[offsets[1] + 8 + (int) cellData[404 + currentCell]] < 0) {
                    cellData[303 + currentCell] = (byte) ((int) cellData[303 + currentCell] + 20);
                }
            }

            context.stepMarker = 507130;

            // Regions are 16-tile blocks (coordinate >> 4). The bucket only changes when the step
            // crosses a block edge.
            boolean movedToOtherRegion = (int) cellData[0 + currentCell] >> 4 != ((int) cellData[0 + currentCell] + (int) lookupTable[offsets[1] + (int) cellData[404 + currentCell]]) >> 4
                                         || (int) cellData[101 + currentCell] >> 4 != ((int) cellData[101 + currentCell] + (int) lookupTable[offsets[1] + 8 + (int) cellData[404 + currentCell]]) >> 4;

            // Restore "standing on" tile when leaving.
            boardCells[(int) cellData[101 + currentCell]][(int) cellData[0 + currentCell]] = (short) (((int) cellData[2828 + currentCell] & 8) == 0 ? (int) cellData[4949 + currentCell] : 127);
            cellData[4949 + currentCell] = cellData[5050 + currentCell];

            context.stepMarker = 507140;

            // Removal must run while x and y still hold the old tile, and the re-add only after
            // they hold the new one.
            if (movedToOtherRegion) {
                removeFromBucket(currentCell);
            }

            context.stepMarker = 507150;

            cellData[0 + currentCell] = (byte) ((int) cellData[0 + currentCell] + (int) lookupTable[offsets[1] + (int) cellData[404 + currentCell]]);
            cellData[101 + currentCell] = (byte) ((int) cellData[101 + currentCell] + (int) lookupTable[offsets[1] + 8 + (int) cellData[404 + currentCell]]);

            context.stepMarker = 507160;

            if (movedToOtherRegion) {
                addToBucket(currentCell);
            }

            context.stepMarker = 507170;

            // Check what occupies the tile at the new position.
            short tile;

            // Tile ids in ((channel ^ 1) * 50, +50] belong to the other side: 51..100 for channel
            // 0 and 1..50 for channel 1. A flagged unit of a masked type there loses flag bit 8
            // and starts a countdown. Any other non-empty tile is recorded only while pendingCell
            // is 0.
            if ((tile = boardCells[(int) cellData[101 + currentCell]][(int) cellData[0 + currentCell]]) > (channel ^ 1) * 50 && tile <= (channel ^ 1) * 50 + 50 && (16447 & 1 << (int) cellData[tile + 2323]) != 0 && ((int) cellData[tile + 2828] & 8) != 0) {
                cellData[tile + 2828] = (byte) ((int) cellData[tile + 2828] & -9);
                tickSpawnCountdown((byte)tile, (int) cellData[tile + 1616], 4);
            }
            else if (tile != 127 && screen.pendingCell == 0) {
                screen.pendingCell = currentCell;
                screen.pendingX = cellData[0 + currentCell];
                screen.pendingY = cellData[101 + currentCell];
            }

            context.stepMarker = 507180;

            // The unit now occupies the tile. The tile it covered was saved at 4949 before the
            // move.
            boardCells[(int) cellData[101 + currentCell]][(int) cellData[0 + currentCell]] = (byte) currentCell;

            // Clears flag bits 8 and 16 (& -25) once the tile change is done.
            cellData[2828 + currentCell] = (byte) ((int) cellData[2828 + currentCell] & -25);
        }

        context.stepMarker = 507190;

        // Only checked at the start of a cycle on channel 0. Tiles 121..123 map to levels 0..2,
        // and 123 is ignored for types in mask 16447.
        if (channel == 0 && (int) cellData[1212 + currentCell] == 0 && (int) cellData[4949 + currentCell] >= 121 && (int) cellData[4949 + currentCell] <= 123 && ((int) cellData[4949 + currentCell] != 123 || (16447 & 1 << (int) cellData[2323 + currentCell]) == 0)) {
            currentLevel = (int) cellData[4949 + currentCell] - 121;
        }
    }

    private void refreshTargetCell() {
        int dx = (int) cellData[3535 + currentCell] - (int) cellData[0 + currentCell];
        int dy = (int) cellData[3636 + currentCell] - (int) cellData[101 + currentCell];
        // The table at offsets[4] is a 31x31 grid centred on offset (0,0). A target within range 5
        // in that grid is dropped by setting x to -1.
        if (dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15 && ((int) lookupTable[offsets[4] + 31 * (dy + 15) + dx + 15] & 255) >> 3 <= 5) {
            cellData[3535 + currentCell] = -1;
            return;
        }
        // A changed target is clamped into the map, and the wanted heading and counter 1111 are
        // reset.
        if ((int) cellData[1717 + currentCell] != (int) cellData[3535 + currentCell] || (int) cellData[1818 + currentCell] != (int) cellData[3636 + currentCell]) {
            cellData[1717 + currentCell] = (byte) clampValue((int) cellData[3535 + currentCell], 0, (int) mapWidth - 1);
            cellData[1818 + currentCell] = (byte) clampValue((int) cellData[3636 + currentCell], 0, (int) mapHeight - 1);
            cellData[707 + currentCell] = cellData[404 + currentCell];
            cellData[1111 + currentCell] = 0;
        }
    }

    private void updateHeading(int axis) {
        // axis is 0 or 1 and selects the field pair at +0 or +101. A rate of 0 or less snaps
        // straight to the wanted heading.
        if ((int) lookupTable[offsets[42] + (int) cellData[2323 + currentCell] * 3 + axis] <= 0) {
            cellData[404 + (axis * 101) + currentCell] = cellData[707 + (axis * 101) + currentCell];
        }
        else if ((context.turn + currentCell) % (int) lookupTable[offsets[42] + (int) cellData[2323 + currentCell] * 3 + axis] == 0) {
            // The turn offset by currentCell staggers units. For example, with rate 3, unit 5
            // turns when (turn + 5) % 3 == 0. The table is indexed by the difference + 7 (range
            // -7..7), and & 7 wraps the result to 8 headings.
            cellData[404 + (axis* 101) + currentCell] = (byte) ((int) cellData[404 + (axis * 101) + currentCell] + (int) lookupTable[offsets[43] + 7 + ((int) cellData[707 + axis * 101 + currentCell] - (int) cellData[404 + axis * 101 + currentCell])] & 7);
        }
        // For masked types below 14 with 1414 at 0, the axis-1 heading also becomes both the
        // current and the wanted axis-0 heading.
        if (axis > 0 && (16447 & 1 << (int) cellData[2323 + currentCell]) != 0 && (int) cellData[1414 + currentCell] == 0 && (int) cellData[2323 + currentCell] < 14) {
            cellData[707 + currentCell] = cellData[404 + currentCell] = cellData[404 + axis * 101 + currentCell];
        }
    }

    private void resetUnit(boolean resetAll) {
        byte[] cells = cellData;
        int idx = 2020 + currentCell;
        byte[] cells1 = cellData;
        int idx1 = 2121 + currentCell;
        cellData[2222 + currentCell] = 0;
        cells1[idx1] = 0;
        cells[idx] = 0;
        cellData[1111 + currentCell] = 0;
        cellData[1414 + currentCell] = 0;
        // Keeps the upper flag bits and clears only the low three, then sets bit 0x40 in 2929.
        cellData[2828 + currentCell] &= 0xF8;
        cellData[2929 + currentCell] |= 0x40;
        if ((16447 >> (int) cellData[2323 + currentCell] & 1) == 0) {
            cellData[707 + currentCell] = 0;
        }
    }

    private void addParticle(int x, int y, int outA, int outB, int target, int cellIdx, int kind, byte color, int tag, int extra) {
        // For unit or non-positive targets, a colour that does not match the target's colour adds
        // nothing.
        if (target <= 100 && color != (target > 0 ? (int) cellData[target + 3030] : (int) cellData[5858 - target])) {
            return;
        }

        // When the ring is full, slot equals head, so the oldest entry is overwritten. The head
        // advance below then skips past it.
        int slot = (head + count) % 400;

        // Targets above 100 aim at the owner's target tile (1717/1818). Targets of 0 or less read
        // fields at 5252 - target.
        int dx = (target > 0 ? (target > 100 ? (int) cellData[cellIdx + 1717] : (int) cellData[target + 0]) : (int) cellData[5252 - target]) - x;
        int dy = (target > 0 ? (target > 100 ? (int) cellData[cellIdx + 1818] : (int) cellData[target + 101]) : (int) cellData[5353 - target]) - y;

        // Types with bit 16 double adjacent offsets and force dx = 2 on a zero offset, so the
        // direction stays defined.
        if ((0x10000 & 1 << (int) cellData[cellIdx + 2323]) != 0) {
            if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
                dx <<= 1;
                dy <<= 1;
            }
            if (dx == 0 && dy == 0) {
                dx = 2;
            }
        }

        // The distance table is 21 wide, so |dx| and |dy| must stay at or below 20. Dividing by
        // the kind's speed gives the lifetime in ticks.
        cellTimers[slot] = (byte) ((int) lookupTable[offsets[5] + 21 * Math.abs(dy) + Math.abs(dx)] / (int) lookupTable[offsets[49] + kind]);

        int sx = dx * 30 + (target > 0 ? (target > 100 ? 0 : (int) cellData[target + 202]) : (int) lookupTable[offsets[75] + ((int) cellData[5656 - target] << 2)] + (x * 7 + y * 5 + cellIdx * 10) % (int) lookupTable[offsets[75] + ((int) cellData[5656 - target] << 2) + 2]) - outA;
        int sy = dy * 20 + (target > 0 ? (target > 100 ? 0 : (int) cellData[target + 303]) : (int) lookupTable[offsets[75] + ((int) cellData[5656 - target] << 2) + 1] + (x * 10 + y * 7 + cellIdx * 5) % (int) lookupTable[offsets[75] + ((int) cellData[5656 - target] << 2) + 3]) - outB;

        byte[] cellCounts = this.cellCounts;
        byte shift = lookupTable[offsets[62] + (int) lookupTable[offsets[59] + kind]];
        int ny = sy;
        int nx = sx;

        // Slope scaled by 1000. Vertical shots use ny * 10000 so they sort past every bound.
        int ratio = nx != 0 ? (ny * 1000) / nx : ny * 10000;
        int bucket = 0;

        // span directions per half. shift 0 gives 16 per side (32 in all) and shift 1 gives 8 per
        // side. A negative nx uses the second half.
        int span = 16 >> shift;

        if (nx >= 0) {
            for (bucket = 0; bucket < span && ratio > this.costTable[this.boundsIndex[shift + 0] + bucket]; ++bucket) { }
        }
        else {
            for (bucket = span; bucket < (span << 1) && ratio > this.costTable[this.boundsIndex[shift + 0] + bucket - span]; ++bucket) { }
        }

        // The mask keeps the bucket below 2 * span even when the search ran off the end.
        cellCounts[slot] = (byte) (bucket & (span << 1) - 1);

        // Dividing by timer + 1 spreads the whole offset over the lifetime.
        dxSpeed[slot] = (byte) (sx / ((int) cellTimers[slot] + 1));
        dySpeed[slot] = (byte) (sy / ((int) cellTimers[slot] + 1));

        // Kind 10 uses clamped speeds and takes its lifetime from the context table instead.
        if (kind == 10) {
            dxSpeed[slot] = (byte) clampValue(sx / clampValue((int) cellTimers[slot] + 1 & 254, 2, 6), -15, 15);
            dySpeed[slot] = (byte) clampValue(sy / clampValue((int) cellTimers[slot] + 1 & 254, 2, 6), -10, 10);
            cellTimers[slot] = (byte) ((int) context.tableData[6][59] - (int) context.tableData[5][59] + 1);
        }

        stateBufferB[slot] = (byte) target;
        colorTag[slot] = color;
        ownerId[slot] = (byte) cellIdx;

        if ((int) lookupTable[offsets[50] + kind] != 0) {
            // Jitter j subtracts j - r with r in 0..2j-1, so each speed shifts by -j..j-1.
            dxSpeed[slot] = (byte) ((int) dxSpeed[slot] - ((int) lookupTable[offsets[50] + kind] - (nextRandom(20) & 0xFFFF) % ((int) lookupTable[offsets[50] + kind] << 1)));
            dySpeed[slot] = (byte) ((int) dySpeed[slot] - ((int) lookupTable[offsets[50] + kind] - (nextRandom(21) & 0xFFFF) % ((int) lookupTable[offsets[50] + kind] << 1)));
        }

        historyY[slot] = (byte)x;
        historyZ[slot] = (byte)y;
        outBufferA[slot] = (byte)outA;
        cellFlags[slot] = (byte)outB;
        cellStates[slot] = (byte)kind;
        outBufferF[slot] = (byte)tag;
        ageTicks[slot] = 0;

        // Trail kinds reuse slots, so the four trail entries are cleared here.
        if (lookupTable[offsets[59] + kind] == 2) {
            for (int trail = 0; trail < 4; trail++) {
                byte[] row = frameBuffer[0][trail];
                frameBuffer[1][trail][slot] = 0;
                row[slot] = 0;
            }
        }

        // When the ring buffer is full, the oldest entry is dropped.
        ++count;
        // Drops the oldest entry instead of growing past 400.
        if (count > 400) {
            count = 400;
            head = (head + 1) % 400;
        }
    }

    private void updateParticles(boolean flag) {
        // Stays 1 until the first live, unexpired particle. Only the finished run at the front is
        // reclaimed at the end. Later dead slots stay in place with target 0.
        int leading = 1;
        indexP = 0;

        for (index = 0; index < count; ++index) {
            count2 = (head + index) % 400;

            if (stateBufferB[count2] == 0) {
                if (leading != 0) {
                    ++indexP;
                }
            } else {
                ageTicks[count2]++;

                // Kind 10 stops moving after 6 ticks but lives on until its timer ends.
                if (cellStates[count2] != 10 || ageTicks[count2] <= 6) {
                    outBufferA[count2] += dxSpeed[count2];
                    cellFlags[count2] += dySpeed[count2];

                    if (lookupTable[offsets[59] + cellStates[count2]] == 2) {
                        for (int k = 3; k > 0; --k) {
                            frameBuffer[0][k][count2] = frameBuffer[0][k-1][count2];
                            frameBuffer[1][k][count2] = frameBuffer[1][k-1][count2];
                        }
                        frameBuffer[0][0][count2] = (byte)(-dxSpeed[count2]);
                        frameBuffer[1][0][count2] = (byte)(-dySpeed[count2]);
                    }

                    if (lookupTable[offsets[50] + cellStates[count2]] != 0) {
                        outBufferA[count2] += (nextRandom(50) & 1);
                        cellFlags[count2] += (nextRandom(51) & 1);
                    }

                    // Rounds the sub-tile offset to the nearest tile. The +3000 bias keeps the
                    // dividend positive so division floors. For example, -16 gives step -1 and
                    // remainder 14. x remainders stay in -15..14 and y remainders in -10..9.
                    dxStep = (outBufferA[count2] + 3000 + 15) / 30 - 100;
                    dyStep = (cellFlags[count2] + 2000 + 10) / 20 - 100;

                    historyY[count2] += dxStep;
                    historyZ[count2] += dyStep;
                    outBufferA[count2] -= dxStep * 30;
                    cellFlags[count2] -= dyStep * 20;
                }

                // A particle leaving the map is dropped without its end effect.
                if (historyY[count2] >= 0 && historyZ[count2] >= 0 && historyY[count2] < mapWidth && historyZ[count2] < mapHeight) {
                    // On even ticks 2..6, kind 10 hits any occupant except ids 1..50.
                    if (cellStates[count2] == 10 && ageTicks[count2] <= 6 && (ageTicks[count2] & 1) == 0
                            && (boardCells[historyZ[count2]][historyY[count2]] < 1 || boardCells[historyZ[count2]][historyY[count2]] > 100
                               || (boardCells[historyZ[count2]][historyY[count2]] - 1) / 50 != 0)) {
                        if (boardCells[historyZ[count2]][historyY[count2]] >= 1 && boardCells[historyZ[count2]][historyY[count2]] <= 100
                                && (16447 & 1 << (int) cellData[2323 + boardCells[historyZ[count2]][historyY[count2]]]) != 0) {
                            resolveCombat(boardCells[historyZ[count2]][historyY[count2]], (int) ownerId[count2], (int) cellStates[count2],
                                          (int) cellData[1616 + boardCells[historyZ[count2]][historyY[count2]]],
                                          historyY[count2], historyZ[count2]);
                        } else if ((boardCells[historyZ[count2]][historyY[count2]] >= 1 && boardCells[historyZ[count2]][historyY[count2]] <= 100)
                                || (-boardCells[historyZ[count2]][historyY[count2]] >= 1 && -boardCells[historyZ[count2]][historyY[count2]] <= 100)
                                || (boardCells[historyZ[count2]][historyY[count2]] >= 1001 && boardCells[historyZ[count2]][historyY[count2]] <= 1200)) {
                            // Damage is max(min(base * (10 - tier) / 10, base - tier), 1). For
                            // example, base 20 and tier 3 gives 14, and base 5 and tier 3 gives 2.
                            int tier = getDefense(boardCells[historyZ[count2]][historyY[count2]]);
                            resolveCombat(boardCells[historyZ[count2]][historyY[count2]], (int) ownerId[count2], (int) cellStates[count2],
                                          Math.max(Math.min((int) contextBytes[0][cellStates[count2]] * (10 - tier) / 10,
                                                            (int) contextBytes[0][cellStates[count2]] - tier), 1),
                                          (int) historyY[count2], (int) historyZ[count2]);
                        }
                    }

                    // Expired particles apply their effect, and processParticle clears the target.
                    if (ageTicks[count2] > cellTimers[count2]) {
                        if (leading != 0) {
                            ++indexP;
                        }
                        processParticle();
                    } else {
                        leading = 0;
                    }
                } else {
                    if (leading != 0) {
                        ++indexP;
                    }
                    stateBufferB[count2] = 0;
                }
            }
        }

        // Only the leading finished entries are released.
        head = (head + indexP) % 400;
        count -= indexP;
    }

    private void processParticle() {
        if (cellStates[count2] != 10) {
            // state 1 means the direct target is gone or the particle is outside its hit box.
            // state 2 means a masked or non-unit target. state 0 covers everything else. The state
            // picks the codeTable column.
            int state = (int) lookupTable[offsets[58] + cellStates[count2]] == 0 && (int) stateBufferB[count2] > 0 && (int) stateBufferB[count2] <= 100
                        && ((int) cellData[1616 + (int) stateBufferB[count2]] <= 0
                            || Math.abs(((int) cellData[0 + (int) stateBufferB[count2]] - (int) historyY[count2]) * 30
                                        + (int) cellData[202 + (int) stateBufferB[count2]] - (int) outBufferA[count2])
                               > (int) lookupTable[offsets[67] + ((int) cellData[2323 + (int) stateBufferB[count2]] << 1)]
                            || Math.abs(((int) cellData[101 + (int) stateBufferB[count2]] - (int) historyZ[count2]) * 20
                                        + (int) cellData[303 + (int) stateBufferB[count2]] - (int) cellFlags[count2])
                               > (int) lookupTable[offsets[67] + ((int) cellData[2323 + (int) stateBufferB[count2]] << 1) + 1])
                       ? 1
                       : ((int) stateBufferB[count2] < 0 || (int) stateBufferB[count2] > 100)
                            ? 0
                            : (int) stateBufferB[count2] <= 0 || (16447 & 1 << (int) cellData[2323 + (int) stateBufferB[count2]]) != 0
                                 ? 2
                                 : 0;

            // roll lies in [stepTable[c], stepTable[c + 1]), so c must stay at or below 14.
            int roll = stepTable[(int) codeTable[(int) cellStates[count2] * 3 + state]] +
                       (nextRandom(60) & 0xFFFF) % (stepTable[(int) codeTable[(int) cellStates[count2] * 3 + state] + 1]
                                                    - stepTable[(int) codeTable[(int) cellStates[count2] * 3 + state]]);

            if ((int) lookupTable[offsets[58] + cellStates[count2]] == 0) {
                if ((int) stateBufferB[count2] > 100
                        || (int) colorTag[count2] == ((int) stateBufferB[count2] > 0 ? (int) cellData[3030 + (int) stateBufferB[count2]] : (int) cellData[5858 - (int) stateBufferB[count2]])) {
                    // Rolls 45..50 centre the search on the target unit instead of the particle.
                    if (roll >= 45 && roll < 51) {
                        searchBest((int) cellData[0 + (int) stateBufferB[count2]],
                                   (int) cellData[101 + (int) stateBufferB[count2]],
                                   (int) cellData[202 + (int) stateBufferB[count2]],
                                   (int) cellData[303 + (int) stateBufferB[count2]], roll);
                    } else {
                        searchBest((int) historyY[count2], (int) historyZ[count2], (int) outBufferA[count2], (int) cellFlags[count2], roll);
                    }
                    int tier = getDefense((int) stateBufferB[count2]);
                    resolveCombat((int) stateBufferB[count2], (int) ownerId[count2], (int) cellStates[count2],
                                  Math.max(Math.min((int) contextBytes[0][cellStates[count2]] * (10 - tier) / 10,
                                                    (int) contextBytes[0][cellStates[count2]] - tier), 1),
                                  (int) historyY[count2], (int) historyZ[count2]);
                }
            } else {
                // Only empty-ish tiles (0..123 or 127) start a sequence.
                if (boardCells[(int) historyZ[count2]][(int) historyY[count2]] >= 0
                        && (boardCells[(int) historyZ[count2]][(int) historyY[count2]] < 124 || boardCells[(int) historyZ[count2]][(int) historyY[count2]] == 127)) {
                    buildSequence(historyY[count2], historyZ[count2], (int) outBufferA[count2], (int) cellFlags[count2]);
                }

                // 3x3 area clamped to the map. The centre deals full damage (12/12) and neighbours
                // deal the kind's share /12, with a minimum of 1.
                for (int row = Math.max((int) historyZ[count2] - 1, 0); row <= Math.min((int) historyZ[count2] + 1, (int) mapHeight - 1); ++row) {
                    for (int col = Math.max((int) historyY[count2] - 1, 0); col <= Math.min((int) historyY[count2] + 1, (int) mapWidth - 1); ++col) {
                        if ((boardCells[row][col] >= 1 && boardCells[row][col] <= 100)
                                || (-boardCells[row][col] >= 1 && -boardCells[row][col] <= 100)
                                || (boardCells[row][col] >= 1001 && boardCells[row][col] <= 1200)) {
                            int tier = getDefense(boardCells[row][col]);
                            resolveCombat(boardCells[row][col], (int) ownerId[count2], (int) cellStates[count2],
                                          Math.max(Math.min((int) contextBytes[0][(int) cellStates[count2]] * (10 - tier) / 10,
                                                            (int) contextBytes[0][(int) cellStates[count2]] - tier)
                                          * (int) (col == historyY[count2] && row == historyZ[count2] ? (byte)12 : lookupTable[offsets[58] + (int) cellStates[count2]]) / 12, 1),
                                          col, row);
                        }
                    }
                }

                // Tiles 121..123 set the level to 0..2 and are then cleared.
                if (boardCells[(int) historyZ[count2]][(int) historyY[count2]] >= 121 && boardCells[(int) historyZ[count2]][(int) historyY[count2]] <= 123) {
                    currentLevel = (int) boardCells[(int) historyZ[count2]][(int) historyY[count2]] - 121;
                    isPassable((int) historyY[count2], (int) historyZ[count2]);
                    boardCells[(int) historyZ[count2]][(int) historyY[count2]] = 0;
                }

                searchBest((int) historyY[count2], (int) historyZ[count2], (int) outBufferA[count2], (int) cellFlags[count2], roll);
            }
        }
        // Marks the slot finished for every kind.
        stateBufferB[count2] = 0;
    }

    private int getDefense(int i) {
        // Ids above 100 have no defence.
        if (i > 100) return 0;
        if (i > 0) {
            int base = (int) this.costTable2[2][(int) this.cellData[i + 2323]];
            int bucket = (i - 1) / 50;
            if (this.screen.lastSeen[bucket] >= this.context.turn) {
                // The bonus applies while the side's lastSeen has not passed the current turn.
                // Column 4 is for masked types and column 5 for the rest.
                base += this.screen.bonusTable[bucket][4 + (16447 >> (int) this.cellData[i + 2323] & 1 ^ 1)];
            }
            return base;
        }
        // Non-unit ids -1..-50 use baseCost[0] and -51..-100 use baseCost[1]. Id 0 also lands on
        // baseCost[0].
        return (int) this.baseCost[(-i - 1) / 50];
    }
}
