/*
 * Binds PlayerActivity to AttractiveService; connecting only fetches the service from its binder
 * and keeps nothing, and disconnecting does nothing.
 */
package br.com.solronor;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class PlayerConnection implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        ((AttractiveService.ServiceBinder) iBinder).getService();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
    }
}
