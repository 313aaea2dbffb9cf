package cn.renrador.pen.model;

parcelable DeviceDescriptor;
