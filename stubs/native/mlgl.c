/*
 * Plain stand-in for the app's native OpenGL animation renderer (libmlgl.so), which is not
 * rebuilt. It implements io.zentevan.opengl.MLOpengl's JNI functions in software:
 * nativeInit reads the RenderInfo's images (binary PPM files, the ImgFile entries of files) and
 * starts Debian's ffmpeg program as the encoder; each nativeStep draws one frame of
 * width x height and pipes it to ffmpeg at 25 frames a second: for one photo a pan and zoom from
 * the AnimationInfo's initial to its final rectangle (the whole photo when no bounds are set), for
 * the double texture kind a cross-fade from the first photo to the second, faded in and out from
 * the background colour over fade_frames. nativeFinalize closes the stream and waits for the
 * H.264 mp4 at output_path. The Collada scenes (dae, dae_intro) are not drawn.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

typedef struct { int w, h; unsigned char *px; } image;

static image imgs[2];
static int nimgs, width, height, frames, cur, fade, kind, out_fd = -1;
static float rect[8], bg[3];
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

static float float_field(JNIEnv *env, jobject o, const char *name) {
	return (*env)->GetFloatField(env, o, field(env, o, name, "F"));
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
	int i, st, res = -1;
	if (out_fd >= 0) close(out_fd);
	if (enc_pid > 0 && waitpid(enc_pid, &st, 0) == enc_pid && WIFEXITED(st)) res = WEXITSTATUS(st);
	for (i = 0; i < nimgs; i++) free(imgs[i].px);
	free(frame);
	frame = NULL;
	nimgs = 0;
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
	int n, i, res;

	reset();
	width = int_field(env, ri, "width");
	height = int_field(env, ri, "height");
	frames = int_field(env, ri, "frames");
	fade = int_field(env, ri, "fade_frames");
	bg[0] = float_field(env, ri, "bg_red") * 255;
	bg[1] = float_field(env, ri, "bg_green") * 255;
	bg[2] = float_field(env, ri, "bg_blue") * 255;
	kind = int_field(env, ai, "animator_kind");
	rect[0] = float_field(env, ai, "ix0"); rect[1] = float_field(env, ai, "iy0");
	rect[2] = float_field(env, ai, "ix1"); rect[3] = float_field(env, ai, "iy1");
	rect[4] = float_field(env, ai, "fx0"); rect[5] = float_field(env, ai, "fy0");
	rect[6] = float_field(env, ai, "fx1"); rect[7] = float_field(env, ai, "fy1");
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
	for (i = 0; i < n && nimgs < 2; i++) {
		jobject f = (*env)->CallObjectMethod(env, files, get_m, i);
		if ((*env)->IsInstanceOf(env, f, img_class)) {
			jstring p = string_field(env, f, "path");
			const char *c = p ? (*env)->GetStringUTFChars(env, p, NULL) : NULL;
			res = c ? read_ppm(c, &imgs[nimgs]) : -1;
			if (c) (*env)->ReleaseStringUTFChars(env, p, c);
			nimgs++;
			if (res != 0) {
				reset();
				THROW(env, 2, "can't read image");
				return -1;
			}
		}
	}
	if (nimgs == 0) {
		THROW(env, 3, "no image to render");
		return -1;
	}

	out = string_field(env, ri, "output_path");
	out_path = out ? (*env)->GetStringUTFChars(env, out, NULL) : NULL;
	res = out_path ? start_encoder(out_path) : -1;
	if (out_path) (*env)->ReleaseStringUTFChars(env, out, out_path);
	if (res != 0) {
		reset();
		THROW(env, 4, "can't start the encoder");
		return -1;
	}
	frame = malloc((size_t) width * height * 3);
	return 0;
}

/* Blends the part (x0,y0)-(x1,y1) of the image, scaled to cover the frame and centred, over the
 * frame with weight a; points outside the image take the background colour. */
static void draw(const image *im, float x0, float y0, float x1, float y1, float a) {
	float sw = width / (x1 - x0), sh = height / (y1 - y0), s = sw > sh ? sw : sh;
	float cx = (x0 + x1) / 2, cy = (y0 + y1) / 2;
	int x, y, c;
	for (y = 0; y < height; y++) {
		float fy = cy + (y + 0.5f - height / 2.0f) / s;
		int sy = fy < 0 ? -1 : (int) fy;
		for (x = 0; x < width; x++) {
			float fx = cx + (x + 0.5f - width / 2.0f) / s;
			int sx = fx < 0 ? -1 : (int) fx;
			unsigned char *d = frame + ((size_t) y * width + x) * 3;
			for (c = 0; c < 3; c++) {
				float v = (sx >= 0 && sy >= 0 && sx < im->w && sy < im->h)
						? im->px[((size_t) sy * im->w + sx) * 3 + c] : bg[c];
				d[c] = (unsigned char) (d[c] * (1 - a) + v * a + 0.5f);
			}
		}
	}
}

JNIEXPORT jint JNICALL Java_io_zentevan_opengl_MLOpengl_nativeStep(JNIEnv *env, jclass cls) {
	float t, k = 1;
	size_t i, len = (size_t) width * height * 3, done = 0;
	if (out_fd < 0) return -1;
	if (cur >= frames) return cur;
	t = frames > 1 ? (float) cur / (frames - 1) : 0;
	if (kind == 1 && nimgs == 2) {
		draw(&imgs[0], 0, 0, imgs[0].w, imgs[0].h, 1);
		draw(&imgs[1], 0, 0, imgs[1].w, imgs[1].h, t);
	} else if (rect[2] > rect[0] && rect[3] > rect[1] && rect[6] > rect[4] && rect[7] > rect[5]) {
		draw(&imgs[0], rect[0] + (rect[4] - rect[0]) * t, rect[1] + (rect[5] - rect[1]) * t,
				rect[2] + (rect[6] - rect[2]) * t, rect[3] + (rect[7] - rect[3]) * t, 1);
	} else {
		draw(&imgs[0], 0, 0, imgs[0].w, imgs[0].h, 1);
	}
	if (fade > 0) {
		float in = (cur + 1) / (float) fade, out = (frames - cur) / (float) fade;
		k = in < out ? in : out;
	}
	if (k < 1) {
		for (i = 0; i < len; i++) frame[i] = (unsigned char) (frame[i] * k + bg[i % 3] * (1 - k) + 0.5f);
	}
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
