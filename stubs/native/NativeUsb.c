/* Small stand-in for the NativeUsb native library that the library loads; not the real one. */
#include <jni.h>
#include <fcntl.h>
#include <poll.h>
#include <string.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

static int dev = -1;       /* one device per process */
static char name[4096];    /* path of the device last opened */

#define M(n) JNICALL Java_com_jalrator_rfidlib_port_usb_NativeUsb_##n

JNIEXPORT jint M(Open)(JNIEnv *env, jobject self, jstring path) {
  if (dev >= 0) return -2;
  if (!path) return -1;
  const char *p = (*env)->GetStringUTFChars(env, path, NULL);
  if (!p) return -1;
  int fd = open(p, O_RDWR | O_NOCTTY);
  if (fd >= 0) { strncpy(name, p, sizeof name - 1); name[sizeof name - 1] = 0; }
  (*env)->ReleaseStringUTFChars(env, path, p);
  if (fd < 0) return -1;
  if (isatty(fd)) {
    struct termios t;
    if (!tcgetattr(fd, &t)) { cfmakeraw(&t); t.c_cc[VMIN] = 1; t.c_cc[VTIME] = 0; tcsetattr(fd, TCSANOW, &t); }
  }
  return dev = fd;
}

JNIEXPORT jint M(Close)(JNIEnv *env, jobject self) {
  int fd = dev;
  if (fd < 0) return -1;
  dev = -1;
  return close(fd) ? -1 : 0;
}

JNIEXPORT jboolean M(IsOpened)(JNIEnv *env, jobject self) { return dev >= 0; }

JNIEXPORT jstring M(GetName)(JNIEnv *env, jobject self, jint timeout) {
  return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jint M(Write)(JNIEnv *env, jobject self, jbyteArray data) {
  if (dev < 0 || !data) return -1;
  jsize n = (*env)->GetArrayLength(env, data), done = 0;
  jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
  if (!b) return -1;
  while (done < n) {
    ssize_t w = write(dev, b + done, n - done);
    if (w <= 0) { done = -1; break; }
    done += w;
  }
  (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
  return done;
}

JNIEXPORT jbyteArray M(Read)(JNIEnv *env, jobject self) {
  char b[4096];
  struct pollfd p = { dev, POLLIN, 0 };
  if (dev < 0 || poll(&p, 1, 50) <= 0 || !(p.revents & POLLIN)) return NULL;
  ssize_t n = read(dev, b, sizeof b);
  if (n <= 0) return NULL;
  jbyteArray r = (*env)->NewByteArray(env, n);
  if (r) (*env)->SetByteArrayRegion(env, r, 0, n, (jbyte *)b);
  return r;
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
