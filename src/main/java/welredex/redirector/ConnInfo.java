package welredex.redirector;

import java.net.Socket;

/**
 * What connectToServer hands back to service(): the open connection to the chosen server and
 * that server's alias.
 */
public class ConnInfo
{
	Socket			socket;
	String			alias;
}
