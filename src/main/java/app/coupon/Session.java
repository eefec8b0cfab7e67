/*
 * Holds the member's id, token and key in one process-wide instance, plus static merchantInfo and
 * profile cards. getInstance builds the instance only on its first call; later calls ignore their
 * arguments, so new credentials need the setters or a direct assignment to instance. Static fields
 * are not part of serialized state.
 */
package app.coupon;

import java.io.Serializable;

public class Session implements Serializable{

    private String id;
    private String token;
    private String key;

    public static Session instance;
    
    public static LoyaltyCard merchantInfo;
    public static LoyaltyCard profile;

    private Session(String memId, String token, String key){
        setId(memId);
        setToken(token);
        setKey(key);
    }

    public static Session getInstance(String memId, String token, String key){
        if (instance==null){
            instance = new Session(memId, token, key);
        }
        return instance;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getKey() {
        return key;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
