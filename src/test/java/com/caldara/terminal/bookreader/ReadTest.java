/*
 * Checks reading aloud with zBookPlayer against the book server in a temp folder. spoken records
 * each sentence the speech manager prints. The recorder shows which sections start and when
 * reading ends. The tests cover reading a whole book, pause and resume, jumping between sections,
 * role and speed, close, retrying after a network failure, and swapping the listener.
 */
package com.caldara.terminal.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zxterminal.activity.i.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReadTest extends BookTestBase {
	@Test
	public void readsTheTitleThenEachSection() throws Exception{
		// Section 0 is spoken as two sentences but gives a single Start event carrying the whole
		// line.
		book("tales/12-Tale","Once upon a time. A fox!","It ran?","The end.");
		startServer();
		open("tales/12-Tale");
		player.zPlay();
		waitFor(()->recorder.events.contains("End tales/12-Tale 0"),10000);
		// "Tale" is expected to be said before the first section.
		assertEquals(Arrays.asList("Tale","Once upon a time.","A fox!","It ran?","The end."),spoken);
		assertEquals(Arrays.asList("Start 0 Once upon a time. A fox!","Start 1 It ran?","Start 2 The end.","End tales/12-Tale 0"),starts(recorder));
		// After the end, zSetSection(1) and zPlay are expected to read again from section 1, which
		// appends events 4 to 6.
		assertTrue(player.zSetSection(1));
		player.zPlay();
		waitFor(()->starts(recorder).size()==7,10000);
		assertEquals(Arrays.asList("Start 1 It ran?","Start 2 The end.","End tales/12-Tale 0"),starts(recorder).subList(4,7));
	}
	@Test
	public void pauseHoldsAndPlayResumes() throws Exception{
		book("tale","The first section is read.","The second section is read.","The third.");
		startServer();
		open("tale");
		player.zPlay();
		waitFor(()->spoken.contains("The second section is read."),10000);
		player.zPause();
		// Nothing may be said or called back for 800 ms while paused.
		assertQuietFor(800);
		player.zPlay();
		waitFor(()->recorder.events.contains("End tale 0"),10000);
		// Each sentence appears once, so resuming must not repeat anything already spoken.
		assertEquals(Arrays.asList("The first section is read.","The second section is read.","The third."),spoken);
		assertEquals(Arrays.asList("Start 0 The first section is read.","Start 1 The second section is read.","Start 2 The third.","End tale 0"),starts(recorder));
	}
	@Test
	public void setSectionJumpsToItOrToTheLastReady() throws Exception{
		String [] lines=new String[60];
		// Each section has two sentences, so a jump can be seen cutting a section short.
		for(int i=0;i<lines.length;i++) lines[i]="Section "+i+" starts. Section "+i+" goes on.";
		book("long",lines);
		startServer();
		open("long");
		waitFor(()->player.zReadySections()==25,5000);
		// Stopping the server at exactly 25 ready sections keeps any more from arriving.
		server.stop(0);
		server=null;
		player.zPlay();
		waitFor(()->recorder.events.contains("Start 0 "+lines[0]),5000);
		assertTrue(player.zSetSection(3));
		waitFor(()->recorder.events.contains("Start 3 "+lines[3]),5000);
		assertEquals(3,player.zCurrentSection());
		// Section 50 is not ready, so the player is expected to jump to 24, the last ready one.
		player.zSetSection(50);
		waitFor(()->recorder.events.contains("Start 24 "+lines[24]),5000);
		assertEquals(Arrays.asList("Start 0 "+lines[0],"Start 3 "+lines[3],"Start 24 "+lines[24]),starts(recorder));
		// The second sentences of sections 0 and 3 must never be spoken, because each jump cuts
		// off the section being read.
		assertFalse(spoken.contains("Section 0 goes on."));
		assertFalse(spoken.contains("Section 3 goes on."));
	}
	@Test
	public void roleAndSpeedNeedAnOpenBook() throws Exception{
		// Both calls fail with no book open and succeed once open returns, even with no server or
		// book present.
		assertFalse(player.zSetRole("2"));
		assertFalse(player.zSetSpeed(80));
		open("tale");
		assertTrue(player.zSetRole("2"));
		assertTrue(player.zSetSpeed(80));
	}
	@Test
	public void closeStopsTheReading() throws Exception{
		book("tale","The first section is read.","The second section is read.");
		startServer();
		open("tale");
		player.zPlay();
		waitFor(()->spoken.contains("The first section is read."),10000);
		player.zclose();
		// After zclose, nothing may be said or called back for 1500 ms.
		assertQuietFor(1500);
	}
	@Test
	public void badNetworkIsSpokenAndSendsAreRetried() throws Exception{
		book("tale","One.");
		String bad=RuntimeEnvironment.getApplication().getString(R.string.zXnet_read_bad);
		// No server runs yet, so the failed fetch is expected to make the player say
		// zXnet_read_bad exactly once.
		open("tale");
		player.zPlay();
		waitFor(()->spoken.contains(bad),15000);
		assertEquals(Arrays.asList(bad),spoken);
		// Once the server starts, the retried send must let reading finish.
		startServer();
		waitFor(()->recorder.events.contains("End tale 0"),5000);
		assertEquals(Arrays.asList("Start 0 One.","End tale 0"),starts(recorder));
	}
	@Test
	public void newListenerGetsTheLaterCallbacks() throws Exception{
		book("tale","One.");
		startServer();
		open("tale");
		Recorder later=new Recorder();
		// The new listener must get every later Start and End, and the first one none of them.
		player.zSetCallBack(later);
		player.zPlay();
		waitFor(()->later.events.contains("End tale 0"),10000);
		assertEquals(Arrays.asList("Start 0 One.","End tale 0"),starts(later));
		assertTrue(starts(recorder).isEmpty());
	}
}
