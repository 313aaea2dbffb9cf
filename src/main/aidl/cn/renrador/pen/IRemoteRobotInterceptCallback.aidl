package cn.renrador.pen;

/** Lets a client take over the bytes written to the pen. */
interface IRemoteRobotInterceptCallback {
    boolean write(in byte[] bytes);
}
