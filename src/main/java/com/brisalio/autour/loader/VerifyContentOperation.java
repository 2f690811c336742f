/*
 * Decides whether the active pack's content is present for the current datastore language and
 * reports complete or incomplete to the delegate, if one is set. An active pack ID that is not
 * above zero always gives incomplete.
 */
package com.brisalio.autour.loader;

import com.brisalio.autour.db.Bundle;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Pack;

public class VerifyContentOperation extends Operation {
  public interface Delegate {
    void contentComplete();
    void contentIncomplete();
  }
  
  private Delegate delegate;
  
  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }

  @Override
  public void run() {
    long packID = Pack.activePackID();
    boolean complete = false;
    if (packID > 0) {
      complete = true;
      // Runs before both loops, so the checks below see the pack's bundles after this update.
      Bundle.updateCompleteBundles(packID);
      // Only bundles whose languages include the current language can make the result incomplete.
      // The second pass, which checks isFetched on the other lookup, runs only if this one found
      // nothing missing.
      for (Bundle bundle : Bundle.lookupBundles(packID, true)) {
        if (!bundle.isComplete()
            && bundle.getLanguages().contains(Datastore.get_language())) {
          complete = false;
          break;
        }
      }
      if (complete) {
        for (Bundle bundle : Bundle.lookupBundles(packID, false)) {
          if (!bundle.isFetched()
              && bundle.getLanguages().contains(Datastore.get_language())) {
            complete = false;
          }
        }
      }
    }
    if (delegate != null) {
      if (complete) {
        delegate.contentComplete();
      } else {
        delegate.contentIncomplete();
      }
    }
  }
}
