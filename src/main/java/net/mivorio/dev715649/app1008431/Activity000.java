/*
 * Builds the launcher list from the package's own manifest. Every declared activity except this
 * one goes into screens, with its label added to titles at the same index. A tap at a list
 * position then starts the activity stored at that position, by class name.
 */
package net.mivorio.dev715649.app1008431;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the app's other screens by title and opens the one tapped.
 */
public class Activity000 extends ListActivity {
    private final List<ActivityInfo> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        List<CharSequence> titles = new ArrayList<>();
        try {
            // GET_ACTIVITIES is what fills the activities array. The name check keeps the launcher
            // from listing itself.
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info);
                    titles.add(info.loadLabel(pm));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // position indexes screens directly because titles was filled in the same order and by the
        // same loop.
        startActivity(new Intent().setClassName(this, screens.get(position).name));
    }
}
