// Stands in for the core SDK's Location model (com.norrerex.apisdk.model.Location), written from how
// this project calls it.
package com.norrerex.apisdk.model;

/**
 * A shared place inside a location message: title, description, image (the place icon) and
 * coordinates, the same facts the place picker's Place holds. The project only passes it along
 * (MessageQuery.Builder.setLocation and the local Message constructor); Message reads it back.
 */
public class Location {

    private String title;
    private String description;
    private String imageUrl;
    private double latitude;
    private double longitude;

    public Location() {
    }

    public Location(String title, String imageUrl, String description, double latitude, double longitude) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
