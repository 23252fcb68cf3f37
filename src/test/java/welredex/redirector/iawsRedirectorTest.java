/*
 * Runs the redirector servlet and Counter in embedded Jetty on a free port, in front of four
 * loopback back-ends named in a temporary config file: two in the IAWS table and two in the ML
 * table. Each test sends real HTTP requests and then checks both what the client got back and the
 * raw bytes each Backend recorded. Together they cover alternation between IAWS servers, session
 * and ML client stickiness, cookie rewriting, chunked bodies, failover with recovery by the ping
 * thread, and refused requests. @Before builds the back-ends and the server; @After stops every
 * Jetty server and closes the back-ends.
 */
package welredex.redirector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.log.StdErrLog;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Runs iawsRedirector and Counter in embedded Jetty, mapped as web.xml maps them, in front of
 * back-ends on loopback ports that record each raw request.
 */
public class iawsRedirectorTest
{
	// a request cut short leaves the back-end and the redirector waiting on each other
	@Rule
	public Timeout _timeout = Timeout.seconds( 20 );

	/**
	 * Listed in this order in the config; the asserts expect the first IAWS request of a test to
	 * go to iaws1 and the next to iaws2.
	 */
	Backend _iaws1;
	Backend _iaws2;
	Backend _ml1;
	Backend _ml2;
	List<Server> _servers = new ArrayList<Server>();
	/**
	 * Info messages of the servlet context's logger, where the servlets' log output arrives; tests
	 * search it for the ping and Counter lines.
	 */
	List<String> _logs = Collections.synchronizedList( new ArrayList<String>() );
	int _port;

	@Before
	public void start() throws Exception
	{
		_iaws1 = new Backend( "iaws1" );
		_iaws2 = new Backend( "iaws2" );
		_ml1 = new Backend( "ml1" );
		_ml2 = new Backend( "ml2" );
		File config = File.createTempFile( "redirector", ".config" );
		config.deleteOnExit();
		// SLEEP=1 is one second by the seconds rule RulesTest pins, which is well inside the
		// 10-second wait of the down-server test; REDIRECTOR_HOST and REDIRECTOR_PORT come back to
		// the back-end as the iAWS-Redirector-Addr-Port header.
		String text = "# test config\nIAWS=127.0.0.1:" + _iaws1._port + "\nIAWS=127.0.0.1:" + _iaws2._port
				+ "\nML=127.0.0.1:" + _ml1._port + "\nML=127.0.0.1:" + _ml2._port
				+ "\nSLEEP=1\nREDIRECTOR_HOST=redirector.example\nREDIRECTOR_PORT=8080\nML_CLIENT_TIMEOUT=600\nLOG_LEVEL=1\n";
		Files.write( config.toPath(), text.getBytes() );
		Server server = startServer( config.getPath() );
		_port = ( (ServerConnector) server.getConnectors()[0] ).getLocalPort();
	}

	@After
	public void stop() throws Exception
	{
		for( Server server : _servers )
		{
			server.stop();
		}
		for( Backend backend : new Backend[] { _iaws1, _iaws2, _ml1, _ml2 } )
		{
			backend.close();
		}
	}

	private Server startServer( String configFile ) throws Exception
	{
		Server server = new Server( 0 );
		_servers.add( server );
		ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
		context.setLogger( new StdErrLog( "redirector" )
		{
			public void info( String msg, Object... args )
			{
				_logs.add( msg );
			}
		} );
		ServletHolder holder = context.addServlet( iawsRedirector.class, "/iaws/*" );
		holder.setInitParameter( "ConfigFile", configFile );
		// A positive init order makes Jetty initialize the servlet inside server.start(), so an
		// unreadable config file makes startServer throw, which refusesWhatItCannotRoute relies
		// on.
		holder.setInitOrder( 1 );
		context.addServlet( holder, "/ml/*" );
		context.addServlet( holder, "/admin/*" );
		context.addServlet( Counter.class, "/counter" );
		server.setHandler( context );
		server.start();
		return server;
	}

	/**
	 * Headers come as name, value pairs. Without a body, nothing is sent until the caller asks for
	 * the response code or a stream, because HttpURLConnection connects lazily.
	 */
	private HttpURLConnection send( String method, String path, String body, String... headers ) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection) new URL( "http://127.0.0.1:" + _port + path ).openConnection();
		con.setRequestMethod( method );
		for( int i = 0; i < headers.length; i += 2 )
		{
			con.setRequestProperty( headers[i], headers[i + 1] );
		}
		if( body != null )
		{
			con.setDoOutput( true );
			OutputStream out = con.getOutputStream();
			out.write( body.getBytes() );
			out.close();
		}
		return con;
	}

	// the body of a successful answer: the name of the back-end that served it
	private String get( String path, String... headers ) throws IOException
	{
		HttpURLConnection con = send( "GET", path, null, headers );
		return new String( con.getInputStream().readAllBytes() );
	}

	@Test
	public void iawsRequestsAlternateAndComeBackWithAliasedCookie() throws Exception
	{
		HttpURLConnection con = send( "GET", "/iaws/app/page?q=1", null );
		assertEquals( 201, con.getResponseCode() );
		assertEquals( "iaws1", con.getHeaderField( "X-Backend" ).trim() );
		assertEquals( "iaws1", new String( con.getInputStream().readAllBytes() ) );
		// The back-end set JSESSIONID=x; Path=/app. The client instead sees @ and the server's
		// alias appended to the value, and the path set to the /iaws prefix plus the /ctx that the
		// back-end sent in iAWS-Redirector-ContextPath.
		Matcher cookie = Pattern.compile( "JSESSIONID=x@(\\d+);Path=/iaws/ctx$" ).matcher( con.getHeaderField( "Set-Cookie" ) );
		assertTrue( con.getHeaderField( "Set-Cookie" ), cookie.find() );

		String request = _iaws1._requests.get( 0 );
		assertTrue( request, request.startsWith( "GET /app/page?q=1 HTTP/1.1\r\n" ) );
		assertTrue( request, request.contains( "\r\niAWS-Redirector-Prefix: /iaws\r\n" ) );
		assertTrue( request, request.contains( "\r\niAWS-Redirector-Addr-Port: redirector.example:8080\r\n" ) );
		// The alias in the cookie is the same number that was sent to the back-end as
		// iAWS-Machine-Alias.
		assertTrue( request, request.contains( "\r\niAWS-Machine-Alias: " + cookie.group( 1 ) + "\r\n" ) );

		// a path that the container decodes goes on encoded
		assertEquals( "iaws2", get( "/iaws/app/my%20page%3F" ) );
		request = _iaws2._requests.get( 0 );
		assertTrue( request, request.startsWith( "GET /app/my%20page%3F HTTP/1.1\r\n" ) );

		// answers from a server that keeps the connection open unless told to close it: chunked with two
		// cookies, and empty
		con = send( "GET", "/iaws/chunked", null );
		assertEquals( "hello world", new String( con.getInputStream().readAllBytes() ) );
		List<String> cookies = new ArrayList<String>();
		for( String set_cookie : con.getHeaderFields().get( "Set-Cookie" ) )
		{
			cookies.add( set_cookie.trim() );
		}
		// Header order is not fixed, so the cookies are sorted before matching; this answer has no
		// context path header, so each path is just /iaws.
		Collections.sort( cookies );
		assertTrue( cookies.toString(), cookies.toString().matches( "\\[JSESSIONID=x@\\d+;Path=/iaws, theme=dark;Path=/iaws\\]" ) );
		// The back-end holds the connection open, so this would hang until the timeout unless the
		// answer is ended by its Content-Length of 0 rather than by end of stream.
		assertEquals( "", new String( send( "GET", "/iaws/empty", null ).getInputStream().readAllBytes() ) );
	}

	@Test
	public void iawsSessionSticksToItsServer() throws Exception
	{
		String set_cookie = send( "GET", "/iaws/app/page", null ).getHeaderField( "Set-Cookie" );
		// Taking the text from JSESSIONID= up to the first ';' gives JSESSIONID=x@N, the cookie as
		// a client would send it back.
		String session = set_cookie.substring( set_cookie.indexOf( "JSESSIONID=" ), set_cookie.indexOf( ';' ) );
		assertEquals( "iaws1", get( "/iaws/app/next", "Cookie", session ) );
		assertEquals( "iaws1", get( "/iaws/app/next", "Cookie", session + "; theme=dark" ) );

		String request = _iaws1._requests.get( 1 );
		// The alias is stripped before forwarding: the back-end sees JSESSIONID=x in the cookie
		// and ;jsessionid=x appended to the path.
		assertTrue( request, request.startsWith( "GET /app/next;jsessionid=x HTTP/1.1\r\n" ) );
		assertTrue( request, request.contains( "\r\nCookie: JSESSIONID=x\r\n" ) );
		request = _iaws1._requests.get( 2 );
		assertTrue( request, request.contains( "\r\nCookie: JSESSIONID=x; theme=dark\r\n" ) );
		// By alternation alone the first follow-up would have gone to iaws2.
		assertEquals( 0, _iaws2._requests.size() );
	}

	@Test
	public void requestBodiesReachTheBackendWhole() throws Exception
	{
		assertEquals( 201, send( "POST", "/iaws/form", "a=1&b=2" ).getResponseCode() );
		assertTrue( _iaws1._requests.get( 0 ).endsWith( "\r\n\r\na=1&b=2" ) );

		StringBuilder body = new StringBuilder();
		while( body.length() < 600 )
		{
			body.append( "0123456789" );
		}
		HttpURLConnection con = (HttpURLConnection) new URL( "http://127.0.0.1:" + _port + "/iaws/upload" ).openConnection();
		con.setRequestMethod( "POST" );
		con.setDoOutput( true );
		con.setChunkedStreamingMode( 100 );
		con.getOutputStream().write( body.toString().getBytes() );
		assertEquals( 201, con.getResponseCode() );
		String request = _iaws2._requests.get( 0 );
		assertTrue( request, request.contains( "\r\nTransfer-Encoding: chunked\r\n" ) );
		// The client sent 100-byte chunks, but the back-end receives them regrouped as 0x200 = 512
		// and 0x58 = 88 bytes, 600 in all, then the zero chunk.
		assertTrue( request, request.endsWith( "\r\n\r\n200\r\n" + body.substring( 0, 512 ) + "\r\n58\r\n" + body.substring( 512 ) + "\r\n0\r\n\r\n" ) );
	}

	@Test
	public void mlClientSticksByItsClientId() throws Exception
	{
		// The same ml-client-id reaches the same ML server each time; here the other id lands on
		// the other server.
		String first = get( "/ml/svc", "ml-client-id", "c1" );
		assertEquals( first, get( "/ml/svc", "ml-client-id", "c1" ) );
		assertEquals( first, get( "/ml/svc", "ml-client-id", "c1" ) );
		assertNotEquals( first, get( "/ml/svc", "ml-client-id", "c2" ) );

		// With no ml-client-id the answer is 400 and nothing is forwarded, so the back-ends saw
		// only the four earlier requests.
		assertEquals( 400, send( "GET", "/ml/svc", null ).getResponseCode() );
		assertEquals( 4, _ml1._requests.size() + _ml2._requests.size() );
	}

	@Test
	public void downServerIsPassedOverUntilPingMarksItUp() throws Exception
	{
		_iaws1.close();
		assertEquals( "iaws2", get( "/iaws/a" ) );
		assertEquals( "iaws2", get( "/iaws/a" ) );

		_iaws2.close();
		assertEquals( 504, send( "GET", "/iaws/a", null ).getResponseCode() );

		// Reopened on the same port, but only the ping thread marks it up again, so requests keep
		// getting 504 until it does: up to 40 tries 250 ms apart, 10 s in all.
		_iaws1.open( _iaws1._port );
		int status = 504;
		for( int i = 0; i < 40 && status == 504; i++ )
		{
			Thread.sleep( 250 );
			status = send( "GET", "/iaws/a", null ).getResponseCode();
		}
		assertEquals( 201, status );
		// Ping connections send no bytes and are not recorded, so this one request is the 201
		// above.
		assertEquals( 1, _iaws1._requests.size() );
		assertTrue( _logs.toString(), _logs.toString().contains( "HttpPingThread: server: 127.0.0.1:" + _iaws1._port + " is UP" ) );
	}

	@Test
	public void refusesWhatItCannotRoute() throws Exception
	{
		assertEquals( 400, send( "GET", "/iaws", null ).getResponseCode() );
		// The admin page is answered without forwarding anything to a back-end.
		assertEquals( 200, send( "GET", "/admin/servers", null, "ml-client-id", "c1" ).getResponseCode() );
		assertEquals( 0, _iaws1._requests.size() + _iaws2._requests.size() + _ml1._requests.size() + _ml2._requests.size() );
		try
		{
			startServer( "no-such-dir/redirector.config" );
			fail( "init accepted a config file that can't be read" );
		}
		catch( Exception e )
		{
			assertTrue( e.toString(), e.toString().contains( "Failed to read config file" ) );
		}
	}

	@Test
	public void counterLogsTheServerName() throws Exception
	{
		assertEquals( 200, send( "GET", "/counter", null ).getResponseCode() );
		assertTrue( _logs.toString(), _logs.toString().contains( "Counter Servlet: Server: 127.0.0.1" ) );
	}

	/**
	 * A back-end on a loopback port: it records each raw request and answers 201 with its own name
	 * as the body, a JSESSIONID cookie and the context path header; /chunked it answers with 200, a
	 * chunked body and two cookies, and /empty with 200 and Content-Length: 0. Like an HTTP/1.1
	 * server, it keeps the connection open unless the request says Connection: close.
	 */
	static class Backend implements Runnable
	{
		final String _name;
		final int _port;
		final List<String> _requests = Collections.synchronizedList( new ArrayList<String>() );
		ServerSocket _listener;
		Thread _acceptor;

		Backend( String name ) throws IOException
		{
			_name = name;
			_port = open( 0 );
		}

		int open( int port ) throws IOException
		{
			_listener = new ServerSocket();
			// Set before bind so that the port can be bound again right after close, as the
			// down-server test does.
			_listener.setReuseAddress( true );
			_listener.bind( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ) );
			_acceptor = new Thread( this );
			_acceptor.start();
			return _listener.getLocalPort();
		}

		// an accept under way can still take a connection after close(), so wait for it to end
		void close() throws Exception
		{
			_listener.close();
			_acceptor.join();
		}

		public void run()
		{
			// A local copy keeps this loop on the listener it was started for, even after open()
			// replaces _listener.
			ServerSocket listener = _listener;
			try
			{
				while( true )
				{
					Socket sock = listener.accept();
					// A thread for each connection, since one connection may be held open while
					// the redirector opens others.
					new Thread( () -> answer( sock ) ).start();
				}
			}
			catch( IOException e )
			{
				// closed
			}
		}

		void answer( Socket sock )
		{
			try( Socket s = sock )
			{
				InputStream in = s.getInputStream();
				StringBuilder raw = new StringBuilder();
				int c;
				// Completeness is checked before each read so the loop never blocks on a byte that
				// won't come; reading one byte at a time keeps raw to exactly one request.
				while( !complete( raw ) && ( c = in.read() ) >= 0 )
				{
					raw.append( (char) c );
				}
				// HttpPingThread connects and sends nothing
				if( raw.length() == 0 )
				{
					return;
				}
				_requests.add( raw.toString() );
				String answer = "HTTP/1.1 201 Created\r\nX-Backend: " + _name + "\r\niAWS-Redirector-ContextPath: /ctx\r\n"
						+ "Set-Cookie: JSESSIONID=x; Path=/app\r\nContent-Length: " + _name.length() + "\r\n\r\n" + _name;
				if( raw.indexOf( " /chunked " ) > 0 )
				{
					answer = "HTTP/1.1 200 OK\r\nSet-Cookie: JSESSIONID=x; Path=/app\r\nSet-Cookie: theme=dark; Path=/app\r\n"
							+ "Transfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n";
				}
				else if( raw.indexOf( " /empty " ) > 0 )
				{
					answer = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n";
				}
				s.getOutputStream().write( answer.getBytes() );
				// Holds the connection open by reading until end of stream, unless the recorded
				// request asked to close; raw is not updated here.
				while( raw.indexOf( "\r\nConnection: close\r\n" ) < 0 && in.read() >= 0 )
				{
				}
			}
			catch( IOException e )
			{
				// the redirector went away
			}
		}

		/**
		 * Header names are matched case-sensitively. For example, with the blank line found at
		 * index 100 and Content-Length: 7, the request is complete at 100 + 4 + 7 = 111 chars.
		 */
		static boolean complete( StringBuilder raw )
		{
			int end = raw.indexOf( "\r\n\r\n" );
			if( end < 0 )
			{
				return false;
			}
			String head = raw.substring( 0, end );
			if( head.contains( "Transfer-Encoding: chunked" ) )
			{
				return raw.toString().endsWith( "\r\n0\r\n\r\n" );
			}
			Matcher length = Pattern.compile( "Content-Length: (\\d+)" ).matcher( head );
			return raw.length() >= end + 4 + ( length.find() ? Integer.parseInt( length.group( 1 ) ) : 0 );
		}
	}
}
