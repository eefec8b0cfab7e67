/*
 * Holds an announcement's title, body, time and active flag; the constructor passes its text
 * arguments through the setters, which turn the time into a Date and the flag into a boolean.
 */
package app.coupon;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Announcement implements Serializable {

    private String title;
    private String body;
    private Date date;
    private boolean active;

    public Announcement(String title, String body, String date, String active) {
        setTitle(title);
        setBody(body);
        setDate(date);
        setActive(active);
    }

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    public boolean isActive(){
        return active;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setActive(String active) {
        // Any non-empty string, even "false", counts as active; a null argument throws
        // NullPointerException.
        this.active = !active.equals("");
    }

    public void setDate(String date) {
        DateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        try {
            // On a parse failure date keeps its old value, which is null when called from the
            // constructor.
            this.date = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
