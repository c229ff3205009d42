/*
 * Shared base for a Play Store billing provider. Construction stores the store context, asks a
 * native check whether billing is allowed for the Play billing bind action, and reads the RSA key
 * and the subscription groups from the context's JSON config. Subclasses then use the helpers to
 * turn billing response codes into user-facing text and native error numbers, to sort product IDs
 * into subscription or one-time by name, and to find which configured group holds a product.
 * Another helper checks a purchase's Base64 RSA signature against the configured key. Review
 * prompts and the store link both go through the activity of the context's native object.
 */
package com.g5e.google;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class KDStoreBase implements KDNativeStore.Provider {

    /**
     * Implemented natively. The constructor passes it the bind intent's action and fails with
     * native error 27 when it returns false.
     */
    private static native boolean ValidateBilling(String an_action);

    /**
     * Replaced by the config's RSA_KEY when present. verifyPurchase expects Base64 text of an
     * X.509-encoded RSA public key.
     */
    protected String m_PublicKey = "YOUR_PLAY_LICENSE_KEY";

    final KDNativeStore.Context m_Context;
    final Intent m_ServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    /**
     * Each inner list holds the product IDs of one SUBS_GROUPS entry, kept in config order. It is
     * filled only by the constructor.
     */
    final List<ArrayList<String>> m_SubscriptionGroups = new ArrayList<>();

    @Override
    public String GetTitle() {
        return "Play Store";
    }

    @Override
    public String GetAppLink() {
        return "http://play.google.com/store/apps/details?id=" + m_Context.getNative().getActivity().getPackageName();
    }

    @Override
    public void AskReview() {
        final ReviewManager manager = ReviewManagerFactory.create(m_Context.getNative().getActivity());
        // Launching the review needs the ReviewInfo from this async request. If the request fails,
        // nothing is shown and no error is reported.
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                manager.launchReviewFlow(m_Context.getNative().getActivity(), task.getResult());
            }
        });
    }

    public KDStoreBase(KDNativeStore.Context a_Context) throws JSONException {
        m_Context = a_Context;

        m_ServiceIntent.setPackage("com.android.vending");
        if (!ValidateBilling(m_ServiceIntent.getAction())) {
            throw new KDNativeError(27);
        }

        JSONObject config = a_Context.getConfig();
        if (config != null) {
            // optString keeps the current key when RSA_KEY is absent.
            m_PublicKey = config.optString("RSA_KEY", m_PublicKey);

            final JSONArray subsGroups = config.optJSONArray("SUBS_GROUPS");
            if (subsGroups != null) {
                for (int i = 0; i != subsGroups.length(); ++i) {
                    // getJSONArray throws JSONException if an entry is not an array, and that
                    // aborts construction. For example, [["a","b"],["c"]] yields two groups.
                    final JSONArray subGroup = subsGroups.getJSONArray(i);
                    final ArrayList<String> group = new ArrayList<>();

                    for (int j = 0; j != subGroup.length(); ++j) {
                        group.add(subGroup.getString(j));
                    }
                    m_SubscriptionGroups.add(group);
                }
            }
        }
    }

    protected String getResponseDesc(int a_ResultCode) {
        switch (a_ResultCode) {
            case BillingResponseCode.SERVICE_DISCONNECTED: return "Service disconnected";
            // OK maps to null, so a non-null result can be treated as an error message.
            case BillingResponseCode.OK: return null;
            case BillingResponseCode.USER_CANCELED: return m_Context.getString("purchase_canceled");
            case BillingResponseCode.SERVICE_UNAVAILABLE: return m_Context.getString("service_offline");
            case BillingResponseCode.BILLING_UNAVAILABLE: return m_Context.getString("purchase_denied");
            case BillingResponseCode.ITEM_UNAVAILABLE: return m_Context.getString("service_unavailable");
            case BillingResponseCode.DEVELOPER_ERROR: return "Invalid arguments provided to the API";
            case BillingResponseCode.ERROR: return "Fatal error during the API action";
            case BillingResponseCode.ITEM_ALREADY_OWNED: return "Failure to purchase since item is already owned";
            case BillingResponseCode.ITEM_NOT_OWNED: return "Failure to consume since item is not owned";
            case BillingResponseCode.NETWORK_ERROR: return "Network error";
            case BillingResponseCode.FEATURE_NOT_SUPPORTED: return "Feature not supported";
            // Codes not listed above produce a message that includes the raw code.
            default: return "Unknown error " + a_ResultCode;
        }
    }

    // Maps billing response codes to native error codes
    protected int getResponseErr(int a_ResultCode) {
        switch (a_ResultCode) {
            case BillingResponseCode.SERVICE_DISCONNECTED: return 5;
            case BillingResponseCode.OK: return 0;
            case BillingResponseCode.USER_CANCELED: return 1;
            case BillingResponseCode.SERVICE_UNAVAILABLE: return 36;
            case BillingResponseCode.BILLING_UNAVAILABLE: return 27;
            case BillingResponseCode.ITEM_UNAVAILABLE: return 24;
            case BillingResponseCode.NETWORK_ERROR: return 18;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED: return 31;
            case BillingResponseCode.DEVELOPER_ERROR: return 17;
            case BillingResponseCode.ERROR: return 28;
            case BillingResponseCode.ITEM_ALREADY_OWNED: return 6;
            case BillingResponseCode.ITEM_NOT_OWNED: return 33;
            // Codes without a mapping pass through unchanged as the native error number.
            default: return a_ResultCode;
        }
    }

    /**
     * Sorting is by substring only: "gold.subscr.month" gives SUBS, while any ID without ".subscr"
     * gives INAPP.
     */
    protected static String guessSkuType(String a_Sku) {
        return a_Sku.contains(".subscr") ? ProductType.SUBS : ProductType.INAPP;
    }

    /**
     * Returns the first group that contains the value, or null. If an ID sits in two groups, the
     * earlier group wins.
     */
    protected static ArrayList<String> findStringGroup(final List<ArrayList<String>> a_Groups, String a_Value) {
        for (ArrayList<String> it : a_Groups) {
            if (it.contains(a_Value)) {
                return it;
            }
        }
        return null;
    }

    protected static void verifyPurchase(String a_PublicKey, String a_SignedData, String a_Signature) throws GeneralSecurityException {
        // Null or empty input is rejected before any key parsing, so an absent signature never
        // reaches the Signature API.
        if (TextUtils.isEmpty(a_SignedData) || TextUtils.isEmpty(a_PublicKey) || TextUtils.isEmpty(a_Signature)) {
            throw new SignatureException("Purchase verification failed: missing data.");
        }
        PublicKey key = generatePublicKey(a_PublicKey);
        verify(key, a_SignedData, a_Signature);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws GeneralSecurityException {
        // Malformed Base64 makes android.util.Base64 throw IllegalArgumentException, which is not
        // a GeneralSecurityException.
        byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
    }

    private static void verify(PublicKey publicKey, String signedData, String signature) throws GeneralSecurityException {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(publicKey);
        // The signed text is hashed in the platform default charset, while the signature string is
        // Base64-decoded before comparison.
        sig.update(signedData.getBytes());
        // A mismatch becomes a SignatureException, so a normal return from verifyPurchase means
        // the signature matched.
        if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
            throw new SignatureException("Signature verification failed.");
        }
    }
}
