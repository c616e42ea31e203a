// Stand-in for the measurement SDK's client that MeasurementServiceAdapter delegates to: records nothing and reports empty results (no analytics service here)
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class s2_2 {

    public String w() {
        return null;
    }

    public String y() {
        return null;
    }

    public String z() {
        return null;
    }

    public String x() {
        return null;
    }

    public void G(String key, String value, Bundle params) {
    }

    public void H(String key) {
    }

    public Map<String, Object> B(String key, String value, boolean includeInternal) {
        return Collections.emptyMap();
    }

    public void F(String key) {
    }

    public List<Bundle> A(String key, String value) {
        return Collections.emptyList();
    }

    public long o() {
        return 0;
    }

    public int n(String string) {
        return 0;
    }

    public void b(Bundle bundle) {
    }

    public void I(String key, String value, Bundle bundle) {
    }
}
