/*
 * Opens each clicked rich-text link in the in-app browser, passing the address as the "url" extra.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.content.Context;
import android.content.Intent;

import com.brisalio.acoustiguidemobile.activity.InAppBrowser;
import com.brisalio.component.RichTextUtil;

public class HyperlinkAdapter implements RichTextUtil.HyperlinkClickListener {
    private Context context ;

    public HyperlinkAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onHyperlinkClicked(String url) {
        Intent intent = new Intent(context, InAppBrowser.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
