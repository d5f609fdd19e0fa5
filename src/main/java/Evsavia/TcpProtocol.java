package Evsavia;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Owns one native TCP protocol; targets are added through the constructed handle.
 */
public class TcpProtocol implements Protocol
{
	public static native Pointer DX_Client_getTcpProtocol();
	public static native void DX_Client_destroyTcpProtocol(Pointer protocolInstance);
	public static native void DX_Client_addTcpProtocolTarget(Pointer p, String target);
	
	Pointer m_protocol;

	/* Register the DLL JNI to allow agent calls */
	static
	{
		Native.register(Utils.loadPlatformLibrary("evsavia_mt.jnilib"));
	}

	/* Constructor to bind the native pointer from this Java object */
	public TcpProtocol()
	{
		super();
		m_protocol = DX_Client_getTcpProtocol();
	}

	/* Allows the C++ TcpProtocol to be destroyed as required */
	protected void finalize()
	{
		DX_Client_destroyTcpProtocol(m_protocol);
	}

	/* Implemented to return the internal native pointer */
	public Pointer getNative()
	{
		return m_protocol;
	}

	/* Add a target address and port to this instance */
    public void addTarget(String ipPort)
    {
        // Each call adds one more target; nothing here removes them.
        DX_Client_addTcpProtocolTarget(m_protocol, ipPort);
    }
}
