import java.util.Random;

/**
 * Per-unit state lives in cellData as blocks of 101 bytes indexed by unit id 1..100. Sub-slots are
 * addressed as base + slot * 101 + id. Side 0 owns ids 1..50 and side 1 owns ids 51..100.
 */
public final class BattleEngine {

    byte W;
    byte H;
    byte mode;
    short[] cellScores   = new short[400];
    byte[][] branchFlags = new byte[2][2];
    private byte[] scratch = new byte[6];
    private byte phase, phaseK, contextIndex;
    byte[] cellFlags     = new byte[400];
    byte[] cellCounts    = new byte[400];
    byte[] cellTimers    = new byte[400];
    byte[] cellStates    = new byte[400];
    byte[][][] frameBuffer = new byte[2][4][400];
    byte[] bandEnergy    = new byte[60];
    byte[] bandMask      = new byte[60];
    byte[] buildCost     = new byte[2];
    boolean[] activeFlags = new boolean[2];
    byte[] actionBuf     = new byte[14];
    byte[] buffer;
    long completedMask;
    private int currentLevel, channel, currentCell;
    private int columnIndex;
    private int threshold, activeSide;
    private byte[][][] cellCoords;
    byte[][] commandQueue = new byte[6][100];
    java.util.Random random;
    private int limitC;
    int moveCount;
    private int bitU;
    AppContext context;
    ChatScreen screen;
    private byte[] lookupTable;
    private short[] offsets;
    private short[] costTable;
    private short[] boundsIndex;
    private short[][] boardCells;
    private byte[][] dataTable;
    private byte[] cellData;
    private short[][] costGrid;
    private byte[][] costTable2;
    private byte[][] contextBytes;

    final void updateTurn() {
        // Every 100 ticks (tick % 100 == 99), board cells holding a unit id 1..100 whose 1616
        // value is zero are cleared.
        if (screen.revision >= 1117 && context.tick % 0x64 == 0x63) {
            BattleEngine battleengine = this;
            for (int row = 0; row < battleengine.H; row++) {
                for (int col = 0; col < battleengine.W; col++) {
                    if (battleengine.boardCells[row][col] >= 1 && battleengine.boardCells[row][col] <= 100 && battleengine.cellData[1616 + battleengine.boardCells[row][col]] == 0) {
                        battleengine.boardCells[row][col] = 0;
                    }
                }
            }
        }
        // Periodic tasks are phased by tick: the counter resets every 30 ticks, commands run every
        // 10, and patterns every 4 (tick & 3 == 0).
        if (context.tick % 0x1e == 0) {
            screen.periodicCounter = 0;
        }
        if (context.tick % 0xa == 0) {
            processCommands();
        }
        context.checkpoint = 500100;
        if ((context.tick & 3) == 0) {
            buildPatterns();
        }
        context.checkpoint = 501000;
        channel = 0;
        while (channel < 2) {
            short activeUnits = 0;
            // Channel c scans ids c*50+1 .. (c+1)*50, so channel 1 covers 51..100.
            currentCell = channel * 0x32 + 1;
            while (currentCell <= (channel + 1) * 0x32) {
                context.checkpoint = 502000;
                if (cellData[1616 + currentCell] != 0) {
                    advanceMovement();
                    // This is re-read after advanceMovement, which may zero the slot. Only units
                    // still nonzero afterwards are counted.
                    if (cellData[1616 + currentCell] != 0) {
                        activeUnits++;
                    }
                    if (cellData[1616 + currentCell] > 0) {
                        // The tick interval for raising the 1616 value is the base rate scaled by
                        // 20/(20+bonus) while the side's effect is active. For example, base 10
                        // with bonus 5 gives 200/25 = 8 ticks. The bonus column is 8 or 9, chosen
                        // by the inverted 0x403f bit of the type.
                        int interval = branchFlags[channel][0x403f >> cellData[2323 + currentCell] & 1] * 20 / (20 + (screen.effectEndTick[channel] >= context.tick ? screen.sideBonuses[channel][8 + (0x403f >> cellData[2323 + currentCell] & 1 ^ 1)] : (byte) 0));
                        // The value is capped at lookupTable[offsets[53]+type]. Comparing tick %
                        // interval with id % interval spreads units that share an interval over
                        // different ticks.
                        if (cellData[1616 + currentCell] < lookupTable[offsets[53] + cellData[2323 + currentCell]] && context.tick % interval == currentCell % interval) {
                            cellData[1616 + currentCell]++;
                        }
                        context.checkpoint = 503000;
                        currentLevel = -1;
                        // Only units of the other side get the 5151 visibility counter, checked
                        // against the local side's visibility bitset.
                        if (channel != context.localSide) {
                            BattleEngine battleengine = this;
                            // A negative value resets to 0 once the unit's cell is visible.
                            // Visibility bits pack 32 x positions per entry: x >> 5 selects the
                            // entry and x & 31 the bit.
                            if (battleengine.cellData[5151 + battleengine.currentCell] < 0) {
                                if ((battleengine.context.visibility[battleengine.context.localSide][1][battleengine.cellData[0 + battleengine.currentCell] >> 5][battleengine.cellData[101 + battleengine.currentCell]] >> (battleengine.cellData[0 + battleengine.currentCell] & 0x1f) & 1) != 0) {
                                    battleengine.cellData[5151 + battleengine.currentCell] = 0;
                                }
                            } else if (battleengine.cellData[5151 + battleengine.currentCell] <= battleengine.context.timings[6][289] - battleengine.context.timings[5][289]) {
                                battleengine.cellData[5151 + battleengine.currentCell]++;
                            } else if ((battleengine.context.visibility[battleengine.context.localSide][1][battleengine.cellData[0 + battleengine.currentCell] >> 5][battleengine.cellData[101 + battleengine.currentCell]] >> (battleengine.cellData[0 + battleengine.currentCell] & 0x1f) & 1) == 0) {
                                battleengine.cellData[5151 + battleengine.currentCell]++;
                            }
                        }
                        context.checkpoint = 504000;
                        // Each type has three sub-slots. A negative kind in
                        // lookupTable[offsets[44]+type*3+slot] means the slot is absent.
                        for (columnIndex = 0; columnIndex < 3; columnIndex++) {
                            context.checkpoint = 504100;
                            if (lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + columnIndex] >= 0 && (cellData[2525 + columnIndex * 0x65 + currentCell] > 0 || (cellData[2828 + currentCell] & 1 << columnIndex) != 0)) {
                                context.checkpoint = 504200;
                                // The counter wraps modulo contextBytes[2][kind]; with period 4 it
                                // runs 1,2,3,0.
                                cellData[2525 + columnIndex * 0x65 + currentCell] = (byte) ((cellData[2525 + columnIndex * 0x65 + currentCell] + 1) % contextBytes[2][lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + columnIndex]]);
                                context.checkpoint = 504300;
                                // Kinds with their bit set in 0x3f3 have a 50% chance of
                                // restarting at 0 on reaching lookupTable[offsets[57]+kind].
                                if ((0x3f3 & 1 << lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + columnIndex]) != 0 && cellData[2525 + columnIndex * 0x65 + currentCell] == lookupTable[offsets[57] + lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + columnIndex]] && (nextRandom(0x28) & 1) == 0) {
                                    cellData[2525 + columnIndex * 0x65 + currentCell] = 0;
                                }
                                context.checkpoint = 504400;
                                // Kind 10 redraws bit 7 of 2929 each time its counter wraps to 0,
                                // keeping the low seven bits.
                                if (cellData[2525 + columnIndex * 0x65 + currentCell] == 0 && lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + columnIndex] == 10) {
                                    cellData[2929 + currentCell] &= 0x7f;
                                    cellData[2929 + currentCell] |= (nextRandom(0x29) & 1) << 7;
                                }
                            }
                        }
                        context.checkpoint = 505000;
                        // Bit 0x40 of 2929 sends the unit to heading and slot alignment instead of
                        // move planning.
                        if ((cellData[2929 + currentCell] & 0x40) != 0) {
                            updateCellMarks();
                        } else {
                            context.checkpoint = 506000;
                            // threshold and activeSide are refreshed only when both 202 and 303
                            // are zero. Otherwise they keep their previous values.
                            if (cellData[202 + currentCell] == 0 && cellData[303 + currentCell] == 0) {
                                context.checkpoint = 506010;
                                // threshold is 0 when the unit has no 1919 target.
                                threshold = cellData[1919 + currentCell] != 0 ? costTable2[3][cellData[2323 + currentCell]] : 0;
                                context.checkpoint = 506020;
                                activeSide = evaluateNeighbor(0);
                            }
                            context.checkpoint = 506100;
                            // A nonzero 2424 counter skips planning. planMove returning true means
                            // the unit was reset and nothing further runs for it this tick.
                            if (cellData[2424 + currentCell] != 0 || !planMove()) {
                                context.checkpoint = 507000;
                                // The idle path applies when path index 1010 has reached its end
                                // 1111 or activeSide is within threshold. Both markers are cleared
                                // before processUnits.
                                if (cellData[202 + currentCell] == 0 && cellData[303 + currentCell] == 0 && (cellData[1010 + currentCell] >= cellData[1111 + currentCell] || activeSide <= threshold)) {
                                    cellData[1414 + currentCell] = 0;
                                    cellData[1111 + currentCell] = 0;
                                    context.checkpoint = 508000;
                                    processUnits();
                                } else {
                                    cellData[1414 + currentCell] = 1;
                                    if (cellData[202 + currentCell] == 0 && cellData[303 + currentCell] == 0) {
                                        if (!attemptMove()) {
                                            context.checkpoint = 508000;
                                            processUnits();
                                        }
                                    } else {
                                        stepUnit();
                                        context.checkpoint = 508000;
                                        processUnits();
                                    }
                                }
                            }
                        }
                    }
                }
                currentCell++;
            }
            // Checksum keeps a weighted sum of the stored counts: remove the old term, store the
            // new count, then add its term. The weight is channel*7%13+2, which is 2 for channel 0
            // and 9 for channel 1.
            screen.checksum -= costGrid[channel][0] * (channel * 7 % 13 + 2);
            costGrid[channel][0] = activeUnits;
            screen.checksum += costGrid[channel][0] * (channel * 7 % 13 + 2);
            screen.markChanged(34);
            // When the effect ends this tick, pending bonuses are applied and the local side's
            // selection is cleared.
            if (screen.effectEndTick[channel] == context.tick) {
                flushPending(channel);
                if (channel == context.localSide) {
                    screen.selection = null;
                    // This uses the same remove-then-add pattern. The weight (index+2)*3 gives 3
                    // for the cleared index -1.
                    screen.checksum -= (screen.selectedIndex + 2) * 3;
                    screen.selectedIndex = -1;
                    screen.checksum += (screen.selectedIndex + 2) * 3;
                    screen.markChanged(35);
                }
            }
            channel++;
        }
        context.checkpoint = 510000;
        runTurn();
    }

    /**
     * Applies each of the side's two pending bonus tiers once, then clears activeFlags so later
     * calls return immediately.
     */
    final void flushPending(int side) {
        if (!activeFlags[side]) return;
        for (int t = 0; t < 2; t++) {
            if (screen.sideBonuses[side][t + 6] <= 0) continue;
            for (int i = 1 + side * 50; i <= 50 + side * 50; i++) {
                // Tier t applies to units whose type bit in 0x403f equals t ^ 1.
                if ((0x403f >> cellData[i + 2323] & 1) != (t ^ 1)) continue;
                int j = cellData[i + 404] & 1;
                byte rank = costTable2[0][cellData[i + 2323]];
                // The table is chosen by tier value and bit 0 of 404: value 1 uses offsets[29+j]
                // and value 2 uses offsets[31+j].
                cellData[i + 1212] = lookupTable[offsets[29 + j + (screen.sideBonuses[side][t + 6] - 1 << 1)] + lookupTable[offsets[20 + (j << 1)] + rank] + cellData[i + 1212]];
            }
            // Raises costTable2[0] for each type listed between consecutive offsets. The checksum
            // is adjusted by the same amount times the type weight type*9%15+2.
            for (int k = offsets[33 + (side << 1) + t]; k < offsets[33 + (side << 1) + t + 1]; k++) {
                costTable2[0][lookupTable[k]] += screen.sideBonuses[side][t + 6];
                screen.checksum += screen.sideBonuses[side][t + 6] * ((0 + lookupTable[k]) * 9 % 15 + 2);
            }
            screen.markChanged(37);
        }
        activeFlags[side] = false;
    }

    /**
     * With 1414 at 0, the unit first turns slot 0 toward 707 and moves to state 3 once aligned.
     * Afterwards, slots 1 and 2 are turned to match the slot-0 heading.
     */
    private void updateCellMarks() {
        if (cellData[1414 + currentCell] == 0) {
            context.checkpoint = 505100;
            if (cellData[404 + currentCell] != cellData[707 + currentCell]) {
                updateHeading(0);
                context.checkpoint = 505200;
            } else {
                context.checkpoint = 505300;
                cellData[1414 + currentCell] = 3;
                cellData[1313 + currentCell] = 0;
                context.checkpoint = 505400;
                // Types outside 0x403f zero both headings. Types in 0x1c000 take both headings
                // from 505.
                if ((0x403f >> cellData[2323 + currentCell] & 1) == 0) {
                    byte[] data = cellData;
                    int index = 404 + currentCell;
                    cellData[707 + currentCell] = 0;
                    data[index] = 0;
                } else {
                    if ((0x1c000 >> cellData[2323 + currentCell] & 1) != 0) {
                        cellData[404 + currentCell] = cellData[707 + currentCell] = cellData[505 + currentCell];
                    }
                }
            }
        }
        context.checkpoint = 505500;
        for (columnIndex = 1; columnIndex < 3; columnIndex++) {
            context.checkpoint = 505600;
            if (lookupTable[offsets[42] + cellData[2323 + currentCell] * 3 + columnIndex] < 0) continue;
            context.checkpoint = 505700;
            if (cellData[404 + currentCell] == cellData[404 + columnIndex * 0x65 + currentCell]) continue;
            cellData[707 + columnIndex * 0x65 + currentCell] = cellData[404 + currentCell];
            context.checkpoint = 505800;
            updateHeading(columnIndex);
        }
    }

    /**
     * Returns true only when the unit is reset (2929 bit 0x20). False lets the caller continue
     * with moving or idling.
     */
    private boolean planMove() {
        if ((cellData[2929 + currentCell] & 0x20) != 0) {
            resetUnit(false);
            return true;
        }
        context.checkpoint = 506200;
        if (cellData[1919 + currentCell] != 0) {
            context.checkpoint = 506210;
            processUnitTurn(0);
        } else if (cellData[0 + currentCell] == cellData[1717 + currentCell] && cellData[101 + currentCell] == cellData[1818 + currentCell]) {
            context.checkpoint = 506220;
            cellData[1515 + currentCell] = 0;
            context.checkpoint = 506230;
            if (cellData[3535 + currentCell] >= 0) {
                refreshTargetCell();
            }
        }
        context.checkpoint = 506300;
        {
            BattleEngine battleengine = this;
            context.checkpoint = 506310;
            if (battleengine.costTable2[3][battleengine.cellData[2323 + battleengine.currentCell]] > 0) {
                battleengine.context.checkpoint = 506320;
                // bitU 0 is the unit itself and 1..3 are its sub-slots. Each either searches for
                // its own target or copies the unit's 1919/3131 target.
                for (battleengine.bitU = 0; battleengine.bitU < 4; battleengine.bitU++) {
                    battleengine.context.checkpoint = 506330;
                    if ((battleengine.bitU != 0 || battleengine.cellData[1515 + battleengine.currentCell] <= 0 && (battleengine.cellData[1919 + battleengine.currentCell] <= 0 || battleengine.cellData[1919 + battleengine.currentCell] > 100 || battleengine.activeSide > battleengine.threshold)) && (battleengine.bitU <= 0 || battleengine.lookupTable[battleengine.offsets[44] + battleengine.cellData[2323 + battleengine.currentCell] * 3 + battleengine.bitU - 1] != -1 && (battleengine.cellData[1919 + battleengine.currentCell] == 0 || battleengine.cellData[1919 + battleengine.currentCell] != battleengine.cellData[1919 + battleengine.bitU * 0x65 + battleengine.currentCell]) && (battleengine.cellData[1919 + battleengine.currentCell] != 0 || battleengine.cellData[1919 + battleengine.bitU * 0x65 + battleengine.currentCell] <= 0))) {
                        context.checkpoint = 506340;
                        // A sub-slot holding a target above 100 is dropped when the unit targets
                        // an id 1..100.
                        if (battleengine.bitU > 0 && battleengine.cellData[1919 + battleengine.currentCell] != 0 && battleengine.cellData[1919 + battleengine.currentCell] <= 100 && battleengine.cellData[1919 + battleengine.bitU * 0x65 + battleengine.currentCell] > 100) {
                            battleengine.cellData[2828 + battleengine.currentCell] &= ~(1 << battleengine.bitU - 1);
                            battleengine.cellData[1919 + battleengine.bitU * 0x65 + battleengine.currentCell] = 0;
                        }
                        context.checkpoint = 506350;
                        if (battleengine.bitU <= 0 || battleengine.cellData[1919 + battleengine.currentCell] == 0 || battleengine.activeSide > battleengine.contextBytes[1][battleengine.lookupTable[battleengine.offsets[44] + battleengine.cellData[2323 + battleengine.currentCell] * 3 + battleengine.bitU - 1]] || battleengine.cellData[1414 + battleengine.currentCell] != 0 && !battleengine.isWithinRange(battleengine.getPairBits(0), battleengine.bitU)) {
                            context.checkpoint = 506360;
                            // limitC starts at the opponent's index and steps by 2. With 4 passes
                            // channel 0 tries 1 and 3; with 2 passes it tries only 1.
                            int passes = battleengine.cellData[1919 + battleengine.bitU * 0x65 + battleengine.currentCell] == 0 || battleengine.cellData[1919 + battleengine.bitU * 0x65 + battleengine.currentCell] > 100 ? 4 : 2;
                            // Slot 0 of a type outside 0x1c000 and without flag 0x40 searches the
                            // larger of costTable2[1] and costTable2[3]. Other slots use their own
                            // range.
                            int range = battleengine.bitU != 0 || (0x1c000 & 1 << battleengine.cellData[2323 + battleengine.currentCell]) != 0 || (battleengine.cellData[2828 + battleengine.currentCell] & 0x40) != 0 ? (battleengine.bitU <= 0 ? battleengine.costTable2[3][battleengine.cellData[2323 + battleengine.currentCell]] : battleengine.contextBytes[1][battleengine.lookupTable[battleengine.offsets[44] + battleengine.cellData[2323 + battleengine.currentCell] * 3 + battleengine.bitU - 1]]) : Math.max(battleengine.costTable2[1][battleengine.cellData[2323 + battleengine.currentCell]], battleengine.costTable2[3][battleengine.cellData[2323 + battleengine.currentCell]]);
                            context.checkpoint = 506370;
                            battleengine.setBounds(battleengine.cellData[0 + battleengine.currentCell], battleengine.cellData[101 + battleengine.currentCell], range);
                            context.checkpoint = 506380;
                            for (battleengine.limitC = battleengine.channel ^ 1; battleengine.limitC < passes; battleengine.limitC += 2) {
                                battleengine.moveCount = battleengine.limitC;
                                if (battleengine.scanCandidates(battleengine.cellData[0 + battleengine.currentCell], battleengine.cellData[101 + battleengine.currentCell], 0, range, battleengine.costTable2[3][battleengine.cellData[2323 + battleengine.currentCell]])) {
                                    battleengine.propagateCell(battleengine.currentCell, battleengine.bitU, true);
                                    // Only the first pass that finds a candidate is propagated.
                                    break;
                                }
                            }
                            context.checkpoint = 506390;
                        } else {
                            if (battleengine.cellData[1919 + battleengine.bitU * 0x65 + battleengine.currentCell] != battleengine.cellData[1919 + battleengine.currentCell]) {
                                battleengine.cellData[2828 + battleengine.currentCell] &= ~(1 << battleengine.bitU - 1);
                            }
                            battleengine.cellData[1919 + battleengine.bitU * 0x65 + battleengine.currentCell] = battleengine.cellData[1919 + battleengine.currentCell];
                            battleengine.cellData[3131 + battleengine.bitU * 0x65 + battleengine.currentCell] = battleengine.cellData[3131 + battleengine.currentCell];
                        }
                    }
                }
            }
        }
        context.checkpoint = 506400;
        if (cellData[1515 + currentCell] == 0) {
            if (activeSide <= costTable2[(0x1c000 & 1 << cellData[2323 + currentCell]) == 0 ? 1 : 3][cellData[2323 + currentCell]] && cellData[1919 + currentCell] != 0 && cellData[1919 + currentCell] <= 100) {
                context.checkpoint = 506410;
                if (lookupTable[offsets[63] + cellData[2323 + currentCell]] >= 0 && costTable[boundsIndex[4] + cellData[2323 + currentCell]] > 1) {
                    moveCount = channel ^ 1;
                    context.checkpoint = 506420;
                    // A negative 1919 sets the reset flag without scanning.
                    if (cellData[1919 + currentCell] < 0 || scanCandidates(cellData[1717 + currentCell], cellData[1818 + currentCell], costTable[boundsIndex[4] + cellData[2323 + currentCell]], 5, 0)) {
                        cellData[2929 + currentCell] |= 0x20;
                    }
                }
            } else if ((0x1c000 & 1 << cellData[2323 + currentCell]) != 0 && (cellData[2828 + currentCell] & 0x80) == 0) {
                cellData[2929 + currentCell] |= 0x20;
            }
        }
        context.checkpoint = 506500;
        if ((cellData[2929 + currentCell] & 0x20) != 0) {
            resetUnit(false);
            return true;
        }
        context.checkpoint = 506600;
        if (cellData[1010 + currentCell] >= cellData[1111 + currentCell] && (cellData[0 + currentCell] != cellData[1717 + currentCell] || cellData[101 + currentCell] != cellData[1818 + currentCell]) && activeSide > threshold) {
            refineBranch(cellData[101 + currentCell], cellData[0 + currentCell], cellData[1818 + currentCell], cellData[1717 + currentCell]);
        }
        return false;
    }

    /**
     * Returns true when the unit handled a blockage this tick, and false after turning or
     * stepping.
     */
    private boolean attemptMove() {
        context.checkpoint = 507010;
        short occupant = boardCells[cellCoords[1][currentCell][cellData[1010 + currentCell]]][cellCoords[0][currentCell][cellData[1010 + currentCell]]];
        context.checkpoint = 507020;
        if (occupant != 0 && (occupant < 121 || occupant > 123)) {
            // The mover may enter only if the occupant belongs to the other side, the occupant's
            // type is in 0x403f, the mover's type is in 0x3f80 and the occupant is not yet flagged
            // 8. Anything else counts as a blockage.
            if (occupant <= (channel ^ 1) * 50 || occupant > ((channel ^ 1) + 1) * 50 || (0x403f & 1 << cellData[occupant + 2323]) == 0 || (0x3f80 & 1 << cellData[2323 + currentCell]) == 0 || (cellData[occupant + 2828] & 8) != 0) {
                context.checkpoint = 507022;
                context.checkpoint = 507023;
                boolean replan = cellData[1919 + currentCell] != 0;
                if (!replan) {
                    // Any remaining path step whose board value is 0, or that isPassable rejects,
                    // forces a replan.
                    for (int step = cellData[1010 + currentCell]; step < cellData[1111 + currentCell]; step++) {
                        if (boardCells[cellCoords[1][currentCell][step]][cellCoords[0][currentCell][step]] == 0
                                || isPassable((int) cellCoords[0][currentCell][step], (int) cellCoords[1][currentCell][step]) == 0) {
                            replan = true;
                            break;
                        }
                    }
                }
                context.checkpoint = 507024;
                if (!replan) {
                    replan = evaluateNeighbor(0) > 5;
                }
                context.checkpoint = 507025;
                // an own blocking unit is waited for while the wait counter stays within -5..5
                boolean waiting = false;
                // This applies only when the blocker is an own unit that isCandidateBlocked
                // accepts.
                if (replan && occupant > channel * 50 && occupant <= (channel + 1) * 50 && isCandidateBlocked(occupant)) {
                    if (cellData[1515 + currentCell] < 5 && cellData[1515 + currentCell] > -5) {
                        // The counter moves one step away from zero, and 0 goes to -1. At ±5, flag
                        // 0x20 is set on 2828 and the counter drops to 1 or 0.
                        cellData[1515 + currentCell] += cellData[1515 + currentCell] > 0 ? 1 : -1;
                        cellData[1313 + currentCell] = 0;
                        waiting = true;
                    } else {
                        cellData[2828 + currentCell] |= 0x20;
                        cellData[1515 + currentCell] = (byte) (cellData[1515 + currentCell] > 0 ? 1 : 0);
                    }
                }
                if (!waiting) {
                    context.checkpoint = 507026;
                    if (replan) {
                        cellData[707 + currentCell] = cellData[404 + currentCell];
                        refineBranch(cellData[101 + currentCell], cellData[0 + currentCell], cellData[1818 + currentCell], cellData[1717 + currentCell]);
                    } else {
                        cellData[1515 + currentCell] = 0;
                        cellData[1717 + currentCell] = cellData[0 + currentCell];
                        cellData[1818 + currentCell] = cellData[101 + currentCell];
                        cellData[1919 + currentCell] = 0;
                    }
                }
                // 2424 counts blocked ticks modulo costTable2[0][type]. While it is nonzero,
                // updateTurn skips planMove.
                cellData[2424 + currentCell] = (byte) ((cellData[2424 + currentCell] + 1) % costTable2[0][cellData[2323 + currentCell]]);
                return true;
            }
            context.checkpoint = 507021;
            // Flag 8 admits only one unit into this occupant. The occupant's 4949 value is kept in
            // the mover's 5050.
            cellData[occupant + 2828] |= 8;
            cellData[5050 + currentCell] = cellData[occupant + 4949];
        }
        context.checkpoint = 507030;
        if (cellData[404 + currentCell] == cellData[707 + currentCell]) {
            // The heading code comes from a 3x3 table indexed (dx+1)*3+(dy+1), so the next path
            // step must be adjacent. For example, dx=1 and dy=0 give entry 7.
            cellData[707 + currentCell] = lookupTable[offsets[3] + (cellCoords[0][currentCell][cellData[1010 + currentCell]] - cellData[0 + currentCell] + 1) * 3 + cellCoords[1][currentCell][cellData[1010 + currentCell]] - cellData[101 + currentCell] + 1];
        }
        context.checkpoint = 507040;
        if (cellData[404 + currentCell] != cellData[707 + currentCell]) {
            updateHeading(0);
        }
        // This is rechecked after updateHeading so an aligned unit picks up the step heading and
        // can move in the same tick.
        if (cellData[404 + currentCell] == cellData[707 + currentCell]) {
            cellData[707 + currentCell] = lookupTable[offsets[3] + (cellCoords[0][currentCell][cellData[1010 + currentCell]] - cellData[0 + currentCell] + 1) * 3 + cellCoords[1][currentCell][cellData[1010 + currentCell]] - cellData[101 + currentCell] + 1];
        }
        context.checkpoint = 507050;
        if (cellData[404 + currentCell] == cellData[707 + currentCell]) {
            // The destination holds 127 while it is being entered. Its previous value, 0 or
            // 121..123, is saved in 5050.
            if (occupant == 0 || (occupant >= 121 && occupant <= 123)) {
                cellData[5050 + currentCell] = (byte) occupant;
                boardCells[cellCoords[1][currentCell][cellData[1010 + currentCell]]][cellCoords[0][currentCell][cellData[1010 + currentCell]]] = 127;
            }
            cellData[1010 + currentCell]++;
            cellData[2828 + currentCell] |= 0x10;
            stepUnit();
        }
        return false;
    }

}
