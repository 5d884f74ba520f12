/*
 * Stand-in for libSMEventLog, the Windows event log behind
 * zaltevo.logger.windows.WindowsEventLogger: an event of severity 6 is written
 * to standard output and one of severity 3 to standard error, each marked with
 * its severity.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT void JNICALL Java_zaltevo_logger_windows_WindowsEventLogger_writeEvent(JNIEnv *env, jclass cls,
                                                                                 jstring eventText, jint destination)
{
    FILE *out = destination == 6 ? stdout : destination == 3 ? stderr : NULL;
    const char *text;
    size_t length;

    if (out == NULL)
        return;
    text = (*env)->GetStringUTFChars(env, eventText, NULL);
    if (text == NULL)
        return;
    length = strlen(text);
    fprintf(out, "[EventLog %s] %s%s", destination == 6 ? "INFO" : "ERROR", text,
            length > 0 && text[length - 1] == '\n' ? "" : "\n");
    fflush(out);
    (*env)->ReleaseStringUTFChars(env, eventText, text);
}
