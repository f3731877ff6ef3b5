/*
 * Lists a shield's settings as two-line rows, with each label above its current value, and lets a
 * caller change one value in place and redraw the list.
 */
package com.evlaro.virtualshield.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evlaro.virtualshield.utils.Flags;

/**
 * A row per setting of a shield: the setting's label and its value.
 */
public class ShieldSettingListAdapter extends ArrayAdapter<ShieldSettingListAdapter.Item> {

    /**
     * A setting: _ID is its Flags.SettingCode, value the text shown for it.
     */
    public static class Item {
        /**
         * The key looked up in Flags.SettingCode.LABEL for the row's first line.
         */
        public int _ID;
        /**
         * Shown as given on the second line; updateItem replaces it.
         */
        public String value;

        public Item(int _ID, String value) {
            this._ID = _ID;
            this.value = value;
        }
    }

    public ShieldSettingListAdapter(Context context, Item[] items) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, items);
    }

    /**
     * Changes the existing Item rather than swapping it for a new one, then notifyDataSetChanged
     * makes the list redraw its visible rows; position must name an existing row, or getItem
     * throws.
     */
    public void updateItem(int position, String value) {
        getItem(position).value = value;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Item item = getItem(position);

        ((TextView) row.findViewById(android.R.id.text1)).setText(Flags.SettingCode.LABEL.get(item._ID));
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.value);
        return row;
    }
}
