/*
 * Reads a book aloud by joining a section fetcher (MyBookReader) to a speech engine (zTts). zopen
 * builds both, and zPlay starts a SayThread that speaks the book name and then each downloaded
 * section in turn, advancing mCurSection. The thread reports each section start and the end of the
 * book to the callback through a handler. zSetSection hands a new position to the thread through
 * the volatile mWaitSetSection and stops the current speech. zopen must come before the other
 * calls, and zclose tears everything down so a later zopen can start fresh.
 */
package com.caldara.terminal.bookreader;

import android.content.Context;
import android.os.Message;

import com.tts.zTtsManager;
import com.tts.zTtsPcmOutHardWare;
import com.zxterminal.activity.i.R;
import com.zxterminal.background.ZModule;
import com.caldara.terminal.io.ZHandler;
import com.caldara.zpackage.book.zBooksGet;

import zz.tts.ZTtsSplit;

public class zBookPlayer implements zServiceBookReader{
	protected String mNetPath=null;
	private int mCurSection=0;
	/**
	 * -1 means no jump is pending; it is written by the caller's thread and read then reset by the
	 * say thread, hence volatile.
	 */
	private volatile int mWaitSetSection=-1;
	private MyBookReader mBookReader=null;
	private zServiceBookReaderCallBack mCallBack=null;

	private zTts mTts=null;
	private zTtsPcmOutHardWare mTtsPcmOutHardWare=null;
	
	private final ZModule mModule;
	private Context mContext=null;
	/**
	 * Spoken when a section stays unavailable for more than ten seconds; it is null when the
	 * module has no context.
	 */
	private final String mTextWhenNetBad;
	
	public zBookPlayer(ZModule module){
		mModule=module;
		mContext=mModule.zGetContext();
		if(mContext!=null){
			mTextWhenNetBad=mContext.getResources().getText(R.string.zXnet_read_bad).toString();
		}else{
			mTextWhenNetBad=null;
		}
	}
	/**
	 * Joins the ids with '-', so {3,7,12} gives "3-7-12"; a null or empty array gives "".
	 */
	private static String ids2String(int [] ids){
		String r="";
		if(ids!=null&&ids.length>0){
			for(int i:ids){
				if(r.length()>0){
					r+="-"+i;
				}else{
					r+=i;
				}
			}
		}
		return r;
	}
	@Override
	public int zSections(){
		if(mBookReader!=null) {
			try {
				return mBookReader.zSections();
			} catch (zBooksGet.SectionNotReadyException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public String[] zGetReadySections(){
		return mBookReader!=null?mBookReader.zGetReadySections():null;
	}
	public int zReadySections(){
		return mBookReader!=null?mBookReader.zReadySections():0;
	}

	public int zCurrentSection(){return mCurSection<0?0:mCurSection;}
	@Override
	public boolean zSetSection(int SectionID) {
		if(mBookReader!=null){
			int rs=zReadySections();
			if(SectionID<rs||rs>=zSections()){
				mWaitSetSection=SectionID;
			}else{
				mWaitSetSection=rs-1;
			}
			// Cuts off the section being spoken; the say loop picks up mWaitSetSection at the top
			// of its next pass.
			mTts.zTtsStop();
			return true;
		}
		return false;
	}
	/**
	 * Asks the reader to prefetch around a section without moving playback.
	 */
	public void zSetSectionForLook(int SectionID){
		if(mBookReader!=null){
			mBookReader.zSetReader(SectionID);
		}
	}
	@Override
	public void zclose() {
		mNetPath=null;
		mCurSection=0;
		mCallBack=null;
		if(mBookReader!=null) mBookReader.zClose();
		mBookReader=null;

		if(mTts!=null) mTts.zClose();
		mTts=null;
		if(mTtsPcmOutHardWare!=null) mTtsPcmOutHardWare.zRelease();
		mTtsPcmOutHardWare=null;
	}

	@Override
	public boolean zopen(int[] ids,
						 String netpath, int startSection, int modeSection, int modeReader, int modeAuthor, int modeTrans,
						 zServiceBookReaderCallBack callback) {
		if(mBookReader==null&&netpath!=null){
			zclose();
			mNetPath=netpath;
			mCurSection=startSection;
			mCallBack=callback;
			mBookReader=new MyBookReader(mContext,mNetPath,modeSection,modeReader,modeAuthor,modeTrans);
			mTtsPcmOutHardWare=new zTtsPcmOutHardWare(mContext);
			mTts=new zTts(ids,mContext,mTtsPcmOutHardWare);

			return true;
		}
		return false;
	}
	public void zSetCallBack(zServiceBookReaderCallBack callback){
		mCallBack=callback;
	}
	class MyBookReader extends zBooksGet implements zBooksGet.zBookReaderEvent{
		public MyBookReader(Context context,String path,int modeSection, int modeReader, int modeAuthor, int modeTrans) {
			super(context,path,mCurSection,modeSection, modeReader, modeAuthor, modeTrans);
			this.zSetBookReaderEvent(this);
		}
		ZHandler mCallBackHandler;
		@Override
		public void zOnBookReaderEvent(int event) {
			if(zBookReaderEvent.EVENT_NO_PERMISSION==event){
				mCallBackHandler=new ZHandler(){
					@Override
					public void handleMessage(Message msg){
						if(mCallBack!=null) mCallBack.OnNoPermission();
					}
				};
				mCallBackHandler.handler.sendEmptyMessage(0);
			}else if(zBookReaderEvent.EVENT_NEW==event){
				mCallBackHandler=new ZHandler(){
					@Override
					public void handleMessage(Message msg){
						if(mCallBack!=null) mCallBack.OnSectionsReceive(mNetPath);
					}
				};
				mCallBackHandler.handler.sendEmptyMessage(0);
			}
		}
	}
	class zTts extends zTtsManager{
		public zTts(int [] IDs,Context context, zTtsPcmOutHardWare pcmOut) {
			// The text splitter is looked up by a path carrying the joined ids; orNull passes null
			// when none is found.
			super(context, pcmOut, 0,
					(ZTtsSplit)mModule.zGetState().zGetSystem().zAt("/ZPlugUser/ttsSplit?resType=xCh&resId="+zBookPlayer.ids2String(IDs)).orNull());
		}

		@Override
		public void zClose(){
			super.zClose();
			mClose=true;
			if(mSayThread!=null) try{mSayThread.join();}catch(InterruptedException e){e.printStackTrace();}
			mSayThread=null;
		}

		private boolean mClose=false;
		
		private SayThread mSayThread=null;
		
		class SayThread extends Thread{
			private String mText=null;
			
			@Override
			public void run() {
				try{
					zRun();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			private static final long TimeOutMs=10000;
			/**
			 * Announces the book first, using the last path segment with any leading number and
			 * '-' removed. "x/12-Title" gives "Title", while "abc-Title" and "12-" are kept whole.
			 */
			private void zRun(){
				long ttime=System.currentTimeMillis();
                String name=null;
				if(mNetPath!=null){
					int iof=mNetPath.lastIndexOf("/");
					if(iof>=0){
						name=mNetPath.substring(iof+1);
					}
				}
				if(name!=null){
					int indexOf=name.indexOf('-');
					if(indexOf>0&&indexOf<name.length()-1){
						String sub=name.substring(0,indexOf);
						try {
							Integer.parseInt(sub);
							name=name.substring(indexOf+1);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
				if(name!=null){
					zTtsSayText(name);
				}
				// Ends when the reader is closed or this engine is closed.
				while(mBookReader!=null&&!mClose){
					if(mWaitSetSection>=0){
						mCurSection= mWaitSetSection;
						mWaitSetSection=-1;
					}
					try {
						mText=mBookReader.zSectionContent(mCurSection);
						ttime=System.currentTimeMillis();
					} catch (zBooksGet.SectionNotReadyException e) {
						mText=null;
						e.printStackTrace();
						if(System.currentTimeMillis()-ttime>TimeOutMs){
							ttime=System.currentTimeMillis();
							zTtsSayText(mTextWhenNetBad);
							continue;
						}
						try{
							sleep(100);
						}catch(InterruptedException e1){
							e1.printStackTrace();
						}
						continue;
					}
					// A null section means the index is past the last section, so OnEnd is posted
					// with error 0 and the thread ends.
					if(mText!=null){
						OnStartReaderSectionArg arg=new OnStartReaderSectionArg();
						arg.FileName=mNetPath;
						arg.SectionId=mCurSection;
						arg.SayText=mText;
						Message msg=new Message();
						msg.obj=arg;
						// Lets the reader fetch ahead of the section about to be spoken.
						if(mBookReader!=null) mBookReader.zSetReader(mCurSection);
						MyHandler.handler.sendMessage(msg);
						zTtsSayText(mText);
						mCurSection++;
					}else{
						OnEndArg arg=new OnEndArg();
						arg.FileName=mNetPath;
						arg.ErrID=0;
						Message msg=new Message();
						msg.obj=arg;
						MyHandler.handler.sendMessage(msg);
						break;
					}
				}
				mText=null;
			}
		}
		/**
		 * Runs callbacks on the handler's thread and drops messages when no callback is set.
		 */
		private ZHandler MyHandler=new ZHandler(){
			@Override
			public void handleMessage(Message msg){
				Object obj=msg.obj;
				if(obj!=null){
					if(mCallBack!=null){
						if(obj instanceof OnStartReaderSectionArg){
							OnStartReaderSectionArg arg=(OnStartReaderSectionArg)obj;
							mCallBack.OnStartReaderSection(arg.FileName, arg.SectionId, arg.SayText);
						}else if(obj instanceof OnEndArg){
							OnEndArg arg=(OnEndArg)obj;
							mCallBack.OnEnd(arg.FileName, arg.ErrID);
						}
					}
				}
			}
		};
		public void startRead(){
			// A thread that has ended is replaced, so zPlay after the end reads on from the current
			// section.
			if(!zIsRead()){
				mSayThread=new SayThread();
				mSayThread.start();
			}
		}
		public boolean zIsRead(){
			return mSayThread!=null&&mSayThread.isAlive();
		}
	}
	@Override
	public boolean zSetRole(String roleIds) {
		return mTts!=null?mTts.zTtsSetRole(roleIds):false;
	}
	@Override
	public boolean zSetSpeed(int speed){
		return mTts!=null?mTts.zTtsSetSpeed(speed):false;

	}
	@Override
	public void zPause() {
		if(mTts!=null) mTts.zPause();
	}

	@Override
	public void zAutoPlay() {
	}

	@Override
	public void zPlay() {
		// A live thread is resumed; otherwise a new one reads on from mCurSection.
		if(mTts!=null){
			if(mTts.zIsRead()){
				mTts.zResume();
			}else{
				mTts.startRead();
			}
		}
	}
}
