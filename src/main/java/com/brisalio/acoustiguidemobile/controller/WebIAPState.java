/*
 * Sells in-app products through a web payment service rather than a platform store. Prices and
 * purchased product ids are fetched as JSON over HTTP on a background task and handed back on the
 * main thread. There they feed the base class state and fire a status update. Buying and restoring
 * open an in-app browser at a service URL built from the per-installation token. When that
 * activity returns with the shared request code, purchases are fetched again. The token is a
 * name-based UUID of the device id under a random namespace kept in preferences.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.InAppBrowser;
import com.brisalio.acoustiguidemobile.data.UUID5;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.BaseIAPState;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.Platform;
import com.brisalio.util.Preferences;
import com.brisalio.util.Services;
import com.brisalio.util.Threading;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * An in-app purchase state that uses a web service.
 */
public class WebIAPState extends BaseIAPState {

   private static final String URL_BASE = Autour.getConfig().getPaymentURLBase();
   private static IPref pref = Preferences.create(IPref.class);



   /**
    * A missing or unparsable stored namespace makes fromString throw, which the catch absorbs. It
    * is then replaced by a fresh random UUID and saved, so later calls give the same token while
    * the preference and the device id stay unchanged.
    */
   public static String getInstallationToken() {
      String namespace = pref.installationNamespace();
      UUID uuid;
      try {
         uuid = UUID.fromString(namespace);
      } catch (Exception ex) {
         uuid = UUID.randomUUID();
         pref.setInstallationNamespace(uuid.toString());
      }

      String deviceId = Platform.getDeviceID();
      // The same namespace and device id always yield the same name-based UUID, so the token is
      // stable across calls without being stored itself.
      UUID token = UUID5.fromUTF8(uuid, deviceId);
      return token.toString();
   }



   private interface Callback<T> {
      public void onResult(T result);
   }


   /**
    * Runs the GET off the main thread and always delivers to the callback through the main looper.
    * The result is null when the response fails or its body cannot be mapped to resultClass, so
    * every callback must check for null.
    */
   private <T> void getAsync(final String url, final Class<T> resultClass, final Callback<T> callback) {
      Threading.submitFor(this, new Threading.Task<WebIAPState>() {
         @Override public void run(WebIAPState target) {
            Services.Response response = Services.get(URL_BASE + url);
            final T result;
            if (response.isSuccess()) {
               T t = null;
               try {
                  t = VersionedModel.objectmapper.readValue(response.getBody(), resultClass);
               } catch (IOException ioex) {
                  ioex.printStackTrace();
               }
               result = t;
            } else {
               result = null;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
               @Override public void run() {
                  callback.onResult(result);
               }
            });
         }
      });
   }


   @Override public void queryPrices(List<String> products) {
      super.queryPrices(products);

      // Purchases are requested alongside prices with reset true. The two requests run
      // independently and each fires its own status update.
      queryPurchases(true);

      // Locale.US keeps %d as ASCII digits; with application id 12 and language en this gives
      // /products/12?language=en.
      final String url = String.format(Locale.US, "/products/%d?language=%s", Autour.getConfig().getApplicationId(), Datastore.get_language());
      getAsync(url, ProductList.class, new Callback<ProductList>() {
         @Override public void onResult(ProductList result) {
            if (result != null) {
               for (InAppProduct.ProductData pd : result.products) {
                  addQueriedProductData(pd);
               }
               fireStatusUpdate();
            }
         }
      });
   }


   private void queryPurchases(final boolean reset) {
      String url = String.format(Locale.US, "/purchases/%d/%s", Autour.getConfig().getApplicationId(), getInstallationToken());
      getAsync(url, Purchases.class, new Callback<Purchases>() {
         @Override public void onResult(Purchases result) {
            if (result != null) {
               for (String purchase : result.products) {
                  addPurchasedProductID(purchase, reset);
               }
            }

            // Only after a browser round trip (reset false) does the base class reset products
            // still marked as purchasing. This runs after the ids above are applied, and also when
            // the request failed.
            if (!reset) {
               resetPurchasingToUnpurchased();
            }

            fireStatusUpdate();
         }
      });
   }


   @Override public void initiatePurchase(Activity activity, InAppProduct product) {
      if (!validatePurchaseInitiation(product, S.IAP_UNAVAILABLE_ERROR())) {
         return;
      }

      Intent intent = new Intent(activity, InAppBrowser.class);
      String url = String.format(Locale.US,
         "%s/buy/%s/%d/%s?language=%s",
         URL_BASE, getInstallationToken(), Autour.getConfig().getApplicationId(), product.getProductID(),
         Datastore.get_language());

      intent.putExtra("url", url);
      // 54389 is the request code that onActivityResult matches; restorePurchase uses the same
      // value.
      activity.startActivityForResult(intent, 54389);
   }


   @Override public void restorePurchase(Activity activity) {
      Intent intent = new Intent(activity, InAppBrowser.class);
      String url = String.format(Locale.US, "%s/restore/%s?language=%s", URL_BASE, getInstallationToken(), Datastore.get_language());
      intent.putExtra("url", url);
      activity.startActivityForResult(intent, 54389);
   }


   @Override public boolean isRestoreAvailable() {
      return true;
   }


   /**
    * Any result code, including a cancelled browser, triggers the purchase query with reset false.
    */
   @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 54389) {
         queryPurchases(false);
      }
   }



   /**
    * Jackson targets for the two JSON bodies; only their products arrays are read.
    */
   private static class ProductList {
      @SuppressWarnings("unused") public List<InAppProduct.ProductData> products;
   }

   private static class Purchases {
      @SuppressWarnings("unused") public List<String> products;
   }


   /**
    * Preference accessors created by Preferences.create; holds the namespace UUID string used by
    * getInstallationToken.
    */
   private interface IPref {
      String installationNamespace();
      void setInstallationNamespace(String namespace);
   }
}
