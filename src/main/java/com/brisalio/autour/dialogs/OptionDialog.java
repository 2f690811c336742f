/*
 * Builds an Android AlertDialog from an OptionDialogParams, turning each option into either a list
 * entry or a button and sending every click to that option's responder along with the params.
 * Cancelling is allowed only when the params carry a cancel responder, which then receives a null
 * option.
 */
package com.brisalio.autour.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.brisalio.autour.LoaderMediator;

/**
 * Object for creating AlertDialogs to allow the user to select from a set of options.
 * Once the dialog has been dismissed, the resulting OptionDialogParams can be
 * inspected by the OptionDialogParams.Responder objects.
 */
public class OptionDialog extends Dialog {
    private OptionDialogParams params;

    public OptionDialog(DialogListener dialogListener, String dialogTag, OptionDialogParams params) {
        super(dialogListener, dialogTag);
        this.params = params;
    }

    @Override
    protected android.app.Dialog create() {
        AlertDialog dialog;
        // Labels are copied in option order, so an item's index matches its position in
        // params.options; the list click handler relies on this to look up the option.
        CharSequence[] items = new CharSequence[params.options.size()];
        for (int i = 0; i < params.options.size(); ++i) {
            items[i] = params.options.get(i).text;
        }
        // more than three options are shown as a list, otherwise as buttons
        if (params.options.size() > 3) {
            // A list dialog shows no separate message, so a non-empty message takes the title
            // slot; with text "Pick one" and title "Maps", the dialog is titled "Pick one".
            CharSequence dialogTitle = TextUtils.isEmpty(params.text) ? params.title : params.text;
            dialog = new AlertDialog.Builder(LoaderMediator.getActivityContext()).setTitle(dialogTitle).setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    OptionDialogParams.Option option = params.options.get(which);
                    option.responder.optionSelected(params, option);
                }
            }).create();
        } else {
            dialog = new AlertDialog.Builder(LoaderMediator.getActivityContext()).setTitle(params.title).setMessage(params.text).create();
            int whichButton;
            // Options map by index: the first goes to the positive button, the second to negative
            // and the third to neutral; the size check above keeps this loop to at most three.
            for (int i = 0; i < params.options.size(); ++i) {
                switch (i) {
                    case 0:
                        whichButton = AlertDialog.BUTTON_POSITIVE;
                        break;
                    case 1:
                        whichButton = AlertDialog.BUTTON_NEGATIVE;
                        break;
                    default:
                        whichButton = AlertDialog.BUTTON_NEUTRAL;
                }
                final OptionDialogParams.Option option = params.options.get(i);
                dialog.setButton(whichButton, option.text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        option.responder.optionSelected(params, option);
                    }
                });
            }
        }
        // Without a cancel responder the back key cannot dismiss the dialog, so the user must pick
        // an option.
        dialog.setCancelable(params.cancelResponder != null);
        if (params.cancelResponder != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    params.cancelResponder.optionSelected(params, null);
                }
            });
        }
        dialog.setCanceledOnTouchOutside(false);
        // Returning true consumes only the first search key press (repeat count 0); other keys,
        // and repeats, return false and get default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Disable Search button for the alert dialog
                return KeyEvent.KEYCODE_SEARCH == keyCode && event.getRepeatCount() == 0;
            }
        });
        return dialog;
    }
}
