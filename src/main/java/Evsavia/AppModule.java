/*
 * Common interface for modules whose native handle an agent can add.
 */
package Evsavia;

import com.sun.jna.Pointer;

public interface AppModule
{
	public Pointer getNative();
}
