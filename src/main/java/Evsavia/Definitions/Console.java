package Evsavia.Definitions;

/**
 * Values rise from mustPrint (0) to trace (6) as messages become less severe and more verbose.
 */
public class Console {
	/** Console message types */
	public static final int
		e_dx_ConsoleMsgType_mustPrint = 0,	/**< Message must always print */
		e_dx_ConsoleMsgType_fatal     = 1,	/**< Fatal messages */
		e_dx_ConsoleMsgType_error     = 2,	/**< Errors */
		e_dx_ConsoleMsgType_warning   = 3,	/**< Warnings */
		e_dx_ConsoleMsgType_info      = 4,	/**< Basic information */
		e_dx_ConsoleMsgType_debug     = 5,	/**< Debugging only */
		e_dx_ConsoleMsgType_trace     = 6;  /**< Trace level messages */
}
