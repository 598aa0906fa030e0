/*
 * Stand-in for the native ComAir library (libGPLibComAir.so) that ComAirWrapper loads.
 * The real library can't be had here. This one is written from ComAirWrapper's calls and
 * comments alone and is no copy of the real signal: a command is sent as eight equal tone
 * slots, a sync tone at the central frequency, its six bits high bit first as tones at
 * central - iDf (0) or central + iDf (1), and a closing sync tone; Decode finds such frames
 * in the microphone samples with the Goertzel filter.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define RATE 44100
#define SLOTS 8

enum { NOERR = 0, AUDIONOTINIT = 6, SETREGCODEFAILED = 9, PLAYFAILED = 10,
       PROPERTYNOTFOUND = 11, PROPERTYOPERATIONFAILED = 12 };
enum { TARGET_BOTH, TARGET_ENCODE, TARGET_DECODE };
enum { PROP_REGCODE, PROP_FREQ, PROP_IDF, PROP_THRESHOLD, PROP_VOLUME, PROP_WAVEFORM };

typedef struct { int freq, idf, threshold, volume, waveform; } Side;

static Side encoder = { 17500, 562, 0, 100, 0 }, decoder = { 17500, 562, 0, 100, 0 };
static int encode_mode = 0x30, decode_mode = 2, audio_ready, decoding;
static short *heard;
static int heard_len, heard_cap;

static int *field(Side *side, int property) {
	switch (property) {
	case PROP_FREQ: return &side->freq;
	case PROP_IDF: return &side->idf;
	case PROP_THRESHOLD: return &side->threshold;
	case PROP_VOLUME: return &side->volume;
	case PROP_WAVEFORM: return &side->waveform;
	}
	return NULL;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAirWrapper_SetComAirEncodeMode(JNIEnv *env, jobject self, jint mode) {
	if (mode == 0x18 || mode == 0x30) encode_mode = mode;
	return encode_mode;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAirWrapper_GetComAirEncodeMode(JNIEnv *env, jobject self) {
	return encode_mode;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAirWrapper_SetComAirDecodeMode(JNIEnv *env, jobject self, jint mode) {
	if (mode == 1 || mode == 2) decode_mode = mode;
	return decode_mode;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAirWrapper_GetComAirDecodeMode(JNIEnv *env, jobject self) {
	return decode_mode;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAirWrapper_SetComAirProperty(JNIEnv *env, jobject self, jint target, jint property, jobject value) {
	if (target < TARGET_BOTH || target > TARGET_DECODE || property < PROP_REGCODE || property > PROP_WAVEFORM)
		return PROPERTYNOTFOUND;
	if (property == PROP_REGCODE) {
		/* No registration code can be checked here, so none is accepted. */
		jclass string = (*env)->FindClass(env, "java/lang/String");
		return value != NULL && (*env)->IsInstanceOf(env, value, string) ? SETREGCODEFAILED : PROPERTYOPERATIONFAILED;
	}
	jclass integer = (*env)->FindClass(env, "java/lang/Integer");
	if (value == NULL || !(*env)->IsInstanceOf(env, value, integer)) return PROPERTYOPERATIONFAILED;
	int v = (*env)->CallIntMethod(env, value, (*env)->GetMethodID(env, integer, "intValue", "()I"));
	if (property == PROP_WAVEFORM && (v < 0 || v > 4)) return PROPERTYOPERATIONFAILED;
	if (target != TARGET_DECODE) *field(&encoder, property) = v;
	if (target != TARGET_ENCODE) *field(&decoder, property) = v;
	return NOERR;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAirWrapper_GetComAirProperty(JNIEnv *env, jobject self, jint target, jint property) {
	int *value = field(target == TARGET_DECODE ? &decoder : &encoder, property);
	return target < TARGET_BOTH || target > TARGET_DECODE || value == NULL ? -1 : *value;
}

/* One sample of wave form 0..4 (sine, square, triangle, sawtooth, pulse) at phase p in [0, 1). */
static double wave(int form, double p) {
	switch (form) {
	case 1: return p < 0.5 ? 1 : -1;
	case 2: return p < 0.5 ? 4 * p - 1 : 3 - 4 * p;
	case 3: return 2 * p - 1;
	case 4: return p < 0.25 ? 0.75 : -0.25;
	}
	return sin(2 * M_PI * p);
}

static int frame_length(int half_second) {
	return half_second ? RATE / 2 : RATE;
}

/* Writes one command's frame of encoder tones into out. */
static void encode(int cmd, short *out, int length) {
	int slot = length / SLOTS;
	double phase = 0, amplitude = 0.8 * 32767 * encoder.volume / 100;
	for (int s = 0; s < SLOTS; s++) {
		double f = encoder.freq;
		if (s > 0 && s < SLOTS - 1) f += (cmd >> (SLOTS - 2 - s) & 1) ? encoder.idf : -encoder.idf;
		for (int i = 0; i < slot; i++) {
			out[s * slot + i] = (short) (amplitude * wave(encoder.waveform, phase));
			phase = fmod(phase + f / RATE, 1.0);
		}
	}
}

static void put32(unsigned char *p, int v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

/* A RIFF WAV of 44100 Hz 16-bit mono PCM around the given samples. */
static jbyteArray wav(JNIEnv *env, short *samples, int count) {
	unsigned char *file = malloc(44 + 2 * count);
	memcpy(file, "RIFF....WAVEfmt \x10\0\0\0\x01\0\x01\0........\x02\0\x10\0data", 40);
	put32(file + 4, 36 + 2 * count);
	put32(file + 24, RATE);
	put32(file + 28, RATE * 2);
	put32(file + 40, 2 * count);
	for (int i = 0; i < count; i++) {
		file[44 + 2 * i] = samples[i] & 0xff;
		file[45 + 2 * i] = (samples[i] >> 8) & 0xff;
	}
	jbyteArray bytes = (*env)->NewByteArray(env, 44 + 2 * count);
	(*env)->SetByteArrayRegion(env, bytes, 0, 44 + 2 * count, (jbyte *) file);
	free(file);
	return bytes;
}

static jbyteArray error(JNIEnv *env, jbyte code) {
	jbyteArray bytes = (*env)->NewByteArray(env, 1);
	(*env)->SetByteArrayRegion(env, bytes, 0, 1, &code);
	return bytes;
}

JNIEXPORT jbyteArray JNICALL Java_tortenia_com_GPLib_ComAirWrapper_GenerateComAirCommand(JNIEnv *env, jclass cls, jint cmd) {
	if (cmd < 0 || cmd > 63) return error(env, PLAYFAILED);
	int length = frame_length(encode_mode == 0x30);
	short *samples = calloc(length, sizeof(short));
	encode(cmd, samples, length);
	jbyteArray bytes = wav(env, samples, length);
	free(samples);
	return bytes;
}

JNIEXPORT jbyteArray JNICALL Java_tortenia_com_GPLib_ComAirWrapper_GenerateComAirCmdList(JNIEnv *env, jclass cls, jint count, jobjectArray list) {
	if (list == NULL || count < 1 || count > (*env)->GetArrayLength(env, list)) return error(env, PLAYFAILED);
	int length = frame_length(encode_mode == 0x30), total = 0, delays[count], cmds[count];
	for (int i = 0; i < count; i++) {
		jobject command = (*env)->GetObjectArrayElement(env, list, i);
		if (command == NULL) return error(env, PLAYFAILED);
		jclass type = (*env)->GetObjectClass(env, command);
		cmds[i] = (*env)->GetIntField(env, command, (*env)->GetFieldID(env, type, "iCmd", "I"));
		float delay = (*env)->GetFloatField(env, command, (*env)->GetFieldID(env, type, "fDelay", "F"));
		if (cmds[i] < 0 || cmds[i] > 63 || !(delay >= 0 && delay <= 60)) return error(env, PLAYFAILED);
		delays[i] = (int) (delay * RATE);
		total += delays[i] + length;
	}
	short *samples = calloc(total, sizeof(short)), *at = samples;
	for (int i = 0; i < count; i++) {
		at += delays[i];
		encode(cmds[i], at, length);
		at += length;
	}
	jbyteArray bytes = wav(env, samples, total);
	free(samples);
	return bytes;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAirWrapper_InitComAirAudio(JNIEnv *env, jclass cls) {
	audio_ready = 1;
	return NOERR;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAirWrapper_UninitComAirAudio(JNIEnv *env, jclass cls) {
	audio_ready = decoding = 0;
	return NOERR;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAirWrapper_StartComAirDecode(JNIEnv *env, jclass cls) {
	if (!audio_ready) return AUDIONOTINIT;
	decoding = 1;
	heard_len = 0;
	return NOERR;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAirWrapper_StopComAirDecode(JNIEnv *env, jclass cls) {
	if (!decoding) return AUDIONOTINIT;
	decoding = 0;
	return NOERR;
}

/* Power of frequency f in x[0..n), and the share of the window's energy that it holds. */
static double goertzel(const short *x, int n, double f, double energy) {
	double k = 2 * cos(2 * M_PI * f / RATE), s1 = 0, s2 = 0;
	for (int i = 0; i < n; i++) {
		double s0 = x[i] + k * s1 - s2;
		s2 = s1;
		s1 = s0;
	}
	return (s1 * s1 + s2 * s2 - k * s1 * s2) / (energy * n / 2);
}

/* The tone that holds the middle half of a slot: 0 low, 1 central, 2 high, -1 none. */
static int tone(const short *slot, int length) {
	const short *x = slot + length / 4;
	int n = length / 2;
	double energy = 0, share[3];
	for (int i = 0; i < n; i++) energy += (double) x[i] * x[i];
	if (energy < 100.0 * n) return -1;
	for (int t = 0; t < 3; t++) share[t] = goertzel(x, n, decoder.freq + (t - 1) * decoder.idf, energy);
	int best = share[0] > share[1] ? (share[0] > share[2] ? 0 : 2) : (share[1] > share[2] ? 1 : 2);
	for (int t = 0; t < 3; t++)
		if (t != best && share[best] < 4 * share[t]) return -1;
	return share[best] < 0.2 ? -1 : best;
}

/* The command of a frame that starts at x, or -1. */
static int frame(const short *x, int slot) {
	int cmd = 0;
	if (tone(x, slot) != 1 || tone(x + (SLOTS - 1) * slot, slot) != 1) return -1;
	for (int s = 1; s < SLOTS - 1; s++) {
		int t = tone(x + s * slot, slot);
		if (t == 1 || t < 0) return -1;
		cmd = cmd << 1 | t / 2;
	}
	return cmd;
}

JNIEXPORT jint JNICALL Java_tortenia_com_GPLib_ComAirWrapper_Decode(JNIEnv *env, jclass cls, jshortArray pcm) {
	if (!decoding || pcm == NULL) return -1;
	int count = (*env)->GetArrayLength(env, pcm);
	if (heard_len + count > heard_cap) {
		heard_cap = heard_len + count;
		heard = realloc(heard, heard_cap * sizeof(short));
	}
	(*env)->GetShortArrayRegion(env, pcm, 0, count, heard + heard_len);
	heard_len += count;

	int length = frame_length(decode_mode == 2), slot = length / SLOTS, at = 0, cmd = -1;
	for (; at + length <= heard_len; at += slot / 4) {
		if ((cmd = frame(heard + at, slot)) >= 0) {
			at += length;
			break;
		}
	}
	memmove(heard, heard + at, (heard_len - at) * sizeof(short));
	heard_len -= at;
	return cmd;
}
