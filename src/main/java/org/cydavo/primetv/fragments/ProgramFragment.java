package org.cydavo.primetv.fragments;

import org.cydavo.primetv.models.Program;

/**
 * Holds the callback that MyProgramRecyclerViewAdapter reports to; the activities bind the list.
 */
public class ProgramFragment {

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Program item);

        void onTvProgramList(Program program);
    }
}
