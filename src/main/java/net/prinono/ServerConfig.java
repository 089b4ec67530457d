/*
 * Holds the game server's host name as static strings.
 */
package net.prinono;

public final class ServerConfig {
    public static String host = "gameserver.example";
    private static String hostName = "gameserver.example";

    static {
        new StringBuffer().append("http://").append(hostName).append("/srv/").toString();
    }
}
