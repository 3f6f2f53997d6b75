package com.xj.gamesir.sdk.floatwindow;

/**
 * Settings of the floating connect icon and its dialog.
 */
public class FloatWindowConfig {

    //the Gravity at which the icon sits
    public static int ICON_LOCATION = IconLocation.LEFT_CENTER.value();
    private static boolean displayConnectIcon = true;
    private static boolean recommendHID = false;

    public static boolean isDisplayConnectIcon() {
        return displayConnectIcon;
    }

    public static void setDisplayConnectIcon(boolean display) {
        displayConnectIcon = display;
    }

    public static boolean isRecommendHID() {
        return recommendHID;
    }

    public static void setRecommendHID(boolean recommend) {
        recommendHID = recommend;
    }
}
