package Evsavia;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Wraps another protocol's native handle inside an encrypted native protocol.
 */
public class EncryptedProtocol implements Protocol
{
	public static native int DX_dtlsInitClient();
	public static native int DX_setCAFile(String caFile);
	public static native Pointer DX_Client_getEncryptedProtocol(Pointer protocol, String certFile, String keyFile);
	public static native void DX_Client_destroyEncryptedProtocol(Pointer protocol);

	/* Set CA file */
	public static void setCAFile(String caFile)
	{
		DX_setCAFile(caFile);
	}
	
	Pointer m_protocol;
	/**
	 * Held so the wrapped protocol is not finalized while the encrypted one uses its handle.
	 */
	Protocol m_wrapped;

    /* Register the DLL JNI to allow agent calls */
    static
    {
        Native.register(Utils.loadPlatformLibrary("evsavia_mt.jnilib"));
        // Runs once per class load, before any instance is built.
        DX_dtlsInitClient();
    }

    /* Constructor to bind the native pointer from this Java object */
    public EncryptedProtocol(Protocol wrapped, String certFile, String keyFile)
    {
        super();
        m_wrapped = wrapped;
        m_protocol = DX_Client_getEncryptedProtocol(m_wrapped.getNative(), certFile, keyFile);
    }

    /* Allows the C++ EncryptedProtocol to be destroyed as required */
    protected void finalize()
    {
        DX_Client_destroyEncryptedProtocol(m_protocol);
    }

    /* Implemented to return the internal native pointer */
    public Pointer getNative()
    {
        return m_protocol;
    }
}
