/*
 * Binds a native objects module through JNA direct-mapped natives, so Java code can publish
 * objects, subscribe to remote ones through proxies, and call methods on them. Object and Proxy
 * are Structures whose field order mirrors native layouts. Automatic syncing is off, so accessors
 * call read() before using a field and setters read, change, then write. Native code calls back
 * into Java through callback fields, and the callback objects are kept in Java fields or
 * collections so they stay reachable while native code holds their pointers. Native proxy pointers
 * are mapped back to Java proxies through a static registry that the Proxy constructor fills.
 */
package Evsavia;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.StringArray;
import com.sun.jna.Structure;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Owns one native module pointer, created in the constructor and released in finalize, and passes
 * it to every module-level native call.
 */
public class ObjectsModule implements AppModule
{
	Pointer m_module;
	
	static
	{
		// Native.register binds only the calling class's natives, which is why each nested class
		// with natives has its own static block doing the same.
		Native.register(Utils.loadPlatformLibrary("evsavia_mt.jnilib"));
	}
	
	public static native Pointer DX_getObjectsModule();
	public static native void DX_destroyObjectsModule(Pointer module);
	
	public ObjectsModule() { m_module = DX_getObjectsModule(); }
	
	/**
	 * Runs when the collector reclaims this wrapper; no other method here releases the module, so
	 * the pointer stays valid for the wrapper's whole life.
	 */
	protected void finalize() { DX_destroyObjectsModule(m_module); }
	
	public Pointer getNative() { return m_module; }
	
	/**
	 * Receives a native proxy pointer and the struct's token, which this code always sets to null.
	 */
	public interface SubscribeCallback extends com.sun.jna.Callback { void callback(Pointer pointer, Pointer token); }
	/**
	 * Native code asks this to build a Java proxy for a native pointer and gets back the native
	 * address of the Structure built.
	 */
	public interface NewProxyCallbackBase extends com.sun.jna.Callback { Pointer callback(Pointer pointer); }
	@Structure.FieldOrder({"m_function", "m_token", "m_deleteToken"})
	public static class CallbackStruct extends Structure
	{
		public SubscribeCallback m_function;
		public Pointer m_token;
		public Pointer m_deleteToken;
	}
	@Structure.FieldOrder({"m_typeData", "newProxy"})
	public static class ObjectType extends Structure
	{
		public Pointer m_typeData;
		public NewProxyCallbackBase newProxy;
		public ObjectType(String[] in, final NewProxyCallback callback)
		{
			// StringArray allocates a NULL-terminated native string array; holding it in this
			// field keeps that memory alive as long as the type.
			m_typeData = new StringArray(in);
			// The Java create builds a Proxy, whose constructor registers it, and the Structure's
			// own native address goes back to native code.
			newProxy = new NewProxyCallbackBase() { public Pointer callback(Pointer pointer) { return callback.create(pointer).getPointer(); } };
		}
	}
	public static native int DX_Objects_subscribe(Pointer module, ObjectType type, String param, CallbackStruct callback);
	public static native void DX_Objects_unsubscribe(Pointer module, int index);
	public static native void DX_Objects_subscribeSpecific(Pointer module, ObjectType type, Uuid uuid,
			CallbackStruct callback, SubscriptionErrorCallback errorCallback);
	
	/**
	 * These collections keep the Java callback objects strongly reachable while native code holds
	 * pointers to them. The specific ones are synchronized, since a result can arrive on the
	 * agent's thread while another thread subscribes.
	 */
	HashMap<Integer, SubscribeInfo> m_subscribeCallbacks = new HashMap<Integer, SubscribeInfo>();
	Set<SpecificCallbackStruct> m_specificSubscribeCallbacks = Collections.synchronizedSet(new HashSet<SpecificCallbackStruct>());
	
	/**
	 * Proxy.lookup yields null for an unregistered pointer, and that null is passed on to the Java
	 * callback as is.
	 */
	private static class SubscribeCallbackImpl implements SubscribeCallback
	{
		private Callback m_callback;
		public SubscribeCallbackImpl(Callback callback)
		{
			m_callback = callback;
		}
		
		public void callback(Pointer pointer, Pointer token)
		{
			Utils.invokeX(m_callback, Proxy.lookup(pointer));
		}
	}
	
	/**
	 * Keeps one subscription's type and callback struct reachable from m_subscribeCallbacks, so
	 * native pointers to them stay valid until unsubscribe.
	 */
	private static class SubscribeInfo
	{
		ObjectType m_type;
		CallbackStruct m_callback;
		
		public SubscribeInfo(ObjectType type, CallbackStruct callback)
		{
			m_type = type;
			m_callback = callback;
		}
	}
	
	public int subscribe(ObjectType type, String param, Callback callback)
	{
		CallbackStruct cb = new CallbackStruct();
		cb.m_function = new SubscribeCallbackImpl(callback);
		cb.m_token = null;
		cb.m_deleteToken = null;
		int ret = DX_Objects_subscribe(m_module, type, param, cb);
		// Only a nonzero index is recorded; a zero return is handed back without storing the type
		// or callback.
		if (ret != 0)
			m_subscribeCallbacks.put(ret, new SubscribeInfo(type, cb));
		return ret;
	}
	public void unsubscribe(int index)
	{
		// The native side lets go first and only then is the map entry dropped, so the callback
		// stays reachable throughout.
		DX_Objects_unsubscribe(m_module, index);
		m_subscribeCallbacks.remove(index);
	}
	
	/**
	 * Acts as both the success CallbackStruct and the error callback of one specific subscription.
	 * It adds itself to m_specificSubscribeCallbacks when built and removes itself after whichever
	 * outcome fires first.
	 */
	private class SpecificCallbackStruct extends CallbackStruct
		implements SubscriptionErrorCallback
	{
		private ObjectType m_type;
		private Callback m_successCallback;
		private Callback m_errorCallback;
		
		public SpecificCallbackStruct(ObjectType type, Callback successCallback,
				Callback errorCallback)
		{
			// The function field forwards to success, turning the native pointer into its
			// registered Proxy.
			super.m_function = new SubscribeCallback()
			{
				public void callback(Pointer pointer, Pointer token)
				{
					success(Proxy.lookup(pointer));
				}
			};
			super.m_token = null;
			super.m_deleteToken = null;
			
			m_type = type;
			m_successCallback = successCallback;
			m_errorCallback = errorCallback;
			
			m_specificSubscribeCallbacks.add(this);
		}
		
		public void success(Proxy proxy)
		{
			Utils.invokeX(m_successCallback, proxy);
			m_specificSubscribeCallbacks.remove(this);
		}
		
		/**
		 * SubscriptionErrorCallback entry point: runs the error callback with no arguments, then
		 * drops this struct from the set.
		 */
		public void callback(Pointer p)
		{
			Utils.invokeX(m_errorCallback);
			m_specificSubscribeCallbacks.remove(this);
		}
	}
	
	public void subscribeSpecific(ObjectType type, Uuid uuid, Callback successCallback,
			Callback errorCallback)
	{
		SpecificCallbackStruct cb = new SpecificCallbackStruct(type, successCallback, errorCallback);
		// The same object goes in twice, once as the CallbackStruct and once as the error
		// callback.
		DX_Objects_subscribeSpecific(m_module, type, uuid, cb, cb);
	}
	
	/**
	 * Publishes a local object. Only public fields take part in the native layout, so the private
	 * fields below stay Java-only. Subclasses supply serialize and deserialize, which native code
	 * reaches through the callback fields set in the constructor.
	 */
	@Structure.FieldOrder({"m_DX_uuid", "m_DX_isProxy", "m_DX_userData", "m_DX_deserialize", "m_DX_destroy", "m_DX_commit",
		"m_DX_serialize", "m_DX_gotUuid", "m_DX_numSubscribers", "m_DX_path", "m_DX_pathLength", "m_DX_typeData",
		"m_DX_typeLength", "m_DX_saveType", "m_DX_errorState", "m_DX_objectIndex", "m_DX_sendIndex", "m_DX_errorHandler",
		"m_DX_subscriptionChangeHandler", "m_DX_savedStateHandler", "m_DX_ignoreSavedState", "m_DX_refuseAdoption",
		"m_DX_metadata", "m_DX_metadataLength", "m_DX_freeMetadata", "m_DX_extras"})
	public static abstract class Object extends Structure
	{
		public interface ObjectHandlerCallback extends com.sun.jna.Callback { void callback(Pointer o); }
		public interface DeserializeCallback extends com.sun.jna.Callback { void callback(Pointer o, Pointer p, int len); }
		
		private static class ObjectHandlerCallbackImpl implements ObjectHandlerCallback
		{
			private Callback m_callback;
			private Object m_object;
			public ObjectHandlerCallbackImpl(Callback callback, Object object)
			{
				m_callback = callback;
				m_object = object;
			}
			
			public void callback(Pointer p)
			{
				Utils.invokeX(m_callback, m_object);
			}
		}
		
		public static final String[] errorStrings = { "none", "name conflict", "owner conflict",
			"too many objects", "parsing error", "object not found" };
		public static final int unsaved = 0;
		public static final int cached = 1;
		public static final int session = 2;
		public static final int persistent = 3;
		public static final int nondeletable = 4;
		
		public static final byte dontencrypt = 0x10;
		
		public Uuid m_DX_uuid; // it is important that this be the first member
		
		// Lets the native destroy run at most once, even when destroy is called explicitly, by the
		// native destroy callback and again from finalize.
		private boolean m_destroyed = false;
		// Start of the native buffer from the latest getSerializeBuffer; getContainedUuid writes
		// UUIDs into it at offsets.
		private Pointer m_DX_lastSerializeBuffer;
		
		public static native void DX_Object_init(Object obj, String path,
				Pointer type, int saveType);
		public static native void DX_Object_destroy(Object obj);
		public static native void DX_Object_lock(Object obj);
		public static native void DX_Object_unlock(Object obj);
		public static native boolean DX_Object_isLocked(Object obj);
		public static native void DX_Object_destroyOnUnlock(Object obj);
		public static native void DX_Object_abandon(Object obj);
		
		static
		{
			Native.register(Utils.loadPlatformLibrary("evsavia_mt.jnilib"));
		}
		
		protected Object(String path, String[] type, int saveType)
		{
			// With auto sync off, JNA does not copy fields around each native call, so every read
			// and write in this class is explicit.
			setAutoSynch(false);
			
			// Kept in a private field so the string array outlives the init call that receives its
			// pointer.
			m_DX_typeStrings = new StringArray(type);
			
			m_DX_destroy = new ObjectHandlerCallback()
			{
				public void callback(Pointer p) { destroy(); }
			};
			
			m_DX_commit = new ObjectHandlerCallback()
			{
				public void callback(Pointer p) { commit(); }
			};
			
			m_DX_serialize = new ObjectHandlerCallback()
			{
				public void callback(Pointer p) { serialize(); }
			};
			
			m_DX_deserialize = new DeserializeCallback()
			{
				public void callback(Pointer p, Pointer buf, int len)
				{
					deserialize(buf.getByteBuffer(0, len));
				}
			};
			
			// Pushes the callback pointers into native memory before init sees the struct.
			write();
			
			DX_Object_init(this, path, m_DX_typeStrings, saveType);
			
			// Pulls back the fields init wrote, so the Java copy matches native memory before
			// anything else is written.
			read();
			// install a no-op subscription change handler
			m_DX_subscriptionChangeHandler = new ObjectHandlerCallback()
			{
				public void callback(Pointer p) {	}
			};
			// writeField writes just this one field, leaving the rest of native memory as init
			// left it.
			writeField("m_DX_subscriptionChangeHandler");
		}
		
		protected void finalize()
		{
			destroy();
		}
		
		// Subclass serialize fills the buffer from getSerializeBuffer, then native code commits
		// it; the boolean result is dropped here, while commitSerialized returns it.
		public void commit()
		{
			serialize();
			DX_Object_commitSerialized(this);
		}
		
		public void lock()
		{
			DX_Object_lock(this);
		}
		
		public void unlock()
		{
			DX_Object_unlock(this);
		}
		
		public boolean isLocked()
		{
			return DX_Object_isLocked(this);
		}
		
		public void destroyOnUnlock()
		{
			DX_Object_destroyOnUnlock(this);
		}
		
		public void abandon()
		{
			DX_Object_abandon(this);
		}
		
		public void destroy()
		{
			if (!m_destroyed)
			{
				DX_Object_destroy(this);
				m_destroyed = true;
			}
		}
		
		public static native Pointer DX_Object_getBuffer(Object obj, int sz);
		public static native boolean DX_Object_commitSerialized(Object obj);
		public static native void DX_Object_addMethod(Object obj, int index, MethodWrapper wrapper,
				Pointer userPtr);
		public static native Pointer DX_Object_getMethodBuffer(Object obj, int sz);
		public static native void DX_Object_clearContained(Object obj);
		public static native void DX_Object_getContainedUuid(Object obj, Pointer containedObj,
				Pointer out);
		public static native void DX_Object_setFlags(Object obj, byte flags);
		
		public interface MethodWrapper extends com.sun.jna.Callback
		{
			public boolean callback(Pointer accesser, Pointer message, Pointer userPtr);
		}
		
		// Holds each method wrapper for as long as this object exists, since native code keeps
		// only its pointer.
		private ArrayList<MethodWrapper> m_DX_methods = new ArrayList<MethodWrapper>();
		
		private static class MethodWrapperImpl implements MethodWrapper
		{
			private Callback m_method;
			public MethodWrapperImpl(Callback callback)
			{
				m_method = callback;
			}
			
			public boolean callback(Pointer accesser, Pointer message, Pointer userPtr)
			{
				// Message layout: the int at offset 0 is the total size and the payload starts at
				// byte 56, so a 120-byte message gives a 64-byte buffer.
				ByteBuffer buf = message.getByteBuffer(56, message.getInt(0) - 56);
				try
				{
					// The Java callback must return a Boolean; any exception, including a wrong
					// return type or a null result, is printed and reported to native code as
					// false.
					return (Boolean)Utils.invoke(m_method, buf);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return false;
				}
			}
		}
		
		private Pointer m_DX_typeStrings;
		
		public boolean m_DX_isProxy;
		public Pointer m_DX_userData;
		
		public DeserializeCallback m_DX_deserialize;
		public ObjectHandlerCallback m_DX_destroy;
		public ObjectHandlerCallback m_DX_commit;
		public ObjectHandlerCallback m_DX_serialize;
		
		public boolean m_DX_gotUuid;
		
		public int m_DX_numSubscribers;
		
		public Pointer m_DX_path;
		public int m_DX_pathLength;
		public Pointer m_DX_typeData;
		public int m_DX_typeLength;
		public int m_DX_saveType;
		public int m_DX_errorState;
		
		public int m_DX_objectIndex;
		public int m_DX_sendIndex;
		
		public ObjectHandlerCallback m_DX_errorHandler;
		public ObjectHandlerCallback m_DX_subscriptionChangeHandler;
		public ObjectHandlerCallback m_DX_savedStateHandler;
		
		public boolean m_DX_ignoreSavedState;
		
		public boolean m_DX_refuseAdoption;
		
		// metadata users can safely modify
		public Pointer m_DX_metadata = null;
		public int m_DX_metadataLength = 0;
		public int m_DX_freeMetadata = 0;
		
		public Pointer m_DX_extras;
		
		// Refreshed from native memory first, because native code updates these fields and auto
		// sync is off.
		public int getNumSubscribers()
		{
			read();
			return m_DX_numSubscribers;
		}
		
		public int getErrorState()
		{
			read();
			return m_DX_errorState;
		}
		
		public void setErrorHandler(Callback callback)
		{
			// Reading first keeps the following full write from pushing stale Java values over
			// fields native code changed; the handler receives this Object, not a pointer.
			read();
			m_DX_errorHandler = new ObjectHandlerCallbackImpl(callback, this);
			write();
		}
		
		public void setSubscriptionChangeHandler(Callback callback)
		{
			read();
			m_DX_subscriptionChangeHandler = new ObjectHandlerCallbackImpl(callback, this);
			write();
		}
		
		public void setSavedStateHandler(Callback callback)
		{
			read();
			m_DX_savedStateHandler = new ObjectHandlerCallbackImpl(callback, this);
			write();
		}
		
		public void ignoreSavedState(boolean enable)
		{
			read();
			m_DX_ignoreSavedState = enable;
			write();
		}
		
		public void refuseAdoption(boolean enable)
		{
			read();
			m_DX_refuseAdoption = enable;
			write();
		}
		
		protected abstract void serialize();
		protected abstract void deserialize(ByteBuffer message);
		
		// Asks native code for a buffer of at least minSize bytes, remembers its start for
		// getContainedUuid, and returns a view of exactly minSize bytes positioned at 0.
		protected ByteBuffer getSerializeBuffer(int minSize)
		{
			m_DX_lastSerializeBuffer = DX_Object_getBuffer(this, minSize);
			return m_DX_lastSerializeBuffer.getByteBuffer(0, minSize);
		}
		
		protected boolean commitSerialized()
		{
			return DX_Object_commitSerialized(this);
		}
		
		protected void addMethod(int index, Callback callback)
		{
			MethodWrapperImpl wrapper = new MethodWrapperImpl(callback);
			// Stored before native registration so the wrapper cannot be collected while native
			// code holds it.
			m_DX_methods.add(wrapper);
			DX_Object_addMethod(this, index, wrapper, null);
		}
		
		protected ByteBuffer getMethodBuffer(int minSize)
		{
			return DX_Object_getMethodBuffer(this, minSize).getByteBuffer(0, minSize);
		}
		
		protected void clearContained()
		{
			DX_Object_clearContained(this);
		}
		
		// Writes the contained object's UUID straight into the serialize buffer at buf's position,
		// then moves buf past it; a null object passes a null pointer to native code. buf must be
		// the view from the latest getSerializeBuffer. Example: at position 8, the UUID fills
		// bytes 8 up to 8 + Uuid.sizeBytes.
		protected void getContainedUuid(Object containedObj, ByteBuffer buf)
		{
			if (containedObj != null)
			{
				DX_Object_getContainedUuid(this, containedObj.getPointer(),
						m_DX_lastSerializeBuffer.share(buf.position()));
				buf.position(buf.position()+Uuid.sizeBytes);
			}
			else
			{
				DX_Object_getContainedUuid(this, null, m_DX_lastSerializeBuffer.share(buf.position()));
				buf.position(buf.position()+Uuid.sizeBytes);
			}
		}
		
		// Same steps as the Object overload, taking the proxy's native address instead.
		protected void getContainedUuid(Proxy containedProxy, ByteBuffer buf)
		{
			if (containedProxy != null)
			{
				DX_Object_getContainedUuid(this, containedProxy.getPointer(),
						m_DX_lastSerializeBuffer.share(buf.position()));
				buf.position(buf.position()+Uuid.sizeBytes);
			}
			else
			{
				DX_Object_getContainedUuid(this, null, m_DX_lastSerializeBuffer.share(buf.position()));
				buf.position(buf.position()+Uuid.sizeBytes);
			}
		}
		
		public Uuid getUuid()
		{
			// Only the nested Uuid structure is refreshed, not the rest of the object.
			m_DX_uuid.read();
			return m_DX_uuid;
		}
		
		public void setFlags(byte flags)
		{
			DX_Object_setFlags(this, flags);
		}
		
		public void setMetadata(byte[] data)
		{
			read();
			// The Memory block stays allocated while m_DX_metadata references it, and a later call
			// replaces the reference; m_DX_freeMetadata is left as is.
			m_DX_metadata = new Memory(data.length);
			m_DX_metadata.write(0, data, 0, data.length);
			m_DX_metadataLength = data.length;
			write();
		}
	}
	
	/**
	 * Java side of a remote object, with a field order mirroring the native proxy layout. Each
	 * constructed proxy registers itself by native address so callbacks given only a pointer can
	 * find it.
	 */
	@Structure.FieldOrder({"m_DX_uuid", "m_DX_isProxy", "m_DX_userData", "m_DX_deserialize", "m_DX_destroy", "m_DX_typeData",
		"m_DX_changeHandler", "m_DX_deletionHandler", "m_DX_lastCompletedIndex", "m_DX_gotIndex", "m_DX_extrasPtr"})
	public static abstract class Proxy extends Structure
	{
		public interface ProxyCallback extends com.sun.jna.Callback { void callback(Pointer proxy); }
		public interface DeserializeCallback extends com.sun.jna.Callback { void callback(Pointer proxy, Pointer buf, int len); }
		
		private static class ProxyCallbackImpl implements ProxyCallback
		{
			Callback m_callback;
			
			ProxyCallbackImpl(Callback callback)
			{
				m_callback = callback;
			}
			
			public void callback(Pointer proxy)
			{
				Utils.invokeX(m_callback, Proxy.lookup(proxy));
			}
		}
		
		public interface MethodHandler extends com.sun.jna.Callback { void callback(); }
		public interface MethodWrapper extends com.sun.jna.Callback { void callback(Pointer arg0, Pointer message, MethodResultHandler result); }
		@Structure.FieldOrder({"m_wrapper", "m_handler", "m_data"})
		public static class MethodResultHandler extends Structure
		{
			public MethodWrapper m_wrapper;
			public MethodHandler m_handler;
			public Pointer m_data;
		}
		
		public static final int methodSuccess = 0;
		public static final int methodTimeout = 1;
		public static final int methodDenied = 2;
		public static final int methodUndelivered = 3;
		
		public Uuid m_DX_uuid; // it is important that this be the first member
		@Structure.FieldOrder({"m_saveType", "m_path", "m_pathLength", "m_typeLength", "m_type", "m_metadata", "m_metadataLength", "m_orphan"})
		public static class Extras extends Structure
		{
			public int m_saveType;
			public String m_path;
			public int m_pathLength;
			public int m_typeLength;
			public Pointer m_type;
			public Pointer m_metadata;
			public int m_metadataLength;
			public boolean m_orphan;
			
			public Extras(Pointer ptr)
			{
				super(ptr);
			}
		}
		
		private Extras m_DX_extras;
		// Holds each ProxyCallback handed to native code so it stays reachable for the proxy's
		// life.
		private HashSet<ProxyCallback> m_DX_callbacks = new HashSet<ProxyCallback>();
		// Source of hashCode, giving each proxy a hash of its own that does not depend on field
		// contents.
		private java.lang.Object m_DX_hashObj = new java.lang.Object();
		// Maps native proxy addresses to Java proxies; entries are added by the constructor and
		// removed by the native destroy callback.
		private static HashMap<Pointer, Proxy> m_DX_registered = new HashMap<Pointer, Proxy>();
		// Synchronized, since a result can arrive on the agent's thread while another thread calls
		private static Set<MethodResultHandler> m_DX_registeredMethodResultHandlers = Collections.synchronizedSet(new HashSet<MethodResultHandler>());
		
		private static void register(Proxy proxy)
		{
			m_DX_registered.put(proxy.getPointer(), proxy);
		}
		private static void unregister(Pointer ptr)
		{
			m_DX_registered.remove(ptr);
		}
		// Returns null for an address that was never registered or has since been unregistered.
		public static Proxy lookup(Pointer ptr)
		{
			return m_DX_registered.get(ptr);
		}
		
		private static void registerMethodResultHandler(MethodResultHandler handler)
		{
			m_DX_registeredMethodResultHandlers.add(handler);
		}
		private static void unregisterMethodResultHandler(MethodResultHandler handler)
		{
			m_DX_registeredMethodResultHandlers.remove(handler);
		}
		
		public static native void DX_Proxy_init(Proxy proxy, Pointer uuid);
		public static native void DX_Proxy_destroy(Proxy proxy);
		
		public static native void DX_Proxy_addStateChangeCallback(Proxy proxy, ProxyCallback callback);
		public static native void DX_Proxy_addDeletionCallback(Proxy proxy, ProxyCallback callback);
		public static native void DX_Proxy_lock(Proxy proxy);
		public static native void DX_Proxy_unlock(Proxy proxy);
		public static native void DX_Proxy_requestDelete(Proxy proxy);
		public static native void DX_Proxy_ignore(Proxy proxy);
		public static native void DX_Proxy_unignore(Proxy proxy);
		public static native void DX_Proxy_addOrphanCallback(Proxy proxy, ProxyCallback callback);
		public static native void DX_Proxy_addAdoptionCallback(Proxy proxy, ProxyCallback callback);
		public static native void DX_Proxy_parseType(Proxy proxy);
		public static native Pointer DX_Proxy_getMethodCallBuffer(Proxy proxy, int sz);
		public static native void DX_Proxy_callMethod(Proxy proxy, int index, MethodResultHandler result, int messageLength);
		public static native void DX_Proxy_getParamUuid(Proxy proxy, Pointer containedObj, Pointer out, PointerByReference uuidManager);
		public static native void DX_Proxy_callMethodLater(Proxy proxy, int index, MethodResultHandler result,
				int messageLength, Pointer uuidManager);
		
		static
		{
			Native.register(Utils.loadPlatformLibrary("evsavia_mt.jnilib"));
		}
		
		protected abstract void deserialize(ByteBuffer message);
		
		// src is the native pointer passed to NewProxyCallback.create and is cast back to Pointer.
		// Setup follows the Object constructor: set callbacks, write, native init, read, then wrap
		// extras and register.
		protected Proxy(java.lang.Object src)
		{
			setAutoSynch(false);
			
			m_DX_destroy = new ProxyCallback()
			{
				public void callback(Pointer proxy)
				{
					// Destroys the native proxy, then removes the registry entry for the address
					// native code passed.
					DX_Proxy_destroy(Proxy.this);
					unregister(proxy);
				}
			};
			
			m_DX_deserialize = new DeserializeCallback()
			{
				public void callback(Pointer proxy, Pointer buf, int len)
				{
					// Finds the proxy by the address native code passes and hands it a view of len
					// bytes.
					Proxy.lookup(proxy).deserialize(buf.getByteBuffer(0, len));
				}
			};
			
			write();
			
			DX_Proxy_init(this, (Pointer) src);
			
			read();
			
			// Built only after read, because m_DX_extrasPtr gets its value from init.
			m_DX_extras = new Extras(m_DX_extrasPtr);
			
			register(this);
		}
		
		public void addStateChangeCallback(Callback callback)
		{
			ProxyCallback cb = new ProxyCallbackImpl(callback);
			m_DX_callbacks.add(cb);
			DX_Proxy_addStateChangeCallback(this, cb);
		}
		public void addDeletionCallback(Callback callback)
		{
			ProxyCallback cb = new ProxyCallbackImpl(callback);
			m_DX_callbacks.add(cb);
			DX_Proxy_addDeletionCallback(this, cb);
		}
		public void lock() { DX_Proxy_lock(this); }
		public void unlock() { DX_Proxy_unlock(this); }
		public void requestDelete() { DX_Proxy_requestDelete(this); }
		public void ignore() { DX_Proxy_ignore(this); }
		public void unignore() { DX_Proxy_unignore(this); }
		public void addOrphanCallback(Callback callback)
		{
			ProxyCallback cb = new ProxyCallbackImpl(callback);
			m_DX_callbacks.add(cb);
			DX_Proxy_addOrphanCallback(this, cb);
		}
		public void addAdoptionCallback(Callback callback)
		{
			ProxyCallback cb = new ProxyCallbackImpl(callback);
			m_DX_callbacks.add(cb);
			DX_Proxy_addAdoptionCallback(this, cb);
		}
		
		public Uuid getUuid()
		{
			m_DX_uuid.read();
			return m_DX_uuid;
		}
		
		public int hashCode()
		{
			return m_DX_hashObj.hashCode();
		}
		
		// Each extras getter reads first, since native code can change these values at any time.
		public int getSaveType()
		{
			m_DX_extras.read();
			return m_DX_extras.m_saveType;
		}
		public boolean isOrphan()
		{
			m_DX_extras.read();
			return m_DX_extras.m_orphan;
		}
		public String getPath()
		{
			m_DX_extras.read();
			return m_DX_extras.m_path;
		}
		public String[] getType()
		{
			// Parsing runs first so m_type is filled before extras are read; getStringArray
			// collects strings until the NULL entry.
			DX_Proxy_parseType(this);
			m_DX_extras.read();
			return m_DX_extras.m_type.getStringArray(0);
		}
		public byte[] getMetadata()
		{
			m_DX_extras.read();
			// Copies exactly m_metadataLength bytes, or none when the object never set metadata.
			if (m_DX_extras.m_metadata == null)
				return new byte[0];
			return m_DX_extras.m_metadata.getByteArray(0, m_DX_extras.m_metadataLength);
		}
		
		public interface MethodResultCallback
		{
			/**
			 * type is the int read at offset 52 of the reply, and buf holds the payload after the
			 * 56-byte header.
			 */
			public void callback(int type, ByteBuffer buf);
		}
		
		// Carries one outgoing call: m_buffer is a view for writing arguments, m_ptr its native
		// start for writing UUIDs at offsets, and m_paramUuidManager stays empty until
		// getParamUuid fills it.
		public static class MethodCallContext
		{
			public ByteBuffer m_buffer;
			Pointer m_ptr;
			PointerByReference m_paramUuidManager;
			MethodCallContext(Pointer ptr, int sz)
			{
				m_paramUuidManager = new PointerByReference();
				m_ptr = ptr;
				m_buffer = ptr.getByteBuffer(0, sz);
			}
		}
		
		private class MethodWrapperImpl implements MethodWrapper
		{
			MethodResultHandler m_handler;
			MethodResultCallback m_callback;
			
			MethodWrapperImpl(MethodResultHandler handler, MethodResultCallback callback)
			{
				m_handler = handler;
				m_callback = callback;
			}
			
			public void callback(Pointer arg0, Pointer message, MethodResultHandler result)
			{
				int size = message.getInt(0);
				int type = message.getInt(52);
				// Same layout as the Object side: size at 0, result type at 52, payload from 56; a
				// size of 100 gives a 44-byte payload.
				ByteBuffer buf = message.getByteBuffer(56, size - 56);
				m_callback.callback(type, buf);
				// Unregistered only after the Java callback returns, so the handler stays
				// reachable during the call.
				unregisterMethodResultHandler(m_handler);
			}
		}
		
		protected MethodCallContext getMethodCallContext(int sz)
		{
			Pointer ptr = DX_Proxy_getMethodCallBuffer(this, sz);
			return new MethodCallContext(ptr, sz);
		}
		
		// Callers get a context, write arguments into m_buffer, call getParamUuid for object
		// parameters, then call this with the message length.
		protected void callMethod(MethodCallContext context, int index, int messageLength, MethodResultCallback callback)
		{
			MethodResultHandler result = new MethodResultHandler();
			// Registered before the native call so the handler is reachable by the time a result
			// can arrive on another thread.
			registerMethodResultHandler(result);
			result.m_wrapper = new MethodWrapperImpl(result, callback);
			result.m_handler = null;
			result.m_data = null;
			// A non-null manager means getParamUuid ran for this context, so the call goes through
			// callMethodLater with it; otherwise callMethod sends it directly.
			if (context.m_paramUuidManager.getValue() != null)
				DX_Proxy_callMethodLater(this, index, result, messageLength, context.m_paramUuidManager.getValue());
			else
				DX_Proxy_callMethod(this, index, result, messageLength);
		}
		
		// Writes the parameter's UUID at m_buffer's current position through m_ptr and advances by
		// Uuid.sizeBytes; param must be non-null because its pointer is taken directly.
		protected void getParamUuid(MethodCallContext context, Object param)
		{
			DX_Proxy_getParamUuid(this, param.getPointer(),
					context.m_ptr.share(context.m_buffer.position()), context.m_paramUuidManager);
			context.m_buffer.position(context.m_buffer.position()+Uuid.sizeBytes);
		}
		
		protected void getParamUuid(MethodCallContext context, Proxy param)
		{
			DX_Proxy_getParamUuid(this, param.getPointer(),
					context.m_ptr.share(context.m_buffer.position()), context.m_paramUuidManager);
			context.m_buffer.position(context.m_buffer.position()+Uuid.sizeBytes);
		}
		
		// Declared after the methods, these fields still follow the FieldOrder annotation rather
		// than declaration order.
		public boolean m_DX_isProxy;
		public Pointer m_DX_userData;
		public DeserializeCallback m_DX_deserialize;
		public ProxyCallback m_DX_destroy;
		public Pointer m_DX_typeData;
		public ProxyCallback m_DX_changeHandler;
		public ProxyCallback m_DX_deletionHandler;
		public int m_DX_lastCompletedIndex;
		public boolean m_DX_gotIndex;
		public Pointer m_DX_extrasPtr;
	}
	
	public static interface NewProxyCallback
	{
		/**
		 * Its argument is the native proxy pointer, which the Proxy constructor casts back to
		 * Pointer.
		 */
		public Proxy create(java.lang.Object pointer);
	}
	
	/**
	 * Follows one remote object by UUID through a native subscribable, reading its state straight
	 * from native memory.
	 */
	public static class Subscribable
	{
		static
		{
			Native.register(Utils.loadPlatformLibrary("evsavia_mt.jnilib"));
		}
		
		@Structure.FieldOrder({"m_uuid", "m_type", "m_proxy", "m_subscribeIndex", "m_delete", "m_subscribing", "m_subscribed", "m_overwrite", "m_callback", "m_mutex"})
		public static class SubscribableImpl extends Structure
		{
			public Uuid m_uuid;
			public Pointer m_type;
			public Pointer m_proxy;
			public int m_subscribeIndex;
			public boolean m_delete;
			public boolean m_subscribing;
			public boolean m_subscribed;
			public boolean m_overwrite;
			public CallbackStruct m_callback;
			public Pointer m_mutex;
			
			// Built on the native address, so read and write go directly to the native
			// subscribable's state.
			public SubscribableImpl(Pointer ptr)
			{
				super(ptr);
			}
		}
		
		Pointer m_impl;
		SubscribableImpl m_data;
		// The native subscribable calls this type's newProxy, so it lives as long as this object
		ObjectType m_type;
		
		public static native Pointer DX_Subscribable_new(Uuid uuid, ObjectType type, boolean overwrite);
		public static native void DX_Subscribable_delete(Pointer impl);
		public static native void DX_Subscribable_subscribe(Pointer impl, CallbackStruct callback);
		public static native void DX_Subscribable_changeUuid(Pointer impl, Uuid uuid);
		
		public Subscribable(ObjectType type)
		{
			// Created with a null UUID and overwrite on; a UUID can be set through changeUuid.
			m_impl = DX_Subscribable_new(null, type, true);
			m_type = type;
			m_data = new SubscribableImpl(m_impl);
		}
		
		protected void finalize()
		{
			DX_Subscribable_delete(m_impl);
		}
		
		/**
		 * Keeps the latest subscribe callback reachable; a later subscribe replaces this
		 * reference.
		 */
		CallbackStruct m_subscribeCallback;
		
		public void subscribe(Callback callback)
		{
			CallbackStruct cb = new CallbackStruct();
			cb.m_function = new SubscribeCallbackImpl(callback);
			cb.m_token = null;
			cb.m_deleteToken = null;
			DX_Subscribable_subscribe(m_impl, cb);
			m_subscribeCallback = cb;
		}
		
		public Uuid getUuid()
		{
			m_data.read();
			return m_data.m_uuid;
		}
		
		public Proxy getProxy()
		{
			m_data.read();
			// Maps the native proxy pointer to its registered Java proxy, or null if none is
			// registered.
			return Proxy.lookup(m_data.m_proxy);
		}
		
		public void changeUuid(Uuid uuid)
		{
			DX_Subscribable_changeUuid(m_impl, uuid);
		}
		
		public void changeUuid(ByteBuffer buf)
		{
			Uuid uuid = new Uuid();
			// Reads a UUID from buf with Uuid.deserializeFrom, then applies it like the Uuid
			// overload.
			uuid.deserializeFrom(buf);
			changeUuid(uuid);
		}
		
		public void setOverwrite(boolean overwrite)
		{
			// Read, change, write on native memory so the other fields keep the values native code
			// set.
			m_data.read();
			m_data.m_overwrite = overwrite;
			m_data.write();
		}
	}
	
	/**
	 * Native error callback for subscribeSpecific, implemented by SpecificCallbackStruct.
	 */
	public interface SubscriptionErrorCallback extends com.sun.jna.Callback { void callback(Pointer p); }
}
