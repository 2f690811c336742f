/*
 * Drives the content installer as a chain of queued operations: each step is enqueued on one
 * shared OperationQueue, and its delegate callback decides which step to enqueue next. The usual
 * path loads or fetches the application, verifies stored content, selects a language and a pack,
 * calculates and confirms a download, downloads it, and then verifies again. A verification that
 * finds complete content ends the chain with a LoaderCompleteOperation. Failures either retry with
 * a shrinking counter or show a FailedOperation whose answer leads back to verification or to a
 * new fetch. Fetch, check and download times are written to the preferences file.
 */
package com.brisalio.autour.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brisalio.autour.Autour;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Pack;
import com.brisalio.network.DownloadSet;
import com.brisalio.threading.OperationQueue;
import com.brisalio.util.Platform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Manages the installer/loader for the whole process.
 * A single operation is run at a time from a queue.
 */
public class Loader {
	/**
	 * Preferences file name, also read and written by SelectLanguageOperation for the
	 * "ActiveLanguage" key.
	 */
	public static final String preferenceName = "com.brisalio.autour";
	
	/**
	 * Pattern for the stored timestamps: day-month-year with 24-hour time, to the minute.
	 */
	public static final String settingDateFormat = "dd-MM-yyyy HH:mm";
	
	/**
	 * Each step's delegate enqueues its follow-up here, so the chain advances only as operations
	 * report back.
	 */
	private OperationQueue queue = new OperationQueue();
	
	/** Start the installer process. */
	public void start() {
		// Applies a locale right away, before any application data is loaded.
		loadDefaultLanguage();
		
		loadExistingApplicationOrFetch();
	}
	
	/** @return The preferences for the user. */
	public SharedPreferences getSharedPreferences() {
		return Autour.getAndroidApplication().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
	}
	
	/** Initialize languages until we get anything more accurate. */
	public void loadDefaultLanguage() {
        List<String> languages = Lists.newArrayList(Autour.getConfig().getSupportedLanguages());

		// check existing settings first
        String language = Autour.getAndroidApplication().getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
		        .getString("ActiveLanguage", null);
		
		// An empty or missing saved value falls back to the device language.
		if (TextUtils.isEmpty(language)) {
			// is a supported language even available
			language = Platform.getDeviceLanguage();
		}

		// Assumes at least one supported language, since get(0) is used. For example, device
		// language "xx" with supported [en, fr] picks "en" through setLocale, which changes
		// resources but saves no preference. A supported choice goes through setLanguage, which
		// also saves it and passes it to the Datastore.
		if (!languages.contains(language)) {
			language = languages.get(0);
			SelectLanguageOperation.setLocale(Autour.getAndroidApplication(), language);
		} else {
			SelectLanguageOperation.setLanguage(Autour.getAndroidApplication(), language);
		}
	}
	
	/** Shut down the loader. This will cancel the currently running operation. */
	public void shutdown() {
		// clearQueue hands back the running operation, if any. Cancelling it wakes any thread
		// blocked in waitAndCheckComplete.
		Runnable current = queue.clearQueue();
		if (current instanceof Operation) { ((Operation)current).cancel(); }
	}
	
	/** Load the existing application from the database or fetch if none exists. */
	protected void loadExistingApplicationOrFetch() {
		ApplicationLoadOperation op = new ApplicationLoadOperation(new ApplicationLoadOperation.Delegate() {
			@Override public void success(Application app) {
				// The stored app is checked as the initial pass, so incomplete content triggers a
				// full fetch.
				verifyExistingContent(app, true);
			}

			@Override public void failure() {
				// No usable stored app: do a full fetch, and show failures to the user.
				queueApplicationFetch(true, true, false, false);
			}
		});
		
		// Entry points and forced language choices use priority 200; the other steps use 500.
		queue.enqueue(op, 500);
	}
	
	/** Queue a fetch of the hosted application. */
	public void queueApplicationFetch() {
		queueApplicationFetch(false, false, false, true);
	}
	
	/**
	 * When resuming, a full process runs only if the fetched app asks for updateOnResume.
	 */
	public void queueApplicationFetchFromResume() {
		queueApplicationFetch(false, false, true, true);
	}

	/** Do the whole process over again, getting complete application data. */
	public void queueFullProcess() {
		queueApplicationFetch(false, true, false, true);
	}
	
	/** Get a hosted application which will define all existing packs. */
	protected void queueApplicationFetch(final boolean reportFailure, final boolean fullProcess, final boolean fromResume, boolean loaderEntryPoint) {
		ApplicationFetchOperation op = new ApplicationFetchOperation(new ApplicationFetchOperation.Delegate() {
			@Override
			public void success(Application app) {
				boolean continueWithFullProcess = false;
				// A full process goes to language and pack selection; otherwise only the existing
				// content is checked.
				if (fullProcess || (fromResume && app.updateOnResume())) {
					continueWithFullProcess = true;
				}

				SimpleDateFormat sdf = new SimpleDateFormat(settingDateFormat);
				String current = sdf.format(new Date());
				// Records both the fetch time and the check time, with the same value.
				getSharedPreferences().edit().putString("device_last_fetch_preference", current).putString("snapshot_last_check_preference", current).commit();

				if (continueWithFullProcess) {
					selectLanguage(app);
				} else {
					verifyExistingContent(app, false);
				}
			}
			
			@Override
			public void failed(NetworkOperation.FailureCode code) {
				// With reporting, any answer to the dialog retries the same fetch, so it can
				// repeat indefinitely. Without reporting, the loader finishes with the current
				// stored application.
				if (reportFailure) {
					FailedOperation opFail = new FailedOperation(S.DOWNLOAD_FAILED(), true);
					opFail.setDelegate(new UIConfirmOperation.Delegate() {
						@Override public void responded(boolean affirmative) {
							// try again
							queueApplicationFetch(reportFailure, fullProcess, fromResume, false);
						}
					});
					
					queue.enqueue(opFail, 500);
				} else {
					queue.enqueue(new LoaderCompleteOperation(Application.getCurrent()), 500);
				}
			}
		});
		
		queue.enqueue(op, loaderEntryPoint ? 200 : 500);
	}
	
	/** Verify that current packs are valid and not partially downloaded. */
	protected void verifyExistingContent(final Application application, final boolean initial) {
		VerifyContentOperation opVerify = new VerifyContentOperation();
		opVerify.setDelegate(new VerifyContentOperation.Delegate() {
			@Override public void contentComplete() {
				SimpleDateFormat sdf = new SimpleDateFormat(settingDateFormat);
				String current = sdf.format(new Date());
				getSharedPreferences().edit().putString("snapshot_time_preference", current).commit();
				
				// Only the initial check, from the stored app, reports postponement before
				// completing.
				if (initial) { LoaderMediator.get().loaderIsPostponed(); }
				queue.enqueue(new LoaderCompleteOperation(application), 500);
			}
			
			@Override public void contentIncomplete() {
				// Initially, incomplete content triggers a new full fetch. Later, it forces a
				// language choice without reusing the previous pack.
				if (initial) {
					// not a good snapshot, so fetch a new one
					queueApplicationFetch(true, true, false, false);
					
				} else {
					selectLanguage(application, true, false);
				}
			}
		});
		queue.enqueue(opVerify, 500);
	}
	
	/** Do a quick config to change languages. */
	public void chooseLanguage() {
		ApplicationLoadOperation op = new ApplicationLoadOperation(new ApplicationLoadOperation.Delegate() {
			@Override public void success(final Application app) {
				// Forced selection that prefers the earlier pack, unless the user changes the
				// language.
				selectLanguage(app, true, true);
			}
			
			@Override public void failure() {
				// nothing to do
			}
		});
		queue.enqueue(op, 200);
	}
	
	/** Select a language to load around. */
	protected void selectLanguage(final Application application) {
		// Forcing depends on the application's own setting. No earlier pack is preferred.
		selectLanguage(application, application.shouldForceLanguageSelection(), false);
	}
	
	protected void selectLanguage(final Application application, final boolean force, final boolean preferPreviousPackSelection) {
		SelectLanguageOperation op = new SelectLanguageOperation(application);
		op.setForceSelection(force);
		op.setMakeAutomaticChoice(application.shouldAutoUpdate());
		op.setDelegate(new SelectLanguageOperation.Delegate() {
			@Override
			public void selectedLanguage(final String language, boolean languageChanged) {
				// if change chosen, do not look back to previous pack
				selectPack(application, language, preferPreviousPackSelection && !languageChanged);
			}
		});
		// Forced selection uses priority 200, the same as entry points.
		queue.enqueue(op, force ? 200 : 500);
	}
	
	protected void selectPack(final Application application, final String language, final boolean preferPreviousSelection) {
		SelectPackOperation op = new SelectPackOperation(application, preferPreviousSelection);
		// With automatic choice the pack is picked without asking; shouldAutoUpdate likewise
		// drives the later dialogs.
		op.setMakeAutomaticChoice(application.shouldAutoUpdate());
		op.setDelegate(new SelectPackOperation.Delegate() {
			@Override
			public void selectedPack(final Pack pack, final boolean hadChoice) {
				calculateDownload(pack, language, application, hadChoice, MAX_RETRIES);
			}
		});
		queue.enqueue(op, 500);
	}
	
	/** Calculate what needs to be downloaded from the latest snapshot of the selected pack. */
	protected void calculateDownload(final Pack pack,
			final String language,
			final Application application,
			final boolean hadChoice,
			final int retries) {
		
		CalculateDownloadOperation op = new CalculateDownloadOperation(application, pack, language);
		op.setDelegate(new CalculateDownloadOperation.Delegate() {
			@Override public void success(DownloadSet requiredSet) {
				// Free space must be strictly larger than the download size; equal sizes go to the
				// disk-space dialog.
				if (Platform.getFreeDiskSpace() > requiredSet.getDownloadSize()) {
					confirmDownload(requiredSet, application, pack, language, hadChoice);
					
				} else {
					String message = LoaderMediator.formatDownloadSize(S.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL(), requiredSet.getDownloadSize());
					
					FailedOperation op = new FailedOperation(message, true);
					op.setMakeAutomaticChoice(application.shouldAutoUpdate());
					op.setDelegate(new UIConfirmOperation.Delegate() {
						@Override public void responded(boolean affirmative) {
							// Whatever the answer, the chain goes back to checking the existing
							// content.
							verifyExistingContent(application, false);
						}
					});
					
					queue.enqueue(op, 500);
				}
			}
			
			@Override public void failed(NetworkOperation.FailureCode code) {
				int nextRetries = retries - 1;
				// Starting from MAX_RETRIES = 3, the counter goes 3 → 2 → 1 → 0, so the
				// calculation runs three times before the failure dialog appears.
				if (nextRetries > 0) {
					// try again...
					calculateDownload(pack, language, application, hadChoice, nextRetries);
					
				} else {
					FailedOperation op = new FailedOperation(S.DOWNLOAD_FAILED(), true);
					op.setMakeAutomaticChoice(application.shouldAutoUpdate());
					op.setDelegate(new UIConfirmOperation.Delegate() {
						@Override public void responded(boolean affirmative) {
							verifyExistingContent(application, false);
						}
					});
					
					queue.enqueue(op, 500);
				}
			}
		});
		queue.enqueue(op, 500);
	}
	
	protected void confirmDownload(final DownloadSet set,
			final Application application,
			final Pack pack,
			final String language,
			final boolean hadChoice) {
		
		// hadChoice comes from pack selection and is passed on to the confirmation dialog.
		ConfirmDownloadOperation op = new ConfirmDownloadOperation(set, pack, hadChoice);
		op.setMakeAutomaticChoice(application.shouldAutoUpdate());
		op.setDelegate(new UIConfirmOperation.Delegate() {
			@Override public void responded(boolean affirmative) {
				if (affirmative) {
					SimpleDateFormat sdf = new SimpleDateFormat(Loader.settingDateFormat);
					String current = sdf.format(new Date());
					// The start time is recorded only once the user agrees, just before
					// downloading.
					getSharedPreferences().edit().putString("snapshot_download_begin_time_preference", current).commit();
					
					download(set, application, pack, language, MAX_RETRIES);
				} else {
					verifyExistingContent(application, false);
				}
			}
		});
		queue.enqueue(op, 500);
	}
	
	/**
	 * Recalculates the set before retrying, so an attempt uses a fresh DownloadSet rather than the
	 * failed one. The retry count is passed through unchanged.
	 */
	protected void redownload(final Application application,
			final Pack pack,
			final String language,
			final int retries) {
		
		// re-calculate the download set before downloading again
		CalculateDownloadOperation op = new CalculateDownloadOperation(application, pack, language);
		op.setDelegate(new CalculateDownloadOperation.Delegate() {
			@Override public void success(DownloadSet requiredSet) {
				download(requiredSet, application, pack, language, retries);
			}
			
			@Override public void failed(NetworkOperation.FailureCode code) {
				// A failed recalculation is not retried; it shows the failure dialog, then goes
				// back to verification.
				FailedOperation op = new FailedOperation(S.DOWNLOAD_FAILED(), true);
				op.setMakeAutomaticChoice(application.shouldAutoUpdate());
				op.setDelegate(new UIConfirmOperation.Delegate() {
					@Override public void responded(boolean affirmative) {
						verifyExistingContent(application, false);
					}
				});
				
				queue.enqueue(op, 500);
			}
		});
		queue.enqueue(op, 500);
	}
	
	protected void download(final DownloadSet set, final Application application, final Pack pack, final String language, final int retries) {
		BeginDownloadOperation op = new BeginDownloadOperation(set, pack);
		op.setDelegate(new BeginDownloadOperation.Delegate() {
			@Override public void success(DownloadSet set) {
				// A successful download is checked again as a non-initial pass, which either
				// completes the loader or starts language selection again.
				verifyExistingContent(application, false);
			}
			
			@Override public void failed(NetworkOperation.FailureCode code) {
				final int nextRetries = retries - 1;
				// Three download attempts are made (retries 3, 2, 1) before asking. Agreeing to
				// retry restarts with the full MAX_RETRIES; declining goes back to verification.
				if (nextRetries <= 0) {
					FailedOperation opFail = new FailedOperation(S.DOWNLOAD_RETRY(), false);
					opFail.setMakeAutomaticChoice(application.shouldAutoUpdate());
					opFail.setDelegate(new UIConfirmOperation.Delegate() {
						@Override public void responded(boolean affirmative) {
							if (affirmative) {
								redownload(application, pack, language, MAX_RETRIES);
							} else {
								verifyExistingContent(application, false);
							}
						}
					});
					queue.enqueue(opFail, 500);
					
				} else {
					redownload(application, pack, language, nextRetries);
				}
			}
		});

		queue.enqueue(op, 500);
	}
	
	/**
	 * Attempt count shared by download calculation and downloading.
	 */
	private static final int MAX_RETRIES = 3;

}
