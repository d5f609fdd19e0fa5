package Evsavia;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.util.HashSet;

/**
 * Java owner of one native agent; every method forwards to the handle made in the constructor, and
 * subclasses override the protected hooks to react to native events.
 */
public class Agent
{
	/* Manage the native connections */
	private Pointer m_agent;
	private Memory m_networkId = null;
	private Memory m_name = null;

	/* Keep links to all protocols and modules in this agent */
	private HashSet<Protocol> m_protocols = new HashSet<Protocol>();
	/**
	 * Holding protocols and modules here keeps them reachable, so their finalizers cannot free
	 * native objects the agent still uses.
	 */
	private HashSet<AppModule> m_modules = new HashSet<AppModule>();

	/* Pull in the methods for managing agents */
	public static native Pointer DX_createNewAgent();
	public static native void DX_destroyAgent(Pointer agent);
	public static native void DX_Agent_setTimingInterval(Pointer agent, int interval);
	public static native void DX_Agent_setConnectFailedFunc(Pointer agent, IntCallbackFunc cb);
    public static native void DX_Agent_setPrereconnectFunc(Pointer agent, IntCallbackFunc cb);
    public static native void DX_Agent_setPostreconnectFunc(Pointer agent, CallbackFunc cb);
    public static native void DX_Agent_setInitializeFunc(Pointer agent, CallbackFunc cb);
    public static native void DX_Agent_setTimingAction(Pointer agent, CallbackFunc cb);
    public static native void DX_Agent_setShutdownFunc(Pointer agent, CallbackFunc cb);
    public static native void DX_Agent_setUnknownDatasetHandler(Pointer agent, UnknownDatasetHandler handler);
    public static native void DX_Agent_setConnectionInfoHandler(Pointer agent, ConnectionInfoHandler handler);
    public static native void DX_Agent_setNetworkId(Pointer agent, Memory networkId);
	public static native void DX_Agent_setName(Pointer agent, Memory name);
	public static native int DX_Agent_addProtocol(Pointer agent, Pointer protocol);
	public static native void DX_Agent_removeProtocol(Pointer agent, Pointer protocol);
	public static native int DX_Agent_addAppModule(Pointer agent, Pointer module);
	public static native void DX_Agent_run(Pointer agent);
	public static native int DX_Agent_isRunning(Pointer agent);
	public static native void DX_Agent_update(Pointer agent, int elapsedSeconds);
	public static native void DX_Agent_init(Pointer agent);
	public static native void DX_Agent_close(Pointer agent);
	public static native void DX_Agent_stop(Pointer agent);
	public static native int DX_Client_connect(Pointer agent);
	public static native void DX_Client_reconnect(Pointer agent);
	public static native String DX_getTargetOs();

	/* Methods for Client reconnect */
	protected int connectFailed()
	{
		// Default value handed back to native code after a failed connect; override to return
		// another.
		return 1;
	}

	/**
	 * Runs before a reconnect; its int result goes straight back to the native caller.
	 */
	protected int prereconnect()
	{
		return 1;
	}

	protected void postreconnect()
	{

	}

	/* Method for Client initialize */
	protected void initialize()
	{

	}

	/* Method for Client timingAction */
	protected void timingAction()
	{
	    // default blank timing action
	}

	/* Method for Client shutdown */
	protected void shutdown()
	{

	}

	/* Method for Client unknownDataset */
	protected void handleUnknownDataset(ByteBuffer dataset)
	{

	}

	/* Method for Client connectionInfo */
	protected int handleConnectionInfo(String nodeId, int category, int connectionError)
	{
	    // This value is returned to the native caller; override to supply another.
	    return 1;
	}

	/* Callback interfaces */
	private static interface IntCallbackFunc extends com.sun.jna.Callback
	{
		public int callback(Pointer context);
	}

	private static interface CallbackFunc extends com.sun.jna.Callback
	{
		public void callback(Pointer context);
	}
	
	private static interface ConnectionInfoHandler extends com.sun.jna.Callback
	{
	    public int callback(Pointer context, String nodeId, int category, int connectionError);
	}
	
	private static interface UnknownDatasetHandler extends com.sun.jna.Callback
	{
	    public void callback(Pointer context, Pointer bufferStruct);
	}

	/* Store the callback objects locally to prevent garbage collection */
	private IntCallbackFunc m_connectFailedFunc = new IntCallbackFunc()
	{
		public int callback(Pointer context)
		{
			return connectFailed();
		}
	};
	private IntCallbackFunc m_prereconnectFunc = new IntCallbackFunc()
	{
		public int callback(Pointer context)
		{
			return prereconnect();
		}
	};
	private CallbackFunc m_postreconnectFunc = new CallbackFunc()
	{
		public void callback(Pointer context)
		{
			postreconnect();
		}
	};
	private CallbackFunc m_initializeFunc = new CallbackFunc()
	{
		public void callback(Pointer context)
		{
			initialize();
		}
	};
	private CallbackFunc m_timingAction = new CallbackFunc()
    {
        public void callback(Pointer context)
        {
            timingAction();
        }
    };
	private CallbackFunc m_shutdownFunc = new CallbackFunc()
	{
		public void callback(Pointer context)
		{
			shutdown();
		}
	};
	private UnknownDatasetHandler m_unknownDatasetHandler = new UnknownDatasetHandler()
	{
	    public void callback(Pointer context, Pointer buffer)
	    {
	        // The first int of the native buffer holds the size; the dataset follows it.
	        int size = buffer.getInt(0);
            ByteBuffer bytes = buffer.getByteBuffer(4, size);
	        handleUnknownDataset(bytes);
	    }
	};
	private ConnectionInfoHandler m_connectionInfoHandler = new ConnectionInfoHandler()
	{
	    public int callback(Pointer context, String nodeId, int category, int connectionError)
	    {
	        return handleConnectionInfo(nodeId, category, connectionError);
	    }
	};

	/* Register the native plugin JNI to allow calling methods */
	static
	{
		// Native.register binds only this class's static natives, so each wrapper class repeats
		// the registration.
		Native.register(Utils.loadPlatformLibrary("evsavia_mt.jnilib"));
	}

	/* Allows the C++ Agent to be destroyed as required */
	protected void finalize()
	{
		// Runs only when the collector reclaims this agent; the protocols and modules in the sets
		// become collectable at the same time.
		DX_destroyAgent(m_agent);
	}

	/* Construct a new agent and assigns necessary callbacks */
	public Agent()
	{
		super();
		// Field initializers have already run, so every callback object passed below is non-null
		// and stays referenced by this agent.
		m_agent = DX_createNewAgent();
		DX_Agent_setConnectFailedFunc(m_agent, m_connectFailedFunc);
		DX_Agent_setPrereconnectFunc(m_agent, m_prereconnectFunc);
		DX_Agent_setPostreconnectFunc(m_agent, m_postreconnectFunc);
		DX_Agent_setInitializeFunc(m_agent, m_initializeFunc);
		DX_Agent_setTimingAction(m_agent, m_timingAction);
		DX_Agent_setShutdownFunc(m_agent, m_shutdownFunc);
		DX_Agent_setUnknownDatasetHandler(m_agent, m_unknownDatasetHandler);
		DX_Agent_setConnectionInfoHandler(m_agent, m_connectionInfoHandler);
	}

	/* For delegation to the Agent methods */
	public void setTimingInterval(int interval)
	{
		DX_Agent_setTimingInterval(m_agent, interval);
	}

	/* Set the network id used by this agent */
	public void setNetworkId(String networkId)
    {
        // The encoded bytes plus the terminator, as setString writes them; the field keeps
        // the memory alive while the native agent holds it.
        m_networkId = new Memory(Native.toByteArray(networkId).length);
        m_networkId.setString(0, networkId);
		DX_Agent_setNetworkId(m_agent, m_networkId);
	}

    /* Set the name */
	public void setName(String name)
	{
	    // Same sizing as the network id; the previous buffer is dropped on each call.
	    m_name = new Memory(Native.toByteArray(name).length);
	    m_name.setString(0, name);
		DX_Agent_setName(m_agent, m_name);
	}

	/* Add a protocol to this agent's protocol set */
	public void addProtocol(Protocol p)
	{
		// HashSet.add returns false for a protocol already present, so the native agent receives
		// each protocol once.
		if (m_protocols.add(p))
		{
			DX_Agent_addProtocol(m_agent, p.getNative());
		}
	}

	/* Remove a protocol from this agent's protocol set */
	public void removeProtocol(Protocol p)
	{
	    // The native removal runs even for a protocol never added; leaving the set lets it be
	    // finalized once the caller drops it.
	    m_protocols.remove(p);
	    DX_Agent_removeProtocol(m_agent, p.getNative());
	}

	/* Add an application module to this agent's modules set */
	public void addAppModule(AppModule m)
	{
		// Duplicate modules are ignored, as with protocols, and the set keeps each one alive.
		if (m_modules.add(m))
		{
			DX_Agent_addAppModule(m_agent, m.getNative());
		}
	}

	/* Run this agent */
	public void run()
	{
		DX_Agent_run(m_agent);
	}

	/* Stop this agent */
	public void stop()
	{
		DX_Agent_stop(m_agent);
	}

	/* Allow environment to define the connect call */
    public int manualConnect()
    {
	    // Returns the native connect result unchanged.
	    return DX_Client_connect(m_agent);
	}

	/* Allows environment to execute a reconnect on the underlying client */
	public void manualReconnect()
	{
		DX_Client_reconnect(m_agent);
	}
	
	/* Allow environment to define the init call */
	public void manualInit()
	{
	    DX_Agent_init(m_agent);
	}
	
	/* Allow environment to define the close call */
    public void manualClose()
    {
        DX_Agent_close(m_agent);
    }

	/* Check if the Agent is running */
	public int isRunning()
	{
		return DX_Agent_isRunning(m_agent);
	}

	/* Manual update of the agent with the specified time */
	public void manualUpdate(int elapsedSeconds)
	{
		// The elapsed time is forwarded as whole seconds.
		DX_Agent_update(m_agent, elapsedSeconds);
	}
}
