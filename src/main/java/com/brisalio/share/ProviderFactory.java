package com.brisalio.share;

import android.app.Activity;

/**
 * Makes the provider for a name. The app's factory adds the providers that need its keys
 * (ShareCentre.setProviderFactory) and leaves the others to this one.
 */
public class ProviderFactory {

    /** Null for a name that no provider has. */
    public IShareProvider createProviderFromName(Activity activity, String name) {
        return EmailProvider.NAME.equals(name) ? new EmailProvider(activity) : null;
    }
}
