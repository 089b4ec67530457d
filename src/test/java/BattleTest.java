/*
 * Tests the battle rules and the integrity check. Most tests build the MIDlet without startApp, so
 * no loop, network or outbox thread runs, and they step the engine themselves through updateTurn.
 * One test runs the whole program through Phone.start. A failedStep of -1 means every markStep
 * found weightedSum equal to score.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class BattleTest {
    /**
     * The shipped battle, set up as the screen sets it up.
     */
    private ChatScreen battle() {
        Phone.setUp();
        AppContext app = new AppContext();
        // loadData must come before the ChatScreen constructor, which reads offsetTable and
        // resourceBytes.
        app.loadData();
        ChatScreen screen = new ChatScreen(app);
        screen.startBattle();
        return screen;
    }

    private void play(ChatScreen screen, int ticks) {
        // Stops early once endState is non-zero, so ticks is only an upper bound.
        for (int i = 0; i < ticks && screen.context.engine.endState == 0; i++) {
            screen.context.engine.updateTurn();
        }
    }

    @Test
    void shippedMissionPlaysToItsEnd() throws Exception {
        AppContext app = Phone.start();
        try {
            // Polls up to 200 times at 100 ms, about 20 seconds, while the game loop runs on its
            // own thread.
            for (int i = 0; i < 200 && app.engine.endState == 0; i++) {
                Thread.sleep(100);
            }
            assertTrue(app.engine.endState == 1 || app.engine.endState == 2);
            assertTrue(app.tick > 10);
            assertEquals(-1, app.chatScreen.failedStep);
        } finally {
            // Stops the loop and outbox threads even when an assertion fails.
            app.destroyApp(true);
        }
    }

    @Test
    void untrackedChangeIsCaughtAtTheNextStep() {
        ChatScreen screen = battle();
        // incomeBase enters weightedSum as (incomeBase[i] + 1) * 5, so the sum moves by 5 while
        // score does not.
        screen.context.engine.incomeBase[0]++;
        play(screen, 1);
        // Command 25 runs on the first tick and is checked at step 33.
        assertEquals(33, screen.failedStep);
    }

    @Test
    void winNowCommandEndsTheBattleAtOnce() {
        ChatScreen screen = battle();
        // Row 3 holds argument 3 of each command, as startBattle fills it, so this sets argument 3
        // of command 0.
        screen.context.engine.commandQueue[3][0] = 2;
        play(screen, 1);
        assertEquals(1, screen.context.engine.endState);
        assertEquals(-1, screen.failedStep);
    }

    @Test
    void command25AddsMoneyToEachSide() {
        ChatScreen screen = battle();
        play(screen, 1);
        // Column 4 is the value that paint shows beside column 0.
        assertEquals(100, screen.context.sideStatsData[0][4]);
        assertEquals(100, screen.context.sideStatsData[1][4]);
    }

    @Test
    void killedUnitFreesItsSlotAndScoresForTheKiller() {
        ChatScreen screen = battle();
        AppContext app = screen.context;
        while (app.tick < 300 && screen.killPoints[0] + screen.killPoints[1] == 0) {
            play(screen, 1);
        }
        // The victim is the side opposite the one that scored.
        int side = screen.killPoints[0] > 0 ? 1 : 0;
        int alive = 0;
        // Side 0 uses ids 1 to 50 and side 1 uses 51 to 100; a positive cellData[id + 1616] counts
        // the unit as alive.
        for (int id = side * 50 + 1; id <= side * 50 + 50; id++) {
            if (app.cellData[id + 1616] > 0) {
                alive++;
            }
        }
        assertTrue(alive < 3);
        // No dead unit is left on the board.
        for (int y = 0; y < app.boardCellsData.length; y++) {
            for (int x = 0; x < app.boardCellsData[y].length; x++) {
                int id = app.boardCellsData[y][x];
                assertTrue(id < 1 || id > 100 || app.cellData[id + 1616] != 0);
            }
        }
        assertEquals(-1, screen.failedStep);
    }

    @Test
    void unitStuckFiveTimesTurnsToItsPendingTarget() throws Exception {
        ChatScreen screen = battle();
        play(screen, 1);
        byte[] cells = screen.context.cellData;
        int id = 1;
        assertTrue(cells[id + 1616] > 0);
        // Flag 0x40: no path is built, so the cost call gains nothing; it is the fifth such call.
        cells[id + 2828] |= 0x40;
        cells[id + 1919] = 0;
        cells[id + 4545] = 1;
        cells[id + 1515] = -4;
        cells[id + 3535] = 14;
        cells[id + 3636] = 14;
        Field current = BattleEngine.class.getDeclaredField("currentCell");
        // currentCell is private, so reflection selects unit 1 before the private computeCost is
        // called.
        current.setAccessible(true);
        current.setInt(screen.context.engine, id);
        Method cost = BattleEngine.class.getDeclaredMethod("computeCost", int.class, int.class, int.class, int.class);
        cost.setAccessible(true);
        cost.invoke(screen.context.engine, cells[id + 101], cells[id], 8, 8);
        // The counter goes from -4 to 0, and the values set at +3535 and +3636 are copied into
        // +1717 and +1818.
        assertEquals(0, cells[id + 1515]);
        assertEquals(14, cells[id + 1717]);
        assertEquals(14, cells[id + 1818]);
    }

    @Test
    void loseRulesEndTheBattle() {
        // Rule 0: the enemy loses with no units left.
        ChatScreen screen = battle();
        play(screen, 300);
        assertEquals(1, screen.context.engine.endState);
        assertEquals(0, screen.context.sideStatsData[1][0]);
        // The player's rule (command 25): the same battle played from side 1 is lost.
        screen = battle();
        // Set after startBattle but before the first tick.
        screen.context.playerSide = 1;
        play(screen, 300);
        assertEquals(2, screen.context.engine.endState);
        assertEquals(-1, screen.failedStep);
    }
}
