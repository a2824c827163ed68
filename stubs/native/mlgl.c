/*
 * Plain stand-in for the app's native OpenGL animation renderer (libmlgl.so), which is not
 * rebuilt. It implements io.zentevan.opengl.MLOpengl's JNI functions in software:
 * nativeInit reads the RenderInfo's first image (a binary PPM file, the first ImgFile entry of
 * files), scales it to width x height and starts Debian's ffmpeg program as the encoder; each
 * nativeStep pipes that frame to ffmpeg at 25 frames a second. nativeFinalize closes the stream
 * and waits for the H.264 mp4 at output_path. The animation itself (AnimationInfo's pan and zoom,
 * the double texture kind's second image, the fades and the Collada scenes) is not drawn.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

typedef struct { int w, h; unsigned char *px; } image;

static int width, height, frames, cur, out_fd = -1;
static unsigned char *frame;
static pid_t enc_pid = -1;

#define THROW(env, code, msg) throw_jni(env, code, msg, __func__, __LINE__)

static void throw_jni(JNIEnv *env, int code, const char *msg, const char *func, int line) {
	jclass c = (*env)->FindClass(env, "io/zentevan/opengl/JNIException");
	jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(ILjava/lang/String;)V");
	jmethodID loc = (*env)->GetMethodID(env, c, "__jni_setLocation", "(Ljava/lang/String;Ljava/lang/String;I)V");
	jobject e = (*env)->NewObject(env, c, ctor, code, (*env)->NewStringUTF(env, msg));
	(*env)->CallVoidMethod(env, e, loc, (*env)->NewStringUTF(env, func), (*env)->NewStringUTF(env, __FILE__), line);
	(*env)->Throw(env, (jthrowable) e);
}

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
}

static int int_field(JNIEnv *env, jobject o, const char *name) {
	return (*env)->GetIntField(env, o, field(env, o, name, "I"));
}

static jstring string_field(JNIEnv *env, jobject o, const char *name) {
	return (jstring) (*env)->GetObjectField(env, o, field(env, o, name, "Ljava/lang/String;"));
}

static int read_ppm(const char *path, image *im) {
	FILE *f = fopen(path, "rb");
	int maxval, ok;
	im->px = NULL;
	if (!f) return -1;
	ok = fscanf(f, "P6 %d %d %d", &im->w, &im->h, &maxval) == 3 && maxval == 255
			&& im->w > 0 && im->h > 0 && fgetc(f) != EOF;
	if (ok) {
		im->px = malloc((size_t) im->w * im->h * 3);
		ok = fread(im->px, 3, (size_t) im->w * im->h, f) == (size_t) im->w * im->h;
	}
	fclose(f);
	return ok ? 0 : -1;
}

/* Stops the encoder (end of stream) and frees the job; the encoder's exit code, or -1. */
static int reset(void) {
	int st, res = -1;
	if (out_fd >= 0) close(out_fd);
	if (enc_pid > 0 && waitpid(enc_pid, &st, 0) == enc_pid && WIFEXITED(st)) res = WEXITSTATUS(st);
	free(frame);
	frame = NULL;
	out_fd = -1;
	enc_pid = -1;
	return res;
}

static int start_encoder(const char *output) {
	char size[32];
	char *argv[] = { "ffmpeg", "-y", "-hide_banner", "-loglevel", "error", "-f", "rawvideo",
			"-pix_fmt", "rgb24", "-s", size, "-r", "25", "-i", "pipe:0", "-an", "-c:v", "libx264",
			"-preset", "veryfast", "-pix_fmt", "yuv420p", (char *) output, NULL };
	posix_spawn_file_actions_t fa;
	int fds[2], res;
	snprintf(size, sizeof(size), "%dx%d", width, height);
	if (pipe2(fds, O_CLOEXEC) != 0) return -1;
	posix_spawn_file_actions_init(&fa);
	posix_spawn_file_actions_adddup2(&fa, fds[0], 0);
	res = posix_spawnp(&enc_pid, argv[0], &fa, NULL, argv, environ);
	posix_spawn_file_actions_destroy(&fa);
	close(fds[0]);
	if (res != 0) {
		enc_pid = -1;
		close(fds[1]);
		return -1;
	}
	out_fd = fds[1];
	return 0;
}

JNIEXPORT jint JNICALL Java_io_zentevan_opengl_MLOpengl_nativeInit(JNIEnv *env, jclass cls, jobject ri, jobject ai) {
	jobject files;
	jclass list_class, img_class;
	jmethodID size_m, get_m;
	jstring out;
	const char *out_path;
	image im = { 0, 0, NULL };
	int n, i, x, y, res = -1;

	reset();
	width = int_field(env, ri, "width");
	height = int_field(env, ri, "height");
	frames = int_field(env, ri, "frames");
	cur = 0;
	if (width <= 0 || height <= 0 || frames <= 0) {
		THROW(env, 1, "invalid video size or frame count");
		return -1;
	}

	files = (*env)->GetObjectField(env, ri, field(env, ri, "files", "Ljava/util/ArrayList;"));
	list_class = (*env)->FindClass(env, "java/util/List");
	img_class = (*env)->FindClass(env, "io/zentevan/opengl/filetype/ImgFile");
	size_m = (*env)->GetMethodID(env, list_class, "size", "()I");
	get_m = (*env)->GetMethodID(env, list_class, "get", "(I)Ljava/lang/Object;");
	n = files ? (*env)->CallIntMethod(env, files, size_m) : 0;
	for (i = 0; i < n; i++) {
		jobject f = (*env)->CallObjectMethod(env, files, get_m, i);
		if ((*env)->IsInstanceOf(env, f, img_class)) {
			jstring p = string_field(env, f, "path");
			const char *c = p ? (*env)->GetStringUTFChars(env, p, NULL) : NULL;
			res = c ? read_ppm(c, &im) : -1;
			if (c) (*env)->ReleaseStringUTFChars(env, p, c);
			break;
		}
	}
	if (res != 0) {
		free(im.px);
		THROW(env, 2, i < n ? "can't read image" : "no image to render");
		return -1;
	}
	/* the one frame: the image scaled to the frame */
	frame = malloc((size_t) width * height * 3);
	for (y = 0; y < height; y++)
		for (x = 0; x < width; x++)
			memcpy(frame + ((size_t) y * width + x) * 3,
					im.px + ((size_t) (y * im.h / height) * im.w + x * im.w / width) * 3, 3);
	free(im.px);

	out = string_field(env, ri, "output_path");
	out_path = out ? (*env)->GetStringUTFChars(env, out, NULL) : NULL;
	res = out_path ? start_encoder(out_path) : -1;
	if (out_path) (*env)->ReleaseStringUTFChars(env, out, out_path);
	if (res != 0) {
		reset();
		THROW(env, 4, "can't start the encoder");
		return -1;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_io_zentevan_opengl_MLOpengl_nativeStep(JNIEnv *env, jclass cls) {
	size_t len = (size_t) width * height * 3, done = 0;
	if (out_fd < 0) return -1;
	if (cur >= frames) return cur;
	while (done < len) {
		ssize_t w = write(out_fd, frame + done, len - done);
		if (w < 0 && errno == EINTR) continue;
		if (w <= 0) return -1;
		done += w;
	}
	return ++cur;
}

JNIEXPORT jint JNICALL Java_io_zentevan_opengl_MLOpengl_nativeFinalize(JNIEnv *env, jclass cls) {
	return reset();
}

JNIEXPORT jint JNICALL Java_io_zentevan_opengl_MLOpengl_curframes(JNIEnv *env, jclass cls) {
	return cur;
}
