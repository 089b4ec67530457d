/**
 * Working state lives in fields shared by all methods, so index, count2, direction and dxStep are
 * overwritten by each other's loops.
 */
public final class BattleEngine {
    byte mapWidth;
    byte mapHeight;
    short[] unitValues = new short[400];
    byte[][] sideTable = new byte[2][2];
    private byte[] candidatePos = new byte[6];
    private byte[] pendingCounts = new byte[3];
    private byte[] pathLength = new byte[3];
    private byte[][][] candidateBits = new byte[3][2][96];
    private byte[] orderV = new byte[3];
    private byte[][][] branchData = new byte[2][3][10];
    private byte[] branchCost = new byte[10];
    private byte phase;
    private byte phaseK;
    private byte contextIndex;
    private byte mode2;
    private byte branchCount;
    private byte[] deltas = new byte[2];
    byte[] primaryUnitData = new byte[400];
    byte[] secondaryUnitData = new byte[400];
    byte[] tertiaryUnitData = new byte[400];
    byte[] firstSlots = new byte[60];
    byte[] secondSlots = new byte[60];
    byte[] auxData;
    private int channel;
    private int currentCell;
    private int threshold;
    private byte[][][] cellCoords;
    private int index;
    private int count2;
    private int indexP;
    private int dxStep;
    private int dyStep;
    private int direction;
    private int indexU;
    private boolean[] branchFlags2 = new boolean[3];
    private int candidateIndex;
    private int dist;
    private int bestDist;
    private int bestIndex;
    private int indexZ;
    private byte[][] pathBuffer = new byte[2][50];
    private byte costR;
    private byte costS;
    private byte costT;
    private boolean inRefinement = true;
    private byte costAccum;
    private int bestX;
    private int bestY;
    private int bestCost2;
    GameContext context;
    private byte[] lookupTable;
    private short[] offsets;
    private short[] costTable;
    private short[] boundsIndex;
    private short[][] boardCells;
    private byte[] cellData;
    private byte[][] costTable2;

    // =================================================================================
    // ===================  CANDIDATE SELECTION AND POSITION SCAN  =====================
    // =================================================================================

    /**
     * Find the point closest to the current cell's target position.
     * Starts with the start of the current branch (branchData[0][0/1][index]);
     * if that is not farther than threshold, it stays the result (bestIndex = -1).
     * Otherwise the points of paths 1 and 2 are scanned alternately, and the scan stops
     * early once a closer point has a table value within the threshold.
     */
    private void findBestCandidate() {
        // Squared distance, so threshold is a squared value too; an offset of (3,4) gives 25.
        bestDist = (cellData[1717 + currentCell] - branchData[0][0][index])
                * (cellData[1717 + currentCell] - branchData[0][0][index])
                + (cellData[1818 + currentCell] - branchData[0][1][index])
                * (cellData[1818 + currentCell] - branchData[0][1][index]);
        bestIndex = -1;
        if (bestDist > threshold) {
            // The scan index alternates between paths: even values read orderV[1], odd values read
            // orderV[2], and index >> 1 is the position. With lengths 3 and 5, indexZ is 10 and
            // index 7 reads orderV[2] at position 3.
            indexZ =
                    pathLength[orderV[pathLength[orderV[1]] > pathLength[orderV[2]] ? 1 : 2]] << 1;
            candidateIndex = 0;
            while (candidateIndex < indexZ) {
                // Skips indexes past the end of the shorter path.
                if (pathLength[orderV[(candidateIndex & 1) + 1]] > candidateIndex >> 1) {
                    dist = (cellData[1717 + currentCell]
                                    - candidateBits[orderV[(candidateIndex & 1) + 1]][0][candidateIndex >> 1])
                            * (cellData[1717 + currentCell]
                                    - candidateBits[orderV[(candidateIndex & 1) + 1]][0][candidateIndex >> 1])
                            + (cellData[1818 + currentCell]
                                    - candidateBits[orderV[(candidateIndex & 1) + 1]][1][candidateIndex >> 1])
                            * (cellData[1818 + currentCell]
                                    - candidateBits[orderV[(candidateIndex & 1) + 1]][1][candidateIndex >> 1]);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestIndex = candidateIndex;
                        // A point outside the 31x31 window reads 255, and 255 >> 3 = 31, so it
                        // ends the scan only when threshold is at least 31.
                        if ((lookupResidual(
                                                candidateBits[orderV[(candidateIndex & 1) + 1]][0][candidateIndex >> 1],
                                                candidateBits[orderV[(candidateIndex & 1) + 1]][1][candidateIndex >> 1])
                                        >> 3)
                                <= threshold) {
                            return;
                        }
                    }
                }
                candidateIndex++;
            }
        }
    }

    /**
     * Compute the cost of a path from (startX, startY) to (targetX, targetY).
     * For each segment of the built sequence makes a call to searchBest(); stops once
     * neither detour reached an exit.
     *
     * <p>When nothing was gained and the cell has no pending target, a counter is moved
     * away from zero; at five the cell's state is reset.
     */
    private byte computeCost(int startX, int startY, int targetX, int targetY) {
        costS = 0;
        // Bits 14-16 of the kind, or flag 0x40, mean no path is built, so costS stays 0.
        if ((0x1c000 & (1 << cellData[2323 + currentCell])) != 0 || (cellData[2828 + currentCell] & 0x40) != 0) {
            // A target value of 127 returns at once and skips the counter update below.
            if (cellData[1919 + currentCell] == 127) {
                return 0;
            }
            if (cellData[4545 + currentCell] == 0) {
                resetState();
            }
        } else {
            costR = buildSequence(startX, startY, targetX, targetY);
            costT = 0;
            // Each segment reads points costT and costT+1, so pathBuffer must hold costR+1 points.
            while (costT < costR) {
                costS += searchBest(pathBuffer[1][costT], pathBuffer[0][costT],
                        pathBuffer[1][costT + 1], pathBuffer[0][costT + 1], costS);
                if (!branchFlags2[0] && !branchFlags2[1]) {
                    break;
                }
                costT++;
            }
        }
        if (costS == 0 && cellData[1919 + currentCell] == 0) {
            // A zero counter moves to -1, a positive one grows, and a negative one shrinks.
            // Starting from 0, the fifth call without gain reaches -5.
            cellData[1515 + currentCell] += cellData[1515 + currentCell] > 0 ? 1 : -1;
            if (cellData[1515 + currentCell] >= 5 || cellData[1515 + currentCell] <= -5) {
                resetState();
                if (cellData[3535 + currentCell] >= 0) {
                    refreshTargetCell();
                }
            }
        }
        return costS;
    }

    /**
     * Clear the current cell's counters and move its target back onto its own position.
     */
    private void resetState() {
        cellData[1515 + currentCell] = 0;
        cellData[3535 + currentCell] = -1;
        cellData[1717 + currentCell] = cellData[0 + currentCell];
        cellData[1818 + currentCell] = cellData[101 + currentCell];
        cellData[1919 + currentCell] = 0;
    }

    /**
     * Compute the path cost; for cells with a limit, recompute it while ignoring cells of the
     * other side and, if such a cell lies early on the path and the cost changes too much,
     * hand that cell to propagateCell().
     */
    private void refineBranch(int startX, int startY, int targetX, int targetY) {
        // The value left in context.stage shows which step ran last.
        context.stage = 506610;
        if (costTable2[3][cellData[2323 + currentCell]] <= 0) {
            cellData[1111 + currentCell] = computeCost(startX, startY, targetX, targetY);
            // 223 clears flag 0x20, which isCandidateBlocked tests. Both branches clear it.
            cellData[2828 + currentCell] &= 223;
        } else {
            context.stage = 506620;
            // While inRefinement is false, isPassable treats cells in the other side's range as
            // free. It is set back to true right after the call.
            inRefinement = false;
            cellData[1111 + currentCell] = computeCost(startX, startY, targetX, targetY);
            inRefinement = true;
            context.stage = 506630;
            int min = Math.min(costTable2[3][cellData[2323 + currentCell]], cellData[1111 + currentCell]);
            byte idx;
            // The empty loop body finds the first of the first min path cells held by a cell in
            // the other side's range. idx == min means there is none.
            for (idx = 0; idx < min && (boardCells[cellCoords[1][currentCell][idx]][cellCoords[0][currentCell][idx]] < costTable[boundsIndex[2] + ((channel ^ 1) << 1)] || boardCells[cellCoords[1][currentCell][idx]][cellCoords[0][currentCell][idx]] > costTable[boundsIndex[2] + ((channel ^ 1) << 1) + 1]); idx++) {
            }
            context.stage = 506640;
            // idx < min means min >= 1, so cellData[1111] is at least 1 and the reads at costT - 1
            // below stay in range.
            if (idx < min) {
                byte pickX = cellCoords[0][currentCell][idx];
                byte pickY = cellCoords[1][currentCell][idx];
                byte pickXCopy = pickX;
                BattleEngine engine = this;
                // Read before line 191 overwrites cellData[1111].
                int dy = engine.cellData[1111 + engine.currentCell] - engine.cellData[1010 + engine.currentCell];
                byte lastX = engine.cellCoords[0][engine.currentCell][engine.cellData[1111 + engine.currentCell] - 1];
                byte lastY = engine.cellCoords[1][engine.currentCell][engine.cellData[1111 + engine.currentCell] - 1];
                engine.costAccum = 0;
                engine.cellData[1111 + engine.currentCell] = engine.computeCost(engine.cellData[101 + engine.currentCell], engine.cellData[0 + engine.currentCell], lastY, lastX);
                // With dy = 12 this fires when costAccum is above 22, below 12 or at least 50. Any
                // dy of 50 or more always fires.
                if (engine.costAccum > dy + 10 || engine.costAccum >= 50 || dy >= 50 || engine.costAccum < dy) {
                    engine.bestCost2 = 126;
                    engine.bestX = pickXCopy;
                    engine.bestY = pickY;
                    engine.propagateCell(engine.currentCell, 0, false);
                }
            }
            context.stage = 506650;
            cellData[2828 + currentCell] &= 223;
        }
    }

    /**
     * Build three paths from start to target (two that take the straight and diagonal steps in
     * either order, one that interleaves them), pick the one crossing the fewest blocked cells
     * and record where it enters and leaves each blocked stretch.
     */
    private void buildPaths(int startX, int startY, int targetX, int targetY) {
        try {
            int dy = targetY - startY;
            int dx = targetX - startX;
            BattleEngine engine = this;
            // contextIndex picks one of 8 entries of 4 bytes at offsets[0]: +4 when dx > 0, +2
            // when dy > 0, +1 when |dx| > |dy|. For dx = 5 and dy = -2 this gives 5, with deltas
            // {3,2}.
            contextIndex = 0;
            if (dx > 0) {
                engine.contextIndex += 4;
            } else {
                dx = -dx;
            }
            if (dy > 0) {
                engine.contextIndex += 2;
            } else {
                dy = -dy;
            }
            if (dx > dy) {
                engine.contextIndex++;
                engine.deltas[0] = (byte) (dx - dy);
                engine.deltas[1] = (byte) dy;
            } else {
                engine.deltas[0] = (byte) (dy - dx);
                engine.deltas[1] = (byte) dx;
            }
            index = 0;
            while (index < 3) {
                candidatePos[index << 1] = (byte) startX;
                candidatePos[(index << 1) + 1] = (byte) startY;
                index++;
            }
            BattleEngine worker = this;
            index = 0;
            while (worker.index < 3) {
                // The length is capped at the 96 slots of candidateBits.
                worker.pathLength[worker.index] = (byte) clampValue(worker.deltas[0] + worker.deltas[1], 0, worker.candidateBits[0][0].length);
                worker.pendingCounts[worker.index] = 0;
                worker.index++;
            }
            worker.dxStep = 0;
            while (worker.dxStep < 2) {
                worker.indexP = 0;
                worker.index = worker.dxStep;
                // Path 0 walks index 0 then 1 and stops at 2. Path 1 walks index 1 then 0 and
                // stops at -1, so the two paths take the step vectors in opposite order.
                while (worker.index != 2 - 3 * worker.dxStep) {
                    worker.count2 = 0;
                    while (worker.count2 < worker.deltas[worker.index] && worker.indexP < worker.candidateBits[0][0].length) {
                        worker.candidatePos[worker.dxStep << 1] += worker.lookupTable[worker.offsets[0] + (worker.contextIndex << 2) + (worker.index << 1)];
                        worker.candidatePos[(worker.dxStep << 1) + 1] += worker.lookupTable[worker.offsets[0] + (worker.contextIndex << 2) + (worker.index << 1) + 1];
                        worker.candidateBits[worker.dxStep][0][worker.indexP] = worker.candidatePos[worker.dxStep << 1];
                        worker.candidateBits[worker.dxStep][1][worker.indexP] = worker.candidatePos[(worker.dxStep << 1) + 1];
                        // Positions are not bounds-checked. An index off the grid throws, and the
                        // catch keeps what was built.
                        worker.pendingCounts[worker.dxStep] += (worker.boardCells[worker.candidatePos[(worker.dxStep << 1) + 1]][worker.candidatePos[worker.dxStep << 1]] == 0 ? 0 : worker.isPassable((int) worker.candidatePos[worker.dxStep << 1], (int) worker.candidatePos[(worker.dxStep << 1) + 1]));
                        worker.count2++;
                        worker.indexP++;
                    }
                    worker.index += 1 - 2 * worker.dxStep;
                }
                worker.dxStep++;
            }
            worker.dxStep = 0;
            worker.dyStep = 0;
            // A step accumulator in units of 50. With deltas {3,2}, direction is 75 and the steps
            // run 0,1,0,0,1. When deltas[1] is 0, the value 1000000 makes every step use vector 0.
            worker.count2 = worker.direction = worker.deltas[1] > 0 ? worker.deltas[0] * 50 / worker.deltas[1] : 1000000;
            worker.index = 0;
            while (worker.index < worker.deltas[0] + worker.deltas[1] && worker.index < worker.candidateBits[0][0].length) {
                // This reads as (count2 >= 50 && dxStep < deltas[0]) || dyStep >= deltas[1]. Once
                // either step count is used up, only the other vector is taken.
                if (worker.count2 >= 50 && worker.dxStep < worker.deltas[0] || worker.dyStep >= worker.deltas[1]) {
                    worker.candidatePos[4] += worker.lookupTable[worker.offsets[0] + (worker.contextIndex << 2)];
                    worker.candidatePos[5] += worker.lookupTable[worker.offsets[0] + (worker.contextIndex << 2) + 1];
                    worker.dxStep++;
                    worker.count2 -= 50;
                } else {
                    worker.candidatePos[4] += worker.lookupTable[worker.offsets[0] + (worker.contextIndex << 2) + 2];
                    worker.candidatePos[5] += worker.lookupTable[worker.offsets[0] + (worker.contextIndex << 2) + 3];
                    worker.dyStep++;
                    worker.count2 += worker.direction;
                }
                worker.candidateBits[2][0][worker.index] = worker.candidatePos[4];
                worker.candidateBits[2][1][worker.index] = worker.candidatePos[5];
                worker.pendingCounts[2] += (worker.boardCells[worker.candidatePos[5]][worker.candidatePos[4]] == 0 ? 0 : worker.isPassable((int) worker.candidatePos[4], (int) worker.candidatePos[5]));
                worker.index++;
            }
            // 1000 is above any byte count. Ties keep the lowest path number.
            count2 = 1000;
            index = 0;
            while (index < 3) {
                if (pendingCounts[index] < count2) {
                    count2 = pendingCounts[index];
                    orderV[0] = (byte) index;
                }
                index++;
            }
            orderV[1] = (byte) ((orderV[0] + 1) % 3);
            orderV[2] = (byte) ((orderV[0] + 2) % 3);
            phase = 0;
            branchCount = 0;
            // With no blocked cells on the best path, branchCount stays 0.
            if (pendingCounts[orderV[0]] > 0) {
                index = 0;
                while (index < pathLength[orderV[0]]) {
                    phaseK = phase;
                    byte cellX = candidateBits[orderV[0]][0][index];
                    byte cellY = candidateBits[orderV[0]][1][index];
                    phase = (boardCells[cellY][cellX] == 0 ? 0 : isPassable((int) cellX, (int) cellY));
                    if (phaseK == 0 && phase != 0) {
                        // At most 10 stretches fit in branchData. Later stretches are left
                        // unrecorded.
                        if (branchCount >= 10) {
                            return;
                        }
                        branchData[0][0][branchCount] = (byte) (index == 0 ? startX : candidateBits[orderV[0]][0][index - 1]);
                        branchData[0][1][branchCount] = (byte) (index == 0 ? startY : candidateBits[orderV[0]][1][index - 1]);
                        // This is the position of the last free point before the stretch. It is -1
                        // when the first step is already blocked, because the start point is not
                        // stored in candidateBits.
                        branchData[0][2][branchCount] = (byte) (index - 1);
                        // An exit x of -1 means no exit was found. It stays -1 when the stretch
                        // runs to the end of the path.
                        branchData[1][0][branchCount] = -1;
                        branchCount++;
                    } else if (phaseK != 0 && phase == 0) {
                        branchData[1][0][branchCount - 1] = cellX;
                        branchData[1][1][branchCount - 1] = cellY;
                        branchData[1][2][branchCount - 1] = (byte) index;
                        // The old mark is kept in branchCost before the exit cell is marked. The
                        // byte cast of 256 - branchCount gives -branchCount, so the exit of branch
                        // k (counted from 0) holds -(k+1); for example, branch 2 is marked -3.
                        branchCost[branchCount - 1] = context.markGrid[cellY][cellX];
                        context.markGrid[cellY][cellX] = (byte) (256 - branchCount);
                    }
                    index++;
                }
            }
        } catch (Exception ex) {
            // a failure keeps what was built so far
        }
    }

    /**
     * Walk around the obstacle of the current branch in both turning directions, building
     * the two detour paths; a detour stops when it meets the exit mark of this or a later
     * branch, returns to the branch start, leaves the map or reaches 50 steps.
     */
    private void expandPaths() {
        try {
            direction = 1;
            dxStep = 1;
            while (dxStep < 3) {
                indexU = orderV[dxStep];
                pathLength[indexU] = 0;
                branchFlags2[dxStep - 1] = false;
                // The table index is the offset of the first blocked cell from the branch start,
                // as x + 3*y + 4, in 0..8. An offset of (1,-1) gives 2.
                mode2 = lookupTable[offsets[2]
                        + candidateBits[orderV[0]][0][branchData[0][2][index] + 1] - branchData[0][0][index]
                        + (candidateBits[orderV[0]][1][branchData[0][2][index] + 1] - branchData[0][1][index]) * 3
                        + 4];
                candidatePos[indexU << 1] = branchData[0][0][index];
                candidatePos[(indexU << 1) + 1] = branchData[0][1][index];
                count2 = 0;
                walk:
                while (count2 < 50) {
                    dyStep = 0;
                    while (true) {
                        step:
                        {
                            if (dyStep < 8) {
                                byte nextX = (byte) (candidatePos[indexU << 1]
                                        + lookupTable[offsets[1] + mode2]);
                                byte nextY = (byte) (candidatePos[(indexU << 1) + 1]
                                        + lookupTable[offsets[1] + 8 + mode2]);
                                indexP = nextX < mapWidth && nextY < mapHeight && nextX >= 0 && nextY >= 0
                                        ? (boardCells[nextY][nextX] == 0 ? 0 : isPassable((int) nextX, (int) nextY))
                                        : 2;
                                if (indexP == 2) {
                                    // 130 is above both the 50-step limit and the 127 check below,
                                    // so the walk ends without recording the point.
                                    count2 = 130;
                                } else {
                                    if (indexP != 0) {
                                        // blocked: turn to the next direction
                                        mode2 = (byte) (mode2 + direction & 7);
                                        dyStep++;
                                        continue;
                                    }
                                    // On odd directions the cell one turn further is tested too,
                                    // so that a move does not slip past an exit or the branch
                                    // start.
                                    if ((mode2 & 1) > 0) {
                                        byte mark;
                                        // Only marks from -(index+1) down to -10 count, which
                                        // means the exit of this branch or of a later one.
                                        // Decoding mark -3 gives branch 2.
                                        if ((mark = context.markGrid[candidatePos[(indexU << 1) + 1]
                                                        + lookupTable[offsets[1] + 8 + (mode2 + direction & 7)]][candidatePos[indexU << 1]
                                                        + lookupTable[offsets[1] + (mode2 + direction & 7)]]) < -index
                                                && mark >= -10) {
                                            pendingCounts[indexU] = (byte) -(mark + 1);
                                            branchFlags2[dxStep - 1] = true;
                                            count2 = 130;
                                            break step;
                                        }
                                        if (candidatePos[indexU << 1] + lookupTable[offsets[1] + (mode2 + direction & 7)] == branchData[0][0][index]
                                                && candidatePos[(indexU << 1) + 1] + lookupTable[offsets[1] + 8 + (mode2 + direction & 7)] == branchData[0][1][index]) {
                                            count2 = 130;
                                            break step;
                                        }
                                    }
                                    candidatePos[indexU << 1] += lookupTable[offsets[1] + mode2];
                                    candidatePos[(indexU << 1) + 1] += lookupTable[offsets[1] + 8 + mode2];
                                }
                            }
                        }
                        if (dyStep < 8 && (candidatePos[indexU << 1] != branchData[0][0][index]
                                || candidatePos[(indexU << 1) + 1] != branchData[0][1][index])) {
                            if (count2 <= 127) {
                                byte mark;
                                if ((mark = context.markGrid[candidatePos[(indexU << 1) + 1]][candidatePos[indexU << 1]]) < -index
                                        && mark >= -10) {
                                    pendingCounts[indexU] = (byte) -(mark + 1);
                                    branchFlags2[dxStep - 1] = true;
                                    break;
                                }
                                candidateBits[indexU][0][count2] = candidatePos[indexU << 1];
                                candidateBits[indexU][1][count2] = candidatePos[(indexU << 1) + 1];
                                pathLength[indexU]++;
                                // After each move the walk turns back two directions so it keeps
                                // hugging the obstacle. With mode2 = 3 and direction 1 it becomes
                                // 1; with direction -1 it becomes 5.
                                mode2 = (byte) (mode2 - (direction << 1) & 7);
                                count2++;
                                continue walk;
                            }
                            break;
                        }
                        if (dyStep >= 8) {
                            branchFlags2[2] = false;
                        }
                        break;
                    }
                    break;
                }
                direction = -direction;
                dxStep++;
            }
        } catch (Exception ex) {
            // a failure keeps the detours built so far
        }
    }

    /**
     * Splice a detour into the chosen path at the current branch point (branchData[0][2][index]).
     * With extend set, the rest of the old path after the exit the detour reached is appended
     * as well and the positions of later branches are shifted.
     */
    private void mergePaths(boolean extend) {
        // Step 1: use the shorter detour that reached an exit
        if (!branchFlags2[0]
                || pathLength[orderV[1]] > pathLength[orderV[2]] && branchFlags2[1]) {
            dxStep = orderV[1];
            orderV[1] = orderV[2];
            orderV[2] = (byte) dxStep;
        }
        // Step 2: copy the chosen path up to branchData[0][2][index] into the spare buffer
        dxStep = 0;
        // Copies positions 0 through the branch point inclusive. A branch point of -1 copies
        // nothing.
        while (dxStep <= branchData[0][2][index]) {
            candidateBits[orderV[2]][0][dxStep] = candidateBits[orderV[0]][0][dxStep];
            candidateBits[orderV[2]][1][dxStep] = candidateBits[orderV[0]][1][dxStep];
            dxStep++;
        }
        pathLength[orderV[2]] = (byte) (branchData[0][2][index] + 1);
        // Step 3: append the detour
        dxStep = 0;
        while (dxStep <= pathLength[orderV[1]] && dxStep + pathLength[orderV[2]] < 50) {
            candidateBits[orderV[2]][0][dxStep + pathLength[orderV[2]]] = candidateBits[orderV[1]][0][dxStep];
            candidateBits[orderV[2]][1][dxStep + pathLength[orderV[2]]] = candidateBits[orderV[1]][1][dxStep];
            dxStep++;
        }
        pathLength[orderV[2]] = (byte) clampValue(pathLength[orderV[2]] + pathLength[orderV[1]], 0, 50);
        // Swap paths: the merged path becomes the chosen one
        dxStep = orderV[0];
        orderV[0] = orderV[2];
        orderV[2] = (byte) dxStep;
        // Step 4: append the rest of the old path if there is room
        if (!extend || pathLength[orderV[0]] >= 50) {
            return;
        }
        // Here pendingCounts holds the number of the branch whose exit the detour reached, as set
        // by expandPaths, not a blocked count.
        direction = branchData[1][2][pendingCounts[orderV[1]]];
        // Later branch positions shift by detour length - exit position + branch point + 1. With
        // branch point 4, a detour of 7 and an exit at 9, the shift is 3: old position 9 becomes
        // merged position 12.
        indexU = pathLength[orderV[1]] - direction + branchData[0][2][index] + 1;
        dxStep = 0;
        while (dxStep <= pathLength[orderV[2]] - direction && dxStep + pathLength[orderV[0]] < 50) {
            candidateBits[orderV[0]][0][dxStep + pathLength[orderV[0]]] = candidateBits[orderV[2]][0][dxStep + direction];
            candidateBits[orderV[0]][1][dxStep + pathLength[orderV[0]]] = candidateBits[orderV[2]][1][dxStep + direction];
            dxStep++;
        }
        pathLength[orderV[0]] = (byte) clampValue(pathLength[orderV[0]] + pathLength[orderV[2]] - direction, 0, 50);
        index = pendingCounts[orderV[1]];
        dxStep = index + 1;
        // Only branches after the one reached are shifted.
        while (dxStep < branchCount) {
            branchData[0][2][dxStep] += indexU;
            branchData[1][2][dxStep] += indexU;
            dxStep++;
        }
    }

    // =================================================================================
    // ===================  CELL INFO / SCAN                 ===================
    // =================================================================================

    /**
     * Check whether the occupied map cell at (x, y) blocks the current cell.
     *
     * <ul>
     *   <li>Return 1 - the cell blocks
     *   <li>Return 0 - the cell is the current one, not occupied on this channel, of kind 121-123,
     *       ignored on the other side's range, a free own cell or an exempt cell of the other side
     * </ul>
     */
    private byte isPassable(int x, int y) {
        if (boardCells[y][x] == currentCell) {
            return 0;
        }
        // Each int holds 32 columns; x = 37 reads word 1, bit 5.
        if (((context.occupancy[channel][0][x >> 5][y] >> (x & 31)) & 1) == 0) {
            return 0;
        }
        if (boardCells[y][x] >= 121 && boardCells[y][x] <= 123) {
            return 0;
        }
        // costTable holds a low/high pair for each side at boundsIndex[2] + 2*side.
        if (!inRefinement && boardCells[y][x] >= costTable[boundsIndex[2] + ((channel ^ 1) << 1)] && boardCells[y][x] <= costTable[boundsIndex[2] + ((channel ^ 1) << 1) + 1]) {
            return 0;
        }
        // Own-side cells are channel*50+1 through (channel+1)*50; channel 1 gives 51..100.
        if (boardCells[y][x] > channel * 50 && boardCells[y][x] <= (channel + 1) * 50 && isCandidateBlocked(boardCells[y][x])) {
            return 0;
        }
        // An other-side cell blocks unless its kind is in 0x403f (0-5, 14) and the current kind is
        // in 0x3f80 (7-13).
        if (!(boardCells[y][x] > (channel ^ 1) * 50 && boardCells[y][x] <= ((channel ^ 1) + 1) * 50 && (0x403f & (1 << cellData[2323 + boardCells[y][x]])) != 0 && (0x3f80 & (1 << cellData[2323 + currentCell])) != 0)) {
            return 1;
        }
        return 0;
    }

    /**
     * Check whether an own-side cell can be passed over: only an active cell that is not next to
     * a flagged current cell and whose evaluation exceeds its limit qualifies.
     */
    private boolean isCandidateBlocked(int cell) {
        if ((0x1c000 & (1 << cellData[cell + 2323])) != 0 || (cellData[cell + 2828] & 0x40) != 0) {
            return false;
        }
        // A flagged current cell cannot pass an own cell within one step on both axes.
        if ((cellData[2828 + currentCell] & 0x20) != 0 && cellData[0 + currentCell] - cellData[cell + 0] >= -1 && cellData[0 + currentCell] - cellData[cell + 0] <= 1 && cellData[101 + currentCell] - cellData[cell + 101] >= -1 && cellData[101 + currentCell] - cellData[cell + 101] <= 1) {
            return false;
        }
        // currentCell is switched so the evaluation and the limit refer to the other cell. It is
        // restored before returning.
        int savedCell = currentCell;
        currentCell = cell;
        int neighborCost = evaluateNeighbor(0);// evaluated for the other cell
        byte limit =
                (cellData[1919 + currentCell] != 0 ? costTable2[3][cellData[2323 + currentCell]] : (byte) 0);// limit of the other cell, 0 without a target
        currentCell = savedCell;
        return neighborCost > limit;
    }

    /**
     * Look up the table value for the offset of (x, y) from the current cell's target,
     * or 255 when the offset is outside the 31x31 window.
     */
    private int lookupResidual(int x, int y) {
        int dx = cellData[1717 + currentCell] - x;
        int dy = cellData[1818 + currentCell] - y;
        if (dx < -15 || dy < -15 || dx > 15 || dy > 15) {
            return 255;
        }
        // Row-major 31x31 window; offset (0,0) reads entry 480. The & 255 gives 0..255.
        return lookupTable[offsets[4] + (dy + 15) * 31 + 15 + dx] & 255;
    }
}
