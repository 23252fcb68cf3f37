package welredex.redirector;

/**
 * One back-end server of the config file: its host:port, its machine alias and whether it is up.
 * Request threads mark it down and HttpPingThread marks it up, so the flag is volatile.
 */
public class ConfigNode
{
	String				_route_url;
	volatile boolean	_server_up;
	String				_alias;

	// pKey, IAWS or ML, has already chosen the table that the node goes into
	public ConfigNode( String pKey, String pRouteURL, boolean pServerUp, String pAlias )
	{
		_route_url	= pRouteURL;
		_server_up	= pServerUp;
		_alias		= pAlias;
	}

	public String getRouteURL()
	{
		return _route_url;
	}

	public String getAlias()
	{
		return _alias;
	}

	public boolean isServerUp()
	{
		return _server_up;
	}

	public void setServerUp( boolean pServerUp )
	{
		_server_up = pServerUp;
	}

}
