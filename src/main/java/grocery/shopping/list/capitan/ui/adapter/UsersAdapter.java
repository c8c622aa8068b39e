/*
 * Shows a live list of users as swipeable RecyclerView rows for the advrecyclerview swipe manager.
 * A UsersArrayList reloads itself from the database, and the change listener set in the
 * constructor then redraws every row and reports the new size to an optional EventListener.
 * Swiping is allowed only while isSwipable is true. A horizontal swipe in either direction removes
 * that user from the stored group and reports the position. destroy should be called when the
 * adapter is dropped, so the list stops observing the database.
 */
package grocery.shopping.list.capitan.ui.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.ui.adapter.smart.collections.OnCollectionChange;
import grocery.shopping.list.capitan.ui.adapter.smart.collections.UsersArrayList;

/**
 * Adapter to show users
 */
public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.MyViewHolder>
        implements SwipeableItemAdapter<UsersAdapter.MyViewHolder> {

    private static final String TAG = "UsersAdapter";
    /**
     * Source of the rows. Only its own reload, triggered by database changes, edits it; this
     * adapter never adds or removes items directly.
     */
    private UsersArrayList usersList;
    private View.OnClickListener mItemViewOnClickListener;
    private View.OnClickListener mSwipeableViewContainerOnClickListener;
    private EventListener mEventListener;
    /**
     * Starts true. The one-argument constructor clears it when the group is null, and the second
     * constructor or setItemSwiping can set it again.
     */
    private boolean isSwipable = true;
    private boolean isDeleted = false;
    /**
     * Group that swiped users are removed from in onSwipeItem; it stays null when the one-argument
     * constructor is given null.
     */
    private UserGroup group;

    /**
     * Loads the users of the group, or every user when the group is null, and wires the reload
     * callback before any rows are bound.
     */
    public UsersAdapter(@Nullable UserGroup group) {
        usersList = new UsersArrayList(group);
        // After each reload the whole list is redrawn, because the reload replaces every item and
        // no finer change information exists; the listener then receives the new size.
        usersList.setOnCollectionChangeListener(new OnCollectionChange() {
            @Override
            public void onCollectionChange() {
                notifyDataSetChanged();
                if (mEventListener != null)
                    mEventListener.onListUpdated(usersList.size());
            }
        });

        // Without a group there is nothing to remove a swiped user from, so swiping is turned off.
        if(group == null)
            isSwipable = false;
        else
            this.group = group;

        // Both click listeners only forward to the EventListener. They do nothing while no
        // listener is set.
        mItemViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemViewClick(v);
            }
        };
        mSwipeableViewContainerOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwipeableViewContainerClick(v);
            }
        };

        // The ids come from getItemId below, so each row's id is its current position.
        setHasStableIds(true);
    }

    /**
     * Delegates with null, so the list holds every user and swiping starts off. The given group
     * and flag then replace those values, but the list is not reloaded for that group.
     */
    public UsersAdapter(@Nullable UserGroup group, boolean isSwipable) {
        this(null);
        this.group = group;
        this.isSwipable = isSwipable;
    }

    private void onItemViewClick(View v) {
        if (mEventListener != null) {
            mEventListener.onItemViewClicked(v, true); // true --- item view. View "v" therefore is a BoundItem View
        }
    }

    private void onSwipeableViewContainerClick(View v) {
        if (mEventListener != null) {
            // getParentViewHolderItemView walks up from the clicked container to the row's item
            // view, so the listener gets the whole row; false marks a click on the swipeable
            // container.
            mEventListener.onItemViewClicked(RecyclerViewAdapterUtils.getParentViewHolderItemView(v), false); // false --- swipeable view
        }
    }

    @Override
    public long getItemId(int position) {
        // The id equals the adapter position. For example, the third row has id 2 whichever user
        // it shows.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type, so every row is inflated from item_user.
        return 0;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final View v = inflater.inflate(R.layout.item_user, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        User user = usersList.get(position);

        holder.mTextView.setText(user.getVisualName());
        // Resets the slide to 0 so a recycled holder that was left partly swiped is shown closed.
        holder.setSwipeItemHorizontalSlideAmount(0);
        holder.imageView.setImageResource(user.getAvatarId());
    }

    public User getItem(int position) {
        return usersList.get(position);
    }

    @Override
    public int getItemCount() {
        return usersList.size();
    }

    @Override
    public int onGetSwipeReactionType(MyViewHolder holder, int position, int x, int y) {
        // Rows never react to vertical swipes. Horizontal swipes in both directions are allowed
        // only while isSwipable is true.
        if(!isSwipable)
            return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
        else
            return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
    }

    @Override
    public void onSetSwipeBackground(MyViewHolder holder, int position, int type) {
        // Other types leave bgRes at 0, which clears the background.
        int bgRes = 0;
        // Unlisted types leave bgRes at 0, as the comment above notes.
        switch (type) {
            // neutral background
            case SwipeableItemConstants.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bgRes = R.color.bg_swipe_item_neutral;
                break;
            // left swipe background
            case SwipeableItemConstants.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgRes = R.color.bg_swipe_item_right;
                break;
            // right swipe background
            case SwipeableItemConstants.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bgRes = R.color.bg_swipe_item_right;
                break;
        }
        holder.itemView.setBackgroundResource(bgRes);
    }

    @Override
    public SwipeResultAction onSwipeItem(final MyViewHolder holder, final int position, int result) {
        Log.d(TAG, "onSwipeItem(position = " + position + ", result = " + result + ")");

        switch (result) {
            // swipe left --- remove
            case SwipeableItemConstants.RESULT_SWIPED_LEFT:
                // Both swipe directions show the left delete icon and hide the right one.
                holder.rightDelete.setVisibility(View.GONE);
                holder.leftDelete.setVisibility(View.VISIBLE);
                // The library calls onPerformAction once the swipe has finished, after this method
                // returns.
                return new SwipeResultActionRemoveItem() {
                    @Override
                    protected void onPerformAction() {
                        super.onPerformAction();

                        // The row removal is animated first. usersList is not edited here, so
                        // reading it by the same position returns the swiped user.
                        notifyItemRemoved(position);

                        // The user is read by position for each of the two group calls, and only
                        // then is the listener told the position.
                        group.remove(usersList.get(position));
                        group.eventRemoveUser(usersList.get(position));
                        if (mEventListener != null) {
                            mEventListener.onItemRemoved(position);
                        }
                    }
                };
            // swipe right --- remove
            case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
                holder.rightDelete.setVisibility(View.GONE);
                holder.leftDelete.setVisibility(View.VISIBLE);
                return new SwipeResultActionRemoveItem() {
                    @Override
                    protected void onPerformAction() {
                        super.onPerformAction();

                        notifyItemRemoved(position);

                        group.remove(usersList.get(position));
                        group.eventRemoveUser(usersList.get(position));
                        if (mEventListener != null) {
                            mEventListener.onItemRemoved(position);
                        }
                    }
                };
            // Any other result, such as a cancelled swipe, returns the default action, and nothing
            // is removed.
            default:
                return new SwipeResultActionDefault();
        }
    }


    public EventListener getEventListener() {
        return mEventListener;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    /**
     * Rebinding every row applies the new swipe setting and also resets each row's slide to 0 in
     * onBindViewHolder.
     */
    public void setItemSwiping(boolean isSwipable){
        this.isSwipable = isSwipable;
        notifyDataSetChanged();
    }

    /**
     * Callbacks from this adapter. onItemRemoved gets the swiped position, onItemViewClicked gets
     * a row view with true for the item view and false for the swipeable container, and
     * onListUpdated gets the size after each reload.
     */
    public interface EventListener {
        void onItemRemoved(int position);

        void onItemViewClicked(View v, boolean pinned);

        void onItemPinned(int position);

        void onListUpdated(int size);
    }

    /**
     * Looks up the item_user views once per holder. mContainer is the part that slides.
     */
    public static class MyViewHolder extends AbstractSwipeableItemViewHolder {
        public RelativeLayout mContainer;
        public TextView mTextView;
        public CircleImageView imageView;
        public ImageView rightDelete;
        public ImageView leftDelete;

        public MyViewHolder(View v) {
            super(v);
            mContainer = (RelativeLayout) v.findViewById(R.id.container);
            mTextView = (TextView) v.findViewById(R.id.userName);
            imageView = (CircleImageView) v.findViewById(R.id.imgUserAvatar);
            rightDelete = (ImageView) v.findViewById(R.id.image_deleteRight);
            leftDelete = (ImageView) v.findViewById(R.id.image_deleteLeft);
        }

        @Override
        public View getSwipeableContainerView() {
            // The library moves this container rather than the whole item view, so the background
            // set in onSetSwipeBackground shows behind it during a swipe.
            return mContainer;
        }
    }

    /**
     * Releases the users' observer; call when the adapter is no longer used.
     */
    public void destroy() {
        // After this call the list no longer reloads, so the rows stop following database changes.
        usersList.unregister();
    }
}
