/*
 * Stand-in for the native Evsavia library (evsavia_mt.jnilib): transports. Nothing is sent over a
 * network; a protocol only decides by its settings whether its agent can connect, and a serial
 * protocol reads its port for real.
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>
#include <arpa/inet.h>
#include "stub.h"
#include "protocols.h"

static char *g_caFile = NULL;

static Protocol *protocol_new(int kind)
{
	Protocol *p = calloc(1, sizeof(Protocol));
	p->kind = kind;
	return p;
}

Protocol *DX_Client_getIpProtocol(void)
{
	Protocol *p = protocol_new(PROTO_IP);
	p->ip.localPort = 22000;
	p->ip.multicastPort = 22001;
	p->ip.group = strdup("239.0.1.2");
	return p;
}

void DX_Client_destroyIpProtocol(Protocol *p)
{
	free(p->ip.group);
	free(p);
}

void DX_Client_setIpProtocolLocalPort(Protocol *p, short port) { p->ip.localPort = (unsigned short) port; }
void DX_Client_setIpProtocolMulticastPort(Protocol *p, short port) { p->ip.multicastPort = (unsigned short) port; }

void DX_Client_setIpProtocolMulticastGroup(Protocol *p, const char *group)
{
	free(p->ip.group);
	p->ip.group = strdup(group ? group : "");
}

Protocol *DX_Client_getTcpProtocol(void)
{
	return protocol_new(PROTO_TCP);
}

void DX_Client_destroyTcpProtocol(Protocol *p)
{
	int i;
	for (i = 0; i < p->tcp.numTargets; i++)
		free(p->tcp.targets[i]);
	free(p->tcp.targets);
	free(p);
}

void DX_Client_addTcpProtocolTarget(Protocol *p, const char *target)
{
	p->tcp.targets = realloc(p->tcp.targets, (p->tcp.numTargets + 1) * sizeof(char *));
	p->tcp.targets[p->tcp.numTargets++] = strdup(target ? target : "");
}

Protocol *DX_Client_getLocalProtocol(void)
{
	Protocol *p = protocol_new(PROTO_LOCAL);
	p->local.port = 23000;
	p->local.size = 16 * 1024 * 1024;
	return p;
}

void DX_Client_destroyLocalProtocol(Protocol *p) { free(p); }
void DX_Client_setLocalProtocolTcpPort(Protocol *p, short port) { p->local.port = (unsigned short) port; }
void DX_Client_setLocalProtocolSharedMemorySize(Protocol *p, int size) { p->local.size = size; }

Protocol *DX_Client_getSerialProtocol(char *recBuff, int size)
{
	Protocol *p = protocol_new(PROTO_SERIAL);
	p->serial.recBuff = recBuff;
	p->serial.size = size;
	return p;
}

void DX_Client_destroySerialProtocol(Protocol *p) { free(p); }
void DX_Client_setSerialProtocolPort(Protocol *p, SerialPort *port) { p->serial.port = port; }

SerialPort *DX_serialOpen(const char *dev, int baud, int bytesize, int parity, int stopBits)
{
	static const struct { int baud; speed_t speed; } speeds[] = {
		{ 1200, B1200 }, { 2400, B2400 }, { 4800, B4800 }, { 9600, B9600 }, { 19200, B19200 },
		{ 38400, B38400 }, { 57600, B57600 }, { 115200, B115200 }, { 230400, B230400 } };
	static const tcflag_t sizes[] = { CS5, CS6, CS7, CS8 };
	struct termios t;
	SerialPort *port;
	unsigned i;
	int fd = open(dev, O_RDWR | O_NONBLOCK | O_NOCTTY);
	if (fd < 0)
		fd = open(dev, O_RDONLY | O_NONBLOCK | O_NOCTTY);
	if (fd < 0)
		return NULL;
	if (isatty(fd) && tcgetattr(fd, &t) == 0)
	{
		cfmakeraw(&t);
		for (i = 0; i < sizeof(speeds) / sizeof(speeds[0]); i++)
		{
			if (speeds[i].baud == baud)
			{
				cfsetispeed(&t, speeds[i].speed);
				cfsetospeed(&t, speeds[i].speed);
			}
		}
		if (bytesize >= 5 && bytesize <= 8)
			t.c_cflag = (t.c_cflag & ~CSIZE) | sizes[bytesize - 5];
		t.c_cflag &= ~(PARENB | PARODD);
		if (parity == 1)
			t.c_cflag |= PARENB | PARODD;
		else if (parity == 2)
			t.c_cflag |= PARENB;
		if (stopBits == 2)
			t.c_cflag |= CSTOPB;
		else
			t.c_cflag &= ~CSTOPB;
		tcsetattr(fd, TCSANOW, &t);
	}
	port = malloc(sizeof(SerialPort));
	port->fd = fd;
	return port;
}

void DX_serialClose(SerialPort *port)
{
	if (!port)
		return;
	close(port->fd);
	free(port);
}

int serial_read(Protocol *p)
{
	int n;
	if (p->kind != PROTO_SERIAL || !p->serial.port || p->serial.size <= 4)
		return 0;
	n = read(p->serial.port->fd, p->serial.recBuff + 4, p->serial.size - 4);
	if (n < 0)
		n = 0;
	memcpy(p->serial.recBuff, &n, sizeof(int));
	return n;
}

int DX_dtlsInitClient(void)
{
	return 0;
}

int DX_setCAFile(const char *caFile)
{
	free(g_caFile);
	g_caFile = caFile ? strdup(caFile) : NULL;
	return g_caFile && access(g_caFile, R_OK) == 0 ? 0 : -1;
}

Protocol *DX_Client_getEncryptedProtocol(Protocol *wrapped, const char *certFile, const char *keyFile)
{
	Protocol *p = protocol_new(PROTO_ENCRYPTED);
	p->encrypted.wrapped = wrapped;
	p->encrypted.certFile = strdup(certFile ? certFile : "");
	p->encrypted.keyFile = strdup(keyFile ? keyFile : "");
	return p;
}

void DX_Client_destroyEncryptedProtocol(Protocol *p)
{
	free(p->encrypted.certFile);
	free(p->encrypted.keyFile);
	free(p);
}

/* "host:port" or "host" (port 21000); true when the port is 1 to 65535 */
static int tcp_target_valid(const char *target)
{
	const char *colon = strrchr(target, ':');
	char *end;
	long port;
	if (!colon)
		return target[0] != 0;
	if (colon == target || !colon[1])
		return 0;
	port = strtol(colon + 1, &end, 10);
	return *end == 0 && port >= 1 && port <= 65535;
}

int protocol_usable(Protocol *p, char *why, int whySize)
{
	int i;
	struct in_addr addr;
	switch (p->kind)
	{
	case PROTO_IP:
		if (inet_pton(AF_INET, p->ip.group, &addr) != 1 || (ntohl(addr.s_addr) >> 28) != 14)
			return snprintf(why, whySize, "IP protocol not usable: %s is not a multicast group", p->ip.group), 0;
		if (p->ip.localPort == 0 || p->ip.multicastPort == 0)
			return snprintf(why, whySize, "IP protocol not usable: port 0"), 0;
		return 1;
	case PROTO_TCP:
		for (i = 0; i < p->tcp.numTargets; i++)
		{
			if (tcp_target_valid(p->tcp.targets[i]))
				return 1;
		}
		return snprintf(why, whySize, "TCP protocol not usable: no target with a valid port"), 0;
	case PROTO_LOCAL:
		if (p->local.port == 0 || p->local.size <= 0)
			return snprintf(why, whySize, "local protocol not usable: port %d, size %d", p->local.port, p->local.size), 0;
		return 1;
	case PROTO_SERIAL:
		if (!p->serial.port)
			return snprintf(why, whySize, "serial protocol not usable: no open port"), 0;
		return 1;
	default:
		if (!protocol_usable(p->encrypted.wrapped, why, whySize))
			return 0;
		if (access(p->encrypted.certFile, R_OK) != 0 || access(p->encrypted.keyFile, R_OK) != 0)
			return snprintf(why, whySize, "encrypted protocol not usable: cannot read %s or %s",
					p->encrypted.certFile, p->encrypted.keyFile), 0;
		if (g_caFile && access(g_caFile, R_OK) != 0)
			return snprintf(why, whySize, "encrypted protocol not usable: cannot read CA file %s", g_caFile), 0;
		return 1;
	}
}
