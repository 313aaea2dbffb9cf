package cn.renrador.pen.model.matrix;

parcelable OffsetInfo;
