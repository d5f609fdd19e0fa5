/*
 * Tests the console, quit and process management modules attached to recording agents. Small
 * Callback classes collect what the native side delivers. The console test checks basic and full
 * displays, a store file and deregistration across a reconnect. The quit tests check that a
 * request stops a peer running on its own thread, and that without peers the request fails either
 * at once or after its timeout. The process tests start a shell script client, stop it by uuid or
 * instance, report a missing client, and check that concurrent starts leave no pending result
 * wrappers.
 */
package Evsavia;

import static org.junit.Assert.*;

import Evsavia.Definitions.Console;
import Evsavia.Definitions.ProcessManagement;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ModulesTest
{
	public static class Texts implements Callback
	{
		List<String> texts = new ArrayList<String>();
		/**
		 * Records each plain text the console hands to a basic display, in arrival order.
		 */
		public void callback(String text) { texts.add(text); }
	}

	public static class Headers implements Callback
	{
		List<ConsoleModule.CallbackHeader> headers = new ArrayList<ConsoleModule.CallbackHeader>();
		public void callback(ConsoleModule.CallbackHeader header) { headers.add(header); }
	}

	@Test
	public void consoleDisplaysAndStore() throws Exception
	{
		AgentTest.RecordingAgent agent = new AgentTest.RecordingAgent("speaker", "console");
		agent.addProtocol(new LocalProtocol());
		ConsoleModule console = new ConsoleModule("console-1");
		assertEquals("console-1", console.getId());
		// The header reports the id set last, "console-2", not the one given to the constructor.
		console.setId("console-2");
		assertEquals("console-2", console.getId());
		agent.addAppModule(console);
		Texts basic = new Texts();
		Headers full = new Headers();
		// The names given here come back as the receiver in full headers, e.g. "full".
		console.displayRegisterBasic("basic", basic);
		console.displayRegisterFull("full", full);
		File store = File.createTempFile("console", ".log");
		store.deleteOnExit();
		// Stored lines end with " speaker: <message>\n", the text checked after connecting.
		console.consoleStore(store.getPath());
		// Both wrappers must stay reachable while registered
		for (int i = 0; i < 3; i++)
		{
			System.gc();
			Thread.sleep(20);
		}
		// Connecting emits the info message "connected to network console", which must reach both
		// displays and the store.
		agent.manualConnect();
		assertEquals("[connected to network console]", basic.texts.toString());
		ConsoleModule.CallbackHeader h = full.headers.get(0);
		assertEquals("connected to network console", h.m_actualMsg);
		assertEquals("speaker", h.m_sender);
		assertEquals("console-2", h.m_consoleId);
		assertEquals("full", h.m_receiver);
		assertEquals(Console.e_dx_ConsoleMsgType_info, h.m_msgType);
		// The timestamp must be four digits, a dash, two digits, a dash and two digits, then a
		// space and hh:mm:ss.
		assertTrue(h.m_timeStamp.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(new String(Files.readAllBytes(store.toPath())).endsWith(" speaker: connected to network console\n"));

		// After basic is deregistered and the agent reconnects, only full receives the new
		// message: basic stays at 1 and full grows to 2.
		console.displayDeregister("basic");
		agent.manualClose();
		agent.manualConnect();
		assertEquals(1, basic.texts.size());
		assertEquals(2, full.headers.size());
	}

	static class RecordingQuit extends QuitModule
	{
		List<String> results = new ArrayList<String>();
		/**
		 * Records which outcome the module reports for a sent request.
		 */
		protected void onSuccess() { results.add("success"); }
		protected void onFailure() { results.add("failure"); }
	}

	@Test
	public void quitRequestStopsThePeer() throws Exception
	{
		final AgentTest.RecordingAgent peer = new AgentTest.RecordingAgent("peer", "quit");
		peer.addProtocol(new LocalProtocol());
		peer.addAppModule(new QuitModule());
		peer.setTimingInterval(10);
		// The peer runs its own loop on a thread; the sender is driven by hand from the test
		// thread.
		Thread thread = new Thread() { public void run() { peer.run(); } };
		AgentTest.RecordingAgent sender = new AgentTest.RecordingAgent("sender", "quit");
		sender.addProtocol(new LocalProtocol());
		RecordingQuit quit = new RecordingQuit();
		sender.addAppModule(quit);
		sender.manualConnect();
		thread.start();
		long end = System.currentTimeMillis() + 5000;
		// Waits up to 5 seconds until the sender has seen the peer join, so the request has
		// someone to reach.
		while (!sender.events.contains("info peer 0 0") && System.currentTimeMillis() < end)
			Thread.sleep(10);
		quit.sendRequest(0);
		// The request must end the peer's run. Its outcome is only reported once the sender
		// processes the reply in manualUpdate.
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertTrue(quit.results.isEmpty());
		sender.manualUpdate(0);
		assertEquals("[success]", quit.results.toString());
	}

	@Test
	public void quitRequestFailsWithoutPeers()
	{
		AgentTest.RecordingAgent sender = new AgentTest.RecordingAgent("alone", "quit-alone");
		sender.addProtocol(new LocalProtocol());
		RecordingQuit quit = new RecordingQuit();
		sender.addAppModule(quit);
		// Before connecting, the request fails at once, with no update needed.
		quit.sendRequest(0);
		assertEquals("[failure]", quit.results.toString());
		quit.results.clear();
		sender.manualConnect();
		quit.setTimeout(1500);
		quit.sendRequest(0);
		// With no peer to answer, the first update reports nothing; the failure comes on the
		// second, once the timeout set above has passed.
		sender.manualUpdate(1);
		assertTrue(quit.results.isEmpty());
		sender.manualUpdate(1);
		assertEquals("[failure]", quit.results.toString());
	}

	public static class StartResults implements Callback
	{
		/**
		 * Starts at -1 so that a callback which never ran can be told apart from a real result
		 * code.
		 */
		int result = -1;
		Uuid uuid;
		public void callback(Integer result, Uuid uuid) { this.result = result; this.uuid = uuid; }
	}

	private static File waitFor(File file) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		// Polls every 10 ms for up to 5 seconds until the file has content, and returns it even if
		// none arrived.
		while (file.length() == 0 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		return file;
	}

	@Test
	public void startsAndStopsClients() throws Exception
	{
		AgentTest.RecordingAgent agent = new AgentTest.RecordingAgent("manager", "pm");
		ProcessManagementModule pm = new ProcessManagementModule();
		agent.addAppModule(pm);
		agent.addAppModule(new ManagedProcessModule());
		File dir = Files.createTempDirectory("pm").toFile();
		File script = new File(dir, "client.sh");
		// The script writes its arguments to the file named by its first argument, then execs
		// sleep 30 so the process stays alive until stopped.
		Files.write(script.toPath(), "#!/bin/sh\necho \"$@\" > \"$1\"\nexec sleep 30\n".getBytes());
		script.setExecutable(true);

		File trace = new File(dir, "trace");
		StartResults started = new StartResults();
		assertTrue(pm.startClient(script.getPath(), new String[] { trace.getPath(), "two words" }, started));
		assertEquals(ProcessManagement.e_DX_PM_ClientStartResults_clientStartSuccess, started.result);
		assertNotEquals(Uuid.getNull().toString(), started.uuid.toString());
		// echo joins the arguments with spaces, so the file holds the trace path, " two words" and
		// a newline.
		assertEquals(trace.getPath() + " two words\n", new String(Files.readAllBytes(waitFor(trace).toPath())));
		assertTrue(pm.stopClient(started.uuid));
		// A uuid that has already been stopped can't be stopped again.
		assertFalse(pm.stopClient(started.uuid));

		StartResults instance = new StartResults();
		pm.startClient(script.getPath(), new String[] { new File(dir, "trace2").getPath() }, instance);
		assertNotEquals(started.uuid.toString(), instance.uuid.toString());
		// stopClientInstance succeeds only when both uuids name the running instance, and only
		// once.
		assertFalse(pm.stopClientInstance(instance.uuid, started.uuid));
		assertTrue(pm.stopClientInstance(instance.uuid, instance.uuid));
		assertFalse(pm.stopClientInstance(instance.uuid, instance.uuid));

		StartResults missing = new StartResults();
		// A non-executable file still returns true from startClient, but the callback reports
		// clientNotFound with the null uuid.
		assertTrue(pm.startClient(trace.getPath(), new String[0], missing));
		assertEquals(ProcessManagement.e_DX_PM_ClientStartResults_clientNotFound, missing.result);
		assertEquals(Uuid.getNull().toString(), missing.uuid.toString());

		// Results arrive while other threads start clients, and each wrapper is released once
		ProcessManagementModule shared = new ProcessManagementModule();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++)
		{
			// Four threads start 2000 missing clients each on one module, so results arrive while
			// other starts are in flight.
			threads[t] = new Thread(() -> { for (int i = 0; i < 2000; i++) shared.startClient(trace.getPath(), new String[0], new StartResults()); });
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		// Every wrapper must be removed once its result has arrived, leaving the map empty.
		assertEquals(0, shared.m_callbacks.size());
		assertEquals("[]", shared.m_callbacks.toString());
	}
}
