/*
 * Coordinates a background Loader with whichever activity is in the foreground, through one shared
 * instance. A small state machine held in task moves between fetching the snapshot, refreshing the
 * device record, running a full update, waiting and failed. Requests to change task arrive as
 * IMediatorEvent objects. They are queued in events and resolved by runEvents whenever the
 * mediator is WAITING or FAILED. Loader callbacks, battery broadcasts and three handler-driven
 * timers feed that queue. Work that touches the activity or dialogs is queued in app_notifications
 * and drained on the activity's handler, but only while an activity is resumed. create() must run
 * before static accessors such as pause, resume and isDataReady, which dereference instance.
 */
package com.brisalio.autour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Snapshot;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.autour.dialogs.AutoUpdatingDialog;
import com.brisalio.autour.dialogs.Dialog;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.DownloadProgressDialog;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.autour.dialogs.MessageDialog;
import com.brisalio.autour.dialogs.OptionDialog;
import com.brisalio.autour.dialogs.OptionDialogParams;
import com.brisalio.autour.loader.Loader;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Debug;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/*
 * Singleton that moves the loader from task to task and relays loader
 * events to the current foreground activity on its UI thread.
 */
public class LoaderMediator implements AutourIAP.DataSource, DialogListener
{
	/**
	 * A tag made only of digits is a plain interval in minutes, so "30" means every 30 minutes.
	 */
	public static final Pattern RE_NUMBER = Pattern.compile("\\d+");
	/**
	 * Expression tags have the form "days;hours;minutes", each field a '/'-separated list. Days
	 * and hours may use '*', but minutes accept digits only, so "0;12;*" does not match and is
	 * treated as invalid.
	 */
	private static final Pattern RE_EXPRESSION = Pattern.compile("\\s*[\\d*/]+\\s*;\\s*[\\d*/]+\\s*;\\s*[\\d/]+\\s*");
	/**
	 * The regex has already guaranteed exactly two semicolons, so this always yields three trimmed
	 * fields.
	 */
	private static final Splitter SPLITTER_EXPR_FIELD = Splitter.on(';').limit(3).trimResults();
	/**
	 * Empty entries such as the gap in "00//15" are dropped before parsing.
	 */
	private static final Splitter SPLITTER_FIELD = Splitter.on('/').omitEmptyStrings().trimResults();
	/**
	 * Maps a tag weekday index to a Joda day of week: index 0 becomes 7 (Sunday), and indexes 1 to
	 * 6 stay Monday to Saturday. The list also serves as the '*' expansion for the day field.
	 */
	private static final ImmutableList<Integer> PERIOD_DOW_TO_JODA = ImmutableList.of(7, 1, 2, 3, 4, 5, 6);
	/**
	 * Entries that are neither "*" nor an integer become null, and each caller filters nulls out.
	 */
	private static final Function<String,Integer> PERIOD_STRING_TO_INTEGER = new Function<String, Integer>() {

		@Override
		public Integer apply(String input) {
			Integer integer = null;
			try {
				// "*" is the wildcard, marked as -1
				integer = "*".equals(input) ? -1 : Integer.parseInt(input);
			} catch (NumberFormatException ignored) {
			}
			return integer;
		}
	};
	/**
	 * Fallback interval used for a zero minute tag, an invalid tag, and an expression with no
	 * reachable slot.
	 */
	private static final int DEFAULT_DURATION_MIN = 60;

	private final static boolean DEBUG_LOADERMEDIATOR = true;

	/**
	 * The parser self-check runs once when the class is initialized; it only logs its results.
	 */
	static
	{
		testUpdateTagParser();
	}

	/**
	 * Indicates the mode to start the loader in.
	 */
	public enum KLoaderStart
	{
		/**
		 * Start the loader.  Only processes if not already running.
		 */
		BOOTSTRAP,
		/**
		 * Force the loader to check for a new snapshot.
		 */
		FORCE_SNAPSHOT_CHECK,
		/**
		 * Force the snapshot to be loaded and the user allowed to make a language selection.
		 */
		FORCE_LANGUAGE_PROMPT,
	}

	/**
	 * WAITING_APP means the first load completed and the activity was asked to start;
	 * applicationIsLoaded then moves the mediator on to WAITING.
	 */
	public enum MediatorTask
	{
		SNAPSHOT,
		WAITING_APP,
		WAITING,
		DEVICE,
		UPDATE,
		FAILED,
	}

	/**
	 * How a MediatorTask is handed to the loader; see startLoaderTask.
	 */
	public enum LoaderTask
	{
		ENSURE_SNAPSHOT,
		ENSURE_SNAPSHOT_PROMPTING_LANGUAGE,
		ENSURE_UPDATED_DEVICE,
		ENSURE_UPDATE
	}

	/**
	 * These strings identify the dialog remembered in dialog_creator_last; isDialogVisible
	 * compares them rather than actual on-screen visibility.
	 */
	public static final String K_DIALOG_CONTEXT_PROGRESS = "progress-dialog";
	public static final String K_DIALOG_CONTEXT_LANGUAGE = "language-dialog";
	public static final String K_DIALOG_CONTEXT_LANGUAGE_MANDATORY = "language-change-mandatory-dialog";
	public static final String K_DIALOG_CONTEXT_LANGUAGE_OPTIONAL = "language-change-optional-dialog";
	public static final String K_DIALOG_CONTEXT_ADMIN = "admin-dialog";
	public static final String K_DIALOG_CONTEXT_FILTER_DOWNLOADSET = "filter-downloadset";
	public static final String K_DIALOG_CONTEXT_CONFIRM_MANDATORY = "confirm-dialog-mandatory";
	public static final String K_DIALOG_CONTEXT_CONFIRM_OPTIONAL = "confirm-dialog-optional";
	public static final String K_DIALOG_CONTEXT_RETRY = "retry-dialog";
	public static final String K_DIALOG_CONTEXT_FAILED = "failed-dialog";
	private AutourActivityBase app; // current foreground activity; null while paused
	private Loader loader;
	/**
	 * Holds activities between addActivity and removeActivity. If the set is empty when an
	 * activity resumes, the app is treated as returning from sleep.
	 */
	private final Set<Activity> foregroundActivities = Sets.newHashSet();
	/**
	 * Becomes true after a first loader completion and is cleared by a language change, an update
	 * or a restart; it is guarded by the instance monitor.
	 */
	private boolean dataReady = false;
	/**
	 * Set whenever the mediator leaves UPDATE. While it is null the period timers count from now.
	 */
	private DateTime lastUpdateTime = null;
	/**
	 * Set by create() to force a fresh snapshot. It lets addEvent accept events during UPDATE and
	 * stops loaderIsComplete treating a completion as a first load. It is cleared when the
	 * SNAPSHOT task starts.
	 */
	private boolean restarting = false;
	private Handler handler;
	/**
	 * The queue is concurrent because loader threads add to it while the UI handler polls it.
	 */
	private Queue<Runnable> app_notifications;
	/**
	 * Records the last dialog shown and its context; onPause hides it and re-creates it once an
	 * activity is back.
	 */
	private DialogCreator dialog_creator_last = null;
	private MediatorTask task = MediatorTask.SNAPSHOT;
	/**
	 * The last progress values shown; -1 makes the next update display unconditionally.
	 */
	private long progress_bytes_last;
	private long progress_total_last;
	/**
	 * Read when the SNAPSHOT task starts, to choose the language-prompting variant.
	 */
	private boolean forceLanguageSelection;
	private static LoaderMediator instance = null;
	private PowerConnectionReceiver power;
	/**
	 * Pending task requests, resolved against the active device by runEvents.
	 */
	private List<IMediatorEvent> events;
	private AutourIAP iap;
	/**
	 * Each timer is itself an event, and it re-enters addEvent every time it fires.
	 */
	private Timer deviceUpdateTimer, chargeUpdateTimer, noChargeUpdateTimer;


	/**
	 * new Handler() binds to the calling thread's Looper, so the instance must be built on a
	 * thread that has one; every timer posts to this handler.
	 */
	public LoaderMediator()
	{
		handler = new Handler();
		app_notifications = new ConcurrentLinkedQueue<Runnable>();

		power = new PowerConnectionReceiver();

		events = new ArrayList<IMediatorEvent>();

		iap = new AutourIAP(this);

		// restartTimers starts this timer with a fixed one-hour interval; each firing asks for a
		// device refresh.
		deviceUpdateTimer = new Timer()
		{
			@Override
			public MediatorTask taskToStart(Device device)
			{
				return MediatorTask.DEVICE;
			}
		};

		// Fires at the charging period and requests an update only if the device is on charge at
		// that moment; otherwise it yields WAITING, which changes nothing.
		chargeUpdateTimer = new Timer()
		{
			@Override
			public MediatorTask taskToStart(Device device)
			{
				return isCharging() ? MediatorTask.UPDATE : MediatorTask.WAITING;
			}
		};

		// Mirror of chargeUpdateTimer: it requests an update only while the device is not
		// charging.
		noChargeUpdateTimer = new Timer()
		{
			@Override
			public MediatorTask taskToStart(Device device)
			{
				return !isCharging() ? MediatorTask.UPDATE : MediatorTask.WAITING;
			}
		};
	}

	public static LoaderMediator get()
	{
		return instance;
	}

	public static void pause()
	{
		Debug.print("Pausing loader events");
		instance.onPause();
	}

	/**
	 * Clearing app stops schedule_notifications from posting, so UI work waits in the queue until
	 * the next resume. The queued runnable calls create() again for a fresh dialog, unless the
	 * record was cleared meanwhile or its dialog is visible again.
	 */
	protected void onPause()
	{
		synchronized(this)
		{
			app = null;
		}
		if (dialog_creator_last != null)
		{
			dialog_creator_last.dialog.hide();

			// re-create the dialog once an activity is available again
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (dialog_creator_last != null)
					{
						if (!dialog_creator_last.dialog.isVisible())
						{
							dialog_creator_last.create().show();
						}
					}
				}
			});
		}
	}

	public void onRemoveActivity(Activity app)
	{
		foregroundActivities.remove(app);
	}

	public static void removeActivity(Activity app)
	{
		instance.onRemoveActivity(app);
	}

	protected void onAddActivity(Activity app)
	{
		foregroundActivities.add(app);
	}

	public static void addActivity(Activity app)
	{
		instance.onAddActivity(app);
	}

	public static void resume(AutourActivityBase app)
	{
		Debug.print("Resuming loader events");
		instance.onResume(app);
	}

	/**
	 * True only when every previously added activity has since been removed.
	 */
	protected boolean isResumeFromSleep()
	{
		return foregroundActivities.isEmpty();
	}

	/**
	 * The sleep check must run before the activity is added, or the set could never be empty.
	 * After sleep, two events are queued. With update-on-resume, both ask for UPDATE. Otherwise
	 * the first asks for a device refresh, and the second is kept by runEvents across the fetch
	 * and then resolves to WAITING.
	 */
	protected void onResume(AutourActivityBase app)
	{
		boolean resumeFromSleep = isResumeFromSleep();

		onAddActivity(app);

		synchronized(this)
		{
			this.app = app;

			if(resumeFromSleep)
			{
				addEvent(new IMediatorEvent() { public MediatorTask taskToStart(Device device) { return (device != null && device.is_update_on_resume()) ? MediatorTask.UPDATE : MediatorTask.DEVICE; } });
				addEvent(new IMediatorEvent() { public MediatorTask taskToStart(Device device) { return (device != null && device.is_update_on_resume()) ? MediatorTask.UPDATE : MediatorTask.WAITING; } });
			}
		}

		schedule_notifications();
	}

	/**
	 * Moves the mediator to WAITING, ending the WAITING_APP pause that loaderIsComplete sets after
	 * the first load; startTask refuses this change from FAILED.
	 */
	public static void applicationIsLoaded()
	{
		instance.startTask(MediatorTask.WAITING);
	}

	public static boolean isDataReady()
	{
		synchronized(instance)
		{
			return instance.dataReady;
		}
	}

	public static AutourActivityBase getActivityContext()
	{
		return instance.app;
	}

	public static AutourIAP getIAP()
	{
		return instance.iap;
	}

	/**
	 * message must take a floating-point size followed by a string unit. Example: 5,242,880 bytes
	 * is 5120 KB, which is over 1024, so it shows 5.0 with the megabytes unit. 307,200 bytes stays
	 * at 300.0 kilobytes.
	 */
	public static String formatDownloadSize(String message, long bytes)
	{
		double kb = bytes / 1024.0;
		double size = kb > 1024.0 ? kb / 1024.0 : kb;
		String unit = kb > 1024.0 ? S.MEGABYTES() : S.KILOBYTES();
		return String.format(StringUtils.getNumberDisplayLocale(), message, size, unit);
	}

	/**
	 * The first call builds the instance through the application's factory, registers for battery
	 * broadcasts and starts the snapshot fetch, prompting for language under
	 * FORCE_LANGUAGE_PROMPT. Later calls, except a plain BOOTSTRAP while not failed, mark data
	 * unready, set restarting and queue a SNAPSHOT request. That request runs at once if the
	 * mediator is waiting or failed; otherwise it runs when the mediator next reaches WAITING.
	 */
	public static void create(KLoaderStart mode)
	{
		boolean changeLanguage = (mode == KLoaderStart.FORCE_LANGUAGE_PROMPT);

		if (instance == null)
		{
			instance = Autour.getApp().createLoaderMediator();

			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Autour.getAndroidApplication().registerReceiver(instance.power, filter);

			instance.loader = new Loader();
			instance.task = MediatorTask.SNAPSHOT;
			instance.startLoaderTask
				(changeLanguage
					? LoaderTask.ENSURE_SNAPSHOT_PROMPTING_LANGUAGE
					: LoaderTask.ENSURE_SNAPSHOT);
		}
		else
		{
			synchronized(instance)
			{
				// A plain bootstrap only restarts the loader after a failure.
				if (mode != KLoaderStart.BOOTSTRAP
						|| instance.task == MediatorTask.FAILED)
				{
					Log.i("loader", "dataReady = false: create()");
					instance.dataReady = false;
					instance.restarting = true;
					instance.forceLanguageSelection = (mode == KLoaderStart.FORCE_LANGUAGE_PROMPT);
					instance.addEvent(new IMediatorEvent()
					{
						public MediatorTask taskToStart(Device device)
						{
							return MediatorTask.SNAPSHOT;
						}
					});
				}
			}
		}
	}

	/**
	 * Events arriving during UPDATE are discarded rather than queued, unless a restart is pending.
	 * Events are evaluated immediately only when waiting or failed; otherwise they stay queued
	 * until startTask(WAITING) calls runEvents.
	 */
	private synchronized void addEvent(IMediatorEvent event)
	{
		if(task != MediatorTask.UPDATE || restarting)
		{
			events.add(event);

			if(task == MediatorTask.WAITING || task == MediatorTask.FAILED)
			{
				runEvents();
			}
		}
	}

	/**
	 * Folds every queued event into one next task. A DEVICE result replaces whatever was chosen so
	 * far, SNAPSHOT replaces anything, and UPDATE only replaces WAITING, so the order of events
	 * matters. Example: the hourly device timer followed by the charge timer while charging yields
	 * DEVICE. The charge timer is kept and, once the fetch completes and WAITING returns, it is
	 * evaluated again and yields UPDATE.
	 */
	private synchronized void runEvents()
	{
		assert task == MediatorTask.WAITING || task == MediatorTask.FAILED;

		MediatorTask taskNew = MediatorTask.WAITING;
		List<IMediatorEvent> nondeviceEvents;
		Device device = Datastore.get_active_device();

		nondeviceEvents = new ArrayList<IMediatorEvent>(events.size());
		for(IMediatorEvent event : events)
		{
			MediatorTask task = event.taskToStart(device);
			assert task != MediatorTask.WAITING_APP;
			if(task != MediatorTask.DEVICE)
			{
				nondeviceEvents.add(event);
				if((task == MediatorTask.UPDATE && taskNew == MediatorTask.WAITING) || task == MediatorTask.SNAPSHOT)
				{
					taskNew = task;
				}
			}
			else
			{
				taskNew = task;
			}
		}

		if(taskNew == MediatorTask.DEVICE)
		{
			// DEVICE events are dropped here so they cannot ask for the same fetch again when
			// WAITING returns.
			events = nondeviceEvents; // keep the non-device events for after the device fetch
		}
		else
		{
			events.clear();
		}
		// Choosing WAITING while already WAITING makes startTask a no-op, which ends the WAITING,
		// runEvents, startTask recursion.
		startTask(taskNew);
	}

	/**
	 * Does nothing when the task is unchanged. Leaving WAITING or FAILED stops the timers, and
	 * leaving UPDATE stamps lastUpdateTime for the next period computation. Once FAILED, only
	 * SNAPSHOT is accepted; any other request leaves the task as FAILED.
	 */
	private synchronized void startTask(MediatorTask task)
	{
		Debug.print("LoaderMediator.startTask: " + this.task + " -> " + task);
		if(task != this.task)
		{
			if(this.task == MediatorTask.WAITING || this.task == MediatorTask.FAILED)
			{
				stopAllTimers();
			}

			if(this.task == MediatorTask.UPDATE)
			{
				lastUpdateTime = new DateTime();
			}

			if(this.task != MediatorTask.FAILED || task == MediatorTask.SNAPSHOT)
			{
				this.task = task;

				if(task == MediatorTask.DEVICE)
				{
					startLoaderTask(LoaderTask.ENSURE_UPDATED_DEVICE);
				}
				else if(task == MediatorTask.UPDATE)
				{
					// For auto-update devices, the dialog is queued before the loader starts the
					// full process.
					if(shouldShowAutoupdate())
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								showAutoUpdate();
							}
						});
					}
					startLoaderTask(LoaderTask.ENSURE_UPDATE);
				}
				else if(task == MediatorTask.SNAPSHOT)
				{
					// With restarting cleared, the completion of this snapshot load counts as a
					// first load in loaderIsComplete, so the app is started again.
					restarting = false;
					// Clears the persisted failure flag before retrying.
					setFailed(false);
					startLoaderTask(forceLanguageSelection ? LoaderTask.ENSURE_SNAPSHOT_PROMPTING_LANGUAGE : LoaderTask.ENSURE_SNAPSHOT);
				}
				else if(task == MediatorTask.WAITING)
				{
					// Timers restart relative to lastUpdateTime each time the mediator returns to
					// WAITING.
					restartTimers();
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							onLoaderDialogsComplete();
						}
					});
					// Queued events are evaluated right away and may move the mediator out of
					// WAITING within this same call.
					runEvents();
				}
				else if(task == MediatorTask.FAILED)
				{
					setFailed(true);
				}

			}
		}
	}

	/**
	 * Both snapshot variants end in the same loader.start() call; the other two tasks queue work
	 * on the existing loader.
	 */
	private void startLoaderTask(LoaderTask task)
	{
		switch(task)
		{
			case ENSURE_SNAPSHOT:
			case ENSURE_SNAPSHOT_PROMPTING_LANGUAGE:
				loader.start();
				break;
			case ENSURE_UPDATE:
				loader.queueFullProcess();
				break;
			case ENSURE_UPDATED_DEVICE:
				loader.queueApplicationFetch();
				break;
		}
	}

	/**
	 * Unlike Activity.runOnUiThread, this never runs the work on the calling thread. The work runs
	 * later on the current activity's handler, in queue order, and only while an activity is
	 * resumed.
	 */
	private void runOnUiThread(Runnable runnable)
	{
		app_notifications.add(runnable);
		schedule_notifications();
	}

	/**
	 * Each posted runnable runs one queued notification under the mediator monitor and then
	 * reschedules itself, so the queue drains one item per handler message. Posts from several
	 * calls may overlap, and any extra posts find the queue empty and stop. If app becomes null
	 * before a post runs, its notification stays queued for the next resume.
	 */
	private synchronized void schedule_notifications()
	{
		if(app != null && !app_notifications.isEmpty())
		{
			Debug.print("scheduling notification");
			app.getHandler().post
			(
				new Runnable()
				{
					public void run()
					{
						synchronized(LoaderMediator.this)
						{
							if(app != null)
							{
								Debug.print("executing notification");
								Runnable notification = app_notifications.poll();
								if(notification != null)
								{
									notification.run();
								}
							}
						}
						schedule_notifications(); // reschedule while notifications remain
					}
				}
			);
		}
	}

	public void loaderIsIdle()
	{
	}

	/**
	 * The first completion, or the first after a restart's snapshot, marks data ready, parks the
	 * mediator in WAITING_APP and queues startApp on the activity. Every other completion returns
	 * to WAITING, which resumes the timers and queued events.
	 */
	public void loaderIsComplete()
	{
		MediatorTask taskNext = MediatorTask.WAITING;

		synchronized(LoaderMediator.this)
		{
			Debug.print("Loader: task complete " + task + " dataReady:" + dataReady + " restarting:" + restarting);
			if(!dataReady && !restarting)
			{
				dataReady = true;
				taskNext = MediatorTask.WAITING_APP;
				runOnUiThread
				(
					new Runnable()
					{
						public void run()
						{
							app.startApp();
						}
					}
				);
			}
			startTask(taskNext);
		}
	}

	protected void onLoaderDialogsComplete()
	{
		hideAutoUpdate();
	}

	/**
	 * Clears the auto-update dialog and the loading indicator just before a loader dialog appears.
	 */
	protected void onLoaderDialogShown()
	{
		hideAutoUpdate();
		app.setLoadingDialogVisible(false);
	}

	protected void onLoaderDialogHidden()
	{
	}

	/**
	 * Requests a device refresh, then an update if no device is known or the device allows updates
	 * on startup. The second event survives the fetch and is evaluated against the refreshed
	 * device.
	 */
	public synchronized void loaderIsPostponed()
	{
		addEvent(new IMediatorEvent() { public MediatorTask taskToStart(Device device) { return MediatorTask.DEVICE; } });
		addEvent(new IMediatorEvent() { public MediatorTask taskToStart(Device device) { return (device == null || device.is_update_on_startup()) ? MediatorTask.UPDATE : MediatorTask.WAITING; } });
	}

	public synchronized void applicationRecordWasUpdated(Application record)
	{
	}

	public synchronized void loaderIsUpdated()
	{
	}

	/**
	 * Data is marked unready before the activity is told to stop, so isDataReady reports false
	 * while the switch runs.
	 */
	public void loaderWillChangeLanguage()
	{
		synchronized(LoaderMediator.this)
		{
			dataReady = false;
		}
		runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					app.stopApp();
				}
			}
		);
	}

	/**
	 * Same sequence as a language change: data is marked unready, then stopApp is queued for the
	 * activity.
	 */
	public void loaderWillUpdate()
	{
		synchronized(LoaderMediator.this)
		{
			dataReady = false;
		}
		runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					app.stopApp();
				}
			}
		);
	}

	public Map<String,String> loaderExtraPacklistRequestParameters()
	{
		return ImmutableMap.of();
	}

	private void stopAllTimers()
	{
		if(deviceUpdateTimer != null)
		{
			deviceUpdateTimer.stop();
		}

		if(chargeUpdateTimer != null)
		{
			chargeUpdateTimer.stop();
		}

		if(noChargeUpdateTimer != null)
		{
			noChargeUpdateTimer.stop();
		}
	}

	/**
	 * The device timer always uses one hour, while each charge timer takes its device tag, or "60"
	 * when no device exists. A computed interval is also the repeat interval, so a 15-minute first
	 * delay repeats every 15 minutes until the timers restart.
	 */
	private void restartTimers()
	{
		Duration intervalWhenCharging, intervalWhenNotCharging;
		Device device;

		stopAllTimers();

		deviceUpdateTimer.start(Duration.standardHours(1));

		device = Datastore.get_active_device();

		intervalWhenCharging = durationFromNowUntilNext(device != null ? device.get_update_period_when_charging() : "60", lastUpdateTime);
		intervalWhenNotCharging = durationFromNowUntilNext(device != null ? device.get_update_period_when_not_charging() : "60", lastUpdateTime);

		chargeUpdateTimer.start(intervalWhenCharging);
		noChargeUpdateTimer.start(intervalWhenNotCharging);
	}

	/**
	 * Parses a periodic update tag and returns the amount of time from now until the next time
	 * the update tag occurs. Never negative; zero indicates immediate execution is appropriate.
	 * @return the time until the next tag execution.
	 */
	static Duration durationFromNowUntilNext(String periodTag, DateTime dtLast)
	{
		DateTime dtNow = new DateTime();
		if(dtLast == null) {
			dtLast = dtNow;
		}

		Duration duration = durationUntilNext(periodTag, dtLast);
		// Subtracts the time already elapsed since dtLast. Example: tag "60" with the last update
		// 45 minutes ago leaves 15 minutes. With the last update 90 minutes ago the result is
		// clamped to zero.
		duration = duration.minus(new Duration(dtLast, dtNow));
		if (duration.getMillis() < 0)
			duration = new Duration(0);
		return duration;
	}

	/**
	 * Returns the time from dtLast, not from now, to the next matching slot. For expressions,
	 * today's slots are tried first, then the first slot of the next matching weekday; a slot
	 * equal to dtLast counts and yields zero. Example: "2/6;*;15/45" from Monday 03:10 skips
	 * Monday, and Tuesday's earliest hour 0 and minute 15 give Tuesday 00:15.
	 */
	static Duration durationUntilNext(String periodTag, DateTime dtLast)
	{
		Duration duration;
		if (RE_NUMBER.matcher(periodTag).matches())
		{
			int minutes = Integer.parseInt(periodTag);
			if (minutes == 0)
			{
				// 0 falls back to the default of 1 hour.
				duration = Duration.standardMinutes(DEFAULT_DURATION_MIN);
			}
			else
			{
				duration = Duration.standardMinutes(minutes);
			}
		}
		else if(RE_EXPRESSION.matcher(periodTag).matches())
		{
			Iterator<String> fields = SPLITTER_EXPR_FIELD.split(periodTag).iterator();
			String field;
			// DOW
			field = fields.next();
			// Days are parsed, anything outside -1..6 is discarded, the rest are mapped to Joda
			// weekdays, '*' expands to all seven, and the result is sorted.
			Iterable<Integer> dows = FluentIterable.from(SPLITTER_FIELD.split(field))
					.transform(PERIOD_STRING_TO_INTEGER)
					.filter(Predicates.<Integer>notNull())
					.filter(Range.closed(-1, PERIOD_DOW_TO_JODA.size() - 1))
					.transform(new Function<Integer, Integer>() {
						@Override
						public Integer apply(Integer periodDoW) {
							return periodDoW >= 0 ? PERIOD_DOW_TO_JODA.get(periodDoW) : periodDoW;
						}
					})
					.transformAndConcat(wildcardTo(PERIOD_DOW_TO_JODA))
					.toSortedList(Ordering.<Integer>natural());
			// HOD
			field = fields.next();
			// Hours outside 0..23 are discarded, and '*' expands to every hour.
			Iterable<Integer> hods = FluentIterable.from(SPLITTER_FIELD.split(field))
					.transform(PERIOD_STRING_TO_INTEGER)
					.filter(Predicates.<Integer>notNull())
					.filter(Range.closed(-1, 23))
					.transformAndConcat(wildcardTo(24))
					.toSortedList(Ordering.<Integer>natural());


			// MOH
			field = fields.next();
			// Minutes outside 0..59 are discarded; this field never contains -1 because the regex
			// forbids '*' here.
			Iterable<Integer> mohs = FluentIterable.from(SPLITTER_FIELD.split(field))
					.transform(PERIOD_STRING_TO_INTEGER)
					.filter(Predicates.<Integer>notNull())
					.filter(Range.closed(-1, 59))
					.transformAndConcat(wildcardTo(60))
					.toSortedList(Ordering.<Integer>natural());
			// look for a slot later today
			for(int dow : dows)
			{
				// Only today's weekday can give a slot later the same day, and the sorted lists
				// make the first slot that is not in the past the earliest one.
				if(dow == dtLast.getDayOfWeek())
				{
					for(int hod : hods)
					{
						// Seconds and millis are zeroed, so dtLast at 03:15:30 makes the 03:15
						// slot count as past and skips it.
						DateTime dt = dtLast.withMillisOfDay(0).withHourOfDay(hod);
						for(int moh : mohs)
						{
							dt = dt.withMinuteOfHour(moh);
							if(dt.isBefore(dtLast))
							{
								continue;
							}
							return new Duration(dtLast, dt);
						}
					}
				}
			}
			// no slot left today; take the first slot of the next matching day within a week
			DateTime dt = dtLast.withTime(0, 0, 0, 0);
			// Each day after dtLast's midnight is checked, taking the smallest hour and minute.
			// The loop stops once a day's midnight is at least seven days past dtLast. Example:
			// "3;*;00" from Wednesday 23:30 has no slot left that day and returns the next
			// Wednesday at 00:00. Empty day, hour or minute lists fall through to the one-hour
			// default.
			do {
				dt = dt.plusDays(1);
				for(int dow : dows)
				{
					if(dow == dt.getDayOfWeek() && hods.iterator().hasNext() && mohs.iterator().hasNext())
					{
						int hour = hods.iterator().next();
						int minute = mohs.iterator().next();
						dt = dt.withTime(hour, minute, 0, 0);
						return new Duration(dtLast, dt);
					}
				}
			} while(new Duration(dtLast, dt).getStandardDays() < 7);
			duration = Duration.standardMinutes(DEFAULT_DURATION_MIN);
		}
		else
		{
			// this is an invalid input, so return a default 1 hour
			duration = Duration.standardMinutes(DEFAULT_DURATION_MIN);
		}
		return duration;
	}

	/**
	 * '*' expands to 0..upperBound-1, so 24 gives hours 0 to 23.
	 */
	private static Function<? super Integer, ? extends Iterable<? extends Integer>> wildcardTo(int upperBound)
	{
		return wildcardTo(ContiguousSet.create(Range.closedOpen(0, upperBound), DiscreteDomain.integers()));
	}
	/**
	 * Only -1 can be negative after the range filters; it becomes the whole replacement list, and
	 * every other value becomes a one-element list.
	 */
	private static Function<? super Integer, ? extends Iterable<? extends Integer>> wildcardTo(final Iterable<? extends Integer> wildcardReplacement)
	{
		return new Function<Integer, Iterable<? extends Integer>>() {
			@Override
			public Iterable<? extends Integer> apply(Integer input) {
				return input < 0 ? wildcardReplacement : ImmutableList.of(input);
			}
		};
	}

	/**
	 * Adding 3 makes day 0 Sunday 3 January 2016, so days 0 to 6 match the tag weekday indexes and
	 * day 7 is the following Sunday.
	 */
	static DateTime mkdate(int day, int hour, int min)
	{
		assert day >= 0;
		assert hour >= 0 && hour <= 23;
		assert min >= 0 && min <= 59;

		// January 1, 2016 is a Friday
		return new DateTime(2016, 1, day + 3, hour, min);
	}

	/**
	 * Compares dtLast plus durationUntilNext with the expected time and logs the outcome; a
	 * mismatch is logged, not thrown.
	 */
	static void assertNext(DateTime dtLast, String tmpl, DateTime dtExpect)
	{
		DateTime dtNext = dtLast.plus(durationUntilNext(tmpl, dtLast));
		DateTimeFormatter f = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm EEE");
		if (dtExpect.isEqual(dtNext))
		{
			Log.i("TEST", f.print(dtLast) + " | " + tmpl + " => " + f.print(dtNext) + " (matched)");
		}
		else
		{
			Log.i("TEST", f.print(dtLast) + " | " + tmpl + " => " + f.print(dtNext) + " (expected " + f.print(dtExpect) + ")");
		}
	}
	

	/**
	 * The cases cover same-day slots, rollover to the next matching day or week, wildcards, minute
	 * lists, plain minute tags, and invalid tags falling back to one hour.
	 */
	public static void testUpdateTagParser()
	{
		
		assertNext( mkdate(3, 22, 30), "3;*;00", mkdate(3, 23, 00) );
		assertNext( mkdate(3, 23, 30), "3;*;00", mkdate(10, 00, 00) );
		assertNext( mkdate(0, 11, 00), "0;12;00", mkdate(0, 12, 0) );
		assertNext( mkdate(0, 13, 00), "0;12;00", mkdate(7, 12, 0) );

		assertNext( mkdate(2, 23, 30), "*;*;00", mkdate(3, 0, 0) );
		assertNext( mkdate(6, 22, 30), "6;*;00", mkdate(6, 23, 0) );

		assertNext( mkdate(6, 3, 10), "6;*;00/15/30/45", mkdate(6, 3, 15) );
		assertNext( mkdate(6, 3, 10), "*;*;00/15/30/45", mkdate(6, 3, 15) );
		assertNext( mkdate(6, 3, 10), "2/6;*;00/15/30/45", mkdate(6, 3, 15) );

		assertNext( mkdate(1, 3, 10), "2/6;*;15/45", mkdate(2, 0, 15) );
		assertNext( mkdate(5, 3, 10), "2/6;*;15/45", mkdate(6, 0, 15) );

		assertNext( mkdate(2, 23, 50), "6;*;00/15/30/45", mkdate(6, 0, 0) );
		assertNext( mkdate(6, 3, 10), "6;*;00/15/30/45", mkdate(6, 3, 15) );

		assertNext( mkdate(1, 1, 0), "30", mkdate(1, 1, 30) );
		assertNext( mkdate(1, 1, 0), "60", mkdate(1, 2, 00) );
		assertNext( mkdate(1, 1, 0), "incorrect", mkdate(1, 2, 0) );
		assertNext( mkdate(1, 1, 0), "0;12;*", mkdate(1, 2, 0) );
	}

	private boolean isCharging()
	{
		return power.isCharging();
	}

	/**
	 * Without a device, or before the instance exists, only the start of charging requests an
	 * update; with both present, the device's start-charge or stop-charge flag decides.
	 * chargeStateChanged is called only when the instance exists.
	 */
	public static void batteryChargeStateChanged(boolean isCharging)
	{
		Device device = Datastore.get_active_device();
		boolean b = isCharging;

		if((device != null) && (instance != null))
		{
			b = isCharging ? device.is_update_on_start_charge() : device.is_update_on_stop_charge();
		}

		if(b)
		{
			instance.addEvent
			(
				new IMediatorEvent()
				{
					public MediatorTask taskToStart(Device device)
					{
						return MediatorTask.UPDATE;
					}
				}
			);
		}

		if(instance != null)
		{
			instance.chargeStateChanged(isCharging);
		}
	}

	/**
	 * Blocks the caller until the activity has applied the language, so it must not run on the UI
	 * thread, where wait() would stop the queued runnable. Holding the monitor while queueing
	 * means notify cannot happen before wait begins, and wait() releases the monitor for the
	 * runnable. If no activity is resumed, the caller stays blocked until one is.
	 */
	public void setApplicationLanguageOnBackgroundThread(final String language)
	{
		synchronized(this) // need to ensure that the set happens before loader makes its call to get app language
		{
			runOnUiThread
			(
				new Runnable()
				{
					public void run()
					{
						synchronized(LoaderMediator.this)
						{
							app.setLanguage(language);
							LoaderMediator.this.notify();
						}
					}
				}
			);
			try
			{
				this.wait();
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	public synchronized String getApplicationLanguage()
	{
		return Datastore.get_language();
	}

	/**
	 * False throughout the SNAPSHOT task; otherwise true only when the active device has
	 * auto-update switched on.
	 */
	protected synchronized boolean shouldShowAutoupdate()
	{
		boolean b = false;
		Device device;

		if(task != MediatorTask.SNAPSHOT)
		{
			device = Datastore.get_active_device();
			if((device != null) && device.is_auto_update())
			{
				b = true;
			}
		}

		return b;
	}

	protected void chargeStateChanged(boolean isCharging)
	{
	}

	/**
	 * Checks only that the remembered dialog has this context; hiding a dialog does not change the
	 * result until dialog_creator_last is cleared.
	 */
	private boolean isDialogVisible(String what)
	{
		return dialog_creator_last != null
			&& what.equals(dialog_creator_last.context);
	}

	/**
	 * Returns null whenever the remembered dialog is not the progress dialog.
	 */
	private IAutourDialog.Download getProgressDialog()
	{
		return isDialogVisible(K_DIALOG_CONTEXT_PROGRESS)
			? (IAutourDialog.Download)dialog_creator_last.dialog
			: null;
	}

	protected void hideAutoUpdate()
	{
		if(isDialogVisible("autoupdate-dialog"))
		{
			dialog_creator_last.dialog.hide();
			dialog_creator_last = null;
		}
	}

	/**
	 * Does nothing if the progress or auto-update dialog is already current. Otherwise it hides
	 * the current dialog, replaces the record with the auto-update dialog and turns off the
	 * loading indicator. It uses app directly, so it must run through runOnUiThread.
	 */
	protected void showAutoUpdate()
	{
		// Confirm this is the right context / state
		if(!isDialogVisible(K_DIALOG_CONTEXT_PROGRESS) && !isDialogVisible("autoupdate-dialog"))
		{
			if(dialog_creator_last != null)
			{
				dialog_creator_last.dialog.hide();
			}

			dialog_creator_last = new DialogCreator("autoupdate-dialog")
			{
				@Override
				protected Dialog doCreate()
				{
					return new AutoUpdatingDialog(LoaderMediator.this, context);
				}
			};
			app.setLoadingDialogVisible(false);
			IAutourDialog dialog = dialog_creator_last.create();
			dialog.show();
		}
	}

	/**
	 * The dialog is created on the UI thread, and dialog_creator_last is updated only after
	 * show().
	 */
	protected void doShowDialog(final DialogCreator dialog_creator)
	{
		runOnUiThread
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					// hide the loading dialog
					LoaderMediator.this.onLoaderDialogShown();

					IAutourDialog dialog = dialog_creator.create();
					Debug.print("showing dialog " + dialog.getContext(), true);
					dialog.show();
					dialog_creator_last = dialog_creator;
				}
			}
		);
	}

	/**
	 * Progress and failure dialogs always appear, and any other dialog appears only when
	 * auto-update is not in effect. Otherwise the auto-update dialog is shown instead, and the
	 * requested dialog is created but never shown, going straight to dialogWasDismissed as though
	 * it had been closed.
	 */
	protected void showDialog(final DialogCreator creator)
	{
		boolean b = K_DIALOG_CONTEXT_PROGRESS.equals(creator.context) || K_DIALOG_CONTEXT_FAILED.equals(creator.context) || !shouldShowAutoupdate();

		if(b)
		{
			doShowDialog(creator);
		}
		else
		{
			runOnUiThread
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						showAutoUpdate();
						
						IAutourDialog dialog = creator.create();

						dialogWasDismissed(dialog);
						// do not show dialog
					}
				}
			);
		}
	}

	protected void showMessageDialog(final String context, final String title, final String... strings)
	{
		showDialog
		(
			new DialogCreator(context)
			{
				@Override
				protected IAutourDialog doCreate()
				{
					return new MessageDialog(LoaderMediator.this, context, title, strings);
				}
			}
		);
	}

	public void showOptionDialog(final OptionDialogParams params, final String context)
	{
		showDialog
		(
			new DialogCreator(context)
			{
				@Override
				protected IAutourDialog doCreate()
				{
					return new OptionDialog(LoaderMediator.this, context, params);
				}
			}
		);
	}

	public void showDownloadProgressDialog()
	{
		// Resetting both values to -1 makes the first progress update always reach the screen.
		progress_bytes_last = -1;
		progress_total_last = -1;
		showDialog
		(
			new DialogCreator(K_DIALOG_CONTEXT_PROGRESS)
			{
				@Override
				protected IAutourDialog doCreate()
				{
					return new DownloadProgressDialog(LoaderMediator.this, context);
				}
			}
		);
	}

	/**
	 * Throttles UI posts: while the total is unchanged and the download is unfinished, only a rise
	 * of more than 1% since the last shown value is posted. Example: with a total of 1,000,000 and
	 * 100,000 last shown, 105,000 gives 0.005 and is skipped, while 111,000 gives 0.011 and is
	 * shown. A new total, or bytes equal to total, always posts.
	 */
	public void updateDownloadProgressDialog(final long bytes, final long total)
	{
		boolean b = true;

		if(total == progress_total_last)
		{
			if(bytes != total)
			{
				double dp = (double)(bytes - progress_bytes_last) / total;
				b = dp > 0.01; // update the screen for every 1% increase
			}
		}

		if(b)
		{
			progress_bytes_last = bytes;
			progress_total_last = total;
			runOnUiThread
			(
				new Runnable()
				{
					public void run()
					{
						// The progress dialog is looked up when the runnable executes, not when it
						// was queued.
						getProgressDialog().setDownloaded(bytes, total);
					}
				}
			);
		}
	}

	public void hideDownloadProgressDialog()
	{
		runOnUiThread
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					// Checked at execution time, so a dialog that replaced the progress dialog
					// meanwhile is left alone.
					if(isDialogVisible(K_DIALOG_CONTEXT_PROGRESS))
					{
						dialog_creator_last.dialog.hide();
						dialog_creator_last = null;
					}
				}
			}
		);
	}

	/**
	 * Both conditions must hold: the item is marked mandatory by flag or tag, and its
	 * content_language is either empty or the app's current language.
	 */
	protected boolean isItemMandatory(SnapshotItem item)
	{
		boolean tag = (item.mandatory != 0) || item.hasTag("mandatory");
		boolean language = (item.content_language.length() == 0) || item.content_language.equals(getApplicationLanguage());

		return tag && language;
	}

	protected static boolean isCacheAll()
	{
		Device device = Datastore.get_active_device();

		return (device != null) && device.is_cache_all();
	}


	/**
	 * Example: a high-density tablet gives "xlarge-xhdpi", "xlarge", "xhdpi"; any other device
	 * gives combinations of "normal" and "mdpi".
	 */
	protected static List<String> screenModifierTags()
	{
		Context context = Autour.getAndroidApplication();
		String screenSizeModifier, densityModifier;
		if(Platform.isTabletDevice(context))
		{
			screenSizeModifier = "xlarge";
		}
		else
		{
			screenSizeModifier = "normal";
		}
		if(Platform.isHighDensityDevice(context))
		{
			densityModifier = "xhdpi";
		}
		else
		{
			densityModifier = "mdpi";
		}

		return Lists.newArrayList
		(
				screenSizeModifier + "-" + densityModifier,
				screenSizeModifier,
				densityModifier
		);
	}

	/**
	 * A null or empty collection always gives false.
	 */
	protected static boolean itemMatchesTags(SnapshotItem item, Collection<String> tags)
	{
		if(tags != null)
		{
			for(String tag : tags)
			{
				if(item.hasTag(tag))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Cache-all, the screen tags and the purchased tags are read once, when the predicate is
	 * built. An item is downloaded if any one of the four conditions holds.
	 */
	protected DownloadSet.IDownloadPred downloadPredFile()
	{
		final boolean cacheAll = isCacheAll();
		final Collection<String> screenTags = screenModifierTags();
		final Collection<String> parcelTags = Datastore.get_purchased_tags();

		return new DownloadSet.IDownloadPred()
		{
			@Override
			public boolean shouldDownload(SnapshotItem item)
			{
				return cacheAll || isItemMandatory(item) || itemMatchesTags(item, screenTags) || itemMatchesTags(item, parcelTags);
			}
		};
	}

	/**
	 * Builds the set from the given bundle's snapshot, with an accept-all first predicate and the
	 * file predicate second.
	 */
	protected DownloadSet getRequiredDownloadset(long bundle_id)
	{
		Snapshot snapshot = Datastore.get_snapshot(bundle_id);
		DownloadSet  downloadSet = DownloadSet.fromSnapshot
		(
			snapshot,
			new DownloadSet.IDownloadPred()
			{
				@Override
				public boolean shouldDownload(SnapshotItem item)
				{
					return true;
				}
			},
			downloadPredFile()
		);

		return downloadSet;
	}

	/**
	 * Uses the active snapshot, rejecting every item for the first predicate and accepting only
	 * items carrying the purchase tag for the second.
	 */
	@Override
	public DownloadSet getDownloadSetForIAPTag(final String tag)
	{
		return DownloadSet.fromSnapshot
		(
			Datastore.get_active_snapshot(),
			new DownloadSet.IDownloadPred()
			{
				@Override
				public boolean shouldDownload(SnapshotItem item)
				{
					return false;
				}
			},
			new DownloadSet.IDownloadPred()
			{
				@Override
				public boolean shouldDownload(SnapshotItem item)
				{
					return item.hasTag(tag);
				}
			}
		);
	}

	/**
	 * Pairs a dialog context with a factory so the dialog can be rebuilt after a pause; each
	 * create() call replaces dialog with a new instance.
	 */
	public abstract class DialogCreator
	{
		public final String context;
		public IAutourDialog dialog = null;

		public DialogCreator(String context)
		{
			this.context = context;
		}

		public IAutourDialog create()
		{
			IAutourDialog dialog = doCreate();
			this.dialog = dialog;
			return dialog;
		}

		protected abstract IAutourDialog doCreate();

		public String toString()
		{
			return "[DialogCreator " + context + "]";
		}
	}

	/**
	 * Each timer is both a Runnable posted to the mediator's handler and an event. When it fires
	 * it queues itself through addEvent, where taskToStart decides what that firing requests.
	 */
	private abstract class Timer implements IMediatorEvent, Runnable
	{
		private Duration interval;

		public void start(Duration intervalMs)
		{
			interval = intervalMs;
			// Each start posts once; restartTimers calls stopAllTimers first, so no earlier post
			// of this timer remains.
			handler.postDelayed(this, interval.getMillis());
		}

		public void stop()
		{
			// Removes only the pending posts of this timer.
			handler.removeCallbacks(this);
		}

		/**
		 * Repeats with the interval it was started with, unless that interval is zero. The tag
		 * is not recomputed until restartTimers runs again.
		 */
		public void run()
		{
			if(interval.getMillis() > 0)
			{
				handler.postDelayed(this, interval.getMillis());
			}
			addEvent(this);
		}
	}

	/**
	 * Evaluated by runEvents against the active device, which may be null; an implementation must
	 * not return WAITING_APP.
	 */
	private interface IMediatorEvent
	{
		MediatorTask taskToStart(Device device);
	}

	@Override
	public void dialogWasDismissed(IAutourDialog dialog)
	{
		// The record is cleared only when the dismissed dialog's context matches it, so a dialog
		// dismissed after being replaced leaves the newer record in place.
		if(isDialogVisible(dialog.getContext()))
		{
			dialog_creator_last = null;
		}

		onLoaderDialogHidden();
	}

	/**
	 * With retry, the mediator returns to WAITING, so the timers and queued events can try again.
	 * Without retry it enters FAILED, persists the failure flag and queues mediatorQuit. Only a
	 * SNAPSHOT request, such as one from create(), leaves FAILED.
	 */
	public void loaderFailed(boolean retry)
	{
		if(retry)
		{
			startTask(MediatorTask.WAITING);
		}
		else
		{
			startTask(MediatorTask.FAILED);
			runOnUiThread
			(
				new Runnable()
				{
					public void run()
					{
						app.mediatorQuit();
					}
				}
			);
		}
	}

	public void setLoadingDialogVisible(final boolean visible)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				app.setLoadingDialogVisible(visible);
			}
		});
	}

	public void setWakeLock(final boolean enabled)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				app.setWakeLock(enabled);
			}
		});
	}

	public void setFailed(boolean value)
	{
		SharedPreferences pref = Autour.getAndroidApplication().getSharedPreferences("com.brisalio.autour", 0);
		// commit() writes the flag synchronously on the calling thread; starting the SNAPSHOT task
		// resets it to false.
		pref.edit().putBoolean("AppLoaderFailed", value).commit();
	}
}
