/*
 * Shows a failure message as a dialog and waits, or reports responded(true) straight away in
 * automatic mode.
 */
package com.brisalio.autour.loader;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.dialogs.OptionDialogParams;

public class FailedOperation extends UIConfirmOperation {

    private String message;
    private boolean justOK;

    public FailedOperation(String message, boolean justOK) {
        this.message = message;
        this.justOK = justOK;
    }


    @Override
    public void run() {
        if (makeAutomaticChoice) {
            if (delegate != null) delegate.responded(true);
        } else {
            OptionDialogParams params = OptionDialogParams.builder()
                    .setMessage(message)
                    .setOptions(justOK ? okOptions() : yesNoOptions())
                    .build();
            LoaderMediator.get().showOptionDialog(params, "failed-dialog");
            waitAndCheckComplete();
        }
    }
}
