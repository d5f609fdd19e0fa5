package Evsavia.Definitions;

/**
 * c_DX_Obj_MethodResultMessages is indexed by the e_DX_Obj_MethodResults_ value, so its order must
 * match (0 = "success", 3 = "undelivered"). A new result code needs a message at the same index,
 * or looking it up overruns the array.
 */
public class Objects {
	/**
	 * The type of object save operation: saved or not.
	 */
	public static final int
	/** There are 5 types of objects in Evsavia based on the save type of attached Database.
	 */
		e_DX_Obj_SaveType_unsaved     = 0,	/**< Unsaved object to Database*/
		e_DX_Obj_SaveType_cached      = 1,	/**< Cached object to Database */
		e_DX_Obj_SaveType_session     = 2,
		e_DX_Obj_SaveType_persistent = 3,
		e_DX_Obj_SaveType_nondeletable=4; 	/**< Non-deleteable object to Database */

	/**
	 * The possible methods calling results.
	 */
	public static final int
		e_DX_Obj_MethodResults_success       = 0,	/**< Success      */
		e_DX_Obj_MethodResults_timeout       = 1,	/**< Timeout      */
		e_DX_Obj_MethodResults_denied        = 2,	/**< Denied       */
		e_DX_Obj_MethodResults_undelivered   = 3;	/**< Undelivered  */

	/**
	 * The method result messages related to 'e_DX_Obj_MethodResults_'.
	 */
 	public static final String c_DX_Obj_MethodResultMessages[] = {
 			"success",
 	        "timeout",
 	        "denied",
 	        "undelivered"
 	};

}
