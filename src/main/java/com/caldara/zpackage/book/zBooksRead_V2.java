package com.caldara.zpackage.book;

import com.caldara.zpackage.base.zPackage;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Asks the book server for sections [start, start+size) of a book. The reply is plain lines: the
 * error (empty when none), the version, the total count, the first section's index, then one
 * section a line.
 */
public class zBooksRead_V2 extends zPackage {
	private String mRequest="";
	private String mErrInfo=null;
	private long mVersion=0;
	private int mTotalCount=0,mSectionStart=0;
	private String [] mSections=null;

	public void zClientSetRequest(String path,long version,int start,int size,int modeSection,int modeAuthor,int modeReader,int modeTrans){
		try{
			mRequest="path="+URLEncoder.encode(path,"UTF-8")+"&version="+version+"&start="+start+"&size="+size
					+"&modeSection="+modeSection+"&modeAuthor="+modeAuthor+"&modeReader="+modeReader+"&modeTrans="+modeTrans;
		}catch(IOException e){
			throw new IllegalStateException(e);
		}
	}
	@Override
	protected String zClientGetRequest(){
		return mRequest;
	}
	@Override
	protected void zClientSetReply(BufferedReader reply) throws IOException{
		String err=reply.readLine();
		try{
			mVersion=Long.parseLong(reply.readLine());
			mTotalCount=Integer.parseInt(reply.readLine());
			mSectionStart=Integer.parseInt(reply.readLine());
		}catch(NumberFormatException e){
			throw new IOException("bad reply",e);
		}
		mErrInfo=err.length()>0?err:null;
		ArrayList<String> sections=new ArrayList<String>();
		for(String line;(line=reply.readLine())!=null;) sections.add(line);
		mSections=sections.toArray(new String[0]);
	}
	public String zClientGetErrInfo(){return mErrInfo;}
	public long zClientGetVersion(){return mVersion;}
	public int zClientGetTotalCount(){return mTotalCount;}
	public int zClientGetSectionStart(){return mSectionStart;}
	/**
	 * The received sections from book section start on, or null when start is outside them.
	 */
	public String [] zClientGetSection(int start){
		if(mSections==null||start<mSectionStart||start-mSectionStart>mSections.length) return null;
		return Arrays.copyOfRange(mSections,start-mSectionStart,mSections.length);
	}
}
