package Evsavia.Definitions;

/**
 * Request and quit-type values both start at 0, so a value needs its field.
 */
public class Quit {
	/**
	 * The quit request.
	 */
	public static final int
		e_dx_QuitRequest_request  = 0, 	/**< Request to Quit */
		e_dx_QuitRequest_response = 1;	/**< Response to a Quit request */

	/**
	 * The type of quit.
	 */
	public static final int
		e_dx_QuitType_standard   = 0, 
		e_dx_QuitType_noRecovery = 1, 
		e_dx_QuitType_all        = 2;

}
