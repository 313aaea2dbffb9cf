/*
 * Holds one point placed on a page: in-page coordinates, page number and paper. The constructor
 * sets every field once, and there are no setters.
 */
package cn.renrador.pen.model.dmpen;

/**
 * 点在页内的坐标（矩阵码单位）、页码与纸张
 */
public class DMPenPagePointData {
    private double x;
    private double y;
    private long pageNumber;
    private DMpenPaper paper;

    public DMPenPagePointData(double x, double y, long pageNumber, DMpenPaper paper) {
        this.x = x;
        this.y = y;
        this.pageNumber = pageNumber;
        this.paper = paper;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public long getPageNumber() {
        return pageNumber;
    }

    public DMpenPaper getPaper() {
        return paper;
    }
}
