/*
 * Tests three helpers without a running server: how the config file reader parses its keys and
 * sleep time, how the chunk encoder frames data, and how the output stream passes writes on while
 * logging a hex dump. Before each test, ServletLog is pointed at a stub servlet whose context is a
 * dynamic proxy, so every log line lands in _logs where the dump assertion can find it.
 */
package welredex.redirector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.GenericServlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the jobs rest on: reading the config file, chunking, and the dumping stream.
 */
public class RulesTest
{
	List<String> _logs = Collections.synchronizedList( new ArrayList<String>() );

	// ServletLog writes to a servlet's context log; this one keeps the lines
	@Before
	public void captureServletLog()
	{
		// Every call on the proxy, whatever the method, is taken as a log call: its first argument
		// is cast to String and stored.
		ServletContext context = (ServletContext) Proxy.newProxyInstance( getClass().getClassLoader(),
				new Class[] { ServletContext.class }, ( proxy, method, args ) ->
				{
					_logs.add( (String) args[0] );
					return null;
				} );
		ServletLog.setGenericServlet( new GenericServlet()
		{
			public void service( ServletRequest req, ServletResponse res )
			{
			}

			public ServletContext getServletContext()
			{
				return context;
			}
		} );
		ServletLog.setLogLevel( 2 );
	}

	@Test
	public void configFileReaderRules() throws Exception
	{
		File config = File.createTempFile( "redirector", ".config" );
		config.deleteOnExit();
		// The commented-out IAWS line must be skipped and SLEEP=five must leave the earlier 5 in
		// place, while IAWS_BACKUP goes second in the ML table, as the asserts below show.
		Files.write( config.toPath(), "# IAWS=127.0.0.1:1\nSLEEP=5\nSLEEP=five\nIAWS=127.0.0.1:2\nML=127.0.0.1:3\nIAWS_BACKUP=127.0.0.1:4\n".getBytes() );
		ConfigFileReader reader = new ConfigFileReader( config.getPath(), null );
		assertTrue( reader.readFile() );
		// SLEEP is read in seconds, so 5 becomes 5000 ms.
		assertEquals( 5000, reader.getThreadSleepMilliSec() );
		assertEquals( 1, reader.getIAWSTable().size() );
		assertEquals( "127.0.0.1:2", ( (ConfigNode) reader.getIAWSTable().get( 0 ) ).getRouteURL() );
		assertEquals( 2, reader.getMLTable().size() );
		assertEquals( "127.0.0.1:4", ( (ConfigNode) reader.getMLTable().get( 1 ) ).getRouteURL() );

		assertFalse( new ConfigFileReader( config.getPath() + ".missing", null ).readFile() );
	}

	@Test
	public void chunkEncoderRules()
	{
		byte[] letters = "abcdefghijklmnopqrstuvwxyz".getBytes();
		// The size line is hex, so 26 bytes give 1a, then CRLF, the data and CRLF.
		assertEquals( "1a\r\nabcdefghijklmnopqrstuvwxyz\r\n", new String( ChunkEncoder.createChunk( letters ) ) );
		assertEquals( "4\r\ndefg\r\n", new String( ChunkEncoder.createChunk( letters, 3, 4 ) ) );
		// Offset 3 plus length 24 is 27, past the 26 bytes, so no chunk is made.
		assertNull( ChunkEncoder.createChunk( letters, 3, 24 ) );
		assertNull( ChunkEncoder.createChunk( letters, 0, 26 ) );
		assertEquals( "0\r\n\r\n", ChunkEncoder.createLastChunk() );
	}

	@Test
	public void outputStreamPassesWritesOnAndDumpsThem()
	{
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		RedirectorOutputStream out = new RedirectorOutputStream( sink, null );
		out.write( 'A' );
		out.write( "BC".getBytes() );
		out.write( "xxDEFxx".getBytes(), 2, 3 );
		assertEquals( "ABCDEF", sink.toString() );
		// The dump counts offsets from the start of the written slice, so it shows 0000 though the
		// slice starts at index 2.
		assertTrue( _logs.toString(), _logs.contains( "*** 0000 44 45 46 DEF" ) );
	}
}
