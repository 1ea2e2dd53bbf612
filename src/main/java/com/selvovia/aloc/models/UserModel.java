/*
 * Plain data holder for one user row. It has only private fields and getters that return them
 * unchanged. Nothing here validates or derives a value, so an int key missing from the JSON reads
 * as 0 and a missing string as null.
 */
package com.selvovia.aloc.models;

/**
 * A user row of the server's user lists (Gson target).
 */
public class UserModel {
    private String username;
    /**
     * Gson maps by field name, so these names must match the JSON keys exactly. Renaming a field
     * such as authusersId or gamestatus without a serialized-name annotation would leave it at its
     * default.
     */
    private int authusersId;
    private int round;
    private int regNumb;
    private int countPredict;
    private String school;
    private String gamestatus;
    private String location;
    private String photo;
    private String sex;
    private String path;
    private int points;

    public String getUsername() {
        return username;
    }

    public int getAuthusersId() {
        return authusersId;
    }

    public int getRound() {
        return round;
    }

    public int getRegNumb() {
        return regNumb;
    }

    public int getCountPredict() {
        return countPredict;
    }

    public String getSchool() {
        return school;
    }

    public String getGamestatus() {
        return gamestatus;
    }

    public String getLocation() {
        return location;
    }

    public String getPhoto() {
        return photo;
    }

    public String getSex() {
        return sex;
    }

    public String getPath() {
        return path;
    }

    public int getPoints() {
        return points;
    }
}
