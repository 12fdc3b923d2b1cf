/*
 * Gson target for the account API answer: a code and a message, plus a result with the user's
 * name, email, status and token. All values are strings and stay null when the JSON lacks them.
 */
package com.zentalia.lpvr.lpvrbean;

/**
 * An answer of the vendor's account API.
 */
public class ResponseEntity {
    private String code;
    private String message;
    private ResultBean result;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private String username;
        private String email;
        private String userStatus;
        private String token;

        public String getUsername() {
            return username;
        }

        public String getEmail() {
            return email;
        }

        public String getUserStatus() {
            return userStatus;
        }

        public String getToken() {
            return token;
        }
    }
}
