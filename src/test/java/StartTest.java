/*
 * Starts the app as the phone does and checks that loading filled its data tables and wired the
 * engine to the chat screen; the app is destroyed in finally even when an assert fails.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startLoadsTheGameDataIntoTheTables() {
        AppContext app = Phone.start();
        try {
            // Section 53 holds the units' hit points, section 154 maps byte '7' to its glyph.
            assertEquals(100, app.lookupData[app.offsetData[53]]);
            assertEquals(7, app.resourceBytes[app.offsetTable[155] + '7']);
            assertEquals(10, app.costData[app.boundsData[5]]);
            assertEquals(16, app.boardCellsData.length);
            assertEquals(4, app.engine.commandCount);
            assertNotNull(app.textLayout);
            assertEquals(app.chatScreen, app.engine.screen);
        } finally {
            app.destroyApp(true);
        }
    }
}
