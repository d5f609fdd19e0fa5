/*
 * Tests Utils.bind and Utils.invoke, which reach methods by name through reflection: overloads are
 * chosen by argument type, arguments can be stored at bind time, static methods are bound by
 * qualified name, and unmatched arguments raise NoSuchMethodException, while invokeX returns null
 * on failure. The file also checks the platform library prefix for a faked 64-bit Windows and a
 * Uuid's text form and serialize round trip.
 */
package Evsavia;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.junit.Test;

public class UtilsTest
{
	public static class Target
	{
		String last;
		/**
		 * Stores the text it returns in last.
		 */
		public String greet(String who) { last = "greet " + who; return last; }
		public String add(long a, long b) { return "long " + (a + b); }
		public String add(String a, String b) { return "string " + a + b; }
		public static String twice(Integer n) { return "twice " + 2 * n; }
		public String code(int c) { return "code " + c; }
		public String fail() { throw new IllegalStateException("boom"); }
	}

	@Test
	public void bindAndInvokeByName() throws Exception
	{
		Target t = new Target();
		assertEquals("greet you", Utils.invoke(Utils.bind("greet", t), "you"));
		Callback bound = Utils.bind("greet", t);
		// Stores "later" in the callback, so a later invoke without arguments uses it.
		Utils.bind(bound, "later");
		assertEquals("greet later", Utils.invoke(bound));
		// Ints 3 and 4 select the long overload, giving "long 7"; two strings select the String
		// one.
		assertEquals("long 7", Utils.invoke(Utils.bind("add", t), 3, 4));
		assertEquals("string ab", Utils.invoke(Utils.bind("add", t), "a", "b"));
		// A static method is bound by its qualified name with no target; 5 gives "twice 10".
		assertEquals("twice 10", Utils.invoke(Utils.bind("Evsavia.UtilsTest.Target.twice"), 5));
		// 'B' is widened to the int parameter, giving "code 66".
		assertEquals("code 66", Utils.invoke(Utils.bind("code", t, 'B')));
		// The qualified name still resolves when the target is an anonymous subclass.
		assertEquals("greet anonymous", Utils.invoke(Utils.bind("UtilsTest.Target.greet", new Target() { }), "anonymous"));
	}

	@Test
	public void bindAndInvokeErrors() throws Exception
	{
		Target t = new Target();
		try
		{
			// A double fits no overload of add, so binding fails at once; invoking with doubles
			// fails the same way.
			Utils.bind(Utils.bind("add", t), 1.5);
			fail();
		}
		catch (NoSuchMethodException e) { }
		try
		{
			Utils.invoke(Utils.bind("add", t), 1.5, 2.5);
			fail();
		}
		catch (NoSuchMethodException e) { }
		// invokeX returns null both when the method throws and when no method has that name.
		assertNull(Utils.invokeX(Utils.bind("fail", t)));
		assertNull(Utils.invokeX(Utils.bind("nothing", t)));
	}

	@Test
	public void platformPrefixOfA64BitWindows() throws Exception
	{
		Method prefix = Utils.class.getDeclaredMethod("getPlatformLibraryPrefix");
		prefix.setAccessible(true);
		String name = System.getProperty("os.name"), arch = System.getProperty("os.arch");
		try
		{
			// The faked properties are restored in finally so later tests see the real platform.
			System.setProperty("os.name", "Windows 10");
			System.setProperty("os.arch", "amd64");
			assertEquals("mswin-x86_64-", prefix.invoke(null));
		}
		finally
		{
			System.setProperty("os.name", name);
			System.setProperty("os.arch", arch);
		}
	}

	@Test
	public void uuidRoundTrip()
	{
		Uuid uuid = new Uuid();
		uuid.m_id = new int[] { 1, -2, 3 };
		assertEquals("<1 -2 3>", uuid.toString());
		ByteBuffer buf = ByteBuffer.allocate(Uuid.sizeBytes);
		uuid.serializeInto(buf);
		buf.flip();
		Uuid copy = new Uuid();
		copy.deserializeFrom(buf);
		assertEquals("<1 -2 3>", copy.toString());
		assertEquals("<0 0 0>", Uuid.getNull().toString());
	}
}
