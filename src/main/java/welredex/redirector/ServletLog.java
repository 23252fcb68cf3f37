package welredex.redirector;

import javax.servlet.GenericServlet;

//
//  This class is here to log all servlet information logging in here.
//
//      level=0, no logging
//      otherwise a message is logged when its level is not above the configured level
//
public class ServletLog
{
    private static GenericServlet _gs;
    private static int _configLogLevel = 1;

    public static void setGenericServlet( GenericServlet gs )
    {
        _gs = gs;
    }
        
    /**
     * A message is dropped when the configured level is 0 or below the message's level. With level
     * 1 configured, level 2 messages are dropped. setGenericServlet must have been called before
     * any message passes this check.
     */
    public static synchronized void log( String s, int logLevel )
    {
        String msg = "*** " + s;

        if( ( _configLogLevel == 0 ) || ( _configLogLevel < logLevel ) )
        {
            return;
        }

        _gs.getServletContext().log( msg );
    }
    
    public static void setLogLevel( int level )
    {
        _configLogLevel = level;
    }

	
}
