/*
 * Shows a dialog that lists preset colors and reports which one the user taps. Each row shows a
 * swatch, a name and a radio button. The first time the view is built, presets are read from
 * numbered string resources, unless a list was already supplied through setItems. The row whose
 * hex matches the color given to setCurrentColor is checked and scrolled into view. Callers must
 * set the listener, current color and any items before the view is created, because onCreateView
 * reads them only then. A tap calls onColorSelected and then dismisses, so onDismiss follows it;
 * the cancel area only dismisses, so onDismiss arrives alone.
 */
package com.pellenex.trax.settings.picker;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellenex.trax.R;
import com.pellenex.trax.foundation.views.CustomColorPicker;
import com.pellenex.trax.utils.ColorUtils;
import com.pellenex.trax.utils.WTSTypefaceFactory;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerDialogFragment extends DialogFragment
{
    private static final String FILE_PATH = "preset_colors.json";
    private static final String KEY_NAME = "name";
    private static final String KEY_HEXADECIMAL = "hexadecimal";

    private ListView m_listView;
    private OnColorSelectedListener m_listener;
    private List<PresetColor> m_items;
    private ColorPickerAdapter m_adapter;
    /**
     * Hex string of the color already in use. It is compared with each preset's hex while ignoring
     * case, so "#abcdef" matches a preset stored as "#ABCDEF".
     */
    private String m_currentColor;
    /**
     * Index of the row drawn with its radio button checked. It stays 0 unless setSelectedItem, a
     * current-color match or a tap changes it.
     */
    private int m_selectedItem;

    public ColorPickerDialogFragment()
    {
    }

    /**
     * No arguments bundle is attached; all configuration arrives through the setters further down.
     */
    public static ColorPickerDialogFragment newInstance()
    {
        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState)
    {
        // The title must be removed before the dialog's content is set, and DialogFragment sets
        // that content only after this method returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Inflate the layout for this fragment
        RelativeLayout layout =
                (RelativeLayout) inflater.inflate (R.layout.color_picker_main, container, false);

        // initData fills m_items before selectCurrentColorIndex scans it for the current color.
        initData();
        selectCurrentColorIndex();
        m_listView = (ListView) layout.findViewById(R.id.color_picker_listview);
        RelativeLayout cancelHolder = (RelativeLayout) layout.findViewById(R.id.color_picker_cancel_button_holder);

        m_adapter = new ColorPickerAdapter();
        m_listView.setAdapter(m_adapter);
        // Scrolls the list so that the preselected row is visible when the dialog first appears.
        m_listView.setSelection(m_selectedItem);
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The listener is notified before dismiss(), so onColorSelected reaches it ahead
                // of the onDismiss that dismiss() triggers.
                m_selectedItem = i;
                PresetColor color = m_adapter.getItem(i);
                if(m_listener != null) m_listener.onColorSelected(i, color.getColor(), color.getHexadecimal());
                dismiss();
            }
        });

        cancelHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return layout;
    }

    /**
     * Walks m_items in order and keeps the first preset whose hex equals m_currentColor, ignoring
     * case. If there is no current color or no match, m_selectedItem keeps whatever value it
     * already had.
     */
    private void selectCurrentColorIndex()
    {
        // Get the index of the currently select color
        if(m_currentColor != null && m_currentColor.length() >0)
        {
            int index = 0;
            for (PresetColor color : m_items) {
                if (color.hexadecimal.equalsIgnoreCase(m_currentColor)) {
                    m_selectedItem = index;
                    break;
                }
                ++index;
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Runs on every close, whether by a row tap, the cancel area or the back key, and tells
        // the listener after the dialog itself has handled the dismissal.
        if(m_listener != null)m_listener.onDismiss();
    }

    protected void initData()
    {
        try {
            // A list supplied through setItems is used as is; resources are read only when no list
            // was given.
            if(getItems() == null)
            {
                Resources resources = getResources();
                setItems(new ArrayList<PresetColor>());
                String packageName = getActivity().getPackageName();

                // Reads up to 20 pairs, color_name_0 with color_hex_0 through color_name_19 with
                // color_hex_19. A pair whose name or hex is empty is skipped: an empty color_hex_3
                // leaves preset 3 out, and pair 4 is still read.
                for(int i=0; i<20; ++i)
                {
                    // getIdentifier returns 0 for a resource that does not exist, and getString(0)
                    // then throws. The first missing pair therefore ends the loop through the
                    // catch below, and the presets added before it are kept.
                    String name = resources.getString(resources.getIdentifier("color_name_"+i,"string",packageName));
                    String hex = resources.getString(resources.getIdentifier("color_hex_"+i,"string",packageName));
                    if(!name.isEmpty() && !hex.isEmpty()) {
                        PresetColor presetColor = new PresetColor(name,hex);
                        m_items.add(presetColor);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnColorSelectedListener (ColorPickerDialogFragment.OnColorSelectedListener listener) {
        m_listener = listener;
    }
    public void setCurrentColor(String color) { m_currentColor = color; }
    public void setSelectedItem(int position) { m_selectedItem = position; }
    public void setItems(List<PresetColor> items) { m_items = items; }
    public List<PresetColor> getItems() { return m_items; }
    public int getSelectedItem() { return m_selectedItem; }


    /*
     * Holder for a preset color
     */
    class PresetColor
    {
        private String name;
        private int color;
        private String hexadecimal;

        public PresetColor(String name, String hexadecimal)
        {
            this.name = name;
            this.hexadecimal = hexadecimal;
            // The int color is parsed once, here, so binding a row does not parse the hex again.
            this.color = ColorUtils.parseColor(hexadecimal);
        }

        public String getName() { return name; }
        public int getColor() { return color; }
        public String getHexadecimal() { return hexadecimal; }

    }


    /*
     * Backing data structure for the color picker ListView
     */
    class ColorPickerAdapter extends BaseAdapter
    {
        public ColorPickerAdapter()
        {

        }

        @Override
        public int getCount()
        {
            // A null list gives zero rows rather than an error.
            return (m_items == null) ? 0 : m_items.size();
        }

        @Override
        public PresetColor getItem (int position)
        {
            return m_items.get (position);
        }

        @Override
        public long getItemId (int position)
        {
            return position;
        }

        @Override
        public View getView (int position, View vi, ViewGroup parent)
        {
            // Check if we have a view, if not, inflate it; if we do, skip past the inflation
            if (vi == null)
            {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                vi = inflater.inflate (R.layout.color_picker_list_row, null);

                Typeface robotoNormal = WTSTypefaceFactory.getTypeFaceForId (getActivity(), WTSTypefaceFactory.ROBOTO_REGULAR);

                ItemHolder holder = new ItemHolder();
                holder.colorPicker = (CustomColorPicker) vi.findViewById(R.id.color_picker_list_row_color);
                holder.name = (TextView) vi.findViewById(R.id.color_picker_list_row_name);
                holder.name.setTypeface(robotoNormal);
                holder.radioButton = (RadioButton) vi.findViewById(R.id.color_picker_list_row_radiobutton);

                vi.setTag (holder);
            }

            // Initialize the view with the required data
            ItemHolder holder = (ItemHolder) vi.getTag();
            // Every field of the row is set on each bind, so a recycled row shows only this
            // position's preset.
            PresetColor color = getItem (position);

            // Color swatch, name and selection state
            holder.colorPicker.setColor(color.getColor());
            holder.colorPicker.postInvalidate();
            holder.name.setText(color.getName());
            // Exactly the row at m_selectedItem is checked. Because each bind sets the state
            // explicitly, a reused row cannot carry over a check from the row it showed before.
            holder.radioButton.setChecked(m_selectedItem == position);

            return vi;
        }

        /*
         * Item holder class
         */
        class ItemHolder
        {
            CustomColorPicker colorPicker;
            TextView name;
            RadioButton radioButton;
        }
    }


    /*
     * Callback for color selection and dialog dismissal.
     */
    public interface OnColorSelectedListener{
        /**
         * Receives the tapped position, the preset's parsed int color and its hex string, in that
         * order.
         */
        void onColorSelected(int position, int color, String hexadecimal);
        void onDismiss();
    }


}
