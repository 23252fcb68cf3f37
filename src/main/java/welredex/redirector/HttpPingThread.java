/*
 * Background thread that, after each sleep, walks both server tables and tries to open an HTTP
 * connection to every ConfigNode marked down, marking it up when the connection opens. It only
 * ever sets nodes up. It works on the same Vectors the caller passed in, so a node that other code
 * marks down is retried on the next pass. The loop ends, and with it the thread, only when an
 * exception escapes a pass, such as an interrupt during sleep.
 */
package welredex.redirector;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

//
// HttpPingThread
//
public class HttpPingThread extends Thread
{
    long _sleep_millis;
    Vector _iAWS_table = null;
    Vector _ML_table = null;
    ServletLog _log = null;
    
    HttpPingThread( long pSleep_millis, Vector pML_table, Vector piAWS_table, ServletLog log )
    {
        _sleep_millis   = pSleep_millis;
        _iAWS_table     = piAWS_table;
        _ML_table       = pML_table;
        _log            = log;
    }
    
    public void run()
    {
        int i = 0;
        
        ConfigNode node = null;
        ConfigNode mlNode = null;
        
        URL url = null;
        URLConnection con = null;

        // size() is read again for each index on every pass, so entries added between passes are
        // checked.
        while( true )
        {
            try
            {
                // Sleeping first means the first check comes one full interval after start. An
                // interrupt here goes to the outer catch and stops the thread.
                Thread.sleep( _sleep_millis );
                // Loop thru servers' table and make a connection to each server that is DOWN
                node = null;
                for( i = 0; i < _iAWS_table.size(); i++ )
                {
                    try
                    {
                        node = ( ConfigNode ) _iAWS_table.elementAt( i );
                        
                        if( node.isServerUp() == false )
                        {
                            // Try reaching server
                            url = new URL( addHttpProtocol( node.getRouteURL() ) );
                            con = url.openConnection();
                            // Success means only that the connection could be opened. No response
                            // status is read, so a server answering with an error code still
                            // counts as up.
                            con.connect();
                            ( ( HttpURLConnection ) con ).disconnect();

                            // If connected, then change server's status to UP
                            node.setServerUp( true );
                            ServletLog.log( "HttpPingThread: server: " + node.getRouteURL() + " is UP, changing status to UP!", 1 ); 
                        }

                    }
                    catch ( MalformedURLException e )
                    {
                        // Per-node failures are logged at level 2 and the loop moves on to the
                        // next node, leaving this one down until the next pass.
                        ServletLog.log( "HttpPingThread: server: " + node.getRouteURL() + " MALFORMED URL!", 2 ); 
                        continue;
                    }
                    catch ( Exception e )
                    {
                        ServletLog.log( "HttpPingThread: server: " + node.getRouteURL() + " still DOWN!", 2 ); 
                        continue;
                    }
                }
                
                // Loop thru servers' table and make a connection to each server that is DOWN
                mlNode = null;
                // Same check as above, applied to the second table.
                for( i = 0; i < _ML_table.size(); i++ )
                {
                    try
                    {
                        mlNode = ( ConfigNode ) _ML_table.elementAt( i );
                        
                        if( mlNode.isServerUp() == false )
                        {
                            // Try reaching server
                            url = new URL( addHttpProtocol(mlNode.getRouteURL() ) );
                            con = url.openConnection();
                            con.connect();
                            ( ( HttpURLConnection ) con ).disconnect();

                            // If connected, then change server's status to UP
                            mlNode.setServerUp( true );
                            ServletLog.log( "HttpPingThread: server: " + mlNode.getRouteURL() + " is UP, changing status to UP!", 1 ); 
                        }
                    }
                    catch ( MalformedURLException e )
                    {
                        ServletLog.log( "HttpPingThread: server: " + mlNode.getRouteURL() + " MALFORMED URL!", 2 ); 
                        continue;
                    }
                    catch ( Exception e )
                    {
                        ServletLog.log( "HttpPingThread: server: " + mlNode.getRouteURL() + " still DOWN!", 2 ); 
                        continue;
                    }
                }
            }
            catch ( Exception e )
            {
               ServletLog.log( "HttpPingThread Error: " + e, 1 ); 
                break;
            }
        }
    }
    
    // ---------------------------------------------
    // add HTTP protocol annotation if not available
    // ---------------------------------------------
    public String addHttpProtocol( String pURLStr )
    {
		String httpStr = "http://";
		if( pURLStr.toUpperCase().startsWith( "HTTP://" ) || pURLStr.toUpperCase().startsWith( "HTTPS://" ) )
		{
			return( pURLStr );
		}
		else
		{
			return( httpStr + pURLStr );
		}
	}
    
    /**
     * Takes effect at the next sleep. A sleep already in progress keeps its old length.
     */
    public void setSleepMilliSec( int sleepMilliSec ) 
    {
        _sleep_millis = sleepMilliSec;
    }
}
