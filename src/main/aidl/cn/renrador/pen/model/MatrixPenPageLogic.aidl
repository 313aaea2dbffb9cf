package cn.renrador.pen.model;

parcelable MatrixPenPageLogic;
