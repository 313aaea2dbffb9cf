/*
 * Turns raw dot-matrix pen points into physical-unit points tagged with a page number and paper
 * type, and filters out stray page changes. calcMatrixPage is the single entry point: it waits for
 * a pen-down point and for a decode type set through setDecodeType, then maps the coordinates
 * through DotMatrixPenCalcUtil. After that it either returns each point at once or runs it through
 * a small cache. The cache keeps a target page: points on it pass through, while points naming
 * another page are held until six in a row agree, and then the target moves and the held points
 * are released together. clean() only rearms the decode-type and pen-down gates.
 */
package cn.renrador.pen.utils;

import android.util.Pair;

import cn.renrador.pen.model.RobotDMPoint;
import cn.renrador.pen.model.dmpen.DMPenPagePointData;
import cn.renrador.pen.model.dmpen.DMpenPageLogic;
import cn.renrador.pen.model.dmpen.DMpenPagesInfo;
import cn.renrador.pen.model.dmpen.DMpenValueUnits;
import cn.renrador.pen.model.matrix.MatrixDecodeType;
import cn.renrador.pen.model.matrix.MatrixPaperType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 矩阵码翻页计算类
 */
public class CalcMatrixPageUtil{

    private MatrixDecodeType mDecodeType;
    private DMpenPageLogic mPageLogic = DMpenPageLogic.PRESET;

    /**
     * When false, pages are not resolved: coordinates are only converted, the page stays 0 and the
     * paper type is ORIGINAL.
     */
    private boolean isMatrixPointToPaged = true;
    /**
     * When non-null, pages come from this custom layout and mPageLogic is not consulted; the
     * decode type is still used for unit conversion.
     */
    private DMpenPagesInfo mCustomPagesInfo = null;

    /**
     * Gate set by setDecodeType and cleared by clean(); calcMatrixPage returns null while it is
     * false.
     */
    private boolean isSetDecodeType = false;
    /**
     * Set by the first accepted point, which must be a pen-down (state 17); until then points of
     * any other state are dropped.
     */
    private boolean mIsBeginning;
    private boolean isFilterFlyPage = true;

    private List<RobotDMPoint> dotCacheList = new ArrayList<>();
    /**
     * -1 in both page and type means nothing has been cached yet; once set they are never put back
     * to -1.
     */
    private long cachePageIndex = -1;
    private int cachePageType = -1;
    /**
     * Page and paper type the stroke is currently accepted on; -1/-1 until the first pen-down sets
     * them.
     */
    private long targetPageIndex = -1;
    private int targetPageType = -1;
    /**
     * Number of consecutive same-page cached points needed to switch the target page.
     */
    private final int MAX_CACHE_CAPITAL = 6;

    /**
     * 计算矩阵码点
     * @param inputDot 输入矩阵码点
     * @return 输出按页分割好后的点数据带(页数，纸张)信息
     */
    public Pair<Pair<Long, Integer>, Pair<Integer, List<RobotDMPoint>>> calcMatrixPage(RobotDMPoint inputDot) {
        // 17: 按下状态
        if (inputDot.state != 17 && !mIsBeginning) {
            return null;
        }

        //检测是否设置解码方式
        if (!isSetDecodeType) {
            return null;
        }

        mIsBeginning = true;

        long pageIndex = 0;
        int latticeType;
        if (isMatrixPointToPaged) {
            DMPenPagePointData pagePoint = null;
            if(mCustomPagesInfo != null){
                //计算矩阵码点自定义页
                 pagePoint = DotMatrixPenCalcUtil.getInstance().parseMatrixCustomPage(inputDot.dx, inputDot.dy, mCustomPagesInfo);
            }else {
                //计算矩阵码点对应的页
                 pagePoint = DotMatrixPenCalcUtil.getInstance().parseMatrixPage(inputDot.dx, inputDot.dy, mPageLogic, mDecodeType);
            }

            //根据解码类型计算出实际的物理坐标
            Pair<Double, Double> calculatePoint = DotMatrixPenCalcUtil.getInstance().convertPointUnits(pagePoint.getX(), pagePoint.getY(),
                    mDecodeType, DMpenValueUnits.MATRIX, DMpenValueUnits.PHYSICS);

            // The input point is changed in place, so the caller's object now holds physical
            // units.
            inputDot.dx = calculatePoint.first;
            inputDot.dy = calculatePoint.second;

            pageIndex = pagePoint.getPageNumber();

            // Maps the parsed paper onto MatrixPaperType values; any paper not listed becomes
            // CUSTOM.
            switch (pagePoint.getPaper()) {
                case A3:
                    latticeType = MatrixPaperType.A3.getValue();
                    break;
                case A4:
                    latticeType = MatrixPaperType.A4.getValue();
                    break;
                case A5:
                    latticeType = MatrixPaperType.A5.getValue();
                    break;
                case RBT_A5:
                    latticeType = MatrixPaperType.ROBOT_A5.getValue();
                    break;
                case B5:
                    latticeType = MatrixPaperType.B5.getValue();
                    break;
                case READ:
                    latticeType = MatrixPaperType.READ.getValue();
                    break;
                default:
                    latticeType = MatrixPaperType.CUSTOM.getValue();
                    break;
            }

        } else {
            //根据解码类型计算出实际的物理坐标
            Pair<Double, Double> calculatePoint = DotMatrixPenCalcUtil.getInstance().convertPointUnits(inputDot.dx, inputDot.dy,
                    mDecodeType, DMpenValueUnits.MATRIX, DMpenValueUnits.PHYSICS);

            inputDot.dx = calculatePoint.first;
            inputDot.dy = calculatePoint.second;

            latticeType = MatrixPaperType.ORIGINAL.getValue();
        }

        if (!isFilterFlyPage) { //不过滤飞点，直接返回
            inputDot.page = pageIndex;
            inputDot.latticeType = latticeType;
            return new Pair<>(new Pair<>(pageIndex, latticeType), new Pair<>(1, Arrays.asList(inputDot)));
        }

        // Only pen-down points may name a new page; move and up points inherit the target page, so
        // once a target exists they always match it and clear any held points.
        if (inputDot.state == 17) {     //按下状态才存页码
            inputDot.page = pageIndex;
            inputDot.latticeType = latticeType;
        } else if (inputDot.state == 16 || inputDot.state == 0) {    //移动或抬起的时候使用目标页
            inputDot.page = targetPageIndex;
            inputDot.latticeType = targetPageType;
        }

        // A full cache was returned on the previous call as this same list, so clearing it here
        // also empties what the caller got; a caller keeping those points must copy them first.
        if (dotCacheList.size() == MAX_CACHE_CAPITAL) {
            dotCacheList.clear();
        }

        //第一页时target值为空
        if (targetPageIndex == -1 && targetPageType == -1) {
            // Only a pen-down can seed the target, and since the first accepted point is a
            // pen-down, the first stroke's page becomes the target.
            if (inputDot.state == 17) {
                targetPageIndex = inputDot.page;
                targetPageType = inputDot.latticeType;
            }
        }

        if (inputDot.page == targetPageIndex && inputDot.latticeType == targetPageType) {     //上一页相同有效
            // Any point on the target page drops the pending cached points as stray.
            if (dotCacheList.size() > 0) {
                dotCacheList.clear();
            }
            // The returned page and type are the ones computed for this point, not inputDot.page,
            // which for move and up points holds the target instead.
            return new Pair<>(new Pair<>(pageIndex, latticeType), new Pair<>(1, Arrays.asList(inputDot)));
        } else if (cachePageIndex == -1 && cachePageType == -1 && dotCacheList.size() == 0) {   //空页开始缓存
            cachePageIndex = inputDot.page;
            cachePageType = inputDot.latticeType;
            dotCacheList.add(inputDot);
        } else if (dotCacheList.size() < MAX_CACHE_CAPITAL) {     //缓存未满页
            // Example: target page 3, then pen-down points on page 5 arrive with no move between;
            // each is added, and the sixth sets the target to 5 and returns all six in arrival
            // order.
            if (inputDot.page == cachePageIndex && inputDot.latticeType == cachePageType) {   //页码相同累加
                dotCacheList.add(inputDot);
                if (dotCacheList.size() == MAX_CACHE_CAPITAL) {     //如果缓存满了，刷新有效页码
                    targetPageIndex = cachePageIndex;
                    targetPageType = cachePageType;
                    return new Pair<>(new Pair<>(pageIndex, latticeType), new Pair<>(dotCacheList.size(), dotCacheList));
                }
            } else {    //页码不同清空
                // A different page restarts the count, so only an unbroken run of six same-page
                // points moves the target.
                dotCacheList.clear();
                dotCacheList.add(inputDot);
                cachePageIndex = inputDot.page;
                cachePageType = inputDot.latticeType;
            }
        }
        // Null here means the point is being held in the cache and has not been released yet.
        return null;
    }

    /**
     * 重置解码方式设置与开始状态
     */
    public void clean() {
        // Target page and cache are kept, so page filtering carries over into the next session.
        isSetDecodeType = false;
        mIsBeginning = false;
    }

    public DMpenPagesInfo getCustomPagesInfo() {
        return mCustomPagesInfo;
    }

    public MatrixDecodeType getDecodeType() {
        return mDecodeType;
    }

    public DMpenPageLogic getPageLogic() {
        return mPageLogic;
    }

    public boolean isMatrixPointToPaged() {
        return isMatrixPointToPaged;
    }

    /**
     * 设置自定义页信息
     * @param mCustomPagesInfo
     */
    public void setCustomPagesInfo(DMpenPagesInfo mCustomPagesInfo) {
        this.mCustomPagesInfo = mCustomPagesInfo;
    }

    /**
     * 设置解码方式
     * @param mDecodeType
     */
    public void setDecodeType(MatrixDecodeType mDecodeType) {
        this.isSetDecodeType = true;
        this.mDecodeType = mDecodeType;
    }

    public void setFilterFlyPage(boolean filterFlyPage) {
        isFilterFlyPage = filterFlyPage;
    }

    /**
     * 是否开启矩阵码点计算页
     * @param matrixPointToPaged
     */
    public void setMatrixPointToPaged(boolean matrixPointToPaged) {
        isMatrixPointToPaged = matrixPointToPaged;
    }

    /**
     * 设置翻页逻辑
     * @param mPageLogic
     */
    public void setPageLogic(DMpenPageLogic mPageLogic) {
        this.mPageLogic = mPageLogic;
    }

}
