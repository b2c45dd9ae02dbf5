/*
 * The app's entry list: onCreate fills a ListView from the main_screen_titles array, and a tap
 * starts the class at the same position in main_screen_classes. The base class's hooks are
 * answered here, giving it the layout, the toolbar, the parent lookup and the analytics names.
 */
package com.mivorio.dev614087.app999467;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Main screen: lists the app's screens by their titles and opens the one tapped.
 */
public class MainActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
    /**
     * Shared by every MainActivity instance; ParentReachability keeps no state of its own.
     */
    private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.main_screen_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The titles and classes arrays are parallel: a titles array longer than the classes array
        // makes this index throw.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.main_screen_classes)[position]));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.main_screen);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // True only when some entry of activity_000_classes, other than this class, resolves in
        // the app; the base onCreate uses it to decide on the Up arrow.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Main";
    }
}
