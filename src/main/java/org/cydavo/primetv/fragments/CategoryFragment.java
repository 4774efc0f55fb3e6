package org.cydavo.primetv.fragments;

import org.cydavo.primetv.models.Category;

/**
 * Holds the callback that MyCategoryRecyclerViewAdapter reports to; the activities bind the list.
 */
public class CategoryFragment {

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Category item);
    }
}
