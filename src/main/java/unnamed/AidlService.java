package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * AIDL-style interface of a bound service.
 */
public interface AidlService extends IInterface {

    /** The service side: a Binder that implements the interface. **/
    class AidlStub extends Binder implements AidlService {
        private static final String DESCRIPTOR = "unnamed.AidlService";

        public AidlStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, else a proxy around the remote
         * binder.
         */
        public static AidlService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof AidlService) {
                return (AidlService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements AidlService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
