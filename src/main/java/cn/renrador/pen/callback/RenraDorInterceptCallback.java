/*
 * Binder stub for the remote intercept callback; write ignores the bytes and always returns false.
 */
package cn.renrador.pen.callback;

import android.os.RemoteException;

import cn.renrador.pen.IRemoteRobotInterceptCallback;

public class RenraDorInterceptCallback extends IRemoteRobotInterceptCallback.Stub {
    @Override
    public boolean write(byte[] bytes) throws RemoteException {
        return false;
    }
}
