/*
 * Builds list rows with the view-holder pattern: a row view is inflated only when the list offers
 * none to reuse, a holder for it is created and initialised once and kept in the view's tag, and
 * every call ends with bindView on the item at that position. The layout is picked by the row's
 * view type, which indexes layoutIds.
 */
package tk.beldavio.android.deprecatedutils.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * This adapter implements the viewHolder pattern. It binds the data to an item view. The data is hold by this adapater
 * <p/>
 * {@link ItemListAdapter}
 */
public abstract class ViewHolderAdapter<E, VIEWHOLDER> extends ItemListAdapter<E> {

    /**
     * Created lazily from the parent's context at the first inflation and then reused.
     */
    private LayoutInflater inflater;
    private int[] layoutIds;

    public ViewHolderAdapter(List<E> items, int... layoutIds) {
        super(items);
        this.layoutIds = layoutIds;
    }

    public ViewHolderAdapter(List<E> items, int layoutId) {
        this(items, new int[] {
            layoutId
        });
    }

    public ViewHolderAdapter(int layoutId) {
        this(null, layoutId);
    }

    public ViewHolderAdapter(int... layoutIds) {
        this(null, layoutIds);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final View getView(int position, View view, ViewGroup parent) {
        VIEWHOLDER viewHolder;
        if (view == null) {
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }
            int itemViewType = getItemViewType(position);
            // The view type must lie between 0 and layoutIds.length - 1, since it indexes the
            // layout array.
            view = inflater.inflate(layoutIds[itemViewType], parent, false);

            try {
                // With one layout the untyped hooks are used, otherwise the typed ones; any
                // exception from holder creation is rethrown unchecked.
                if (getViewTypeCount() == 1) {
                    viewHolder = createViewHolder();
                } else {
                    viewHolder = createViewHolderForType(itemViewType);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            if (getViewTypeCount() == 1) {
                initViewHolder(view, viewHolder);
            } else {
                initViewHolderForType(view, viewHolder, itemViewType);
            }

            // Storing the holder in the tag lets a recycled view skip inflation and holder setup
            // next time.
            view.setTag(viewHolder);
        } else {
            viewHolder = (VIEWHOLDER) view.getTag();
        }

        bindView(itemAt(position), position, viewHolder);
        return view;
    }

    /**
     * Returns null unless overridden; a subclass supplies its holder here, or in
     * createViewHolderForType when several layouts are used.
     */
    public VIEWHOLDER createViewHolder() {
        return null;
    }

    public VIEWHOLDER createViewHolderForType(int type) {
        return null;
    }

    /**
     * One view type per layout id.
     */
    @Override
    public int getViewTypeCount() {
        return layoutIds.length;
    }

    public void initViewHolder(View view, VIEWHOLDER viewHolder) {
    }
    
    public void initViewHolderForType(View view, VIEWHOLDER viewHolder, int viewType) {
    }


    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public abstract void bindView(E item, int position, VIEWHOLDER viewHolder);

}
