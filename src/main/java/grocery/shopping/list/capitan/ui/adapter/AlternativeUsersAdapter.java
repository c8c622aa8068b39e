/*
 * Shows a group's members and the other users as one swipeable RecyclerView list with two headed
 * sections. When addedUsers is empty, only the all-users header and its rows appear. Otherwise the
 * added-users header and rows come first, followed by the all-users header and rows.
 * getItemViewType, getArrayPosition and getItemCount share this layout and must change together.
 * Tapping an all-users row adds that user to the group, and swiping an added-user row either way
 * removes them from it.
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
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.model.User;
import grocery.shopping.list.capitan.backend.database.model.UserGroup;
import grocery.shopping.list.capitan.ui.adapter.smart.collections.OnCollectionChange;
import grocery.shopping.list.capitan.ui.adapter.smart.collections.UsersArrayList;

public class AlternativeUsersAdapter
        extends RecyclerView.Adapter<AlternativeUsersAdapter.MyViewHolder>
        implements SwipeableItemAdapter<AlternativeUsersAdapter.MyViewHolder> {
    private static final String TAG = "UsersAdapter";


    /**
     * Section layout expressed as view types; header rows carry no user and map to array position
     * -1.
     */
    private static final int VIEW_TYPE_HEADER_ADDED_USERS = 0;
    private static final int VIEW_TYPE_ADDED_USERS = 1;
    private static final int VIEW_TYPE_HEADER_ALL_USERS = 2;
    private static final int VIEW_TYPE_ALL_USERS = 3;

    /**
     * Callbacks to the host; onItemRemoved receives the adapter position of a row swiped out of
     * the group.
     */
    public interface EventListener {
        void onItemRemoved(int position);

        void onItemPinned(int position);

        void onItemViewClicked(View v, boolean pinned);
    }

    /**
     * Serves both headers and user rows; headers use only mTextView.
     */
    public static class MyViewHolder extends AbstractSwipeableItemViewHolder {
        public RelativeLayout mContainer;
        public TextView mTextView;
        public ImageView leftDelete, rightDelete;
        public CircleImageView imageView;


            public MyViewHolder(View v) {
                super(v);
                mContainer = (RelativeLayout) v.findViewById(R.id.container);
                mTextView = (TextView) v.findViewById(R.id.userName);
                imageView = (CircleImageView) v.findViewById(R.id.imgUserAvatar);
                rightDelete = (ImageView) v.findViewById(R.id.image_deleteRight);
                leftDelete = (ImageView) v.findViewById(R.id.image_deleteLeft);
            }
        /**
         * mContainer is the view the swipe library moves.
         */
        @Override
        public View getSwipeableContainerView() {
            return mContainer;
        }
    }

    private EventListener mEventListener;
    private UsersArrayList addedUsers;
    private UsersArrayList allUsers;
    private UserGroup group;
    private View.OnClickListener mItemViewOnClickListener;
    private View.OnClickListener mSwipeableViewContainerOnClickListener;

    private boolean isDeleted = false;

    public AlternativeUsersAdapter(@Nullable UserGroup group) {

        addedUsers = new UsersArrayList(group);
        allUsers = new UsersArrayList(group, true);
        this.group = group;

        // Only addedUsers is observed here: each of its changes redraws every row, which also
        // shifts the all-users section.
        addedUsers.setOnCollectionChangeListener(new OnCollectionChange() {
            @Override
            public void onCollectionChange() {
                AlternativeUsersAdapter.this.notifyDataSetChanged();
            }
        });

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

        // SwipeableItemAdapter requires stable ID, and also
        // have to implement the getItemId() method appropriately.
        setHasStableIds(true);
    }

    /**
     * Reports the tapped view itself as pinned.
     */
    private void onItemViewClick(View v) {
        if (mEventListener != null) {
            mEventListener.onItemViewClicked(v, true); // true --- pinned
        }
    }

    /**
     * Reports a tap as not pinned, passing the row's item view found from the tapped child.
     */
    private void onSwipeableViewContainerClick(View v) {
        if (mEventListener != null) {
            mEventListener.onItemViewClicked(RecyclerViewAdapterUtils.getParentViewHolderItemView(v), false); // false --- not pinned
        }
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the stable ID the swipe library needs.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // With n added users: position 0 is a header, 1..n are added rows, n+1 is the second
        // header, and anything above is an all-users row. If either list is null the type is -1,
        // which onCreateViewHolder inflates as a user row.
        if ((allUsers != null) & (addedUsers != null)) {
            if (addedUsers.isEmpty()) {
                if (position == 0) {
                    return VIEW_TYPE_HEADER_ALL_USERS;
                }
                else if (position > 0) {
                    return VIEW_TYPE_ALL_USERS;
                }
            }
            else {
                if (position == 0) {
                    return VIEW_TYPE_HEADER_ADDED_USERS;
                }
                else if ((position > 0) && (position <= addedUsers.size())) {
                    return VIEW_TYPE_ADDED_USERS;
                }
                else if (position == addedUsers.size() + 1) {
                    return VIEW_TYPE_HEADER_ALL_USERS;
                }
                else if (position > addedUsers.size() + 1) {
                    return VIEW_TYPE_ALL_USERS;
                }
            }
        }
        return -1;
    }

    /**
     * Turns an adapter position into an index in its section's list, giving -1 for a header and -2
     * when a list is null. With two added users, position 2 gives addedUsers index 1, position 3
     * is the header, and position 4 gives allUsers index 0 (4 - 2 - 2). With none added, position
     * 1 gives allUsers index 0.
     */
    private int getArrayPosition(int position) {
        if ((allUsers != null) & (addedUsers != null)) {
            if (addedUsers.isEmpty()) {
                if (position == 0) {
                    return -1;
                }
                else if (position > 0) {
                    return position - 1;
                }
            }
            else {
                if (position == 0) {
                    return -1;
                }
                else if ((position > 0) && (position <= addedUsers.size())) {
                    return position - 1;
                }
                else if (position == addedUsers.size() + 1) {
                    return -1;
                }
                else if (position > addedUsers.size() + 1) {
                    return position - addedUsers.size() - 2;
                }
            }
        }
        return -2;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final int layout;

        // Both header types share item_user_header and both user types share item_user; unknown
        // types fall back to item_user.
        switch (viewType) {
            case VIEW_TYPE_HEADER_ADDED_USERS:
                layout = R.layout.item_user_header;
                break;
            case VIEW_TYPE_HEADER_ALL_USERS:
                layout = R.layout.item_user_header;
                break;
            case VIEW_TYPE_ADDED_USERS:
                layout = R.layout.item_user;
                break;
            case VIEW_TYPE_ALL_USERS:
                layout = R.layout.item_user;
                break;
            default:
                layout = R.layout.item_user;
        }

        final View v = inflater.inflate(layout, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
       // Each branch keys off the holder's view type, so each index is read from the list its
       // section belongs to.
       if (holder.getItemViewType() == VIEW_TYPE_ALL_USERS) {
           final User user = allUsers.get(getArrayPosition(position));
           holder.mContainer.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   // Only adds to the group; this adapter redraws solely through the addedUsers
                   // change listener.
                   if (group == null){
                       Log.d(TAG,"group is null");
                   } else if (user == null) {
                       Log.d(TAG,"user is null");
                   } else {
                       group.add(user);
                   }

               }
           });
           holder.mTextView.setText(user.name);
       }
        if (holder.getItemViewType() == VIEW_TYPE_ADDED_USERS) {
            final User user = addedUsers.get(getArrayPosition(position));
            holder.mTextView.setText(user.name);
        }
        if (holder.getItemViewType() == VIEW_TYPE_HEADER_ALL_USERS) {
            holder.mTextView.setText(R.string.title_share_list_with);
        }
        if (holder.getItemViewType() == VIEW_TYPE_HEADER_ADDED_USERS) {
            holder.mTextView.setText(R.string.title_shared_list);
        }
        // Resets any slide left on a recycled holder so every bound row starts unswiped.
        holder.setSwipeItemHorizontalSlideAmount(0);

    }


    @Override
    public int getItemCount() {
        // One header when nobody is added, two otherwise, matching getItemViewType: 2 added and 3
        // others give 7 rows.
        return addedUsers.isEmpty() ? allUsers.size() + 1 : addedUsers.size() + allUsers.size() + 2;

    }

    @Override
    public int onGetSwipeReactionType(MyViewHolder holder, int position, int x, int y) {
        // Only added-user rows can be swiped, in either horizontal direction; headers and
        // all-users rows stay put.
        if (holder.getItemViewType() == VIEW_TYPE_ADDED_USERS) {
            return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
        } else {
            return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
        }
    }


    @Override
    public void onSetSwipeBackground(MyViewHolder holder, int position, int type) {
        // Types other than the three handled leave 0, which clears the background; both swipe
        // directions use the same color.
        int bgRes = 0;
        switch (type) {
            case SwipeableItemConstants.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bgRes = R.color.bg_swipe_item_neutral;
                break;
            case SwipeableItemConstants.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgRes = R.color.bg_swipe_item_right;
                break;
            case SwipeableItemConstants.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                bgRes = R.color.bg_swipe_item_right;
                break;
            default:
                break;
        }

        holder.itemView.setBackgroundResource(bgRes);
    }

    @Override
    public SwipeResultAction onSwipeItem(MyViewHolder holder, final int position, int result) {
        Log.d(TAG, "onSwipeItem(position = " + position + ", result = " + result + ")");

        switch (result) {
            // swipe either way -- remove from the group
            case SwipeableItemConstants.RESULT_SWIPED_LEFT:
                holder.rightDelete.setVisibility(View.VISIBLE);
                holder.leftDelete.setVisibility(View.GONE);

                break;
            case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
                holder.rightDelete.setVisibility(View.GONE);
                holder.leftDelete.setVisibility(View.VISIBLE);

                break;
            // other --- do nothing

            case SwipeableItemConstants.RESULT_CANCELED:
            // A cancelled or unknown result returns the row to place without touching the group.
            default:
                return new SwipeResultActionDefault();
        }
        // Leaves the row at its swiped-out position and, when the library performs the action,
        // removes the user from the group.
        return new SwipeResultActionMoveToSwipedDirection() {
            @Override
            protected void onPerformAction() {
                super.onPerformAction();
                // The index is recomputed from the position captured at swipe time, using the
                // section layout as it is when the action runs; the listener is told only after
                // the group change.
                User user = addedUsers.get(getArrayPosition(position));
                group.remove(user);
                if (mEventListener != null) {
                    mEventListener.onItemRemoved(position);
                }
            }
        };

    }


    public EventListener getEventListener() {
        return mEventListener;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

}
