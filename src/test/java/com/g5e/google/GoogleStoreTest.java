/*
 * Swaps the store's BillingClient for PlayStore, a fake whose asynchronous calls only queue their
 * listeners, so each test answers Play's queries itself and in order. setUp opens the store
 * through StoreTest, ends the real client and writes the fake into m_BillingClient by reflection.
 * The tests then call KDNativeStore, answer queries through purchases, details and answer, and
 * read what the engine was told through StoreTest.states and code. Answers must match the order in
 * which the store asked, because each answer takes the oldest listener and casts it to the
 * listener type it expects.
 */
package com.g5e.google;

import static com.g5e.StoreTest.code;
import static com.g5e.StoreTest.states;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.android.billingclient.api.*;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.g5e.StoreTest;

import enginestub.Engine;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google Play: Play Billing 8 without the Play Store, whose answers the test gives. */
@RunWith(RobolectricTestRunner.class)
public class GoogleStoreTest {
    /** The Play Store's side of the client: each call's listener waits for the test's answer. */
    static final class PlayStore extends BillingClient {
        /**
         * Oldest listener first; if an answer meets the wrong kind of listener it fails with
         * ClassCastException, and if none is waiting it fails with NoSuchElementException.
         */
        final ArrayDeque<Object> listeners = new ArrayDeque<>();
        /**
         * Parameters of the last launched flow, which carries inspects for offer and purchase
         * tokens.
         */
        BillingFlowParams flow;
        /**
         * Response code that launchBillingFlow returns; 0 lets the flow start, and one test sets 2
         * to make the launch fail.
         */
        int launch = 0;
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) { listeners.add(l); }
        @Override public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) { listeners.add(l); }
        @Override public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) { flow = p; return result(launch); }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { listeners.add(l); }
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { listeners.add(l); }
        /**
         * Connecting does nothing here, so the test finishes setup by calling
         * onBillingSetupFinished directly.
         */
        @Override public void endConnection() {}
        @Override public void startConnection(BillingClientStateListener l) {}
        @Override public boolean isReady() { return true; }
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        /**
         * These features are not used by the tests, so they answer null or nothing.
         */
        @Override public BillingResult isFeatureSupported(String f) { return null; }
        @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return null; }
        @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return null; }
        @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return null; }
        @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {}
        @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {}
        @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) {}
        @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {}
        @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {}

        /**
         * Answers the oldest purchases query with the code and the purchases owned; with no
         * purchases it answers with an empty list.
         */
        void purchases(int code, Purchase... owned) {
            ((PurchasesResponseListener) listeners.remove()).onQueryPurchasesResponse(result(code), asList(owned));
        }

        void details(int code, ProductDetails... found) {
            answer(code, asList(found), Collections.emptyList());
        }

        /**
         * found holds the details Play returned; unfetched holds ids that Play does not know, each
         * with its own status.
         */
        void answer(int code, List<ProductDetails> found, List<UnfetchedProduct> unfetched) {
            ((ProductDetailsResponseListener) listeners.remove()).onProductDetailsResponse(result(code),
                    QueryProductDetailsResult.create(found, unfetched));
        }
    }

    private PlayStore play;
    private KDNativeStore store;
    private KDStore google;

    /**
     * Only the response code is set, which is all the store reads in these tests.
     */
    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    static Purchase purchase(String id, String signature) throws Exception {
        // The token is "tok-" plus the id, which lets carries tell whether a launched flow
        // replaces this purchase.
        return new Purchase("{'orderId':'GPA." + id + "','productId':'" + id + "','purchaseState':0,'purchaseToken':'tok-" + id + "'}", signature);
    }

    /** Product details as the Play Store sends them (JSON, which the library's constructor reads); a subscription has one offer. */
    static ProductDetails details(String id) throws Exception {
        // The String constructor is not public, so it is opened by reflection.
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        String price = "{'formattedPrice':'$0.99','priceCurrencyCode':'USD','priceAmountMicros':990000}";
        // The type follows guessSkuType: a subscription id gets one subscription offer whose token
        // is "offer-" plus the id, and any other id gets a one-time offer; both use the same
        // price.
        String type = KDStoreBase.guessSkuType(id);
        return c.newInstance("{'productId':'" + id + "','type':'" + type + "','title':'Gold (Game)','name':'Gold','description':'A pile',"
                + (type.equals("subs") ? "'subscriptionOfferDetails':[{'offerIdToken':'offer-" + id + "','pricingPhases':[" + price + "]}]}"
                        : "'oneTimePurchaseOfferDetails':" + price + "}"));
    }

    /** Whether the flow or one of its product entries carries the token (found by value: the library's getters are obfuscated). */
    static boolean carries(Object flow, String token) throws Exception {
        // Tries every public getter that takes no arguments and returns a String and compares the
        // result exactly; on flow parameters it also walks getters that return a List and searches
        // each entry recursively.
        for (Method m : flow.getClass().getMethods()) {
            boolean entries = flow instanceof BillingFlowParams && m.getReturnType() == List.class;
            if (m.getParameterCount() != 0 || m.getReturnType() != String.class && !entries) continue;
            Object value = m.invoke(flow);
            if (token.equals(value)) return true;
            // Entries are not BillingFlowParams, so inside them only String getters are compared,
            // one level down.
            if (entries && value != null)
                for (Object entry : (List<?>) value)
                    if (carries(entry, token)) return true;
        }
        return false;
    }

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        // The SUBS_GROUPS config puts the monthly and yearly gold subscriptions in one group,
        // which the replacement check later relies on.
        store = StoreTest.open("com.g5e.app", "{'SUBS_GROUPS':[['gold.subscr.month','gold.subscr.year']]}");
        google = (KDStore) StoreTest.provider(store);
        Field client = KDStore.class.getDeclaredField("m_BillingClient");
        client.setAccessible(true);
        ((BillingClient) client.get(google)).endConnection();
        client.set(google, play = new PlayStore());
    }

    @Test
    public void playBillingWithSignatureCheck() throws Exception {
        assertEquals(asList("Play Store", "http://play.google.com/store/apps/details?id=com.g5e.app"), asList(store.GetTitle(), store.GetAppLink()));
        store.AskReview();

        // Once connected, the restore reports each owned purchase (unsigned: state 1), then itself in 2.
        google.onBillingSetupFinished(result(0));
        play.purchases(0, purchase("gold.subscr.month", ""));
        play.purchases(0);
        // Each entry pairs a request with the state reported for it.
        List<List<Object>> states = states();
        KDNativeStore.Request owned = (KDNativeStore.Request) states.get(0).get(0);
        assertEquals(asList("gold.subscr.month", 1, "Purchase verification failed: missing data."),
                asList(owned.GetProductID(), states.get(0).get(1), owned.GetLocalizedError()));
        assertEquals(2, states.get(1).get(1));
        assertEquals(2, states.size());

        // Polling: 5 while the one query runs, then the product; a failed query gives its error.
        assertEquals(5, code(() -> store.GetProduct("gold")));
        assertEquals(5, code(() -> store.GetProduct("gold")));
        play.details(0, details("gold"));
        KDNativeStore.Product gold = store.GetProduct("gold");
        assertEquals(asList("Gold (Game)", "$0.99", "USD"), asList(gold.GetLocalizedTitle(), gold.GetLocalizedPrice(), gold.GetCurrencyCode()));
        assertEquals(5, code(() -> store.GetProduct("gone")));
        // Answering the query for "gone" with code 4 makes that id report 24.
        play.details(4);
        assertEquals(24, code(() -> store.GetProduct("gone")));
        // An id that Play does not know comes back unfetched: 24 from then on.
        assertEquals(5, code(() -> store.GetProduct("unknown")));
        play.answer(0, Collections.emptyList(), asList(UnfetchedProduct.fromJson("{'productId':'unknown','type':'inapp','statusCode':3}")));
        assertEquals(24, code(() -> store.GetProduct("unknown")));

        // A purchase whose signature no store key verifies fails with its message and cannot be finished.
        Engine.reset();
        // BeginPurchase first queues a query for owned purchases; once it is answered with none,
        // the flow launches and the request stays at -1 until onPurchasesUpdated.
        KDNativeStore.Request request = store.BeginPurchase(gold);
        play.purchases(0);
        assertEquals(-1, request.GetState());
        google.onPurchasesUpdated(result(0), Collections.singletonList(purchase("gold", "c2lnbmF0dXJl")));
        assertEquals(asList(asList(request, 1)), states());
        assertNotNull(request.GetLocalizedError());
        // A request that failed verification finishes through OnFinishCallback with the caller's
        // handle 42 and code 17.
        store.FinishPurchaseAsync(request, true, 42L);
        assertEquals(asList(asList(42L, 17)), StoreTest.calls("OnFinishCallback"));

        // The user cancels: 3.
        request = store.BeginPurchase(gold);
        play.purchases(0);
        google.onPurchasesUpdated(result(1), null);
        states();
        assertEquals(asList(3, "purchase_canceled"), asList(request.GetState(), request.GetLocalizedError()));
    }

    @Test
    public void responseMappingUpgradeTokenAndRefusedBinding() throws Exception {
        // Pairs of Play response code and the error code that getResponseErr gives; 0 maps to 0
        // and an unlisted code such as 99 passes through unchanged.
        int[][] errors = {{-1, 5}, {0, 0}, {1, 1}, {2, 36}, {3, 27}, {4, 24}, {5, 17}, {6, 28}, {7, 6}, {8, 33}, {12, 18}, {-2, 31}, {99, 99}};
        for (int[] e : errors)
            assertEquals(e[1], google.getResponseErr(e[0]));
        // Success has no description; an unlisted code reads as "Unknown error" followed by the
        // number.
        assertNull(google.getResponseDesc(0));
        assertEquals(asList("purchase_canceled", "service_offline", "purchase_denied", "service_unavailable", "Unknown error 99"), asList(
                google.getResponseDesc(1), google.getResponseDesc(2), google.getResponseDesc(3), google.getResponseDesc(4), google.getResponseDesc(99)));
        // "subscr.gold" stays inapp while "vip.subscr.year" is subs, so where the word sits in the
        // id decides the type.
        assertEquals(asList("subs", "inapp", "inapp"),
                asList(KDStoreBase.guessSkuType("vip.subscr.year"), KDStoreBase.guessSkuType("gold"), KDStoreBase.guessSkuType("subscr.gold")));

        // A subscription is bought through its first offer and, from a SUBS_GROUPS group, replaces
        // the other one owned from that group.
        KDNativeStore.Product year = new KDStore.ProductImpl(details("gold.subscr.year"));
        store.BeginPurchase(year);
        // Owned are a vip monthly outside the group and the gold monthly in the year's group; the
        // flow must use the year's offer and replace only the gold monthly.
        play.purchases(0, purchase("vip.subscr.month", ""), purchase("gold.subscr.month", ""));
        assertTrue(carries(play.flow, "offer-gold.subscr.year"));
        assertTrue(carries(play.flow, "tok-gold.subscr.month"));
        assertFalse(carries(play.flow, "tok-vip.subscr.month"));
        // Buying the monthly while owning only the monthly carries no replacement token, because
        // nothing else from its group is owned.
        store.BeginPurchase(new KDStore.ProductImpl(details("gold.subscr.month")));
        play.purchases(0, purchase("gold.subscr.month", ""));
        assertFalse(carries(play.flow, "tok-gold.subscr.month"));

        // A flow that cannot launch, and a restore whose in-app query fails, end in 1.
        play.launch = 2;
        KDNativeStore.Request request = store.BeginPurchase(year);
        play.purchases(0);
        // The restore queues two purchase queries, and both are answered with 2.
        KDNativeStore.Request restore = store.RestorePurchases();
        play.purchases(2);
        play.purchases(2);
        states();
        assertEquals(asList(1, "service_offline", 1, "service_offline"),
                asList(request.GetState(), request.GetLocalizedError(), restore.GetState(), restore.GetLocalizedError()));

        // The engine refusing the billing binding ends construction with 27.
        Engine.answers.put("ValidateBilling", false);
        try {
            StoreTest.open("com.g5e.app", null);
            fail();
        } catch (InvocationTargetException e) {
            assertEquals(27, ((KDNativeError) e.getCause()).getCode());
        }
    }
}
