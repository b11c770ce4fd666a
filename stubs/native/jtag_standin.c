/*
 * Stand-in for the JTAG client libraries jtag_client, jtag_atlantic, pgm_gdb, sld_jtagjni and
 * JtagJNI (not the real libraries). It serves the native methods of AJICable, AJIChannel,
 * AJIRecord, UART, Nios2Debug and Breakpoint over one simulated chain: one cable, one device with
 * an IDCODE and an SLD hub, and behind the hub
 *   - a JTAG phy node (overlay 0 byte stream, 1 loopback, 2 clock/reset debug, 3 purpose) whose
 *     stream carries packets to a JTAG-to-Avalon master; the master reads and writes MEM, where
 *     transceiver IP blocks keep their registers (see XCVR_PHY),
 *   - a second JTAG phy node (instance 1, purpose 1: a debug fabric known from the design) whose
 *     packet channel 0 goes to the same master, channel 2 to the trace system and channel 4 to
 *     an SLD hub controller,
 *   - a version 1 JTAG phy node (instance 2: overlay 0 a data register framed by a header,
 *     3 the phy's information) whose stream carries packets to the same master,
 *   - a JTAG UART node whose bytes are looped back,
 *   - a processor debug node: registers, run/debug state, breakpoints and the same MEM,
 *   - three JTAG-Avalon agent nodes: two masters onto MEM and a RAM block of its own (see "the
 *     JTAG-Avalon agents" below).
 * A second device (tap 1, IDCODE BOARD_IDCODE) carries two virtual JTAG nodes: an I2C bridge to
 * simulated chips and the FPP configuration pins (see "the board device" below). A third device
 * (tap 2) is a configuration manager with command and response FIFOs (see "the configuration
 * device" below).
 * It only keeps this state and answers scans and calls from it. The design programmed by the
 * stand-in quartus_pgm is read from standin_design.txt beside this library.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <signal.h>
#include <sys/file.h>
#include <sys/time.h>
#include <unistd.h>

#define PKG "com/torrazo/systemconsole/internal/plugin/jtag/"
#define CABLE_NAME "StandIn-Cable [sim-1]"
#define DEVICE_NAME "STANDIN"
#define IDCODE 0x0ABCD0DD
#define IR_LEN 10
#define IR_IDCODE 0x006
#define IR_USERCODE 0x007
#define IR_USER0 0x00C
#define IR_USER1 0x00E
#define VIR_BITS 5
#define ADDR_BITS 2
#define HUB_IR_LEN (ADDR_BITS + VIR_BITS)
#define DEVFEAT_POSSIBLE_HUB 0x4
#define MEM_SIZE 0x10000
#define NREGS 49
#define REG_PC 32
#define RESET_ADDR 0x0
#define EXCEPTION_ADDR 0x20
#define PHY_PURPOSE 0
#define IDLE 0x4A
#define ESCAPE 0x4D
#define QSIZE 0x40000

enum { AJI_FAILURE, AJI_TIMEOUT, AJI_BAD_JTAG_CHAIN, AJI_CHAIN_IN_USE, AJI_CHAINS_CLAIMED, AJI_UNIMPLEMENTED, AJI_SERVER_ACTIVE };
enum { ADI_BAD_HARDWARE = -8, ADI_BAD_JTAG_CHAIN = -9, ADI_INVALID = -99 };
enum { NODE_PHY, NODE_UART, NODE_OCI, NODE_PHY2, NODE_PHYV1, NODE_JAV, NODE_ROM, NODE_DL, NNODES };
#define SLD_ID(ver, id, mfg, inst) (((unsigned)(ver) << 27) | ((id) << 19) | ((mfg) << 8) | (inst))
static const unsigned node_ids[NNODES] = { SLD_ID(0, 132, 110, 0), SLD_ID(1, 128, 110, 0), SLD_ID(1, 34, 70, 0), SLD_ID(0, 132, 110, 1),
	SLD_ID(1, 132, 110, 2), SLD_ID(0, 129, 110, 0), SLD_ID(1, 3, 110, 0), SLD_ID(0, 130, 110, 0) };
static const unsigned hub_info = SLD_ID(1, NNODES, 110, VIR_BITS);
#define BOARD_IDCODE 0x020A40DD
enum { BNODE_I2C, BNODE_FPP, NBNODES };
static const unsigned board_ids[NBNODES] = { SLD_ID(1, 8, 110, 1), SLD_ID(1, 8, 110, 123) };
#define CONFIG_IDCODE 0x0ABCE0DD
#define DEVFEAT_CONFIG 0x8

typedef struct { unsigned char d[QSIZE]; int head, count; } queue;

static int q_put(queue *q, int b) { if (q->count == QSIZE) return 0; q->d[(q->head + q->count++) % QSIZE] = (unsigned char)b; return 1; }
static int q_get(queue *q) { int b; if (!q->count) return -1; b = q->d[q->head]; q->head = (q->head + 1) % QSIZE; q->count--; return b; }

static pthread_mutex_t mx = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static unsigned char mem[MEM_SIZE];

/* chain and hub */
static struct {
	unsigned ir, vir, usercode, ident, loop_bit, reset_req, clock, rom_pos;
	int lock_owner, next_handle;
	unsigned char ident_rom[16];
} devs[3] = { { .ir = IR_IDCODE, .usercode = 0xFFFFFFFF, .next_handle = 1 }, { .ir = IR_IDCODE, .usercode = 0xFFFFFFFF },
	{ .ir = IR_IDCODE, .usercode = 0xFFFFFFFF } };
/* the device (tap) the current call goes to; set from the channel */
static int cur_tap;
#define dev devs[cur_tap]

/* phy: idle-decoded input, packet framing, transacto, output packets */
static struct {
	int esc, pesc, synced, in_packet, want_channel, channel, last, held;
	unsigned char pkt[0x10010]; int plen;
	queue out;
} phys[3];
/* the phy node (0, 1, or 2 for the version 1 phy) the current scan goes to */
static int cur_phy;
#define phy phys[cur_phy]

/* uart */
static struct { int open, setup; queue to_dev, to_host; } uart;

/* processor */
static struct {
	uint32_t regs[NREGS];
	int debug, reason, lock_count, next_bp, monitor;
	struct { uint32_t addr; int id; } bps[16];
} cpu = { .reason = -1, .next_bp = 1 };

typedef struct { int type; uint32_t addr; int count; } breakpoint;

/* open channels */
typedef struct { int handle, node, last_cp, watch_triggered, tap; } channel;
#define MAXCH 64
static channel channels[MAXCH];

static jclass cls_cable, cls_device, cls_jtagdevice, cls_jtagex, cls_record, cls_nios, cls_niosex, cls_string;
static jmethodID m_cable_ctor, m_device_ctor, m_jtagex_ctor, m_record_create, m_nios_ctor, m_niosex_ctor;
static jmethodID m_pos, m_setpos, m_lim, m_array, m_arrayoff;
static jfieldID f_uart_delegate, f_nios_delegate;

static jclass global(JNIEnv *env, const char *name) { jclass c = (*env)->FindClass(env, name); return c ? (*env)->NewGlobalRef(env, c) : NULL; }

static void init_ids(JNIEnv *env)
{
	jclass buf;
	if (cls_cable)
		return;
	cls_string = global(env, "java/lang/String");
	cls_cable = global(env, PKG "aji/AJICable");
	cls_device = global(env, PKG "aji/AJIDevice");
	cls_jtagdevice = global(env, PKG "JtagDevice");
	cls_jtagex = global(env, PKG "aji/JtagException");
	m_cable_ctor = (*env)->GetMethodID(env, cls_cable, "<init>", "(Ljava/lang/String;ZI)V");
	m_device_ctor = (*env)->GetMethodID(env, cls_device, "<init>",
		"(L" PKG "aji/AJICable;IIILjava/lang/String;II[BI[ILjava/lang/Exception;)V");
	m_jtagex_ctor = (*env)->GetMethodID(env, cls_jtagex, "<init>", "(ILjava/lang/String;)V");
	buf = (*env)->FindClass(env, "java/nio/Buffer");
	m_pos = (*env)->GetMethodID(env, buf, "position", "()I");
	m_setpos = (*env)->GetMethodID(env, buf, "position", "(I)Ljava/nio/Buffer;");
	m_lim = (*env)->GetMethodID(env, buf, "limit", "()I");
	buf = (*env)->FindClass(env, "java/nio/ByteBuffer");
	m_array = (*env)->GetMethodID(env, buf, "array", "()[B");
	m_arrayoff = (*env)->GetMethodID(env, buf, "arrayOffset", "()I");
}

static void throw_jtag(JNIEnv *env, int code, const char *msg)
{
	jobject ex;
	init_ids(env);
	ex = (*env)->NewObject(env, cls_jtagex, m_jtagex_ctor, code, (*env)->NewStringUTF(env, msg));
	if (ex)
		(*env)->Throw(env, ex);
}

static void throw_nios(JNIEnv *env, int code)
{
	jobject ex = (*env)->NewObject(env, cls_niosex, m_niosex_ctor, code);
	if (ex)
		(*env)->Throw(env, ex);
}

static void throw_java(JNIEnv *env, const char *cls, const char *msg)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

static int is_cable(JNIEnv *env, jstring name)
{
	const char *s;
	int ok;
	if (!name)
		return 0;
	s = (*env)->GetStringUTFChars(env, name, NULL);
	ok = strcmp(s, CABLE_NAME) == 0;
	(*env)->ReleaseStringUTFChars(env, name, s);
	return ok;
}

/* The design last programmed by the stand-in quartus_pgm: a hex design hash and a usercode. */
static void load_design(void)
{
	Dl_info info;
	char path[4096], hash[64] = "";
	unsigned usercode = 0xFFFFFFFF;
	FILE *f;
	int i, n;
	memset(dev.ident_rom, 0, sizeof dev.ident_rom);
	dev.ident_rom[15] = 1;
	if (!dladdr((void *)load_design, &info) || !info.dli_fname)
		return;
	snprintf(path, sizeof path, "%s", info.dli_fname);
	if (strrchr(path, '/'))
		strcpy(strrchr(path, '/') + 1, "standin_design.txt");
	f = fopen(path, "r");
	if (!f)
		return;
	n = fscanf(f, "%63s %x", hash, &usercode);
	fclose(f);
	if (n < 1)
		return;
	dev.usercode = usercode;
	/* the low 10 bytes (80 bits) of the big-endian ident ROM hold the design hash */
	for (i = 0; i < 10 && hash[2 * i] && hash[2 * i + 1]; i++) {
		unsigned b;
		sscanf(hash + 2 * i, "%2x", &b);
		dev.ident_rom[6 + i] = (unsigned char)b;
	}
}

/* ---------------- AJICable ---------------- */

static char servers[16][256];
static int server_temp[16], nservers;

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJICable_initIds0(JNIEnv *env, jclass c)
{
	init_ids(env);
}

JNIEXPORT jboolean JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJICable_checkPassword0(JNIEnv *env, jclass c, jint mode, jbyteArray ch, jbyteArray resp)
{
	throw_jtag(env, AJI_UNIMPLEMENTED, "Passwords are not supported by the stand-in JTAG server");
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJICable_addServer0(JNIEnv *env, jclass c, jstring name, jstring pw, jboolean temp)
{
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	pthread_mutex_lock(&mx);
	if (nservers < 16) {
		snprintf(servers[nservers], sizeof servers[0], "%s", s);
		server_temp[nservers++] = temp;
	} else
		throw_jtag(env, AJI_FAILURE, "Too many servers");
	pthread_mutex_unlock(&mx);
	(*env)->ReleaseStringUTFChars(env, name, s);
}

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJICable_removeServer0(JNIEnv *env, jclass c, jstring name)
{
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	int i, found = 0;
	pthread_mutex_lock(&mx);
	for (i = 0; i < nservers; i++)
		if (!found && strcmp(servers[i], s) == 0)
			found = 1;
		else if (found) {
			strcpy(servers[i - 1], servers[i]);
			server_temp[i - 1] = server_temp[i];
		}
	nservers -= found;
	pthread_mutex_unlock(&mx);
	(*env)->ReleaseStringUTFChars(env, name, s);
	if (!found)
		throw_jtag(env, AJI_FAILURE, "No such server");
}

JNIEXPORT jobjectArray JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJICable_getServers1(JNIEnv *env, jclass c, jboolean temp)
{
	jobjectArray a;
	int i, n = 0;
	init_ids(env);
	pthread_mutex_lock(&mx);
	a = (*env)->NewObjectArray(env, nservers, cls_string, NULL);
	for (i = 0; i < nservers; i++)
		if (temp || !server_temp[i])
			(*env)->SetObjectArrayElement(env, a, n++, (*env)->NewStringUTF(env, servers[i]));
	pthread_mutex_unlock(&mx);
	if (n == nservers)
		return a;
	{
		jobjectArray b = (*env)->NewObjectArray(env, n, cls_string, NULL);
		for (i = 0; i < n; i++)
			(*env)->SetObjectArrayElement(env, b, i, (*env)->GetObjectArrayElement(env, a, i));
		return b;
	}
}

static jobject new_cable(JNIEnv *env)
{
	init_ids(env);
	return (*env)->NewObject(env, cls_cable, m_cable_ctor, (*env)->NewStringUTF(env, CABLE_NAME), JNI_FALSE, 0);
}

JNIEXPORT jobjectArray JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJICable_getCables1(JNIEnv *env, jclass c, jint timeout)
{
	jobject cable = new_cable(env);
	jobjectArray a = (*env)->NewObjectArray(env, 1, cls_cable, NULL);
	(*env)->SetObjectArrayElement(env, a, 0, cable);
	return a;
}

JNIEXPORT jobject JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJICable_getCable0(JNIEnv *env, jclass c, jstring name)
{
	return is_cable(env, name) ? new_cable(env) : NULL;
}

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJICable_setCableParam0(JNIEnv *env, jclass c, jstring name, jstring param, jint value)
{
	if (!is_cable(env, name))
		throw_jtag(env, AJI_BAD_JTAG_CHAIN, "No such cable");
}

JNIEXPORT jobjectArray JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJICable_getDevices0(JNIEnv *env, jobject cable, jstring name)
{
	jobjectArray a;
	jbyteArray rom;
	jintArray ids;
	jobject d, b, s;
	if (!is_cable(env, name)) {
		throw_jtag(env, AJI_BAD_JTAG_CHAIN, "No such cable");
		return NULL;
	}
	init_ids(env);
	pthread_mutex_lock(&mx);
	cur_tap = 0;
	load_design();
	rom = (*env)->NewByteArray(env, 16);
	(*env)->SetByteArrayRegion(env, rom, 0, 16, (jbyte *)dev.ident_rom);
	ids = (*env)->NewIntArray(env, NNODES);
	(*env)->SetIntArrayRegion(env, ids, 0, NNODES, (const jint *)node_ids);
	d = (*env)->NewObject(env, cls_device, m_device_ctor, cable, 0, IDCODE, IR_LEN, (*env)->NewStringUTF(env, DEVICE_NAME),
		HUB_IR_LEN, DEVFEAT_POSSIBLE_HUB, rom, (jint)dev.usercode, ids, NULL);
	rom = (*env)->NewByteArray(env, 16);
	(*env)->SetByteArrayRegion(env, rom, 0, 16, (jbyte *)devs[1].ident_rom);
	ids = (*env)->NewIntArray(env, NBNODES);
	(*env)->SetIntArrayRegion(env, ids, 0, NBNODES, (const jint *)board_ids);
	b = d ? (*env)->NewObject(env, cls_device, m_device_ctor, cable, 1, BOARD_IDCODE, IR_LEN, (*env)->NewStringUTF(env, "BOARD"),
		HUB_IR_LEN, DEVFEAT_POSSIBLE_HUB, rom, (jint)devs[1].usercode, ids, NULL) : NULL;
	s = b ? (*env)->NewObject(env, cls_device, m_device_ctor, cable, 2, CONFIG_IDCODE, IR_LEN, (*env)->NewStringUTF(env, "CONFIG"),
		0, DEVFEAT_CONFIG, NULL, (jint)devs[2].usercode, NULL, NULL) : NULL;
	pthread_mutex_unlock(&mx);
	if (!s)
		return NULL;
	a = (*env)->NewObjectArray(env, 3, cls_jtagdevice, NULL);
	(*env)->SetObjectArrayElement(env, a, 0, d);
	(*env)->SetObjectArrayElement(env, a, 1, b);
	(*env)->SetObjectArrayElement(env, a, 2, s);
	return a;
}

/* ---------------- the scan chain ---------------- */

static int bit_get(const unsigned char *b, int i) { return (b[i >> 3] >> (i & 7)) & 1; }
static void bit_set(unsigned char *b, int i, int v) { if (v) b[i >> 3] |= 1 << (i & 7); else b[i >> 3] &= ~(1 << (i & 7)); }

static void reset_cpu(void)
{
	memset(cpu.regs, 0, sizeof cpu.regs);
	cpu.regs[REG_PC] = RESET_ADDR;
}

/* phy output: frame a response packet for the byte stream */
static void phy_out_byte(int b)
{
	if (b >= 0x7A && b <= 0x7D) {
		q_put(&phy.out, 0x7D);
		b ^= 0x20;
	}
	q_put(&phy.out, b);
}

static void phy_respond(int channel, const unsigned char *d, int n)
{
	int i, shift;
	q_put(&phy.out, 0x7C);
	for (shift = 28; shift > 0; shift -= 7)
		if ((unsigned)channel >> shift)
			phy_out_byte(0x80 | ((channel >> shift) & 0x7F));
	phy_out_byte(channel & 0x7F);
	q_put(&phy.out, 0x7A);
	for (i = 0; i < n; i++) {
		if (i == n - 1)
			q_put(&phy.out, 0x7B);
		phy_out_byte(d[i]);
	}
}

/*
 * The trace system behind packet channel TRACE_CHANNEL of the second phy: its register space, reached by
 * Transacto Lite commands (a big-endian word address, bit 15 set for writes, then a word count for
 * reads or the data words for writes), and channel TRACE_CHANNEL + 1, on which captured packets go
 * up while capture runs and credit lasts. The register space (bytes): the ROM table at 0 (version
 * 1, one clock domain with its clock rate, monitor count and timestamp widths), the capture engine
 * at 256 (configuration words 1-3 and 5, control 8, time sync 9, time counter 10, credit 12) and
 * the monitors at 768 + 256 * k (type code and timestamp widths in words 0 and 1). Monitor 0 sends
 * each write of the Avalon master (address and first word); monitor 1, a stats gatherer, counts
 * the master's read and write words and cycles in its words 4-7 and sends them every
 * STATS_PERIOD_US. A captured packet is a cell: a header word (one part, its length, the monitor's
 * channel, end of packet), then the part: a full-timestamp byte, the 32-bit time and the data.
 */
#define TRACE_CHANNEL 2
#define TRACE_MHZ 100
#define STATS_PERIOD_US 100000
#define TS_WIDTHS (32 | 16 << 8)
#define CAPTURE 64
#define MONITOR(k) (192 + 64 * (k))
static long long now_us(void);
static struct { uint32_t regs[0x1000]; int running, credit; long long last_stats; } tr;

static void trace_init(void)
{
	if (tr.regs[0])
		return;
	tr.regs[0] = 1;
	tr.regs[1] = 1;
	tr.regs[2] = TRACE_MHZ * 1000000;
	tr.regs[3] = 2;
	tr.regs[4] = TS_WIDTHS;
	tr.regs[CAPTURE + 1] = 4 | 8 << 8 | 1 << 16 | 4 << 24;
	tr.regs[CAPTURE + 2] = 32 << 8 | 8 << 16 | 64 << 24;
	tr.regs[CAPTURE + 3] = 12 | 13 << 8;
	tr.regs[CAPTURE + 5] = 4096;
	tr.regs[MONITOR(0)] = 110 | 264 << 12;
	tr.regs[MONITOR(0) + 1] = TS_WIDTHS;
	tr.regs[MONITOR(1)] = 110 | 263 << 12;
	tr.regs[MONITOR(1) + 1] = TS_WIDTHS;
}

static void trace_send(int id, const unsigned char *d, int n)
{
	unsigned char c[4 + 5 + 16 + 3] = { 0 };
	uint32_t t = (uint32_t)(now_us() * TRACE_MHZ), h = 1 | (5 + n) << 1 | id << 9 | 1 << 13;
	int i, was = cur_phy;
	if (!tr.running || !tr.credit)
		return;
	tr.credit--;
	for (i = 0; i < 4; i++) {
		c[i] = h >> (24 - 8 * i);
		c[5 + i] = t >> (8 * i);
	}
	c[4] = 0x80;
	if (n)
		memcpy(c + 9, d, n);
	cur_phy = 1;
	phy_respond(TRACE_CHANNEL + 1, c, (9 + n + 3) & ~3);
	cur_phy = was;
}

static void trace_poll(void)
{
	unsigned char d[16];
	int i;
	if (!tr.running || now_us() - tr.last_stats < STATS_PERIOD_US)
		return;
	tr.last_stats = now_us();
	for (i = 0; i < 16; i++)
		d[i] = tr.regs[MONITOR(1) + 4 + i / 4] >> (24 - 8 * (i % 4));
	trace_send(2, d, 16);
}

/* the master's traffic as the monitors see it */
static void trace_master(int write, unsigned addr, const unsigned char *data, unsigned n)
{
	unsigned char e[8];
	int i;
	tr.regs[MONITOR(1) + 4 + 2 * write] += (n + 3) / 4;
	tr.regs[MONITOR(1) + 5 + 2 * write] += (n + 3) / 4 + 1;
	if (!write)
		return;
	for (i = 0; i < 4; i++) {
		e[i] = addr >> (8 * i);
		e[4 + i] = (unsigned)i < n ? data[i] : 0;
	}
	trace_send(1, e, 8);
}

static void trace_csr(const unsigned char *p, int n)
{
	static unsigned char r[0x400];
	unsigned w, i, k, v;
	if (n < 2)
		return;
	trace_init();
	w = (p[0] << 8 | p[1]) & 0xFFF;
	if (!(p[0] & 0x80)) {
		k = n > 2 && p[2] ? p[2] : 256;
		for (i = 0; i < k; i++) {
			v = tr.regs[(w + i) & 0xFFF];
			if (w + i == CAPTURE + 8)
				v = (v & 7) | tr.running << 16;
			else if (w + i == CAPTURE + 10)
				v = (uint32_t)(now_us() * TRACE_MHZ);
			r[4 * i] = v;
			r[4 * i + 1] = v >> 8;
			r[4 * i + 2] = v >> 16;
			r[4 * i + 3] = v >> 24;
		}
		phy_respond(TRACE_CHANNEL, r, 4 * k);
		return;
	}
	for (i = 0; 2 + 4 * i + 3 < (unsigned)n; i++, w = (w + 1) & 0xFFF) {
		v = p[2 + 4 * i] | p[3 + 4 * i] << 8 | p[4 + 4 * i] << 16 | (unsigned)p[5 + 4 * i] << 24;
		if (w == CAPTURE + 8) {
			if (v & 1 << 8)
				tr.running = 1, tr.last_stats = 0;
			if (v & 1 << 9)
				tr.running = 0;
			v &= 7;
		} else if (w == CAPTURE + 12) {
			tr.credit = (v & 0x80000000) ? 0 : tr.credit + (int)v;
		} else if (w == CAPTURE + 9 && (v & 2)) {
			trace_send(0, NULL, 0);
		}
		tr.regs[w] = v;
	}
	r[0] = 0;
	phy_respond(TRACE_CHANNEL, r, 1);
}

/*
 * Transceiver IP blocks behind the master, as plain register state in MEM: a transceiver PHY's
 * management slave at XCVR_PHY (its analog reconfiguration window at +0x420), a data pattern
 * generator's CSR at XCVR_GEN and a checker's at XCVR_CHK. What the checker reports comes from
 * the generator's state: it locks while both run the same pattern, counts the bits of a
 * 1 Gbit/s link while locked and one error for each error the generator injects.
 */
#define XCVR_PHY 0xC000
#define XCVR_ANALOG (XCVR_PHY + 0x420)
#define XCVR_GEN 0xC800
#define XCVR_CHK 0xC840
static struct { unsigned analog[16][32]; unsigned long long bits, errors; long long last_us; int init; } xc;

static unsigned reg32(unsigned a) { return mem[a] | mem[a + 1] << 8 | mem[a + 2] << 16 | (unsigned)mem[a + 3] << 24; }
static void set32(unsigned a, unsigned v) { int i; for (i = 0; i < 4; i++) mem[a + i] = v >> 8 * i; }
static void set64(unsigned a, unsigned long long v) { set32(a, (unsigned)v); set32(a + 4, (unsigned)(v >> 32)); }
static int hits(unsigned addr, unsigned n, unsigned reg) { return addr < reg + 4 && reg < addr + n; }

/* brings the checker's lock and counters up to now */
static void xcvr_update(void)
{
	long long now = now_us();
	int locked = (reg32(XCVR_GEN) & 1) && (reg32(XCVR_CHK) & 1) && reg32(XCVR_GEN + 4) == reg32(XCVR_CHK + 4);
	if (!xc.init) {
		xc.init = 1;
		set32(XCVR_GEN + 4, 1);
		set32(XCVR_CHK + 4, 1);
		set32(XCVR_PHY + 0x88, 1);
		set32(XCVR_PHY + 0x19C, 1);
	}
	if (locked)
		xc.bits += (unsigned long long)(now - xc.last_us) * 1000;
	xc.last_us = now;
	set32(XCVR_CHK, (reg32(XCVR_CHK) & ~2u) | locked << 1);
	set32(XCVR_PHY + 0x198, reg32(XCVR_GEN) & 1);
	set32(XCVR_CHK + 8, reg32(XCVR_CHK + 8) | 0x100);
	set32(XCVR_CHK + 0x1C, reg32(XCVR_CHK + 0x1C) | 2);
}

static void xcvr_access(unsigned addr, unsigned n, int write)
{
	unsigned v, ch, type;
	if (addr + n <= XCVR_PHY || addr >= XCVR_CHK + 0x40)
		return;
	if (write && hits(addr, n, XCVR_GEN + 8) && (reg32(XCVR_GEN + 8) & 1)) {
		xcvr_update();
		if (reg32(XCVR_CHK) & 2)
			xc.errors++;
		set32(XCVR_GEN + 8, 0);
	}
	if (write && hits(addr, n, XCVR_CHK + 8)) {
		v = reg32(XCVR_CHK + 8);
		xcvr_update();
		if (v & 2)
			xc.bits = xc.errors = 0;
		if (v & 3) {
			set64(XCVR_CHK + 0x0C, xc.bits);
			set64(XCVR_CHK + 0x14, xc.errors);
		}
		set32(XCVR_CHK + 8, 0x100);
	}
	if (write && hits(addr, n, XCVR_ANALOG + 8)) {
		v = reg32(XCVR_ANALOG + 8);
		ch = reg32(XCVR_ANALOG) & 15;
		type = reg32(XCVR_ANALOG + 0x0C) & 31;
		if (v & 1)
			xc.analog[ch][type] = reg32(XCVR_ANALOG + 0x10);
		else if (v & 2)
			set32(XCVR_ANALOG + 0x10, xc.analog[ch][type]);
		set32(XCVR_ANALOG + 8, 0);
	}
	xcvr_update();
}

/* the JTAG-to-Avalon master: one transaction per packet */
static void transaction(int channel, const unsigned char *p, int n)
{
	static unsigned char r[0x10004];
	unsigned code, size, addr, i, inside;
	if (n < 8)
		return;
	code = p[0];
	size = (p[2] << 8) | p[3];
	addr = ((unsigned)p[4] << 24) | (p[5] << 16) | (p[6] << 8) | p[7];
	inside = addr >= MEM_SIZE ? 0 : (addr + size > MEM_SIZE ? MEM_SIZE - addr : size);
	if ((code & 0xF0) == 0x10) {
		xcvr_access(addr, inside, 0);
		for (i = 0; i < inside; i++)
			r[i] = mem[(code & 1) ? addr : addr + i];
		trace_master(0, addr, r, inside);
		/* a packet carries at least one byte: a read wholly outside the memory answers one zero byte */
		if (inside == 0)
			r[0] = 0;
		phy_respond(channel, r, inside ? inside : 1);
		return;
	}
	if ((code & 0xF0) == 0x00) {
		if (size > (unsigned)n - 8)
			size = n - 8;
		inside = addr >= MEM_SIZE ? 0 : (addr + size > MEM_SIZE ? MEM_SIZE - addr : size);
		xcvr_access(addr, inside, 0);
		for (i = 0; i < inside; i++)
			mem[(code & 1) ? addr : addr + i] = p[8 + i];
		trace_master(1, addr, p + 8, inside);
		xcvr_access(addr, inside, 1);
	} else
		inside = 0;
	r[0] = code ^ 0x80;
	r[1] = 0;
	r[2] = inside >> 8;
	r[3] = inside;
	phy_respond(channel, r, 4);
}

/*
 * An SLD hub controller behind packet channel HUBC_CHANNEL of the second phy: a JTAG master with
 * a chain of its own, one TAP (IR_LEN bits, IDCODE HUBC_IDCODE) holding an SLD hub of HUBC_NODES
 * nodes. A request packet is a list of commands, named by the top 3 bits of their first byte:
 *   0 configuration: low bits 0 answer one byte (the controller version), 1 empties the capture
 *     list;
 *   2 capture (3 bytes): the next N + 1 clocks (N in bits 0-4 of the first byte, the second byte
 *     and bits 0-1 of the third) have TDO put in the answer (bit 7 of the third byte set) or not;
 *     the bits of each captured span start a new answer byte;
 *   4 up to 32 clocks (length - 1 in bits 0-4), then a byte for each 4 clocks: TMS in its high
 *     nibble, TDI in its low nibble, first clock lowest;
 *   5 up to 8192 clocks with TMS 0 (length - 1 in bits 0-4 and the next byte), then the TDI bits;
 *   6 the same with TDI 0 and no data.
 * The answer bytes of a packet go back in one packet. USER1 reaches the hub's instruction register
 * (node number above VIR_BITS of node instruction), USER0 the register it selects: for node 0,
 * instruction 0, the hub's ROM read 4 bits at a time (hub info, then each node's info, lowest
 * nibble first); for a node, instruction 0 its data register (32 bits, keeps what is written) and
 * instruction 1 its ID register (32 bits, the node's info).
 */
#define HUBC_CHANNEL 4
#define HUBC_VERSION 1
#define HUBC_IDCODE 0xDD
#define HUBC_NODES 2
#define HUBC_SEL 2
#define HUBC_CAPS 64
enum { HS_RESET, HS_IDLE, HS_SELDR, HS_CAPDR, HS_SHDR, HS_EX1DR, HS_PAUSEDR, HS_EX2DR, HS_UPDDR,
	HS_SELIR, HS_CAPIR, HS_SHIR, HS_EX1IR, HS_PAUSEIR, HS_EX2IR, HS_UPDIR };
/* the next TAP state for TMS 0 and 1 */
static const unsigned char hubc_next[16][2] = { { HS_IDLE, HS_RESET }, { HS_IDLE, HS_SELDR }, { HS_CAPDR, HS_SELIR },
	{ HS_SHDR, HS_EX1DR }, { HS_SHDR, HS_EX1DR }, { HS_PAUSEDR, HS_UPDDR }, { HS_PAUSEDR, HS_EX2DR }, { HS_SHDR, HS_UPDDR },
	{ HS_IDLE, HS_SELDR }, { HS_CAPIR, HS_RESET }, { HS_SHIR, HS_EX1IR }, { HS_SHIR, HS_EX1IR }, { HS_PAUSEIR, HS_UPDIR },
	{ HS_PAUSEIR, HS_EX2IR }, { HS_SHIR, HS_UPDIR }, { HS_IDLE, HS_SELDR } };
static const unsigned hubc_ids[HUBC_NODES] = { SLD_ID(1, 8, 110, 2), SLD_ID(1, 8, 110, 3) };
static struct {
	int state, w, head, ncap, span, alen;
	unsigned ir, irsh, vir, dr, rom_pos, data[HUBC_NODES];
	struct { int left, on; } caps[HUBC_CAPS];
	unsigned char ans[0x10000];
} hubc = { .state = HS_IDLE, .ir = IR_IDCODE };

/* Capture-DR: the width and value of the register the instructions select */
static void hubc_capture(void)
{
	unsigned sel = hubc.vir >> VIR_BITS, instr = hubc.vir & ((1 << VIR_BITS) - 1), i;
	hubc.w = 1;
	hubc.dr = 0;
	if (hubc.ir == IR_IDCODE)
		hubc.w = 32, hubc.dr = HUBC_IDCODE;
	else if (hubc.ir == IR_USER1)
		hubc.w = HUBC_SEL + VIR_BITS, hubc.dr = hubc.vir;
	else if (hubc.ir != IR_USER0)
		;
	else if (sel == 0 && instr == 0) {
		i = hubc.rom_pos++;
		hubc.w = 4;
		hubc.dr = i / 8 == 0 ? SLD_ID(1, HUBC_NODES, 110, VIR_BITS) : i / 8 <= HUBC_NODES ? hubc_ids[i / 8 - 1] : 0;
		hubc.dr = (hubc.dr >> (4 * (i % 8))) & 0xF;
	} else if (sel >= 1 && sel <= HUBC_NODES && instr <= 1)
		hubc.w = 32, hubc.dr = instr ? hubc_ids[sel - 1] : hubc.data[sel - 1];
}

/* Update-DR */
static void hubc_update(void)
{
	unsigned sel = hubc.vir >> VIR_BITS;
	if (hubc.ir == IR_USER1) {
		hubc.vir = hubc.dr;
		hubc.rom_pos = 0;
	} else if (hubc.ir == IR_USER0 && sel >= 1 && sel <= HUBC_NODES && (hubc.vir & ((1 << VIR_BITS) - 1)) == 0)
		hubc.data[sel - 1] = hubc.dr;
}

/* one TCK: shift, move the TAP on, and put TDO in the answer while the capture list says so */
static void hubc_clock(int tms, int tdi)
{
	int tdo = 0;
	if (hubc.state == HS_SHDR) {
		tdo = hubc.dr & 1;
		hubc.dr = (hubc.dr >> 1) | (unsigned)tdi << (hubc.w - 1);
	} else if (hubc.state == HS_SHIR) {
		tdo = hubc.irsh & 1;
		hubc.irsh = (hubc.irsh >> 1) | (unsigned)tdi << (IR_LEN - 1);
	}
	hubc.state = hubc_next[hubc.state][tms];
	switch (hubc.state) {
	case HS_RESET: hubc.ir = IR_IDCODE; break;
	case HS_CAPDR: hubc_capture(); break;
	case HS_CAPIR: hubc.irsh = 1; break;
	case HS_UPDDR: hubc_update(); break;
	case HS_UPDIR: hubc.ir = hubc.irsh; break;
	}
	if (!hubc.ncap)
		return;
	if (hubc.caps[hubc.head].on && hubc.alen + (hubc.span % 8 == 0) <= (int)sizeof hubc.ans) {
		if (hubc.span % 8 == 0)
			hubc.ans[hubc.alen++] = 0;
		hubc.ans[hubc.alen - 1] |= tdo << (hubc.span % 8);
		hubc.span++;
	}
	if (--hubc.caps[hubc.head].left == 0) {
		hubc.head = (hubc.head + 1) % HUBC_CAPS;
		hubc.ncap--;
		hubc.span = 0;
	}
}

static void hubc_packet(const unsigned char *p, int n)
{
	int i = 0, k, len, c, x;
	hubc.alen = 0;
	while (i < n) {
		c = p[i] >> 5;
		x = p[i] & 0x1F;
		len = x + 1 + (c >= 5 && i + 1 < n ? p[i + 1] << 5 : 0);
		if (c == 0) {
			if (x == 0 && hubc.alen < (int)sizeof hubc.ans)
				hubc.ans[hubc.alen++] = HUBC_VERSION;
			else if (x == 1)
				hubc.ncap = hubc.span = 0;
			i++;
		} else if (c == 2 && i + 3 <= n) {
			if (hubc.ncap < HUBC_CAPS) {
				k = (hubc.head + hubc.ncap++) % HUBC_CAPS;
				hubc.caps[k].left = len + (p[i + 1] << 5) + ((p[i + 2] & 3) << 13);
				hubc.caps[k].on = p[i + 2] >> 7;
			}
			i += 3;
		} else if (c == 4 && i + 1 + (len + 3) / 4 <= n) {
			for (k = 0; k < len; k++)
				hubc_clock((p[i + 1 + k / 4] >> (4 + k % 4)) & 1, (p[i + 1 + k / 4] >> (k % 4)) & 1);
			i += 1 + (len + 3) / 4;
		} else if (c == 5 && i + 2 + (len + 7) / 8 <= n) {
			for (k = 0; k < len; k++)
				hubc_clock(0, bit_get(p + i + 2, k));
			i += 2 + (len + 7) / 8;
		} else if (c == 6 && i + 2 <= n) {
			for (k = 0; k < len; k++)
				hubc_clock(0, 0);
			i += 2;
		} else
			break;
	}
	if (hubc.alen)
		phy_respond(HUBC_CHANNEL, hubc.ans, hubc.alen);
}

/* a byte of the decoded phy stream: packet framing */
static void phy_in_byte(int b)
{
	if (!phy.pesc) {
		switch (b) {
		case 0x7A: phy.in_packet = 1; phy.want_channel = 0; phy.plen = 0; phy.last = 0; return;
		case 0x7B: phy.last = 1; return;
		case 0x7C: phy.want_channel = 1; phy.channel = 0; return;
		case 0x7D: phy.pesc = 1; return;
		}
	} else {
		b ^= 0x20;
		phy.pesc = 0;
	}
	if (phy.want_channel) {
		phy.channel = (phy.channel << 7) | (b & 0x7F);
		phy.want_channel = b & 0x80;
		return;
	}
	if (!phy.in_packet || phy.plen == (int)sizeof phy.pkt)
		return;
	phy.pkt[phy.plen++] = (unsigned char)b;
	if (phy.last) {
		phy.in_packet = phy.last = 0;
		if (cur_phy == 1 && phy.channel == TRACE_CHANNEL)
			trace_csr(phy.pkt, phy.plen);
		else if (cur_phy == 1 && phy.channel == HUBC_CHANNEL)
			hubc_packet(phy.pkt, phy.plen);
		else
			transaction(phy.channel, phy.pkt, phy.plen);
	}
}

/* one byte position of an overlay 0 phy scan: idle-encoded in both directions */
static int phy_scan_byte(int in)
{
	int out;
	if (!phy.synced) {
		phy.synced = in == IDLE;
	} else if (phy.esc) {
		phy.esc = 0;
		phy_in_byte(in ^ 0x20);
	} else if (in == ESCAPE)
		phy.esc = 1;
	else if (in != IDLE)
		phy_in_byte(in);
	if (phy.held) {
		out = phy.held - 1;
		phy.held = 0;
		return out;
	}
	out = q_get(&phy.out);
	if (out == IDLE || out == ESCAPE) {
		/* the escaped byte follows in the next position */
		phy.held = (out ^ 0x20) + 1;
		return ESCAPE;
	}
	return out < 0 ? IDLE : out;
}

/*
 * The data register of the version 1 phy: a 32-bit header (bits 0-10 the bytes that follow for
 * the phy, 11-21 the bytes wanted back, 22-31 the length in words), then byte positions as on
 * overlay 0, except that the header frames them, so no idle is needed first. Out comes a header
 * of the same form: the bytes taken and the bytes sent back. Its information register (overlay 3)
 * holds the read offset in bits (bits 0-7, none here) and the FIFO sizes (bits 8-19 down, 20-31 up).
 */
#define PHY1_FIFO 1024
#define PHY1_INFO (PHY1_FIFO << 8 | PHY1_FIFO << 20)

static void phy1_scan(const unsigned char *tdi, unsigned char *tdo, int len)
{
	int n = len / 8 - 4, down, i;
	unsigned h;
	memset(tdo, 0, (len + 7) / 8);
	if (n < 0)
		return;
	down = (tdi[0] | tdi[1] << 8) & 0x7FF;
	down = down < n ? down : n;
	phy.synced = 1;
	for (i = 0; i < n; i++)
		tdo[4 + i] = (unsigned char)phy_scan_byte(i < down ? tdi[4 + i] : IDLE);
	h = down | (n & 0x7FF) << 11 | (unsigned)(n / 4 & 0x3FF) << 22;
	for (i = 0; i < 4; i++)
		tdo[i] = h >> (8 * i);
}

/*
 * The register a scan goes to: width, capture value and what is done with the bits shifted in.
 * Stream registers (phy data, loopback, bypass) are handled bit by bit in scan().
 */
enum { R_BYPASS, R_IDCODE, R_USERCODE, R_HUBIR, R_ROM, R_IDENT_R, R_IDENT_W, R_PHYDATA, R_LOOP, R_CLOCK, R_PURPOSE, R_NODE, R_PHY1DATA, R_PHY1INFO, R_AGENT };

static int selected(void)
{
	unsigned addr = dev.vir >> VIR_BITS, instr = dev.vir & ((1 << VIR_BITS) - 1);
	switch (dev.ir) {
	case IR_IDCODE: return R_IDCODE;
	case IR_USERCODE: return R_USERCODE;
	case IR_USER1: return R_HUBIR;
	case IR_USER0: break;
	default: return R_BYPASS;
	}
	if (addr == 0)
		return instr == 0 ? R_ROM : instr == 5 ? R_IDENT_R : instr == 6 ? R_IDENT_W : R_BYPASS;
	if (addr - 1 == NODE_PHY || addr - 1 == NODE_PHY2) {
		cur_phy = addr - 1 == NODE_PHY2;
		return instr == 0 ? R_PHYDATA : instr == 1 ? R_LOOP : instr == 2 ? R_CLOCK : instr == 3 ? R_PURPOSE : R_BYPASS;
	}
	if (addr - 1 == NODE_PHYV1) {
		cur_phy = 2;
		return instr == 0 ? R_PHY1DATA : instr == 1 ? R_LOOP : instr == 2 ? R_CLOCK : instr == 3 ? R_PHY1INFO : R_BYPASS;
	}
	return addr - 1 >= NODE_JAV && addr - 1 < NNODES ? R_AGENT : R_BYPASS;
}

static unsigned rom_nibble(void)
{
	unsigned i = dev.rom_pos++, word = i / 8;
	unsigned v = word == 0 ? hub_info : word <= NNODES ? node_ids[word - 1] : 0;
	return (v >> (4 * (i % 8))) & 0xF;
}

/*
 * ---------------- the board device (tap 1) ----------------
 * Its hub holds two virtual JTAG nodes.
 * Instance 1, a bridge to an I2C bus: overlay 2 takes an address, 0 the write data, 3 a command
 * (non-zero writes, zero reads) and 1 returns the word read (low 16 bits data, high 16 bits set
 * while no chip answers). From SYSID_BASE up are the system ID registers; below, address bit 10
 * latches the chip address and bit 11 the register address (both in bits 2-9), else the command
 * moves data. Chips: Si57x oscillators at 102 and 85 (RECALL in register 135 reloads registers
 * 7-18 from their start-up values), the clock generator at 112, PMBus power monitors at 92 and
 * 94 (a register word per page, register 0 the page). JTAG_STANDIN_I2C sets registers at start:
 * "ADDR:PAGE:REG=VALUE ..." (PAGE 0 for chips without pages).
 * Instance 123, the FPP configuration pins: overlay 7 pulses nCONFIG, 5 drives nCS low and reads
 * nSTATUS, 6 reads CONF_DONE or takes the device select byte, 4 takes run-length encoded data
 * whose bytes reach DATA; they are written to the file named by JTAG_STANDIN_FPP.
 */
#define SYSID_BASE 0x04000000
#define BOARD_SYSID 0xAC85
#define BOARD_VERSION 1
enum { CHIP_OSC, CHIP_CLKGEN, CHIP_PMBUS };
typedef struct { int addr, kind, page; uint16_t r[8][256]; unsigned char start[256]; } chip;
static chip chips[] = { { 102, CHIP_OSC }, { 85, CHIP_OSC }, { 112, CHIP_CLKGEN }, { 92, CHIP_PMBUS }, { 94, CHIP_PMBUS } };
#define NCHIPS (int)(sizeof chips / sizeof chips[0])
/* HS_DIV/N1/RFREQ for 100 MHz and 148.5 MHz from a 114.285 MHz crystal */
static const unsigned char osc_start[2][6] = { { 0x22, 0x42, 0xBC, 0x01, 0x1E, 0xB9 }, { 0x41, 0x42, 0xEC, 0x71, 0xD6, 0x67 } };
/* register, value: 25 MHz reference, VCO 2500 MHz, outputs 100, 125, 156.25 and 50 MHz */
static const unsigned char clkgen_start[][2] = { { 28, 0x16 }, { 29, 0x90 }, { 30, 0xB0 }, { 31, 0xC0 }, { 32, 0xC0 },
	{ 33, 0xC0 }, { 34, 0xC0 }, { 49, 0x80 }, { 51, 0x07 }, { 53, 0x80 }, { 54, 0x0A }, { 59, 1 }, { 65, 0x08 }, { 70, 1 },
	{ 76, 0x06 }, { 81, 1 }, { 87, 0x17 }, { 92, 1 }, { 98, 0x30 }, { 103, 1 }, { 235, 0x23 }, { 236, 0x05 }, { 237, 0x02 } };
static struct { uint32_t addr, data, read; int chip, reg; } br;
static struct { int nstatus, conf_done, ncs, select, state, left, value; long count; FILE *pins; } fpp = { 1, 0, 1 };

static chip *i2c_chip(int addr)
{
	int i;
	for (i = 0; i < NCHIPS; i++)
		if (chips[i].addr == addr)
			return &chips[i];
	return NULL;
}

static void i2c_recall(chip *c)
{
	int i;
	for (i = 7; i <= 18; i++)
		c->r[0][i] = c->start[i];
}

static void i2c_init(void)
{
	static int done;
	const char *s = getenv("JTAG_STANDIN_I2C");
	int i, a, p, r, v, n;
	chip *c;
	if (done)
		return;
	done = 1;
	for (i = 0; i < 12; i++)
		chips[0].start[7 + i] = osc_start[0][i % 6], chips[1].start[7 + i] = osc_start[1][i % 6];
	i2c_recall(&chips[0]);
	i2c_recall(&chips[1]);
	for (i = 0; i < (int)(sizeof clkgen_start / sizeof clkgen_start[0]); i++)
		chips[2].r[0][clkgen_start[i][0]] = clkgen_start[i][1];
	while (s && sscanf(s, " %i:%i:%i=%i%n", &a, &p, &r, &v, &n) == 4) {
		if ((c = i2c_chip(a)) && p >= 0 && p < 8 && r >= 0 && r < 256)
			c->r[p][r] = (uint16_t)v;
		s += n;
	}
}

static void bridge_command(int write)
{
	uint32_t a = br.addr;
	chip *c;
	i2c_init();
	if (a >= SYSID_BASE)
		br.read = a == SYSID_BASE + 4 ? BOARD_SYSID : a == SYSID_BASE ? BOARD_VERSION : 0;
	else if (a & 0x400)
		br.chip = (a >> 2) & 0xFF;
	else if (a & 0x800)
		br.reg = (a >> 2) & 0xFF;
	else if (!(c = i2c_chip(br.chip)))
		br.read = 0xFFFF0000;
	else if (!write)
		/* a two-byte read: the PMBus word, or a register and the next one */
		br.read = c->kind == CHIP_PMBUS ? c->r[c->page][br.reg] : c->r[0][br.reg] | c->r[0][(br.reg + 1) & 0xFF] << 8;
	else if (c->kind == CHIP_PMBUS && br.reg == 0)
		c->page = br.data & 7;
	else if (c->kind == CHIP_PMBUS)
		c->r[c->page][br.reg] = br.data & 0xFF;
	else {
		c->r[0][br.reg] = br.data & 0xFF;
		/* RECALL and NewFreq clear themselves */
		if (c->kind == CHIP_OSC && br.reg == 135) {
			if (br.data & 1)
				i2c_recall(c);
			c->r[0][135] = 0;
		}
	}
}

/* a shift register of width w with capture value cap; returns the bits left in it */
static unsigned shift_reg(const unsigned char *tdi, unsigned char *tdo, int len, int w, unsigned cap)
{
	unsigned upd = 0;
	int i;
	for (i = 0; i < len; i++) {
		bit_set(tdo, i, i < w ? (cap >> i) & 1 : bit_get(tdi, i - w));
		if (i >= len - w)
			upd |= (unsigned)bit_get(tdi, i) << (i - (len - w));
	}
	return len < w ? upd | cap >> len : upd;
}

static void fpp_pin_byte(int b)
{
	if (fpp.ncs)
		return;
	fpp.count++;
	fpp.conf_done = 1;
	if (fpp.pins)
		fputc(b, fpp.pins);
}

/* the decoder: 01, value, repeats, then (count N, N-1 literals, value, repeats) ... */
static void fpp_data(int b)
{
	int i;
	switch (fpp.state) {
	case 0: fpp.state = b == 1; break;
	case 1: fpp.value = b; fpp.state = 2; break;
	case 2: for (i = 0; i <= b; i++) fpp_pin_byte(fpp.value); fpp.state = 3; break;
	case 3: fpp.left = b - 1; fpp.state = fpp.left > 0 ? 4 : 1; break;
	case 4: fpp_pin_byte(b); fpp.state = --fpp.left ? 4 : 1; break;
	}
}

static void fpp_scan(unsigned instr, const unsigned char *tdi, unsigned char *tdo, int len)
{
	const char *s;
	unsigned v;
	int i;
	if (instr != 7)
		fpp.nstatus = 1;
	if (instr == 5)
		fpp.ncs = 0;
	if (instr == 4) {
		memset(tdo, 0, (len + 7) / 8);
		bit_set(tdo, 0, fpp.conf_done);
		for (i = 0; i + 8 <= len; i += 8)
			fpp_data(tdi[i >> 3]);
		if (fpp.pins)
			fflush(fpp.pins);
		return;
	}
	v = shift_reg(tdi, tdo, len, 8, instr == 6 ? fpp.conf_done : fpp.nstatus);
	if (len < 8)
		return;
	if (instr == 6)
		fpp.select = v;
	else if (instr == 7 && v) {
		fpp.nstatus = fpp.conf_done = fpp.state = fpp.count = 0;
		fpp.ncs = 1;
		if (fpp.pins)
			fclose(fpp.pins);
		fpp.pins = (s = getenv("JTAG_STANDIN_FPP")) ? fopen(s, "wb") : NULL;
	}
}

static void board_scan(const unsigned char *tdi, unsigned char *tdo, int len)
{
	unsigned addr = dev.vir >> VIR_BITS, instr = dev.vir & ((1 << VIR_BITS) - 1), v, i;
	switch (dev.ir) {
	case IR_IDCODE: shift_reg(tdi, tdo, len, 32, BOARD_IDCODE); return;
	case IR_USERCODE: shift_reg(tdi, tdo, len, 32, dev.usercode); return;
	case IR_USER1: dev.vir = shift_reg(tdi, tdo, len, HUB_IR_LEN, dev.vir) & ((1 << HUB_IR_LEN) - 1); dev.rom_pos = 0; return;
	case IR_USER0: break;
	default: shift_reg(tdi, tdo, len, 1, 0); return;
	}
	if (addr == 0 && instr == 0) {
		i = dev.rom_pos++;
		v = i / 8 == 0 ? SLD_ID(1, NBNODES, 110, VIR_BITS) : i / 8 <= NBNODES ? board_ids[i / 8 - 1] : 0;
		shift_reg(tdi, tdo, len, 4, (v >> (4 * (i % 8))) & 0xF);
	} else if (addr - 1 == BNODE_FPP)
		fpp_scan(instr, tdi, tdo, len);
	else if (addr - 1 != BNODE_I2C)
		shift_reg(tdi, tdo, len, 1, 0);
	else {
		v = shift_reg(tdi, tdo, len, 32, instr == 1 ? br.read : 0);
		if (instr == 0)
			br.data = v;
		else if (instr == 2)
			br.addr = v;
		else if (instr == 3)
			bridge_command(v != 0);
	}
}

/*
 * ---------------- the configuration device (tap 2) ----------------
 * A device without a hub whose feature bit 0x8 marks a configuration manager. IR CONFIG_COMMAND
 * takes 34-bit words: bits 0-31 a command word, 32-33 its action (0 none, 1 a word, 2 the last
 * word of a command, 3 drop the words so far); it captures the words waiting in the command FIFO,
 * which the manager takes as they come, so none. IR CONFIG_RESPONSE shifts out the next response
 * word: bit 0 valid, bit 1 last word, bits 2-33 the word. A command is a header (bits 28-31
 * channel, 24-27 id, 12-22 length, 0-10 code) and length words; the response has the command's
 * channel and id, code 0 (done), and the command's words back.
 */
#define IR_CONFIG_COMMAND 0x201
#define IR_CONFIG_RESPONSE 0x202
#define CONFIG_WORDS 1024
static struct { uint32_t cmd[CONFIG_WORDS]; int n; uint64_t resp[CONFIG_WORDS]; int head, count; } cfg;

static void config_command(void)
{
	int i, len = cfg.n - 1;
	for (i = 0; i <= len && cfg.count < CONFIG_WORDS; i++)
		cfg.resp[(cfg.head + cfg.count++) % CONFIG_WORDS] = (i ? cfg.cmd[i] : (cfg.cmd[0] & 0xFF000000u) | (uint32_t)len << 12)
			| (uint64_t)(i == len) << 32;
	cfg.n = 0;
}

static void config_scan(const unsigned char *tdi, unsigned char *tdo, int len)
{
	uint64_t v = 0;
	uint32_t w = 0;
	int i;
	if (dev.ir == IR_IDCODE) {
		shift_reg(tdi, tdo, len, 32, CONFIG_IDCODE);
		return;
	}
	if (dev.ir == IR_CONFIG_RESPONSE && cfg.count) {
		v = cfg.resp[cfg.head];
		cfg.head = (cfg.head + 1) % CONFIG_WORDS;
		cfg.count--;
		v = 1 | (v >> 32) << 1 | (v & 0xFFFFFFFF) << 2;
	}
	for (i = 0; i < len; i++)
		bit_set(tdo, i, i < 34 ? (int)(v >> i) & 1 : bit_get(tdi, i - 34));
	if (dev.ir != IR_CONFIG_COMMAND || len < 34)
		return;
	for (i = 0; i < 32; i++)
		w |= (uint32_t)bit_get(tdi, i) << i;
	switch (bit_get(tdi, 32) | bit_get(tdi, 33) << 1) {
	case 1:
	case 2:
		if (cfg.n < CONFIG_WORDS)
			cfg.cmd[cfg.n++] = w;
		if (bit_get(tdi, 33))
			config_command();
		break;
	case 3:
		cfg.n = 0;
		break;
	}
}

/*
 * ---------------- the JTAG-Avalon agents (tap 0, nodes NODE_JAV, NODE_ROM, NODE_DL) ----------------
 * NODE_JAV, a JTAG-Avalon wrapper onto MEM: overlay 0 captures its widths (JAV_STATUS: address,
 * data and mode bits) and takes the address, 3 the mode, 4 and 5 capture its sub IDs; on 1 a first
 * byte with bit 7 set writes the bytes after it from the address on; on 2 a scan sends out
 * JAV_DELAY zero bits, then the bits shifted in, delayed by the data width, then MEM from the
 * address on.
 * NODE_ROM, a RAM block of its own (ROM_WORDS 32-bit words, named "ram"): overlay 1 gives one
 * nibble of its description per scan (flags, width, depth, name), 8 takes a word address, 2 sends
 * out the words from it, 4 writes one word per scan.
 * NODE_DL, a fast downloader onto MEM: overlay 3 is a 5-byte loop whose bytes come out on the next
 * scan and whose last 4 (most significant first) are the address; 1 writes the bytes shifted in
 * from the address on; 2 sends two zero bytes, then MEM from the address on.
 */
#define JAV_DATA 32
#define JAV_STATUS (32 | JAV_DATA << 8 | 3 << 16)
#define JAV_DELAY 8
#define ROM_WORDS 256
static struct { unsigned addr, mode, rom_addr, dl_addr; uint32_t rom[ROM_WORDS]; unsigned char loop[5]; } ag;

static int mem_at(unsigned a) { return a < MEM_SIZE ? mem[a] : 0; }

static unsigned rom_info(unsigned i)
{
	const unsigned name = 'r' << 24 | 'a' << 16 | 'm' << 8;
	return (i == 0 ? 4 : i < 4 ? 32 >> 4 * (i - 1) : i < 12 ? ROM_WORDS >> 4 * (i - 4) : name >> 4 * (i - 12)) & 0xF;
}

static void agent_scan(const unsigned char *tdi, unsigned char *tdo, int len)
{
	unsigned node = (dev.vir >> VIR_BITS) - 1, instr = dev.vir & ((1 << VIR_BITS) - 1), v;
	int i;
	memset(tdo, 0, (len + 7) / 8);
	if (node == NODE_JAV && instr == 0)
		ag.addr = shift_reg(tdi, tdo, len, 32, JAV_STATUS);
	else if (node == NODE_JAV && instr == 3)
		ag.mode = shift_reg(tdi, tdo, len, 3, ag.mode) & 7;
	else if (node == NODE_JAV && (instr == 4 || instr == 5))
		shift_reg(tdi, tdo, len, 32, instr == 4 ? 0x01002 : 0x03004);
	else if (node == NODE_JAV && instr == 1 && len >= 8 && (tdi[0] & 0x80)) {
		for (i = 1; i < len / 8; i++, ag.addr++)
			if (ag.addr < MEM_SIZE)
				mem[ag.addr] = tdi[i];
	} else if (node == NODE_JAV && instr == 2) {
		for (i = JAV_DELAY; i < len; i++)
			bit_set(tdo, i, i < JAV_DELAY + JAV_DATA ? bit_get(tdi, i - JAV_DELAY)
				: (mem_at(ag.addr + (i - JAV_DELAY - JAV_DATA) / 8) >> (i - JAV_DELAY - JAV_DATA) % 8) & 1);
		ag.addr += len > JAV_DELAY + JAV_DATA ? (len - JAV_DELAY - JAV_DATA) / 8 : 0;
	} else if (node == NODE_ROM && instr == 1)
		shift_reg(tdi, tdo, len, 4, rom_info(dev.rom_pos++));
	else if (node == NODE_ROM && instr == 8)
		ag.rom_addr = shift_reg(tdi, tdo, len, 8, ag.rom_addr) % ROM_WORDS;
	else if (node == NODE_ROM && instr == 2) {
		for (i = 0; i < len; i++)
			bit_set(tdo, i, (ag.rom[(ag.rom_addr + i / 32) % ROM_WORDS] >> i % 32) & 1);
		ag.rom_addr = (ag.rom_addr + len / 32) % ROM_WORDS;
	} else if (node == NODE_ROM && instr == 4) {
		v = shift_reg(tdi, tdo, len, 32, ag.rom[ag.rom_addr]);
		if (len == 32)
			ag.rom[ag.rom_addr] = v, ag.rom_addr = (ag.rom_addr + 1) % ROM_WORDS;
	} else if (node == NODE_DL && instr == 3) {
		for (i = 0; i + 8 <= len; i += 8) {
			tdo[i >> 3] = ag.loop[0];
			memmove(ag.loop, ag.loop + 1, 4);
			ag.loop[4] = tdi[i >> 3];
		}
		ag.dl_addr = (unsigned)ag.loop[1] << 24 | ag.loop[2] << 16 | ag.loop[3] << 8 | ag.loop[4];
	} else if (node == NODE_DL && instr == 1) {
		for (i = 0; i + 8 <= len; i += 8, ag.dl_addr++)
			if (ag.dl_addr < MEM_SIZE)
				mem[ag.dl_addr] = tdi[i >> 3];
	} else if (node == NODE_DL && instr == 2) {
		for (i = 16; i + 8 <= len; i += 8)
			tdo[i >> 3] = mem_at(ag.dl_addr++);
	} else
		shift_reg(tdi, tdo, len, 1, 0);
}

/* shift len bits of tdi through the selected register, filling tdo */
static void scan(const unsigned char *tdi, unsigned char *tdo, int len)
{
	int r = selected(), i, w = 0;
	unsigned cap = 0, upd = 0;
	if (cur_tap == 2) {
		config_scan(tdi, tdo, len);
		return;
	}
	if (cur_tap) {
		board_scan(tdi, tdo, len);
		return;
	}
	switch (r) {
	case R_PHY1DATA:
		phy1_scan(tdi, tdo, len);
		return;
	case R_AGENT:
		agent_scan(tdi, tdo, len);
		return;
	case R_PHYDATA:
		phy.synced = 0;
		if (cur_phy)
			trace_poll();
		for (i = 0; i + 8 <= len; i += 8)
			tdo[i >> 3] = (unsigned char)phy_scan_byte(tdi[i >> 3]);
		for (; i < len; i++)
			bit_set(tdo, i, 0);
		return;
	case R_LOOP:
	case R_BYPASS:
		for (i = 0; i < len; i++) {
			int b = bit_get(tdi, i);
			bit_set(tdo, i, dev.loop_bit);
			dev.loop_bit = b;
		}
		return;
	case R_IDCODE: w = 32; cap = IDCODE; break;
	case R_USERCODE: w = 32; cap = dev.usercode; break;
	case R_HUBIR: w = HUB_IR_LEN; cap = dev.vir; break;
	case R_ROM: w = 4; cap = rom_nibble(); break;
	case R_IDENT_R: w = 4; cap = dev.ident; break;
	case R_IDENT_W: w = 4; cap = dev.ident; break;
	case R_CLOCK: w = 3; dev.clock ^= 1; cap = (dev.reset_req ? 1 : 0) | (dev.clock << 1) | 4; break;
	case R_PURPOSE: w = 1; cap = cur_phy ? 1 : PHY_PURPOSE; break;
	case R_PHY1INFO: w = 32; cap = PHY1_INFO; break;
	}
	/* a shift register of width w: captured bits come out first, then the bits shifted in */
	for (i = 0; i < len; i++) {
		bit_set(tdo, i, i < w ? (cap >> i) & 1 : bit_get(tdi, i - w));
		if (i >= len - w)
			upd |= (unsigned)bit_get(tdi, i) << (i - (len - w));
	}
	if (len < w)
		upd |= cap >> len;
	switch (r) {
	case R_HUBIR: dev.vir = upd & ((1 << HUB_IR_LEN) - 1); dev.rom_pos = 0; break;
	case R_IDENT_W: dev.ident = upd & 0xF; break;
	case R_CLOCK:
		if ((upd & 4) && !dev.reset_req)
			reset_cpu();
		dev.reset_req = (upd >> 2) & 1;
		break;
	}
}

/* ---------------- ByteBuffer access ---------------- */

typedef struct { jobject buf; jbyteArray arr; unsigned char *p; int pos, lim, off; } bbuf;

static int bb_open(JNIEnv *env, jobject b, bbuf *bb)
{
	memset(bb, 0, sizeof *bb);
	if (!b)
		return 0;
	bb->buf = b;
	bb->pos = (*env)->CallIntMethod(env, b, m_pos);
	bb->lim = (*env)->CallIntMethod(env, b, m_lim);
	bb->p = (*env)->GetDirectBufferAddress(env, b);
	if (bb->p) {
		bb->p += bb->pos;
		return 1;
	}
	bb->arr = (*env)->CallObjectMethod(env, b, m_array);
	bb->off = (*env)->CallIntMethod(env, b, m_arrayoff) + bb->pos;
	bb->p = calloc(bb->lim - bb->pos + 1, 1);
	(*env)->GetByteArrayRegion(env, bb->arr, bb->off, bb->lim - bb->pos, (jbyte *)bb->p);
	return 1;
}

/* advances the position by used bytes; heap buffers get the bytes written back */
static void bb_close(JNIEnv *env, bbuf *bb, int used, int written)
{
	if (!bb->buf)
		return;
	if (bb->arr) {
		if (written)
			(*env)->SetByteArrayRegion(env, bb->arr, bb->off, used, (jbyte *)bb->p);
		free(bb->p);
	}
	(*env)->CallObjectMethod(env, bb->buf, m_setpos, bb->pos + used);
}

/* ---------------- AJIChannel ---------------- */

static channel *find_channel(JNIEnv *env, jlong h)
{
	int i;
	for (i = 0; i < MAXCH; i++)
		if (channels[i].handle && channels[i].handle == h) {
			cur_tap = channels[i].tap;
			return &channels[i];
		}
	throw_jtag(env, AJI_FAILURE, "Channel is not open");
	return NULL;
}

static channel *locked_channel(JNIEnv *env, jlong h)
{
	channel *c = find_channel(env, h);
	if (c && dev.lock_owner != c->handle) {
		throw_jtag(env, AJI_FAILURE, "Chain is not locked by this channel");
		return NULL;
	}
	return c;
}

JNIEXPORT jlong JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJIChannel_open1(JNIEnv *env, jobject o, jstring cable, jint tap, jint nodePos, jint nodeId, jlongArray claims)
{
	int i;
	jlong h = 0;
	if (!is_cable(env, cable) || tap < 0 || tap > 2) {
		throw_jtag(env, AJI_BAD_JTAG_CHAIN, "No such device on the chain");
		return 0;
	}
	if (nodePos >= (tap ? NBNODES : NNODES) || (nodePos >= 0 && (unsigned)nodeId != (tap ? board_ids : node_ids)[nodePos])) {
		throw_jtag(env, AJI_FAILURE, "No such node behind the hub");
		return 0;
	}
	pthread_mutex_lock(&mx);
	for (i = 0; i < MAXCH && !h; i++)
		if (!channels[i].handle) {
			channels[i].handle = devs[0].next_handle++;
			channels[i].node = nodePos;
			channels[i].tap = tap;
			channels[i].last_cp = 0;
			channels[i].watch_triggered = 0;
			h = channels[i].handle;
		}
	pthread_mutex_unlock(&mx);
	if (!h)
		throw_jtag(env, AJI_FAILURE, "Too many open channels");
	return h;
}

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJIChannel_close0(JNIEnv *env, jobject o, jlong h)
{
	channel *c;
	pthread_mutex_lock(&mx);
	c = find_channel(env, h);
	if (c) {
		if (dev.lock_owner == c->handle)
			dev.lock_owner = 0;
		c->handle = 0;
	}
	pthread_mutex_unlock(&mx);
}

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJIChannel_lock0(JNIEnv *env, jobject o, jlong h, jint timeout)
{
	channel *c;
	pthread_mutex_lock(&mx);
	c = find_channel(env, h);
	if (c && dev.lock_owner && dev.lock_owner != c->handle)
		throw_jtag(env, AJI_CHAIN_IN_USE, "SLD_CHAIN_IN_USE");
	else if (c)
		dev.lock_owner = c->handle;
	pthread_mutex_unlock(&mx);
}

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJIChannel_unlock0(JNIEnv *env, jobject o, jlong h)
{
	pthread_mutex_lock(&mx);
	if (locked_channel(env, h))
		dev.lock_owner = 0;
	pthread_mutex_unlock(&mx);
}

JNIEXPORT jint JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJIChannel_push0(JNIEnv *env, jobject o, jlong h, jint timeout)
{
	channel *c;
	jint cp = 0;
	pthread_mutex_lock(&mx);
	if ((c = find_channel(env, h)))
		cp = c->last_cp;
	pthread_mutex_unlock(&mx);
	return cp;
}

JNIEXPORT jint JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJIChannel_getCheckpoint0(JNIEnv *env, jobject o, jlong h)
{
	jint cp = 0;
	int i;
	pthread_mutex_lock(&mx);
	for (i = 0; i < MAXCH; i++)
		if (channels[i].handle == h)
			cp = channels[i].last_cp;
	pthread_mutex_unlock(&mx);
	return cp;
}

static unsigned scan_ir(unsigned ir)
{
	dev.ir = ir & ((1 << IR_LEN) - 1);
	return 0x1; /* IR capture: ...01 */
}

JNIEXPORT jint JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJIChannel_accessIr0(JNIEnv *env, jobject o, jlong h, jint instr, jboolean shiftingDr)
{
	jint r = 0;
	pthread_mutex_lock(&mx);
	if (locked_channel(env, h))
		r = scan_ir(instr);
	pthread_mutex_unlock(&mx);
	return r;
}

JNIEXPORT jint JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJIChannel_accessOverlay0(JNIEnv *env, jobject o, jlong h, jint instr, jboolean capture)
{
	channel *c;
	jint r = 0;
	pthread_mutex_lock(&mx);
	if ((c = locked_channel(env, h))) {
		/* select the node's instruction through the hub IR, then leave USER0 selected */
		r = dev.vir & ((1 << VIR_BITS) - 1);
		dev.vir = ((unsigned)(c->node + 1) << VIR_BITS) | (instr & ((1 << VIR_BITS) - 1));
		dev.rom_pos = 0;
		scan_ir(IR_USER0);
	}
	pthread_mutex_unlock(&mx);
	return r;
}

static long long now_us(void)
{
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return (long long)tv.tv_sec * 1000000 + tv.tv_usec;
}

/*
 * steps DR scans of len bits: the first woff bits shifted are zero, then the write bits; the first
 * roff bits read are dropped and the rest are stored. Each step takes whole bytes of each buffer.
 */
static int do_dr(JNIEnv *env, jint len, jint woff, jobject write, jint roff, jobject read, jint steps, unsigned char *last)
{
	bbuf wb, rb;
	int wbytes = (len - woff + 7) / 8, rbytes = (len - roff + 7) / 8, s, i;
	unsigned char *tdi = calloc((len + 7) / 8 + 1, 1), *tdo = calloc((len + 7) / 8 + 1, 1);
	bb_open(env, write, &wb);
	bb_open(env, read, &rb);
	if (wb.buf && wb.lim - wb.pos < wbytes * steps)
		wbytes = (wb.lim - wb.pos) / steps;
	if (rb.buf && rb.lim - rb.pos < rbytes * steps)
		rbytes = (rb.lim - rb.pos) / steps;
	for (s = 0; s < steps; s++) {
		memset(tdi, 0, (len + 7) / 8 + 1);
		for (i = woff; wb.buf && i < len && (i - woff) < wbytes * 8; i++)
			bit_set(tdi, i, bit_get(wb.p + s * wbytes, i - woff));
		scan(tdi, tdo, len);
		for (i = roff; rb.buf && i < len && (i - roff) < rbytes * 8; i++)
			bit_set(rb.p + s * rbytes, i - roff, bit_get(tdo, i));
	}
	if (last)
		memcpy(last, tdo, (len + 7) / 8 < 64 ? (len + 7) / 8 : 64);
	bb_close(env, &wb, wbytes * steps, 0);
	bb_close(env, &rb, rbytes * steps, 1);
	free(tdi);
	free(tdo);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJIChannel_accessDr1(JNIEnv *env, jobject o, jlong h, jint len, jint flags, jint woff, jobject write, jint roff, jobject read, jint steps, jint checkpoint, jobject stamp)
{
	channel *c;
	jint cp = 0;
	pthread_mutex_lock(&mx);
	if ((c = locked_channel(env, h))) {
		do_dr(env, len, woff, write, roff, read, steps, NULL);
		if (checkpoint)
			c->last_cp = checkpoint;
		cp = c->last_cp;
		if (stamp) {
			unsigned char *p = (*env)->GetDirectBufferAddress(env, stamp);
			uint32_t t = (uint32_t)now_us();
			if (p)
				p[0] = t, p[1] = t >> 8, p[2] = t >> 16, p[3] = t >> 24;
		}
	}
	pthread_mutex_unlock(&mx);
	return cp;
}

static int masked_equal(JNIEnv *env, const unsigned char *got, jobject value, jobject mask)
{
	unsigned char *v = (*env)->GetDirectBufferAddress(env, value), *m = (*env)->GetDirectBufferAddress(env, mask);
	int n = (*env)->CallIntMethod(env, value, m_lim) - (*env)->CallIntMethod(env, value, m_pos), i;
	v += (*env)->CallIntMethod(env, value, m_pos);
	m += (*env)->CallIntMethod(env, mask, m_pos);
	for (i = 0; i < n && i < 64; i++)
		if ((got[i] & m[i]) != (v[i] & m[i]))
			return 0;
	return 1;
}

JNIEXPORT jint JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJIChannel_accessDrRepeat0(JNIEnv *env, jobject o, jlong h, jint len, jint flags, jint woff, jobject write, jint roff, jobject read,
	jobject mask, jobject data, jobject fmask, jobject fdata, jint timeout, jint checkpoint)
{
	channel *c;
	unsigned char last[64];
	long long end = now_us() + (long long)timeout * 1000;
	jint cp = 0;
	int wpos = write ? (*env)->CallIntMethod(env, write, m_pos) : 0, rpos = read ? (*env)->CallIntMethod(env, read, m_pos) : 0;
	pthread_mutex_lock(&mx);
	if ((c = locked_channel(env, h))) {
		for (;;) {
			if (write)
				(*env)->CallObjectMethod(env, write, m_setpos, wpos);
			if (read)
				(*env)->CallObjectMethod(env, read, m_setpos, rpos);
			memset(last, 0, sizeof last);
			do_dr(env, len, woff, write, roff, read, 1, last);
			if (roff)
				memmove(last, last + roff / 8, sizeof last - roff / 8);
			if (fmask && masked_equal(env, last, fdata, fmask)) {
				throw_jtag(env, AJI_FAILURE, "Repeated scan matched the failure value");
				break;
			}
			if (masked_equal(env, last, data, mask)) {
				c->last_cp = checkpoint;
				break;
			}
			if (now_us() > end) {
				throw_jtag(env, AJI_TIMEOUT, "Repeated scan timed out");
				break;
			}
		}
		cp = c->last_cp;
	}
	pthread_mutex_unlock(&mx);
	return cp;
}

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJIChannel_runTestIdle1(JNIEnv *env, jobject o, jlong h, jint n, jint flags)
{
	pthread_mutex_lock(&mx);
	locked_channel(env, h);
	pthread_mutex_unlock(&mx);
}

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJIChannel_testLogicReset0(JNIEnv *env, jobject o, jlong h)
{
	pthread_mutex_lock(&mx);
	if (locked_channel(env, h)) {
		dev.ir = IR_IDCODE;
		dev.vir = 0;
		dev.rom_pos = 0;
	}
	pthread_mutex_unlock(&mx);
}

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJIChannel_delay0(JNIEnv *env, jobject o, jlong h, jint us)
{
	int ok;
	pthread_mutex_lock(&mx);
	ok = locked_channel(env, h) != NULL;
	pthread_mutex_unlock(&mx);
	if (ok && us > 0)
		usleep(us);
}

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJIChannel_watchDr0(JNIEnv *env, jobject o, jlong h, jint len, jint flags, jint woff, jint wlen, jbyteArray write,
	jint watchOff, jint watchLen, jbyteArray value, jbyteArray mask, jint interval)
{
	channel *c;
	unsigned char tdi[512] = { 0 }, tdo[512], v[64] = { 0 }, m[64] = { 0 };
	int i, hit = 1;
	if (len > 4096 || watchLen > 512) {
		throw_jtag(env, AJI_FAILURE, "Watch too long");
		return;
	}
	pthread_mutex_lock(&mx);
	if ((c = find_channel(env, h))) {
		c->watch_triggered = 0;
		if (interval > 0) {
			/* the watched register is sampled once now; a match triggers the watch */
			if (write)
				(*env)->GetByteArrayRegion(env, write, 0, (*env)->GetArrayLength(env, write) < 512 ? (*env)->GetArrayLength(env, write) : 512, (jbyte *)tdi);
			for (i = len - 1; i >= woff; i--)
				bit_set(tdi, i, i - woff < wlen ? bit_get(tdi, i - woff) : 0);
			for (i = 0; i < woff; i++)
				bit_set(tdi, i, 0);
			(*env)->GetByteArrayRegion(env, value, 0, (*env)->GetArrayLength(env, value) < 64 ? (*env)->GetArrayLength(env, value) : 64, (jbyte *)v);
			(*env)->GetByteArrayRegion(env, mask, 0, (*env)->GetArrayLength(env, mask) < 64 ? (*env)->GetArrayLength(env, mask) : 64, (jbyte *)m);
			scan(tdi, tdo, len);
			for (i = 0; i < watchLen; i++)
				if (bit_get(m, i) && bit_get(tdo, watchOff + i) != bit_get(v, i))
					hit = 0;
			c->watch_triggered = hit;
		}
	}
	pthread_mutex_unlock(&mx);
}

JNIEXPORT jboolean JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJIChannel_getWatchTriggered0(JNIEnv *env, jobject o, jlong h)
{
	int i, t = 0;
	pthread_mutex_lock(&mx);
	for (i = 0; i < MAXCH; i++)
		if (channels[i].handle == h)
			t = channels[i].watch_triggered;
	pthread_mutex_unlock(&mx);
	return t ? JNI_TRUE : JNI_FALSE;
}

/* ---------------- SLD (hub 1 is the device's hub; node handles are node index + 1) ---------------- */

#define SLD(name) Java_com_torrazo_systemconsole_internal_plugin_jtag_sld_SLD_##name

static jobjectArray one_string(JNIEnv *env, const char *s)
{
	init_ids(env);
	jobjectArray a = (*env)->NewObjectArray(env, 1, cls_string, NULL);
	(*env)->SetObjectArrayElement(env, a, 0, (*env)->NewStringUTF(env, s));
	return a;
}

JNIEXPORT jobjectArray JNICALL SLD(getHardware)(JNIEnv *env, jclass c) { return one_string(env, CABLE_NAME); }

JNIEXPORT jobjectArray JNICALL SLD(getDevices)(JNIEnv *env, jclass c, jstring hw)
{
	char name[64];
	if (!is_cable(env, hw)) {
		throw_jtag(env, AJI_BAD_JTAG_CHAIN, "No such cable");
		return NULL;
	}
	snprintf(name, sizeof name, "@1: %s (0x%08X)", DEVICE_NAME, IDCODE);
	return one_string(env, name);
}

JNIEXPORT jint JNICALL SLD(hubOpen)(JNIEnv *env, jclass c, jstring hw, jstring device)
{
	if (!is_cable(env, hw))
		throw_jtag(env, AJI_BAD_JTAG_CHAIN, "No such cable");
	return 1;
}

JNIEXPORT void JNICALL SLD(hubClose)(JNIEnv *env, jclass c, jint hub) {}
JNIEXPORT jint JNICALL SLD(hubGetNumberOfNodes)(JNIEnv *env, jclass c, jint hub) { return NNODES; }

JNIEXPORT jobject JNICALL SLD(hubGetNodeInfo)(JNIEnv *env, jclass c, jint hub, jint index)
{
	jclass ni = (*env)->FindClass(env, PKG "NodeInfo");
	if (index < 0 || index >= NNODES) {
		throw_jtag(env, AJI_FAILURE, "No such node");
		return NULL;
	}
	return (*env)->NewObject(env, ni, (*env)->GetMethodID(env, ni, "<init>", "(I)V"), (jint)node_ids[index]);
}

JNIEXPORT jint JNICALL SLD(nodeOpen)(JNIEnv *env, jclass c, jint hub, jint index)
{
	if (index < 0 || index >= NNODES)
		throw_jtag(env, AJI_FAILURE, "No such node");
	return index + 1;
}

JNIEXPORT void JNICALL SLD(nodeClose)(JNIEnv *env, jclass c, jint node) {}

JNIEXPORT void JNICALL SLD(nodeLock)(JNIEnv *env, jclass c, jint node, jint ms)
{
	pthread_mutex_lock(&mx);
	cur_tap = 0;
	if (dev.lock_owner && dev.lock_owner != -node)
		throw_jtag(env, AJI_CHAIN_IN_USE, "SLD_CHAIN_IN_USE");
	else
		dev.lock_owner = -node;
	pthread_mutex_unlock(&mx);
}

JNIEXPORT void JNICALL SLD(nodeUnlock)(JNIEnv *env, jclass c, jint node)
{
	pthread_mutex_lock(&mx);
	cur_tap = 0;
	if (dev.lock_owner == -node)
		dev.lock_owner = 0;
	pthread_mutex_unlock(&mx);
}

JNIEXPORT jint JNICALL SLD(accessIR)(JNIEnv *env, jclass c, jint node, jint instr, jint us)
{
	jint r;
	pthread_mutex_lock(&mx);
	cur_tap = 0;
	r = dev.vir & ((1 << VIR_BITS) - 1);
	dev.vir = ((unsigned)node << VIR_BITS) | (instr & ((1 << VIR_BITS) - 1));
	scan_ir(IR_USER0);
	pthread_mutex_unlock(&mx);
	return r;
}

JNIEXPORT jbyteArray JNICALL SLD(accessDR)(JNIEnv *env, jclass c, jint node, jint bits, jbyteArray write, jint us)
{
	int n = (bits + 7) / 8;
	unsigned char *tdi = calloc(n + 1, 1), *tdo = calloc(n + 1, 1);
	jbyteArray r;
	if (write)
		(*env)->GetByteArrayRegion(env, write, 0, (*env)->GetArrayLength(env, write) < n ? (*env)->GetArrayLength(env, write) : n, (jbyte *)tdi);
	pthread_mutex_lock(&mx);
	cur_tap = 0;
	scan(tdi, tdo, bits);
	pthread_mutex_unlock(&mx);
	r = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, r, 0, n, (jbyte *)tdo);
	free(tdi);
	free(tdo);
	return r;
}

/* ---------------- AJIRecord ---------------- */

/* Records are shared by every process on this machine, as the record server would share them: they
 * live in standin_records.txt beside this library, one line each, and go when their process does. */
static struct { char type[64], name[256]; int numbers[4], nnum, flags, pid; } records[32];
static int nrecords;

static FILE *open_records(void)
{
	Dl_info info;
	char path[4096];
	FILE *f;
	int i;
	if (!dladdr((void *)open_records, &info) || !info.dli_fname)
		return NULL;
	snprintf(path, sizeof path, "%s", info.dli_fname);
	if (strrchr(path, '/'))
		strcpy(strrchr(path, '/') + 1, "standin_records.txt");
	f = fopen(path, "a+");
	if (!f)
		return NULL;
	flock(fileno(f), LOCK_EX);
	rewind(f);
	nrecords = 0;
	while (nrecords < 32 && fscanf(f, "%d %d %d %d %d %d %d %63s %255[^\n]", &records[nrecords].pid,
			&records[nrecords].flags, &records[nrecords].nnum, &records[nrecords].numbers[0],
			&records[nrecords].numbers[1], &records[nrecords].numbers[2], &records[nrecords].numbers[3],
			records[nrecords].type, records[nrecords].name) == 9) {
		if (kill(records[nrecords].pid, 0) == 0 || errno != ESRCH)
			nrecords++;
	}
	for (i = 0; i < nrecords; i++)
		if (strcmp(records[i].name, "-") == 0)
			records[i].name[0] = 0;
	return f;
}

static void close_records(FILE *f, int changed)
{
	int i;
	if (changed) {
		if (ftruncate(fileno(f), 0) == 0)
			for (i = 0; i < nrecords; i++)
				fprintf(f, "%d %d %d %d %d %d %d %s %s\n", records[i].pid, records[i].flags, records[i].nnum,
					records[i].numbers[0], records[i].numbers[1], records[i].numbers[2], records[i].numbers[3],
					records[i].type, records[i].name[0] ? records[i].name : "-");
		fflush(f);
	}
	flock(fileno(f), LOCK_UN);
	fclose(f);
}

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJIRecord_publish0(JNIEnv *env, jclass c, jstring type, jintArray numbers, jint flags, jstring name)
{
	const char *t = (*env)->GetStringUTFChars(env, type, NULL), *n = (*env)->GetStringUTFChars(env, name, NULL);
	int i, nnum = (*env)->GetArrayLength(env, numbers), found = -1, changed = 0;
	FILE *f;
	pthread_mutex_lock(&mx);
	f = open_records();
	for (i = 0; i < nrecords; i++)
		if (strcmp(records[i].type, t) == 0 && ((t[0] && t[strlen(t) - 1] == '@') || strcmp(records[i].name, n) == 0))
			found = i;
	if (!f)
		throw_jtag(env, AJI_FAILURE, "Records cannot be kept");
	else if ((flags & 1) && found >= 0)
		throw_jtag(env, AJI_CHAINS_CLAIMED, "A record of this type is already published");
	else if (flags & 1) {
		if (nrecords < 32) {
			memset(&records[nrecords], 0, sizeof records[nrecords]);
			snprintf(records[nrecords].type, 64, "%s", t);
			snprintf(records[nrecords].name, 256, "%s", n);
			records[nrecords].nnum = nnum < 4 ? nnum : 4;
			(*env)->GetIntArrayRegion(env, numbers, 0, records[nrecords].nnum, records[nrecords].numbers);
			records[nrecords].pid = getpid();
			records[nrecords++].flags = flags;
			changed = 1;
		} else
			throw_jtag(env, AJI_FAILURE, "Too many records");
	} else if (found >= 0) {
		records[found] = records[--nrecords];
		changed = 1;
	}
	if (f)
		close_records(f, changed);
	pthread_mutex_unlock(&mx);
	(*env)->ReleaseStringUTFChars(env, type, t);
	(*env)->ReleaseStringUTFChars(env, name, n);
}

JNIEXPORT jobjectArray JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_aji_AJIRecord_getPublishedRecords2(JNIEnv *env, jclass c, jstring server, jobjectArray tokens)
{
	jobjectArray a;
	int i;
	FILE *f;
	init_ids(env);
	if (!cls_record) {
		cls_record = (*env)->NewGlobalRef(env, c);
		m_record_create = (*env)->GetStaticMethodID(env, c, "createRemoteRecord",
			"(Ljava/lang/String;[ILjava/lang/String;I)L" PKG "aji/AJIRecord;");
	}
	pthread_mutex_lock(&mx);
	f = open_records();
	if (!f)
		nrecords = 0;
	a = (*env)->NewObjectArray(env, nrecords, cls_record, NULL);
	for (i = 0; i < nrecords; i++) {
		jintArray nums = (*env)->NewIntArray(env, records[i].nnum);
		(*env)->SetIntArrayRegion(env, nums, 0, records[i].nnum, records[i].numbers);
		(*env)->SetObjectArrayElement(env, a, i, (*env)->CallStaticObjectMethod(env, cls_record, m_record_create,
			(*env)->NewStringUTF(env, records[i].type), nums, (*env)->NewStringUTF(env, records[i].name), records[i].flags));
	}
	if (f)
		close_records(f, 0);
	pthread_mutex_unlock(&mx);
	return a;
}

/* ---------------- UART (JTAG UART node, bytes looped back) ---------------- */

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_UART_initIds0(JNIEnv *env, jclass c)
{
	f_uart_delegate = (*env)->GetFieldID(env, c, "delegate", "J");
}

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_UART_open0(JNIEnv *env, jobject o, jstring device, jint index, jint instance)
{
	if ((device && !is_cable(env, device)) || index != 1 || (unsigned)instance != (node_ids[NODE_UART] & 0xFF)) {
		throw_java(env, "java/lang/IllegalArgumentException", "No JTAG UART at this cable, device and instance");
		return;
	}
	pthread_mutex_lock(&mx);
	if (uart.open)
		throw_java(env, "java/lang/IllegalStateException", "JTAG UART in use");
	else {
		uart.open = 1;
		uart.setup = 0;
		(*env)->SetLongField(env, o, f_uart_delegate, NODE_UART + 1);
	}
	pthread_mutex_unlock(&mx);
}

/* The scan loop: moves the bytes written to the UART and back, until closed or interrupted. */
JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_UART_scanThread0(JNIEnv *env, jobject o)
{
	jclass tc = (*env)->FindClass(env, "java/lang/Thread");
	jmethodID cur = (*env)->GetStaticMethodID(env, tc, "currentThread", "()Ljava/lang/Thread;");
	jmethodID intr = (*env)->GetMethodID(env, tc, "isInterrupted", "()Z");
	jobject self = (*env)->CallStaticObjectMethod(env, tc, cur);
	for (;;) {
		int b;
		pthread_mutex_lock(&mx);
		if (!uart.open || (*env)->GetLongField(env, o, f_uart_delegate) == 0) {
			pthread_mutex_unlock(&mx);
			return;
		}
		uart.setup = 1;
		while (uart.to_dev.count && uart.to_host.count < QSIZE && (b = q_get(&uart.to_dev)) >= 0)
			q_put(&uart.to_host, b);
		pthread_mutex_unlock(&mx);
		if ((*env)->CallBooleanMethod(env, self, intr))
			return;
		usleep(2000);
	}
}

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_UART_close0(JNIEnv *env, jobject o)
{
	pthread_mutex_lock(&mx);
	if ((*env)->GetLongField(env, o, f_uart_delegate)) {
		uart.open = 0;
		uart.to_dev.count = uart.to_host.count = 0;
		(*env)->SetLongField(env, o, f_uart_delegate, 0);
	}
	pthread_mutex_unlock(&mx);
}

JNIEXPORT jboolean JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_UART_isSetupDone0(JNIEnv *env, jobject o)
{
	return uart.setup ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_UART_write0(JNIEnv *env, jobject o, jbyteArray data, jint off, jint len)
{
	jbyte *p;
	int n = 0;
	if (!(*env)->GetLongField(env, o, f_uart_delegate))
		return -1;
	p = (*env)->GetByteArrayElements(env, data, NULL);
	pthread_mutex_lock(&mx);
	while (n < len && q_put(&uart.to_dev, (unsigned char)p[off + n]))
		n++;
	pthread_mutex_unlock(&mx);
	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
	return n;
}

JNIEXPORT jint JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_UART_read0(JNIEnv *env, jobject o, jbyteArray data, jint off, jint len)
{
	jbyte buf[QSIZE];
	int n = 0, b;
	if (!(*env)->GetLongField(env, o, f_uart_delegate))
		return -1;
	pthread_mutex_lock(&mx);
	while (n < len && n < QSIZE && (b = q_get(&uart.to_host)) >= 0)
		buf[n++] = (jbyte)b;
	pthread_mutex_unlock(&mx);
	(*env)->SetByteArrayRegion(env, data, off, n, buf);
	return n;
}

JNIEXPORT jint JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_UART_available0(JNIEnv *env, jobject o)
{
	return uart.to_host.count;
}

/* ---------------- Nios2Debug (processor debug node) ---------------- */

#define NIOS(name) Java_com_torrazo_systemconsole_internal_plugin_jtag_oci_Nios2Debug_##name

static int nios_handle(JNIEnv *env, jobject o)
{
	if ((*env)->GetLongField(env, o, f_nios_delegate))
		return 1;
	throw_nios(env, ADI_INVALID);
	return 0;
}

JNIEXPORT jobject JNICALL NIOS(open)(JNIEnv *env, jclass c, jstring cable, jint device, jint instance)
{
	jobject o;
	if (!cls_nios) {
		cls_nios = (*env)->NewGlobalRef(env, c);
		cls_niosex = global(env, PKG "oci/Nios2DebugException");
		m_nios_ctor = (*env)->GetMethodID(env, c, "<init>", "()V");
		m_niosex_ctor = (*env)->GetMethodID(env, cls_niosex, "<init>", "(I)V");
		f_nios_delegate = (*env)->GetFieldID(env, c, "delegate", "J");
	}
	if (cable && !is_cable(env, cable)) {
		throw_nios(env, ADI_BAD_HARDWARE);
		return NULL;
	}
	if (device != -1 && device != 1) {
		throw_nios(env, ADI_BAD_JTAG_CHAIN);
		return NULL;
	}
	if (instance != -1 && (unsigned)instance != (node_ids[NODE_OCI] & 0xFF)) {
		throw_nios(env, ADI_INVALID);
		return NULL;
	}
	o = (*env)->NewObject(env, c, m_nios_ctor);
	if (o)
		(*env)->SetLongField(env, o, f_nios_delegate, NODE_OCI + 1);
	return o;
}

JNIEXPORT void JNICALL NIOS(setup)(JNIEnv *env, jobject o) { nios_handle(env, o); }
JNIEXPORT void JNICALL NIOS(initCPUCache)(JNIEnv *env, jobject o) { nios_handle(env, o); }

JNIEXPORT void JNICALL NIOS(close)(JNIEnv *env, jobject o)
{
	pthread_mutex_lock(&mx);
	if ((*env)->GetLongField(env, o, f_nios_delegate) && cpu.lock_count)
		cpu.lock_count = 0;
	(*env)->SetLongField(env, o, f_nios_delegate, 0);
	pthread_mutex_unlock(&mx);
}

JNIEXPORT void JNICALL NIOS(enterDebugMode)(JNIEnv *env, jobject o)
{
	pthread_mutex_lock(&mx);
	if (nios_handle(env, o) && !cpu.debug) {
		cpu.debug = 1;
		cpu.reason = 0;
	}
	pthread_mutex_unlock(&mx);
}

JNIEXPORT void JNICALL NIOS(resetAndEnterDebugMode)(JNIEnv *env, jobject o)
{
	pthread_mutex_lock(&mx);
	if (nios_handle(env, o)) {
		reset_cpu();
		cpu.debug = 1;
		cpu.reason = 0;
	}
	pthread_mutex_unlock(&mx);
}

/* Running: with a breakpoint enabled the processor stops on it, otherwise it keeps running. */
JNIEXPORT void JNICALL NIOS(leaveDebugMode)(JNIEnv *env, jobject o)
{
	int i;
	pthread_mutex_lock(&mx);
	if (nios_handle(env, o)) {
		cpu.debug = 0;
		cpu.reason = -1;
		for (i = 0; i < 16; i++)
			if (cpu.bps[i].id) {
				cpu.regs[REG_PC] = cpu.bps[i].addr;
				cpu.debug = 1;
				cpu.reason = 1;
				break;
			}
	}
	pthread_mutex_unlock(&mx);
}

JNIEXPORT jboolean JNICALL NIOS(inDebugMode)(JNIEnv *env, jobject o) { return cpu.debug ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT jint JNICALL NIOS(_1getStopReason)(JNIEnv *env, jobject o) { return cpu.debug ? cpu.reason : -1; }

JNIEXPORT void JNICALL NIOS(singleStep)(JNIEnv *env, jobject o, jboolean skip)
{
	pthread_mutex_lock(&mx);
	if (nios_handle(env, o)) {
		if (!cpu.debug)
			throw_nios(env, -3);
		else {
			cpu.regs[REG_PC] += 4;
			cpu.reason = 3;
		}
	}
	pthread_mutex_unlock(&mx);
}

JNIEXPORT jint JNICALL NIOS(getRegisterID)(JNIEnv *env, jobject o, jlong num, jlong selector)
{
	return num >= 0 && num < NREGS ? (jint)num : -1;
}

static void reg_access(JNIEnv *env, jobject o, jint id, unsigned char *p, jint bits, int write)
{
	pthread_mutex_lock(&mx);
	if (!nios_handle(env, o))
		;
	else if (id < 0 || id >= NREGS || bits != 32)
		throw_nios(env, ADI_INVALID);
	else if (write)
		cpu.regs[id] = id == 0 ? 0 : (uint32_t)p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24;
	else
		p[0] = cpu.regs[id], p[1] = cpu.regs[id] >> 8, p[2] = cpu.regs[id] >> 16, p[3] = cpu.regs[id] >> 24;
	pthread_mutex_unlock(&mx);
}

JNIEXPORT void JNICALL NIOS(readRegisterDirect)(JNIEnv *env, jobject o, jint id, jobject buf, jint off, jint bits)
{
	reg_access(env, o, id, (unsigned char *)(*env)->GetDirectBufferAddress(env, buf) + off, bits, 0);
}

JNIEXPORT void JNICALL NIOS(writeRegisterDirect)(JNIEnv *env, jobject o, jint id, jobject buf, jint off, jint bits)
{
	reg_access(env, o, id, (unsigned char *)(*env)->GetDirectBufferAddress(env, buf) + off, bits, 1);
}

JNIEXPORT void JNICALL NIOS(readRegisterIndirect)(JNIEnv *env, jobject o, jint id, jbyteArray a, jint off, jint bits)
{
	unsigned char p[4] = { 0 };
	reg_access(env, o, id, p, bits, 0);
	if (!(*env)->ExceptionCheck(env))
		(*env)->SetByteArrayRegion(env, a, off, 4, (jbyte *)p);
}

JNIEXPORT void JNICALL NIOS(writeRegisterIndirect)(JNIEnv *env, jobject o, jint id, jbyteArray a, jint off, jint bits)
{
	unsigned char p[4];
	(*env)->GetByteArrayRegion(env, a, off, 4, (jbyte *)p);
	if (!(*env)->ExceptionCheck(env))
		reg_access(env, o, id, p, bits, 1);
}

/* n < 0 is one access of -n bytes; the result is the number of bytes moved */
static int mem_access(JNIEnv *env, jobject o, jlong addr, unsigned char *p, jint n, int write)
{
	int len = n < 0 ? -n : n;
	pthread_mutex_lock(&mx);
	if (!nios_handle(env, o))
		len = 0;
	else if (addr < 0 || addr + len > MEM_SIZE) {
		throw_nios(env, -2);
		len = 0;
	} else if (write)
		memcpy(mem + addr, p, len);
	else
		memcpy(p, mem + addr, len);
	pthread_mutex_unlock(&mx);
	return len;
}

JNIEXPORT jint JNICALL NIOS(readMemoryDirect)(JNIEnv *env, jobject o, jlong addr, jobject buf, jint off, jint n)
{
	return mem_access(env, o, addr, (unsigned char *)(*env)->GetDirectBufferAddress(env, buf) + off, n, 0);
}

JNIEXPORT void JNICALL NIOS(writeMemoryDirect)(JNIEnv *env, jobject o, jlong addr, jobject buf, jint off, jint n)
{
	mem_access(env, o, addr, (unsigned char *)(*env)->GetDirectBufferAddress(env, buf) + off, n, 1);
}

JNIEXPORT void JNICALL NIOS(readMemoryCachedDirect)(JNIEnv *env, jobject o, jlong addr, jobject buf, jint off, jint n)
{
	mem_access(env, o, addr, (unsigned char *)(*env)->GetDirectBufferAddress(env, buf) + off, n, 0);
}

static int mem_array(JNIEnv *env, jobject o, jlong addr, jbyteArray a, jint off, jint n, int write)
{
	int len = n < 0 ? -n : n, r;
	unsigned char *p = malloc(len + 1);
	if (write)
		(*env)->GetByteArrayRegion(env, a, off, len, (jbyte *)p);
	r = (*env)->ExceptionCheck(env) ? 0 : mem_access(env, o, addr, p, n, write);
	if (!write && r)
		(*env)->SetByteArrayRegion(env, a, off, r, (jbyte *)p);
	free(p);
	return r;
}

JNIEXPORT jint JNICALL NIOS(readMemoryIndirect)(JNIEnv *env, jobject o, jlong addr, jbyteArray a, jint off, jint n) { return mem_array(env, o, addr, a, off, n, 0); }
JNIEXPORT void JNICALL NIOS(writeMemoryIndirect)(JNIEnv *env, jobject o, jlong addr, jbyteArray a, jint off, jint n) { mem_array(env, o, addr, a, off, n, 1); }
JNIEXPORT void JNICALL NIOS(readMemoryCachedIndirect)(JNIEnv *env, jobject o, jlong addr, jbyteArray a, jint off, jint n) { mem_array(env, o, addr, a, off, n, 0); }

JNIEXPORT jint JNICALL NIOS(enableBreakpoint)(JNIEnv *env, jobject o, jlong bp, jboolean hw)
{
	int i, id = 0;
	pthread_mutex_lock(&mx);
	for (i = 0; i < 16 && !id; i++)
		if (!cpu.bps[i].id) {
			cpu.bps[i].id = id = cpu.next_bp++;
			cpu.bps[i].addr = ((breakpoint *)(intptr_t)bp)->addr;
		}
	pthread_mutex_unlock(&mx);
	return id;
}

JNIEXPORT jint JNICALL NIOS(findBreakpoint)(JNIEnv *env, jobject o, jlong bp)
{
	int i, id = 0;
	pthread_mutex_lock(&mx);
	for (i = 0; i < 16; i++)
		if (cpu.bps[i].id && cpu.bps[i].addr == ((breakpoint *)(intptr_t)bp)->addr)
			id = cpu.bps[i].id;
	pthread_mutex_unlock(&mx);
	return id;
}

JNIEXPORT jboolean JNICALL NIOS(disableBreakpoint)(JNIEnv *env, jobject o, jint id)
{
	int i, found = 0;
	pthread_mutex_lock(&mx);
	for (i = 0; i < 16; i++)
		if (id && cpu.bps[i].id == id) {
			cpu.bps[i].id = 0;
			found = 1;
		}
	pthread_mutex_unlock(&mx);
	return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL NIOS(setMonitorDebug)(JNIEnv *env, jobject o, jboolean m) { cpu.monitor = m; }
JNIEXPORT jstring JNICALL NIOS(getInfoChain)(JNIEnv *env, jobject o) { return (*env)->NewStringUTF(env, CABLE_NAME); }
JNIEXPORT jint JNICALL NIOS(getInfoDevice)(JNIEnv *env, jobject o) { return 1; }
JNIEXPORT jint JNICALL NIOS(getInfoInstance)(JNIEnv *env, jobject o) { return node_ids[NODE_OCI] & 0xFF; }

JNIEXPORT jboolean JNICALL NIOS(lock)(JNIEnv *env, jobject o)
{
	pthread_mutex_lock(&mx);
	cpu.lock_count++;
	pthread_mutex_unlock(&mx);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL NIOS(unlock)(JNIEnv *env, jobject o)
{
	pthread_mutex_lock(&mx);
	if (cpu.lock_count)
		cpu.lock_count--;
	pthread_mutex_unlock(&mx);
}

JNIEXPORT jint JNICALL NIOS(getVersion)(JNIEnv *env, jobject o) { return node_ids[NODE_OCI] >> 27; }
JNIEXPORT jlong JNICALL NIOS(getResetAddress)(JNIEnv *env, jobject o) { return RESET_ADDR; }
JNIEXPORT jlong JNICALL NIOS(getExceptionAddress)(JNIEnv *env, jobject o) { return EXCEPTION_ADDR; }
JNIEXPORT jboolean JNICALL NIOS(getBigEndian)(JNIEnv *env, jobject o) { return JNI_FALSE; }
JNIEXPORT jint JNICALL NIOS(getLog2DWidth)(JNIEnv *env, jobject o) { return 5; }
JNIEXPORT jint JNICALL NIOS(getDCacheSize)(JNIEnv *env, jobject o) { return 0; }
JNIEXPORT jint JNICALL NIOS(getICacheSize)(JNIEnv *env, jobject o) { return 0; }
JNIEXPORT jint JNICALL NIOS(getHWBreakCount)(JNIEnv *env, jobject o) { return 0; }
JNIEXPORT jint JNICALL NIOS(getHWWatchCount)(JNIEnv *env, jobject o) { return 0; }
JNIEXPORT jint JNICALL NIOS(getPMCount)(JNIEnv *env, jobject o) { return 0; }
JNIEXPORT jint JNICALL NIOS(getPMWidth)(JNIEnv *env, jobject o) { return 0; }

/* ---------------- Breakpoint ---------------- */

JNIEXPORT jlong JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_oci_Breakpoint_ctor0(JNIEnv *env, jobject o, jint type, jlong addr, jint count)
{
	breakpoint *b = malloc(sizeof *b);
	b->type = type;
	b->addr = (uint32_t)addr;
	b->count = count;
	return (jlong)(intptr_t)b;
}

JNIEXPORT void JNICALL Java_com_torrazo_systemconsole_internal_plugin_jtag_oci_Breakpoint_dtor0(JNIEnv *env, jobject o, jlong h)
{
	free((void *)(intptr_t)h);
}
