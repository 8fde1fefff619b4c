package com.norrerex.callsdk.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.server.ChatServer;
import com.norrerex.callsdk.model.CallLog;
import com.norrerex.callsdk.network.service.CallApiService;
import com.norrerex.callsdk.view.CallListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The call list shows the calls the server stored, pages on from an offset, moves the row of a
 * user who calls again to the top and drops a deleted row.
 */
@RunWith(RobolectricTestRunner.class)
public class CallListPresenterImplTest {

    /**
     * Keeps the rows as CallListFragment does (CallListFragment itself joins the build with the
     * other screens).
     */
    private static class RecordingView implements CallListView {
        final List<Object> rows = new ArrayList<>();
        List<CallLog> morePage;
        boolean noMore;

        public Context getContext() { return RuntimeEnvironment.getApplication(); }
        public List<Object> getCallList() { return rows; }
        public void refreshCallList() { }
        public void showCallLogs(List<CallLog> list) { rows.clear(); rows.addAll(list); }
        public void showLoadMoreCallLogs(List<CallLog> list) { morePage = list; }
        public void onSingleCallLogLoaded(CallLog callLog) { rows.add(0, callLog); }
        public void showNoCallLogExistError() { rows.clear(); }
        public void noMoreResultsFound() { noMore = true; }
        public void onErrorInCallResponse(String error) { }
        public void onErrorInLoadMore(String error) { }
        public void notifyAdapter(int position, CallLog callLog) { rows.set(position, callLog); }
        public void updateModelInList(CallLog callLog) { rows.remove(callLog); rows.add(0, callLog); }
        public void updateCallLogList() { }
        public void removeCallLog(CallLog callLog) { rows.remove(callLog); }
        public void connectionComplete() { }
    }

    private static String title(RecordingView view, int position) {
        return ((CallLog) view.rows.get(position)).getTitle();
    }

    @Test
    public void showsPagesMovesAndDeletesCallLogs() throws Exception {
        ChatServer.reset();
        Norrerex.initialize(RuntimeEnvironment.getApplication(), "u1");
        // u1 calls u2, then u3 calls u1 (missed), then u1 calls u4.
        CallApiService callApiService = new CallApiService(RuntimeEnvironment.getApplication());
        callApiService.makeOutgoingCall("c1", "u2", "voice");
        callApiService.endCallWithDuration("c1", "u2", 5000);
        ChatServer.get().postCall("u3", "u1", "c2", "video");
        callApiService.makeOutgoingCall("c3", "u4", "voice");

        RecordingView view = new RecordingView();
        CallListPresenterImpl presenter = new CallListPresenterImpl(view);
        presenter.getCallLogs();
        presenter.setSubscribers();
        shadowOf(Looper.getMainLooper()).idle();

        // Latest call first.
        assertEquals(3, view.rows.size());
        assertEquals("Leo Hartmann", title(view, 0));
        assertEquals("Priya Raman", title(view, 1));
        assertEquals("3", ((CallLog) view.rows.get(1)).getCallState());
        assertEquals("Tomas Okafor", title(view, 2));

        // Paging goes on from the offset and ends with an empty page.
        presenter.loadMoreCallLogs(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tomas Okafor", view.morePage.get(0).getTitle());
        presenter.loadMoreCallLogs(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.noMore);

        // u2 calls u1 from their device: stored, then the invite on u1's call topic.
        ChatServer.get().postCall("u2", "u1", "c4", "video");
        ChatServer.get().asUser("u2").publish("users/u1/call/invite",
                new JSONObject().put("callId", "c4").put("type", "video").put("userId", "u2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, view.rows.size());
        assertEquals("Tomas Okafor", title(view, 0));
        assertEquals("3", ((CallLog) view.rows.get(0)).getCallState());

        // Deleting the top row removes it here and on the server.
        presenter.deleteCall(0, ((CallLog) view.rows.get(0)).getCallId());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, view.rows.size());
        assertEquals("Leo Hartmann", title(view, 0));
        assertEquals("Priya Raman", title(view, 1));
        presenter.getCallLogs();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, view.rows.size());
    }
}
