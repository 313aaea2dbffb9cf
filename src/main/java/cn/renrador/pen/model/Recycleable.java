package cn.renrador.pen.model;

/**
 * An object that goes back to a pool when it is no longer used.
 */
public interface Recycleable {

    void recycle();
}
