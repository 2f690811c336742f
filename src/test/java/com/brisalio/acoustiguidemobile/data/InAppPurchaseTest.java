/*
 * Tests TourData.isTourNeedPurchase under the Google Play provider, whose purchases are set
 * through PlayBilling, and under the web provider, whose purchase is recorded on a local payment
 * route. setUp installs an unstarted Autour activity and the application into Autour's static
 * fields, and tearDown clears them and resets the PlayBilling purchases. Products must be
 * registered with queryPrices before a gate check or purchase. A separate test pins the name-based
 * UUID helper to a known value.
 */
package com.brisalio.acoustiguidemobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brisalio.acoustiguidemobile.controller.WebIAPState;
import com.brisalio.autour.Autour;
import com.brisalio.autour.LoaderTestSupport;
import com.brisalio.autour.Project;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.GooglePlayIAPState;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import contentserver.ContentServer;
import playbilling.PlayBilling;

/**
 * The tour purchase gate (TourData.isTourNeedPurchase) with the Google Play provider, the default
 * of this build (its BuildConfig names none), and with the web provider against the payment routes
 * of the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    private Autour autour;

    @Before
    public void setUp() throws Exception {
        // get() without setup() builds the activity without running its lifecycle.
        autour = Robolectric.buildActivity(Autour.class).get();
        // Writes Autour's static instance and application fields, so code reaching them finds this
        // test's objects.
        LoaderTestSupport.setStatic(Autour.class, "instance", autour);
        LoaderTestSupport.setStatic(Autour.class, "application", RuntimeEnvironment.getApplication());
        Preferences.setContext(RuntimeEnvironment.getApplication());
        Datastore.set_language("en");
        InAppProduct.setStateProvider(new GooglePlayIAPState());
    }

    @After
    public void tearDown() throws Exception {
        // Resets the simulated store purchases so one test's state does not carry into the next.
        PlayBilling.setPurchased("all_tours", false);
        PlayBilling.setPurchased("garden_walk", false);
        LoaderTestSupport.setStatic(Autour.class, "instance", null);
        LoaderTestSupport.setStatic(Autour.class, "application", null);
    }

    @Test
    public void tourWithProductTagNeedsPurchaseUnlessFreeOnThisPlatform() {
        InAppProduct.queryPrices(list("garden_walk"));

        assertTrue(TourData.isTourNeedPurchase(tour("product_id=garden_walk")));
        assertFalse(TourData.isTourNeedPurchase(tour("product_id=garden_walk free_iap_google")));
        // free_iap_web counts only under the web provider.
        assertTrue(TourData.isTourNeedPurchase(tour("product_id=garden_walk free_iap_web")));
        // A tour with no product tag never needs a purchase.
        assertFalse(TourData.isTourNeedPurchase(tour("")));
    }

    @Test
    public void purchaseOnUnpaidStoreFailsAndTourStaysLocked() {
        InAppProduct.queryPrices(list("garden_walk"));
        final List<Exception> errors = new ArrayList<>();
        // The delegate unregisters itself on its first error, so later tests do not feed into this
        // list.
        InAppProduct.registerDelegate(new InAppProduct.Delegate() {
            @Override public void onIAPStatusUpdate() { }
            @Override public void onProductPurchased(InAppProduct product, boolean fromRestore) { }
            @Override public void onProductPurchaseError(InAppProduct product, Exception exception) {
                errors.add(exception);
                InAppProduct.unregisterDelegate(this);
            }
        });

        InAppProduct.fromID("garden_walk").initiatePurchase(autour);

        // The error is asserted without idling the looper, so it must arrive before
        // initiatePurchase returns.
        assertEquals(1, errors.size());
        assertFalse(InAppProduct.fromID("garden_walk").isPurchasing());
        assertTrue(TourData.isTourNeedPurchase(tour("product_id=garden_walk")));
    }

    @Test
    public void unlockAllProductUnlocksEveryTour() {
        // The purchase is set before the products are queried.
        PlayBilling.setPurchased("all_tours", true);
        InAppProduct.queryPrices(list("garden_walk", "castle", "all_tours"));

        assertTrue(AMInAppProduct.hasUnlockAll());
        assertFalse(TourData.isTourNeedPurchase(tour("product_id=garden_walk")));
        assertFalse(TourData.isTourNeedPurchase(tour("product_id=castle")));
    }

    @Test
    public void purchaseRecordedOnPaymentServerOpensTheTour() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/content"));
        server.start(0);
        String paymentBase = Project.PAYMENT_URL_BASE;
        // Points the payment base at the local server's /payment route. The finally block restores
        // it.
        Project.PAYMENT_URL_BASE = "http://127.0.0.1:" + server.getPort() + "/payment";
        try {
            // WebIAPState reads the payment address once, when first used; the purchase only
            // matches if the installation token is the same at each call.
            InAppProduct.setStateProvider(new WebIAPState());
            server.recordPurchase(Project.APPLICATION_ID, WebIAPState.getInstallationToken(), "garden_walk");
            InAppProduct.queryPrices(list("garden_walk"));
            Tour tour = tour("product_id=garden_walk");
            // Just after queryPrices the tour is still locked, because the answers have not
            // arrived yet.
            assertTrue(TourData.isTourNeedPurchase(tour));

            // Prices and purchases arrive on the main thread once the two requests are answered.
            for (int i = 0; i < 200 && (TourData.isTourNeedPurchase(tour) || InAppProduct.fromID("garden_walk").getPriceText().isEmpty()); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(TourData.isTourNeedPurchase(tour));
            assertEquals("£2.99", InAppProduct.fromID("garden_walk").getPriceText());
        } finally {
            Project.PAYMENT_URL_BASE = paymentBase;
            server.stop();
        }
    }

    @Test
    public void uuid5GivesTheSameTokenForTheSameNamespaceAndName() {
        // The standard DNS namespace UUID. The expected value pins the name-based result for
        // "python.org" to a known one.
        UUID dns = UUID.fromString("6ba7b810-9dad-11d1-80b4-00c04fd430c8");
        assertEquals(UUID.fromString("886313e1-3b8a-5372-9b90-0c9aee199e5d"), UUID5.fromUTF8(dns, "python.org"));
        assertEquals(UUID5.fromUTF8(dns, "device-1"), UUID5.fromUTF8(dns, "device-1"));
        assertNotEquals(UUID5.fromUTF8(dns, "device-1"), UUID5.fromUTF8(dns, "device-2"));
    }

    /**
     * A Tour whose only set field is its tags string.
     */
    private static Tour tour(String tags) {
        Tour tour = new Tour();
        tour.tags = tags;
        return tour;
    }

    private static List<String> list(String... ids) {
        // Returns a growable ArrayList rather than the fixed-size view from Arrays.asList.
        return new ArrayList<>(Arrays.asList(ids));
    }
}
