/*
 * Serves requests from a web view's local server by turning a posted base64 image into a cached
 * JPEG. The image is added to the current scrapbook as a game photo for the stop given at
 * construction. The payload's imgBase64 value is decoded to a bitmap, written at quality 80 under
 * a timestamp name, then recorded and the scrapbook saved. An empty value or any exception yields
 * status 400.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.autour.Autour;
import com.brisalio.network.TristanHttpRequest;
import com.brisalio.network.TristanHttpResponse;
import com.brisalio.network.TristanWebServer;
import com.brisalio.util.FileCache;

import java.io.File;
import java.io.FileOutputStream;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class WebViewRequestServerDelegate implements TristanWebServer.Delegate {

   /**
    * Stop the saved photos are attached to, fixed for the life of this delegate.
    */
   private long stopId;

   public WebViewRequestServerDelegate(long stopId) {
      this.stopId = stopId;
   }

   /**
    * Neither start nor stop needs setup or teardown here.
    */
   @Override
   public void start() {
   }

   @Override
   public void stop() {
   }

   @Override
   public TristanHttpResponse fetch(TristanHttpRequest request) {
      TristanHttpResponse response = new TristanHttpResponse();

      try {
         String imgBase64 = request.payload.get("imgBase64");

         if (TextUtils.isEmpty(imgBase64)) {
            response.status = 400;
         } else {
            // Text before the first comma is skipped. A value with no comma gives indexOf -1, so
            // substring throws and the catch turns it into 400.
            byte[] decodedString = Base64.decode(imgBase64.substring(imgBase64.indexOf(",")), Base64.DEFAULT);
            Bitmap photoBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            // Cache the file
            DateTimeFormatter fmt = ISODateTimeFormat.basicDateTimeNoMillis();
            // Basic ISO date-time without millis names the file, which is saved in the
            // application's file cache.
            String dtString = fmt.print(System.currentTimeMillis());
            File file = FileCache.cacheFile(Autour.getAndroidApplication(), dtString + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            try {
               photoBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
               // The bitmap is released right after compressing, and the stream is closed even if
               // compression throws.
               photoBitmap.recycle();
            } finally {
               out.close();
            }

            // Add the scrapbook item
            AMScrapbook scrapbook = AMScrapbook.currentScrapbook();
            scrapbook.addGamePhotoItem(file, this.stopId);
            AMScrapbook.saveScrapbook(scrapbook);

            response.status = 200;
         }
      } catch (Exception ex) {
         response.status = 400;
      }

      return response;
   }
}
