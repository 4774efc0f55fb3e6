/*
 * Shows a list of TV channels in a RecyclerView and keeps one highlighted row, selectedItem, that
 * the D-pad, taps, digit entry and the favorites menu all read and move. Key presses arrive
 * through a listener set when the adapter is attached. Up and down step the highlight with
 * wrap-around, centre reports the highlighted channel to the listener, left opens a popup menu or
 * returns from a description panel, and other keys go to digit entry. Digits build a channel
 * number that a delayed Runnable turns into a jump 800 ms after the last one. Favorites are
 * toggled on the Channel object and stored through CommonDbManager.
 */
package org.cydavo.primetv.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.cydavo.primetv.CategoryActivity;
import org.cydavo.primetv.R;
import org.cydavo.primetv.SettingsActivity;
import org.cydavo.primetv.VideoPlayerActivity;
import org.cydavo.primetv.database.managers.CommonDbManager;
import org.cydavo.primetv.models.Channel;

/**
 * The listener is cast to Context for toasts and checked against VideoPlayerActivity to pick the
 * row layout, so it is expected to be an activity.
 */
public class MyChannelRecyclerViewAdapter extends RecyclerView.Adapter<MyChannelRecyclerViewAdapter.ViewHolder> {

    /**
     * The constructor stores the given list itself, so changes the owner makes to it are read here
     * but need a notify call to be drawn.
     */
    public final List<Channel> channelList;
    /**
     * Index of the highlighted row; onBindViewHolder marks the row at this index as selected, and
     * the key, menu and jump actions all work on it.
     */
    private int selectedItem = 0;
    private final ChannelFragment.OnListFragmentInteractionListener mListener;
    /**
     * Handed over by handleNumKeys so the delayed jump can scroll; it is null until the first key
     * reaches that method.
     */
    private RecyclerView.LayoutManager lm;
    /**
     * Digits typed so far; emptied after each jump attempt, whether it succeeds or not.
     */
    private String enteredChannelNumber = "";
    /**
     * Created on the thread that builds the adapter, so the jump runs on that thread's Looper.
     */
    private Handler handler = new Handler();
    /**
     * Turns the typed number into a 1-based channel position. For example "12" gives index 11:
     * with 12 or more channels row 11 is highlighted, scrolled to and reported, otherwise a toast
     * names the number. An empty buffer (only zeros typed) or a number past int range makes
     * parseInt throw, and the exception is swallowed.
     */
    private Runnable jumpToChannel = new Runnable() {
        @Override
        public void run() {
            try {
                final int jumpNumber = Integer.parseInt(enteredChannelNumber) - 1;
                if (jumpNumber >= 0 && MyChannelRecyclerViewAdapter.this.channelList.size() > 0 && jumpNumber < MyChannelRecyclerViewAdapter.this.channelList.size()) {
                    boolean moved = false;
                    if (jumpNumber >= 0 && jumpNumber < getItemCount()) {
                        selectedItem = jumpNumber;
                        moved = true;
                    } else if (jumpNumber >= getItemCount()) {
                        selectedItem = 0;
                        moved = true;
                    } else if (jumpNumber < 0) {
                        selectedItem = getItemCount() - 1;
                        moved = true;
                    }
                    if (moved) {
                        notifyItemChanged(selectedItem);
                        notifyItemChanged(jumpNumber);
                        // notifyDataSetChanged redraws every row, which also clears the highlight
                        // from the previous row.
                        notifyDataSetChanged();
                        if (lm != null) {
                            lm.scrollToPosition(selectedItem);
                        }
                    }
                    mListener.onListFragmentInteraction(channelList.get(selectedItem));
                } else {
                    showInfo("Канал " + enteredChannelNumber + " не доступен.");
                }

            } catch (Exception ignored) {
            }
            // Runs even after an exception, so the next digit starts a new number.
            enteredChannelNumber = "";
        }
    };
    /**
     * Last toast shown, kept so showInfo can cancel it before showing the next one.
     */
    private Toast toaster = null;

    public MyChannelRecyclerViewAdapter(List<Channel> items, ChannelFragment.OnListFragmentInteractionListener listener) {
        channelList = items;
        mListener = listener;
        selectedItem = 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {

        super.onAttachedToRecyclerView(recyclerView);
        // Brings the highlighted row into view as soon as the list is attached.
        recyclerView.getLayoutManager().scrollToPosition(selectedItem);
        // Only ACTION_DOWN is handled. Returning true consumes the key, and false lets it pass on
        // to other views.
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        return moveSelector(recyclerView.getLayoutManager(), 1, recyclerView);

                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        return moveSelector(recyclerView.getLayoutManager(), -1, recyclerView);

                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // Left first closes the description panel and gives focus back to the
                        // program list. Only when that panel is not showing does it open the menu,
                        // and only if the main_activity view is in the tree; otherwise the key is
                        // not consumed.
                        final ViewGroup root = (ViewGroup) recyclerView.getRootView();
                        View activity = root.findViewById(R.id.main_activity);
                        View tvProgramList = root.findViewById(R.id.tv_program_list);
                        View tvDescription = root.findViewById(R.id.tv_description);
                        if (tvProgramList != null && tvDescription != null && tvDescription.getVisibility() == View.VISIBLE) {
                            tvDescription.setVisibility(View.GONE);
                            tvProgramList.setVisibility(View.VISIBLE);
                            tvProgramList.requestFocus();
                            return true;
                        } else if (activity != null) {
                            // Invisible anchor view so the popup menu opens near the top left corner
                            View marker = new View(view.getContext());
                            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(1, 1);
                            marker.setLayoutParams(lp);
                            marker.setBackgroundColor(Color.TRANSPARENT);
                            // The marker is added to the root so the popup has an on-screen
                            // anchor, and the dismiss listener removes it again.
                            root.addView(marker);
                            marker.setX(0);
                            marker.setY(100);
                            PopupMenu popupMenu = new PopupMenu(view.getContext(), marker);
                            popupMenu.getMenuInflater().inflate(R.menu.popup, popupMenu.getMenu());
                            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                                @Override
                                public void onDismiss(PopupMenu popupMenu) {
                                    root.removeView(marker);
                                }
                            });
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.settings:
                                            Intent intent = new Intent(recyclerView.getContext(), SettingsActivity.class);
                                            // FLAG_ACTIVITY_CLEAR_TOP closes activities above an
                                            // existing instance instead of stacking another copy.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            recyclerView.getContext().startActivity(intent);
                                            break;
                                        case R.id.categories:
                                            intent = new Intent(recyclerView.getContext(), CategoryActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            recyclerView.getContext().startActivity(intent);
                                            break;
                                        case R.id.favorites:
                                            // Acts on the highlighted row, not the row that has
                                            // focus. An empty list has none.
                                            if (channelList.size() > 0)
                                                markAsFavorite(channelList.get(selectedItem), recyclerView.getContext());

                                            break;
                                    }
                                    return true;
                                }
                            });
                            popupMenu.show();
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        // While the description panel is showing, centre is swallowed with no
                        // action.
                        final ViewGroup root = (ViewGroup) recyclerView.getRootView();
                        View tvDescription = root.findViewById(R.id.tv_description);
                        if (tvDescription != null && tvDescription.getVisibility() == View.VISIBLE) {
                            return true;
                        }
                        // With an empty list the key is not consumed, as in moveSelector.
                        if (channelList.size() < 1) {
                            return false;
                        }
                        final Channel channel = channelList.get(selectedItem);
                        mListener.onListFragmentInteraction(channel);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Right is consumed only while the description is visible; otherwise it
                        // falls through to return false.
                        final ViewGroup root = (ViewGroup) recyclerView.getRootView();
                        View tvDescription = root.findViewById(R.id.tv_description);
                        if (tvDescription != null && tvDescription.getVisibility() == View.VISIBLE) {
                            return true;
                        }
                    } else {
                        // Every other key goes to digit entry, with the layout manager passed
                        // along so the delayed jump can scroll.
                        return handleNumKeys(view, keyCode, event, recyclerView.getLayoutManager());
                    }
                }
                return false;
            }
        });
    }

    /**
     * Builds a channel number from the top-row digit keys and the numpad digit keys.
     * Any key routed here cancels a pending jump. Only a digit posts it again, so the jump fires
     * 800 ms after the last digit.
     */
    public boolean handleNumKeys(View view, int keyCode, KeyEvent event, RecyclerView.LayoutManager lm) {
        this.lm = lm;
        boolean success = false;
        handler.removeCallbacks(jumpToChannel);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_NUMPAD_0:
                    // A leading zero is ignored
                    if (!enteredChannelNumber.isEmpty()) {
                        enteredChannelNumber = enteredChannelNumber + "0";
                    }
                    success = true;
                    break;
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_NUMPAD_1:
                    enteredChannelNumber = enteredChannelNumber + "1";
                    success = true;
                    break;
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_NUMPAD_2:
                    enteredChannelNumber = enteredChannelNumber + "2";
                    success = true;
                    break;
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_NUMPAD_3:
                    enteredChannelNumber = enteredChannelNumber + "3";
                    success = true;
                    break;
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_NUMPAD_4:
                    enteredChannelNumber = enteredChannelNumber + "4";
                    success = true;
                    break;
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_NUMPAD_5:
                    enteredChannelNumber = enteredChannelNumber + "5";
                    success = true;
                    break;
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_NUMPAD_6:
                    enteredChannelNumber = enteredChannelNumber + "6";
                    success = true;
                    break;
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_NUMPAD_7:
                    enteredChannelNumber = enteredChannelNumber + "7";
                    success = true;
                    break;
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_NUMPAD_8:
                    enteredChannelNumber = enteredChannelNumber + "8";
                    success = true;
                    break;
                case KeyEvent.KEYCODE_9:
                case KeyEvent.KEYCODE_NUMPAD_9:
                    enteredChannelNumber = enteredChannelNumber + "9";
                    success = true;
                    break;
            }
        }
        // A non-digit key leaves success false, so nothing is posted and false is returned. The
        // pending jump stays cancelled, but the typed digits are kept until the next digit posts a
        // jump again.
        if (success) {
            // Toast.makeText needs a Looper on the calling thread, so one is prepared when absent.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            // Each digit replaces the previous toast with the number typed so far, e.g. "1" and
            // then "12".
            showInfo("Канал " + enteredChannelNumber);
            handler.postDelayed(jumpToChannel, 800);
        }
        return success;
    }

    /**
     * mListener is cast to Context here, so a listener that is not a Context throws
     * ClassCastException.
     */
    private void showInfo(String t) {
        if (toaster != null) {
            toaster.cancel();
        }
        toaster = Toast.makeText((Context) mListener, t, Toast.LENGTH_SHORT);
        toaster.show();
    }

    /**
     * Flips the channel's flag and adds or deletes its database row to match, then redraws only
     * the highlighted row.
     */
    public void markAsFavorite(Channel channel, Context context) {
        CommonDbManager cm = CommonDbManager.getInstance(context);
        if (channel.isFavorite()) {
            channel.setFavorite(false);
            cm.deleteFavorite(channel);
        } else {
            channel.setFavorite(true);
            cm.addFavorite(channel);
        }
        notifyItemChanged(selectedItem);
    }

    /**
     * Steps the highlight by diff with wrap-around: with 5 channels, 4 + 1 gives 5, which wraps to
     * 0, and 0 - 1 gives 4. Returns false on an empty list so the key passes on, and true without
     * moving while the description is showing. After a move the list scrolls to the row and the
     * listener gets the channel.
     */
    private boolean moveSelector(RecyclerView.LayoutManager manager, int diff, RecyclerView recyclerView) {
        if (channelList.size() < 1) {
            return false;
        }
        final ViewGroup root = (ViewGroup) recyclerView.getRootView();
        View tvDescription = root.findViewById(R.id.tv_description);
        if (tvDescription != null && tvDescription.getVisibility() == View.VISIBLE) {
            return true;
        }
        int oldSelected = selectedItem;
        int newSelected = selectedItem + diff;
        boolean moved = false;
        if (newSelected >= 0 && newSelected < getItemCount()) {
            selectedItem = newSelected;
            moved = true;
        } else if (newSelected >= getItemCount()) {
            selectedItem = 0;
            moved = true;
        } else if (newSelected < 0) {
            selectedItem = getItemCount() - 1;
            moved = true;
        }
        if (moved) {
            notifyItemChanged(selectedItem);
            notifyItemChanged(oldSelected);
            notifyDataSetChanged();

            manager.scrollToPosition(selectedItem);
            mListener.onListFragmentInteraction(channelList.get(selectedItem));
            return true;
        }
        return false;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Inside the player the rows use a separate layout; both layouts must contain every id
        // that ViewHolder looks up.
        if (mListener instanceof VideoPlayerActivity) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_channel_player, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_channel, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // setSelected drives the highlight, so a row shows it only when its position equals
        // selectedItem at bind time.
        holder.itemView.setSelected(selectedItem == position);

        holder.mItem = channelList.get(position);
        // Rows are labelled position + 1, the same 1-based numbers that digit entry jumps to.
        holder.name.setText((position + 1) + ". " + channelList.get(position).getName());
        // Every channel needs a current program, since getCurrentProgram() is used here and below
        // without a null check.
        holder.currentProgram.setText(channelList.get(position).getCurrentProgram().getName());
        Glide.with(holder.mView)
                .load("http://ott.watch/images/" + channelList.get(position).getImage())
                .into(holder.image);
        if (channelList.get(position).isFavorite()) {
            holder.favorite.setImageResource(R.drawable.favorite_yes);
        } else {
            holder.favorite.setImageResource(R.drawable.favorite_no);
        }
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time because the position captured at bind can be
                // out of date after items move.
                int position = holder.getAdapterPosition();
                // No position while the list is being refreshed, so the tap is dropped.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Channel channel = channelList.get(position);
                // These calls only schedule a rebind, which happens after selectedItem is updated
                // below, so the tapped row is drawn highlighted and the old one plain.
                notifyItemChanged(position);
                notifyItemChanged(selectedItem);
                selectedItem = position;
                mListener.onListFragmentInteraction(channel);
            }
        });
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Channel item = channelList.get(position);
                markAsFavorite(item, view.getContext());
                // markAsFavorite redraws the highlighted row, so the tapped row, which may be a
                // different one, is redrawn here.
                notifyItemChanged(position);
            }
        });

        Calendar begin = Calendar.getInstance(TimeZone.getDefault());
        Calendar end = Calendar.getInstance(TimeZone.getDefault());
        // Program times are seconds since the epoch, scaled to milliseconds. They are shown as
        // 24-hour HH:mm in the device time zone; for example 3600 reads 01:00 in UTC.
        begin.setTimeInMillis(holder.mItem.getCurrentProgram().getBegin() * 1000L);
        end.setTimeInMillis(holder.mItem.getCurrentProgram().getEnd() * 1000L);
        holder.begin.setText(DateFormat.format("HH:mm", begin).toString());
        holder.end.setText(DateFormat.format("HH:mm", end).toString());
        // The tint is applied to the progress drawable on each bind, and the progress value is
        // taken directly from the current program.
        holder.progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#ff5959"), PorterDuff.Mode.SRC_IN);
        holder.progressBar.setProgress(holder.mItem.getCurrentProgram().getProgress());
    }

    public int getSelectedPosition() {
        return selectedItem;
    }

    public Channel getSelectedChannel() {
        // Throws IndexOutOfBoundsException on an empty list, so callers must check the list first.
        return channelList.get(getSelectedPosition());
    }

    public int getPositionForChannel(Channel channel) {
        // indexOf compares with equals and returns -1 when the channel is not in the list.
        return channelList.indexOf(channel);
    }

    public void setSelectedItem(int newSelected) {
        // An index at or past the end, or any index on an empty list, is ignored. Only the field
        // changes, so callers must notify the adapter for the highlight to be redrawn.
        if (channelList.size() > newSelected && channelList.size() != 0) {
            selectedItem = newSelected;
        }
    }

    /**
     * Matches by id rather than equals, so a separate Channel object with the same id is found.
     * Returns 0 when no id matches, which points at the first row.
     */
    public int getSelectedItem(Channel channel) {
        for (Channel ch : channelList) {
            if (ch.getId() == channel.getId()) {
                return getPositionForChannel(ch);
            }
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return channelList.size();
    }

    /**
     * Looks up the row's child views once so binding does not search the tree each time; mItem is
     * filled in by onBindViewHolder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView name;
        public ImageView image;
        public TextView currentProgram;
        public ImageView favorite;
        public Channel mItem;
        public TextView begin;
        public TextView end;
        public ProgressBar progressBar;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            name = view.findViewById(R.id.name);
            image = view.findViewById(R.id.image);
            currentProgram = view.findViewById(R.id.currentProgram);
            favorite = view.findViewById(R.id.favorite);
            begin = view.findViewById(R.id.begin);
            end = view.findViewById(R.id.end);
            progressBar = view.findViewById(R.id.progress);
        }

        @Override
        public String toString() {
            // Adds the displayed label, such as "3. Name", to the default text.
            return super.toString() + " '" + name.getText() + "'";
        }
    }
}
