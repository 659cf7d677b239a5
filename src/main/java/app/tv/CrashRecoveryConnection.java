package app.tv;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

/**
 * MainActivity's binding to CrashRecoveryService. On each connection it hands the watchdog a
 * token binder that lives as long as this process, with the transaction code given to the
 * constructor (CrashRecoveryService answers IBinder.FIRST_CALL_TRANSACTION, 1); the watchdog
 * learns of the app's death through that token.
 */
public final class CrashRecoveryConnection implements ServiceConnection {
    public final Context owner;
    public final int transaction;
    public final Binder token = new Binder();

    public CrashRecoveryConnection(Context owner, int transaction) {
        this.owner = owner;
        this.transaction = transaction;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (service == null) return;
        Parcel data = Parcel.obtain();
        try {
            data.writeStrongBinder(token);
            service.transact(transaction, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException | RuntimeException e) {
            Log.w("CrashRecovery", "Unable to hand the watchdog its token", e);
        } finally {
            data.recycle();
        }
    }

    /**
     * The watchdog's process is gone; the binding stays, so the system starts it again and
     * onServiceConnected hands the new one the token. Its armed state is kept on disk.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.w("CrashRecovery", "Crash recovery watchdog of " + owner.getPackageName() + " disconnected");
    }
}
