/*
 * Starts the program and keeps the tables that the engine, the screen and the text layout share.
 * On the first startApp it reads the server host and port from the application properties and
 * loads "/res_data" into named number arrays. It packs the "data" and "cost" sections into flat
 * arrays with offset tables. Then it builds the screen, the text layout and the battle, opens the
 * server link, and starts the outbox with its request worker. pauseApp and destroyApp stop these
 * loops by clearing their running flags, and destroyApp also closes the link.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import net.prinono.NetClient;
import net.prinono.ServerConfig;

/**
 * The MIDlet. Loads the game data from "/res_data", holds the tables that the engine and the text
 * layout share, and starts the screen, the server link and the outbox.
 */
public class AppContext extends MIDlet {
    // The data table: section k spans offsetTable[k] up to offsetTable[k + 1]. The engine reads it
    // as lookupData/offsetData (sections 0..135), the text layout as sections 154..157 and the
    // outbox as 161..162.
    byte[] resourceBytes;
    /**
     * Holds 164 entries, so it covers sections data:0 to data:162; the last entry is the total
     * length.
     */
    short[] offsetTable;
    byte[] lookupData;
    short[] offsetData;
    short[] costData;
    short[] boundsData;
    short[][] viewCellHeadsData = new short[18][10];
    byte[] cellData = new byte[7272];
    short[][] sideStatsData = new short[2][10];
    byte[][] branchGridData = new byte[5][51];
    byte[][] effectData = new byte[7][50];
    byte[][] effectHeadsData = new byte[18][11];
    byte[][] unitStatsData = new byte[5][19];
    byte[][] weaponStatsData = new byte[3][25];
    /**
     * Sized by ChatScreen.startBattle from the "map" section: map[1] rows of map[0] cells, and
     * markGrid likewise.
     */
    short[][] boardCellsData;
    byte[][] cellHeadsData = new byte[128][128];
    byte[] cellLinksData = new byte[90];
    byte[][] projectileData = new byte[7][90];
    int[][][][] planes = new int[2][2][4][128];
    byte[][] markGrid;
    short[][] typeTable = new short[20][15];
    short[][] animationFrames = new short[13][290];
    byte[] stateCodes = new byte[2];
    int pendingMode;
    int tick;
    int checkpoint;
    int playerSide;
    long currentTime;
    long nowMillis;
    byte nextUnitSerial;
    int[] wallDivisors = new int[2];
    int effectsMode = 1;
    int cameraX;
    int cameraY;
    int[] bonus = new int[1];
    int limit;
    int sessionId;

    ChatScreen chatScreen;
    ChatTextLayout textLayout;
    BattleEngine engine;
    NetClient netClient;
    OutboxScheduler outbox;
    RequestWorker modem;
    MessageBuilder messageBuilder = new MessageBuilder();
    String textSource = "";
    Image[][] glyphImages = new Image[1][50];
    String[][] labelTable = new String[5][19];
    int[] unitCosts = new int[19];
    int serverPort;
    Hashtable data;

    protected void startApp() {
        // start runs only once. A resume after pauseApp skips it, but it still needs a new loop
        // thread, because pauseApp ended the old one; run sets running back to true.
        if (chatScreen == null) {
            start();
        }
        Display.getDisplay(this).setCurrent(chatScreen);
        new Thread(chatScreen).start();
    }

    /**
     * The first start: the data, the screen and its battle, the server link and the outbox.
     */
    private void start() {
        String host = getAppProperty("Server-Host");
        if (host != null) {
            // Without the property, ServerConfig.host keeps its existing value.
            ServerConfig.host = host.trim();
        }
        String port = getAppProperty("Server-Port");
        // A missing port gives 0; a port that is not a number makes parseInt throw out of start.
        serverPort = port == null ? 0 : Integer.parseInt(port.trim());
        loadData();
        // The glyph sheets and sprites are missing art: one plain placeholder serves them all.
        Image placeholder = Image.createImage(128, 40);
        for (int i = 0; i < glyphImages[0].length; i++) {
            glyphImages[0][i] = placeholder;
        }
        for (int i = 0; i < unitCosts.length; i++) {
            // boundsData[5] is where cost:5 starts, so the 19 costs are 19 consecutive values read
            // from that point.
            unitCosts[i] = costData[boundsData[5] + i];
            for (int row = 0; row < labelTable.length; row++) {
                // Empty strings, so no label cell is ever null.
                labelTable[row][i] = "";
            }
        }
        chatScreen = new ChatScreen(this);
        textLayout = new ChatTextLayout(this);
        textLayout.screen = chatScreen;
        for (int plane = 0; plane < 3; plane++) {
            textLayout.loadPlane(plane);
        }
        chatScreen.startBattle();
        netClient = new NetClient();
        try {
            // If the open fails, reader stays null: receive returns null and isConnected is false,
            // so the game loop goes on without messages.
            netClient.connect(serverPort);
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("No server link: ").append(exception).toString());
        }
        outbox = new OutboxScheduler();
        outbox.state = chatScreen;
        modem = new RequestWorker(outbox);
        outbox.modem = modem;
        new Thread(outbox).start();
    }

    protected void pauseApp() {
        chatScreen.running = false;
    }

    protected void destroyApp(boolean unconditional) {
        // destroyApp can come before start has built everything, so each part is checked first.
        if (chatScreen != null) {
            chatScreen.running = false;
        }
        if (outbox != null) {
            outbox.running = false;
            modem.running = false;
        }
        if (netClient != null) {
            netClient.disconnect();
        }
    }

    /**
     * Reads "/res_data": a name, then its numbers, up to the next name. "name:k" is section k of
     * a sectioned table; "data:k" sections make resourceBytes/offsetTable and "cost:k" sections
     * costData/boundsData.
     */
    final void loadData() {
        // Tokens are runs of bytes above space. A token that begins with '-' or a digit is a
        // number; any other token is a new name. For example, "cost:0 1 2 cost:1 3" stores cost:0
        // as {1, 2} and cost:1 as {3}.
        data = new Hashtable();
        try {
            InputStream in = new MrAn.ResourceLoader().getRes();
            StringBuffer token = new StringBuffer();
            String name = null;
            Vector values = new Vector();
            int c;
            do {
                c = in.read();
                if (c == '#') {
                    // After the skip, c is '\n' or -1, and neither is above ' '. So a comment ends
                    // any open token: "12#x" yields the number 12.
                    while (c != -1 && c != '\n') {
                        c = in.read();
                    }
                }
                if (c > ' ') {
                    token.append((char) c);
                } else if (token.length() > 0) {
                    String s = token.toString();
                    token.setLength(0);
                    if (s.charAt(0) == '-' || Character.isDigit(s.charAt(0))) {
                        // A bad number such as a lone "-" throws here. Parsing stops, and sections
                        // already stored are kept.
                        values.addElement(new Integer(Integer.parseInt(s)));
                    } else {
                        // Numbers read before the first name are dropped, because store ignores a
                        // null name; a repeated name replaces the earlier array.
                        store(name, values);
                        name = s;
                        values = new Vector();
                    }
                }
            } while (c != -1);
            // The last name has no later token to store it, so it is stored here.
            store(name, values);
            in.close();
        } catch (Exception exception) {
            // After a failure the tables below are still built, and any missing section counts as
            // empty.
            exception.printStackTrace();
        }
        // offsets[k] is the sum of the lengths of sections 0 to k-1. Lengths 3 and 5 give 0, 3, 8.
        offsetTable = sectionOffsets("data", 164);
        resourceBytes = new byte[offsetTable[offsetTable.length - 1]];
        fillSections("data", offsetTable, resourceBytes, null);
        // The same array, not a copy.
        offsetData = offsetTable;
        // Eight offsets cover cost:0 to cost:6.
        boundsData = sectionOffsets("cost", 8);
        costData = new short[boundsData[boundsData.length - 1]];
        fillSections("cost", boundsData, null, costData);
    }

    private void store(String name, Vector values) {
        if (name != null) {
            int[] array = new int[values.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = ((Integer) values.elementAt(i)).intValue();
            }
            data.put(name, array);
        }
    }

    /**
     * The numbers stored under name, or an empty array.
     */
    final int[] section(String name) {
        int[] array = (int[]) data.get(name);
        // A fresh empty array lets callers loop without a null check; a stored array is returned
        // as it is, so changes to it change the table.
        return array == null ? new int[0] : array;
    }

    private short[] sectionOffsets(String table, int count) {
        short[] offsets = new short[count];
        for (int k = 1; k < count; k++) {
            // The offsets are shorts, so each running total must stay below 32768.
            offsets[k] = (short) (offsets[k - 1] + section(new StringBuffer().append(table).append(":").append(k - 1).toString()).length);
        }
        return offsets;
    }

    private void fillSections(String table, short[] offsets, byte[] bytes, short[] shorts) {
        for (int k = 0; k < offsets.length - 1; k++) {
            int[] array = section(new StringBuffer().append(table).append(":").append(k).toString());
            for (int i = 0; i < array.length; i++) {
                if (bytes != null) {
                    // Exactly one of bytes and shorts is given. The cast keeps the low bits, so
                    // 200 is stored as the byte -56.
                    bytes[offsets[k] + i] = (byte) array[i];
                } else {
                    shorts[offsets[k] + i] = (short) array[i];
                }
            }
        }
    }
}
