package cn.renrador.pen.model.dmpen;

/**
 * 坐标单位
 */
public enum DMpenValueUnits {
    /** 物理坐标 */
    PHYSICS,
    /** 矩阵码坐标 */
    MATRIX
}
