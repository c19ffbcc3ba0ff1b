/*
 * Binder base that returns itself from asBinder and routes incoming transactions: codes above the
 * user call range go to Binder's default handling, while user codes have their interface token
 * checked against the attached descriptor before a subclass's dispatchTransaction sees them.
 */
package weather;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base Binder for IBinder stubs; subclasses handle incoming calls
 * in {@link #dispatchTransaction}.
 */
public class BinderStub extends Binder implements IInterface {

    protected BinderStub(String descriptor) {
        // Registers this object under descriptor, which getInterfaceDescriptor then returns.
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = false;
        if (code > LAST_CALL_TRANSACTION) {
            handled = super.onTransact(code, data, reply, flags);
        } else {
            // enforceInterface throws if the caller's token does not match the descriptor.
            data.enforceInterface(getInterfaceDescriptor());
        }
        // System codes the default handling leaves unhandled also reach dispatchTransaction.
        return handled ? true : dispatchTransaction(code, data, reply, flags);
    }
    
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // By default every code is reported as unhandled.
        return false;
    }
}
