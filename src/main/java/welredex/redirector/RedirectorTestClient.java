package welredex.redirector;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;

//
// This client sends a request read from a file to the redirector and
// writes the raw response to an output file.
//
public class RedirectorTestClient
{

    public RedirectorTestClient()
    {
    }

    /**
     * Reads args[2] as the input (request) file and args[3] as the output (response) file, in the
     * order the usage message names them. With "default",
     * built-in values are used. If too few arguments are given, the message is printed and
     * indexing then throws, and the outer catch prints that exception.
     */
    public static void main(String args[])
    {
        
        BufferedInputStream     sock_in_stream        = null;
        OutputStream            sock_out_stream       = null;
       
        String destination_port = "";
        String dest = "";
        
        String in_file          = "";
        String out_file         = "";
        int i = 0;

        try
        {
            if( !(args[0]).equals( "default" ) && args.length < 4 )
            {
                System.out.println( "Missing command line parameters.  Required parameters are: \r\n <web-Server-address> <web-Server-port> <input-file-name> <output-file-name>" );
            }

            if( args[ 0 ].equals( "default" ) )
            {
                dest            = "172.31.142.210";     // name
                destination_port= "82";             // port
                in_file         = "d:\\redirector\\redirector_test_client.in";  // in file
                out_file        = "d:\\redirector\\redirector_test_client.out";  // out file
            }
            else
            {
                dest            = args[ 0 ];// name
                destination_port= args[ 1 ];// port
                in_file         = args[ 2 ];// in file
                out_file        = args[ 3 ];// out file
            }

            // convert string to integer
            int int_destination_port;
            
            try
            {
                // A port that is not a number falls back to 80.
                int_destination_port = Integer.parseInt( destination_port );
            }
            catch( Exception e )
            {
                int_destination_port = 80;
            }

            BufferedInputStream in = new BufferedInputStream( new FileInputStream( in_file ) );

            // create Socket
            Socket sock = new Socket( dest, int_destination_port );
            
            // This is always true, since the Socket constructor throws instead of returning null.
            if( sock != null )
            {
                sock_in_stream  = new BufferedInputStream( sock.getInputStream() );
                sock_out_stream = sock.getOutputStream();
            }

            //////////////////////////////////////////
            // read/write request to web server
            //////////////////////////////////////////
            System.out.println( "Attempting to read request from file..." );
            i = in.read();
            while( i >= 0 )
            {
                sock_out_stream.write( i );
                sock_out_stream.flush();
                System.err.print( "#" );
                i = in.read();
            }
            
            System.out.println( "\r\nAttempting to read response from web server..." );
            int read = 0;
            FileOutputStream out = new FileOutputStream( out_file );
            
            read = sock_in_stream.read();
            // Stops when the server closes the connection. It blocks while the server keeps the
            // connection open.
            while( read >= 0 )
            {
                out.write( read );
                out.flush();
                System.err.print( "." );
                read = sock_in_stream.read();
            }
            
            // Closing the socket also closes its streams, so the later close calls have nothing
            // left to release.
            sock.close();
            sock_in_stream.close();
            sock_out_stream.close();
            out.close();
            in.close();
       }
       catch( Exception exp )
       {
            System.out.println( "main() Exception thrown: " + exp );
       }
   }
}
