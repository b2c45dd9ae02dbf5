/*
 * Common screen behaviour built on AppCompatActivity. onCreate asks the subclass for its layout
 * first, then installs R.id.toolbar as the action bar, with Up shown only when findParent finds a
 * parent. onPostCreate reads the toolbar's colours, passes them to onToolbarSwatchReady, and posts
 * delayedAdLoader. Up in onOptionsItemSelected uses the same parent lookup as the arrow.
 */
package com.mivorio.dev614087.app999467;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Base of every screen: shows the screen's layout with its toolbar, the Up arrow to the parent
 * screen, reports the toolbar's colours and loads the ads once the screen is up.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Says whether an activity has a parent screen in the app to go up to.
     */
    public static class ParentReachability {
        /**
         * The screens pass the navigation style "material" (Up through the toolbar), the only one
         * this app has.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // The activity must be a MivorioActivity, or the cast throws ClassCastException.
            return findParent((MivorioActivity) activity) != null;
        }
    }

    /**
     * There is one instance per screen, so onDelayedAdLoad removes exactly the run that
     * onPostCreate posted.
     */
    private final Runnable delayedAdLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * The first of the parent class names that names another activity of this app, or null.
     */
    static String findParent(MivorioActivity activity) {
        // Order matters: with the names {this class, B, C} and B declared in the app, B wins; the
        // screen's own name is always skipped.
        for (String className : activity.getParentClassNamesArray()) {
            // setClassName with this context ties the lookup to the app's own package, so
            // resolveActivity is non-null only for an activity the app declares.
            Intent intent = new Intent().setClassName(activity, className);
            if (!className.equals(activity.getClass().getName())
                    && activity.getPackageManager().resolveActivity(intent, 0) != null) {
                return className;
            }
        }
        return null;
    }

    /**
     * Sets the screen's own layout; onCreate calls it first.
     */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * True: the status bar takes the toolbar's colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before the toolbar lookup below, since R.id.toolbar is found in this
        // layout.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The Up arrow is shown only when isParentReachable reports a parent screen.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The screen's onCreate has set its toolbar title: the toolbar's colours are known now. The
     * ads load once the window has shown the screen.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        int titleTextColor = -1;
        // The toolbar is read whatever isToolbarEnabled returns, so this runs for screens with the
        // toolbar disabled as well.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Drawable background = toolbar.getBackground();
        // Only a plain colour background yields a value; any other kind of drawable leaves -1.
        if (background instanceof ColorDrawable) {
            toolbarColor = ((ColorDrawable) background).getColor();
        }
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The first TextView child is taken as the title view; a toolbar with none leaves -1.
            if (child instanceof TextView) {
                titleTextColor = ((TextView) child).getCurrentTextColor();
                break;
            }
        }
        onToolbarSwatchReady(toolbarColor, titleTextColor);
        // Posting to the decor view runs delayedAdLoader on the main thread after the work already
        // queued there.
        getWindow().getDecorView().post(delayedAdLoader);
    }

    /**
     * @param toolbarColor   the toolbar's background colour, -1 if none
     * @param titleTextColor the toolbar's title text colour, -1 if none
     */
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        // Both the subclass switch and a real colour are needed; setStatusBarColor exists only
        // from Lollipop, hence the version check.
        if (getHandleCustomWindowColor() && toolbarColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(toolbarColor);
        }
    }

    /**
     * Runs once the screen is up; a screen that calls it itself drops the pending run.
     */
    public void onDelayedAdLoad() {
        // The base version only cancels the pending run, so a call made before the posted run
        // fires keeps it from firing later.
        getWindow().getDecorView().removeCallbacks(delayedAdLoader);
    }

    public void setToolbarTitle(int resId) {
        getSupportActionBar().setTitle(resId);
    }

    /**
     * Finishes the screen's menu: it is shown unless hidden is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidden) {
        // hidden only suppresses display; super.onCreateOptionsMenu still runs.
        return super.onCreateOptionsMenu(menu) && !hidden;
    }

    /**
     * Up opens the parent screen, bringing an open one back to the front.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The parent is looked up again at tap time, with the same rule that showed the arrow.
            Intent intent = new Intent().setClassName(this, findParent(this));
            // CLEAR_TOP with SINGLE_TOP reuses a running parent: the screens above it are closed,
            // and it gets the intent without being recreated.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
