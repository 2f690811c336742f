package com.brisalio.acoustiguidemobile.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.http.HttpResponse;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.Services;
import com.brisalio.util.Threading;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton for syncing scrapbooks and emails with a server. The public
 * interface is queueScrapbookSync and queueEmailSync.
 * 
 */
public class AMScrapbookSyncService {

	private static AMScrapbookSyncService instance = null;
	/**
	 * While a flag is true, further queue calls return at once. A flag is cleared when an
	 * item is removed after a successful sync, or when a sync fails.
	 */
	private boolean scrapbookSyncInProgress;
	private boolean emailSyncInProgress;

	public static AMScrapbookSyncService getInstance() {
		if (instance == null) {
			instance = new AMScrapbookSyncService();
		}
		return instance;
	}

	/**
	 * Starts only the scrapbook queue; the email queue is not started here.
	 */
	public static void init(Context context) {
		getInstance().queueScrapbookSync(context);
	}

	public void removeScrapbookFromQueued(Context context, AMScrapbook scrapbook) {
		AMScrapbook.removeQueuedScrapbook(scrapbook);
		// The flag must be cleared before re-queueing, or queueScrapbookSync would return at once.
		// Together these steps drain the queue one item at a time.
		scrapbookSyncInProgress = false;
		queueScrapbookSync(context);
	}

	public void removeEmailFromQueued(Context context, String email) {
		AMScrapbook.removeQueuedEmail(email);
		emailSyncInProgress = false;
		queueEmailSync(context);
	}

	public void queueEmailSync(final Context context) {
		if (emailSyncInProgress)
			return;

		final Map<String, Object> object = AMScrapbook.getFirstQueuedEmail();
		if (object == null)
			return;

		// The flag is set before waiting for the network, so repeated calls while offline do not
		// start duplicate syncs.
		emailSyncInProgress = true;
		WebConnectionManager.onNetworkConnection(new Runnable() {
			@Override
			public void run() {
				Threading.submitFor(context, new Threading.Task<Context>() {
					@Override
					public void run(Context scope) {
						Thread.currentThread().setName("Email Sync: " + object.get("public_id"));
						boolean shouldRemove = performEmailSync(object);
						if (shouldRemove) {
							// Removal is posted to the main looper, so the flag and queue changes
							// happen on the main thread.
							Handler mHandler = new Handler(Looper.getMainLooper());
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									removeEmailFromQueued(context, object.get("email").toString());
								}
							});

						} else {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									emailSyncInProgress = false;
								}
							});
						}
					}
				});
			}
		});
	}

	public void queueScrapbookSync(final Context context) {
		// Only one scrapbook is synced at a time, which gives a serial queue.
		if (scrapbookSyncInProgress)
			return;

		// Get the first scrapbook in the queue
		final AMScrapbook scrapbook = AMScrapbook.getfirstQueuedScrapbook();
		if (scrapbook == null)
			return;

		scrapbookSyncInProgress = true;
		WebConnectionManager.onNetworkConnection(new Runnable() {
			@Override
			public void run() {
				Threading.submitFor(context, new Threading.Task<Context>() {
					@Override
					public void run(Context scope) {
						Thread.currentThread().setName("Scrapbook Sync: " + scrapbook.getInternalId());
						boolean shouldRemove = performScrapbookSync(scrapbook);
						if (shouldRemove) {
							Handler mHandler = new Handler(Looper.getMainLooper());
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									removeScrapbookFromQueued(context, scrapbook);
								}
							});
						} else {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									scrapbookSyncInProgress = false;
								}
							});
						}
					}
				});
			}
		});
	}

	/**
	 * Converts the given map of "key/value" pairs into a 'x-www-form-urlencoded'
	 * string that can be submitted to a server.
	 *
	 * @param params The "key/value" pairs to convert into 'x-www-form-urlencoded' string
	 * @return A string converted from the given "key/value" pairs
	 */
	public String generateFormParams(Map<String, Object> params) {
		// Entries are joined in map iteration order, for example {a: "x y", b: 1} gives
		// "a=x%20y&b=1". An empty map gives "". A null value throws NullPointerException.
		StringBuilder content = new StringBuilder();

		for (Map.Entry<String, Object> param : params.entrySet()) {
			if (content.length() > 0) {
				content.append("&");
			}
			content.append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue().toString()));
		}
		return content.toString();
	}

	/**
	 * Uploads the given photo and returns its photo id.
	 *
	 * @param scrapbook The scrapbook the photo belongs to
	 * @param photoFile The photo file to upload
	 * @return The photo id if the photo was successfully uploaded; an empty
	 * string if the upload failed, or <code>null</code> if the upload task
	 * was interrupted or failed.
	 */
	public String performPhotoSync(final AMScrapbook scrapbook, final File photoFile) {
		Callable<String> runnable = new Callable<String>() {
			@Override
			public String call() throws Exception {
				StringBuilder sb = new StringBuilder("");
				Map<String, Object> parameters = Maps.newHashMap();
				parameters.put("public_id", scrapbook.getPublicId());
				parameters.put("private_id", scrapbook.getPrivateId());
				// The photo goes in as a File value, which is sent as a file part of the multipart
				// request.
				parameters.put("photo", photoFile);
				try {
					HttpResponse response = MultipartServices.post(parameters, "%s%s", Autour.getConfig()
							.getShareURLBase(), "/api/photo");
					if (response != null) {
						// This assumes the HTTP_OK status was returned by the server.
						JSONObject jsonPhotoObject = new JSONObject(response.parseAsString());
						String photo_id = jsonPhotoObject.getString("photo_id");
						sb.append(photo_id);
					}
				} catch (JSONException e) {
					Log.v("AMTest", e.getLocalizedMessage());
				} catch (IOException e) {
					Log.v("AMTest", e.getLocalizedMessage());
				}
				// Empty when the response is null or parsing or IO fails.
				return sb.toString();
			}
		};

		// The caller blocks on get() until the upload finishes. Interruption or execution failure
		// leaves photo_id null.
		ExecutorService executor = Executors.newFixedThreadPool(1);
		Future<String> future = executor.submit(runnable);
		String photo_id = null;
		try {
			photo_id = future.get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
		}
		executor.shutdownNow();
		// Only non-empty ids are recorded as uploaded, so failed photos are tried again on the
		// next sync.
		if (photo_id != null && !TextUtils.isEmpty(photo_id)) {
			AMScrapbook.setScrapbookPhotoUploaded(photo_id, photoFile.getAbsolutePath());
		}
		return photo_id;
	}

	/**
	 * Submit the email to the server. Returns true if the sync was successful and
	 * the email should be removed from the queue.
	 *
	 * @param map The queued email's form fields
	 * @return <code>true</code> if the sync was successful; <code>false</code> otherwise.
	 */
	public boolean performEmailSync(Map<String, Object> map) {
		// This mutates the caller's map by adding a "language" entry.
		map.put("language", Datastore.get_language());

		String bodyString = generateFormParams(map);
		String url = String.format("%s%s", Autour.getConfig().getShareURLBase(), "/api/email");
		String mimeType = "application/x-www-form-urlencoded";
		Services.Response response;
		try {
			response = Services.post(mimeType, bodyString, url);
		} catch (Exception ex) {
			// The sync failed; the email stays in the queue.
			return false;
		}

		// A success status with an empty body still counts as a failure, so the email stays
		// queued.
		return (response.isSuccess() && !Strings.isNullOrEmpty(response.getBody()));
	}

	/**
	 * Syncs the given scrapbook. Returns true if the sync was successful and the
	 * scrapbook should be removed from the queue.
	 *
	 * @param scrapbook The scrapbook to sync
	 * @return <code>true</code> if the sync was successful and scrapbook should be
	 * removed from the queue; <code>false</code> otherwise.
	 */
	public boolean performScrapbookSync(AMScrapbook scrapbook) {

		// If we have already share this scrapbook but haven't uploaded
		// all photos, upload them now.
		if (!TextUtils.isEmpty(scrapbook.getPublicId()) && !TextUtils.isEmpty(scrapbook.getPrivateId())) {
			// Grid photos are uploaded only once the scrapbook has both ids, which the photo
			// request sends with each upload.
			for (AMScrapbook.Item item : scrapbook.getGridItems()) {
				if (item instanceof AMScrapbook.PhotoItem) {
					AMScrapbook.PhotoItem photoItem = (AMScrapbook.PhotoItem) item;
					if (!AMScrapbook.isScrapbookPhotoUploaded(photoItem.getFilePath())) {
						performPhotoSync(scrapbook, photoItem.getFile());
					}
				}
			}
		}

		// The profile image is uploaded whenever it has no id yet, even before the scrapbook has
		// been shared.
		if (TextUtils.isEmpty(scrapbook.getProfileImageId())) {
			performPhotoSync(scrapbook, scrapbook.getProfileImageFile());
		}

		boolean shouldRemove = false;
		String jsonScrapbook = scrapbook.serialize();

		if (jsonScrapbook != null) {
			try {
				// Submit request
				ImmutableMap.Builder<String, Object> params = ImmutableMap.builder();
				// An empty id is sent as "" on the first share. ImmutableMap rejects null values.
				params.put("public_id", TextUtils.isEmpty(scrapbook.getPublicId()) ? "" : scrapbook.getPublicId());
				params.put("private_id", TextUtils.isEmpty(scrapbook.getPrivateId()) ? "" : scrapbook.getPrivateId());
				params.put("content", jsonScrapbook);

				String urlFormat = String.format("%s%s", Autour.getConfig().getShareURLBase(), "/api/scrapbook");
				String encodedParams = generateFormParams(params.build());
				String mimeFormat = "application/x-www-form-urlencoded";
				Services.Response response = Services.post(mimeFormat, encodedParams, urlFormat);
				if (response.isSuccess() && !Strings.isNullOrEmpty(response.getBody())) {
					JSONObject jsonObject = new JSONObject(response.getBody());
					String public_id = jsonObject.getString("public_id");
					String private_id = jsonObject.getString("private_id");
					String url = jsonObject.getString("url");
					// Update scrapbook only if that scrapbook is the most
					// up to date scrapbook
					AMScrapbook latestScrapbook = AMScrapbook.currentScrapbook();
					if (latestScrapbook.getInternalId().equals(scrapbook.getInternalId())) {
						latestScrapbook.setPublicId(public_id);
						latestScrapbook.setPrivateId(private_id);
						latestScrapbook.setShareUrl(url);
					}
					// The scrapbook should be removed from the queue.
					shouldRemove = true;
				}
			} catch (Exception ex) {
				// The sync failed; the scrapbook stays in the queue.
			}
		}
		return shouldRemove;
	}
}
