/*
 * Backs a list of history places and shows a single placeholder row while loading or when there is
 * no history. setItems stores either the places or one Integer marker whose value is also the
 * row's view type: null gives the loading marker and an empty list the empty marker. Only place
 * rows are enabled and returned by getItem. createView builds each row with its holder, and
 * updateView fills it with the address and formatted time or with the placeholder text.
 */
package com.pellenex.trax.settings.tracker.history;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.foundation.OptimizedAdapter;
import com.pellenex.trax.settings.tracker.data.PlaceOfInterest;
import com.pellenex.trax.utils.ValueFormat;
import com.pellenex.trax.utils.WTSTypefaceFactory;

import java.util.ArrayList;
import java.util.List;

public class TrackerHistoryAdapter extends OptimizedAdapter
{
    /**
     * Marker values double as view types and must stay within 0 to getViewTypeCount() minus 1.
     */
    private static final int ItemTypeEmpty = 0;

    private static final int ItemTypeLoad = 1;

    private static final int ItemTypePOI = 2;

    private LayoutInflater m_inflater;

    private Typeface m_typefaceNormal, m_typefaceItalic;

    /**
     * Holds either PlaceOfInterest objects or exactly one Integer marker, never both.
     */
    private List<Object> m_items;

    public TrackerHistoryAdapter(Context context)
    {
        super();

        m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        m_typefaceNormal = WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_REGULAR);
        m_typefaceItalic = WTSTypefaceFactory.getTypeFaceForId(context, WTSTypefaceFactory.ROBOTO_ITALIC);

        m_items = new ArrayList<Object>();

        // Starts in the loading state until real items arrive.
        setItems(null);
    }

    public void setItems(List<PlaceOfInterest> items)
    {
        Object item;

        m_items.clear();
        if (items == null)
        {
            item = Integer.valueOf(ItemTypeLoad);

            m_items.add(item);
        }
        else if (items.size() == 0)
        {
            item = Integer.valueOf(ItemTypeEmpty);

            m_items.add(item);
        }
        else
        {
            // The place references are copied into the adapter's own list, so later changes to the
            // caller's list are not seen until setItems runs again.
            m_items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return m_items.size();
    }

    @Override
    public Object getItem(int position)
    {
        Object item;

        item = m_items.get(position);

        // Marker rows return null, so callers never receive the Integer placeholder.
        if (!(item instanceof PlaceOfInterest))
        {
            item = null;
        }

        return item;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        Object item;
        int itemViewType;

        item = m_items.get(position);
        if (!(item instanceof PlaceOfInterest))
        {
            itemViewType = ((Integer) item).intValue();
        }
        else
        {
            itemViewType = ItemTypePOI;
        }

        return itemViewType;
    }

    @Override
    public int getViewTypeCount()
    {
        // Three types, empty, loading and place, which is the highest type value plus one.
        return 3;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Only place rows can be clicked or selected; placeholder rows are disabled.
        return getItemViewType(position) == ItemTypePOI;
    }

    @Override
    public View createView(int position, ViewGroup parent)
    {
        View view;

        // Every row gets an inflated view and an ItemHolder, so the cast of the tag in updateView
        // holds. Marker rows use the italic typeface.
        {
            ItemHolder itemHolder;
            // The typeface is fixed at creation; since list views reuse a row only for the same
            // view type, a place row never keeps the italic face.
            Typeface typeface = getItemViewType(position) == ItemTypePOI ? m_typefaceNormal : m_typefaceItalic;
            view = m_inflater.inflate(R.layout.tracker_history_list_row, null);

            itemHolder = new ItemHolder();

            itemHolder.text = (TextView) view.findViewById(R.id.history_text);
            itemHolder.text.setTypeface(typeface);

            itemHolder.subText = (TextView) view.findViewById(R.id.history_time);
            itemHolder.subText.setTypeface(typeface);

            view.setTag(itemHolder);
        }

        return view;
    }

    @Override
    public void updateView(int position, View view)
    {
        if (getItemViewType(position) == ItemTypePOI)
        {
            PlaceOfInterest placeOfInterest;
            String address;
            ItemHolder itemHolder;

            placeOfInterest = (PlaceOfInterest) m_items.get(position);
            address = placeOfInterest.getStreetAddress();

            itemHolder = (ItemHolder) view.getTag();
            itemHolder.text.setText(address);
            itemHolder.subText.setText(ValueFormat.formatDateTime(view.getContext(), ValueFormat.kMedium, placeOfInterest.getTimeStamp()));
        }
        else
        {
            ItemHolder itemHolder;

            itemHolder = (ItemHolder) view.getTag();
            // The placeholder text follows the marker type, and the sub text is cleared.
            itemHolder.text.setText(getItemViewType(position) == ItemTypeLoad ? R.string.tracker_history_list_loading : R.string.history_view_no_history_topic);
            itemHolder.subText.setText("");
        }
    }

    private static class ItemHolder
    {
        TextView text, subText;
    }
}
