/*
 * Holds a file name and error id, the pair that OnEnd takes.
 */
package com.caldara.terminal.bookreader;

class OnEndArg {
	String FileName;
	int ErrID;
}
