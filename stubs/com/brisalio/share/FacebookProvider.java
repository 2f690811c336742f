// A stand-in for the Facebook share provider (Facebook's sign-in service can't be had): signs in and
// posts through SignInStandIn. The app id is taken and not checked.
package com.brisalio.share;

import android.app.Activity;

public class FacebookProvider extends SignInStandIn {
    public FacebookProvider(Activity activity, String appId) {
        super(activity, "Facebook");
    }
}
