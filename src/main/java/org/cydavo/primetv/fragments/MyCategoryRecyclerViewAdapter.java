/*
 * A RecyclerView adapter that shows a list of categories and keeps one row marked as selected,
 * moved by D-pad keys sent to the attached RecyclerView. Up and down keys shift the selected index
 * with wraparound, rebind the rows so the selected one shows as selected, and scroll to it.
 * Pressing center or clicking a row passes the category to the listener. The row layout depends on
 * whether the listener is a VideoPlayerActivity. Callers can restore the selection by position or
 * by matching category id.
 */
package org.cydavo.primetv.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.cydavo.primetv.R;
import org.cydavo.primetv.VideoPlayerActivity;
import org.cydavo.primetv.models.Category;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Category} and makes a call to the
 * specified {@link CategoryFragment.OnListFragmentInteractionListener}.
 */
public class MyCategoryRecyclerViewAdapter extends RecyclerView.Adapter<MyCategoryRecyclerViewAdapter.ViewHolder> {

    private final List<Category> categories;
    private final CategoryFragment.OnListFragmentInteractionListener mListener;

    /**
     * Position in categories of the highlighted row; it starts at the first row.
     */
    private int selectedCategory = 0;

    public MyCategoryRecyclerViewAdapter(List<Category> items, CategoryFragment.OnListFragmentInteractionListener listener) {
        categories = items;
        mListener = listener;

    }

    /**
     * Adds direction (+1 for down, -1 for up) to the selection and wraps at either end: with 5
     * categories, 4 + 1 = 5 becomes 0 and 0 - 1 = -1 becomes 4. Returning true tells the key
     * listener to consume the key.
     */
    private boolean moveSelector(RecyclerView.LayoutManager lm, int direction, RecyclerView rv){
        boolean moved = false;
        // With no categories there is nothing to select, so the key is reported as unhandled.
        if(categories.size() < 1){
            return false;
        }
        int previousCategory = selectedCategory;
        int targetCategory = selectedCategory + direction;
        if (targetCategory >= 0 && targetCategory < getItemCount()){
            selectedCategory = targetCategory;
            moved = true;
        }else if(targetCategory >= getItemCount()){
            selectedCategory = 0;
            moved = true;
        }else if (targetCategory < 0){
            // No more category scroll to bottom of the list
            selectedCategory = getItemCount() - 1;
            moved = true;
        }

        if(moved) {
            // Notifying the old and new rows and then the whole data set makes onBindViewHolder
            // run again, which recomputes each row's selected state.
            notifyItemChanged(selectedCategory);
            notifyItemChanged(previousCategory);
            notifyDataSetChanged();
            lm.scrollToPosition(selectedCategory);

        }
        return moved;
    }



    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The listener goes on the RecyclerView itself and acts only on ACTION_DOWN, so key-up
        // events fall through and return false.
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction()==KeyEvent.ACTION_DOWN){
                    if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
                        return moveSelector(recyclerView.getLayoutManager(),1, recyclerView);
                    }else if(keyCode == KeyEvent.KEYCODE_DPAD_UP ){
                        return moveSelector(recyclerView.getLayoutManager(), -1, recyclerView);
                    }else if( keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
                        Category category = categories.get(selectedCategory);
                        if (null != mListener) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.
                            mListener.onListFragmentInteraction(category);
                            return true;
                        }
                    } else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
                        // Left and right are consumed without any action, so no other handler
                        // receives them.
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Rows use a different layout when the listener is the video player screen.
        if(mListener instanceof VideoPlayerActivity) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_category_player, parent, false);

        }else{
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_category, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.category = categories.get(position);
        // The highlight comes from the view's selected state, matched against selectedCategory on
        // every bind.
        holder.mView.setSelected(selectedCategory == position);
        // The concatenation with an empty string always yields a String, even when the name is
        // null.
        holder.mContentView.setText(holder.category.getName()+"");

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.category);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public int getPositionForCategory(Category category){
        // indexOf compares with equals and returns -1 when the category is not in the list.
        return categories.indexOf(category);
    }

    public void setSelectedItem(int id){
        // The id is treated as a position and is ignored when it is not below the list size.
        if(categories.size() > id && categories.size() != 0){
            selectedCategory = id;
        }
    }

    /**
     * Looks up by getId rather than equals: with ids [3, 7, 9] and a category of id 7, the result
     * is 1. It returns 0 when nothing matches, falling back to the first row.
     */
    public int getSelectedItem(Category category){
        for (Category item: categories) {
            if(item.getId() == category.getId()){
                return getPositionForCategory(item);
            }
        }
        return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public Category category;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
