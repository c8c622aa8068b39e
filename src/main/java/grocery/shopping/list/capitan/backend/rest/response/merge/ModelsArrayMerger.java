/*
 * Splits the incoming models into ones to add and ones to merge, by equals against the stored
 * models, and applies additions, merges and deletions in that order through abstract bulk hooks.
 * For stored A, B and incoming B, C: C is added, the stored B is merged with the incoming B, and A
 * is deleted.
 */
package grocery.shopping.list.capitan.backend.rest.response.merge;

import grocery.shopping.list.capitan.backend.database.model.BaseModel;

import java.util.LinkedList;
import java.util.List;

public abstract class ModelsArrayMerger<T extends BaseModel> extends ModelsMerger<T> {
    /**
     * Filled alongside mergeModels so that index i in both holds the stored and incoming copy of
     * the same model.
     */
    private final java.util.List<T> oldMergeModels = new LinkedList<>();
    private final java.util.List<T> addModels;
    private final java.util.List<T> mergeModels;

    public ModelsArrayMerger(java.util.List<T> oldModels, java.util.List<T> newModels) {
        super(oldModels, newModels);
        addModels = getAddModels(oldModels, newModels);
        mergeModels = getMergeModels(oldModels, newModels);
        if (oldMergeModels.size() != mergeModels.size()) {
            throw new IllegalStateException("oldMergeModels has different size of mergeModels");
        }
    }

    private java.util.List<T> getAddModels(java.util.List<T> oldModels, java.util.List<T> newModels) {
        final List<T> addedModels = new LinkedList<>();
        for (T newModel : newModels) {
            if (!oldModels.contains(newModel)) {
                addedModels.add(newModel);
            }
        }
        return addedModels;
    }

    private java.util.List<T> getMergeModels(java.util.List<T> oldModels, java.util.List<T> newModels) {
        final List<T> mergedModels = new LinkedList<>();
        for (T newModel : newModels) {
            if (oldModels.contains(newModel)) {
                mergedModels.add(newModel);
                // indexOf returns the first equal stored model, so duplicates in the stored list
                // pair only with that first one.
                oldMergeModels.add(oldModels.get(oldModels.indexOf(newModel)));
            }
        }
        return mergedModels;
    }

    @Override
    protected void fullMergeModels(java.util.List<T> newModels, java.util.List<T> deleteModels) {
        addAllModels(addModels);
        mergeAllModels(oldMergeModels, mergeModels);
        deleteAllModels(deleteModels);
    }

    protected abstract void addAllModels(java.util.List<T> addModels);

    protected abstract void mergeAllModels(java.util.List<T> oldMergeModels, java.util.List<T> mergeModels);

    protected abstract void deleteAllModels(java.util.List<T> deleteModels);
}
