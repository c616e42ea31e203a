/*
 * Implements g7 by forwarding each call to the s2_2 given in the constructor and returning its
 * result unchanged, with no state besides that reference.
 */
package measurement;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.internal.measurement.s2_2;
import com.google.android.gms.measurement.internal.g7;

import java.util.List;
import java.util.Map;

public final class MeasurementServiceAdapter implements g7 {

    /**
     * Set once in the constructor; every method below reads only this field.
     */
    public final s2_2 delegate;

    public MeasurementServiceAdapter(s2_2 appMeasurementSdk) {
        delegate = appMeasurementSdk;
    }

    /**
     * Interface and delegate method names differ, so each override pairs them by hand: P calls w,
     * Q calls y, R calls z and g calls x. Keep these pairings when either side changes.
     */
    @Override
    @Nullable
    public final String P() {
        return delegate.w();
    }

    @Override
    @Nullable
    public final String Q() {
        return delegate.y();
    }

    @Override
    @Nullable
    public final String R() {
        return delegate.z();
    }

    @Override
    @Nullable
    public final String g() {
        return delegate.x();
    }

    @Override
    public final void h(String key, @Nullable String value, @Nullable Bundle params) {
        delegate.G(key, value, params);
    }

    @Override
    public final void i(String key) {
        delegate.H(key);
    }

    @Override
    public final Map<String, Object> b(@Nullable String key, @Nullable String value, boolean includeInternal) {
        return delegate.B(key, value, includeInternal);
    }

    @Override
    public final void f(String key) {
        delegate.F(key);
    }

    @Override
    public final List<Bundle> a(@Nullable String key, @Nullable String value) {
        return delegate.A(key, value);
    }

    @Override
    public final long d() {
        return delegate.o();
    }

    @Override
    public final int j(String string) {
        return delegate.n(string);
    }

    /**
     * Note the case: c forwards to lowercase b, while the interface's own b forwards to uppercase
     * B.
     */
    @Override
    public final void c(Bundle bundle) {
        delegate.b(bundle);
    }

    @Override
    public final void e(String key, String value, Bundle bundle) {
        delegate.I(key, value, bundle);
    }
}
