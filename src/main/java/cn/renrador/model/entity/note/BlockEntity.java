/*
 * Gathers the trails of one page, together with its page number, its creation time and a string
 * field. Trails keep the order in which addTrail is called.
 */
package cn.renrador.model.entity.note;

import java.util.ArrayList;
import java.util.List;

/**
 * 一页笔迹块: the trails of one page. nextBlock holds the paper type as a string.
 */
public class BlockEntity {
    private long pageNumber;
    private String nextBlock;
    private long createTime;
    /**
     * Starts empty and is never replaced, so getTrails never returns null. It returns the live
     * list, so changes made through it show here.
     */
    private List<TrailsEntity> trails = new ArrayList<>();

    public long getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(long pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getNextBlock() {
        return nextBlock;
    }

    public void setNextBlock(String nextBlock) {
        this.nextBlock = nextBlock;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void addTrail(TrailsEntity trail) {
        trails.add(trail);
    }

    public List<TrailsEntity> getTrails() {
        return trails;
    }
}
