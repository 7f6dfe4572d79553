/*
 * Holds one lesson's MIDI assets in three ordered groups (simple, practice, test) and walks a
 * single index through them in that order. init resets the index and score, then reloads the
 * groups from the "lesson" asset folder, filtered by lesson number. getCurrentFile maps the index
 * onto a group and switches the app's piano mode: learn for the first two groups, free for tests.
 * getNextFile advances the index, and the position helpers compare it against the group
 * boundaries, so init must run before any of them.
 */
package com.jalritec.pianolearn.gui;

import android.content.Context;
import android.content.res.AssetManager;

import com.jalritec.pianolearn.FileUri;
import com.jalritec.pianolearn.MyApp;
import com.jalritec.pianolearn.PianoMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PianoLesson implements LearnProgress{
	/**
	 * Serves as both the asset folder name and the filename prefix that the lesson number follows.
	 */
	private static final String HEAD = "lesson";
	OnSqlChangedListener listener;
	/**
	 * Flat index over simplelist, plist and testlist taken as one sequence in that order.
	 */
	int learnId;
	long lessonId;

	/**
	 * Reset to 0 by init and summed by onTestRest.
	 */
	float percent;
	private List<FileUri> simplelist;
	private List<FileUri> plist;
	private List<FileUri> testlist;
	private static final String FOLDER = HEAD;
	private Context context;

	public PianoLesson(Context context) {
		this.context = context;
	}
	
	public List<FileUri> getTestlist() {
		return testlist;
	}

	public List<FileUri> getSimplelist() {
		return simplelist;
	}

	public List<FileUri> getPlist() {
		return plist;
	}

	public long getLearnId() {
		return learnId;
	}

	public long getLessonId() {
		return lessonId;
	}
	
	public void setPercent(float p){
		percent = p;
	}

	public void init(int type){
		learnId = 0;
		lessonId = type;
		percent = 0;
		loadAssetMidiFiles(type);
	}

	public FileUri getCurrentFile() {
		FileUri f;
		// Example with 2 simple, 3 practice and 1 test file: index 0–1 reads simplelist, 2–4 reads
		// plist at learnId-2, and 5 reads testlist at 0.
		if (learnId < simplelist.size()) {
			MyApp.setPianoMode(PianoMode.learn);
			f = simplelist.get(learnId);
		} else if (learnId < plist.size() + simplelist.size()) {
			MyApp.setPianoMode(PianoMode.learn);
			f = plist.get(learnId - simplelist.size());
		} else{
			MyApp.setPianoMode(PianoMode.free);
			f = testlist.get(learnId - simplelist.size() - plist.size());
		}
		return f;
	}

	public FileUri getNextFile() {
		// At the last file (index 5 in the example above) this returns null and leaves the index
		// unchanged.
		if (learnId >= simplelist.size() + plist.size() + testlist.size() - 1)
			return null;
		else {
			learnId += 1;
			FileUri f = getCurrentFile();
			return f;
		}
	}
	
	void loadAssetMidiFiles(long varient_id) {
		// The lists are recreated before listing, so an IOException leaves them empty rather than
		// holding a previous lesson's files.
		simplelist = new ArrayList<FileUri>();
		plist = new ArrayList<FileUri>();
		testlist = new ArrayList<FileUri>();
		try {
			AssetManager assetMgr = context.getResources().getAssets();
			String[] mfiles = assetMgr.list(FOLDER);
			for (int i = 0; i < mfiles.length; ++i) {
				String fname = mfiles[i];
				String fpath = FOLDER + "/" + fname;
				// The lookahead stops the id from matching a longer number: id 1 accepts
				// "lesson1_s.mid" but not "lesson12_s.mid".
				if (fname.endsWith(".mid") && fname.matches(".*" + HEAD + varient_id + "(?!\\d).*")) {
					FileUri file = new FileUri(assetMgr, fpath, fname);
					// Checked in the order _p, _t, _s, so a name containing several goes to the
					// first match, and a name containing none is dropped.
					if (fname.contains("_p"))
						plist.add(file);
					else if (fname.contains("_t"))
						testlist.add(file);
					else if (fname.contains("_s")) {
						simplelist.add(file);
					}
				}
			}
		} catch (IOException e) {
		}
	}

	@Override
	public int onTestComplete(float ratio) {
		return 0;
	}

	public boolean isLastOne(){
		return learnId == simplelist.size()+testlist.size()+plist.size() -1;
	}
	
	/**
	 * True on the last simple file, so the next getNextFile enters the practice group.
	 */
	public boolean isPractiseStart(){
		return learnId == simplelist.size()-1;
	}
	
	public boolean isTestStart(){
		// True on the last practice file, so the next getNextFile enters the test group.
		return learnId == simplelist.size() + plist.size()-1;
	}
	
	public boolean isStart() {
		return learnId == 0;
	}
	
	public float pecent(){
		// Index over the last index: with 6 files, index 3 gives 0.6. With exactly one file the
		// divisor is 0, so the float result is NaN.
		return 1.0f*learnId/(simplelist.size()+testlist.size()+plist.size()-1);
	}

	@Override
	public int onTestRest(float score) {
		percent+=score;
		return 0;
	}

	public boolean isLoaded() {
		// The lists exist after init even when no asset matched, so this reports true for an empty
		// lesson.
		return simplelist!=null && testlist!=null;
	}
	
}
