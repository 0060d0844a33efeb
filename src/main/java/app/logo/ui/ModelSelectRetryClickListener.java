/*
 * Dialog button handler that calls closeAndFinish on the model select activity when built with
 * retry true. With false a click does nothing more.
 */
package app.logo.ui;

import android.content.DialogInterface;

import com.norvazo.app.posprinterutility.ModelSelectActivity;

public class ModelSelectRetryClickListener implements DialogInterface.OnClickListener {
    public final ModelSelectActivity activity;
    public final boolean retry;

    public ModelSelectRetryClickListener(ModelSelectActivity modelSelectActivity, boolean retry) {
        this.activity = modelSelectActivity;
        this.retry = retry;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (this.retry) {
            this.activity.closeAndFinish();
        }
    }
}
