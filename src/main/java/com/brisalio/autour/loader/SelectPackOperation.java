/*
 * Picks the content pack the loader should use and reports it to a delegate. run() keeps only
 * packs offered in the current datastore language, or all packs when no language is set. It then
 * checks by name whether the active pack is among them. It narrows the list to that pack when
 * preferPreviousSelection is set, and to its first entry when makeAutomaticChoice is set. If zero
 * or one pack remains, it is reported at once with hadChoice false; with more, an option dialog is
 * shown and the call blocks until a button reports the chosen pack.
 */
package com.brisalio.autour.loader;

import com.google.common.base.Objects;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.dialogs.OptionDialogParams;
import com.brisalio.util.Platform;
import com.brisalio.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SelectPackOperation extends Operation {
  public interface Delegate {
    /**
    @param hadChoice true if the user acted to choose the resulting pack
    */
    void selectedPack(Pack pack, boolean hadChoice);
  }
  
  private Application application;
  private Delegate delegate;
  /**
   * When true and the active pack survives the language filter, run() offers only that pack, so it
   * is selected without a dialog.
   */
  private boolean preferPreviousSelection;
  /**
   * Applied after preferPreviousSelection: keeps only the first remaining pack, so the dialog is
   * never shown; an empty list stays empty and null is reported.
   */
  private boolean makeAutomaticChoice;
  
  public SelectPackOperation(Application application, boolean preferPreviousSelection) {
    this.application = application;
    this.preferPreviousSelection = preferPreviousSelection;
  }
  
  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }
  
  public void setMakeAutomaticChoice(boolean makeAutomaticChoice) {
    this.makeAutomaticChoice = makeAutomaticChoice;
  }

  @Override
  public void run() {
    List<Pack> packs = new ArrayList<Pack>();
    for (Pack pack : application.lookupPacks()) {
      if (Datastore.get_language() == null || pack.availableLanguages().contains(Datastore.get_language())) {
        packs.add(pack);
      }
    }
    
    // previousPackToUse stays null unless a filtered pack has the same name as the active pack,
    // and then it is the active pack object itself, not the matching list entry.
    Pack previousPack = Pack.activePack();
    Pack previousPackToUse = null;
    if (previousPack != null) {
      for (Pack pack : packs) {
        if (Objects.equal(pack.name, previousPack.name)) {
          previousPackToUse = previousPack;
          break;
        }
      }
    }
    
    if (preferPreviousSelection && previousPackToUse != null) {
      packs.clear();
      packs.add(previousPackToUse);
    }
    if (makeAutomaticChoice) {
      Pack automaticChoice = packs.size() > 0 ? packs.get(0) : null;
      packs.clear();
      if (automaticChoice != null) {
        packs.add(automaticChoice);
      }
    }
    
    // hadChoice is false in both direct cases because no user input picked the pack.
    if (packs.size() == 0) {
      selectPack(null, false);
    } else if (packs.size() == 1) {
      selectPack(packs.get(0), false);
    } else {
      multiplePacks(packs, previousPackToUse);
    }
  }
  
  /**
   * Does nothing when no delegate is set, so the result is then discarded.
   */
  private void selectPack(Pack pack, boolean hadChoice) {
    if (delegate != null) {
      delegate.selectedPack(pack, hadChoice);
    }
  }
  
  private void multiplePacks(List<Pack> packs, Pack previousPack) {
    List<OptionDialogParams.Option> options = new ArrayList<OptionDialogParams.Option>();
    for (final Pack pack : packs) {
      Pack.ByLanguage i18n = Util.byLanguage(pack.i18n);
      String title = (i18n != null) ? i18n.admin_title : pack.name;
      // Adds a trailing bullet to the entry that is the same object as previousPack.
      if (pack == previousPack) {
        title += " \u2022";
      }
      options.add(new OptionDialogParams.Option(title, new OptionDialogParams.Responder() {
        @Override
        public void optionSelected(OptionDialogParams dialog, OptionDialogParams.Option option) {
          selectPack(pack, true);
          markComplete();
        }
      }));
    }
    
    // The text is the configuration, then "v", the revision, "." and the version; it is shown
    // after the buttons.
    String message = Platform.getApplicationConfiguration() + ": " +
        "v" + Platform.getApplicationRevision() +
        "." +
        Platform.getApplicationVersion();
    OptionDialogParams params =
        OptionDialogParams.builder()
        .setOptions(options)
        .setMessage(message)
        .setMessageAppearsAfterButtons(true)
        .build();
    LoaderMediator.get().showOptionDialog(params, "admin-dialog");
    
    // Blocks the run until waitAndCheckComplete returns true; each responder above calls
    // markComplete right after reporting its pack.
    while (!waitAndCheckComplete()) {}
  }
}
