/*
 * libcoders: the native side of com.norvovik.archivetools' RarUnpackerNative (RAR reading and
 * extracting through libarchive) and of the lzma *Native coders (raw LZMA/LZMA2 through liblzma).
 * The coders read and write the Java channels through a direct ByteBuffer.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <lzma.h>
#include <archive.h>
#include <archive_entry.h>

#define BUF_SIZE 65536

/* 7-Zip SDK error codes, written to NativeCoder.sevenZipErrorCode */
#define SZ_ERROR_DATA 1
#define SZ_ERROR_MEM 2
#define SZ_ERROR_UNSUPPORTED 4
#define SZ_ERROR_PARAM 5
#define SZ_ERROR_INPUT_EOF 6

/* unrar ERAR_* codes, written to RarUnpackerNative.rarErrorCode (see its ErrorType) */
#define ERAR_END_ARCHIVE 10
#define ERAR_NO_MEMORY 11
#define ERAR_BAD_DATA 12
#define ERAR_BAD_ARCHIVE 13
#define ERAR_UNKNOWN_FORMAT 14
#define ERAR_EOPEN 15
#define ERAR_ECREATE 16
#define ERAR_ECLOSE 17
#define ERAR_EREAD 18
#define ERAR_EWRITE 19
#define ERAR_MISSING_PASSWORD 22

static void setIntField(JNIEnv *env, jobject self, const char *name, jint value) {
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "I"), value);
}

static jint getIntField(JNIEnv *env, jobject self, const char *name) {
	return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "I"));
}

/* calls self.onBytesTransferred(n); returns nonzero when it threw */
static int reportBytes(JNIEnv *env, jobject self, jlong n) {
	jclass cls = (*env)->GetObjectClass(env, self);
	(*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "onBytesTransferred", "(J)V"), n);
	(*env)->DeleteLocalRef(env, cls);
	return (*env)->ExceptionCheck(env);
}

/* ---------------------------------------------------------------- channels */

typedef struct {
	JNIEnv *env;
	uint8_t *mem[2];
	jmethodID read, write;
} channels;

static int openChannels(JNIEnv *env, channels *c) {
	c->env = env;
	c->read = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/nio/channels/ReadableByteChannel"),
			"read", "(Ljava/nio/ByteBuffer;)I");
	c->write = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/nio/channels/WritableByteChannel"),
			"write", "(Ljava/nio/ByteBuffer;)I");
	c->mem[0] = malloc(BUF_SIZE);
	c->mem[1] = malloc(BUF_SIZE);
	return c->mem[0] != NULL && c->mem[1] != NULL;
}

static void closeChannels(channels *c) {
	free(c->mem[0]);
	free(c->mem[1]);
}

/* reads up to max bytes into mem[0]: the count, -1 at the end of the channel, -2 when it threw */
static jint channelRead(channels *c, jobject ch, jint max) {
	JNIEnv *env = c->env;
	jobject buf = (*env)->NewDirectByteBuffer(env, c->mem[0], max);
	jint n = buf == NULL ? 0 : (*env)->CallIntMethod(env, ch, c->read, buf);
	if ((*env)->ExceptionCheck(env)) {
		return -2;
	}
	(*env)->DeleteLocalRef(env, buf);
	return n;
}

/* writes n bytes of mem[1]: nonzero when it threw */
static int channelWrite(channels *c, jobject ch, jint n) {
	JNIEnv *env = c->env;
	jobject buf = (*env)->NewDirectByteBuffer(env, c->mem[1], n);
	for (jint done = 0; buf != NULL && done < n && !(*env)->ExceptionCheck(env); ) {
		done += (*env)->CallIntMethod(env, ch, c->write, buf);
	}
	if ((*env)->ExceptionCheck(env)) {
		return 1;
	}
	(*env)->DeleteLocalRef(env, buf);
	return 0;
}

/* ---------------------------------------------------------------- LZMA */

static jint szError(lzma_ret r) {
	switch (r) {
	case LZMA_MEM_ERROR:
	case LZMA_MEMLIMIT_ERROR:
		return SZ_ERROR_MEM;
	case LZMA_OPTIONS_ERROR:
		return SZ_ERROR_UNSUPPORTED;
	case LZMA_PROG_ERROR:
		return SZ_ERROR_PARAM;
	default:
		return SZ_ERROR_DATA;
	}
}

/*
 * Runs the stream from in (at most inSize bytes, all when negative) to out (at most outSize bytes,
 * all when negative); progress is reported in output bytes when decoding, input bytes when encoding.
 */
static jint code(JNIEnv *env, jobject self, lzma_stream *s, jobject in, jlong inSize, jobject out,
		jlong outSize, int encoding) {
	channels c;
	jint error = 0;
	jlong inLeft = inSize, outLeft = outSize;
	int eof = 0;
	if (!openChannels(env, &c)) {
		closeChannels(&c);
		return SZ_ERROR_MEM;
	}
	while (error == 0) {
		if (s->avail_in == 0 && !eof) {
			jint n = channelRead(&c, in, inLeft >= 0 && inLeft < BUF_SIZE ? (jint) inLeft : BUF_SIZE);
			if (n == -2) {
				break;
			}
			if (n < 0 || (n == 0 && inLeft == 0)) {
				eof = 1;
			} else {
				inLeft -= n;
				s->next_in = c.mem[0];
				s->avail_in = n;
				if (encoding && reportBytes(env, self, n)) {
					break;
				}
			}
		}
		size_t room = outLeft >= 0 && outLeft < BUF_SIZE ? (size_t) outLeft : BUF_SIZE;
		size_t availIn = s->avail_in;
		s->next_out = c.mem[1];
		s->avail_out = room;
		lzma_ret r = lzma_code(s, encoding && eof ? LZMA_FINISH : LZMA_RUN);
		jint produced = (jint) (room - s->avail_out);
		if (produced > 0) {
			outLeft -= produced;
			if (channelWrite(&c, out, produced) || (!encoding && reportBytes(env, self, produced))) {
				break;
			}
		}
		if (r == LZMA_STREAM_END || (!encoding && outLeft == 0)) {
			break;
		}
		if (r != LZMA_OK) {
			error = szError(r);
		} else if (eof && produced == 0 && availIn == s->avail_in) {
			error = SZ_ERROR_INPUT_EOF;
		}
	}
	if (error == 0 && encoding && inSize >= 0 && inLeft > 0 && !(*env)->ExceptionCheck(env)) {
		error = SZ_ERROR_INPUT_EOF;
	}
	closeChannels(&c);
	return error;
}

static void decode(JNIEnv *env, jobject self, lzma_vli filter, jbyteArray properties, jobject in,
		jlong packedSize, jobject out, jlong unpackSize) {
	lzma_filter filters[2] = { { filter, NULL }, { LZMA_VLI_UNKNOWN, NULL } };
	lzma_stream s = LZMA_STREAM_INIT;
	jsize size = (*env)->GetArrayLength(env, properties);
	jbyte *props = (*env)->GetByteArrayElements(env, properties, NULL);
	lzma_ret r = lzma_properties_decode(&filters[0], NULL, (uint8_t *) props, size);
	(*env)->ReleaseByteArrayElements(env, properties, props, JNI_ABORT);
	if (r == LZMA_OK) {
		if (filter == LZMA_FILTER_LZMA1) {
			filters[0].id = LZMA_FILTER_LZMA1EXT;
			/* a known size forbids the end marker, as in the Java LzmaDecoder */
			lzma_options_lzma *options = filters[0].options;
			options->ext_flags = 0;
			lzma_set_ext_size(*options, unpackSize < 0 ? UINT64_MAX : (uint64_t) unpackSize);
		}
		r = lzma_raw_decoder(&s, filters);
		free(filters[0].options);
	}
	jint error = r == LZMA_OK ? code(env, self, &s, in, packedSize, out, unpackSize, 0) : szError(r);
	lzma_end(&s);
	if (!(*env)->ExceptionCheck(env)) {
		setIntField(env, self, "sevenZipErrorCode", error);
	}
}

/* LZMA's properties are 5 bytes, LZMA2's (Lzma2DecoderNative) one */
JNIEXPORT void JNICALL Java_com_norvovik_archivetools_lzma_LzmaDecoderNative_decode(JNIEnv *env,
		jobject self, jbyteArray properties, jobject in, jlong packedSize, jobject out, jlong unpackSize) {
	decode(env, self, (*env)->GetArrayLength(env, properties) == 1 ? LZMA_FILTER_LZMA2 : LZMA_FILTER_LZMA1,
			properties, in, packedSize, out, unpackSize);
}

JNIEXPORT void JNICALL Java_com_norvovik_archivetools_lzma_LzmaEncoderNative_setParameters(JNIEnv *env,
		jobject self, jint lc, jint lp, jint pb) {
	setIntField(env, self, "lc", lc);
	setIntField(env, self, "lp", lp);
	setIntField(env, self, "pb", pb);
}

JNIEXPORT void JNICALL Java_com_norvovik_archivetools_lzma_LzmaEncoderNative_setWindowSize(JNIEnv *env,
		jobject self, jint dictSize) {
	setIntField(env, self, "dictSize", dictSize);
}

JNIEXPORT void JNICALL Java_com_norvovik_archivetools_lzma_LzmaEncoderNative_encode(JNIEnv *env,
		jobject self, jobject in, jobject out, jlong unpackSize) {
	lzma_options_lzma options;
	lzma_filter filters[2] = { { unpackSize < 0 ? LZMA_FILTER_LZMA1 : LZMA_FILTER_LZMA1EXT, &options },
			{ LZMA_VLI_UNKNOWN, NULL } };
	lzma_stream s = LZMA_STREAM_INIT;
	jint error;
	lzma_lzma_preset(&options, LZMA_PRESET_DEFAULT);
	options.lc = getIntField(env, self, "lc");
	options.lp = getIntField(env, self, "lp");
	options.pb = getIntField(env, self, "pb");
	/* the window may be cut to the data size, which the encoder may not go below */
	options.dict_size = getIntField(env, self, "dictSize");
	if (options.dict_size < LZMA_DICT_SIZE_MIN) {
		options.dict_size = LZMA_DICT_SIZE_MIN;
	}
	/* LZMA1EXT without LZMA_LZMA1EXT_ALLOW_EOPM: no end marker when the size is known */
	options.ext_flags = 0;
	lzma_ret r = lzma_raw_encoder(&s, filters);
	error = r == LZMA_OK ? code(env, self, &s, in, unpackSize, out, -1, 1) : szError(r);
	lzma_end(&s);
	if (!(*env)->ExceptionCheck(env)) {
		setIntField(env, self, "sevenZipErrorCode", error);
	}
}

/* ---------------------------------------------------------------- RAR */

typedef struct {
	struct archive *archive;
	struct archive_entry *entry;
} rar;

static void setRarError(JNIEnv *env, jobject self, jint code) {
	setIntField(env, self, "rarErrorCode", code);
}

/*
 * The ERAR code for the archive's last error: formatCode for bad data, ioCode for system errors,
 * UNKNOWN_FORMAT for what libarchive does not support (e.g. files of solid archives).
 */
static jint rarError(struct archive *a, jint formatCode, jint ioCode) {
	int e = archive_errno(a);
	const char *message = archive_error_string(a);
	if (e == ENOMEM) {
		return ERAR_NO_MEMORY;
	}
	if (message != NULL && (strstr(message, "nsupported") != NULL || strstr(message, "unavailable") != NULL)) {
		return ERAR_UNKNOWN_FORMAT;
	}
	return e > 0 && e != EILSEQ && e != EINVAL ? ioCode : formatCode;
}

JNIEXPORT jlong JNICALL Java_com_norvovik_archivetools_RarUnpackerNative_openArchive(JNIEnv *env,
		jobject self, jstring path) {
	rar *r = calloc(1, sizeof(rar));
	setRarError(env, self, 0);
	if (r == NULL || (r->archive = archive_read_new()) == NULL) {
		free(r);
		setRarError(env, self, ERAR_NO_MEMORY);
		return 0;
	}
	archive_read_support_format_rar(r->archive);
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	int result = archive_read_open_filename(r->archive, name, BUF_SIZE);
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (result != ARCHIVE_OK) {
		setRarError(env, self, rarError(r->archive, ERAR_BAD_ARCHIVE, ERAR_EOPEN));
		archive_read_free(r->archive);
		free(r);
		return 0;
	}
	return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL Java_com_norvovik_archivetools_RarUnpackerNative_closeArchive(JNIEnv *env,
		jobject self, jlong handle) {
	rar *r = (rar *) (intptr_t) handle;
	setRarError(env, self, archive_read_free(r->archive) == ARCHIVE_OK ? 0 : ERAR_ECLOSE);
	free(r);
}

JNIEXPORT jstring JNICALL Java_com_norvovik_archivetools_RarUnpackerNative_readHeader(JNIEnv *env,
		jobject self, jlong handle) {
	rar *r = (rar *) (intptr_t) handle;
	int result = archive_read_next_header(r->archive, &r->entry);
	/* a warning (e.g. an encrypted entry) still gives the header */
	if (result == ARCHIVE_EOF || result < ARCHIVE_WARN) {
		r->entry = NULL;
		setRarError(env, self, result == ARCHIVE_EOF ? ERAR_END_ARCHIVE
				: rarError(r->archive, ERAR_BAD_ARCHIVE, ERAR_EREAD));
		return NULL;
	}
	setRarError(env, self, 0);
	const char *name = archive_entry_pathname_utf8(r->entry);
	return (*env)->NewStringUTF(env, name != NULL ? name : archive_entry_pathname(r->entry));
}

JNIEXPORT void JNICALL Java_com_norvovik_archivetools_RarUnpackerNative_skipFile(JNIEnv *env,
		jobject self, jlong handle) {
	rar *r = (rar *) (intptr_t) handle;
	setRarError(env, self, archive_read_data_skip(r->archive) == ARCHIVE_OK ? 0
			: rarError(r->archive, ERAR_BAD_DATA, ERAR_EREAD));
}

/* extracts the current entry into the file destName in the folder destPath */
JNIEXPORT void JNICALL Java_com_norvovik_archivetools_RarUnpackerNative_unpackFile(JNIEnv *env,
		jobject self, jlong handle, jstring destPath, jstring destName) {
	rar *r = (rar *) (intptr_t) handle;
	jclass cls = (*env)->GetObjectClass(env, self);
	jint error = 0;
	setRarError(env, self, 0);

	const char *name = archive_entry_pathname_utf8(r->entry);
	jstring entryPath = (*env)->NewStringUTF(env, name != NULL ? name : archive_entry_pathname(r->entry));
	(*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, cls, "onUnpackingStarted", "(Ljava/lang/String;Z)V"),
			entryPath, JNI_FALSE);
	if ((*env)->ExceptionCheck(env)) {
		return;
	}

	int encrypted = archive_entry_is_data_encrypted(r->entry);
	if (encrypted) {
		jcharArray password = (*env)->CallObjectMethod(env, self,
				(*env)->GetMethodID(env, cls, "onPasswordRequired", "()[C"));
		if ((*env)->ExceptionCheck(env)) {
			return;
		}
		if (password == NULL) {
			setRarError(env, self, ERAR_MISSING_PASSWORD);
			return;
		}
		/* handed to libarchive, whose RAR reader cannot decrypt (yet): reading then fails below */
		jchar *chars = (*env)->GetCharArrayElements(env, password, NULL);
		jstring text = (*env)->NewString(env, chars, (*env)->GetArrayLength(env, password));
		(*env)->ReleaseCharArrayElements(env, password, chars, JNI_ABORT);
		const char *utf = (*env)->GetStringUTFChars(env, text, NULL);
		archive_read_add_passphrase(r->archive, utf);
		(*env)->ReleaseStringUTFChars(env, text, utf);
	}

	const char *dir = (*env)->GetStringUTFChars(env, destPath, NULL);
	const char *file = (*env)->GetStringUTFChars(env, destName, NULL);
	size_t length = strlen(dir) + strlen(file) + 2;
	char *path = malloc(length);
	if (path != NULL) {
		snprintf(path, length, "%s/%s", dir, file);
		/* the folder and its parents are made as needed, as unrar does */
		for (char *p = path + 1; *p != 0; p++) {
			if (*p == '/') {
				*p = 0;
				mkdir(path, 0777);
				*p = '/';
			}
		}
	}
	(*env)->ReleaseStringUTFChars(env, destPath, dir);
	(*env)->ReleaseStringUTFChars(env, destName, file);
	char *buf = malloc(BUF_SIZE);
	if (path == NULL || buf == NULL) {
		free(path);
		free(buf);
		setRarError(env, self, ERAR_NO_MEMORY);
		return;
	}

	FILE *out = fopen(path, "wb");
	if (out == NULL) {
		error = ERAR_ECREATE;
	}
	while (error == 0) {
		la_ssize_t n = archive_read_data(r->archive, buf, BUF_SIZE);
		if (n == 0) {
			break;
		}
		if (n < 0) {
			/* without decryption an encrypted entry has no password the library can use */
			error = encrypted ? ERAR_MISSING_PASSWORD : rarError(r->archive, ERAR_BAD_DATA, ERAR_EREAD);
		} else if (fwrite(buf, 1, n, out) != (size_t) n) {
			error = ERAR_EWRITE;
		} else if (reportBytes(env, self, n)) {
			break;
		}
	}
	if (out != NULL && fclose(out) != 0 && error == 0) {
		error = ERAR_ECLOSE;
	}
	free(path);
	free(buf);
	if (!(*env)->ExceptionCheck(env)) {
		setRarError(env, self, error);
	}
}
