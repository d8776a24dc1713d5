/*
 * Keeps a book's sections, downloaded from a server in chunks, in an array that is saved between
 * sessions. The constructor restores a saved snapshot for the same path and then sends a first
 * request. A null mSections means the count is unknown, a null entry means that section is not
 * downloaded yet, and the leading run of non-null entries is the "ready" part. zSync asks for the
 * next chunk from the first gap. MyCommStation keeps one request in flight, fills the array from
 * each reply, keeps fetching until twenty sections are ready, and posts events to the listener
 * through mEventHandler. Array access and reply handling both lock this instance.
 */
package com.caldara.zpackage.book;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.os.PowerManager;

import com.caldara.terminal.io.ZHandler;
import com.caldara.terminal.io.zObject2;
import com.caldara.zpackage.base.zCommStation;

import java.io.Serializable;
import java.util.ArrayList;

public class zBooksGet {
	private zCommStation mCommStation=null;
	/**
	 * Once set, further sends are refused.
	 */
	private boolean IsClose=false;
	
	private zBookReaderEvent mBookReaderEvent=null;
	
	/**
	 * 0 means no version is known; a reply with a different version throws away the held sections.
	 */
	private long mVersion=0;
	private zSection []mSections=null;
	private int mModeSection=0,mModeReader=0,mModeAuthor=0,mModeTrans=0;
	private final Context mContext;
	private final String mPath;
	public zBooksGet(Context context,String path,int sectionid,int modeSection, int modeReader, int modeAuthor, int modeTrans){
		mContext=context;
		mModeSection=modeSection;
		mModeReader=modeReader;
		mModeAuthor=modeAuthor;
		mModeTrans=modeTrans;
		mPath=path;
		// The saved snapshot is used only when its path matches; an empty list leaves the count
		// unknown.
		zSectionsDown sd=(zSectionsDown)zObject2.zLoad(zSectionsDown.class, null);
		if(sd!=null&&mPath!=null&&mPath.equals(sd.mPath)){
			mVersion   =sd.mVersion;
			if(sd.mSections.size()>0){
				mSections=new zSection [sd.mSections.size()];
				for(int i=0;i<mSections.length;i++){
					mSections[i]=sd.mSections.get(i);
				}
			}
		}
		mCommStation=new MyCommStation(context);
		zSync(true,sectionid);
	}

	public void zSetBookReaderEvent(zBookReaderEvent event) {
		mBookReaderEvent=event;
	}
	public synchronized void zClose() {
		// Saved before release, so the next open of the same path starts with the cached sections.
		zObject2.zSave(new zSectionsDown(mPath,mVersion,mSections),null);
		IsClose=true;
		if(mCommStation!=null) {
			mCommStation.zRelease();
			mCommStation=null;
		}
		try{
			if(mWakeLock!=null){
				mWakeLock.release();
				mWakeLock=null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			if(mWifiLock!=null){
				mWifiLock.release();
				mWifiLock=null;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * A negative size gives an empty array; every entry starts null.
	 */
	private zSection [] zCreateSection(int size){
		size=size>=0?size:0;
		zSection [] tmp=new zSection[size];
		int i=size;
		while(--i>=0) tmp[i]=null;
		return tmp;
	}
	/**
	 * Counts only the leading non-null run, so [A, B, null, D] gives 2.
	 */
	public synchronized int zReadySections(){
		int r=0;
		if(mSections==null){
			r=0;
		}else{
			for(r=0;r<mSections.length;r++){
				if(mSections[r]==null) break;
			}
		}
		return r;
	}
	public synchronized String [] zGetReadySections(){
		String [] rs=null;
		if(mSections==null){
			rs=null;
		}else{
			int r;
			for(r=0;r<mSections.length;r++){
				if(mSections[r]==null) break;
			}
			rs=new String[r];
			while(--r>=0){
				rs[r]=mSections[r].mContent;
			}
		}
		return rs;
	}
	/**
	 * Returns null for an index outside the book. It throws while the count is unknown, and also
	 * for a section not yet downloaded, after asking for that section to be fetched.
	 */
	public synchronized String zSectionContent(int index) throws SectionNotReadyException{
		String rs=null;
		if(mSections==null){
			throw new SectionNotReadyException();
		}else{
			if(index>=mSections.length||index<0){
				rs=null;
			}else{
				if(mSections[index]!=null){
					rs=mSections[index].mContent;
				}else{
					zSetReader(index);
					throw new SectionNotReadyException();
				}
			}
		}
		return rs;
	}
	public synchronized int zSections() throws SectionNotReadyException{
		if(mSections==null){
			throw new SectionNotReadyException();
		}else{
			return mSections.length;
		}
	}
	private PowerManager.WakeLock mWakeLock=null;
	private WifiManager.WifiLock mWifiLock=null;
	/**
	 * A held lock is kept and set to reference counting; an unheld one is replaced. Each new wake
	 * lock has a ten-second timeout and comes with a new Wi-Fi lock that is kept until zClose.
	 */
	private void zWakeLock(){
		PowerManager pm=(PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		if(mWakeLock!=null){
			if(!mWakeLock.isHeld()){
				try{
					mWakeLock.release();
				}catch(Exception e){
					e.printStackTrace();
				}
				mWakeLock=null;
			}else{
				mWakeLock.setReferenceCounted(true);
			}
		}
		if(mWakeLock==null){
			mWakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
			mWakeLock.acquire(10000);

			WifiManager wifimanager=(WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			if(wifimanager!=null){
				try{
					if(mWifiLock!=null){
						mWifiLock.release();
					}
					mWifiLock=wifimanager.createWifiLock(getClass().getCanonicalName());
					mWifiLock.acquire();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Both branches sync, so any index with fewer than index+100 ready sections triggers a fetch.
	 * The wake lock is taken below index+25: with index 10 and 40 ready, a fetch is sent but no
	 * lock is taken.
	 */
	public void zSetReader(int index){
		if(index+MIN_SECTION_LEVEL_3>zReadySections()){
			zSync(false, index);
		}else if(index+MIN_SECTION_LEVEL_2>zReadySections()){
			zSync(false, index);
		}
		if(index+MIN_SECTION_LEVEL_1>zReadySections()){
			zWakeLock();
		}
	}

	private static final int MIN_SECTION_LEVEL_3=100;
	private static final int MIN_SECTION_LEVEL_2=50;
	private static final int MIN_SECTION_LEVEL_1=25;
	private static final int DEFAULT_SECTION_LENGTH_REQUEST=20;
	/**
	 * start is the first gap. size is what remains, capped at 20; it stays 5 when the count is
	 * unknown. When nothing remains, a forced call asks for 20 and any other call returns. size
	 * then grows to reach curindex: start 40 and curindex 70 give 31.
	 */
	public void zSync(boolean force,int curindex){
		if(mCommStation!=null){
			int start=zReadySections();
			int size=5,isize=0;
			try{
				isize=zSections();
				if(isize-start<=0){
					if(force){
						size=DEFAULT_SECTION_LENGTH_REQUEST;
					}else{
						return;
					}
				}else{
					size=isize-start;
				}
				if(size>DEFAULT_SECTION_LENGTH_REQUEST) size=DEFAULT_SECTION_LENGTH_REQUEST;
			}catch(SectionNotReadyException e){}
			if(start+size<=curindex){
				size=curindex-start+1;
			}
			// Built and sent under the lock so a request never interleaves with reply handling.
			synchronized(this){
				if(mCommStation!=null){
					zBooksRead_V2 pck=(zBooksRead_V2)mCommStation.zGetPackage();
					pck.zClientSetRequest(mPath, mVersion, start, size, mModeSection, mModeAuthor, mModeReader, mModeTrans);
					mCommStation.zSendPackage();
				}
			}
		}
	}
	public static class SectionNotReadyException extends Exception{
		private static final long serialVersionUID = 8341850067812421696L;	
	}
	private class MyCommStation extends zCommStation{
		
		public MyCommStation(Context context) {
			super(context, new zBooksRead_V2());
		}
		volatile boolean zIsSend=false;
		@Override
		public int zSendPackage() {
			// Returns -1 while a request is pending or after close.
			if(zIsSend||IsClose) return -1;
			zIsSend=true;
			return super.zSendPackage();
		}
		@Override
		protected void OnCallBack(int PackageID, int ErrId) {
			// On a transport error, clears the pending flag and resends at once with a forced
			// request.
			if(ErrId!=0){
				zIsSend=false;
				zSync(true,0);
				return;
			}
			synchronized(zBooksGet.this){
				int what;
				zBooksRead_V2 pck=(zBooksRead_V2)zGetPackage();
				String err=pck.zClientGetErrInfo();
				String [] read=null;
				// A server error empties the sections, resets the version and posts the matching
				// event; the version and count are still read from the same package.
				if(null!=err){
					mSections=zCreateSection(0);
					mVersion=0;
					if(err.equals("no file on server.")){//文件找不到
						mEventHandler.handler.sendEmptyMessage(zBookReaderEvent.EVENT_NO_BOOK);
					}else if(err.equals("no content.")){
						mEventHandler.handler.sendEmptyMessage(zBookReaderEvent.EVENT_NO_SECTION);
					}else if(err.equals("no permission.")){
						mEventHandler.handler.sendEmptyMessage(zBookReaderEvent.EVENT_NO_PERMISSION);
					}
				}
				long ver=pck.zClientGetVersion();
				if(0!=mVersion&&mVersion!=ver){
					what=zBookReaderEvent.EVENT_CONTENT_CHANGE;
					mSections=null;
				}else{
					what=zBookReaderEvent.EVENT_NEW;
				}
				mVersion=ver;
				int count=pck.zClientGetTotalCount();
				// A changed count reallocates the array and drops the sections already held.
				if(mSections==null||mSections.length!=count){
					mSections=zCreateSection(count);
				}
				int start=pck.zClientGetSectionStart();
				read=pck.zClientGetSection(start);
				if(read!=null){
					for(int i=0;i<read.length;i++){
						// Entries past the total count are ignored.
						if(start+i<mSections.length){
							mSections[start+i]=new zSection();
							mSections[start+i].mContent=read[i];
						}else{
							break;
						}
					}
				}
				mEventHandler.handler.sendEmptyMessage(what);
			}
			zIsSend=false;
			// Keeps fetching until twenty sections, or all of them, are ready.
			if(null!=mSections&&zReadySections()<DEFAULT_SECTION_LENGTH_REQUEST&&zReadySections()<mSections.length){
				zSync(false,0);//自动预加载下一段
			}
		}	
	}
	public static class zSection implements Serializable{
		private static final long serialVersionUID = 4570882780755659769L;
		String mContent=null;
	}
	public static class zSectionsDown implements Serializable{
		private static final long serialVersionUID = -8816693957844242358L;
		final ArrayList<zSection> mSections=new ArrayList<zSection>();
		final String mPath;
		final long mVersion;
		/**
		 * A null array is stored as an empty list, and null entries are kept in place.
		 */
		public zSectionsDown(String path,long version,zSection[] sections){
			mPath=path;
			mVersion=version;
			if(sections!=null){
				for(zSection it:sections) mSections.add(it);
			}
		}

	}
	public interface zBookReaderEvent{	
		public static final int EVENT_CONTENT_CHANGE=1;
		public static final int EVENT_NEW=2;
		public static final int EVENT_NO_PERMISSION=3;
		public static final int EVENT_NO_BOOK=4;//文件不存在
		public static final int EVENT_NO_SECTION=5;//段落为空 
		public void zOnBookReaderEvent(int event);
	}
	/**
	 * Passes msg.what to the listener as the event code.
	 */
	private ZHandler mEventHandler=new ZHandler(){
		@Override
		public void handleMessage(Message msg){
			if(mBookReaderEvent!=null) mBookReaderEvent.zOnBookReaderEvent(msg.what);
		}
	};
}
