package com.eldetia.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.natives.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {

	@Test
	public void startWithoutPrepareReportsFailureOnTheGlThread() throws Exception {
		NativeCalls.clear();
		Cocos2dxActivity activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
		new RecordManager(activity).startRecord(activity.getFilesDir() + "/take");

		NativeCalls.Call call = NativeCalls.await("onRecordFailed", 5000);
		assertNotNull(call);
		assertEquals("GLThread", call.thread);
	}
}
