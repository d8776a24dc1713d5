package com.caldara.terminal.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one serialized object per class and name in a file in java.io.tmpdir (the app's cache
 * folder on Android).
 */
public class zObject2 {
	private static File zFile(Class<?> c,String name){
		return new File(System.getProperty("java.io.tmpdir"),c.getName()+(name!=null?"-"+name:"")+".obj");
	}
	/**
	 * Gives null when nothing readable is saved.
	 */
	public static Object zLoad(Class<?> c,String name){
		try(ObjectInputStream in=new ObjectInputStream(new FileInputStream(zFile(c,name)))){
			return in.readObject();
		}catch(Exception e){
			return null;
		}
	}
	public static void zSave(Object o,String name){
		try(ObjectOutputStream out=new ObjectOutputStream(new FileOutputStream(zFile(o.getClass(),name)))){
			out.writeObject(o);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
