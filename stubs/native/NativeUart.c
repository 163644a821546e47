/* Small stand-in for the NativeUart native library that the library loads; not the real one. */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t rate(int b) {
  switch (b) {
  case 9600: return B9600; case 19200: return B19200; case 38400: return B38400;
  case 57600: return B57600; case 115200: return B115200; case 230400: return B230400;
  case 460800: return B460800; case 500000: return B500000; case 576000: return B576000;
  case 921600: return B921600; default: return 0;
  }
}

JNIEXPORT jobject JNICALL Java_com_jalrator_rfidlib_port_uart_NativeUart_open(JNIEnv *env, jclass c, jstring path, jint baud, jint flags) {
  if (!path) return NULL;
  const char *p = (*env)->GetStringUTFChars(env, path, NULL);
  if (!p) return NULL;
  int fd = open(p, O_RDWR | O_NOCTTY | flags);
  (*env)->ReleaseStringUTFChars(env, path, p);
  if (fd < 0) return NULL;
  if (isatty(fd)) {
    struct termios t;
    speed_t s = rate(baud);
    if (tcgetattr(fd, &t)) { close(fd); return NULL; }
    cfmakeraw(&t);
    if (s) { cfsetispeed(&t, s); cfsetospeed(&t, s); }
    t.c_cc[VMIN] = 1; t.c_cc[VTIME] = 0;
    if (tcsetattr(fd, TCSANOW, &t)) { close(fd); return NULL; }
  }
  jclass k = (*env)->FindClass(env, "java/io/FileDescriptor");
  jmethodID init = k ? (*env)->GetMethodID(env, k, "<init>", "()V") : NULL;
  jfieldID f = k ? (*env)->GetFieldID(env, k, "fd", "I") : NULL;
  jobject o = init && f ? (*env)->NewObject(env, k, init) : NULL;
  if (!o) { close(fd); return NULL; }
  (*env)->SetIntField(env, o, f, fd);
  return o;
}

JNIEXPORT void JNICALL Java_com_jalrator_rfidlib_port_uart_NativeUart_close(JNIEnv *env, jclass c, jobject o) {
  if (!o) return;
  jclass k = (*env)->GetObjectClass(env, o);
  jfieldID f = (*env)->GetFieldID(env, k, "fd", "I");
  if (!f) return;
  int fd = (*env)->GetIntField(env, o, f);
  if (fd >= 0) close(fd);
  (*env)->SetIntField(env, o, f, -1);
}
