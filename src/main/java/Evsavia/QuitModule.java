package Evsavia;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Owns one native quit module; subclasses override onSuccess and onFailure to react to results.
 */
public class QuitModule implements AppModule
{
	Pointer m_module;

	public static native Pointer DX_getQuitModule();
	public static native void DX_destroyQuitModule(Pointer q);
	public static native void DX_QuitModule_setSuccessFunc(Pointer q, CallbackFunc cb);
	public static native void DX_QuitModule_setFailedFunc(Pointer q, CallbackFunc cb);
	public static native void DX_QuitModule_setTimeout(Pointer q, int timeout);
	public static native void DX_QuitModule_sendRequest(Pointer q, int groupId);

    private interface CallbackFunc extends com.sun.jna.Callback
    {
        public void callback(Pointer p);
    }

	/**
	 * Register the DLL JNI to allow agent calls.
	 */
	static
	{
		Native.register(Utils.loadPlatformLibrary("evsavia_mt.jnilib"));
	}

	/**
	 * Allows the C++ Quit Module to be destroyed as required.
	 */
	protected void finalize()
	{
		// Runs only on collection; the callback fields become unreachable with it.
		DX_destroyQuitModule(m_module);
	}

	/**
	 * Construct a new quit module and assigns necessary callbacks.
	 */
	public QuitModule()
	{
		super();
		m_module = DX_getQuitModule();
		// Field initializers run before this body even though the fields are declared below, so
		// both callbacks are already set.
		DX_QuitModule_setSuccessFunc(m_module, m_successFunc);
		DX_QuitModule_setFailedFunc(m_module, m_failedFunc);
	}

	/**
	 * To be overridden when we need to react to a successful quit request.
	 */
	protected void onSuccess()
	{
	    // default method for onSuccess
	}

	/**
	 * To be overridden when we need to react to a quit request failure.
	 */
	protected void onFailure()
	{
	    // default method for onFailure
	}

    /**
     * Implemented to return the internal native pointer.
     */
    public Pointer getNative()
    {
        return m_module;
    }

    /**
     * Set the amount of time to wait after sending a request to quit
     */
    public void setTimeout(int timeout)
    {
        DX_QuitModule_setTimeout(m_module, timeout);
    }

    /**
     * Sends a request to quit
     */
    public void sendRequest(int groupId)
    {
        DX_QuitModule_sendRequest(m_module, groupId);
    }

    /**
     * Callbacks to be registered as native onSuccess
     */
    private CallbackFunc m_successFunc = new CallbackFunc()
    {
        public void callback(Pointer context)
        {
            onSuccess();
        }
    };

    /**
     * Callbacks to be registered as native onFailure
     */
    private CallbackFunc m_failedFunc = new CallbackFunc()
    {
    	public void callback(Pointer context)
        {
            onFailure();
        }
    };
}
