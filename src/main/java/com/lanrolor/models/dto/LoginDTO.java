/*
 * Holds the result of a login: a token plus the user's identity, language, client, time zone and
 * admin flag.
 */
package com.lanrolor.models.dto;

public class LoginDTO {
    public String token;
    public long id;
    public String userName;
    public String firstName;
    public String lastName;
    public String email;
    public String language;
    public Integer clientId;
    public String timeZoneName;
    public boolean isAdmin;
}
