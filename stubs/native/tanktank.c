/* Stand-in for the game engine library libtanktank (the C++ engine is not rebuilt).
 * Every native is a no-op that records what it was told as the System property
 * "tanktank.<Class>.<method>", so a run can read it back; the role getters answer for a stand-in player. */
#include <jni.h>
#include <stdio.h>

static void record(JNIEnv *env, const char *name, const char *args) {
  char key[128];
  snprintf(key, sizeof key, "tanktank.%s", name);
  jclass sys = (*env)->FindClass(env, "java/lang/System");
  jmethodID set = (*env)->GetStaticMethodID(env, sys, "setProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
  (*env)->CallStaticObjectMethod(env, sys, set, (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, args));
}

static void recordString(JNIEnv *env, const char *name, jstring s, int n) {
  char args[512];
  const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
  snprintf(args, sizeof args, "%s,%d", c ? c : "null", n);
  if (c) (*env)->ReleaseStringUTFChars(env, s, c);
  record(env, name, args);
}

#define NOARGS(cls, pkg, m) \
  JNIEXPORT void JNICALL Java_com_minolio_fishparty_##pkg##_##m(JNIEnv *env, jobject o) { record(env, #cls "." #m, ""); }
#define INTARG(cls, pkg, m) \
  JNIEXPORT void JNICALL Java_com_minolio_fishparty_##pkg##_##m(JNIEnv *env, jclass c, jint v) { \
    char a[16]; snprintf(a, sizeof a, "%d", v); record(env, #cls "." #m, a); }
#define GETTER(sym, m, value) \
  JNIEXPORT jstring JNICALL Java_com_minolio_fishparty_Game_##sym(JNIEnv *env, jclass c) { \
    record(env, "Game." m, ""); return (*env)->NewStringUTF(env, value); }

NOARGS(ResLoader, ResLoader, nativeInit)
NOARGS(GameRenderer, GameRenderer, onKeyboardFinish)
NOARGS(GameRenderer, GameRenderer, nativeInit)
NOARGS(GameRenderer, GameRenderer, nativeDestroy)
NOARGS(GameRenderer, GameRenderer, nativeRender)
NOARGS(GameRenderer, GameRenderer, nativeSetLostContext)
NOARGS(AndroidFontRenderer, AndroidFontRenderer, nativeInit)
NOARGS(Game, Game, nativeInit)
NOARGS(Game, Game, nativeUpdateSeastarPlus)
NOARGS(Game, Game, nativeShowModeGarageExitdlg)
NOARGS(Game, Game, nativeCloseSDKRechargePage)
NOARGS(Game, Game, EndRecordVedio)
INTARG(Game, Game, nativeSetWeiBoLoginInterrupt)
INTARG(Game, Game, nativeLogoutOrExitGame)

JNIEXPORT void JNICALL Java_com_minolio_fishparty_ResLoader_NativeOnLoadResource(JNIEnv *env, jclass c, jobject fd, jint off, jint len) {
  char a[32]; snprintf(a, sizeof a, "%d,%d", off, len); record(env, "ResLoader.NativeOnLoadResource", a);
}

JNIEXPORT void JNICALL Java_com_minolio_fishparty_GameRenderer_nativeStart(JNIEnv *env, jclass c, jint lang, jint w, jint h, jint theme) {
  char a[64]; snprintf(a, sizeof a, "%d,%d,%d,%d", lang, w, h, theme); record(env, "GameRenderer.nativeStart", a);
}

JNIEXPORT void JNICALL Java_com_minolio_fishparty_GameRenderer_nativeResize(JNIEnv *env, jclass c, jint w, jint h) {
  char a[32]; snprintf(a, sizeof a, "%d,%d", w, h); record(env, "GameRenderer.nativeResize", a);
}

JNIEXPORT void JNICALL Java_com_minolio_fishparty_Game_nativeSetInviterUser(JNIEnv *env, jclass c, jstring uid, jint room) {
  recordString(env, "Game.nativeSetInviterUser", uid, room);
}

JNIEXPORT void JNICALL Java_com_minolio_fishparty_Game_nativeLoginWeiBoSdkCallback(JNIEnv *env, jclass c, jint sns, jint result, jstring param) {
  char a[600];
  const char *p = param ? (*env)->GetStringUTFChars(env, param, NULL) : NULL;
  snprintf(a, sizeof a, "%d,%d,%s", sns, result, p ? p : "null");
  if (p) (*env)->ReleaseStringUTFChars(env, param, p);
  record(env, "Game.nativeLoginWeiBoSdkCallback", a);
}

/* The stand-in player. */
GETTER(getUserName, "getUserName", "Player1")
GETTER(getUserLevel, "getUserLevel", "12")
GETTER(getUserId_12, "getUserId_2", "10001")
GETTER(GetDbIdentity, "GetDbIdentity", "1")
GETTER(getUserCash, "getUserCash", "300")
GETTER(getUserVip, "getUserVip", "2")
GETTER(getUserGuildName, "getUserGuildName", "")
GETTER(getRegisterTime, "getRegisterTime", "1700000000")
