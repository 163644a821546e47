/* Small stand-in for the NativeBle native library (the Bluetooth stack) that the BLE port loads; not
 * the real one. The address is taken as a device path, opened raw; a read returns at most 20 bytes,
 * as one notification does. */
#include <jni.h>
#include <fcntl.h>
#include <poll.h>
#include <termios.h>
#include <unistd.h>

static int dev = -1;       /* one link per process */

#define M(n) JNICALL Java_com_jalrator_rfidlib_port_ble_NativeBle_##n

JNIEXPORT jint M(Open)(JNIEnv *env, jobject self, jstring address) {
  if (dev >= 0) return -2;
  if (!address) return -1;
  const char *p = (*env)->GetStringUTFChars(env, address, NULL);
  if (!p) return -1;
  int fd = open(p, O_RDWR | O_NOCTTY);
  (*env)->ReleaseStringUTFChars(env, address, p);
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
  char b[20];
  struct pollfd p = { dev, POLLIN, 0 };
  if (dev < 0 || poll(&p, 1, 50) <= 0 || !(p.revents & POLLIN)) return NULL;
  ssize_t n = read(dev, b, sizeof b);
  if (n <= 0) return NULL;
  jbyteArray r = (*env)->NewByteArray(env, n);
  if (r) (*env)->SetByteArrayRegion(env, r, 0, n, (jbyte *)b);
  return r;
}
