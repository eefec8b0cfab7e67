/*
 * Shows one appointment passed in through the launching intent and lets the user either add it to
 * the device calendar or ask the server to cancel it. onCreate copies an AppointmentData extra
 * into the labels and keeps the id, doctor name and hospital name in fields for later steps.
 * Adding to the calendar first checks calendar permissions and picks a calendar from a provider
 * query. It then parses the appointment's date and time strings into a 30-minute event with an
 * alert reminder and reports the outcome in a bottom dialog. Cancelling goes through a
 * confirmation dialog, then a form post carrying the appointment id, then a result dialog driven
 * by the server's code and desc fields.
 */
package com.fennero.dev.fwd;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import id.co.fwd.max.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.coupon.FormPostRequest;
import app.fragments.AppointmentData;

public class AppointmentDetailActivity extends AppCompatActivity {
    /**
     * Key under which the caller stores the AppointmentData parcel; it is read in onCreate and
     * read again in addEventToCalendar.
     */
    public static String EXTRA_APPOINTMENT = "extra_appointment";

    TextView patientNameView;
    TextView birthDateView;
    TextView phoneView;
    TextView doctorNameView;
    TextView specialistView;
    TextView hospitalView;
    TextView dateView;
    TextView timeView;
    Button addCalendarButton;
    Button cancelButton;

    ImageView backButton;

    ProgressDialog progressDialog;


    /**
     * Set only by the calendar query in addEventToCalendar; it starts at 0, and the save dialog
     * treats 0 as "no calendar found".
     */
    long calendarId;
    /**
     * Filled in onCreate from the extra; it is the only parameter sent by the cancel request.
     */
    String appointmentId;
    /**
     * Kept from onCreate because, together with hospitalName, it forms the calendar event title.
     */
    String doctorName;
    String hospitalName;
    /**
     * Both result fields are written by onResponse before showResultDialog reads them; resultCode
     * decides whether the OK button leaves the screen.
     */
    String resultDesc;
    String resultCode;

    /**
     * Holds the most recently created instance; it is assigned in onCreate and never cleared in
     * this class.
     */
    public static Activity activeInstance;

    @Override
    public void onBackPressed() {
        // Back does not pop the task stack but explicitly opens AppointmentActivity; the zero
        // animations suppress the transition, and finish removes this screen so it does not remain
        // underneath.
        Intent appointmentIntent = new Intent(getApplicationContext(), AppointmentActivity.class);
        startActivity(appointmentIntent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_detail);

        activeInstance = this;

        HomeFragment.setupBottomNavigation(getWindow().getDecorView(), getApplicationContext(), this, "All", "");

        progressDialog = new ProgressDialog(this);
        String mengambilData = getApplicationContext().getString(R.string.mengambil_data);

        // The span covers the whole message, so the entire progress text uses the bold italic font
        // asset loaded through the Calligraphy helper.
        SpannableString styledMessage = new SpannableString(mengambilData);
        styledMessage.setSpan(
                new CalligraphyTypefaceSpan(
                        TypefaceUtils.load(getApplicationContext().getAssets(),
                                "CircularStd-BoldItalic.otf")),
                0,
                mengambilData.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        progressDialog.setMessage(styledMessage);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // Shown here and hidden at the end of onCreate, so it only spans the synchronous view
        // setup below.
        progressDialog.show();

        //Label
        patientNameView = findViewById(R.id.name_pasien);
        birthDateView = findViewById(R.id.tgl_lahir);
        phoneView = findViewById(R.id.no_hp);
        doctorNameView = findViewById(R.id.nama_dokter);
        specialistView = findViewById(R.id.spesialis);
        hospitalView = findViewById(R.id.nama_rs);
        dateView = findViewById(R.id.date);
        timeView = findViewById(R.id.time);

        addCalendarButton = findViewById(R.id.addCalendar);
        addCalendarButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {
                addEventToCalendar();
            }
        });

        cancelButton = findViewById(R.id.cancelAppointment);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        backButton = findViewById(R.id.imageView_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same navigation as onBackPressed, so the on-screen back arrow and the system
                // back key behave identically.
                Intent intent = new Intent(getApplicationContext(), AppointmentActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        // The launching intent must carry an AppointmentData under EXTRA_APPOINTMENT; without it
        // the extra is null and the first getter call throws.
        AppointmentData appointment = getIntent().getParcelableExtra(EXTRA_APPOINTMENT);

        appointmentId = appointment.getId();
        String patientName = appointment.getPatientName();
        String birthDate = appointment.getBirthDate();
        String phone = appointment.getPhone();
        doctorName = appointment.getDoctorName();
        String specialist = appointment.getSpecialist();
        hospitalName = appointment.getHospitalName();
        String date = appointment.getDate();
        String time = appointment.getFormattedTime();

        patientNameView.setText(patientName);
        birthDateView.setText(birthDate);
        phoneView.setText(phone);
        doctorNameView.setText(doctorName);
        specialistView.setText(specialist);
        hospitalView.setText(hospitalName);
        dateView.setText(date);
        // The label shows getFormattedTime, while the calendar code reads getTime and expects it
        // as HH:MM.
        timeView.setText(appointment.getFormattedTime());

        progressDialog.hide();
    }

    /**
     * With buildEvents true this returns the provider root, so callers append a table name such as
     * "events" or "reminders"; with false it returns the calendars table URI.
     */
    private String buildCalendarUri(boolean buildEvents) {
        Uri uri = null;
        try{
            if (buildEvents)
            {
                uri = Uri.parse("content://com.android.calendar/");
            }
            else
            {
                uri = Uri.parse("content://com.android.calendar/calendars");
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return uri.toString();
    }

    private void addEventToCalendar() {
        try{
            // Request code passed to requestPermissions for the two-permission request below.
            int PERMISSION_ALL = 48;
            String monthOfYear = "0";
            // Reading is needed for the calendar query and writing for the two inserts; if either
            // is missing, both are requested and nothing is inserted on this tap.
            if (ContextCompat.checkSelfPermission(AppointmentDetailActivity.this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(AppointmentDetailActivity.this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                ContentResolver cr = getContentResolver();
                String[] projection = new String[]{
                        CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.ACCOUNT_NAME,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                        CalendarContract.Calendars.OWNER_ACCOUNT};
                // Matches calendars of the local account type, or calendars that are both primary
                // and visible; the two "1" arguments bind IS_PRIMARY and VISIBLE.
                Cursor calCursor =
                        cr.query(CalendarContract.Calendars.CONTENT_URI,
                                projection,
                                "(" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?) OR (("
                                        + CalendarContract.Calendars.IS_PRIMARY + " = ?) AND ("
                                        + CalendarContract.Calendars.VISIBLE + "= ?))",
                                new String[]{
                                        CalendarContract.ACCOUNT_TYPE_LOCAL, "1", "1"
                                },
                                null);
                // only the first matching calendar is used
                if (calCursor.moveToNext()) {
                    // Only runs when a row exists; with an empty cursor, calendarId keeps whatever
                    // value it already had.
                    calendarId=0L;
                    calendarId = calCursor.getLong(0);
                    String accountName = calCursor.getString(1);
                    String calendarName = calCursor.getString(2);
                    String ownerAccount = calCursor.getString(3);
                }

                AppointmentData appointment = getIntent().getParcelableExtra(EXTRA_APPOINTMENT);

                String date = appointment.getDate();
                String time = appointment.getTime();

                // Fixed positions assume HH:MM, e.g. "09:30" gives hour "09" and minute "30";
                // parseInt later accepts the leading zero.
                String hour = time.substring(0,2);
                String minute = time.substring(3,5);

                // The date is expected to end with ", " followed by day, month and year at fixed
                // positions. Characters 0-1 are the day, 3-5 a three-letter Indonesian month name and 7-10
                // the year. If ", " is absent, lastIndexOf gives -1 and the parse starts at index
                // 1. A shorter string throws, and the outer catch drops the whole add silently.
                String lastDate = date.substring(date.lastIndexOf(", ")+2);

                String year = lastDate.substring(7,11);
                String bulan = lastDate.substring(3,6);
                String day = lastDate.substring(0,2);

                //month
                if(bulan.equals("Jan")){
                    monthOfYear="0";
                }else if(bulan.equals("Feb")){
                    monthOfYear="1";
                }else if(bulan.equals("Mar")){
                    monthOfYear="2";
                }else if(bulan.equals("Apr")){
                    monthOfYear="3";
                }else if(bulan.equals("Mei")){
                    monthOfYear="4";
                }else if(bulan.equals("Jun")){
                    monthOfYear="5";
                }else if(bulan.equals("Jul")){
                    monthOfYear="6";
                }else if(bulan.equals("Ags")){
                    monthOfYear="7";
                }else if(bulan.equals("Sep")){
                    monthOfYear="8";
                }else if(bulan.equals("Okt")){
                    monthOfYear="9";
                }else if(bulan.equals("Nov")){
                    monthOfYear="10";
                }else{
                    monthOfYear="11";
                }

                // Calendar months are zero-based, so "Mar" maps to 2 here and "Jan" to 0.
                int monthInt = Integer.parseInt(monthOfYear);


                Calendar cal = Calendar.getInstance();
                Uri EVENTS_URI = Uri.parse(buildCalendarUri(true)+"events");
                TimeZone timeZone = TimeZone.getDefault();

                Calendar startCal = Calendar.getInstance();
                // set() leaves the seconds and milliseconds from getInstance's current time
                // untouched, so the stored start carries those values too.
                startCal.set(Integer.parseInt(year), monthInt, Integer.parseInt(day), Integer.parseInt(hour), Integer.parseInt(minute));
                long startTime = startCal.getTimeInMillis();

                Calendar endCal = Calendar.getInstance();
                // Adding 30 to the minute relies on Calendar's default lenient mode: a 10:45 start
                // gives minute 75, which normalises to 11:15; a 23:45 start rolls the end into the
                // next day.
                endCal.set(Integer.parseInt(year), monthInt, Integer.parseInt(day), Integer.parseInt(hour), Integer.parseInt(minute)+30);
                long endTime = endCal.getTimeInMillis();

                /* Content values - Calendar event */

                ContentValues values = new ContentValues();
                // "calendar_id" and "title" are the literal column names behind Events.CALENDAR_ID
                // and Events.TITLE.
                values.put("calendar_id", calendarId);
                values.put("title", "Appointment With "+doctorName+" at "+hospitalName);
                values.put(Events.DESCRIPTION, "Don't forget to come 15 minutes earlier to check in");
                values.put(Events.ALL_DAY, 0);
                values.put(Events.DTSTART, startTime);
                values.put(Events.DTEND, endTime);
                // Uses the device's default zone, the same zone the Calendar instances above used
                // to compute start and end.
                values.put(Events.EVENT_TIMEZONE, timeZone.getID());
                // Marks the event as having an alarm because a reminder row is inserted for it
                // right after.
                values.put(Events.HAS_ALARM, 1);

                // The provider returns the new event's URI, whose last path segment is the event
                // row id.
                Uri event = cr.insert(CalendarContract.Events.CONTENT_URI, values);

                Uri REMINDERS_URI = Uri.parse(buildCalendarUri(true)+"reminders");
                ContentValues remindValues = new ContentValues();
                // If the insert returned null, this line throws, and the outer catch ends the
                // method without showing any dialog.
                remindValues.put(Reminders.EVENT_ID, Long.parseLong(event.getLastPathSegment()));
                remindValues.put(Reminders.METHOD, Reminders.METHOD_ALERT);
                // The alert fires 60 minutes before DTSTART.
                remindValues.put(Reminders.MINUTES, 60);
                cr.insert(REMINDERS_URI, remindValues);

                // Shown after the inserts even when calendarId is 0; the dialog itself picks the
                // success or failure text.
                showSaveToCalendarDialog();

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, PERMISSION_ALL);
            }

        } catch(Exception e){
        }
    }

    /**
     * Builds a form post to the app_link_dokter base plus "cancel_appointment.php", with
     * appointment_id as its only field; results arrive through the overridden callbacks.
     */
    private void requestCancelAppointment() {
        String url = getString(R.string.app_link_dokter)+"cancel_appointment.php";
        Map<String, String> params = new HashMap<>();
        params.put("appointment_id", appointmentId);
        FormPostRequest request = new FormPostRequest(url, params, getApplicationContext()) {
            @Override
            public void onError(String error) {
                // On failure the progress dialog is dismissed and a timeout toast is shown,
                // regardless of the error text.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), getString(R.string.request_timeout), Toast.LENGTH_LONG).show();
            }

            @Override
            public String onResponse(String response) {

                try {
                    JSONObject data = new JSONObject(response);
                    // Codes "0", "-2" and "-1" are handled identically; any other code shows
                    // nothing, and a missing "code" or "desc" key throws JSONException, which is
                    // only printed.
                    if(data.getString("code").equals("0")){
                        resultCode = data.getString("code");
                        resultDesc = data.getString("desc");
                        showResultDialog();
                    } else if(data.getString("code").equals("-2")){
                        resultCode = data.getString("code");
                        resultDesc = data.getString("desc");
                        showResultDialog();
                    } else if(data.getString("code").equals("-1")){
                        resultCode = data.getString("code");
                        resultDesc = data.getString("desc");
                        showResultDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Always returns null, whichever branch ran.
                return  null;
            }
        };

    }

    /**
     * Reuses the confirmation layout as a notice: the texts are replaced and only the OK button is
     * left usable.
     */
    private void showSaveToCalendarDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_confirmation,null);
        dialog.setView(view);
        TextView addToCalendar = view.findViewById(R.id.addToCalendar);
        addToCalendar.setText("Save to Calendar");
        TextView cancel = view.findViewById(R.id.cancel);
        cancel.setPadding(0,30,0,20);
        // A calendarId of 0 means no query so far has matched a calendar, so the message asks the
        // user to add an account instead.
        if(calendarId==0L){
            cancel.setText("failed, Please add a google account to your Handphone");
        } else {
            cancel.setText("Successfully added on calendar");
        }

        Button yesBtn = view.findViewById(R.id.yes);
        // INVISIBLE keeps the button's space in the layout but stops it from taking clicks, so its
        // listener below cannot run from this dialog.
        yesBtn.setVisibility(View.INVISIBLE);
        Button noBtn = view.findViewById(R.id.no);
        noBtn.setText("OK");
        // The dialog is created before the listeners so they can capture it and dismiss it.
        final AlertDialog alertDialog = dialog.create();
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCancelAppointment();
                alertDialog.dismiss();
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
        Window window = alertDialog.getWindow();
        // Gravity is applied after show, placing the dialog at the bottom of the screen.
        window.setGravity(Gravity.BOTTOM);
    }

    /**
     * Uses the layout's own texts as the cancellation prompt; confirming starts
     * requestCancelAppointment and then closes the prompt.
     */
    private void showCancelDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_confirmation,null);
        dialog.setView(view);

        TextView cancel = view.findViewById(R.id.cancel);
        Button yesBtn = view.findViewById(R.id.yes);
        Button noBtn = view.findViewById(R.id.no);
        final AlertDialog alertDialog = dialog.create();
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCancelAppointment();
                alertDialog.dismiss();
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);

    }

    /**
     * Displays the server's desc text, with the yes button and its container hidden so OK is the
     * only action.
     */
    private void showResultDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_confirmation,null);
        dialog.setView(view);
        LinearLayout linearBtn = view.findViewById(R.id.btn_orange);
        linearBtn.setPadding(0,70,0,0);
        TextView addToCalendar = view.findViewById(R.id.addToCalendar);
        TextView cancel = view.findViewById(R.id.cancel);
        cancel.setText(resultDesc);

        Button yesBtn = view.findViewById(R.id.yes);
        LinearLayout layoutYesBtn = view.findViewById(R.id.layout_yes);
        layoutYesBtn.setVisibility(View.INVISIBLE);
        yesBtn.setVisibility(View.INVISIBLE);
        Button noBtn = view.findViewById(R.id.no);
        noBtn.setText("OK");
        final AlertDialog alertDialog = dialog.create();
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCancelAppointment();
                alertDialog.dismiss();
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code "0" leaves through onBackPressed to AppointmentActivity; "-1" and "-2" only
                // close the dialog and keep this screen.
                if(resultCode.equals("0")){
                    onBackPressed();
                } else {
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.show();
        Window window = alertDialog.getWindow();
        // Placed after show so the window exists, anchoring the result dialog to the bottom like
        // the other two dialogs.
        window.setGravity(Gravity.BOTTOM);
    }
}
