package grocery.shopping.list.capitan.backend.utils;

import grocery.shopping.list.capitan.backend.database.model.Category;
import grocery.shopping.list.capitan.backend.database.model.CategoryPriority;
import grocery.shopping.list.capitan.backend.database.model.EntityOrder;
import grocery.shopping.list.capitan.backend.database.model.List;
import grocery.shopping.list.capitan.backend.database.model.User;

import java.util.ArrayList;

/**
 * All the work happens in the constructor; an instance is kept only to hold
 * hasPriorityForCurrentUser.
 */
public class CategoryUtils {
    /**
     * Adds a priority for the current user if there is none,
     * then creates entity orders for the categories
     * within each priority of the list
     *
     * @param list             - list for which priorities
     *                         and order must be created
     * @param categoryPriority - priorities to be checked
     * @param currentUser      - who is requesting priorities
     */
    public CategoryUtils(List list, java.util.List<CategoryPriority> categoryPriority, User currentUser) {
        /** Only if there is not, then add priority */
        hasPriorityForCurrentUser = hasPriorityForCurrentUser(categoryPriority, currentUser);
        // The new priority is added to list.categoryPriorities, so it is also visited by the loop
        // below; its orders already exist by then, so hasCategoryOrder prevents duplicates.
        if (!hasPriorityForCurrentUser) {
            addPriority(list, currentUser);
        }

        /** Create order for categories within each priority */
        java.util.List<CategoryPriority> tempCategoryPriorities =
                new ArrayList<>(list.categoryPriorities());
        for (CategoryPriority priority : tempCategoryPriorities) {
            createCategoryOrders(list, priority);
        }
    }

    /**
     * Linear scan by category id; with n categories and n orders, filling a priority costs O(n²)
     * comparisons.
     */
    private boolean hasCategoryOrder(java.util.List<EntityOrder> entityOrders, String categoryId) {
        for (EntityOrder entityOrder : entityOrders) {
            if (entityOrder.entityId.equals(categoryId)) {
                return true;
            }
        }
        return false;
    }


    /** Whether the current user already had a category priority for the list */
    private final boolean hasPriorityForCurrentUser;

    /**
     * Creates an EntityOrder with the category's default priority
     * for each category of the list that the given priority has no order for yet
     *
     * @param list             - list whose categories get orders
     * @param categoryPriority - priority the orders are grouped under
     */
    private void createCategoryOrders(List list,
                                      CategoryPriority categoryPriority) {

        java.util.List<Category> categories = list.categories();
        // Reloads the orders from the model; if none come back, an empty list is created so the
        // orders added below still reach the priority.
        categoryPriority.entityOrders = categoryPriority.entityOrders();
        if (categoryPriority.entityOrders == null) {
            categoryPriority.entityOrders = new ArrayList<EntityOrder>(categories.size());
        }

        /** Create new order for each new category that this priority doesn't have */
        for (Category category : categories) {
            if (!hasCategoryOrder(categoryPriority.entityOrders, category._id)) {
                EntityOrder order = new EntityOrder();
                order.entityId = category._id;
                order.groupEntityId = categoryPriority._id;
                // New orders start from the category's own priority, so a user's first ordering
                // follows the category defaults.
                order.priority = category.priority;
                // Each order is saved before it is added in memory, so a failed save throws before
                // the list shows an order that was never stored.
                order.save();
                categoryPriority.entityOrders.add(order);
            }
        }
    }

    private boolean hasPriorityForCurrentUser(java.util.List<CategoryPriority> categoryPriority, User user) {
        if (categoryPriority != null) {
            for (CategoryPriority priority : categoryPriority) {
                // A null list counts as "no priority". An owner match on any entry is enough, even
                // if there are several.
                if (user._id.equals(priority.ownerId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Will create category priority for current user
     */
    private void addPriority(List list, User currentUser) {
        CategoryPriority priority = new CategoryPriority();
        priority.ownerId = currentUser._id;
        priority.listId = list._id;
        priority.save();
        // If the list has no priorities yet, it gets a fresh one-element list to hold the new one.
        if (list.categoryPriorities == null) {
            list.categoryPriorities = new ArrayList<>(1);
        }
        list.categoryPriorities.add(priority);
        createCategoryOrders(list, priority);
    }
}
