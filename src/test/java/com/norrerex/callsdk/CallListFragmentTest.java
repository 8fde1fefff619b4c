/*
 * Robolectric tests that store calls for the signed-in u1 on ChatServer, then add the Calls-tab
 * fragment to a bare AppCompatActivity and check four things: its rows, the history screen a tap
 * starts, the delete flow behind a long press, and the missed-call count while the tab's menu is
 * hidden. signIn runs before each test and resets the server before signing in, so calls and
 * counts from one test never reach the next. After each step that posts work to the main thread,
 * idle drains it before anything is asserted.
 */
package com.norrerex.callsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.server.ChatServer;
import com.norrerex.callsdk.model.CallLog;
import com.norrerex.callsdk.network.service.CallApiService;
import com.norrerex.callsdk.utils.CallUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Calls tab as the main screen adds it: the stored calls as rows, a tap opening the history
 * with that user, and a long press deleting a row.
 */
@RunWith(RobolectricTestRunner.class)
public class CallListFragmentTest {

    /**
     * Built fresh in signIn after u1 signs in, so the outgoing calls made through it are stored as
     * u1's.
     */
    private CallApiService calls;

    @Before
    public void signIn() {
        // The reset must come first; otherwise calls and missed counts left by an earlier test
        // would add rows or raise the counts asserted here.
        ChatServer.reset();
        Norrerex.initialize(RuntimeEnvironment.getApplication(), "u1");
        calls = new CallApiService(RuntimeEnvironment.getApplication());
    }

    @Test
    public void listsStoredCallsAndOpensTheHistoryOfOne() {
        // u1 talks with u2 for 65 s, then misses a video call from u4.
        calls.makeOutgoingCall("c1", "u2", "voice");
        // 65000 ms is 65 s, which the row shows as 1:05 (1 minute, 5 seconds).
        calls.endCallWithDuration("c1", "u2", 65000);
        // Posted straight to the server with u4 as caller and never answered, so it lands in u1's
        // log as a call u1 did not take.
        ChatServer.get().postCall("u4", "u1", "c2", "video");

        RecyclerView list = openCallsTab();
        // Rows come newest first: u4's call, stored last, is child 0 and the ended call to u2 is
        // child 1.
        assertEquals(2, list.getChildCount());
        View leo = list.getChildAt(0);
        View tomas = list.getChildAt(1);
        assertEquals("Leo Hartmann", text(leo, R.id.user_name));
        assertEquals(View.GONE, leo.findViewById(R.id.online_icon).getVisibility());
        assertEquals("Tomas Okafor", text(tomas, R.id.user_name));
        // On a call row the duration sits in the view with the chatMessage id.
        assertEquals("1:05", text(tomas, R.id.chatMessage));
        assertEquals(View.VISIBLE, tomas.findViewById(R.id.online_icon).getVisibility());

        // The click runs the row's listener at once; the application shadow records the started
        // intent rather than launching anything, and getNextStartedActivity hands it back.
        tomas.performClick();
        Intent history = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallHistoryActivity.class.getName(), history.getComponent().getClassName());
        // The whole CallLog of the row travels as a Parcelable extra under call_log_model.
        assertEquals("Tomas Okafor", ((CallLog) history.getParcelableExtra("call_log_model")).getTitle());
    }

    @Test
    public void deletesARowAfterConfirming() {
        calls.makeOutgoingCall("c1", "u2", "voice");
        RecyclerView list = openCallsTab();

        // The long press shows an options list as an android.app AlertDialog, and item 0 is the
        // delete choice.
        list.getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Lets the confirm dialog be created, so the dialog fetched next is it and not the options
        // list.
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the deletion answer and the list update run before the checks.
        idle();

        // The row is gone here and from u1's log on the server; the empty list says so.
        assertEquals(0, list.getChildCount());
        // The empty-state views sit outside the RecyclerView, so they are looked up from the root
        // view.
        View root = list.getRootView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.message_layout).getVisibility());
        assertEquals("No calls yet", text(root, R.id.error_message));
        // The server is queried directly, so this check does not lean on what the fragment shows.
        assertEquals(0, ChatServer.get().getRecentCalls("u1", 30, 0).optJSONArray("response").length());
    }

    @Test
    public void callMissedWhileTheTabIsHiddenIsCountedAndMarkedReadOnceShown() throws Exception {
        ChatServer.get().postCall("u4", "u1", "c1", "voice");
        RecyclerView list = openCallsTab();
        // The fragment was added to android.R.id.content, so it is found by that container id on
        // the activity that owns the list.
        Fragment tab = ((AppCompatActivity) list.getContext()).getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The user goes to another tab; u4 calls again, and u1's call screen reports it missed.
        tab.setMenuVisibility(false);
        ChatServer.get().postCall("u4", "u1", "c2", "voice");
        ChatServer.get().answerCall("c2", "3", 0);
        // Publishing as u1 on u1's own update topic stands in for u1's call screen; the hidden
        // fragment still receives it.
        ChatServer.get().asUser("u1").publish("users/u1/call/update", new JSONObject()
                .put("callId", "c2").put("type", "voice").put("state", "3").put("userId", "u4"));
        idle();
        // The count is 1, not 2: c1, stored before the tab was shown, no longer counts, only c2
        // does.
        assertEquals(1, CallUtils.getMissedCallCount(null));

        // Showing the tab again must clear the count both on the server and in CallUtils.
        tab.setMenuVisibility(true);
        idle();
        assertEquals(0, ChatServer.get().getMissedCallCount("u1"));
        assertEquals(0, CallUtils.getMissedCallCount(null));
    }

    /** Adds the fragment the way the main screen makes its Calls tab, and lets it load. */
    static RecyclerView openCallsTab() {
        // setup() takes the host through create, start and resume, so the fragment joins a running
        // activity.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow adds the fragment at once; Fragment.instantiate builds it by class name
        // through its no-argument constructor.
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, Fragment.instantiate(host, "com.norrerex.callsdk.CallListFragment"))
                .commitNow();
        // Lets the fragment's first load of the call list finish before the list is returned.
        idle();
        return host.findViewById(R.id.recycler_view);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task already due on the main looper; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
