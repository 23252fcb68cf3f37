/*
 * Stand-in for the iAWS and ML application servers that the redirector forwards to; it is not
 * part of the redirector. Start it as: java stubs/Backend.java NAME PORT
 * It serves each connection on a thread of its own and answers every request with 200 and a body
 * that names this server and repeats the request line, the headers and the body it received (a
 * chunked body decoded). A request without a JSESSIONID cookie gets a new random one.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

public class Backend
{
	public static void main( String[] args ) throws IOException
	{
		String name = args[0];
		ServerSocket server = new ServerSocket( Integer.parseInt( args[1] ) );
		System.out.println( "Backend " + name + " listening on port " + args[1] );
		while( true )
		{
			Socket sock = server.accept();
			new Thread( () -> serve( name, sock ) ).start();
		}
	}

	static void serve( String name, Socket sock )
	{
		try( Socket s = sock )
		{
			InputStream in = new BufferedInputStream( s.getInputStream() );
			String request_line = readLine( in );
			// HttpPingThread opens connections and sends nothing on them
			if( request_line == null )
			{
				return;
			}
			StringBuilder seen = new StringBuilder( request_line ).append( "\r\n" );
			int content_length = 0;
			boolean chunked = false;
			boolean has_session = false;
			String line;
			while( ( line = readLine( in ) ) != null && line.length() > 0 )
			{
				seen.append( line ).append( "\r\n" );
				String lower = line.toLowerCase();
				if( lower.startsWith( "content-length:" ) )
				{
					content_length = Integer.parseInt( line.substring( 15 ).trim() );
				}
				else if( lower.startsWith( "transfer-encoding:" ) && lower.contains( "chunked" ) )
				{
					chunked = true;
				}
				else if( lower.startsWith( "cookie:" ) && line.contains( "JSESSIONID=" ) )
				{
					has_session = true;
				}
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write( ( "Server " + name + " received:\r\n" + seen + "\r\n" ).getBytes() );
			if( chunked )
			{
				int size;
				while( ( size = Integer.parseInt( readLine( in ).split( ";" )[0].trim(), 16 ) ) > 0 )
				{
					body.write( in.readNBytes( size ) );
					readLine( in );
				}
				// trailer lines up to the empty line
				while( ( line = readLine( in ) ) != null && line.length() > 0 )
				{
				}
			}
			else
			{
				body.write( in.readNBytes( content_length ) );
			}

			String head = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.size()
					+ "\r\nConnection: close\r\n";
			if( !has_session )
			{
				head += "Set-Cookie: JSESSIONID=" + UUID.randomUUID().toString().replace( "-", "" ) + "; Path=/\r\n";
			}
			OutputStream out = s.getOutputStream();
			out.write( ( head + "\r\n" ).getBytes() );
			body.writeTo( out );
			out.flush();
			System.out.println( "Backend " + name + ": " + request_line );
		}
		catch( Exception e )
		{
			System.out.println( "Backend " + name + " Error: " + e );
		}
	}

	// one line without its CRLF, or null at the end of the stream
	static String readLine( InputStream in ) throws IOException
	{
		StringBuilder line = new StringBuilder();
		int c = in.read();
		if( c < 0 )
		{
			return null;
		}
		while( c >= 0 && c != '\n' )
		{
			if( c != '\r' )
			{
				line.append( (char) c );
			}
			c = in.read();
		}
		return line.toString();
	}
}
