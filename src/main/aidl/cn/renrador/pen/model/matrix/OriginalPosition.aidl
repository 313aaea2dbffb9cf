package cn.renrador.pen.model.matrix;

parcelable OriginalPosition;
