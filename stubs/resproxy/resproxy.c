/*
 * Stand-in for libresproxy, the native engine of com.evrivio.resproxy.ResProxy (CDN index sync).
 * Each native method of ResProxy is handed through JNI to the static method of the same job in
 * resproxy.ResProxyEngine, the Java stand-in of the engine; the CDN node list is read here from
 * the ResProxy.CDNItem fields, as the engine would.
 */
#include <jni.h>

#define PROXY "Lcom/evrivio/resproxy/ResProxy;"
#define STR "Ljava/lang/String;"

static jclass engine(JNIEnv *env)
{
    return (*env)->FindClass(env, "resproxy/ResProxyEngine");
}

/* Finds the engine's static method, or leaves the Java exception pending and answers NULL. */
static jmethodID method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = engine(env);
    if (*cls == NULL) {
        return NULL;
    }
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

static jobjectArray cdnField(JNIEnv *env, jobjectArray servers, const char *name)
{
    jsize n = servers == NULL ? 0 : (*env)->GetArrayLength(env, servers);
    jobjectArray out = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (jsize i = 0; i < n; i++) {
        jobject item = (*env)->GetObjectArrayElement(env, servers, i);
        jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, item), name, STR);
        (*env)->SetObjectArrayElement(env, out, i, (*env)->GetObjectField(env, item, f));
        (*env)->DeleteLocalRef(env, item);
    }
    return out;
}

static jlongArray cdnPriorities(JNIEnv *env, jobjectArray servers)
{
    jsize n = servers == NULL ? 0 : (*env)->GetArrayLength(env, servers);
    jlongArray out = (*env)->NewLongArray(env, n);
    for (jsize i = 0; i < n; i++) {
        jobject item = (*env)->GetObjectArrayElement(env, servers, i);
        jlong priority = (*env)->GetLongField(env, item, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, item), "priority", "J"));
        (*env)->SetLongArrayRegion(env, out, i, 1, &priority);
        (*env)->DeleteLocalRef(env, item);
    }
    return out;
}

JNIEXPORT jboolean JNICALL Java_com_evrivio_resproxy_ResProxy_NativeStart(JNIEnv *env, jobject self,
        jstring baseUrl, jstring region, jobjectArray servers, jstring cachePath, jstring pvCacheDir,
        jobject assets, jobject context, jstring initialCacheTxt)
{
    jclass c;
    jmethodID m = method(env, &c, "start", "(" PROXY STR STR "[" STR "[" STR "[J[" STR STR STR
            "Landroid/content/res/AssetManager;Landroid/content/Context;" STR ")Z");
    if (m == NULL) {
        return JNI_FALSE;
    }
    jobjectArray urls = cdnField(env, servers, "url");
    jobjectArray regions = cdnField(env, servers, "region");
    jobjectArray biases = cdnField(env, servers, "cdnPathBias");
    return (*env)->CallStaticBooleanMethod(env, c, m, self, baseUrl, region, urls, regions, cdnPriorities(env, servers), biases, cachePath,
            pvCacheDir, assets, context, initialCacheTxt);
}

JNIEXPORT jboolean JNICALL Java_com_evrivio_resproxy_ResProxy_BeginProcessResRequest(JNIEnv *env, jobject self,
        jstring indexName, jstring resName, jobject stream)
{
    jclass c;
    jmethodID m = method(env, &c, "beginProcessResRequest", "(" PROXY STR STR "Lcom/evrivio/resproxy/URLResponseStream;)Z");
    if (m == NULL) {
        return JNI_FALSE;
    }
    return (*env)->CallStaticBooleanMethod(env, c, m, self, indexName, resName, stream);
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_NativeDetectUpdate(JNIEnv *env, jobject self,
        jstring indexName, jobject callback)
{
    jclass c;
    jmethodID m = method(env, &c, "detectUpdate", "(" PROXY STR "Lcom/evrivio/resproxy/DetectUpdateCallback;)V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, c, m, self, indexName, callback);
    }
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_Preload(JNIEnv *env, jobject self,
        jstring indexName, jobject callback)
{
    jclass c;
    jmethodID m = method(env, &c, "preload", "(" PROXY STR "Lcom/evrivio/resproxy/PreloadCallback;)V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, c, m, self, indexName, callback);
    }
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_PreloadRes(JNIEnv *env, jobject self,
        jstring indexName, jstring pathName, jobject callback)
{
    jclass c;
    jmethodID m = method(env, &c, "preloadRes", "(" PROXY STR STR "Lcom/evrivio/resproxy/PreloadCallback;)V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, c, m, self, indexName, pathName, callback);
    }
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_NativeManageStorage(JNIEnv *env, jobject self,
        jobjectArray indexes, jboolean is2G3G, jobject callback)
{
    jclass c;
    jmethodID m = method(env, &c, "manageStorage", "(" PROXY "[" STR "ZLcom/evrivio/resproxy/StorageSizeCallback;)V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, c, m, self, indexes, is2G3G, callback);
    }
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DeleteCachedRes(JNIEnv *env, jobject self,
        jstring indexName, jstring versionHash)
{
    jclass c;
    jmethodID m = method(env, &c, "deleteCachedRes", "(" PROXY STR STR ")V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, c, m, self, indexName, versionHash);
    }
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DownloadProgress(JNIEnv *env, jobject self,
        jint ctxID, jint downloadedLen, jint totalLen, jint lastRecvedChunkLen)
{
    jclass c;
    jmethodID m = method(env, &c, "downloadProgress", "(" PROXY "IIII)V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, c, m, self, ctxID, downloadedLen, totalLen, lastRecvedChunkLen);
    }
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_DownloadComplete(JNIEnv *env, jobject self,
        jint ctxID, jint errCode, jint downloadedLen)
{
    jclass c;
    jmethodID m = method(env, &c, "downloadComplete", "(" PROXY "III)V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, c, m, self, ctxID, errCode, downloadedLen);
    }
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_RunOnWorkerThreadCB(JNIEnv *env, jobject self, jlong obj)
{
    jclass c;
    jmethodID m = method(env, &c, "runOnWorkerThreadCB", "(" PROXY "J)V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, c, m, self, obj);
    }
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_NativeAssetPackProgress(JNIEnv *env, jobject self,
        jstring assetPackName, jint downloadedLen, jint totalLen)
{
    jclass c;
    jmethodID m = method(env, &c, "assetPackProgress", "(" PROXY STR "II)V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, c, m, self, assetPackName, downloadedLen, totalLen);
    }
}

JNIEXPORT void JNICALL Java_com_evrivio_resproxy_ResProxy_NativeAssetPackComplete(JNIEnv *env, jobject self,
        jstring assetPackName, jint errCode, jstring localPath)
{
    jclass c;
    jmethodID m = method(env, &c, "assetPackComplete", "(" PROXY STR "I" STR ")V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, c, m, self, assetPackName, errCode, localPath);
    }
}
