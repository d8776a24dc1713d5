package zz.tts;

import java.util.ArrayList;

/**
 * Stand-in for the speech engine's sentence splitter: splits a text after each run of
 * sentence-ending punctuation, Chinese or Latin.
 */
public class ZTtsSplit {
	public String [] zSplit(String text){
		ArrayList<String> sentences=new ArrayList<String>();
		for(String s:text.split("(?<=[。！？；…!?;.])(?![。！？；…!?;.”\"])")){
			if(s.trim().length()>0) sentences.add(s.trim());
		}
		return sentences.toArray(new String[0]);
	}
}
