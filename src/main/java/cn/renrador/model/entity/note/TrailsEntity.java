package cn.renrador.model.entity.note;

import java.util.ArrayList;
import java.util.List;

/**
 * 一笔笔迹: its points in order.
 */
public class TrailsEntity {
    private List<PointEntity> trails = new ArrayList<>();
    /** Raw bytes of the trail; null for a trail built point by point. */
    private byte[] data;

    public void addTrail(PointEntity point) {
        trails.add(point);
    }

    public List<PointEntity> getTrails() {
        return trails;
    }

    public byte[] getData() {
        return data;
    }
}
