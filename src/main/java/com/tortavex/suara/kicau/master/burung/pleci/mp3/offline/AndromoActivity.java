package com.tortavex.suara.kicau.master.burung.pleci.mp3.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the content through the setContentView() hook and sets
 * up the action bar, whose Up button leads to the first parent screen named by
 * getParentClassNamesArray() that this app holds, other than the screen itself.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go Up to.
     */
    static class ParentChecker {
        boolean isReachable(Activity activity, String theme) {
            return getParentIntent(activity) != null;
        }
    }

    static class AndromoHelper extends ParentChecker {
    }

    /**
     * Returns an intent for the first parent screen of the activity that resolves in this app,
     * or null when there is none.
     */
    static Intent getParentIntent(Activity activity) {
        if (activity instanceof AndromoActivity) {
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!className.equals(activity.getClass().getName())) {
                    Intent intent = new Intent().setClassName(activity, className);
                    if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                        return intent;
                    }
                }
            }
        }
        return null;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout. Called by onCreate before the action bar is set up.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Hands the action bar's colors to onToolbarSwatchReady once the screen's views exist: the
     * primary color as the background, and -1 so the text color comes from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommon) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parentIntent = getParentIntent(this);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(parentIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when an ad may be loaded after the screen is shown. Ads are not loaded here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * @param backgroundColor The toolbar's background color, or -1 if none was extracted.
     * @param textColor The toolbar's text color, or -1 to take it from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }
}
