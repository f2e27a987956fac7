/*
 * libserial_port: the native part of com.dortarix.serialport.SerialPort.
 * open() sets a serial device raw at a baud rate and hands its descriptor to Java, close() closes
 * it, setControl() and setPower() send the X2's power-control ioctls to its power-control node.
 * Messages go to android.util.Log under the Java side's tag.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

#define TAG "serial_port"
#define POWER_CTRL_NODE "/dev/ext_uart_ctrl" /* the X2's power-control node */
#define LOG_DEBUG 3
#define LOG_ERROR 6

static void log_print(JNIEnv *env, int priority, const char *fmt, ...)
{
	char msg[256];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(msg, sizeof msg, fmt, ap);
	va_end(ap);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID println = log ? (*env)->GetStaticMethodID(env, log, "println",
			"(ILjava/lang/String;Ljava/lang/String;)I") : NULL;
	if (println == NULL) {
		(*env)->ExceptionClear(env);
		fprintf(stderr, "%s: %s\n", TAG, msg);
		return;
	}
	(*env)->CallStaticIntMethod(env, log, println, priority,
			(*env)->NewStringUTF(env, TAG), (*env)->NewStringUTF(env, msg));
}

static speed_t get_baudrate(jint baudrate)
{
	static const struct { jint rate; speed_t speed; } rates[] = {
		{0, B0}, {50, B50}, {75, B75}, {110, B110}, {134, B134}, {150, B150}, {200, B200},
		{300, B300}, {600, B600}, {1200, B1200}, {1800, B1800}, {2400, B2400},
		{4800, B4800}, {9600, B9600}, {19200, B19200}, {38400, B38400}, {57600, B57600},
		{115200, B115200}, {230400, B230400}, {460800, B460800}, {500000, B500000},
		{576000, B576000}, {921600, B921600}, {1000000, B1000000}, {1152000, B1152000},
		{1500000, B1500000}, {2000000, B2000000}, {2500000, B2500000},
		{3000000, B3000000}, {3500000, B3500000}, {4000000, B4000000},
	};
	for (size_t i = 0; i < sizeof rates / sizeof rates[0]; i++)
		if (rates[i].rate == baudrate)
			return rates[i].speed;
	return (speed_t) -1;
}

/* The int field of java.io.FileDescriptor: "descriptor" on Android, "fd" on the JDK. */
static jfieldID descriptor_field(JNIEnv *env, jclass cls)
{
	jfieldID field = (*env)->GetFieldID(env, cls, "descriptor", "I");
	if (field == NULL) {
		(*env)->ExceptionClear(env);
		field = (*env)->GetFieldID(env, cls, "fd", "I");
	}
	return field;
}

JNIEXPORT jobject JNICALL
Java_com_dortarix_serialport_SerialPort_open(JNIEnv *env, jclass cls, jstring path, jint baudrate, jint flags)
{
	speed_t speed = get_baudrate(baudrate);
	if (speed == (speed_t) -1) {
		log_print(env, LOG_ERROR, "invalid baudrate %d", baudrate);
		return NULL;
	}

	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	log_print(env, LOG_DEBUG, "open %s with flags 0x%x at %d baud", cpath, O_RDWR | flags, baudrate);
	int fd = open(cpath, O_RDWR | flags);
	int err = errno;
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	if (fd < 0) {
		log_print(env, LOG_ERROR, "cannot open port: %s", strerror(err));
		return NULL;
	}

	struct termios cfg;
	int ok = tcgetattr(fd, &cfg) == 0;
	if (ok) {
		cfmakeraw(&cfg);
		ok = cfsetispeed(&cfg, speed) == 0 && cfsetospeed(&cfg, speed) == 0
				&& tcsetattr(fd, TCSANOW, &cfg) == 0;
	}
	if (!ok) {
		log_print(env, LOG_ERROR, "cannot configure port: %s", strerror(errno));
		close(fd);
		return NULL;
	}

	jclass fd_class = (*env)->FindClass(env, "java/io/FileDescriptor");
	jobject descriptor = (*env)->NewObject(env, fd_class,
			(*env)->GetMethodID(env, fd_class, "<init>", "()V"));
	(*env)->SetIntField(env, descriptor, descriptor_field(env, fd_class), fd);
	return descriptor;
}

JNIEXPORT void JNICALL
Java_com_dortarix_serialport_SerialPort_close(JNIEnv *env, jobject thiz)
{
	jobject descriptor = (*env)->GetObjectField(env, thiz,
			(*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mFd", "Ljava/io/FileDescriptor;"));
	jint fd = (*env)->GetIntField(env, descriptor,
			descriptor_field(env, (*env)->GetObjectClass(env, descriptor)));
	log_print(env, LOG_DEBUG, "close(fd = %d)", fd);
	close(fd);
}

/* One ioctl on the power-control node; logged and skipped where the node can't be opened. */
static void power_ioctl(JNIEnv *env, const char *call, int request, int value)
{
	int fd = open(POWER_CTRL_NODE, O_RDWR);
	if (fd < 0) {
		log_print(env, LOG_ERROR, "%s: cannot open %s: %s", call, POWER_CTRL_NODE, strerror(errno));
		return;
	}
	if (ioctl(fd, request, value) < 0)
		log_print(env, LOG_ERROR, "%s: ioctl failed: %s", call, strerror(errno));
	else
		log_print(env, LOG_DEBUG, "%s: done", call);
	close(fd);
}

JNIEXPORT void JNICALL
Java_com_dortarix_serialport_SerialPort_setControl(JNIEnv *env, jclass cls, jint io, jint value)
{
	char call[48];
	snprintf(call, sizeof call, "setControl(0x%x, %d)", io, value);
	power_ioctl(env, call, io, value);
}

JNIEXPORT void JNICALL
Java_com_dortarix_serialport_SerialPort_setPower(JNIEnv *env, jclass cls, jint value)
{
	char call[32];
	snprintf(call, sizeof call, "setPower(%d)", value);
	power_ioctl(env, call, value, 0);
}
