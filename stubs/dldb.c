/* Stand-in for the DLDB native core, which can't be had here: text files under rootPath. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_io_ixratia_DLDBNative_##name
#define ARGS JNIEnv *env, jobject self, jstring rootPath, jstring key

static FILE *events, *queries;

/* Copies lines [from, from + count) of f to out and counts them all. */
static long lines(FILE *f, long from, long count, FILE *out) {
  char line[4096];
  long n = 0;
  for (rewind(f); fgets(line, sizeof line, f); n++) {
    if (out && n >= from && n < from + count) fputs(line, out);
  }
  return n;
}

static jstring text(JNIEnv *env, FILE *f, long from, long count) {
  char *buf;
  size_t size;
  FILE *out = open_memstream(&buf, &size);
  lines(f, from, count, out);
  fclose(out);
  jstring s = (*env)->NewStringUTF(env, buf);
  free(buf);
  return s;
}

FN(void, init)(ARGS, jint appId, jstring h3BaseCells, jstring technicalData, jobject callback) {
  char file[4096], log[8192];
  const char *root = (*env)->GetStringUTFChars(env, rootPath, NULL);
  snprintf(file, sizeof file, "%s/dldb.queries", root);
  queries = fopen(file, "a+");
  snprintf(file, sizeof file, "%s/dldb.events", root);
  jboolean isInstall = access(file, F_OK) != 0;
  events = fopen(file, "a+");
  (*env)->ReleaseStringUTFChars(env, rootPath, root);
  if (!callback) return;
  const char *data = (*env)->GetStringUTFChars(env, technicalData, NULL);
  snprintf(log, sizeof log, "app %d: %s with %s", appId, isInstall ? "installed" : "opened", data);
  (*env)->ReleaseStringUTFChars(env, technicalData, data);
  jmethodID onDone = (*env)->GetMethodID(
      env, (*env)->GetObjectClass(env, callback), "onDone", "(ZZLjava/lang/String;)V");
  (*env)->CallVoidMethod(env, callback, onDone, isInstall, JNI_FALSE,
      (*env)->NewStringUTF(env, log));
}

FN(jlong, heartbeat)(ARGS, jint appId, jstring technicalData) {
  return lines(events, 0, 0, NULL);
}

FN(void, addEvents)(ARGS, jdouble longitude, jdouble latitude, jfloat accuracy, jlong timeS,
    jlong offsetS, jstring experiments) {
  const char *ex = experiments ? (*env)->GetStringUTFChars(env, experiments, NULL) : "";
  fprintf(events, "%f,%f,%g,%ld,%ld,%s\n", longitude, latitude, accuracy, (long) timeS,
      (long) offsetS, ex);
  fflush(events);
  if (experiments) (*env)->ReleaseStringUTFChars(env, experiments, ex);
}

FN(void, runQueriesIfAny)(ARGS) {
  fprintf(queries, "ran queries over %ld events\n", lines(events, 0, 0, NULL));
  fflush(queries);
}

FN(void, close)(ARGS) {
  fclose(events);
  fclose(queries);
}

FN(jstring, queriesLog)(ARGS, jint port) {
  return text(env, queries, 0, 1L << 62);
}

FN(jstring, locationsLog)(ARGS, jint port, jint page, jint limit) {
  return text(env, events, (long) page * limit, limit);
}
