package com.selvovia.aloc.models;

/**
 * A brag tag between the user and an opponent, as the brag list calls return it (Gson target).
 */
public class UserTagModel {
    private int id;
    private String photo;
    private int opponent;
    private String username;
    private String opponentclass;
    private String status;
    private String status2;

    public int getId() {
        return id;
    }

    public String getPhoto() {
        return photo;
    }

    public int getOpponent() {
        return opponent;
    }

    public String getUsername() {
        return username;
    }

    public String getOpponentclass() {
        return opponentclass;
    }

    public String getStatus() {
        return status;
    }

    public String getStatus2() {
        return status2;
    }
}
