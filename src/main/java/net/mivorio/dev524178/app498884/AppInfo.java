/*
 * Reads the app's theme and label from its ApplicationInfo on every call, with nothing cached; the
 * screens pass the label into their share text.
 */
package net.mivorio.dev524178.app498884;

import android.content.Context;

/**
 * Facts about the app that the screens show or pass on.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * The theme the manifest gives the app.
     */
    static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * The app's label. The label is the same under every theme, so themeId does not change it.
     */
    static String getAppName(Context context, int themeId) {
        // loadLabel resolves the label through the package manager each time it is called.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
