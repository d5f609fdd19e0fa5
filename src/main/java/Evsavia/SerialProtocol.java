package Evsavia;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Owns one native serial protocol, its receive buffer and at most one open port.
 */
public class SerialProtocol implements Protocol
{
	public static native Pointer DX_Client_getSerialProtocol(Pointer recBuff, int size);
	public static native void DX_Client_destroySerialProtocol(Pointer protocolInstance);
	public static native void DX_Client_setSerialProtocolPort(Pointer p, Pointer port);
	public static native Pointer DX_serialOpen(String dev, int baud, int bytesize, int parity, int stopBits);
	public static native void DX_serialClose(Pointer port);
	
	Pointer m_protocol;
	Pointer m_port = null;
	Pointer m_receiveBuffer;

	/* Register the DLL JNI to allow agent calls */
	static
	{
		Native.register(Utils.loadPlatformLibrary("evsavia_mt.jnilib"));
	}

	/* Constructor to bind the native pointer from this Java object */
	public SerialProtocol(int recBuffSize)
	{
		super();
		// Kept in a field so the buffer of recBuffSize bytes stays allocated while the native
		// protocol uses it.
		m_receiveBuffer = new Memory(recBuffSize);
		m_protocol = DX_Client_getSerialProtocol(m_receiveBuffer, recBuffSize);
	}

	/* Allows the C++ SerialProtocol to be destroyed as required */
	protected void finalize()
	{
		// The protocol is destroyed before its port is closed, so it never holds a closed port
		// while alive.
		DX_Client_destroySerialProtocol(m_protocol);
		if (m_port != null)
		{
			DX_serialClose(m_port);
		}
	}

	/* Implemented to return the internal native pointer */
	public Pointer getNative()
	{
		return m_protocol;
	}

	/* Sets the port to open for serial binding */
    public void setPort(String dev, int baud, int bytesize, int parity, int stopBits)
    {
    	// Closing any earlier port first leaves at most one open port per instance.
    	if (m_port != null)
		{
			DX_serialClose(m_port);
		}
    	
        System.out.println("(Serial Protocol) Opening port " + dev + "...");
    	m_port = DX_serialOpen(dev, baud, bytesize, parity, stopBits);
        DX_Client_setSerialProtocolPort(m_protocol, m_port);
    }
}
