/*
 * Declares four callbacks, all without arguments or results.
 */
package com.jalritec.pianolearn.gui;

public interface OnSqlChangedListener
{
	void onSqlChanged();
	void onLessonFinish();
	void rePlay();
	void nextChapter();

}
