package app.cache;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class MenuHelper {

    /**
     * Turns the action bar's up arrow and the fragment's options menu on or off. Both host
     * activities send android.R.id.home to onBackPressed. An activity without an action bar only
     * gets the fragment setting.
     */
    public static void configureMenu(FragmentActivity activity, Fragment fragment, boolean show) {
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(show);
        }
        fragment.setHasOptionsMenu(show);
    }
}
