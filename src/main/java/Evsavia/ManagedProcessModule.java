package Evsavia;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Owns one native managed process module, freed only by the finalizer.
 */
public class ManagedProcessModule implements AppModule
{
	Pointer m_module;

	public static native Pointer DX_getManagedProcessModule();
	public static native void DX_destroyManagedProcessModule(Pointer mod);

	/* Register the DLL JNI to allow agent calls */
	static
	{
		Native.register(Utils.loadPlatformLibrary("evsavia_mt.jnilib"));
	}

	/* Allows the C++ Managed Process Module to be destroyed as required */
	protected void finalize()
	{
		DX_destroyManagedProcessModule(m_module);
	}

	/* Construct a new managed process module */
	public ManagedProcessModule()
	{
		super();
		m_module = DX_getManagedProcessModule();
	}

	/* Implemented to return the internal native pointer */
    public Pointer getNative()
    {
        return m_module;
    }
}
