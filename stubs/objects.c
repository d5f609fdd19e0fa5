/*
 * Stand-in for the native Evsavia library (evsavia_mt.jnilib): the object store.
 */
#include "stub.h"

void objects_tick(void)
{
}

void objects_free_module(Module *m)
{
}
