/*
 * Base for operations that ask the user to confirm through an option dialog. Subclasses build
 * their buttons with okOptions or yesNoOptions. Each button reports to the delegate, if one is
 * set, whether it was the affirmative one, and then calls markComplete to end the operation.
 */
package com.brisalio.autour.loader;

import com.google.common.collect.ImmutableList;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.autour.dialogs.OptionDialogParams;

import java.util.List;

public abstract class UIConfirmOperation extends Operation {
  public interface Delegate {
    /**
    Passed true if the user selected the positive (e.g., Yes/OK) option.
    */
    void responded(boolean wasPositive);
  }
  
  protected Delegate delegate;
  /**
   * Stored for subclasses to read; nothing in this base class consults it.
   */
  protected boolean makeAutomaticChoice;
  
  public void setMakeAutomaticChoice(boolean makeAutomaticChoice) {
    this.makeAutomaticChoice = makeAutomaticChoice;
  }
  
  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }
  
  protected OptionDialogParams.Option buttonOption(String title, final boolean affirmative) {
    return new OptionDialogParams.Option(title, new OptionDialogParams.Responder() {
      @Override
      public void optionSelected(OptionDialogParams dialog, OptionDialogParams.Option option) {
        if (delegate != null) {
          delegate.responded(affirmative);
        }
        markComplete();
      }
    });
  }
  
  /**
   * A single OK button counts as a positive answer.
   */
  protected List<OptionDialogParams.Option> okOptions() {
    return ImmutableList.of(buttonOption(S.OK(), true));
  }
  
  protected List<OptionDialogParams.Option> yesNoOptions() {
    return ImmutableList.of(buttonOption(S.YES(), true), buttonOption(S.NO(), false));
  }
}
