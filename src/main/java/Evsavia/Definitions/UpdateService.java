package Evsavia.Definitions;

/**
 * Architecture and operating-system codes are separate sets that both start at 0, so a value means
 * nothing without its set. UpdateOS_none is 4, not the last entry: freertos follows at 5.
 */
public class UpdateService {
	/**
	 * The Update Service architectures.
	 */
	public static final int
		e_DX_US_Architectures_UpdateArch_x86            = 0,	/**< x86           */
		e_DX_US_Architectures_UpdateArch_arm_le         = 1,	/**< ARM Little-E  */
		e_DX_US_Architectures_UpdateArch_arm_be         = 2,	/**< ARM Big-E     */
		e_DX_US_Architectures_UpdateArch_x86_64         = 3;		/**< x86_64        */

	/**
	 * The Update Service operating systems.
	 */
	public static final int
		e_DX_US_OperatingSystems_UpdateOS_mswin         = 0,	/**< MS-Windows    */
		e_DX_US_OperatingSystems_UpdateOS_osx           = 1,	/**< OSX           */
		e_DX_US_OperatingSystems_UpdateOS_linux         = 2,	/**< Linux         */
		e_DX_US_OperatingSystems_UpdateOS_qnx           = 3,  /**< QNX           */
		e_DX_US_OperatingSystems_UpdateOS_none          = 4,  /**< No OS         */
		e_DX_US_OperatingSystems_UpdateOS_freertos      = 5;  /**< FreeRTOS      */
}
