package app.bluetooth.game;

/**
 * The name a host advertises through its Bluetooth adapter while hosting: the prefix, its game's
 * index and its player's name, e.g. "OMG-4-Ann". A searching device can so tell the hosts of a
 * game, and their game, from every other device before connecting.
 */
public class DeviceNameFilter {

    public static final String PREFIX = "OMG-";

    public static String advertisedName(int gameIndex, String playerName) {
        return PREFIX + gameIndex + "-" + playerName;
    }

    /** Only the names of hosts: the prefix, a game index 0..4, a dash and a player's name. */
    public static boolean isValid(String name) {
        return name != null && name.length() > PREFIX.length() + 2 && name.startsWith(PREFIX)
                && name.charAt(PREFIX.length()) >= '0' && name.charAt(PREFIX.length()) <= '4'
                && name.charAt(PREFIX.length() + 1) == '-';
    }

    public static int gameIndexOf(String name) {
        return name.charAt(PREFIX.length()) - '0';
    }

    public static String playerNameOf(String name) {
        return name.substring(PREFIX.length() + 2);
    }
}
