package com.tts;

import android.content.Context;

import zz.tts.ZTtsSplit;

/**
 * Stand-in for the speech engine: synthesizes no sound; it prints each sentence with the voice and
 * speed, then has the PCM out wait as long as speaking it would take (20 ms a character at speed
 * 50, half that at 100).
 */
public class zTtsManager {
	private final zTtsPcmOutHardWare mPcmOut;
	private final ZTtsSplit mSplit;
	private volatile String mRole="default";
	private volatile int mSpeed=50;
	private volatile int mStops=0;
	private volatile boolean mPause=false,mClose=false;
	public zTtsManager(Context context,zTtsPcmOutHardWare pcmOut,int mode,ZTtsSplit split){
		mPcmOut=pcmOut;
		mSplit=split;
	}
	/**
	 * Returns once the text is spoken, stopped or the manager closed.
	 */
	public void zTtsSayText(String text){
		if(text==null||text.length()==0) return;
		int stop=mStops;
		for(String sentence:mSplit!=null?mSplit.zSplit(text):new String[]{text}){
			if(!zHold(stop)) return;
			System.out.println("zTts["+mRole+","+mSpeed+"]: "+sentence);
			for(long ms=sentence.length()*1000L/mSpeed;ms>0;ms-=10){
				if(!zHold(stop)||!mPcmOut.zOut(10)) return;
			}
		}
	}
	/**
	 * Waits while paused; false once the text is stopped or the manager closed.
	 */
	private boolean zHold(int stop){
		while(mPause&&!mClose&&stop==mStops){
			if(!mPcmOut.zOut(10)) return false;
		}
		return !mClose&&stop==mStops;
	}
	public void zTtsStop(){
		mStops++;
	}
	public void zPause(){
		mPause=true;
	}
	public void zResume(){
		mPause=false;
	}
	public boolean zTtsSetRole(String role){
		if(role==null) return false;
		mRole=role;
		return true;
	}
	public boolean zTtsSetSpeed(int speed){
		if(speed<=0) return false;
		mSpeed=speed;
		return true;
	}
	public void zClose(){
		mClose=true;
	}
}
