/*
 * Shows a message with buttons and records which one closes it. Buttons map in order to positive,
 * negative and neutral; with more than three, the text becomes the title and the buttons a list.
 * The base Dialog tells the listener when the user dismisses it, and the listener then reads
 * getSelectedButton.
 */
package com.brisalio.autour.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brisalio.autour.LoaderMediator;

/**
 * A message with up to three buttons, or a list of them when there are more. Back selects the
 * last button.
 */
public class MessageDialog extends Dialog implements IAutourDialog.Message
{
    /**
     * Button i goes to BUTTONS[i], so with two buttons index 0 is positive and index 1 negative.
     */
    private static final int[] BUTTONS = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL };

    private final CharSequence text;
    private final String[] buttons;
    private int selectedButton = 0;

    public MessageDialog(DialogListener listener, String context, CharSequence text, String... buttons)
    {
        super(listener, context);
        this.text = text;
        this.buttons = buttons;
    }

    @Override
    protected android.app.Dialog create()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoaderMediator.getActivityContext());
        DialogInterface.OnClickListener clicked = null;
        // With four buttons, for example, a list is shown, and the tapped item's position becomes
        // the selection.
        if (buttons.length > BUTTONS.length)
        {
            builder.setTitle(text).setItems(buttons, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    selectedButton = which;
                }
            });
        }
        else
        {
            builder.setMessage(text);
        }
        AlertDialog dialog = builder.create();
        // The length check skips this loop in list mode, so list items are never also added as
        // buttons.
        for (int i = 0; i < buttons.length && buttons.length <= BUTTONS.length; ++i)
        {
            final int index = i;
            dialog.setButton(BUTTONS[i], buttons[i], new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    selectedButton = index;
                }
            });
        }
        // With no buttons, Back can't close the dialog, since there would be no last button to
        // select.
        dialog.setCancelable(buttons.length > 0);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                // Back selects the last button, e.g. index 1 for "Yes", "No"; the selection starts
                // at 0.
                selectedButton = buttons.length - 1;
            }
        });
        return dialog;
    }

    @Override
    public int getSelectedButton()
    {
        return selectedButton;
    }
}
