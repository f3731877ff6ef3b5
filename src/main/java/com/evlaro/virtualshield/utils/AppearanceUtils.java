/*
 * Sets a button's label and background from resource ids, using the context given at construction
 * to resolve the label string. setButtonOn and setButtonOff call setButtonAppearance with a fixed
 * on or off background.
 */
package com.evlaro.virtualshield.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatButton;

import com.evlaro.virtualshield.R;

public class AppearanceUtils {

    private Context mContext;

    public AppearanceUtils(Context context) {
        mContext = context;
    }

    public void setButtonAppearance(AppCompatButton btn, int bgRes, int labelRes) {
        // getString resolves labelRes through the stored context, so it must be a valid string
        // resource id or the lookup throws.
        btn.setText(mContext.getString(labelRes));
        btn.setBackgroundResource(bgRes);
    }

    public void setButtonOn(AppCompatButton btn, int labelRes) {
        setButtonAppearance(btn, R.drawable.bg_button_on, labelRes);
    }

    public void setButtonOff(AppCompatButton btn, int labelRes) {
        setButtonAppearance(btn, R.drawable.bg_button_off, labelRes);
    }

    public ColorStateList offColorState;
    public ColorStateList onColorState;

}
