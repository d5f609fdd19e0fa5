/*
 * Stand-in for the native Evsavia library (evsavia_mt.jnilib): shared declarations.
 * It is not the Evsavia runtime; it keeps every agent of this process in memory and does the
 * work that the Java wrappers ask of it, as ../shared/STAND-IN.md describes.
 */
#ifndef EVSAVIA_STUB_H
#define EVSAVIA_STUB_H

typedef int (*IntCallback)(void *context);
typedef void (*VoidCallback)(void *context);

/* Kinds of module; every module starts with this header */
enum { MOD_CONSOLE, MOD_QUIT, MOD_PROCESS, MOD_MANAGED, MOD_OBJECTS };

typedef struct Agent Agent;
typedef struct Module
{
	int kind;
	Agent *agent;           /* the agent it was added to, or NULL */
	struct Module *next;    /* every module of the process */
} Module;

typedef struct { int id[3]; } StubUuid;

/* One recursive mutex guards all shared state */
void stub_lock(void);
void stub_unlock(void);

Module *module_new(int kind, int size);
extern Module *g_modules;

const char *agent_name(Agent *a);
long long agent_clock(Agent *a);
int agent_connected(Agent *a);
int agent_same_network(Agent *a, Agent *b);
void agent_request_stop(Agent *a);
void agent_console(Agent *a, int type, const char *fmt, ...);

StubUuid uuid_new(void);

/* Parts of an agent's tick that live in other files */
void quit_tick(Agent *a);
void objects_tick(void);
void objects_free_module(Module *m);
void DX_destroyQuitModule(Module *m);

#endif
