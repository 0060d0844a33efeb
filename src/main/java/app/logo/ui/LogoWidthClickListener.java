/*
 * Applies a width picked in the logo-width dialog. It closes the dialog, looks up the entry for
 * the checked radio button in choices, and stores that entry's Integer value as the target width
 * in dots. It then resizes the current logo to that width. Any exception is only logged.
 */
package app.logo.ui;

import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import com.norvazo.app.posprinterutility.LogoSelectActivity;

import java.util.List;
import java.util.Map;

public class LogoWidthClickListener implements View.OnClickListener {
    public final LogoSelectActivity activity;
    public final RadioGroup group;
    public final List choices;
    public final Map.Entry entry;

    public LogoWidthClickListener(LogoSelectActivity logoSelectActivity, RadioGroup radioGroup, List list, Map.Entry entry) {
        this.activity = logoSelectActivity;
        this.group = radioGroup;
        this.choices = list;
        this.entry = entry;
    }

    @Override
    public void onClick(View view) {
        try {
            this.activity.widthDialog.dismiss();
            int checkedRadioButtonId = this.group.getCheckedRadioButtonId();
            // The checked button id is used as the list position, so id 1 selects the second
            // entry. If no button is checked the id is -1 and get throws, so the stored width is
            // not changed.
            this.activity.targetLogoWidthDots = ((Integer) ((Map.Entry) this.choices.get(checkedRadioButtonId)).getValue()).intValue();
            LogoSelectActivity logoSelectActivity = this.activity;
            logoSelectActivity.resizeLogo(logoSelectActivity.logoImage, logoSelectActivity.targetLogoWidthDots);
        } catch (Exception e) {
            Log.e(LogoSelectActivity.TAG, "" + e.getMessage());
        }
    }
}
