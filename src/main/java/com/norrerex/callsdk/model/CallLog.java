/*
 * Represents one call log row for a conversation, built from a server record that holds its
 * members and the raw list of past calls. The constructor scans the members: the current user's
 * entry supplies a block flag, the unread missed-call count and the last call, parsed by
 * CallHistory, while the other entry supplies the peer User. The last call's date, duration, icon,
 * type and state are then copied into this row. updateLastCallData later refreshes those copies
 * from a real-time event and prepends the event to the stored calls JSON.
 */
package com.norrerex.callsdk.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.norrerex.apisdk.Norrerex;
import com.norrerex.apisdk.model.User;
import com.norrerex.apisdk.utils.CoreFunctionsUtil;
import com.norrerex.callsdk.R;
import com.norrerex.callsdk.utils.CallUtils;

import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallLog implements Parcelable {

    private String callId;
    private String title;
    private String profileImage;
    private String callDate;
    private String callState;
    private String callDuration;
    /**
     * Raw JSON text of the conversation's calls, kept as a string and parsed again on each update;
     * prepended events put the newest first.
     */
    private String callsHistoryArray;
    private int missedCallCount;
    private int profileColor;
    private int callStatusIcon;
    private boolean isVoiceCall;
    private boolean isGroupCall;
    private boolean blockedBySender;
    private boolean blockedByReceiver;
    private String userId;
    private User user;
    // Call History Model
    private CallHistory callHistoryModel;
    /**
     * Set only by the list constructor; the other constructors leave it null.
     */
    private List<CallLog> callLogModelList;

    public CallLog(List<CallLog> callLogModelList) {
        this.callLogModelList = callLogModelList;
    }

    /**
     * Builds a lookup key: with userId set, equals matches any log whose peer User has that id,
     * regardless of callId.
     */
    public CallLog(String callId, String userId) {
        this.callId = callId;
        this.userId = userId;
    }

    public CallLog(JSONObject callObject) {
        if (callObject != null && callObject.length() > 0) {
            this.callId = callObject.optString("id");
            this.isGroupCall = callObject.optBoolean("isGroup");

            Norrerex norrerex = Norrerex.getInstance();
            String currentUserId = norrerex.getCurrentUserId();
            this.callsHistoryArray = callObject.optString("calls");
            JSONArray membersArray = callObject.optJSONArray("members");
            // A missing members array is treated as empty, which leads to the deleted-user
            // placeholder below.
            if (membersArray == null)
                membersArray = new JSONArray();
            for (int index = 0; index < membersArray.length(); index++) {
                JSONObject memberObject = membersArray.optJSONObject(index);
                if (memberObject.optString("userId").equals(currentUserId)) {
                    this.blockedBySender = !memberObject.optBoolean("isActive");
                    this.missedCallCount = memberObject.optInt("newMissedCount");
                    callHistoryModel = new CallHistory(memberObject.optJSONObject("lastCall"));
                } else {
                    // Each other member overwrites the peer, so when several are listed the last
                    // one wins.
                    this.blockedByReceiver = !memberObject.optBoolean("isActive");
                    this.user = CoreFunctionsUtil.readJsonResponse(memberObject.optJSONObject("user").toString(), User.class);
                }
            }
            // For deleted users
            if (user == null) {
                // No other member was found, so a placeholder User with an empty id and the
                // deleted-user name stands in; title and image below come from it.
                user = new User("");
                user.setDisplayName(norrerex.getContext().getResources().getString(R.string.pm_deleted_user));
                user.setOnline(false);
                user.setDeletedUser(true);
            }
            // Both block flags are mirrored onto the User so code holding only the User sees the
            // same state.
            user.setBlockedByReceiver(this.blockedByReceiver);
            user.setBlockedBySender(this.blockedBySender);
            this.title = user.getDisplayName();
            this.profileImage = user.getProfileImageUrl();

            // Without the current user's member entry there is no last call, and date, duration,
            // icon, type and state stay null, 0 or false.
            if (callHistoryModel != null) {
                callDate = callHistoryModel.getCallDate();
                callDuration = callHistoryModel.getCallDuration();
                callStatusIcon = callHistoryModel.getCallStatusIcon();
                isVoiceCall = callHistoryModel.isVoiceCall();
                callState = callHistoryModel.getCallState();
            }
            setProfileColor();
        }
    }

    /**
     * Needs callHistoryModel, which only the JSON constructor sets when the current user appears
     * in members. The duration is set before setCallStatusIcon so that a missed or rejected state
     * can replace it with its label; each copied field is read back only after those setters ran.
     */
    public void updateLastCallData(JSONObject callObject) {
        callHistoryModel.setCallState(callObject.optString("state"));
        callHistoryModel.setCallDate(callObject.optString("createdAt"));
        callHistoryModel.setVoiceCall(callObject.optString("type").equals("voice"));
        this.callDate = callHistoryModel.getCallDate();
        callHistoryModel.setCallDuration(callObject.optLong("duration"));
        callHistoryModel.setCallStatusIcon();
        this.callStatusIcon = callHistoryModel.getCallStatusIcon();
        this.callDuration = callHistoryModel.getCallDuration();
        this.isVoiceCall = callHistoryModel.isVoiceCall();
        this.callState = callHistoryModel.getCallState();
        // optString returns an empty string for a missing state, so callState is non-null here;
        // each missed event raises the unread count by one.
        if (callState.equals(CallUtils.MISSED_CALL)) {
            missedCallCount++;
        }
        try {
            JSONArray callsArray = callsHistoryArray != null && !callsHistoryArray.isEmpty() ? new JSONArray(callsHistoryArray) : new JSONArray();
            // The event object is changed in place: isRealTimeData and an "id" copied from
            // "callId" let the JSON constructor of CallHistory read it later through its
            // no-recipients branch.
            callObject.put("isRealTimeData", true);
            callObject.put("id", callObject.optString("callId"));
            addCallHistoryToArray(callsArray, callObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the array with the new event first, then the old entries in order; for old [A, B]
     * and new C the stored text becomes [C, A, B].
     */
    private void addCallHistoryToArray(JSONArray oldCallsArray, JSONObject callObject) {
        JSONArray callsArray = new JSONArray();
        callsArray.put(callObject);
        for (int index = 0; index < oldCallsArray.length(); index++) {
            callsArray.put(oldCallsArray.optJSONObject(index));
        }
        this.callsHistoryArray = callsArray.toString();
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getTitle() {
        return title;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public String getCallDate() {
        return callDate;
    }

    public String getCallDuration() {
        return callDuration;
    }

    public String getCallState() {
        return callState;
    }

    public int getCallStatusIcon() {
        return callStatusIcon;
    }

    public int getMissedCallCount() {
        return missedCallCount;
    }

    public void setMissedCallCount(int missedCallCount) {
        this.missedCallCount = missedCallCount;
    }

    public boolean isVoiceCall() {
        return isVoiceCall;
    }

    public boolean isBlockedBySender() {
        return blockedBySender;
    }

    public void setBlockedBySender(boolean blockedBySender) {
        this.blockedBySender = blockedBySender;
    }

    public boolean isBlockedByReceiver() {
        return blockedByReceiver;
    }

    public void setBlockedByReceiver(boolean blockedByReceiver) {
        this.blockedByReceiver = blockedByReceiver;
    }

    /**
     * isByBlockedUser picks the flag that action sets: true updates blockedByReceiver, false
     * blockedBySender. Both are then copied onto the User; any exception, such as from a null
     * user, is printed after the flag has already changed.
     */
    public void checkForUserBlockUnBlock(boolean action, boolean isByBlockedUser) {
        try {
            if (isByBlockedUser) {
                setBlockedByReceiver(action);
            } else {
                setBlockedBySender(action);
            }
            user.setBlockedByReceiver(this.blockedByReceiver);
            user.setBlockedBySender(this.blockedBySender);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public User getUser() {
        return user;
    }

    /**
     * The new User receives this log's current block flags, replacing whatever it carried.
     */
    public void setUser(User user) {
        this.user = user;
        this.user.setBlockedBySender(isBlockedBySender());
        this.user.setBlockedByReceiver(isBlockedByReceiver());
    }

    public String getCallsHistoryArray() {
        return callsHistoryArray;
    }

    public void setProfileColor() {
        Random rnd = new Random();
        this.profileColor = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }

    public int getProfileColor() {
        // Falls back to the accent colour resource id only when setProfileColor never ran, since
        // an alpha of 255 keeps the random colour non-zero.
        return profileColor == 0 ? R.color.colorAccent : profileColor;
    }

    public List<CallLog> getCallLogModelList() {
        return callLogModelList;
    }

    /**
     * Post process after model gets initialized
     */
    public void postProcess() {

    }

    /*Equals() should be overridden if hashcode() is overridden and hashcode() should be overriden if equals() is overridden */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj != null && obj.getClass() == getClass()) {
            CallLog callLog = (CallLog) obj;
            if (userId != null) {
                // When this log has a userId, it compares against the other log's user id (a log
                // with no user matches none) and ignores callId.
                isEqual = callLog.getUser() != null && userId.equals(callLog.getUser().getId());
            } else {
                // Without a userId, logs match only when both callIds are non-empty and equal.
                if (callId != null && !callId.isEmpty() && callLog.getCallId() != null && !callLog.getCallId().isEmpty()) {
                    isEqual = callId.equals(callLog.getCallId());
                }
            }
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        int hashCode = 3;
        // Hashes on userId when set, else on callId, else returns the constant 3, following the
        // field that equals compares first.
        if (userId != null) {
            hashCode = 21 + userId.hashCode();
        } else if (callId != null) {
            hashCode = 21 + callId.hashCode();
        }
        return hashCode;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; userId, callHistoryModel and
     * callLogModelList are not carried, so a restored log has them null and compares by callId.
     */
    protected CallLog(Parcel in) {
        callId = in.readString();
        title = in.readString();
        profileImage = in.readString();
        callDate = in.readString();
        callState = in.readString();
        callDuration = in.readString();
        callsHistoryArray = in.readString();
        missedCallCount = in.readInt();
        profileColor = in.readInt();
        callStatusIcon = in.readInt();
        // Booleans travel as single bytes, 1 for true and 0 for false.
        isVoiceCall = in.readByte() != 0;
        isGroupCall = in.readByte() != 0;
        blockedBySender = in.readByte() != 0;
        blockedByReceiver = in.readByte() != 0;
        user = in.readParcelable(User.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callId);
        dest.writeString(title);
        dest.writeString(profileImage);
        dest.writeString(callDate);
        dest.writeString(callState);
        dest.writeString(callDuration);
        dest.writeString(callsHistoryArray);
        dest.writeInt(missedCallCount);
        dest.writeInt(profileColor);
        dest.writeInt(callStatusIcon);
        dest.writeByte((byte) (isVoiceCall ? 1 : 0));
        dest.writeByte((byte) (isGroupCall ? 1 : 0));
        dest.writeByte((byte) (blockedBySender ? 1 : 0));
        dest.writeByte((byte) (blockedByReceiver ? 1 : 0));
        dest.writeParcelable(user, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CallLog> CREATOR = new Creator<CallLog>() {
        @Override
        public CallLog createFromParcel(Parcel in) {
            return new CallLog(in);
        }

        @Override
        public CallLog[] newArray(int size) {
            return new CallLog[size];
        }
    };
}
