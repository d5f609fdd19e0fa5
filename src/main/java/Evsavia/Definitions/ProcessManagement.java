package Evsavia.Definitions;

/**< Process Management Definitions */
public class ProcessManagement {

	/**
	 * Client start results.
	 */
	public static final int
		e_DX_PM_ClientStartResults_clientStartSuccess  = 0,	/// Client started successfully        
		e_DX_PM_ClientStartResults_clientStartTimeout  = 1,	/// Client timed out during startup    
		e_DX_PM_ClientStartResults_clientNotFound      = 2,	/// Client was not found               
		e_DX_PM_ClientStartResults_serverNotFound      = 3,	/// No Server was found                
		e_DX_PM_ClientStartResults_duplicateClient     = 4,	/// Client already exists in cluster   
		e_DX_PM_ClientStartResults_clientPending       = 5,	/// Client start is still pending      
		e_DX_PM_ClientStartResults_noGuardian          = 6;	/// No local guardian was available    
}
