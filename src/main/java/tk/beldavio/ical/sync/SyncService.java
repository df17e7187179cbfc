/*
 * Bound service that lazily creates one process-wide Syncer under a static lock in onCreate and
 * returns its sync adapter binder from onBind.
 */
package tk.beldavio.ical.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {

  private static final Object syncAdapterLock = new Object();
  private static Syncer syncAdapter;


  @Override
  public IBinder onBind(Intent intent) {
    return syncAdapter.getSyncAdapterBinder();
  }

  @Override
  public void onCreate() {
    synchronized (syncAdapterLock) {
      if (syncAdapter == null) {
        syncAdapter = new Syncer(getApplicationContext(), true);
      }
    }
  }
}
