/*
 * Pairs an address:port string with a time-stamp in seconds. updateInTime resets it to now, so
 * callers of the constructor should pass seconds too, or comparisons will not line up.
 */
package welredex.redirector;

import java.util.Date;

public class MLClientIdNode
{
	String			_address_port;
	long			_in_time;

	public MLClientIdNode( String pAddressPort, long pInTime )						
	{
		_address_port 	= pAddressPort;
		_in_time		= pInTime;
	}

	public String getAddressPort()
	{
		return _address_port;
	}

	public long getInTime()
	{
		return _in_time;
	}

	public void updateInTime() 
	{
		// ------------------------------------
		// refresh the time-stamp, in seconds
		// ------------------------------------
		_in_time = (new Date().getTime())/1000;
	} 

}
