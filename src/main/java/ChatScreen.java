import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen and the game state: runs the battle one tick at a time, takes the server's
 * messages into the chat log and paints both with ChatTextLayout.
 */
public class ChatScreen extends Canvas implements Runnable {
    AppContext context;
    volatile boolean running;
    int tickMillis = 100;

    // The integrity score: the weighted sum of the engine's tracked values.
    int score;
    int failedStep = -1;

    // Battle state the engine reads and writes.
    int[] boostUntil = new int[]{-1, -1};
    byte[][] boostValues = new byte[2][16];
    int[] upgradeLevels = new int[8];
    int[][] upgradeFactors = new int[2][8];
    int[] unitLevels = new int[6];
    int[] hintFlags = new int[10];
    long messageUntil;
    int messageKind;
    int ruleVersion;
    int eventCode;
    int[] points = new int[2];
    int[] killPoints = new int[2];
    int[][][] basePositions = new int[2][2][2];
    int[] groupCursors = new int[5];
    int selectedGroup;
    int selection;
    int selectedIndex = -1;
    int periodicCounter;
    int pendingCell;
    int pendingX;
    int pendingY;
    int[] counts = new int[2];
    int[][] marks = new int[2][17];
    int[] limits = new int[2];
    int[] tileCounts = new int[16];
    int[] tileFlags = new int[1];
    int[] eventCounts = new int[6];
    int animationLayer;
    int[] wallAnimations = new int[2];
    byte[] queueCounts = new byte[19];
    int screenId;
    int previousCommand;
    int currentCommand;
    boolean commandsChanged;
    int primaryTimer = -1;
    int secondaryTimer;
    int techLevel;
    // Effects queued by addEffect and addAnimation, drawn by paint: sprite id, x, y.
    int[][] effects = new int[3][32];
    int effectCount;

    // Text: the chat log and the pages.
    String pendingText = "";
    boolean dirty;
    int selectedLine = -1;
    int highlightRow = -1;
    int highlightLength;
    int highlightIndex = -1;
    int topOffset;
    int variantIndex;
    int modeCode;
    String[] menuTexts = new String[0];
    int selectedItem;
    int amount;
    int totalAmount;
    boolean fixedScroll;
    boolean lockScroll;
    boolean autoScroll = true;
    long timerStart;
    byte[] textBytes = new byte[4000];
    short[] segmentStarts = new short[33];
    int segmentCount;
    int shownSegments;
    int dividerSprite;
    int dividerX;
    int dividerY;
    int tagSpriteBase;
    byte[] tagIndices = new byte[32];
    int tagX;
    int tagY;

    // The outbox's view of the program.
    int syncMode;
    AppContext session;
    ChatScreen controller = this;
    boolean quiet;
    int pendingCount;
    int networkState;
    long lastResponseTime;
    int loginState;
    int connectionState;
    int errorCode;
    int pendingRequest;
    int targetId;
    short[] textOffsets;
    byte[] textData;

    public ChatScreen(AppContext context) {
        this.context = context;
        session = context;
        // These are the context's arrays as they stand now, so loadData must already have run.
        textOffsets = context.offsetTable;
        textData = context.resourceBytes;
        context.chatScreen = this;
    }

    /**
     * Sets a battle up from the data: a fresh copy of the data table for the engine, the map, the
     * bases and the mission.
     */
    final void startBattle() {
        // The engine gets its own copy, so its writes never change resourceBytes, which the text
        // layout uses for glyph lookups.
        context.lookupData = new byte[context.resourceBytes.length];
        System.arraycopy(context.resourceBytes, 0, context.lookupData, 0, context.lookupData.length);
        int[] map = context.section("map");
        // The map section is width, height, then height * width cells row by row. With width 4,
        // entry 7 is row 1, column 1.
        context.boardCellsData = new short[map[1]][map[0]];
        context.markGrid = new byte[map[1]][map[0]];
        for (int i = 2; i < map.length; i++) {
            context.boardCellsData[(i - 2) / map[0]][(i - 2) % map[0]] = (short) map[i];
        }
        int[] bases = context.section("bases");
        for (int i = 0; i < bases.length; i++) {
            // Index bits: i >> 2 is the side, bit 1 picks the base and bit 0 the coordinate. At
            // most 8 numbers fit.
            basePositions[i >> 2][(i >> 1) & 1][i & 1] = bases[i];
        }
        context.tick = 0;
        BattleEngine engine = new BattleEngine(context);
        context.engine = engine;
        engine.screen = this;
        // The byte casts wrap map sizes above 127.
        engine.mapWidth = (byte) map[0];
        engine.mapHeight = (byte) map[1];
        engine.viewHeight = (byte) Math.min(map[0], 16);
        // score is the baseline that markStep compares against. It is taken here, before reset.
        score = weightedSum();
        engine.reset();
        // Each command is six numbers: opcode, arguments 1 to 3, delay, argument 5.
        int[] mission = context.section("mission");
        // A trailing group shorter than six numbers is still written into the queue but not
        // counted.
        engine.commandCount = mission.length / 6;
        for (int i = 0; i < mission.length; i++) {
            engine.commandQueue[i % 6][i / 6] = (byte) mission[i];
        }
    }

    /**
     * The game loop: one engine tick and one repaint every tickMillis.
     */
    public void run() {
        running = true;
        while (running) {
            // Both clocks take the same reading once per tick.
            context.nowMillis = context.currentTime = System.currentTimeMillis();
            // Once endState is set the battle stops advancing, but messages and repaints go on.
            if (context.engine.endState == 0) {
                context.engine.updateTurn();
            }
            if (context.netClient != null) {
                connectionState = loginState = context.netClient.isConnected() ? 1 : 0;
                byte[] message = context.netClient.receive();
                // Messages shorter than the 2-byte header are ignored.
                if (message != null && message.length >= 2) {
                    addMessage(message);
                }
            }
            repaint();
            try {
                Thread.sleep(tickMillis);
            } catch (InterruptedException exception) {
            }
        }
    }

    /**
     * Appends a message from the server to the chat log as a new segment. A payload is the text's
     * 16-bit length, then the text.
     */
    final void addMessage(byte[] message) {
        // The header is not read: the text length comes from the array length.
        int length = message.length - 2;
        // When the segment table (32 segments) or the 4000 text bytes would overflow, the log
        // restarts at segment 0. Clearing shownSegments makes paint rewrap it all.
        if (segmentCount + 1 >= segmentStarts.length || segmentStarts[segmentCount] + length > textBytes.length) {
            segmentCount = 0;
            shownSegments = 0;
        }
        System.arraycopy(message, 2, textBytes, segmentStarts[segmentCount], length);
        segmentStarts[segmentCount + 1] = (short) (segmentStarts[segmentCount] + length);
        segmentCount++;
    }

    /**
     * The check method: recomputes the weighted sum of the tracked values and compares it with
     * score. The first step at which they differ is kept in failedStep.
     */
    final void markStep(int step) {
        // Only the first step where the sum differs is kept.
        if (failedStep < 0 && weightedSum() != score) {
            failedStep = step;
        }
    }

    final int weightedSum() {
        BattleEngine e = context.engine;
        // The sum runs in a long and is cut to int at the end. score is cut the same way, so the
        // comparison stays consistent.
        long sum = 0;
        int i;
        int j;
        for (i = 0; i < 2; i++) {
            for (j = 0; j < context.sideStatsData[i].length; j++) {
                // Every weight is at least 2, so each value counts. For i 1 and j 2 the weight is
                // 21 % 13 + 2 = 10.
                sum += context.sideStatsData[i][j] * (((i + j) * 7) % 13 + 2);
            }
            for (j = 0; j < 2; j++) {
                sum += e.branchFlags[i][j] * ((((i + j) << 2) % 7) + 2);
            }
            sum += (e.supplyPerBuilding[i] + 13) * 9 + (e.baseCost[i] + 9) * 3 + (e.incomeBase[i] + 1) * 5;
            sum += points[i] * 2 + killPoints[i] * 2 + (limits[i] + 5) * 3;
        }
        for (i = 0; i < context.unitStatsData.length; i++) {
            for (j = 0; j < context.unitStatsData[i].length; j++) {
                sum += context.unitStatsData[i][j] * (((i + j) * 9) % 15 + 2);
            }
        }
        for (i = 0; i < context.weaponStatsData.length; i++) {
            for (j = 0; j < context.weaponStatsData[i].length; j++) {
                sum += context.weaponStatsData[i][j] * ((((i + j) << 3) % 11) + 2);
            }
        }
        for (i = 0; i < context.lookupData.length; i++) {
            sum += context.lookupData[i] * ((i * 13) % 23 + 2);
        }
        for (i = 0; i < e.itemUnitTypes.length; i++) {
            sum += e.itemUnitTypes[i] * ((i * 6) % 11 + 2);
        }
        for (i = 0; i < e.buffer.length; i++) {
            sum += e.buffer[i] * ((i * 7) % 15 + 2);
        }
        for (i = 0; i < e.fillRadius.length; i++) {
            sum += e.fillRadius[i] * (((i << 3) % 13) + 2);
        }
        for (i = 0; i < unitLevels.length; i++) {
            sum += unitLevels[i] * ((i * 3) % 5 + 2);
        }
        sum += (e.researchedMask + 3) * 2 + (e.completedMask + 4) * 3 + (e.clock + 2) * 5 + (e.endState + 6) * 4;
        sum += (selectedIndex + 2) * 3;
        return (int) sum;
    }

    final void addEffect(int spriteId, int x, int y) {
        // Effects beyond 32 in one frame are dropped. paint clears the count after drawing them.
        if (effectCount < effects[0].length) {
            effects[0][effectCount] = spriteId;
            effects[1][effectCount] = x;
            effects[2][effectCount++] = y;
        }
    }

    /**
     * delay and flags are not used; the animation is drawn once as an effect.
     */
    final void addAnimation(int id, int x, int y, int delay, int flags) {
        addEffect(id, x, y);
    }

    /**
     * The next entry of the command menu in the given direction, or -1 when there is none.
     */
    final int nextCommand(int current, int direction) {
        int next = current + direction;
        // menuTexts holds three strings per entry, so 7 strings give 2 entries.
        return next >= 0 && next < menuTexts.length / 3 ? next : -1;
    }

    final int currentValue() {
        return amount;
    }

    final void showScreen(int id, boolean now) {
        screenId = id;
        repaint();
    }

    final int getLoginState() {
        return loginState;
    }

    final void refresh() {
        repaint();
    }

    /**
     * Fills the rectangle in the current colour.
     */
    static void drawGlyph(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /**
     * Draws a region of a sheet at (x, y), keeping the caller's clip.
     */
    static void drawGlyph(Graphics g, Image sheet, int srcX, int srcY, int w, int h, int x, int y, int anchor) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(sheet, x - srcX, y - srcY, anchor);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Sprites are missing art: each is drawn as the placeholder image.
     */
    final void drawSprite(int id, int x, int y) {
        // This uses the Graphics kept by paint, so it works only while paint is running.
        drawGlyph(graphics, context.glyphImages[0][34], 0, 0, 8, 8, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private Graphics graphics;

    protected void paint(Graphics g) {
        // Kept for drawSprite, which takes no Graphics argument.
        graphics = g;
        ChatTextLayout text = context.textLayout;
        BattleEngine e = context.engine;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        for (int side = 0; side < 2; side++) {
            // These rows are queued and drawn by drawRows in this same paint, which then clears
            // them.
            text.appendStyledLine(0, side * 12, 0, new StringBuffer().append(context.sideStatsData[side][0]).append(" ").append(context.sideStatsData[side][4]).toString(), 0);
        }
        if (e.endState != 0) {
            text.appendStyledLine(0, 24, 0, String.valueOf(e.endState), 0);
        }
        if (screenId == 63) {
            text.appendStyledLine(0, 36, 0, String.valueOf(errorCode), 0);
        }
        text.drawRows(g);
        for (int i = 0; i < effectCount; i++) {
            drawSprite(effects[0][i], effects[1][i], effects[2][i]);
        }
        effectCount = 0;
        // Only new segments are wrapped, so earlier lines are kept. After addMessage restarts the
        // log, shownSegments is 0 and everything is rewrapped.
        if (shownSegments < segmentCount) {
            text.rebuildFrom(0, 60, getWidth() - 30, getHeight() - 70, shownSegments);
            shownSegments = segmentCount;
        }
        text.drawLines(g, 0);
    }
}
