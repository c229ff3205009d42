// Stand-in for the RuStore pay SDK (not served by any registry): a wrapped string (ids, title,
// description, amount label, image url, currency) read through getValue().
package ru.rustore.sdk.pay.model;

public class StringValue {
    private final String m_Value;

    public StringValue(String value) {
        m_Value = value;
    }

    public String getValue() {
        return m_Value;
    }

    @Override
    public String toString() {
        return m_Value;
    }
}
