/*
 * Holds one call recipient's id, creation timestamp and integer status, with JSON keys bound for
 * Gson through SerializedName and Parcelable support for passing between Android components.
 */
package com.norrerex.callsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CallRecipient implements Parcelable {
    /**
     * Each key is fixed by its annotation, so renaming a field keeps the JSON key it maps to.
     */
    @SerializedName("recipientId")
    private String recipientId;
    @SerializedName("createdAt")
    private String createdAt;
    @SerializedName("status")
    private int status;

    /**
     * Must read in the same order writeToParcel writes: recipientId, createdAt, then status.
     */
    protected CallRecipient(Parcel in) {
        recipientId = in.readString();
        createdAt = in.readString();
        status = in.readInt();
    }

    public String getRecipientId() {
        return recipientId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public int getStatus() {
        return status;
    }

    public static final Creator<CallRecipient> CREATOR = new Creator<CallRecipient>() {
        @Override
        public CallRecipient createFromParcel(Parcel in) {
            return new CallRecipient(in);
        }

        @Override
        public CallRecipient[] newArray(int size) {
            return new CallRecipient[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(recipientId);
        dest.writeString(createdAt);
        dest.writeInt(status);
    }
}
