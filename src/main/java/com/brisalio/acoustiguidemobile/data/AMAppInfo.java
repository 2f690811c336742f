/*
 * Reads the app's single branding record from the datastore: application id, icon id, Android link
 * and per-language title, visiting and client names, client link and twitter handle.
 */
package com.brisalio.acoustiguidemobile.data;

import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;

import java.util.Iterator;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

public class AMAppInfo extends VersionedModel {

   public long application;
   @JsonProperty("application_icon") public long applicationIcon;
   @JsonProperty("application_url_android") public String applicationURL;
   public Map<String, AMAppInfoByLanguage> i18n;


   public static class AMAppInfoByLanguage {
      /**
       * Empty-string defaults keep these fields non-null when the JSON omits a key.
       */
      public String title = "";

      @JsonProperty("visiting_name") public String visitingName = "";
      @JsonProperty("client_name") public String clientName = "";
      @JsonProperty("client_url") public String clientURL = "";
      public String twitter = "";

      AMAppInfoByLanguage() {}
   }


   /**
    * returns singleton AMAppInfo instance
    */
   public static AMAppInfo get() {
      // Not cached: each call iterates the datastore and returns the first record, or null if none
      // is stored.
      Iterator<AMAppInfo> iter = Datastore.iterate(new TypeReference<AMAppInfo>() {}).iterator();
      AMAppInfo info = null;
      if (iter.hasNext()) {
         info = iter.next();
      }

      return info;
   }

   /**
    * Maps the stored type name app_info onto this class for datastore lookups.
    */
   public static void register() {
      Datastore.registerTypeNameOverride("app_info", new TypeReference<AMAppInfo>() {});
   }

}
