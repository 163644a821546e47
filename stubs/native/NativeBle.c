/* Small stand-in for the NativeBle native library (the Bluetooth stack) that the BLE port loads; not
 * the real one. The address is taken as a device path, opened raw; a read returns at most 20 bytes,
 * as one notification does. */
#include "rawdev.h"

#define M(n) JNICALL Java_com_jalrator_rfidlib_port_ble_NativeBle_##n

JNIEXPORT jint M(Open)(JNIEnv *env, jobject self, jstring address) { return dev_open(env, address, NULL, 0); }

JNIEXPORT jint M(Close)(JNIEnv *env, jobject self) { return dev_close(); }

JNIEXPORT jint M(Write)(JNIEnv *env, jobject self, jbyteArray data) { return dev_write(env, data); }

JNIEXPORT jbyteArray M(Read)(JNIEnv *env, jobject self) {
  char b[20];
  return dev_read(env, b, sizeof b);
}
