/*
 * Requests the application's pack list from the configured server, describing the device by name,
 * type, OS, app version and a screen-qualifier string, then stores the reply. The JSON is read
 * into an Application and made current, and each pack is saved with its required and downloadable
 * bundles before the loader mediator and the delegate are told of success. A read failure or a
 * rejected root is reported as a response format error.
 */
package com.brisalio.autour.loader;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.brisalio.autour.Autour;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Bundle;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.util.Platform;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class ApplicationFetchOperation extends JsonNetworkOperation {
    /**
     * Delegates that implement this extended interface also receive the parsed Application on
     * success; other delegates are not passed it.
     */
    public interface Delegate extends NetworkOperation.Delegate {
        void success(Application application);
    }
    
    public ApplicationFetchOperation(Delegate delegate) {
        super(delegate);
    }
    
    @Override
    protected NetworkOperation.FailureCode handleJsonResponse(JsonNode root) {
        NetworkOperation.FailureCode result;
        Application application;
        try {
            // Parsing comes first, so a malformed reply returns before any stored state changes.
            application = VersionedModel.objectmapper.readValue(root, Application.class);
        }
        catch (IOException e) { // jackson failed to read the JSON node
            e.printStackTrace();
            result = NetworkOperation.FailureCode.ResponseFormatError;
            return result;
        }
        
        // If setCurrent rejects the root, no packs or bundles are saved and neither the mediator
        // nor the delegate is notified.
        if (!Application.setCurrent(root)) {
            result = NetworkOperation.FailureCode.ResponseFormatError;
        } else {            
            JsonNode packs = root.get("packs");
            for (JsonNode pack_node : packs) {
                Pack pack = Pack.savePack(pack_node);
                String bundle_url = pack.bundle_url;
                // Both bundle lists share the pack's URL template; the flag records whether each
                // bundle is required or only downloadable.
                saveBundles(pack.required_bundles, pack.getPackID(), true, bundle_url);
                saveBundles(pack.downloadable_bundles, pack.getPackID(), false, bundle_url);
            }
        
            LoaderMediator.get().applicationRecordWasUpdated(application);
            if (delegate instanceof ApplicationFetchOperation.Delegate) {
                ((ApplicationFetchOperation.Delegate) delegate).success(application);
            }
            result = NetworkOperation.FailureCode.OK;
        }
        return result;
    }
    
    protected static void saveBundles(Iterable<JsonNode> bundles, long pack_id, boolean is_required, String bundle_url) {
        for (JsonNode bundle_node : bundles) {
            // Each bundle's URL is the template with "<bundle_hash>" replaced by the bundle's
            // "hash" text, so "cdn/<bundle_hash>.zip" with hash "ab12" becomes "cdn/ab12.zip".
            Bundle.saveBundle(bundle_node, pack_id, is_required, bundle_url.replace("<bundle_hash>", bundle_node.get("hash").getTextValue()));
        }
    }
    
    public void run() {
        DisplayMetrics dm = Autour.getAndroidApplication().getResources().getDisplayMetrics();
        Configuration config = Autour.getAndroidApplication().getResources().getConfiguration();
        
		String densitySpecifier;
		final int xxhdpi = Build.VERSION.SDK_INT >= 16 /* Build.VERSION_CODES.JELLY_BEAN */ ? 480 : 480;
        // Densities of 480 dpi and above map to xxhdpi, 320 to 479 map to xhdpi, and anything
        // lower maps to mdpi; a 400 dpi screen reports xhdpi.
        if (dm.densityDpi >= xxhdpi) {
            densitySpecifier = "xxhdpi";
        } else if (dm.densityDpi >= 320) {
            densitySpecifier = "xhdpi";
        } else {
            densitySpecifier = "mdpi";
        }
        
        String screenSizeSpecifier;
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            screenSizeSpecifier = "xlarge";
        } else {
            screenSizeSpecifier = "normal";
        }
        
        // Converts pixels to density-independent pixels, with 160 dpi counting one to one; at 320
        // dpi the factor is 0.5, so 720 by 1280 pixels gives 360 by 640 dp. It is used only below
        // platform level 13, where the configuration does not supply dp sizes.
        final float dpPerPx = 160.f / dm.densityDpi; // 1 DP = 1 px for ~ "mdpi"
        
        int widthDp, heightDp;
        if (Build.VERSION.SDK_INT >= 13) { // Build.VERSION_CODES.HONEYCOMB_MR2
            widthDp  = config.screenWidthDp;
            heightDp = config.screenHeightDp;
        } else {
            widthDp  = (int) (dm.widthPixels  * dpPerPx);
            heightDp = (int) (dm.heightPixels * dpPerPx);
        }
        
        String widthSpecifier = "w" + widthDp + "dp";
        String heightSpecifier = "h" + heightDp + "dp";
        
        // For example, "w360dp-h640dp-normal-xhdpi".
        String screenQualifiers = widthSpecifier + "-" + heightSpecifier + "-" + screenSizeSpecifier + "-" + densitySpecifier;
        String deviceName = Platform.getDeviceID();
        
        
        Uri.Builder url = Uri.parse(String.format(Locale.US, "%s/api/3.0/application/%d/packlist.json", Autour.getConfig().getServerAddress(), Autour.getConfig().getApplicationId())).buildUpon();
        url.appendQueryParameter("device_name", deviceName).
            appendQueryParameter("device_type", Platform.isTabletDevice(Autour.getAndroidApplication()) ? "tablet" : "handset").
            appendQueryParameter("screen", screenQualifiers).
            appendQueryParameter("device_os", "Android " + Build.VERSION.RELEASE).
            appendQueryParameter("client_application_version", Platform.getApplicationVersion()).
            appendQueryParameter("bundle_format", "snapshotv3");

        // Extra parameters from the loader mediator are appended after the fixed ones, in the
        // map's iteration order.
        for (Map.Entry<String, String> entry : LoaderMediator.get().loaderExtraPacklistRequestParameters().entrySet()) {
            url.appendQueryParameter(entry.getKey(), entry.getValue());
        }

        fetchURL(url.build().toString());
    }
}
