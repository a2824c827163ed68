/*
 * Plain stand-in for the app's native ffmpeg library (libffmpeg.so), which is not rebuilt.
 * It implements the JNI functions of com.obvotra.ffmpeg.Muxing and CmdLine by running Debian's
 * ffmpeg and ffprobe programs (found on PATH) in a child process.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

/* Runs argv[0] with stdin from /dev/null; when out_fd is not NULL, stdout goes to a pipe whose
 * read end is stored there. Returns the child's pid, or -1. */
static pid_t spawn(char **argv, int *out_fd) {
	posix_spawn_file_actions_t fa;
	int fds[2];
	pid_t pid;
	posix_spawn_file_actions_init(&fa);
	posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
	if (out_fd) {
		if (pipe2(fds, O_CLOEXEC) != 0) return -1;
		posix_spawn_file_actions_adddup2(&fa, fds[1], 1);
	}
	if (posix_spawnp(&pid, argv[0], &fa, NULL, argv, environ) != 0) pid = -1;
	posix_spawn_file_actions_destroy(&fa);
	if (out_fd) {
		close(fds[1]);
		if (pid < 0) close(fds[0]);
		else *out_fd = fds[0];
	}
	return pid;
}

static int wait_exit(pid_t pid) {
	int st;
	if (pid < 0 || waitpid(pid, &st, 0) < 0) return -1;
	return WIFEXITED(st) ? WEXITSTATUS(st) : -1;
}

/* The media duration in whole seconds, or -1 if ffprobe can't read the file. */
JNIEXPORT jint JNICALL Java_com_obvotra_ffmpeg_Muxing_getAudioVideoDuration(JNIEnv *env, jclass cls, jstring path) {
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	char *argv[] = { "ffprobe", "-v", "error", "-show_entries", "format=duration",
			"-of", "default=noprint_wrappers=1:nokey=1", (char *) p, NULL };
	char buf[64];
	int fd, n = 0, r;
	pid_t pid = spawn(argv, &fd);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (pid < 0) return -1;
	while (n < (int) sizeof(buf) - 1 && (r = read(fd, buf + n, sizeof(buf) - 1 - n)) > 0) n += r;
	buf[n] = 0;
	close(fd);
	if (wait_exit(pid) != 0 || n == 0 || buf[0] < '0' || buf[0] > '9') return -1;
	return (jint) atof(buf);
}

/* Runs "ffmpeg <args>" and returns its exit code. */
JNIEXPORT jint JNICALL Java_com_obvotra_ffmpeg_CmdLine_run(JNIEnv *env, jobject obj, jobjectArray args) {
	static const char *head[] = { "ffmpeg", "-hide_banner", "-loglevel", "error", "-nostdin" };
	int nh = sizeof(head) / sizeof(head[0]);
	int n = (*env)->GetArrayLength(env, args), i, res;
	char **argv = calloc(nh + n + 1, sizeof(char *));
	for (i = 0; i < nh; i++) argv[i] = strdup(head[i]);
	for (i = 0; i < n; i++) {
		jstring s = (jstring) (*env)->GetObjectArrayElement(env, args, i);
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		argv[nh + i] = strdup(c);
		(*env)->ReleaseStringUTFChars(env, s, c);
		(*env)->DeleteLocalRef(env, s);
	}
	res = wait_exit(spawn(argv, NULL));
	for (i = 0; i < nh + n; i++) free(argv[i]);
	free(argv);
	return res;
}
