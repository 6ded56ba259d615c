/*
 * Checkbox preference that behaves like the library CheckBoxPreference but lets its title wrap
 * onto several lines each time it is bound. The four constructors pass straight to the matching
 * superclass constructors, for creation in code and inflation from XML with or without a style.
 */
package com.braviren.AlhudafiAlbaqara;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Let long titles wrap onto several lines.
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        // A custom layout may lack the standard title view, so the lookup can return null and is
        // skipped then.
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
