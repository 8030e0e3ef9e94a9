/*
 * Camera stand-in: not a camera driver. libNativeUtil.so, the native library NativeUtil loads
 * (System.loadLibrary("NativeUtil")), with the JNI natives of common/cam/CamDevice and
 * NativeUtil.setAppRelaunchCommandAndName (which does nothing here and answers false).
 * Its one camera films the folder the system property camera.frames names: each capture reads the
 * folder's binary PPM files (P6, maxval 255, names ending in .ppm) anew, in name order, takes the
 * next one and gives its pixels as the BGR bytes CamDevice reads (cut or padded with white to the
 * camera's size, the size of the folder's first frame when the camera was listed). Without the
 * property, or with no frame in the folder then, no camera is listed.
 */
#include <jni.h>
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char dir[4096];
    int width, height;
    unsigned next;
} Cam;

static int is_frame(const struct dirent *e) {
    size_t n = strlen(e->d_name);
    return n > 4 && strcmp(e->d_name + n - 4, ".ppm") == 0;
}

/* Opens the index-th frame (counted round) of the folder, in name order, at its pixels; NULL if none. */
static FILE *open_frame(const char *dir, unsigned index, int *w, int *h) {
    struct dirent **list;
    char path[4400];
    int n = scandir(dir, &list, is_frame, alphasort), maxval;
    if (n < 0)
        return NULL;
    if (n > 0)
        snprintf(path, sizeof path, "%s/%s", dir, list[index % n]->d_name);
    for (int i = 0; i < n; i++)
        free(list[i]);
    free(list);
    FILE *f = n > 0 ? fopen(path, "rb") : NULL;
    if (f && fscanf(f, "P6 %d %d %d", w, h, &maxval) == 3 && maxval == 255 && fgetc(f) != EOF)
        return f;
    if (f)
        fclose(f);
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_galvovex_cloudplatform_client_common_cam_CamDevice_enumCamDevices(JNIEnv *env, jclass cls) {
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jstring dir = (*env)->CallStaticObjectMethod(env, sys,
            (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"),
            (*env)->NewStringUTF(env, "camera.frames"));
    if (dir == NULL)
        return list;
    Cam *cam = calloc(1, sizeof(Cam));
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(cam->dir, sizeof cam->dir, "%s", d);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    FILE *f = open_frame(cam->dir, 0, &cam->width, &cam->height);
    if (f == NULL) {
        free(cam);
        return list;
    }
    fclose(f);

    jobject dev = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;J)V"),
            (*env)->NewStringUTF(env, "Stand-in camera"), (jlong) (intptr_t) cam);
    jclass uuidClass = (*env)->FindClass(env, "java/util/UUID");
    /* MEDIASUBTYPE_RGB24 */
    jobject subType = (*env)->CallStaticObjectMethod(env, uuidClass,
            (*env)->GetStaticMethodID(env, uuidClass, "fromString", "(Ljava/lang/String;)Ljava/util/UUID;"),
            (*env)->NewStringUTF(env, "e436eb7d-524f-11ce-9f53-0020af0ba770"));
    jclass typeClass = (*env)->FindClass(env, "com/galvovex/cloudplatform/client/common/cam/MediaType");
    jobject type = (*env)->NewObject(env, typeClass, (*env)->GetMethodID(env, typeClass, "<init>", "(JIILjava/util/UUID;)V"),
            (jlong) (intptr_t) cam, cam->width, cam->height, subType);
    (*env)->CallVoidMethod(env, dev, (*env)->GetMethodID(env, cls, "addMediaType",
            "(Lcom/galvovex/cloudplatform/client/common/cam/MediaType;)V"), type);
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z"), dev);
    return list;
}

JNIEXPORT void JNICALL Java_com_galvovex_cloudplatform_client_common_cam_CamDevice_startCaptureImpl(JNIEnv *env, jobject obj, jlong p, jobject type) {
    ((Cam *) (intptr_t) p)->next = 0;
}

JNIEXPORT void JNICALL Java_com_galvovex_cloudplatform_client_common_cam_CamDevice_stopCaptureImpl(JNIEnv *env, jobject obj, jlong p) {
}

JNIEXPORT jint JNICALL Java_com_galvovex_cloudplatform_client_common_cam_CamDevice_getBufferSize(JNIEnv *env, jobject obj, jlong p) {
    Cam *cam = (Cam *) (intptr_t) p;
    return cam->width * cam->height * 3;
}

JNIEXPORT void JNICALL Java_com_galvovex_cloudplatform_client_common_cam_CamDevice_captureImage(JNIEnv *env, jobject obj, jlong p,
        jint width, jint height, jbyteArray buffer) {
    Cam *cam = (Cam *) (intptr_t) p;
    int w, h;
    if ((*env)->GetArrayLength(env, buffer) < width * height * 3)
        return;
    unsigned char *out = (unsigned char *) (*env)->GetByteArrayElements(env, buffer, NULL);
    memset(out, 255, (size_t) width * height * 3);
    FILE *f = open_frame(cam->dir, cam->next++, &w, &h);
    if (f) {
        unsigned char *row = malloc((size_t) w * 3);
        for (int y = 0; y < h && y < height && fread(row, 3, w, f) == (size_t) w; y++) {
            for (int x = 0; x < w && x < width; x++) {
                unsigned char *px = out + ((size_t) y * width + x) * 3;
                px[0] = row[x * 3 + 2];
                px[1] = row[x * 3 + 1];
                px[2] = row[x * 3];
            }
        }
        free(row);
        fclose(f);
    }
    (*env)->ReleaseByteArrayElements(env, buffer, (jbyte *) out, 0);
}

JNIEXPORT void JNICALL Java_com_galvovex_cloudplatform_client_common_cam_CamDevice_disposeImpl(JNIEnv *env, jobject obj, jlong p) {
    free((Cam *) (intptr_t) p);
}

JNIEXPORT jboolean JNICALL Java_com_galvovex_cloudplatform_client_common_util_NativeUtil_setAppRelaunchCommandAndName(JNIEnv *env,
        jclass cls, jlong hwnd, jstring uniqueId, jstring cmd, jstring name, jint flag) {
    return JNI_FALSE;
}
