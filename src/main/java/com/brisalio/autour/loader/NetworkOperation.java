package com.brisalio.autour.loader;

import com.brisalio.network.WebConnection;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.threading.Mailbox;

/**
 * Declares a queuable operation which will eventually fetch a URL and handle the response.
 */
public abstract class NetworkOperation extends Operation {
	/** Callbacks for network operations. */
	public interface Delegate {
		void failed(FailureCode code);
	}

	/** Reasons why an operation failed. */
	public enum FailureCode {
		/**
		 * OK means success; fetchURL never passes it to failed.
		 */
		OK,
		CommunicationError,
		ResponseFormatError
	}

	protected Delegate delegate;

	public NetworkOperation() {
	}

	public NetworkOperation(final Delegate delegate) {
		this.delegate = delegate;
	}

	public void setDelegate(final Delegate delegate) {
		this.delegate = delegate;
	}

	/** Handle the incoming data.
	 * 
	 * @return A FailureCode if processing the data failed.  Otherwise FailureCode.OK.
	 */
	abstract protected FailureCode handleResponse(WebConnection.Response response);

	protected boolean fetchURL(final String url) {
		// Responses wake this operation's notifier, which ends the block in waitAndCheckComplete.
		Mailbox<WebConnection.Response> receiver = new Mailbox<WebConnection.Response>(-1, getNotifier());

		WebConnection.Request request = new WebConnection.Request(receiver, url);

		WebConnectionManager.sendRequest(request);

		// True means completed or cancelled; then no response is read and no delegate is called.
		if (!waitAndCheckComplete()) {
			WebConnection.Response response = receiver.pop();
			if (response != null) {
				FailureCode code = FailureCode.OK;

				// Any status other than 200 is a communication error and the body is not handled.
				if (response.code != 200)
					code = FailureCode.CommunicationError;
				else
					code = handleResponse(response);

				if (code != FailureCode.OK && delegate != null)
					delegate.failed(code);
				else if (code == FailureCode.OK)
					return true;
			}
		}

		// Also false when no response was queued, with no delegate call; true is returned only for
		// OK.
		return false;
	}
}
