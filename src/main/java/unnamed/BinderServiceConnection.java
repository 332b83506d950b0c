/*
 * Wraps the platform's raw binder in a ConnectedService via the stub's asInterface on each
 * connect, then passes it and the component name to subclasses through onServiceBound.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class BinderServiceConnection implements ServiceConnection {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        onServiceBound(name, new ConnectedService(AidlService.AidlStub.asInterface(service), name) {
        });
    }

    public abstract void onServiceBound(ComponentName name, ConnectedService service);
}
