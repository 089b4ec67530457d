// Battle engine state: projectiles, effects, unit-cell bookkeeping, the command queue and
// combat resolution.
public final class BattleEngine {

    byte mapWidth;
    byte mapHeight;
    byte flagC;
    byte mode;

    /**
     * Entries are indexed by ring-buffer slot (0..399). fixedTable holds the first slot of each
     * cell, and -1 ends a chain.
     */
    short[] cellScores = new short[400]; // next entry in the same view cell

    private byte candidatePos[] = new byte[6];
    private byte pendingCounts[] = new byte[3];

    private byte pathLength[] = new byte[3];

    private byte branchData[][][] = new byte[2][3][10];

    private byte phase;

    private byte historyY[] = new byte[400];
    private byte historyZ[] = new byte[400];

    byte[] outBufferA = new byte[400];

    byte[] cellFlags = new byte[400];

    private byte[] stateBufferB = new byte[400];

    private int head;

    private int count;

    byte[] bandEnergy = new byte[60];

    byte[] bandMask = new byte[60];

    byte[] actionBuf = new byte[14];

    long clock;

    long completedMask;

    private int currentLevel;
    byte endState;

    private int cooldown;

    byte levelG;

    /**
     * Row 0 is the opcode and row 4 the unsigned delay in tens of ticks. Rows 1, 2, 3 and 5 are
     * opcode arguments. Columns are commands in queue order.
     */
    byte[][] commandQueue = new byte[6][100];
    int commandCount;
    private byte commandArg;
    private byte commandArg2;
    byte loopFlagI;
    private int commandIndex; // next command to run

    private int lastCommandTick;

    private byte[] gainTable = {16, 10, 10, 3, 2};

    private byte stepTable[] = {
            11, 15, 18,
            21, 25, 27, 32,
            35, 37, 39, 42,
            45, 48, 51, 55, 59,
    };

    private byte lengthTable[] = {
            6, 6, 7, 6, 7, 8, 8, 8,
            6, 6, 6, 6, 7, 8, 8,
    };

    private byte modeTable[] = {
            1, 4, 0,
    };

    private short[] spawnCosts = {
            231,249,249,259,247,
    };

    /**
     * index and count2 are fields, not locals. rebuildUnitGrid and the spawn loop of command 27
     * both use them as loop counters.
     */
    private int index,count2,cursorX,cursorY,bestX,bestY, bestCost2;

    /**
     * Eleven edges give bands for kinds 0..9. Band kind spans bandEdges[kind] up to bandEdges[kind
     * + 1], so a kind of 10 or more would read past the end.
     */
    private short[]  bandEdges = {
            1741,
            1747,
            1753,
            1759,
            1764,
            1769,
            1773,
            1784,
            1793,
            1802,
            1811,
    };

    AppContext context;

    ChatScreen checksum;

    short[][] fixedTable;

    private byte lookupTable[];
    private short  offsets[];
    private short[] costTable;

    private short[] boundsIndex;

    private short[][] boardCells;

    private byte[][] cellHeads;

    private byte[] cellLinks; // next projectile in the same cell

    /**
     * Rows: 0/1 cell x/y, 2/3 pixel offsets, 4 frame 0..29 (negative means free), 5 kind, 6 phase
     * within the kind's band.
     */
    private byte[][] dataTable;

    private byte[] cellData;

    private short[][] costGrid;

    /**
     * Rows: 0 animation id, 1 frame counter (-1 means free), 2/3 view-relative cell, 4/5 jittered
     * offsets, 6 next slot in the same cell (-1 ends).
     */
    private byte[][] effectData;

    private byte[][] effectHeads;


    /**
     * value is the board code of the hit cell and target the attacker's. 1..50 is side 0 and
     * 51..100 is side 1, either sign. Above 100 is a wall. type 22 marks area damage, which never
     * retaliates.
     */
    private void resolveCombat(int value, int target, int type, int damage, int i_x, int y) {

            int aspectA = -1, aspectB = -1;
            // A code outside both ranges leaves its aspect at -1, and the matching scaling step is
            // skipped.
            if ((value >= 1 && value <= 50) || ((-value >= 1 && -value <= 50))) {
                aspectA = 0;
            } else if ((value >= 51 && value <= 100) || ((-value >= 51 && -value <= 100))) {
                aspectA = 1;
            }
            if ((target >= 1 && target <= 50) || ((-target >= 1 && -target <= 50))) {
                aspectB = 0;
            } else if ((target >= 51 && target <= 100) || ((-target >= 51 && -target <= 100))) {
                aspectB = 1;
            }

            if (aspectB >= 0) {
                // Integer percent scaling. With level 2 and factor 150, 2*150/100 = 3, so damage
                // becomes damage*103/100.
                damage *= 100 + ((checksum.upgradeLevels[0] * checksum.upgradeFactors[aspectB][1]) / 100);
                damage /= 100;
                if (checksum.boostUntil[aspectB] >= context.tick) {
                    for (int k = 0; k <= 3; k++) {
                        // Each set low bit k of the type's entry multiplies by (20 + bonus)/20. A
                        // bonus of 5 gives +25% per bit, compounding.
                        if (((lookupTable[offsets[45] + type] >> k) & 1) != 0) {
                            damage *= 20 + checksum.boostBonuses[aspectB][k];
                            damage /= 20;
                        }
                    }
                }
            }
            // The defender's reduction is clamped to at least 1, so a hit never rounds down to
            // nothing.
            if (aspectA >= 0) {
                damage *= 100;
                damage /= (100 + ((checksum.upgradeLevels[1] * checksum.upgradeFactors[aspectA][2]) / 100));

                damage = Math.max(damage, 1);
                // Negative codes take a second, separate reduction from upgrade slot 3, again
                // clamped to 1.
                if (-value >= 1) {
                    damage *= 100;
                    damage /= (100 + ((checksum.upgradeLevels[3] * checksum.upgradeFactors[aspectA][3]) / 100));
                    damage = Math.max(damage, 1);

                }
            }

            if (value > 100) { // attack on wall
                if (!(boardCells[y][i_x] >= 1001 && boardCells[y][i_x] <= 1200)) {
                    return;
                }
                // Walls belong to side k when the cell lies in that side's pair of bounds from
                // costTable.
                for (int k = 0; k < 2; k++) {
                    if (boardCells[y][i_x] >= costTable[boundsIndex[2] + (k << 1)] && boardCells[y][i_x] <= costTable[boundsIndex[2] + (k << 1) + 1]) {

                        // The stage is (cell - 1001) % 100. At 1095, adding 10 gives a stage of 4,
                        // which is below 94, so the wall falls.
                        if ((boardCells[y][i_x] + (damage / context.wallDivisors[k]) - 1001) % 100 < (boardCells[y][i_x] - 1001) % 100) // damage wraps past the last stage: the wall falls
                        {
                            boardCells[y][i_x] = 0;
                            spawnProjectile((byte) i_x, (byte) y, (byte) 0, (byte) 0, (byte) 6);
                            if (i_x >= flagC && y >= mode && i_x < flagC + 8 && y < mode + levelG) {
                                checksum.viewEvent = 4;

                            }
                            // A fallen wall moves 50 points from its owner k to the other side.
                            checksum.points[k ^ 1] += 50;
                            new StringBuffer().append("WALL POINTS[").append(k ^ 1).append("] = ").append(checksum.points[k ^ 1]).toString();
                            checksum.points[k] -= 50;
                            new StringBuffer().append("POINTS[").append(k).append("] = ").append(checksum.points[k]).toString();

                        } else {
                            boardCells[y][i_x] += damage / context.wallDivisors[k];

                            // An animation plays only for a hit of 20 or more, or one that crosses
                            // a 20-step stage boundary. For example, 1018 to 1022 crosses from 17
                            // to 1.
                            if (context.effectsMode == 1 && (((damage / context.wallDivisors[k]) >= 20) || ((boardCells[y][i_x] - (damage / context.wallDivisors[k]) - 1001) % 20 > (boardCells[y][i_x] - 1001) % 20))) {
                                checksum.animationLayer = 0;
                                // cell / 1101 is 0 for 1001..1100 and 1 for 1101..1200. Adding
                                // stage / 20 gives one of five frames, 0..4.
                                checksum.addAnimation(checksum.wallAnimations[boardCells[y][i_x] / 1101] + ((boardCells[y][i_x] - 1001) % 100) / 20, (i_x - flagC) * 30, (y - mode) * 20, 0, 0);
                            }
                        }
                    }
                }
                return;
            }
            if (value > 0) {

                tickSpawnCountdown((byte) value, damage, lookupTable[offsets[59] + type]);
                // The defender turns on the attacker only if it is a survivor on the other side
                // and its 1515 and 1919 bytes are zero. Area damage (type 22) never qualifies.
                if (type != 22 && (value - 1) / 50 != (target - 1) / 50 && cellData[value + 1616] > 0 && cellData[value + 1515] == 0 && cellData[value + 1919] == 0)
                {
                    bestCost2 = target;
                    // Attacker position: positive codes read x/y at offsets 0/101. Negative codes
                    // read at 5252/5353 + |target|.
                    bestX = bestCost2 > 0 ? cellData[0 + bestCost2] : cellData[5252 - bestCost2];
                    bestY = bestCost2 > 0 ? cellData[101 + bestCost2] : cellData[5353 - bestCost2];
                    propagateCell(value, 0, true);
                    return;
                }
            } else {
                tickFireCooldown((byte) -value, damage);
                // Only the first foreign attacker is kept. A nonzero entry is never overwritten
                // here.
                if (type != 22 && (-value - 1) / 50 != (target - 1) / 50 && cellData[5555 - value] == 0)
                {
                    cellData[5555 - value] = (byte) target;
                }
            }
    }

    /**
     * Health is cellData[unit + 1616]. A value of 0 or below means dead, and -1 is written on
     * death.
     */
    private void tickSpawnCountdown(byte unit, int damage, int kind) {
            if (cellData[unit + 1616] <= 0) {
                return; // already dead
            }
            cellData[unit + 1616] -= damage;
            if (cellData[unit + 1616] <= 0) // destroyed
            {

                cellData[unit + 1616] = -1;
                // The 1414 byte is set only when the class bit is in 0x403f. For kind 0 it becomes
                // 231 + r%16 + 10 - 231 = 10..25, and otherwise it is 2.
                cellData[unit + 1414] = (byte) (((0x403f & (1 << cellData[unit + 2323])) != 0) ? spawnCosts[kind] + (nextRandom(31) & 0xFFFF) % gainTable[kind] + 10 - 231 : 2);
                cellData[unit + 1313] = 0;
                if ((0x403f & (1 << cellData[unit + 2323])) == 0) {
                    spawnEffect(cellData[unit + 0], cellData[unit + 101], cellData[unit + 202], cellData[unit + 303], 11 + (nextRandom(32) & 0xFFFF) % 4);
                    spawnEffect(cellData[unit + 0], cellData[unit + 101], cellData[unit + 202], cellData[unit + 303], 27 + (nextRandom(33) & 0xFFFF) % 5);
                    spawnProjectile(cellData[unit + 0], cellData[unit + 101], cellData[unit + 202], cellData[unit + 303], (byte) 6);
                }
                removeFromBucket(unit);

            }
            // Units 1..50 are side 0 and 51..100 are side 1. A negative cooldown means a message
            // is pending. It is shown once, then cooldown returns to 0.
            if ((unit - 1) / 50 == context.playerSide) {
                if (cooldown < 0) {
                    checksum.messageTimers[9] = 0;
                    checksum.messageDeadline = context.currentTime + 2000L;
                    checksum.displayState = 3;
                }
                cooldown = 0;

            }
    }

    final void tickFireCooldown(byte unit, int amount) {
            // Adding 1 and masking maps -1 to 0 and 0 to 1, so both mark an entry with nothing
            // left to remove.
            if (((cellData[unit + 5454] + 1) & 0xFF) <= 1) {
                return;
            }
            if (((cellData[unit + 5454]) & 0xFF) <= amount) {
                cellData[unit + 5454] = -1;
                cellData[unit + 6565] = (byte) 0;
                removeFromBucket(-unit);
                // Effect id is stepTable[L] plus tick modulo the gap to stepTable[L + 1]. For L =
                // 6 that is 32 + tick % 3.
                spawnEffect(cellData[unit + 6363], cellData[unit + 6464], (byte) 0, (byte) 0, stepTable[lengthTable[cellData[unit + 5656]]] + (context.tick) % (stepTable[lengthTable[cellData[unit + 5656]] + 1] - stepTable[lengthTable[cellData[unit + 5656]]]));

                if ((unit - 1) / 50 == context.playerSide) {
                    checksum.messageTimers[9] = 0;
                    cooldown = 0;
                }
            } else {
                cellData[unit + 5454] -= amount;
            }
            // After a destruction cooldown is already 0, so the message below fires only for
            // surviving units.
            if ((unit - 1) / 50 == context.playerSide) {
                if (cooldown < 0) {
                    checksum.messageTimers[9] = 0;
                    checksum.messageDeadline = context.currentTime + 2000L;
                    checksum.displayState = 3;
                }
                cooldown = 0;
            }
    }


    /**
     * The table covers the view plus a one-cell border, shifted by 1. Columns flagC-1..flagC+8 map
     * to 0..9 and rows mode-1..mode+levelG map to 0..levelG+1, so levelG must stay at most 16.
     */
    final void rebuildUnitGrid() // links the units inside the view into per-cell lists
    {
            for (index = 0; index < 10; index++) {
                for (count2 = 0; count2 < 18; count2++) {
                    fixedTable[count2][index] = -1;
                }
            }
            for (index = 0; index < count; index++) {
                count2 = (head + index) % 400;

                if (stateBufferB[count2] != 0) {
                    if (historyY[count2] >= flagC - 1 && historyY[count2] <= flagC + 8 && historyZ[count2] >= mode - 1 && historyZ[count2] <= mode + levelG) {
                        // Push-front: the new slot points at the previous first entry.
                        cellScores[count2] = fixedTable[historyZ[count2] - mode + 1][historyY[count2] - flagC + 1];
                        fixedTable[historyZ[count2] - mode + 1][historyY[count2] - flagC + 1] = (short) count2;
                    }
                }
            }


    }


    /**
     * Slot 0 is never handed out because scans start at 1. When all 89 are busy, an off-view entry
     * of kind 7 or above is evicted. If none exists, the spawn is dropped.
     */
    private void spawnProjectile(byte x, byte y, byte targetX, byte targetY, byte kind) {


            byte bestLife = 6, bestSlot = 0;
            for (byte slot = 1; slot < 90; slot++) {
                if (dataTable[4][slot] < 0) // no projectile here
                {
                    dataTable[0][slot] = x;
                    dataTable[1][slot] = y;
                    dataTable[2][slot] = targetX;
                    dataTable[3][slot] = targetY;
                    dataTable[4][slot] = (byte) (context.tick % 30);
                    dataTable[5][slot] = kind;
                    // Kinds below 6 start at phase 0. Others start at a tick-dependent phase
                    // inside their band.
                    dataTable[6][slot] = (byte) (kind < 6 ? 0 : context.tick % (bandEdges[kind + 1] - bandEdges[kind]));
                    cellLinks[slot] = cellHeads[y][x]; // previous first index becomes next
                    cellHeads[y][x] = slot; // this effect becomes first index
                    if (context.effectsMode == 1 && x >= flagC - 1 && y >= mode - 1 && x <= flagC + 8 && y <= mode + levelG) {
                        checksum.animationLayer = 0;
                        checksum.addEffect(bandEdges[kind] + dataTable[6][slot], (x - context.cameraX) * 30 + targetX - 90, (y - context.cameraY) * 20 + targetY - 60);
                    }
                    return;
                } else if (dataTable[5][slot] > bestLife && (dataTable[0][slot] < flagC || dataTable[0][slot] > flagC + 8 || dataTable[1][slot] < mode || dataTable[1][slot] > mode + levelG)) {
                    bestSlot = slot;
                    bestLife = dataTable[5][slot];
                }
                if (slot == 89) {
                    if (bestSlot != 0) // sack last
                    {
                        dataTable[4][bestSlot] = -1;//free
                        if (cellHeads[dataTable[1][bestSlot]][dataTable[0][bestSlot]] != bestSlot) {
                            byte prev = cellHeads[dataTable[1][bestSlot]][dataTable[0][bestSlot]];
                            while (cellLinks[prev] != 0) {
                                if (cellLinks[prev] == bestSlot) {
                                    cellLinks[prev] = cellLinks[bestSlot]; //previous above free links to our next , bypass
                                    break;
                                }
                                prev = cellLinks[prev]; // else iterate
                            }
                        } else {
                            cellHeads[dataTable[1][bestSlot]][dataTable[0][bestSlot]] = cellLinks[bestSlot];  // first directly above our next too
                        }
                        cellLinks[bestSlot] = 0; // free links from me
                        // The loop increment brings slot back to bestSlot, which is now free, and
                        // the new entry goes there.
                        slot = (byte) (bestSlot - 1);
                    }
                }
            }
    }

    private void advanceProjectile(byte x, byte y, byte offX, byte offY)
    {
            // An empty cell gets a fresh kind 8. Otherwise only the first entry of the cell is
            // aged.
            if (cellHeads[y][x] < 0) // no effect here
            {
                spawnProjectile(x, y, offX, offY, (byte) 8);
                return;
            }

            // Each call pulls the frame back by 15. On underflow the kind steps down and 30 frames
            // are restored, until kind 7 pins at frame 0.
            if (dataTable[5][cellHeads[y][x]] >= 7)
            {
                dataTable[4][cellHeads[y][x]] -= 15;
                if (dataTable[4][cellHeads[y][x]] < 0) {
                    if (dataTable[5][cellHeads[y][x]] > 7) {
                        dataTable[5][cellHeads[y][x]]--;
                        dataTable[4][cellHeads[y][x]] += 30;
                        if (context.effectsMode == 1 && x >= flagC - 1 && y >= mode - 1 && x <= flagC + 8 && y <= mode + levelG) {
                            checksum.animationLayer = 0;
                            checksum.addEffect(bandEdges[dataTable[5][cellHeads[y][x]]] + dataTable[6][cellHeads[y][x]], (x - context.cameraX) * 30 + outBufferA[count2] - 90, (y - context.cameraY) * 20 + cellFlags[count2] - 60);
                            return;
                        }
                    } else dataTable[4][cellHeads[y][x]] = 0;
                }
            }
    }

    private void spawnEffect(byte x, byte y, byte offX, byte offY, int i) {
            // The window reaches 3 cells left and 2 up of the view, so x - flagC + 3 and y - mode
            // + 2 are never negative.
            if (x < flagC - 3 || y < mode - 2 || x >= flagC + 8 || y >= mode + levelG) {
                return;
            }
            for (byte slot = 0; slot < 50; slot++) {
                if (effectData[1][slot] == -1) // free slot
                {
                    effectData[1][slot] = 0;

                    effectData[0][slot] = (byte) i;
                    effectData[2][slot] = (byte) (x - flagC + 3);
                    effectData[3][slot] = (byte) (y - mode + 2);
                    // Offsets jitter by -1..+1 from the tick, and the y jitter is taken 7 ticks
                    // later.
                    effectData[4][slot] = (byte) (offX - 1 + (context.tick & 0xFFFF) % 3);
                    effectData[5][slot] = (byte) (offY - 1 + ((context.tick - 7) & 0xFFFF) % 3);
                    effectData[6][slot] = effectHeads[effectData[3][slot]][effectData[2][slot]]; // put our after the currently displayed one
                    effectHeads[effectData[3][slot]][effectData[2][slot]] = slot; // and become that one
                    return;

                }
            }

    }

    /**
     * A slot advances only on ticks whose low 4 bits equal its own, so about once every 16 ticks.
     * A visible entry at frame 29 holds its frame.
     */
    private void advanceProjectiles()
    {
            for (byte slot = 1; slot < 90; slot++) {
                if (dataTable[4][slot] < 0) {
                    continue;
                }
                if (!((slot & 0xF) != (context.tick & 0xF) || ((dataTable[4][slot] + 1) % 30 == 0 /* cycle end for 2 animation style, cycle start for the other */ && dataTable[0][slot] >= flagC && dataTable[0][slot] < flagC + 8 && dataTable[1][slot] >= mode && dataTable[1][slot] < mode + levelG))) {
                    dataTable[4][slot]++; // next frame
                    if (dataTable[4][slot] >= 30)
                    {
                        // Mobile kinds end after running through their band. Fixed effects climb
                        // one kind per cycle and are freed on reaching 9.
                        if (dataTable[5][slot] < 6 && dataTable[6][slot] >= bandEdges[dataTable[5][slot] + 1] - bandEdges[dataTable[5][slot]] || dataTable[5][slot] == 9) {
                            dataTable[4][slot] = -1; // state to free


                            if (cellHeads[dataTable[1][slot]][dataTable[0][slot]] != slot) {
                                byte prev = cellHeads[dataTable[1][slot]][dataTable[0][slot]];
                                while (cellLinks[prev] != 0) {
                                    if (cellLinks[prev] == slot) {
                                        cellLinks[prev] = cellLinks[slot];
                                        break;
                                    }
                                    prev = cellLinks[prev]; // else iterate
                                }
                            } else {
                                cellHeads[dataTable[1][slot]][dataTable[0][slot]] = cellLinks[slot];
                            }
                            // actual removal
                            cellLinks[slot] = 0;
                        } else {
                            dataTable[4][slot] = 0; // restart
                            if (dataTable[5][slot] < 6) // mobile projectiles
                            {
                                dataTable[6][slot]++;
                            } else // fixed effect
                            {
                                dataTable[5][slot]++;
                                dataTable[6][slot] = (byte) ((context.tick & 0xFFFF) % (bandEdges[dataTable[5][slot] + 1] - bandEdges[dataTable[5][slot]]));
                            }
                        }
                    }
                }
            }
    }

    private void advanceEffects()
    {
            for (byte slot = 0; slot < 50; slot++) {
                if (effectData[1][slot] == -1) {
                    continue;
                }

                // The counter is compared with the sprite count of its animation from
                // animationFrames rows 5 and 6.
                if ((++effectData[1][slot]) > (context.animationFrames[6][effectData[0][slot]] - context.animationFrames[5][effectData[0][slot]])) // last data sprite
                {
                    effectData[1][slot] = -1; // state to free

                    if (effectHeads[effectData[3][slot]][effectData[2][slot]] != slot) {
                        byte prev = effectHeads[effectData[3][slot]][effectData[2][slot]];
                        while (effectData[6][prev] >= 0) {
                            if (effectData[6][prev] == slot) {
                                effectData[6][prev] = effectData[6][slot];
                                break;
                            }
                            prev = effectData[6][prev]; // else iterate
                        }
                    } else {
                        effectHeads[effectData[3][slot]][effectData[2][slot]] = effectData[6][slot];
                    }
                    effectData[6][slot] = (byte) -1; // free ranks
                }

            }
    }

    /**
     * Hits every unit or wall in a square of radius r around (x, y). Damage falls off by the table
     * entry at |k|*(r+1)+|j|.
     */
    private void applyAreaDamage(byte x, byte y) {
            int dmg, i_x, ny;
            for (int j = -lookupTable[offsets[80] + currentLevel]; j <= lookupTable[offsets[80] + currentLevel]; j++) {
                for (int k = -lookupTable[offsets[80] + currentLevel]; k <= lookupTable[offsets[80] + currentLevel]; k++) {
                    i_x = x + j;
                    ny = y + k;
                    if (i_x >= 0 && ny >= 0 && i_x < this.mapWidth && ny < this.mapHeight) {
                        if (((boardCells[ny][i_x] >= 1 && boardCells[ny][i_x] <= 100) || ((-boardCells[ny][i_x] >= 1 && -boardCells[ny][i_x] <= 100)) || (boardCells[ny][i_x] >= 1001 && boardCells[ny][i_x] <= 1200))) {
                            dmg = getDefense(boardCells[ny][i_x]);
                            int damage = lookupTable[offsets[79] + currentLevel] * lookupTable[offsets[81 + currentLevel] + Math.abs(k) * (lookupTable[offsets[80] + currentLevel] + 1) + Math.abs(j)] / 12;
                            // Defense takes the weaker of a 10%-per-point cut and a flat
                            // subtraction, with a minimum of 1. For 40 with defense 3 that is
                            // min(28, 37) = 28. Target 0 and type 22 block retaliation.
                            resolveCombat(boardCells[ny][i_x], 0, 22, Math.max(Math.min(damage * (10 - dmg) / 10, damage - dmg), 1), i_x, ny);
                        }

                    }
                }
            }
            spawnEffect(x, y, (byte) 0, (byte) 0, stepTable[modeTable[currentLevel]] + (nextRandom(10) & 0xFFFF) % (stepTable[modeTable[currentLevel] + 1] - stepTable[modeTable[currentLevel]]));

            advanceProjectile(x, y, (byte) 0, (byte) 0);


            return;

    }

    final void processCommands() {
            context.progressMarker = 500010;
            while (commandIndex < commandCount) {
                // Commands run strictly in order. The first one not yet due stops the loop, and
                // its delay counts from when the previous command actually ran.
                if (context.tick >= (lastCommandTick + ((commandQueue[4][commandIndex] & 0xFF) * 10))) {
                    context.progressMarker = 500050;
                    new StringBuffer().append(" Command ").append(commandIndex).append(" = ").append(commandQueue[0][commandIndex]).append(" ").append(commandQueue[5][commandIndex]).append(" ").append(commandQueue[3][commandIndex]).append(" ").append(commandQueue[1][commandIndex]).append(" ").append(commandQueue[2][commandIndex]).append(" made on tick ").append(context.tick).toString();

                    executeCommand();
                    commandIndex++;
                    lastCommandTick = context.tick;
                } else
                    break;
            }
            context.progressMarker = 500080;

    }

    private void executeCommand() {
            int currentRace, forX, forY, k, band;


            context.progressMarker = 500051;
            switch (commandQueue[0][commandIndex]) {
                case 24:
                    context.progressMarker = 500056;

                    commandArg = commandQueue[3][commandIndex];
                    if (commandArg == 2) {
                        // checksum.sum carries endState as (endState + 6) << 2. The old term is
                        // removed before the change and the new one added after, or verifySum
                        // fails.
                        checksum.sum -= ((endState + 6) << 2);

                        endState = 1;
                        checksum.sum += ((endState + 6) << 2);
                        checksum.verifySum(32);
                        return;
                    }

                    break;
                case 25: // contains money rates
                    context.progressMarker = 500057;
                    commandArg2 = commandQueue[3][commandIndex];

                    costGrid[0][4] += (commandQueue[1][commandIndex] & 0xFF) * 10;
                    new StringBuffer().append("Money 0 init + ").append((commandQueue[1][commandIndex] & 0xFF) * 10).append(" = ").append(costGrid[0][4]).toString();
                    costGrid[1][4] += (commandQueue[2][commandIndex] & 0xFF) * 10;
                    new StringBuffer().append("Money 1 init + ").append((commandQueue[2][commandIndex] & 0xFF) * 10).append(" = ").append(costGrid[1][4]).toString();

                    // Both amounts are unsigned bytes times 10, so 0..2550. They enter the sum
                    // with weights 4 and 11.
                    checksum.sum += ((int) ((commandQueue[1][commandIndex] & 0xFF) * 10)) << 2;
                    checksum.sum += ((int) ((commandQueue[2][commandIndex] & 0xFF) * 10)) * 11;
                    checksum.verifySum(33);
                    return;
                case 27:
                    context.progressMarker = 500059;

                    currentRace = commandQueue[5][commandIndex] < 3 ? 0 : 1;
                    // Argument 3 packs forX = a % 3, forY = (a % 30) / 3 (0..9) and band = a / 30.
                    forX = commandQueue[3][commandIndex] % 3;
                    forY = (commandQueue[3][commandIndex] % 30) / 3; // range
                    band = (commandQueue[3][commandIndex] / 30);

                    // band 0 runs index 0 and 1, band 1 only 0, band 2 only 1, and band 3 none.
                    for (index = band / 2; index < 2 - (band & 1); index++) {
                        k = 128 + (currentRace << 2) + (index << 1);
                        for (count2 = 0; count2 < lookupTable[offsets[126 + index] + forX]; count2++) {
                            findEmptyCell(127, commandQueue[1][commandIndex], commandQueue[2][commandIndex]);
                            byte value = lookupTable[offsets[k] + lookupTable[offsets[k + 1] + forY] + (nextRandom(-1) & 0xFFFF) % (lookupTable[offsets[k + 1] + forY + 1] - lookupTable[offsets[k + 1] + forY])];
                            // The search keeps the highest candidate level not above the rolled
                            // value. Without one, it falls back to race * 7.
                            int bestLevel = currentRace * 7;
                            for (int unitClass = currentRace * 3 + 1; unitClass <= currentRace * 3 + 2; unitClass++) {
                                for (int pos = lookupTable[offsets[108 + (unitClass << 1)] + checksum.unitLevels[unitClass]]; pos < lookupTable[offsets[108 + (unitClass << 1)] + checksum.unitLevels[unitClass] + 1]; pos++) {
                                    byte candidate = lookupTable[offsets[107 + (unitClass << 1)] + pos];
                                    if (candidate <= value && bestLevel < candidate) {
                                        bestLevel = candidate;
                                    }
                                }
                            }

                            spawnUnit(actionBuf[bestLevel], cursorX, cursorY, currentRace, commandQueue[5][commandIndex], 0);
                        }
                    }
                    break;
                case 29:
                    context.progressMarker = 500061;

                    loopFlagI = commandQueue[3][commandIndex];

                    // An idle primary timer (negative) starts first. Only otherwise is the
                    // secondary one restarted.
                    if (checksum.primaryTimer < 0) {
                        checksum.primaryTimer = 50;
                        return;
                    }
                    checksum.secondaryTimer = 50;
                    break;
                default:
                    break;
            }

    }

    final void applyTechLevel(int level) {

            checksum.techLevel = level;
            // Same pattern as the end state: remove the old mask and level terms, change them,
            // re-add them, then verify.
            checksum.sum -= (completedMask + 4) * 3;
            checksum.sum -= (checksum.unitLevels[0] << 1) + (checksum.unitLevels[2] * 3) + (checksum.unitLevels[3] * 6) + (checksum.unitLevels[5] << 1);
            switch (level) {
                // 21 sets extra mask bits, then falls through to 20 for the unit levels.
                case 21:
                    completedMask |= 0x2000;
                    completedMask |= 0x4000;
                    completedMask |= 0x2000000000L;
                    completedMask |= 0x4000000000L;
                    // falls through
                case 20:

                    checksum.unitLevels[0] = 2;
                    checksum.unitLevels[3] = 3;
                    checksum.unitLevels[5] = checksum.unitLevels[2] = 1;

                    break;
                case 22:
                    completedMask |= 0x7080;

                    completedMask |= 0x7000000000L;
                    checksum.unitLevels[0] = 2;
                    checksum.unitLevels[3] = 3;
                    checksum.unitLevels[5] = checksum.unitLevels[2] = 1;
                    break;
                case 23:
                    completedMask |= 0x117f80;
                    completedMask |= 0x157f00000000L;
                    checksum.unitLevels[0] = 0;
                    checksum.unitLevels[3] = 0;
                    checksum.unitLevels[5] = checksum.unitLevels[2] = 0;
                    break;
                default:
                    break;
            }

            checksum.sum += (completedMask + 4) * 3;
            checksum.sum += (checksum.unitLevels[0] << 1) + (checksum.unitLevels[2] * 3) + (checksum.unitLevels[3] * 6) + (checksum.unitLevels[5] << 1);

            checksum.verifySum(36);

    }



}
