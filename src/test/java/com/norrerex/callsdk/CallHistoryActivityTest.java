package com.norrerex.callsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.server.ChatServer;
import com.norrerex.callsdk.model.CallLog;
import com.norrerex.callsdk.network.service.CallApiService;
import com.norrerex.callsdk.pip.CallActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The history of calls with one user, opened from a call list row: its rows, and calling back.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryActivityTest {

    @Before
    public void signIn() {
        ChatServer.reset();
        Norrerex.initialize(RuntimeEnvironment.getApplication(), "u1");
        // VoiceVideoCallUtils keeps the first context it gets; each test has a new application.
        ReflectionHelpers.setStaticField(VoiceVideoCallUtils.class, "instance", null);
        // ButterKnife's click debounce is static, and a test that ends mid-click leaves it off.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    @Test
    public void showsTheCallsWithOneUserAndCallsBack() {
        // u1 talks with u2 for 65 s, then misses a video call from u2.
        CallApiService calls = new CallApiService(RuntimeEnvironment.getApplication());
        calls.makeOutgoingCall("c1", "u2", "voice");
        calls.endCallWithDuration("c1", "u2", 65000);
        ChatServer.get().postCall("u2", "u1", "c2", "video");
        List<CallLog> rows = new ArrayList<>();
        calls.getCallLogs(0, (response, error) -> rows.addAll(response.getCallLogs()));
        idle();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallHistoryActivity.class)
                .putExtra("call_log_model", rows.get(0));
        CallHistoryActivity activity = Robolectric.buildActivity(CallHistoryActivity.class, intent).setup().get();
        idle();
        assertEquals("Tomas Okafor", text(activity.findViewById(R.id.tvTitle)));
        assertEquals("online", text(activity.findViewById(R.id.tvSubTitle)));
        RecyclerView list = activity.findViewById(R.id.rvRecentChats);
        assertEquals(2, list.getChildCount());
        View missed = list.getChildAt(0);
        assertEquals("Today", text(missed.findViewById(R.id.header_text)));
        assertEquals("Missed", text(missed.findViewById(R.id.user_name)));
        View outgoing = list.getChildAt(1);
        assertEquals(View.GONE, outgoing.findViewById(R.id.header_text).getVisibility());
        assertEquals("Outgoing", text(outgoing.findViewById(R.id.user_name)));
        assertEquals("1:05", text(outgoing.findViewById(R.id.chatMessage)));
        // Filtering with nothing to take out keeps both rows.
        ((CallLogsAdapter) list.getAdapter()).filter("", null);
        idle();
        assertEquals(2, list.getChildCount());

        // The voice icon calls u2 back.
        activity.findViewById(R.id.ivVoiceCall).performClick();
        idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), next.getComponent().getClassName());
        CallActivity callScreen = Robolectric.buildActivity(CallActivity.class, next).setup().get();
        assertEquals("Tomas Okafor", text(callScreen.findViewById(R.id.user_name_view)));

        // Once u2 blocks u1, the screen offers no call or message.
        ChatServer.get().asUser("u2").block("u1");
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.ivVoiceCall).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivMessage).getVisibility());
    }

    @Test
    public void screenClosedByTheSystemNoLongerFollowsTheUser() {
        new CallApiService(RuntimeEnvironment.getApplication()).makeOutgoingCall("c1", "u2", "voice");
        List<CallLog> rows = new ArrayList<>();
        new CallApiService(RuntimeEnvironment.getApplication()).getCallLogs(0, (response, error) -> rows.addAll(response.getCallLogs()));
        idle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallHistoryActivity.class)
                .putExtra("call_log_model", rows.get(0));
        ActivityController<CallHistoryActivity> controller = Robolectric.buildActivity(CallHistoryActivity.class, intent).setup();
        idle();

        // The system closes the screen (not the back key); u2's later block reaches it no more.
        controller.pause().stop().destroy();
        ChatServer.get().asUser("u2").block("u1");
        idle();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.ivVoiceCall).getVisibility());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
