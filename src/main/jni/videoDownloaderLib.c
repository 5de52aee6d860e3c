/*
 * videoDownloaderLib: the natives that utils declares and the app calls.
 * Pages are fetched by calling back into VideoUint.getInputStreamFromUrl, and links are decoded
 * with utils.decodeHTML, so the Java side keeps its own network and decoding rules.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char *FMT_MAP = "\"url_encoded_fmt_stream_map\": \"";

/* Returns the page text as a Java string, or NULL with the Java exception left pending. */
static jstring fetchPage(JNIEnv *env, jstring url)
{
	jclass unit = (*env)->FindClass(env, "com/landeza/tubetomp3/VideoUint");
	if (unit == NULL)
		return NULL;
	jmethodID get = (*env)->GetStaticMethodID(env, unit, "getInputStreamFromUrl", "(Ljava/lang/String;)Ljava/lang/String;");
	if (get == NULL)
		return NULL;
	return (jstring) (*env)->CallStaticObjectMethod(env, unit, get, url);
}

/* Copies a Java string into a new C string; NULL when it is null or memory is short. */
static char *toC(JNIEnv *env, jstring str)
{
	if (str == NULL)
		return NULL;
	const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
	if (chars == NULL)
		return NULL;
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, str, chars);
	return copy;
}

/* Hands the first len bytes of encoded to utils.decodeHTML and returns its result. */
static jstring decode(JNIEnv *env, const char *encoded, size_t len)
{
	char *part = strndup(encoded, len);
	if (part == NULL)
		return NULL;
	jstring value = (*env)->NewStringUTF(env, part);
	free(part);
	if (value == NULL)
		return NULL;
	jclass utils = (*env)->FindClass(env, "com/landeza/tubetomp3/utils");
	if (utils == NULL)
		return NULL;
	jmethodID dec = (*env)->GetStaticMethodID(env, utils, "decodeHTML", "(Ljava/lang/String;)Ljava/lang/String;");
	if (dec == NULL)
		return NULL;
	return (jstring) (*env)->CallStaticObjectMethod(env, utils, dec, value);
}

JNIEXPORT jstring JNICALL Java_com_landeza_tubetomp3_utils_getSourceFromPage(JNIEnv *env, jclass cls, jstring url)
{
	return fetchPage(env, url);
}

/* Finds the entry of the format map whose itag is mode and returns its decoded url, or "Fail". */
JNIEXPORT jstring JNICALL Java_com_landeza_tubetomp3_utils_getVideoLinkFromYoutube(JNIEnv *env, jclass cls, jstring url, jint mode)
{
	jstring page = fetchPage(env, url);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	char *src = toC(env, page);
	jstring result = NULL;
	char *map = src ? strstr(src, FMT_MAP) : NULL;
	if (map != NULL) {
		map += strlen(FMT_MAP);
		char *close = strchr(map, '"');
		if (close != NULL)
			*close = '\0';
		char wanted[24];
		snprintf(wanted, sizeof wanted, "itag=%d", (int) mode);
		char *entrySave = NULL;
		for (char *entry = strtok_r(map, ",", &entrySave); entry != NULL && result == NULL; entry = strtok_r(NULL, ",", &entrySave)) {
			const char *link = NULL;
			int found = 0;
			char *paramSave = NULL;
			for (char *param = strtok_r(entry, "&", &paramSave); param != NULL; param = strtok_r(NULL, "&", &paramSave)) {
				if (strcmp(param, wanted) == 0)
					found = 1;
				else if (strncmp(param, "url=", 4) == 0)
					link = param + 4;
			}
			if (found && link != NULL)
				result = decode(env, link, strlen(link));
		}
	}
	free(src);
	if (result == NULL && !(*env)->ExceptionCheck(env))
		result = (*env)->NewStringUTF(env, "Fail");
	return result;
}

/* Returns the decoded mediaURL of the page, ended by '&' or '"', or "" when there is none. */
JNIEXPORT jstring JNICALL Java_com_landeza_tubetomp3_utils_getVideoLinkFromPage(JNIEnv *env, jclass cls, jstring url)
{
	jstring page = fetchPage(env, url);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	char *src = toC(env, page);
	jstring result = NULL;
	char *media = src ? strstr(src, "mediaURL=") : NULL;
	if (media != NULL) {
		media += strlen("mediaURL=");
		result = decode(env, media, strcspn(media, "&\""));
	}
	free(src);
	if (result == NULL && !(*env)->ExceptionCheck(env))
		result = (*env)->NewStringUTF(env, "");
	return result;
}
