/*
 * Stand-in for the native library win32irda (the JNI side of IrDAPort, IrInputStream and
 * IrOutputStream, which only a Windows IrDA stack provides). The peer IrDA device is a local TCP
 * socket: the service named S is reached at 127.0.0.1 on the port given by the Java system
 * property "win32irda.S" (no property: the device has no such service). One link at a time.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <sys/socket.h>

static int link_fd = -1;
static int server_fd = -1;

/* The port of the peer's service from the system property win32irda.<service>, or -1. */
static int service_port(JNIEnv *env, jstring service)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	const char *s = (*env)->GetStringUTFChars(env, service, NULL);
	char name[256];
	snprintf(name, sizeof name, "win32irda.%s", s);
	(*env)->ReleaseStringUTFChars(env, service, s);
	jstring value = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
	if (value == NULL)
		return -1;
	const char *v = (*env)->GetStringUTFChars(env, value, NULL);
	int port = atoi(v);
	(*env)->ReleaseStringUTFChars(env, value, v);
	return port > 0 && port < 65536 ? port : -1;
}

static void local_address(struct sockaddr_in *a, int port)
{
	memset(a, 0, sizeof *a);
	a->sin_family = AF_INET;
	a->sin_port = htons(port);
	a->sin_addr.s_addr = inet_addr("127.0.0.1");
}

static void close_link(void)
{
	if (link_fd >= 0)
		close(link_fd);
	link_fd = -1;
}

JNIEXPORT jint JNICALL Java_com_calmezo_io_impl_protocol_irda_win32_IrDAPort_open(JNIEnv *env, jobject self, jstring className, jstring attribName, jstring serviceName)
{
	struct sockaddr_in a;
	int port = service_port(env, serviceName);
	close_link();
	if (port < 0)
		return -1;
	local_address(&a, port);
	link_fd = socket(AF_INET, SOCK_STREAM, 0);
	if (link_fd < 0 || connect(link_fd, (struct sockaddr *)&a, sizeof a) != 0) {
		close_link();
		return -1;
	}
	return 0;
}

/* Waits for one peer to connect to this side's service, which becomes the link. */
JNIEXPORT jint JNICALL Java_com_calmezo_io_impl_protocol_irda_win32_IrDAPort_initServer(JNIEnv *env, jobject self, jstring serviceName)
{
	struct sockaddr_in a;
	int one = 1;
	int port = service_port(env, serviceName);
	if (port < 0 || server_fd >= 0)
		return -1;
	local_address(&a, port);
	server_fd = socket(AF_INET, SOCK_STREAM, 0);
	setsockopt(server_fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	if (bind(server_fd, (struct sockaddr *)&a, sizeof a) != 0 || listen(server_fd, 1) != 0) {
		close(server_fd);
		server_fd = -1;
		return -1;
	}
	close_link();
	link_fd = accept(server_fd, NULL, NULL);
	return link_fd < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_calmezo_io_impl_protocol_irda_win32_IrDAPort_stopServer(JNIEnv *env, jobject self)
{
	if (server_fd < 0)
		return -1;
	close(server_fd);
	server_fd = -1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_calmezo_io_impl_protocol_irda_win32_IrDAPort_close(JNIEnv *env, jobject self)
{
	close_link();
	return 0;
}

/* Reads up to len bytes into b[off..]; -1 at the end of the link or when there is none. */
JNIEXPORT jint JNICALL Java_com_calmezo_io_impl_protocol_irda_win32_IrInputStream_readOff(JNIEnv *env, jclass cls, jbyteArray b, jint off, jint len)
{
	if (len == 0)
		return 0;
	if (link_fd < 0)
		return -1;
	jbyte *buf = malloc(len);
	ssize_t n = recv(link_fd, buf, len, 0);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, b, off, (jsize)n, buf);
	free(buf);
	return n > 0 ? (jint)n : -1;
}

JNIEXPORT jint JNICALL Java_com_calmezo_io_impl_protocol_irda_win32_IrInputStream_readArr(JNIEnv *env, jclass cls, jbyteArray b)
{
	return Java_com_calmezo_io_impl_protocol_irda_win32_IrInputStream_readOff(env, cls, b, 0, (*env)->GetArrayLength(env, b));
}

JNIEXPORT jint JNICALL Java_com_calmezo_io_impl_protocol_irda_win32_IrInputStream_readByte(JNIEnv *env, jclass cls)
{
	unsigned char c;
	if (link_fd < 0 || recv(link_fd, &c, 1, 0) != 1)
		return -1;
	return c;
}

/* Sends b[off..off+len) completely; -1 when the link is gone or the range is bad. */
JNIEXPORT jint JNICALL Java_com_calmezo_io_impl_protocol_irda_win32_IrOutputStream_writeOff(JNIEnv *env, jclass cls, jbyteArray b, jint off, jint len)
{
	if (link_fd < 0)
		return -1;
	jbyte *buf = malloc(len > 0 ? len : 1);
	(*env)->GetByteArrayRegion(env, b, off, len, buf);
	jint sent = 0;
	while (!(*env)->ExceptionCheck(env) && sent < len) {
		ssize_t n = send(link_fd, buf + sent, len - sent, MSG_NOSIGNAL);
		if (n <= 0)
			break;
		sent += n;
	}
	free(buf);
	return sent == len ? len : -1;
}

JNIEXPORT jint JNICALL Java_com_calmezo_io_impl_protocol_irda_win32_IrOutputStream_writeArr(JNIEnv *env, jclass cls, jbyteArray b, jint len)
{
	return Java_com_calmezo_io_impl_protocol_irda_win32_IrOutputStream_writeOff(env, cls, b, 0, len);
}

JNIEXPORT jint JNICALL Java_com_calmezo_io_impl_protocol_irda_win32_IrOutputStream_writeByte(JNIEnv *env, jclass cls, jint x)
{
	unsigned char c = (unsigned char)x;
	if (link_fd < 0 || send(link_fd, &c, 1, MSG_NOSIGNAL) != 1)
		return -1;
	return 1;
}
