/*
 * Drives CallHistoryPresenterImpl through a recording CallHistoryView. 31 outgoing calls from u1
 * to u2 are stored, and the first call log is parcelled and read back as the screen would receive
 * it. The presenter then loads pages, receives a live invite, and follows u2's presence and block.
 * Each assertion reads only state the presenter pushed through the view interface. setSubscribers
 * runs after the first load so that later server events reach the presenter, and
 * removeRealTimeListener detaches them at the end.
 */
package com.norrerex.callsdk.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Parcel;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.server.ChatServer;
import com.norrerex.callsdk.model.CallHistory;
import com.norrerex.callsdk.model.CallLog;
import com.norrerex.callsdk.network.service.CallApiService;
import com.norrerex.callsdk.view.CallHistoryView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The calls with one user come in pages of 30, a new call from that user goes on top, and that
 * user's presence and block reach the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryPresenterImplTest {

    /**
     * Keeps the rows as CallHistoryActivity does (the activity joins the build with the other
     * screens).
     */
    private static class RecordingView implements CallHistoryView {
        /**
         * The rows the presenter reads through getCallHistoryList and changes through the
         * callbacks below.
         */
        final List<Object> rows = new ArrayList<>();
        CallLog callLog;
        /**
         * Only the latest load-more page is kept; it is not added to rows.
         */
        List<CallHistory> morePage;
        /**
         * noMore records that paging reported an end; blockedByUser is set only for a block
         * reported on the user side.
         */
        boolean noMore, blockedByUser;
        User user;

        public Context getContext() { return RuntimeEnvironment.getApplication(); }
        public CallLog getCallLogsModel() { return callLog; }
        public List<Object> getCallHistoryList() { return rows; }
        /**
         * A full load replaces every row.
         */
        public void showCallHistory(List<CallHistory> list) { rows.clear(); rows.addAll(list); }
        public void showLoadMoreCallHistory(List<CallHistory> list) { morePage = list; }
        public void showNoCallHistoryExistError() { rows.clear(); }
        public void noMoreResultsFound() { noMore = true; }
        public void onErrorInCallResponse(String errorMessage) { }
        public void onErrorInLoadMore(String errorMessage) { }
        public void updateUserModel(User userModel) { user = userModel; }
        public void notifyAdapter(int index, CallHistory callHistory) { rows.set(index, callHistory); }
        /**
         * remove uses CallHistory equality: a row equal to the new one is replaced and moved to
         * the top, and if there is none the list grows by one, as with c32 taking rows from 30 to
         * 31.
         */
        public void updateModelInList(CallHistory callHistory) { rows.remove(callHistory); rows.add(0, callHistory); }
        public void updateCallHistoryList() { }
        public void removeCallHistory(CallHistory callHistory) { rows.remove(callHistory); }
        /**
         * A block reported with isUser false leaves the flag false.
         */
        public void updateForUserBlockUnBlock(boolean isUser, boolean isBlocked) { blockedByUser = isUser && isBlocked; }
        public void connectionComplete() { }
    }

    @Test
    public void pagesCallsAndFollowsTheOtherUser() throws Exception {
        ChatServer.reset();
        Norrerex.initialize(RuntimeEnvironment.getApplication(), "u1");
        // u1 calls u2 31 times.
        CallApiService callApiService = new CallApiService(RuntimeEnvironment.getApplication());
        // 31 calls make one full page of 30 plus one left over.
        for (int i = 1; i <= 31; i++) {
            callApiService.makeOutgoingCall("c" + i, "u2", "voice");
        }
        List<CallLog> callLogs = new ArrayList<>();
        callApiService.getCallLogs(0, (response, error) -> callLogs.addAll(response.getCallLogs()));
        shadowOf(Looper.getMainLooper()).idle();

        // The row reaches the screen as the "call_log_model" extra does, through a Parcel.
        Parcel parcel = Parcel.obtain();
        // Writing to a Parcel and reading it back checks that every field the presenter needs
        // survives the trip through the Intent extra.
        callLogs.get(0).writeToParcel(parcel, 0);
        // Rewinds the Parcel so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        RecordingView view = new RecordingView();
        CallHistoryPresenterImpl presenter = new CallHistoryPresenterImpl(view);
        // Set before getCallHistory, which reads it through getCallLogsModel.
        view.callLog = CallLog.CREATOR.createFromParcel(parcel);
        // No idle is needed before the first assertion, so the first page has reached the view by
        // the time this returns.
        presenter.getCallHistory();
        presenter.setSubscribers();

        // 30, then 1 more, then none; newest first.
        assertEquals(30, view.rows.size());
        // Newest first: c31 was made last.
        assertEquals("c31", ((CallHistory) view.rows.get(0)).getCallId());
        assertEquals("0", ((CallHistory) view.rows.get(0)).getCallState());
        // Offset 30 skips the first page; the one call left is c1, the oldest.
        presenter.loadMoreCallHistory(30);
        assertEquals(1, view.morePage.size());
        assertEquals("c1", view.morePage.get(0).getCallId());
        // Offset 31 is past all 31 calls, so the presenter reports the end instead of a page.
        presenter.loadMoreCallHistory(31);
        assertTrue(view.noMore);

        // u2 calls u1 from their device: stored, then the invite on u1's call topic.
        ChatServer.get().postCall("u2", "u1", "c32", "video");
        // Reaches the presenter only because setSubscribers ran; c32 is new, so the history grows
        // rather than reordering.
        ChatServer.get().asUser("u2").publish("users/u1/call/invite",
                new JSONObject().put("callId", "c32").put("type", "video").put("userId", "u2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31, view.rows.size());
        assertEquals("c32", ((CallHistory) view.rows.get(0)).getCallId());
        assertEquals("3", ((CallHistory) view.rows.get(0)).getCallState());

        // u2 goes offline, then blocks u1.
        ChatServer.get().asUser("u2").setOnline(false);
        ChatServer.get().asUser("u2").block("u1");
        // Presence and block events are delivered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("u2", view.user.getId());
        assertFalse(view.user.isOnline());
        assertTrue(view.blockedByUser);
        // The view has no setter for callLog, so the flag was set on the object the presenter got
        // from getCallLogsModel.
        assertTrue(view.callLog.isBlockedByReceiver());
        // Detaches the subscriptions so they do not outlive the test.
        presenter.removeRealTimeListener();
    }
}
