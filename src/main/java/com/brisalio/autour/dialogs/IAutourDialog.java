package com.brisalio.autour.dialogs;

/**
 * A dialog that the loader shows. Its context names what it asks, e.g. "language-dialog", and
 * its DialogListener hears when the user has dismissed it.
 */
public interface IAutourDialog
{
    void show();

    /** Takes the dialog off the screen without telling the listener. */
    void hide();

    boolean isVisible();

    String getContext();

    /** A dialog of buttons. */
    interface Message extends IAutourDialog
    {
        /** The index of the button that the user pressed. */
        int getSelectedButton();
    }

    /** A dialog showing download progress. */
    interface Download extends IAutourDialog
    {
        void setDownloaded(long downloaded, long total);
    }

    /** A dialog for choosing a language. */
    interface Language extends IAutourDialog
    {
        String getSelectedLanguageCode();
    }
}
