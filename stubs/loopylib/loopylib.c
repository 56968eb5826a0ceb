/*
 * Stand-in for the native library "loopylib" that LoopyLib loads: a small working replacement
 * written for this project, built by gcc during the Maven build (see README).
 * randomStateNew/randomUpTo: a deterministic generator (splitmix64) seeded by the given bytes.
 * gameCreateRaw: a random loop on a grid and its clues (game_create below).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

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

static void random_seed(random_state *rs, const unsigned char *seed, int len)
{
    uint64_t h = 0xCBF29CE484222325ULL; /* FNV-1a over the seed bytes */
    int i;
    for (i = 0; i < len; i++)
        h = (h ^ seed[i]) * 0x100000001B3ULL;
    rs->s = h;
}

static random_state *random_new(const unsigned char *seed, int len)
{
    random_state *rs = malloc(sizeof *rs);
    if (rs)
        random_seed(rs, seed, len);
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

/* Whether edge e is on the loop: exactly one of its faces is in the set (the outside, -1, is not). */
static int on_loop(const int *ef, const char *in, int e)
{
    return (ef[2 * e] >= 0 && in[ef[2 * e]]) != (ef[2 * e + 1] >= 0 && in[ef[2 * e + 1]]);
}

/* Share of the clues hidden, in percent, for degree 0 easy, 1 normal, 2 hard. */
static const int hidden_percent[3] = { 25, 45, 60 };

/*
 * How many faces outside the set (in[f] == 0) reach the outside (-1) through edges between such
 * faces. ef holds each edge's two faces; fs/fe list each face's edges (fe[fs[f]] .. fe[fs[f+1]-1]).
 */
static int reach_outside(int nf, int ne, const int *ef, const int *fs, const int *fe,
                         const char *in, char *seen, int *queue)
{
    int n = 0, i, j, e, f, g;
    memset(seen, 0, nf);
    for (e = 0; e < ne; e++) {
        f = ef[2 * e] < 0 ? ef[2 * e + 1] : ef[2 * e + 1] < 0 ? ef[2 * e] : -1;
        if (f >= 0 && !in[f] && !seen[f]) {
            seen[f] = 1;
            queue[n++] = f;
        }
    }
    for (i = 0; i < n; i++) {
        f = queue[i];
        for (j = fs[f]; j < fs[f + 1]; j++) {
            e = fe[j];
            g = ef[2 * e] == f ? ef[2 * e + 1] : ef[2 * e];
            if (g >= 0 && !in[g] && !seen[g]) {
                seen[g] = 1;
                queue[n++] = g;
            }
        }
    }
    return n;
}

/*
 * The work of gameCreateRaw (see there), on a C string and an int array of clues_len ints; the
 * result is malloc'd.
 *
 * The loop is the border of a set of faces grown from a random face: random neighbours (through
 * an edge) are added while every face outside the set still reaches the outside through faces
 * outside the set, until the set has limit faces or no face can be added. A connected set whose
 * complement (with the outside) is connected too has one simple closed border, so the loop
 * never touches itself at a dot.
 */
char *game_create(const char *params, int degree, int limit, int *clues, int clues_len)
{
    const char *q = strchr(params, ';');
    char *end, *in = NULL, *seen = NULL, *hide = NULL, *out = NULL, *o;
    int *ef = NULL, *fs = NULL, *fe = NULL, *queue = NULL, *cand = NULL;
    int nf, ne = 0, e, f, i, j, k, nc, count;
    long v;
    random_state rs;

    if (!q || degree < 0 || degree > 2 || limit < 1)
        return NULL;
    v = strtol(q + 1, &end, 10);
    if (end == q + 1 || *end != ';' || v < 1 || v > clues_len)
        return NULL;
    nf = (int)v;
    if (limit > nf)
        limit = nf;
    for (q = end; *q; q++)
        ne += *q == ';';
    ef = malloc(2 * ne * sizeof *ef);
    fs = calloc(nf + 1, sizeof *fs);
    fe = malloc((2 * ne + 1) * sizeof *fe);
    queue = malloc(nf * sizeof *queue);
    cand = malloc(nf * sizeof *cand);
    in = calloc(nf, 1);
    seen = malloc(nf);
    hide = calloc(nf, 1);
    if (!ef || !fs || !fe || !queue || !cand || !in || !seen || !hide)
        goto done;
    for (i = 0; i < 2 * ne; i++) { /* "<a>,<b>" after each ';' */
        q = end + 1;
        v = strtol(q, &end, 10);
        if (end == q || *end != (i % 2 ? (i == 2 * ne - 1 ? '\0' : ';') : ',') || v < -1 || v >= nf)
            goto done;
        ef[i] = (int)v;
    }

    /* each face's edges */
    for (i = 0; i < 2 * ne; i++)
        if (ef[i] >= 0)
            fs[ef[i] + 1]++;
    for (f = 0; f < nf; f++)
        fs[f + 1] += fs[f];
    memcpy(queue, fs, nf * sizeof *queue);
    for (i = 0; i < 2 * ne; i++)
        if (ef[i] >= 0)
            fe[queue[ef[i]]++] = i / 2;

    random_seed(&rs, (const unsigned char *)params, (int)strlen(params));

    /* grow the set */
    in[up_to(&rs, nf)] = 1;
    for (count = 1; count < limit; count++) {
        nc = 0; /* faces outside the set beside it */
        memset(seen, 0, nf);
        for (e = 0; e < ne; e++) {
            if (ef[2 * e] < 0 || ef[2 * e + 1] < 0 || in[ef[2 * e]] == in[ef[2 * e + 1]])
                continue;
            f = in[ef[2 * e]] ? ef[2 * e + 1] : ef[2 * e];
            if (!seen[f]) {
                seen[f] = 1;
                cand[nc++] = f;
            }
        }
        for (f = -1; f < 0 && nc > 0; ) {
            i = (int)up_to(&rs, nc);
            f = cand[i];
            cand[i] = cand[--nc];
            in[f] = 1;
            if (reach_outside(nf, ne, ef, fs, fe, in, seen, queue) != nf - count - 1) {
                in[f] = 0;
                f = -1;
            }
        }
        if (f < 0)
            break;
    }

    /* clues, then the hidden ones */
    memset(clues, 0, nf * sizeof *clues);
    for (e = 0; e < ne; e++) {
        if (!on_loop(ef, in, e))
            continue;
        for (j = 0; j < 2; j++)
            if (ef[2 * e + j] >= 0)
                clues[ef[2 * e + j]]++;
    }
    for (f = 0; f < nf; f++)
        queue[f] = f;
    for (i = 0; i < nf * hidden_percent[degree] / 100; i++) {
        j = i + (int)up_to(&rs, nf - i);
        f = queue[j];
        queue[j] = queue[i];
        queue[i] = f;
        hide[f] = 1;
    }

    out = o = malloc(nf + 2 + (size_t)ne * 12);
    if (!out)
        goto done;
    for (f = 0; f < nf; ) {
        if (!hide[f] && clues[f] <= 8) {
            *o++ = (char)('0' + clues[f++]);
            continue;
        }
        for (k = 0; f < nf && k < 26 && (hide[f] || clues[f] > 8); k++)
            f++;
        *o++ = (char)('a' + k - 1);
    }
    *o++ = 'S';
    for (e = 0; e < ne; e++)
        o += sprintf(o, "%d%c", e, on_loop(ef, in, e) ? 'y' : 'n');
    *o = '\0';

done:
    free(ef); free(fs); free(fe); free(queue); free(cand); free(in); free(seen); free(hide);
    return out;
}

/*
 * LoopyLib.gameCreateRaw(params, degree, limit, clues_out): one random puzzle on a grid.
 *
 * params    "<name>;<F>;<a>,<b>;<a>,<b>;...": the puzzle's name (GameParams.toString(), e.g.
 *           "hc:1:e:5"), the face count F, then one "<a>,<b>" per edge in edge index order: the
 *           indices (0..F-1) of the two faces beside that edge, -1 for the outside. The generator
 *           is seeded from the whole string, so the same params give the same puzzle.
 * degree    0 easy, 1 normal, 2 hard: 25%, 45% or 60% of the clues are hidden (a clue above 8
 *           has no digit and is always hidden).
 * limit     the most faces the loop may enclose, at least 1 (above F counts as F).
 * clues_out at least F ints: receives every face's clue, the number of its edges on the loop,
 *           shown or hidden.
 * returns   the shown clues in runs, digit d = clue d shown, letter 'a'+k = k+1 faces without a
 *           shown clue, followed by "S" and "<i>y" (on the loop) or "<i>n" for every edge i in
 *           order. Null for bad input (null arguments included).
 */
JNIEXPORT jstring JNICALL
Java_com_renteto_slitherlink_common_LoopyLib_gameCreateRaw(JNIEnv *env, jclass cls, jstring params,
                                                           jint degree, jint limit, jintArray clues_out)
{
    const char *p;
    jint *clues;
    char *out;
    jstring result = NULL;

    if (!params || !clues_out)
        return NULL;
    p = (*env)->GetStringUTFChars(env, params, NULL);
    clues = (*env)->GetIntArrayElements(env, clues_out, NULL);
    out = game_create(p, degree, limit, (int *)clues, (*env)->GetArrayLength(env, clues_out));
    (*env)->ReleaseIntArrayElements(env, clues_out, clues, out ? 0 : JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, params, p);
    if (out)
        result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}
