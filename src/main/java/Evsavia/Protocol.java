/*
 * Common interface for protocols whose native handle an agent can add.
 */
package Evsavia;

import com.sun.jna.Pointer;

public interface Protocol
{
	public Pointer getNative();
}
