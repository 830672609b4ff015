/*
 * Common base activity. onCreate calls the subclass's setContentView() hook, then hides the action
 * bar or shows its Up arrow from overridable flags. onPostCreate resolves theme colours,
 * optionally tints the status bar, reports the colours and queues the delayed ad hook. Up is
 * handled in onOptionsItemSelected by starting the first listed parent screen with CLEAR_TOP and
 * finishing this one. The analytics getters and setToolbarTitle are thin defaults that subclasses
 * override or call.
 */
package net.mivorio.dev524178.app498884;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lays the screen out through its setContentView() hook and
 * sets up the action bar (isToolbarEnabled); once created, the screen hears the action bar's
 * colours in onToolbarSwatchReady, and onDelayedAdLoad runs after the first frame. A detail
 * screen (isDetailActivity) shows Up, which returns to the first of getParentClassNamesArray()
 * when isParentReachable().
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a parent screen drawn with a given theme can be shown on this device.
     */
    static class ActivityThemeHelper {
        /**
         * "material" needs Android 5.0; any other theme is always there.
         */
        boolean isParentReachable(Context context, String themeName) {
            // For example, "material" on API 19 gives false, while null or any other name gives
            // true.
            return !"material".equals(themeName) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    /**
     * Runs in onCreate before getSupportActionBar() is read, so whatever action bar the layout
     * sets up is the one the hide and Up settings reach.
     */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" instead of returning null.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        // The runtime subclass's simple name, not MivorioActivity.
        return getClass().getSimpleName();
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return true;
    }

    /**
     * Empty by default, so Up on a detail screen just finishes it without starting a parent.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * True when this base colours the window's status bar after the action bar; false leaves the
     * window as the theme has it.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The action bar's background and text colours; -1 for one that is not known.
     */
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int textColor) {
    }

    /**
     * Empty here; onPostCreate posts it to the decor view and skips it if the screen is already
     * finishing by then.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // With no action bar, both the hide and the Up setting are skipped.
        if (actionBar != null) {
            if (!isToolbarEnabled())
                actionBar.hide();
            // Up shows only for a detail screen whose parent is reachable; with the defaults
            // (false, true) it stays hidden.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int background = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        // A result of 0 means no toolbar theme resolved, so the text colour falls back to -1.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        int text = (toolbarTheme != 0)
                ? ThemeUtils.resolveColor(new android.support.v7.view.ContextThemeWrapper(this, toolbarTheme), android.R.attr.textColorPrimary)
                : -1;
        // setStatusBarColor exists only from Lollipop on, so older devices keep the theme's status
        // bar even when the hook asks for tinting.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        // Called on every onPostCreate, so a recreated screen hears the colours again.
        onToolbarSwatchReady(background, text);
        // Posting defers onDelayedAdLoad until the view's message queue reaches it, after the
        // current create pass.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The screen has inflated its menu; keepUsingSuperMethod also lets AppCompat add its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepUsingSuperMethod) {
        // With keepUsingSuperMethod false the menu is shown (true) without calling AppCompat's
        // onCreateOptionsMenu; otherwise super's result decides.
        return !keepUsingSuperMethod || super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Home on a detail screen is handled here; every other item, including Home on a
        // non-detail screen, goes to super.
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            String[] parents = getParentClassNamesArray();
            if (isParentReachable() && parents != null && parents.length > 0) {
                // CLEAR_TOP brings an existing parent instance forward and drops screens above it
                // instead of stacking a new copy; only the first class name is used.
                startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Runs whether or not a parent was started, so with no reachable parent Up simply
            // closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
