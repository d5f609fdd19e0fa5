/*
 * Tests the Agent lifecycle through RecordingAgent, a subclass whose hooks log their calls into a
 * shared events list and count timing actions. The tests cover a threaded run that another thread
 * stops, a run that gives up after a failed connect, and manual init, connect, update, reconnect
 * and close. They also check that agents see peers only on their own network, which transport
 * settings let an agent connect, and that a serial port's bytes arrive as an unknown dataset.
 */
package Evsavia;

import static org.junit.Assert.*;

import com.sun.jna.NativeLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AgentTest
{
	/* An agent that records what the native side calls */
	static class RecordingAgent extends Agent
	{
		/**
		 * Each test compares the toString of this list, e.g. "[initialize, connectFailed]", so the
		 * order of hook calls is part of what is checked.
		 */
		List<String> events = new ArrayList<String>();
		int timings = 0;
		/**
		 * These values are returned to the library; tests set them to 0 to make run give up, or to
		 * make manualReconnect stop after prereconnect.
		 */
		int connectFailedResult = 1;
		int prereconnectResult = 1;
		byte[] dataset;

		RecordingAgent(String name, String networkId)
		{
			setName(name);
			setNetworkId(networkId);
		}

		protected void initialize() { events.add("initialize"); }
		/**
		 * Synchronized with timings() because timingAction runs on the agent's thread while the
		 * test thread polls the count.
		 */
		protected synchronized void timingAction() { timings++; }
		protected void shutdown() { events.add("shutdown"); }
		protected int connectFailed() { events.add("connectFailed"); return connectFailedResult; }
		protected int prereconnect() { events.add("prereconnect"); return prereconnectResult; }
		protected void postreconnect() { events.add("postreconnect"); }
		protected int handleConnectionInfo(String nodeId, int category, int connectionError)
		{
			// Formats as "info <node> <category> <error>", e.g. "info beta 0 0" when beta joins
			// and "info beta 0 1" after it closes.
			events.add("info " + nodeId + " " + category + " " + connectionError);
			return 1;
		}
		protected void handleUnknownDataset(ByteBuffer buf)
		{
			// Copies every remaining byte, which leaves the buffer's position at its limit.
			dataset = new byte[buf.remaining()];
			buf.get(dataset);
		}
		synchronized int timings() { return timings; }
	}

	@Test
	public void loadsTheNativeLibraryThroughJarLoader()
	{
		NativeLibrary lib = Utils.loadPlatformLibrary("evsavia_mt.jnilib");
		assertNotNull(lib.getFunction("DX_createNewAgent"));
		try
		{
			// An unknown name must raise UnsatisfiedLinkError whose message names the resource, as
			// JarLoader's messages do.
			Utils.loadPlatformLibrary("no_such_library.jnilib");
			fail();
		}
		catch (UnsatisfiedLinkError e)
		{
			assertTrue(e.getMessage().contains("no_such_library.jnilib"));
		}
	}

	@Test
	public void runsOnItsOwnThreadUntilStopped() throws Exception
	{
		final RecordingAgent agent = new RecordingAgent("runner", "run");
		agent.addProtocol(new LocalProtocol());
		agent.setTimingInterval(20);
		assertEquals(0, agent.isRunning());
		Thread thread = new Thread() { public void run() { agent.run(); } };
		thread.start();
		long end = System.currentTimeMillis() + 5000;
		// Polls every 10 ms for at most 5 seconds until three timing actions have run at the 20 ms
		// interval.
		while (agent.timings() < 3 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertTrue(agent.timings() >= 3);
		assertEquals(1, agent.isRunning());
		agent.stop();
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertEquals(0, agent.isRunning());
		// initialize must be the first recorded event and shutdown the last; timing actions only
		// bump the counter.
		assertEquals("initialize", agent.events.get(0));
		assertEquals("shutdown", agent.events.get(agent.events.size() - 1));
	}

	@Test
	public void runStopsRetryingWhenConnectFailedSaysSo()
	{
		RecordingAgent agent = new RecordingAgent("lonely", "none");
		// With no protocol added, connecting fails, and a 0 from connectFailed makes run stop at
		// once, so no timing action ever runs.
		agent.connectFailedResult = 0;
		agent.setTimingInterval(10);
		agent.run();
		assertEquals("[initialize, connectFailed, shutdown]", agent.events.toString());
		assertEquals(0, agent.timings);
	}

	@Test
	public void manualDrive()
	{
		RecordingAgent agent = new RecordingAgent("manual", "manual");
		agent.setTimingInterval(2000);
		agent.manualInit();
		// Without a protocol, manualConnect returns -1 and still calls connectFailed once; after a
		// protocol is added, it returns 0.
		assertEquals(-1, agent.manualConnect());
		assertEquals("[initialize, connectFailed]", agent.events.toString());
		agent.addProtocol(new LocalProtocol());
		assertEquals(0, agent.manualConnect());
		agent.manualUpdate(1);
		assertEquals(0, agent.timings);
		// The first update runs no timing action; after this one, three have run in total.
		agent.manualUpdate(5);
		assertEquals(3, agent.timings);
		agent.events.clear();
		agent.manualReconnect();
		assertEquals("[prereconnect, postreconnect]", agent.events.toString());
		agent.events.clear();
		agent.prereconnectResult = 0;
		agent.manualReconnect();
		// A 0 from prereconnect makes manualReconnect skip postreconnect.
		assertEquals("[prereconnect]", agent.events.toString());
		agent.events.clear();
		agent.manualClose();
		assertEquals("[shutdown]", agent.events.toString());
	}

	@Test
	public void agentsOfOneNetworkSeeEachOther()
	{
		// The non-ASCII names and network ids must survive the native round trip. a connects first
		// and then learns of b, b learns of a, and c, on another network, sees neither.
		RecordingAgent a = new RecordingAgent("zo\u00eb", "r\u00e9seau");
		RecordingAgent b = new RecordingAgent("beta", "r\u00e9seau");
		RecordingAgent c = new RecordingAgent("gamma", "net2");
		for (Agent x : new Agent[] { a, b, c })
		{
			x.addProtocol(new LocalProtocol());
			assertEquals(0, x.manualConnect());
		}
		assertEquals("[info beta 0 0]", a.events.toString());
		assertEquals("[info zo\u00eb 0 0]", b.events.toString());
		assertTrue(c.events.isEmpty());
		b.manualClose();
		assertEquals("[info beta 0 0, info beta 0 1]", a.events.toString());
		assertTrue(c.events.isEmpty());
		a.manualClose();
		c.manualClose();
	}

	private static boolean connects(Protocol p)
	{
		// Builds a fresh agent holding only p, reports whether manualConnect returned 0, and
		// closes the agent either way.
		RecordingAgent agent = new RecordingAgent("t", "transports");
		agent.addProtocol(p);
		boolean ok = agent.manualConnect() == 0;
		agent.manualClose();
		return ok;
	}

	@Test
	public void transportsAreUsableByTheirSettings() throws Exception
	{
		IpProtocol ip = new IpProtocol();
		ip.setLocalPort((short) 50000);
		assertTrue(connects(ip));
		ip.setMulticastGroup("10.0.0.1");
		// Adding the multicast group makes the same IP protocol fail to connect; a multicast port
		// of 0 fails as well.
		assertFalse(connects(ip));
		IpProtocol zeroPort = new IpProtocol();
		zeroPort.setMulticastPort((short) 0);
		assertFalse(connects(zeroPort));

		TcpProtocol tcp = new TcpProtocol();
		tcp.addTarget("localhost:70000");
		// Port 70000 is outside the 16-bit range, so this target fails; once a plain "localhost"
		// target is added as well, connecting succeeds.
		assertFalse(connects(tcp));
		tcp.addTarget("localhost");
		assertTrue(connects(tcp));

		LocalProtocol local = new LocalProtocol();
		local.setSharedMemorySize(0);
		assertFalse(connects(local));

		File cert = File.createTempFile("cert", ".pem");
		cert.deleteOnExit();
		assertTrue(connects(new EncryptedProtocol(new LocalProtocol(), cert.getPath(), cert.getPath())));
		// The empty temp file works as both paths, and a missing second path fails. Wrapping the
		// zero-size local protocol also fails, so the inner protocol's settings still count.
		assertFalse(connects(new EncryptedProtocol(new LocalProtocol(), cert.getPath(), cert.getPath() + ".missing")));
		assertFalse(connects(new EncryptedProtocol(local, cert.getPath(), cert.getPath())));

		RecordingAgent agent = new RecordingAgent("t", "transports");
		LocalProtocol removed = new LocalProtocol();
		agent.addProtocol(removed);
		agent.removeProtocol(removed);
		// Removing the only protocol before connecting leaves the agent with none, hence -1.
		assertEquals(-1, agent.manualConnect());
	}

	@Test
	public void serialProtocolDeliversThePortsBytes() throws Exception
	{
		File port = File.createTempFile("serial", ".bin");
		port.deleteOnExit();
		byte[] sent = { 1, 2, 3, 4, 5, 6, 7 };
		FileOutputStream out = new FileOutputStream(port);
		out.write(sent);
		out.close();
		SerialProtocol serial = new SerialProtocol(64);
		// Without setPort the serial protocol cannot connect.
		assertFalse(connects(serial));
		serial.setPort(port.getPath(), 9600, 8, 0, 1);
		RecordingAgent agent = new RecordingAgent("serial", "serial");
		agent.addProtocol(serial);
		assertEquals(0, agent.manualConnect());
		// A single update must deliver the file's seven bytes as one unknown dataset.
		agent.manualUpdate(0);
		assertArrayEquals(sent, agent.dataset);
	}
}
