// Stand-in for the RuStore pay SDK (not served by any registry): intents returning from a payment
// flow; the stand-in has no flow to resume and only keeps them.
package ru.rustore.sdk.pay;

import android.content.Intent;

import ru.rustore.sdk.pay.model.SdkTheme;

public final class IntentInteractor {
    IntentInteractor() {}

    public void proceedIntent(Intent intent, SdkTheme theme) {
        RuStorePayClient.proceededIntents.add(intent);
    }
}
