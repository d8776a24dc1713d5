package com.caldara.terminal.bookreader;

/**
 * The book reader as the app's screens drive it.
 */
public interface zServiceBookReader {
	int zSections();
	boolean zSetSection(int SectionID);
	void zclose();
	boolean zopen(int[] ids, String netpath, int startSection, int modeSection, int modeReader, int modeAuthor, int modeTrans, zServiceBookReaderCallBack callback);
	boolean zSetRole(String roleIds);
	boolean zSetSpeed(int speed);
	void zPause();
	void zAutoPlay();
	void zPlay();
}
