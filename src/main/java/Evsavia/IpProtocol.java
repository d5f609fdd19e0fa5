package Evsavia;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Owns one native IP protocol; the setters act on the handle made in the constructor.
 */
public class IpProtocol implements Protocol
{
	public static native Pointer DX_Client_getIpProtocol();
	public static native void DX_Client_destroyIpProtocol(Pointer protocolInstance);
	/**
	 * Java short is signed; ports above 32767 pass as their 16-bit pattern, e.g. (short) 50000 is
	 * -15536.
	 */
	public static native void DX_Client_setIpProtocolLocalPort(Pointer p, short port);
	public static native void DX_Client_setIpProtocolMulticastPort(Pointer p, short port);
	public static native void DX_Client_setIpProtocolMulticastGroup(Pointer p, String group);
	
	Pointer m_protocol;

	/* Register the DLL JNI to allow agent calls */
	static
	{
		Native.register(Utils.loadPlatformLibrary("evsavia_mt.jnilib"));
	}

	/* Constructor to bind the native pointer from this Java object */
	public IpProtocol()
	{
		super();
		m_protocol = DX_Client_getIpProtocol();
	}

	/* Allows the C++ IpProtocol to be destroyed as required */
	protected void finalize()
	{
		// Runs only on collection, so an agent using this handle must keep the object reachable.
		DX_Client_destroyIpProtocol(m_protocol);
	}

	/* Implemented to return the internal native pointer */
	public Pointer getNative()
	{
		return m_protocol;
	}

	/* Set the local port */
    public void setLocalPort(short port)
    {
        DX_Client_setIpProtocolLocalPort(m_protocol, port);
    }

    /* Set the multicast port */
    public void setMulticastPort(short port)
    {
        DX_Client_setIpProtocolMulticastPort(m_protocol, port);
    }

    /* Set the target multicast group */
    public void setMulticastGroup(String group)
    {
        DX_Client_setIpProtocolMulticastGroup(m_protocol, group);
    }
}
