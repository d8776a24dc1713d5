/*
 * Reads a book aloud through zBookPlayer from the server set in zXserver, printing each callback
 * as it arrives. It is meant for trying the player by hand and asserts nothing, so it passes
 * whenever nothing throws.
 */
package com.caldara.terminal.bookreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zxterminal.background.ZModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zz.tts.ZTtsSplit;

/**
 * Reads a book aloud from the book server, as the app's screens do:
 * mvn -B test -Dtest=ReadAloudExample -Dbook=tales/12-Tale [-DzXserver=http://localhost:8730/]
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudExample {
	@Test
	public void readAloud() throws Exception{
		Context context=RuntimeEnvironment.getApplication();
		// The setting is changed only when -DzXserver is given; otherwise whatever is stored
		// stays.
		if(System.getProperty("zXserver")!=null){
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("zXserver",System.getProperty("zXserver")).commit();
		}
		ZModule module=new ZModule(context);
		// Same path as in the tests, with resId 3-7 matching the ids {3,7} passed to zopen.
		module.zGetState().zGetSystem().zPut("/ZPlugUser/ttsSplit?resType=xCh&resId=3-7",new ZTtsSplit());
		zBookPlayer player=new zBookPlayer(module);
		// A one-element array lets the anonymous listener set the flag.
		final boolean [] end={false};
		player.zopen(new int[]{3,7},System.getProperty("book","tales/12-Tale"),0,0,0,0,0,new zServiceBookReaderCallBack(){
			public void OnNoPermission(){System.out.println("OnNoPermission");}
			public void OnSectionsReceive(String FileName){System.out.println("OnSectionsReceive "+FileName);}
			public void OnStartReaderSection(String FileName,int SectionId,String SayText){System.out.println("OnStartReaderSection "+SectionId+": "+SayText);}
			public void OnEnd(String FileName,int ErrID){System.out.println("OnEnd "+FileName+" "+ErrID);end[0]=true;}
		});
		player.zPlay();
		// Idles the main looper every 20 ms so that callbacks run, until OnEnd sets end[0] or 120
		// seconds pass; a timeout stops the loop without failing.
		for(long stop=System.currentTimeMillis()+120000;!end[0]&&System.currentTimeMillis()<stop;Thread.sleep(20)){
			shadowOf(Looper.getMainLooper()).idle();
		}
		player.zclose();
	}
}
