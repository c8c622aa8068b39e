/*
 * Shows a shopping list as expandable groups, one per EntityOrder in categoryOrders (a category,
 * or the special group of checked products), with that group's products as children that are
 * queried from the database on every count and bind. When the user expands or collapses a group,
 * the flag is saved on its EntityOrder and an update event is queued with the list's first
 * category priority. Dragging a group rewrites priorities and reloads the orders. Swiping a
 * product right deletes it, and swiping left pins it to show its edit button. updateCategoryCursor
 * reloads categoryOrders on a worker thread but replaces it on the main thread, and
 * expandCategories then reapplies each group's saved expand state.
 */
package grocery.shopping.list.capitan.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.google.common.base.Strings;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableDraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableSwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;

import grocery.shopping.list.capitan.R;
import grocery.shopping.list.capitan.backend.database.event.builder.ErrorEventBuilder;
import grocery.shopping.list.capitan.backend.database.event.builder.UpdateEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Category;
import grocery.shopping.list.capitan.backend.database.model.CategoryPriority;
import grocery.shopping.list.capitan.backend.database.model.EntityOrder;
import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.database.model.Product;
import grocery.shopping.list.capitan.ui.adapter.holder.CategoryViewHolder;
import grocery.shopping.list.capitan.ui.adapter.holder.ProductViewHolder;
import grocery.shopping.list.capitan.ui.dialog.AdvanceProductEditDialog;
import grocery.shopping.list.capitan.ui.utils.UIUtils;

import java.util.List;

/**
 * Implements both the draggable and the swipeable expandable contracts, so the drag-drop, swipe
 * and expandable managers can all route their callbacks to this one adapter.
 */
public class CategoryProductsAdapter extends AbstractExpandableItemAdapter<CategoryViewHolder, ProductViewHolder>
        implements ExpandableDraggableItemAdapter<CategoryViewHolder, ProductViewHolder>,
        ExpandableSwipeableItemAdapter<CategoryViewHolder, ProductViewHolder> {
    private static final String TAG = CategoryProductsAdapter.class.getSimpleName();
    /**
     * Optional. Every call through it is guarded by a null check, so the adapter works without a
     * listener.
     */
    private EventListener mEventListener;

    /**
     * Group position equals index in this list. onMoveGroupItem reorders it in place, and
     * updateCategoryCursor replaces it as a whole on the main thread.
     */
    private List<EntityOrder> categoryOrders;
    /**
     * Supplies the list id for queries and event endpoints. updateList can swap it, but the groups
     * only follow after the next updateCategoryCursor.
     */
    private grocery.shopping.list.capitan.backend.database.model.List list;
    private RecyclerViewExpandableItemManager mRecyclerViewExpandableItemManager;
    private Context context;

    /**
     * Registers the collapse and expand listeners on the shared manager, so a second adapter built
     * on the same manager would replace them.
     */
    public CategoryProductsAdapter(grocery.shopping.list.capitan.backend.database.model.List list, RecyclerViewExpandableItemManager mRecyclerViewExpandableItemManager, Context context) {
        categoryOrders = list.categoryOrdersExcludeChecked(true);
        this.list = list;
        this.mRecyclerViewExpandableItemManager = mRecyclerViewExpandableItemManager;
        this.context = context;
        mRecyclerViewExpandableItemManager.setOnGroupCollapseListener(new RecyclerViewExpandableItemManager.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition, boolean fromUser) {
                // Only user-driven collapses are persisted. Collapses reported with fromUser
                // false, such as those replayed by expandCategories, write nothing and queue no
                // event.
                if (fromUser) {
                    categoryOrders.get(groupPosition).expand = false;
                    categoryOrders.get(groupPosition).save();
                    notifyDataSetChanged();
                    // Each priority gets its entityOrders filled so the serialized payload carries
                    // the orders, but only the first priority is sent.
                    List<CategoryPriority> categoryPriorities = CategoryProductsAdapter.this.list.categoryPriorities();
                    for (CategoryPriority categoryPriority : categoryPriorities) {
                        categoryPriority.entityOrders = categoryPriority.entityOrders();
                    }

                    // A list with no priorities queues no event at all.
                    if (!categoryPriorities.isEmpty()) {
                        new UpdateEventBuilder(Event.Type.categories, Event.Action.collapse)
                                .setEndpoint("lists/" + CategoryProductsAdapter.this.list._id + "/priorities")
                                .putData(categoryPriorities.get(0)).build().save();
                    }
                }
            }
        });

        mRecyclerViewExpandableItemManager.setOnGroupExpandListener(new RecyclerViewExpandableItemManager.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition, boolean fromUser) {
                // Mirrors the collapse listener, storing expand = true and sending the expand
                // action instead.
                if (fromUser) {
                    categoryOrders.get(groupPosition).expand = true;
                    categoryOrders.get(groupPosition).save();
                    notifyDataSetChanged();
                    List<CategoryPriority> categoryPriorities = CategoryProductsAdapter.this.list.categoryPriorities();
                    for (CategoryPriority categoryPriority : categoryPriorities) {
                        categoryPriority.entityOrders = categoryPriority.entityOrders();
                    }

                    if (!categoryPriorities.isEmpty()) {
                        new UpdateEventBuilder(Event.Type.categories, Event.Action.expand)
                                .setEndpoint("lists/" + CategoryProductsAdapter.this.list._id + "/priorities")
                                .putData(categoryPriorities.get(0)).build().save();
                    }
                }
            }
        });
        // DraggableItemAdapter requires stable ID, and also have to implement the getItemId() method appropriately.
        setHasStableIds(true);
    }

    private void onItemViewClick(View v) {
        if (mEventListener != null) {
            mEventListener.onItemViewClicked(v, true);
        }
    }

    private void onSwipeableViewContainerClick(View v) {
        if (mEventListener != null) {
            mEventListener.onItemViewClicked(v, false);
        }
    }

    @Override
    public int getGroupCount() {
        return categoryOrders.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        // Queries on every call. The checked group counts the list's checked products, and every
        // other group counts this list's unchecked products in that category.
        return (categoryOrders.get(groupPosition).entityId.equals(grocery.shopping.list.capitan.backend.database.model.List.CHECKED_ENTITY_ORDER_ID) ?
                list.checkedProductsFrom().count() :
                new Select().from(Product.class)
                        .where("_ListId=?", list._id)
                        .where("_Checked=?", false)
                        .where("_Category=?", categoryOrders.get(groupPosition).entityId).count());
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The checked group always gets id 0, and other groups get their EntityOrder row id. These
        // ids back the stable ids enabled in the constructor.
        return (categoryOrders.get(groupPosition).entityId.equals(grocery.shopping.list.capitan.backend.database.model.List.CHECKED_ENTITY_ORDER_ID) ?
                0 :
                categoryOrders.get(groupPosition).getId());
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        long id = (categoryOrders.get(groupPosition).entityId.equals(grocery.shopping.list.capitan.backend.database.model.List.CHECKED_ENTITY_ORDER_ID) ?
                0 :
                categoryOrders.get(groupPosition).getId());
        // Child ids pack the group id with the child position, for example group id 7 and child 3
        // give 7003. Ids stay distinct across groups as long as each group holds fewer than 1000
        // children.
        return id * 1000 + childPosition;
    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        // Groups and children each use a single view type, so holders are interchangeable within
        // their kind.
        return 0;
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public CategoryViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.item_category, parent, false);
        return new CategoryViewHolder(v);
    }

    @Override
    public ProductViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.item_product, parent, false);
        return new ProductViewHolder(v);
    }

    @Override
    public void onBindGroupViewHolder(CategoryViewHolder holder, int groupPosition, int viewType) {
        // The checked group gets fixed text and colors and a hidden drag handle. Other groups load
        // their Category for name and color.
        final EntityOrder categoryOrder = categoryOrders.get(groupPosition);
        if (categoryOrder.entityId.equals(grocery.shopping.list.capitan.backend.database.model.List.CHECKED_ENTITY_ORDER_ID)) {
            holder.textName.setText(context.getResources().getString(R.string.checked_category_name));
            holder.color.setFillColor(ContextCompat.getColor(context, R.color.checked_category_color));
            holder.dragHandle.setVisibility(View.GONE);
            holder.background.setBackgroundColor(ContextCompat.getColor(context, R.color.checked_category_background));
        } else {
            Category category = Category.load(categoryOrder.entityId);
            holder.textName.setText(category.name);
            holder.color.setFillColor(category.getIntegerColor());
            holder.dragHandle.setVisibility(View.VISIBLE);

            holder.background.setBackgroundColor(ContextCompat.getColor(context, R.color.category_background));
        }
        //change name field
        if (categoryOrder.entityId.equals(Category.OTHER_CATEGORY_ID))
            holder.textName.setText(context.getResources().getString(R.string.defaultCategoryOtherName));
        // The arrow follows the saved flag: down when expanded, up when collapsed.
        holder.arrow.setImageResource(categoryOrder.expand ? R.drawable.ic_keyboard_arrow_down_white_24dp : R.drawable.ic_keyboard_arrow_up_white_24dp);
    }

    @Override
    public void onBindChildViewHolder(ProductViewHolder holder, int groupPosition, int childPosition, int viewType) {
        EntityOrder categoryOrder = categoryOrders.get(groupPosition);
        final Product product;
        if (categoryOrder.entityId.equals(grocery.shopping.list.capitan.backend.database.model.List.CHECKED_ENTITY_ORDER_ID)) {
            // The checked product is fetched by offset at bind time. If the rows shrank since
            // getChildCount ran, the result is null: an error event is recorded and the holder
            // keeps its previous content.
            product = list.checkedProductsFrom().offset(childPosition).executeSingle();
            holder.background.setBackgroundColor(ContextCompat.getColor(context, R.color.checked_category_background));
            if (product == null) {
                new ErrorEventBuilder(Event.Action.other)
                        .putDescription("Advanced RecyclerView has error, 1 more item in group. " + "Ignoring this item...")
                        .build().save();
                return;
            }
        } else {
            Category category = Category.load(categoryOrder.entityId);
            // Loads the category's whole unchecked product list and indexes into it. An
            // out-of-range position returns without binding.
            List<Product> productList = category.productsExcludeChecked(list);
            if (productList.size() <= childPosition) return;
            product = productList.get(childPosition);
            holder.background.setBackgroundColor(ContextCompat.getColor(context, R.color.category_background));
        }
        // set text
        holder.textName.setText(product.name);
        // Strike-through is set or cleared with bit operations so the other paint flags of a
        // recycled view are preserved.
        holder.textName.setPaintFlags((product.isChecked() ? holder.textName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG : holder.textName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG));
        holder.checkBox.setChecked(product.isChecked());
        holder.textNotice.setVisibility(Strings.isNullOrEmpty(product.notice) ? View.GONE : View.VISIBLE);
        holder.textNotice.setText(Strings.nullToEmpty(product.notice));
        // The quantity badge appears only for quantities above 1. The text is still set so the
        // badge stays current.
        holder.containerTextQty.setVisibility(product.qty > 1 ? View.VISIBLE : View.GONE);
        holder.textQty.setText(product.qty + "");
        // A tap flips the check state, saves it and queues an update event for the product.
        holder.clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                product.check = !product.isChecked();
                product.save();
                product.eventUpdate();
            }
        });
        // Long-click and the edit button open the same dialog. Returning true consumes the long
        // press so no click follows it.
        holder.clickableView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AdvanceProductEditDialog(context, list, product).getDialog().show();
                return true;
            }
        });
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AdvanceProductEditDialog(context, list, product).getDialog().show();
            }
        });
        // set swiping properties
        final int dragState = holder.getDragStateFlags();
        final int swipeState = holder.getSwipeStateFlags();

        // Swipe limits are recomputed only when the drag or swipe state flags report an update,
        // not on every bind.
        if (((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_UPDATED) != 0) ||
                ((swipeState & RecyclerViewSwipeManager.STATE_FLAG_IS_UPDATED) != 0)) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float density = context.getResources().getDisplayMetrics().density;
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.listPreferredItemPaddingLeft, value, true);
            CharSequence paddingLeftText = TypedValue.coerceToString(value.type, value.data);
            float paddingLeft = value.getDimension(dm);
            // 64 dp converted to pixels and divided by the screen width gives the slide as a
            // fraction of the row. For example, density 2 and width 1080 give 128/1080 ≈ 0.12, and
            // the negative sign means leftward. Pinned holders stay slid by that amount so the
            // edit button remains exposed, while unpinned ones rest at 0.
            float offset = 64;
            holder.setMaxLeftSwipeAmount(-(offset * density / width));
            holder.setSwipeItemHorizontalSlideAmount(holder.isPinned ? -(offset * density / width) : 0);
        }
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(CategoryViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        View mContainer = holder.mContainer;
        View mDragHandle = holder.dragHandle;

        // Subtracting the container's left/top plus its rounded translation turns the touch point
        // into the drag handle's coordinate space. Adding 0.5 before the int cast rounds positive
        // translations to the nearest pixel.
        final int offsetX = mContainer.getLeft() + (int) (ViewCompat.getTranslationX(mContainer) + 0.5f);
        final int offsetY = mContainer.getTop() + (int) (ViewCompat.getTranslationY(mContainer) + 0.5f);

        // Expanding or collapsing happens only when the touch misses the drag handle.
        // onCheckGroupCanStartDrag is the exact opposite, so handle touches start a drag instead.
        return !UIUtils.hitTest(mDragHandle, x - offsetX, y - offsetY);
    }

    @Override
    public boolean onCheckGroupCanStartDrag(CategoryViewHolder holder, int groupPosition, int x, int y) {
        View mContainer = holder.mContainer;
        View mDragHandle = holder.dragHandle;

        final int offsetX = mContainer.getLeft() + (int) (ViewCompat.getTranslationX(mContainer) + 0.5f);
        final int offsetY = mContainer.getTop() + (int) (ViewCompat.getTranslationY(mContainer) + 0.5f);

        return UIUtils.hitTest(mDragHandle, x - offsetX, y - offsetY);
    }

    @Override
    public boolean onCheckChildCanStartDrag(ProductViewHolder holder, int groupPosition, int childPosition, int x, int y) {
        // Products can never be dragged, so onMoveChildItem only logs.
        return false;
    }

    @Override
    public ItemDraggableRange onGetGroupItemDraggableRange(CategoryViewHolder holder, int groupPosition) {
        return null;
    }

    @Override
    public ItemDraggableRange onGetChildItemDraggableRange(ProductViewHolder holder, int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public void onMoveGroupItem(int fromGroupPosition, int toGroupPosition) {
        Log.d(TAG, "onMoveGroupItem: from-" + fromGroupPosition + ", to-" + toGroupPosition);
        // The moved group takes the target's priority, and every group between shifts one step
        // toward the vacated slot. Moving 1→3 decrements groups 2 and 3; moving 3→1 increments
        // groups 1 and 2. This assumes priorities run consecutively with position.
        categoryOrders.get(fromGroupPosition).priority = categoryOrders.get(toGroupPosition).priority;
        categoryOrders.get(fromGroupPosition).save();
        boolean moveUp = fromGroupPosition > toGroupPosition;
        for (int i = Math.min(fromGroupPosition, toGroupPosition) + (moveUp ? 0 : 1);
             i < Math.max(fromGroupPosition, toGroupPosition) + (moveUp ? 0 : 1);
             i++) {
            categoryOrders.get(i).priority = categoryOrders.get(i).priority + ((fromGroupPosition > toGroupPosition) ? 1 : -1);
            categoryOrders.get(i).save();
        }
        // The in-memory list is reordered the same way, so positions match the saved priorities
        // before any reload.
        categoryOrders.add(toGroupPosition, categoryOrders.remove(fromGroupPosition));
        notifyDataSetChanged();
        expandCategories();
        // Sends the same kind of payload as expand/collapse, the first priority with filled
        // orders, under the priorities/updateForList event.
        List<CategoryPriority> categoryPriorities = list.categoryPriorities();
        for (CategoryPriority categoryPriority : categoryPriorities) {
            categoryPriority.entityOrders = categoryPriority.entityOrders();
        }

        if (!categoryPriorities.isEmpty()) {
            new UpdateEventBuilder(Event.Type.priorities, Event.Action.updateForList)
                    .setEndpoint("lists/" + list._id + "/priorities")
                    .putData(categoryPriorities.get(0)).build().save();
        }
        // The reload is posted so it runs after the current drag callback returns. Because it then
        // runs on the main thread, updateCategoryCursor moves its query to a worker thread.
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateCategoryCursor();
            }
        });
    }

    @Override
    public void onMoveChildItem(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition) {
        Log.e(TAG, "onMoveChildItem: fromGroup-" + fromGroupPosition + ", toGroup-" + toGroupPosition + "\nfrom-" + fromChildPosition + ", to-" + toChildPosition);
    }

    @Override
    public int onGetGroupItemSwipeReactionType(CategoryViewHolder holder, int groupPosition, int x, int y) {
        // Category groups cannot be swiped, so onSwipeGroupItem only logs and returns the default
        // action.
        return RecyclerViewSwipeManager.REACTION_CAN_NOT_SWIPE_ANY;
    }

    @Override
    public int onGetChildItemSwipeReactionType(ProductViewHolder holder, int groupPosition, int childPosition, int x, int y) {
        // Products may be swiped in both horizontal directions: right deletes, left pins.
        return RecyclerViewSwipeManager.REACTION_CAN_SWIPE_BOTH_H;
    }

    @Override
    public void onSetGroupItemSwipeBackground(CategoryViewHolder holder, int groupPosition, int type) {
    }

    @Override
    public void onSetChildItemSwipeBackground(ProductViewHolder holder, int groupPosition, int childPosition, int type) {
        // Any type other than the three handled leaves 0, which removes the row background. Left
        // swipes reveal the edit button, and right swipes reveal the delete image.
        int bgResId = 0;

        switch (type) {
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND:
                bgResId = R.color.bg_swipe_item_neutral;
                break;
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_LEFT_BACKGROUND:
                bgResId = R.color.bg_swipe_item_left;
                holder.deleteImage.setVisibility(View.GONE);
                holder.editButton.setVisibility(View.VISIBLE);
                break;
            case RecyclerViewSwipeManager.DRAWABLE_SWIPE_RIGHT_BACKGROUND:
                holder.editButton.setVisibility(View.GONE);
                holder.deleteImage.setVisibility(View.VISIBLE);
                bgResId = R.color.bg_swipe_item_right;
                break;
        }

        holder.itemView.setBackgroundResource(bgResId);
    }

    @Override
    public SwipeResultAction onSwipeGroupItem(CategoryViewHolder holder, int groupPosition, int result) {
        Log.d(TAG, "onSwipeGroupItem(groupPosition = " + groupPosition + ", result = " + result + ")");
        return new SwipeResultActionDefault();
    }

    @Override
    public SwipeResultAction onSwipeChildItem(final ProductViewHolder holder, final int groupPosition, final int childPosition, int result) {
        Log.d(TAG, "onSwipeChildItem(groupPosition = " + groupPosition + ", childPosition = " + childPosition + ", result = " + result + ")");
        // Once the holder has lost its adapter position, the swipe falls back to the default
        // action and changes nothing.
        final int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return new SwipeResultActionDefault();
        }
        // A right swipe deletes only unpinned products. A pinned product swiped right takes the
        // final branch, which unpins it.
        if (result == RecyclerViewSwipeManager.RESULT_SWIPED_RIGHT && !holder.isPinned) {
            return new SwipeResultActionRemoveItem() {
                @Override
                protected void onPerformAction() {
                    super.onPerformAction();
                    // The product is resolved again at perform time, the same way as in
                    // onBindChildViewHolder, because the rows may have changed since the bind.
                    final EntityOrder categoryOrder = categoryOrders.get(groupPosition);
                    final Product product;
                    if (categoryOrder.entityId.equals(grocery.shopping.list.capitan.backend.database.model.List.CHECKED_ENTITY_ORDER_ID)) {
                        product = list.checkedProductsFrom().offset(childPosition).executeSingle();
                    } else {
                        Category category = Category.load(categoryOrder.entityId);
                        final java.util.List<Product> products = category.productsExcludeChecked(list);
                        product = childPosition < products.size() ? products.get(childPosition) : null;
                    }
                    // The rows changed since they were counted; they are shown again as they are.
                    if (product == null) {
                        notifyDataSetChanged();
                        return;
                    }
                    // Deletes the row, queues the removal event, then removes the flat position
                    // captured before the action ran.
                    product.delete();
                    product.eventRemoveProduct();
                    notifyItemRemoved(position);
                }
            };
        } else if (result == RecyclerViewSwipeManager.RESULT_SWIPED_LEFT) {
            // A left swipe pins the product: the rebind applies the pinned slide amount, and the
            // listener learns which child was pinned.
            return new SwipeResultActionMoveToSwipedDirection() {
                @Override
                protected void onPerformAction() {
                    super.onPerformAction();
                    holder.isPinned = true;
                    notifyItemChanged(position);
                    if (mEventListener != null) {
                        mEventListener.onChildItemPinned(groupPosition, childPosition);
                    }
                }
            };
        } else {
            // Every remaining result, including a right swipe on a pinned product, clears the pin.
            return new SwipeResultActionDefault() {
                @Override
                protected void onPerformAction() {
                    super.onPerformAction();
                    holder.isPinned = false;
                }
            };
        }
    }

    /**
     * Host callbacks. This adapter calls onItemViewClicked with the pinned flag of the clicked
     * view's role, and calls onChildItemPinned after a left swipe.
     */
    public interface EventListener {
        void onItemViewClicked(View v, boolean pinned);

        void onGroupItemRemoved(int groupPosition);

        void onChildItemRemoved(int groupPosition, int childPosition, @Nullable Product product);

        void onGroupItemPinned(int groupPosition);

        void onChildItemPinned(int groupPosition, int childPosition);
    }

    public EventListener getEventListener() {
        return mEventListener;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    public void updateCategoryCursor() {
        // When called on the main thread, it re-runs itself on a new thread, so the database query
        // always runs off the main thread. categoryOrders is only ever replaced on the main
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    updateCategoryCursor();
                }
            }.start();
        } else {
            final List<EntityOrder> bufferOrders = list.categoryOrdersExcludeChecked(true);
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The order matters: swap the list, notify so the group count matches, then
                    // reapply each group's saved expand state.
                    categoryOrders = bufferOrders;
                    notifyDataSetChanged();
                    expandCategories();
                }
            });
        }
    }

    public void updateList(grocery.shopping.list.capitan.backend.database.model.List list) {
        // Only swaps the reference. categoryOrders still describes the previous list until
        // updateCategoryCursor runs.
        this.list = list;
    }

    public void expandCategories() {
        // i tracks the group position, so each EntityOrder's expand flag drives the group at the
        // same index.
        int i = 0;
        for (EntityOrder categoryOrder : categoryOrders) {
            if (categoryOrder.expand) {
                mRecyclerViewExpandableItemManager.expandGroup(i++);
            } else {
                mRecyclerViewExpandableItemManager.collapseGroup(i++);
            }
        }
    }
}
