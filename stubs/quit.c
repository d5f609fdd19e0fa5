/*
 * Stand-in for the native Evsavia library (evsavia_mt.jnilib): quit modules. A request reaches
 * every other agent of the sender's network that holds a quit module; each answers and stops.
 */
#include <stdlib.h>
#include "stub.h"

typedef struct
{
	Module base;
	VoidCallback success, failed;
	int timeout;
	int pending;
	int answers;
	long long sentAt;
} QuitModule;

Module *DX_getQuitModule(void)
{
	QuitModule *q = (QuitModule *) module_new(MOD_QUIT, sizeof(QuitModule));
	q->timeout = 1000;
	return &q->base;
}

void DX_QuitModule_setSuccessFunc(QuitModule *q, VoidCallback cb) { q->success = cb; }
void DX_QuitModule_setFailedFunc(QuitModule *q, VoidCallback cb) { q->failed = cb; }
void DX_QuitModule_setTimeout(QuitModule *q, int timeout) { q->timeout = timeout; }

void DX_QuitModule_sendRequest(QuitModule *q, int group)
{
	Agent *sender = q->base.agent;
	Module *m;
	if (!sender || !agent_connected(sender))
	{
		if (q->failed)
			q->failed(q);
		return;
	}
	stub_lock();
	q->pending = 1;
	q->answers = 0;
	q->sentAt = agent_clock(sender);
	for (m = g_modules; m; m = m->next)
	{
		if (m->kind == MOD_QUIT && m->agent && agent_same_network(sender, m->agent))
		{
			agent_console(m->agent, 4, "quit requested by %s", agent_name(sender));
			q->answers++;
			agent_request_stop(m->agent);
		}
	}
	stub_unlock();
}

/* On the sender's tick: success once answered, failure once the timeout has passed */
void quit_tick(Agent *a)
{
	Module *m;
	for (m = g_modules; m; m = m->next)
	{
		QuitModule *q = (QuitModule *) m;
		if (m->kind != MOD_QUIT || m->agent != a || !q->pending)
			continue;
		if (q->answers > 0)
		{
			q->pending = 0;
			if (q->success)
				q->success(q);
		}
		else if (agent_clock(a) - q->sentAt > q->timeout)
		{
			q->pending = 0;
			if (q->failed)
				q->failed(q);
		}
	}
}
