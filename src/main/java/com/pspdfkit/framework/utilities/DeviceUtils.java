/*
 * Answers two layout questions from the current configuration, so the answers can change after a
 * configuration change.
 */
package com.pspdfkit.framework.utilities;

import android.content.Context;
import android.content.res.Configuration;

/** What the screen allows: one page per spread on small screens, larger tiles on tablets. */
public final class DeviceUtils {

    public static boolean isSmallScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Small, normal and an undefined size (0) all count as small; large and xlarge do not.
        return size <= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static boolean isTablet(Context context) {
        // A smallest width of 600 dp or more, which does not depend on orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
