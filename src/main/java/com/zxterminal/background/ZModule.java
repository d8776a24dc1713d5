package com.zxterminal.background;

import android.content.Context;

import com.google.common.base.Optional;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A module of the app: its Context, and a state whose system holds objects by path.
 */
public class ZModule {
	private final Context mContext;
	private final ZState mState=new ZState();
	public ZModule(Context context){
		mContext=context;
	}
	public Context zGetContext(){return mContext;}
	public ZState zGetState(){return mState;}

	public static class ZState{
		private final ZSystem mSystem=new ZSystem();
		public ZSystem zGetSystem(){return mSystem;}
	}
	public static class ZSystem{
		private final ConcurrentHashMap<String,Object> mObjects=new ConcurrentHashMap<String,Object>();
		/**
		 * Registers obj at path, e.g. "/ZPlugUser/ttsSplit?resType=xCh&resId=3-7".
		 */
		public void zPut(String path,Object obj){
			mObjects.put(path,obj);
		}
		public Optional<Object> zAt(String path){
			return Optional.fromNullable(mObjects.get(path));
		}
	}
}
