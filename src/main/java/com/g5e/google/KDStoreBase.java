package com.g5e.google;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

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

    private static native boolean ValidateBilling(String an_action);

    protected String m_PublicKey = "YOUR_PLAY_LICENSE_KEY";

    final KDNativeStore.Context m_Context;
    final Intent m_ServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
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
        // Review is two async steps; launch only after the request succeeds, and a failed request
        // is dropped without notice.
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                manager.launchReviewFlow(m_Context.getNative().getActivity(), task.getResult());
            }
        });
    }

    public KDStoreBase(KDNativeStore.Context a_Context) throws JSONException {
        m_Context = a_Context;

        // Pins the bind intent to the Play Store package before its action is passed to the native
        // check.
        m_ServiceIntent.setPackage("com.android.vending");
        // The native check gets only the action string; a false result aborts construction with
        // native error 27, the same code that billing code 3 maps to.
        if (!ValidateBilling(m_ServiceIntent.getAction())) {
            throw new KDNativeError(27);
        }

        JSONObject config = a_Context.getConfig();
        if (config != null) {
            // optString keeps the current key when RSA_KEY is absent, so a config without it
            // leaves the built-in value.
            m_PublicKey = config.optString("RSA_KEY", m_PublicKey);

            final JSONArray interfaces = config.optJSONArray("SUBS_GROUPS");
            if (interfaces != null) {
                for (int id = 0; id != interfaces.length(); ++id) {
                    // getJSONArray and getString throw JSONException on a non-array group or
                    // non-string entry, and the constructor passes it on.
                    final JSONArray subGroup = interfaces.getJSONArray(id);
                    final ArrayList<String> group = new ArrayList<>();

                    for (int subId = 0; subId != subGroup.length(); ++subId) {
                        group.add(subGroup.getString(subId));
                    }
                    m_SubscriptionGroups.add(group);
                }
            }
        }
    }

    protected String getResponseDesc(int a_ResultCode) {
        switch (a_ResultCode) {
            case -1: return "Service disconnected";
            // Success has no description, so callers get null here.
            case 0: return null;
            case 1: return m_Context.getString("purchase_canceled");
            case 2: return m_Context.getString("service_offline");
            case 3: return m_Context.getString("purchase_denied");
            case 4: return m_Context.getString("service_unavailable");
            case 5: return "Invalid arguments provided to the API";
            case 6: return "Fatal error during the API action";
            case 7: return "Failure to purchase since item is already owned";
            case 8: return "Failure to consume since item is not owned";
            case 12: return "Network error";
            case -2: return "Feature not supported";
            default: return "Unknown error " + a_ResultCode;
        }
    }

    // Maps billing response codes to native error codes
    protected int getResponseErr(int a_ResultCode) {
        switch (a_ResultCode) {
            case -1: return 5;
            case 0: return 0;
            case 1: return 1;
            case 2: return 36;
            case 3: return 27;
            case 4: return 24;
            case 12: return 18;
            case -2: return 31;
            case 5: return 17;
            case 6: return 28;
            case 7: return 6;
            case 8: return 33;
            // Unlisted codes are returned unchanged as native codes.
            default: return a_ResultCode;
        }
    }

    protected static String guessSkuType(String a_Sku) {
        // Matches anywhere in the ID, e.g. "gold.subscr.month" gives "subs".
        return a_Sku.contains(".subscr") ? "subs" : "inapp";
    }

    protected static ArrayList<String> findStringGroup(final List<ArrayList<String>> a_Groups, String a_Value) {
        for (ArrayList<String> it : a_Groups) {
            // Returns the first group containing the value, so an ID listed in several groups
            // resolves to the earliest; null when none match.
            if (it.contains(a_Value)) {
                return it;
            }
        }
        return null;
    }

    protected static void verifyPurchase(String a_PublicKey, String a_SignedData, String a_Signature) throws GeneralSecurityException {
        // Null or empty inputs are rejected before any key parsing.
        if (TextUtils.isEmpty(a_SignedData) || TextUtils.isEmpty(a_PublicKey) || TextUtils.isEmpty(a_Signature)) {
            throw new SignatureException("Purchase verification failed: missing data.");
        }
        PublicKey key = generatePublicKey(a_PublicKey);
        verify(key, a_SignedData, a_Signature);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws GeneralSecurityException {
        byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
    }

    private static void verify(PublicKey publicKey, String signedData, String signature) throws GeneralSecurityException {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(publicKey);
        // The signature covers these exact bytes, so signedData must be the string as received.
        sig.update(signedData.getBytes());
        if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
            throw new SignatureException("Signature verification failed.");
        }
    }
}
