/*
 * Covers voice calls. A mutual friendship is written into the store, so the chat's voice footer
 * shows its call button. The call screen places a call recorded in im_calls, and hanging up
 * releases it and closes the screen. The second test opens the call screen directly for a VoIP
 * account the server does not know and expects a failure. state reads the status label that both
 * tests poll.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalritec.ychmusic.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import testing.AppTestRunner;
import testing.ImPeer;
import testing.Screens;
import testing.TestServer;
import testing.TestUsers;
import testing.Wait;

@RunWith(AppTestRunner.class)
public class PFCallOutActivityTest {

	static String state(PFCallOutActivity call) {
		return ((TextView) call.findViewById(R.id.pfcall_state)).getText().toString();
	}

	@Test
	public void callsAFriendFromTheChatAndHangsUp() {
		int me = TestUsers.loginInApp("caller");
		ImPeer peer = new ImPeer("callee");
		JsonObject friends = new JsonObject();
		friends.addProperty("user_id", me);
		friends.addProperty("to_user_id", peer.id);
		// Both follow flags are set to 1 and both blacklist flags to 0, and the row goes straight
		// into the friendships store without any API call.
		for (String flag : new String[] {"user_follow", "to_user_follow"}) {
			friends.addProperty(flag, "1");
		}
		friends.addProperty("user_blacklist", "0");
		friends.addProperty("to_user_blacklist", "0");
		TestServer.get().store().insert("friendships", friends);
		PFChatActivity chat = PFChatActivityTest.chatWith(peer);
		chat.findViewById(R.id.pfchat_mode_voice).performClick();
		// The call button becomes visible only once the app has seen that calls are allowed.
		Wait.until("calls allowed between friends", () -> chat.findViewById(R.id.im_send_btn).getVisibility() == View.VISIBLE);

		chat.findViewById(R.id.im_send_btn).performClick();
		PFCallOutActivity call = Screens.next(chat, PFCallOutActivity.class);
		Wait.until("the call ringing", () -> state(call).contains("等待对方接听"));
		// The call row is found by the callee's voip id. Its caller is "voip" plus the user id,
		// and its state is alerting while it rings.
		JsonObject placed = TestServer.get().store().first("im_calls", c -> c.get("callee").getAsString().equals(peer.voip));
		assertEquals("voip" + me, placed.get("caller").getAsString());
		assertEquals("alerting", placed.get("state").getAsString());

		call.findViewById(R.id.pfcall_hangup).performClick();
		Wait.until("the call ended", () -> state(call).equals("通话结束"));
		// Hanging up changes the call's row to released.
		assertEquals("released", placed.get("state").getAsString());
		// The screen finishes only after the main looper has run one second past the call's end.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(call.isFinishing());
	}

	@Test
	public void aCallToAnUnknownAccountFails() {
		TestUsers.loginInApp("caller");
		// The VoIPInput extra names the account to call.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PFCallOutActivity.class).putExtra("VoIPInput", "voip99999999");
		PFCallOutActivity call = Robolectric.buildActivity(PFCallOutActivity.class, intent).setup().get();

		Wait.until("the refusal", () -> state(call).equals("通话结束"));
		assertEquals("呼叫失败", ShadowToast.getTextOfLatestToast());
	}
}
