/*
 * Chooses between login and the quote feed at launch, and swaps the feed when another mode is
 * picked. onCreate checks the logged flag in UserLogged. Without it, LoginActivity takes over;
 * otherwise showQuotes puts a new QuotesFragment, built from the stored user id and the current
 * mode, in the content area. The options menu changes the mode and rebuilds the fragment.
 */
package com.ralroren.kuots;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The launcher. Without a logged-in user it hands over to LoginActivity; otherwise it shows the
 * quote feed of the mode chosen in the options menu.
 */
public class MainActivity extends ActionBarActivity {
    /**
     * Parallel to MODE_TITLES, and the index is also the menu item id, so both arrays must keep
     * the same length and order.
     */
    public static final String[] MODES = {"square", "friends", "person"};
    public static final String[] MODE_TITLES = {"广场", "朋友", "我的"};
    public String mode = "square";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences("UserLogged", MODE_PRIVATE);
        if (!preferences.getBoolean("logged", false)) {
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
            finish();
            // Returning here means no fragment is committed on an activity that is finishing.
            return;
        }
        showQuotes();
    }

    public void showQuotes() {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", getSharedPreferences("UserLogged", MODE_PRIVATE).getString("user_id", ""));
        bundle.putString("mode", mode);
        QuotesFragment fragment = new QuotesFragment();
        fragment.setArguments(bundle);
        // replace drops the previous fragment, so each mode switch starts a fresh list.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < MODES.length; i++) {
            menu.add(Menu.NONE, i, i, MODE_TITLES[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id indexes MODES directly; item 1, for example, selects friends.
        mode = MODES[item.getItemId()];
        showQuotes();
        return true;
    }
}
