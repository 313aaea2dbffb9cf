/*
 * A plain enum with no fields; callers compare the constants directly.
 */
package cn.renrador.pen.model.dmpen;

/**
 * 点阵笔翻页逻辑
 */
public enum DMpenPageLogic {
    /** 预置纸张 */
    PRESET,
    A3,
    A4,
    A5,
    B5,
    /** 自定义页（DMpenPagesInfo） */
    CUSTOM
}
