package Evsavia;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.StringArray;
import com.sun.jna.Structure;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Owns one native process management module and starts or stops managed clients through it.
 */
public class ProcessManagementModule implements AppModule
{
	Pointer m_module;
	/**
	 * Keeps start wrappers reachable until native code reports a result; each wrapper removes
	 * itself after its single call. Synchronized, since a result can arrive on a native thread
	 * while another thread starts a client.
	 */
	Set<CallbackWrapper> m_callbacks = Collections.synchronizedSet(new HashSet<CallbackWrapper>());

	/**
	 * Field order and types must mirror the native result and parameter structures.
	 */
	@Structure.FieldOrder({"m_result", "m_managedUuid", "m_token"})
	public class StartResult extends Structure
	{
	    public int m_result;
	    public Uuid m_managedUuid;
	    public Pointer m_token;
	    
	    public StartResult()
	    {
	    	super();
	    }

	    public StartResult(Pointer p, int size)
	    {
	    	useMemory(p, size);
	    	this.read();
	    }
	};
	
	@Structure.FieldOrder({"m_startTimeout", "m_numDuplicates", "m_distribute", "m_targetServer", "m_path", "m_args", "m_numArgs", "m_token", "m_callback"})
	public class StartParams extends Structure
	{
	    public int m_startTimeout;
	    public int m_numDuplicates;
	    public boolean m_distribute;
	    public Uuid m_targetServer;
	    public String m_path;
	    public Pointer m_args;
	    public int m_numArgs;
	    public Pointer m_token;
	    public StartCallback m_callback;
	};

	public static native Pointer DX_getProcessManagementModule();
	public static native void DX_destroyProcessManagementModule(Pointer mod);
	public static native boolean DX_ProcessManagementModule_startClient(Pointer mod, StartParams params);
	public static native boolean DX_ProcessManagementModule_stopClient(Pointer mod, Uuid clientId);
	public static native boolean DX_ProcessManagementModule_stopClientInstance(Pointer mod, Uuid clientId, Uuid instanceId);

	private static interface StartCallback extends com.sun.jna.Callback
	{
		public void callback(Pointer managedStartResultParams);
	}
	
	private class CallbackWrapper implements StartCallback
	{
		private Callback m_callback;
		
		public CallbackWrapper(Callback cb)
		{
			m_callback = cb;
			// Registered here so the wrapper is already held before startClient passes it to
			// native code.
			m_callbacks.add(this);
		}
		
		public void callback(Pointer resultPtr)
		{
			StartResult result = new StartResult(resultPtr, 0);
	        try
	        {
	            // Any exception from the user callback is swallowed so the removal below always
	            // runs.
	            Utils.invoke(m_callback, result.m_result, result.m_managedUuid);
	        }
	        catch(Exception e) { }
	        
	        // Memory is managed by "this" so it'll be GC'ed when we remove it.
	        m_callbacks.remove(this);
		}
	}
	

	/* Register the DLL JNI to allow agent calls */
	static
	{
		Native.register(Utils.loadPlatformLibrary("evsavia_mt.jnilib"));
	}

	/* Common constructor to bind the native pointer from this Java object */
	public ProcessManagementModule()
	{
		super();
		m_module = DX_getProcessManagementModule();
	}

	/* Allows the C++ Process Management Module to be destroyed as required */
	protected void finalize()
	{
		DX_destroyProcessManagementModule(m_module);
	}

	/* Implemented to return the internal native pointer */
    public Pointer getNative()
    {
        return m_module;
    }

    /* Attempts to start a managed client */
    public boolean startClient(String path, String[] args, Callback cb)
    {
    	StartParams params = new StartParams();
    	
    	// Fixed defaults: one instance, distributed, no token.
    	params.m_startTimeout = 1000;
    	params.m_numDuplicates = 1;
    	params.m_distribute = true;
    	params.m_targetServer = new Uuid();
    	params.m_path = path;
    	// args must not be null, and m_numArgs must equal its entry count.
    	params.m_args = new StringArray(args);
	    params.m_numArgs = args.length;
	    params.m_token = null;
	    params.m_callback = new CallbackWrapper(cb);
	    
	    params.getPointer();
	    
        // params stays referenced for the whole call, so the argument strings remain valid during
        // it.
        return DX_ProcessManagementModule_startClient(m_module, params);
    }

    /* Attempts to stop a managed client */
    public boolean stopClient(Uuid id)
    {
        return DX_ProcessManagementModule_stopClient(m_module, id);
    }

    /* Attempts to stop a managed client instance */
    public boolean stopClientInstance(Uuid id, Uuid instanceId)
    {
        return DX_ProcessManagementModule_stopClientInstance(m_module, id, instanceId);
    }
}
