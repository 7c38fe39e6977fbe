package com.evbelor.ads.library.core;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog fragment without a title bar whose window size is given by the subclass.
 */
public abstract class SizedDialogFragment extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog's content is set, because
        // Window.requestFeature throws once content exists.
        Window window = dialog.getWindow();
        //noinspection ConstantConditions
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        applySize();
    }

    /**
     * Width and height are asked from the subclass on every call. Nothing happens while getDialog() is
     * null.
     */
    public void applySize()
    {
        int width = getWidth();
        int height = getHeight();
        //noinspection ConstantConditions
        if (getDialog() != null)
        {
            getDialog().getWindow().setLayout(width, height);
        }
    }

    protected abstract int getHeight();

    protected abstract int getWidth();
}
