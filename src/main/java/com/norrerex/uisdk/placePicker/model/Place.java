/*
 * Holds one place (title, icon URL, description and coordinates) and carries it between Android
 * components as a Parcelable. It can be built from values, from a JSON place object or from a
 * Parcel, which is read back in the order writeToParcel writes it. The title and description
 * getters turn null into an empty string; the icon getter does not.
 */
package com.norrerex.uisdk.placePicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Place implements Parcelable {

    private String placeTitle;

    private String placeIcon;

    private String placeDescription;

    private double latitude;

    private double longitude;

    public Place() {

    }

    public Place(String placeTitle, String placeIcon, String placeDescription, double latitude, double longitude) {
        this.placeTitle = placeTitle;
        this.placeIcon = placeIcon;
        this.placeDescription = placeDescription;

        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * A missing name, icon or address becomes an empty string, and the address falls back to
     * vicinity when formatted_address is absent. The geometry object and its location object must
     * both be present, or the lookup fails; a missing lat or lng becomes NaN.
     */
    public Place(JSONObject jsonObject) {
        this.placeTitle = jsonObject.optString("name");
        this.placeIcon = jsonObject.optString("icon");
        this.placeDescription = jsonObject.optString("formatted_address", jsonObject.optString("vicinity"));

        JSONObject locationObject = jsonObject.optJSONObject("geometry").optJSONObject("location");

        this.latitude = locationObject.optDouble("lat");
        this.longitude = locationObject.optDouble("lng");
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them: three strings, then
     * latitude, then longitude.
     */
    protected Place(Parcel in) {
        placeTitle = in.readString();
        placeIcon = in.readString();
        placeDescription = in.readString();

        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public String getPlaceTitle() {
        return placeTitle == null ? "" : placeTitle;
    }

    public String getPlaceIcon() {
        // May be null when the Place was built from values or with the empty constructor.
        return placeIcon;
    }

    public String getPlaceDescription() {
        return placeDescription == null ? "" : placeDescription;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "Place{" +
                "placeTitle='" + placeTitle + '\'' +
                ", placeIcon='" + placeIcon + '\'' +
                ", placeDescription='" + placeDescription + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(placeTitle);
        dest.writeString(placeIcon);
        dest.writeString(placeDescription);

        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
