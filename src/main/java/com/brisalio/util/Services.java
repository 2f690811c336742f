/*
 * Sends HTTP requests with java.net.HttpURLConnection and returns the status and the whole reply
 * body as text. Each of the twelve public get/post/put/delete overloads builds the URL through
 * getServiceURL, which percent-encodes every argument before formatting. It then hands off to call
 * with an optional content type and body; the JSON overloads send jsonObject.toString() as
 * application/json. call writes the body as UTF-8, reads the reply fully into a Response and
 * disconnects before returning, so a Response holds no open connection. I/O failures are logged
 * and rethrown unchecked.
 */
package com.brisalio.util;

import android.net.Uri;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.charset.CharsetEncoder;
import java.util.Locale;

import org.json.JSONObject;

public abstract class Services {
	/**
	 * Only its charset name is read, for the Charset header. Encoding uses a new encoder on each
	 * call, because a CharsetEncoder keeps state between uses and is not meant to be shared across
	 * threads.
	 */
	private static final CharsetEncoder CHARSET_ENCODER = Charsets.UTF_8.newEncoder();
	
	public static Response get(String serviceURLFormat, Object... serviceURLArgs) {
		return call("GET", getServiceURL(serviceURLFormat, serviceURLArgs), null, null);
	}

	public static Response post(String serviceURLFormat, Object... serviceURLArgs) {
		return call("POST", getServiceURL(serviceURLFormat, serviceURLArgs), null, null);
	}

	public static Response put(String serviceURLFormat, Object... serviceURLArgs) {
		return call("PUT", getServiceURL(serviceURLFormat, serviceURLArgs), null, null);
	}

	public static Response delete(String serviceURLFormat, Object... serviceURLArgs) {
		return call("DELETE", getServiceURL(serviceURLFormat, serviceURLArgs), null, null);
	}
	
	public static Response get(JSONObject jsonObject, String serviceURLFormat, Object... serviceURLArgs) {
		return call("GET", getServiceURL(serviceURLFormat, serviceURLArgs), "application/json", jsonObject.toString());
	}

	public static Response post(JSONObject jsonObject, String serviceURLFormat, Object... serviceURLArgs) {
		return call("POST", getServiceURL(serviceURLFormat, serviceURLArgs), "application/json", jsonObject.toString());
	}

	public static Response put(JSONObject jsonObject, String serviceURLFormat, Object... serviceURLArgs) {
		return call("PUT", getServiceURL(serviceURLFormat, serviceURLArgs), "application/json", jsonObject.toString());
	}

	public static Response delete(JSONObject jsonObject, String serviceURLFormat, Object... serviceURLArgs) {
		return call("DELETE", getServiceURL(serviceURLFormat, serviceURLArgs), "application/json", jsonObject.toString());
	}
	
	public static Response get(String contentType, String body, String serviceURLFormat, Object... serviceURLArgs) {
		return call("GET", getServiceURL(serviceURLFormat, serviceURLArgs), contentType, body);
	}

	public static Response post(String contentType, String body, String serviceURLFormat, Object... serviceURLArgs) {
		return call("POST", getServiceURL(serviceURLFormat, serviceURLArgs), contentType, body);
	}

	public static Response put(String contentType, String body, String serviceURLFormat, Object... serviceURLArgs) {
		return call("PUT", getServiceURL(serviceURLFormat, serviceURLArgs), contentType, body);
	}

	public static Response delete(String contentType, String body, String serviceURLFormat, Object... serviceURLArgs) {
		return call("DELETE", getServiceURL(serviceURLFormat, serviceURLArgs), contentType, body);
	}

	private static String getServiceURL(String serviceURLFormat, Object[] serviceURLArgs) {
		// Each argument goes through Uri.encode and null becomes an empty string, so '/', '?' and
		// '&' inside a value stay part of that value; "/users/%s" with "a b/c" gives
		// "/users/a%20b%2Fc". Every argument becomes a String, so the format may use only string
		// conversions such as %s; %d would throw.
		return String.format(Locale.US, serviceURLFormat, Lists.transform(ImmutableList.copyOf(serviceURLArgs), new Function<Object, Object>() {
			@Override
			public String apply(Object input) {
				return input == null ? "" : Uri.encode(input.toString());
			}
		}).toArray());
	}

	/**
	 * method must be a verb HttpURLConnection accepts, otherwise setRequestMethod throws
	 * ProtocolException, which is an IOException. contentType is sent only when body is non-null.
	 */
	public static Response call(String method, String serviceURL, String contentType, String body) {
		HttpURLConnection connection = null;
		
		try {
			connection = (HttpURLConnection)new URL(serviceURL).openConnection();
		
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod(method);
			connection.setAllowUserInteraction(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("User-Agent", "Sample Android");
			
			if (body != null) {
				// The body is encoded before the output opens because setFixedLengthStreamingMode
				// needs the byte count in advance. The count is in bytes, not chars, so "é" adds
				// 2.
				ByteBuffer outBytes = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(body));
				int outByteLength = outBytes.remaining();
				
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(outByteLength);
				connection.setRequestProperty("Charset", CHARSET_ENCODER.charset().name());
				
				if (contentType != null) {
					connection.setRequestProperty("Content-Type", contentType);
				}
				
				Channels.newChannel(connection.getOutputStream()).write(outBytes);
				// getResponseCode finishes sending the request and reads the status line, so the
				// exchange happens while this log message is built.
				Debug.print("Called: "+method+" on "+serviceURL+" with "+outByteLength+"b of "+contentType+" => "+connection.getResponseCode()+": "+connection.getResponseMessage());
			} else {
				Debug.print("Called: "+method+" on "+serviceURL+" without content => "+connection.getResponseCode()+": "+connection.getResponseMessage());
			}

			// getInputStream throws IOException for 4xx and 5xx statuses, so such replies end in
			// the catch below rather than in a Response. The body is always decoded as UTF-8, and
			// the new decoder reports malformed bytes as an IOException.
			return new Response(connection.getResponseCode(), connection.getResponseMessage(), CharStreams.toString(new InputStreamReader(connection.getInputStream(),  Charsets.UTF_8.newDecoder())));
		} catch (IOException e) {
			Debug.error("Called: "+method+" on "+serviceURL+" => "+e.toString());
			// Throwables.propagate wraps the checked IOException in a RuntimeException, so callers
			// see failures unchecked.
			throw Throwables.propagate(e);
		} finally {
			// This runs after the body has been read into a String, so disconnecting cannot cut
			// off the Response.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Fixed after construction: code and message come straight from the connection, and body is
	 * the full decoded reply.
	 */
	public static class Response {
		private int code;
		private String message;
		private String body;

		public Response(int code, String message, String body) {
			this.code = code;
			this.message = message;
			this.body = body;
		}
		
		public int getCode() {
			return code;
		}
		
		public String getMessage() {
			return message;
		}
		
		public String getBody() {
			return body;
		}

		public boolean isSuccess() {
			// The ranges are inclusive and disjoint. 1xx and 3xx codes, and -1 for an unparsable
			// status, match none of the three checks.
			return code >= 200 && code <= 299;
		}
		
		public boolean isClientError() {
			return code >= 400 && code <= 499;
		}
		
		public boolean isServerError() {
			return code >= 500 && code <= 599;
		}
		
		@Override
		public String toString() {
			return String.format(Locale.US, "{Response: %d, message='%s', body='%s'}", code, message, body);
		}
	}
}
