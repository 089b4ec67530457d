import java.util.Random;

public final class BattleEngine {
    byte mapWidth;
    byte mapHeight;
    byte flagC;
    byte mode;
    short[] cellScores = new short[400];
    byte[][] branchFlags = new byte[2][2];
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
    private byte[] historyY = new byte[400];
    private byte[] historyZ = new byte[400];
    byte[] outBufferA = new byte[400];
    byte[] cellFlags  = new byte[400];
    private byte[] ownerId      = new byte[400];
    private byte[] stateBufferB = new byte[400];
    private byte[] colorTag  = new byte[400];
    private byte[] dxSpeed   = new byte[400];
    private byte[] dySpeed   = new byte[400];
    byte[] cellCounts = new byte[400];
    byte[] ageTicks   = new byte[400];
    byte[] cellTimers = new byte[400];
    byte[] outBufferF = new byte[400];
    byte[] cellStates = new byte[400];
    byte[][][] frameBuffer = new byte[2][4][400];

    private int head;

    private int count;

    byte[] bandEnergy = new byte[60];
    byte[] bandMask = new byte[60];
    byte[] sampleJ = new byte[60];
    byte[] baseCost = new byte[2];
    byte[] countsB = new byte[2];
    byte[] levels = new byte[6];
    byte[] incomeBase = new byte[2];
    byte[] buildCost = new byte[2];
    private byte[] flags = new byte[2];
    boolean[] activeFlags = new boolean[2];
    byte[] actionBuf = new byte[14];
    byte[] buffer;
    byte[] codeR;
    long cycleStamp;
    long clock;
    long completedMask;
    private int currentLevel;
    byte endState;
    byte offsetF;
    private int cooldown;
    private int channel;
    private int currentCell;
    private int columnIndex;
    private int threshold;
    private int activeSide;
    byte levelG;

    static byte defaultLevel;
    private byte[][][] cellCoords;
    byte[][] commandQueue = new byte[6][100];
    int commandCount;
    private byte commandArg;
    private byte commandArg2;
    byte loopFlagI;
    private int commandIndex;
    private int lastCommandTick;
    AppContext context;
    ChatScreen checksum;

    short[][] fixedTable;
    private byte[] lookupTable;
    private short[] offsets;
    private short[] costTable;
    private short[] boundsIndex;
    private byte[] cellData;
    private short[][] costGrid;
    private byte[][] branchGrid;
    private byte[][] effectData;
    private byte[][] effectHeads;
    private byte[][] costTable2;
    private byte[][] contextBytes;
    private short[][] boardCells;
    private byte[][] cellHeads;
    private byte[] cellLinks;
    private byte[][] dataTable;

    boolean finished;

    private Random rng;
    Random random;

    private byte[] gainTable = new byte[]{16, 10, 10, 3, 2};
    private byte[] stepTable = new byte[]{11, 15, 18, 21, 25, 27, 32, 35, 37, 39, 42, 45, 48, 51, 55, 59};
    private byte[] codeTable = new byte[]{14, 10, 12, 14, 10, 12, 3, 9, 3, 3, 9, 3, 14, 10, 12, 14, 10, 12, 13, 9, 11, 13, 9, 11, 14, 10, 12, 3, 9, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 0, 0, 14, 10, 12, 14, 10, 12};
    private byte[] lengthTable = new byte[]{6, 6, 7, 6, 7, 8, 8, 8, 6, 6, 6, 6, 7, 8, 8};
    private byte[] modeTable = new byte[]{1, 4, 0};
    private short[] spawnCosts = new short[]{231, 249, 249, 259, 247};

    private byte layer;
    private byte[][][] blockTable = new byte[5][8][8];
    private byte[][] bucketNext = new byte[5][50];

    private int index;

    private int count2;

    private int indexP;

    private int indexQ;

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
    private int cursorX;
    private int cursorY;
    private int limitC;
    private int curX;
    private int curY;
    int moveCount;

    private int cellHead;

    private int cellIndex;

    private int bestCost;

    private int cost;

    private int limitJ;

    private int limitK;

    private int bitL;

    private int bitM;

    private int bitN;

    private int bitO;

    private int bitP;

    private int bitQ;

    private int bitR;

    private int bestY;

    private int bestCost2;

    private int bitU;

    private int bitV;

    private int bitW;

    private int bitX;

    private int bitY;
    private short[][] contextTable = new short[][]{{142, 134, 231}, {142, 134, 231}, {166, 158, 231}, {166, 158, 231}, {206, 198, 231, 214}, {190, 182, 231}, {75, 67, 75}, {8, 0, 8}, {91, 83, 91}, {24, 16, 24}, {107, 99, 107, 115}, {40, 32, 40}, {126, 118, 126}, {56, 48, 56, 64}, {230, 230, 230, 222}, {117, 117, 117, 116}, {66, 66, 66, 65}, {40, 32, 40}, {8, 0, 8}};
    private short[] bandEdges = new short[]{1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811};

    public BattleEngine(AppContext appContext) {
        this.rng = new Random();
        this.random = new Random();
        this.mapWidth = 0;
        this.mapHeight = 0;
        this.flagC = 0;
        this.mode = 0;
        this.levelG = 16;
        // This is a static field, so each new engine sets it for all instances.
        defaultLevel = 1;
        // The indices are [x or y][cell 0..100][step 0..49]. The step bound is the 50 that
        // searchBest clamps to.
        this.cellCoords = new byte[2][101][50];
        this.buffer = new byte[20];
        this.codeR = new byte[15];
        this.layer = 0;
        this.phase = 0;
        this.phaseK = 0;
        this.contextIndex = 0;
        this.mode2 = 0;
        this.branchCount = 0;
        this.head = 0;
        this.count = 0;
        this.cycleStamp = 0L;
        this.clock = 0L;
        this.completedMask = 0L;
        this.currentLevel = 0;
        this.endState = 0;
        this.offsetF = 0;
        this.cooldown = 0;
        this.channel = 0;
        this.currentCell = 0;
        this.columnIndex = 0;
        this.threshold = 0;
        this.activeSide = 0;
        this.commandCount = 0;
        this.commandArg = 0;
        this.commandArg2 = 0;
        this.loopFlagI = 0;
        this.context = appContext;
        this.fixedTable = this.context.fixedTableData;
        this.lookupTable = this.context.lookupData;
        this.offsets = this.context.offsetData;
        this.costTable = this.context.costData;
        this.boundsIndex = this.context.boundsData;
        this.cellData = this.context.cellData;
        this.costGrid = this.context.costGridData;
        this.branchGrid = this.context.branchGridData;
        this.effectData = this.context.effectData;
        this.effectHeads = this.context.effectHeadsData;
        this.costTable2 = this.context.costTable2Data;
        this.contextBytes = this.context.contextBytesData;
        this.boardCells = this.context.boardCellsData;
        this.cellHeads = this.context.bucketData;
        this.cellLinks = this.context.bandData;
        this.dataTable = this.context.pathData;
    }

    // Every change to a tracked value is mirrored in the checksum score:
    // the old weighted value is subtracted and the new one added.
    final void reset() {
        // Any exception ends reset at that point without a signal. Steps after the failing one,
        // including reseeding, are not applied.
        try {
            this.index = 1;
            while (this.index <= 100) {
                this.cellData[5454 + this.index] = 0;
                ++this.index;
            }

            this.index = 1;
            while (this.index <= 100) {
                // The regions are 101 entries apart and only slots 1..100 are cleared. Slot 0 of
                // each region keeps its value.
                this.cellData[1616 + this.index] = this.cellData[0 + this.index] = this.cellData[101 + this.index] = this.cellData[202 + this.index] = this.cellData[303 + this.index] = 0;
                ++this.index;
            }

            this.index = 0;
            while (this.index < 2) {
                this.count2 = 0;
                while (this.count2 < 10) {
                    // The new value is 0, so there is nothing to add back, and only the
                    // subtraction is needed. The weight for [1][3] is (4*7)%13+2 = 4.
                    this.checksum.score -= this.costGrid[this.index][this.count2] * ((this.index + this.count2) * 7 % 13 + 2);
                    this.costGrid[this.index][this.count2] = 0;
                    ++this.count2;
                }
                ++this.index;
            }

            // Step markers run 17 through 29 in order through this method. Adding or moving a
            // checksum update changes which step it falls under.
            this.checksum.markStep(17);

            // These weights match the loop formula: [0][1] gives 7%13+2 = 9, and [1][1] gives
            // 14%13+2 = 3.
            this.checksum.score -= this.costGrid[0][1] * 9;
            this.checksum.score -= this.costGrid[1][1] * 3;
            this.costGrid[0][1] = this.costGrid[1][1] = 7;
            this.checksum.score += this.costGrid[0][1] * 9;
            this.checksum.score += this.costGrid[1][1] * 3;

            this.checksum.markStep(18);

            this.index = 0;
            while (this.index <= 4) {
                this.branchGrid[this.index][50] = 0;
                ++this.index;
            }

            this.count = this.head = 0;
            this.index = 0;
            while (this.index < 400) {
                this.stateBufferB[this.index] = 0;
                this.count2 = 0;
                while (this.count2 < 4) {
                    this.frameBuffer[0][this.count2][this.index] = this.frameBuffer[1][this.count2][this.index] = 0;
                    ++this.count2;
                }
                ++this.index;
            }

            this.index = 0;
            while (this.index < 10) {
                this.count2 = 0;
                while (this.count2 < 18) {
                    this.fixedTable[this.count2][this.index] = -1;
                    ++this.count2;
                }
                ++this.index;
            }

            this.index = 0;
            while (this.index < 50) {
                this.effectData[1][this.index] = this.effectData[6][this.index] = -1;
                ++this.index;
            }

            this.index = 0;
            while (this.index < 11) {
                this.count2 = 0;
                while (this.count2 < 18) {
                    this.effectHeads[this.count2][this.index] = -1;
                    ++this.count2;
                }
                ++this.index;
            }

            // The loop body is empty. The work happens in the update clause, which fills
            // dataTable[4][0..89] with -1.
            for (this.index = 0; this.index < 90; this.dataTable[4][this.index] = -1, ++this.index) {
            }

            this.index = 0;
            while (this.index < 128) {
                this.count2 = 0;
                while (this.count2 < 128) {
                    this.cellHeads[this.count2][this.index] = -1;
                    ++this.count2;
                }
                ++this.index;
            }

            this.initBuckets();

            this.index = 0;
            while (this.index < 4) {
                this.count2 = 0;
                while (this.count2 < 128) {
                    this.context.planes[0][0][this.index][this.count2] = this.context.planes[1][0][this.index][this.count2] = 0;
                    ++this.count2;
                }
                ++this.index;
            }

            this.layer = 1;
            this.index = 0;
            while (this.index < 5) {
                this.count2 = 0;
                while (this.count2 < 19) {
                    // The weight for [2][5] is (7*9)%15+2 = 5. The value must be removed before
                    // the overwrite and added back after it, or the score drifts.
                    this.checksum.score -= this.costTable2[this.index][this.count2] * ((this.index + this.count2) * 9 % 15 + 2);
                    this.costTable2[this.index][this.count2] = this.lookupTable[this.offsets[37 + this.index] + this.count2];
                    this.checksum.score += this.costTable2[this.index][this.count2] * ((this.index + this.count2) * 9 % 15 + 2);
                    ++this.count2;
                }
                ++this.index;
            }

            this.checksum.markStep(19);

            this.index = 0;
            while (this.index < 3) {
                this.count2 = 0;
                while (this.count2 < 25) {
                    // + binds tighter than <<, so the weight is ((index+count2)*8)%11+2. For index
                    // 1 and count2 2, that is 24%11+2 = 4.
                    this.checksum.score -= this.contextBytes[this.index][this.count2] * ((this.index + this.count2 << 3) % 11 + 2);
                    this.contextBytes[this.index][this.count2] = this.lookupTable[this.offsets[46 + this.index] + this.count2];
                    this.checksum.score += this.contextBytes[this.index][this.count2] * ((this.index + this.count2 << 3) % 11 + 2);
                    ++this.count2;
                }
                ++this.index;
            }

            this.checksum.markStep(20);

            this.index = 0;
            while (this.index < 2) {
                this.context.stateCodes[this.index] = 2;
                // The constant offset cancels between the subtraction and the addition, so the net
                // change is 9*(new-old). Changing 0 to 6 adds 54.
                this.checksum.score -= (this.countsB[this.index] + 13) * 9;
                this.countsB[this.index] = 6;
                this.checksum.score += (this.countsB[this.index] + 13) * 9;
                this.checksum.score -= (this.baseCost[this.index] + 9) * 3;
                this.baseCost[this.index] = 8;
                this.checksum.score += (this.baseCost[this.index] + 9) * 3;
                // There are three levels per side, at index*3 through index*3+2.
                this.levels[this.index * 3] = this.levels[this.index * 3 + 1] = this.levels[this.index * 3 + 2] = 10;
                this.checksum.score -= (this.incomeBase[this.index] + 1) * 5;
                this.incomeBase[this.index] = 100;
                this.checksum.score += (this.incomeBase[this.index] + 1) * 5;
                this.buildCost[this.index] = 10;
                this.flags[this.index] = 20;
                this.count2 = 0;
                while (this.count2 < 2) {
                    this.checksum.score -= this.branchFlags[this.index][this.count2] * ((this.index + this.count2 << 2) % 7 + 2);
                    // The 2x2 table is read row by row from offsets[16], starting at side*2.
                    this.branchFlags[this.index][this.count2] = this.lookupTable[this.offsets[16] + (this.index << 1) + this.count2];
                    this.checksum.score += this.branchFlags[this.index][this.count2] * ((this.index + this.count2 << 2) % 7 + 2);
                    ++this.count2;
                }
                this.activeFlags[this.index] = false;
                ++this.index;
            }

            this.checksum.markStep(21);

            for (this.index = 0; this.index < 60; this.sampleJ[this.index] = 0, ++this.index) {
            }

            // The long products are cast to int, so only their low 32 bits reach the score. With
            // both fields at 0, the re-added terms are 3*2 = 6 and 4*3 = 12.
            this.checksum.score = (int) (this.checksum.score - ((this.cycleStamp + 3L) << 1));
            this.checksum.score = (int) (this.checksum.score - (this.completedMask + 4L) * 3L);

            this.cycleStamp = this.completedMask = 0L;
            this.checksum.score = (int) (this.checksum.score + ((this.cycleStamp + 3L) << 1));
            this.checksum.score = (int) (this.checksum.score + (this.completedMask + 4L) * 3L);

            this.checksum.markStep(22);

            // (clock+2)*5 is computed in long and truncated to int on each side. The subtraction
            // and the addition therefore only cancel as far as those truncated values allow.
            this.checksum.score = (int) (this.checksum.score - (this.clock + 2L) * 5L);

            this.clock = 276534690546109L;

            this.checksum.score = (int) (this.checksum.score + (this.clock + 2L) * 5L);

            this.checksum.markStep(23);

            // lookupTable entries are weighted by their absolute index, index*13%23+2, here and in
            // the remap loop below.
            this.checksum.score -= this.lookupTable[this.offsets[63] + 10] * ((this.offsets[63] + 10) * 13 % 23 + 2);
            this.lookupTable[this.offsets[63] + 10] = -1;
            this.checksum.score += this.lookupTable[this.offsets[63] + 10] * ((this.offsets[63] + 10) * 13 % 23 + 2);

            this.checksum.markStep(24);

            this.currentLevel = -1;
            this.index = this.offsets[104];
            // The range offsets[104]..offsets[105] is copied into actionBuf, which has 14 slots.
            // The ranges below feed buffer (20) and codeR (15), so each range must fit its target.
            while (this.index < this.offsets[105]) {
                this.checksum.score -= this.actionBuf[this.index - this.offsets[104]] * ((this.index - this.offsets[104]) * 6 % 11 + 2);
                this.actionBuf[this.index - this.offsets[104]] = this.lookupTable[this.index];
                this.checksum.score += this.actionBuf[this.index - this.offsets[104]] * ((this.index - this.offsets[104]) * 6 % 11 + 2);
                ++this.index;
            }

            this.checksum.markStep(25);

            this.index = this.offsets[105];
            while (this.index < this.offsets[106]) {
                this.checksum.score -= this.buffer[this.index - this.offsets[105]] * ((this.index - this.offsets[105]) * 7 % 15 + 2);
                this.buffer[this.index - this.offsets[105]] = this.lookupTable[this.index];
                this.checksum.score += this.buffer[this.index - this.offsets[105]] * ((this.index - this.offsets[105]) * 7 % 15 + 2);
                ++this.index;
            }

            this.checksum.markStep(26);

            this.index = this.offsets[73];
            while (this.index < this.offsets[74]) {
                this.checksum.score -= this.codeR[this.index - this.offsets[73]] * ((this.index - this.offsets[73] << 3) % 13 + 2);
                this.codeR[this.index - this.offsets[73]] = this.lookupTable[this.index];
                this.checksum.score += this.codeR[this.index - this.offsets[73]] * ((this.index - this.offsets[73] << 3) % 13 + 2);
                ++this.index;
            }

            this.checksum.markStep(27);

            this.index = this.offsets[130];
            while (this.index < this.offsets[131]) {
                // The second test sees the result of the first. An 11 becomes 17, which does not
                // match 7, so no entry is remapped twice.
                if (this.lookupTable[this.index] == 11) {
                    this.checksum.score -= this.lookupTable[this.index] * (this.index * 13 % 23 + 2);
                    this.lookupTable[this.index] = 17;
                    this.checksum.score += this.lookupTable[this.index] * (this.index * 13 % 23 + 2);
                }
                if (this.lookupTable[this.index] == 7) {
                    this.checksum.score -= this.lookupTable[this.index] * (this.index * 13 % 23 + 2);
                    this.lookupTable[this.index] = 18;
                    this.checksum.score += this.lookupTable[this.index] * (this.index * 13 % 23 + 2);
                }
                ++this.index;
            }

            this.checksum.markStep(28);

            // + binds tighter than <<, so this is (endState+6)*4.
            this.checksum.score -= this.endState + 6 << 2;
            this.endState = 0;
            this.checksum.score += this.endState + 6 << 2;

            this.checksum.markStep(29);

            this.offsetF = 0;
            this.cooldown = -1;
            this.commandIndex = 0;
            this.commandArg2 = this.commandArg = -1;
            this.lastCommandTick = 0;
            this.context.pendingMode = 0;
            this.finished = false;

            // The fixed seed makes every draw from rng after a reset come out in the same order.
            this.reseedRandom();

        } catch (Exception ex) {
            return;
        }
    }

    private void reseedRandom() {
        this.rng = new Random(0L);
    }

    /**
     * Only the sign of the argument matters; its value is never used as a seed. A non-negative
     * argument draws from rng, which reset reseeds with 0 so its sequence repeats after each
     * reset. A negative argument draws from random, which is never reseeded.
     */
    final int nextRandom(int seed) {
        return seed >= 0 ? this.rng.nextInt() : this.random.nextInt();
    }

    /**
     * Parameters arrive as (Y, X) pairs, but buildPaths is called with X first, so the swap here
     * is deliberate. The method returns the chosen path length after clamping, and copies that
     * many coordinates into cellCoords for currentCell, starting at slot offset.
     */
    private byte searchBest(int startY, int startX, int endY, int endX, int offset) {
        try {
            this.buildPaths(startX, startY, endX, endY);
            for (this.index = 0; this.index < branchCount; ++this.index) {
                this.expandPaths();
                if (!this.branchFlags2[0] && !this.branchFlags2[1]) {
                    this.findBestCandidate();
                    if (this.bestIndex < 0) {
                        // When there is no candidate, the primary path length is the branch value
                        // + 1.
                        this.pathLength[this.orderV[0]] = (byte) (this.branchData[0][2][this.index] + 1);
                    } else {
                        // bestIndex packs two values. The low bit selects orderV[1] or orderV[2],
                        // and the rest holds the position, so the stored length is position + 1.
                        // For example, bestIndex 7 gives side 1 (orderV[2]) and length 3 + 1 = 4.
                        this.pathLength[this.orderV[(this.bestIndex & 1) + 1]] = (byte) ((this.bestIndex >> 1) + 1);
                        this.branchFlags2[this.bestIndex & 1] = true;
                        this.mergePaths(false);
                        this.branchFlags2[this.bestIndex & 1] = false;
                    }

                    break;
                }

                this.mergePaths(true);
                // The search stops once the primary path would fill the 50-wide cellCoords row.
                if (this.pathLength[this.orderV[0]] + offset >= 50) {
                    break;
                }
            }

            // This puts back the context.grid cells recorded in branchData[1], using the saved
            // branchCost values. Entries with a negative first coordinate are skipped. It runs
            // after the search loop so every exit from the loop restores the grid.
            for (this.candidateIndex = 0; this.candidateIndex < branchCount; ++this.candidateIndex) {
                if (this.branchData[1][0][this.candidateIndex] >= 0) {
                    this.context.grid[this.branchData[1][1][this.candidateIndex]][this.branchData[1][0][this.candidateIndex]] = this.branchCost[this.candidateIndex];
                }
            }

            // Path lengths add to costAccum only while inRefinement is true and the length is
            // positive.
            if (this.inRefinement && this.pathLength[this.orderV[0]] > 0) {
                this.costAccum += this.pathLength[this.orderV[0]];
            }

            // The third dimension of cellCoords is 50 wide, so offset + length must stay at or
            // below 50. For example, offset 45 with length 8 is clamped to 5.
            if (this.pathLength[this.orderV[0]] + offset >= 50) {
                this.pathLength[this.orderV[0]] = (byte) (50 - offset);
            }

            for (this.index = 0; this.index < this.pathLength[this.orderV[0]]; ++this.index) {
                this.cellCoords[0][this.currentCell][this.index + offset] = this.candidateBits[this.orderV[0]][0][this.index];
                this.cellCoords[1][this.currentCell][this.index + offset] = this.candidateBits[this.orderV[0]][1][this.index];
            }

            // This zeroes the entries at 1010 + currentCell and 1313 + currentCell of cellData.
            this.cellData[1010 + this.currentCell] = this.cellData[1313 + this.currentCell] = 0;
        } catch (Exception ex) {
        }
        // If the try block throws, this still returns whatever pathLength currently holds.
        return this.pathLength[this.orderV[0]];
    }

    /**
     * This records waypoints in pathBuffer, starting with the start point and ending with the end
     * point unless the search ends early.
     */
    private byte buildSequence(int startY, int startX, int endY, int endX) {
        try {
            this.pathBuffer[0][0] = (byte) startX;
            this.pathBuffer[1][0] = (byte) startY;
            this.indexQ = 1;
            this.buildPaths(startX, startY, endX, endY);
            for (this.index = 0; this.index < branchCount; ++this.index) {
                this.expandPaths();
                if (!this.branchFlags2[0] && !this.branchFlags2[1]) {
                    this.findBestCandidate();
                    this.pathBuffer[0][this.indexQ] = this.bestIndex < 0 ? this.branchData[0][0][this.index] : this.candidateBits[this.orderV[(this.bestIndex & 1) + 1]][0][this.bestIndex >> 1];
                    this.pathBuffer[1][this.indexQ] = this.bestIndex < 0 ? this.branchData[0][1][this.index] : this.candidateBits[this.orderV[(this.bestIndex & 1) + 1]][1][this.bestIndex >> 1];
                    for (this.candidateIndex = 0; this.candidateIndex < branchCount; ++this.candidateIndex) {
                        if (this.branchData[1][0][this.candidateIndex] >= 0 ){
                            this.context.grid[this.branchData[1][1][this.candidateIndex]][this.branchData[1][0][this.candidateIndex]] = this.branchCost[this.candidateIndex];
                        }
                    }
                    // On this early exit the end point is not appended. The last waypoint is the
                    // best candidate, or the branch point when bestIndex is negative. The grid is
                    // restored first because this return bypasses the restore at the end.
                    return (byte) this.indexQ;
                }

                // && binds tighter than ||. The result is 1 when branchFlags2[1] is false, or when
                // branchFlags2[0] is set and orderV[1] holds the shorter path. Otherwise it is 2.
                this.count2 = this.branchFlags2[0] && this.pathLength[this.orderV[1]] < this.pathLength[this.orderV[2]] || !this.branchFlags2[1] ? 1 : 2;
                // The midpoint of the chosen candidate path becomes the next waypoint. For
                // example, a path length of 7 takes element 3.
                this.pathBuffer[0][this.indexQ] = this.candidateBits[this.orderV[this.count2]][0][this.pathLength[this.orderV[this.count2]] / 2];
                this.pathBuffer[1][this.indexQ] = this.candidateBits[this.orderV[this.count2]][1][this.pathLength[this.orderV[this.count2]] / 2];
                // This moves the outer loop counter to the pending count, and the loop's ++ then
                // advances it one further. Iterations in between are skipped.
                this.index = this.pendingCounts[this.orderV[this.count2]];
                ++this.indexQ;
            }

            // The end point goes one slot after the last midpoint.
            this.bestDist = 0;
            this.pathBuffer[0][this.indexQ] = (byte) endX;
            this.pathBuffer[1][this.indexQ] = (byte) endY;

            for (this.candidateIndex = 0; this.candidateIndex < branchCount; ++this.candidateIndex) {
                if (this.branchData[1][0][this.candidateIndex] >= 0) {
                    this.context.grid[this.branchData[1][1][this.candidateIndex]][this.branchData[1][0][this.candidateIndex]] = this.branchCost[this.candidateIndex];
                }
            }
        } catch (Exception ex) {
        }
        // The return value is the index of the last waypoint written, so pathBuffer holds indexQ +
        // 1 points. Slot 0 is always the start.
        return (byte) this.indexQ;
    }
}
