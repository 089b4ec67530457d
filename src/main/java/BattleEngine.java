/*
 * Runs a two-side battle simulation over one column-packed byte array of unit and building
 * records, advancing it one tick per updateTurn call. updateTurn runs due script commands, redraws
 * the sight bitmaps every fourth tick, and then, side by side, animates, retargets, plans paths
 * for and steps each live unit. runTurn then handles buildings (repair, production, research,
 * turrets, income), followed by effects, projectiles, particles and the view lookup grid, before
 * it increments the tick. Path planning flows buildPaths, expandPaths, mergePaths through
 * buildSequence and searchBest. These methods share instance counters such as index, count2,
 * channel and currentCell, so one method's loop variable can be another's state. Nearly every
 * change to a tracked value subtracts and re-adds a weighted term in screen.score and is followed
 * by screen.markStep.
 */
import java.util.Random;

public final class BattleEngine {
    /** 地图宽度 */
    // map width
    byte mapWidth;
    /** 地图高度 */
    // map height
    byte mapHeight;
    /**
     * Left column of the visible window. The range tests in spawnProjectile, spawnEffect,
     * advanceProjectiles and rebuildUnitGrid treat the view as 8 columns wide, starting at this
     * column.
     */
    byte viewX;
    /**
     * Top row of the visible window. The view covers viewHeight rows from here, and the particle
     * and effect lookup grids are sized around that span plus a border.
     */
    byte viewY;
    /**
     * Entries are indexed by ring-buffer slot (0..399). viewCellHeads holds the first slot of each
     * cell, and -1 ends a chain.
     */
    // next entry in the same view cell
    short[] nextInViewCell = new short[400];
    /**
     * Per side, two regeneration intervals, chosen in updateTurn by the unit type's 0x403f bit. A
     * unit gains one hit point when the tick and its slot index agree modulo the interval.
     * Example: a value of 30 with a boost of 10 gives 30 * 20 / 30 = 20 ticks. reset loads these
     * values from lookupTable, and applyRule cases 1, 10, 25 and 34 divide one of them by 3, which
     * shortens that interval.
     */
    byte[][] branchFlags = new byte[2][2];
    /**
     * Walking position of the three candidate paths, stored as x, y pairs: path k keeps its x at
     * 2k and its y at 2k + 1. buildPaths starts all three at the start point. expandPaths reuses
     * the pairs of the two spare buffers for its detour walks.
     */
    private byte[] candidatePos = new byte[6];
    /**
     * For each path buffer, buildPaths stores how many of its cells block. expandPaths then
     * overwrites a detour buffer's entry with the number of the blocked stretch whose exit mark
     * the detour met. mergePaths and buildSequence read that number back to skip ahead.
     */
    private byte[] pendingCounts = new byte[3];
    /**
     * Number of points held in each of the three path buffers. mergePaths keeps merged paths at 50
     * or fewer, so they fit the 50 steps of cellCoords.
     */
    private byte[] pathLength = new byte[3];
    /**
     * Three path buffers, indexed [buffer][0 for x, 1 for y][position]. Position 0 is the first
     * step after the start; the start point itself is not stored.
     */
    private byte[][][] candidatePaths = new byte[3][2][96];
    /**
     * A permutation of 0..2. pathOrder[0] names the chosen path, and pathOrder[1] and pathOrder[2]
     * the detour or spare buffers. mergePaths and buildPaths swap these entries instead of copying
     * whole paths between buffers.
     */
    private byte[] pathOrder = new byte[3];
    /**
     * Data for up to 10 blocked stretches of the chosen path. Row [0] holds x, y and path position
     * of the last free point before a stretch; row [1] holds x, y and position of the first free
     * point after it. A -1 in [1][0] means the path ended before the stretch was left.
     */
    private byte[][][] branchData = new byte[2][3][10];
    /**
     * The markGrid value each exit cell held before buildPaths wrote a negative branch mark there,
     * so the grid can be put back once planning ends.
     */
    private byte[] savedMarks = new byte[10];

    /**
     * Blocked state of the path cell just examined in buildPaths. Comparing it with previousPhase
     * finds where blocked stretches begin and end.
     */
    private byte phase;
    /**
     * Blocked state of the previous path cell. A change from 0 to non-zero opens a stretch, and a
     * change from non-zero to 0 closes one.
     */
    private byte previousPhase;
    /**
     * Octant code of the planned move: +4 when dx > 0, +2 when dy > 0, +1 when the x distance is
     * the larger. It selects four bytes at offsets[0] + code * 4, which hold the two unit steps
     * used. Example: dx 5, dy -2 gives code 4 + 1 = 5.
     */
    private byte contextIndex;
    /**
     * Current direction 0..7 of a detour walk in expandPaths. lookupTable at offsets[1] + heading
     * gives the x step, and at offsets[1] + 8 + heading the y step.
     */
    private byte heading;
    /**
     * Number of blocked stretches recorded on the chosen path, capped at 10 by the size of
     * branchData.
     */
    private byte branchCount;

    /**
     * Step counts of a planned move: deltas[0] is the larger axis distance minus the smaller, and
     * deltas[1] is the smaller. Example: dx 5, dy 2 gives 3 and 2, five steps in all.
     */
    private byte[] deltas = new byte[2];
    /**
     * Whole-cell x of each particle. Particles live in a 400-entry ring that starts at head and
     * holds count entries.
     */
    private byte[] particleX = new byte[400];
    private byte[] particleY = new byte[400];
    /**
     * Sub-cell x offset of each particle; updateParticles carries every 30 sub-units into one cell
     * of x.
     */
    byte[] particleSubX = new byte[400];
    /**
     * Sub-cell y offset of each particle; 20 sub-units make one cell of y.
     */
    byte[] particleSubY  = new byte[400];
    /**
     * Slot of the firing unit, or the negated slot of a firing building. It is passed on to
     * resolveCombat as the attacker.
     */
    private byte[] ownerId      = new byte[400];
    /**
     * Target code of each particle: 1..100 is a unit, above 100 a ground point, and negative
     * values a building. Zero marks the entry dead, and updateParticles skips it.
     */
    private byte[] particleTarget = new byte[400];
    /**
     * Serial of the target, taken when the particle was fired (field 3030 for units, 5858 for
     * buildings). A later mismatch shows that the slot now holds a different object.
     */
    private byte[] colorTag  = new byte[400];
    /**
     * Per-tick x velocity in sub-units, set by addParticle from the distance and flight time.
     */
    private byte[] dxSpeed   = new byte[400];
    /**
     * Per-tick y velocity in sub-units.
     */
    private byte[] dySpeed   = new byte[400];
    /**
     * Direction bucket that addParticle finds from the slope of the shot.
     */
    byte[] particleDirection = new byte[400];
    /**
     * Ticks since the particle was fired; it expires once this exceeds particleLife.
     */
    byte[] ageTicks   = new byte[400];
    /**
     * Flight time in ticks, from the range table divided by the kind's speed entry.
     */
    byte[] particleLife = new byte[400];
    /**
     * Extra value passed by the caller. runTurn passes 15 for shots from building kinds 7 and 14,
     * and 0 otherwise; processUnits passes 0.
     */
    byte[] particleTag = new byte[400];
    /**
     * Weapon kind of each particle; it indexes weaponStats and the per-kind lookup tables.
     */
    byte[] particleKind = new byte[400];
    /**
     * Trail history [0 for x, 1 for y][age 0..3][slot] of negated velocities. For kinds whose
     * offsets[59] entry is 2, it is shifted one place each tick.
     */
    byte[][][] frameBuffer = new byte[2][4][400];

    /**
     * Ring index of the oldest particle entry.
     */
    private int head;

    /**
     * Number of ring entries from head, at most 400.
     */
    private int count;

    // --- build table (60 entries) ---
    // build item per slot
    byte[] buildItems = new byte[60];
    // remaining build count per slot
    byte[] buildCounts = new byte[60];
    // owner cell index per slot (0 = unoccupied)
    byte[] buildOwners = new byte[60];
    /**
     * Per-side base defence that getDefense returns for buildings (negative codes). reset sets it
     * to 8, and applyRule cases 16 and 40 raise it to 9.
     */
    byte[] baseCost = new byte[2];
    /**
     * Supply that each finished building of kind 1 or 9 adds to sideStats[side][3] in updateGroup.
     * reset sets it to 6, and applyRule cases 15 and 39 raise it to 8.
     */
    byte[] supplyPerBuilding = new byte[2];
    // build time scale per building kind (value / 10)
    byte[] levels = new byte[6];
    // base income per player
    byte[] incomeBase = new byte[2];
    // build cost scale per player (value / 10)
    byte[] buildCost = new byte[2];
    /**
     * Per-side percentage of a killed unit's cost that removeUnit credits to the killer's side.
     * reset sets it to 20, and applyRule cases 22 and 46 set it to 30.
     */
    private byte[] killBountyPercent = new byte[2];
    /**
     * Per-side switch for flushPending, which returns at once while the switch is false and clears
     * it after running.
     */
    boolean[] activeFlags = new boolean[2];
    /**
     * Maps a production item code to the unit type that spawnUnit creates. reset copies it from
     * lookupTable, and applyRule cases 6 and 12 rewrite entries 3 and 5.
     */
    byte[] itemUnitTypes = new byte[14];
    /**
     * Twenty values that reset copies from lookupTable; applyRule case 17 rewrites entry 15.
     */
    byte[] buffer;
    /** 按类型索引的填充半径 */
    byte[] fillRadius;

    // --- bit flags ---
    // bit n set once research item n is done
    long researchedMask;
    /**
     * Bit mask that markFlag ORs bits into. It is bracketed in screen.score as (clock + 2) * 5,
     * and reset loads it with a fixed starting pattern.
     */
    long clock;
    /**
     * Bits granted by applyTechLevel. markFlag leaves clock unchanged for bits already set here.
     */
    long completedMask;

    // --- turn update state ---
    private int currentLevel;
    /**
     * Non-zero once one side has lost: 1 when the opponent's side is wiped out, 2 when the player's is.
     */
    byte endState;
    byte offsetF;
    /**
     * Ticks since the player's side last took damage: -1 when idle, set to 0 by each hit, and
     * counted up by runTurn until it switches back to -1 at 200. A hit while idle also posts
     * message kind 3.
     */
    private int cooldown;
    /** 当前一方 (0 或 1) */
    private int channel;
    /**
     * Offset of the unit currently being processed.
     * 当前单元索引
     */
    private int currentCell;
    /**
     * Weapon slot index 0..2, shared by updateTurn, updateCellMarks and processUnits. The fields
     * of slot k sit k * 101 further along cellData than the unit's own fields.
     */
    private int columnIndex;
    /**
     * Distance cost at which the current unit counts as close enough to its target: unitStats[3]
     * of its type when it has a target (1919 non-zero), otherwise 0.
     */
    private int threshold;
    /**
     * Table distance cost from the current unit to its target, taken from evaluateNeighbor(0).
     * updateTurn and planMove compare it with threshold.
     */
    private int activeSide;
    /**
     * Number of rows in the visible window, 16 after construction.
     */
    byte viewHeight;

    /**
     * Static value that the constructor sets to 1.
     */
    static byte defaultLevel;
    /**
     * Stored path of each unit, [0 for x, 1 for y][slot 0..100][step 0..49]. Field 1010 is the
     * index of the next step and field 1111 the number of steps.
     */
    private byte[][][] cellCoords;
    /**
     * Up to 100 scripted commands, stored in columns: [0] opcode, [1] and [2] x, y or money
     * amounts, [3] argument, [4] delay in tens of ticks after the previous command, [5] owner
     * value.
     */
    byte[][] commandQueue = new byte[6][100];
    /**
     * Number of filled commandQueue columns.
     */
    int commandCount;
    /**
     * Loss rule for the enemy side, -1 after reset. Rule 0 loses when the side has no units and 7
     * or fewer buildings. Rule 1 loses when no live building has an offsets[106] kind value that
     * is a multiple of 3. A rule above 50 loses when any of the first rule - 50 building slots is
     * empty. In executeCommand, rule 2 sets endState at once.
     */
    private byte enemyLoseRule;
    /**
     * Loss rule for the player's side, with the same meanings as enemyLoseRule; command 25 sets
     * it.
     */
    private byte playerLoseRule;
    byte loopFlagI;
    // next command to run
    private int commandIndex;
    /**
     * Tick on which the previous command ran; the delay of the next command counts from here.
     */
    private int lastCommandTick;
    AppContext context;
    ChatScreen screen;

    /**
     * Particle chain heads for the view plus a one-cell border, [row 0..17][column 0..9], with -1
     * for an empty cell. nextInViewCell links the rest of each chain.
     */
    short[][] viewCellHeads;
    /**
     * Shared byte tables packed end to end; table k starts at offsets[k]. reset and applyRule
     * rewrite a few entries and mirror each rewrite in screen.score.
     */
    private byte[] lookupTable;
    /**
     * Start index of each table inside lookupTable. Consecutive entries also bound variable-length
     * ranges, as offsets[104]..offsets[105] does in reset.
     */
    private short[] offsets;
    /**
     * Short tables that start at boundsIndex[k]. By use: [0] and [1] are slope bounds for particle
     * directions, [2] holds each side's low and high wall code, [4] is an amount read by planMove,
     * and [5] holds unit costs by type.
     */
    private short[] costTable;
    /**
     * Start index of each table inside costTable.
     */
    private short[] boundsIndex;
    /**
     * Per-unit fields are stored in columns of 101 bytes, so field k of slot s sits at s + k*101.
     * Slots 1-50 belong to side 0 and slots 51-100 to side 1. A zero at s+1616 marks the slot
     * free, and both spawnUnit and removeUnit rely on that.
     *
     * Per-unit fields are packed with a stride of 101, indexed by unit id 1..100: x at 0, y at
     * 101, sub-tile x at 202, sub-tile y at 303, and so on.
     */
    private byte[] cellData;
    /**
     * Per-side counters [side][k]: 0 live units, 1 buildings, 2 supply demanded, 3 supply
     * available, 4 money (0..30000), and 5 to 9 the kill, loss and value tallies kept by
     * removeUnit and destroyUnit.
     */
    private short[][] sideStats;
    /**
     * Five unit groups of the player. Entries 0..49 hold unit slots in order, and entry 50 holds
     * the count. Bit g of field 2929 marks that a unit belongs to group g.
     */
    private byte[][] branchGrid;
    /**
     * Fifty effect slots, stored in rows: [0] effect id, [1] age (-1 free), [2] column and [3] row
     * within the effect window, [4] and [5] sub-cell offsets, [6] next slot in the same cell or
     * -1.
     */
    private byte[][] effectData;
    /**
     * Effect chain heads [row 0..17][column 0..10] for the window that spawnEffect accepts, with
     * -1 for an empty cell.
     */
    private byte[][] effectHeads;
    /**
     * Unit stats [stat][type]. By use: [0] is the step-cycle size and the modulus of field 2424,
     * [1] the radius drawn into the sight bitmap, [2] the armour read by getDefense, [3] the
     * engage range, and [4] is changed only by applyRule here.
     */
    private byte[][] unitStats;
    /**
     * Weapon stats [stat][kind]: [0] base damage, [1] range as a table distance cost, [2]
     * fire-cycle period.
     */
    private byte[][] weaponStats;
    /**
     * Board codes [y][x]: 0 empty, 1..100 a unit slot, -1..-100 a building slot, 121..123 blast
     * tiles, 127 a reserved cell, 1001..1200 walls.
     */
    private short[][] boardCells;
    /**
     * Projectile chain heads [y][x] over a 128 x 128 grid, -1 when a cell has none.
     */
    private byte[][] cellHeads;
    // next projectile in the same cell
    private byte[] cellLinks;
    /**
     * Projectile slots 1..89, stored in rows: [0] x, [1] y, [2] and [3] sub-cell offsets, [4]
     * frame 0..29 or -1 when free, [5] kind, [6] frame within the kind's band.
     */
    private byte[][] projectiles;

    // set when a finished unit found no free tile
    boolean finished;

    /** 随机数引擎 */
    private Random rng;
    /**
     * Second generator, drawn by nextRandom for negative arguments; reset does not reseed it.
     */
    Random random;

    /**
     * Per death kind, the spread of random frames that tickSpawnCountdown adds to the spawnCosts
     * entry.
     */
    private byte[] gainTable = new byte[]{16, 10, 10, 3, 2};
    /**
     * Effect id ranges: code c covers stepTable[c] up to stepTable[c + 1] - 1, and a random roll
     * picks an id inside that range.
     */
    private byte[] stepTable = new byte[]{11, 15, 18, 21, 25, 27, 32, 35, 37, 39, 42, 45, 48, 51, 55, 59};
    /**
     * Three stepTable codes per particle kind, one for each hit state 0..2 found in
     * processParticle.
     */
    private byte[] codeTable = new byte[]{14, 10, 12, 14, 10, 12, 3, 9, 3, 3, 9, 3, 14, 10, 12, 14, 10, 12, 13, 9, 11, 13, 9, 11, 14, 10, 12, 3, 9, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 0, 0, 14, 10, 12, 14, 10, 12};
    /**
     * stepTable code for each building kind's destruction effect, read by tickFireCooldown.
     */
    private byte[] lengthTable = new byte[]{6, 6, 7, 6, 7, 8, 8, 8, 6, 6, 6, 6, 7, 8, 8};
    /**
     * stepTable code for each blast grade, read by applyAreaDamage.
     */
    private byte[] modeTable = new byte[]{1, 4, 0};
    /**
     * Per death kind, the first animation slot of a unit's death sequence.
     */
    private short[] spawnCosts = new short[]{231, 249, 249, 259, 247};

    /** 位图层索引 */
    private byte layer;
    /** 每类桶在 8×8 网格中的链表头 */
    private byte[][][] blockTable = new byte[5][8][8];
    /** 链表下一节点索引 */
    private byte[][] bucketNext = new byte[5][50];

    /**
     * Shared scratch counter. Many methods use index and count2 as loop variables, so a call that
     * reuses one changes the caller's value. buildSequence and mergePaths set index deliberately
     * to skip ahead in searchBest's loop.
     */
    private int index;

    /**
     * Second shared counter. updateParticles uses it as the ring slot, and processParticle reads
     * it as the current particle.
     */
    private int count2;

    /**
     * Step counter in buildPaths and cell state of a detour walk in expandPaths. updateParticles
     * uses it to count dead entries at the front of the ring.
     */
    private int indexP;

    /**
     * Next free slot in pathBuffer during buildSequence.
     */
    private int waypointIndex;

    /**
     * Buffer number in buildPaths, detour number 1..2 in expandPaths and copy counter in
     * mergePaths. updateParticles stores the whole-cell x carry here.
     */
    private int dxStep;

    /**
     * Interleave counter in buildPaths and turn counter 0..8 in expandPaths. updateParticles
     * stores the whole-cell y carry here.
     */
    private int dyStep;

    /**
     * Turning sense (+1 or -1) of the detour walk in expandPaths. buildPaths stores its interleave
     * slope here, and mergePaths the exit position.
     */
    private int direction;

    /**
     * Buffer index of the detour being walked. mergePaths stores here the position shift for later
     * stretches.
     */
    private int indexU;

    /**
     * Whether the first and second detour met an exit mark of this or a later stretch. expandPaths
     * also writes entry 2 when all eight directions are blocked.
     */
    private boolean[] detourReached = new boolean[3];

    /**
     * Scan position in findBestCandidate, and restore loop index in searchBest and buildSequence.
     */
    private int candidateIndex;

    /**
     * Squared distance to the target from the point being tested in findBestCandidate.
     */
    private int dist;

    /**
     * Smallest squared distance found so far in findBestCandidate.
     */
    private int bestDist;

    /**
     * -1 when the stretch entry is the best point; otherwise 2 * position + detour number, as
     * searchBest and buildSequence decode it.
     */
    private int bestIndex;

    /**
     * Twice the longer detour length, the limit of the alternating scan in findBestCandidate.
     */
    private int scanLimit;
    /**
     * Waypoints [0 for x, 1 for y][slot] produced by buildSequence; slot 0 is the start.
     */
    private byte[][] pathBuffer = new byte[2][50];
    /**
     * Index of the last waypoint returned by buildSequence.
     */
    private byte lastWaypoint;
    /**
     * Running path length across computeCost segments, which is also the offset where the next
     * segment is written in cellCoords.
     */
    private byte pathTotal;
    /**
     * Index of the waypoint segment being planned.
     */
    private byte segment;
    /**
     * True except during refineBranch's first pass. While it is false, isPassable lets cells in
     * the other side's wall range through, and searchBest adds nothing to costAccum.
     */
    private boolean inRefinement = true;
    /**
     * Sum of segment lengths during refineBranch's second computeCost; it is compared with the old
     * remaining length.
     */
    private byte costAccum;
    /**
     * The free cell last found by findEmptyCell.
     */
    private int cursorX;
    /**
     * Row of the free cell found by findEmptyCell.
     */
    private int cursorY;
    /** searchBest 中遍历的桶类型 */
    private int candidateType;
    /** 正在扫描的网格列 */
    private int curX;
    /** 正在扫描的网格行 */
    private int curY;
    /** 当前扫描的桶类型 */
    int bucketType;

    /** 当前链表节点 */
    private int cellHead;

    /** 当前候选单元索引 */
    private int cellIndex;

    /** 最佳候选代价 */
    private int bestCost;

    /** 候选距离代价 (距搜索中心) */
    private int cost;

    /** 候选的 X 与 Y 坐标 */
    private int candidateX;

    /**
     * Row of the candidate point in scanCandidates.
     */
    private int candidateY;

    /** 候选相对搜索中心的偏移 (offsetX, offsetY) 与网格搜索范围 (gridMinX..gridMaxY) */
    private int offsetX;

    /**
     * Row offset of the candidate from the search centre.
     */
    private int offsetY;

    /**
     * Lowest 16-cell bucket column to scan, 0..7.
     */
    private int gridMinX;

    /**
     * Highest bucket column to scan.
     */
    private int gridMaxX;

    /**
     * Lowest bucket row to scan.
     */
    private int gridMinY;

    /**
     * Highest bucket row to scan.
     */
    private int gridMaxY;

    /** 最佳候选坐标 X Y 及其索引 (或累加值) */
    private int bestX;

    /**
     * Row of the chosen target point.
     */
    private int bestY;

    /**
     * Target code of the best candidate: positive for a unit slot, negative for a building slot,
     * and 126 for a wall point set by refineBranch. In scanCandidates modes above 1 it holds a hit
     * point sum instead.
     */
    private int bestCandidate;

    /** searchSlot: 方向过滤参数; fillRow: 行循环计数 */
    private int searchSlot;

    /**
     * Row counter shared by fillStrip and fillColumn.
     */
    private int fillRow;

    /** wordIndex: 32 位字索引; wordBits: 该字中的掩码 */
    private int wordIndex;

    /**
     * Bits to OR into the current word of a bitmap row.
     */
    private int wordBits;

    /** 填充条宽度 */
    private int stripWidth;
    /**
     * Per unit type, the first animation slot of phases 0..2 and, for a few types, phase 3.
     * advanceMovement adds 8 for types 0..3 while they fire in phase 0.
     */
    private short[][] contextTable = new short[][]{{142, 134, 231}, {142, 134, 231}, {166, 158, 231}, {166, 158, 231}, {206, 198, 231, 214}, {190, 182, 231}, {75, 67, 75}, {8, 0, 8}, {91, 83, 91}, {24, 16, 24}, {107, 99, 107, 115}, {40, 32, 40}, {126, 118, 126}, {56, 48, 56, 64}, {230, 230, 230, 222}, {117, 117, 117, 116}, {66, 66, 66, 65}, {40, 32, 40}, {8, 0, 8}};
    /**
     * Eleven edges give bands for kinds 0..9. Band kind spans bandEdges[kind] up to bandEdges[kind
     * + 1], so a kind of 10 or more would read past the end.
     * 11 个固定边界值
     */
    private short[] bandEdges = new short[]{1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811};

    /**
     * Shares the context's arrays instead of copying them, so the engine and any other holder of
     * the context work on the same tables. screen is not assigned here, and reset and updateTurn
     * both read it.
     */
    public BattleEngine(AppContext appContext) {
        this.rng = new Random();
        this.random = new Random();
        this.mapWidth = 0;
        this.mapHeight = 0;
        this.viewX = 0;
        this.viewY = 0;
        this.viewHeight = 16;
        defaultLevel = 1;
        this.cellCoords = new byte[2][101][50];
        this.buffer = new byte[20];
        this.fillRadius = new byte[15];
        this.layer = 0;
        this.phase = 0;
        this.previousPhase = 0;
        this.contextIndex = 0;
        this.heading = 0;
        this.branchCount = 0;
        this.head = 0;
        this.count = 0;
        this.researchedMask = 0L;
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
        this.enemyLoseRule = 0;
        this.playerLoseRule = 0;
        this.loopFlagI = 0;
        this.context = appContext;
        this.viewCellHeads = this.context.viewCellHeadsData;
        this.lookupTable = this.context.lookupData;
        this.offsets = this.context.offsetData;
        this.costTable = this.context.costData;
        this.boundsIndex = this.context.boundsData;
        this.cellData = this.context.cellData;
        this.sideStats = this.context.sideStatsData;
        this.branchGrid = this.context.branchGridData;
        this.effectData = this.context.effectData;
        this.effectHeads = this.context.effectHeadsData;
        this.unitStats = this.context.unitStatsData;
        this.weaponStats = this.context.weaponStatsData;
        this.boardCells = this.context.boardCellsData;
        this.cellHeads = this.context.cellHeadsData;
        this.cellLinks = this.context.cellLinksData;
        this.projectiles = this.context.projectileData;
    }

    // Every change to a tracked value is mirrored in the checksum score:
    // the old weighted value is subtracted and the new one added.
    final void reset() {
        // Clears all unit and building records, lists and bitmaps, and reloads the stat tables
        // from lookupTable. An exception ends the reset at that point and leaves the later steps
        // undone.
        try {
            this.index = 1;
            while (this.index <= 100) {
                // Field 5454 holds building hit points; zero there marks the building slot free
                // for the loops that test it.
                this.cellData[5454 + this.index] = 0;
                ++this.index;
            }

            this.index = 1;
            while (this.index <= 100) {
                // Zeroes hit points (1616), position and sub-position of all 100 unit slots, which
                // frees every slot for spawnUnit.
                this.cellData[1616 + this.index] = this.cellData[0 + this.index] = this.cellData[101 + this.index] = this.cellData[202 + this.index] = this.cellData[303 + this.index] = 0;
                ++this.index;
            }

            this.index = 0;
            while (this.index < 2) {
                this.count2 = 0;
                while (this.count2 < 10) {
                    // Weight of sideStats[i][k] is (i + k) * 7 % 13 + 2. Example: side 1, stat 4
                    // gives 35 % 13 + 2 = 11, the factor executeCommand uses for side 1 money.
                    this.screen.score -= this.sideStats[this.index][this.count2] * ((this.index + this.count2) * 7 % 13 + 2);
                    this.sideStats[this.index][this.count2] = 0;
                    ++this.count2;
                }
                ++this.index;
            }

            this.screen.markStep(17);

            this.screen.score -= this.sideStats[0][1] * 9;
            this.screen.score -= this.sideStats[1][1] * 3;
            // Both sides start with a building count of 7, the level the loss rules compare
            // against. The weights are 9 for side 0 (7 % 13 + 2) and 3 for side 1 (14 % 13 + 2).
            this.sideStats[0][1] = this.sideStats[1][1] = 7;
            this.screen.score += this.sideStats[0][1] * 9;
            this.screen.score += this.sideStats[1][1] * 3;

            this.screen.markStep(18);

            this.index = 0;
            while (this.index <= 4) {
                // Empties all five unit groups by zeroing their counts.
                this.branchGrid[this.index][50] = 0;
                ++this.index;
            }

            // Empties the particle ring and clears targets and trail history for all 400 entries.
            this.count = this.head = 0;
            this.index = 0;
            while (this.index < 400) {
                this.particleTarget[this.index] = 0;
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
                    this.viewCellHeads[this.count2][this.index] = -1;
                    ++this.count2;
                }
                ++this.index;
            }

            this.index = 0;
            while (this.index < 50) {
                // Frees all 50 effect slots (age -1) and ends their chains.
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
            // projectiles[4][0..89] with -1.
            for (this.index = 0; this.index < 90; this.projectiles[4][this.index] = -1, ++this.index) {
            }

            this.index = 0;
            while (this.index < 128) {
                this.count2 = 0;
                while (this.count2 < 128) {
                    // Clears the projectile chain heads over the whole 128 x 128 grid.
                    this.cellHeads[this.count2][this.index] = -1;
                    ++this.count2;
                }
                ++this.index;
            }

            // Runs after all hit points are zeroed, and initBuckets only links records whose hit
            // points are neither 0 nor -1, so every bucket ends up empty.
            this.initBuckets();

            this.index = 0;
            while (this.index < 4) {
                this.count2 = 0;
                while (this.count2 < 128) {
                    // Clears layer 0 of both sides' sight bitmaps; buildPatterns refills layer 1
                    // each time it runs.
                    this.context.planes[0][0][this.index][this.count2] = this.context.planes[1][0][this.index][this.count2] = 0;
                    ++this.count2;
                }
                ++this.index;
            }

            // From here setBits draws into layer 1, the layer that buildPatterns rebuilds and then
            // ORs into layer 0.
            this.layer = 1;
            this.index = 0;
            while (this.index < 5) {
                this.count2 = 0;
                while (this.count2 < 19) {
                    this.screen.score -= this.unitStats[this.index][this.count2] * ((this.index + this.count2) * 9 % 15 + 2);
                    // Row k of unitStats is copied from the table at offsets[37 + k]. Each entry
                    // is bracketed with the weight (k + type) * 9 % 15 + 2.
                    this.unitStats[this.index][this.count2] = this.lookupTable[this.offsets[37 + this.index] + this.count2];
                    this.screen.score += this.unitStats[this.index][this.count2] * ((this.index + this.count2) * 9 % 15 + 2);
                    ++this.count2;
                }
                ++this.index;
            }

            this.screen.markStep(19);

            this.index = 0;
            while (this.index < 3) {
                this.count2 = 0;
                while (this.count2 < 25) {
                    this.screen.score -= this.weaponStats[this.index][this.count2] * ((this.index + this.count2 << 3) % 11 + 2);
                    // Row k of weaponStats is copied from offsets[46 + k], with the weight ((k +
                    // kind) * 8) % 11 + 2.
                    this.weaponStats[this.index][this.count2] = this.lookupTable[this.offsets[46 + this.index] + this.count2];
                    this.screen.score += this.weaponStats[this.index][this.count2] * ((this.index + this.count2 << 3) % 11 + 2);
                    ++this.count2;
                }
                ++this.index;
            }

            this.screen.markStep(20);

            this.index = 0;
            while (this.index < 2) {
                // Both context state codes are set to 2, and then each side's economy values are
                // restored to their starting numbers.
                this.context.stateCodes[this.index] = 2;
                this.screen.score -= (this.supplyPerBuilding[this.index] + 13) * 9;
                this.supplyPerBuilding[this.index] = 6;
                this.screen.score += (this.supplyPerBuilding[this.index] + 13) * 9;
                this.screen.score -= (this.baseCost[this.index] + 9) * 3;
                this.baseCost[this.index] = 8;
                this.screen.score += (this.baseCost[this.index] + 9) * 3;
                // All three build-time scales of the side return to 10, which tryProduce divides
                // by 10, giving a factor of 1.
                this.levels[this.index * 3] = this.levels[this.index * 3 + 1] = this.levels[this.index * 3 + 2] = 10;
                this.screen.score -= (this.incomeBase[this.index] + 1) * 5;
                this.incomeBase[this.index] = 100;
                this.screen.score += (this.incomeBase[this.index] + 1) * 5;
                this.buildCost[this.index] = 10;
                this.killBountyPercent[this.index] = 20;
                this.count2 = 0;
                while (this.count2 < 2) {
                    this.screen.score -= this.branchFlags[this.index][this.count2] * ((this.index + this.count2 << 2) % 7 + 2);
                    // The two regeneration intervals come from offsets[16], two bytes per side.
                    this.branchFlags[this.index][this.count2] = this.lookupTable[this.offsets[16] + (this.index << 1) + this.count2];
                    this.screen.score += this.branchFlags[this.index][this.count2] * ((this.index + this.count2 << 2) % 7 + 2);
                    ++this.count2;
                }
                this.activeFlags[this.index] = false;
                ++this.index;
            }

            this.screen.markStep(21);

            // Releases all 60 build table slots.
            for (this.index = 0; this.index < 60; this.buildOwners[this.index] = 0, ++this.index) {
            }

            this.screen.score = (int) (this.screen.score - ((this.researchedMask + 3L) << 1));
            this.screen.score = (int) (this.screen.score - (this.completedMask + 4L) * 3L);

            this.researchedMask = this.completedMask = 0L;
            // Both masks are bracketed separately: weight 2 with offset 3 for researchedMask, and
            // weight 3 with offset 4 for completedMask.
            this.screen.score = (int) (this.screen.score + ((this.researchedMask + 3L) << 1));
            this.screen.score = (int) (this.screen.score + (this.completedMask + 4L) * 3L);

            this.screen.markStep(22);

            this.screen.score = (int) (this.screen.score - (this.clock + 2L) * 5L);

            // clock gets a fixed starting pattern that markFlag later extends.
            this.clock = 276534690546109L;

            this.screen.score = (int) (this.screen.score + (this.clock + 2L) * 5L);

            this.screen.markStep(23);

            this.screen.score -= this.lookupTable[this.offsets[63] + 10] * ((this.offsets[63] + 10) * 13 % 23 + 2);
            // Type 10 gets no base type (-1) until applyRule case 36 sets it to 15. planMove
            // checks this entry for a value of 0 or more before it may set flag 0x20.
            this.lookupTable[this.offsets[63] + 10] = -1;
            this.screen.score += this.lookupTable[this.offsets[63] + 10] * ((this.offsets[63] + 10) * 13 % 23 + 2);

            this.screen.markStep(24);

            // No blast is pending after a reset.
            this.currentLevel = -1;
            this.index = this.offsets[104];
            // The range offsets[104]..offsets[105] is copied into itemUnitTypes, which has 14 slots.
            // The ranges below feed buffer (20) and fillRadius (15), so each range must fit its target.
            while (this.index < this.offsets[105]) {
                this.screen.score -= this.itemUnitTypes[this.index - this.offsets[104]] * ((this.index - this.offsets[104]) * 6 % 11 + 2);
                this.itemUnitTypes[this.index - this.offsets[104]] = this.lookupTable[this.index];
                this.screen.score += this.itemUnitTypes[this.index - this.offsets[104]] * ((this.index - this.offsets[104]) * 6 % 11 + 2);
                ++this.index;
            }

            this.screen.markStep(25);

            this.index = this.offsets[105];
            while (this.index < this.offsets[106]) {
                this.screen.score -= this.buffer[this.index - this.offsets[105]] * ((this.index - this.offsets[105]) * 7 % 15 + 2);
                this.buffer[this.index - this.offsets[105]] = this.lookupTable[this.index];
                this.screen.score += this.buffer[this.index - this.offsets[105]] * ((this.index - this.offsets[105]) * 7 % 15 + 2);
                ++this.index;
            }

            this.screen.markStep(26);

            this.index = this.offsets[73];
            while (this.index < this.offsets[74]) {
                this.screen.score -= this.fillRadius[this.index - this.offsets[73]] * ((this.index - this.offsets[73] << 3) % 13 + 2);
                this.fillRadius[this.index - this.offsets[73]] = this.lookupTable[this.index];
                this.screen.score += this.fillRadius[this.index - this.offsets[73]] * ((this.index - this.offsets[73] << 3) % 13 + 2);
                ++this.index;
            }

            this.screen.markStep(27);

            this.index = this.offsets[130];
            while (this.index < this.offsets[131]) {
                // Within offsets[130]..offsets[131], codes 11 become 17 and codes 7 become 18.
                // applyRule cases 12 and 6 map them back to 11 and 7.
                if (this.lookupTable[this.index] == 11) {
                    this.screen.score -= this.lookupTable[this.index] * (this.index * 13 % 23 + 2);
                    this.lookupTable[this.index] = 17;
                    this.screen.score += this.lookupTable[this.index] * (this.index * 13 % 23 + 2);
                }
                if (this.lookupTable[this.index] == 7) {
                    this.screen.score -= this.lookupTable[this.index] * (this.index * 13 % 23 + 2);
                    this.lookupTable[this.index] = 18;
                    this.screen.score += this.lookupTable[this.index] * (this.index * 13 % 23 + 2);
                }
                ++this.index;
            }

            this.screen.markStep(28);

            this.screen.score -= this.endState + 6 << 2;
            // endState is weighted as (endState + 6) << 2, so clearing it changes screen.score by
            // the difference.
            this.endState = 0;
            this.screen.score += this.endState + 6 << 2;

            this.screen.markStep(29);

            this.offsetF = 0;
            // cooldown -1 is the idle state, so the player's next loss posts a message.
            this.cooldown = -1;
            this.commandIndex = 0;
            // -1 in both loss rules matches none of the rule tests in removeUnit and destroyUnit
            // until commands 24 and 25 set them.
            this.playerLoseRule = this.enemyLoseRule = -1;
            this.lastCommandTick = 0;
            this.context.pendingMode = 0;
            this.finished = false;

            // A fixed seed makes the rng draws repeat after each reset.
            this.reseedRandom();

        } catch (Exception ex) {
            return;
        }
    }

    private void reseedRandom() {
        // Seed 0 restarts the same rng sequence on each call.
        this.rng = new Random(0L);
    }

    final int nextRandom(int seed) {
        // The argument only picks the generator: 0 or more uses the reseeded rng, and a negative
        // value uses random.
        return seed >= 0 ? this.rng.nextInt() : this.random.nextInt();
    }

    /**
     * Plans the current unit's path from start to end and writes it into cellCoords starting at
     * step offset, returning the number of steps written. After buildPaths, each blocked stretch
     * is walked around both ways. If both detours fail, the path stops at the best reachable
     * point, otherwise the shorter detour is spliced in and the loop goes on. The target may be
     * beyond the board; the result is capped so offset plus length stays below 50.
     */
    private byte searchBest(int startY, int startX, int endY, int endX, int offset) {
        try {
            this.buildPaths(startX, startY, endX, endY);
            // One pass per blocked stretch. mergePaths moves index to the stretch a detour
            // rejoined, so the loop's increment skips those the detour went around.
            for (this.index = 0; this.index < branchCount; ++this.index) {
                this.expandPaths();
                // Both detours failed, so the path is cut at the best reachable point and planning
                // stops.
                if (!this.detourReached[0] && !this.detourReached[1]) {
                    this.findBestCandidate();
                    if (this.bestIndex < 0) {
                        // With no better point, the path keeps the points up to the stretch entry.
                        // Example: entry position 4 keeps 5 points, and entry position -1 keeps
                        // none.
                        this.pathLength[this.pathOrder[0]] = (byte) (this.branchData[0][2][this.index] + 1);
                    } else {
                        // bestIndex packs two values. The low bit selects pathOrder[1] or pathOrder[2],
                        // and the rest holds the position, so the stored length is position + 1.
                        // For example, bestIndex 7 gives side 1 (pathOrder[2]) and length 3 + 1 = 4.
                        this.pathLength[this.pathOrder[(this.bestIndex & 1) + 1]] = (byte) ((this.bestIndex >> 1) + 1);
                        this.detourReached[this.bestIndex & 1] = true;
                        this.mergePaths(false);
                        this.detourReached[this.bestIndex & 1] = false;
                    }

                    break;
                }

                // With extend set, the rest of the old path after the exit is appended as well.
                this.mergePaths(true);
                // cellCoords holds 50 steps per unit, so planning stops once this segment would
                // reach that.
                if (this.pathLength[this.pathOrder[0]] + offset >= 50) {
                    break;
                }
            }

            // This puts back the context.markGrid cells recorded in branchData[1], using the saved
            // savedMarks values. Entries with a negative first coordinate are skipped. It runs
            // after the search loop so every exit from the loop restores the grid.
            for (this.candidateIndex = 0; this.candidateIndex < branchCount; ++this.candidateIndex) {
                if (this.branchData[1][0][this.candidateIndex] >= 0) {
                    this.context.markGrid[this.branchData[1][1][this.candidateIndex]][this.branchData[1][0][this.candidateIndex]] = this.savedMarks[this.candidateIndex];
                }
            }

            // costAccum collects segment lengths only during refineBranch's second computeCost,
            // which runs with inRefinement true after costAccum was reset to 0.
            if (this.inRefinement && this.pathLength[this.pathOrder[0]] > 0) {
                this.costAccum += this.pathLength[this.pathOrder[0]];
            }

            // Example: offset 45 and a 9-step result are cut to 5 steps.
            if (this.pathLength[this.pathOrder[0]] + offset >= 50) {
                this.pathLength[this.pathOrder[0]] = (byte) (50 - offset);
            }

            for (this.index = 0; this.index < this.pathLength[this.pathOrder[0]]; ++this.index) {
                this.cellCoords[0][this.currentCell][this.index + offset] = this.candidatePaths[this.pathOrder[0]][0][this.index];
                this.cellCoords[1][this.currentCell][this.index + offset] = this.candidatePaths[this.pathOrder[0]][1][this.index];
            }

            // A new path starts from its first step, with the animation counter back at 0.
            this.cellData[1010 + this.currentCell] = this.cellData[1313 + this.currentCell] = 0;
        } catch (Exception ex) {
        }
        return this.pathLength[this.pathOrder[0]];
    }

    /**
     * Chooses waypoints for a path from start to end. Slot 0 holds the start; each blocked stretch
     * that a detour got around adds that detour's middle point. The end point is appended after
     * the loop. When both detours of a stretch fail, the best reachable point from
     * findBestCandidate becomes the last waypoint and its index is returned at once. Exit marks
     * written by buildPaths are restored on both exits.
     */
    private byte buildSequence(int startY, int startX, int endY, int endX) {
        try {
            this.pathBuffer[0][0] = (byte) startX;
            this.pathBuffer[1][0] = (byte) startY;
            this.waypointIndex = 1;
            this.buildPaths(startX, startY, endX, endY);
            for (this.index = 0; this.index < branchCount; ++this.index) {
                this.expandPaths();
                if (!this.detourReached[0] && !this.detourReached[1]) {
                    this.findBestCandidate();
                    // The bestIndex decoding matches searchBest: -1 means the stretch entry,
                    // otherwise the low bit selects the detour and the rest gives the position.
                    this.pathBuffer[0][this.waypointIndex] = this.bestIndex < 0 ? this.branchData[0][0][this.index] : this.candidatePaths[this.pathOrder[(this.bestIndex & 1) + 1]][0][this.bestIndex >> 1];
                    this.pathBuffer[1][this.waypointIndex] = this.bestIndex < 0 ? this.branchData[0][1][this.index] : this.candidatePaths[this.pathOrder[(this.bestIndex & 1) + 1]][1][this.bestIndex >> 1];
                    for (this.candidateIndex = 0; this.candidateIndex < branchCount; ++this.candidateIndex) {
                        if (this.branchData[1][0][this.candidateIndex] >= 0 ){
                            this.context.markGrid[this.branchData[1][1][this.candidateIndex]][this.branchData[1][0][this.candidateIndex]] = this.savedMarks[this.candidateIndex];
                        }
                    }
                    return (byte) this.waypointIndex;
                }

                // && binds tighter than ||. The result is 1 when detourReached[1] is false, or when
                // detourReached[0] is set and pathOrder[1] holds the shorter path. Otherwise it is 2.
                this.count2 = this.detourReached[0] && this.pathLength[this.pathOrder[1]] < this.pathLength[this.pathOrder[2]] || !this.detourReached[1] ? 1 : 2;
                // The waypoint is the middle point of the chosen detour. Example: a 7-point detour
                // gives position 3.
                this.pathBuffer[0][this.waypointIndex] = this.candidatePaths[this.pathOrder[this.count2]][0][this.pathLength[this.pathOrder[this.count2]] / 2];
                this.pathBuffer[1][this.waypointIndex] = this.candidatePaths[this.pathOrder[this.count2]][1][this.pathLength[this.pathOrder[this.count2]] / 2];
                // Jumps to the stretch that the detour rejoined; the loop's increment then moves
                // past it.
                this.index = this.pendingCounts[this.pathOrder[this.count2]];
                ++this.waypointIndex;
            }

            this.bestDist = 0;
            this.pathBuffer[0][this.waypointIndex] = (byte) endX;
            this.pathBuffer[1][this.waypointIndex] = (byte) endY;

            for (this.candidateIndex = 0; this.candidateIndex < branchCount; ++this.candidateIndex) {
                if (this.branchData[1][0][this.candidateIndex] >= 0) {
                    this.context.markGrid[this.branchData[1][1][this.candidateIndex]][this.branchData[1][0][this.candidateIndex]] = this.savedMarks[this.candidateIndex];
                }
            }
        } catch (Exception ex) {
        }
        // The return value is the index of the last waypoint written, so pathBuffer holds waypointIndex +
        // 1 points. Slot 0 is always the start.
        return (byte) this.waypointIndex;
    }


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
        // bestDist is a squared distance to the target. Example: offsets 3 and 4 give 9 + 16 = 25.
        bestDist = (cellData[1717 + currentCell] - branchData[0][0][index])
                * (cellData[1717 + currentCell] - branchData[0][0][index])
                + (cellData[1818 + currentCell] - branchData[0][1][index])
                * (cellData[1818 + currentCell] - branchData[0][1][index]);
        bestIndex = -1;
        // The detours are searched only when the entry point is farther than threshold.
        if (bestDist > threshold) {
            // The scan index alternates between paths: even values read pathOrder[1], odd values read
            // pathOrder[2], and index >> 1 is the position. With lengths 3 and 5, scanLimit is 10 and
            // index 7 reads pathOrder[2] at position 3.
            scanLimit =
                    pathLength[pathOrder[pathLength[pathOrder[1]] > pathLength[pathOrder[2]] ? 1 : 2]] << 1;
            candidateIndex = 0;
            while (candidateIndex < scanLimit) {
                // Positions past the end of the shorter detour are skipped.
                if (pathLength[pathOrder[(candidateIndex & 1) + 1]] > candidateIndex >> 1) {
                    dist = (cellData[1717 + currentCell]
                                    - candidatePaths[pathOrder[(candidateIndex & 1) + 1]][0][candidateIndex >> 1])
                            * (cellData[1717 + currentCell]
                                    - candidatePaths[pathOrder[(candidateIndex & 1) + 1]][0][candidateIndex >> 1])
                            + (cellData[1818 + currentCell]
                                    - candidatePaths[pathOrder[(candidateIndex & 1) + 1]][1][candidateIndex >> 1])
                            * (cellData[1818 + currentCell]
                                    - candidatePaths[pathOrder[(candidateIndex & 1) + 1]][1][candidateIndex >> 1]);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestIndex = candidateIndex;
                        // Stops at the first improvement whose table cost to the target (upper
                        // five bits, >> 3) is within threshold.
                        if ((lookupResidual(
                                                candidatePaths[pathOrder[(candidateIndex & 1) + 1]][0][candidateIndex >> 1],
                                                candidatePaths[pathOrder[(candidateIndex & 1) + 1]][1][candidateIndex >> 1])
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
        // pathTotal starts at 0 and grows by each segment. searchBest receives it as the offset,
        // so segments are written one after another into cellCoords.
        pathTotal = 0;
        // Bits 14-16 of the kind, or flag 0x40, mean no path is built, so pathTotal stays 0.
        if ((0x1c000 & (1 << cellData[2323 + currentCell])) != 0 || (cellData[2828 + currentCell] & 0x40) != 0) {
            // Target code 127 returns at once, leaving the wait counter untouched.
            if (cellData[1919 + currentCell] == 127) {
                return 0;
            }
            if (cellData[4545 + currentCell] == 0) {
                resetState();
            }
        } else {
            // Parameter names swap at each call. refineBranch passes (y, x, targetY, targetX), and
            // the values reach buildPaths as (x, y, targetX, targetY).
            lastWaypoint = buildSequence(startX, startY, targetX, targetY);
            segment = 0;
            // Each segment reads points segment and segment+1, so pathBuffer must hold lastWaypoint+1 points.
            while (segment < lastWaypoint) {
                pathTotal += searchBest(pathBuffer[1][segment], pathBuffer[0][segment],
                        pathBuffer[1][segment + 1], pathBuffer[0][segment + 1], pathTotal);
                if (!detourReached[0] && !detourReached[1]) {
                    break;
                }
                segment++;
            }
        }
        if (pathTotal == 0 && cellData[1919 + currentCell] == 0) {
            // With no path and no target, the counter in 1515 moves away from zero: 0 becomes -1
            // and then falls to -5, while a positive value climbs to 5. The fifth empty result
            // resets the state.
            cellData[1515 + currentCell] += cellData[1515 + currentCell] > 0 ? 1 : -1;
            if (cellData[1515 + currentCell] >= 5 || cellData[1515 + currentCell] <= -5) {
                // resetState clears the pending target, so it is kept and put back for the refresh.
                byte pending = cellData[3535 + currentCell];
                resetState();
                if (pending >= 0) {
                    // The queued destination in 3535 is put back and applied through
                    // refreshTargetCell, which may drop it when it is already close.
                    cellData[3535 + currentCell] = pending;
                    refreshTargetCell();
                }
            }
        }
        return pathTotal;
    }

    /**
     * Clear the current cell's counters and move its target back onto its own position.
     */
    private void resetState() {
        // Clears the wait counter, the queued destination (3535 = -1) and the target (1919), and
        // sets the destination to the unit's own cell, so the unit stands still.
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
        // The value left in context.checkpoint shows which step ran last.
        context.checkpoint = 506610;
        // Types whose unitStats[3] range is 0 or less only compute the path. 223 is ~0x20, so the
        // give-up flag is cleared.
        if (unitStats[3][cellData[2323 + currentCell]] <= 0) {
            cellData[1111 + currentCell] = computeCost(startX, startY, targetX, targetY);
            cellData[2828 + currentCell] &= 223;
        } else {
            context.checkpoint = 506620;
            // First pass: with inRefinement false, isPassable lets the other side's wall cells
            // through, so the path may run through walls.
            inRefinement = false;
            cellData[1111 + currentCell] = computeCost(startX, startY, targetX, targetY);
            inRefinement = true;
            context.checkpoint = 506630;
            // Only the first min steps are inspected for a wall: the smaller of the type's range
            // and the new path length.
            int min = Math.min(unitStats[3][cellData[2323 + currentCell]], cellData[1111 + currentCell]);
            byte idx;
            // The loop stops at the first step whose board code lies inside the other side's wall
            // code range taken from costTable.
            for (idx = 0; idx < min && (boardCells[cellCoords[1][currentCell][idx]][cellCoords[0][currentCell][idx]] < costTable[boundsIndex[2] + ((channel ^ 1) << 1)] || boardCells[cellCoords[1][currentCell][idx]][cellCoords[0][currentCell][idx]] > costTable[boundsIndex[2] + ((channel ^ 1) << 1) + 1]); idx++) {
            }
            context.checkpoint = 506640;
            // idx < min means min >= 1, so cellData[1111] is at least 1 and the reads at segment - 1
            // below stay in range.
            if (idx < min) {
                byte pickX = cellCoords[0][currentCell][idx];
                byte pickY = cellCoords[1][currentCell][idx];
                // Remaining steps of the old path: its length minus the index of the next step.
                int dy = cellData[1111 + currentCell] - cellData[1010 + currentCell];
                byte lastX = cellCoords[0][currentCell][cellData[1111 + currentCell] - 1];
                byte lastY = cellCoords[1][currentCell][cellData[1111 + currentCell] - 1];
                costAccum = 0;
                // Second pass toward the same end cell, with walls blocking. costAccum totals the
                // segments that searchBest returns.
                cellData[1111 + currentCell] = computeCost(cellData[101 + currentCell], cellData[0 + currentCell], lastY, lastX);
                // If the walled-off route is more than 10 steps longer than the old remainder,
                // hits the 50-step limit, or comes out shorter, the unit targets the wall cell
                // instead. Example: a remainder of 6 and a detour of 18 gives 18 > 16, so the wall
                // is attacked.
                if (costAccum > dy + 10 || costAccum >= 50 || dy >= 50 || costAccum < dy) {
                    bestCandidate = 126;
                    bestX = pickX;
                    bestY = pickY;
                    propagateCell(currentCell, 0, false);
                }
            }
            context.checkpoint = 506650;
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
            // dx and dy become absolute distances below, after their signs set the octant code.
            int dy = targetY - startY;
            int dx = targetX - startX;
            contextIndex = 0;
            if (dx > 0) {
                contextIndex += 4;
            } else {
                dx = -dx;
            }
            if (dy > 0) {
                contextIndex += 2;
            } else {
                dy = -dy;
            }
            if (dx > dy) {
                contextIndex++;
                // Example: dx 5, dy 2 gives 3 straight steps and 2 diagonal ones.
                deltas[0] = (byte) (dx - dy);
                deltas[1] = (byte) dy;
            } else {
                deltas[0] = (byte) (dy - dx);
                deltas[1] = (byte) dx;
            }
            index = 0;
            while (index < 3) {
                candidatePos[index << 1] = (byte) startX;
                candidatePos[(index << 1) + 1] = (byte) startY;
                index++;
            }
            index = 0;
            while (index < 3) {
                // The length is capped at the 96 slots of candidatePaths.
                pathLength[index] = (byte) clampValue(deltas[0] + deltas[1], 0, candidatePaths[0][0].length);
                pendingCounts[index] = 0;
                index++;
            }
            dxStep = 0;
            // Buffer 0 takes the deltas[0] steps first and then the deltas[1] steps. Buffer 1
            // takes them in the reverse order, with index running 1 then 0.
            while (dxStep < 2) {
                indexP = 0;
                index = dxStep;
                while (index != 2 - 3 * dxStep) {
                    count2 = 0;
                    while (count2 < deltas[index] && indexP < candidatePaths[0][0].length) {
                        candidatePos[dxStep << 1] += lookupTable[offsets[0] + (contextIndex << 2) + (index << 1)];
                        candidatePos[(dxStep << 1) + 1] += lookupTable[offsets[0] + (contextIndex << 2) + (index << 1) + 1];
                        candidatePaths[dxStep][0][indexP] = candidatePos[dxStep << 1];
                        candidatePaths[dxStep][1][indexP] = candidatePos[(dxStep << 1) + 1];
                        // A zero board code counts as free without calling isPassable; any other
                        // code adds isPassable's 0 or 1.
                        pendingCounts[dxStep] += (boardCells[candidatePos[(dxStep << 1) + 1]][candidatePos[dxStep << 1]] == 0 ? 0 : isPassable((int) candidatePos[dxStep << 1], (int) candidatePos[(dxStep << 1) + 1]));
                        count2++;
                        indexP++;
                    }
                    index += 1 - 2 * dxStep;
                }
                dxStep++;
            }
            dxStep = 0;
            dyStep = 0;
            // Buffer 2 interleaves the two step kinds with a slope scaled by 50. Example: deltas 3
            // and 2 give a slope of 75, and the kinds come out 0, 1, 0, 0, 1 as count2 runs 75,
            // 25, 100, 50, 0.
            count2 = direction = deltas[1] > 0 ? deltas[0] * 50 / deltas[1] : 1000000;
            index = 0;
            while (index < deltas[0] + deltas[1] && index < candidatePaths[0][0].length) {
                // Once the deltas[1] steps are used up, the remaining steps are of the first kind.
                if (count2 >= 50 && dxStep < deltas[0] || dyStep >= deltas[1]) {
                    candidatePos[4] += lookupTable[offsets[0] + (contextIndex << 2)];
                    candidatePos[5] += lookupTable[offsets[0] + (contextIndex << 2) + 1];
                    dxStep++;
                    count2 -= 50;
                } else {
                    candidatePos[4] += lookupTable[offsets[0] + (contextIndex << 2) + 2];
                    candidatePos[5] += lookupTable[offsets[0] + (contextIndex << 2) + 3];
                    dyStep++;
                    count2 += direction;
                }
                candidatePaths[2][0][index] = candidatePos[4];
                candidatePaths[2][1][index] = candidatePos[5];
                pendingCounts[2] += (boardCells[candidatePos[5]][candidatePos[4]] == 0 ? 0 : isPassable((int) candidatePos[4], (int) candidatePos[5]));
                index++;
            }
            // Picks the buffer with the fewest blocked cells; the strict comparison keeps the
            // lowest index on ties.
            count2 = 1000;
            index = 0;
            while (index < 3) {
                if (pendingCounts[index] < count2) {
                    count2 = pendingCounts[index];
                    pathOrder[0] = (byte) index;
                }
                index++;
            }
            // The two other buffers become the detour and spare buffers.
            pathOrder[1] = (byte) ((pathOrder[0] + 1) % 3);
            pathOrder[2] = (byte) ((pathOrder[0] + 2) % 3);
            phase = 0;
            branchCount = 0;
            // Stretches are recorded only when the chosen path crosses a blocked cell.
            if (pendingCounts[pathOrder[0]] > 0) {
                index = 0;
                while (index < pathLength[pathOrder[0]]) {
                    previousPhase = phase;
                    byte cellX = candidatePaths[pathOrder[0]][0][index];
                    byte cellY = candidatePaths[pathOrder[0]][1][index];
                    phase = (boardCells[cellY][cellX] == 0 ? 0 : isPassable((int) cellX, (int) cellY));
                    if (previousPhase == 0 && phase != 0) {
                        // Stops recording after 10 stretches, the capacity of branchData.
                        if (branchCount >= 10) {
                            return;
                        }
                        branchData[0][0][branchCount] = (byte) (index == 0 ? startX : candidatePaths[pathOrder[0]][0][index - 1]);
                        branchData[0][1][branchCount] = (byte) (index == 0 ? startY : candidatePaths[pathOrder[0]][1][index - 1]);
                        // This is the position of the last free point before the stretch. It is -1
                        // when the first step is already blocked, because the start point is not
                        // stored in candidatePaths.
                        branchData[0][2][branchCount] = (byte) (index - 1);
                        // -1 marks the exit as not yet found. A stretch that runs to the end of
                        // the path keeps it, and the restore loops skip such a stretch.
                        branchData[1][0][branchCount] = -1;
                        branchCount++;
                    } else if (previousPhase != 0 && phase == 0) {
                        branchData[1][0][branchCount - 1] = cellX;
                        branchData[1][1][branchCount - 1] = cellY;
                        branchData[1][2][branchCount - 1] = (byte) index;
                        // The old mark is kept in savedMarks before the exit cell is marked. The
                        // byte cast of 256 - branchCount gives -branchCount, so the exit of branch
                        // k (counted from 0) holds -(k+1); for example, branch 2 is marked -3.
                        savedMarks[branchCount - 1] = context.markGrid[cellY][cellX];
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
            // The first detour turns with direction +1 and the second with -1; the sign flips at
            // the end of each pass.
            direction = 1;
            dxStep = 1;
            while (dxStep < 3) {
                indexU = pathOrder[dxStep];
                pathLength[indexU] = 0;
                detourReached[dxStep - 1] = false;
                // The first heading comes from the step into the blocked cell. offsets[2] maps dx
                // + 3 * dy + 4, with both offsets in -1..1, to a direction 0..7.
                heading = lookupTable[offsets[2]
                        + candidatePaths[pathOrder[0]][0][branchData[0][2][index] + 1] - branchData[0][0][index]
                        + (candidatePaths[pathOrder[0]][1][branchData[0][2][index] + 1] - branchData[0][1][index]) * 3
                        + 4];
                // Each detour starts from the last free point before the stretch.
                candidatePos[indexU << 1] = branchData[0][0][index];
                candidatePos[(indexU << 1) + 1] = branchData[0][1][index];
                count2 = 0;
                // count2 counts recorded steps; setting it to 130 ends the walk, because the store
                // below needs 127 or less.
                walk:
                while (count2 < 50) {
                    dyStep = 0;
                    while (true) {
                        step:
                        {
                            // Up to 8 turns are tried from the current heading. When all 8 are
                            // blocked, dyStep reaches 8 and the walk stops.
                            if (dyStep < 8) {
                                byte nextX = (byte) (candidatePos[indexU << 1]
                                        + lookupTable[offsets[1] + heading]);
                                byte nextY = (byte) (candidatePos[(indexU << 1) + 1]
                                        + lookupTable[offsets[1] + 8 + heading]);
                                // A step off the board gives state 2, which ends this detour.
                                indexP = nextX < mapWidth && nextY < mapHeight && nextX >= 0 && nextY >= 0
                                        ? (boardCells[nextY][nextX] == 0 ? 0 : isPassable((int) nextX, (int) nextY))
                                        : 2;
                                if (indexP == 2) {
                                    count2 = 130;
                                } else {
                                    if (indexP != 0) {
                                        // blocked: turn to the next direction
                                        heading = (byte) (heading + direction & 7);
                                        dyStep++;
                                        continue;
                                    }
                                    // On odd headings the neighbouring cell one turn further is
                                    // checked first. This lets the walk notice an exit mark or its
                                    // own start that it would otherwise pass diagonally.
                                    if ((heading & 1) > 0) {
                                        byte mark;
                                        // A mark below -index belongs to this stretch or a later
                                        // one, since stretch k is marked -(k + 1). -(mark + 1)
                                        // recovers k. Example: mark -4 gives stretch 3. Marks
                                        // below -10 are ignored.
                                        if ((mark = context.markGrid[candidatePos[(indexU << 1) + 1]
                                                        + lookupTable[offsets[1] + 8 + (heading + direction & 7)]][candidatePos[indexU << 1]
                                                        + lookupTable[offsets[1] + (heading + direction & 7)]]) < -index
                                                && mark >= -10) {
                                            pendingCounts[indexU] = (byte) -(mark + 1);
                                            detourReached[dxStep - 1] = true;
                                            count2 = 130;
                                            break step;
                                        }
                                        if (candidatePos[indexU << 1] + lookupTable[offsets[1] + (heading + direction & 7)] == branchData[0][0][index]
                                                && candidatePos[(indexU << 1) + 1] + lookupTable[offsets[1] + 8 + (heading + direction & 7)] == branchData[0][1][index]) {
                                            count2 = 130;
                                            break step;
                                        }
                                    }
                                    candidatePos[indexU << 1] += lookupTable[offsets[1] + heading];
                                    candidatePos[(indexU << 1) + 1] += lookupTable[offsets[1] + 8 + heading];
                                }
                            }
                        }
                        // A move that lands back on the start point ends the walk without reaching
                        // an exit.
                        if (dyStep < 8 && (candidatePos[indexU << 1] != branchData[0][0][index]
                                || candidatePos[(indexU << 1) + 1] != branchData[0][1][index])) {
                            if (count2 <= 127) {
                                byte mark;
                                if ((mark = context.markGrid[candidatePos[(indexU << 1) + 1]][candidatePos[indexU << 1]]) < -index
                                        && mark >= -10) {
                                    pendingCounts[indexU] = (byte) -(mark + 1);
                                    detourReached[dxStep - 1] = true;
                                    break;
                                }
                                candidatePaths[indexU][0][count2] = candidatePos[indexU << 1];
                                candidatePaths[indexU][1][count2] = candidatePos[(indexU << 1) + 1];
                                pathLength[indexU]++;
                                // After each move the walk turns back two directions so it keeps
                                // hugging the obstacle. With heading = 3 and direction 1 it becomes
                                // 1; with direction -1 it becomes 5.
                                heading = (byte) (heading - (direction << 1) & 7);
                                count2++;
                                continue walk;
                            }
                            break;
                        }
                        if (dyStep >= 8) {
                            detourReached[2] = false;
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
        if (!detourReached[0]
                || pathLength[pathOrder[1]] > pathLength[pathOrder[2]] && detourReached[1]) {
            dxStep = pathOrder[1];
            pathOrder[1] = pathOrder[2];
            pathOrder[2] = (byte) dxStep;
        }
        // Step 2: copy the chosen path up to branchData[0][2][index] into the spare buffer
        dxStep = 0;
        // Copies the chosen path up to and including the stretch entry position into the spare
        // buffer.
        while (dxStep <= branchData[0][2][index]) {
            candidatePaths[pathOrder[2]][0][dxStep] = candidatePaths[pathOrder[0]][0][dxStep];
            candidatePaths[pathOrder[2]][1][dxStep] = candidatePaths[pathOrder[0]][1][dxStep];
            dxStep++;
        }
        // Example: entry position 4 gives a prefix of 5 points.
        pathLength[pathOrder[2]] = (byte) (branchData[0][2][index] + 1);
        // Step 3: append the detour
        dxStep = 0;
        // Appends the detour after the prefix, stopping at 50 points.
        while (dxStep <= pathLength[pathOrder[1]] && dxStep + pathLength[pathOrder[2]] < 50) {
            candidatePaths[pathOrder[2]][0][dxStep + pathLength[pathOrder[2]]] = candidatePaths[pathOrder[1]][0][dxStep];
            candidatePaths[pathOrder[2]][1][dxStep + pathLength[pathOrder[2]]] = candidatePaths[pathOrder[1]][1][dxStep];
            dxStep++;
        }
        pathLength[pathOrder[2]] = (byte) clampValue(pathLength[pathOrder[2]] + pathLength[pathOrder[1]], 0, 50);
        // Swap paths: the merged path becomes the chosen one
        dxStep = pathOrder[0];
        pathOrder[0] = pathOrder[2];
        pathOrder[2] = (byte) dxStep;
        // Step 4: append the rest of the old path if there is room
        if (!extend || pathLength[pathOrder[0]] >= 50) {
            return;
        }
        // Position in the old path of the exit that the detour met; the old path continues from
        // there.
        direction = branchData[1][2][pendingCounts[pathOrder[1]]];
        // Shift applied to later stretch positions: detour length minus the skipped part of the
        // old path. Example: detour 6, exit 9, entry 4 gives 6 - 9 + 4 + 1 = 2.
        indexU = pathLength[pathOrder[1]] - direction + branchData[0][2][index] + 1;
        dxStep = 0;
        while (dxStep <= pathLength[pathOrder[2]] - direction && dxStep + pathLength[pathOrder[0]] < 50) {
            candidatePaths[pathOrder[0]][0][dxStep + pathLength[pathOrder[0]]] = candidatePaths[pathOrder[2]][0][dxStep + direction];
            candidatePaths[pathOrder[0]][1][dxStep + pathLength[pathOrder[0]]] = candidatePaths[pathOrder[2]][1][dxStep + direction];
            dxStep++;
        }
        pathLength[pathOrder[0]] = (byte) clampValue(pathLength[pathOrder[0]] + pathLength[pathOrder[2]] - direction, 0, 50);
        // Moves index to the stretch the detour rejoined, so searchBest's loop resumes after it.
        index = pendingCounts[pathOrder[1]];
        dxStep = index + 1;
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
        // The unit's own cell never blocks it.
        if (boardCells[y][x] == currentCell) {
            return 0;
        }
        // A cell whose bit in the unit side's layer 0 sight bitmap is clear is treated as free, so
        // unseen units do not block planning.
        if (((context.planes[channel][0][x >> 5][y] >> (x & 31)) & 1) == 0) {
            return 0;
        }
        // Blast tiles 121..123 never block.
        if (boardCells[y][x] >= 121 && boardCells[y][x] <= 123) {
            return 0;
        }
        // In refineBranch's first pass, the other side's wall codes count as passable.
        if (!inRefinement && boardCells[y][x] >= costTable[boundsIndex[2] + ((channel ^ 1) << 1)] && boardCells[y][x] <= costTable[boundsIndex[2] + ((channel ^ 1) << 1) + 1]) {
            return 0;
        }
        // An own-side unit that isCandidateBlocked accepts can be passed.
        if (boardCells[y][x] > channel * 50 && boardCells[y][x] <= (channel + 1) * 50 && isCandidateBlocked(boardCells[y][x])) {
            return 0;
        }
        // An enemy unit whose type has a 0x403f bit (types 0..5 and 14) is passable for a current
        // unit whose type has a 0x3f80 bit (types 7..13); everything else blocks.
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
        // Types 14..16 (0x1c000) and units flagged 0x40 in 2828 are never passed over.
        if ((0x1c000 & (1 << cellData[cell + 2323])) != 0 || (cellData[cell + 2828] & 0x40) != 0) {
            return false;
        }
        // When the current unit has given up waiting (0x20) and the other unit is within one cell
        // on both axes, the other unit blocks.
        if ((cellData[2828 + currentCell] & 0x20) != 0 && cellData[0 + currentCell] - cellData[cell + 0] >= -1 && cellData[0 + currentCell] - cellData[cell + 0] <= 1 && cellData[101 + currentCell] - cellData[cell + 101] >= -1 && cellData[101 + currentCell] - cellData[cell + 101] <= 1) {
            return false;
        }
        int savedCell = currentCell;
        // evaluateNeighbor and the limit read currentCell, so the other unit is made current for
        // these two reads and then restored.
        currentCell = cell;
        int neighborCost = evaluateNeighbor(0);// evaluated for the other cell
        byte limit =
                (cellData[1919 + currentCell] != 0 ? unitStats[3][cellData[2323 + currentCell]] : (byte) 0);// limit of the other cell, 0 without a target
        currentCell = savedCell;
        return neighborCost > limit;
    }

    /**
     * Look up the table value for the offset of (x, y) from the current cell's target,
     * or 255 when the offset is outside the 31x31 window.
     */
    private int lookupResidual(int x, int y) {
        // Returns the raw table byte; callers shift it right by 3 for the distance cost or mask it
        // with 7 for the direction.
        int dx = cellData[1717 + currentCell] - x;
        int dy = cellData[1818 + currentCell] - y;
        if (dx < -15 || dy < -15 || dx > 15 || dy > 15) {
            return 255;
        }
        return lookupTable[offsets[4] + (dy + 15) * 31 + 15 + dx] & 255;
    }


    /**
     * One simulation tick. Housekeeping first: stale board codes, script commands and sight
     * bitmaps. Then, for side 0 and side 1 in turn, each occupied unit slot is animated,
     * regenerated, counted for visibility, has its weapon counters advanced, and is then planned
     * and moved. The side's live unit count is stored and an ending boost is flushed, and runTurn
     * finishes the tick. currentCell and channel hold the unit and side being processed, and the
     * helpers read them.
     */
    final void updateTurn() {
        // Under rule version 1117 or later, every 100 ticks, board cells that still name a freed
        // unit slot (hit points 0) are cleared.
        if (screen.ruleVersion >= 1117 && context.tick % 0x64 == 0x63) {
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    if (boardCells[row][col] >= 1 && boardCells[row][col] <= 100 && cellData[1616 + boardCells[row][col]] == 0) {
                        boardCells[row][col] = 0;
                    }
                }
            }
        }
        if (context.tick % 0x1e == 0) {
            screen.periodicCounter = 0;
        }
        // Script commands are checked on every tenth tick.
        if (context.tick % 0xa == 0) {
            processCommands();
        }
        context.checkpoint = 500100;
        // Sight bitmaps are redrawn on every fourth tick.
        if ((context.tick & 3) == 0) {
            buildPatterns();
        }
        context.checkpoint = 501000;
        channel = 0;
        while (channel < 2) {
            short activeUnits = 0;
            // Side 0 owns slots 1..50 and side 1 slots 51..100.
            currentCell = channel * 0x32 + 1;
            while (currentCell <= (channel + 1) * 0x32) {
                context.checkpoint = 502000;
                if (cellData[1616 + currentCell] != 0) {
                    // advanceMovement may free the slot by calling removeUnit, so hit points are
                    // tested again before the unit is counted.
                    advanceMovement();
                    if (cellData[1616 + currentCell] != 0) {
                        activeUnits++;
                    }
                    // Dying units (hit points -1) are counted but skip all further processing.
                    if (cellData[1616 + currentCell] > 0) {
                        // Example: an interval value of 30 and a boost of 10 give 30 * 20 / 30 =
                        // 20. Comparing the tick and the slot modulo 20 spreads the regeneration
                        // of different units over different ticks.
                        int interval = branchFlags[channel][0x403f >> cellData[2323 + currentCell] & 1] * 20 / (20 + (screen.boostUntil[channel] >= context.tick ? screen.boostValues[channel][8 + (0x403f >> cellData[2323 + currentCell] & 1 ^ 1)] : (byte) 0));
                        // Regeneration stops at the type's maximum from offsets[53], the value
                        // spawnUnit starts with.
                        if (cellData[1616 + currentCell] < lookupTable[offsets[53] + cellData[2323 + currentCell]] && context.tick % interval == currentCell % interval) {
                            cellData[1616 + currentCell]++;
                        }
                        context.checkpoint = 503000;
                        currentLevel = -1;
                        if (channel != context.playerSide) {
                            // For enemy units, 5151 stays -1 until the player's sight bitmap
                            // covers the unit. It then counts up to the animation length and after
                            // that only while the unit is out of sight.
                            if (cellData[5151 + currentCell] < 0) {
                                if ((context.planes[context.playerSide][1][cellData[0 + currentCell] >> 5][cellData[101 + currentCell]] >> (cellData[0 + currentCell] & 0x1f) & 1) != 0) {
                                    cellData[5151 + currentCell] = 0;
                                }
                            } else if (cellData[5151 + currentCell] <= context.animationFrames[6][289] - context.animationFrames[5][289]) {
                                cellData[5151 + currentCell]++;
                            } else if ((context.planes[context.playerSide][1][cellData[0 + currentCell] >> 5][cellData[101 + currentCell]] >> (cellData[0 + currentCell] & 0x1f) & 1) == 0) {
                                cellData[5151 + currentCell]++;
                            }
                        }
                        context.checkpoint = 504000;
                        for (columnIndex = 0; columnIndex < 3; columnIndex++) {
                            context.checkpoint = 504100;
                            // A weapon slot is worked on when the type has a weapon there (value 0
                            // or more) and its counter is running or its firing flag is set.
                            if (lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + columnIndex] >= 0 && (cellData[2525 + columnIndex * 0x65 + currentCell] > 0 || (cellData[2828 + currentCell] & 1 << columnIndex) != 0)) {
                                context.checkpoint = 504200;
                                // The counter wraps modulo weaponStats[2][kind]; with period 4 it
                                // runs 1,2,3,0.
                                cellData[2525 + columnIndex * 0x65 + currentCell] = (byte) ((cellData[2525 + columnIndex * 0x65 + currentCell] + 1) % weaponStats[2][lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + columnIndex]]);
                                context.checkpoint = 504300;
                                // For kinds in mask 0x3f3, the cycle may restart at the
                                // offsets[57] beat on a random coin flip.
                                if ((0x3f3 & 1 << lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + columnIndex]) != 0 && cellData[2525 + columnIndex * 0x65 + currentCell] == lookupTable[offsets[57] + lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + columnIndex]] && (nextRandom(0x28) & 1) == 0) {
                                    cellData[2525 + columnIndex * 0x65 + currentCell] = 0;
                                }
                                context.checkpoint = 504400;
                                // Kind 10 stores a random bit in bit 7 of 2929 at the start of
                                // each cycle.
                                if (cellData[2525 + columnIndex * 0x65 + currentCell] == 0 && lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + columnIndex] == 10) {
                                    cellData[2929 + currentCell] &= 0x7f;
                                    cellData[2929 + currentCell] |= (nextRandom(0x29) & 1) << 7;
                                }
                            }
                        }
                        context.checkpoint = 505000;
                        // Units flagged 0x40 in 2929 (set by resetUnit(boolean)) only turn,
                        // through updateCellMarks.
                        if ((cellData[2929 + currentCell] & 0x40) != 0) {
                            updateCellMarks();
                        } else {
                            context.checkpoint = 506000;
                            // threshold and the target distance are refreshed only while the unit
                            // sits exactly on a cell.
                            if (cellData[202 + currentCell] == 0 && cellData[303 + currentCell] == 0) {
                                context.checkpoint = 506010;
                                threshold = cellData[1919 + currentCell] != 0 ? unitStats[3][cellData[2323 + currentCell]] : 0;
                                context.checkpoint = 506020;
                                activeSide = evaluateNeighbor(0);
                            }
                            context.checkpoint = 506100;
                            // A non-zero 2424 skips planning for this tick. planMove returning
                            // true means the unit was reset, and then nothing else runs.
                            if (cellData[2424 + currentCell] != 0 || !planMove()) {
                                context.checkpoint = 507000;
                                // At the end of the path, or close enough to the target, the unit
                                // stops (phase 0, no path) and only fires.
                                if (cellData[202 + currentCell] == 0 && cellData[303 + currentCell] == 0 && (cellData[1010 + currentCell] >= cellData[1111 + currentCell] || activeSide <= threshold)) {
                                    cellData[1414 + currentCell] = 0;
                                    cellData[1111 + currentCell] = 0;
                                    context.checkpoint = 508000;
                                    processUnits();
                                } else {
                                    cellData[1414 + currentCell] = 1;
                                    if (cellData[202 + currentCell] == 0 && cellData[303 + currentCell] == 0) {
                                        // attemptMove returns true when blocked; only then are
                                        // weapons skipped for this tick.
                                        if (!attemptMove()) {
                                            context.checkpoint = 508000;
                                            processUnits();
                                        }
                                    } else {
                                        // A unit between cells finishes its step before it fires.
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
            screen.score -= sideStats[channel][0] * (channel * 7 % 13 + 2);
            // Replaces the live unit count with this tick's count, bracketed with weight channel *
            // 7 % 13 + 2.
            sideStats[channel][0] = activeUnits;
            screen.score += sideStats[channel][0] * (channel * 7 % 13 + 2);
            screen.markStep(34);
            // On the tick a side's boost ends, its pending changes are flushed, and the player's
            // selection is cleared.
            if (screen.boostUntil[channel] == context.tick) {
                flushPending(channel);
                if (channel == context.playerSide) {
                    screen.selection = 0;
                    screen.score -= (screen.selectedIndex + 2) * 3;
                    screen.selectedIndex = -1;
                    screen.score += (screen.selectedIndex + 2) * 3;
                    screen.markStep(35);
                }
            }
            channel++;
        }
        context.checkpoint = 510000;
        runTurn();
    }

    /**
     * Runs when a side's boost ends, if activeFlags is set. For each of two unit classes with a
     * positive boost value in column 6 or 7, it remaps the step phase 1212 of that side's units in
     * the class through lookupTable. It then raises unitStats[0] of the listed types by that
     * value, mirrored in screen.score, and finally clears activeFlags.
     */
    final void flushPending(int side) {
        if (!activeFlags[side]) return;
        for (int t = 0; t < 2; t++) {
            if (screen.boostValues[side][t + 6] <= 0) continue;
            for (int i = 1 + side * 50; i <= 50 + side * 50; i++) {
                // t = 0 handles units whose type has the 0x403f bit, and t = 1 those without it.
                if ((0x403f >> cellData[i + 2323] & 1) != (t ^ 1)) continue;
                int j = cellData[i + 404] & 1;
                byte rank = unitStats[0][cellData[i + 2323]];
                // The remap table is chosen by heading parity j and the boost value; the row
                // within it comes from the type's unitStats[0].
                cellData[i + 1212] = lookupTable[offsets[29 + j + (screen.boostValues[side][t + 6] - 1 << 1)] + lookupTable[offsets[20 + (j << 1)] + rank] + cellData[i + 1212]];
            }
            // Raises unitStats[0] for each type listed between consecutive offsets. The checksum
            // is adjusted by the same amount times the type weight type*9%15+2.
            for (int k = offsets[33 + (side << 1) + t]; k < offsets[33 + (side << 1) + t + 1]; k++) {
                unitStats[0][lookupTable[k]] += screen.boostValues[side][t + 6];
                screen.score += screen.boostValues[side][t + 6] * ((0 + lookupTable[k]) * 9 % 15 + 2);
            }
            screen.markStep(37);
        }
        activeFlags[side] = false;
    }

    /**
     * Turning-only update for units flagged 0x40. In phase 0 the body turns toward 707; once it is
     * aligned, the unit enters phase 3, whose end makes advanceMovement restore the base type.
     * Turret slots 1 and 2 follow the body heading.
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
                // Types without the 0x403f bit face direction 0; types 14..16 take the heading
                // saved in 505.
                if ((0x403f >> cellData[2323 + currentCell] & 1) == 0) {
                    cellData[707 + currentCell] = 0;
                    cellData[404 + currentCell] = 0;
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
            // A turret already facing the body heading is left alone.
            if (cellData[404 + currentCell] == cellData[404 + columnIndex * 0x65 + currentCell]) continue;
            cellData[707 + columnIndex * 0x65 + currentCell] = cellData[404 + currentCell];
            context.checkpoint = 505800;
            updateHeading(columnIndex);
        }
    }

    /**
     * Picks targets for the current unit and its three weapon slots. It returns true when flag
     * 0x20 of 2929 is set, in which case resetUnit(boolean) has run. Otherwise it may replan the
     * path through refineBranch and returns false. Slot 0 is the unit itself and slots 1..3 are
     * its weapons; each either searches buckets of the other side or copies the unit's target.
     */
    private boolean planMove() {
        if ((cellData[2929 + currentCell] & 0x20) != 0) {
            resetUnit(false);
            return true;
        }
        context.checkpoint = 506200;
        // An existing target is checked and may be cleared by processUnitTurn.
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
            context.checkpoint = 506310;
            // Types with no engage range never search.
            if (unitStats[3][cellData[2323 + currentCell]] > 0) {
                context.checkpoint = 506320;
                // searchSlot 0 is the unit itself and 1..3 are its sub-slots. Each either searches for
                // its own target or copies the unit's 1919/3131 target.
                for (searchSlot = 0; searchSlot < 4; searchSlot++) {
                    context.checkpoint = 506330;
                    // Slot 0 searches only when not waiting and its target is missing, is a ground
                    // point, or is out of reach. A weapon slot searches only when it exists and
                    // its target differs from the unit's, or when both are empty.
                    if ((searchSlot != 0 || cellData[1515 + currentCell] <= 0 && (cellData[1919 + currentCell] <= 0 || cellData[1919 + currentCell] > 100 || activeSide > threshold)) && (searchSlot <= 0 || lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + searchSlot - 1] != -1 && (cellData[1919 + currentCell] == 0 || cellData[1919 + currentCell] != cellData[1919 + searchSlot * 0x65 + currentCell]) && (cellData[1919 + currentCell] != 0 || cellData[1919 + searchSlot * 0x65 + currentCell] <= 0))) {
                        context.checkpoint = 506340;
                        // A weapon slot that still holds a ground point while the unit has a unit
                        // target drops it, along with its firing flag.
                        if (searchSlot > 0 && cellData[1919 + currentCell] != 0 && cellData[1919 + currentCell] <= 100 && cellData[1919 + searchSlot * 0x65 + currentCell] > 100) {
                            cellData[2828 + currentCell] &= ~(1 << searchSlot - 1);
                            cellData[1919 + searchSlot * 0x65 + currentCell] = 0;
                        }
                        context.checkpoint = 506350;
                        // The slot runs its own search when it is slot 0, the unit has no target,
                        // the target is beyond the weapon range, or a moving unit cannot turn the
                        // weapon onto it. Otherwise it copies the unit's target and serial.
                        if (searchSlot <= 0 || cellData[1919 + currentCell] == 0 || activeSide > weaponStats[1][lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + searchSlot - 1]] || cellData[1414 + currentCell] != 0 && !isWithinRange(getPairBits(0), searchSlot)) {
                            context.checkpoint = 506360;
                            // candidateType starts at the opponent's index and steps by 2. With 4 passes
                            // channel 0 tries 1 and 3; with 2 passes it tries only 1.
                            int passes = cellData[1919 + searchSlot * 0x65 + currentCell] == 0 || cellData[1919 + searchSlot * 0x65 + currentCell] > 100 ? 4 : 2;
                            // Slot 0 of a type outside 0x1c000 and without flag 0x40 searches the
                            // larger of unitStats[1] and unitStats[3]. Other slots use their own
                            // range.
                            int range = searchSlot != 0 || (0x1c000 & 1 << cellData[2323 + currentCell]) != 0 || (cellData[2828 + currentCell] & 0x40) != 0 ? (searchSlot <= 0 ? unitStats[3][cellData[2323 + currentCell]] : weaponStats[1][lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + searchSlot - 1]]) : Math.max(unitStats[1][cellData[2323 + currentCell]], unitStats[3][cellData[2323 + currentCell]]);
                            context.checkpoint = 506370;
                            // setBounds fixes the bucket rectangle and resets bestCost once,
                            // before both passes.
                            setBounds(cellData[0 + currentCell], cellData[101 + currentCell], range);
                            context.checkpoint = 506380;
                            // bucketType starts at the opponent's side. With 4 passes, the
                            // opponent's buildings (class +2) are tried after its units.
                            for (candidateType = channel ^ 1; candidateType < passes; candidateType += 2) {
                                bucketType = candidateType;
                                // On success, propagateCell writes bestCandidate, bestX and bestY
                                // into the slot.
                                if (scanCandidates(cellData[0 + currentCell], cellData[101 + currentCell], 0, range, unitStats[3][cellData[2323 + currentCell]])) {
                                    propagateCell(currentCell, searchSlot, true);
                                    break;
                                }
                            }
                            context.checkpoint = 506390;
                        } else {
                            if (cellData[1919 + searchSlot * 0x65 + currentCell] != cellData[1919 + currentCell]) {
                                cellData[2828 + currentCell] &= ~(1 << searchSlot - 1);
                            }
                            cellData[1919 + searchSlot * 0x65 + currentCell] = cellData[1919 + currentCell];
                            cellData[3131 + searchSlot * 0x65 + currentCell] = cellData[3131 + currentCell];
                        }
                    }
                }
            }
        }
        context.checkpoint = 506400;
        if (cellData[1515 + currentCell] == 0) {
            // Within range of a unit target (unitStats[1], or unitStats[3] for types 14..16), and
            // when the type has a base-type entry and a costTable[4] amount above 1, the unit may
            // switch to the 0x20 state.
            if (activeSide <= unitStats[(0x1c000 & 1 << cellData[2323 + currentCell]) == 0 ? 1 : 3][cellData[2323 + currentCell]] && cellData[1919 + currentCell] != 0 && cellData[1919 + currentCell] <= 100) {
                context.checkpoint = 506410;
                if (lookupTable[offsets[63] + cellData[2323 + currentCell]] >= 0 && costTable[boundsIndex[4] + cellData[2323 + currentCell]] > 1) {
                    bucketType = channel ^ 1;
                    context.checkpoint = 506420;
                    // The switch happens for a building target, or when enemy units within cost 5
                    // of the destination hold at least that amount of hit points (scanCandidates
                    // mode above 1).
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
        // The stored path is used up but the unit is not at its destination and not yet in range,
        // so a new path is planned.
        if (cellData[1010 + currentCell] >= cellData[1111 + currentCell] && (cellData[0 + currentCell] != cellData[1717 + currentCell] || cellData[101 + currentCell] != cellData[1818 + currentCell]) && activeSide > threshold) {
            refineBranch(cellData[101 + currentCell], cellData[0 + currentCell], cellData[1818 + currentCell], cellData[1717 + currentCell]);
        }
        return false;
    }

    /**
     * Tries to move the current unit onto the next cell of its stored path. If the cell is
     * blocked, it decides between waiting, replanning and giving up, advances the 2424 counter and
     * returns true. Otherwise it turns toward the cell, enters it once aligned (reserving it with
     * code 127) and returns false.
     */
    private boolean attemptMove() {
        context.checkpoint = 507010;
        // Occupant of the next path cell; 0 and blast tiles 121..123 count as free.
        short occupant = boardCells[cellCoords[1][currentCell][cellData[1010 + currentCell]]][cellCoords[0][currentCell][cellData[1010 + currentCell]]];
        context.checkpoint = 507020;
        if (occupant != 0 && (occupant < 121 || occupant > 123)) {
            // The cell blocks unless it holds an enemy unit of a 0x403f type (types 0..5, 14) not
            // yet flagged 8 and the mover is of a 0x3f80 type (types 7..13). Such a unit is driven
            // over instead.
            if (occupant <= (channel ^ 1) * 50 || occupant > ((channel ^ 1) + 1) * 50 || (0x403f & 1 << cellData[occupant + 2323]) == 0 || (0x3f80 & 1 << cellData[2323 + currentCell]) == 0 || (cellData[occupant + 2828] & 8) != 0) {
                context.checkpoint = 507022;
                context.checkpoint = 507023;
                // A unit with a target always replans. Without one, it replans only when some
                // remaining path cell is free or passable. When all are blocked, it replans only
                // if the destination is more than cost 5 away.
                boolean replan = cellData[1919 + currentCell] != 0;
                if (!replan) {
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
                // Blocked by an own unit that may be passed: the unit waits while the counter
                // stays strictly between -5 and 5, stepping it away from zero.
                if (replan && occupant > channel * 50 && occupant <= (channel + 1) * 50 && isCandidateBlocked(occupant)) {
                    if (cellData[1515 + currentCell] < 5 && cellData[1515 + currentCell] > -5) {
                        cellData[1515 + currentCell] += cellData[1515 + currentCell] > 0 ? 1 : -1;
                        cellData[1313 + currentCell] = 0;
                        waiting = true;
                    } else {
                        // After about five waits the unit gives up. Flag 0x20 makes
                        // isCandidateBlocked refuse adjacent units, and the counter restarts at 1
                        // or 0.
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
                        // With no reason to replan, the unit drops its target and stops where it
                        // is.
                        cellData[1515 + currentCell] = 0;
                        cellData[1717 + currentCell] = cellData[0 + currentCell];
                        cellData[1818 + currentCell] = cellData[101 + currentCell];
                        cellData[1919 + currentCell] = 0;
                    }
                }
                // 2424 counts blocked ticks modulo unitStats[0][type]. While it is nonzero,
                // updateTurn skips planMove.
                cellData[2424 + currentCell] = (byte) ((cellData[2424 + currentCell] + 1) % unitStats[0][cellData[2323 + currentCell]]);
                return true;
            }
            context.checkpoint = 507021;
            // Flag 8 marks the enemy unit as being driven over; its under-tile is kept in 5050, so
            // stepUnit can restore it.
            cellData[occupant + 2828] |= 8;
            cellData[5050 + currentCell] = cellData[occupant + 4949];
        }
        context.checkpoint = 507030;
        if (cellData[404 + currentCell] == cellData[707 + currentCell]) {
            // The wanted heading comes from the offset to the next cell: offsets[3] maps (dx + 1)
            // * 3 + dy + 1, with both offsets in -1..1, to 0..8.
            cellData[707 + currentCell] = lookupTable[offsets[3] + (cellCoords[0][currentCell][cellData[1010 + currentCell]] - cellData[0 + currentCell] + 1) * 3 + cellCoords[1][currentCell][cellData[1010 + currentCell]] - cellData[101 + currentCell] + 1];
        }
        context.checkpoint = 507040;
        if (cellData[404 + currentCell] != cellData[707 + currentCell]) {
            updateHeading(0);
        }
        if (cellData[404 + currentCell] == cellData[707 + currentCell]) {
            cellData[707 + currentCell] = lookupTable[offsets[3] + (cellCoords[0][currentCell][cellData[1010 + currentCell]] - cellData[0 + currentCell] + 1) * 3 + cellCoords[1][currentCell][cellData[1010 + currentCell]] - cellData[101 + currentCell] + 1];
        }
        context.checkpoint = 507050;
        if (cellData[404 + currentCell] == cellData[707 + currentCell]) {
            if (occupant == 0 || (occupant >= 121 && occupant <= 123)) {
                cellData[5050 + currentCell] = (byte) occupant;
                // The next cell is reserved with 127, and its old code is kept in 5050, which
                // stepUnit writes back as the under-tile.
                boardCells[cellCoords[1][currentCell][cellData[1010 + currentCell]]][cellCoords[0][currentCell][cellData[1010 + currentCell]]] = 127;
            }
            // Moves to the next path step. Flag 0x10 marks a move in progress; removeUnit uses it
            // to release the reserved cell.
            cellData[1010 + currentCell]++;
            cellData[2828 + currentCell] |= 0x10;
            stepUnit();
        }
        return false;
    }

    // updates the three weapon slots and the animation frame of the unit at currentCell
    private void processUnits() {
        // For each of the three weapon slots: checks the target, turns the slot, and fires on the
        // cycle beats. Idle turret slots then follow the body. The unit's 2424 counter advances
        // while it stands on a cell, and a pending blast grade is applied at the unit's cell.
        for (columnIndex = 0; columnIndex < 3; columnIndex++) {
            context.checkpoint = 508100;
            // A slot with a target is checked only at the start of its fire cycle (counter 0).
            if (cellData[2020 + columnIndex * 101 + currentCell] != 0
                    && cellData[2525 + columnIndex * 101 + currentCell] == 0) {
                processUnitTurn(columnIndex + 1);
            }

            context.checkpoint = 508200;
            if (cellData[2020 + columnIndex * 101 + currentCell] != 0) {
                // Turret slots turn at any time; slot 0 turns only in phase 0, so moving bodies
                // keep their heading.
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
                    // Single-shot kinds (offsets[57] entry 0) fire when the counter equals the
                    // offsets[56] entry. Burst kinds fire whenever the counter modulo offsets[56]
                    // is 1 and it is still below offsets[57]; kind 14 also fires at counter 2.
                    // Example: offsets[57] 7 and offsets[56] 2 fire at counts 1, 3 and 5.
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
            // 114688 is 0x1c000, so turrets of types 14..16 do not follow the body heading.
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
            cellData[2424 + currentCell] = (byte) ((cellData[2424 + currentCell] + 1)
                    % unitStats[0][cellData[2323 + currentCell]]);
        } else {
            // -1 in 2424 while the unit moves between cells.
            cellData[2424 + currentCell] = (byte) -1;
        }

        context.checkpoint = 508500;
        // stepUnit sets currentLevel when a side-0 unit steps onto a blast tile; the blast is
        // centred on the unit's cell, and the unit's under-tile is cleared first.
        if (this.currentLevel != -1) {
            cellData[4949 + currentCell] = 0;
            applyAreaDamage(cellData[currentCell],
                    cellData[currentCell + 101]);
        }

    }

    // top-level turn processor
    private void runTurn() {
        // Per side: pays income, and for each building slot repairs, builds, aims and fires,
        // produces and researches. Then effects, projectiles, particles and the view grid are
        // advanced and the tick counter increments. rebuildUnitGrid runs after updateParticles, so
        // the grid holds this tick's particle positions.
        context.checkpoint = 511000;
        int income;

        for (channel = 0; channel < 2; channel++) {
            // base income scaled by the player's bonus and active boost
            income = incomeBase[channel]
                    * (100 + this.screen.upgradeLevels[6]
                    * this.screen.upgradeFactors[channel][5] / 100) / 100
                    * (20 + (this.screen.boostUntil[channel] >= context.tick
                    ? this.screen.boostValues[channel][15] : (byte) 0)) / 20;

            currentCell = channel * 50 + 1;
            while (currentCell <= (channel + 1) * 50) {

                context.checkpoint = 512000;
                // Field 5454 holds building hit points; 0 is an empty slot and -1 a destroyed
                // building.
                if (cellData[5454 + currentCell] != 0) {
                    // destroyed building: remove it on the second tick
                    if (cellData[5454 + currentCell] == (byte) -1) {
                        cellData[6565 + currentCell]++;
                        context.checkpoint = 512100;
                        // A destroyed building is removed on the second tick after its
                        // destruction, and then a wreck effect of the kind's offsets[76] type is
                        // spawned.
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
                        // tickProduction returns true for a building that is unpowered or still
                        // under construction; such a building does nothing else this tick.
                        if (!tickProduction()) {
                            context.checkpoint = 513000;
                            byte code;
                            // Weapon kind of the building; a negative value means it has no
                            // weapon.
                            if ((code = lookupTable[offsets[71] + cellData[5656 + currentCell]])
                                    >= (byte) 0) {
                                context.checkpoint = 513100;
                                // Staggering by cell index spreads retargeting across ticks. The
                                // weaponStats[2] entry must be nonzero.
                                if ((context.tick + currentCell) % weaponStats[2][code] == 0) {
                                    // keep the current target only while it is still valid and in range
                                    context.checkpoint = 513200;
                                    if (cellData[5757 + currentCell] != (byte) 0) {
                                        byte sign;
                                        // A positive target uses the unit fields (1616 hit points,
                                        // 3030 serial), a negative one the building fields (5454,
                                        // 5858).
                                        int slot = (sign = cellData[5757 + currentCell]) > 0 ? 1616 : 5454;
                                        int sideSlot = sign > 0 ? 3030 : 5858;
                                        int absSign = Math.abs(sign);
                                        // (hp + 1) & 0xff > 1 excludes hit points 0 and -1 (which
                                        // give 1 and 0) and accepts every other byte value.
                                        if ((cellData[slot + absSign] + 1 & 0xff) > 1
                                                && cellData[5959 + currentCell] == cellData[sideSlot + absSign]
                                                && evaluateLast() <= weaponStats[1][code]) {
                                            cellData[7070 + currentCell] = (byte) getPairBitsAtHead();
                                        } else {
                                            cellData[5757 + currentCell] = 0;
                                        }
                                    }
                                    context.checkpoint = 513300;
                                    if (cellData[5757 + currentCell] == (byte) 0) {
                                        // Calls the one-argument searchBest overload, which
                                        // searches around the building's own position.
                                        searchBest(code);
                                    }
                                }

                                // fire cycle counter
                                context.checkpoint = 513400;
                                // The fire counter 6969 is -1 when idle. It runs while there is a
                                // target or a cycle is under way, and on wrapping it returns to 0,
                                // or to -1 once the target is gone.
                                if (cellData[6969 + currentCell] >= (byte) 0
                                        || cellData[5757 + currentCell] != (byte) 0) {
                                    cellData[6969 + currentCell]++;
                                    if (cellData[6969 + currentCell]
                                            >= weaponStats[2][code]) {
                                        cellData[6969 + currentCell]
                                                = (byte) (cellData[5757 + currentCell] != (byte) 0
                                                ? 0 : -1);
                                    }
                                }

                                context.checkpoint = 513500;
                                // Kind 9 fires on counter values divisible by the offsets[56]
                                // entry, other kinds on remainder 1, and only while the counter is
                                // below the offsets[57] entry.
                                if (cellData[5757 + currentCell] != (byte) 0
                                        && cellData[6969 + currentCell]
                                        < lookupTable[offsets[57] + code]
                                        && cellData[6969 + currentCell]
                                        % lookupTable[offsets[56] + code]
                                        == (code == 9 ? 0 : 1)) {
                                    addParticle(
                                            cellData[5252 + currentCell],
                                            cellData[5353 + currentCell],
                                            lookupTable[offsets[74] + (cellData[5656 + currentCell] << 1)],
                                            lookupTable[offsets[74] + (cellData[5656 + currentCell] << 1) + 1],
                                            cellData[5757 + currentCell],
                                            -currentCell,
                                            code,
                                            cellData[5959 + currentCell],
                                            cellData[5656 + currentCell] == 7 || cellData[5656 + currentCell] == 14 ? 15 : 0,
                                            -1);
                                }
                            }

                            context.checkpoint = 514000;
                            // A non-zero kind value modulo 3 marks a producing building.
                            if (lookupTable[offsets[106] + cellData[5656 + currentCell]] % 3 > 0) {
                                tryProduce();
                            }

                            // research buildings (types 4 and 12)
                            context.checkpoint = 515000;
                            // Building kinds 4 and 12 research item 6868 while it is 0 or more.
                            if ((this.cellData[5656 + this.currentCell] == 4 || this.cellData[5656 + this.currentCell] == 12)
                                    && this.cellData[6868 + this.currentCell] >= 0) {
                                context.checkpoint = 515100;
                                if ((context.tick & 3) == 0) {
                                    this.cellData[6565 + this.currentCell]++;
                                }

                                context.checkpoint = 515200;
                                // Research finishes when the clock reaches the 6767 value scaled
                                // by 20 / (20 + boost). Example: 30 with a boost of 10 gives 20.
                                if (this.cellData[6565 + this.currentCell]
                                        >= this.cellData[6767 + this.currentCell] * 20
                                        / (20 + (this.screen.boostUntil[channel] >= context.tick
                                        ? this.screen.boostValues[channel][12] : (byte) 0))) {
                                    context.checkpoint = 515210;
                                    this.cellData[6565 + this.currentCell] = this.cellData[6868 + this.currentCell];
                                    context.checkpoint = 515220;
                                    this.applyRule(this.cellData[6868 + this.currentCell]);

                                    this.screen.score -= 2 * (this.researchedMask + 3L);
                                    // The finished item is recorded as bit 6868 of researchedMask,
                                    // bracketed with weight 2 and offset 3; destroyUnit clears the
                                    // bit again.
                                    this.researchedMask |= 1L << this.cellData[6868 + this.currentCell];
                                    this.screen.score += 2 * (this.researchedMask + 3L);

                                    this.screen.markStep(40);
                                    this.cellData[6868 + this.currentCell] = (byte) -1;

                                    context.checkpoint = 515230;
                                    // If this building is selected (screen.selection holds its
                                    // negated slot), the command list moves on to the next
                                    // command.
                                    if (-this.screen.selection == this.currentCell) {
                                        this.screen.previousCommand = this.screen.currentCommand;
                                        this.screen.currentCommand = this.screen.nextCommand(this.screen.currentCommand, 1);
                                        if (this.screen.currentCommand < 0) {
                                            this.screen.currentCommand = this.screen.previousCommand;
                                        }

                                        this.screen.commandsChanged = true;
                                    }
                                    if (channel == context.playerSide) {
                                        this.screen.messageUntil = context.currentTime + 2000L;
                                        this.screen.messageKind = 2;
                                    }
                                }
                            }

                            // income every 128 ticks, clamped to 0..30000
                            context.checkpoint = 516000;
                            // Buildings whose kind value is a multiple of 3 earn income on every
                            // 128th tick.
                            if (lookupTable[offsets[106] + cellData[5656 + currentCell]] % 3 == 0
                                    && (context.tick & 0x7f) == 0x7f) {
                                short oldMoney = sideStats[channel][4];
                                sideStats[channel][4] = (short) clampValue(sideStats[channel][4] + income, 0, 30000);
                                int gained = sideStats[channel][4] - oldMoney;
                                new StringBuffer().append("Money ").append(channel).append(" income + ").append(income)
                                        .append(" = ").append(sideStats[channel][4]).toString();
                                this.screen.score += gained * ((channel + 4) * 7 % 13 + 2);
                                this.screen.markStep(31);
                                // Each further earning building in the same pass gets 7/10 of the
                                // previous amount. Example: 100, then 70, then 49.
                                income = income * 7 / 10; // each further building earns less
                                if (channel == context.playerSide) {
                                    this.screen.hintFlags[7] = 0;
                                }
                            }

                            context.checkpoint = 517000;
                        }
                    }
                }
                currentCell++;
            }

            // Supply is recomputed for side 0 on ticks ending in 0 and for side 1 on ticks ending
            // in 1.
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

        context.tick++;

        // runs for 200 ticks once started, then switches off (-1)
        if (cooldown >= 0) {
            // cooldown counts ticks since the player's last loss while it is 0 or more.
            cooldown++;
            if (cooldown >= 200) {
                cooldown = -1;
            }
        }
    }

    // returns true when the building at currentCell is inactive or still being built
    private boolean tickProduction() {
        // Every 16 ticks, staggered by slot, a building that was attacked calls same-side idle
        // units within 7 of it toward the attacker. scanAround runs scanCandidates mode 1, which
        // hands bestCandidate, bestX and bestY to each of them through propagateCell.
        if (this.cellData[5555 + this.currentCell] != 0
                && (context.tick & 15) == (this.currentCell & 15)) {
            // A positive value is a unit index and a negative one a building; 5252 - bestCandidate is
            // 5252 + |index|.
            bestCandidate = this.cellData[5555 + this.currentCell];
            bestX = bestCandidate > 0 ? (int) this.cellData[0 + bestCandidate] : (int) this.cellData[5252 - bestCandidate];
            bestY = bestCandidate > 0 ? (int) this.cellData[101 + bestCandidate] : (int) this.cellData[5353 - bestCandidate];

            scanAround(
                    this.cellData[5252 + this.currentCell],
                    this.cellData[5353 + this.currentCell],
                    7, channel);
            this.cellData[5555 + this.currentCell] = (byte) 0;
        }

        context.checkpoint = 512410;
        // 7171 is the powered flag set by updateGroup. An unpowered building drops its turret
        // target and stops its fire cycle.
        if (this.cellData[7171 + this.currentCell] == (byte) 0) {
            this.cellData[5757 + this.currentCell] = 0;
            this.cellData[6969 + this.currentCell] = -1;
            return true;
        }

        // under construction: raise hit points until complete
        context.checkpoint = 512420;
        // Bit 0 of 6060 marks a building under construction. Every third tick its hit points rise
        // by one, until they reach the maximum scaled by upgrades and boost.
        if ((this.cellData[6060 + this.currentCell] & 1) != 0) {
            if (context.tick % 3 == this.currentCell % 3) {
                this.cellData[5454 + this.currentCell]++;
                // Example: a maximum of 120 with no upgrade and no boost completes at 120 * 100 /
                // 100 * 20 / 20 = 120.
                if ((this.cellData[5454 + this.currentCell] & 0xff) >= (this.lookupTable[offsets[70] + this.cellData[5656 + this.currentCell]] & 0xff) * 100
                        / (100 + screen.upgradeLevels[2] * screen.upgradeFactors[channel][3] / 100)
                        * 20
                        / (20 + (screen.boostUntil[channel] >= context.tick ? screen.boostValues[channel][13] : (byte) 0))) {
                    // -2 clears bit 0, which ends construction; the hit points are set to the full
                    // maximum and supply is recomputed.
                    this.cellData[6060 + this.currentCell] &= -2;
                    this.cellData[5454 + this.currentCell] = this.lookupTable[offsets[70] + this.cellData[5656 + this.currentCell]];
                    updateGroup(channel);

                    if (channel == context.playerSide) {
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
        // Example: no boost gives 300 / 20 = 15 ticks per repaired point, and a boost of 10 gives
        // 10.
        interval = 300 / (20 + (screen.boostUntil[channel] >= context.tick ? screen.boostValues[channel][14] : (byte) 0));
        if (context.tick % interval == this.currentCell % interval
                && (this.cellData[5454 + this.currentCell] & 0xff) < (this.lookupTable[offsets[70] + this.cellData[5656 + this.currentCell]] & 0xff)) {
            this.cellData[5454 + this.currentCell]++;
        }
        return false;
    }

    /**
     * Runs the production clock of the current building. Item 6868 is mapped through the per-kind
     * level tables to a production item, and the clock in 6565 counts every second tick up to the
     * time needed. Then a free cell near the building's bottom edge is found, the unit is spawned,
     * sent to the rally point if one lies outside the building, and chooseBuildItem pays for the
     * next item. With no item in production but slots reserved (6767 of 0 or more), it only asks
     * chooseBuildItem for one.
     */
    private void tryProduce() {
        if (this.cellData[6868 + this.currentCell] >= 0) {
            context.checkpoint = 514001;
            byte kind = lookupTable[offsets[106] + cellData[5656 + currentCell]];

            context.checkpoint = 514100;
            // The production item comes from the table for this building's kind, indexed through
            // the side's current unit level for that kind.
            byte unitType = lookupTable[
                    offsets[107 + (kind << 1)]
                            + lookupTable[offsets[108 + (kind << 1)] + screen.unitLevels[kind]]
                            + cellData[6868 + currentCell]];

            // production time for the current item
            context.checkpoint = 514110;
            // Example: an offsets[53] entry of 40, a scale of 10 and no boost give 40 clock
            // counts, which take 80 ticks because the clock advances on even ticks.
            int need = this.lookupTable[offsets[53] + this.itemUnitTypes[unitType]]
                    * this.levels[this.lookupTable[offsets[106] + this.cellData[5656 + this.currentCell]]] / 10
                    * 20
                    / (20 + (screen.boostUntil[channel] >= context.tick ? screen.boostValues[channel][10 + kind % 3 - 1] : (byte) 0));

            context.checkpoint = 514200;
            if ((context.tick & 1) == 0) {
                this.cellData[6565 + this.currentCell]++;

                // hold the clock just short of completion
                if (this.sideStats[channel][0] >= 50 && this.cellData[6565 + this.currentCell] >= need) {
                    // While sideStats[channel][0] is 50 or more the clock stops one short;
                    // chooseBuildItem refuses to pay under the same limit.
                    this.cellData[6565 + this.currentCell] = (byte) (need - 1);
                }
            }

            context.checkpoint = 514300;
            boolean placed;
            // Under rule version 1117 or later, the search for a free cell within 17 rings runs
            // first, and the clock is held one short while none is found.
            if (this.screen.ruleVersion >= 1117) {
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
                // Older rules search 127 rings at the moment of spawning. When that fails,
                // finished is set and the spawn still uses the previous cursor.
                if (screen.ruleVersion < 1117) {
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
                // spawnUnit returns -1 when the side has 50 units or no free slot, and then no
                // rally point is applied.
                target = spawnUnit(this.itemUnitTypes[unitType],
                        this.cursorX, this.cursorY, channel,
                        this.cellData[6666 + this.currentCell], 0);
                context.checkpoint = 514330;
                if(target > 0){
                    // rally point outside the building: send the new unit there
                if (this.cellData[6161 + this.currentCell] < this.cellData[6363 + this.currentCell]
                        || this.cellData[6262 + this.currentCell] < this.cellData[6464 + this.currentCell]
                        || this.cellData[6161 + this.currentCell] >= this.cellData[6363 + this.currentCell] + this.context.typeTable[18][this.cellData[5656 + this.currentCell]]
                        || this.cellData[6262 + this.currentCell] >= this.cellData[6464 + this.currentCell] + this.context.typeTable[19][this.cellData[5656 + this.currentCell]]) {
                    this.cellData[target + 1717] = (byte)clampValue(this.cellData[6161 + this.currentCell], 0, mapWidth - 1);
                    this.cellData[target + 1818] = (byte)clampValue(this.cellData[6262 + this.currentCell], 0, this.mapHeight - 1);
                }
                }

                context.checkpoint = 514340;
                // Picks and pays for the next item whether or not the spawn succeeded.
                chooseBuildItem();

                if (channel == context.playerSide) {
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
        // Example: owners 0, 0, 5, 0, 0, 0 with n = 3. At j = 0 the run stops at k = 2, then j +=
        // 2 and the loop increment move j to 3, where three free slots give the result 3.
        for (j = 0; j <= 60 - n; j++) {
            for (k = 0; k < n && this.buildOwners[j + k] == 0; k++) {
            }
            if (k >= n) {
                found = (byte) j;
                break;
            }
            j += k; // skip past the occupied slot
        }
        return found;
    }

    // picks the next item with a remaining count from this building's slots and pays for it
    private void chooseBuildItem() {
        // A building's slots run contiguously from its 6767 start while buildOwners holds its slot
        // index. 6868 is the item in production, -1 for none. The search begins at the slot after
        // the current item, wrapping to the first slot.
        int itemIndex = this.cellData[6767 + this.currentCell];
        if (this.cellData[6868 + this.currentCell] >= 0) {
            // find the current item, then move one slot past it (wrapping)
            byte sweepIdx;
            // A building's slots are contiguous from 6767 and stay its own while buildOwners holds its
            // cell index.
            for (sweepIdx = this.cellData[6767 + this.currentCell];
                 sweepIdx < 60
                         && this.buildOwners[sweepIdx] == this.currentCell;
                 sweepIdx++) {
                if (this.buildItems[sweepIdx] == this.cellData[6868 + this.currentCell]) {
                    itemIndex = sweepIdx;
                    break;
                }
            }
            // Moves one past the slot of the current item, or back to the first slot when that was
            // the last one.
            if (sweepIdx < 60
                    && this.buildOwners[sweepIdx] == this.currentCell) {
                sweepIdx++;
                if (sweepIdx >= 60
                        || this.buildOwners[sweepIdx] != this.currentCell) {
                    itemIndex = this.cellData[6767 + this.currentCell]; // wrap back to start
                } else {
                    itemIndex = sweepIdx;
                }
            }
        }

        int k;

        // If that slot's count is used up, the search goes forward, wrapping, for a slot with
        // items left. Returning to the starting slot means none is left.
        if (this.buildCounts[itemIndex] == 0) {
            k = itemIndex + 1;
            while (k != itemIndex) {
                if (k >= 60
                        || this.buildOwners[k] != this.currentCell) {
                    k = this.cellData[6767 + this.currentCell]; // wrap to start
                    if (this.buildCounts[k] > 0){
                    break;
                    }
                } else {
                    if (this.buildCounts[k] > 0) {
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
            // Frees the building's slots so findFreeSlot can hand them out again, and marks the
            // building idle.
            index = this.cellData[6767 + this.currentCell];
            while (index < 60
                    && this.buildOwners[index] == this.currentCell) {
                this.buildOwners[index] = 0;
                index++;
            }
            this.cellData[6868 + this.currentCell] = (byte) -1;
            this.cellData[6767 + this.currentCell] = (byte) -1;
            return;
        }

        this.cellData[6868 + this.currentCell] = this.buildItems[itemIndex];
        byte unitType = this.lookupTable[offsets[106] + this.cellData[5656 + this.currentCell]];
        byte unitCode = this.lookupTable[offsets[107 + unitType * 2] + this.lookupTable[offsets[108 + unitType * 2] + screen.unitLevels[unitType]] + this.cellData[6868 + this.currentCell]];

        // Example: a costTable price of 200 with a build scale of 10 costs 200 * 10 / 10 = 200.
        int cost = costTable[boundsIndex[5] + this.itemUnitTypes[unitCode]] * this.buildCost[this.channel] / 10;
        // Payment needs fewer than 50 live units and enough money. Otherwise the item is dropped,
        // and tryProduce will call again on a later tick.
        if (this.sideStats[channel][0] < 50
                && (this.sideStats[this.channel][4] >= cost)) {
            this.sideStats[channel][4] -= cost;
            new StringBuffer().append("Money ").append(channel).append(" unit create - ").append(
                    cost).append(" = ").append(this.sideStats[channel][4]).toString();
            // Money is weighted (channel + 4) * 7 % 13 + 2: 4 for side 0 and 11 for side 1.
            this.screen.score -= cost * ((channel + 4) * 7 % 13 + 2);
            this.screen.markStep(30);
            this.buildCounts[itemIndex]--;

            if (this.screen.screenId == 136
                    && -this.screen.selection == this.currentCell) {
                // With screen 136 showing this building, the on-screen queue count for the item
                // drops by one, not below 0.
                this.screen.queueCounts[this.buildItems[itemIndex]]
                        = (byte) Math.max(this.screen.queueCounts[this.buildItems[itemIndex]] - 1, 0);
            }
        } else { // cannot afford it
            this.cellData[6868 + this.currentCell] = (byte) -1;
        }

        // Reset the production clock for the next cycle
        this.cellData[6565 + this.currentCell] = 0;
    }

    // advances the unit's animation phase and handles the end of a phase
    private void advanceMovement() {
        // Phases of 10 and more map straight to slot phase - 10 + 231. Example: phase 12 gives
        // slot 233. Lower phases take the contextTable entry, plus 8 for types 0..3 (0xf) while
        // they stand in phase 0 with a firing flag set.
        int slot = this.cellData[1414 + this.currentCell] >= 10
                ? this.cellData[1414 + this.currentCell] - 10 + 231
                : this.contextTable[this.cellData[2323 + this.currentCell]][this.cellData[1414 + this.currentCell]] + ((0xf & 1 << this.cellData[2323 + this.currentCell]) != 0 && this.cellData[1414 + this.currentCell] == 0 && (this.cellData[2828 + this.currentCell] & 7) != 0 ? 8 : 0);
        // The animation length is the frame span between tables 11 and 12; when the counter passes
        // it, the phase ends.
        if (this.cellData[1313 + this.currentCell] >= this.context.animationFrames[12][slot] - this.context.animationFrames[11][slot]) {
            this.cellData[1313 + this.currentCell] = (byte) 0;
            // A unit whose phase ended with hit points 0 or less is removed from the board.
            if (this.cellData[1616 + this.currentCell] <= 0) {
                removeUnit(this.currentCell, true);
                return;
            }
            // Phase 3 ends in the base type of the unit, and a queued follow-up destination (when
            // 4545 is set) becomes the new target point.
            if (this.cellData[1414 + this.currentCell] == 3) {
                resetUnit(this.currentCell);
                // take over the queued follow-up destination
                if (this.cellData[4545 + this.currentCell] > 0) {
                    this.cellData[1717 + this.currentCell] = this.cellData[3535 + this.currentCell];
                    this.cellData[1818 + this.currentCell] = this.cellData[3636 + this.currentCell];
                    this.cellData[4545 + this.currentCell] = 0;
                }
                if (((114688 >> this.cellData[2323 + this.currentCell]) & 1) == 0) {
                    // 114688 is 0x1c000, so types 14..16 keep bit 7 of 2828 and others clear it.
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

        // The offsets[63] table gives the base type. Type 10 maps to -1 after reset and to 15
        // after applyRule case 36.
        this.cellData[unit + 2323] =
                this.lookupTable[offsets[63] + this.cellData[unit + 2323]];

        // 0x9f clears bits 5 and 6 (0x20 and 0x40), ending the state that planMove's
        // resetUnit(boolean) started.
        this.cellData[unit + 2929] = (byte) (this.cellData[unit + 2929] & 0x9f);

        this.cellData[unit + 1414] = 0;

        // 16447 is 0x403f (types 0..5 and 14) and 114688 is 0x1c000 (types 14..16), so both bits
        // hold only for type 14. Its heading is saved into 505 and 808 and reset to 0.
        if (((16447 >> this.cellData[unit + 2323]) & 1) != 0
                && ((114688 >> this.cellData[unit + 2323]) & 1) != 0) {
            this.cellData[ unit + 808] = this.cellData[ unit + 505] = this.cellData[ unit + 404];
            this.cellData[ unit + 707] = (byte) 0;
            this.cellData[ unit + 404] = (byte) 0;
        }
    }


    /**
     * One simulation step of a unit on the board.
     */
    private void stepUnit() {
        // Each stage writes context.checkpoint before it runs, so the stored value names the last stage
        // entered.
        context.checkpoint = 507100;
        // Heading parity selects the odd or even set of step tables.
        int parity = (int) (cellData[404 + currentCell] & 1);
        byte mult = unitStats[0][cellData[2323 + currentCell]];

        context.checkpoint = 507110;
        // The step phase 1212 wraps at the cycle length from offsets[23 + parity], indexed by the
        // type's unitStats[0].
        cellData[1212 + currentCell] = (byte) (((int) cellData[1212 + currentCell] + 1) % (int) lookupTable[offsets[23 + parity] + (int) mult]);
        // Sub-cell offsets come from the tables at offsets[17 + parity] and offsets[19 + 2 *
        // parity], indexed by phase times the heading's x or y sign, taken modulo the cycle
        // length.
        cellData[202 + currentCell] = (byte) ((int) lookupTable[offsets[17 + parity] + (int) lookupTable[offsets[20 + (parity << 1)] + (int) mult] + ((int) lookupTable[offsets[23 + parity] + (int) mult] + (int) cellData[1212 + currentCell] * (int) lookupTable[offsets[1] + (int) cellData[404 + currentCell]]) % (int) lookupTable[offsets[23 + parity] + (int) mult]]);
        cellData[303 + currentCell] = (byte) ((int) lookupTable[offsets[19 + (parity << 1)] + (int) lookupTable[offsets[20 + (parity << 1)] + (int) mult] + ((int) lookupTable[offsets[23 + parity] + (int) mult] + (int) cellData[1212 + currentCell] * (int) lookupTable[offsets[1] + 8 + (int) cellData[404 + currentCell]]) % (int) lookupTable[offsets[23 + parity] + (int) mult]]);

        context.checkpoint = 507120;

        // If we hit the middle of the step cycle, potentially update board position.
        if ((int) cellData[1212 + currentCell] == ((int) lookupTable[offsets[23 + parity] + (int) mult] + 1) / 2) {
            // For even cycle lengths, a negative step direction adds a full cell of sub-offset (30
            // in x, 20 in y), so the offset stays continuous when the whole-cell position moves.
            if (((int) lookupTable[offsets[23 + parity] + (int) mult] & 1) == 0) {
                if ((int) lookupTable[offsets[1] + (int) cellData[404 + currentCell]] < 0) {
                    cellData[202 + currentCell] = (byte) ((int) cellData[202 + currentCell] + 30);
                }
                if ((int) lookupTable[offsets[1] + 8 + (int) cellData[404 + currentCell]] < 0) {
                    cellData[303 + currentCell] = (byte) ((int) cellData[303 + currentCell] + 20);
                }
            }

            context.checkpoint = 507130;

            // Buckets cover 16 x 16 cells, so the bucket is changed only when the move crosses
            // such a block edge.
            boolean movedToOtherRegion = (int) cellData[0 + currentCell] >> 4 != ((int) cellData[0 + currentCell] + (int) lookupTable[offsets[1] + (int) cellData[404 + currentCell]]) >> 4
                                         || (int) cellData[101 + currentCell] >> 4 != ((int) cellData[101 + currentCell] + (int) lookupTable[offsets[1] + 8 + (int) cellData[404 + currentCell]]) >> 4;

            // Restore "standing on" tile when leaving.
            boardCells[(int) cellData[101 + currentCell]][(int) cellData[0 + currentCell]] = (short) (((int) cellData[2828 + currentCell] & 8) == 0 ? (int) cellData[4949 + currentCell] : 127);
            cellData[4949 + currentCell] = cellData[5050 + currentCell];

            context.checkpoint = 507140;

            if (movedToOtherRegion) {
                // removeFromBucket locates the bucket from the current coordinates, so it must run
                // before they change.
                removeFromBucket(currentCell);
            }

            context.checkpoint = 507150;

            cellData[0 + currentCell] = (byte) ((int) cellData[0 + currentCell] + (int) lookupTable[offsets[1] + (int) cellData[404 + currentCell]]);
            cellData[101 + currentCell] = (byte) ((int) cellData[101 + currentCell] + (int) lookupTable[offsets[1] + 8 + (int) cellData[404 + currentCell]]);

            context.checkpoint = 507160;

            if (movedToOtherRegion) {
                addToBucket(currentCell);
            }

            context.checkpoint = 507170;

            // Check what occupies the tile at the new position.
            short tile;

            // Entering the cell of an enemy unit of a 0x403f type that is flagged 8 clears the
            // flag and deals damage equal to its hit points, which kills it.
            if ((tile = boardCells[(int) cellData[101 + currentCell]][(int) cellData[0 + currentCell]]) > (channel ^ 1) * 50 && tile <= (channel ^ 1) * 50 + 50 && (16447 & 1 << (int) cellData[tile + 2323]) != 0 && ((int) cellData[tile + 2828] & 8) != 0) {
                cellData[tile + 2828] = (byte) ((int) cellData[tile + 2828] & -9);
                tickSpawnCountdown((byte)tile, (int) cellData[tile + 1616], 4);
            }
            else if (tile != 127 && screen.pendingCell == 0) {
                screen.pendingCell = currentCell;
                screen.pendingX = cellData[0 + currentCell];
                screen.pendingY = cellData[101 + currentCell];
            }

            context.checkpoint = 507180;

            boardCells[(int) cellData[101 + currentCell]][(int) cellData[0 + currentCell]] = (byte) currentCell;

            // -25 clears bits 3 and 4 (8 and 0x10), ending the move.
            cellData[2828 + currentCell] = (byte) ((int) cellData[2828 + currentCell] & -25);
        }

        context.checkpoint = 507190;

        // A side-0 unit starting a step cycle on blast tile 121 or 122, or on 123 when its type
        // lacks the 0x403f bit, sets the blast grade that processUnits applies.
        if (channel == 0 && (int) cellData[1212 + currentCell] == 0 && (int) cellData[4949 + currentCell] >= 121 && (int) cellData[4949 + currentCell] <= 123 && ((int) cellData[4949 + currentCell] != 123 || (16447 & 1 << (int) cellData[2323 + currentCell]) == 0)) {
            currentLevel = (int) cellData[4949 + currentCell] - 121;
        }
    }

    /**
     * Applies the queued destination 3535/3636. If it is within table cost 5 of the unit, it is
     * dropped. If it differs from the current destination, it replaces it, clamped to the board,
     * and the path is cleared, so planMove plans a new one.
     */
    private void refreshTargetCell() {
        int dx = (int) cellData[3535 + currentCell] - (int) cellData[0 + currentCell];
        int dy = (int) cellData[3636 + currentCell] - (int) cellData[101 + currentCell];
        if (dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15 && ((int) lookupTable[offsets[4] + 31 * (dy + 15) + dx + 15] & 255) >> 3 <= 5) {
            cellData[3535 + currentCell] = -1;
            return;
        }
        if ((int) cellData[1717 + currentCell] != (int) cellData[3535 + currentCell] || (int) cellData[1818 + currentCell] != (int) cellData[3636 + currentCell]) {
            cellData[1717 + currentCell] = (byte) clampValue((int) cellData[3535 + currentCell], 0, (int) mapWidth - 1);
            cellData[1818 + currentCell] = (byte) clampValue((int) cellData[3636 + currentCell], 0, (int) mapHeight - 1);
            cellData[707 + currentCell] = cellData[404 + currentCell];
            cellData[1111 + currentCell] = 0;
        }
    }

    /**
     * Turns the heading of slot axis toward its wanted heading 707. The offsets[42] turn period
     * per type and slot decides: 0 or less turns at once. Otherwise, every period-th tick,
     * staggered by slot, the heading moves by the offsets[43] step for the difference wanted -
     * current, indexed from -7..7 to 0..14, wrapped to 0..7.
     */
    private void updateHeading(int axis) {
        if ((int) lookupTable[offsets[42] + (int) cellData[2323 + currentCell] * 3 + axis] <= 0) {
            cellData[404 + (axis * 101) + currentCell] = cellData[707 + (axis * 101) + currentCell];
        }
        else if ((context.tick + currentCell) % (int) lookupTable[offsets[42] + (int) cellData[2323 + currentCell] * 3 + axis] == 0) {
            cellData[404 + (axis* 101) + currentCell] = (byte) ((int) cellData[404 + (axis * 101) + currentCell] + (int) lookupTable[offsets[43] + 7 + ((int) cellData[707 + axis * 101 + currentCell] - (int) cellData[404 + axis * 101 + currentCell])] & 7);
        }
        // A turret of a 0x403f type below 14 in phase 0 drags the body heading along with it.
        if (axis > 0 && (16447 & 1 << (int) cellData[2323 + currentCell]) != 0 && (int) cellData[1414 + currentCell] == 0 && (int) cellData[2323 + currentCell] < 14) {
            cellData[707 + currentCell] = cellData[404 + currentCell] = cellData[404 + axis * 101 + currentCell];
        }
    }

    /**
     * Puts the unit into the turning state: clears the three weapon targets, the path, the phase
     * and the firing flags, and sets 0x40 in 2929, which makes updateTurn call updateCellMarks
     * instead of planning. Types without the 0x403f bit also get wanted heading 0.
     */
    private void resetUnit(boolean resetAll) {
        cellData[2222 + currentCell] = 0;
        cellData[2121 + currentCell] = 0;
        cellData[2020 + currentCell] = 0;
        cellData[1111 + currentCell] = 0;
        cellData[1414 + currentCell] = 0;
        cellData[2828 + currentCell] &= 0xF8;
        cellData[2929 + currentCell] |= 0x40;
        if ((16447 >> (int) cellData[2323 + currentCell] & 1) == 0) {
            cellData[707 + currentCell] = 0;
        }
    }

    private void addParticle(int x, int y, int subX, int subY, int target, int cellIdx, int kind, byte color, int tag, int extra) {
        // A unit target (1..100) or building target (0 or less) whose serial no longer matches
        // color gets no shot; ground targets above 100 skip the test.
        if (target <= 100 && color != (target > 0 ? (int) cellData[target + 3030] : (int) cellData[5858 - target])) {
            return;
        }

        // The new entry goes just after the last live one; when the ring is full it overwrites the
        // oldest entry, which the count check below drops.
        int slot = (head + count) % 400;

        // Target position: a unit's cell, a ground point (the firing unit's destination 1717/1818)
        // or a building's anchor 5252/5353.
        int dx = (target > 0 ? (target > 100 ? (int) cellData[cellIdx + 1717] : (int) cellData[target + 0]) : (int) cellData[5252 - target]) - x;
        int dy = (target > 0 ? (target > 100 ? (int) cellData[cellIdx + 1818] : (int) cellData[target + 101]) : (int) cellData[5353 - target]) - y;

        // Kind 16 units (0x10000) aim at least 2 cells away: adjacent offsets are doubled, and a
        // zero offset becomes 2 in x.
        if ((0x10000 & 1 << (int) cellData[cellIdx + 2323]) != 0) {
            if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
                dx <<= 1;
                dy <<= 1;
            }
            if (dx == 0 && dy == 0) {
                dx = 2;
            }
        }

        // Flight time is the offsets[5] range entry (21 per row, by absolute dx and dy) divided by
        // the kind's offsets[49] speed.
        particleLife[slot] = (byte) ((int) lookupTable[offsets[5] + 21 * Math.abs(dy) + Math.abs(dx)] / (int) lookupTable[offsets[49] + kind]);

        // sx and sy are the full offsets in sub-units. A building target adds a point inside its
        // footprint, spread by a position-based remainder so shots do not all land on one spot.
        int sx = dx * 30 + (target > 0 ? (target > 100 ? 0 : (int) cellData[target + 202]) : (int) lookupTable[offsets[75] + ((int) cellData[5656 - target] << 2)] + (x * 7 + y * 5 + cellIdx * 10) % (int) lookupTable[offsets[75] + ((int) cellData[5656 - target] << 2) + 2]) - subX;
        int sy = dy * 20 + (target > 0 ? (target > 100 ? 0 : (int) cellData[target + 303]) : (int) lookupTable[offsets[75] + ((int) cellData[5656 - target] << 2) + 1] + (x * 10 + y * 7 + cellIdx * 5) % (int) lookupTable[offsets[75] + ((int) cellData[5656 - target] << 2) + 3]) - subY;

        byte shift = lookupTable[offsets[62] + (int) lookupTable[offsets[59] + kind]];

        // Slope scaled by 1000. Vertical shots use sy * 10000 so they sort past every bound.
        int ratio = sx != 0 ? (sy * 1000) / sx : sy * 10000;
        int bucket = 0;

        // span directions per half. shift 0 gives 16 per side (32 in all) and shift 1 gives 8 per
        // side. A negative sx uses the second half.
        int span = 16 >> shift;

        if (sx >= 0) {
            // The slope is compared against ascending bounds, and the bucket is the first bound it
            // does not exceed. Example with shift 0: a slope above the first two bounds but not
            // the third gives bucket 2.
            for (bucket = 0; bucket < span && ratio > this.costTable[this.boundsIndex[shift + 0] + bucket]; ++bucket) { }
        }
        else {
            for (bucket = span; bucket < (span << 1) && ratio > this.costTable[this.boundsIndex[shift + 0] + bucket - span]; ++bucket) { }
        }

        // Masks the bucket to 0..2 * span - 1, for example 0..31 when span is 16.
        particleDirection[slot] = (byte) (bucket & (span << 1) - 1);

        // The shot covers the offset in life + 1 steps of this velocity.
        dxSpeed[slot] = (byte) (sx / ((int) particleLife[slot] + 1));
        dySpeed[slot] = (byte) (sy / ((int) particleLife[slot] + 1));

        if (kind == 10) {
            // Kind 10 moves faster, limited to ±15 and ±10 per tick, and lasts for the animation
            // span of entry 59.
            dxSpeed[slot] = (byte) clampValue(sx / clampValue((int) particleLife[slot] + 1 & 254, 2, 6), -15, 15);
            dySpeed[slot] = (byte) clampValue(sy / clampValue((int) particleLife[slot] + 1 & 254, 2, 6), -10, 10);
            particleLife[slot] = (byte) ((int) context.animationFrames[6][59] - (int) context.animationFrames[5][59] + 1);
        }

        particleTarget[slot] = (byte) target;
        colorTag[slot] = color;
        ownerId[slot] = (byte) cellIdx;

        if ((int) lookupTable[offsets[50] + kind] != 0) {
            // Adds random spread: s - r % (2s) subtracted gives an extra term in -s..s-1. Example:
            // s = 3 adds -3..2.
            dxSpeed[slot] = (byte) ((int) dxSpeed[slot] - ((int) lookupTable[offsets[50] + kind] - (nextRandom(20) & 0xFFFF) % ((int) lookupTable[offsets[50] + kind] << 1)));
            dySpeed[slot] = (byte) ((int) dySpeed[slot] - ((int) lookupTable[offsets[50] + kind] - (nextRandom(21) & 0xFFFF) % ((int) lookupTable[offsets[50] + kind] << 1)));
        }

        particleX[slot] = (byte)x;
        particleY[slot] = (byte)y;
        particleSubX[slot] = (byte)subX;
        particleSubY[slot] = (byte)subY;
        particleKind[slot] = (byte)kind;
        particleTag[slot] = (byte)tag;
        ageTicks[slot] = 0;

        if (lookupTable[offsets[59] + kind] == 2) {
            for (int trail = 0; trail < 4; trail++) {
                frameBuffer[1][trail][slot] = 0;
                frameBuffer[0][trail][slot] = 0;
            }
        }

        // When the ring buffer is full, the oldest entry is dropped.
        ++count;
        if (count > 400) {
            count = 400;
            head = (head + 1) % 400;
        }
    }

    /**
     * Moves every live particle by one tick: age, velocity, trail, jitter, and whole-cell carry.
     * Kind-10 particles damage what they cross on even ticks during their first 6 ticks. Particles
     * past their life go to processParticle, particles off the board die, and dead entries at the
     * front of the ring are dropped by moving head. The flag argument is not read.
     */
    private void updateParticles(boolean flag) {
        int leading = 1;
        indexP = 0;

        for (index = 0; index < count; ++index) {
            // count2 is the ring slot; processParticle and resolveCombat's callers read it as the
            // current particle.
            count2 = (head + index) % 400;

            if (particleTarget[count2] == 0) {
                if (leading != 0) {
                    ++indexP;
                }
            } else {
                ageTicks[count2]++;

                // Kind 10 stops moving after 6 ticks but stays alive until its life ends.
                if (particleKind[count2] != 10 || ageTicks[count2] <= 6) {
                    particleSubX[count2] += dxSpeed[count2];
                    particleSubY[count2] += dySpeed[count2];

                    if (lookupTable[offsets[59] + particleKind[count2]] == 2) {
                        for (int k = 3; k > 0; --k) {
                            frameBuffer[0][k][count2] = frameBuffer[0][k-1][count2];
                            frameBuffer[1][k][count2] = frameBuffer[1][k-1][count2];
                        }
                        frameBuffer[0][0][count2] = (byte)(-dxSpeed[count2]);
                        frameBuffer[1][0][count2] = (byte)(-dySpeed[count2]);
                    }

                    if (lookupTable[offsets[50] + particleKind[count2]] != 0) {
                        particleSubX[count2] += (nextRandom(50) & 1);
                        particleSubY[count2] += (nextRandom(51) & 1);
                    }

                    // Carry with rounding: +3000 keeps the numerator positive for division.
                    // Example: sub 20 gives 3035 / 30 - 100 = 1, sub -20 gives 2995 / 30 - 100 =
                    // -1, and sub 14 gives 0.
                    dxStep = (particleSubX[count2] + 3000 + 15) / 30 - 100;
                    dyStep = (particleSubY[count2] + 2000 + 10) / 20 - 100;

                    particleX[count2] += dxStep;
                    particleY[count2] += dyStep;
                    particleSubX[count2] -= dxStep * 30;
                    particleSubY[count2] -= dyStep * 20;
                }

                if (particleX[count2] >= 0 && particleY[count2] >= 0 && particleX[count2] < mapWidth && particleY[count2] < mapHeight) {
                    // Kind 10 skips side-0 units (codes 1..50) and hits everything else in the
                    // cell it crosses.
                    if (particleKind[count2] == 10 && ageTicks[count2] <= 6 && (ageTicks[count2] & 1) == 0
                            && (boardCells[particleY[count2]][particleX[count2]] < 1 || boardCells[particleY[count2]][particleX[count2]] > 100
                               || (boardCells[particleY[count2]][particleX[count2]] - 1) / 50 != 0)) {
                        // Units of a 0x403f type take damage equal to their hit points; other
                        // units, buildings and walls take the defence-reduced hit.
                        if (boardCells[particleY[count2]][particleX[count2]] >= 1 && boardCells[particleY[count2]][particleX[count2]] <= 100
                                && (16447 & 1 << (int) cellData[2323 + boardCells[particleY[count2]][particleX[count2]]]) != 0) {
                            resolveCombat(boardCells[particleY[count2]][particleX[count2]], (int) ownerId[count2], (int) particleKind[count2],
                                          (int) cellData[1616 + boardCells[particleY[count2]][particleX[count2]]],
                                          particleX[count2], particleY[count2]);
                        } else if ((boardCells[particleY[count2]][particleX[count2]] >= 1 && boardCells[particleY[count2]][particleX[count2]] <= 100)
                                || (-boardCells[particleY[count2]][particleX[count2]] >= 1 && -boardCells[particleY[count2]][particleX[count2]] <= 100)
                                || (boardCells[particleY[count2]][particleX[count2]] >= 1001 && boardCells[particleY[count2]][particleX[count2]] <= 1200)) {
                            // Damage is min(base * (10 - defence) / 10, base - defence), at least
                            // 1. Example: base 10, defence 3 gives 7; base 4, defence 3 gives
                            // min(2, 1) = 1.
                            int tier = getDefense(boardCells[particleY[count2]][particleX[count2]]);
                            resolveCombat(boardCells[particleY[count2]][particleX[count2]], (int) ownerId[count2], (int) particleKind[count2],
                                          Math.max(Math.min((int) weaponStats[0][particleKind[count2]] * (10 - tier) / 10,
                                                            (int) weaponStats[0][particleKind[count2]] - tier), 1),
                                          (int) particleX[count2], (int) particleY[count2]);
                        }
                    }

                    // Expired particles at the front still count as dead for the head move,
                    // because processParticle clears their target.
                    if (ageTicks[count2] > particleLife[count2]) {
                        if (leading != 0) {
                            ++indexP;
                        }
                        processParticle();
                    } else {
                        // The first live particle ends the run of leading dead entries.
                        leading = 0;
                    }
                } else {
                    if (leading != 0) {
                        ++indexP;
                    }
                    // A particle that leaves the board dies without an impact.
                    particleTarget[count2] = 0;
                }
            }
        }

        // Drops the leading dead entries. Dead entries behind a live one stay in the ring until
        // they reach the front.
        head = (head + indexP) % 400;
        count -= indexP;
    }

    /**
     * Resolves the impact of the expired particle at ring slot count2. Direct-hit kinds
     * (offsets[58] entry 0) damage only their target and only if its serial still matches. Splash
     * kinds leave a scorch mark, hit the 3 x 3 cells around the impact, and set off blast tiles.
     * An effect id is rolled from the kind's stepTable band for the hit state. Kind 10 produces
     * nothing here, and in every case the particle is marked dead.
     */
    private void processParticle() {
        if (particleKind[count2] != 10) {
            // State 1 means a direct shot at a unit that is dead or outside the offsets[67] hit
            // box around the impact. State 2 means a unit target of a 0x403f type or a building
            // target. State 0 means a ground point or another unit.
            int state = (int) lookupTable[offsets[58] + particleKind[count2]] == 0 && (int) particleTarget[count2] > 0 && (int) particleTarget[count2] <= 100
                        && ((int) cellData[1616 + (int) particleTarget[count2]] <= 0
                            || Math.abs(((int) cellData[0 + (int) particleTarget[count2]] - (int) particleX[count2]) * 30
                                        + (int) cellData[202 + (int) particleTarget[count2]] - (int) particleSubX[count2])
                               > (int) lookupTable[offsets[67] + ((int) cellData[2323 + (int) particleTarget[count2]] << 1)]
                            || Math.abs(((int) cellData[101 + (int) particleTarget[count2]] - (int) particleY[count2]) * 20
                                        + (int) cellData[303 + (int) particleTarget[count2]] - (int) particleSubY[count2])
                               > (int) lookupTable[offsets[67] + ((int) cellData[2323 + (int) particleTarget[count2]] << 1) + 1])
                       ? 1
                       : ((int) particleTarget[count2] < 0 || (int) particleTarget[count2] > 100)
                            ? 0
                            : (int) particleTarget[count2] <= 0 || (16447 & 1 << (int) cellData[2323 + (int) particleTarget[count2]]) != 0
                                 ? 2
                                 : 0;

            // The roll picks an id in stepTable[c]..stepTable[c + 1] - 1, where c is the code for
            // this kind and state.
            int roll = stepTable[(int) codeTable[(int) particleKind[count2] * 3 + state]] +
                       (nextRandom(60) & 0xFFFF) % (stepTable[(int) codeTable[(int) particleKind[count2] * 3 + state] + 1]
                                                    - stepTable[(int) codeTable[(int) particleKind[count2] * 3 + state]]);

            if ((int) lookupTable[offsets[58] + particleKind[count2]] == 0) {
                if ((int) particleTarget[count2] > 100
                        || (int) colorTag[count2] == ((int) particleTarget[count2] > 0 ? (int) cellData[3030 + (int) particleTarget[count2]] : (int) cellData[5858 - (int) particleTarget[count2]])) {
                    // Rolls 45..50 centre the effect on the target unit instead of the particle.
                    if (roll >= 45 && roll < 51) {
                        spawnEffect(cellData[0 + (int) particleTarget[count2]],
                                   cellData[101 + (int) particleTarget[count2]],
                                   cellData[202 + (int) particleTarget[count2]],
                                   cellData[303 + (int) particleTarget[count2]], roll);
                    } else {
                        spawnEffect(particleX[count2], particleY[count2], particleSubX[count2], particleSubY[count2], roll);
                    }
                    int tier = getDefense((int) particleTarget[count2]);
                    resolveCombat((int) particleTarget[count2], (int) ownerId[count2], (int) particleKind[count2],
                                  Math.max(Math.min((int) weaponStats[0][particleKind[count2]] * (10 - tier) / 10,
                                                    (int) weaponStats[0][particleKind[count2]] - tier), 1),
                                  (int) particleX[count2], (int) particleY[count2]);
                }
            } else {
                // Only empty-ish tiles (0..123 or 127) get a projectile mark.
                if (boardCells[(int) particleY[count2]][(int) particleX[count2]] >= 0
                        && (boardCells[(int) particleY[count2]][(int) particleX[count2]] < 124 || boardCells[(int) particleY[count2]][(int) particleX[count2]] == 127)) {
                    advanceProjectile(particleX[count2], particleY[count2], particleSubX[count2], particleSubY[count2]);
                }

                for (int row = Math.max((int) particleY[count2] - 1, 0); row <= Math.min((int) particleY[count2] + 1, (int) mapHeight - 1); ++row) {
                    for (int col = Math.max((int) particleX[count2] - 1, 0); col <= Math.min((int) particleX[count2] + 1, (int) mapWidth - 1); ++col) {
                        if ((boardCells[row][col] >= 1 && boardCells[row][col] <= 100)
                                || (-boardCells[row][col] >= 1 && -boardCells[row][col] <= 100)
                                || (boardCells[row][col] >= 1001 && boardCells[row][col] <= 1200)) {
                            int tier = getDefense(boardCells[row][col]);
                            resolveCombat(boardCells[row][col], (int) ownerId[count2], (int) particleKind[count2],
                                          Math.max(Math.min((int) weaponStats[0][(int) particleKind[count2]] * (10 - tier) / 10,
                                                            (int) weaponStats[0][(int) particleKind[count2]] - tier)
                                          * (int) (col == particleX[count2] && row == particleY[count2] ? (byte)12 : lookupTable[offsets[58] + (int) particleKind[count2]]) / 12, 1),
                                          col, row);
                        }
                    }
                }

                // A blast tile under a splash hit sets off its blast and is then cleared.
                if (boardCells[(int) particleY[count2]][(int) particleX[count2]] >= 121 && boardCells[(int) particleY[count2]][(int) particleX[count2]] <= 123) {
                    currentLevel = (int) boardCells[(int) particleY[count2]][(int) particleX[count2]] - 121;
                    applyAreaDamage(particleX[count2], particleY[count2]);
                    boardCells[(int) particleY[count2]][(int) particleX[count2]] = 0;
                }

                spawnEffect(particleX[count2], particleY[count2], particleSubX[count2], particleSubY[count2], roll);
            }
        }
        particleTarget[count2] = 0;
    }

    /**
     * Defence of a board code: 0 for walls and ground points above 100, the type's armour plus any
     * running boost for units, and the side's baseCost for buildings.
     */
    private int getDefense(int i) {
        if (i > 100) return 0;
        if (i > 0) {
            int base = (int) this.unitStats[2][(int) this.cellData[i + 2323]];
            int bucket = (i - 1) / 50;
            if (this.screen.boostUntil[bucket] >= this.context.tick) {
                // The bonus applies while the side's boostUntil has not passed the current turn.
                // Column 4 is for masked types and column 5 for the rest.
                base += this.screen.boostValues[bucket][4 + (16447 >> (int) this.cellData[i + 2323] & 1 ^ 1)];
            }
            return base;
        }
        // Example: building code -53 gives side (53 - 1) / 50 = 1.
        return (int) this.baseCost[(-i - 1) / 50];
    }

    // Battle engine state: projectiles, effects, unit-cell bookkeeping, the command queue and
    // combat resolution.


    /**
     * victim is the board code of the hit cell and attacker the attacker's code. 1..50 is side 0 and
     * 51..100 is side 1, either sign. Above 100 is a wall. type 22 marks area damage, which never
     * retaliates.
     */
    private void resolveCombat(int victim, int attacker, int type, int damage, int x, int y) {

            // Side from the code, either sign: 1..50 is side 0 and 51..100 side 1. Attacker 0,
            // used by area damage, gets no side and no attack bonus.
            int defenderSide = -1, attackerSide = -1;
            if ((victim >= 1 && victim <= 50) || ((-victim >= 1 && -victim <= 50))) {
                defenderSide = 0;
            } else if ((victim >= 51 && victim <= 100) || ((-victim >= 51 && -victim <= 100))) {
                defenderSide = 1;
            }
            if ((attacker >= 1 && attacker <= 50) || ((-attacker >= 1 && -attacker <= 50))) {
                attackerSide = 0;
            } else if ((attacker >= 51 && attacker <= 100) || ((-attacker >= 51 && -attacker <= 100))) {
                attackerSide = 1;
            }

            if (attackerSide >= 0) {
                // Example: upgrade level 20 with factor 50 adds 20 * 50 / 100 = 10 percent.
                damage *= 100 + ((screen.upgradeLevels[0] * screen.upgradeFactors[attackerSide][1]) / 100);
                damage /= 100;
                if (screen.boostUntil[attackerSide] >= context.tick) {
                    for (int k = 0; k <= 3; k++) {
                        // During a boost, bits 0..3 of the type's offsets[45] entry each multiply
                        // damage by (20 + boost) / 20.
                        if (((lookupTable[offsets[45] + type] >> k) & 1) != 0) {
                            damage *= 20 + screen.boostValues[attackerSide][k];
                            damage /= 20;
                        }
                    }
                }
            }
            if (defenderSide >= 0) {
                damage *= 100;
                // The defender's upgrade reduces damage, and buildings get a second reduction;
                // each step leaves at least 1.
                damage /= (100 + ((screen.upgradeLevels[1] * screen.upgradeFactors[defenderSide][2]) / 100));

                damage = Math.max(damage, 1);
                if (-victim >= 1) {
                    damage *= 100;
                    damage /= (100 + ((screen.upgradeLevels[3] * screen.upgradeFactors[defenderSide][3]) / 100));
                    damage = Math.max(damage, 1);

                }
            }

            // Wall codes 1001..1200 are hit only while the board still holds a wall there. A code
            // inside side k's range takes damage / wallDivisors[k].
            if (victim > 100) { // attack on wall
                if (!(boardCells[y][x] >= 1001 && boardCells[y][x] <= 1200)) {
                    return;
                }
                for (int k = 0; k < 2; k++) {
                    if (boardCells[y][x] >= costTable[boundsIndex[2] + (k << 1)] && boardCells[y][x] <= costTable[boundsIndex[2] + (k << 1) + 1]) {

                        // The wall stage is (code - 1001) % 100, and damage raises it. Example:
                        // code 1090 plus 15 gives stage 4, which is below 89, so the wall falls.
                        if ((boardCells[y][x] + (damage / context.wallDivisors[k]) - 1001) % 100 < (boardCells[y][x] - 1001) % 100) // damage wraps past the last stage: the wall falls
                        {
                            boardCells[y][x] = 0;
                            spawnProjectile((byte) x, (byte) y, (byte) 0, (byte) 0, (byte) 6);
                            if (x >= viewX && y >= viewY && x < viewX + 8 && y < viewY + viewHeight) {
                                screen.eventCode = 4;

                            }
                            // The wall's owner loses 50 points and the other side gains 50.
                            screen.points[k ^ 1] += 50;
                            new StringBuffer().append("WALL POINTS[").append(k ^ 1).append("] = ").append(screen.points[k ^ 1]).toString();
                            screen.points[k] -= 50;
                            new StringBuffer().append("POINTS[").append(k).append("] = ").append(screen.points[k]).toString();

                        } else {
                            boardCells[y][x] += damage / context.wallDivisors[k];

                            // With effectsMode 1, a crack animation is shown for damage of 20 or
                            // more, or when the stage crosses a multiple of 20.
                            if (context.effectsMode == 1 && (((damage / context.wallDivisors[k]) >= 20) || ((boardCells[y][x] - (damage / context.wallDivisors[k]) - 1001) % 20 > (boardCells[y][x] - 1001) % 20))) {
                                screen.animationLayer = 0;
                                screen.addAnimation(screen.wallAnimations[boardCells[y][x] / 1101] + ((boardCells[y][x] - 1001) % 100) / 20, (x - viewX) * 30, (y - viewY) * 20, 0, 0);
                            }
                        }
                    }
                }
                return;
            }
            if (victim > 0) {

                tickSpawnCountdown((byte) victim, damage, lookupTable[offsets[59] + type]);
                // A living unit on another side that is not waiting and has no target turns on its
                // attacker, unless the hit is area damage (type 22).
                if (type != 22 && (victim - 1) / 50 != (attacker - 1) / 50 && cellData[victim + 1616] > 0 && cellData[victim + 1515] == 0 && cellData[victim + 1919] == 0)
                {
                    bestCandidate = attacker;
                    // Attacker position: positive codes read x/y at offsets 0/101. Negative codes
                    // read at 5252/5353 + |attacker|.
                    bestX = bestCandidate > 0 ? cellData[0 + bestCandidate] : cellData[5252 - bestCandidate];
                    bestY = bestCandidate > 0 ? cellData[101 + bestCandidate] : cellData[5353 - bestCandidate];
                    propagateCell(victim, 0, true);
                    return;
                }
            } else {
                // A building records its first attacker in 5555; tickProduction then sends nearby
                // units after it.
                tickFireCooldown((byte) -victim, damage);
                if (type != 22 && (-victim - 1) / 50 != (attacker - 1) / 50 && cellData[5555 - victim] == 0)
                {
                    // Only the first attacker is kept until tickProduction clears 5555.
                    cellData[5555 - victim] = (byte) attacker;
                }
            }
    }

    /**
     * Applies damage to a unit's hit points (minimum -1). On death it starts the death phase:
     * 0x403f types get a random slot from spawnCosts and gainTable for the kind, others get phase
     * 2 with debris effects and a wreck projectile. The unit leaves its bucket, so searches stop
     * finding it. Any damage to the player's side restarts cooldown.
     */
    private void tickSpawnCountdown(byte unit, int damage, int kind) {
            if (cellData[unit + 1616] <= 0) {
                return; // already dead
            }
            cellData[unit + 1616] = (byte) Math.max(cellData[unit + 1616] - damage, -1);
            if (cellData[unit + 1616] <= 0) // destroyed
            {

                cellData[unit + 1616] = -1;
                // advanceMovement maps phase p >= 10 to slot p - 10 + 231, so this phase shows
                // slot spawnCosts[kind] + r % gainTable[kind].
                cellData[unit + 1414] = (byte) (((0x403f & (1 << cellData[unit + 2323])) != 0) ? spawnCosts[kind] + (nextRandom(31) & 0xFFFF) % gainTable[kind] + 10 - 231 : 2);
                cellData[unit + 1313] = 0;
                if ((0x403f & (1 << cellData[unit + 2323])) == 0) {
                    spawnEffect(cellData[unit + 0], cellData[unit + 101], cellData[unit + 202], cellData[unit + 303], 11 + (nextRandom(32) & 0xFFFF) % 4);
                    spawnEffect(cellData[unit + 0], cellData[unit + 101], cellData[unit + 202], cellData[unit + 303], 27 + (nextRandom(33) & 0xFFFF) % 5);
                    spawnProjectile(cellData[unit + 0], cellData[unit + 101], cellData[unit + 202], cellData[unit + 303], (byte) 6);
                }
                removeFromBucket(unit);

            }
            if ((unit - 1) / 50 == context.playerSide) {
                if (cooldown < 0) {
                    screen.hintFlags[9] = 0;
                    screen.messageUntil = context.currentTime + 2000L;
                    screen.messageKind = 3;
                }
                cooldown = 0;

            }
    }

    /**
     * Applies damage to building slot unit's hit points, read as an unsigned byte. When they run
     * out, it marks the building destroyed (-1, removed two ticks later by runTurn), takes it out
     * of its bucket and spawns its destruction effect. Hits on the player's side restart cooldown.
     */
    final void tickFireCooldown(byte unit, int amount) {
            // Free slots (0) and already destroyed ones (-1) ignore damage.
            if (((cellData[unit + 5454] + 1) & 0xFF) <= 1) {
                return;
            }
            if (((cellData[unit + 5454]) & 0xFF) <= amount) {
                cellData[unit + 5454] = -1;
                cellData[unit + 6565] = (byte) 0;
                removeFromBucket(-unit);
                // The destruction effect is picked in the lengthTable band of the building kind,
                // using the tick instead of a random draw.
                spawnEffect(cellData[unit + 6363], cellData[unit + 6464], (byte) 0, (byte) 0, stepTable[lengthTable[cellData[unit + 5656]]] + (context.tick) % (stepTable[lengthTable[cellData[unit + 5656]] + 1] - stepTable[lengthTable[cellData[unit + 5656]]]));

                if ((unit - 1) / 50 == context.playerSide) {
                    screen.hintFlags[9] = 0;
                    cooldown = 0;
                }
            } else {
                cellData[unit + 5454] -= amount;
            }
            if ((unit - 1) / 50 == context.playerSide) {
                if (cooldown < 0) {
                    screen.hintFlags[9] = 0;
                    screen.messageUntil = context.currentTime + 2000L;
                    screen.messageKind = 3;
                }
                cooldown = 0;
            }
    }


    /**
     * The table covers the view plus a one-cell border, shifted by 1. Columns viewX-1..viewX+8 map
     * to 0..9 and rows viewY-1..viewY+viewHeight map to 0..viewHeight+1, so viewHeight must stay at most 16.
     */
    final void rebuildUnitGrid() // links the units inside the view into per-cell lists
    {
            // Rebuilds the particle chains for the view: columns viewX - 1..viewX + 8 and rows
            // viewY - 1..viewY + viewHeight are shifted by 1 into the 10 x 18 head table. Live
            // particles inside are linked in ring order.
            for (index = 0; index < 10; index++) {
                for (count2 = 0; count2 < 18; count2++) {
                    viewCellHeads[count2][index] = -1;
                }
            }
            for (index = 0; index < count; index++) {
                count2 = (head + index) % 400;

                if (particleTarget[count2] != 0) {
                    if (particleX[count2] >= viewX - 1 && particleX[count2] <= viewX + 8 && particleY[count2] >= viewY - 1 && particleY[count2] <= viewY + viewHeight) {
                        // Head insertion: a later particle in the same cell comes first in its
                        // chain.
                        nextInViewCell[count2] = viewCellHeads[particleY[count2] - viewY + 1][particleX[count2] - viewX + 1];
                        viewCellHeads[particleY[count2] - viewY + 1][particleX[count2] - viewX + 1] = (short) count2;
                    }
                }
            }


    }


    /**
     * Places a projectile or ground effect in the first free slot of 1..89 and links it into its
     * cell's chain. When none is free, it evicts the off-screen slot with the highest kind above 6
     * and rescans from it. With no such slot, nothing is placed.
     */
    private void spawnProjectile(byte x, byte y, byte targetX, byte targetY, byte kind) {


            byte bestLife = 6, bestSlot = 0;
            for (byte slot = 1; slot < 90; slot++) {
                if (projectiles[4][slot] < 0) // no projectile here
                {
                    projectiles[0][slot] = x;
                    projectiles[1][slot] = y;
                    projectiles[2][slot] = targetX;
                    projectiles[3][slot] = targetY;
                    // The start frame is spread over 0..29 by the tick.
                    projectiles[4][slot] = (byte) (context.tick % 30);
                    projectiles[5][slot] = kind;
                    // Kinds 6 and above start at a tick-based frame inside their bandEdges band;
                    // kind + 1 must stay below 11.
                    projectiles[6][slot] = (byte) (kind < 6 ? 0 : context.tick % (bandEdges[kind + 1] - bandEdges[kind]));
                    cellLinks[slot] = cellHeads[y][x]; // previous first index becomes next
                    cellHeads[y][x] = slot; // this effect becomes first index
                    if (context.effectsMode == 1 && x >= viewX - 1 && y >= viewY - 1 && x <= viewX + 8 && y <= viewY + viewHeight) {
                        screen.animationLayer = 0;
                        // With effectsMode 1, projectiles in or next to the view are also drawn at
                        // once.
                        screen.addEffect(bandEdges[kind] + projectiles[6][slot], (x - context.cameraX) * 30 + targetX - 90, (y - context.cameraY) * 20 + targetY - 60);
                    }
                    return;
                } else if (projectiles[5][slot] > bestLife && (projectiles[0][slot] < viewX || projectiles[0][slot] > viewX + 8 || projectiles[1][slot] < viewY || projectiles[1][slot] > viewY + viewHeight)) {
                    bestSlot = slot;
                    bestLife = projectiles[5][slot];
                }
                // At the last slot with nothing free, the chosen slot is unlinked and freed, and
                // the loop resumes there, so the next pass writes into it.
                if (slot == 89) {
                    if (bestSlot != 0) // sack last
                    {
                        projectiles[4][bestSlot] = -1;//free
                        if (cellHeads[projectiles[1][bestSlot]][projectiles[0][bestSlot]] != bestSlot) {
                            byte prev = cellHeads[projectiles[1][bestSlot]][projectiles[0][bestSlot]];
                            while (cellLinks[prev] != 0) {
                                if (cellLinks[prev] == bestSlot) {
                                    cellLinks[prev] = cellLinks[bestSlot]; //previous above free links to our next , bypass
                                    break;
                                }
                                prev = cellLinks[prev]; // else iterate
                            }
                        } else {
                            cellHeads[projectiles[1][bestSlot]][projectiles[0][bestSlot]] = cellLinks[bestSlot];  // first directly above our next too
                        }
                        cellLinks[bestSlot] = 0; // free links from me
                        slot = (byte) (bestSlot - 1);
                    }
                }
            }
    }

    /**
     * Marks a hit at (x, y). A cell with no projectile chain gets a new kind-8 mark. If the
     * chain's first entry is of kind 7 or higher, its frame drops by 15; when that goes negative,
     * kinds above 7 step down one kind and gain 30 frames, while kind 7 stops at frame 0.
     */
    private void advanceProjectile(byte x, byte y, byte offX, byte offY)
    {
            if (cellHeads[y][x] < 0) // no effect here
            {
                spawnProjectile(x, y, offX, offY, (byte) 8);
                return;
            }

            if (projectiles[5][cellHeads[y][x]] >= 7)
            {
                projectiles[4][cellHeads[y][x]] -= 15;
                if (projectiles[4][cellHeads[y][x]] < 0) {
                    if (projectiles[5][cellHeads[y][x]] > 7) {
                        projectiles[5][cellHeads[y][x]]--;
                        projectiles[4][cellHeads[y][x]] += 30;
                        if (context.effectsMode == 1 && x >= viewX - 1 && y >= viewY - 1 && x <= viewX + 8 && y <= viewY + viewHeight) {
                            screen.animationLayer = 0;
                            screen.addEffect(bandEdges[projectiles[5][cellHeads[y][x]]] + projectiles[6][cellHeads[y][x]], (x - context.cameraX) * 30 + offX - 90, (y - context.cameraY) * 20 + offY - 60);
                            return;
                        }
                    } else projectiles[4][cellHeads[y][x]] = 0;
                }
            }
    }

    /**
     * Adds an animated effect to the first free slot of 50, linked into its cell's chain. Cells
     * outside the window from 3 columns left of the view and 2 rows above it are ignored. When all
     * slots are busy, the effect is dropped.
     */
    private void spawnEffect(byte x, byte y, byte offX, byte offY, int i) {
            // The window reaches 3 cells left and 2 up of the view, so x - viewX + 3 and y - viewY
            // + 2 are never negative.
            if (x < viewX - 3 || y < viewY - 2 || x >= viewX + 8 || y >= viewY + viewHeight) {
                return;
            }
            for (byte slot = 0; slot < 50; slot++) {
                if (effectData[1][slot] == -1) // free slot
                {
                    effectData[1][slot] = 0;

                    effectData[0][slot] = (byte) i;
                    effectData[2][slot] = (byte) (x - viewX + 3);
                    effectData[3][slot] = (byte) (y - viewY + 2);
                    // A tick-based jitter of -1..1 is added to the sub-cell offsets.
                    effectData[4][slot] = (byte) (offX - 1 + (context.tick & 0xFFFF) % 3);
                    effectData[5][slot] = (byte) (offY - 1 + ((context.tick - 7) & 0xFFFF) % 3);
                    effectData[6][slot] = effectHeads[effectData[3][slot]][effectData[2][slot]]; // put our after the currently displayed one
                    effectHeads[effectData[3][slot]][effectData[2][slot]] = slot; // and become that one
                    return;

                }
            }

    }

    /**
     * Steps projectile frames. A slot advances only on ticks whose low four bits match its own,
     * and not while it is at frame 29 inside the view. At frame 30, mobile kinds (below 6) move to
     * their next band frame and are freed once past the band; fixed kinds move up one kind until
     * kind 9, which is freed. Example: kind 7 goes to 8, then 9, then frees.
     */
    private void advanceProjectiles()
    {
            for (byte slot = 1; slot < 90; slot++) {
                if (projectiles[4][slot] < 0) {
                    continue;
                }
                if (!((slot & 0xF) != (context.tick & 0xF) || ((projectiles[4][slot] + 1) % 30 == 0 /* cycle end for 2 animation style, cycle start for the other */ && projectiles[0][slot] >= viewX && projectiles[0][slot] < viewX + 8 && projectiles[1][slot] >= viewY && projectiles[1][slot] < viewY + viewHeight))) {
                    projectiles[4][slot]++; // next frame
                    if (projectiles[4][slot] >= 30)
                    {
                        if (projectiles[5][slot] < 6 && projectiles[6][slot] >= bandEdges[projectiles[5][slot] + 1] - bandEdges[projectiles[5][slot]] || projectiles[5][slot] == 9) {
                            projectiles[4][slot] = -1; // state to free


                            // Unlinks the slot from its cell chain: either it is the head, or the
                            // chain is walked to its predecessor.
                            if (cellHeads[projectiles[1][slot]][projectiles[0][slot]] != slot) {
                                byte prev = cellHeads[projectiles[1][slot]][projectiles[0][slot]];
                                while (cellLinks[prev] != 0) {
                                    if (cellLinks[prev] == slot) {
                                        cellLinks[prev] = cellLinks[slot];
                                        break;
                                    }
                                    prev = cellLinks[prev]; // else iterate
                                }
                            } else {
                                cellHeads[projectiles[1][slot]][projectiles[0][slot]] = cellLinks[slot];
                            }
                            // actual removal
                            cellLinks[slot] = 0;
                        } else {
                            projectiles[4][slot] = 0; // restart
                            if (projectiles[5][slot] < 6) // mobile projectiles
                            {
                                projectiles[6][slot]++;
                            } else // fixed effect
                            {
                                projectiles[5][slot]++;
                                projectiles[6][slot] = (byte) ((context.tick & 0xFFFF) % (bandEdges[projectiles[5][slot] + 1] - bandEdges[projectiles[5][slot]]));
                            }
                        }
                    }
                }
            }
    }

    /**
     * Ages each busy effect slot and frees it once its age passes the frame span between animation
     * tables 5 and 6, unlinking it from its cell chain.
     */
    private void advanceEffects()
    {
            for (byte slot = 0; slot < 50; slot++) {
                if (effectData[1][slot] == -1) {
                    continue;
                }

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
     * Deals blast damage of grade currentLevel over a square of radius r from the offsets[80]
     * table around (x, y). Units, buildings and walls in it take the grade's base damage times the
     * offsets[81 + grade] share for the distance, divided by 12 and reduced by defence. The blast
     * has attacker 0 and type 22, so it never draws retaliation. It ends with an effect and a
     * scorch mark at the centre.
     */
    private void applyAreaDamage(byte x, byte y) {
            int defense, cellX, cellY;
            for (int j = -lookupTable[offsets[80] + currentLevel]; j <= lookupTable[offsets[80] + currentLevel]; j++) {
                for (int k = -lookupTable[offsets[80] + currentLevel]; k <= lookupTable[offsets[80] + currentLevel]; k++) {
                    cellX = x + j;
                    cellY = y + k;
                    if (cellX >= 0 && cellY >= 0 && cellX < this.mapWidth && cellY < this.mapHeight) {
                        if (((boardCells[cellY][cellX] >= 1 && boardCells[cellY][cellX] <= 100) || ((-boardCells[cellY][cellX] >= 1 && -boardCells[cellY][cellX] <= 100)) || (boardCells[cellY][cellX] >= 1001 && boardCells[cellY][cellX] <= 1200))) {
                            defense = getDefense(boardCells[cellY][cellX]);
                            // The share table has r + 1 entries per row, indexed by absolute
                            // offsets. Example: r = 2 with offsets j = -1, k = 2 reads entry 2 * 3
                            // + 1 = 7.
                            int damage = lookupTable[offsets[79] + currentLevel] * lookupTable[offsets[81 + currentLevel] + Math.abs(k) * (lookupTable[offsets[80] + currentLevel] + 1) + Math.abs(j)] / 12;
                            resolveCombat(boardCells[cellY][cellX], 0, 22, Math.max(Math.min(damage * (10 - defense) / 10, damage - defense), 1), cellX, cellY);
                        }

                    }
                }
            }
            spawnEffect(x, y, (byte) 0, (byte) 0, stepTable[modeTable[currentLevel]] + (nextRandom(10) & 0xFFFF) % (stepTable[modeTable[currentLevel] + 1] - stepTable[modeTable[currentLevel]]));

            advanceProjectile(x, y, (byte) 0, (byte) 0);


            return;

    }

    /**
     * Runs due script commands in order. A command is due once its delay (field 4 times 10 ticks)
     * has passed since the previous one ran. Several run in one call when delays are 0, and the
     * loop stops at the first command not yet due.
     */
    final void processCommands() {
            context.checkpoint = 500010;
            while (commandIndex < commandCount) {
                // Example: a delay byte of 3 runs the command 30 ticks after the previous command,
                // read unsigned so values up to 255 work.
                if (context.tick >= (lastCommandTick + ((commandQueue[4][commandIndex] & 0xFF) * 10))) {
                    context.checkpoint = 500050;
                    new StringBuffer().append(" Command ").append(commandIndex).append(" = ").append(commandQueue[0][commandIndex]).append(" ").append(commandQueue[5][commandIndex]).append(" ").append(commandQueue[3][commandIndex]).append(" ").append(commandQueue[1][commandIndex]).append(" ").append(commandQueue[2][commandIndex]).append(" made on tick ").append(context.tick).toString();

                    executeCommand();
                    commandIndex++;
                    lastCommandTick = context.tick;
                } else
                    break;
            }
            context.checkpoint = 500080;

    }

    /**
     * Runs the script command at commandIndex. 24 sets the enemy loss rule (2 ends the game as
     * won), 25 sets the player loss rule and adds starting money, 27 spawns a random group, 29
     * starts a timer. Other opcodes do nothing.
     */
    private void executeCommand() {
            int currentRace, forX, forY, k, band;


            context.checkpoint = 500051;
            switch (commandQueue[0][commandIndex]) {
                case 24:
                    context.checkpoint = 500056;

                    enemyLoseRule = commandQueue[3][commandIndex];
                    if (enemyLoseRule == 2) {
                        // screen.score carries endState as (endState + 6) << 2. The old term is
                        // removed before the change and the new one added after, or markStep
                        // fails.
                        screen.score -= ((endState + 6) << 2);

                        endState = 1;
                        screen.score += ((endState + 6) << 2);
                        screen.markStep(32);
                        return;
                    }

                    break;
                case 25: // contains money rates
                    context.checkpoint = 500057;
                    playerLoseRule = commandQueue[3][commandIndex];

                    // Money amounts are bytes read unsigned and multiplied by 10, so up to 2550
                    // per side.
                    sideStats[0][4] += (commandQueue[1][commandIndex] & 0xFF) * 10;
                    new StringBuffer().append("Money 0 init + ").append((commandQueue[1][commandIndex] & 0xFF) * 10).append(" = ").append(sideStats[0][4]).toString();
                    sideStats[1][4] += (commandQueue[2][commandIndex] & 0xFF) * 10;
                    new StringBuffer().append("Money 1 init + ").append((commandQueue[2][commandIndex] & 0xFF) * 10).append(" = ").append(sideStats[1][4]).toString();

                    // The score weights match sideStats money: 4 for side 0 (<< 2) and 11 for side
                    // 1.
                    screen.score += ((int) ((commandQueue[1][commandIndex] & 0xFF) * 10)) << 2;
                    screen.score += ((int) ((commandQueue[2][commandIndex] & 0xFF) * 10)) * 11;
                    screen.markStep(33);
                    return;
                case 27:
                    context.checkpoint = 500059;

                    // Owner values below 3 spawn for side 0, the others for side 1.
                    currentRace = commandQueue[5][commandIndex] < 3 ? 0 : 1;
                    // The argument packs three numbers. Example: 47 gives forX 47 % 3 = 2, forY 47
                    // % 30 / 3 = 5 and band 47 / 30 = 1.
                    forX = commandQueue[3][commandIndex] % 3;
                    forY = (commandQueue[3][commandIndex] % 30) / 3; // range
                    band = (commandQueue[3][commandIndex] / 30);

                    // band 0 covers lists 0 and 1, band 1 only list 0, and band 2 only list 1.
                    for (index = band / 2; index < 2 - (band & 1); index++) {
                        k = 128 + (currentRace << 2) + (index << 1);
                        // The count of units per list comes from offsets[126 + list], indexed by
                        // forX.
                        for (count2 = 0; count2 < lookupTable[offsets[126 + index] + forX]; count2++) {
                            findEmptyCell(127, commandQueue[1][commandIndex], commandQueue[2][commandIndex]);
                            // A random value is drawn from the forY range of this race's list.
                            byte value = lookupTable[offsets[k] + lookupTable[offsets[k + 1] + forY] + (nextRandom(-1) & 0xFFFF) % (lookupTable[offsets[k + 1] + forY + 1] - lookupTable[offsets[k + 1] + forY])];
                            int bestLevel = currentRace * 7;
                            // Picks the highest unit code not above the value among the items of
                            // the side's current levels for classes race * 3 + 1 and + 2, starting
                            // from race * 7.
                            for (int unitClass = currentRace * 3 + 1; unitClass <= currentRace * 3 + 2; unitClass++) {
                                for (int pos = lookupTable[offsets[108 + (unitClass << 1)] + screen.unitLevels[unitClass]]; pos < lookupTable[offsets[108 + (unitClass << 1)] + screen.unitLevels[unitClass] + 1]; pos++) {
                                    byte candidate = lookupTable[offsets[107 + (unitClass << 1)] + pos];
                                    if (candidate <= value && bestLevel < candidate) {
                                        bestLevel = candidate;
                                    }
                                }
                            }

                            // The units spawn at the cursor set by findEmptyCell near the
                            // command's point.
                            spawnUnit(itemUnitTypes[bestLevel], cursorX, cursorY, currentRace, commandQueue[5][commandIndex], 0);
                        }
                    }
                    break;
                case 29:
                    context.checkpoint = 500061;

                    loopFlagI = commandQueue[3][commandIndex];

                    // If the primary timer is idle, it starts at 50; otherwise the secondary one
                    // does.
                    if (screen.primaryTimer < 0) {
                        screen.primaryTimer = 50;
                        return;
                    }
                    screen.secondaryTimer = 50;
                    break;
                default:
                    break;
            }

    }

    /**
     * Sets the tech level and, for levels 20..23, grants completedMask bits and unit levels. Both
     * are bracketed in screen.score: completedMask with weight 3 and offset 4, unit levels 0, 2, 3
     * and 5 with weights 2, 3, 6 and 2.
     */
    final void applyTechLevel(int level) {

            screen.techLevel = level;
            screen.score -= (completedMask + 4) * 3;
            screen.score -= (screen.unitLevels[0] << 1) + (screen.unitLevels[2] * 3) + (screen.unitLevels[3] * 6) + (screen.unitLevels[5] << 1);
            switch (level) {
                case 21:
                    completedMask |= 0x2000;
                    completedMask |= 0x4000;
                    completedMask |= 0x2000000000L;
                    completedMask |= 0x4000000000L;
                    // falls through
                case 20:

                    screen.unitLevels[0] = 2;
                    screen.unitLevels[3] = 3;
                    screen.unitLevels[5] = screen.unitLevels[2] = 1;

                    break;
                case 22:
                    completedMask |= 0x7080;

                    completedMask |= 0x7000000000L;
                    screen.unitLevels[0] = 2;
                    screen.unitLevels[3] = 3;
                    screen.unitLevels[5] = screen.unitLevels[2] = 1;
                    break;
                case 23:
                    completedMask |= 0x117f80;
                    completedMask |= 0x157f00000000L;
                    screen.unitLevels[0] = 0;
                    screen.unitLevels[3] = 0;
                    screen.unitLevels[5] = screen.unitLevels[2] = 0;
                    break;
                default:
                    break;
            }

            screen.score += (completedMask + 4) * 3;
            screen.score += (screen.unitLevels[0] << 1) + (screen.unitLevels[2] * 3) + (screen.unitLevels[3] * 6) + (screen.unitLevels[5] << 1);

            screen.markStep(36);

    }


    /**
     * Places a new unit of the given type in the first free slot of the group; returns the slot or -1.
     */
    private int spawnUnit(byte type, int x, int y, int group, int strength, int field) {
        // A side holds at most 50 units; the count check comes before the slot scan.
        if (sideStats[group][0] >= 50)
        {
            return -1;
        }
        for (byte slot = (byte) ((group * 50) + 1); slot <= (group + 1) * 50; slot++) {
            // The first slot with hit points 0 is taken. Dying units have -1 and are skipped.
            if (cellData[slot + 1616] == 0)
            {
                cellData[slot + 1717] = cellData[slot] = (byte) x;
                cellData[slot + 1818] = cellData[slot + 101] = (byte) y;
                cellData[slot + 202] = 0;
                cellData[slot + 303] = 0;
                cellData[slot + 2323] = type;
                cellData[slot + 1616] = lookupTable[offsets[53] + type];
                // Body, turrets and their wanted headings all start at the same random direction
                // 0..7.
                cellData[slot + 909] = cellData[slot + 808] = cellData[slot + 707] = cellData[slot + 606] = cellData[slot + 505] = cellData[slot + 404] = (byte) ((nextRandom(0)) & 7);
                cellData[slot + 1111] = 0;
                cellData[slot + 1212] = cellData[slot + 1313] = cellData[slot + 1414] = 0;
                cellData[slot + 3535] = -1;
                cellData[slot + 4545] = 0;
                cellData[slot + 2222] = cellData[slot + 2121] = cellData[slot + 2020] = cellData[slot + 1919] = cellData[slot + 5050] = cellData[slot + 4949] = 0;
                // Each new unit gets the next serial, which shots compare to tell a new occupant
                // of the slot from the old one.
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
                sideStats[group][0]++;
                // Every change to sideStats[side][k] is mirrored into screen.score with the weight
                // ((side + k) * 7) % 13 + 2, then checked by markStep. For the unit count (k =
                // 0) the weight is 2 for side 0 and 9 for side 1. Any edit to sideStats without the
                // matching hash update makes markStep fail.
                screen.score += 1 * (((group * 7) % 13) + 2);
                screen.markStep(3);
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
        // Searches a square spiral around (ox, oy) for a cell that is empty or a blast tile,
        // checking rotation rings. Each ring walks ring steps along x and then along y, and the
        // sign flips after each ring. The first cells are (ox+1, oy), (ox+1, oy+1), (ox, oy+1),
        // (ox-1, oy+1), (ox-1, oy), (ox-1, oy-1). The centre is never tested, and cells off the
        // board are skipped.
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
            // Frees a unit slot and settles the score. The board cell gets its under-tile back,
            // and a reserved next cell is released. The unit leaves the player's groups. Points
            // and kill points go to the other side, scaled by its position between the bases.
            // Tallies and kill bounty money are updated, and the loss rule 0 check may set
            // endState. The silent argument is not read.
            int side = (slot - 1) / 50;
            cellData[slot + 1616] = 0;
            if (boardCells[cellData[slot + 101]][cellData[slot + 0]] == slot)
            {
                // The cell is restored only when it still names this slot.
                boardCells[cellData[slot + 101]][cellData[slot + 0]] = (cellData[slot + 2828] & 8) == 0 ? (short) cellData[slot + 4949] : 127;
            }
            // Flag 0x10 means the unit was entering the cell ahead: a 127 reservation gets its
            // saved code back, or the enemy unit there loses its driven-over flag.
            if ((cellData[slot + 2828] & 16) != 0) {
                int occupant;
                if ((occupant = boardCells[cellData[slot + 101] + lookupTable[offsets[1] + 8 + cellData[slot + 404]]][cellData[slot + 0] + lookupTable[offsets[1] + cellData[slot + 404]]]) == 127) {
                    boardCells[cellData[slot + 101] + lookupTable[offsets[1] + 8 + cellData[slot + 404]]][cellData[slot + 0] + lookupTable[offsets[1] + cellData[slot + 404]]] = cellData[slot + 5050];
                } else if (occupant > ((side ^ 1) * 50) && occupant <= (((side ^ 1) + 1) * 50)) {
                    cellData[occupant + 2828] &= ~(8);
                }
            }
            screen.score -= 1 * ((side * 7) % 13 + 2);
            sideStats[side][0]--;
            screen.markStep(10);

            if (slot > (context.playerSide * 50) && slot <= ((context.playerSide + 1) * 50)) {
            	// drop the unit from every group list it belongs to
            	for (int bit = 0; bit <= 4; bit++) {
	                if ((cellData[slot + 2929] & (1 << bit)) != 0) {
	                	// Removes the slot from group bit by shifting later entries down one place
	                	// and lowering the count.
	                	for (int i = 0; i < branchGrid[bit][50]; i++) {
	                		if (branchGrid[bit][i] == slot) {
	                			for (; i < branchGrid[bit][50] - 1; i++) {
	                				branchGrid[bit][i] = branchGrid[bit][i + 1];
	                			}
	                			branchGrid[bit][50]--;
	                			if (bit > 0) {
		                			screen.groupCursors[bit - 1] = 0;
		                			if (screen.selectedGroup == bit) {
		                				if (branchGrid[bit][50] <= 0) {
			                				screen.selectedGroup = 0;
		                				}
		                			}
	                			}
	                			break;
	                		}
	                	}
	                }
                }
            	screen.groupCursors[4] = 0;
            }

            // killerGain = value * 3 * (sum of distances to the two enemy base points) / (2 *
            // distance between the first base points of both sides). Example: value 10, sum 20,
            // separation 40 gives 30 * 20 / 80 = 7.
            int killerGain = (lookupTable[offsets[54] + cellData[slot + 2323]] * 3) * (Math.abs(cellData[slot + 0] - screen.basePositions[(side ^ 1)][0][0]) + Math.abs(cellData[slot + 101] - screen.basePositions[(side ^ 1)][0][1]) + Math.abs(cellData[slot + 0] - screen.basePositions[(side ^ 1)][1][0]) + Math.abs(cellData[slot + 101] - screen.basePositions[(side ^ 1)][1][1])) / (2 * (Math.abs(screen.basePositions[side][0][0] - screen.basePositions[(side ^ 1)][0][0]) + Math.abs(screen.basePositions[side][0][1] - screen.basePositions[(side ^ 1)][0][1])));
            screen.points[(side ^ 1)] += killerGain;
            screen.killPoints[(side ^ 1)] += killerGain / 2;
            new StringBuffer().append("UN POINTS[").append(side ^ 1).append("] = ").append(screen.killPoints[side ^ 1]).append(", ").append(screen.points[side ^ 1]).toString();
            // The shift binds after the addition, so this adds 2 * (killerGain + killerGain / 2), which is
            // the weight 2 for each point and each kill point just awarded.
            screen.score += killerGain + killerGain / 2 << 1;
            screen.markStep(11);
            int ownerLoss = (lookupTable[offsets[55] + cellData[slot + 2323]] * 3) * (Math.abs(cellData[slot + 0] - screen.basePositions[(side ^ 1)][0][0]) + Math.abs(cellData[slot + 101] - screen.basePositions[(side ^ 1)][0][1]) + Math.abs(cellData[slot + 0] - screen.basePositions[(side ^ 1)][1][0]) + Math.abs(cellData[slot + 101] - screen.basePositions[(side ^ 1)][1][1])) / (2 * (Math.abs(screen.basePositions[side][0][0] - screen.basePositions[(side ^ 1)][0][0]) + Math.abs(screen.basePositions[side][0][1] - screen.basePositions[(side ^ 1)][0][1])));
            screen.score -= screen.points[side] << 1;
            screen.points[side] -= ownerLoss;
            new StringBuffer().append("POINTS[").append(side).append("] = ").append(screen.points[side]).toString();
            screen.score += screen.points[side] << 1;
            screen.markStep(12);
            if (side == context.playerSide) {
                screen.score -= sideStats[context.playerSide][9] * (((context.playerSide + 9) * 7) % 13 + 2);
                screen.score -= sideStats[context.playerSide ^ 1][9] * ((((context.playerSide ^ 1) + 9) * 7) % 13 + 2);
                sideStats[context.playerSide][7]++;
                sideStats[context.playerSide][9] -= lookupTable[offsets[55] + cellData[slot + 2323]];
                sideStats[context.playerSide ^ 1][5]++;
                sideStats[context.playerSide ^ 1][9] += lookupTable[offsets[54] + cellData[slot + 2323]];
                screen.score += 1 * (((context.playerSide + 7) * 7) % 13 + 2);
                screen.score += sideStats[context.playerSide][9] * (((context.playerSide + 9) * 7) % 13 + 2);
                screen.score += 1 * ((((context.playerSide ^ 1) + 5) * 7) % 13 + 2);
                screen.score += sideStats[context.playerSide ^ 1][9] * ((((context.playerSide ^ 1) + 9) * 7) % 13 + 2);
                screen.markStep(13);
            } else {
                screen.score -= sideStats[context.playerSide][9] * (((context.playerSide + 9) * 7) % 13 + 2);
                screen.score -= sideStats[context.playerSide ^ 1][9] * ((((context.playerSide ^ 1) + 9) * 7) % 13 + 2);
                sideStats[context.playerSide][5]++;
                sideStats[context.playerSide][9] += lookupTable[offsets[54] + cellData[slot + 2323]];
                sideStats[context.playerSide ^ 1][7]++;
                sideStats[context.playerSide ^ 1][9] -= lookupTable[offsets[55] + cellData[slot + 2323]];
                screen.score += 1 * (((context.playerSide + 5) * 7) % 13 + 2);
                screen.score += sideStats[context.playerSide][9] * (((context.playerSide + 9) * 7) % 13 + 2);
                screen.score += 1 * ((((context.playerSide ^ 1) + 7) * 7) % 13 + 2);
                screen.score += sideStats[context.playerSide ^ 1][9] * ((((context.playerSide ^ 1) + 9) * 7) % 13 + 2);
                screen.markStep(14);
            }
            short oldMoney = sideStats[(side ^ 1)][4];
            // Bounty = cost * percent / 100, with money clamped to 0..30000. Example: 200 * 20 /
            // 100 = 40.
            sideStats[(side ^ 1)][4] = (short) clampValue(sideStats[side ^ 1][4] + costTable[boundsIndex[5] + cellData[slot + 2323]] * killBountyPercent[side ^ 1] / 100, 0, 0x7530);
            int moneyDelta = sideStats[(side ^ 1)][4] - oldMoney;
            new StringBuffer().append("Money ").append(side ^ 1).append(" unit kill + ").append(costTable[boundsIndex[5] + cellData[slot + 2323]] * killBountyPercent[side ^ 1] / 100).append(" = ").append(sideStats[side ^ 1][4]).toString();
            screen.score += moneyDelta * ((((side ^ 1) + 4) * 7) % 13 + 2);
            screen.markStep(15);
            // endState is bracketed with weight 4 and offset 6, and changes only while it is 0.
            screen.score -= (endState + 6) << 2;
            if (endState == 0) {
                if ((side != context.playerSide) && (enemyLoseRule == 0) && (sideStats[side][0] <= 0) && (sideStats[side][1] <= 7)) {
                    endState = 1;
                }
                if ((side == context.playerSide) && (playerLoseRule == 0) && (sideStats[side][0] <= 0) && (sideStats[side][1] <= 7)) {
                    endState = 2;
                }
            }
            screen.score += (endState + 6) << 2;
            screen.markStep(16);
        }

    /**
     * Destroys a building, clears its cells on the board and awards points to the other side.
     */
private void destroyUnit(int slot) {
        // Frees a building slot and settles the score. Research under way is lost, the footprint
        // cells are cleared, the building count drops, and supply is recomputed. The other side
        // gains 200 points and 100 kill points, the owner loses 100. The loss rules may then set
        // endState.
        int side = (slot - 1) / 50;
        cellData[slot + 5454] = 0;
        if ((cellData[slot + 5656] == 4 || cellData[slot + 5656] == 12) && cellData[slot + 6868] >= 0) {
            screen.score -= (((researchedMask + 3) << 1));
            researchedMask &= ~(1L << (cellData[6868 + slot]));
            screen.score += (((researchedMask + 3) << 1));
            screen.markStep(39);
        }
        // The footprint spans the typeTable[19] size from 6464 and the typeTable[18] size from
        // 6363.
        for (int x = cellData[slot + 6464]; x < cellData[slot + 6464] + context.typeTable[19][cellData[slot + 5656]]; x++) {
            for (int y = cellData[slot + 6363]; y < cellData[slot + 6363] + context.typeTable[18][cellData[slot + 5656]]; y++) {
                boardCells[x][y] = 0;
            }
        }
        sideStats[side][1]--;
        screen.score -= 1 * (((side + 1) * 7) % 13 + 2);
        screen.markStep(4);
        updateGroup(side);
        screen.eventCode = 4;
        if (side == context.playerSide) {
            sideStats[context.playerSide][8]++;
            sideStats[context.playerSide ^ 1][6]++;
            screen.score += 1 * (((context.playerSide + 8) * 7) % 13 + 2);
            screen.score += 1 * ((((context.playerSide ^ 1) + 6) * 7) % 13 + 2);
            screen.markStep(5);
        } else {
            sideStats[context.playerSide][6]++;
            sideStats[context.playerSide ^ 1][8]++;
            // 1 * a % 13 + 2 parses as ((1 * a) % 13) + 2, the same weight as the bracketed form
            // above.
            screen.score += 1 * ((context.playerSide + 6) * 7) % 13 + 2;
            screen.score += 1 *  (((context.playerSide ^ 1) + 8) * 7) % 13 + 2;
            screen.markStep(6);
        }
        screen.points[(side ^ 1)] += 200;
        screen.killPoints[(side ^ 1)] += 100;
        new StringBuffer().append("BU POINTS[").append(side ^ 1).append("] = ").append(screen.killPoints[side ^ 1]).append(", ").append(screen.points[side ^ 1]).toString();
        // 600 is 2 * (200 + 100), weight 2 for the points and kill points just added.
        screen.score += 600;
        screen.markStep(7);
        screen.score -= screen.points[side] << 1;
        screen.points[side] -= 100;
        new StringBuffer().append("POINTS[").append(side).append("] = ").append(screen.points[side]).toString();
        screen.score += screen.points[side] << 1;
        screen.markStep(8);
        screen.score -= (endState + 6) << 2;
        if (endState == 0) {
            if (side != context.playerSide)
            {
                if (enemyLoseRule == 0 && sideStats[side][0] <= 0 && sideStats[side][1] <= 7)
                {
                    endState = 1;
                }
                if (enemyLoseRule == 1)
                {
                    endState = 1;
                    for (int scanSlot = (side * 50) + 1; scanSlot <= (side + 1) * 50; scanSlot++)
                    {
                        // Rule 1: the side loses unless some live building has a kind value
                        // (offsets[106]) that is a multiple of 3.
                        if ((cellData[scanSlot + 5454] + 1 & 0xFF) > 1 && lookupTable[offsets[106] + cellData[scanSlot + 5656]] % 3 == 0)
                        {
                            endState = 0;
                            break;
                        }
                    }
                }
                if (enemyLoseRule > 50)
                {
                    // A rule above 50 guards the first rule - 50 building slots. Example: 53 loses
                    // when slot side * 50 + 1, + 2 or + 3 is empty or destroyed.
                    for (int scanSlot = (side * 50) + 1; scanSlot <= ((side * 50) + enemyLoseRule) - 50; scanSlot++)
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
                if (playerLoseRule == 0 && sideStats[side][0] <= 0 && sideStats[side][1] <= 7)
                {
                    endState = 2;
                }
                if (playerLoseRule == 1)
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
                if (playerLoseRule > 50)
                {
                    for (int scanSlot = side * 50 + 1; scanSlot <= ((side * 50) + playerLoseRule) - 50; scanSlot++)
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
        screen.score += (endState + 6) << 2;
        screen.markStep(9);
    }

    /**
     * Checks whether the current unit's target (unit 0) or weapon target (unit > 0) is still valid;
     * clears it and returns false if not.
     */
    private boolean processUnitTurn(int unit) {
        // Checks whether the current unit's target (unit 0) or weapon slot unit's target is still
        // valid. An invalid target is cleared and the method returns false. A valid weapon target
        // is turned toward, and the slot's firing flag is set once it is aligned, before the
        // method returns true. For slot 0 in sight range, a unit target's position becomes the
        // destination, and threshold and the stored distance are refreshed.
        int pairBits = 0;
        if (unit > 0) {
            pairBits = getPairBits(unit);
        }
        // A positive target reads unit fields (position 0/101, hit points 1616, serial 3030); zero
        // or negative reads building fields at 5252, 5353, 5454 and 5858.
        final int xOffset = ((byte) (cellData[1919 + (unit * 101) + currentCell]) > 0) ? 0 : 5252;
        final int yOffset = ((byte) (cellData[1919 + (unit * 101) + currentCell]) > 0) ? 101 : 5353;
        final int healthOffset = ((byte) (cellData[1919 + (unit * 101) + currentCell]) > 0) ? 1616 : 5454;
        final int tagOffset = ((byte) (cellData[1919 + (unit * 101) + currentCell]) > 0) ? 3030 : 5858;
        final int magnitude = Math.abs((byte) (cellData[1919 + (unit * 101) + currentCell]));
        // Table cost from the unit to its own destination 1717/1818, within sight radius
        // unitStats[1].
        final boolean farEnough = ((lookupResidual(cellData[0 + currentCell], cellData[101 + currentCell])) >> 3) <= unitStats[(1)][cellData[2323 + currentCell]];
        final int neighborScore = evaluateNeighbor(unit);
        final boolean inSight = neighborScore <= unitStats[(1)][cellData[2323 + currentCell]];
        if ((unit == 0) && inSight) {
            // A unit target is followed: the destination moves to where that unit stands now.
            if ((magnitude <= 0x64) && (xOffset == 0)) {
                cellData[1717 + currentCell] = cellData[xOffset + magnitude];
                cellData[1818 + currentCell] = cellData[yOffset + magnitude];
            }
            threshold = unitStats[(3)][cellData[2323 + currentCell]];
        }
        if (unit == 0) {
            if (inSight) {
                activeSide = neighborScore;
            }
        }
        // A weapon slot beyond range while the unit's target is 127 clears both targets and the
        // wait counter.
        if ((cellData[1919 + currentCell]) == 127 && ((unit > 0) && neighborScore > weaponStats[1][lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + (unit - 1)]]))
        {
            cellData[2828 + currentCell] &= ~(1 << (unit - 1));
            cellData[1515 + currentCell] = 0;
            cellData[1919 + (unit * 101) + currentCell] = cellData[1919 + currentCell] = 0;
            return false;
        }
        // Target 126 (a wall point) fails once the wall is gone, or for a weapon out of range or
        // unable to turn. A unit or building target fails when it is dead or its serial changed,
        // when it is out of sight, or for weapons and fixed types when it is out of range or too
        // close.
        if ((magnitude == 126 && (
                    ((unit > 0) && (
                        (neighborScore > weaponStats[1][lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + (unit - 1)]])
                        ||
                        ((cellData[1414 + currentCell] == 1) && (!isWithinRange(pairBits, unit)))
                    ))
                    || boardCells[cellData[1818 + currentCell]][cellData[1717 + currentCell]] < 1001
                    || boardCells[cellData[1818 + currentCell]][cellData[1717 + currentCell]] > 1200
                ))
                || ((magnitude <= 0x64) && (
                    (
                        (((byte) (cellData[healthOffset + magnitude]) + 1 & 0xFF) <= 1 || cellData[3131 + (unit * 101) + currentCell] != cellData[tagOffset + magnitude])
                        &&
                        (inSight || cellData[1515 + currentCell] <= 0)
                    )
                    || ((farEnough) && (!inSight))
                    || ((unit > 0 || ((0x1C000 & (1 << cellData[2323 + currentCell])) != 0) || (cellData[2828 + currentCell] & 0x40) != 0)
                        && ((neighborScore > ((unit > 0) ? weaponStats[1][lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + (unit - 1)]] : unitStats[(3)][cellData[2323 + currentCell]]))
                            || (neighborScore <= ((0x10000 >> cellData[2323 + currentCell]) & 1))))
                    || ((unit > 0) && (cellData[1414 + currentCell] == 1) && (!isWithinRange(pairBits, unit)))
                ))) {
            if (unit > 0) {
                cellData[2828 + currentCell] &= ~(1 << (unit - 1));
            } else {
                // Slot 0 loses its path and destination, and threshold and the stored distance
                // fall to 0.
                cellData[1515 + currentCell] = cellData[1111 + currentCell] = 0;
                cellData[1717 + currentCell] = cellData[0 + currentCell];
                cellData[1818 + currentCell] = cellData[101 + currentCell];
                threshold = activeSide = 0;
            }
            cellData[1919 + (unit * 101) + currentCell] = 0;
            return false;
        } else if (unit != 0) {
            // Not yet firing: the slot is given the direction to the target, and firing starts
            // once its heading matches.
            if ((cellData[2828 + currentCell] & (1 << (unit - 1))) == 0) {
                cellData[707 + ((unit - 1) * 101) + currentCell] = (byte) pairBits;
                if (cellData[404 + ((unit - 1) * 101) + currentCell] == cellData[707 + ((unit - 1) * 101) + currentCell]) {
                    cellData[2828 + currentCell] |= 1 << (unit - 1);
                }
            } else {
                // Already firing: the slot snaps to the direction, and 0x403f types below 14 in
                // phase 0 turn the body with it.
                cellData[404 + ((unit - 1) * 101) + currentCell] = (cellData[707 + ((unit - 1) * 101) + currentCell] = (byte) pairBits);
                if (((0x403F & (1 << cellData[2323 + currentCell])) != 0) && cellData[1414 + currentCell] == 0 && cellData[2323 + currentCell] < 14) {
                    cellData[707 + currentCell] = cellData[404 + currentCell] = (byte) pairBits;
                }
            }
        }
        return true;
    }

    /**
     * Each cell field in cellData is a block of 101 entries indexed by cell 1..100, so field f of cell
     * c is cellData[f + c]. Cells 1..50 belong to side 0 and 51..100 to side 1, matching (cell - 1) /
     * 50. Each change to a weighted value is bracketed: value*weight is subtracted from screen.score
     * before the change and added after it. The score therefore stays the weighted sum of the current
     * values, and any new change must keep this pattern.
     */

   // Returns the upper bits of the offset table entry for the slot's target, or 127 when it is out of range.
   private int evaluateNeighbor(int slot) {
      byte target = cellData[1919 + slot * 101 + currentCell];
      // Slot 0 and targets above 100 use the stored position at 1717/1818. Testing slot != 0 first
      // also keeps the offsets[44] lookup from reading index slot - 1 = -1. A positive target
      // reads that cell's coordinates. A zero or negative target reads the 5252 - target entry,
      // or, when the type lookup equals 3, the current coordinate clamped into the span starting
      // at 6363 - target whose length is the typeTable[18] entry.
      int dx = (slot != 0 && target <= 100
            ? target > 0 ? (int)cellData[target + 0]
            : lookupTable[offsets[59] + lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + slot - 1]] != 3 ? (int)cellData[5252 - target]
            : clampValue(cellData[0 + currentCell], cellData[6363 - target], cellData[6363 - target] + context.typeTable[18][cellData[5656 - target]] - 1)
            : (int)cellData[1717 + currentCell]) - cellData[0 + currentCell];
      int dy = (slot != 0 && target <= 100
            ? target > 0 ? (int)cellData[target + 101]
            : lookupTable[offsets[59] + lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + slot - 1]] != 3 ? (int)cellData[5353 - target]
            : clampValue(cellData[101 + currentCell], cellData[6464 - target], cellData[6464 - target] + context.typeTable[19][cellData[5656 - target]] - 1)
            : (int)cellData[1818 + currentCell]) - cellData[101 + currentCell];
      // Outside ±15 on either axis the cost is 127. Example: a table byte of 43 gives cost 43 >> 3
      // = 5.
      if (dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15) {
         return (lookupTable[offsets[4] + 31 * (dy + 15) + dx + 15] & 255) >> 3;
      }
      return 127;
   }

   /**
    * Table distance cost from the current building's anchor 5252/5353 to its turret target 5757
    * (positive a unit, negative a building), or 127 when more than 15 cells apart on an axis.
    */
   private int evaluateLast() {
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
      // Unlike evaluateNeighbor, a target above 100 is tested first, so it reads the destination
      // for weapon slots as well.
      byte target = cellData[1919 + slot * 101 + currentCell];
      int dx = (target > 100 ? (int)cellData[1717 + currentCell]
            : target > 0 ? (int)cellData[target + 0]
            : slot != 0 && lookupTable[offsets[59] + lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + slot - 1]] == 3
            ? clampValue(cellData[0 + currentCell], cellData[6363 - target], cellData[6363 - target] + context.typeTable[18][cellData[5656 - target]] - 1)
            : (int)cellData[5252 - target]) - cellData[0 + currentCell];
      int dy = (target > 100 ? (int)cellData[1818 + currentCell]
            : target > 0 ? (int)cellData[target + 101]
            : slot != 0 && lookupTable[offsets[59] + lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + slot - 1]] == 3
            ? clampValue(cellData[101 + currentCell], cellData[6464 - target], cellData[6464 - target] + context.typeTable[19][cellData[5656 - target]] - 1)
            : (int)cellData[5353 - target]) - cellData[101 + currentCell];
      if (Math.abs(dx) <= 15 && Math.abs(dy) <= 15) {
         // The low three bits of the table byte hold the direction 0..7 to the target.
         return lookupTable[offsets[4] + 31 * (dy + 15) + dx + 15] & 7;
      }
      return 0;
   }

   /**
    * Direction 0..7 from the current building's anchor to its turret target, or 0 when out of the
    * 31 x 31 window; the result is stored in 7070.
    */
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
      // Circular gap between two of eight directions. Example: 1 and 7 give min(6, 1 + 8 - 7) = 2.
      int distance = Math.min(high - low, low + 8 - high);

      // Allowed when the gap is at most the turn limit of the slot's weapon kind in offsets[51].
      if (distance <= lookupTable[
         offsets[51]
            + lookupTable[offsets[44] + cellData[2323 + currentCell] * 3 + (slot - 1)]
      ]) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Recomputes a side's supply: available supply from finished kind 1 and 9 buildings, and demand
    * from the offsets[72] entry of every live building, each mirrored in screen.score. Then live
    * buildings are powered (7171 = 1) in slot order while the running demand fits the supply. A
    * drop in the player's free supply hint is cleared when supply grows.
    */
   final void updateGroup(int side) {
      short previous = 0;
      // The earlier supply is read only when channel is the player's side, and the hint test below
      // uses the same condition.
      if (channel == context.playerSide) {
         previous = context.sideStatsData[side][3];
      }

      screen.score -= context.sideStatsData[side][3] * ((((side + 3) * 7) % 13) + 2);
      screen.score -= context.sideStatsData[side][2] * ((((side + 2) * 7) % 13) + 2);
      context.sideStatsData[side][3] = 0;
      context.sideStatsData[side][2] = 0;
      screen.score += context.sideStatsData[side][3] * ((((side + 3) * 7) % 13) + 2);
      screen.score += context.sideStatsData[side][2] * ((((side + 2) * 7) % 13) + 2);
      screen.markStep(0);

      for (int cell = side * 50 + 1; cell <= (side + 1) * 50; cell++) {
         if ((cellData[5454 + cell] + 1 & 255) > 1) {
            if (cellData[5656 + cell] == 1 || cellData[5656 + cell] == 9) {
               if ((cellData[6060 + cell] & 1) == 0) {
                  context.sideStatsData[side][3] += supplyPerBuilding[side];
                  screen.score += supplyPerBuilding[side] * ((((side + 3) * 7) % 13) + 2);
                  screen.markStep(1);
               }
            }

            context.sideStatsData[side][2] += lookupTable[offsets[72] + cellData[5656 + cell]];
            screen.score += lookupTable[offsets[72] + cellData[5656 + cell]] * ((((side + 2) * 7) % 13) + 2);
            screen.markStep(2);
         }
      }

      if (channel == context.playerSide && previous < context.sideStatsData[side][3]) {
         screen.hintFlags[8] = 0;
      }

      int used = 0;

      for (int cell = side * 50 + 1; cell <= (side + 1) * 50; cell++) {
         if ((cellData[5454 + cell] + 1 & 255) > 1) {
            // Powering follows slot order and skips a building that does not fit. Example: supply
            // 10 with demands 4, 4, 4, 2 powers the first, second and fourth.
            if (used + lookupTable[offsets[72] + cellData[5656 + cell]] <= context.sideStatsData[side][3]) {
               cellData[7171 + cell] = 1;
               used += lookupTable[offsets[72] + cellData[5656 + cell]];
            } else {
               cellData[7171 + cell] = 0;
            }
         }
      }
   }

   /**
    * Applies research result rule to the shared tables and adds the matching score change by hand;
    * a final markStep(rule + 50) follows. Rules up to 23 change side-0 values where the table is
    * per side, and 24..47 side-1 values. Example for case 0: unitStats[2][1] has weight (2 + 1) *
    * 9 % 15 + 2 = 14, so +2 adds 14 * 2.
    */
   final void applyRule(int rule) {
      switch (rule) {
         case 0:
            unitStats[2][1] += 2;
            unitStats[2][3] += 2;
            unitStats[2][5] += 2;
            screen.score += 14 * 2;
            screen.score += 2 * 2;
            screen.score += 5 * 2;
            markFlag(1);
            break;
         case 1:
            screen.score -= branchFlags[0][1] * 2 * 3;
            // Dividing the regeneration interval by 3 makes units heal three times as often.
            // Example: 30 becomes 10.
            branchFlags[0][1] /= 3;
            screen.score += branchFlags[0][1] * 2 * 3;
            break;
         case 2:
            weaponStats[2][1] -= 2;
            screen.score -= 4 * 2;
            break;
         case 3:
            weaponStats[0][1] += 2;
            screen.score += 10 * 2;
            unitStats[4][1] += 2;
            screen.score += 2 * 2;
            break;
         case 4:
            weaponStats[0][16] += 4;
            screen.score += 9 * 4;
            unitStats[4][3] += 4;
            screen.score += 5 * 4;
            break;
         case 5:
            screen.unitLevels[1]++;
            screen.score += 5;
            markFlag(6);
            break;
         case 6:
            screen.score -= itemUnitTypes[3] * 3 * 3;
            // Type 18 becomes type 7 in the item map, in every unit record and in the offsets[130]
            // range, undoing reset's 7-to-18 mapping.
            itemUnitTypes[3] = 7;
            screen.score += itemUnitTypes[3] * 3 * 3;

            for (int cell = 1; cell <= 100; cell++) {
               if (cellData[2323 + cell] == 18) {
                  cellData[2323 + cell] = 7;
               }
            }

            for (int index = offsets[130]; index < offsets[131]; index++) {
               if (lookupTable[index] == 18) {
                  screen.score -= lookupTable[index] * ((index * 13 % 23) + 2);
                  lookupTable[index] = 7;
                  screen.score += lookupTable[index] * ((index * 13 % 23) + 2);
               }
            }
            break;
         case 7:
            weaponStats[0][11] += 5;
            weaponStats[0][13] += 8;
            screen.score += 2 * 5;
            screen.score += 7 * 8;
            unitStats[4][11] += 8;
            unitStats[4][17] += 8;
            unitStats[4][9] += 5;
            screen.score += 2 * 8;
            screen.score += 11 * 8;
            screen.score += 10 * 7;
            break;
         case 8:
            // The remap reads unitStats[0] before the decrements below; running it afterwards
            // would use the lowered costs. Mask 0x403f covers types 0..5 and 14: cases 8 and 32
            // remap the other types, and case 27 remaps these.
            for (int cell = 1; cell <= 50; cell++) {
               if ((0x403f & 1 << cellData[2323 + cell]) == 0) {
                  int parity = cellData[404 + cell] & 1;
                  byte cost = unitStats[0][cellData[2323 + cell]];
                  cellData[1212 + cell] = lookupTable[
                     offsets[25 + parity]
                        + lookupTable[offsets[20 + (parity << 1)] + cost]
                        + cellData[1212 + cell]
                  ];
               }
            }

            unitStats[0][7]--;
            unitStats[0][18]--;
            unitStats[0][9]--;
            unitStats[0][11]--;
            unitStats[0][17]--;
            unitStats[0][13]--;
            unitStats[0][16]--;
            screen.score -= 5;
            screen.score -= 7 * 2;
            screen.score -= 4 * 2;
            screen.score -= 11;
            screen.score -= 5;
            screen.score -= 2 * 7;
            screen.score -= 11 * 1;
            markFlag(9);
            markFlag(10);
            markFlag(11);
            markFlag(12);
            markFlag(13);
            screen.unitLevels[2]++;
            screen.score += 3;
            break;
         case 9:
            unitStats[2][7] += 2;
            unitStats[2][18] += 2;
            unitStats[2][9] += 2;
            unitStats[2][11] += 2;
            unitStats[2][17] += 2;
            unitStats[2][13] += 2;
            unitStats[2][16] += 2;
            screen.score += 2 * 8;
            screen.score += 2 * 2;
            screen.score += 11 * 2;
            screen.score += 14 * 2;
            screen.score += 2 * 8;
            screen.score += 2 * 2;
            screen.score += 2 * 14;
            break;
         case 10:
            screen.score -= branchFlags[0][0] << 1;
            branchFlags[0][0] /= 3;
            screen.score += branchFlags[0][0] << 1;
            break;
         case 11:
            weaponStats[2][11] -= 2;
            weaponStats[2][13] -= 2;
            screen.score -= 7 * 2;
            screen.score -= 12 * 2;
            break;
         case 12:
            screen.score -= itemUnitTypes[5] * 2 * 5;
            // Type 17 becomes type 11 everywhere, undoing reset's 11-to-17 mapping.
            itemUnitTypes[5] = 11;
            screen.score += itemUnitTypes[5] * 2 * 5;

            for (int cell = 1; cell <= 100; cell++) {
               if (cellData[2323 + cell] == 17) {
                  cellData[2323 + cell] = 11;
               }
            }

            screen.eventCounts[5]++;

            for (int index = offsets[130]; index < offsets[131]; index++) {
               if (lookupTable[index] == 17) {
                  screen.score -= lookupTable[index] * ((index * 13 % 23) + 2);
                  lookupTable[index] = 11;
                  screen.score += lookupTable[index] * ((index * 13 % 23) + 2);
               }
            }
            break;
         case 13:
            screen.unitLevels[2]++;
            screen.score += 3;
            markFlag(14);
            break;
         case 14:
            weaponStats[0][21] += 10;
            weaponStats[1][21] += 2;
            screen.score += 10 * 5;
            screen.score += 4;
            unitStats[3][16] += 2;
            unitStats[4][13] += 5;
            screen.score += 2 * 8;
            screen.score += 5 * 5;
            break;
         case 15:
            screen.score -= (supplyPerBuilding[0] + 13) * 9;
            supplyPerBuilding[0] = 8;
            screen.score += (supplyPerBuilding[0] + 13) * 9;
            // updateGroup must run after supplyPerBuilding changes so that stat 3 and the 7171 marks use the
            // new value.
            this.updateGroup(0);
            break;
         case 16:
            screen.score -= (baseCost[0] + 9) * 3;
            baseCost[0] = 9;
            screen.score += (baseCost[0] + 9) * 3;
            break;
         case 17:
            context.bonus[0] += 2;
            screen.tileCounts[15]++;
            screen.tileFlags[0] = 20;
            screen.score -= buffer[15] * 2;
            buffer[15] = 20;
            screen.score += buffer[15] * 2;
            break;
         case 18:
            screen.unitLevels[0]++;
            screen.score += 2;
            break;
         case 19:
            // Build time scale 10 becomes 7, so this item kind takes 70 percent of the time.
            levels[1] = 7;
            break;
         case 20:
            levels[2] = 7;
            break;
         case 21:
            screen.score -= (incomeBase[0] + 1) * 5;
            incomeBase[0] = 120;
            screen.score += (incomeBase[0] + 1) * 5;
            break;
         case 22:
            killBountyPercent[0] = 30;
            break;
         case 23:
            screen.score -= (screen.limits[0] + 5) * 3;
            screen.limits[0] = 25;
            screen.score += (screen.limits[0] + 5) * 3;
            break;
         case 24:
            unitStats[2][0]++;
            unitStats[2][2]++;
            unitStats[2][4]++;
            unitStats[2][14]++;
            screen.score += 5;
            screen.score += 4 * 2;
            screen.score += 11;
            screen.score += 11 * 1;
            break;
         case 25:
            screen.score -= branchFlags[1][1] * 1 * 3;
            branchFlags[1][1] /= 3;
            screen.score += branchFlags[1][1] * 1 * 3;
            break;
         case 26:
            weaponStats[0][0]++;
            weaponStats[0][2]++;
            weaponStats[0][3]++;
            screen.score += 2;
            screen.score += 7;
            screen.score += 2 * 2;
            unitStats[4][0]++;
            unitStats[4][4]++;
            screen.score += 1 * 8;
            screen.score += 7 * 2;
            break;
         case 27:
            for (int cell = 51; cell <= 100; cell++) {
               if ((0x403f & 1 << cellData[2323 + cell]) != 0) {
                  int parity = cellData[404 + cell] & 1;
                  byte cost = unitStats[0][cellData[2323 + cell]];
                  cellData[1212 + cell] = lookupTable[
                     offsets[25 + parity]
                        + lookupTable[offsets[20 + (parity << 1)] + cost]
                        + cellData[1212 + cell]
                  ];
               }
            }

            unitStats[0][0]--;
            unitStats[0][2]--;
            unitStats[0][4]--;
            unitStats[0][14]--;
            screen.score -= 1 * 2;
            screen.score -= 5;
            screen.score -= 1 * 8;
            screen.score -= 8;
            break;
         case 28:
            weaponStats[1][15]++;
            screen.score += 3 * 3;
            unitStats[3][2]++;
            unitStats[1][2]++;
            screen.score += 2;
            screen.score += 7 * 2;
            break;
         case 29:
            screen.unitLevels[4]++;
            screen.score += 4;
            markFlag(30);
            break;
         case 30:
            weaponStats[0][3] += 2;
            weaponStats[1][3] += 2;
            screen.score += 1 * 8;
            screen.score += 4 * 6;
            unitStats[1][14] += 2;
            unitStats[3][14] += 2;
            unitStats[1][4] += 2;
            unitStats[4][4] += 2;
            screen.score += 2 * 2;
            screen.score += 5 * 2;
            screen.score += 2 * 2;
            screen.score += 7 * 4;
            break;
         case 31:
            weaponStats[0][4]++;
            weaponStats[0][5]++;
            screen.score += 6 * 2;
            screen.score += 3 * 3;
            unitStats[4][6]++;
            unitStats[4][8]++;
            screen.score += 1 * 2;
            screen.score += 1 * 5;
            break;
         case 32:
            for (int cell = 51; cell <= 100; cell++) {
               if ((0x403f & 1 << cellData[2323 + cell]) == 0) {
                  int parity = cellData[404 + cell] & 1;
                  byte cost = unitStats[0][cellData[2323 + cell]];
                  cellData[1212 + cell] = lookupTable[
                     offsets[25 + parity]
                        + lookupTable[offsets[20 + (parity << 1)] + cost]
                        + cellData[1212 + cell]
                  ];
               }
            }

            unitStats[0][6]--;
            unitStats[0][8]--;
            unitStats[0][10]--;
            unitStats[0][15]--;
            unitStats[0][12]--;
            screen.score -= 11;
            screen.score -= 7 * 2;
            screen.score -= 1 * 2;
            screen.score -= 1 * 2;
            screen.score -= 5;
            markFlag(33);
            markFlag(34);
            markFlag(35);
            markFlag(36);
            markFlag(37);
            screen.unitLevels[5]++;
            screen.score += 1 * 2;
            break;
         case 33:
            unitStats[2][6]++;
            unitStats[2][8]++;
            unitStats[2][10]++;
            unitStats[2][15]++;
            unitStats[2][12]++;
            screen.score += 7 * 2;
            screen.score += 1 * 2;
            screen.score += 5;
            screen.score += 5;
            screen.score += 1 * 8;
            break;
         case 34:
            screen.score -= branchFlags[1][0] * 2 * 3;
            branchFlags[1][0] /= 3;
            screen.score += branchFlags[1][0] * 2 * 3;
            break;
         case 35:
            weaponStats[2][12] -= 2;
            weaponStats[2][14] -= 2;
            screen.score -= 1 * 8;
            screen.score -= 18;
            break;
         case 36:
            screen.score -= lookupTable[offsets[63] + 10] * (((offsets[63] + 10) * 13 % 23) + 2);
            // Gives type 10 the base type 15, which resetUnit and planMove read.
            lookupTable[offsets[63] + 10] = 15;
            screen.score += lookupTable[offsets[63] + 10] * (((offsets[63] + 10) * 13 % 23) + 2);
            break;
         case 37:
            screen.unitLevels[5]++;
            screen.score += 1 * 2;
            markFlag(38);
            break;
         case 38:
            weaponStats[0][20] += 2;
            weaponStats[1][20] += 2;
            screen.score += 16;
            screen.score += 10;
            unitStats[1][12] += 2;
            screen.score += 28;
            break;
         case 39:
            screen.score -= (supplyPerBuilding[1] + 13) * 9;
            supplyPerBuilding[1] = 8;
            screen.score += (supplyPerBuilding[1] + 13) * 9;
            this.updateGroup(1);
            break;
         case 40:
            screen.score -= (baseCost[1] + 9) * 3;
            baseCost[1] = 9;
            screen.score += (baseCost[1] + 9) * 3;
            break;
         case 41:
            screen.unitLevels[3]++;
            screen.score += 3 * 2;
            markFlag(42);
            break;
         case 42:
            screen.unitLevels[3]++;
            screen.score += 3 * 2;
            break;
         case 43:
            levels[4] = 7;
            break;
         case 44:
            levels[5] = 7;
            break;
         case 45:
            screen.score -= (incomeBase[1] + 1) * 5;
            incomeBase[1] = 120;
            screen.score += (incomeBase[1] + 1) * 5;
            break;
         case 46:
            killBountyPercent[1] = 30;
            break;
         case 47:
            screen.score -= (screen.limits[1] + 5) * 3;
            screen.limits[1] = 25;
            screen.score += (screen.limits[1] + 5) * 3;
      }

      screen.markStep(rule + 50);
   }

   // Sets the bit once and keeps the running score in step with the new value.
   private void markFlag(int bit) {
      // The bit is added to clock only while completedMask lacks it; clock is bracketed with
      // weight 5 and offset 2.
      if ((completedMask & 1L << bit) == 0L) {
         screen.score = (int)(screen.score - (clock + 2L) * 5L);
         clock |= 1L << bit;
         screen.score = (int)(screen.score + (clock + 2L) * 5L);
         screen.markStep(38);
      }
   }

   /**
    * Returns min for values below it, max for values at or above max, and the value otherwise.
    * Example: clampValue(-3, 0, 50) is 0 and clampValue(60, 0, 50) is 50.
    */
   static int clampValue(int value, int min, int max) {
      if (value < min) {
         return min;
      } else {
         return value < max ? value : max;
      }
   }

   /**
    * Hands the target in bestCandidate, bestX and bestY to slot of cell, along with its serial.
    * For slot 0 it also moves the destination there, clears the path and refreshes threshold when
    * the cell is current. With rescan set, idle same-side units within the cell's sight radius are
    * given the same target; scanAround calls back here with rescan false, so the spread is one
    * level deep.
    */
   private void propagateCell(int cell, int slot, boolean rescan) {
      // For types whose unitStats[3] entry is 0 or less nothing is stored; only the slot 0 rescan
      // runs.
      if (unitStats[3][cellData[2323 + cell]] <= 0) {
         if (slot == 0 && rescan) {
            this.scanAround(
               cellData[0 + cell],
               cellData[101 + cell],
               unitStats[1][cellData[2323 + cell]],
               (cell - 1) / 50
            );
         }
      } else {
         // A weapon slot whose target changes stops firing.
         if (slot > 0 && cellData[1919 + slot * 101 + cell] != bestCandidate) {
            cellData[2828 + cell] = (byte)(cellData[2828 + cell] & ~(1 << slot - 1));
         }

         // bestCandidate is narrowed to a byte. A positive target up to 100 copies that cell's 3030
         // entry, zero or less copies the 5858 - target entry, and above 100 leaves the 3131 entry
         // unchanged.
         cellData[1919 + slot * 101 + cell] = (byte)bestCandidate;
         if (bestCandidate <= 100) {
            cellData[3131 + slot * 101 + cell] = (byte)(
               bestCandidate > 0 ? cellData[3030 + bestCandidate] : cellData[5858 - bestCandidate]
            );
         }

         if (slot == 0) {
            cellData[1717 + cell] = (byte)bestX;
            cellData[1818 + cell] = (byte)bestY;
            cellData[1111 + cell] = 0;
            cellData[707 + cell] = cellData[404 + cell];
            if (cell == currentCell) {
               threshold = cellData[1919 + currentCell] != 0 ? (int)unitStats[3][cellData[2323 + currentCell]] : 0;
               activeSide = this.evaluateNeighbor(0);
            }

            if (rescan) {
               this.scanAround(
                  cellData[0 + cell],
                  cellData[101 + cell],
                  unitStats[1][cellData[2323 + cell]],
                  (cell - 1) / 50
               );
            }
         }
      }
   }


  /**
   * 重建所有类型的 8×8 网格桶链表。
   */
  private void initBuckets() {
    // Rebuilds all bucket chains from the current records. Classes 0 and 1 hold side 0 and side 1
    // units, and classes 2 and 3 their buildings, each over an 8 x 8 grid of 16 x 16 cell blocks.
    // An exception leaves the chains as far as they were built.
    try {
      // 步骤 1: 把所有的 blockTable 链表头设为 -1
      for (int k = 0; k < 5; k++)
        for (int row = 0; row < 8; row++)
          for (int col = 0; col < 8; col++)
            blockTable[k][row][col] = -1;

      // 步骤 2: 遍历前两类 (g=0,1) 和后两类 (g=2,3) 桶
      for (int g = 0; g < 4; g++) {
        int xOffset = g < 2 ? 0 : 5252; // 前两类 X 偏移 0 后两类 X 偏移 5252
        int yOffset = g < 2 ? 101 : 5353; // 前两类 Y 偏移 101 后两类 Y 偏移 5353
        int flagOffset = g < 2 ? 1616 : 5454; // 前两类 Flag 偏移 1616 后两类 Flag 偏移 5454

        // Slot range of class g comes from offsets[10] and offsets[11]; chain indices are slots
        // minus the range start.
        int begin = lookupTable[offsets[10] + g];
        int end = lookupTable[offsets[11] + g];
        for (int cell = begin; cell <= end; cell++) {
          if ((cellData[flagOffset + cell] + 1 & 0xff) > 1) {
            // 使用 'g' 作为第一个维度
            int currCellCenterColumn = cellData[xOffset + cell] >> 4;
            int currCellCenterRow = cellData[yOffset + cell] >> 4;

            int adjusted = cell - begin;
            // Head insertion: bucketNext keeps the old head, then the block points at this record.
            bucketNext[g][adjusted] = blockTable[g][currCellCenterRow][currCellCenterColumn];
            blockTable[g][currCellCenterRow][currCellCenterColumn] = (byte) adjusted;
          }
        }
      }

    } catch (Exception e) {

    }
  }

  /**
   * 将单元加入其所在的 8×8 网格桶 (链表头插法)。
   *
   * @param cell 单元索引 (正数用前两类桶, 负数用后两类桶)
   */
  final void addToBucket(int cell) {
    // Adds a record to its bucket by head insertion; a negative cell means building slot -cell.
    // The block comes from the current coordinates, so these must be set before the call.
    try {
      int i;
      int currCellCenterColumn;
      int currCellCenterRow;
      if (cell > 0) {
        i = (cell - 1) / 50; // 维度 0 或维度 1
        currCellCenterColumn = cellData[cell + 0] >> 4;
        currCellCenterRow = cellData[cell + 101] >> 4;
      } else {
        cell = -cell;
        i = (cell - 1) / 50 + 2; // 维度 2 或维度 3
        currCellCenterColumn = cellData[cell + 5252] >> 4;
        currCellCenterRow = cellData[cell + 5353] >> 4;
      }
      // Example: unit slot 53 is class 1, and its chain index is 53 minus the class start from
      // offsets[10].
      int adjusted = cell - lookupTable[offsets[10] + i];
      bucketNext[i][adjusted] = blockTable[i][currCellCenterRow][currCellCenterColumn]; // 链表头插法
      blockTable[i][currCellCenterRow][currCellCenterColumn] = (byte) adjusted;
    } catch (Exception e) {

    }
  }

  /**
   * 将单元从其所在的 8×8 网格桶中移除 (与 addToBucket 配对)。
   *
   * @param cell 单元索引 (正数用前两类桶, 负数用后两类桶)
   */
  private void removeFromBucket(int cell) {
    // Removes a record from its bucket, found from its current coordinates, so stepUnit calls it
    // before moving a unit to a new block. A record missing from the chain leaves the chain
    // untouched.
    int i;
    int currCellCenterColumn;
    int currCellCenterRow;
    if (cell > 0) {
      i = (cell - 1) / 50;
      currCellCenterColumn = cellData[cell + 0] >> 4;
      currCellCenterRow = cellData[cell + 101] >> 4;
    } else {
      cell = -cell;
      i = (cell - 1) / 50 + 2; // 维度 2 或维度 3
      currCellCenterColumn = cellData[cell + 5252] >> 4;
      currCellCenterRow = cellData[cell + 5353] >> 4;
    }
    int adjusted = cell - lookupTable[offsets[10] + i];

    if (blockTable[i][currCellCenterRow][currCellCenterColumn] == adjusted) {
      blockTable[i][currCellCenterRow][currCellCenterColumn] = bucketNext[i][adjusted];
    } else {
      byte t = blockTable[i][currCellCenterRow][currCellCenterColumn];
      while (t != -1 && bucketNext[i][t] != adjusted) {
        t = bucketNext[i][t];
      }
      if (t != -1)
        bucketNext[i][t] = bucketNext[i][adjusted];
    }
    bucketNext[i][adjusted] = -1;
  }

  /**
   * 在当前单元周围的对方后两类桶中搜索最佳候选, 找到后把结果写回当前单元的数据。
   *
   * @param flag weaponStats[1] 中搜索半径的索引
   */
  private void searchBest(byte flag) {
    // Searches for a turret target around the current building's anchor within its weapon range,
    // trying the opponent's units and then its buildings. It stores the target code, its serial
    // and the direction to it in 5757, 5959 and 7070.
    byte hint = weaponStats[1][flag];

    setBounds(cellData[5252 + currentCell], cellData[5353 + currentCell], hint);

    for (candidateType = channel ^ 1; candidateType < 4; candidateType += 2) {
      bucketType = candidateType;
      if (scanCandidates(cellData[5252 + currentCell], cellData[5353 + currentCell], -1, hint, 0)) {
        cellData[5757 + currentCell] = (byte) bestCandidate;
        // A positive bestCandidate is a first-class index read at 3030. A negative one gives 5858 -
        // bestCandidate, which is 5858 plus the latter-class index.
        cellData[5959 + currentCell] =
            bestCandidate > 0 ? cellData[3030 + bestCandidate] : cellData[5858 - bestCandidate];
        cellData[7070 + currentCell] = (byte) getPairBitsAtHead();
        return;
      }
    }
  }

  /**
   * 对指定类型桶中 (x, y) 周围半径 hint 内的每个候选调用 propagateCell。
   *
   * @param x 搜索中心 X 坐标
   * @param y 搜索中心 Y 坐标
   * @param hint 最大距离代价
   * @param bucketType 要扫描的桶类型
   */
  private void scanAround(byte x, byte y, int hint, int bucketType) {
    // Calls scanCandidates in mode 1 over bucket class bucketType around (x, y), which hands the
    // current best target to every idle unit found within hint.
    setBounds(x, y, hint);
    this.bucketType = bucketType;
    scanCandidates(x, y, 1, hint, 0);
  }

  /**
   * 重置最佳代价并计算搜索所覆盖的网格范围。
   *
   * @param searchX 搜索中心 X 坐标
   * @param searchY 搜索中心 Y 坐标
   * @param searchRadius 搜索半径
   */
  final void setBounds(byte searchX, byte searchY, int searchRadius) {
    // Example: centre x 40 with radius 10 covers bucket columns (30 >> 4) = 1 to (50 >> 4) = 3,
    // clamped to 0..7.
    bestCost = 127;
    gridMinX = clampValue(searchX - searchRadius >> 4, 0, 7); // X 网格范围
    gridMaxX = clampValue(searchX + searchRadius >> 4, 0, 7);
    gridMinY = clampValue(searchY - searchRadius >> 4, 0, 7); // Y 网格范围
    gridMaxY = clampValue(searchY + searchRadius >> 4, 0, 7);
  }

  /**
   * 扫描 setBounds 所定范围内 bucketType 类桶中的候选。
   *
   * @param searchX 搜索中心 X 坐标
   * @param searchY 搜索中心 Y 坐标
   * @param scanMode 小于等于 0 = 寻找最佳候选 (负数时不做方向过滤), 1 = 对每个候选调用 propagateCell,
   *     大于 1 = 累加候选的值直到达到 scanMode
   * @param hint 最大距离代价
   * @param searchTime 大于 1 时后两类桶记录对象原坐标
   * @return 是否找到候选或达到累加目标
   */
  final boolean scanCandidates(byte searchX, byte searchY, int scanMode, int hint, int searchTime) {
    // 按桶类型选择坐标和标志所在的偏移
    int xOffset = bucketType < 2 ? 0 : 5252;
    // Scans the bucket class set in bucketType over the block range from setBounds, looking only
    // at candidates whose point is set in the searching side's layer 1 sight bitmap. Mode 0 or
    // less keeps the best by priority and then by wrapped cost. Mode 1 retargets each idle unit.
    // Modes above 1 sum hit points until the sum reaches the mode value.
    int yOffset = bucketType < 2 ? 101 : 5353;
    int flagOffset = bucketType < 2 ? 1616 : 5454;

    byte bestPriority = -1; // 当前最佳候选的优先级

    // Mode 1 keeps the previous bestCandidate, because propagateCell does not use it.
    if (scanMode != 1)
      bestCandidate = 0;

    for (curX = gridMinX; curX <= gridMaxX; curX++) {
      for (curY = gridMinY; curY <= gridMaxY; curY++) {
        for (cellHead = blockTable[bucketType][curY][curX]; cellHead >= 0; cellHead =
            bucketNext[bucketType][cellHead]) {
          // Chain indices are relative to the class start in offsets[10].
          cellIndex = cellHead + lookupTable[offsets[10] + bucketType];

          // 后两类桶取对象矩形内离搜索中心最近的点
          candidateX =
              bucketType >= 2 ? clampValue(
                  searchX,
                  cellData[6363 + cellIndex],
                  (cellData[6363 + cellIndex] + context.typeTable[18][cellData[5656 + cellIndex]])
                      - 1) : cellData[xOffset + cellIndex];

          candidateY =
              bucketType >= 2 ? clampValue(
                  searchY,
                  cellData[6464 + cellIndex],
                  (cellData[6464 + cellIndex] + context.typeTable[19][cellData[5656 + cellIndex]])
                      - 1) : cellData[yOffset + cellIndex];

          // 只考虑对应一方位图中已置位的格子
          int side = scanMode == 1 ? bucketType & 1 : (bucketType & 1) ^ 1;

          // Bit candidateX & 31 of word candidateX >> 5 in row candidateY, so candidateX must stay within 0..127.
          if (((context.planes[side][1][candidateX >> 5][candidateY]) >> (candidateX & 0x1f) & 1) == 0)
            continue;

          offsetX = candidateX - searchX;
          offsetY = candidateY - searchY;

          // The table is 31×31 for offsets -15..15, and an axis outside that range uses index 0.
          // The upper five bits are the distance cost, and the low three bits are the direction
          // used in the scanMode-0 filter.
          cost = (lookupTable
              [offsets[4]
                  + ((offsetY >= -15 && offsetY <= 15 ? 15 + offsetY : 0) * 31
                      + (offsetX >= -15 && offsetX <= 15 ? 15 + offsetX : 0))]
              & 0xff) >> 3;

          if (scanMode <= 0) {
            if (((cellData[flagOffset + cellIndex] + 1) & 0xff) <= 1 || cost > hint)
              continue;

            // scanMode 为 0 时按方向过滤
            if (scanMode >= 0 && searchSlot != 0 && cellData[1414 + currentCell] != 0
                && !isWithinRange(
                    lookupTable[offsets[4] + (offsetY + 15) * 31 + offsetX + 15] & 7, searchSlot))
              continue;

            // Costs wrap so that costs 0 and 1 become the worst. Example: hint 5 maps costs 0..5
            // to 4, 5, 0, 1, 2, 3.
            cost = (cost + hint - 1) % (hint + 1);

            // Units rank by the offsets[53] value of their type, and buildings rank 1 when armed
            // and 0 when not.
            byte priority =
                bucketType < 2 ? lookupTable[offsets[53] + cellData[2323 + cellIndex]]
                    : (lookupTable[offsets[71] + cellData[5656 + cellIndex]] >= 0 ? (byte) 1
                        : (byte) 0);

            // 优先级更高, 或优先级相同而代价更低
            if (priority > bestPriority || (cost < bestCost && priority == bestPriority)) {

              bestCost = cost;
              bestPriority = priority;

              bestX = bucketType >= 2 && searchTime > 1 ? cellData[xOffset + cellIndex] : candidateX;
              bestY = bucketType >= 2 && searchTime > 1 ? cellData[yOffset + cellIndex] : candidateY;
              // 后两类桶记为负索引
              bestCandidate = cellIndex * (1 - (bucketType & 0xfe));
            }
          } else if (scanMode == 1) {
            if (cost > hint || cellData[1515 + cellIndex] >= 1 || cellData[1919 + cellIndex] != 0
                || (cellData[2929 + cellIndex] & 0x60) != 0) {
              continue;
            }
            propagateCell(cellIndex, 0, false);
          } else {
            if (cost > hint) {
              continue;
            } else {
              // 累加直到达到 scanMode
              bestCandidate += cellData[1616 + cellIndex];

              if (bestCandidate >= scanMode) {
                return true;
              }
            }
          }
        }
      }
    }

    // Modes 0 and 1 report success when any candidate lowered bestCost below 127. Mode 1 never
    // lowers it itself, so it returns true only if bestCost was already below 127.
    if (scanMode <= 1 && bestCost < 127) {
      return true;
    }

    return false;
  }

  /**
   * 为两方分别构建占用位图: 层 1 先被重新填充, 再合并到层 0。
   */
  final void buildPatterns() {

    // For each side, rebuilds layer 1 of the sight bitmap and ORs it into layer 0, so layer 0
    // keeps everything seen before. Layer 1 gets circles around own units and finished buildings,
    // the cells of enemy units that are firing, own buildings under construction, and the
    // footprints of enemy buildings that hold a target. When the count limit is reached and mark
    // 16 is set, the whole layer is set.
    for (channel = 0; channel < 2; channel++) {

      // 清空层 1, 或在满足条件时整层置位
      for (int i = 0; i < 4; i++) {
        for (int j = 0; j < 128; j++) {
          // -1 sets all 32 bits of a word.
          context.planes[channel][1][i][j] =
              screen.counts[channel] >= context.limit && screen.marks[channel][16] != 0 ? -1 : 0;
        }
      }

      if (screen.counts[channel] < context.limit || screen.marks[channel][16] == 0) {

        // 本方单元
        for (int cell = channel * 50 + 1, last = (channel + 1) * 50; cell <= last; cell++) {
          if (cellData[cell + 1616] == 0)
            continue;
          fillStrip(cellData[cell + 0], cellData[cell + 101],
              unitStats[1][cellData[cell + 2323]]);
        }

        // 对方单元
        for (int cell = (channel ^ 1) * 50 + 1, last = ((channel ^ 1) + 1) * 50; cell <= last; cell++) {
          if (cellData[cell + 1616] == 0)
            continue;
          // Enemy units show only while a firing flag (bits 0..2 of 2828) is set, and then only
          // their own cell.
          if ((cellData[cell + 2828] & 7) == 0)
            continue;
          fillStrip(cellData[cell + 0], cellData[cell + 101], 0);
        }

        // 本方后两类对象
        for (int cell = channel * 50 + 1, last = (channel + 1) * 50; cell <= last; cell++) {
          if (cellData[cell + 5454] == 0)
            continue;
          if ((cellData[cell + 6060] & 1) == 0) {
            fillStrip(cellData[cell + 5252], cellData[cell + 5353],
                fillRadius[cellData[cell + 5656]]);
          } else {
            fillColumn(cellData[cell + 6363], cellData[cell + 6464],
                context.typeTable[18][cellData[cell + 5656]],
                context.typeTable[19][cellData[cell + 5656]]);
          }
        }

        // 对方后两类对象
        for (int cell = (channel ^ 1) * 50 + 1, last = ((channel ^ 1) + 1) * 50; cell <= last; cell++) {
          if (cellData[cell + 5454] == 0)
            continue;
          if (cellData[cell + 5757] == 0)
            continue;
          fillColumn(cellData[cell + 6363], cellData[cell + 6464],
              context.typeTable[18][cellData[cell + 5656]],
              context.typeTable[19][cellData[cell + 5656]]);
        }
      }

      // 把层 1 合并到层 0
      for (int i = 0; i < 4; i++) {
        for (int j = 0; j < 128; j++) {
          context.planes[channel][0][i][j] |= context.planes[channel][1][i][j];
        }
      }
    }
  }

  /**
   * 以 (sx, sy) 为中心, 按半径 m 的形状逐行填充位图; 越过地图底边时停止。
   *
   * @param sx 中心 X 坐标
   * @param sy 中心 Y 坐标
   * @param m 半径
   */
  private void fillStrip(int sx, int sy, int m) {
    // Draws a round blob of radius m, row by row from sy - m to sy + m. Row widths come from the
    // offsets[6] table minus the offsets[7] entry for m, and are capped at 2m + 1. Rows above the
    // board are skipped, and the first row below it ends the loop.
    for (fillRow = 0; fillRow <= (m << 1); fillRow++) {
      if (sy - m + fillRow < 0)
        continue;
      if (sy - m + fillRow >= mapHeight)
        return;

      // 每行的宽度由查表得到, 但不超过直径
      stripWidth = Math.min(
          lookupTable[offsets[6] + (15 - m + fillRow)] - lookupTable[offsets[7] + m],
          (m << 1) + 1);
      setBits(sx - (stripWidth >> 1), sy - m + fillRow, stripWidth);
    }
  }

  /**
   * 从 (x, y) 起填充 h 行宽度为 width 的矩形; 越过地图底边时停止。
   *
   * @param x 左边 X 坐标
   * @param y 顶边 Y 坐标
   * @param width 宽度
   * @param h 高度
   */
  private void fillColumn(int x, int y, int width, int h) {
    // Draws h rows of width bits from (x, y), skipping rows above the board and stopping at the
    // first row below it.
    for (fillRow = 0; fillRow < h; fillRow++) {
      if (y + fillRow < 0)
        continue;
      if (y + fillRow >= mapHeight)
        return;

      setBits(x, y + fillRow, width);
    }
  }

  /**
   * 在当前层第 y 行从 x 起置位 width 个位 (每行由 4 个 32 位字组成)。
   *
   * @param x 起始 X 坐标
   * @param y 行号
   * @param width 位数
   */
  private void setBits(int x, int y, int width) {
    // Sets width bits starting at column x in row y of layer layer. Each row is four 32-bit words
    // covering columns 0..127. Java masks the shift count to five bits, so a width of 32 gives an
    // empty mask. Example: x 30, width 5 sets bits 30 and 31 of word 0 and 7 >> 0, i.e. bits 0..2,
    // of word 1.
    int n = (1 << width) - 1; // width 个低位为 1 的掩码

    for (wordIndex = 0; wordIndex < 4; wordIndex++) {
      wordBits = 0;
      if (x >= (wordIndex << 5)) {
        if (x < (wordIndex + 1) << 5)
          wordBits = n << (x - (wordIndex << 5)); // x 落在当前 32 位字中
      } else {
        // A run starting before this word still reaches it when x + width exceeds the word's first
        // column; its tail is shifted down into place.
        if (x + width >= (wordIndex << 5))
          wordBits = n >> ((wordIndex << 5) - x); // 从前一个字延伸过来的部分
      }
      if (wordBits != 0)
        context.planes[channel][layer][wordIndex][y] |= wordBits;
    }
  }

  /**
   * 返回 contextTable 中的值。
   */
  final short getTableValue(int row, int col) {
    // Reads the animation slot base for a unit type and phase.
    return contextTable[row][col];
  }

  /**
   * 返回指定索引的边界值。
   */
  final short getBandEdge(int index) {
    // Reads one of the eleven band edges; valid indexes are 0..10.
    return bandEdges[index];
  }
}
