/*
 * Wraps a native console module so Java code can receive console display messages by key. Each
 * registration wraps a Java Callback in a CallbackWrapper and keeps it in m_callbacks, then hands
 * it to native code. On a message, the wrapper reads the native pointer as a CallbackHeader and
 * forwards the message text or the whole header through Utils.invoke.
 */
package Evsavia;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.HashMap;

public class ConsoleModule implements AppModule
{
	Pointer m_module;
	/**
	 * Holds each display's wrapper by its key, keeping it reachable while native code can call
	 * it.
	 */
	HashMap<String, CallbackWrapper> m_callbacks = new HashMap<String, CallbackWrapper>();

	/**
	 * Bound by Native.register in the static block; each takes the pointer returned by
	 * DX_getConsoleModule.
	 */
	public static native Pointer DX_getConsoleModule(String id);
	public static native void DX_destroyQuitModule(Pointer module);
	public static native void DX_consoleSetId(Pointer module, String id);
	public static native String DX_consoleGetId(Pointer module);
	public static native void DX_consoleStore(Pointer module, String key);
	public static native void DX_consoleDisplayRegisterBasic(Pointer module, String key, CallbackFunc cb);
	public static native void DX_consoleDisplayRegisterFull(Pointer module, String key, CallbackFunc cb);
	public static native void DX_consoleDisplayDeregister(Pointer module, String key);
	
	/**
	 * Its single argument points at a native struct read as CallbackHeader.
	 */
	private static interface CallbackFunc extends com.sun.jna.Callback
    {
        public void callback(Pointer message);
    }

	/* Register the DLL JNI to allow agent calls */
	static
	{
		Native.register(Utils.loadPlatformLibrary("evsavia_mt.jnilib"));
	}

	/**
	 * JNA lays out and reads the fields in this order, so it must match the native struct; String
	 * fields are read from native char pointers.
	 */
	@Structure.FieldOrder({"m_handle", "m_msgId", "m_msgIdSize", "m_msgType", "m_timeStamp", "m_sender", "m_consoleId", "m_receiver", "m_actualMsg"})
	public class CallbackHeader extends Structure
	{
		public Pointer m_handle;
		public Pointer m_msgId;
		public int m_msgIdSize;
		public short m_msgType;
		public String m_timeStamp;
	    public String m_sender;
        public String m_consoleId;
	    public String m_receiver;
        public String m_actualMsg;
	
		public CallbackHeader()
		{
			super();
		}
		
		// Maps the structure onto native memory at p and copies its fields into Java at once.
		public CallbackHeader(Pointer p, int size)
		{
			useMemory(p, size);
			this.read();
		}
	};	
	
	private class CallbackWrapper implements CallbackFunc
	{
		private Callback m_callback;
		private boolean m_basic;
	
		public CallbackWrapper(Callback cb, boolean basic)
		{
			m_callback = cb;
			m_basic = basic;
		}
		
		public void callback(Pointer messagePtr)
		{
			CallbackHeader message = new CallbackHeader(messagePtr, 0);
	        try
	        {
	        	// Basic wrappers pass only the message text to the Java callback; full ones pass
	        	// the whole header.
	        	if(m_basic)
	        	{
	                Utils.invoke(m_callback, message.m_actualMsg);
	        	}
	        	else
	        	{
	                Utils.invoke(m_callback, message);
	        	}
	        }
	        catch(Exception e) 
	        {
	        	// Exceptions are caught and printed so none propagates back into the native
	        	// caller.
	        	System.out.println(e);
	        }
		}
	}

	/* Allows the C++ Console Module to be destroyed as required */
	protected void finalize()
	{
		DX_destroyQuitModule(m_module);
	}

	/* Construct a new console module */
	public ConsoleModule()
	{
		super();
		m_module = DX_getConsoleModule("");
	}
	
	/* Construct a new console module with the given id */
    public ConsoleModule(String modid)
    {
        super();
        m_module = DX_getConsoleModule(modid);
    }
	
    /* Implemented to return the internal native pointer */
    public Pointer getNative()
    {
        return m_module;
    }

    public void setId(String id)
    {
    	DX_consoleSetId(m_module, id);
    }
    
    public String getId()
    {
    	return DX_consoleGetId(m_module);
    }
    
    public void consoleStore(String key)
    {
        DX_consoleStore(m_module, key);
    }

    public void displayRegisterFull(String key, Callback cb)
    {
    	CallbackWrapper wrapper = new CallbackWrapper(cb, false);
    	// A repeated key replaces the earlier wrapper in the map.
    	m_callbacks.put(key, wrapper);
    	DX_consoleDisplayRegisterFull(m_module, key, wrapper);
    }
    
    public void displayRegisterBasic(String key, Callback cb)
    {
        CallbackWrapper wrapper = new CallbackWrapper(cb, true);
        m_callbacks.put(key, wrapper);
        DX_consoleDisplayRegisterFull(m_module, key, wrapper);
    }

    public void displayDeregister(String key)
    {
        // Deregisters natively before dropping the map entry, so the wrapper stays reachable while
        // native code may still call it.
        DX_consoleDisplayDeregister(m_module, key);
        m_callbacks.remove(key);
    }
}
