/*
 * Stand-in for the Sunmi built-in printer service interface (package woyou.aidlservice.jiuiv5),
 * written from the app's calls alone (printer/SunmiInnerPrinter.kt): Stub.asInterface(IBinder)
 * and sendRAWData(byte[], ICallback). No Sunmi service runs here, so binding finds nothing and
 * the app reports the built-in printer as not found.
 */
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {
    /** Sends raw ESC/POS bytes; the outcome arrives on the callback. */
    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

    /** Local-side base: a service object in this process answers asInterface directly. */
    abstract class Stub extends Binder implements IWoyouService {
        static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The binder's local interface when it is one; null otherwise (no remote proxy here). */
        public static IWoyouService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IWoyouService ? (IWoyouService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
