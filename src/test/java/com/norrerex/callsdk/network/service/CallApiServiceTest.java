/*
 * Checks that a call u1 makes through CallApiService is stored on ChatServer and read back by
 * getCallLogs with its title, state, duration and type. The getCallLogs callback only runs when
 * the main looper is idled, so the looper is idled before the collected list is checked.
 */
package com.norrerex.callsdk.network.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.server.ChatServer;
import com.norrerex.callsdk.model.CallLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A call the signed-in user makes is stored by the chat server and comes back in the call log.
 */
@RunWith(RobolectricTestRunner.class)
public class CallApiServiceTest {

    @Test
    public void answeredCallComesBackInTheCallLog() {
        ChatServer.reset();
        Norrerex.initialize(RuntimeEnvironment.getApplication(), "u1");
        CallApiService callApiService = new CallApiService(RuntimeEnvironment.getApplication());

        // u1 video-calls u2, who answers; the call ends after 65 seconds.
        callApiService.makeOutgoingCall("channel-1", "u2", "video");
        // 65000 ms should read as 1:05 in the log.
        callApiService.endCallWithDuration("channel-1", "u2", 65000);

        List<CallLog> callLogs = new ArrayList<>();
        // The callback fills the list; until the looper is idled the list stays empty.
        callApiService.getCallLogs(0, (response, error) -> callLogs.addAll(response.getCallLogs()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, callLogs.size());
        CallLog callLog = callLogs.get(0);
        assertEquals("Tomas Okafor", callLog.getTitle());
        assertEquals("0", callLog.getCallState());
        assertEquals("1:05", callLog.getCallDuration());
        // The call was made as "video", so isVoiceCall is false.
        assertFalse(callLog.isVoiceCall());
    }
}
