/*
 * Plain data holder for one prediction record. Its private fields are filled from outside, since
 * there is no constructor or setter here, and each getter returns its field unchanged. Absent
 * values stay 0 or null.
 */
package com.selvovia.aloc.models;

/**
 * One of the user's zero2hero predictions (Gson target).
 */
public class PredictionModel {
    private String username;
    private int round;
    private String soloTitle;
    private String bragClass;
    private int countPredict;
    private String status;
    private String photo;

    public String getUsername() {
        return username;
    }

    public int getRound() {
        return round;
    }

    public String getSoloTitle() {
        return soloTitle;
    }

    public String getBragClass() {
        return bragClass;
    }

    public int getCountPredict() {
        return countPredict;
    }

    public String getStatus() {
        return status;
    }

    public String getPhoto() {
        return photo;
    }
}
