/*
 * Drives KDNativeStore through each store provider tested here by opening it as the engine would,
 * then reading the engine's recorded native calls. open registers a package info under the chosen
 * package name, can add a STORE_CONFIG string to its meta-data, starts a StoreActivity that
 * reports that name, and asks the activity's native context for the store, so the package name
 * decides which provider the store picks. Each SDK class keeps static toggles, product tables and
 * owned sets that the tests fill, so setUp clears all of them and the Engine log before every
 * test. states and calls run the main looper first, because providers report request states on the
 * UI thread.
 */
package com.g5e;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.PurchaseClient;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ProductInfo;
import com.jinke.track.JKSdk;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import enginestub.Engine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import ru.rustore.sdk.pay.RuStorePayClient;
import ru.rustore.sdk.pay.model.Product;
import ru.rustore.sdk.pay.model.ProductId;
import ru.rustore.sdk.pay.model.ProductType;
import ru.rustore.sdk.review.RuStoreReviewManager;

/** The in-app store: the providers over stand-ins (Google Play and Amazon have their own tests). */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /** MainActivity of a store build, whose package name picks the provider. */
    public static class StoreActivity extends MainActivity {
        /**
         * Static because Robolectric constructs the activity itself; open sets it before the
         * activity exists, so every getPackageName call of that activity returns the build's name.
         */
        static String packageName;
        @Override public String getPackageName() { return packageName; }
    }

    /**
     * The store as the engine opens it: kdCreateStore on the started activity's native context, in a
     * build named packageName (this app's application info and meta-data, plus its STORE_CONFIG).
     */
    public static KDNativeStore open(String packageName, String config) throws Exception {
        // Robolectric's package manager already holds this app's info under com.g5e.app; any other
        // name gets a copy registered below.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = packages.getInternalMutablePackageInfo("com.g5e.app");
        if (!packageName.equals(info.packageName)) {
            // The application info and its meta-data bundle are copied, so the STORE_CONFIG put
            // below lands in the new package's bundle and not in com.g5e.app's.
            ApplicationInfo app = new ApplicationInfo(info.applicationInfo);
            app.packageName = packageName;
            app.metaData = new Bundle(app.metaData);
            info = new PackageInfo();
            info.packageName = packageName;
            info.applicationInfo = app;
            packages.installPackage(info);
        }
        // With a null config the meta-data has no STORE_CONFIG entry, and the provider must work
        // from the package name alone.
        if (config != null)
            info.applicationInfo.metaData.putString(packageName + ".STORE_CONFIG", config);
        StoreActivity.packageName = packageName;
        // The component stays com.g5e.app's MainActivity; only the class that buildActivity
        // instantiates is StoreActivity.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.g5e.app", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        // setup() takes the activity through create, start and resume before its native context
        // creates the store.
        return JobHost.nativeContext(activity).kdCreateStore(7, packageName);
    }

    /**
     * Exposes the chosen provider, so a provider-specific test such as the Amazon one can call its
     * listeners directly.
     */
    public static KDNativeStore.Provider provider(KDNativeStore store) {
        return store.m_Provider;
    }

    /** The native error code the call throws. */
    public static int code(Runnable call) {
        // Returns the code of the KDNativeError thrown; any other exception propagates, and a call
        // that returns normally fails the test.
        try {
            call.run();
        } catch (KDNativeError e) {
            return e.getCode();
        }
        throw new AssertionError("no error");
    }

    /** The engine's calls of the named native once the UI thread has run, as argument lists. */
    public static List<List<Object>> calls(String name) {
        // Runs everything posted to the main looper first, so callbacks that providers post there
        // are in the log before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<List<Object>> rows = new ArrayList<>();
        // Engine.calls gives each call's argument array; asList wraps each one so assertEquals
        // compares element by element.
        for (Object[] args : Engine.calls(name))
            rows.add(asList(args));
        return rows;
    }

    public static List<List<Object>> states() {
        // Each row is [request, state]; in the tests below 0 is a paid purchase, 1 a failure, 2 a
        // restored item or finished restore, and 3 a cancel.
        return calls("OnRequestStateChanged");
    }

    @Before
    public void setUp() {
        // The SDK classes keep static state for the whole JVM, so every flag, product table, owned
        // set and the review counter is reset here; otherwise an item bought in one test would
        // still be owned in the next.
        Engine.reset();
        JKSdk.paying = RuStorePayClient.paying = PurchaseClient.paying = IapHelper.paying = IapClient.paying = false;
        RuStorePayClient.products.clear();
        RuStorePayClient.purchases.clear();
        PurchaseClient.products.clear();
        IapHelper.products.clear();
        IapClient.products.clear();
        RuStoreReviewManager.launchCount = 0;
        PurchaseClient.owned.clear();
        IapHelper.owned.clear();
        IapClient.owned.clear();
    }

    @Test
    public void jinkeSellsConfiguredProducts() throws Exception {
        // The config lists gold twice, and GetProduct returns the later entry's title and price,
        // so a duplicate id replaces the earlier entry; free has no price_amount, so its price is
        // null.
        KDNativeStore store = open("com.g5e.app.jinke", "{'products':[{'id':'gold','title':'Gold'},{'id':'free'},"
                + "{'id':'gold','title':'Gold bar','price_amount':1999,'price_currency':'USD'}]}");
        assertEquals(asList("Jinke", "https://jinke.com/game/com.g5e.app.jinke"), asList(store.GetTitle(), store.GetAppLink()));
        // AskReview fails here with code 31 instead of returning.
        assertEquals(31, code(store::AskReview));
        KDNativeStore.Product gold = store.GetProduct("gold");
        // A price_amount of 1999 with currency USD reads as $19.99, so the amount is counted in
        // hundredths of the currency unit.
        assertEquals(asList("Gold bar", "$19.99"), asList(gold.GetLocalizedTitle(), gold.GetLocalizedPrice()));
        assertNull(store.GetProduct("free").GetLocalizedPrice());
        // Products come from the config rather than from a query, so an unknown id throws 24 at
        // once, with no 5 first.
        assertEquals(24, code(() -> store.GetProduct("none")));

        Engine.env.put("Player_ID", "p1");
        Engine.env.put("Player_Nick", "Nick");
        Engine.env.put("Player_FirstActiveTime", "1700000000");
        Engine.env.put("Player_Level", "12");
        // JKSdk.paying is still false, so the SDK cancels: the request reports state 3 and its
        // receipt stays null.
        KDNativeStore.Request cancelled = store.BeginPurchase(gold);
        assertEquals(asList(asList(cancelled, 3)), states());
        JKSdk.paying = true;
        KDNativeStore.Request paid = store.BeginPurchase(gold);
        assertEquals(asList(paid, 0), states().get(1));
        // The SDK's pay call carries the product id, the request's order id, the amount 1999 and
        // the currency.
        assertTrue(JKSdk.calls.contains("launchPay:gold," + paid.GetOrderID() + ",1999,USD,1"));
        // The receipt is JSON whose cp_order_id equals the request's order id.
        assertEquals(paid.GetOrderID(), new JSONObject(paid.GetReceipt()).getString("cp_order_id"));
        assertNull(cancelled.GetReceipt());
        // Finishing the paid request answers OnFinishCallback with callback 3 and result 0.
        store.FinishPurchaseAsync(paid, true, 3L);
        KDNativeStore.Request restore = store.RestorePurchases();
        assertEquals(asList(restore, 2), states().get(2));
        assertEquals(asList(asList(3L, 0)), calls("OnFinishCallback"));
    }

    @Test
    public void ruStoreTwoStepPurchases() throws Exception {
        // Without a config, products come from RuStorePayClient.products through a single query.
        KDNativeStore store = open("com.g5e.app.rustore", null);
        assertEquals(asList("RuStore", "https://rustore.ru/catalog/app/com.g5e.app.rustore"), asList(store.GetTitle(), store.GetAppLink()));
        Product product = new Product(new ProductId("gold"), ProductType.CONSUMABLE_PRODUCT, "Gold", null, "$0.99", "http://i/g.png", "USD");
        RuStorePayClient.products.add(product);
        KDNativeStore.Product gold = polled(store);

        // A cancel is 3, any other failure 1; a request with no purchase cannot be finished.
        KDNativeStore.Request cancelled = store.BeginPurchase(gold);
        RuStorePayClient.paying = true;
        RuStorePayClient.products.clear();
        // Clearing the products makes the next purchase fail with the SDK's "Product not found"
        // message and state 1, even though paying is now on.
        KDNativeStore.Request failed = store.BeginPurchase(gold);
        // Drains the UI thread so both requests hold their final states before they are read.
        states();
        assertEquals(asList(3, 1, "Product not found: gold"), asList(cancelled.GetState(), failed.GetState(), failed.GetLocalizedError()));
        // The cancelled request holds no purchase, so finishing it throws 17 at once instead of
        // answering through OnFinishCallback.
        assertEquals(17, code(() -> store.FinishPurchaseAsync(cancelled, true, 1L)));

        // Finishing confirms a paid two-step purchase, once; the restore reports the unconfirmed.
        RuStorePayClient.products.add(product);
        KDNativeStore.Request paid = store.BeginPurchase(gold);
        states();
        JSONObject receipt = new JSONObject(paid.GetReceipt());
        // The receipt carries the sandbox flag, the product id and the request's order id.
        assertEquals(asList(0, true, "gold", paid.GetOrderID()), asList(paid.GetState(), receipt.get("sandbox"), receipt.get("productId"), receipt.get("orderId")));
        // The first finish confirms the purchase, and callback 2 gets 0; finishing the same
        // request again answers 29 instead of confirming twice.
        store.FinishPurchaseAsync(paid, true, 2L);
        states();
        store.FinishPurchaseAsync(paid, true, 3L);
        // This paid purchase is never finished, so the restore below reports it with state 2
        // before the restore's own 2.
        KDNativeStore.Request unconfirmed = store.BeginPurchase(gold);
        assertEquals(asList(asList(2L, 0), asList(3L, 29)), calls("OnFinishCallback"));
        // Clears the log so the states read next are only the restore's rows.
        Engine.reset();
        KDNativeStore.Request restore = store.RestorePurchases();
        assertEquals(asList(asList(unconfirmed, 2), asList(restore, 2)), states());
        // Here AskReview launches the review flow; the count rises once the UI thread has run.
        store.AskReview();
        states();
        assertEquals(1, RuStoreReviewManager.launchCount);
    }

    /** GetProduct polled: 5 while the one query runs, then the product; an unknown id 5, then 24. */
    private static KDNativeStore.Product polled(KDNativeStore store) {
        // Every call before the UI thread runs throws 5, including the unknown id, because the
        // query's result is applied only when states() idles the looper.
        for (String id : asList("gold", "gold", "gone"))
            assertEquals(5, code(() -> store.GetProduct(id)));
        states();
        // Once the result has arrived, an id the query did not return throws 24 instead of 5.
        assertEquals(24, code(() -> store.GetProduct("gone")));
        return store.GetProduct("gold");
    }

    /** ONE store, Galaxy Store and AppGallery: the same flow over each one's billing stand-in. */
    private static void billingFlow(KDNativeStore store, Runnable pay) throws Exception {
        KDNativeStore.Product gold = polled(store);
        assertEquals("$0.99", gold.GetLocalizedPrice());
        assertEquals(31, code(store::AskReview));
        // The provider's paying flag is still false, so the purchase is cancelled with state 3 and
        // the message purchase_canceled.
        KDNativeStore.Request cancelled = store.BeginPurchase(gold);
        states();
        assertEquals(asList(3, "purchase_canceled"), asList(cancelled.GetState(), cancelled.GetLocalizedError()));
        // pay switches on this provider's own flag, so the next purchase succeeds.
        pay.run();
        KDNativeStore.Request paid = store.BeginPurchase(gold);
        states();
        assertEquals(0, paid.GetState());
        // The receipt text contains the order id, whatever format the provider uses.
        assertTrue(paid.GetReceipt().contains(paid.GetOrderID()));
        // Starting from an empty log, the restore gives two rows: the owned purchase replayed with
        // state 2, then the restore itself with 2.
        Engine.reset();
        KDNativeStore.Request restore = store.RestorePurchases();
        List<List<Object>> states = states();
        assertEquals(asList(2, restore, 2), asList(states.get(0).get(1), states.get(1).get(0), states.get(1).get(1)));
        // The replayed request is a different object but holds the paid request's receipt; the
        // restore request holds none.
        assertEquals(paid.GetReceipt(), ((KDNativeStore.Request) states.get(0).get(0)).GetReceipt());
        assertNull(restore.GetReceipt());
        // Finish 1 consumes the purchase and answers 0 once the looper runs; the cancelled
        // request's 17 is logged before the repeated finish's 29, so 17 is answered at once while
        // 29 arrives later.
        store.FinishPurchaseAsync(paid, true, 1L);
        states();
        store.FinishPurchaseAsync(paid, true, 2L);
        store.FinishPurchaseAsync(cancelled, true, 3L);
        assertEquals(asList(asList(1L, 0), asList(3L, 17), asList(2L, 29)), calls("OnFinishCallback"));
    }

    @Test
    public void oneStore() throws Exception {
        // The link is built from APP_ID in the config, while the other stores build theirs from
        // the package name.
        KDNativeStore store = open("com.g5e.app.onestore", "{'APP_ID':'0000123456'}");
        assertEquals(asList("ONE store", "https://onesto.re/0000123456"), asList(store.GetTitle(), store.GetAppLink()));
        PurchaseClient.products.put("gold", new ProductDetail("gold", "Gold", "$0.99", "USD"));
        billingFlow(store, () -> PurchaseClient.paying = true);
    }

    @Test
    public void galaxyStore() throws Exception {
        KDNativeStore store = open("com.g5e.app.samsung", null);
        assertEquals(asList("Galaxy Store", "https://galaxystore.samsung.com/detail/com.g5e.app.samsung"), asList(store.GetTitle(), store.GetAppLink()));
        IapHelper.products.put("gold", new ProductVo("gold", "Gold", "A pile", "$0.99", "USD"));
        billingFlow(store, () -> IapHelper.paying = true);
    }

    @Test
    public void appGallery() throws Exception {
        KDNativeStore store = open("com.g5e.app.huawei", null);
        assertEquals(asList("AppGallery", "appmarket://details?id=com.g5e.app.huawei"), asList(store.GetTitle(), store.GetAppLink()));
        IapClient.products.put("gold", new ProductInfo("gold", "Gold", "A pile", "$0.99", "USD"));
        billingFlow(store, () -> IapClient.paying = true);
    }
}
