package org.cydavo.primetv.fragments;

import org.cydavo.primetv.models.Channel;

/**
 * Holds the callback that MyChannelRecyclerViewAdapter reports to; the activities bind the list.
 */
public class ChannelFragment {

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Channel item);
    }
}
