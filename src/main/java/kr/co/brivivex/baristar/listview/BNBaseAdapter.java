/*
 * Adapts a caller-supplied list to BaseAdapter: setArrayList stores the list by reference,
 * getCount and getItem read it, and reloadData asks the attached views to redraw. Subclasses
 * supply getView and build their rows with mInflater and mLayout.
 */
package kr.co.brivivex.baristar.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/** List adapter over a List<T>; subclasses inflate mLayout in getView. */
public abstract class BNBaseAdapter<T> extends BaseAdapter {

    protected LayoutInflater mInflater;
    protected int mLayout;
    /**
     * Held by reference, so changes the caller makes to the list show after reloadData; while null
     * the count is 0.
     */
    private List<T> mList;

    public class ViewHolder {
        public TextView text;
        public TextView subtext;
    }

    public BNBaseAdapter(Context context, int layout) {
        mInflater = LayoutInflater.from(context);
        mLayout = layout;
    }

    public void setArrayList(List<T> list) {
        mList = list;
    }

    /** Redraws the list from the current data. */
    public void reloadData() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
