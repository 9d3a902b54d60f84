/*
 * Plain data holder whose fields are filled from the server's account JSON by field name, so each
 * field name must match its JSON key. The is* fields are ints rather than booleans and hold the
 * numeric flags exactly as sent. Setters exist only for id, username, password, the two tokens,
 * isPlayNow and the three binding flags. Name, email, isSecured, country, phone number, birthdate
 * and gender have only getters, so in the shown code only the JSON fills them. Every field can be
 * null or 0 when the JSON leaves it out.
 */
package com.garvitia.android.model;

/**
 * Garvitia account, as the server sends it and as the SDK stores it
 */
public class Account {

    private String id;
    private String username;
    private String password;
    private String name;
    private String email;
    private String token;
    private String securityToken;
    /**
     * Numeric flag; reading it as a boolean means comparing it with a number.
     */
    private int isPlayNow;
    private int isSecured;
    private int isBoundToGarvitia;
    private int isBoundToFacebook;
    private int isBoundToGoogle;
    private String country;
    private String phoneNumber;
    private String birthdate;
    private String gender;

    public String getId() {
        return id;
    }

    public void setId(String aId) {
        id = aId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String aUsername) {
        username = aUsername;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String aPassword) {
        password = aPassword;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String aToken) {
        token = aToken;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String aSecurityToken) {
        securityToken = aSecurityToken;
    }

    public int getIsPlayNow() {
        return isPlayNow;
    }

    public void setIsPlayNow(int aIsPlayNow) {
        isPlayNow = aIsPlayNow;
    }

    public int getIsSecured() {
        return isSecured;
    }

    public int getIsBoundToGarvitia() {
        return isBoundToGarvitia;
    }

    public void setIsBoundToGarvitia(int aIsBound) {
        isBoundToGarvitia = aIsBound;
    }

    public int getIsBoundToFacebook() {
        return isBoundToFacebook;
    }

    public void setIsBoundToFacebook(int aIsBound) {
        isBoundToFacebook = aIsBound;
    }

    public int getIsBoundToGoogle() {
        return isBoundToGoogle;
    }

    public void setIsBoundToGoogle(int aIsBound) {
        isBoundToGoogle = aIsBound;
    }

    public String getCountry() {
        return country;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public String getGender() {
        return gender;
    }
}
