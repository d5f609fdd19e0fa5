/*
 * Stand-in for the native Evsavia library (evsavia_mt.jnilib): process management. Clients are
 * started as local processes of this machine; an instance carries its client's uuid.
 */
#define _GNU_SOURCE
#include <signal.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>
#include "stub.h"

extern char **environ;

/* Laid out as ProcessManagementModule.StartResult and StartParams */
typedef struct
{
	int result;
	StubUuid uuid;
	void *token;
} StartResult;

typedef struct
{
	int startTimeout;
	int numDuplicates;
	int distribute;
	StubUuid targetServer;
	const char *path;
	const char **args;
	int numArgs;
	void *token;
	void (*callback)(StartResult *result);
} StartParams;

typedef struct Client
{
	StubUuid uuid;
	pid_t pid;
	struct Client *next;
} Client;

static Client *g_clients = NULL;

Module *DX_getProcessManagementModule(void)
{
	return module_new(MOD_PROCESS, sizeof(Module));
}

void DX_destroyProcessManagementModule(Module *m)
{
	DX_destroyQuitModule(m);
}

Module *DX_getManagedProcessModule(void)
{
	return module_new(MOD_MANAGED, sizeof(Module));
}

void DX_destroyManagedProcessModule(Module *m)
{
	DX_destroyQuitModule(m);
}

int DX_ProcessManagementModule_startClient(Module *m, StartParams *params)
{
	/* The Java side goes on using a view of the result's uuid, so it stays allocated */
	StartResult *result;
	struct stat st;
	int i;
	if (!params->path)
		return 0;
	result = calloc(1, sizeof(StartResult));
	result->token = params->token;
	if (stat(params->path, &st) != 0 || !S_ISREG(st.st_mode) || access(params->path, X_OK) != 0)
	{
		result->result = 2;
		if (m->agent)
			agent_console(m->agent, 2, "client not found: %s", params->path);
	}
	else
	{
		char **argv = calloc(params->numArgs + 2, sizeof(char *));
		argv[0] = (char *) params->path;
		for (i = 0; i < params->numArgs; i++)
			argv[i + 1] = (char *) params->args[i];
		stub_lock();
		result->uuid = uuid_new();
		for (i = 0; i < params->numDuplicates; i++)
		{
			pid_t pid;
			if (posix_spawn(&pid, params->path, NULL, NULL, argv, environ) == 0)
			{
				Client *c = malloc(sizeof(Client));
				c->uuid = result->uuid;
				c->pid = pid;
				c->next = g_clients;
				g_clients = c;
			}
		}
		stub_unlock();
		free(argv);
		if (m->agent)
			agent_console(m->agent, 4, "client started: %s", params->path);
	}
	if (params->callback)
		params->callback(result);
	return 1;
}

/* Ends the running processes of uuid, all of them or the first; returns how many */
static int clients_stop(const StubUuid *uuid, int all)
{
	Client **p = &g_clients;
	int stopped = 0;
	stub_lock();
	while (*p && (all || !stopped))
	{
		Client *c = *p;
		if (memcmp(&c->uuid, uuid, sizeof(StubUuid)) != 0)
		{
			p = &c->next;
			continue;
		}
		*p = c->next;
		if (waitpid(c->pid, NULL, WNOHANG) == 0)
		{
			kill(c->pid, SIGTERM);
			waitpid(c->pid, NULL, 0);
			stopped++;
		}
		free(c);
	}
	stub_unlock();
	return stopped;
}

int DX_ProcessManagementModule_stopClient(Module *m, StubUuid *clientId)
{
	return clients_stop(clientId, 1) > 0;
}

int DX_ProcessManagementModule_stopClientInstance(Module *m, StubUuid *clientId, StubUuid *instanceId)
{
	if (memcmp(clientId, instanceId, sizeof(StubUuid)) != 0)
		return 0;
	return clients_stop(clientId, 0) > 0;
}
