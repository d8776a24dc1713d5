package com.caldara.zpackage.base;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * A request to the book server and its reply, as a zCommStation sends and receives it.
 */
public abstract class zPackage {
	/**
	 * The request as a URL query, e.g. "path=tales%2F12-Tale&start=0".
	 */
	protected abstract String zClientGetRequest();
	/**
	 * Reads the reply; throws on one that it can't read.
	 */
	protected abstract void zClientSetReply(BufferedReader reply) throws IOException;
}
