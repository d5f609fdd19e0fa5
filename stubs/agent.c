/*
 * Stand-in for the native Evsavia library (evsavia_mt.jnilib): agents and their network.
 * "The network" is every agent of this process that is connected with the same network id.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/utsname.h>
#include <time.h>
#include <unistd.h>
#include "stub.h"
#include "protocols.h"

typedef int (*ConnectionInfoHandler)(void *context, const char *nodeId, int category, int connectionError);
typedef void (*UnknownDatasetHandler)(void *context, void *buffer);

struct Agent
{
	char *name;
	char *networkId;
	int interval;
	long long clock;
	long long lastTiming;
	Protocol **protocols;
	int numProtocols;
	IntCallback connectFailed, prereconnect;
	VoidCallback postreconnect, initialize, timingAction, shutdown;
	ConnectionInfoHandler connectionInfo;
	UnknownDatasetHandler unknownDataset;
	int connected;
	volatile int running;
	volatile int stopRequested;
	Agent *next;
};

static Agent *g_agents = NULL;
Module *g_modules = NULL;
static pthread_mutex_t g_mutex;
static pthread_once_t g_once = PTHREAD_ONCE_INIT;

static void mutex_init(void)
{
	pthread_mutexattr_t attr;
	pthread_mutexattr_init(&attr);
	pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&g_mutex, &attr);
}

void stub_lock(void)
{
	pthread_once(&g_once, mutex_init);
	pthread_mutex_lock(&g_mutex);
}

void stub_unlock(void)
{
	pthread_mutex_unlock(&g_mutex);
}

StubUuid uuid_new(void)
{
	static int counter = 0;
	StubUuid u;
	u.id[0] = ++counter;
	u.id[1] = (int) getpid();
	u.id[2] = (int) time(NULL);
	return u;
}

Module *module_new(int kind, int size)
{
	Module *m = calloc(1, size);
	m->kind = kind;
	stub_lock();
	m->next = g_modules;
	g_modules = m;
	stub_unlock();
	return m;
}

const char *agent_name(Agent *a) { return a->name; }
long long agent_clock(Agent *a) { return a->clock; }
int agent_connected(Agent *a) { return a->connected; }

int agent_same_network(Agent *a, Agent *b)
{
	return a != b && a->connected && b->connected && strcmp(a->networkId, b->networkId) == 0;
}

void agent_request_stop(Agent *a)
{
	a->stopRequested = 1;
}

Agent *DX_createNewAgent(void)
{
	Agent *a = calloc(1, sizeof(Agent));
	a->name = strdup("");
	a->networkId = strdup("");
	a->interval = 1000;
	stub_lock();
	a->next = g_agents;
	g_agents = a;
	stub_unlock();
	return a;
}

static void agent_leave(Agent *a)
{
	Agent *b;
	if (!a->connected)
		return;
	a->connected = 0;
	for (b = g_agents; b; b = b->next)
	{
		if (b != a && b->connected && strcmp(a->networkId, b->networkId) == 0)
		{
			agent_console(b, 4, "peer %s left", a->name);
			if (b->connectionInfo)
				b->connectionInfo(b, a->name, 0, 1);
		}
	}
}

void DX_destroyAgent(Agent *a)
{
	Agent **p;
	Module *m;
	if (!a)
		return;
	stub_lock();
	agent_leave(a);
	for (p = &g_agents; *p; p = &(*p)->next)
	{
		if (*p == a)
		{
			*p = a->next;
			break;
		}
	}
	for (m = g_modules; m; m = m->next)
	{
		if (m->agent == a)
			m->agent = NULL;
	}
	stub_unlock();
	free(a->protocols);
	free(a->name);
	free(a->networkId);
	free(a);
}

void DX_Agent_setTimingInterval(Agent *a, int interval) { a->interval = interval > 0 ? interval : 1; }
void DX_Agent_setConnectFailedFunc(Agent *a, IntCallback cb) { a->connectFailed = cb; }
void DX_Agent_setPrereconnectFunc(Agent *a, IntCallback cb) { a->prereconnect = cb; }
void DX_Agent_setPostreconnectFunc(Agent *a, VoidCallback cb) { a->postreconnect = cb; }
void DX_Agent_setInitializeFunc(Agent *a, VoidCallback cb) { a->initialize = cb; }
void DX_Agent_setTimingAction(Agent *a, VoidCallback cb) { a->timingAction = cb; }
void DX_Agent_setShutdownFunc(Agent *a, VoidCallback cb) { a->shutdown = cb; }
void DX_Agent_setUnknownDatasetHandler(Agent *a, UnknownDatasetHandler h) { a->unknownDataset = h; }
void DX_Agent_setConnectionInfoHandler(Agent *a, ConnectionInfoHandler h) { a->connectionInfo = h; }

void DX_Agent_setNetworkId(Agent *a, const char *networkId)
{
	stub_lock();
	free(a->networkId);
	a->networkId = strdup(networkId ? networkId : "");
	stub_unlock();
}

void DX_Agent_setName(Agent *a, const char *name)
{
	stub_lock();
	free(a->name);
	a->name = strdup(name ? name : "");
	stub_unlock();
}

int DX_Agent_addProtocol(Agent *a, Protocol *p)
{
	stub_lock();
	a->protocols = realloc(a->protocols, (a->numProtocols + 1) * sizeof(Protocol *));
	a->protocols[a->numProtocols++] = p;
	stub_unlock();
	return 0;
}

int DX_Agent_removeProtocol(Agent *a, Protocol *p)
{
	int i;
	stub_lock();
	for (i = 0; i < a->numProtocols; i++)
	{
		if (a->protocols[i] == p)
		{
			a->protocols[i] = a->protocols[--a->numProtocols];
			break;
		}
	}
	stub_unlock();
	return 0;
}

int DX_Agent_addAppModule(Agent *a, Module *m)
{
	stub_lock();
	m->agent = a;
	stub_unlock();
	return 0;
}

void DX_Agent_init(Agent *a)
{
	if (a->initialize)
		a->initialize(a);
}

/* Connects when a protocol is usable; *failedResult gets the connect-failed callback's answer */
static int agent_connect(Agent *a, int *failedResult)
{
	int i, usable = 0;
	Agent *b;
	char why[256];
	stub_lock();
	if (a->connected)
	{
		stub_unlock();
		return 0;
	}
	for (i = 0; i < a->numProtocols; i++)
	{
		if (protocol_usable(a->protocols[i], why, sizeof(why)))
			usable = 1;
		else
			agent_console(a, 3, "%s", why);
	}
	if (!usable)
	{
		agent_console(a, 2, "connect failed: no usable protocol");
		stub_unlock();
		i = a->connectFailed ? a->connectFailed(a) : 0;
		if (failedResult)
			*failedResult = i;
		return -1;
	}
	a->connected = 1;
	agent_console(a, 4, "connected to network %s", a->networkId);
	for (b = g_agents; b; b = b->next)
	{
		if (agent_same_network(a, b))
		{
			agent_console(b, 4, "peer %s joined", a->name);
			if (b->connectionInfo)
				b->connectionInfo(b, a->name, 0, 0);
			agent_console(a, 4, "peer %s joined", b->name);
			if (a->connectionInfo)
				a->connectionInfo(a, b->name, 0, 0);
		}
	}
	stub_unlock();
	return 0;
}

int DX_Client_connect(Agent *a)
{
	return agent_connect(a, NULL);
}

void DX_Client_reconnect(Agent *a)
{
	if (a->prereconnect && a->prereconnect(a) == 0)
		return;
	stub_lock();
	agent_leave(a);
	stub_unlock();
	agent_connect(a, NULL);
	if (a->postreconnect)
		a->postreconnect(a);
}

void DX_Agent_close(Agent *a)
{
	stub_lock();
	agent_leave(a);
	stub_unlock();
	if (a->shutdown)
		a->shutdown(a);
}

/* One tick: serial ports, quit requests and answers, saved states */
static void agent_tick(Agent *a)
{
	int i;
	stub_lock();
	for (i = 0; i < a->numProtocols; i++)
	{
		Protocol *p = a->protocols[i];
		if (serial_read(p) > 0 && a->unknownDataset)
			a->unknownDataset(a, p->serial.recBuff);
	}
	quit_tick(a);
	objects_tick();
	stub_unlock();
}

/* The timing action once for each whole interval since it last ran, then a tick */
static void agent_advance(Agent *a, long long ms)
{
	a->clock += ms;
	while (a->clock - a->lastTiming >= a->interval)
	{
		a->lastTiming += a->interval;
		if (a->timingAction)
			a->timingAction(a);
	}
	agent_tick(a);
}

void DX_Agent_update(Agent *a, int elapsedSeconds)
{
	agent_advance(a, 1000LL * elapsedSeconds);
}

/* Waits up to one interval in short steps; returns the ms waited */
static long long agent_wait(Agent *a)
{
	long long waited = 0;
	while (waited < a->interval && !a->stopRequested)
	{
		long long step = a->interval - waited < 10 ? a->interval - waited : 10;
		usleep(step * 1000);
		waited += step;
	}
	return waited;
}

void DX_Agent_run(Agent *a)
{
	int again = 1;
	a->running = 1;
	DX_Agent_init(a);
	while (agent_connect(a, &again) != 0 && again && !a->stopRequested)
		a->clock += agent_wait(a);
	if (again)
	{
		while (!a->stopRequested)
		{
			long long waited = agent_wait(a);
			if (a->stopRequested)
				break;
			agent_advance(a, waited);
		}
	}
	DX_Agent_close(a);
	a->stopRequested = 0;
	a->running = 0;
}

int DX_Agent_isRunning(Agent *a)
{
	return a->running;
}

void DX_Agent_stop(Agent *a)
{
	agent_request_stop(a);
}

const char *DX_getTargetOs(void)
{
	static char os[sizeof(((struct utsname *) 0)->sysname)];
	struct utsname u;
	int i;
	if (uname(&u) != 0)
		return "";
	for (i = 0; u.sysname[i] && i < (int) sizeof(os) - 1; i++)
		os[i] = tolower((unsigned char) u.sysname[i]);
	os[i] = 0;
	return os;
}
