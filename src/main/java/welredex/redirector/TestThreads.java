/*
 * Load driver that starts 50 threads, staggered by random delays. Each thread repeatedly opens a
 * socket to port 80, sends one minimal GET request and closes without reading a reply. The threads
 * loop forever, print any exception and retry at once with no pause.
 */
package welredex.redirector;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class TestThreads
{
    public TestThreads()
    {

    }

    public static void main( String[] args )
    {
        // An exception while starting stops any further threads from being created. Threads
        // already started keep running.
        try
        {
            for( int i = 0; i < NUM_THREADS; i++ )
            {
                // each delay is 0 to 999 ms
                Thread.sleep( (int) Math.floor( Math.random() * 1000 ) );
                new TestThread( i ).start();
            }
        }
        catch( Exception e )
        {
        }
    }

    public static final int NUM_THREADS = 50;

    public static class TestThread extends Thread
    {
        int  _id = 0;
        Socket _sock = null;

        TestThread( int id )
        {
            this._id = id;
        }

        public void run()
        {
            while( true )
            {
                try
                {
                    System.out.println( "Thread: " + _id + " is started..." );
                    System.out.println( "Thread: " + _id + " sending request.." );

                    InetAddress inetAddress = InetAddress.getByName( "test-host.example" );
                    _sock = new Socket( inetAddress, 80 );

                    OutputStream   output = _sock.getOutputStream();
                    
                    String request = "GET /iAWSredirector/iAWS/hello2.html HTTP/1.1\r\n";
                    String host_header = "host: test-host.example";
                    String crlf = "\r\n";

                    // Each char is cast to a byte, which keeps ASCII text as it is.
                    for( int i = 0; i < request.length(); i++ ) output.write( (byte) request.charAt( i ) );
                    output.flush();

                    for( int i = 0; i < host_header.length(); i++ ) output.write( (byte) host_header.charAt( i ) );
                    output.flush();

                    // The host header carries no line ending of its own. This first crlf ends it
                    // and the second ends the header block, so the host line is followed by
                    // \r\n\r\n.
                    for( int i = 0; i < crlf.length(); i++ ) output.write( (byte) crlf.charAt( i ) );
                    output.flush();

                    for( int i = 0; i < crlf.length(); i++ ) output.write( (byte) crlf.charAt( i ) );
                    output.flush();
                    _sock.close();
                }
                catch( Exception e )
                {
                    System.out.println( "Thread: " + _id + " Exception! " + e );
                }
            }
        }
    }
}
