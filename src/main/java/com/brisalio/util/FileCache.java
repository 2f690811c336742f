package com.brisalio.util;

import android.content.Context;

import com.brisalio.threading.ThreadUtil;
import com.google.common.hash.Hashing;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Files fetched from URLs (featured apps list, icons) and files the app makes, kept in the app's
 * cache directory.
 */
public class FileCache {
	private static final int DEFAULT_TIMEOUT_MS = 30000;
	private static final String DOWNLOAD_DIR = "downloads";

	private final File directory;

	public FileCache(Context context) {
		directory = new File(context.getCacheDir(), DOWNLOAD_DIR);
	}

	/** A file of the given name in the cache directory, for the caller to write. */
	public static File cacheFile(Context context, String name) {
		final File dir = context.getCacheDir();
		dir.mkdirs();
		return new File(dir, name);
	}

	/** The file a URL is kept in: the SHA-1 of the URL, with the URL's extension. */
	File fileForUrl(String url) {
		String path = url.replaceFirst("[?#].*$", "");
		String ext = "";
		final int dot = path.lastIndexOf('.');
		if (dot > path.lastIndexOf('/') && path.length() - dot <= 6) ext = path.substring(dot);
		return new File(directory, Hashing.sha1().hashString(url, StandardCharsets.UTF_8) + ext);
	}

	/**
	 * Fetches the URL on a background thread into the cache. When the fetch fails, a copy kept
	 * from an earlier fetch is used.
	 *
	 * @param connectTimeoutMs The connect timeout; 0 for the default.
	 * @param readTimeoutMs The read timeout; 0 for the default.
	 * @return The file, or null when neither the fetch nor the cache has it.
	 */
	public ListenableFuture<File> downloadFile(final String url, final int connectTimeoutMs, final int readTimeoutMs) {
		final SettableFuture<File> future = SettableFuture.create();
		ThreadUtil.threadpool.execute(new Runnable() {
			@Override
			public void run() {
				final File file = fileForUrl(url);
				try {
					fetch(url, file, connectTimeoutMs > 0 ? connectTimeoutMs : DEFAULT_TIMEOUT_MS,
							readTimeoutMs > 0 ? readTimeoutMs : DEFAULT_TIMEOUT_MS);
					future.set(file);
				} catch (IOException e) {
					Debug.print("download of " + url + " failed: " + e);
					future.set(file.exists() ? file : null);
				}
			}
		});
		return future;
	}

	private void fetch(String url, File file, int connectTimeoutMs, int readTimeoutMs) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(connectTimeoutMs);
			connection.setReadTimeout(readTimeoutMs);
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
			directory.mkdirs();
			final File partial = new File(file.getPath() + ".part");
			final InputStream in = connection.getInputStream();
			try {
				final OutputStream out = new FileOutputStream(partial);
				try {
					final byte[] buffer = new byte[16384];
					int n;
					while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (!partial.renameTo(file)) throw new IOException("cannot write " + file);
		} finally {
			connection.disconnect();
		}
	}
}
