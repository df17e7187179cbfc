/*
 * Holds the list behind a BaseAdapter: a null list counts as empty, an item's id is its position,
 * and setItems swaps the list and notifies observers.
 */
package tk.beldavio.android.deprecatedutils.views.adapters;

import android.widget.BaseAdapter;

import java.util.List;

public abstract class ItemListAdapter<E> extends BaseAdapter {

    private List<E> items;

    public ItemListAdapter(List<E> items) {
        this.items = items;
    }

    public ItemListAdapter() {
        this(null);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }
    

    protected E itemAt(int position) {
        return items.get(position);
    }

    @Override
    public E getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Stores the given list itself, not a copy.
     */
    public void setItems(List<E> items) {
        this.items = items;
        notifyDataSetChanged();
    }

}
