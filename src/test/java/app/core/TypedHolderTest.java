/*
 * Runs TypedHolder under Robolectric with different constructor arguments for each use: a location
 * requester on the shadowed LocationManager, a backend registry read from service metadata, a
 * wrapper chosen by a binder's interface descriptor, and a failure callback for measurement
 * trigger registration. The location tests share the application and LocationManager fields and
 * feed fixes through the shadow. The retry test moves time forward only by idling the main looper,
 * so a scheduled retry runs exactly when the looper passes its delay.
 */
package app.core;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery;

import geolocation.LocationError;
import geolocation.LocationOptions;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import measurement.MeasurementFrontend;
import measurement.MeasurementService;
import measurement.PendingTrigger;
import rpc.CompatMessenger;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TypedHolderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The cast is needed because getSystemService returns Object; this same shadowed manager is
     * where fixes are fed in and where listeners are counted.
     */
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /** Where a suspended requestLocation ends: its location or its failure. */
    private static final class Outcome implements Continuation<Object> {
        /**
         * Count of one because a continuation resumes once; the test thread blocks on it until
         * requestLocation resumes, from whatever thread does so.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile so the value written in resumeWith is seen by the test thread after await. On
         * success it holds the Location itself; on failure it holds a kotlin.Result.Failure.
         */
        volatile Object result;

        public CoroutineContext getContext() {
            // No dispatcher or job is supplied, so requestLocation runs with an empty context.
            return EmptyCoroutineContext.INSTANCE;
        }

        public void resumeWith(Object r) {
            result = r;
            done.countDown();
        }
    }

    /**
     * Only provider and time are set because these tests read nothing else from a fix.
     */
    private static Location fix(String provider, long time) {
        Location l = new Location(provider);
        l.setTime(time);
        return l;
    }

    @Test
    public void requestLocationGivesTheNextGpsFixOrFailsAfterTheTimeout() throws Exception {
        TypedHolder holder = new TypedHolder(11, lm);

        Outcome next = new Outcome();
        // The first argument is the timeout in ms and the second the maximum age. Ten seconds
        // leaves ample time for the simulated fix below.
        holder.requestLocation(new LocationOptions(10_000, 0), next);
        Location gps = fix(GPS_PROVIDER, System.currentTimeMillis());
        shadowOf(lm).simulateLocation(gps);
        // The shadow hands the fix to registered listeners; idling the main looper runs any
        // callbacks posted there before the await.
        shadowOf(getMainLooper()).idle();
        assertTrue(next.done.await(5, TimeUnit.SECONDS));
        assertEquals(gps.getTime(), ((Location) next.result).getTime());
        // Once resumed, the request has removed its listener, so no further updates reach it.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        Outcome late = new Outcome();
        // With a 100 ms timeout and no fix, the listener is registered at once. The timeout then
        // resumes with a LocationError and unregisters it.
        holder.requestLocation(new LocationOptions(100, 0), late);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        assertTrue(late.done.await(5, TimeUnit.SECONDS));
        // A failed resume passes kotlin.Result.Failure, whose exception field holds the cause.
        Throwable failure = ((kotlin.Result.Failure) late.result).exception;
        assertTrue(failure instanceof LocationError);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void freshestLocationIsTheNewerFixUnderTheMaximumAge() {
        TypedHolder holder = new TypedHolder(11, lm);
        long now = System.currentTimeMillis();
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, now - 20_000));
        shadowOf(lm).setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, now - 10_000));
        // GPS is 20 s old and network 10 s old; under a 60 s maximum age the younger network fix
        // is returned.
        assertEquals(NETWORK_PROVIDER, holder.getFreshestLocation(new LocationOptions(0, 60_000)).getProvider());
        // With a 5 s maximum age both fixes are too old, so null comes back instead of a stale
        // fix.
        assertNull(holder.getFreshestLocation(new LocationOptions(0, 5_000)));
        // A GPS fix 1 s old is now the only one under 5 s, so it wins.
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, now - 1_000));
        assertEquals(GPS_PROVIDER, holder.getFreshestLocation(new LocationOptions(0, 5_000)).getProvider());
    }

    @Test
    public void backendsAreFoundByTheNamesInTheServiceMetadata() {
        assertNull(new TypedHolder(1, app).lookupBackend("cct"));   // no discovery service: no backend

        // The metadata maps "backend:" plus a factory class name to comma-separated names. "cct,
        // gcs ," shows that names are trimmed and the empty trailing entry is ignored. A factory
        // class that cannot be loaded gives null, and keys without the prefix are skipped.
        ServiceInfo info = new ServiceInfo();
        info.packageName = app.getPackageName();
        info.name = TransportBackendDiscovery.class.getName();
        info.applicationInfo = app.getApplicationInfo();
        info.metaData = new Bundle();
        info.metaData.putString("backend:" + CctBackendFactory.class.getName(), "cct, gcs ,");
        info.metaData.putString("backend:missing.Factory", "gone");
        info.metaData.putString("other", "plain");
        shadowOf(app.getPackageManager()).addOrUpdateService(info);

        TypedHolder registry = new TypedHolder(1, app);
        assertTrue(registry.lookupBackend("cct") instanceof CctBackendFactory);
        assertTrue(registry.lookupBackend("gcs") instanceof CctBackendFactory);
        assertNull(registry.lookupBackend("gone"));
        assertNull(registry.lookupBackend("plain"));
    }

    @Test
    public void messengerTakesThePlatformOrCompatDescriptorAndRejectsOthers() throws Exception {
        // Each binder carries only a descriptor, so the holder can choose only by that. The
        // platform messenger descriptor fills target, the compat descriptor fills state, and any
        // other descriptor throws RemoteException.
        TypedHolder a = new TypedHolder(binder("android.os.IMessenger"));
        assertTrue(a.target instanceof Messenger && a.state == null);
        TypedHolder b = new TypedHolder(binder("com.google.android.gms.iid.IMessengerCompat"));
        assertTrue(b.state instanceof CompatMessenger && b.target == null);
        assertThrows(RemoteException.class, () -> new TypedHolder(binder("some.Other")));
    }

    private static Binder binder(String descriptor) {
        Binder b = new Binder();
        // A null owner makes queryLocalInterface return null even when the descriptor matches, so
        // the holder has to wrap the binder itself.
        b.attachInterface(null, descriptor);
        return b;
    }

    @Test
    public void triggerRetriesDoubleTheirDelayUpToTheLimitThenReset() {
        MeasurementService service = new MeasurementService("1:42:android");
        MeasurementFrontend frontend = new MeasurementFrontend(service);
        // Set beforehand so the give-up path below can be seen to clear it.
        frontend.isRegistering = true;
        TypedHolder failure = new TypedHolder(6, new PendingTrigger("https://t/1"), frontend);

        // Four failures double the stored delay 1, 2, 4, 8, 16. The fourth log line reports 8, the
        // delay used for that retry, while 16 is kept for the next one.
        for (int i = 0; i < 4; i++) {
            failure.onRegisterTriggerFailure(new IOException("down"));
        }
        assertEquals(16, frontend.retryDelaySeconds);
        assertTrue(ShadowLog.getLogsForTag("FA").get(3).msg.endsWith("1:42:android, 8, java.io.IOException: down"));
        // Each failure replaces the pending retry, so the 1, 2 and 4 second ones never run and the
        // 8 s retry fires at exactly 8000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(7_999));   // only the last retry waits
        assertEquals(0, frontend.retries);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, frontend.retries);

        // A fifth failure, with 16 stored, is past the limit. The delay resets to 1, the "May try
        // later" line is logged, isRegistering is cleared, and five triggers stay pending, one per
        // failure.
        failure.onRegisterTriggerFailure(new IOException("down"));
        assertEquals(1, frontend.retryDelaySeconds);
        assertTrue(ShadowLog.getLogsForTag("FA").get(4).msg.startsWith("registerTriggerAsync failed. May try later"));
        assertEquals(5, frontend.pendingTriggers().size());
        assertFalse(frontend.isRegistering);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));   // past the limit nothing is scheduled
        assertEquals(1, frontend.retries);
    }
}
