/*
 * Exercises the objects module in one process. Counter is a published object whose state is an int
 * plus the uuid of a contained Counter, and it has three remote methods. CounterProxy decodes that
 * state and makes method calls. Each test builds modules on fresh, unconnected agents and reads
 * the results right after each call, so it expects subscriptions, state changes, deletions and
 * method replies to be delivered before the call returns. The tests cover subscribing by type,
 * path and uuid, locking, ignoring, deletion, orphaning and adoption, saved state, error states
 * and remote methods.
 */
package Evsavia;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class ObjectsTest
{
	/* Records what each kind of callback hands it */
	public static class Recorder implements Callback
	{
		/**
		 * Holds proxies, objects or "error" in arrival order; the library calls the overload that
		 * fits what it passes, and the no-argument one on failure.
		 */
		List<java.lang.Object> got = new ArrayList<java.lang.Object>();
		public void callback() { got.add("error"); }
		public void callback(ObjectsModule.Proxy p) { got.add(p); }
		public void callback(ObjectsModule.Object o) { got.add(o); }
	}

	static class Counter extends ObjectsModule.Object
	{
		private int m_value;
		/**
		 * Serialized only as its uuid; the proxy reads it back and can subscribe to it.
		 */
		private Counter m_contained;
		private List<String> m_calls = new ArrayList<String>();

		Counter(String path, int saveType)
		{
			// Proxies report both names, but an ObjectType listing "Counter" alone is enough to
			// match.
			super(path, new String[] { "Counter", "Thing" }, saveType);
			addMethod(0, new Callback()
			{
				public boolean callback(ByteBuffer args)
				{
					// Replies with the state plus the int argument: with state 10 and argument 5,
					// the reply is 15.
					getMethodBuffer(4).putInt(m_value + args.getInt());
					return true;
				}
			});
			// Returning false makes the caller see methodDenied.
			addMethod(1, new Callback() { public boolean callback(ByteBuffer args) { return false; } });
			addMethod(2, new Callback()
			{
				public boolean callback(ByteBuffer args)
				{
					Uuid uuid = new Uuid();
					// Method 2 takes the uuid of an object passed as a parameter and records its
					// text.
					uuid.deserializeFrom(args);
					m_calls.add(uuid.toString());
					return true;
				}
			});
		}

		void publish(int value)
		{
			m_value = value;
			commit();
		}

		protected void serialize()
		{
			// The buffer needs room for the int and the contained uuid that follows it, in the
			// order CounterProxy reads them.
			ByteBuffer buf = getSerializeBuffer(16);
			buf.putInt(m_value);
			getContainedUuid(m_contained, buf);
		}

		/**
		 * Restoring saved state only needs the int, as the successor receiving 7 shows.
		 */
		protected void deserialize(ByteBuffer message) { m_value = message.getInt(); }
	}

	static class CounterProxy extends ObjectsModule.Proxy
	{
		private int m_value;
		private Uuid m_contained = new Uuid();
		private int m_deliveries;

		CounterProxy(java.lang.Object src) { super(src); }

		protected void deserialize(ByteBuffer message)
		{
			m_value = message.getInt();
			// Reads the uuid right after the int, matching serialize.
			m_contained.deserializeFrom(message);
			m_deliveries++;
		}

		/* Calls method index with an int argument, or with an object's uuid */
		java.lang.Object[] call(int index, int arg, ObjectsModule.Object param)
		{
			final java.lang.Object[] result = new java.lang.Object[2];
			// 12 bytes of argument room hold either a 4-byte int or a parameter uuid.
			MethodCallContext context = getMethodCallContext(12);
			if (param != null)
				getParamUuid(context, param);
			else
				context.m_buffer.putInt(arg);
			// The buffer's position after writing is the argument length, e.g. 4 after putInt.
			callMethod(context, index, context.m_buffer.position(), new MethodResultCallback()
			{
				public void callback(int type, ByteBuffer buf)
				{
					result[0] = type;
					// Denied or undelivered replies carry fewer than 4 bytes, so the slot stays
					// null.
					result[1] = buf.remaining() >= 4 ? buf.getInt() : null;
				}
			});
			// The array is read right after this returns, so the callback must already have filled
			// it.
			return result;
		}
	}

	static ObjectsModule.ObjectType type()
	{
		// The factory runs once per delivered object and wraps its pointer in a CounterProxy.
		return new ObjectsModule.ObjectType(new String[] { "Counter" }, new ObjectsModule.NewProxyCallback()
		{
			public ObjectsModule.Proxy create(java.lang.Object pointer) { return new CounterProxy(pointer); }
		});
	}

	static ObjectsModule module()
	{
		// The agent is never connected; objects and subscribers in the same process still reach
		// each other.
		ObjectsModule module = new ObjectsModule();
		Agent agent = new Agent();
		agent.addAppModule(module);
		return module;
	}

	@Test
	public void publishAndSubscribe()
	{
		ObjectsModule module = module();
		ObjectsModule.ObjectType type = type();
		Counter counter = new Counter("/pub/a", ObjectsModule.Object.unsaved);
		Recorder subscriptions = new Recorder();
		// Fires when the subscriber count changes; after the first subscription it has fired
		// exactly once.
		counter.setSubscriptionChangeHandler(subscriptions);
		counter.publish(1);
		Recorder byType = new Recorder();
		// A null path matches any path. The returned index is what unsubscribe takes, and the
		// proxy arrives during this call holding the committed 1.
		int index = module.subscribe(type, null, byType);
		CounterProxy proxy = (CounterProxy) byType.got.get(0);
		assertEquals(1, proxy.m_value);
		assertEquals(counter.getUuid().toString(), proxy.getUuid().toString());
		assertEquals(1, counter.getNumSubscribers());
		assertEquals(1, subscriptions.got.size());

		Recorder changes = new Recorder();
		proxy.addStateChangeCallback(changes);
		counter.publish(2);
		assertEquals(2, proxy.m_value);
		// Each commit updates the proxy and fires its state-change callbacks once.
		assertEquals(1, changes.got.size());

		Recorder byPath = new Recorder();
		module.subscribe(type, "/pub/a", byPath);
		Recorder otherPath = new Recorder();
		module.subscribe(type, "/pub/other", otherPath);
		assertEquals(1, byPath.got.size());
		// A path filter matches only objects published at that path.
		assertTrue(otherPath.got.isEmpty());
		assertEquals(2, counter.getNumSubscribers());

		module.unsubscribe(index);
		counter.publish(3);
		// After unsubscribing, the first proxy keeps 2 while the path subscriber sees 3, and the
		// subscriber count drops to 1.
		assertEquals(2, proxy.m_value);
		assertEquals(3, ((CounterProxy) byPath.got.get(0)).m_value);
		assertEquals(1, counter.getNumSubscribers());

		Recorder specific = new Recorder();
		module.subscribeSpecific(type, counter.getUuid(), specific, specific);
		assertEquals(3, ((CounterProxy) specific.got.get(0)).m_value);
		module.subscribeSpecific(type, Uuid.getNull(), specific, specific);
		// Subscribing to the null uuid calls the no-argument overload.
		assertEquals("error", specific.got.get(1));

		Counter other = new Counter("/pub/b", ObjectsModule.Object.unsaved);
		other.publish(9);
		// Follows one uuid at a time; changeUuid switches it to another object, given as a Uuid or
		// as serialized bytes.
		ObjectsModule.Subscribable follower = new ObjectsModule.Subscribable(type());
		follower.subscribe(new Recorder());
		// The collection checks that the follower still works after a garbage collection.
		System.gc();
		follower.changeUuid(counter.getUuid());
		assertEquals(3, ((CounterProxy) follower.getProxy()).m_value);
		ByteBuffer buf = ByteBuffer.allocate(Uuid.sizeBytes);
		other.getUuid().serializeInto(buf);
		// Flipping makes the buffer readable from its start.
		buf.flip();
		follower.changeUuid(buf);
		assertEquals(9, ((CounterProxy) follower.getProxy()).m_value);
		assertEquals(other.getUuid().toString(), follower.getUuid().toString());
	}

	@Test
	public void subscribingAsksAnUncommittedObjectToCommit()
	{
		Counter counter = new Counter("/pub/uncommitted", ObjectsModule.Object.unsaved);
		// The value is set without a commit; a new subscriber must still receive 4 with empty
		// metadata.
		counter.m_value = 4;
		Recorder got = new Recorder();
		module().subscribe(type(), "/pub/uncommitted", got);
		assertEquals(4, ((CounterProxy) got.got.get(0)).m_value);
		assertArrayEquals(new byte[0], ((CounterProxy) got.got.get(0)).getMetadata());
	}

	private static CounterProxy subscribe(Counter counter)
	{
		Recorder got = new Recorder();
		// Subscribes by uuid on a fresh module and returns the first proxy delivered.
		module().subscribeSpecific(type(), counter.getUuid(), got, got);
		return (CounterProxy) got.got.get(0);
	}

	@Test
	public void objectAndProxyState()
	{
		Counter counter = new Counter("/state/a", ObjectsModule.Object.cached);
		counter.setMetadata(new byte[] { 5, 6 });
		counter.publish(1);
		CounterProxy proxy = subscribe(counter);
		assertArrayEquals(new byte[] { 5, 6 }, proxy.getMetadata());
		assertEquals("/state/a", proxy.getPath());
		assertArrayEquals(new String[] { "Counter", "Thing" }, proxy.getType());
		// Metadata, path, the full type list and the save type all reach the proxy.
		assertEquals(ObjectsModule.Object.cached, proxy.getSaveType());

		counter.lock();
		assertTrue(counter.isLocked());
		// The lock is shared: a proxy's unlock or lock changes what the object reports.
		proxy.unlock();
		assertFalse(counter.isLocked());
		proxy.lock();
		assertTrue(counter.isLocked());

		proxy.ignore();
		counter.publish(2);
		// An ignored proxy keeps 1 through the commit; unignore then hands it the latest 2.
		assertEquals(1, proxy.m_value);
		proxy.unignore();
		assertEquals(2, proxy.m_value);

		Recorder deleted = new Recorder();
		proxy.addDeletionCallback(deleted);
		// Deletion is deferred until the lock is released; afterwards the proxy's pointer no
		// longer looks up a proxy.
		counter.destroyOnUnlock();
		assertTrue(deleted.got.isEmpty());
		counter.unlock();
		assertEquals(1, deleted.got.size());
		assertNull(ObjectsModule.Proxy.lookup(proxy.getPointer()));

		Counter fixed = new Counter("/state/fixed", ObjectsModule.Object.nondeletable);
		fixed.publish(1);
		CounterProxy fixedProxy = subscribe(fixed);
		Recorder fixedDeleted = new Recorder();
		fixedProxy.addDeletionCallback(fixedDeleted);
		fixedProxy.requestDelete();
		// A nondeletable object ignores a subscriber's delete request, while the unsaved one
		// honours it.
		assertTrue(fixedDeleted.got.isEmpty());
		Counter plain = new Counter("/state/plain", ObjectsModule.Object.unsaved);
		plain.publish(1);
		CounterProxy plainProxy = subscribe(plain);
		plainProxy.addDeletionCallback(fixedDeleted);
		plainProxy.requestDelete();
		assertEquals(1, fixedDeleted.got.size());
		fixed.destroy();
		// The object's own destroy still deletes it, so the shared recorder reaches 2.
		assertEquals(2, fixedDeleted.got.size());
	}

	@Test
	public void errorStates()
	{
		Counter first = new Counter("/errors/a", ObjectsModule.Object.unsaved);
		Counter second = new Counter("/errors/a", ObjectsModule.Object.unsaved);
		assertEquals(0, first.getErrorState());
		// A second object on the same path gets the "name conflict" state while the first stays at
		// 0; publishing through it reports to the error handler once.
		assertEquals("name conflict", ObjectsModule.Object.errorStrings[second.getErrorState()]);
		Recorder errors = new Recorder();
		second.setErrorHandler(errors);
		second.publish(1);
		assertEquals(1, errors.got.size());

		Counter empty = new Counter("/errors/empty", ObjectsModule.Object.unsaved)
		{
			// A serialize that writes nothing makes commit report "parsing error".
			protected void serialize() { }
		};
		empty.setErrorHandler(errors);
		empty.commit();
		assertEquals(2, errors.got.size());
		assertEquals("parsing error", ObjectsModule.Object.errorStrings[empty.getErrorState()]);
	}

	@Test
	public void abandonAdoptionAndSavedState()
	{
		Counter counter = new Counter("/orphans/a", ObjectsModule.Object.cached);
		counter.publish(7);
		CounterProxy proxy = subscribe(counter);
		Recorder orphaned = new Recorder(), adopted = new Recorder();
		proxy.addOrphanCallback(orphaned);
		proxy.addAdoptionCallback(adopted);
		String uuid = counter.getUuid().toString();
		counter.abandon();
		assertTrue(proxy.isOrphan());
		assertEquals(1, orphaned.got.size());
		// An orphan can't take method calls, so they come back undelivered.
		assertEquals(ObjectsModule.Proxy.methodUndelivered, proxy.call(0, 1, null)[0]);
		Counter heir = new Counter("/orphans/a", ObjectsModule.Object.cached);
		assertFalse(proxy.isOrphan());
		assertEquals(1, adopted.got.size());
		// A new object on the abandoned path adopts the proxy and keeps the old uuid.
		assertEquals(uuid, heir.getUuid().toString());

		Recorder deleted = new Recorder();
		proxy.addDeletionCallback(deleted);
		// When adoption is refused, abandoning deletes the proxy instead of orphaning it.
		heir.refuseAdoption(true);
		heir.abandon();
		assertEquals(1, deleted.got.size());

		Agent agent = new Agent();
		Counter successor = new Counter("/orphans/a", ObjectsModule.Object.cached);
		Recorder saved = new Recorder();
		successor.setSavedStateHandler(saved);
		// The cached state 7 is handed to the successor during this update, and its handler runs
		// once.
		agent.manualUpdate(0);
		assertEquals(1, saved.got.size());
		assertEquals(7, successor.m_value);
		successor.destroy();

		Counter ignoring = new Counter("/orphans/a", ObjectsModule.Object.cached);
		ignoring.setSavedStateHandler(saved);
		ignoring.ignoreSavedState(true);
		agent.manualUpdate(0);
		assertEquals(1, saved.got.size());
		// With saved state ignored, the handler does not run again and the value stays 0.
		assertEquals(0, ignoring.m_value);
	}

	@Test
	public void remoteMethods() throws Exception
	{
		Counter counter = new Counter("/methods/a", ObjectsModule.Object.unsaved);
		counter.publish(10);
		CounterProxy proxy = subscribe(counter);
		assertArrayEquals(new java.lang.Object[] { ObjectsModule.Proxy.methodSuccess, 15 }, proxy.call(0, 5, null));
		assertEquals(ObjectsModule.Proxy.methodDenied, proxy.call(1, 0, null)[0]);
		// 10+5 gives 15. Method 1 is denied, and index 9, which has no method, is undelivered.
		assertEquals(ObjectsModule.Proxy.methodUndelivered, proxy.call(9, 0, null)[0]);

		Counter param = new Counter("/methods/param", ObjectsModule.Object.unsaved);
		assertEquals(ObjectsModule.Proxy.methodSuccess, proxy.call(2, 0, param)[0]);
		assertEquals("[" + param.getUuid() + "]", counter.m_calls.toString());
		param.destroy();
		// Once the parameter object is destroyed, the call is undelivered and method 2 records
		// nothing.
		assertEquals(ObjectsModule.Proxy.methodUndelivered, proxy.call(2, 0, param)[0]);
		assertEquals(1, counter.m_calls.size());

		// Results arrive while other threads call methods, and each handler is released once
		Field field = ObjectsModule.Proxy.class.getDeclaredField("m_DX_registeredMethodResultHandlers");
		field.setAccessible(true);
		// Reads the static collection of pending result handlers so its size can be compared after
		// the concurrent calls.
		Collection<?> handlers = (Collection<?>) field.get(null);
		int pending = handlers.size();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++)
		{
			CounterProxy own = subscribe(counter);
			// Each thread calls through its own proxy 3000 times while the others do the same.
			threads[t] = new Thread(() -> { for (int i = 0; i < 3000; i++) own.call(0, i, null); });
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		// Every handler must be removed once its result has arrived, bringing the count back to
		// where it started.
		assertEquals(pending, handlers.size());
	}

	@Test
	public void containedUuidLeadsToTheObject()
	{
		Counter inner = new Counter("/contained/inner", ObjectsModule.Object.unsaved);
		inner.publish(3);
		Counter outer = new Counter("/contained/outer", ObjectsModule.Object.unsaved);
		outer.m_contained = inner;
		outer.publish(1);
		CounterProxy proxy = subscribe(outer);
		// The outer object's state carries the inner object's uuid, and subscribing to it yields
		// the inner Counter holding 3.
		assertEquals(inner.getUuid().toString(), proxy.m_contained.toString());
		Recorder got = new Recorder();
		module().subscribeSpecific(type(), proxy.m_contained, got, got);
		assertEquals(3, ((CounterProxy) got.got.get(0)).m_value);
	}
}
