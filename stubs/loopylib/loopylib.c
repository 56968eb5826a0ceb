/*
 * Stand-in for the native library "loopylib" that LoopyLib loads: a small working replacement
 * written for this project, built by gcc during the Maven build (see README).
 * randomStateNew/randomUpTo: a deterministic generator (splitmix64) seeded by the given bytes.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct { uint64_t s; } random_state;

static uint64_t next64(random_state *rs)
{
    uint64_t z = (rs->s += 0x9E3779B97F4A7C15ULL);
    z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9ULL;
    z = (z ^ (z >> 27)) * 0x94D049BB133111EBULL;
    return z ^ (z >> 31);
}

/* 0 .. limit-1, without modulo bias; 0 for a limit below 1. */
static uint64_t up_to(random_state *rs, uint64_t limit)
{
    uint64_t r, bound;
    if (limit < 1)
        return 0;
    bound = UINT64_MAX - UINT64_MAX % limit;
    do {
        r = next64(rs);
    } while (r >= bound);
    return r % limit;
}

static random_state *random_new(const unsigned char *seed, int len)
{
    random_state *rs = malloc(sizeof *rs);
    uint64_t h = 0xCBF29CE484222325ULL; /* FNV-1a over the seed bytes */
    int i;
    if (!rs)
        return NULL;
    for (i = 0; i < len; i++)
        h = (h ^ seed[i]) * 0x100000001B3ULL;
    rs->s = h;
    return rs;
}

JNIEXPORT jlong JNICALL
Java_com_renteto_slitherlink_common_LoopyLib_randomStateNew(JNIEnv *env, jclass cls, jbyteArray seed)
{
    jsize len = (*env)->GetArrayLength(env, seed);
    jbyte *bytes = (*env)->GetByteArrayElements(env, seed, NULL);
    random_state *rs = random_new((const unsigned char *)bytes, len);
    (*env)->ReleaseByteArrayElements(env, seed, bytes, JNI_ABORT);
    return (jlong)(intptr_t)rs;
}

JNIEXPORT jlong JNICALL
Java_com_renteto_slitherlink_common_LoopyLib_randomUpTo(JNIEnv *env, jclass cls, jlong state, jlong limit)
{
    return (jlong)up_to((random_state *)(intptr_t)state, (uint64_t)limit);
}
