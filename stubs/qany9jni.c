/*
 * STAND-IN for the native library qany9jni and the client runtime behind it, which this project
 * does not hold. It implements the native methods of welredex.qanywhere.client.jni in plain C:
 * message stores live in this process's memory, one per store id, and triggerSendReceive carries
 * outgoing messages from one store to another in place of the server. Nothing is kept on disk.
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "welredex_qanywhere_client_jni_JNIBinaryMessage.h"
#include "welredex_qanywhere_client_jni_JNIManager.h"
#include "welredex_qanywhere_client_jni_JNIManagerBase.h"
#include "welredex_qanywhere_client_jni_JNIManagerFactory.h"
#include "welredex_qanywhere_client_jni_JNIMessage.h"
#include "welredex_qanywhere_client_jni_JNITextMessage.h"
#include "welredex_qanywhere_client_jni_JNITransManager.h"

#define NAME(cls, method) Java_welredex_qanywhere_client_jni_##cls##_##method

/* Error codes of welredex.qanywhere.client.QAException. */
#define COMMON_NO_DEST_ERROR 1003
#define COMMON_OPEN_ERROR 1009
#define COMMON_INVALID_PROPERTY 1010
#define COMMON_UNEXPECTED_EOM_ERROR 1012
#define COMMON_MSG_STORE_NOT_INITIALIZED 1014
#define COMMON_GETQUEUEDEPTH_ERROR_NO_STORE_ID 1016
#define COMMON_GETQUEUEDEPTH_ERROR_INVALID_ARG 1017
#define MANAGER_CLOSED 2003

/* welredex.qanywhere.client.PropertyType */
enum { T_BOOLEAN, T_BYTE, T_SHORT, T_INT, T_LONG, T_FLOAT, T_DOUBLE, T_STRING };
/* welredex.qanywhere.client.AcknowledgementMode */
enum { IMPLICIT_ACKNOWLEDGEMENT, EXPLICIT_ACKNOWLEDGEMENT, TRANSACTIONAL };
/* welredex.qanywhere.client.QueueDepthFilter */
enum { ALL, INCOMING, OUTGOING };
/* Where a message of a store stands. */
enum { WAITING, HELD, OUTGOING_WAIT, PENDING };

#define DEFAULT_PRIORITY 4
/* 100 ns ticks from 1601-01-01 to 1970-01-01. */
#define EPOCH_TICKS 116444736000000000LL

typedef struct prop {
    char *key;
    int type;
    jlong l;        /* boolean and integer values */
    jdouble d;      /* float and double values */
    jchar *s;       /* string value */
    jsize len;
    struct prop *next;
} prop;

typedef struct msg {
    int binary;
    char *address, *reply_to, *in_reply_to, *id;
    jint priority;
    jlong timestamp, expires;   /* ticks in UTC; expires 0: never */
    jboolean redelivered;
    prop *props;
    unsigned char *body;        /* text: UTF-16 chars */
    size_t len, cap, pos;
    /* Kept by a store: */
    struct msg *next;
    char *queue;                /* the local queue, or the whole address when outgoing */
    int state;
    long long seq, received;
    struct mgr *holder;
} msg;

typedef struct store {
    char *id;
    msg *msgs;
    prop *props;
    struct store *next;
} store;

typedef struct mgr {
    char *id;
    store *st;                  /* set by open */
    jshort mode;
    int closed;
    char *browse_queue;
    msg browse_last;            /* priority and seq of the last message browsed */
} mgr;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static store *stores;
static long long counter;

static int cached;
static jclass exc_class, text_class, binary_class, manager_class, trans_class, string_class,
    long_class, double_class;
static jmethodID exc_ctor, text_ctor, binary_ctor, manager_ctor, trans_ctor, value_of_long,
    value_of_float, value_of_double, parse_long, parse_double;
static jfieldID message_field, base_field;

static jclass global(JNIEnv *env, const char *name) {
    return (*env)->NewGlobalRef(env, (*env)->FindClass(env, name));
}

/* Caches the ids once; the class initializations this sets off call back here and return. */
static void ids(JNIEnv *env) {
    if (cached) return;
    cached = 1;
    exc_class = global(env, "welredex/qanywhere/client/QAException");
    exc_ctor = (*env)->GetMethodID(env, exc_class, "<init>", "(Ljava/lang/String;I)V");
    string_class = global(env, "java/lang/String");
    value_of_long = (*env)->GetStaticMethodID(env, string_class, "valueOf", "(J)Ljava/lang/String;");
    value_of_float = (*env)->GetStaticMethodID(env, string_class, "valueOf", "(F)Ljava/lang/String;");
    value_of_double = (*env)->GetStaticMethodID(env, string_class, "valueOf", "(D)Ljava/lang/String;");
    long_class = global(env, "java/lang/Long");
    parse_long = (*env)->GetStaticMethodID(env, long_class, "parseLong", "(Ljava/lang/String;)J");
    double_class = global(env, "java/lang/Double");
    parse_double = (*env)->GetStaticMethodID(env, double_class, "parseDouble", "(Ljava/lang/String;)D");
    message_field = (*env)->GetFieldID(env, (*env)->FindClass(env,
        "welredex/qanywhere/client/jni/JNIMessage"), "message", "J");
    base_field = (*env)->GetFieldID(env, (*env)->FindClass(env,
        "welredex/qanywhere/client/jni/JNIManagerBase"), "mgrBase", "J");
    text_class = global(env, "welredex/qanywhere/client/jni/JNITextMessage");
    text_ctor = (*env)->GetMethodID(env, text_class, "<init>",
        "(JLwelredex/qanywhere/client/jni/JNIManagerBase;)V");
    binary_class = global(env, "welredex/qanywhere/client/jni/JNIBinaryMessage");
    binary_ctor = (*env)->GetMethodID(env, binary_class, "<init>",
        "(JLwelredex/qanywhere/client/jni/JNIManagerBase;)V");
    manager_class = global(env, "welredex/qanywhere/client/jni/JNIManager");
    manager_ctor = (*env)->GetMethodID(env, manager_class, "<init>",
        "(JLwelredex/qanywhere/client/jni/JNIManagerFactory;)V");
    trans_class = global(env, "welredex/qanywhere/client/jni/JNITransManager");
    trans_ctor = (*env)->GetMethodID(env, trans_class, "<init>",
        "(JLwelredex/qanywhere/client/jni/JNIManagerFactory;)V");
}

static void qa_throw(JNIEnv *env, int code, const char *text) {
    jobject e = (*env)->NewObject(env, exc_class, exc_ctor, (*env)->NewStringUTF(env, text), code);
    if (e) (*env)->Throw(env, e);
}

static char *utf(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static char *copy_str(const char *s) {
    return s ? strdup(s) : NULL;
}

static jstring jstr(JNIEnv *env, const char *s) {
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static jlong now_ticks(void) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return (jlong)t.tv_sec * 10000000 + t.tv_nsec / 100 + EPOCH_TICKS;
}

static msg *MSG(JNIEnv *env, jobject o) {
    return (msg *)(intptr_t)(*env)->GetLongField(env, o, message_field);
}

static mgr *MGR(JNIEnv *env, jobject o) {
    return (mgr *)(intptr_t)(*env)->GetLongField(env, o, base_field);
}

/* ---- Properties, of messages and of stores ---- */

static prop *prop_find(JNIEnv *env, prop *list, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    while (list && strcmp(list->key, k)) list = list->next;
    (*env)->ReleaseStringUTFChars(env, key, k);
    return list;
}

static void prop_put(JNIEnv *env, prop **list, jstring key, int type, jlong l, jdouble d,
                     jstring s) {
    prop *p = prop_find(env, *list, key);
    if (!p) {
        p = calloc(1, sizeof(prop));
        p->key = utf(env, key);
        while (*list) list = &(*list)->next;
        *list = p;
    }
    free(p->s);
    p->s = NULL;
    p->type = type;
    p->l = l;
    p->d = d;
    if (s) {
        p->len = (*env)->GetStringLength(env, s);
        p->s = malloc((p->len + 1) * sizeof(jchar));
        (*env)->GetStringRegion(env, s, 0, p->len, p->s);
    }
}

static void props_free(prop *p) {
    while (p) {
        prop *n = p->next;
        free(p->key);
        free(p->s);
        free(p);
        p = n;
    }
}

static prop *props_copy(const prop *p) {
    prop *r = NULL, **t = &r;
    for (; p; p = p->next, t = &(*t)->next) {
        *t = malloc(sizeof(prop));
        **t = *p;
        (*t)->key = strdup(p->key);
        if (p->s) {
            (*t)->s = malloc((p->len + 1) * sizeof(jchar));
            memcpy((*t)->s, p->s, p->len * sizeof(jchar));
        }
        (*t)->next = NULL;
    }
    return r;
}

static jstring prop_string(JNIEnv *env, const prop *p) {
    switch (p->type) {
    case T_STRING: return (*env)->NewString(env, p->s, p->len);
    case T_BOOLEAN: return (*env)->NewStringUTF(env, p->l ? "true" : "false");
    case T_FLOAT: return (*env)->CallStaticObjectMethod(env, string_class, value_of_float, (jfloat)p->d);
    case T_DOUBLE: return (*env)->CallStaticObjectMethod(env, string_class, value_of_double, p->d);
    default: return (*env)->CallStaticObjectMethod(env, string_class, value_of_long, p->l);
    }
}

static int is_word(const prop *p, const char *word) {
    jsize i;
    if (p->len != (jsize)strlen(word)) return 0;
    for (i = 0; i < p->len; i++)
        if ((p->s[i] | 0x20) != word[i]) return 0;
    return 1;
}

/*
 * Reads the value of key as type want into *l or *d. A number converts to a wider type of its
 * kind (an integer to a longer integer, a float to a double), a String converts when it parses.
 * Otherwise it throws and answers 0.
 */
static int prop_get(JNIEnv *env, prop *list, jstring key, int want, jlong *l, jdouble *d) {
    prop *p = prop_find(env, list, key);
    if (!p) {
        qa_throw(env, COMMON_INVALID_PROPERTY, "No such property");
        return 0;
    }
    *l = p->l;
    *d = p->d;
    if (p->type == want || (p->type > T_BOOLEAN && p->type < want && want <= T_LONG)
        || (p->type == T_FLOAT && want == T_DOUBLE)) return 1;
    if (p->type == T_STRING && want == T_BOOLEAN) {
        *l = is_word(p, "true");
        if (*l || is_word(p, "false")) return 1;
    } else if (p->type == T_STRING) {
        jstring s = prop_string(env, p);
        if (want >= T_FLOAT) *d = (*env)->CallStaticDoubleMethod(env, double_class, parse_double, s);
        else *l = (*env)->CallStaticLongMethod(env, long_class, parse_long, s);
        if (!(*env)->ExceptionCheck(env) && (want != T_BYTE || *l == (jbyte)*l)
            && (want != T_SHORT || *l == (jshort)*l) && (want != T_INT || *l == (jint)*l))
            return 1;
        (*env)->ExceptionClear(env);
    }
    qa_throw(env, COMMON_INVALID_PROPERTY, "The property does not convert to that type");
    return 0;
}

/* ---- Messages ---- */

static msg *msg_new(int binary) {
    msg *m = calloc(1, sizeof(msg));
    m->binary = binary;
    m->priority = DEFAULT_PRIORITY;
    return m;
}

static void msg_free(msg *m) {
    free(m->address);
    free(m->reply_to);
    free(m->in_reply_to);
    free(m->id);
    free(m->queue);
    props_free(m->props);
    free(m->body);
    free(m);
}

/* A copy of the message alone, its body at the start. */
static msg *msg_copy(const msg *m) {
    msg *c = malloc(sizeof(msg));
    *c = *m;
    c->address = copy_str(m->address);
    c->reply_to = copy_str(m->reply_to);
    c->in_reply_to = copy_str(m->in_reply_to);
    c->id = copy_str(m->id);
    c->props = props_copy(m->props);
    c->body = malloc(m->len + 1);
    memcpy(c->body, m->body, m->len);
    c->cap = m->len + 1;
    c->pos = 0;
    c->next = NULL;
    c->queue = NULL;
    c->holder = NULL;
    return c;
}

static void reserve(msg *m, size_t n) {
    if (m->len + n > m->cap) {
        m->cap = (m->len + n) * 2;
        m->body = realloc(m->body, m->cap);
    }
}

static void body_append(msg *m, const void *p, size_t n) {
    reserve(m, n);
    memcpy(m->body + m->len, p, n);
    m->len += n;
}

/* Wraps a native message in a JNITextMessage or JNIBinaryMessage of the manager. */
static jobject wrap(JNIEnv *env, jobject manager, msg *m) {
    jobject o;
    if (!m) return NULL;
    o = (*env)->NewObject(env, m->binary ? binary_class : text_class,
                          m->binary ? binary_ctor : text_ctor, (jlong)(intptr_t)m, manager);
    if (!o) msg_free(m);
    return o;
}

/* ---- Stores ---- */

static store *store_get(const char *id) {
    store *s;
    for (s = stores; s; s = s->next)
        if (s->id == id || (s->id && id && !strcmp(s->id, id))) return s;
    s = calloc(1, sizeof(store));
    s->id = copy_str(id);
    s->next = stores;
    stores = s;
    return s;
}

/* The queue of this store that an address names: "queue" or "<own id>\queue". */
static const char *local_name(const store *s, const char *address) {
    size_t n = s->id ? strlen(s->id) : 0;
    if (s->id && !strncmp(address, s->id, n) && address[n] == '\\') return address + n + 1;
    return address;
}

static void unlink_msg(store *s, msg *m) {
    msg **p = &s->msgs;
    while (*p != m) p = &(*p)->next;
    *p = m->next;
}

static void append_msg(store *s, msg *m) {
    msg **p = &s->msgs;
    while (*p) p = &(*p)->next;
    m->next = NULL;
    *p = m;
}

/* An expired message is never delivered, browsed or counted: it is dropped. */
static void purge(store *s) {
    jlong now = now_ticks();
    msg **p = &s->msgs;
    while (*p) {
        msg *m = *p;
        if (m->expires && m->expires <= now && (m->state == WAITING || m->state == OUTGOING_WAIT)) {
            *p = m->next;
            msg_free(m);
        } else {
            p = &m->next;
        }
    }
}

/* Where a put lands once sent or committed: "<other id>\queue" waits as outgoing. */
static int destination(const msg *m) {
    return strchr(m->queue, '\\') ? OUTGOING_WAIT : WAITING;
}

/* Whether a is received before b: a higher priority first, then the older. */
static int before(const msg *a, const msg *b) {
    return a->priority > b->priority || (a->priority == b->priority && a->seq < b->seq);
}

/* The first waiting message of the queue in receive order, after the message after if given. */
static msg *next_waiting(store *s, const char *queue, const msg *after) {
    msg *m, *best = NULL;
    for (m = s->msgs; m; m = m->next)
        if (m->state == WAITING && !strcmp(m->queue, queue) && (!after || before(after, m))
            && (!best || before(m, best))) best = m;
    return best;
}

/*
 * Ends what the manager holds: the messages it received, up to receive number upto, are removed
 * when done and else put back as redelivered; its uncommitted puts are sent when done and else
 * dropped.
 */
static void finish(mgr *g, long long upto, int done) {
    msg **p, *m;
    if (!g->st) return;
    p = &g->st->msgs;
    while ((m = *p)) {
        int received = m->holder == g && m->state == HELD && m->received <= upto;
        int pending = m->holder == g && m->state == PENDING;
        if ((received && done) || (pending && !done)) {
            *p = m->next;
            msg_free(m);
            continue;
        }
        if (received || pending) {
            m->state = received ? WAITING : destination(m);
            m->redelivered |= received;
            m->holder = NULL;
        }
        p = &m->next;
    }
}

/* Takes the lock for store work of an open manager; answers NULL, having thrown, otherwise. */
static mgr *enter(JNIEnv *env, jobject self) {
    mgr *g = MGR(env, self);
    pthread_mutex_lock(&lock);
    if (g->closed) {
        qa_throw(env, MANAGER_CLOSED, "QAManagerBase is closed");
    } else if (!g->st) {
        qa_throw(env, COMMON_MSG_STORE_NOT_INITIALIZED, "The manager is not open");
    } else {
        purge(g->st);
        return g;
    }
    pthread_mutex_unlock(&lock);
    return NULL;
}

static void leave(void) {
    pthread_mutex_unlock(&lock);
}

/* ---- Factory and managers ---- */

static jobject create(JNIEnv *env, jobject factory, jstring address, int trans) {
    mgr *g;
    jobject o;
    ids(env);
    g = calloc(1, sizeof(mgr));
    g->id = utf(env, address);
    o = (*env)->NewObject(env, trans ? trans_class : manager_class, trans ? trans_ctor : manager_ctor,
                          (jlong)(intptr_t)g, factory);
    if (!o) {
        free(g->id);
        free(g);
    }
    return o;
}

JNIEXPORT jobject JNICALL NAME(JNIManagerFactory, createManager)(JNIEnv *env, jobject self,
                                                                jstring address) {
    return create(env, self, address, 0);
}

JNIEXPORT jobject JNICALL NAME(JNIManagerFactory, createTransManager)(JNIEnv *env, jobject self,
                                                                     jstring address) {
    return create(env, self, address, 1);
}

JNIEXPORT void JNICALL NAME(JNIManagerBase, initIDs)(JNIEnv *env, jclass cls) { ids(env); }
JNIEXPORT void JNICALL NAME(JNIManager, initIDs)(JNIEnv *env, jclass cls) { ids(env); }
JNIEXPORT void JNICALL NAME(JNITransManager, initIDs)(JNIEnv *env, jclass cls) { ids(env); }
JNIEXPORT void JNICALL NAME(JNIMessage, initIDs)(JNIEnv *env, jclass cls) { ids(env); }
JNIEXPORT void JNICALL NAME(JNITextMessage, initIDs)(JNIEnv *env, jclass cls) { ids(env); }
JNIEXPORT void JNICALL NAME(JNIBinaryMessage, initIDs)(JNIEnv *env, jclass cls) { ids(env); }

JNIEXPORT jlong JNICALL NAME(JNIManager, getBase)(JNIEnv *env, jclass cls, jlong p) { return p; }
JNIEXPORT jlong JNICALL NAME(JNITransManager, getBase)(JNIEnv *env, jclass cls, jlong p) { return p; }
JNIEXPORT jlong JNICALL NAME(JNITextMessage, getBase)(JNIEnv *env, jclass cls, jlong p) { return p; }
JNIEXPORT jlong JNICALL NAME(JNIBinaryMessage, getBase)(JNIEnv *env, jclass cls, jlong p) { return p; }

JNIEXPORT void JNICALL NAME(JNIManagerBase, setProperty)(JNIEnv *env, jobject self, jstring key,
                                                         jstring value) {
    mgr *g = MGR(env, self);
    char *k = utf(env, key);
    if (!strcmp(k, "id")) {
        free(g->id);
        g->id = utf(env, value);
    } else {
        qa_throw(env, COMMON_INVALID_PROPERTY, "Unknown manager property");
    }
    free(k);
}

static void open_store(JNIEnv *env, jobject self, jshort mode) {
    mgr *g = MGR(env, self);
    pthread_mutex_lock(&lock);
    if (g->closed) {
        qa_throw(env, MANAGER_CLOSED, "QAManagerBase is closed");
    } else {
        g->st = store_get(g->id);
        g->mode = mode;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL NAME(JNIManager, open)(JNIEnv *env, jobject self, jshort mode) {
    if (mode != IMPLICIT_ACKNOWLEDGEMENT && mode != EXPLICIT_ACKNOWLEDGEMENT)
        qa_throw(env, COMMON_OPEN_ERROR, "Unknown acknowledgement mode");
    else
        open_store(env, self, mode);
}

JNIEXPORT jshort JNICALL NAME(JNIManagerBase, getMode)(JNIEnv *env, jobject self) {
    mgr *g = enter(env, self);
    if (!g) return 0;
    leave();
    return g->mode;
}

JNIEXPORT void JNICALL NAME(JNIManagerBase, nativeClose)(JNIEnv *env, jobject self) {
    mgr *g = MGR(env, self);
    pthread_mutex_lock(&lock);
    finish(g, LLONG_MAX, 0);
    g->closed = 1;
    pthread_mutex_unlock(&lock);
}

static void delete_manager(JNIEnv *env, jobject self) {
    mgr *g = MGR(env, self);
    pthread_mutex_lock(&lock);
    if (!g->closed) finish(g, LLONG_MAX, 0);
    pthread_mutex_unlock(&lock);
    free(g->id);
    free(g->browse_queue);
    free(g);
    (*env)->SetLongField(env, self, base_field, 0);
}

JNIEXPORT void JNICALL NAME(JNIManager, nativeDelete)(JNIEnv *env, jobject self) {
    delete_manager(env, self);
}

JNIEXPORT void JNICALL NAME(JNITransManager, nativeDelete)(JNIEnv *env, jobject self) {
    delete_manager(env, self);
}

static jobject create_message(JNIEnv *env, jobject self, int binary) {
    if (MGR(env, self)->closed) {
        qa_throw(env, MANAGER_CLOSED, "QAManagerBase is closed");
        return NULL;
    }
    return wrap(env, self, msg_new(binary));
}

JNIEXPORT jobject JNICALL NAME(JNIManagerBase, createTextMessage)(JNIEnv *env, jobject self) {
    return create_message(env, self, 0);
}

JNIEXPORT jobject JNICALL NAME(JNIManagerBase, createBinaryMessage)(JNIEnv *env, jobject self) {
    return create_message(env, self, 1);
}

/* ---- Sending and receiving ---- */

/*
 * The store keeps a copy of the message, and the message sent gets its new id, address, timestamp
 * and expiration. "<other id>\queue" waits as outgoing until a send/receive cycle; under a
 * transaction the copy waits for commit.
 */
static void put(JNIEnv *env, jobject self, jstring address, jobject message, jlong ttl) {
    char *a = utf(env, address), id[32];
    msg *m = MSG(env, message), *c;
    mgr *g;
    if (!a || !*a) {
        free(a);
        qa_throw(env, COMMON_NO_DEST_ERROR, "No destination address");
        return;
    }
    if (!(g = enter(env, self))) {
        free(a);
        return;
    }
    snprintf(id, sizeof id, "ID:%lld", ++counter);
    free(m->id);
    m->id = strdup(id);
    free(m->address);
    m->address = a;
    m->timestamp = now_ticks();
    m->expires = ttl ? m->timestamp + ttl * 10000 : 0;
    c = msg_copy(m);
    c->redelivered = JNI_FALSE;
    c->queue = strdup(local_name(g->st, a));
    c->state = destination(c);
    if (g->mode == TRANSACTIONAL) {
        c->state = PENDING;
        c->holder = g;
    }
    c->seq = ++counter;
    append_msg(g->st, c);
    leave();
}

JNIEXPORT void JNICALL NAME(JNIManagerBase, putMessage)(JNIEnv *env, jobject self,
                                                        jstring address, jobject message) {
    put(env, self, address, message, 0);
}

/*
 * The next waiting message of the queue. Under implicit acknowledgement with ack set it is removed
 * at once; otherwise the manager holds it until it is acknowledged or committed.
 */
static jobject receive(JNIEnv *env, jobject self, jstring address, int ack) {
    char *a = utf(env, address);
    mgr *g = enter(env, self);
    msg *m, *c = NULL;
    if (!g) {
        free(a);
        return NULL;
    }
    m = next_waiting(g->st, local_name(g->st, a ? a : ""), NULL);
    if (m) {
        c = msg_copy(m);
        if (ack && g->mode == IMPLICIT_ACKNOWLEDGEMENT) {
            unlink_msg(g->st, m);
            msg_free(m);
        } else {
            m->state = HELD;
            m->holder = g;
            m->received = ++counter;
        }
    }
    leave();
    free(a);
    return wrap(env, self, c);
}

JNIEXPORT jobject JNICALL NAME(JNIManagerBase, getMessageNoWait)(JNIEnv *env, jobject self,
                                                                 jstring address) {
    return receive(env, self, address, 1);
}

/* ---- Message headers ---- */

JNIEXPORT void JNICALL NAME(JNIMessage, nativeDelete)(JNIEnv *env, jobject self) {
    msg_free(MSG(env, self));
    (*env)->SetLongField(env, self, message_field, 0);
}

#define HEADER(Name, field)                                                                      \
    JNIEXPORT jstring JNICALL NAME(JNIMessage, get##Name)(JNIEnv *env, jobject self) {           \
        return jstr(env, MSG(env, self)->field);                                                  \
    }                                                                                             \
    JNIEXPORT void JNICALL NAME(JNIMessage, set##Name)(JNIEnv *env, jobject self,                 \
                                                       jstring value) {                          \
        msg *m = MSG(env, self);                                                                  \
        free(m->field);                                                                           \
        m->field = utf(env, value);                                                               \
    }

HEADER(Address, address)
HEADER(ReplyToAddress, reply_to)
HEADER(InReplyToID, in_reply_to)

JNIEXPORT jstring JNICALL NAME(JNIMessage, getMessageID)(JNIEnv *env, jobject self) {
    return jstr(env, MSG(env, self)->id);
}

JNIEXPORT jint JNICALL NAME(JNIMessage, getPriority)(JNIEnv *env, jobject self) {
    return MSG(env, self)->priority;
}

JNIEXPORT void JNICALL NAME(JNIMessage, setPriority)(JNIEnv *env, jobject self, jint value) {
    MSG(env, self)->priority = value;
}

JNIEXPORT jlong JNICALL NAME(JNIMessage, nativeGetTimestamp)(JNIEnv *env, jobject self) {
    return MSG(env, self)->timestamp;
}

/* The expiration is answered in local time. */
JNIEXPORT jlong JNICALL NAME(JNIMessage, nativeGetExpiration)(JNIEnv *env, jobject self) {
    jlong e = MSG(env, self)->expires;
    time_t t = time(NULL);
    struct tm tm;
    localtime_r(&t, &tm);
    return e ? e + (jlong)tm.tm_gmtoff * 10000000 : 0;
}

JNIEXPORT jboolean JNICALL NAME(JNIMessage, getRedelivered)(JNIEnv *env, jobject self) {
    return MSG(env, self)->redelivered;
}

/* ---- Message properties ---- */

#define PROPERTY(Type, jtype, code, field)                                                       \
    JNIEXPORT void JNICALL NAME(JNIMessage, set##Type##Property)(JNIEnv *env, jobject self,       \
                                                                 jstring key, jtype value) {     \
        jlong l = 0;                                                                              \
        jdouble d = 0;                                                                            \
        field = value;                                                                            \
        prop_put(env, &MSG(env, self)->props, key, code, l, d, NULL);                             \
    }                                                                                             \
    JNIEXPORT jtype JNICALL NAME(JNIMessage, get##Type##Property)(JNIEnv *env, jobject self,      \
                                                                  jstring key) {                 \
        jlong l;                                                                                  \
        jdouble d;                                                                                \
        return prop_get(env, MSG(env, self)->props, key, code, &l, &d) ? (jtype)field : 0;      \
    }

PROPERTY(Boolean, jboolean, T_BOOLEAN, l)
PROPERTY(Byte, jbyte, T_BYTE, l)
PROPERTY(Short, jshort, T_SHORT, l)
PROPERTY(Int, jint, T_INT, l)
PROPERTY(Long, jlong, T_LONG, l)
PROPERTY(Float, jfloat, T_FLOAT, d)
PROPERTY(Double, jdouble, T_DOUBLE, d)

JNIEXPORT void JNICALL NAME(JNIMessage, setStringProperty)(JNIEnv *env, jobject self, jstring key,
                                                           jstring value) {
    prop_put(env, &MSG(env, self)->props, key, T_STRING, 0, 0, value);
}

/* At most len chars of the value from off, "" past the end, null when the key is absent. */
JNIEXPORT jstring JNICALL NAME(JNIMessage, nativeGetStringProperty)(JNIEnv *env, jobject self,
                                                                    jstring key, jint off,
                                                                    jint len) {
    prop *p = prop_find(env, MSG(env, self)->props, key);
    jstring s;
    jsize n;
    jchar *buf;
    if (!p) return NULL;
    s = prop_string(env, p);
    n = (*env)->GetStringLength(env, s);
    n = off >= n ? 0 : (len < n - off ? len : n - off);
    buf = malloc((n + 1) * sizeof(jchar));
    (*env)->GetStringRegion(env, s, off, n, buf);
    s = (*env)->NewString(env, buf, n);
    free(buf);
    return s;
}

JNIEXPORT jshort JNICALL NAME(JNIMessage, getPropertyType)(JNIEnv *env, jobject self,
                                                           jstring key) {
    prop *p = prop_find(env, MSG(env, self)->props, key);
    if (!p) qa_throw(env, COMMON_INVALID_PROPERTY, "No such property");
    return p ? p->type : 0;
}

JNIEXPORT jboolean JNICALL NAME(JNIMessage, propertyExists)(JNIEnv *env, jobject self,
                                                            jstring key) {
    return prop_find(env, MSG(env, self)->props, key) != NULL;
}

JNIEXPORT jobjectArray JNICALL NAME(JNIMessage, getPropertyNames)(JNIEnv *env, jobject self) {
    prop *p, *list = MSG(env, self)->props;
    jsize n = 0;
    jobjectArray a;
    for (p = list; p; p = p->next) n++;
    a = (*env)->NewObjectArray(env, n, string_class, NULL);
    for (n = 0, p = list; p; p = p->next)
        (*env)->SetObjectArrayElement(env, a, n++, (*env)->NewStringUTF(env, p->key));
    return a;
}

JNIEXPORT void JNICALL NAME(JNIMessage, clearProperties)(JNIEnv *env, jobject self) {
    msg *m = MSG(env, self);
    props_free(m->props);
    m->props = NULL;
}

/* ---- Text bodies: UTF-16 chars with a read position ---- */

static jstring chars(JNIEnv *env, msg *m, size_t from, size_t n) {
    return (*env)->NewString(env, (jchar *)(m->body + from * sizeof(jchar)), n);
}

JNIEXPORT void JNICALL NAME(JNITextMessage, setText)(JNIEnv *env, jobject self, jstring val) {
    msg *m = MSG(env, self);
    m->len = m->pos = 0;
    NAME(JNITextMessage, writeText)(env, self, val, 0, (*env)->GetStringLength(env, val));
}

JNIEXPORT jstring JNICALL NAME(JNITextMessage, getText)(JNIEnv *env, jobject self) {
    msg *m = MSG(env, self);
    return chars(env, m, 0, m->len / sizeof(jchar));
}

JNIEXPORT jlong JNICALL NAME(JNITextMessage, getTextLength)(JNIEnv *env, jobject self) {
    return MSG(env, self)->len / sizeof(jchar);
}

/* Appends len chars of val from off, with spaces past the end of val. */
JNIEXPORT void JNICALL NAME(JNITextMessage, writeText)(JNIEnv *env, jobject self, jstring val,
                                                       jint off, jint len) {
    msg *m = MSG(env, self);
    jsize n = (*env)->GetStringLength(env, val);
    const jchar *s = (*env)->GetStringChars(env, val, NULL);
    jint i;
    for (i = 0; i < len; i++) {
        jchar c = off + i >= 0 && off + i < n ? s[off + i] : ' ';
        body_append(m, &c, sizeof c);
    }
    (*env)->ReleaseStringChars(env, val, s);
}

/* Up to maxLen chars from the read position; null when none remain. */
JNIEXPORT jstring JNICALL NAME(JNITextMessage, readText)(JNIEnv *env, jobject self, jint maxLen) {
    msg *m = MSG(env, self);
    size_t at = m->pos / sizeof(jchar), left = m->len / sizeof(jchar) - at;
    size_t n = maxLen < 0 ? 0 : ((size_t)maxLen < left ? (size_t)maxLen : left);
    if (!left) return NULL;
    m->pos += n * sizeof(jchar);
    return chars(env, m, at, n);
}

/* ---- Binary bodies: bytes with a read position, numbers in big-endian order ---- */

static void write_be(JNIEnv *env, jobject self, jlong v, int n) {
    unsigned char b[8];
    int i;
    for (i = n - 1; i >= 0; i--, v >>= 8) b[i] = (unsigned char)v;
    body_append(MSG(env, self), b, n);
}

/* Reads n bytes as a number; throws and answers 0 past the end of the message. */
static int read_be(JNIEnv *env, jobject self, int n, jlong *v) {
    msg *m = MSG(env, self);
    uint64_t r = 0;
    if (m->len - m->pos < (size_t)n) {
        qa_throw(env, COMMON_UNEXPECTED_EOM_ERROR, "Read past the end of the message");
        return 0;
    }
    while (n--) r = r << 8 | m->body[m->pos++];
    *v = (jlong)r;
    return 1;
}

#define BINARY(Type, jtype, n, in, out)                                                          \
    JNIEXPORT void JNICALL NAME(JNIBinaryMessage, write##Type)(JNIEnv *env, jobject self,         \
                                                               jtype value) {                    \
        jlong v;                                                                                  \
        in;                                                                                       \
        write_be(env, self, v, n);                                                                \
    }                                                                                             \
    JNIEXPORT jtype JNICALL NAME(JNIBinaryMessage, read##Type)(JNIEnv *env, jobject self) {     \
        jlong v;                                                                                  \
        jtype value;                                                                              \
        if (!read_be(env, self, n, &v)) return 0;                                                 \
        out;                                                                                      \
        return value;                                                                             \
    }

BINARY(Boolean, jboolean, 1, v = value, value = v != 0)
BINARY(Byte, jbyte, 1, v = value, value = (jbyte)v)
BINARY(Char, jchar, 2, v = value, value = (jchar)v)
BINARY(Short, jshort, 2, v = value, value = (jshort)v)
BINARY(Int, jint, 4, v = value, value = (jint)v)
BINARY(Long, jlong, 8, v = value, value = v)
BINARY(Float, jfloat, 4, jint i; memcpy(&i, &value, 4); v = i, jint i = (jint)v; memcpy(&value, &i, 4))
BINARY(Double, jdouble, 8, memcpy(&v, &value, 8), memcpy(&value, &v, 8))

JNIEXPORT void JNICALL NAME(JNIBinaryMessage, writeBinary)(JNIEnv *env, jobject self,
                                                           jbyteArray bytes, jint off, jint len) {
    msg *m = MSG(env, self);
    if (len > 0) reserve(m, len);
    (*env)->GetByteArrayRegion(env, bytes, off, len, (jbyte *)m->body + m->len);
    if (!(*env)->ExceptionCheck(env)) m->len += len;
}

/* Copies up to len bytes from the read position; answers the count copied. */
JNIEXPORT jint JNICALL NAME(JNIBinaryMessage, readBinary)(JNIEnv *env, jobject self,
                                                          jbyteArray buffer, jint len) {
    msg *m = MSG(env, self);
    jint n = (jlong)(m->len - m->pos) < len ? (jint)(m->len - m->pos) : len;
    (*env)->SetByteArrayRegion(env, buffer, 0, n, (jbyte *)m->body + m->pos);
    if ((*env)->ExceptionCheck(env)) return 0;
    m->pos += n;
    return n;
}

/* A string is kept as its length in 4 bytes, then its modified UTF-8 bytes. */
JNIEXPORT void JNICALL NAME(JNIBinaryMessage, writeString)(JNIEnv *env, jobject self,
                                                           jstring value) {
    const char *s = (*env)->GetStringUTFChars(env, value, NULL);
    jint n = (jint)strlen(s);
    write_be(env, self, n, 4);
    body_append(MSG(env, self), s, n);
    (*env)->ReleaseStringUTFChars(env, value, s);
}

/* Answers null, without moving, when the next string needs more than size bytes. */
JNIEXPORT jstring JNICALL NAME(JNIBinaryMessage, readString)(JNIEnv *env, jobject self,
                                                             jint size) {
    msg *m = MSG(env, self);
    size_t at = m->pos;
    jlong n;
    char *s;
    jstring r;
    if (!read_be(env, self, 4, &n)) return NULL;
    if ((size_t)n > m->len - m->pos) {
        m->pos = at;
        qa_throw(env, COMMON_UNEXPECTED_EOM_ERROR, "Read past the end of the message");
        return NULL;
    }
    if (n > size) {
        m->pos = at;
        return NULL;
    }
    s = malloc(n + 1);
    memcpy(s, m->body + m->pos, n);
    s[n] = 0;
    m->pos += n;
    r = (*env)->NewStringUTF(env, s);
    free(s);
    return r;
}

JNIEXPORT void JNICALL NAME(JNIBinaryMessage, reset)(JNIEnv *env, jobject self) {
    MSG(env, self)->pos = 0;
}

JNIEXPORT jlong JNICALL NAME(JNIBinaryMessage, getBodyLength)(JNIEnv *env, jobject self) {
    return MSG(env, self)->len;
}

/* ---- Delivery: receive for listeners, time to live, browsing, acknowledgement ---- */

JNIEXPORT jobject JNICALL NAME(JNIManagerBase, getMessageNoWaitNoAck)(JNIEnv *env, jobject self,
                                                                      jstring address) {
    return receive(env, self, address, 0);
}

JNIEXPORT void JNICALL NAME(JNIManagerBase, putMessageTimeToLive)(JNIEnv *env, jobject self,
                                                                  jstring address,
                                                                  jobject message, jlong ttl) {
    put(env, self, address, message, ttl);
}

/* Copies of the waiting messages of a queue in receive order, null after the last. */
static jobject peek(JNIEnv *env, jobject self, jstring address) {
    mgr *g = enter(env, self);
    msg *m = NULL;
    if (!g) return NULL;
    if (address) {
        free(g->browse_queue);
        g->browse_queue = utf(env, address);
    }
    if (g->browse_queue)
        m = next_waiting(g->st, local_name(g->st, g->browse_queue), address ? NULL : &g->browse_last);
    if (m) g->browse_last = *m;
    m = m ? msg_copy(m) : NULL;
    leave();
    return wrap(env, self, m);
}

JNIEXPORT jobject JNICALL NAME(JNIManagerBase, peekFirstMessage)(JNIEnv *env, jobject self,
                                                                 jstring address) {
    return peek(env, self, address);
}

JNIEXPORT jobject JNICALL NAME(JNIManagerBase, peekNextMessage)(JNIEnv *env, jobject self) {
    return peek(env, self, NULL);
}

/* The message the manager holds with the id of the given one, or NULL. */
static msg *held(mgr *g, msg *copy) {
    msg *m;
    for (m = g->st->msgs; m; m = m->next)
        if (m->holder == g && m->state == HELD && copy->id && !strcmp(m->id, copy->id)) return m;
    return NULL;
}

JNIEXPORT void JNICALL NAME(JNIManager, acknowledge)(JNIEnv *env, jobject self, jobject message) {
    mgr *g = enter(env, self);
    msg *m;
    if (!g) return;
    if ((m = held(g, MSG(env, message)))) {
        unlink_msg(g->st, m);
        msg_free(m);
    }
    leave();
}

JNIEXPORT void JNICALL NAME(JNIManager, acknowledgeUntil)(JNIEnv *env, jobject self,
                                                          jobject message) {
    mgr *g = enter(env, self);
    msg *m;
    if (!g) return;
    if ((m = held(g, MSG(env, message)))) finish(g, m->received, 1);
    leave();
}

static void finish_all(JNIEnv *env, jobject self, int done) {
    mgr *g = enter(env, self);
    if (!g) return;
    finish(g, LLONG_MAX, done);
    leave();
}

JNIEXPORT void JNICALL NAME(JNIManager, acknowledgeAll)(JNIEnv *env, jobject self) {
    finish_all(env, self, 1);
}

JNIEXPORT void JNICALL NAME(JNIManager, recover)(JNIEnv *env, jobject self) {
    finish_all(env, self, 0);
}

JNIEXPORT void JNICALL NAME(JNIManagerBase, log)(JNIEnv *env, jobject self, jstring text) {
    char *s = utf(env, text);
    fprintf(stderr, "%s\n", s);
    free(s);
}

/* ---- Transactions ---- */

JNIEXPORT void JNICALL NAME(JNITransManager, open)(JNIEnv *env, jobject self) {
    open_store(env, self, TRANSACTIONAL);
}

JNIEXPORT void JNICALL NAME(JNITransManager, commit)(JNIEnv *env, jobject self) {
    finish_all(env, self, 1);
}

JNIEXPORT void JNICALL NAME(JNITransManager, rollback)(JNIEnv *env, jobject self) {
    finish_all(env, self, 0);
}

/* ---- Stores: properties, send/receive between stores, queue depth ---- */

#define STORE_PROPERTY(Type, jtype, code, field)                                                 \
    JNIEXPORT void JNICALL NAME(JNIManagerBase, set##Type##StoreProperty)(JNIEnv *env,            \
                                                                          jobject self,          \
                                                                          jstring key,           \
                                                                          jtype value) {         \
        jlong l = 0;                                                                              \
        jdouble d = 0;                                                                            \
        mgr *g = enter(env, self);                                                                \
        field = value;                                                                            \
        if (!g) return;                                                                           \
        prop_put(env, &g->st->props, key, code, l, d, NULL);                                      \
        leave();                                                                                  \
    }                                                                                             \
    JNIEXPORT jtype JNICALL NAME(JNIManagerBase, get##Type##StoreProperty)(JNIEnv *env,           \
                                                                           jobject self,         \
                                                                           jstring key) {        \
        jlong l;                                                                                  \
        jdouble d;                                                                                \
        int ok;                                                                                   \
        mgr *g = enter(env, self);                                                                \
        if (!g) return 0;                                                                         \
        ok = prop_get(env, g->st->props, key, code, &l, &d);                                      \
        leave();                                                                                  \
        return ok ? (jtype)field : 0;                                                             \
    }

STORE_PROPERTY(Boolean, jboolean, T_BOOLEAN, l)
STORE_PROPERTY(Byte, jbyte, T_BYTE, l)
STORE_PROPERTY(Short, jshort, T_SHORT, l)
STORE_PROPERTY(Int, jint, T_INT, l)
STORE_PROPERTY(Long, jlong, T_LONG, l)
STORE_PROPERTY(Float, jfloat, T_FLOAT, d)
STORE_PROPERTY(Double, jdouble, T_DOUBLE, d)

JNIEXPORT void JNICALL NAME(JNIManagerBase, setStringStoreProperty)(JNIEnv *env, jobject self,
                                                                    jstring key, jstring value) {
    mgr *g = enter(env, self);
    if (!g) return;
    prop_put(env, &g->st->props, key, T_STRING, 0, 0, value);
    leave();
}

/* Null for an absent key. */
JNIEXPORT jstring JNICALL NAME(JNIManagerBase, getStringStoreProperty)(JNIEnv *env, jobject self,
                                                                       jstring key) {
    mgr *g = enter(env, self);
    prop *p;
    jstring s;
    if (!g) return NULL;
    p = prop_find(env, g->st->props, key);
    s = p ? prop_string(env, p) : NULL;
    leave();
    return s;
}

/* Moves every outgoing message into its queue in the destination store, created if absent. */
JNIEXPORT void JNICALL NAME(JNIManagerBase, triggerSendReceive)(JNIEnv *env, jobject self) {
    mgr *g = enter(env, self);
    msg **p, *m;
    store *dest;
    char *sep;
    if (!g) return;
    p = &g->st->msgs;
    while ((m = *p)) {
        if (m->state != OUTGOING_WAIT) {
            p = &m->next;
            continue;
        }
        *p = m->next;
        sep = strchr(m->queue, '\\');
        *sep = 0;
        dest = store_get(m->queue);
        memmove(m->queue, sep + 1, strlen(sep + 1) + 1);
        m->state = WAITING;
        append_msg(dest, m);
    }
    leave();
}

/* Counts the messages waiting to be received here, or sent, of one queue or of all. */
static jint depth(JNIEnv *env, jobject self, jstring queue, jshort filter) {
    char *q = utf(env, queue);
    mgr *g = enter(env, self);
    msg *m;
    jint n = 0;
    if (!g) {
        free(q);
        return 0;
    }
    if (!g->st->id) {
        qa_throw(env, COMMON_GETQUEUEDEPTH_ERROR_NO_STORE_ID, "The store has no id");
    } else if (filter != ALL && filter != INCOMING && filter != OUTGOING) {
        qa_throw(env, COMMON_GETQUEUEDEPTH_ERROR_INVALID_ARG, "Unknown queue depth filter");
    } else {
        for (m = g->st->msgs; m; m = m->next)
            if (((m->state == WAITING && filter != OUTGOING)
                 || (m->state == OUTGOING_WAIT && filter != INCOMING))
                && (!q || !strcmp(m->queue, local_name(g->st, q)))) n++;
    }
    leave();
    free(q);
    return n;
}

JNIEXPORT jint JNICALL NAME(JNIManagerBase, getQueueDepth__S)(JNIEnv *env, jobject self,
                                                              jshort filter) {
    return depth(env, self, NULL, filter);
}

JNIEXPORT jint JNICALL NAME(JNIManagerBase, getQueueDepth__Ljava_lang_String_2S)(JNIEnv *env,
                                                                                 jobject self,
                                                                                 jstring queue,
                                                                                 jshort filter) {
    return depth(env, self, queue, filter);
}
