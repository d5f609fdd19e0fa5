package Evsavia;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Owns one native local protocol; the setters act on the handle made in the constructor.
 */
public class LocalProtocol implements Protocol
{
	public static native Pointer DX_Client_getLocalProtocol();
	public static native void DX_Client_destroyLocalProtocol(Pointer protocolInstance);
	/**
	 * The port uses the same signed 16-bit pattern as other short ports.
	 */
	public static native void DX_Client_setLocalProtocolTcpPort(Pointer p, short port);
	public static native void DX_Client_setLocalProtocolSharedMemorySize(Pointer p, int size);
	
	Pointer m_protocol;

	/* Register the DLL JNI to allow agent calls */
	static
	{
		Native.register(Utils.loadPlatformLibrary("evsavia_mt.jnilib"));
	}

	/* Common constructor to bind the native pointer from this Java object */
	public LocalProtocol()
	{
		super();
		m_protocol = DX_Client_getLocalProtocol();
	}

	/* Allows the C++ LocalProtocol to be destroyed as required */
	protected void finalize()
	{
		DX_Client_destroyLocalProtocol(m_protocol);
	}

	/* Implemented to return the internal native pointer */
	public Pointer getNative()
	{
		return m_protocol;
	}

	/* Set the TCP port */
    public void setTcpPort(short port)
    {
        DX_Client_setLocalProtocolTcpPort(m_protocol, port);
    }

    /* Set the size for the shared memory location */
    public void setSharedMemorySize(int bytes)
    {
        // Size is in bytes and passed unchanged.
        DX_Client_setLocalProtocolSharedMemorySize(m_protocol, bytes);
    }
}
