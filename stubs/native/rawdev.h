/* Shared by the stand-in native libraries NativeUsb and NativeBle (not the real ones): one device
 * path per process, opened raw, written and read. */
#include <jni.h>
#include <fcntl.h>
#include <poll.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

static int dev = -1;       /* one device per process */

/* Opens path raw; on success its text is copied into name (size bytes) when name is given. */
static jint dev_open(JNIEnv *env, jstring path, char *name, size_t size) {
  if (dev >= 0) return -2;
  if (!path) return -1;
  const char *p = (*env)->GetStringUTFChars(env, path, NULL);
  if (!p) return -1;
  int fd = open(p, O_RDWR | O_NOCTTY);
  if (fd >= 0 && name) { strncpy(name, p, size - 1); name[size - 1] = 0; }
  (*env)->ReleaseStringUTFChars(env, path, p);
  if (fd < 0) return -1;
  if (isatty(fd)) {
    struct termios t;
    if (!tcgetattr(fd, &t)) { cfmakeraw(&t); t.c_cc[VMIN] = 1; t.c_cc[VTIME] = 0; tcsetattr(fd, TCSANOW, &t); }
  }
  return dev = fd;
}

static jint dev_close(void) {
  int fd = dev;
  if (fd < 0) return -1;
  dev = -1;
  return close(fd) ? -1 : 0;
}

static jint dev_write(JNIEnv *env, jbyteArray data) {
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

/* What arrived within 50 ms, at most size bytes (read through b), or null. */
static jbyteArray dev_read(JNIEnv *env, char *b, size_t size) {
  struct pollfd p = { dev, POLLIN, 0 };
  if (dev < 0 || poll(&p, 1, 50) <= 0 || !(p.revents & POLLIN)) return NULL;
  ssize_t n = read(dev, b, size);
  if (n <= 0) return NULL;
  jbyteArray r = (*env)->NewByteArray(env, n);
  if (r) (*env)->SetByteArrayRegion(env, r, 0, n, (jbyte *)b);
  return r;
}
