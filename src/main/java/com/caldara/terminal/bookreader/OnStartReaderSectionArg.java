/*
 * Holds a file name, section id and text, as OnStartReaderSection takes them.
 */
package com.caldara.terminal.bookreader;

class OnStartReaderSectionArg {
	String FileName;
	int SectionId;
	String SayText;
}
