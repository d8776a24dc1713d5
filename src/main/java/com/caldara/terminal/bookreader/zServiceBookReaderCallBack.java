package com.caldara.terminal.bookreader;

/**
 * The book reader's listener; each call comes on the main thread.
 */
public interface zServiceBookReaderCallBack {
	void OnNoPermission();
	void OnSectionsReceive(String FileName);
	void OnStartReaderSection(String FileName, int SectionId, String SayText);
	void OnEnd(String FileName, int ErrID);
}
