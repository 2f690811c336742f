/*
 * Shows an OptionDialogParams as a message dialog whose item values are the Option objects
 * themselves, with a null cancel value. The wrapped listener first calls dismiss. dismiss sends
 * the result to the chosen option's responder, or, when nothing is selected and a cancel responder
 * exists, to the cancel responder with null. Only after that is the caller's listener notified.
 */
package com.brisalio.acoustiguidemobile.loader;

import android.text.TextUtils;

import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.autour.dialogs.OptionDialogParams;
import com.brisalio.autour.dialogs.OptionDialogParams.Option;

import java.util.ArrayList;
import java.util.List;

public class AGMOptionDialog extends AGMMessageDialogImpl<Option> {
    private OptionDialogParams params;

    public AGMOptionDialog(OptionDialogParams params, final DialogListener listener, String logName, String context) {
        // The title falls back to logName when params.title is empty. A null cancel value leaves
        // the back key inert. The cancel button appears only when a cancel responder exists.
        super(new DialogListener() {
            @Override
            public void dialogWasDismissed(IAutourDialog dialog) {
                ((AGMOptionDialog)dialog).dismiss();
                listener.dialogWasDismissed(dialog);
            }
        },  context,
            TextUtils.isEmpty(params.title) ? logName : params.title,
            params.text,
            items(params),
            null,
            params.cancelResponder != null);
        this.params = params;
    }

    private static List<Item<Option>> items(OptionDialogParams params) {
        ArrayList<Item<Option>> items = new ArrayList<>(params.options.size());
        for (Option option : params.options) {
            items.add(new Item<Option>(option.text, option));
        }
        return items;
    }

    private void dismiss() {
        // Null arises when the cancel button, tagged with the null cancel value, was clicked, or
        // when there were no options.
        if (selectedOption == null) {
            if (params.cancelResponder != null) {
                params.cancelResponder.optionSelected(params, null);
            }
        } else {
            selectedOption.responder.optionSelected(params, selectedOption);
        }
    }
}
