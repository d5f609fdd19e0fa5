package Evsavia.Definitions;

public class Uuid {
	/**
	 * A UUID is three 4-byte ints, so c_DX_uuidSizeBytes is 3*4 = 12.
	 */
	public static final int 
		c_DX_uuidSize        = 3,	/**< The number of int types that make up a UUID */
		c_DX_uuidSizeBytes   = c_DX_uuidSize*4;	/**< The number of bytes that make up a UUID */
}
