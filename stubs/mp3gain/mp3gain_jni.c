/*
 * Stand-in for the Mp3Gain library that player/Normalizer loads: normalize(file, undo) hands the
 * work to Debian's mp3gain program, which applies the track gain to the MP3 in place (-r) or
 * undoes it from the stored undo tag (-u).
 */
#include <jni.h>
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT void JNICALL Java_com_prirolix_tunestar_player_Normalizer_normalize(JNIEnv *env, jclass cls,
        jstring filename, jint undo)
{
    const char *path = (*env)->GetStringUTFChars(env, filename, 0);
    char *argv[] = { "mp3gain", "-q", "-c", undo ? "-u" : "-r", (char *) path, 0 };
    pid_t pid;
    int status;

    if (posix_spawnp(&pid, "mp3gain", 0, 0, argv, environ) == 0)
        waitpid(pid, &status, 0);
    (*env)->ReleaseStringUTFChars(env, filename, path);
}
