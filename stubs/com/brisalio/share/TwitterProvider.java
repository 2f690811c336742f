// A stand-in for the Twitter share provider (Twitter's sign-in service can't be had): signs in and
// posts through SignInStandIn. The consumer key and secret are taken and not checked.
package com.brisalio.share;

import android.app.Activity;

public class TwitterProvider extends SignInStandIn {
    public TwitterProvider(Activity activity, String consumerKey, String consumerSecret) {
        super(activity, "Twitter");
    }
}
