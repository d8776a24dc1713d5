/*
 * Checks how the player and zBooksGet fetch sections and keep them. The tests cover fetching in
 * batches until at least twenty are ready, a reply held back while zBooksGet is locked, looking
 * ahead, reuse of the sections kept from an earlier open, server errors reaching the listener, and
 * a changed book being fetched again.
 */
package com.caldara.terminal.bookreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caldara.zpackage.book.zBooksGet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends BookTestBase {
	/**
	 * Writes lines "Section 0." up to "Section count-1.", so section i has a known text.
	 */
	private void numbered(String path,int count) throws Exception{
		String [] lines=new String[count];
		for(int i=0;i<count;i++) lines[i]="Section "+i+".";
		book(path,lines);
	}
	@Test
	public void opensAndFetchesUntilTwentyAreReady() throws Exception{
		numbered("long",30);
		startServer();
		assertTrue(open("long"));
		waitFor(()->recorder.events.contains("Receive long"),5000);
		assertEquals(30,player.zSections());
		waitFor(()->player.zReadySections()>=20,5000);
		// After 300 ms more, fewer than 30 must be ready, meaning fetching stopped once enough
		// were ready.
		Thread.sleep(300);
		int ready=player.zReadySections();
		assertTrue(ready<30);
		assertEquals(ready,player.zGetReadySections().length);
		assertEquals("Section 19.",player.zGetReadySections()[19]);
		// A second open while a book is open is expected to fail.
		assertFalse(open("long"));
	}
	@Test
	public void replyWaitsWhileTheSectionsAreRead() throws Exception{
		numbered("long",30);
		startServer();
		zBooksGet get=new zBooksGet(RuntimeEnvironment.getApplication(),"long",0,0,0,0,0);
		waitFor(()->get.zReadySections()>=20,5000);
		Thread.sleep(300);
		// Holds get's monitor across zSync, and the ready count must not change for 500 ms, so the
		// reply has to wait for the lock.
		synchronized(get){
			int ready=get.zReadySections();
			get.zSync(false,0);
			Thread.sleep(500);
			assertEquals(ready,get.zReadySections());
		}
		waitFor(()->get.zReadySections()==30,5000);
		get.zClose();
	}
	@Test
	public void lookAheadDownloadsUpToTheSection() throws Exception{
		numbered("long",80);
		startServer();
		open("long");
		waitFor(()->player.zReadySections()>=20,5000);
		// Expects sections past 60 to be fetched even though only about twenty were ready.
		player.zSetSectionForLook(60);
		waitFor(()->player.zReadySections()>60,5000);
	}
	@Test
	public void reopenUsesTheSavedSectionsOfTheSameBookOnly() throws Exception{
		book("tale","One.","Two.","Three.");
		book("other","Four.");
		startServer();
		open("tale");
		waitFor(()->player.zReadySections()==3,5000);
		player.zclose();
		// With no server running, the reopen must get its three sections from what the first open
		// kept.
		server.stop(0);
		server=null;
		open("tale");
		assertArrayEquals(new String[]{"One.","Two.","Three."},player.zGetReadySections());
		player.zclose();
		// A different book must start with none of tale's sections.
		open("other");
		assertEquals(0,player.zReadySections());
	}
	@Test
	public void serverErrorsReachTheListener() throws Exception{
		startServer();
		// A path that leaves the books folder is expected to give OnNoPermission.
		open("../outside");
		waitFor(()->recorder.events.contains("NoPermission"),5000);
		player.zclose();
		// A missing book gives Receive with zero sections, and playing it ends with error 0.
		open("missing");
		waitFor(()->recorder.events.contains("Receive missing"),5000);
		assertEquals(0,player.zSections());
		player.zPlay();
		waitFor(()->recorder.events.contains("End missing 0"),5000);
	}
	@Test
	public void changedBookIsFetchedAgain() throws Exception{
		book("tale","Old one.","Old two.");
		startServer();
		open("tale");
		waitFor(()->player.zReadySections()==2,5000);
		player.zclose();
		// New content changes the version the server reports, so the old kept sections must be
		// replaced.
		book("tale","New one.","New two.");
		open("tale");
		waitFor(()->player.zReadySections()==2&&player.zGetReadySections()[0].equals("New one."),5000);
	}
}
