package cn.renrador.pen.model;

parcelable RobotDevice;
