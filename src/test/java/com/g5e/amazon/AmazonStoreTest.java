/*
 * Runs the Amazon provider end to end with the test answering in place of the Appstore: it opens a
 * store under a .amzn.full package name, takes its KDStore provider, and calls the product data,
 * purchase and purchase updates listeners with responses built by the SDK's internal builders.
 * KDStore maps each SDK RequestId to a KDNativeStore request in m_Requests; idOf searches that map
 * by identity, so a response can be aimed at a request the store began. StoreTest's helpers open
 * the store and read the engine's call log after idling the UI thread.
 */
package com.g5e.amazon;

import static com.g5e.StoreTest.calls;
import static com.g5e.StoreTest.code;
import static com.g5e.StoreTest.states;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.iap.internal.model.*;
import com.amazon.device.iap.model.*;
import com.g5e.KDNativeStore;
import com.g5e.StoreTest;

import enginestub.Engine;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Amazon: Appstore SDK 3.0.3 without the Amazon Appstore, whose answers the test gives. */
@RunWith(RobolectricTestRunner.class)
public class AmazonStoreTest {
    /**
     * One user for every response; its id u1 appears in the receipts.
     */
    static final UserData USER = new UserDataBuilder().setUserId("u1").setMarketplace("US").build();
    private KDStore amazon;

    /**
     * Reverse lookup by identity; returns null when the store holds no entry for the request.
     */
    private RequestId idOf(KDNativeStore.Request request) {
        for (Map.Entry<RequestId, KDStore.RequestImpl> e : amazon.m_Requests.entrySet())
            if (e.getValue() == request)
                return e.getKey();
        return null;
    }

    /**
     * A null cancel date makes a live receipt; a set date marks it cancelled, and restore does not
     * replay it.
     */
    static Receipt receipt(String sku, String id, Date canceled) {
        return new ReceiptBuilder().setSku(sku).setReceiptId(id).setProductType(ProductType.CONSUMABLE)
                .setPurchaseDate(new Date()).setCancelDate(canceled).build();
    }

    private void purchased(KDNativeStore.Request request, PurchaseResponse.RequestStatus status) {
        // Every purchase response carries the same receipt r9 for gold, whatever its status.
        amazon.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(idOf(request)).setRequestStatus(status)
                .setUserData(USER).setReceipt(receipt("gold", "r9", null)).build());
    }

    @Test
    public void appstoreFlowReceiptsAndFullUnlock() throws Exception {
        // There is no @Before here, so the log is cleared first.
        Engine.reset();
        KDNativeStore store = StoreTest.open("com.g5e.app.amzn.full", null);
        amazon = (KDStore) StoreTest.provider(store);
        assertEquals(asList("Amazon Appstore", "http://www.amazon.com/gp/mas/dl/android?p=com.g5e.app.amzn.full"),
                asList(store.GetTitle(), store.GetAppLink()));
        assertEquals(31, code(store::AskReview));

        // Polling: 5 until the product data arrive, then the product, or 24 for an unavailable SKU.
        assertEquals(5, code(() -> store.GetProduct("gold")));
        assertEquals(5, code(() -> store.GetProduct("gold")));
        Product gold = new ProductBuilder().setSku("gold").setProductType(ProductType.CONSUMABLE).setTitle("Gold")
                .setDescription("A pile").setPrice("$0.99").setSmallIconUrl("http://i/g.png").setCoinsRewardAmount(10).build();
        amazon.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setProductData(Collections.singletonMap("gold", gold)).setUnavailableSkus(Collections.singleton("gone")).build());
        KDNativeStore.Product product = store.GetProduct("gold");
        // The coins reward of 10 is exposed through GetRewardAmount.
        assertEquals(asList("$0.99", 10), asList(product.GetLocalizedPrice(), product.GetRewardAmount()));
        assertEquals(24, code(() -> store.GetProduct("gone")));

        // The Appstore answers on its own thread; the engine hears of it on the UI thread.
        KDNativeStore.Request request = store.BeginPurchase(product);
        // The response runs on another thread, and the state change reaches the log only once the
        // main looper idles.
        Thread appstore = new Thread(() -> purchased(request, PurchaseResponse.RequestStatus.SUCCESSFUL));
        appstore.start();
        appstore.join();
        assertTrue(Engine.calls("OnRequestStateChanged").isEmpty());
        assertEquals(asList(asList(request, 0)), states());
        // "sandbox" is the SDK's mode, which it knows only once licensing is registered (this app does not).
        assertEquals("UNKNOWN", LicensingService.getAppstoreSDKMode());
        // Receipt fields: iapVersion, sandbox false, the user and product ids, and the receipt id
        // r9, which is also the order id.
        assertEquals("{\"iapVersion\":\"2.0\",\"sandbox\":false,\"userId\":\"u1\",\"productId\":\"gold\",\"receiptId\":\"r9\"}",
                request.GetReceipt());
        assertEquals("r9", request.GetOrderID());
        store.FinishPurchaseAsync(request, true, 5L);
        KDNativeStore.Request owned = store.BeginPurchase(product);
        // ALREADY_PURCHASED is a failure, state 1 with a message and no receipt; FAILED is
        // reported as a cancel, state 3, and finishing it answers 17.
        purchased(owned, PurchaseResponse.RequestStatus.ALREADY_PURCHASED);
        KDNativeStore.Request failed = store.BeginPurchase(product);
        purchased(failed, PurchaseResponse.RequestStatus.FAILED);
        store.FinishPurchaseAsync(failed, true, 6L);
        assertEquals(asList(asList(5L, 0), asList(6L, 17)), calls("OnFinishCallback"));
        assertEquals(asList(1, "Failure to purchase since item is already owned", null),
                asList(owned.GetState(), owned.GetLocalizedError(), owned.GetReceipt()));
        assertEquals(asList(3, "purchase_canceled"), asList(failed.GetState(), failed.GetLocalizedError()));

        // Restore: each live receipt in 2, the ".amzn.full" unlock after the page, then the restore in 2.
        Engine.reset();
        KDNativeStore.Request restore = store.RestorePurchases();
        // Gold is live and gem is cancelled, so only gold is replayed, then the unlock for this
        // .amzn.full build, then the restore's own 2: three rows in all.
        amazon.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(idOf(restore)).setUserData(USER)
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setHasMore(false)
                .setReceipts(asList(receipt("gold", "r1", null), receipt("gem", "r2", new Date()))).build());
        List<List<Object>> states = states();
        KDNativeStore.Request restored = (KDNativeStore.Request) states.get(0).get(0);
        assertEquals(asList("gold", 2, "r1"), asList(restored.GetProductID(), states.get(0).get(1), restored.GetOrderID()));
        KDNativeStore.Request unlock = (KDNativeStore.Request) states.get(1).get(0);
        // The unlock's product id is the package name followed by .unlock.
        assertEquals(asList("com.g5e.app.amzn.full.unlock", 2), asList(unlock.GetProductID(), states.get(1).get(1)));
        assertEquals(asList(restore, 2), states.get(2));
        assertEquals(3, states.size());
        assertNull(restore.GetReceipt());
    }
}
