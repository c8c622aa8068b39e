/*
 * Syncs the entity orders of one group entity, such as a category priority, stamping each added or
 * merged order with that entity's id. The constructor fills gaps in the incoming orders before
 * merge() runs.
 */
package grocery.shopping.list.capitan.backend.rest.response.merge;

import grocery.shopping.list.capitan.backend.database.model.BaseModel;
import grocery.shopping.list.capitan.backend.database.model.Category;
import grocery.shopping.list.capitan.backend.database.model.EntityOrder;

public class EntityOrdersMerger extends ModelsSingleMerger<EntityOrder> {
    private final String groupEntityId;

    public EntityOrdersMerger(BaseModel groupEntity, java.util.List<EntityOrder> oldModels, java.util.List<EntityOrder> newModels) {
        super(oldModels, newModels);
        this.groupEntityId = groupEntity._id;
        // Zero means no priority; such orders get consecutive values starting at 0, so incoming
        // priorities 0, 5, 0 become 0, 5, 1.
        float priority = -1;
        //for models which add in first time
        for (EntityOrder newModel : getNewModels()) {
            if (newModel.priority == 0) {
                newModel.priority = ++priority;
            }
        }
        //for new models
        for (EntityOrder newModel : getNewModels()) {
            if (newModel.entityId == null) {
                newModel.entityId = Category.OTHER_CATEGORY_ID;
            }
        }
    }

    @Override
    protected void addModel(EntityOrder model) {
        model.groupEntityId = groupEntityId;
        model.save();
    }

    @Override
    protected void mergeModel(EntityOrder oldModel, EntityOrder mergeModel) {
        oldModel._id = mergeModel._id;
        // With no group id on this merger, the incoming order keeps its own group id.
        oldModel.groupEntityId = groupEntityId == null ? mergeModel.groupEntityId : groupEntityId;
        oldModel.entityId = mergeModel.entityId;
        oldModel.priority = mergeModel.priority;
        oldModel.expand = mergeModel.expand;
        oldModel.save();
    }

    @Override
    protected void deleteModel(EntityOrder model) {
        // Orders are removed with delete(), not fullDelete().
        model.delete();
    }
}
