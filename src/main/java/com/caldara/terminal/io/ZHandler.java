package com.caldara.terminal.io;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands each message sent to handler to handleMessage on the main looper, whatever thread built it.
 */
public class ZHandler {
	public final Handler handler=new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg){
			ZHandler.this.handleMessage(msg);
		}
	};
	public void handleMessage(Message msg){}
}
