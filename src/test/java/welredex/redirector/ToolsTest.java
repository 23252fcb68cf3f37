package welredex.redirector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * The command-line test client and the load generator, each against a server socket of the test's.
 */
public class ToolsTest
{
	// Held open and no longer accepting once its test ends, so the endless TestThread then waits
	// in connect instead of spinning on refused connections.
	static ServerSocket _test_host;

	// a client that stops short at a zero byte leaves both sides waiting
	@Test( timeout = 10000 )
	public void testClientCopiesTheWholeRawResponse() throws Exception
	{
		final byte[] request = "POST /iaws/x HTTP/1.0\r\nContent-Length: 3\r\n\r\na\0b".getBytes();
		final byte[] response = "HTTP/1.0 200 OK\r\nContent-Length: 3\r\n\r\nx\0y".getBytes();
		File in = File.createTempFile( "request", ".in" );
		File out = File.createTempFile( "response", ".out" );
		in.deleteOnExit();
		out.deleteOnExit();
		Files.write( in.toPath(), request );

		ExecutorService executor = Executors.newSingleThreadExecutor();
		try( ServerSocket listener = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) )
		{
			Future<byte[]> received = executor.submit( () ->
			{
				try( Socket sock = listener.accept() )
				{
					byte[] got = new byte[request.length];
					int n = 0;
					while( n < got.length )
					{
						n += sock.getInputStream().read( got, n, got.length - n );
					}
					sock.getOutputStream().write( response );
					return got;
				}
			} );
			RedirectorTestClient.main( new String[] { "127.0.0.1", "" + listener.getLocalPort(), in.getPath(), out.getPath() } );
			assertArrayEquals( request, received.get() );
		}
		finally
		{
			executor.shutdownNow();
		}
		assertArrayEquals( response, Files.readAllBytes( out.toPath() ) );
	}

	@Test
	public void testThreadSendsItsRequestToTestHost() throws Exception
	{
		_test_host = new ServerSocket( 80, 1, InetAddress.getLoopbackAddress() );
		TestThreads.TestThread thread = new TestThreads.TestThread( 0 );
		thread.setDaemon( true );
		thread.start();
		try( Socket sock = _test_host.accept() )
		{
			InputStream in = sock.getInputStream();
			assertEquals( "GET /iAWSredirector/iAWS/hello2.html HTTP/1.1\r\nhost: test-host.example\r\n\r\n",
					new String( in.readAllBytes() ) );
		}
	}
}
