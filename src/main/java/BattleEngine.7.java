import java.util.Random;

public final class BattleEngine {

    byte mapWidth, mapHeight;
    byte mode;

    private byte[] candidatePos = new byte[6];
    private byte[][][] candidateBits = new byte[3][2][96];
    byte[] outBufferA = new byte[400], ageTicks = new byte[400], outBufferF = new byte[400];
    byte[] bandEnergy = new byte[60];
    private byte[] flags = new byte[2];

    long occupiedMask, completedMask;

    /**
     * Non-zero once one side has lost: 1 when the opponent's side is wiped out, 2 when the player's is.
     */
    byte endState;

    /**
     * Offset of the unit currently being processed.
     */
    private int currentCell, threshold, activeSide;

    byte[][] commandQueue = new byte[6][0x64];
    private byte commandArg, commandArg2;

    byte loopFlagI;

    Random random;

    /**
     * The free cell last found by findEmptyCell.
     */
    private int cursorX, cursorY;
    int moveCount;

    AppContext context;

    ChatScreen checksum;

    private byte[] lookupTable;
    private short[] offsets, costTable, boundsIndex;
    private short[][] boardCells;
    /**
     * Per-unit fields are stored in columns of 101 bytes, so field k of slot s sits at s + k*101.
     * Slots 1-50 belong to side 0 and slots 51-100 to side 1. A zero at s+1616 marks the slot
     * free, and both spawnUnit and removeUnit rely on that.
     */
    private byte[] cellData;
    private short[][] costGrid;
    private byte[][] branchGrid;
    private byte[][] costTable2;
    private byte[][] contextBytes;

    /**
     * Places a new unit of the given type in the first free slot of the group; returns the slot or -1.
     */
    private int spawnUnit(byte type, int x, int y, int group, int strength, int field) {
        // Each side holds at most 50 units, which matches its 50 slots.
        if (costGrid[group][0] >= 50)
        {
            return -1;
        }
        for (byte slot = (byte) ((group * 50) + 1); slot <= (group + 1) * 50; slot++) {
            if (cellData[slot + 1616] == 0)
            {
                // A new unit's destination starts at its own position.
                cellData[slot + 1717] = cellData[slot] = (byte) x;
                cellData[slot + 1818] = cellData[slot + 101] = (byte) y;
                cellData[slot + 202] = 0;
                cellData[slot + 303] = 0;
                cellData[slot + 2323] = type;
                cellData[slot + 1616] = lookupTable[offsets[53] + type];
                // One random facing in 0-7 is copied into all six direction fields.
                cellData[slot + 909] = cellData[slot + 808] = cellData[slot + 707] = cellData[slot + 606] = cellData[slot + 505] = cellData[slot + 404] = (byte) ((nextRandom(0)) & 7);
                cellData[slot + 1111] = 0;
                cellData[slot + 1212] = cellData[slot + 1313] = cellData[slot + 1414] = 0;
                cellData[slot + 3535] = -1;
                cellData[slot + 4545] = 0;
                cellData[slot + 2222] = cellData[slot + 2121] = cellData[slot + 2020] = cellData[slot + 1919] = cellData[slot + 5050] = cellData[slot + 4949] = 0;
                // Every spawn takes a fresh serial. processUnitTurn compares it with the serial
                // saved at targeting time to tell a reused slot apart from the original unit.
                cellData[slot + 3030] = context.nextUnitSerial;
                context.nextUnitSerial++;
                cellData[slot + 2424] = 0;
                cellData[slot + 1515] = 0;
                cellData[slot + 4848] = (byte) strength;
                cellData[slot + 2727] = cellData[slot + 2626] = cellData[slot + 2525] = 0;
                cellData[slot + 5151] = -1;
                cellData[slot + 2828] = 0;
                cellData[slot + 2929] = 0;
                boardCells[y][x] = (short) slot;
                costGrid[group][0]++;
                // Every change to costGrid[side][k] is mirrored into stateHash with the weight
                // ((side + k) * 7) % 13 + 2, then checked by validateHash. For the unit count (k =
                // 0) the weight is 2 for side 0 and 9 for side 1. Any edit to costGrid without the
                // matching hash update makes validateHash fail.
                checksum.stateHash += 1 * (((group * 7) % 13) + 2);
                checksum.validateHash(3);
                addToBucket(slot);
                return slot;
            }
        }
        return -1;
    }

    /**
     * Spirals outward from (ox, oy) for up to the given number of rings, looking for a free cell;
     * stores the first one found in cursorX and cursorY.
     */
    private boolean findEmptyCell(int rotation, int ox, int oy) {
        // The search starts one ring out and never tests the origin itself. Ring 1 visits
        // (+1,0),(+1,+1), and ring 2 visits (0,+1),(-1,+1),(-1,0),(-1,-1). Cells off the map are
        // skipped without ending the walk.
        byte ring = 0;
        byte sign = 1;
        byte[] offset = new byte[2];
        while (ring < rotation) {
            ring++;
            for (byte axis = 0; axis < 2; ++axis)
					for (byte steps = 0; steps < ring; ++steps) {
						offset[axis] += sign;
						if (((ox + offset[0]) < 0) || ((ox + offset[0]) >= mapWidth)
								|| ((oy + offset[1]) < 0)
								|| ((oy + offset[1]) >= mapHeight)) {
						} else if ((boardCells[(oy + offset[1])][(ox
								+ offset[0])] == 0)
								|| ((boardCells[(oy + offset[1])][(ox + offset[0])] >= 121)
										&& (boardCells[(oy + offset[1])][(ox
												+ offset[0])] <= 123))) {
							cursorX = (ox + offset[0]);
							cursorY = (oy + offset[1]);
							return true;
						}
					}
            sign = (byte) (-sign);
        }
        return false;
    }

    /**
     * Removes a unit from its slot and the board, then awards points and money to the other side.
     */
        private void removeUnit(int slot, boolean silent) {
            int side = (slot - 1) / 50;
            cellData[slot + 1616] = 0;
            // Clear the board only if the cell still points at this slot. With the 8 flag set the
            // cell becomes 127 instead of the saved value.
            if (boardCells[cellData[slot + 101]][cellData[slot + 0]] == slot)
            {
                boardCells[cellData[slot + 101]][cellData[slot + 0]] = (cellData[slot + 2828] & 8) == 0 ? (short) cellData[slot + 4949] : 127;
            }
            if ((cellData[slot + 2828] & 16) != 0) {
                int occupant;
                // The neighbour cell in the unit's facing direction is looked up with dx at table
                // index facing and dy at facing + 8. A 127 there is restored from the saved cell
                // value; an enemy unit there loses its 8 flag.
                if ((occupant = boardCells[cellData[slot + 101] + lookupTable[offsets[1] + 8 + cellData[slot + 404]]][cellData[slot + 0] + lookupTable[offsets[1] + cellData[slot + 404]]]) == 127) {
                    boardCells[cellData[slot + 101] + lookupTable[offsets[1] + 8 + cellData[slot + 404]]][cellData[slot + 0] + lookupTable[offsets[1] + cellData[slot + 404]]] = cellData[slot + 5050];
                } else if (occupant > ((side ^ 1) * 50) && occupant <= (((side ^ 1) + 1) * 50)) {
                    cellData[occupant + 2828] &= ~(8);
                }
            }
            checksum.stateHash -= 1 * ((side * 7) % 13 + 2);
            costGrid[side][0]--;
            checksum.validateHash(10);

            if (slot > (context.playerSide * 50) && slot <= ((context.playerSide + 1) * 50)) {
            	// drop the unit from every group list it belongs to
            	for (int bit = 0; bit <= 4; bit++) {
	                if ((cellData[slot + 2929] & (1 << bit)) != 0) {
	                	// Index 50 of each group list holds its length. Entries are shifted down,
	                	// so the remaining order is kept.
	                	for (int i = 0; i < branchGrid[bit][50]; i++) {
	                		if (branchGrid[bit][i] == slot) {
	                			for (; i < branchGrid[bit][50] - 1; i++) {
	                				branchGrid[bit][i] = branchGrid[bit][i + 1];
	                			}
	                			branchGrid[bit][50]--;
	                			if (bit > 0) {
		                			checksum.groupCursors[bit - 1] = 0;
		                			// An emptied group can no longer stay selected.
		                			if (checksum.selectedGroup == bit) {
		                				if (branchGrid[bit][50] <= 0) {
			                				checksum.selectedGroup = 0;
		                				}
		                			}
	                			}
	                			break;
	                		}
	                	}
	                }
                }
            	checksum.groupCursors[4] = 0;
            }

            // Kill points scale with how far the dead unit stood from the killer's two bases,
            // relative to the distance between the two sides' first bases. For example, value 10
            // and a distance sum of 20 over a base gap of 10 gives 30 * 20 / 20 = 30.
            int gainA = (lookupTable[offsets[54] + cellData[slot + 2323]] * 3) * (Math.abs(cellData[slot + 0] - checksum.basePositions[(side ^ 1)][0][0]) + Math.abs(cellData[slot + 101] - checksum.basePositions[(side ^ 1)][0][1]) + Math.abs(cellData[slot + 0] - checksum.basePositions[(side ^ 1)][1][0]) + Math.abs(cellData[slot + 101] - checksum.basePositions[(side ^ 1)][1][1])) / (2 * (Math.abs(checksum.basePositions[side][0][0] - checksum.basePositions[(side ^ 1)][0][0]) + Math.abs(checksum.basePositions[side][0][1] - checksum.basePositions[(side ^ 1)][0][1])));
            checksum.points[(side ^ 1)] += gainA;
            checksum.killPoints[(side ^ 1)] += gainA / 2;
            new StringBuffer().append("UN POINTS[").append(side ^ 1).append("] = ").append(checksum.killPoints[side ^ 1]).append(", ").append(checksum.points[side ^ 1]).toString();
            // The shift binds after the addition, so this adds 2 * (gainA + gainA / 2), which is
            // the weight 2 for each point and each kill point just awarded.
            checksum.stateHash += gainA + gainA / 2 << 1;
            checksum.validateHash(11);
            int gainB = (lookupTable[offsets[55] + cellData[slot + 2323]] * 3) * (Math.abs(cellData[slot + 0] - checksum.basePositions[(side ^ 1)][0][0]) + Math.abs(cellData[slot + 101] - checksum.basePositions[(side ^ 1)][0][1]) + Math.abs(cellData[slot + 0] - checksum.basePositions[(side ^ 1)][1][0]) + Math.abs(cellData[slot + 101] - checksum.basePositions[(side ^ 1)][1][1])) / (2 * (Math.abs(checksum.basePositions[side][0][0] - checksum.basePositions[(side ^ 1)][0][0]) + Math.abs(checksum.basePositions[side][0][1] - checksum.basePositions[(side ^ 1)][0][1])));
            checksum.stateHash -= checksum.points[side] << 1;
            checksum.points[side] -= gainB;
            new StringBuffer().append("POINTS[").append(side).append("] = ").append(checksum.points[side]).toString();
            checksum.stateHash += checksum.points[side] << 1;
            checksum.validateHash(12);
            if (side == context.playerSide) {
                // Remove the old money-scaled totals (k = 9) from the hash before they change, and
                // add them back afterwards. For side 0 the weight is (9 * 7) % 13 + 2 = 13; for
                // side 1 it is 7.
                checksum.stateHash -= costGrid[context.playerSide][9] * (((context.playerSide + 9) * 7) % 13 + 2);
                checksum.stateHash -= costGrid[context.playerSide ^ 1][9] * ((((context.playerSide ^ 1) + 9) * 7) % 13 + 2);
                costGrid[context.playerSide][7]++;
                costGrid[context.playerSide][9] -= lookupTable[offsets[55] + cellData[slot + 2323]];
                costGrid[context.playerSide ^ 1][5]++;
                costGrid[context.playerSide ^ 1][9] += lookupTable[offsets[54] + cellData[slot + 2323]];
                checksum.stateHash += 1 * (((context.playerSide + 7) * 7) % 13 + 2);
                checksum.stateHash += costGrid[context.playerSide][9] * (((context.playerSide + 9) * 7) % 13 + 2);
                checksum.stateHash += 1 * ((((context.playerSide ^ 1) + 5) * 7) % 13 + 2);
                checksum.stateHash += costGrid[context.playerSide ^ 1][9] * ((((context.playerSide ^ 1) + 9) * 7) % 13 + 2);
                checksum.validateHash(13);
            } else {
                checksum.stateHash -= costGrid[context.playerSide][9] * (((context.playerSide + 9) * 7) % 13 + 2);
                checksum.stateHash -= costGrid[context.playerSide ^ 1][9] * ((((context.playerSide ^ 1) + 9) * 7) % 13 + 2);
                costGrid[context.playerSide][5]++;
                costGrid[context.playerSide][9] += lookupTable[offsets[54] + cellData[slot + 2323]];
                costGrid[context.playerSide ^ 1][7]++;
                costGrid[context.playerSide ^ 1][9] -= lookupTable[offsets[55] + cellData[slot + 2323]];
                checksum.stateHash += 1 * (((context.playerSide + 5) * 7) % 13 + 2);
                checksum.stateHash += costGrid[context.playerSide][9] * (((context.playerSide + 9) * 7) % 13 + 2);
                checksum.stateHash += 1 * ((((context.playerSide ^ 1) + 7) * 7) % 13 + 2);
                checksum.stateHash += costGrid[context.playerSide ^ 1][9] * ((((context.playerSide ^ 1) + 9) * 7) % 13 + 2);
                checksum.validateHash(14);
            }
            short oldMoney = costGrid[(side ^ 1)][4];
            // Money is clamped to 0-30000. The hash then uses the clamped difference, not the raw
            // award, so the stored value and the hash stay in step.
            costGrid[(side ^ 1)][4] = (short) clampValue(costGrid[side ^ 1][4] + costTable[boundsIndex[5] + cellData[slot + 2323]] * flags[side ^ 1] / 100, 0, 0x7530);
            int moneyDelta = costGrid[(side ^ 1)][4] - oldMoney;
            new StringBuffer().append("Money ").append(side ^ 1).append(" unit kill + ").append(costTable[boundsIndex[5] + cellData[slot + 2323]] * flags[side ^ 1] / 100).append(" = ").append(costGrid[side ^ 1][4]).toString();
            checksum.stateHash += moneyDelta * ((((side ^ 1) + 4) * 7) % 13 + 2);
            checksum.validateHash(15);
            // endState is hashed as (endState + 6) << 2. The old term is removed here and the new
            // one added after the checks.
            checksum.stateHash -= (endState + 6) << 2;
            if (endState == 0) {
                // With no win rule set (argument 0), a side loses once it has no units left and at
                // most 7 buildings.
                if ((side != context.playerSide) && (commandArg == 0) && (costGrid[side][0] <= 0) && (costGrid[side][1] <= 7)) {
                    endState = 1;
                }
                if ((side == context.playerSide) && (commandArg2 == 0) && (costGrid[side][0] <= 0) && (costGrid[side][1] <= 7)) {
                    endState = 2;
                }
            }
            checksum.stateHash += (endState + 6) << 2;
            checksum.validateHash(16);
        }

    /**
     * Destroys a building, clears its cells on the board and awards points to the other side.
     */
private void destroyUnit(int slot) {
        int side = (slot - 1) / 50;
        cellData[slot + 5454] = 0;
        if ((cellData[slot + 5656] == 4 || cellData[slot + 5656] == 12) && cellData[slot + 6868] >= 0) {
            checksum.stateHash -= (((occupiedMask + 3) << 1));
            occupiedMask &= ~(1L << (cellData[6868 + currentCell]));
            checksum.stateHash += (((occupiedMask + 3) << 1));
            checksum.validateHash(39);
        }
        for (int x = cellData[slot + 6464]; x < cellData[slot + 6464] + context.buildingStats[19][cellData[slot + 5656]]; x++) {
            for (int y = cellData[slot + 6363]; y < cellData[slot + 6363] + context.buildingStats[18][cellData[slot + 5656]]; y++) {
                boardCells[x][y] = 0;
            }
        }
        costGrid[side][1]--;
        checksum.stateHash -= 1 * (((side + 1) * 7) % 13 + 2);
        checksum.validateHash(4);
        updateGroup(side);
        checksum.eventCode = 4;
        if (side == context.playerSide) {
            costGrid[context.playerSide][8]++;
            costGrid[context.playerSide ^ 1][6]++;
            checksum.stateHash += 1 * (((context.playerSide + 8) * 7) % 13 + 2);
            checksum.stateHash += 1 * ((((context.playerSide ^ 1) + 6) * 7) % 13 + 2);
            checksum.validateHash(5);
        } else {
            costGrid[context.playerSide][6]++;
            costGrid[context.playerSide ^ 1][8]++;
            checksum.stateHash += 1 * ((context.playerSide + 6) * 7) % 13 + 2;
            checksum.stateHash += 1 *  (((context.playerSide ^ 1) + 8) * 7) % 13 + 2;
            checksum.validateHash(6);
        }
        // A destroyed building gives the other side 200 points and 100 kill points, which hashes
        // as (200 + 100) * 2 = 600. The loser gives up 100 points.
        checksum.points[(side ^ 1)] += 200;
        checksum.killPoints[(side ^ 1)] += 100;
        new StringBuffer().append("BU POINTS[").append(side ^ 1).append("] = ").append(checksum.killPoints[side ^ 1]).append(", ").append(checksum.points[side ^ 1]).toString();
        checksum.stateHash += 600;
        checksum.validateHash(7);
        checksum.stateHash -= checksum.points[side] << 1;
        checksum.points[side] -= 100;
        new StringBuffer().append("POINTS[").append(side).append("] = ").append(checksum.points[side]).toString();
        checksum.stateHash += checksum.points[side] << 1;
        checksum.validateHash(8);
        checksum.stateHash -= (endState + 6) << 2;
        if (endState == 0) {
            if (side != context.playerSide)
            {
                if (commandArg == 0 && costGrid[side][0] <= 0 && costGrid[side][1] <= 7)
                {
                    endState = 1;
                }
                if (commandArg == 1)
                {
                    endState = 1;
                    for (int scanSlot = (side * 50) + 1; scanSlot <= (side + 1) * 50; scanSlot++)
                    {
                        // Adding 1 before masking maps a byte of -1 to 0 and 0 to 1, so "> 1"
                        // means the building is neither empty nor -1. Rule 1: the side loses
                        // unless such a building of a qualifying type remains.
                        if ((cellData[scanSlot + 5454] + 1 & 0xFF) > 1 && lookupTable[offsets[106] + cellData[scanSlot + 5656]] % 3 == 0)
                        {
                            endState = 0;
                            break;
                        }
                    }
                }
                // Rule above 50: the first (argument - 50) building slots of the side are checked,
                // so 53 checks three slots. Losing any one of them loses the match.
                if (commandArg > 50)
                {
                    for (int scanSlot = (side * 50) + 1; scanSlot <= ((side * 50) + commandArg) - 50; scanSlot++)
                    {
                        if ((cellData[scanSlot + 5454] + 1 & 0xFF) <= 1)
                        {
                            endState = 1;
                            break;
                        }
                    }
                }
            }
            if (side == context.playerSide)
            {
                if (commandArg2 == 0 && costGrid[side][0] <= 0 && costGrid[side][1] <= 7)
                {
                    endState = 2;
                }
                if (commandArg2 == 1)
                {
                    endState = 2;
                    for (int scanSlot = (side * 50) + 1; scanSlot <= (side + 1) * 50; scanSlot++)
                    {
                        if ((cellData[scanSlot + 5454] + 1 & 0xFF) > 1 && lookupTable[offsets[106] + cellData[scanSlot + 5656]] % 3 == 0)
                        {
                            endState = 0;
                            break;
                        }
                    }
                }
                if (commandArg2 > 50)
                {
                    for (int scanSlot = side * 50 + 1; scanSlot <= ((side * 50) + commandArg2) - 50; scanSlot++)
                    {
                        if ((cellData[scanSlot + 5454] + 1 & 0xFF) <= 1)
                        {
                            endState = 2;
                            break;
                        }
                    }
                }
            }
        }
        checksum.stateHash += (endState + 6) << 2;
        checksum.validateHash(9);
    }

    /**
     * Checks whether the current unit's target (unit 0) or weapon target (unit > 0) is still valid;
     * clears it and returns false if not.
     */
    private boolean processUnitTurn(int unit) {
        int pairBits = 0;
        if (unit > 0) {
            pairBits = getPairBits(unit);
        }
        // A positive target value is a unit slot and uses the unit columns. Zero or a negative
        // value is a building index and uses the building columns.
        final int offsetA = ((byte) (cellData[1919 + (unit * 101) + currentCell]) > 0) ? 0 : 5252;
        final int offsetB = ((byte) (cellData[1919 + (unit * 101) + currentCell]) > 0) ? 101 : 5353;
        final int offsetC = ((byte) (cellData[1919 + (unit * 101) + currentCell]) > 0) ? 1616 : 5454;
        final int offsetD = ((byte) (cellData[1919 + (unit * 101) + currentCell]) > 0) ? 3030 : 5858;
        final int magnitude = Math.abs((byte) (cellData[1919 + (unit * 101) + currentCell]));
        final boolean farEnough = ((lookupResidual(cellData[0 + currentCell], cellData[101 + currentCell])) >> 3) <= costTable2[(1)][cellData[2323 + currentCell]];
        final int neighborScore = evaluateNeighbor(unit);
        final boolean intersectionUniq = neighborScore <= costTable2[(1)][cellData[2323 + currentCell]];
        if ((unit == 0) && intersectionUniq) {
            if ((magnitude <= 0x64) && (offsetA == 0)) {
                cellData[1717 + currentCell] = cellData[offsetA + magnitude];
                cellData[1818 + currentCell] = cellData[offsetB + magnitude];
            }
            threshold = costTable2[(3)][cellData[2323 + currentCell]];
        }
        if (unit == 0) {
            if (intersectionUniq) {
                activeSide = neighborScore;
            }
        }
        if ((cellData[1919 + currentCell]) == 127 && ((unit > 0) && neighborScore > contextBytes[1][lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + (unit - 1)]]))
        {
            cellData[2828 + currentCell] &= ~(1 << (unit - 1));
            cellData[1515 + currentCell] = 0;
            cellData[1919 + (unit * 101) + currentCell] = cellData[1919 + currentCell] = 0;
            return false;
        }
        // A value of 126 marks a board-cell target, which is valid only while that cell holds
        // 1001-1200.
        if ((magnitude == 126 && (
                    ((unit > 0) && (
                        (neighborScore > contextBytes[1][lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + (unit - 1)]])
                        ||
                        ((cellData[1414 + currentCell] == 1) && (!isWithinRange(pairBits, unit)))
                    ))
                    || boardCells[cellData[1818 + currentCell]][cellData[1717 + currentCell]] < 1001
                    || boardCells[cellData[1818 + currentCell]][cellData[1717 + currentCell]] > 1200
                ))
                || ((magnitude <= 0x64) && (
                    (
                        (((byte) (cellData[offsetC + magnitude]) + 1 & 0xFF) <= 1 || cellData[3131 + (unit * 101) + currentCell] != cellData[offsetD + magnitude])
                        &&
                        (intersectionUniq || cellData[1515 + currentCell] <= 0)
                    )
                    || ((farEnough) && (!intersectionUniq))
                    || ((unit > 0 || ((0x1C000 & (1 << cellData[2323 + currentCell])) != 0) || (cellData[2828 + currentCell] & 0x40) != 0)
                        && ((neighborScore > ((unit > 0) ? contextBytes[1][lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + (unit - 1)]] : costTable2[(3)][cellData[2323 + currentCell]]))
                            || (neighborScore <= ((0x10000 >> cellData[2323 + currentCell]) & 1))))
                    || ((unit > 0) && (cellData[1414 + currentCell] == 1) && (!isWithinRange(pairBits, unit)))
                ))) {
            if (unit > 0) {
                cellData[2828 + currentCell] &= ~(1 << (unit - 1));
            } else {
                cellData[1515 + currentCell] = cellData[1111 + currentCell] = 0;
                cellData[1717 + currentCell] = cellData[0 + currentCell];
                cellData[1818 + currentCell] = cellData[101 + currentCell];
                threshold = activeSide = 0;
            }
            cellData[1919 + (unit * 101) + currentCell] = 0;
            return false;
        } else if (unit != 0) {
            // Bit (unit - 1) of the 2828 flags is set once the weapon's facing matches the wanted
            // direction. While it is set, both facings follow the target directly.
            if ((cellData[2828 + currentCell] & (1 << (unit - 1))) == 0) {
                cellData[707 + ((unit - 1) * 101) + currentCell] = (byte) pairBits;
                if (cellData[404 + ((unit - 1) * 101) + currentCell] == cellData[707 + ((unit - 1) * 101) + currentCell]) {
                    cellData[2828 + currentCell] |= 1 << (unit - 1);
                }
            } else {
                cellData[404 + ((unit - 1) * 101) + currentCell] = (cellData[707 + ((unit - 1) * 101) + currentCell] = (byte) pairBits);
                // Together with the "< 14" test, only types 0-5 also turn the main facing.
                if (((0x403F & (1 << cellData[2323 + currentCell])) != 0) && cellData[1414 + currentCell] == 0 && cellData[2323 + currentCell] < 14) {
                    cellData[707 + currentCell] = cellData[404 + currentCell] = (byte) pairBits;
                }
            }
        }
        return true;
    }
}
