/* Small stand-in for the NativeUsb native library that the library loads; not the real one. */
#include <sys/ioctl.h>
#include "rawdev.h"

static char name[4096];    /* path of the device last opened */

#define M(n) JNICALL Java_com_jalrator_rfidlib_port_usb_NativeUsb_##n

JNIEXPORT jint M(Open)(JNIEnv *env, jobject self, jstring path) { return dev_open(env, path, name, sizeof name); }

JNIEXPORT jint M(Close)(JNIEnv *env, jobject self) { return dev_close(); }

JNIEXPORT jboolean M(IsOpened)(JNIEnv *env, jobject self) { return dev >= 0; }

JNIEXPORT jstring M(GetName)(JNIEnv *env, jobject self, jint timeout) {
  return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jint M(Write)(JNIEnv *env, jobject self, jbyteArray data) { return dev_write(env, data); }

JNIEXPORT jbyteArray M(Read)(JNIEnv *env, jobject self) {
  char b[4096];
  return dev_read(env, b, sizeof b);
}

JNIEXPORT jbyteArray M(IoCtrl)(JNIEnv *env, jobject self, jint code, jbyteArray data) {
  char b[4096] = {0};
  jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
  if (dev < 0 || n > (jsize)sizeof b) return NULL;
  if (n) (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)b);
  if (ioctl(dev, (unsigned long)(unsigned)code, b) < 0) return NULL;
  jbyteArray r = (*env)->NewByteArray(env, n);
  if (r) (*env)->SetByteArrayRegion(env, r, 0, n, (jbyte *)b);
  return r;
}
