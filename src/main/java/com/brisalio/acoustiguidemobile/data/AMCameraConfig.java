/*
 * Describes the camera's decorations (filters, frames and stickers) read from one stored
 * am_camera_config record and cached in a static instance until reset. Each entry carries a string
 * id that its getter maps to an enum, and unknown ids map to the Unknown value. getFrames and
 * getStickers return fresh lists that drop custom_i18n entries whose hasLanguage() reports false.
 * Frames and stickers extend AMVersionedModel with a ByLanguage class holding their per-language
 * image ids.
 */
package com.brisalio.acoustiguidemobile.data;

import com.google.common.collect.Lists;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

public class AMCameraConfig extends VersionedModel {
   
   /**
    * Filled by get(); reset() clears it so the next get() reads the datastore again.
    */
   private static AMCameraConfig instance;
   
   @JsonProperty
   public List<AMCameraConfigFilter> filters;
   @JsonProperty
   public List<AMCameraConfigFrame> frames;
   @JsonProperty
   public List<AMCameraConfigSticker> stickers;

   /**
    * Starts each list empty so getFrames and getStickers can iterate even when the JSON lacks that
    * key.
    */
   public AMCameraConfig() {
      if (filters == null)
         filters = Lists.newArrayList();
      if (frames == null)
         frames = Lists.newArrayList();
      if (stickers == null)
         stickers = Lists.newArrayList();
   }

   /**
    * Maps the stored type name am_camera_config onto this class for datastore lookups.
    */
   public static void register() {
      Datastore.registerTypeNameOverride("am_camera_config", new TypeReference<AMCameraConfig>() {});
   }
   
   public static void reset() {
      instance = null;
   }

   /**
    * returns singleton AMCameraConfig instance
    */
   public static AMCameraConfig get() {
      // When no record exists the instance stays null, so each call searches again until one is
      // stored.
      if (instance == null) {
         Iterator<AMCameraConfig> iter = Datastore.iterate(new TypeReference<AMCameraConfig>() {}).iterator();
         if (iter.hasNext()) {
            instance = iter.next();
         }
      }
      
      return instance;
   }
   
   public List<AMCameraConfigFrame> getFrames() {
      // A new list each call, so callers may change it without touching the cached configuration.
      ArrayList<AMCameraConfigFrame> retval = new ArrayList<AMCameraConfigFrame>();
      for (AMCameraConfigFrame frame : frames) {
         // This keeps every frame that is not custom_i18n, and keeps custom_i18n frames only when
         // hasLanguage() is true. For example, gold is kept, while custom_i18n without language
         // data is dropped.
         if (!frame.getFrameType().equals(AMCameraConfigFrame.FrameType.FrameTypeCustomI18N) || (frame.getFrameType().equals(AMCameraConfigFrame.FrameType.FrameTypeCustomI18N) && frame.hasLanguage())) {
            retval.add(frame);
         }
      }
      return retval;
   }
   
   public List<AMCameraConfigSticker> getStickers() {
      ArrayList<AMCameraConfigSticker> retval = new ArrayList<AMCameraConfigSticker>();
      for (AMCameraConfigSticker sticker : stickers) {
         // Same rule as getFrames, applied to stickers.
         if (!sticker.getStickerType().equals(AMCameraConfigSticker.StickerType.StickerTypeCustomI18N) || (sticker.getStickerType().equals(AMCameraConfigSticker.StickerType.StickerTypeCustomI18N) && sticker.hasLanguage())) {
            retval.add(sticker);
         }
      }
      return retval;
   }

   /**
    * A filter carries only its id, which getFilterType maps to the enum.
    */
   public static class AMCameraConfigFilter {
      public enum FilterType {
         FilterTypeUnknown,
         FilterTypeDarkness,
         FilterTypeWarm,
         FilterTypeCool,
         FilterTypeUltra
      }
      
      @JsonProperty("filter_id")
      public String filterId;
      
      /**
       * Exact, case-sensitive match; for example Warm or sepia both give FilterTypeUnknown.
       */
      public FilterType getFilterType() {
         FilterType retval = FilterType.FilterTypeUnknown;
         if (filterId.equals("darkness")) {
            retval = FilterType.FilterTypeDarkness;
         } else if (filterId.equals("warm")) {
            retval = FilterType.FilterTypeWarm;
         } else if (filterId.equals("cool")) {
            retval = FilterType.FilterTypeCool;
         } else if (filterId.equals("ultra")) {
            retval = FilterType.FilterTypeUltra;
         }
         return retval;
      }
   }
   
   /**
    * A frame has an id plus optional image ids for a thumbnail, a nine-patch and four corners,
    * present both at top level and per language.
    */
   public static class AMCameraConfigFrame extends AMVersionedModel<AMCameraConfigFrame.ByLanguage> {
      public enum FrameType {
         FrameTypeUnknown,
         FrameTypeGold,
         FrameTypeWood,
         FrameTypePaint,
         FrameTypeMail,
         FrameTypeCustom,
         FrameTypeCustomI18N
      }
      
      /**
       * Per-language image ids; this class is handed to the AMVersionedModel constructor below.
       */
      public static class ByLanguage {
         @JsonProperty("thumbnail_id")
         private Long thumbnailID;
         @JsonProperty("ninepatch")
         private Long ninePatch;
         @JsonProperty("topleft")
         private Long topLeft;
         @JsonProperty("topright")
         private Long topRight;
         @JsonProperty("bottomleft")
         private Long bottomLeft;
         @JsonProperty("bottomright")
         private Long bottomRight;
         
         public Long getThumbnailID() {
            return thumbnailID;
         }
         
         public Long getNinePatch() {
            return ninePatch;
         }
         
         public Long getTopLeft() {
            return topLeft;
         }
         
         public Long getTopRight() {
            return topRight;
         }
         
         public Long getBottomLeft() {
            return bottomLeft;
         }
         
         public Long getBottomRight() {
            return bottomRight;
         }
      }
      
      @JsonProperty("frame_id")
      public String frameId;
      /**
       * Top-level image ids, separate from the per-language copies in ByLanguage although they
       * share JSON names.
       */
      @JsonProperty("thumbnail_id")
      private Long thumbnailID;
      @JsonProperty("ninepatch")
      private Long ninePatch;
      @JsonProperty("topleft")
      private Long topLeft;
      @JsonProperty("topright")
      private Long topRight;
      @JsonProperty("bottomleft")
      private Long bottomLeft;
      @JsonProperty("bottomright")
      private Long bottomRight;
      
      /**
       * Maps frame_id to the enum; custom_i18n is the type that getFrames checks for language
       * data.
       */
      public FrameType getFrameType() {
         FrameType retval = FrameType.FrameTypeUnknown;
         if (frameId.equals("gold")) {
            retval = FrameType.FrameTypeGold;
         } else if (frameId.equals("wood")) {
            retval = FrameType.FrameTypeWood;
         } else if (frameId.equals("paint")) {
            retval = FrameType.FrameTypePaint;
         } else if (frameId.equals("mail")) {
            retval = FrameType.FrameTypeMail;
         } else if (frameId.equals("custom")) {
            retval = FrameType.FrameTypeCustom;
         } else if (frameId.equals("custom_i18n")) {
            retval = FrameType.FrameTypeCustomI18N;
         }
         return retval;
      }
      
      public Long getThumbnailID() {
         return thumbnailID;
      }
      
      public Long getNinePatch() {
         return ninePatch;
      }
      
      public Long getTopLeft() {
         return topLeft;
      }
      
      public Long getTopRight() {
         return topRight;
      }
      
      public Long getBottomLeft() {
         return bottomLeft;
      }
      
      public Long getBottomRight() {
         return bottomRight;
      }
      
      /**
       * Passes the ByLanguage class to AMVersionedModel.
       */
      public AMCameraConfigFrame() {
         super(ByLanguage.class);
      }
   }
   
   /**
    * A sticker has an id plus optional sticker and thumbnail image ids, at top level and per
    * language.
    */
   public static class AMCameraConfigSticker extends AMVersionedModel<AMCameraConfigSticker.ByLanguage> {
      public enum StickerType {
         StickerTypeUnknown,
         StickerTypeHappy,
         StickerTypeThumbsup,
         StickerTypeHeart,
         StickerTypeGlasses,
         StickerTypeCustom,
         StickerTypeCustomI18N
      }
      
      public static class ByLanguage {
         @JsonProperty("sticker")
         private Long sticker;
         @JsonProperty("thumbnail_id")
         private Long thumbnailID;
         
         public Long getSticker() {
            return sticker;
         }
         
         public Long getThumbnailID() {
            return thumbnailID;
         }
      }
      
      /**
       * Private; read only through getStickerType.
       */
      @JsonProperty("sticker_id")
      private String stickerId;
      
      @JsonProperty("sticker")
      private Long sticker;
      @JsonProperty("thumbnail_id")
      private Long thumbnailId;
      
      public Long getSticker() {
         return sticker;
      }
      
      public Long getThumbnailId() {
         return thumbnailId;
      }
      
      /**
       * Same mapping pattern as getFrameType; thumbsup is a single lowercase word.
       */
      public StickerType getStickerType() {
         StickerType retval = StickerType.StickerTypeUnknown;
         if (stickerId.equals("happy")) {
            retval = StickerType.StickerTypeHappy;
         } else if (stickerId.equals("thumbsup")) {
            retval = StickerType.StickerTypeThumbsup;
         } else if (stickerId.equals("heart")) {
            retval = StickerType.StickerTypeHeart;
         } else if (stickerId.equals("glasses")) {
            retval = StickerType.StickerTypeGlasses;
         } else if (stickerId.equals("custom")) {
            retval = StickerType.StickerTypeCustom;
         } else if (stickerId.equals("custom_i18n")) {
            retval = StickerType.StickerTypeCustomI18N;
         }
         return retval;
      }


      @Override
      public boolean equals(Object other) {
         // Being the same object, or being a sticker of the same type, makes the first check pass;
         // anything else is unequal.
         boolean retval = (other == this) || (other instanceof AMCameraConfigSticker && (getStickerType() == ((AMCameraConfigSticker) other).getStickerType()));
         if (retval) {
            AMCameraConfigSticker csticker = (AMCameraConfigSticker) other;
            // Custom stickers compare the top-level sticker and thumbnail ids, null-safe through
            // Objects.equals. Custom_i18n compares the ids from byLanguage(). Any other type is
            // equal on type alone, so two heart stickers always match.
            if (csticker.getStickerType() == StickerType.StickerTypeCustom) {
               retval = (Objects.equals(csticker.getSticker(), this.getSticker()) && Objects.equals(csticker.getThumbnailId(), this.getThumbnailId()));
            } else if (csticker.getStickerType() == StickerType.StickerTypeCustomI18N) {
               retval = (Objects.equals(csticker.byLanguage().getSticker(), this.byLanguage().getSticker()) && Objects.equals(csticker.byLanguage().getThumbnailID(), this.byLanguage().getThumbnailID()));
            }
         }
         return retval;
      }


      /**
       * Passes the ByLanguage class to AMVersionedModel.
       */
      public AMCameraConfigSticker() {
         super(ByLanguage.class);
      }
   }



}
