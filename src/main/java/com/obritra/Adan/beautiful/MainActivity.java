/*
 * Fills a list with the launcher_titles array and, on a click, hands the matching launcher_names
 * entry and its title to ActivityLauncher.
 */
package com.obritra.Adan.beautiful;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The launcher: lists the app's screens and store links and opens the one clicked.
 */
public class MainActivity extends SherlockListActivity {
    private String[] names;
    private String[] titles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        names = getResources().getStringArray(R.array.launcher_names);
        titles = getResources().getStringArray(R.array.launcher_titles);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // names and titles are parallel: position i uses both names[i] and titles[i], so a names
        // array shorter than titles throws when a later row is clicked.
        ActivityLauncher.launchNamedActivity(this, names[position], titles[position]);
    }
}
