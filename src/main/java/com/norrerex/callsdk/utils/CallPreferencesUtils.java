/*
 * Persists call state in one private SharedPreferences file: the current VoiceVideoCallModel as a
 * Gson JSON string, and the missed-call count as an int. The readers supply defaults when a key is
 * absent, and clearVoiceVideoCallPreferences wipes both. Writes use apply, which updates the
 * in-memory values at once and writes to disk in the background.
 */
package com.norrerex.callsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrerex.apisdk.model.User;
import com.norrerex.callsdk.model.VoiceVideoCallModel;
import com.google.gson.Gson;

public class CallPreferencesUtils {

    private static final String NORREREX_VOICE_VIDEO_CALL_PREF = "norrerex_voice_video_call_pref";
    private static final String NORREREX_VOICE_VIDEO_CALL_MODEL = "norrerex_voice_video_call_model";
    private static final String NORREREX_VOICE_VIDEO_MISSED_CALL = "norrerex_voice_video_missed_call";

    public static void setVoiceVideoCallModel(Context context, VoiceVideoCallModel model) {
        SharedPreferences preferences = context.getSharedPreferences(NORREREX_VOICE_VIDEO_CALL_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (model != null) {
            Gson gson = new Gson();
            String json = gson.toJson(model);
            editor.putString(NORREREX_VOICE_VIDEO_CALL_MODEL, json);
        } else {
            // Putting null removes the key, so the next read falls back to the default model.
            editor.putString(NORREREX_VOICE_VIDEO_CALL_MODEL, null);
        }
        editor.apply();
    }

    public static VoiceVideoCallModel getVoiceVideoCallModel(Context context) {
        VoiceVideoCallModel model;
        Gson gson = new Gson();
        SharedPreferences preferences = context.getSharedPreferences(NORREREX_VOICE_VIDEO_CALL_PREF, Context.MODE_PRIVATE);
        String json = preferences.getString(NORREREX_VOICE_VIDEO_CALL_MODEL, null);
        if (json != null) {
            model = gson.fromJson(json, VoiceVideoCallModel.class);
        } else {
            // With no model stored, the default is an empty VoiceVideoCallModel whose receiver is
            // a new User with display name "User".
            model = new VoiceVideoCallModel();
            User user = new User();
            user.setDisplayName("User");
            model.setReceiverModel(user);
        }
        return model;
    }

    public static void setVoiceVideoMissedCall(Context context, int missedCallCount) {
        SharedPreferences preferences = context.getSharedPreferences(NORREREX_VOICE_VIDEO_CALL_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Overwrites any earlier count; the value is stored as given, with no range check.
        editor.putInt(NORREREX_VOICE_VIDEO_MISSED_CALL, missedCallCount);
        editor.apply();
    }

    public static int getVoiceVideoMissedCall(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NORREREX_VOICE_VIDEO_CALL_PREF, Context.MODE_PRIVATE);
        // Returns 0 when no count has been stored or after the file was cleared.
        return preferences.getInt(NORREREX_VOICE_VIDEO_MISSED_CALL, 0);
    }

    public static void clearVoiceVideoCallPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NORREREX_VOICE_VIDEO_CALL_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Removes every key in this file, both the call model and the missed-call count.
        editor.clear();
        editor.apply();
    }
}
