/*
 * Stand-in for the Sunmi printer service's result callback (package woyou.aidlservice.jiuiv5),
 * written from the four methods printer/SunmiInnerPrinter.kt overrides.
 */
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICallback extends IInterface {
    void onRunResult(boolean isSuccess) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    void onRaiseException(int code, String msg) throws RemoteException;

    /** code 0 means printed. */
    void onPrintResult(int code, String msg) throws RemoteException;

    /** Base the app extends with its own handler object. */
    abstract class Stub extends Binder implements ICallback {
        static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.ICallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
