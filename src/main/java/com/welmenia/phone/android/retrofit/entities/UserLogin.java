package com.welmenia.phone.android.retrofit.entities;

/**
 * Body of a login (e-mail and password) or of a registration (all the fields of the form).
 */
public class UserLogin {
    private final String email;
    private final String password;
    private String consultants_email;
    /**
     * Boolean rather than boolean: on a login these stay null, and Gson by default skips null
     * fields, so the body holds only email and password.
     */
    private Boolean newsletter;
    private Boolean terms;
    private String session_code;

    public UserLogin(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public UserLogin(String email, String password, String consultantsEmail, boolean newsletter, boolean terms, String sessionCode) {
        // The registration body starts from the same two fields as a login.
        this(email, password);
        this.consultants_email = consultantsEmail;
        this.newsletter = newsletter;
        this.terms = terms;
        this.session_code = sessionCode;
    }
}
