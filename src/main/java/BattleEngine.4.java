import java.util.Random;

public final class BattleEngine {

    byte mapWidth;          // map width
    byte mapHeight;         // map height
    byte flagC;

    short[] cellScores = new short[400];
    private byte[] candidatePos = new byte[6];

    private byte[] pendingCounts = new byte[3];

    private byte[][][] branchData = new byte[2][3][10];
    private byte phaseK, contextIndex;

    private byte mode2;
    private byte branchCount;

    byte[] cellFlags = new byte[400];
    byte[] ageTicks = new byte[400];
    byte[] cellTimers = new byte[400];
    byte[] cellStates = new byte[400];

    byte[][][] frameBuffer = new byte[2][4][400];

    private int head;

    // --- build table (60 entries) ---
    byte[] bandEnergy = new byte[60];       // build item per slot
    byte[] bandMask = new byte[60];       // remaining build count per slot
    byte[] sampleJ = new byte[60];       // owner cell index per slot (0 = unoccupied)
    byte[] levels = new byte[6];        // build time scale per building kind (value / 10)
    byte[] incomeBase = new byte[2];        // base income per player
    byte[] buildCost = new byte[2];        // build cost scale per player (value / 10)
    boolean[] activeFlags = new boolean[2];

    byte[] actionBuf = new byte[14];

    // --- bit flags ---
    long occupiedMask;           // bit n set once research item n is done
    long clock;
    long completedMask;

    // --- turn update state ---
    private int currentLevel, cooldown, channel, currentCell, columnIndex, activeSide;
    byte[][] commandQueue = new byte[6][100];
    int commandCount;

    private Random rng;
    Random random;

    private int     index, cursorX, cursorY;
    private int     bestX, bestY, bestCost2;

    GameContext context;
    GameScreen screen;

    private byte[] lookupTable;
    private short[] offsets;
    private short[] costTable, boundsIndex;
    private byte[] cellData;
    private short[][] costGrid;
    private byte[][] costTable2;
    private byte[][] contextBytes;
    boolean     finished; // set when a finished unit found no free tile

    // updates the three weapon slots and the animation frame of the unit at currentCell
    private void processUnits() {
        for (columnIndex = 0; columnIndex < 3; columnIndex++) {
            context.checkpoint = 508100;
            // Weapon slots are numbered from 1 for processUnitTurn.
            if (cellData[2020 + columnIndex * 101 + currentCell] != 0
                    && cellData[2525 + columnIndex * 101 + currentCell] == 0) {
                processUnitTurn(columnIndex + 1);
            }

            context.checkpoint = 508200;
            if (cellData[2020 + columnIndex * 101 + currentCell] != 0) {
                // Slot 0 turns only in phase 0; the other slots turn in any phase. All turn only
                // while current and wanted heading differ.
                if ((columnIndex > 0 || cellData[1414 + currentCell] == 0)
                        && cellData[ 404 + columnIndex * 101 + currentCell]
                        != cellData[ 707 + columnIndex * 101 + currentCell]) {
                    updateHeading(columnIndex);
                }

                // slot is firing: spawn a shot on the configured beats
                context.checkpoint = 508210;
                if ((cellData[2828 + currentCell] & 0x1 << columnIndex) != 0) {
                    byte kind = lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + columnIndex];
                    context.checkpoint = 508220;
                    // A limit of 0 fires once when the counter equals offsets[56]. Otherwise it
                    // fires every offsets[56] beats from 1 while below the limit: interval 3 and
                    // limit 10 fire at 1, 4 and 7. Kind 14 also fires at 2. The interval entry
                    // must be nonzero when a limit is set.
                    if ((lookupTable[offsets[57] + kind] == 0
                                    && cellData[2525 + columnIndex * 101 + currentCell] == lookupTable[offsets[56] + kind])
                            || (lookupTable[offsets[57] + kind] != 0
                                    && (cellData[2525 + columnIndex * 101 + currentCell] % lookupTable[offsets[56] + kind] == 1)
                                    && cellData[2525 + columnIndex * 101 + currentCell]
                                            < lookupTable[offsets[57] + kind])
                            || (kind == 14
                                    && cellData[2525 + columnIndex * 101 + currentCell] == 2)) {
                        context.checkpoint = 508230;
                        addParticle(cellData[0 + currentCell],
                                cellData[101 + currentCell],
                                cellData[202 + currentCell],
                                cellData[303 + currentCell],
                                cellData[2020 + columnIndex * 101 + currentCell],
                                currentCell, kind, cellData[3232 + columnIndex * 101 + currentCell],
                                0, -1);
                    }
                }
            }

            // idle secondary slots follow the main heading
            context.checkpoint = 508300;
            if (columnIndex > 0
                    && ((114688 >> cellData[2323 + currentCell] & 1) == 0)
                    && cellData[2020 + columnIndex * 101 + currentCell] == 0
                    && (cellData[2828 + currentCell] & 1 << columnIndex) == 0) {
                cellData[707 + columnIndex * 101 + currentCell] = cellData[404 + currentCell];
                if (cellData[707 + columnIndex * 101 + currentCell]
                        != cellData[404 + columnIndex * 101 + currentCell]) {
                    updateHeading(columnIndex);
                }
            }
        }

        // animation frame advances only while the unit stands still
        context.checkpoint = 508400;
        if (cellData[202 + currentCell] == 0
                && cellData[303 + currentCell] == 0) {
            // The frame wraps at the type's frame count, which must be nonzero. While moving it is
            // -1, so the next standstill starts at frame 0.
            cellData[2424 + currentCell] = (byte) ((cellData[2424 + currentCell] + 1)
                    % costTable2[0][cellData[2323 + currentCell]]);
        } else {
            cellData[2424 + currentCell] = (byte) -1;
        }

        context.checkpoint = 508500;
        if (this.currentLevel != -1) {
            cellData[4949 + currentCell] = 0;
            isPassable(cellData[currentCell],
                    cellData[currentCell + 101]);
        }

    }

    // top-level turn processor
    private void runTurn() {
        context.checkpoint = 511000;
        int income;

        // Every step truncates. With base 10, rate 50 and level 2: 100+50*2/100 = 101, then
        // 10*101/100 = 10, then 10*(20+5)/20 = 12 with a boost of 5.
        for (channel = 0; channel < 2; channel++) {
            // base income scaled by the player's bonus and active boost
            income = incomeBase[channel]
                    * (100 + this.screen.bonusRates[6]
                    * this.screen.bonusLevels[channel][5] / 100) / 100
                    * (20 + (this.screen.boostUntil[channel] >= context.tick
                    ? this.screen.boostValues[channel][15] : (byte) 0)) / 20;

            // Player 0 owns cells 1..50 and player 1 cells 51..100; cell 0 is never visited, so 0
            // can mean "none" in target and owner fields.
            currentCell = channel * 50 + 1;
            while (currentCell <= (channel + 1) * 50) {

                context.checkpoint = 512000;
                if (cellData[5454 + currentCell] != 0) {
                    // destroyed building: remove it on the second tick
                    if (cellData[5454 + currentCell] == (byte) -1) {
                        // 6565 counts ticks since destruction; the building is removed and its
                        // effect spawned exactly once, when it reaches 2.
                        cellData[6565 + currentCell]++;
                        context.checkpoint = 512100;
                        if (cellData[6565 + currentCell] == 2) {
                            context.checkpoint = 512200;
                            destroyUnit(currentCell);
                            context.checkpoint = 512300;
                            spawnProjectile(
                                    cellData[5252 + currentCell],
                                    cellData[5353 + currentCell],
                                    (byte) 0, (byte) 0,
                                    lookupTable[offsets[76] + cellData[5656 + currentCell]]);
                        }
                    } else {
                        context.checkpoint = 512400;
                        // Inactive and unfinished buildings skip targeting, production, research
                        // and income.
                        if (!tickProduction()) {
                            context.checkpoint = 513000;
                            byte item;
                            // A negative weapon code means the building does not shoot.
                            if ((item = lookupTable[offsets[71] + cellData[5656 + currentCell]])
                                    >= (byte) 0) {
                                byte code = item;
                                BattleEngine self = this;
                                context.checkpoint = 513100;
                                // Staggering by cell index spreads retargeting across ticks. The
                                // contextBytes[2] entry must be nonzero.
                                if ((self.context.tick + self.currentCell) % self.contextBytes[2][code] == 0) {
                                    // keep the current target only while it is still valid and in range
                                    self.context.checkpoint = 513200;
                                    if (self.cellData[5757 + self.currentCell] != (byte) 0) {
                                        byte code2 = code;
                                        BattleEngine self1 = self;
                                        byte sign;
                                        // A positive target is a unit index, a negative one a
                                        // building index. The two cases read the unit tables
                                        // (1616, 3030) or the building tables (5454, 5858).
                                        int slot = (sign = self.cellData[5757 + self1.currentCell]) > 0 ? 1616 : 5454;
                                        int sideSlot = sign > 0 ? 3030 : 5858;
                                        int absSign = Math.abs(sign);
                                        // (hp+1)&0xff > 1 rejects both 0 and the destroyed marker
                                        // -1 (which becomes 0), so dead and dying targets are
                                        // dropped.
                                        if ((self1.cellData[slot + absSign] + 1 & 0xff) > 1
                                                && self1.cellData[5959 + self1.currentCell] == self1.cellData[sideSlot + absSign]
                                                && self1.evaluateLast() <= self1.contextBytes[1][code2]) {
                                            self1.cellData[7070 + self1.currentCell] = (byte) self1.getPairBitsAtHead();
                                        } else {
                                            self1.cellData[5757 + self1.currentCell] = 0;
                                        }
                                    }
                                    self.context.checkpoint = 513300;
                                    if (self.cellData[5757 + self.currentCell] == (byte) 0) {
                                        self.nextRandom(code);
                                    }
                                }

                                // fire cycle counter
                                context.checkpoint = 513400;
                                // A counter of -1 means idle; it starts counting again only once a
                                // target exists, and at the cycle length it restarts at 0 with a
                                // target or goes idle without one.
                                if (self.cellData[6969 + self.currentCell] >= (byte) 0
                                        || self.cellData[5757 + self.currentCell] != (byte) 0) {
                                    self.cellData[6969 + self.currentCell]++;
                                    if (self.cellData[6969 + self.currentCell]
                                            >= self.contextBytes[2][code]) {
                                        self.cellData[6969 + self.currentCell]
                                                = (byte) (self.cellData[5757 + self.currentCell] != (byte) 0
                                                ? 0 : -1);
                                    }
                                }

                                context.checkpoint = 513500;
                                // Kind 9 fires on beats 0, n, 2n and the others on 1, n+1, and so
                                // on, always below the limit at offsets[57].
                                if (self.cellData[5757 + self.currentCell] != (byte) 0
                                        && self.cellData[6969 + self.currentCell]
                                        < self.lookupTable[self.offsets[57] + code]
                                        && self.cellData[6969 + self.currentCell]
                                        % self.lookupTable[self.offsets[56] + code]
                                        == (code == 9 ? 0 : 1)) {
                                    self.addParticle(
                                            self.cellData[5252 + self.currentCell],
                                            self.cellData[5353 + self.currentCell],
                                            self.lookupTable[self.offsets[74] + (self.cellData[5656 + self.currentCell] << 1)],
                                            self.lookupTable[self.offsets[74] + (self.cellData[5656 + self.currentCell] << 1) + 1],
                                            self.cellData[5757 + self.currentCell],
                                            -self.currentCell,
                                            code,
                                            self.cellData[5959 + self.currentCell],
                                            self.cellData[5656 + self.currentCell] == 7 || self.cellData[5656 + self.currentCell] == 14 ? 15 : 0,
                                            -1);
                                }
                            }

                            context.checkpoint = 514000;
                            if (lookupTable[offsets[106] + cellData[5656 + currentCell]] % 3 > 0) {
                                tryProduce();
                            }

                            // research buildings (types 4 and 12)
                            context.checkpoint = 515000;
                            if ((this.cellData[5656 + this.currentCell] == 4 || this.cellData[5656 + this.currentCell] == 12)
                                    && this.cellData[6868 + this.currentCell] >= 0) {
                                context.checkpoint = 515100;
                                if ((context.tick & 3) == 0) {
                                    this.cellData[6565 + this.currentCell]++;
                                }

                                context.checkpoint = 515200;
                                // Research ends when the counter reaches 6767*20/(20+boost); with
                                // 6767 = 40 and a boost of 5 that is 800/25 = 32.
                                if (this.cellData[6565 + this.currentCell]
                                        >= this.cellData[6767 + this.currentCell] * 20
                                        / (20 + (this.screen.boostUntil[channel] >= context.tick
                                        ? this.screen.boostValues[channel][12] : (byte) 0))) {
                                    context.checkpoint = 515210;
                                    this.cellData[6565 + this.currentCell] = this.cellData[6868 + this.currentCell];
                                    context.checkpoint = 515220;
                                    this.applyRule(this.cellData[6868 + this.currentCell]);

                                    // The hash must lose the old mask's share before the bit is
                                    // set and gain the new share after, or it drifts away from the
                                    // mask. The item in 6868 must be 0..63 for the shift.
                                    this.screen.stateHash -= 2 * (this.occupiedMask + 3L);
                                    this.occupiedMask |= 1L << this.cellData[6868 + this.currentCell];
                                    this.screen.stateHash += 2 * (this.occupiedMask + 3L);

                                    this.screen.recordEvent(40);
                                    this.cellData[6868 + this.currentCell] = (byte) -1;

                                    context.checkpoint = 515230;
                                    if (-this.screen.selection == this.currentCell) {
                                        this.screen.previousCommand = this.screen.currentCommand;
                                        this.screen.currentCommand = this.screen.nextCommand(this.screen.currentCommand, 1);
                                        if (this.screen.currentCommand < 0) {
                                            this.screen.currentCommand = this.screen.previousCommand;
                                        }

                                        this.screen.commandsChanged = true;
                                    }
                                    if (channel == context.localPlayer) {
                                        this.screen.messageUntil = context.currentTime + 2000L;
                                        this.screen.messageKind = 2;
                                    }
                                }
                            }

                            // income every 128 ticks, clamped to 0..30000
                            context.checkpoint = 516000;
                            // A kind value divisible by 3 marks an income building and any other
                            // value a producer (see tryProduce above). Income arrives on ticks
                            // 127, 255 and so on, and the clamp keeps money within a short.
                            if (lookupTable[offsets[106] + cellData[5656 + currentCell]] % 3 == 0
                                    && (context.tick & 0x7f) == 0x7f) {
                                short oldMoney = costGrid[channel][4];
                                costGrid[channel][4] = (short) clampValue(costGrid[channel][4] + income, 0, 30000);
                                int gained = costGrid[channel][4] - oldMoney;
                                new StringBuffer().append("Money ").append(channel).append(" income + ").append(income)
                                        .append(" = ").append(costGrid[channel][4]).toString();
                                // The weight is 4 for player 0 and 11 for player 1, the same as
                                // when money is spent in chooseBuildItem. Adding the clamped gain
                                // rather than the income keeps the hash in step with the money
                                // actually held.
                                this.screen.stateHash += gained * ((channel + 4) * 7 % 13 + 2);
                                this.screen.recordEvent(31);
                                // Each further income building of the same player earns 70% of the
                                // one before it in the same turn: 100, 70, 49.
                                income = income * 7 / 10; // each further building earns less
                                if (channel == context.localPlayer) {
                                    this.screen.hintFlags[7] = 0;
                                }
                            }

                            context.checkpoint = 517000;
                        }
                    }
                }
                currentCell++;
            }

            // Player 0 regroups on ticks ending in 0, player 1 on ticks ending in 1.
            if (context.tick % 10 == channel) {
                updateGroup(channel);
            }
        }

        context.checkpoint = 520000;
        advanceEffects();

        context.checkpoint = 530000;
        advanceProjectiles();

        context.checkpoint = 540000;
        updateParticles(true);

        context.checkpoint = 550000;
        rebuildUnitGrid();

        // The tick advances only after every stage, so all stages of a turn see the same tick.
        context.tick++;

        // runs for 200 ticks once started, then switches off (-1)
        if (cooldown >= 0) {
            // Once started the counter runs 200 ticks and then parks at -1.
            cooldown++;
            if (cooldown >= 200) {
                cooldown = -1;
            }
        }
    }

    // returns true when the building at currentCell is inactive or still being built
    private boolean tickProduction() {
        if (this.cellData[5555 + this.currentCell] != 0
                && (context.tick & 15) == (this.currentCell & 15)) {
            // A positive value is a unit index and a negative one a building; 5252 - bestCost2 is
            // 5252 + |index|.
            bestCost2 = this.cellData[5555 + this.currentCell];
            bestX = bestCost2 > 0 ? (int) this.cellData[0 + bestCost2] : (int) this.cellData[5252 - bestCost2];
            bestY = bestCost2 > 0 ? (int) this.cellData[101 + bestCost2] : (int) this.cellData[5353 - bestCost2];

            scanAround(
                    this.cellData[5252 + this.currentCell],
                    this.cellData[5353 + this.currentCell],
                    7, channel);
            this.cellData[5555 + this.currentCell] = (byte) 0;
        }

        context.checkpoint = 512410;
        // A zero in 7171 means the building is inactive: its target is dropped and its fire
        // counter goes idle.
        if (this.cellData[7171 + this.currentCell] == (byte) 0) {
            this.cellData[5757 + this.currentCell] = 0;
            this.cellData[6969 + this.currentCell] = -1;
            return true;
        }

        // under construction: raise hit points until complete
        context.checkpoint = 512420;
        if ((this.cellData[6060 + this.currentCell] & 1) != 0) {
            if (context.tick % 3 == this.currentCell % 3) {
                this.cellData[5454 + this.currentCell]++;
                // Hit points are compared unsigned because the maximum can exceed 127. Example:
                // maximum 200, rate 50, level 2, boost 5: 200*100/101 = 198, then 198*20/25 = 158.
                if ((this.cellData[5454 + this.currentCell] & 0xff) >= (this.lookupTable[offsets[70] + this.cellData[5656 + this.currentCell]] & 0xff) * 100
                        / (100 + screen.bonusRates[2] * screen.bonusLevels[channel][3] / 100)
                        * 20
                        / (20 + (screen.boostUntil[channel] >= context.tick ? screen.boostValues[channel][13] : (byte) 0))) {
                    // -2 clears only bit 0, the under-construction flag.
                    this.cellData[6060 + this.currentCell] &= -2;
                    // On completion hit points jump to the full maximum even when the boosted
                    // threshold was lower.
                    this.cellData[5454 + this.currentCell] = this.lookupTable[offsets[70] + this.cellData[5656 + this.currentCell]];
                    updateGroup(channel);

                    if (channel == context.localPlayer) {
                        screen.messageUntil = context.currentTime + 2000;
                        screen.messageKind = 1;
                    }
                }
            }
            return true;
        }

        // slow self-repair
        context.checkpoint = 512430;
        int interval;
        // With no boost a point is repaired every 15 ticks; a boost of 10 makes it every 10.
        interval = 300 / (20 + (screen.boostUntil[channel] >= context.tick ? screen.boostValues[channel][14] : (byte) 0));
        if (context.tick % interval == this.currentCell % interval
                && (this.cellData[5454 + this.currentCell] & 0xff) < (this.lookupTable[offsets[70] + this.cellData[5656 + this.currentCell]] & 0xff)) {
            this.cellData[5454 + this.currentCell]++;
        }
        return false;
    }

    private void tryProduce() {
        if (this.cellData[6868 + this.currentCell] >= 0) {
            context.checkpoint = 514001;
            byte kind = lookupTable[offsets[106] + cellData[5656 + currentCell]];

            context.checkpoint = 514100;
            byte unitType = lookupTable[
                    offsets[107 + (kind << 1)]
                            + lookupTable[offsets[108 + (kind << 1)] + screen.techSelection[kind]]
                            + cellData[6868 + currentCell]];

            // production time for the current item
            context.checkpoint = 514110;
            // Example: base time 30, level 12, boost 5: 30*12/10 = 36, then 36*20/25 = 28 ticks of
            // the clock, which advances every second tick.
            int need = this.lookupTable[offsets[53] + this.actionBuf[unitType]]
                    * this.levels[this.lookupTable[offsets[106] + this.cellData[5656 + this.currentCell]]] / 10
                    * 20
                    / (20 + (screen.boostUntil[channel] >= context.tick ? screen.boostValues[channel][10 + kind % 3 - 1] : (byte) 0));

            context.checkpoint = 514200;
            if ((context.tick & 1) == 0) {
                this.cellData[6565 + this.currentCell]++;

                // hold the clock just short of completion
                if (this.costGrid[channel][0] >= 50 && this.cellData[6565 + this.currentCell] >= need) {
                    // While costGrid[channel][0] is 50 or more the clock stops one short;
                    // chooseBuildItem refuses to pay under the same limit.
                    this.cellData[6565 + this.currentCell] = (byte) (need - 1);
                }
            }

            context.checkpoint = 514300;
            boolean placed;
            // From rule version 1117 the spawn tile is checked before completion, and the clock is
            // held at need-1 so placement is retried each tick.
            if (this.screen.ruleVersion >= 1117) {
                // The spawn tile is the horizontal middle of the footprint on its last row.
                if (this.cellData[6565 + this.currentCell] >= need) {
                    // no free tile near the building: wait
                    if (!(placed = findEmptyCell(17,
                            this.cellData[6363 + this.currentCell]
                                    + this.context.typeTable[18][this.cellData[5656 + this.currentCell]] / 2,
                            this.cellData[6464 + this.currentCell]
                                    + this.context.typeTable[19][this.cellData[5656 + this.currentCell]] - 1))) {
                        this.cellData[6565 + this.currentCell] = (byte) (need - 1);
                    }
                }
            }

            if (this.cellData[6565 + this.currentCell] >= need) {

                context.checkpoint = 514310;
                if (screen.ruleVersion < 1117) {
                    // Older rules look for a tile only after completion; when none is found the
                    // flag is set but the unit is still resolved.
                    if (!(placed = findEmptyCell(127,
                            this.cellData[6363 + this.currentCell]
                                    + this.context.typeTable[18][this.cellData[5656 + this.currentCell]] / 2,
                            this.cellData[6464 + this.currentCell]
                                    + this.context.typeTable[19][this.cellData[5656 + this.currentCell]] - 1))) {
                        finished = true;
                    }
                }

                context.checkpoint = 514320;
                int target;
                target = resolveCombat(this.actionBuf[unitType],
                        this.cursorX, this.cursorY, channel,
                        this.cellData[6666 + this.currentCell], 0);
                context.checkpoint = 514330;
                if(target > 0){
                    // rally point outside the building: send the new unit there
                if (this.cellData[6161 + this.currentCell] < this.cellData[6363 + this.currentCell]
                        || this.cellData[6262 + this.currentCell] < this.cellData[6464 + this.currentCell]
                        || this.cellData[6161 + this.currentCell] >= this.cellData[6363 + this.currentCell] + this.context.typeTable[18][this.cellData[5656 + this.currentCell]]
                        || this.cellData[6262 + this.currentCell] >= this.cellData[6464 + this.currentCell] + this.context.typeTable[19][this.cellData[5656 + this.currentCell]]) {
                    // Only a rally point outside the footprint is applied, clamped to the map.
                    this.cellData[target + 1717] = (byte)clampValue(this.cellData[6161 + this.currentCell], 0, mapWidth - 1);
                    this.cellData[target + 1818] = (byte)clampValue(this.cellData[6262 + this.currentCell], 0, this.mapHeight - 1);
                }
                }

                context.checkpoint = 514340;
                chooseBuildItem();

                if (channel == context.localPlayer) {
                    screen.hintFlags[6] = (byte) 0;
                    screen.messageUntil = context.currentTime + 2000;
                    screen.messageKind = 0;
                }
            }
            context.checkpoint = 514400;
        } else {
            context.checkpoint = 514500;
            if (this.cellData[6767 + this.currentCell] >= (byte) 0) {
                chooseBuildItem();
            }
        }

    }

    // first index of n consecutive free slots in the build table, or -1
    final byte findFreeSlot(int n) {
        byte found = -1;
        int j, k;
        for (j = 0; j <= 60 - n; j++) {
            for (k = 0; k < n && this.sampleJ[j + k] == 0; k++) {
            }
            if (k >= n) {
                found = (byte) j;
                break;
            }
            // Skips the run just checked: with n = 3, free slots 0 and 1 and slot 2 taken, k = 2
            // and the next start is 3. Returns -1 when no run fits, and always when n > 60.
            j += k; // skip past the occupied slot
        }
        return found;
    }

    // picks the next item with a remaining count from this building's slots and pays for it
    private void chooseBuildItem() {
        int itemIndex = this.cellData[6767 + this.currentCell];
        if (this.cellData[6868 + this.currentCell] >= 0) {
            // find the current item, then move one slot past it (wrapping)
            byte sweepIdx;
            // A building's slots are contiguous from 6767 and stay its own while sampleJ holds its
            // cell index.
            for (sweepIdx = this.cellData[6767 + this.currentCell];
                 sweepIdx < 60
                         && this.sampleJ[sweepIdx] == this.currentCell;
                 sweepIdx++) {
                if (this.bandEnergy[sweepIdx] == this.cellData[6868 + this.currentCell]) {
                    itemIndex = sweepIdx;
                    break;
                }
            }
            if (sweepIdx < 60
                    && this.sampleJ[sweepIdx] == this.currentCell) {
                sweepIdx++;
                if (sweepIdx >= 60
                        || this.sampleJ[sweepIdx] != this.currentCell) {
                    // Past the last owned slot the search wraps to the building's first slot.
                    itemIndex = this.cellData[6767 + this.currentCell]; // wrap back to start
                } else {
                    itemIndex = sweepIdx;
                }
            }
        }

        int k;

        if (this.bandMask[itemIndex] == 0) {
            k = itemIndex + 1;
            // The loop ends when it returns to itemIndex, meaning no slot has a count left;
            // wrapping to a start equal to itemIndex also ends it.
            while (k != itemIndex) {
                if (k >= 60
                        || this.sampleJ[k] != this.currentCell) {
                    k = this.cellData[6767 + this.currentCell]; // wrap to start
                    if (this.bandMask[k] > 0){
                    break;
                    }
                } else {
                    if (this.bandMask[k] > 0) {
                        break;
                    }
                    k++;
                }
            }
            if (k == itemIndex){
                itemIndex = -1;}
            else{
                itemIndex = k;
            }
        }

        // nothing left to build: release the slots
        if (itemIndex == -1) {
            // Freeing sets the owner to 0, the unoccupied marker, so findFreeSlot can reuse the
            // slots.
            index = this.cellData[6767 + this.currentCell];
            while (index < 60
                    && this.sampleJ[index] == this.currentCell) {
                this.sampleJ[index] = 0;
                index++;
            }
            this.cellData[6868 + this.currentCell] = (byte) -1;
            this.cellData[6767 + this.currentCell] = (byte) -1;
            return;
        }

        this.cellData[6868 + this.currentCell] = this.bandEnergy[itemIndex];
        byte unitType = this.lookupTable[offsets[106] + this.cellData[5656 + this.currentCell]];
        byte unitCode = this.lookupTable[offsets[107 + unitType * 2] + this.lookupTable[offsets[108 + unitType * 2] + screen.techSelection[unitType]] + this.cellData[6868 + this.currentCell]];

        // Example: table cost 50 with a scale of 12 costs 50*12/10 = 60.
        int cost = costTable[boundsIndex[5] + this.actionBuf[unitCode]] * this.buildCost[this.channel] / 10;
        if (this.costGrid[channel][0] < 50
                && (this.costGrid[this.channel][4] >= cost)) {
            this.costGrid[channel][4] -= cost;
            new StringBuffer().append("Money ").append(channel).append(" unit create - ").append(
                    cost).append(" = ").append(this.costGrid[channel][4]).toString();
            this.screen.stateHash -= cost * ((channel + 4) * 7 % 13 + 2);
            this.screen.recordEvent(30);
            this.bandMask[itemIndex]--;

            if (this.screen.screenId == 136
                    && -this.screen.selection == this.currentCell) {
                // The displayed queue count never drops below 0.
                this.screen.queueCounts[this.bandEnergy[itemIndex]]
                        = (byte) Math.max(this.screen.queueCounts[this.bandEnergy[itemIndex]] - 1, 0);
            }
        } else { // cannot afford it
            // With the item cleared, tryProduce calls this again each turn while the building
            // still has slots.
            this.cellData[6868 + this.currentCell] = (byte) -1;
        }

        // Reset the production clock for the next cycle
        this.cellData[6565 + this.currentCell] = 0;
    }

    // advances the unit's animation phase and handles the end of a phase
    private void advanceMovement() {
        // Phases 10 and up map straight to animation slots 231 onward.
        int slot = this.cellData[1414 + this.currentCell] >= 10
                ? this.cellData[1414 + this.currentCell] - 10 + 231
                : this.contextTable[this.cellData[2323 + this.currentCell]][this.cellData[1414 + this.currentCell]] + ((0xf & 1 << this.cellData[2323 + this.currentCell]) != 0 && this.cellData[1414 + this.currentCell] == 0 && (this.cellData[2828 + this.currentCell] & 7) != 0 ? 8 : 0);
        // The phase ends when its counter covers the animation's frame range; a unit with no hit
        // points is removed then, before any phase-3 handling.
        if (this.cellData[1313 + this.currentCell] >= this.context.animTable[12][slot] - this.context.animTable[11][slot]) {
            this.cellData[1313 + this.currentCell] = (byte) 0;
            if (this.cellData[1616 + this.currentCell] <= 0) {
                removeUnit(this.currentCell, true);
                return;
            }
            if (this.cellData[1414 + this.currentCell] == 3) {
                resetUnit(this.currentCell);
                // take over the queued follow-up destination
                if (this.cellData[4545 + this.currentCell] > 0) {
                    // A queued follow-up destination replaces the current one once, then the queue
                    // flag is cleared.
                    this.cellData[1717 + this.currentCell] = this.cellData[3535 + this.currentCell];
                    this.cellData[1818 + this.currentCell] = this.cellData[3636 + this.currentCell];
                    this.cellData[4545 + this.currentCell] = 0;
                }
                if (((114688 >> this.cellData[2323 + this.currentCell]) & 1) == 0) {
                    this.cellData[2828 + this.currentCell] = (byte) (this.cellData[2828 + this.currentCell] & 127);
                }
            }
        } else {
            this.cellData[1313 + this.currentCell]++;
        }
    }

    /**
     * Reverts the unit in the given slot to its base type and resets its phase;
     * for some types the headings are reset as well.
     */
    final void resetUnit(int unit) {

        this.cellData[unit + 2323] =
                this.lookupTable[offsets[63] + this.cellData[unit + 2323]];

        // 0x9f clears bits 5 and 6.
        this.cellData[unit + 2929] = (byte) (this.cellData[unit + 2929] & 0x9f);

        this.cellData[unit + 1414] = 0;

        if (((16447 >> this.cellData[unit + 2323]) & 1) != 0
                && ((114688 >> this.cellData[unit + 2323]) & 1) != 0) {
            // The heading in 404 is copied to 505 and 808 before 404 and 707 are zeroed.
            this.cellData[ unit + 808] = this.cellData[ unit + 505] = this.cellData[ unit + 404];
            this.cellData[ unit + 707] = (byte) 0;
            this.cellData[ unit + 404] = (byte) 0;
        }
    }
}
