package Evsavia;

import com.sun.jna.NativeLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads a native library that ships as a classpath resource: the resource is copied to a
 * temporary file, which is then loaded.
 */
public class JarLoader
{
	public static NativeLibrary load(String name)
	{
		InputStream in = JarLoader.class.getClassLoader().getResourceAsStream(name);
		if (in == null)
		{
			throw new UnsatisfiedLinkError("Native library resource not found: " + name);
		}
		try
		{
			File file = File.createTempFile("evsavia", "-" + name);
			file.deleteOnExit();
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; )
				{
					out.write(buf, 0, n);
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			return NativeLibrary.getInstance(file.getAbsolutePath());
		}
		catch (IOException e)
		{
			throw new UnsatisfiedLinkError("Cannot extract native library " + name + ": " + e);
		}
	}
}
