/*
 * Keeps a process-wide list of featured applications, seeded with four entries, and refreshes it
 * from a Timer. The refresh downloads a JSON list from the services endpoint and prefetches each
 * entry's icon. The timer task builds its request from the app config, the current language and
 * the package name captured at construction. It swaps in the new list only when every icon
 * download produced a file. Readers use the static getter, and the timer task replaces the list
 * reference.
 */
package com.brisalio.acoustiguidemobile.data;

import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;
import com.brisalio.util.Debug;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;

public class DynamicAppUpdate {
    private static final String REQUEST_URL = "%s/tristan/1.0/featured?application_id=%s&language=%s&platform=android&bundle_id=%s";
    /**
     * Volatile, so a reference assigned on the timer thread is seen by other threads. The task
     * replaces the reference rather than editing the list, so a caller still holding the old
     * reference keeps the old contents.
     */
    private static volatile List<FeaturedApplication> featuredApplicationList = new ArrayList<FeaturedApplication>();
    public static List<FeaturedApplication> getFeaturedApplicationList() {
        return featuredApplicationList;
    }
    
    static {
        featuredApplicationList.add(new FeaturedApplication("https://play.google.com/store/apps/details?id=com.example.galleryone&hl=en", "Gallery One"));
        featuredApplicationList.add(new FeaturedApplication("https://play.google.com/store/apps/details?id=com.example.gallerytwo&hl=en", "Gallery Two"));
        featuredApplicationList.add(new FeaturedApplication("https://play.google.com/store/apps/details?id=com.example.gallerythree&hl=en", "Gallery Three"));
        featuredApplicationList.add(new FeaturedApplication("https://play.google.com/store/apps/details?id=com.example.galleryfour&hl=en", "Gallery Four"));
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final int DEFAULT_UPDATE_TIME_INTERVAL = 86400000;
    
    private String packageName;
    
    public DynamicAppUpdate(Autour autour) {
        packageName = autour.getPackageName();
    }
    
    /**
     * Each call makes a new Timer with its own thread, running the first refresh at once and then
     * every updateInterval milliseconds. Calling twice therefore runs two independent schedules.
     */
    public static void startUpdateTask(int updateInterval) {
        DynamicAppUpdate instance = new DynamicAppUpdate(Autour.getActivityContext());
        DynamicAppUpdate.UpdateFeaturedAppsTask updatetask = instance.new UpdateFeaturedAppsTask();
        Timer timer = new Timer();
        timer.schedule(updatetask, 0, updateInterval);
    }
    
    /**
     * Same as the overload above, with the one-day interval.
     */
    public static void startUpdateTask() {
        DynamicAppUpdate instance = new DynamicAppUpdate(Autour.getActivityContext());
        DynamicAppUpdate.UpdateFeaturedAppsTask updatetask = instance.new UpdateFeaturedAppsTask();
        Timer timer = new Timer();
        timer.schedule(updatetask, 0, DynamicAppUpdate.DEFAULT_UPDATE_TIME_INTERVAL);
    }
    
    public class UpdateFeaturedAppsTask extends TimerTask {

        @Override
        public void run() {
            List<FeaturedApplication> localFeaturedApplicationList = null;
            try {
                // Locale.US keeps the formatting of the URL independent of the device locale.
                String requestURL = String.format(Locale.US, REQUEST_URL, Autour.getConfig().getServicesURLBase(), Autour.getConfig().getApplicationId(), Datastore.get_language(), packageName);
                Debug.print("Start Download Featured App Update: " + requestURL);
                // Blocks on the returned future until the JSON file is ready. A failure here or in
                // parsing leaves the local list null, so the current list is kept.
                File featuredAppFile = Autour.getFileCache().downloadFile(requestURL, 0, 0).get();
                localFeaturedApplicationList = Model.objectmapper.readValue(featuredAppFile, Model.objectmapper.getTypeFactory().constructCollectionType(List.class, FeaturedApplication.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
            String appsNames = "";
            if (localFeaturedApplicationList != null) {
                // Every icon download is requested before any result is awaited.
                List<Future<File>> downloadIconList = new ArrayList<Future<File>>(localFeaturedApplicationList.size());
                for (FeaturedApplication app : localFeaturedApplicationList) {
                    downloadIconList.add(Autour.getFileCache().downloadFile(app.icon, 0, 0));
                    appsNames += app.title + ",";
                }
                int succeededIconDownloads = 0;
                for (Future<File> iconFile : downloadIconList) {
                    try {
                    if (iconFile.get() != null)
                        succeededIconDownloads++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Stops counting at the first download that throws, which keeps the count
                        // below the list size and so prevents the swap.
                        break;
                    }
                }
                // Three apps whose icons yield file, null, file give a count of 2, so the old list
                // stays. An empty server list gives 0 == 0 and replaces the list with an empty
                // one.
                if (succeededIconDownloads == downloadIconList.size()) 
                    //replace current featuredApplicationList only if all icons are succesfully downloaded.
                    featuredApplicationList =  localFeaturedApplicationList;
                // appsNames ends with a trailing comma, for example "A,B,".
                Debug.print("Downloaded Featured Apps Names: " + appsNames + "Number of icons Downlaod: " + succeededIconDownloads);
            }
        }
        
    }
    
}
