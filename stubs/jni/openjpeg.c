/*
 * Stand-in for the native decoder (libopenjpeg) that com.pritanex.jni.OpenJPEGDecoder loads: its
 * one function hands the JPEG 2000 bytes, a JP2 file or a bare codestream, to Debian's OpenJPEG
 * library (libopenjp2) and returns the image as a 24-bit BMP file, which BitmapFactory reads.
 * Data that does not decode gives an empty array.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openjpeg.h>

/* The bytes the library reads through its stream. */
struct source {
	const unsigned char *data;
	OPJ_SIZE_T length;
	OPJ_SIZE_T position;
};

static OPJ_SIZE_T read_source(void *buffer, OPJ_SIZE_T count, void *user)
{
	struct source *s = user;

	if (s->position >= s->length)
		return (OPJ_SIZE_T) -1;
	if (count > s->length - s->position)
		count = s->length - s->position;
	memcpy(buffer, s->data + s->position, count);
	s->position += count;
	return count;
}

static OPJ_OFF_T skip_source(OPJ_OFF_T count, void *user)
{
	struct source *s = user;

	if (count > (OPJ_OFF_T) (s->length - s->position))
		count = s->length - s->position;
	if (count < -(OPJ_OFF_T) s->position)
		count = -(OPJ_OFF_T) s->position;
	s->position += count;
	return count;
}

static OPJ_BOOL seek_source(OPJ_OFF_T position, void *user)
{
	struct source *s = user;

	if (position < 0 || (OPJ_SIZE_T) position > s->length)
		return OPJ_FALSE;
	s->position = position;
	return OPJ_TRUE;
}

/* The component's sample at the image's pixel (x, y), as 8 bits. */
static unsigned char sample(const opj_image_comp_t *c, OPJ_UINT32 x, OPJ_UINT32 y)
{
	OPJ_UINT32 cx = x / c->dx, cy = y / c->dy;
	long v;

	if (cx >= c->w)
		cx = c->w - 1;
	if (cy >= c->h)
		cy = c->h - 1;
	v = c->data[(size_t) cy * c->w + cx];
	if (c->sgnd)
		v += 1L << (c->prec - 1);
	v = c->prec > 8 ? v >> (c->prec - 8) : v << (8 - c->prec);
	return v < 0 ? 0 : v > 255 ? 255 : (unsigned char) v;
}

static void put32(unsigned char *p, OPJ_UINT32 v)
{
	p[0] = v;
	p[1] = v >> 8;
	p[2] = v >> 16;
	p[3] = v >> 24;
}

/* The image as a BMP file: rows bottom up, each blue, green, red and padded to 4 bytes. One
 * component is grey; of three or more, the first three are red, green and blue. */
static unsigned char *to_bmp(const opj_image_t *image, size_t *length)
{
	OPJ_UINT32 w = image->x1 - image->x0, h = image->y1 - image->y0, x, y;
	size_t row = ((size_t) w * 3 + 3) & ~(size_t) 3;
	const opj_image_comp_t *r = &image->comps[0];
	const opj_image_comp_t *g = image->numcomps >= 3 ? &image->comps[1] : r;
	const opj_image_comp_t *b = image->numcomps >= 3 ? &image->comps[2] : r;
	unsigned char *bmp, *p;

	if (w == 0 || h == 0 || r->data == NULL || g->data == NULL || b->data == NULL)
		return NULL;
	*length = 54 + row * h;
	bmp = calloc(1, *length);
	if (bmp == NULL)
		return NULL;
	bmp[0] = 'B';
	bmp[1] = 'M';
	put32(bmp + 2, *length);
	put32(bmp + 10, 54);
	put32(bmp + 14, 40);
	put32(bmp + 18, w);
	put32(bmp + 22, h);
	bmp[26] = 1;
	bmp[28] = 24;
	put32(bmp + 34, row * h);
	for (y = 0; y < h; y++) {
		p = bmp + 54 + (size_t) (h - 1 - y) * row;
		for (x = 0; x < w; x++) {
			*p++ = sample(b, x, y);
			*p++ = sample(g, x, y);
			*p++ = sample(r, x, y);
		}
	}
	return bmp;
}

JNIEXPORT jbyteArray JNICALL Java_com_pritanex_jni_OpenJPEGDecoder_decodeJPEG2k(JNIEnv *env, jclass cls, jbyteArray jpeg2kData)
{
	jsize length = (*env)->GetArrayLength(env, jpeg2kData);
	jbyte *data = (*env)->GetByteArrayElements(env, jpeg2kData, NULL);
	struct source s = { (const unsigned char *) data, length, 0 };
	/* a bare codestream starts with its SOC and SIZ markers; anything else is read as a JP2 file */
	int codestream = length >= 4 && memcmp(data, "\xff\x4f\xff\x51", 4) == 0;
	opj_codec_t *codec = opj_create_decompress(codestream ? OPJ_CODEC_J2K : OPJ_CODEC_JP2);
	opj_stream_t *stream = opj_stream_create(OPJ_J2K_STREAM_CHUNK_SIZE, OPJ_TRUE);
	opj_dparameters_t parameters;
	opj_image_t *image = NULL;
	unsigned char *bmp = NULL;
	size_t bmpLength = 0;
	jbyteArray result;

	opj_set_default_decoder_parameters(&parameters);
	opj_stream_set_read_function(stream, read_source);
	opj_stream_set_skip_function(stream, skip_source);
	opj_stream_set_seek_function(stream, seek_source);
	opj_stream_set_user_data(stream, &s, NULL);
	opj_stream_set_user_data_length(stream, length);
	if (opj_setup_decoder(codec, &parameters) && opj_read_header(stream, codec, &image)
			&& opj_decode(codec, stream, image) && opj_end_decompress(codec, stream))
		bmp = to_bmp(image, &bmpLength);
	if (bmp == NULL)
		bmpLength = 0;

	result = (*env)->NewByteArray(env, bmpLength);
	if (bmp != NULL)
		(*env)->SetByteArrayRegion(env, result, 0, bmpLength, (jbyte *) bmp);
	free(bmp);
	if (image != NULL)
		opj_image_destroy(image);
	opj_stream_destroy(stream);
	opj_destroy_codec(codec);
	(*env)->ReleaseByteArrayElements(env, jpeg2kData, data, JNI_ABORT);
	return result;
}
