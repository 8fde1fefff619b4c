package com.norrerex.uisdk.settings.model;

/**
 * One video resolution row: the text shown (e.g. "960 x 720") and the portrait width and height
 * stored for the call encoder.
 */
public class ResolutionModel {
    private String configuration;
    private int width;
    private int height;

    public ResolutionModel(String configuration, int width, int height) {
        this.configuration = configuration;
        this.width = width;
        this.height = height;
    }

    public String getConfiguration() {
        return configuration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
