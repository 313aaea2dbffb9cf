/*
 * libRobotPoint_lib: the native side of cn.renrador.pen.utils.TransformDataUtil (calibration and
 * camera-pen correction). Built by the pom with gcc into target/native/libRobotPoint_lib.so.
 *
 * State: GetMatrixInstance mallocs one RobotPointState and returns its address as a jlong;
 * DestroyInstance frees it. The state holds the device size, the standard (target) points and the
 * current offset.
 *
 * Offset: (offset_x, offset_y, offset_angle, offset_zoom), angle in degrees. It stands for the map
 *     T(p) = zoom * R(angle) * p + (offset_x, offset_y),   R(a) = [cos a, -sin a; sin a, cos a],
 * a rotation and zoom about the origin followed by a translation. Starts as (0, 0, 0, 1).
 * - CalcuteStandardPointOffset: offset = standard point - mean of the samples, angle 0, zoom 1.
 * - CalcuteStandardTwoPointOffset: with sample means m1, m2 and standard points s1, s2:
 *   angle = direction(s2 - s1) - direction(m2 - m1), zoom = |s2 - s1| / |m2 - m1| (1 when the
 *   means coincide), (offset_x, offset_y) = s1 - zoom * R(angle) * m1; so T(m1) = s1, T(m2) = s2.
 *   Both store the result as the current offset and return it as an OffsetInfo.
 * - CorrectPointToOneStandardPoint: points[0] += offset_x, points[1] += offset_y (rounded).
 * - CorrectPointToTwoStandardPoint: (points[0], points[1]) = T(points[0], points[1]) (rounded).
 *   points[2], points[3] (press and state as ServicePresenterImpl passes them) are left alone.
 * - The device size (SetDeviceSize) is kept in the state; the math works in device units and
 *   does not need it.
 *
 * Camera position (GetMatrixInfo): left and right are the code positions the two cameras read,
 * 24-bit values (TransformDataUtil.getMatrixInfo reads them little-endian from a 0x88 packet:
 * payload bytes 0-2 left X, 3-5 left Y, 6-7 unused, 8-10 right X, 11-13 right Y). The code space is
 * a grid of pages 0x10000 units square:
 *     page       = left X >> 16            (0..255)
 *     paper code = left Y >> 16            (1 A4, 2 A5, 4 DCAMERA, 5 SCAMERA; TransformDataUtil maps
 *                                           these, other codes pass through unchanged)
 *     leftPos    = (left X & 0xFFFF, left Y & 0xFFFF), rightPos likewise from right X and Y:
 *                  the positions inside the page.
 * The PositionInfo's offset starts as (0, 0, 0, 1); ServicePresenterImpl subtracts the hardware
 * offset from it. param is not used.
 * Example: left X = 0x030000, left Y = 0x010000, right = left gives A4, page 3, both positions
 * (0, 0), so CorrectPoint is the identity.
 *
 * CorrectPoint: the device point p = (rectX, rectY) goes into page coordinates as
 *     leftPos + zoom * R(a) * p + (offset_x, offset_y),  a = direction(rightPos - leftPos) + angle
 * (direction 0 when the positions coincide), with the offset passed in. width is returned as
 * the press; height and uoffset are not used. Coordinates are rounded to the nearest integer.
 *
 * CalcutePointsDistance: sum over i of the distance from (x1[i], y1[i]) to (x2[i], y2[i]) for
 * every index of x1, rounded.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define DEG_PER_RAD (180.0 / M_PI)
#define PAGE_UNITS 0x10000L

typedef struct {
    int width;
    int height;
    double std_x1, std_y1, std_x2, std_y2;
    double offset_x, offset_y, offset_angle, offset_zoom;
} RobotPointState;

static RobotPointState *state_of(jlong addr) {
    return (RobotPointState *) (intptr_t) addr;
}

static jint round_int(double v) {
    return (jint) lround(v);
}

/* Mean of the x and y fields of an OriginalPosition[]. */
static void mean_of(JNIEnv *env, jobjectArray points, double *mx, double *my) {
    jsize n = (*env)->GetArrayLength(env, points);
    double sx = 0, sy = 0;
    jfieldID fx = NULL, fy = NULL;
    for (jsize i = 0; i < n; i++) {
        jobject p = (*env)->GetObjectArrayElement(env, points, i);
        if (fx == NULL) {
            jclass cls = (*env)->GetObjectClass(env, p);
            fx = (*env)->GetFieldID(env, cls, "x", "D");
            fy = (*env)->GetFieldID(env, cls, "y", "D");
            (*env)->DeleteLocalRef(env, cls);
        }
        sx += (*env)->GetDoubleField(env, p, fx);
        sy += (*env)->GetDoubleField(env, p, fy);
        (*env)->DeleteLocalRef(env, p);
    }
    *mx = sx / n;
    *my = sy / n;
}

static jobject new_offset_info(JNIEnv *env, double x, double y, double angle, double zoom) {
    jclass cls = (*env)->FindClass(env, "cn/renrador/pen/model/matrix/OffsetInfo");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(DDDD)V");
    return (*env)->NewObject(env, cls, ctor, x, y, angle, zoom);
}

static jobject new_position(JNIEnv *env, jclass cls, double x, double y) {
    jobject p = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetDoubleField(env, p, (*env)->GetFieldID(env, cls, "x", "D"), x);
    (*env)->SetDoubleField(env, p, (*env)->GetFieldID(env, cls, "y", "D"), y);
    return p;
}

JNIEXPORT jlong JNICALL
Java_cn_renrador_pen_utils_TransformDataUtil_GetMatrixInstance(JNIEnv *env, jobject thiz) {
    RobotPointState *s = calloc(1, sizeof(RobotPointState));
    s->offset_zoom = 1;
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL
Java_cn_renrador_pen_utils_TransformDataUtil_DestroyInstance(JNIEnv *env, jobject thiz, jlong addr) {
    free(state_of(addr));
}

JNIEXPORT void JNICALL
Java_cn_renrador_pen_utils_TransformDataUtil_SetDeviceSize(JNIEnv *env, jobject thiz, jlong addr,
                                                           jint width, jint height) {
    state_of(addr)->width = width;
    state_of(addr)->height = height;
}

JNIEXPORT void JNICALL
Java_cn_renrador_pen_utils_TransformDataUtil_SetStandardOnePoint(JNIEnv *env, jobject thiz, jlong addr,
                                                                 jdouble x1, jdouble y1) {
    RobotPointState *s = state_of(addr);
    s->std_x1 = x1;
    s->std_y1 = y1;
}

JNIEXPORT void JNICALL
Java_cn_renrador_pen_utils_TransformDataUtil_SetStandardTwoPoint(JNIEnv *env, jobject thiz, jlong addr,
                                                                 jdouble x1, jdouble y1, jdouble x2, jdouble y2) {
    RobotPointState *s = state_of(addr);
    s->std_x1 = x1;
    s->std_y1 = y1;
    s->std_x2 = x2;
    s->std_y2 = y2;
}

JNIEXPORT void JNICALL
Java_cn_renrador_pen_utils_TransformDataUtil_SetCustomOffset(JNIEnv *env, jobject thiz, jlong addr,
                                                             jdouble offset_x, jdouble offset_y,
                                                             jdouble offset_angle, jdouble offset_zoom) {
    RobotPointState *s = state_of(addr);
    s->offset_x = offset_x;
    s->offset_y = offset_y;
    s->offset_angle = offset_angle;
    s->offset_zoom = offset_zoom;
}

JNIEXPORT jobject JNICALL
Java_cn_renrador_pen_utils_TransformDataUtil_CalcuteStandardPointOffset(JNIEnv *env, jobject thiz, jlong addr,
                                                                        jobjectArray points) {
    RobotPointState *s = state_of(addr);
    double mx, my;
    mean_of(env, points, &mx, &my);
    s->offset_x = s->std_x1 - mx;
    s->offset_y = s->std_y1 - my;
    s->offset_angle = 0;
    s->offset_zoom = 1;
    return new_offset_info(env, s->offset_x, s->offset_y, 0, 1);
}

JNIEXPORT jobject JNICALL
Java_cn_renrador_pen_utils_TransformDataUtil_CalcuteStandardTwoPointOffset(JNIEnv *env, jobject thiz, jlong addr,
                                                                           jobjectArray leftPoints, jobjectArray rightPoints) {
    RobotPointState *s = state_of(addr);
    double m1x, m1y, m2x, m2y;
    mean_of(env, leftPoints, &m1x, &m1y);
    mean_of(env, rightPoints, &m2x, &m2y);
    double dsx = s->std_x2 - s->std_x1, dsy = s->std_y2 - s->std_y1;
    double dmx = m2x - m1x, dmy = m2y - m1y;
    double a = atan2(dsy, dsx) - atan2(dmy, dmx);
    double dm = hypot(dmx, dmy);
    double zoom = dm > 0 ? hypot(dsx, dsy) / dm : 1;
    s->offset_angle = a * DEG_PER_RAD;
    s->offset_zoom = zoom;
    s->offset_x = s->std_x1 - zoom * (cos(a) * m1x - sin(a) * m1y);
    s->offset_y = s->std_y1 - zoom * (sin(a) * m1x + cos(a) * m1y);
    return new_offset_info(env, s->offset_x, s->offset_y, s->offset_angle, s->offset_zoom);
}

JNIEXPORT void JNICALL
Java_cn_renrador_pen_utils_TransformDataUtil_CorrectPointToOneStandardPoint(JNIEnv *env, jobject thiz, jlong addr,
                                                                            jintArray points) {
    RobotPointState *s = state_of(addr);
    jint *p = (*env)->GetIntArrayElements(env, points, NULL);
    p[0] = round_int(p[0] + s->offset_x);
    p[1] = round_int(p[1] + s->offset_y);
    (*env)->ReleaseIntArrayElements(env, points, p, 0);
}

JNIEXPORT void JNICALL
Java_cn_renrador_pen_utils_TransformDataUtil_CorrectPointToTwoStandardPoint(JNIEnv *env, jobject thiz, jlong addr,
                                                                            jintArray points) {
    RobotPointState *s = state_of(addr);
    double a = s->offset_angle / DEG_PER_RAD;
    jint *p = (*env)->GetIntArrayElements(env, points, NULL);
    double x = p[0], y = p[1];
    p[0] = round_int(s->offset_zoom * (cos(a) * x - sin(a) * y) + s->offset_x);
    p[1] = round_int(s->offset_zoom * (sin(a) * x + cos(a) * y) + s->offset_y);
    (*env)->ReleaseIntArrayElements(env, points, p, 0);
}

JNIEXPORT jobject JNICALL
Java_cn_renrador_pen_utils_TransformDataUtil_GetMatrixInfo(JNIEnv *env, jobject thiz, jlong addr,
                                                           jobject leftSpos, jobject rightPos, jint param) {
    jclass posCls = (*env)->GetObjectClass(env, leftSpos);
    jfieldID fx = (*env)->GetFieldID(env, posCls, "x", "D");
    jfieldID fy = (*env)->GetFieldID(env, posCls, "y", "D");
    long lx = (long) (*env)->GetDoubleField(env, leftSpos, fx);
    long ly = (long) (*env)->GetDoubleField(env, leftSpos, fy);
    long rx = (long) (*env)->GetDoubleField(env, rightPos, fx);
    long ry = (long) (*env)->GetDoubleField(env, rightPos, fy);

    jobject left = new_position(env, posCls, lx % PAGE_UNITS, ly % PAGE_UNITS);
    jobject right = new_position(env, posCls, rx % PAGE_UNITS, ry % PAGE_UNITS);
    jobject offset = new_offset_info(env, 0, 0, 0, 1);

    jclass infoCls = (*env)->FindClass(env, "cn/renrador/pen/model/matrix/PositionInfo");
    jobject info = (*env)->NewObject(env, infoCls,
            (*env)->GetMethodID(env, infoCls, "<init>",
                    "(Lcn/renrador/pen/model/matrix/OriginalPosition;Lcn/renrador/pen/model/matrix/OriginalPosition;"
                    "Lcn/renrador/pen/model/matrix/OffsetInfo;)V"),
            left, right, offset);

    jclass matrixCls = (*env)->FindClass(env, "cn/renrador/pen/model/matrix/MatrixInfo");
    return (*env)->NewObject(env, matrixCls,
            (*env)->GetMethodID(env, matrixCls, "<init>", "(IJLcn/renrador/pen/model/matrix/PositionInfo;)V"),
            (jint) (ly / PAGE_UNITS), (jlong) (lx / PAGE_UNITS), info);
}

JNIEXPORT jobject JNICALL
Java_cn_renrador_pen_utils_TransformDataUtil_CorrectPoint(JNIEnv *env, jobject thiz, jlong addr,
                                                          jdouble leftPos_x, jdouble leftPos_y,
                                                          jdouble rightPos_x, jdouble rightPos_y,
                                                          jdouble custom_x, jdouble custom_y,
                                                          jdouble custom_angle, jdouble custom_zoom,
                                                          jint rectX, jint rectY, jint width, jint height,
                                                          jint uoffset) {
    double a = atan2(rightPos_y - leftPos_y, rightPos_x - leftPos_x) + custom_angle / DEG_PER_RAD;
    double x = leftPos_x + custom_zoom * (cos(a) * rectX - sin(a) * rectY) + custom_x;
    double y = leftPos_y + custom_zoom * (sin(a) * rectX + cos(a) * rectY) + custom_y;
    jclass cls = (*env)->FindClass(env, "cn/renrador/pen/model/matrix/PointResult");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(III)V"),
            round_int(x), round_int(y), width);
}

JNIEXPORT jint JNICALL
Java_cn_renrador_pen_utils_TransformDataUtil_CalcutePointsDistance(JNIEnv *env, jobject thiz,
                                                                   jintArray x1, jintArray y1,
                                                                   jintArray x2, jintArray y2) {
    jsize n = (*env)->GetArrayLength(env, x1);
    jint *ax = (*env)->GetIntArrayElements(env, x1, NULL);
    jint *ay = (*env)->GetIntArrayElements(env, y1, NULL);
    jint *bx = (*env)->GetIntArrayElements(env, x2, NULL);
    jint *by = (*env)->GetIntArrayElements(env, y2, NULL);
    double sum = 0;
    for (jsize i = 0; i < n; i++) {
        sum += hypot((double) bx[i] - ax[i], (double) by[i] - ay[i]);
    }
    (*env)->ReleaseIntArrayElements(env, x1, ax, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, y1, ay, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, x2, bx, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, y2, by, JNI_ABORT);
    return round_int(sum);
}
