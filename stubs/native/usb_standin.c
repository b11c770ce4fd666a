/*
 * Stand-in for the USB library sld_usbjni (not the real library). It serves the native methods of
 * USBCableFactory, USBCable and LinuxUsbChannel for one simulated cable (vendor 0x09FB, product
 * 0x6010): its descriptors (interface 1 with two bulk endpoints each way), a 512-byte EEPROM whose
 * last four bytes are the CRC-32 of the rest, the pipe-enable request, and behind it an FPGA with
 * the USB soft logic: management requests ('o' register read, 'n' register write, framed 0x7A/0x7B
 * with 0x7D escapes) on endpoints 0x04/0x84 and a packet stream on 0x02/0x82 whose packets are
 * transactions on a 64 KiB memory, answered on the same channel.
 * It only keeps this state and answers from it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

#define VID 0x09FB
#define PID 0x6010
#define EP_DATA_OUT 0x02
#define EP_DATA_IN 0x82
#define EP_MGMT_OUT 0x04
#define EP_MGMT_IN 0x84
#define MEM_SIZE 0x10000
#define QSIZE 0x40000
#define MAXPEND 64

static const unsigned char device_desc[18] = { 18, 1, 0x00, 0x02, 0, 0, 0, 64, VID & 0xFF, VID >> 8, PID & 0xFF, PID >> 8, 0x00, 0x04, 1, 2, 3, 1 };
static const unsigned char config_desc[] = {
	9, 2, 55, 0, 2, 1, 0, 0x80, 50,
	9, 4, 0, 0, 0, 0xFF, 0xFF, 0xFF, 0,
	9, 4, 1, 0, 4, 0xFF, 0xFF, 0xFF, 0,
	7, 5, EP_DATA_OUT, 2, 0, 2, 0, 7, 5, EP_DATA_IN, 2, 0, 2, 0,
	7, 5, EP_MGMT_OUT, 2, 0, 2, 0, 7, 5, EP_MGMT_IN, 2, 0, 2, 0 };
static const char *strings[] = { NULL, "StandIn", "StandIn USB cable", "SIM0001" };

typedef struct { unsigned char d[QSIZE]; int head, count; } queue;
typedef struct { int esc, in_channel, in_packet, last, channel, len; unsigned char pkt[0x10010]; } decoder;
typedef struct { jobject future; int handle, ep, len, max; unsigned seq; unsigned char *dst; } pending;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t arrived = PTHREAD_COND_INITIALIZER;
static queue data_in, mgmt_in;
static decoder data_dec, mgmt_dec;
static pending pend[MAXPEND];
static unsigned char mem[MEM_SIZE], regs[256] = { 'n', 1, 0, 1 }, eeprom[0x200];
static int eeprom_ready, pipe_state, next_handle = 1;
static unsigned next_seq;
static jclass channel_cls, exception_cls;
static jmethodID add_cable, channel_ctor, exception_ctor, buf_position, buf_limit;
static jfieldID handle_field;

static void q_put(queue *q, int b) { if (q->count < QSIZE) q->d[(q->head + q->count++) % QSIZE] = (unsigned char)b; }

static void put_escaped(queue *q, int b)
{
	if (b >= 0x7A && b <= 0x7D) {
		q_put(q, 0x7D);
		b ^= 0x20;
	}
	q_put(q, b);
}

/* frames one packet: a channel header in packet mode (channel >= 0), none for management */
static void respond(queue *q, int channel, const unsigned char *d, int n)
{
	int i, shift;
	if (channel >= 0) {
		q_put(q, 0x7C);
		for (shift = 28; shift > 0; shift -= 7)
			if ((unsigned)channel >> shift)
				put_escaped(q, 0x80 | ((channel >> shift) & 0x7F));
		put_escaped(q, channel & 0x7F);
	}
	q_put(q, 0x7A);
	for (i = 0; i < n; i++) {
		if (i == n - 1)
			q_put(q, 0x7B);
		put_escaped(q, d[i]);
	}
}

static void transaction(int channel, const unsigned char *p, int n)
{
	static unsigned char r[0x10000];
	unsigned code, size, addr, i, done = 0;
	int fixed;
	if (n < 8)
		return;
	code = p[0];
	size = (p[2] << 8) | p[3];
	addr = ((unsigned)p[4] << 24) | (p[5] << 16) | (p[6] << 8) | p[7];
	fixed = code == 0x05 || code == 0x15;
	if ((code & 0xF0) == 0x10) {
		for (i = 0; i < size && (fixed ? addr : addr + i) < MEM_SIZE; i++)
			r[i] = mem[fixed ? addr : addr + i];
		respond(&data_in, channel, r, i);
		return;
	}
	if ((code & 0xF0) == 0x00)
		for (; done < size && done < (unsigned)n - 8 && (fixed ? addr : addr + done) < MEM_SIZE; done++)
			mem[fixed ? addr : addr + done] = p[8 + done];
	r[0] = code ^ 0x80;
	r[1] = 0;
	r[2] = done >> 8;
	r[3] = done;
	respond(&data_in, channel, r, 4);
}

/* a management request: 'o' reg then one filler byte per register read, or 'n' reg values */
static void mgmt_request(const unsigned char *p, int n)
{
	unsigned char r[256];
	int i, count = n - 2;
	r[0] = n >= 2 && (p[0] == 'o' || p[0] == 'n') ? 0 : 1;
	for (i = 0; !r[0] && i < count; i++) {
		if (p[0] == 'o')
			r[1 + i] = regs[(p[1] + i) & 0xFF];
		else
			regs[(p[1] + i) & 0xFF] = p[2 + i];
	}
	respond(&mgmt_in, -1, r, r[0] == 0 && p[0] == 'o' ? 1 + count : 1);
}

static void decode(decoder *d, int packets, const unsigned char *b, int n)
{
	int i, c;
	for (i = 0; i < n; i++) {
		c = b[i];
		if (d->esc) {
			d->esc = 0;
			c ^= 0x20;
		} else if (c == 0x7D) {
			d->esc = 1;
			continue;
		} else if (c == 0x7C && packets) {
			d->in_channel = 1;
			d->channel = 0;
			continue;
		} else if (c == 0x7A) {
			d->in_channel = d->last = d->len = 0;
			d->in_packet = 1;
			continue;
		} else if (c == 0x7B) {
			d->last = 1;
			continue;
		}
		if (d->in_channel) {
			d->channel = (d->channel << 7) | (c & 0x7F);
			d->in_channel = c & 0x80;
		} else if (d->in_packet && d->len < (int)sizeof d->pkt) {
			d->pkt[d->len++] = (unsigned char)c;
			if (d->last) {
				d->in_packet = 0;
				if (packets)
					transaction(d->channel, d->pkt, d->len);
				else
					mgmt_request(d->pkt, d->len);
			}
		}
	}
}

/* hands queued bytes to the pending reads of each IN endpoint, oldest first */
static void deliver(void)
{
	int i, n;
	pending *t;
	for (;;) {
		t = NULL;
		for (i = 0; i < MAXPEND; i++) {
			queue *q = pend[i].ep == EP_DATA_IN ? &data_in : &mgmt_in;
			if (pend[i].future && pend[i].len < 0 && q->count && (!t || (t->ep == pend[i].ep && pend[i].seq < t->seq)))
				t = &pend[i];
		}
		if (!t)
			break;
		queue *q = t->ep == EP_DATA_IN ? &data_in : &mgmt_in;
		for (n = 0; n < t->max && q->count; n++, q->count--, q->head = (q->head + 1) % QSIZE)
			t->dst[n] = q->d[q->head];
		t->len = n;
	}
	pthread_cond_broadcast(&arrived);
}

static unsigned crc32(const unsigned char *p, int n)
{
	unsigned c = 0xFFFFFFFF;
	int k;
	while (n--)
		for (c ^= *p++, k = 0; k < 8; k++)
			c = (c >> 1) ^ (0xEDB88320 & -(c & 1));
	return ~c;
}

static void init_eeprom(void)
{
	unsigned c;
	int i;
	if (eeprom_ready)
		return;
	for (i = 0; i < 0x1FC; i++)
		eeprom[i] = (unsigned char)(i * 7 + 3);
	eeprom[0x23] &= ~2; /* direct USB supported */
	c = crc32(eeprom, 0x1FC);
	for (i = 0; i < 4; i++)
		eeprom[0x1FC + i] = (unsigned char)(c >> (8 * i));
	eeprom_ready = 1;
}

static void throw_usb(JNIEnv *env, const char *msg, int error)
{
	jstring s = (*env)->NewStringUTF(env, msg);
	jobject e = (*env)->NewObject(env, exception_cls, exception_ctor, s, error);
	if (e)
		(*env)->Throw(env, e);
}

static jclass global(JNIEnv *env, const char *name) { jclass c = (*env)->FindClass(env, name); return c ? (*env)->NewGlobalRef(env, c) : NULL; }

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_usb_USBCableFactory_initIds0(JNIEnv *env, jclass c)
{
	jclass buf = (*env)->FindClass(env, "java/nio/Buffer");
	add_cable = (*env)->GetMethodID(env, c, "addCable", "(Ljava/lang/String;Ljava/lang/String;II)V");
	channel_cls = global(env, "com/torrazo/systemconsole/usb/LinuxUsbChannel");
	exception_cls = global(env, "com/torrazo/systemconsole/usb/USBException");
	if (!add_cable || !channel_cls || !exception_cls || !buf)
		return;
	channel_ctor = (*env)->GetMethodID(env, channel_cls, "<init>", "(Lcom/torrazo/systemconsole/usb/IUSBChannelFactory;II)V");
	handle_field = (*env)->GetFieldID(env, channel_cls, "handle", "I");
	exception_ctor = (*env)->GetMethodID(env, exception_cls, "<init>", "(Ljava/lang/String;I)V");
	buf_position = (*env)->GetMethodID(env, buf, "position", "()I");
	buf_limit = (*env)->GetMethodID(env, buf, "limit", "()I");
}

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_usb_USBCableFactory_updateCables0(JNIEnv *env, jobject o, jlong msb, jlong lsb, jintArray vidPids)
{
	jsize i, n = (*env)->GetArrayLength(env, vidPids);
	jint *v = (*env)->GetIntArrayElements(env, vidPids, NULL);
	int match = 0;
	for (i = 0; i + 1 < n; i += 3)
		match |= v[i] == VID && v[i + 1] == PID;
	(*env)->ReleaseIntArrayElements(env, vidPids, v, JNI_ABORT);
	if (match)
		(*env)->CallVoidMethod(env, o, add_cable, (*env)->NewStringUTF(env, "standin-usb-1"), (*env)->NewStringUTF(env, "sim-1"), VID, PID);
}

JNIEXPORT jobject JNICALL Java_com_torrazo_systemconsole_usb_USBCable_open0(JNIEnv *env, jobject cable, jint iface, jstring name)
{
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	int known = !strcmp(s, "standin-usb-1");
	(*env)->ReleaseStringUTFChars(env, name, s);
	if (!known) {
		throw_usb(env, "No such USB device", -1);
		return NULL;
	}
	jint h;
	pthread_mutex_lock(&lock);
	init_eeprom();
	h = next_handle++;
	pthread_mutex_unlock(&lock);
	return (*env)->NewObject(env, channel_cls, channel_ctor, cable, iface, h);
}

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_usb_LinuxUsbChannel_close0(JNIEnv *env, jobject o)
{
	int i, h = (*env)->GetIntField(env, o, handle_field);
	pthread_mutex_lock(&lock);
	for (i = 0; i < MAXPEND; i++)
		if (pend[i].future && pend[i].handle == h) {
			(*env)->DeleteGlobalRef(env, pend[i].future);
			pend[i].future = NULL;
		}
	pthread_mutex_unlock(&lock);
}

/* copies up to max bytes of src into the buffer at its position; returns the count */
static int copy_out(JNIEnv *env, jobject data, const unsigned char *src, int n)
{
	int pos, max;
	if (!data)
		return 0;
	pos = (*env)->CallIntMethod(env, data, buf_position);
	max = (*env)->CallIntMethod(env, data, buf_limit) - pos;
	n = n < max ? n : max;
	memcpy((unsigned char *)(*env)->GetDirectBufferAddress(env, data) + pos, src, n);
	return n;
}

JNIEXPORT jint JNICALL Java_com_torrazo_systemconsole_usb_LinuxUsbChannel_controlTransfer0(JNIEnv *env, jobject o, jint type, jint request, jint value, jint index, jobject data)
{
	unsigned char d[256];
	int i, n;
	if (type == 0x80 && request == 8) {
		d[0] = config_desc[5];
		return copy_out(env, data, d, 1);
	}
	if (type == 0x80 && request == 6 && value == 0x100)
		return copy_out(env, data, device_desc, sizeof device_desc);
	if (type == 0x80 && request == 6 && value == 0x200)
		return copy_out(env, data, config_desc, sizeof config_desc);
	if (type == 0x80 && request == 6 && (value >> 8) == 3 && (value & 0xFF) < 4) {
		const char *s = strings[value & 0xFF];
		n = s ? (int)strlen(s) : 1;
		d[0] = (unsigned char)(2 + 2 * n);
		d[1] = 3;
		for (i = 0; i < n; i++) {
			d[2 + 2 * i] = s ? s[i] : 0x09;
			d[3 + 2 * i] = s ? 0 : 0x04;
		}
		return copy_out(env, data, d, d[0]);
	}
	pthread_mutex_lock(&lock);
	n = -1;
	if (type == 0xC0 && request == 0xA2 && value >= 0 && value < 0x200)
		n = copy_out(env, data, eeprom + value, 0x200 - value);
	else if (type == 0x40 && request == 0xA2 && value >= 0 && value < 0x200) {
		eeprom[value] = (unsigned char)index;
		n = 0;
	} else if (type == 0x41 && request == 0x80) {
		pipe_state = value & 1;
		if (value & 2)
			data_in.count = mgmt_in.count = 0;
		n = 0;
	}
	pthread_mutex_unlock(&lock);
	if (n < 0)
		throw_usb(env, "Control transfer stalled", request);
	return n;
}

JNIEXPORT jint JNICALL Java_com_torrazo_systemconsole_usb_LinuxUsbChannel_submit0(JNIEnv *env, jobject o, jobject future, jint ep, jobject data, jboolean write)
{
	unsigned char *p = (*env)->GetDirectBufferAddress(env, data);
	int i, pos = (*env)->CallIntMethod(env, data, buf_position), n = (*env)->CallIntMethod(env, data, buf_limit) - pos;
	pthread_mutex_lock(&lock);
	if (write) {
		if (!pipe_state && ep == EP_DATA_OUT)
			n = 0;
		else
			decode(ep == EP_DATA_OUT ? &data_dec : &mgmt_dec, ep == EP_DATA_OUT, p + pos, n);
		deliver();
		pthread_mutex_unlock(&lock);
		return n;
	}
	for (i = 0; i < MAXPEND && pend[i].future; i++)
		;
	if (i == MAXPEND) {
		pthread_mutex_unlock(&lock);
		throw_usb(env, "Too many transfers", MAXPEND);
		return 0;
	}
	pend[i].future = (*env)->NewGlobalRef(env, future);
	pend[i].handle = (*env)->GetIntField(env, o, handle_field);
	pend[i].ep = ep;
	pend[i].len = -1;
	pend[i].seq = next_seq++;
	pend[i].dst = p + pos;
	pend[i].max = n;
	deliver();
	pthread_mutex_unlock(&lock);
	return -1;
}

static pending *find(JNIEnv *env, jobject future)
{
	int i;
	for (i = 0; i < MAXPEND; i++)
		if (pend[i].future && (*env)->IsSameObject(env, pend[i].future, future))
			return &pend[i];
	return NULL;
}

static void drop(JNIEnv *env, pending *t)
{
	(*env)->DeleteGlobalRef(env, t->future);
	t->future = NULL;
}

JNIEXPORT jint JNICALL Java_com_torrazo_systemconsole_usb_LinuxUsbChannel_check0(JNIEnv *env, jobject o, jobject future, jint millis)
{
	struct timeval now;
	struct timespec until;
	pending *t;
	int n = -1;
	gettimeofday(&now, NULL);
	until.tv_sec = now.tv_sec + millis / 1000;
	until.tv_nsec = (now.tv_usec + (millis % 1000) * 1000L) * 1000L;
	if (until.tv_nsec >= 1000000000L) {
		until.tv_sec++;
		until.tv_nsec -= 1000000000L;
	}
	pthread_mutex_lock(&lock);
	while ((t = find(env, future)) && t->len < 0 && millis > 0)
		if (pthread_cond_timedwait(&arrived, &lock, &until))
			break;
	if (!t) {
		pthread_mutex_unlock(&lock);
		throw_usb(env, "Transfer not pending", -1);
		return 0;
	}
	if (t->len >= 0) {
		n = t->len;
		drop(env, t);
	}
	pthread_mutex_unlock(&lock);
	return n;
}

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_usb_LinuxUsbChannel_abort0(JNIEnv *env, jobject o, jobject future, jint ep)
{
	pending *t;
	pthread_mutex_lock(&lock);
	if ((t = find(env, future)))
		drop(env, t);
	pthread_mutex_unlock(&lock);
}
