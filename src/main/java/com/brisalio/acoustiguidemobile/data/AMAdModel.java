package com.brisalio.acoustiguidemobile.data;

import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.Platform;
import com.brisalio.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;
import org.joda.time.DateTimeComparator;

/** Advertisements configured for the app, indicating the ad creative and where on the app to show it */
public class AMAdModel extends VersionedModel {

   public String date_start;
   public String date_end;
   public List<Long> beacon_ids;
   public Map<String, ByLanguage> i18n;


   /** Ways in which an ad can appear on one or more app screens */
   public static class ByLanguage {
      /** the link of the ad */
      public String url;
      /** the keywords of the ad */
      public String keywords;
      /** the stop list/tour header */
      public TourListItem stop_list;
      /** the salons tour header */
      public TourListItem stop_salon;
      /** the map screen header */
      public MapItem map;
      /** the tour intro/overview header */
      public TourDetailItem tour_detail;
      /** The home screen header */
      public HomeItem home;
   }


   /**
    * Base check for per-screen placements: it needs only a positive image_id and ignores tour_id.
    * Subclasses add the tour test.
    */
   public static class Item {
      /** the image id for the ad creative */
      public long image_id;

      /** Returns true if the ad has an image and applies to the specified id */
      public boolean isValid(long tour_id) {
         return (image_id > 0);
      }
   }


   public static class TourListItem extends Item {
      /** the position on the screen where the banner should land */
      public List<ListPosition> positions;

      /**
       * Valid only when the image check passes and some position has this tour_id. positions must
       * not be null.
       */
      @Override public boolean isValid(long tour_id) {
         if (super.isValid(tour_id)) {
            for (ListPosition pos : positions) {
               if (pos.tour_id == tour_id) {
                  return true;
               }
            }
         }
         return false;
      }
   }


   public static class ListPosition {
      public long tour_id;
      public int index;
   }


   public static class TourDetailItem extends Item {
      /** the tours introduced in this ad */
      public List<Long> tour_ids;

      /**
       * tour_ids must not be null once the image check passes.
       */
      @Override public boolean isValid(long tour_id) {
         return super.isValid(tour_id) && tour_ids.contains(tour_id);
      }
   }


   public static class MapItem extends Item {
      /** Locations for image ad objects on maps */
      public List<MapLocation> locations;

      @Override public boolean isValid(long tour_id) {
         if (super.isValid(tour_id)) {
            for (MapLocation loc : locations) {
               // Matches when tour_id equals the location's map_id or appears in its tour_ids, so
               // the argument may be a map id or a tour id. tour_ids may be null; locations may
               // not.
               if (tour_id == loc.map_id || (loc.tour_ids != null && loc.tour_ids.contains(tour_id))) {
                  return true;
               }
            }
         }
         return false;
      }
   }


   public static class MapLocation {
      /** The map for which this location is valid */
      public long map_id;
      /** The X position on the map for the ad object, returned as the latitude */
      public double x;
      /** The Y position on the map for the ad object, returned as the longitude */
      public double y;
      /** tours for which this location is also valid */
      public List<Long> tour_ids;

      /**
       * x and y are returned as latitude and longitude with no conversion.
       */
      public double getLatitude() {
         return x;
      }

      public double getLongitude() {
         return y;
      }
   }


   /**
    * HomeItem adds no check of its own, so any home ad with a positive image_id is valid for every
    * tour_id.
    */
   public static class HomeItem extends Item {
      /** the index of the home screen banner */
      public int index;
   }


   /**
    * Returns the ads in date range whose placement for this place is valid for tour_id. With no
    * current application, ads are still returned. Only an application with ads disabled yields an
    * empty list.
    */
   public static List<AMAdModel> findAds(Place place, long tour_id) {
      List<AMAdModel> rval = new ArrayList<AMAdModel>();

      Application app = Application.getCurrent();
      if (app == null || app.enableAds()) {
         Iterable<AMAdModel> iterator = Datastore.iterate(new TypeReference<AMAdModel>() {});
         for (AMAdModel model : iterator) {
            // We want to compare dates, without considering/using times.
            Date startDate = Platform.stringToDateOrNull(model.date_start);
            Date endDate = Platform.stringToDateOrNull(model.date_end);
            Date now = new Date();

            // Dates are compared by day only and are inclusive at both ends, so an ad starting and
            // ending today shows all day. A null date leaves that side open.
            if (startDate == null || DateTimeComparator.getDateOnlyInstance().compare(now, startDate) >= 0) {
               // we have a valid start date...
               if (endDate == null || DateTimeComparator.getDateOnlyInstance().compare(endDate, now) >= 0) {
                  // and we have a valid end date...
                  Item item = model.getItem(place);
                  if (item != null && item.isValid(tour_id)) {
                     rval.add(model);
                  }
               }
            }
         }
      }

      return rval;
   }


   public static enum Place {
      STOP_LIST, STOP_SALON, MAP, TOUR_INTRO, HOME
   }


   /**
    * Picks the entry chosen by Util.byLanguage. Returns null when there is none or the entry has
    * no placement for this screen.
    */
   public Item getItem(Place place) {
      ByLanguage i18n = Util.byLanguage(this.i18n);
      if (i18n != null) {
         switch (place) {
            case HOME:
               return i18n.home;
            case MAP:
               return i18n.map;
            case STOP_LIST:
               return i18n.stop_list;
            case STOP_SALON:
               return i18n.stop_salon;
            case TOUR_INTRO:
               return i18n.tour_detail;
            default:
               break;


         }
      }

      return null;
   }


}
