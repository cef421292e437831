/*
 * Plain holder of two public ints, type and title, with named int constants for type; the constant
 * values skip 5, 9 and 10, so they are not a dense index range.
 */
package net.zalnorio.mobilocker.ui.main.adapter.navigation;

public class NavigationElement {

    public static final int TYPE_STATUS = 0;
    public static final int TYPE_APPS = 1;
    public static final int TYPE_CHANGE = 2;
    public static final int TYPE_SETTINGS = 3;
    public static final int TYPE_STATISTICS = 4;
    public static final int TYPE_TEST = 6;
    public static final int TYPE_APP_MONITOR = 7;
    public static final int TYPE_REQUEST_UNBLOCK = 8;
    public static final int TYPE_VPN_SETTINGS = 11;

    /**
     * Nothing checks this value, so any int can be stored, not only one of the constants above.
     */
    public int type;
    public int title;
}
