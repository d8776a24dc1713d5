package com.caldara.zpackage.base;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends its package to the book server (the setting zXserver) on a background thread, and calls
 * OnCallBack there once the reply is in the package, with ErrId 0, or not 0 when the send failed.
 */
public class zCommStation {
	public static final String SERVER_KEY="zXserver";
	public static final String SERVER_DEFAULT="http://localhost:8730/";
	private final Context mContext;
	private final zPackage mPackage;
	private final ExecutorService mSender=Executors.newSingleThreadExecutor();
	private final AtomicInteger mPackageIds=new AtomicInteger();
	public zCommStation(Context context,zPackage pck){
		mContext=context;
		mPackage=pck;
	}
	public zPackage zGetPackage(){
		return mPackage;
	}
	/**
	 * Returns at once the number that OnCallBack will be called with, or -1 after zRelease.
	 */
	public int zSendPackage(){
		final int id=mPackageIds.getAndIncrement();
		final String url=PreferenceManager.getDefaultSharedPreferences(mContext).getString(SERVER_KEY,SERVER_DEFAULT)+"?"+mPackage.zClientGetRequest();
		try{
			mSender.execute(()->OnCallBack(id,zSend(url)));
		}catch(RejectedExecutionException e){
			return -1;
		}
		return id;
	}
	private int zSend(String url){
		try{
			HttpURLConnection con=(HttpURLConnection)new URL(url).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(10000);
			try(BufferedReader in=new BufferedReader(new InputStreamReader(con.getInputStream(),StandardCharsets.UTF_8))){
				mPackage.zClientSetReply(in);
			}
			return 0;
		}catch(Exception e){
			return 1;
		}
	}
	protected void OnCallBack(int PackageID,int ErrId){}
	public void zRelease(){
		mSender.shutdown();
	}
}
