package unnamed;

import android.content.ComponentName;

/**
 * A bound service: its AIDL interface and its component name.
 */
public abstract class ConnectedService {

    public final AidlService service;
    public final ComponentName name;

    public ConnectedService(AidlService service, ComponentName name) {
        this.service = service;
        this.name = name;
    }
}
