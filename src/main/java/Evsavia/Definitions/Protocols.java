package Evsavia.Definitions;

/** Default IP values */
public class Protocols {
	/// The default local port to use for messages.
	public static final int c_DX_IP_defaultLocalPort          = 22000;
	/// The default multicast port.                               
	public static final int c_DX_IP_defaultMulticastPort      = 22001;
	/// The default multicast group.                              
	public static final String c_DX_IP_defaultMulticastGroup="239.0.1.2";
	/// The default multicast TTL.
	public static final int c_DX_IP_defaultMulticastTtl       = 2;
	/// The default connection timeout (in ms).                   
	public static final int c_DX_IP_defaultConnectionTimeout  = 1000;
	/// The default heartbeat interval (in ms).                   
	public static final int c_DX_IP_defaultHeartbeatInterval  = 400;

	/** Default TCP values */
	/// The default TCP port to use for messages.
	public static final int  c_DX_TCP_defaultTcpPort          = 21000;
	/// The default connection timeout (in ms).                   
	public static final int  c_DX_TCP_defaultConnectionTimeout= 1000;
	/// The default heartbeat interval (in ms).                   
	public static final int  c_DX_TCP_defaultHeartbeatInterval= 400;

	/** Default local values */
	/// The default local TCP port to use.
	public static final int c_DX_Local_defaultTcpPort         = 23000;
	/// The default data size.                         
	public static final int c_DX_Local_defaultDataSize        = 16*1024*1024;

	/** Default serial values */
	/// The default connection timeout (in ms).                   
	public static final int c_DX_Serial_defaultConnectionTimeout = 2000;
	/// The default heartbeat interval (in ms).                   
	public static final int c_DX_Serial_defaultHeartbeatInterval = 400;
}
