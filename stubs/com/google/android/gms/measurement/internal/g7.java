// Stand-in for the measurement SDK's service interface that MeasurementServiceAdapter implements (no analytics service here)
package com.google.android.gms.measurement.internal;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface g7 {

    String P();

    String Q();

    String R();

    String g();

    void h(String key, String value, Bundle params);

    void i(String key);

    Map<String, Object> b(String key, String value, boolean includeInternal);

    void f(String key);

    List<Bundle> a(String key, String value);

    long d();

    int j(String string);

    void c(Bundle bundle);

    void e(String key, String value, Bundle bundle);
}
