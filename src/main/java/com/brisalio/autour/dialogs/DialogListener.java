package com.brisalio.autour.dialogs;

public interface DialogListener
{
    /** The user closed the dialog: by choosing one of its options, or by cancelling it. */
    void dialogWasDismissed(IAutourDialog dialog);
}
