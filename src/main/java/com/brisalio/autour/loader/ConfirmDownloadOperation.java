/*
 * Asks the user whether to take an optional download set, or answers yes at once. run skips the
 * dialog and reports responded(true) when makeAutomaticChoice is set or the set is already
 * complete. Otherwise it shows a yes/no dialog stating the download size, then waits in
 * waitAndCheckComplete.
 */
package com.brisalio.autour.loader;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.dialogs.OptionDialogParams;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Util;

public class ConfirmDownloadOperation extends UIConfirmOperation {

    public interface Delegate {
        public void responded(boolean confirmed);
    }

    private DownloadSet downloadSet;
    private Pack pack;
    private boolean hadChoice;

    public ConfirmDownloadOperation( DownloadSet downloadSet, Pack pack, boolean hadChoice) {
        this.downloadSet = downloadSet;
        this.pack = pack;
        this.hadChoice = hadChoice;
    }

    @Override
    public void run() {
        if (!makeAutomaticChoice && !downloadSet.isDownloadComplete()) {
            String title = null;
            // The pack's localized admin_title becomes the title only when hadChoice is set and
            // Util.byLanguage finds an entry; otherwise the title stays null.
            if (hadChoice) {
                Pack.ByLanguage i18n = Util.byLanguage(pack.i18n);
                if (i18n != null) {
                    title = i18n.admin_title;
                }
            }

            downloadSet.getDownloadSize();
            OptionDialogParams params = OptionDialogParams.builder()
                    .setTitle(title)
                    .setMessage(LoaderMediator.formatDownloadSize(S.DOWNLOAD_IS_OPTIONAL(), downloadSet.getDownloadSize()))
                    .setOptions(yesNoOptions())
                    .build();
            LoaderMediator.get().showOptionDialog(params, "confirm-dialog-optional");

            // run waits here instead of returning as soon as the dialog is shown.
            waitAndCheckComplete();
        } else {
            if (delegate != null) delegate.responded(true);
        }
    }
}
