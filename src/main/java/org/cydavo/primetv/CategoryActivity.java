/*
 * Shows OttClub's categories in a list, highlights the category picked before, and returns the new
 * pick to MainActivity. The adapter gets this activity as its listener, so a tap on a row ends in
 * onListFragmentInteraction. That method stores the pick in OttClub and also sends it in the
 * intent, then closes this screen.
 */
package org.cydavo.primetv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import org.cydavo.primetv.apiconnector.OttClub;
import org.cydavo.primetv.fragments.CategoryFragment;
import org.cydavo.primetv.fragments.MyCategoryRecyclerViewAdapter;
import org.cydavo.primetv.models.Category;

/**
 * Окно выбора категории
 */
public class CategoryActivity extends AppCompatActivity implements CategoryFragment.OnListFragmentInteractionListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        OttClub club = OttClub.getInstance(this);
        MyCategoryRecyclerViewAdapter adapter = new MyCategoryRecyclerViewAdapter(club.getCategories(), this);
        if (club.getSelectedCategory() != null) {
            // getSelectedItem maps the stored category to its row position, so the highlight
            // appears only when a category was picked earlier.
            adapter.setSelectedItem(adapter.getSelectedItem(club.getSelectedCategory()));
        }
        RecyclerView view = findViewById(R.id.fragment_categories);
        view.setAdapter(adapter);
        // Focus goes to the list so D-pad keys move through the rows at once.
        view.requestFocus();
    }

    /**
     * The pick is kept in OttClub and handed to MainActivity, which shows that category's channels.
     */
    @Override
    public void onListFragmentInteraction(Category item)
    {
        OttClub.getInstance(this).setSelectedCategory(item);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP brings back the MainActivity already in the stack, which gets the intent
        // through onNewIntent, instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("selectedCategory", item);
        startActivity(intent);
        // Finishing keeps Back from returning to the category list.
        finish();
    }
}
