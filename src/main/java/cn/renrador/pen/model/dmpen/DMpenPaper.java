/*
 * Paper choices as bare constants; only their names and order tell them apart.
 */
package cn.renrador.pen.model.dmpen;

/**
 * 点阵笔纸张
 */
public enum DMpenPaper {
    A3,
    A4,
    A5,
    B5,
    RBT_A5,
    READ,
    CUSTOM
}
