package com.brisalio.share;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The share screen: the post's text, editable, for the provider that the intent names
 * (ShareCentre.putIntentExtrasForPost). Signs in to the provider, before the editor shows or when
 * the post is sent, and posts. Subclasses show the wait, success and error views.
 */
public abstract class LoginAndPostActivity extends Activity implements IShareOperation.Listener {

    /** What the bottom of the screen shows: the post button, the wait view or the success message. */
    protected enum KBottomState { HIDDEN, WAITING, MESSAGE }

    protected KBottomState bottomState = KBottomState.HIDDEN;

    private String providerName;
    private IShareProvider provider;
    private IShareOperation operation;
    private boolean loggingIn = false;
    private boolean posting = false;

    /** True to sign in before the editor shows; false to sign in when the post is sent. */
    protected abstract boolean shouldLoginBeforeEditor();

    protected abstract void setBottomState(KBottomState bottomStateNew);

    /** A fatal error ends the screen; any other offers a retry. */
    protected abstract void showError(String messageText, boolean fatal);

    /** The sign-in starts; animated when it starts from the post button. */
    protected abstract void onShowLogin(boolean animated);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login_post);

        providerName = ShareCentre.getProviderName(getIntent());
        provider = ShareCentre.getProvider(this, providerName);
        ((TextView) findViewById(R.id.share_provider_title)).setText(providerName);
        ((TextView) findViewById(R.id.share_text)).setText(ShareCentre.getPostTextFromIntent(getIntent()));
        findViewById(R.id.share_button_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { post(); }
        });
        findViewById(R.id.share_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

        if (provider == null) {
            showError(getString(R.string.SHARE_COULD_NOT_POST), true);
        } else if (shouldLoginBeforeEditor() && !provider.isLoggedIn()) {
            login(false);
        }
    }

    @Override
    protected void onDestroy() {
        if (operation != null) {
            operation.cancel();
        }
        super.onDestroy();
    }

    /** Sends the post as edited, signing in first when needed. */
    protected void post() {
        posting = true;
        setBottomState(KBottomState.WAITING);
        if (provider.isLoggedIn()) {
            sendPost();
        } else {
            login(true);
        }
    }

    private void login(boolean animated) {
        loggingIn = true;
        onShowLogin(animated);
        operation = provider.login(this);
    }

    private void sendPost() {
        String text = ((TextView) findViewById(R.id.share_text)).getText().toString();
        operation = provider.post(ShareCentre.getPostFromIntent(getIntent(), text), this);
    }

    @Override
    public void showViewForShareOperation(IShareOperation operation, View view) {
        ViewGroup frame = (ViewGroup) findViewById(R.id.webview_frame);
        frame.addView(view);
        frame.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideViewForShareOperation(IShareOperation operation, View view) {
        ViewGroup frame = (ViewGroup) findViewById(R.id.webview_frame);
        frame.removeView(view);
        frame.setVisibility(View.GONE);
    }

    @Override
    public void shareOperationSucceeded(IShareOperation operation) {
        if (loggingIn) {
            loggingIn = false;
            if (posting) {
                sendPost();
            } else {
                setBottomState(KBottomState.HIDDEN);
            }
        } else {
            posting = false;
            setBottomState(KBottomState.MESSAGE);
        }
    }

    @Override
    public void shareOperationFailed(IShareOperation operation, String message) {
        if (message == null) {
            message = getString(loggingIn ? R.string.SHARE_COULD_NOT_LOGIN : R.string.SHARE_COULD_NOT_POST);
        }
        loggingIn = false;
        posting = false;
        // The error is up before the state changes, so the change leaves it on screen.
        showError(message, false);
        setBottomState(KBottomState.HIDDEN);
    }
}
