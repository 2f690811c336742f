/*
 * Reports the stored current Application to its delegate without any network access: success with
 * the record if one exists, otherwise failure. With a null delegate, run does nothing.
 */
package com.brisalio.autour.loader;

import com.brisalio.autour.db.Application;

public class ApplicationLoadOperation extends Operation {
    public interface Delegate {
        void success(Application application);

        void failure();
    }

    private Delegate delegate;

    public ApplicationLoadOperation(Delegate delegate) {
        this.delegate = delegate;
    }

    public void run() {
        if (delegate != null) {
            Application application = Application.getCurrent();
            if (application != null) {
                delegate.success(application);
            } else {
                delegate.failure();
            }
        }
    }
}
