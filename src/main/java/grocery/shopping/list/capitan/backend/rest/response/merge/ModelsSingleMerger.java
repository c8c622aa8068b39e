/*
 * Turns the bulk add, merge and delete hooks into per-model calls, so subclasses only handle one
 * model at a time.
 */
package grocery.shopping.list.capitan.backend.rest.response.merge;

import grocery.shopping.list.capitan.backend.database.model.BaseModel;

import java.util.Iterator;

public abstract class ModelsSingleMerger<T extends BaseModel> extends ModelsArrayMerger<T> {

    public ModelsSingleMerger(java.util.List<T> oldModels, java.util.List<T> newModels) {
        super(oldModels, newModels);
    }

    @Override
    protected void mergeAllModels(java.util.List<T> oldMergeModels, java.util.List<T> mergeModels) {
        final Iterator<T> oldMergeModel = oldMergeModels.iterator();
        final Iterator<T> mergeModel = mergeModels.iterator();
        // Both iterators advance together; the paired lists have equal sizes, checked in the
        // ModelsArrayMerger constructor, so no pair is skipped.
        while (oldMergeModel.hasNext() && mergeModel.hasNext()) {
            mergeModel(oldMergeModel.next(), mergeModel.next());
        }
    }

    @Override
    protected void addAllModels(java.util.List<T> addModels) {
        // Add, merge and delete keep the list order of their inputs.
        for (T addedModel : addModels) {
            addModel(addedModel);
        }
    }

    @Override
    protected void deleteAllModels(java.util.List<T> deleteModels) {
        for (T deleteModel : deleteModels) {
            deleteModel(deleteModel);
        }
    }

    protected abstract void mergeModel(T oldModel, T mergeModel);

    protected abstract void addModel(T model);

    protected abstract void deleteModel(T model);
}
