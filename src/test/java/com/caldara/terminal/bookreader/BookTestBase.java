/*
 * Gives each reader test fresh temp folders for books and for java.io.tmpdir, a free port saved as
 * the zXserver setting, and a zBookPlayer built on a module holding a ZTtsSplit. A test writes its
 * books with book and then calls startServer, because setUp only picks the port. Every line
 * printed to System.out that starts with "zTts[" is stored in spoken. The Recorder keeps each
 * callback as one string, so tests can compare plain lists of strings.
 */
package com.caldara.terminal.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.zxterminal.background.ZModule;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import bookserver.BookServer;
import zz.tts.ZTtsSplit;

/**
 * Starts the book server stand-in on a folder of books, and records the listener's callbacks and
 * what the speech stand-in says.
 */
public abstract class BookTestBase {
	/**
	 * Turns each callback into one string; for example, OnStartReaderSection("tale",1,"It ran?")
	 * becomes "Start 1 It ran?", which drops the file name, while OnEnd keeps it.
	 */
	static class Recorder implements zServiceBookReaderCallBack{
		final List<String> events=new ArrayList<String>();
		public void OnNoPermission(){events.add("NoPermission");}
		public void OnSectionsReceive(String FileName){events.add("Receive "+FileName);}
		public void OnStartReaderSection(String FileName,int SectionId,String SayText){events.add("Start "+SectionId+" "+SayText);}
		public void OnEnd(String FileName,int ErrID){events.add("End "+FileName+" "+ErrID);}
	}
	/**
	 * Synchronized because the printing may happen on a thread other than the test's, while the
	 * test thread reads the list.
	 */
	final List<String> spoken=Collections.synchronizedList(new ArrayList<String>());
	final Recorder recorder=new Recorder();
	File books;
	int port;
	HttpServer server;
	zBookPlayer player;
	/**
	 * The real System.out, which the wrapper prints through and which tearDown puts back.
	 */
	private final PrintStream out=System.out;

	@Before
	public void setUp() throws Exception{
		books=Files.createTempDirectory("books").toFile();
		// zObject2 reads this property on every load and save, so a new folder per test keeps
		// saved objects from carrying over between tests.
		System.setProperty("java.io.tmpdir",Files.createTempDirectory("cache").toString());
		// Binding port 0 lets the OS pick a free port; the socket is closed so that the server can
		// bind the port later.
		try(ServerSocket s=new ServerSocket(0)){port=s.getLocalPort();}
		// zCommStation reads this setting on each send, so every request goes to this port; sends
		// made before startServer fail to connect.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("zXserver","http://localhost:"+port+"/").commit();
		System.setOut(new PrintStream(out,true){
			@Override
			public void println(String line){
				// Keeps the text after "]: ", so "zTts[default,50]: It ran?" gives "It ran?".
				if(line.startsWith("zTts[")) spoken.add(line.substring(line.indexOf("]: ")+3));
				super.println(line);
			}
		});
		ZModule module=new ZModule(RuntimeEnvironment.getApplication());
		// The resId 3-7 here matches the ids {3,7} that open passes.
		module.zGetState().zGetSystem().zPut("/ZPlugUser/ttsSplit?resType=xCh&resId=3-7",new ZTtsSplit());
		player=new zBookPlayer(module);
	}
	@After
	public void tearDown(){
		player.zclose();
		if(server!=null) server.stop(0);
		System.setOut(out);
	}
	/**
	 * Joins the lines with "\n" and leaves no trailing newline; mkdirs lets paths such as
	 * "tales/12-Tale" work.
	 */
	void book(String path,String... lines) throws Exception{
		File f=new File(books,path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(),String.join("\n",lines).getBytes(StandardCharsets.UTF_8));
	}
	void startServer() throws Exception{
		server=BookServer.zStart(books,port);
	}
	boolean open(String path){
		return player.zopen(new int[]{3,7},path,0,0,0,0,0,recorder);
	}
	/**
	 * Runs the main looper until condition holds, failing after ms.
	 */
	static void waitFor(BooleanSupplier condition,long ms) throws InterruptedException{
		// The deadline is checked after the condition, so with ms 0 the looper is still idled and
		// the condition tested once.
		long end=System.currentTimeMillis()+ms;
		while(true){
			// Runs the messages queued on the main looper, where the listener's calls come.
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.getAsBoolean()) return;
			assertTrue("timed out",System.currentTimeMillis()<end);
			Thread.sleep(20);
		}
	}
	/**
	 * Waits ms, runs the main looper, and checks that nothing more was said or called back.
	 */
	void assertQuietFor(long ms) throws InterruptedException{
		int said=spoken.size(),events=recorder.events.size();
		Thread.sleep(ms);
		// Idles the looper once so that pending callbacks land before the counts are compared.
		waitFor(()->true,0);
		assertEquals(said,spoken.size());
		assertEquals(events,recorder.events.size());
	}
	/**
	 * Keeps only the Start and End events and drops Receive and NoPermission.
	 */
	List<String> starts(Recorder r){
		List<String> rs=new ArrayList<String>();
		for(String e:r.events) if(e.startsWith("Start ")||e.startsWith("End ")) rs.add(e);
		return rs;
	}
}
