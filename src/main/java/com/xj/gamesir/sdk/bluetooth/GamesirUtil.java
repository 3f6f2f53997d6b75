package com.xj.gamesir.sdk.bluetooth;

/**
 * Name checks of Bluetooth devices.
 */
public class GamesirUtil {

    /**
     * @return true for a name that contains "gamesir" in any case
     */
    public static boolean checkHidDeviceName(String name) {
        return name != null && name.toLowerCase().contains("gamesir");
    }
}
