/*
 * Shows each Shield as a two-line list row, with the name above the state string, for the list
 * view this adapter is set on.
 */
package com.evlaro.virtualshield.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evlaro.virtualshield.model.Shield;

/**
 * A row per shield: its name, and its state (enabled or disabled).
 */
public class ShieldListAdapter extends ArrayAdapter<Shield> {

    public ShieldListAdapter(Context context, Shield[] shields) {
        // Passing text1 makes the base class put each shield's toString() there first, and getView
        // then overwrites it with the name.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, shields);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates the two-line row, or reuses convertView when the list recycles a
        // row.
        View row = super.getView(position, convertView, parent);
        Shield shield = getItem(position);

        ((TextView) row.findViewById(android.R.id.text1)).setText(shield.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(shield.getStateString());
        return row;
    }
}
