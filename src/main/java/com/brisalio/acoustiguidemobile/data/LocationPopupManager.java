package com.brisalio.acoustiguidemobile.data;

import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.google.common.collect.Sets;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.controller.LocationTriggeredStopDelegate;
import com.brisalio.acoustiguidemobile.views.LocationAlertsView;
import com.brisalio.acoustiguidemobile.views.LocationAudioPopupView;
import com.brisalio.acoustiguidemobile.views.LocationPopupView;
import com.brisalio.acoustiguidemobile.views.LocationVideoPopupView;
import com.brisalio.acoustiguidemobile.views.MapPinView;
import com.brisalio.acoustiguidemobile.views.MapUtil;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AudioController;
import com.brisalio.component.GeoUtil;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TagParser;
import com.brisalio.util.Util;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Manages a {@link LocationAlertsView}, including any number of {@link LocationPopupView}s that it holds. Along with offering a few wrapper
 * methods for common {@link LocationAlertsView} methods, this class is responsible for audio content, which is shared between
 * all of its {@link LocationPopupView} instances.
 *
 * It also is responsible for broadcasting "updates" to any {@link LocationPopupManager.Delegate} that have been added to it (via
 * {@link #addDelegate(Delegate)}) during {@link #setLocation(GeoUtil.Coordinate, Map)}, which can be used to inform the map UI about any triggered stops
 * (via the {@link LocationPopupManager.Triggered} model being provided to the delegate).
 *
 */
public class LocationPopupManager implements LocationTriggeredStopDelegate {

    /**
     * Listeners are told on every setLocation call, even when nothing changed; compare the two
     * models with Triggered.getChangedIDs to find the stops that need redrawing.
     */
    public interface Delegate {
        /**
         * Fired when the status of a triggered stop has changed.
         * @param oldTriggered an old set of triggered stop IDs.
         * @param newTriggered a new set of triggered stop IDs.
         */
        void onTriggerChange(final Triggered oldTriggered, final Triggered newTriggered);
    }

    /**
     * Immutable snapshot of which stops are triggered. A front ID of zero means no front stop, and
     * then every stop reports NOT_TRIGGERED.
     */
    public static class Triggered {
        /**
         * A set of currently triggered (and autotriggered) stop IDs.
         */
        public final HashSet<Long> triggeredIDs;
        /**
         * A stop that may be drawn in a special way because it is the "front" of the on-screen view.
         */
        public final long frontTriggeredID;

        /**
         * Creates a triggered model from a front triggered stop (may be zero) and an optional full list of triggered stops.
         * @param frontTriggeredID the front triggered stop ID.
         * @param triggeredIDs an optional collection of triggered stop IDs. May be null, in which case, an empty set is assumed.
         */
        public Triggered(final long frontTriggeredID, final Collection<Long> triggeredIDs) {
            this.frontTriggeredID = frontTriggeredID;
            // The IDs are copied, so later changes to the caller's collection don't alter this
            // snapshot.
            this.triggeredIDs = (triggeredIDs != null) ? new HashSet<>(triggeredIDs) : new HashSet<Long>();
        }

        /**
         * Find the set of all stop IDs that have had some kind of trigger notification change. This consists of any stops that have
         * been changed from the {@link MapPinView.TriggerState#NOT_TRIGGERED NOT_TRIGGERED} state to any other state, or vice versa.
         * @param other the new Triggered model to compare against.
         * @return a set of all stop IDs that have had some kind of state change.
         */
        public Set<Long> getChangedIDs(Triggered other) {
            // Stops in exactly one of the two sets. For example, old {3, 5} and new {5, 7} give
            // {3, 7}.
            HashSet<Long> ids = new HashSet<Long>(Sets.symmetricDifference(this.triggeredIDs, other.triggeredIDs));
            // A change of front also affects both the old and new front pins. In the example,
            // front 3 becoming front 5 adds 3 and 5, giving {3, 5, 7}. Zero is skipped because it
            // means no front.
            if (this.frontTriggeredID != other.frontTriggeredID) {
                if (this.frontTriggeredID > 0) {
                    ids.add(this.frontTriggeredID);
                }
                if (other.frontTriggeredID > 0) {
                    ids.add(other.frontTriggeredID);
                }
            }

            return ids;
        }

        /**
         * Figure out the {@link MapPinView.TriggerState} of a given stop, based on the triggered state in the current model.
         * @param stopID the stop to get its triggered state for.
         * @return the appropriate {@link MapPinView.TriggerState} for the given stop.
         */
        public MapPinView.TriggerState getTriggerState(long stopID) {
            // Without a front stop nothing counts as triggered, even IDs that are in triggeredIDs.
            if (this.frontTriggeredID > 0) {
                if (stopID == this.frontTriggeredID) {
                    return MapPinView.TriggerState.FRONT_TRIGGERED;
                } else if (this.triggeredIDs.contains(stopID)) {
                    return MapPinView.TriggerState.TRIGGERED;
                }
            }
            return MapPinView.TriggerState.NOT_TRIGGERED;
        }

        /**
         * Figure out the aggregate {@link MapPinView.TriggerState} of a collection of stop IDs, based on the triggered state in the current model.
         * @param stopIDs the IDs of the stop to consider.
         * @return the strongest state among the collection of IDs (e.g., if one is {@link MapPinView.TriggerState#TRIGGERED TRIGGERED},
         * then that value is returned).
         */
        public MapPinView.TriggerState getTriggerState(Collection<Long> stopIDs) {
            MapPinView.TriggerState state = MapPinView.TriggerState.NOT_TRIGGERED;
            if (this.frontTriggeredID > 0) {
                // An empty collection returns NOT_TRIGGERED. FRONT_TRIGGERED wins immediately;
                // TRIGGERED only holds until the loop finds the front ID or ends.
                for (long stopID : stopIDs) {
                    if (stopID == this.frontTriggeredID) {
                        return MapPinView.TriggerState.FRONT_TRIGGERED;
                    } else if (this.triggeredIDs.contains(stopID)) {
                        // Continue in case it's the front-triggered one.
                        state = MapPinView.TriggerState.TRIGGERED;
                    }
                }
            }
            return state;
        }
    }

    /**
     * One shared instance, shared by all popups, remembers which stop's audio is loaded, its play
     * position and its paused state. This lets the player be unloaded and reloaded without losing
     * the listener's place.
     */
    private static class LocationPopupAudioManager implements AudioController.AudioPlayerPositionListener {
        private long loadedStopID = 0;
        private boolean isPaused = false;
        private String language = null;
        private int currentPosition = 0;
        private boolean loaded = false;

        public LocationPopupAudioManager() {
            // Registered once, when the static instance is created, and never removed. Events are
            // ignored while loaded is false, so other audio in the app doesn't move the stored
            // position.
            AudioController.get().addListener(this);
        }

        @Override
        public void onAudioPositionUpdate(int current, int duration) {
            if (this.loaded) {
                currentPosition = current;
            }
        }

        @Override
        public void onAudioEvent(AudioController.Event event) {
            if (this.loaded) {
                if (event == AudioController.Event.LOADED) {
                    // After a reload, resume at the remembered position, and keep playing only if
                    // the user hadn't paused.
                    AudioController.get().seekTo(currentPosition);
                    if (!isPaused) {
                        AudioController.get().startPlayer();
                    }
                } else if (event == AudioController.Event.UNLOADED) {
                    this.loaded = false;
                } else if (event == AudioController.Event.PAUSED) {
                    this.isPaused = true;
                } else if (event == AudioController.Event.STARTED) {
                    this.isPaused = false;
                }
            }
        }

        /**
         * Sets the stop ID back to zero so the next ensureLoaded treats any nonzero stop as new
         * and starts from position 0. The language is kept.
         */
        protected void clear() {
            this.loadedStopID = 0;
            this.isPaused = false;
            this.currentPosition = 0;
        }

        public boolean ensureLoaded(long stopID, File audio, boolean forcePlay, String title, Bitmap preview) {
            boolean result = true;
            // The stored language starts as null, so the first call always loads.
            if (!this.loaded || stopID != loadedStopID || !Datastore.get_language().equals(this.language)) {
                AudioController.get().unloadPlayer();

                // Same stop and language but unloaded, for example after an UNLOADED event: the
                // old position is kept, so playback resumes where it was.
                if (this.loadedStopID != stopID || !Datastore.get_language().equals(this.language)) {
                    // Either a new stop or new language, so reset to start.
                    this.isPaused = false;
                    this.currentPosition = 0;
                } else if (forcePlay) {
                    // Same stop and language: only force play state from argument if this is new while we were loaded
                    this.isPaused = false;
                }

                this.language = Datastore.get_language();

                this.loadedStopID = stopID;
                // Set before loadPlayer so that a LOADED event raised during the load is acted on
                // and seeks to currentPosition.
                this.loaded = true;
                boolean loadSuccess = AudioController.get().loadPlayer(audio,title,preview);

                // On failure the stop ID stays recorded but loaded is false, so the next call
                // retries the load with the position kept.
                if (!loadSuccess) {
                    this.loaded = false;
                }
                result = this.loaded;
            } else {
                // if already loaded, just make sure any forced play happens.
                if (forcePlay) {
                    AudioController.get().startPlayer();
                }
            }

            return result;
        }

    }

    boolean didLaunchStop;
    Tour tour;
    boolean isBeaconTour;
    GeoUtil.Coordinate location = null;
    Map<String, TourActivity.BeaconDistance> beacons = null;
    boolean shouldHideBackground;
    boolean slideOn;
    LocationAlertsView alertsView;
    List<Stop> triggerableStops;
    List<Delegate> delegates;
    Triggered triggered;

    /**
     * A static {@link LocationPopupAudioManager} that manages audio content on behalf of the managed {@link LocationPopupView}s.
     */
    private static final LocationPopupAudioManager audioManager = new LocationPopupAudioManager();

    /**
     * Unloads the audio player and resets the internal audio manager, which is responsible for coordinating
     * any active {@link LocationPopupView}s in this manager.
     */
    public static void reset() {
        AudioController.get().unloadPlayer();
        audioManager.clear();
    }

    /**
     * Tries to ensure the provided audio is loaded.
     * @param stopID the UID of the stop for which this audio is associated.
     * @param audio the audio to load.
     * @param forcePlay whether to start playing audio immediately if ensuring for the first time the audio is loaded.
     * @param title the title to associate with the loaded audio item.
     * @param preview an optional preview to be associated with the loaded audio. May be null.
     * @return whether the audio is loaded.
     */
    public static boolean ensureLoaded(long stopID, File audio, boolean forcePlay, String title, Bitmap preview) {
        return audioManager.ensureLoaded(stopID, audio, forcePlay, title, preview);
    }

    /**
     * For any currently triggerable stop, calculates whether its trigger playback should occur, based on its location
     * (or nearest beacon) and the current user's location.
     * @param tour the tour associated with the currently displayed stop.
     * @param stop the stop to examine.
     * @param userLocation the current location of the user.
     * @param beacons the beacon distances, only pertinent for a beacon-ified tour.
     * @return <code>true</code> if the given stop is currently triggered.
     */
    public static boolean isStopTriggered(Tour tour, Stop stop, GeoUtil.Coordinate userLocation, Map<String, TourActivity.BeaconDistance> beacons) {
        if (TourData.isBeaconifiedTour(tour)) {
            // Beacon tours ignore GPS and the radius and depend only on whether the nearest beacon
            // reading counts as valid.
            double distance = beaconDistance(stop.uid, beacons);
            return TourActivity.distanceValid(distance);
        } else {
            GeoUtil.Coordinate stopCoordinate = LocationPopupManager.getCoordinateFromStopLocation(stop.location);
            // A missing user location or an unparseable stop location gives Double.MAX_VALUE,
            // which is never within the radius, so the stop isn't triggered.
            double distanceToTarget = LocationPopupManager.distanceInMeters(userLocation, stopCoordinate);
            double maxDistanceToTarget = LocationPopupManager.getStopAutoTriggerRadius(tour, stop);
            return distanceToTarget <= maxDistanceToTarget;
        }
    }

    /**
     * Create a {@link GeoUtil.Coordinate} instance from a stop's location string, parsed with {@link MapUtil#reLocation}.
     * @param locationString a stop's location string.
     * @return a {@link GeoUtil.Coordinate} instance with the location string's latitude and longitude values, or null if the
     * string does not match.
     */
    public static GeoUtil.Coordinate getCoordinateFromStopLocation(String locationString) {
        Matcher matcher = MapUtil.reLocation.matcher(locationString);

        GeoUtil.Coordinate coordinate = null;
        if (matcher.matches()) {
            // Groups 2 and 3 of the location pattern are taken as latitude and longitude, in that
            // order.
            coordinate = new GeoUtil.Coordinate(Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(3)));
        }
        return coordinate;
    }

    /**
     * Calculates the distance between two coordinates in meters via {@link Location#distanceTo(Location)}.
     *
     * @param locationFrom The starting coordinate
     * @param locationTo   The end coordinate
     * @return The distance between locationFrom and locationTo in meters, the max double value if either coordinate
     * is null.
     */
    public static double distanceInMeters(GeoUtil.Coordinate locationFrom, GeoUtil.Coordinate locationTo) {
        double distance;
        if (locationFrom == null || locationTo == null) {
            // MAX_VALUE works as a "no distance" marker, so any radius comparison fails.
            distance = Double.MAX_VALUE;
        } else {
            Location userLoc = new Location("user location");
            userLoc.setLatitude(locationFrom.latitude);
            userLoc.setLongitude(locationFrom.longitude);

            Location stopLoc = new Location("stop");
            stopLoc.setLatitude(locationTo.latitude);
            stopLoc.setLongitude(locationTo.longitude);

            distance = userLoc.distanceTo(stopLoc);
        }
        return distance;
    }

    /**
     * Wrapper for {@link #distanceInMeters(GeoUtil.Coordinate, GeoUtil.Coordinate)}. Converts the distance between the two coordinates
     * to kilometers. If either coordinate is null, the {@link Double#MAX_VALUE} value is returned.
     *
     * @param locationFrom The starting coordinate
     * @param locationTo   The end coordinate
     * @return The distance between locationFrom and locationTo in kilometers
     */
    public static double distanceInKilometers(GeoUtil.Coordinate locationFrom, GeoUtil.Coordinate locationTo) {
        double dist = distanceInMeters(locationFrom, locationTo);
        // The marker is passed through unscaled so callers can still recognise it. For example,
        // 1500 m becomes 1.5 km.
        if (dist < Double.MAX_VALUE) {
            dist /= 1000.0;
        }
        return dist;
    }

    /**
     * Returns the beacon distance of a stop passed within the given collection of beacon distances. If the stop cannot be
     * found, or no beacons lie in the given collection, then the max double value is returned.
     * @param stopId The ID of the stop to calculate beacon distance for
     * @param beacons A map of beacon identifiers to their distances from the user.
     * @return The beacon distance of a stop.
     */
    public static double beaconDistance(long stopId, Map<String, TourActivity.BeaconDistance> beacons) {

        // Returns MAX_VALUE for an empty beacon map, for a stop with no beacons, or when none of
        // its beacons has a reading.
        double distance = Double.MAX_VALUE;
        if (beacons.keySet().size() > 0) {
            // The stop-to-beacon map is rebuilt on every call.
            Map<Long, Collection<Beacon>> stopsToBeaconMap = TourData.createStopToBeaconMap();
            Collection<Beacon> stopsBeacons = stopsToBeaconMap.get(stopId);
            if (stopsBeacons != null) {
                // The lowest reading among the stop's beacons wins.
                for (Beacon b : stopsBeacons) {
                    String beaconIdentifier = TourActivity.beaconIdentifier(b);
                    TourActivity.BeaconDistance dist = beacons.get(beaconIdentifier);
                    if (dist != null && (distance == 0 || dist.distance < distance))
                        distance = dist.distance;
                }
            }
        }
        return distance;
    }

    /**
     * Checks if the passed in stop is an autotriggerable stop
     *
     * @param stop The stop in question.
     * @return True if the stop can be autotriggered, false otherwise.
     */
    public static boolean isStopTriggerable(Stop stop) {
        // With no tour, only the gps_trigger tag is checked, even for a beacon tour.
        return isStopTriggerable(stop, null);
    }

    /**
     * Checks if the passed in stop is an autotriggerable stop: its trigger tag is not disabled and its content
     * is of a triggerable type.
     *
     * @param stop The stop in question.
     * @param tour The tour that the stop belongs to
     * @return True if the stop can be autotriggered, false otherwise.
     */
    public static boolean isStopTriggerable(Stop stop, Tour tour) {
        if (stop == null) {
            return false;
        }

        TagParser tagParser = new TagParser();

        // Which tag disables triggering depends on the tour type: beacon_trigger for beacon tours,
        // gps_trigger for the rest.
        if (tagParser.boolValueForTag(stop.tags, (tour != null && TourData.isBeaconifiedTour(tour)) ? "beacon_trigger" : "gps_trigger", true, true)) {
            Stop.StopByLanguage stopByLang = Util.byLanguage(stop.i18n);
            if (stopByLang != null) {
                if (stopByLang.sections != null && stopByLang.sections.size() > 0) {
                    // Triggerable when the first section is of a supported type.
                    Stop.StopSectionByLanguage section = Util.byLanguage(stop.i18n).sections.get(0);
                    // Types 0 and 5 always qualify. Types 1 and 2 qualify only with a nonzero
                    // media reference. Any other type is not triggerable.
                    return (section.type == 0 || section.type == 5) || ((section.type == 1 || section.type == 2) && section.media != 0);
                } else {
                    // This stop has no content. If it's a quiz / question stop, it's a triggerable stop.
                    return TourData.isQuizStop(stop) || TourData.isQuestionStop(stop);
                }
            }
        }
        // Also reached when the stop has no content in the current language.
        return false;
    }

    /**
     * Retrieves an auto-trigger radius for the given stop in meters, based on the configured distance unit (metric by default)
     * @param tour The tour that the stop belongs to
     * @param stop The stop to get the radius for. May be null, in which case the tour radius is used.
     * @return the auto-trigger radius in meters for a given stop and tour.
     */
    public static double getStopAutoTriggerRadius(Tour tour, Stop stop) {
        double radius, tourTriggerRadius;

        if (tour == null) {
            // Without a tour, the app-wide radius is used.
            tourTriggerRadius = AMConfig.getTourTriggerRadiusInDistanceUnit();
        } else {
            tourTriggerRadius = TourData.getTourAutoTriggerRadiusInDistanceUnit(tour);
        }

        if (stop != null && stop.tags != null) {
            // A per-stop tag overrides the tour radius. Both are cut to whole units, so 12.7
            // becomes 12.
            radius = new TagParser().intValueForTag(stop.tags, "gps_trigger_radius", (int) tourTriggerRadius, (int) tourTriggerRadius);
        } else {
            radius = tourTriggerRadius;
        }

        // Radii are stored in the configured unit; imperial values are feet and become meters
        // here. For example, 50 ft becomes 15.24 m.
        if (AMConfig.getDistanceUnit() == AMConfig.DistanceUnit.IMPERIAL) {
            radius *= 0.3048;
        }

        return radius;
    }

    /**
     * Returns a formatted distance string based on the provided distance in kilometers, in the user-defined unit for location determination.
     * @param distanceInKM distance in kilometers
     * @param autoTrigger if true, the auto-trigger message string is used instead of the normal string
     * @return A formatted distance string in the appropriate units per metric or imperial settings.
     */
    public static String formatStopDistance(double distanceInKM, boolean autoTrigger) {
        Locale locale = StringUtils.getNumberDisplayLocale();
        DecimalFormat df = new DecimalFormat();
        df.setDecimalFormatSymbols(new DecimalFormatSymbols(locale));
        String distance;

        if (AMConfig.getDistanceUnit() == AMConfig.DistanceUnit.METRIC) {
            // Under 0.25 km the distance is shown in meters with one decimal, so 0.1234 km reads
            // "123.4" plus the meter string.
            if (distanceInKM >= 0.25) {  //250 m.
                df.applyPattern("#.##");
                // Auto-trigger strings come with no space before the unit and use their own unit
                // texts.
                distance = String.format(locale, "%s%s%s", df.format(distanceInKM), autoTrigger ? "" : " ", autoTrigger ? S.AUTOTRIGGER_POPUP_KILOMETERS() : S.KILOMETER());
            } else {
                df.applyPattern("#.#");
                distance = String.format(locale, "%s%s%s", df.format(distanceInKM * 1000), autoTrigger ? "" : " ", autoTrigger ? S.AUTOTRIGGER_POPUP_METERS() : S.METER());
            }
        } else {
            // Miles switch to feet below 0.15 mi. For example, 0.1 km becomes 0.0621 mi, which is
            // about 328.1 ft.
            double distanceInMiles = distanceInKM * 0.621371;
            if (distanceInMiles >= 0.15f) {  //800 feet
                df.applyPattern("#.##");
                distance = String.format(locale, "%s%s%s", df.format(distanceInMiles), autoTrigger ? "" : " ", S.MILE());
            } else {
                df.applyPattern("#.#");
                distance = String.format(locale, "%s%s%s", df.format(distanceInMiles * 5280), autoTrigger ? "" : " ", S.FOOT());
            }
        }

        return distance;
    }

    /**
     * Creates a new instance of this class for a given location alert view and tour instance.
     * @param alertsView the view for which to create the manager.
     * @param tour the tour from which triggerable stops should be generated.
     */
    public LocationPopupManager(LocationAlertsView alertsView, Tour tour)
    {
        this.alertsView = alertsView;
        this.tour = tour;
        this.isBeaconTour = TourData.isBeaconifiedTour(tour);
        this.location = null;
        this.shouldHideBackground = false;
        this.slideOn = false;
        this.triggerableStops = new ArrayList<Stop>();
        this.delegates = new ArrayList<>();
        this.triggered = new Triggered(0, null);

        // Collect the stops of this tour that can be triggered.
        for (Long stopId : tour.stops) {
            // Stops that can't be found or can't trigger are left out here once. Later calls only
            // test the stops that remain.
            Stop stop = Datastore.getStopById(stopId);
            if (isStopTriggerable(stop,tour)) {
                this.triggerableStops.add(stop);
            }
        }
    }

    /**
     * Adds a {@link LocationPopupManager.Delegate} that can be sent trigger change updates during an update cycle
     * (see {@link #setLocation(GeoUtil.Coordinate, Map)}).
     * @param delegate a non-null {@link LocationPopupManager.Delegate}.
     */
    public void addDelegate(LocationPopupManager.Delegate delegate) {
        this.delegates.add(delegate);
    }

    /**
     * Removes a {@link LocationPopupManager.Delegate} that can be sent trigger change updates during an update cycle
     * (see {@link #setLocation(GeoUtil.Coordinate, Map)}).
     * @param delegate a non-null {@link LocationPopupManager.Delegate} that has been added to the delegates collection.
     */
    public void removeDelegate(LocationPopupManager.Delegate delegate) {
        this.delegates.remove(delegate);
    }

    /**
     * Gets the current {@link LocationPopupManager.Triggered} model for the current user location.
     * @return the current {@link LocationPopupManager.Triggered} model for the current user location.
     */
    public Triggered getTriggered() {
        return this.triggered;
    }

    /**
     * Sets the current location of the user and potentially the distances of any beacons. This method creates one or more {@link LocationPopupView}s
     * for any triggered stops, updates the distances of the displayed popups and informs the delegates about the triggered stops.
     * @param location the current location of the user.
     * @param beaconPositions the current distances of any beacons.
     */
    public void setLocation(GeoUtil.Coordinate location, Map<String, TourActivity.BeaconDistance> beaconPositions) {
        // A null location is stored too; GPS stops then can't trigger until a real location
        // arrives.
        this.location = location;

        // A null beacon map keeps the previous one, which lets addTriggeredStop re-run this method
        // without fresh beacon data.
        if (beaconPositions != null) {
            this.beacons = beaconPositions;
        }

        long firstTriggeredStopId = 0;

        for (LocationPopupView view : alertsView.getLocationPopupViewsList()) {
            // The first popup already on screen is the front stop. It keeps that place over newly
            // triggered stops.
            if (firstTriggeredStopId == 0) {
                firstTriggeredStopId = view.getStopId();
            }
            this.updateDistance(view);
        }

        List<Long> currentTriggeredIDs = new ArrayList<>();
        this.alertsView.recalculateAutotriggerPopups();
        for (Stop s : this.triggerableStops) {
            boolean stopWasTriggered = isStopTriggered(this.tour, s, location, beacons);
            // Stops already recorded as triggered for this tour never alert again.
            if (stopWasTriggered && !TourData.wasStopTriggered(tour.uid, s.uid))
            {
                // Only a front taken from a displayed popup is left out of the list. A stop that
                // becomes front further down is also in the list.
                if (s.uid != firstTriggeredStopId) {
                    currentTriggeredIDs.add(s.uid);
                }

                if (firstTriggeredStopId == 0) {
                    firstTriggeredStopId = s.uid;
                }

                // Show an alert for the stop unless one is already displayed.
                if (!alertsView.isAlertAlreadyDisplayed(s.uid)) {
                    this.addLocationAlert(s);
                }
            }
        }

        // The previous model is kept so delegates receive both the old and the new state.
        Triggered oldTriggered = this.triggered;
        this.triggered = new Triggered(firstTriggeredStopId, currentTriggeredIDs);
        for (Delegate delegate : this.delegates) {
            delegate.onTriggerChange(oldTriggered, this.triggered);
        }

        // The slide-in runs only once for each manager, on the first location update.
        if (!this.slideOn)
        {
            this.slideOn = true;

            final int original = -alertsView.getContext().getResources().getDimensionPixelOffset(R.dimen.location_popup_view_max_width);
            // The right margin moves from minus the maximum popup width to the edge margin. For
            // example, with a width of 300 px and a margin of 16 px it goes from -300 to 16 over
            // the animation.
            final int margin = alertsView.getContext().getResources().getDimensionPixelSize(R.dimen.location_popup_view_edge_TD_margin) + alertsView.getContext().getResources().getDimensionPixelOffset(R.dimen.location_popup_view_max_width);

            Animation slide = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) alertsView.getLayoutParams();

                    params.rightMargin = original + (int) (margin * interpolatedTime);
                    alertsView.setLayoutParams(params);
                }
            };
            slide.setDuration(500);
            alertsView.startAnimation(slide);
        }

        // Re-applied because alerts may have been added. The background only shows when the list
        // is not empty.
        toggleAlertBlurBackground(this.shouldHideBackground);
    }

    /**
     * Shows or hides the location alert views.
     * @param isOn whether the view should be shown.
     */
    public void toggleAlertView(boolean isOn)
    {
        this.alertsView.setVisibility(isOn ? View.VISIBLE : View.GONE);
        // Re-evaluated because the alert list may have changed while the view was hidden.
        toggleAlertBlurBackground(this.shouldHideBackground);
    }

    /**
     * Shows or hides a blurred background for any visible location alert views.
     * @param isOn whether the blurred background should be shown.
     */
    public void toggleAlertBlurBackground(boolean isOn)
    {
        // The flag is remembered so later location updates re-apply it. The background still stays
        // hidden while there are no alerts.
        this.shouldHideBackground = isOn;
        this.alertsView.findViewById(R.id.views_background).setVisibility((isOn && !this.alertsView.isAlertsListEmpty()) ? View.VISIBLE : View.GONE);
    }

    public void onPause() {
        this.alertsView.onPause();
    }

    public void onResume() {
        // Cleared so that a stop launched before the pause isn't reported again after returning.
        this.didLaunchStop = false;

        this.alertsView.onResume();
    }

    public void audioManagerSetPause(boolean isPaused)
    {
        // Changes whether the next reload of the shared audio resumes playback.
        audioManager.isPaused = isPaused;
    }

    public void pauseAudio()
    {
        this.alertsView.pauseAudio();
    }

    public boolean didLaunchStop()
    {
        return this.didLaunchStop;
    }

    private void updateDistance(LocationPopupView view)
    {
        // Beacon tours pass the beacon reading unchanged. Other tours pass kilometres, or
        // MAX_VALUE when either coordinate is missing.
        double distance = this.isBeaconTour ?
                                beaconDistance(view.getStopId(), this.beacons) :
                                distanceInKilometers(getCoordinateFromStopLocation(view.getStopLocation()), this.location);
        view.updateDistance(distance);
    }

    private void addLocationAlert(Stop stop) {
        Stop.StopByLanguage byLang = Util.byLanguage(stop.i18n);
        LocationPopupView locationPopupView = null;
        if (byLang != null) {

            // The popup type follows the first section. Anything else falls back to the plain
            // popup.
            if (byLang.sections != null && byLang.sections.size() > 0) {
                Stop.StopSectionByLanguage section = Util.byLanguage(stop.i18n).sections.get(0);

                if (section.type == 1 && section.media != 0) { //audio
                    Datastore.getFile(section.media);
                    locationPopupView = new LocationAudioPopupView(alertsView.getContext(), tour, stop);
                } else if (section.type == 2) {
                    locationPopupView = new LocationVideoPopupView(alertsView.getContext(), this.tour, stop);
                }
            }

            if (locationPopupView == null) {
                locationPopupView = new LocationPopupView(alertsView.getContext(), tour, stop);
            }
        }

        // With no content in the current language, no popup is added and no sound is played.
        if (locationPopupView != null) {
            AMAudioManager.get().playStopAutoTriggered();

            locationPopupView.setTriggeredStopDelegate(this);
            this.updateDistance(locationPopupView);
            alertsView.addAlert(locationPopupView);
        }

    }

    /**
     * Implements {@link LocationTriggeredStopDelegate#addTriggeredStop(LocationPopupView)}.
     */
    @Override
    public void addTriggeredStop(final LocationPopupView view) {
        if (view != null)
        {
            // Recorded before the re-evaluation so that setLocation skips this stop from now on.
            if (!TourData.wasStopTriggered(tour.uid, view.getStopId())) {
                TourData.setStopTriggerState(this.tour.uid, view.getStopId());
            }

            // Posted so the popup is removed after the current callback returns. The follow-up
            // setLocation can then pick a new front stop.
            alertsView.post(new Runnable() {
                @Override
                public void run() {
                    alertsView.onStopFinished(view);
                    // Re-evaluate the triggered stops with the last known location.
                    LocationPopupManager.this.setLocation(location, beacons);
                }
            });

        }
    }

    @Override
    public void addMilestoneTriggeredStop(final LocationPopupView view) {
        // Only records the stop. The popup stays and nothing is re-evaluated.
        if (view != null && !TourData.wasStopTriggered(this.tour.uid, view.getStopId())) {
            TourData.setStopTriggerState(this.tour.uid, view.getStopId());
        }
    }

    @Override
    public void willLaunchStop(LocationPopupView view)
    {
        this.didLaunchStop = true;
    }

}
