/*
 * Mutable holder for a user's session: user id, login flag, email and refresh token, plus an
 * access token set only by the one-argument constructor or setToken.
 */
package com.pritenix.core.data.model;

public class SessionInfo {

    private String email;
    private String userId;
    private boolean loggedIn;
    private String refreshToken;
    private String token;



    /**
     * Starts with every string null and loggedIn false.
     */
    public SessionInfo() {
    }

    /**
     * Email and refresh token are set to null. The token is never assigned here, so it also stays
     * null.
     */
    public SessionInfo(String userId, boolean loggedIn) {
        this.userId = userId;
        this.loggedIn = loggedIn;
        this.email = null;
        this.refreshToken = null;
    }


    /**
     * Sets every field except the token, which stays null.
     */
    public SessionInfo(String userId, boolean loggedIn, String email, String refreshToken) {
        this.userId = userId;
        this.loggedIn = loggedIn;
        this.email = email;
        this.refreshToken = refreshToken;
    }

    /**
     * Sets only the token. userId, email and refresh token stay null and loggedIn stays false, so
     * isLoggedIn reports false.
     */
    public SessionInfo(String token) {
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

}
