/*
 * Tests check that BinderServiceConnection hands each connected service to onServiceBound as a
 * ConnectedService that holds the component name and the service. The first test binds a local
 * StubService through Robolectric's shadow application and expects the very same AidlStub instance
 * back. The second calls onServiceConnected directly with a plain Binder and expects a proxy whose
 * asBinder returns that Binder. The anonymous connection stores the last bound name and service in
 * two fields that the assertions read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BinderServiceConnectionTest {

    public static class StubService extends Service {
        /**
         * One stub per service instance, so every bind returns the same object and identity can be
         * asserted.
         */
        final AidlService.AidlStub stub = new AidlService.AidlStub();

        @Override
        public IBinder onBind(Intent intent) {
            return stub;
        }
    }

    private ComponentName boundName;
    private ConnectedService bound;

    private final BinderServiceConnection connection = new BinderServiceConnection() {
        @Override
        public void onServiceBound(ComponentName name, ConnectedService service) {
            boundName = name;
            bound = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Test
    public void boundStubArrivesWithItsName() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, StubService.class);
        ComponentName name = intent.getComponent();
        StubService service = Robolectric.buildService(StubService.class, intent).create().get();
        // Registers this component and binder as what the shadow application delivers to
        // connections bound with this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, name, service.onBind(intent));

        assertTrue(app.bindService(intent, connection, Context.BIND_AUTO_CREATE));
        // The connection callback is posted to the main looper, so it runs only when the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(name, boundName);
        // assertSame shows that the name instance is passed through, not rebuilt.
        assertSame(name, bound.name);
        assertSame(service.stub, bound.service);
    }

    @Test
    public void remoteBinderIsWrappedInAProxy() {
        ComponentName name = new ComponentName("remote.app", "remote.app.Service");
        Binder remote = new Binder();
        connection.onServiceConnected(name, remote);

        // A binder that is not an AidlStub is not handed on as is; it is wrapped, and asBinder
        // reaches the original.
        assertFalse(bound.service instanceof AidlService.AidlStub);
        assertSame(remote, bound.service.asBinder());
    }
}
