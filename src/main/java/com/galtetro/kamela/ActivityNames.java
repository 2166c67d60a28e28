/*
 * Turns a position in the activity_000_classes array into a screen title by building a string
 * resource name from the class name and looking it up at runtime.
 */
package com.galtetro.kamela;

import android.content.Context;
import android.content.res.Resources;

class ActivityNames {
    /**
     * The title of the activity at index in activity_000_classes: the string named after the class
     * with "_activity_title" appended. An index outside the array gives the app name.
     */
    static String getTitle(Context context, int index) {
        Resources resources = context.getResources();
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) return context.getString(R.string.app_name);
        int titleId = resources.getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
        // getIdentifier gives 0 when no such string exists, so the raw class name from the array
        // is shown instead.
        return titleId != 0 ? context.getString(titleId) : classNames[index];
    }
}
