/*
 * Static checks of the running Android SDK level against named version codes, used to choose
 * version-dependent behaviour such as the PendingIntent flags in the serial service. Every
 * isAfterN test is inclusive, meaning the level is N or higher. isAfter29, isAfter31 and isAfter33
 * also need Main.targetSdkVersion above 29, so they stay false on any device when the app targets
 * 29 or lower.
 */
package ru.galvelor.krasn.Elm327Chat;

import android.os.Build;

final class VersionUtils {
    static boolean isBefore29() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q; // 10.0
    }
    static boolean isBefore23() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M; // 6.0
    }
    static boolean isBefore15() {
        // Inclusive: at SDK 15 this returns true, while isBefore23 and isBefore29 are strict.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1; // 4.0.4
    }
    static boolean isAfter33() {
        // Example: targetSdkVersion 29 on an SDK 33 device gives false, since 29 > 29 fails.
        return ((Main.targetSdkVersion > Build.VERSION_CODES.Q) // 10+ // 29+
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)); // 13+
    }
    static boolean isAfter31() {
        return ((Main.targetSdkVersion > Build.VERSION_CODES.Q) // 10+ // 29+
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)); // 12+
    }
    static boolean isAfter29() {
        return ((Main.targetSdkVersion > Build.VERSION_CODES.Q) // 10+ // 29+
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)); // 10+
    }
    static boolean isAfter28() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P; // 9+
    }
    static boolean isAfter26() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; // 8+
    }
    static boolean isAfter25() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1; // 7.1+
    }
    static boolean isAfter24() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N; // 7+
    }
    static boolean isAfter23() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M; // 6+
    }
    static boolean isAfter22() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1; // 5.1+
    }
    static boolean isAfter21() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; // 5+
    }
    static boolean isAfter20() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH; // 4.4+
    }
    static boolean isAfter19() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT; // 4.4+
    }
    static boolean isAfter18() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2; // 4.3+
    }
    static boolean isAfter17() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1; // 4.2+
    }
    static boolean isAfter16() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN; // 4.1+
    }
    static boolean isAfter14() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH; // 4.+
    }
    static boolean isAfter13() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2; // 3.2+
    }
    static boolean isAfter12() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1; // 3.1+
    }
}
