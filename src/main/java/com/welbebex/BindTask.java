/*
 * Runs on a worker thread. It authorizes the scanned device through DataCache and reports the
 * outcome as message 3 via MainActivity. On success it asks the fragment to add the device, using
 * the returned id and the scanned password.
 */
package com.welbebex;

class BindTask implements Runnable {

    final BindConfirmListener listener;

    BindTask(BindConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        AuthResult result = DataCache.getInstance().authorize(listener.deviceId, listener.rndPass);
        if (result == null) {
            MainActivity.getInstance().sendMessage(3, "授权异常");
        } else {
            MainActivity.getInstance().sendMessage(3, result.success ? "授权成功" : "授权失败-" + result.message);
            if (result.success && !listener.fragment.bindDevice(result.deviceId, listener.rndPass)) {
                MainActivity.getInstance().sendMessage(3, "设备添加失败");
            }
        }
    }
    
}
