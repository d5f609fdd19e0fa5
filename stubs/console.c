/*
 * Stand-in for the native Evsavia library (evsavia_mt.jnilib): console modules. The stand-in makes
 * a console message for each event of an agent and hands it to every console module of that agent.
 */
#define _GNU_SOURCE
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "stub.h"

/* Laid out as ConsoleModule.CallbackHeader */
typedef struct
{
	void *handle;
	int *msgId;
	int msgIdSize;
	short msgType;
	const char *timeStamp;
	const char *sender;
	const char *consoleId;
	const char *receiver;
	const char *actualMsg;
} CallbackHeader;

typedef void (*DisplayCallback)(CallbackHeader *header);

typedef struct Display
{
	char *key;
	DisplayCallback callback;
	struct Display *next;
} Display;

typedef struct
{
	Module base;
	char *id;
	int lastMsgId;
	char *storeFile;
	Display *displays;
} ConsoleModule;

static void console_emit(ConsoleModule *c, Agent *a, int type, const char *text)
{
	CallbackHeader h;
	Display *d;
	char stamp[32];
	time_t now = time(NULL);
	int msgId = ++c->lastMsgId;
	strftime(stamp, sizeof(stamp), "%Y-%m-%d %H:%M:%S", localtime(&now));
	h.handle = c;
	h.msgId = &msgId;
	h.msgIdSize = sizeof(int);
	h.msgType = (short) type;
	h.timeStamp = stamp;
	h.sender = agent_name(a);
	h.consoleId = c->id;
	h.actualMsg = text;
	for (d = c->displays; d; d = d->next)
	{
		h.receiver = d->key;
		d->callback(&h);
	}
	if (c->storeFile)
	{
		FILE *f = fopen(c->storeFile, "a");
		if (f)
		{
			fprintf(f, "%s %s: %s\n", stamp, agent_name(a), text);
			fclose(f);
		}
	}
}

void agent_console(Agent *a, int type, const char *fmt, ...)
{
	char text[1024];
	Module *m;
	va_list args;
	va_start(args, fmt);
	vsnprintf(text, sizeof(text), fmt, args);
	va_end(args);
	stub_lock();
	for (m = g_modules; m; m = m->next)
	{
		if (m->kind == MOD_CONSOLE && m->agent == a)
			console_emit((ConsoleModule *) m, a, type, text);
	}
	stub_unlock();
}

Module *DX_getConsoleModule(const char *id)
{
	ConsoleModule *c = (ConsoleModule *) module_new(MOD_CONSOLE, sizeof(ConsoleModule));
	c->id = strdup(id ? id : "");
	return &c->base;
}

static void console_deregister(ConsoleModule *c, const char *key)
{
	Display **p = &c->displays;
	while (*p)
	{
		if (strcmp((*p)->key, key) == 0)
		{
			Display *d = *p;
			*p = d->next;
			free(d->key);
			free(d);
		}
		else
			p = &(*p)->next;
	}
}

/* Frees any module of the stand-in's */
void DX_destroyQuitModule(Module *m)
{
	Module **p;
	if (!m)
		return;
	stub_lock();
	for (p = &g_modules; *p; p = &(*p)->next)
	{
		if (*p == m)
		{
			*p = m->next;
			break;
		}
	}
	if (m->kind == MOD_CONSOLE)
	{
		ConsoleModule *c = (ConsoleModule *) m;
		while (c->displays)
			console_deregister(c, c->displays->key);
		free(c->id);
		free(c->storeFile);
	}
	else if (m->kind == MOD_OBJECTS)
		objects_free_module(m);
	stub_unlock();
	free(m);
}

void DX_consoleSetId(ConsoleModule *c, const char *id)
{
	stub_lock();
	free(c->id);
	c->id = strdup(id ? id : "");
	stub_unlock();
}

const char *DX_consoleGetId(ConsoleModule *c)
{
	return c->id;
}

void DX_consoleStore(ConsoleModule *c, const char *key)
{
	stub_lock();
	free(c->storeFile);
	c->storeFile = key ? strdup(key) : NULL;
	stub_unlock();
}

void DX_consoleDisplayRegisterBasic(ConsoleModule *c, const char *key, DisplayCallback cb)
{
	Display *d = malloc(sizeof(Display));
	d->key = strdup(key ? key : "");
	d->callback = cb;
	stub_lock();
	console_deregister(c, d->key);
	d->next = c->displays;
	c->displays = d;
	stub_unlock();
}

void DX_consoleDisplayRegisterFull(ConsoleModule *c, const char *key, DisplayCallback cb)
{
	DX_consoleDisplayRegisterBasic(c, key, cb);
}

void DX_consoleDisplayDeregister(ConsoleModule *c, const char *key)
{
	stub_lock();
	console_deregister(c, key ? key : "");
	stub_unlock();
}
