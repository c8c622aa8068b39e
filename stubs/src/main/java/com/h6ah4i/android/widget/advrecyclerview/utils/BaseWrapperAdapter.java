// Stand-in for advrecyclerview's BaseWrapperAdapter (not served here): an adapter that shows another one's items unchanged.
package com.h6ah4i.android.widget.advrecyclerview.utils;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/** The managers wrap the adapter in one of these to add their own work to each bind. */
public class BaseWrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> wrapped;

    @SuppressWarnings("unchecked")
    public BaseWrapperAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        wrapped = (RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter;
        // Only onChanged is forwarded, so item range notifications are lost, unlike the library's
        // wrapper, which forwards every kind.
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /** The first adapter of the type found from the adapter down through the adapters it wraps; null if none. */
    public static <T> T findWrapped(RecyclerView.Adapter<?> adapter, Class<T> type) {
        while (!type.isInstance(adapter) && adapter instanceof BaseWrapperAdapter) {
            adapter = ((BaseWrapperAdapter) adapter).wrapped;
        }
        return type.isInstance(adapter) ? type.cast(adapter) : null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        wrapped.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return wrapped.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }
}
