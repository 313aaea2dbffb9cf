package cn.renrador.model.entity;

parcelable DeviceEntity;
