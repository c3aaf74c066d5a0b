/* Stand-in for the game engine's config library libtankconf (the C++ engine is not rebuilt).
 * getGameConfig reads conf.bin through ResLoader.loadResourceInfo and the descriptor it hands out. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

JNIEXPORT void JNICALL Java_com_minolio_fishparty_update_NdkUpdateActivity_nativeInit(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_com_minolio_fishparty_update_ResLoaderGameConf_nativeInit(JNIEnv *env, jclass cls) {}

JNIEXPORT jstring JNICALL Java_com_minolio_fishparty_update_NdkUpdateActivity_getGameConfig(JNIEnv *env, jobject self) {
  jclass loader = (*env)->FindClass(env, "com/minolio/fishparty/ResLoader");
  jmethodID load = (*env)->GetStaticMethodID(env, loader, "loadResourceInfo", "(Ljava/lang/String;)I");
  if ((*env)->CallStaticIntMethod(env, loader, load, (*env)->NewStringUTF(env, "conf.bin")) != 1)
    return (*env)->NewStringUTF(env, "");
  jobject fdObj = (*env)->CallStaticObjectMethod(env, loader,
      (*env)->GetStaticMethodID(env, loader, "getFileDescriptor", "()Ljava/io/FileDescriptor;"));
  jint off = (*env)->CallStaticIntMethod(env, loader, (*env)->GetStaticMethodID(env, loader, "getFileOffset", "()I"));
  jint len = (*env)->CallStaticIntMethod(env, loader, (*env)->GetStaticMethodID(env, loader, "getFileLength", "()I"));
  jclass fdCls = (*env)->GetObjectClass(env, fdObj);
  jfieldID field = (*env)->GetFieldID(env, fdCls, "descriptor", "I"); /* Android */
  if (field == NULL) {
    (*env)->ExceptionClear(env);
    field = (*env)->GetFieldID(env, fdCls, "fd", "I"); /* host JDK */
  }
  int fd = (*env)->GetIntField(env, fdObj, field);
  char *buf = malloc(len + 1);
  ssize_t n = pread(fd, buf, len, off);
  if (n < 0) n = 0;
  while (n > 0 && (buf[n - 1] == '\n' || buf[n - 1] == '\r' || buf[n - 1] == ' ')) n--;
  buf[n] = 0;
  jstring text = (*env)->NewStringUTF(env, buf);
  free(buf);
  return text;
}
