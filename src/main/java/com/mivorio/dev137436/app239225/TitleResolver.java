package com.mivorio.dev137436.app239225;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the top-level screens, by their index in R.array.activity_000_classes (class names
 * relative to the package).
 */
public final class TitleResolver {
    private TitleResolver() {
    }

    /** The index of the context's own screen in the top-level list, or -1 when it is not there. */
    public static int resolveTitleIndex(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if ((context.getPackageName() + "." + classes[i]).equals(context.getClass().getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The title (manifest label) of the top-level screen at the index. For -1 or an index out of
     * range: the calling screen's title, or the app name when the context is no screen.
     */
    public static String resolveTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            PackageManager pm = context.getPackageManager();
            try {
                ComponentName component = new ComponentName(context.getPackageName(),
                        context.getPackageName() + "." + classes[index]);
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: fall through to the defaults below.
            }
        }
        if (context instanceof Activity) {
            return ((Activity) context).getTitle().toString();
        }
        return context.getString(R.string.app_name);
    }
}
