package app.bluetooth2;

import android.os.Handler;

/**
 * BlueManager's handler; nothing is posted to it.
 */
final class ManagerHandler extends Handler {
    final BlueManager manager;

    ManagerHandler(BlueManager manager) {
        this.manager = manager;
    }
}
