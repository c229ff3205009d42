// Stand-in for the RuStore pay SDK (not served by any registry): the payment sheet theme.
package ru.rustore.sdk.pay.model;

public enum SdkTheme {
    LIGHT,
    DARK
}
