package com.tts;

import android.content.Context;

/**
 * Stand-in for the audio device: it plays nothing and only takes the time that playing would.
 */
public class zTtsPcmOutHardWare {
	private volatile boolean mReleased=false;
	public zTtsPcmOutHardWare(Context context){}
	/**
	 * Waits ms as if playing; false once released.
	 */
	boolean zOut(long ms){
		try{
			Thread.sleep(ms);
		}catch(InterruptedException e){
			return false;
		}
		return !mReleased;
	}
	public void zRelease(){
		mReleased=true;
	}
}
