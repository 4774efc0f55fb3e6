/*
 * Shows a channel's program guide as a list in which one row is selected at a time. The
 * constructor picks the program now on air and reports it to the listener. Each row is bound with
 * its name, start time, a day header where the day changes and an archive marker. Touch or D-pad
 * keys move the selection, and each move rebinds the old and new rows and reports the new program
 * to the same listener. Program begin and end values are epoch seconds, compared against the
 * current time divided by 1000.
 */
package org.cydavo.primetv.fragments;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.cydavo.primetv.R;
import org.cydavo.primetv.VideoPlayerActivity;
import org.cydavo.primetv.models.Channel;
import org.cydavo.primetv.models.Program;

public class MyProgramRecyclerViewAdapter extends RecyclerView.Adapter<MyProgramRecyclerViewAdapter.ViewHolder> {

    private final List<Program> programList;
    private ProgramFragment.OnListFragmentInteractionListener mListener;
    /**
     * Index into programList of the highlighted row; it stays 0 when no program is on air, and it
     * is shown only through itemView.setSelected during binding.
     */
    private int selectedItem = 0;
    /**
     * Read once at construction, so every row of this adapter is formatted and compared by day in
     * the same zone.
     */
    private TimeZone defaultTimeZone = TimeZone.getDefault();
    private RecyclerView.LayoutManager layoutManager;
    private Channel selectedChannel;

    public MyProgramRecyclerViewAdapter(List<Program> items, RecyclerView.LayoutManager layoutManager, Channel selectedChannel, ProgramFragment.OnListFragmentInteractionListener listener) {
        programList = items;
        this.layoutManager = layoutManager;
        this.selectedChannel = selectedChannel;
        mListener = listener;
        int i = 0;
        boolean isSelected = false;
        // The first program whose begin is at or before now and whose end is after now wins, so a
        // program ending exactly now is skipped. The listener is called from inside the
        // constructor, so it must not be null, and it receives null when nothing is on air.
        for(Program program: items) {
            // select the program that is currently on air
            if(program.getBegin() <= System.currentTimeMillis() / 1000 && program.getEnd() > System.currentTimeMillis() / 1000) {
                selectedItem = i;
                isSelected = true;
                mListener.onListFragmentInteraction(getSelectedProgram());
                break;
            }
            i++;
        }
        if(!isSelected) {
            mListener.onListFragmentInteraction(null);
        }
    }

    public Program getProgramAtPosition(int position) {
        return programList.get(position);
    }

    /**
     * Throws on an empty list, since selectedItem is 0 then; the key handlers check getItemCount
     * before calling it.
     */
    public Program getSelectedProgram() {
        return programList.get(selectedItem);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewInflate;
        // Rows hosted by VideoPlayerActivity use a separate layout, and both layouts must provide
        // the four view ids the ViewHolder looks up.
        if(mListener instanceof VideoPlayerActivity) {
            viewInflate = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_program_player, parent, false);
        } else {
            viewInflate = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_program, parent, false);
        }
        return new ViewHolder(viewInflate);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = programList.get(position);
        // Overwrites the tag set in the ViewHolder constructor with the bound position, e.g.
        // "program-5" for the sixth row.
        holder.view.setTag("program-" + position);
        holder.nameView.setText(programList.get(position).getName());
        // Rows are recycled, so the selected state is reset on every bind, not only set on the
        // selected row.
        holder.itemView.setSelected(position == selectedItem);

        Calendar now = Calendar.getInstance(defaultTimeZone);

        Calendar startProgramCalendar = Calendar.getInstance(defaultTimeZone);
        startProgramCalendar.setTimeInMillis(programList.get(position).getBegin() * 1000L);
        String date = DateFormat.format(" dd. MMMM", startProgramCalendar).toString();

        String startTimeProgram = DateFormat.format("HH:mm", startProgramCalendar).toString();
        holder.startTimeView.setText(startTimeProgram);

        Calendar prevProgramCalendar = Calendar.getInstance(defaultTimeZone);
        String previousDate = "";
        if(position > 0) {
            prevProgramCalendar.setTimeInMillis(getProgramAtPosition(position - 1).getBegin() * 1000L);
            previousDate = DateFormat.format(" dd. MMMM", prevProgramCalendar).toString();
        }

        // show the date header only on the first program of each day
        if(position == 0 || !date.equals(previousDate)) {
            // Local calendar days are compared, so on the 1st a program on the last day of the
            // month before is labelled "Вчера," and one on the 2nd "Завтра,".
            long nowDate = (now.getTimeInMillis() + defaultTimeZone.getOffset(now.getTimeInMillis())) / DateUtils.DAY_IN_MILLIS;
            // Adding the zone offset before dividing by a day's milliseconds gives a local day
            // number, e.g. 23:30 UTC with an offset of +3 hours is 02:30 local and lands one day
            // later than its UTC date.
            long programDate = (startProgramCalendar.getTimeInMillis() + defaultTimeZone.getOffset(startProgramCalendar.getTimeInMillis())) / DateUtils.DAY_IN_MILLIS;
            String relativeDate = "";
            if(nowDate == programDate) {
                relativeDate += " Сегодня,";
            } else if(nowDate - 1 == programDate) {
                relativeDate += " Вчера,";
            } else if(nowDate + 1 == programDate) {
                relativeDate += " Завтра,";
            }

            holder.date.setVisibility(View.VISIBLE);
            holder.date.setText(relativeDate + date);
        } else {
            holder.date.setVisibility(View.GONE);
        }

        // The archive icon shows only when the channel has an archive and the program has already
        // begun; INVISIBLE keeps the icon's space in the row, unlike GONE for the date header.
        if(selectedChannel.hasArchive() && programList.get(position).getBegin() <= System.currentTimeMillis() / 1000) {
            holder.archiveView.setVisibility(View.VISIBLE);
        } else {
            holder.archiveView.setVisibility(View.INVISIBLE);
        }

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because the position captured at bind time
                // can be stale once items move.
                int position = holder.getAdapterPosition();
                // Notifying both the old and the new row makes the old one lose and the new one
                // gain its highlight when rebound.
                notifyItemChanged(selectedItem);
                selectedItem = position;
                notifyItemChanged(position);
                Program item = programList.get(position);
                mListener.onListFragmentInteraction(item);
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // On attach the list is scrolled to the selected row and every row is rebound so the
        // highlight appears.
        if(programList.size() > 0 && programList.size() > selectedItem) {
            if(programList.size() > selectedItem + 4) {
                layoutManager.scrollToPosition(selectedItem);
            } else {
                layoutManager.scrollToPosition(selectedItem);
            }
            notifyDataSetChanged();
            notifyItemChanged(selectedItem);
        }

        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // DOWN and UP move the selection by one row, CENTER reports the selected program
                // again and RIGHT passes it to onTvProgramList.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        return moveSelector(recyclerView.getLayoutManager(), 1, recyclerView);
                    } else if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        return moveSelector(recyclerView.getLayoutManager(), -1, recyclerView);
                    } else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        if(getItemCount() > 0) {
                            mListener.onListFragmentInteraction(getSelectedProgram());
                        }
                        return true;
                    } else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if(getItemCount() > 0) {
                            mListener.onTvProgramList(getSelectedProgram());
                        }
                        return true;
                    }
                }
                return false; // return false if you want any parent views to handle this event.
            }
        });
    }

    /**
     * Moves the selection by value rows, 1 or -1 from the key handler, and returns false when the
     * target leaves the list so the key event is not consumed, e.g. UP on row 0 targets -1 and
     * changes nothing. On success it rebinds both rows, scrolls the target into view and reports
     * the new program.
     */
    private boolean moveSelector(RecyclerView.LayoutManager lm, int value, RecyclerView view) {
        boolean handled = false;
        int count = getItemCount();
        if(count < 1) return handled;

        int targetPosition = selectedItem + value;
        if(targetPosition >= 0 && targetPosition < getItemCount()) {
            notifyItemChanged(selectedItem);
            selectedItem = targetPosition;
            notifyItemChanged(targetPosition);
            lm.scrollToPosition(selectedItem);
            handled = true;
            mListener.onListFragmentInteraction(getSelectedProgram());
        }
        return handled;
    }

    @Override
    public int getItemCount() {
        return programList.size();
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Holds a row's views, looked up once per inflated row; mItem is the program last bound to it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView nameView;
        public final TextView startTimeView;
        public final TextView date;
        public final ImageView archiveView;
        public Program mItem;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            view.setTag("program-" + getAdapterPosition());
            nameView = view.findViewById(R.id.programName);
            startTimeView = view.findViewById(R.id.startTimeProgram);
            date = view.findViewById(R.id.date);
            archiveView = view.findViewById(R.id.archive);
        }
    }
}
