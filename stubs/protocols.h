/*
 * Stand-in for the native Evsavia library (evsavia_mt.jnilib): transports.
 */
#ifndef EVSAVIA_STUB_PROTOCOLS_H
#define EVSAVIA_STUB_PROTOCOLS_H

enum { PROTO_IP, PROTO_TCP, PROTO_LOCAL, PROTO_SERIAL, PROTO_ENCRYPTED };

typedef struct { int fd; } SerialPort;

typedef struct Protocol
{
	int kind;
	struct { unsigned short localPort, multicastPort; char *group; } ip;
	struct { char **targets; int numTargets; } tcp;
	struct { unsigned short port; int size; } local;
	struct { char *recBuff; int size; SerialPort *port; } serial;
	struct { struct Protocol *wrapped; char *certFile, *keyFile; } encrypted;
} Protocol;

/* True when usable; else why names it and the reason */
int protocol_usable(Protocol *p, char *why, int whySize);
/* Reads what waits on a serial protocol's port into its buffer; returns the count */
int serial_read(Protocol *p);

#endif
