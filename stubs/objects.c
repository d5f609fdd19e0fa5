/*
 * Stand-in for the native Evsavia library (evsavia_mt.jnilib): the object store. One store serves
 * the whole process: objects publish their state to the proxies that subscriptions make, and
 * remote methods are called on the object from its proxies.
 */
#define _GNU_SOURCE
#include <stdlib.h>
#include <string.h>
#include "stub.h"

typedef void (*HandlerFn)(void *o);
typedef void (*DeserializeFn)(void *o, void *buf, int len);
typedef int (*MethodFn)(void *accesser, void *message, void *userPtr);
typedef void (*SubscribeFn)(void *proxy, void *token);
typedef void *(*NewProxyFn)(void *handle);

/* Laid out as ObjectsModule.Object */
typedef struct
{
	StubUuid uuid;
	int isProxy;
	void *userData;
	DeserializeFn deserialize;
	HandlerFn destroy, commit, serialize;
	int gotUuid;
	int numSubscribers;
	char *path;
	int pathLength;
	char **typeData;
	int typeLength;
	int saveType;
	int errorState;
	int objectIndex;
	int sendIndex;
	HandlerFn errorHandler, subscriptionChangeHandler, savedStateHandler;
	int ignoreSavedState;
	int refuseAdoption;
	void *metadata;
	int metadataLength;
	int freeMetadata;
	void *extras;
} JObject;

/* Laid out as ObjectsModule.Proxy */
typedef struct
{
	StubUuid uuid;
	int isProxy;
	void *userData;
	DeserializeFn deserialize;
	HandlerFn destroy;
	void *typeData;
	HandlerFn changeHandler, deletionHandler;
	int lastCompletedIndex;
	int gotIndex;
	void *extrasPtr;
} JProxy;

/* Laid out as Proxy.Extras */
typedef struct
{
	int saveType;
	char *path;
	int pathLength;
	int typeLength;
	char **type;
	void *metadata;
	int metadataLength;
	int orphan;
} Extras;

/* Laid out as CallbackStruct, ObjectType and Proxy.MethodResultHandler */
typedef struct { SubscribeFn function; void *token, *deleteToken; } CallbackStruct;
typedef struct { char **typeData; NewProxyFn newProxy; } ObjectType;
typedef struct ResultHandler { void (*wrapper)(void *arg0, void *message, struct ResultHandler *result); void *handler, *data; } ResultHandler;

/* Laid out as Subscribable.SubscribableImpl */
typedef struct
{
	StubUuid uuid;
	void *type;
	void *proxy;
	int subscribeIndex;
	int deleted, subscribing, subscribed, overwrite;
	CallbackStruct callback;
	void *mutex;
	/* the stand-in's own part */
	NewProxyFn newProxy;
} SubscribableImpl;

#define HEADER 56
enum { RESULT_SUCCESS = 0, RESULT_DENIED = 2, RESULT_UNDELIVERED = 3 };

typedef struct { HandlerFn *fns; int count; } HandlerList;
typedef struct { int index; MethodFn fn; void *userPtr; } Method;
typedef struct { StubUuid *uuids; int count; } UuidList;

typedef struct Obj
{
	JObject *j;                 /* NULL once abandoned */
	StubUuid uuid;
	char *path;
	char **types;
	int numTypes;
	int saveType;
	int errorState;
	unsigned char *state;
	int stateLen, committed;
	unsigned char *savedState;  /* a saved state waiting for a tick */
	int savedLen, savedPending;
	unsigned char *buf;
	int bufSize, pendingSz;
	unsigned char *reply;
	int replySize, replyLen;
	int locks, destroyOnUnlock;
	Method *methods;
	int numMethods;
	UuidList contained;
	unsigned char flags;
	struct Obj *next;
} Obj;

typedef struct Prx
{
	JProxy *j;
	Obj *obj;
	int sub;                    /* the subscription that made it, 0 for none */
	int ignored;
	Extras extras;
	HandlerList stateChange, deletion, orphan, adoption;
	unsigned char *call;
	int callSize;
	struct Prx *next;
} Prx;

typedef struct Sub
{
	int index;
	Module *module;
	char *type;
	char *param;
	NewProxyFn newProxy;
	SubscribeFn function;
	void *token;
	struct Sub *next;
} Sub;

typedef struct Saved
{
	char *path;
	unsigned char *state;
	int len;
	struct Saved *next;
} Saved;

static Obj *g_objects = NULL;
static Prx *g_proxies = NULL;
static Sub *g_subs = NULL;
static Saved *g_saved = NULL;
static int g_lastSub = 0;

static unsigned char *copy_bytes(const void *src, int len)
{
	unsigned char *p = malloc(len > 0 ? len : 1);
	if (len > 0)
		memcpy(p, src, len);
	return p;
}

static int uuid_equal(const StubUuid *a, const StubUuid *b)
{
	return memcmp(a, b, sizeof(StubUuid)) == 0;
}

static Obj *find_object(JObject *j)
{
	Obj *o;
	if (!j)
		return NULL;
	for (o = g_objects; o && o->j != j; o = o->next)
		;
	return o;
}

static Obj *find_live(const StubUuid *uuid)
{
	Obj *o;
	for (o = g_objects; o; o = o->next)
	{
		if (o->j && uuid_equal(&o->uuid, uuid))
			return o;
	}
	return NULL;
}

static Prx *find_proxy(JProxy *j)
{
	Prx *p;
	for (p = g_proxies; p && p->j != j; p = p->next)
		;
	return p;
}

static void handlers_add(HandlerList *l, HandlerFn fn)
{
	l->fns = realloc(l->fns, (l->count + 1) * sizeof(HandlerFn));
	l->fns[l->count++] = fn;
}

static void handlers_call(HandlerList *l, void *context)
{
	int i;
	for (i = 0; i < l->count; i++)
		l->fns[i](context);
}

static void uuids_add(UuidList *l, const StubUuid *uuid)
{
	l->uuids = realloc(l->uuids, (l->count + 1) * sizeof(StubUuid));
	l->uuids[l->count++] = *uuid;
}

static int has_type(Obj *o, const char *type)
{
	int i;
	for (i = 0; i < o->numTypes; i++)
	{
		if (strcmp(o->types[i], type) == 0)
			return 1;
	}
	return 0;
}

static int sub_matches(Sub *s, Obj *o)
{
	return has_type(o, s->type) && (!s->param || !s->param[0] || strcmp(s->param, o->path) == 0);
}

/* Writes the object's proxy count and calls its subscription-change handler */
static void update_subscribers(Obj *o)
{
	Prx *p;
	int n = 0;
	if (!o->j)
		return;
	for (p = g_proxies; p; p = p->next)
		n += p->obj == o;
	o->j->numSubscribers = n;
	if (o->j->subscriptionChangeHandler)
		o->j->subscriptionChangeHandler(o->j);
}

static void refresh_extras(Prx *p)
{
	Obj *o = p->obj;
	p->extras.saveType = o->saveType;
	p->extras.path = o->path;
	p->extras.pathLength = strlen(o->path);
	p->extras.typeLength = o->numTypes;
	p->extras.type = o->types;
	if (o->j && o->j->metadata)
	{
		free(p->extras.metadata);
		p->extras.metadata = copy_bytes(o->j->metadata, o->j->metadataLength);
		p->extras.metadataLength = o->j->metadataLength;
	}
}

/* Makes a proxy of o through newProxy and hands it its state; returns it or NULL */
static Prx *make_proxy(Obj *o, NewProxyFn newProxy, int sub)
{
	Prx *p = calloc(1, sizeof(Prx));
	p->obj = o;
	p->sub = sub;
	refresh_extras(p);
	p->next = g_proxies;
	g_proxies = p;
	if (!newProxy(p) || !p->j)
	{
		Prx **q;
		for (q = &g_proxies; *q != p; q = &(*q)->next)
			;
		*q = p->next;
		free(p);
		return NULL;
	}
	if (o->committed)
		p->j->deserialize(p->j, o->state, o->stateLen);
	return p;
}

/* The state to a proxy, then its state-change callbacks */
static void deliver(Prx *p)
{
	p->j->deserialize(p->j, p->obj->state, p->obj->stateLen);
	handlers_call(&p->stateChange, p->j);
}

/* A new proxy for each matching subscription that has none for o yet */
static void subscribe_object(Obj *o, Sub *only)
{
	Sub *s;
	Prx *p;
	for (s = g_subs; s; s = s->next)
	{
		if ((only && s != only) || !sub_matches(s, o))
			continue;
		for (p = g_proxies; p && !(p->obj == o && p->sub == s->index); p = p->next)
			;
		if (p)
			continue;
		if (!o->committed)
		{
			if (o->j && o->j->commit)
				o->j->commit(o->j);
			continue;
		}
		if ((p = make_proxy(o, s->newProxy, s->index)) != NULL)
		{
			s->function(p->j, s->token);
			update_subscribers(o);
		}
	}
}

static void free_object(Obj *o)
{
	Obj **q;
	int i;
	for (q = &g_objects; *q; q = &(*q)->next)
	{
		if (*q == o)
		{
			*q = o->next;
			break;
		}
	}
	for (i = 0; i < o->numTypes; i++)
		free(o->types[i]);
	free(o->types);
	free(o->path);
	free(o->state);
	free(o->savedState);
	free(o->buf);
	free(o->reply);
	free(o->methods);
	free(o->contained.uuids);
	free(o);
}

/* Each proxy of o gets its deletion callbacks, then its destroy callback */
static void delete_object(Obj *o)
{
	Prx *p;
	if (o->saveType != 0 && o->committed)
	{
		Saved *s = malloc(sizeof(Saved));
		s->path = strdup(o->path);
		s->state = copy_bytes(o->state, o->stateLen);
		s->len = o->stateLen;
		s->next = g_saved;
		g_saved = s;
	}
	o->j = NULL;
	for (;;)
	{
		for (p = g_proxies; p && p->obj != o; p = p->next)
			;
		if (!p)
			break;
		p->obj = NULL;
		handlers_call(&p->deletion, p->j);
		p->j->destroy(p->j);
	}
	free_object(o);
}

void DX_Object_init(JObject *j, const char *path, char **type, int saveType)
{
	Obj *o = calloc(1, sizeof(Obj)), *other, *orphan = NULL;
	Saved **s;
	int i;
	Prx *p;
	stub_lock();
	o->path = strdup(path ? path : "");
	for (o->numTypes = 0; type && type[o->numTypes]; o->numTypes++)
		;
	o->types = calloc(o->numTypes + 1, sizeof(char *));
	for (i = 0; i < o->numTypes; i++)
		o->types[i] = strdup(type[i]);
	o->saveType = saveType;
	o->uuid = uuid_new();
	o->pendingSz = -1;
	for (other = g_objects; other && o->path[0]; other = other->next)
	{
		if (strcmp(other->path, o->path) != 0)
			continue;
		if (other->j)
			o->errorState = 1;
		else if (o->numTypes > 0 && other->numTypes > 0 && strcmp(other->types[0], o->types[0]) == 0)
			orphan = other;
	}
	if (o->errorState)
		orphan = NULL;
	o->j = j;
	o->next = g_objects;
	g_objects = o;
	if (orphan)
	{
		/* Adopt the orphan: its uuid, state and proxies */
		o->uuid = orphan->uuid;
		o->state = orphan->state;
		o->stateLen = orphan->stateLen;
		o->committed = orphan->committed;
		orphan->state = NULL;
		for (p = g_proxies; p; p = p->next)
		{
			if (p->obj == orphan)
				p->obj = o;
		}
		free_object(orphan);
	}
	for (s = &g_saved; *s; s = &(*s)->next)
	{
		if (o->path[0] && strcmp((*s)->path, o->path) == 0)
		{
			Saved *saved = *s;
			*s = saved->next;
			o->savedState = saved->state;
			o->savedLen = saved->len;
			o->savedPending = 1;
			free(saved->path);
			free(saved);
			break;
		}
	}
	j->uuid = o->uuid;
	j->gotUuid = 1;
	j->path = o->path;
	j->pathLength = strlen(o->path);
	j->typeData = o->types;
	j->typeLength = o->numTypes;
	j->saveType = saveType;
	j->errorState = o->errorState;
	if (orphan)
	{
		for (p = g_proxies; p; p = p->next)
		{
			if (p->obj == o)
			{
				refresh_extras(p);
				p->extras.orphan = 0;
				handlers_call(&p->adoption, p->j);
			}
		}
	}
	stub_unlock();
}

/* Delivers waiting saved states, on any agent's tick */
void objects_tick(void)
{
	Obj *o;
	for (o = g_objects; o; o = o->next)
	{
		if (!o->savedPending || !o->j)
			continue;
		o->savedPending = 0;
		if (o->j->ignoreSavedState)
			continue;
		o->j->deserialize(o->j, o->savedState, o->savedLen);
		if (o->j->savedStateHandler)
			o->j->savedStateHandler(o->j);
	}
}

void DX_Object_destroy(JObject *j)
{
	Obj *o;
	stub_lock();
	if ((o = find_object(j)) != NULL)
		delete_object(o);
	stub_unlock();
}

void DX_Object_abandon(JObject *j)
{
	Obj *o;
	Prx *p;
	stub_lock();
	if ((o = find_object(j)) != NULL)
	{
		if (j->refuseAdoption)
			delete_object(o);
		else
		{
			o->j = NULL;
			for (p = g_proxies; p; p = p->next)
			{
				if (p->obj == o)
				{
					p->extras.orphan = 1;
					handlers_call(&p->orphan, p->j);
				}
			}
		}
	}
	stub_unlock();
}

static void lock_object(Obj *o, int by)
{
	if (!o)
		return;
	o->locks += by;
	if (o->locks <= 0)
	{
		o->locks = 0;
		if (o->destroyOnUnlock && o->j)
		{
			o->destroyOnUnlock = 0;
			o->j->destroy(o->j);
		}
	}
}

void DX_Object_lock(JObject *j) { stub_lock(); lock_object(find_object(j), 1); stub_unlock(); }
void DX_Object_unlock(JObject *j) { stub_lock(); lock_object(find_object(j), -1); stub_unlock(); }

int DX_Object_isLocked(JObject *j)
{
	Obj *o;
	int locked;
	stub_lock();
	o = find_object(j);
	locked = o && o->locks > 0;
	stub_unlock();
	return locked;
}

void DX_Object_destroyOnUnlock(JObject *j)
{
	Obj *o;
	stub_lock();
	if ((o = find_object(j)) != NULL)
	{
		o->destroyOnUnlock = 1;
		lock_object(o, 0);
	}
	stub_unlock();
}

void *DX_Object_getBuffer(JObject *j, int sz)
{
	Obj *o;
	void *buf = NULL;
	stub_lock();
	if ((o = find_object(j)) != NULL)
	{
		if (sz > o->bufSize)
		{
			o->buf = realloc(o->buf, sz);
			o->bufSize = sz;
		}
		o->pendingSz = sz;
		buf = o->buf;
	}
	stub_unlock();
	return buf;
}

int DX_Object_commitSerialized(JObject *j)
{
	Obj *o;
	Prx *p;
	int i, n;
	Prx **before;
	stub_lock();
	o = find_object(j);
	if (!o || o->errorState || o->pendingSz < 0)
	{
		if (o && !o->errorState)
			o->errorState = j->errorState = 4;
		if (j->errorHandler)
			j->errorHandler(j);
		stub_unlock();
		return 0;
	}
	free(o->state);
	o->state = copy_bytes(o->buf, o->pendingSz);
	o->stateLen = o->pendingSz;
	o->pendingSz = -1;
	o->committed = 1;
	/* The proxies that had the state before get it again */
	for (n = 0, p = g_proxies; p; p = p->next)
		n += p->obj == o;
	before = malloc((n + 1) * sizeof(Prx *));
	for (n = 0, p = g_proxies; p; p = p->next)
	{
		if (p->obj == o)
		{
			refresh_extras(p);
			before[n++] = p;
		}
	}
	subscribe_object(o, NULL);
	for (i = 0; i < n; i++)
	{
		for (p = g_proxies; p && p != before[i]; p = p->next)
			;
		if (p && p->obj == o && !p->ignored)
			deliver(p);
	}
	free(before);
	stub_unlock();
	return 1;
}

void DX_Object_setFlags(JObject *j, unsigned char flags)
{
	Obj *o;
	stub_lock();
	if ((o = find_object(j)) != NULL)
		o->flags = flags;
	stub_unlock();
}

/* Subscriptions */

Module *DX_getObjectsModule(void)
{
	return module_new(MOD_OBJECTS, sizeof(Module));
}

static void end_subscription(Sub *s)
{
	Sub **q;
	Prx *p;
	for (q = &g_subs; *q; q = &(*q)->next)
	{
		if (*q == s)
		{
			*q = s->next;
			break;
		}
	}
	for (;;)
	{
		Obj *o;
		for (p = g_proxies; p && p->sub != s->index; p = p->next)
			;
		if (!p)
			break;
		o = p->obj;
		p->sub = 0;
		p->obj = NULL;
		p->j->destroy(p->j);
		if (o)
			update_subscribers(o);
	}
	free(s->type);
	free(s->param);
	free(s);
}

void objects_free_module(Module *m)
{
	Sub *s;
	for (;;)
	{
		for (s = g_subs; s && s->module != m; s = s->next)
			;
		if (!s)
			break;
		end_subscription(s);
	}
}

void DX_destroyObjectsModule(Module *m)
{
	DX_destroyQuitModule(m);
}

int DX_Objects_subscribe(Module *m, ObjectType *type, const char *param, CallbackStruct *cb)
{
	Sub *s = calloc(1, sizeof(Sub));
	Obj *o, *next;
	int index;
	stub_lock();
	s->index = index = ++g_lastSub;
	s->module = m;
	s->type = strdup(type->typeData && type->typeData[0] ? type->typeData[0] : "");
	s->param = param ? strdup(param) : NULL;
	s->newProxy = type->newProxy;
	s->function = cb->function;
	s->token = cb->token;
	s->next = g_subs;
	g_subs = s;
	for (o = g_objects; o; o = next)
	{
		next = o->next;
		if (o->j)
			subscribe_object(o, s);
	}
	stub_unlock();
	return index;
}

void DX_Objects_unsubscribe(Module *m, int index)
{
	Sub *s;
	stub_lock();
	for (s = g_subs; s && s->index != index; s = s->next)
		;
	if (s)
		end_subscription(s);
	stub_unlock();
}

/* A proxy of the live object with uuid, or NULL */
static Prx *subscribe_uuid(const StubUuid *uuid, NewProxyFn newProxy)
{
	Obj *o = find_live(uuid);
	Prx *p = o ? make_proxy(o, newProxy, 0) : NULL;
	if (p)
		update_subscribers(o);
	return p;
}

void DX_Objects_subscribeSpecific(Module *m, ObjectType *type, StubUuid *uuid, CallbackStruct *cb, HandlerFn errorCallback)
{
	Prx *p;
	stub_lock();
	if ((p = subscribe_uuid(uuid, type->newProxy)) != NULL)
		cb->function(p->j, cb->token);
	else if (errorCallback)
		errorCallback(NULL);
	stub_unlock();
}

SubscribableImpl *DX_Subscribable_new(StubUuid *uuid, ObjectType *type, int overwrite)
{
	SubscribableImpl *s = calloc(1, sizeof(SubscribableImpl));
	if (uuid)
		s->uuid = *uuid;
	s->type = type;
	s->newProxy = type->newProxy;
	s->overwrite = overwrite;
	return s;
}

void DX_Subscribable_delete(SubscribableImpl *s)
{
	free(s);
}

static void subscribable_follow(SubscribableImpl *s)
{
	Prx *p = subscribe_uuid(&s->uuid, s->newProxy);
	s->proxy = p ? p->j : NULL;
	s->subscribed = p != NULL;
	if (p && s->callback.function)
		s->callback.function(p->j, s->callback.token);
}

void DX_Subscribable_subscribe(SubscribableImpl *s, CallbackStruct *cb)
{
	stub_lock();
	s->callback.function = cb->function;
	s->callback.token = cb->token;
	subscribable_follow(s);
	stub_unlock();
}

void DX_Subscribable_changeUuid(SubscribableImpl *s, StubUuid *uuid)
{
	Prx *old;
	stub_lock();
	s->uuid = *uuid;
	if (s->callback.function)
	{
		if (s->overwrite && s->proxy && (old = find_proxy(s->proxy)) != NULL)
		{
			Obj *o = old->obj;
			old->obj = NULL;
			old->j->destroy(old->j);
			if (o)
				update_subscribers(o);
		}
		subscribable_follow(s);
	}
	stub_unlock();
}

/* Proxies */

void DX_Proxy_init(JProxy *j, Prx *p)
{
	p->j = j;
	j->uuid = p->obj->uuid;
	j->isProxy = 1;
	j->typeData = p->obj->types;
	j->extrasPtr = &p->extras;
}

void DX_Proxy_destroy(JProxy *j)
{
	Prx **q, *p;
	Obj *o;
	stub_lock();
	for (q = &g_proxies; *q && (*q)->j != j; q = &(*q)->next)
		;
	if ((p = *q) != NULL)
	{
		*q = p->next;
		o = p->obj;
		if (o)
			update_subscribers(o);
		free(p->stateChange.fns);
		free(p->deletion.fns);
		free(p->orphan.fns);
		free(p->adoption.fns);
		free(p->extras.metadata);
		free(p->call);
		free(p);
	}
	stub_unlock();
}

static void proxy_add(JProxy *j, int which, HandlerFn fn)
{
	Prx *p;
	stub_lock();
	if ((p = find_proxy(j)) != NULL)
		handlers_add(which == 0 ? &p->stateChange : which == 1 ? &p->deletion : which == 2 ? &p->orphan : &p->adoption, fn);
	stub_unlock();
}

void DX_Proxy_addStateChangeCallback(JProxy *j, HandlerFn fn) { proxy_add(j, 0, fn); }
void DX_Proxy_addDeletionCallback(JProxy *j, HandlerFn fn) { proxy_add(j, 1, fn); }
void DX_Proxy_addOrphanCallback(JProxy *j, HandlerFn fn) { proxy_add(j, 2, fn); }
void DX_Proxy_addAdoptionCallback(JProxy *j, HandlerFn fn) { proxy_add(j, 3, fn); }

static Obj *proxy_object(JProxy *j)
{
	Prx *p = find_proxy(j);
	return p ? p->obj : NULL;
}

void DX_Proxy_lock(JProxy *j) { stub_lock(); lock_object(proxy_object(j), 1); stub_unlock(); }
void DX_Proxy_unlock(JProxy *j) { stub_lock(); lock_object(proxy_object(j), -1); stub_unlock(); }

void DX_Proxy_requestDelete(JProxy *j)
{
	Obj *o;
	stub_lock();
	o = proxy_object(j);
	if (o && o->j && o->saveType != 4)
		o->j->destroy(o->j);
	stub_unlock();
}

void DX_Proxy_ignore(JProxy *j)
{
	Prx *p;
	stub_lock();
	if ((p = find_proxy(j)) != NULL)
		p->ignored = 1;
	stub_unlock();
}

void DX_Proxy_unignore(JProxy *j)
{
	Prx *p;
	stub_lock();
	if ((p = find_proxy(j)) != NULL)
	{
		p->ignored = 0;
		if (p->obj && p->obj->committed)
			deliver(p);
	}
	stub_unlock();
}

void DX_Proxy_parseType(JProxy *j)
{
	Prx *p;
	stub_lock();
	if ((p = find_proxy(j)) != NULL && p->obj)
	{
		p->extras.type = p->obj->types;
		p->extras.typeLength = p->obj->numTypes;
	}
	stub_unlock();
}

/* Remote methods */

void DX_Object_addMethod(JObject *j, int index, MethodFn fn, void *userPtr)
{
	Obj *o;
	stub_lock();
	if ((o = find_object(j)) != NULL)
	{
		o->methods = realloc(o->methods, (o->numMethods + 1) * sizeof(Method));
		o->methods[o->numMethods].index = index;
		o->methods[o->numMethods].fn = fn;
		o->methods[o->numMethods++].userPtr = userPtr;
	}
	stub_unlock();
}

/* The data area of a message of at least sz data bytes, its header cleared */
static unsigned char *message_area(unsigned char **message, int *size, int sz)
{
	if (HEADER + sz > *size)
	{
		*message = realloc(*message, HEADER + sz);
		*size = HEADER + sz;
	}
	memset(*message, 0, HEADER);
	return *message + HEADER;
}

void *DX_Object_getMethodBuffer(JObject *j, int sz)
{
	Obj *o;
	void *buf = NULL;
	stub_lock();
	if ((o = find_object(j)) != NULL)
	{
		buf = message_area(&o->reply, &o->replySize, sz);
		o->replyLen = sz;
	}
	stub_unlock();
	return buf;
}

void *DX_Proxy_getMethodCallBuffer(JProxy *j, int sz)
{
	Prx *p;
	void *buf = NULL;
	stub_lock();
	if ((p = find_proxy(j)) != NULL)
	{
		buf = message_area(&p->call, &p->callSize, sz);
	}
	stub_unlock();
	return buf;
}

static void send_result(ResultHandler *result, int type, unsigned char *data, int len)
{
	unsigned char *message = calloc(1, HEADER + len);
	int size = HEADER + len;
	if (len > 0)
		memcpy(message + HEADER, data, len);
	memcpy(message, &size, sizeof(int));
	memcpy(message + 52, &type, sizeof(int));
	result->wrapper(NULL, message, result);
	free(message);
}

void DX_Proxy_callMethod(JProxy *j, int index, ResultHandler *result, int length)
{
	Prx *p;
	Obj *o, *target;
	Method *m = NULL;
	int i, size = HEADER + length, ok;
	stub_lock();
	p = find_proxy(j);
	target = o = p ? p->obj : NULL;
	for (i = 0; o && o->j && i < o->numMethods; i++)
	{
		if (o->methods[i].index == index)
			m = &o->methods[i];
	}
	if (m && !p->call)
		DX_Proxy_getMethodCallBuffer(j, 0);
	if (!m || length > p->callSize - HEADER)
	{
		send_result(result, RESULT_UNDELIVERED, NULL, 0);
		stub_unlock();
		return;
	}
	memcpy(p->call, &size, sizeof(int));
	o->replyLen = 0;
	ok = m->fn(j, p->call, m->userPtr);
	/* the method may have ended the object */
	for (o = g_objects; o && o != target; o = o->next)
		;
	send_result(result, ok ? RESULT_SUCCESS : RESULT_DENIED, o ? o->reply + HEADER : NULL, o ? o->replyLen : 0);
	stub_unlock();
}

void DX_Proxy_getParamUuid(JProxy *j, void *param, void *out, UuidList **manager)
{
	stub_lock();
	memcpy(out, param, sizeof(StubUuid));
	if (!*manager)
		*manager = calloc(1, sizeof(UuidList));
	uuids_add(*manager, (StubUuid *) param);
	stub_unlock();
}

void DX_Proxy_callMethodLater(JProxy *j, int index, ResultHandler *result, int length, UuidList *manager)
{
	int i, live = 1;
	stub_lock();
	for (i = 0; manager && i < manager->count; i++)
		live = live && find_live(&manager->uuids[i]) != NULL;
	if (manager)
	{
		free(manager->uuids);
		free(manager);
	}
	if (live)
		DX_Proxy_callMethod(j, index, result, length);
	else
		send_result(result, RESULT_UNDELIVERED, NULL, 0);
	stub_unlock();
}

void DX_Object_getContainedUuid(JObject *j, void *contained, void *out)
{
	Obj *o;
	StubUuid uuid;
	stub_lock();
	memset(&uuid, 0, sizeof(uuid));
	if (contained)
		memcpy(&uuid, contained, sizeof(StubUuid));
	memcpy(out, &uuid, sizeof(StubUuid));
	if ((o = find_object(j)) != NULL)
		uuids_add(&o->contained, &uuid);
	stub_unlock();
}

void DX_Object_clearContained(JObject *j)
{
	Obj *o;
	stub_lock();
	if ((o = find_object(j)) != NULL)
	{
		free(o->contained.uuids);
		o->contained.uuids = NULL;
		o->contained.count = 0;
	}
	stub_unlock();
}
