/*
 * Shows one appointment, passed in as a parcelable extra, and lets the user add it to the device
 * calendar or cancel it on the server. Both actions go through showConfirmDialog, whose yes button
 * calls addToCalendar or cancelBooking. Each of those ends in showResultDialog, which picks its
 * text from the calendarId field or from the server's code. addToCalendar reads the same extra
 * again and parses its display date and time strings, so it relies on their fixed layout. The back
 * image and system back both start AppointmentActivityNew and finish this screen rather than
 * returning to whatever was below it.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.coupon.FormPostRequest;
import app.coupon.Session;
import app.fragments.AppointmentData2;

import id.co.fwd.max.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class AppointmentDetailActivityNew extends AppCompatActivity {

    /**
     * Intent extra key for the AppointmentData2 parcelable; both onCreate and addToCalendar read
     * it.
     */
    public static String EXTRA_APPOINTMENT = "extra_appointment";

    Button addCalendarButton;
    TextView statusText, dateText, timeText, patientNameText, phoneText, doctorNameText, hospitalNameText, emailText,cancelText;
    ImageView backButton;
    private View actionBarView;
    private ProgressDialog progressDialog;
    /**
     * Filled in as the screen runs: bookingId in onCreate for cancelBooking, the doctor and
     * hospital names in addToCalendar for the event title, and the cancel code and description
     * from the cancel response.
     */
    String doctorName,hospitalName,cancelCode,cancelDesc,bookingId;
    /**
     * Id of the calendar the event is inserted into, taken from the last row of the calendar
     * query; showResultDialog treats 0 as having no usable calendar and shows the failure text.
     */
    long calendarId;
    /**
     * Static reference to the most recently created instance; it is set in onCreate and never
     * cleared in this class.
     */
    public static Activity currentInstance=null;

    /**
     * Replaces the default back behaviour: it starts the appointment list with no transition
     * animation and finishes, so back always lands on the list.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(),AppointmentActivityNew.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_detail_new);
        currentInstance = this;

        // Attaches the shared bottom navigation from HomeFragment to this activity's view tree.
        HomeFragment.setupBottomNavigation(getWindow().getDecorView(), getApplicationContext(), this, "All", "");

        progressDialog = new ProgressDialog(this);

        // The loading text is wrapped in a span covering the whole message, index 0 to its length,
        // so it is drawn in the bundled bold-italic font.
        String message = getApplicationContext().getString(R.string.mengambil_data);
        SpannableString spannableString = new SpannableString(message);
        spannableString.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(getApplicationContext().getAssets(),"CircularStd-BoldItalic.otf")), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        progressDialog.setMessage(spannableString);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        Toolbar topToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(topToolbar);

        actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_appointment_detail, null);
        topToolbar.addView(actionBarView, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT));

        // Any exception in this block is swallowed, and the remaining steps are skipped, including
        // hiding the progress dialog.
        try {

            patientNameText = (TextView)findViewById(R.id.name_pasien);
            phoneText = (TextView)findViewById(R.id.no_hp);
            doctorNameText = (TextView)findViewById(R.id.nama_dokter);
            statusText = (TextView) findViewById(R.id.book_stats);

            hospitalNameText = (TextView)findViewById(R.id.nama_rs);
            dateText = (TextView)findViewById(R.id.date);
            timeText = (TextView)findViewById(R.id.time);
            emailText = (TextView)findViewById(R.id.email);

            addCalendarButton = findViewById(R.id.addCalendar);
            // Opens the shared confirmation dialog; "Add" makes its yes button call addToCalendar.
            addCalendarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("ResourceAsColor")
                public void onClick(View v) {
                    showConfirmDialog("Add");
                }
            });


            cancelText = (TextView)findViewById(R.id.cancelAppointment);

            // Any action other than "Add" makes the confirmation's yes button call cancelBooking.
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("ResourceAsColor")
                public void onClick(View v) {
                    showConfirmDialog("Cancel");
                }
            });



            backButton = (ImageView)findViewById(R.id.imageView_button_back);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(),AppointmentActivityNew.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                }
            });

            // The extra must be present; if it is absent the getters below throw and control lands
            // in the empty catch.
            AppointmentData2 appointment = this.getIntent().getParcelableExtra(EXTRA_APPOINTMENT);

            // Kept for cancelBooking, which sends it as the booking_id form field.
            bookingId = appointment.getBookingId();
            patientNameText.setText(appointment.getPatientName());
            phoneText.setText(appointment.getPhone());
            doctorNameText.setText(appointment.getDoctorName());
            hospitalNameText.setText(appointment.getHospitalName());
            dateText.setText(appointment.getDate());
            timeText.setText(appointment.getTime());
            emailText.setText(appointment.getEmail());
            statusText.setText(appointment.getStatus());
            // hide() keeps the dialog object; cancelBooking's error path later calls dismiss() on
            // it.
            progressDialog.hide();

        }catch (Exception e ){

        }



    }

    /**
     * Inserts a 30-minute event with a 60-minute alert reminder into a device calendar. Both
     * calendar permissions are needed; without them it only requests them with request code 48 and
     * adds nothing on that call.
     */
    private void addToCalendar(){

        try {
            if ((ContextCompat.checkSelfPermission(AppointmentDetailActivityNew.this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(AppointmentDetailActivityNew.this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED))
            {

                ContentResolver cr = getContentResolver();
                String[] EVENT_PROJECTION = new String[] {
                        CalendarContract.Calendars._ID,                           // 0
                        CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
                        CalendarContract.Calendars.OWNER_ACCOUNT                  // 3
                };

                // Selects calendars whose account type is LOCAL, or that are both primary and
                // visible; the three "?" placeholders bind to "LOCAL", "1" and "1" in that order.
                Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, EVENT_PROJECTION, "(" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?)" + " OR ((" + CalendarContract.Calendars.IS_PRIMARY + " = ?)" + " AND ("+CalendarContract.Calendars.VISIBLE+"= ?))", new String[]{"LOCAL", "1", "1"}, null);
                // Each row overwrites calendarId, so after the loop it holds the id of the last
                // matching row. With no rows the body never runs and calendarId keeps its earlier
                // value, 0 on first use.
                while (cursor.moveToNext()) {
                    final String displayName, accountName, ownerName;

                    calendarId = 0;


                    calendarId = cursor.getLong(0);
                    displayName = cursor.getString(2);
                    accountName = cursor.getString(1);
                    ownerName = cursor.getString(3);

                }


                // The appointment is read again from the intent rather than kept from onCreate.
                AppointmentData2 appointment = this.getIntent().getParcelableExtra(EXTRA_APPOINTMENT);


                String date = appointment.getDate();
                String time = appointment.getTime();
                doctorName = appointment.getDoctorName();
                hospitalName = appointment.getHospitalName();

                // The time must start "HH:MM": characters 0-1 are the hour and 3-4 the minutes, so
                // "09:30" gives "09" and "30".
                String hour = time.substring(0, 2);
                String min = time.substring(3,5);

                // Drops everything up to the last ", " so a weekday prefix goes, and the rest must
                // be "dd Month yyyy". For "05 March yyyy", length 13, the year is the last 4
                // characters, the month runs from index 3 to 13-5=8, giving "March", and the day
                // is characters 0-1, "05".
                date = date.substring(date.lastIndexOf(", ")+2);

                String year = date.substring(date.length() - 4);
                String month = date.substring(3, date.length() - 5);
                String day = date.substring(0 , 2);

                // Maps English month names to java.util.Calendar's zero-based month index. January
                // is 0, and any name not matched, December or otherwise, falls through to 11.
                int monthIndex=0;
                if(month.equals("January")){
                    monthIndex = Integer.parseInt("0");
                }else{
                    String monthNumber="";

                    if(month.equals("February")){
                        monthNumber = "1";
                    }else if(month.equals("March")){
                        monthNumber = "2";
                    }else if(month.equals("April")){
                        monthNumber = "3";
                    }else if(month.equals("May")){
                        monthNumber = "4";
                    }else if(month.equals("June")){
                        monthNumber = "5";
                    }else if(month.equals("July")){
                        monthNumber = "6";
                    }else if(month.equals("August")){
                        monthNumber = "7";
                    }else if(month.equals("September")){
                        monthNumber = "8";
                    }else if(month.equals("October")){
                        monthNumber = "9";
                    }else if(month.equals("November")){
                        monthNumber = "10";
                    }else {
                        monthNumber = "11";
                    }

                    monthIndex = Integer.parseInt(monthNumber);
                }

                TimeZone timeZone = TimeZone.getDefault();


                // getInstance starts at the current moment in the default zone; set() replaces
                // year through minute but keeps seconds and milliseconds from now.
                java.util.Calendar beginTime = java.util.Calendar.getInstance();
                beginTime.set(Integer.parseInt(year), monthIndex, Integer.parseInt(day),Integer.parseInt(hour), Integer.parseInt(min));
                long startMillis = beginTime.getTimeInMillis();
                java.util.Calendar endTime = java.util.Calendar.getInstance();
                // The end is 30 minutes later, added on the minute field. Calendar is lenient by
                // default, so 09:45 gives minute 75, which rolls over to 10:15.
                endTime.set(Integer.parseInt(year), monthIndex, Integer.parseInt(day), Integer.parseInt(hour), (Integer.parseInt(min)+30));
                long endMillis = endTime.getTimeInMillis();

                ContentValues event = new ContentValues();

                event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                event.put(CalendarContract.Events.TITLE, "Appointment With "+doctorName+" at "+hospitalName);
                event.put(CalendarContract.Events.DESCRIPTION, "Don't forget to come 15 minutes earlier to check in");
                event.put(CalendarContract.Events.ALL_DAY, 0);
                event.put(CalendarContract.Events.DTSTART, startMillis);
                event.put(CalendarContract.Events.DTEND, endMillis);
                // The device's default zone id, the same zone used to build the millisecond times
                // above.
                event.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
                event.put(CalendarContract.Events.HAS_ALARM, 1);

                // insert returns the new event's URI, whose last path segment is the numeric event
                // id used for the reminder.
                Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, event);

                // getCalendarUri(true) ends in "/", so this yields the provider's reminders path.
                Uri REMINDERS_URI = Uri.parse(getCalendarUri(true) + "reminders");
                ContentValues reminders = new ContentValues();
                reminders.put(CalendarContract.Reminders.EVENT_ID,
                        Long.parseLong(uri.getLastPathSegment()));
                reminders.put(CalendarContract.Reminders.METHOD,
                        CalendarContract.Reminders.METHOD_ALERT);
                // The alert fires 60 minutes before DTSTART.
                reminders.put(CalendarContract.Reminders.MINUTES, 60);
                cr.insert(REMINDERS_URI, reminders);

                // "0" and "success" are not used for the add case; showResultDialog picks the text
                // from calendarId.
                showResultDialog("Add","0","success");

            }else {
                ActivityCompat.requestPermissions(AppointmentDetailActivityNew.this,new String[] {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR},48);
            }

        }catch (Exception e){

        }
    }


    /**
     * Posts the session token and the stored bookingId as form fields to the cancel endpoint.
     * FormPostRequest is built with the URL, parameters and context, and its onResponse or onError
     * override handles the outcome.
     */
    private void cancelBooking(){


        final String url = getString(R.string.app_link_new)+"alodokter/api_cancel.php";

        Map<String, String> param = new HashMap<>();

        param.put("token", Session.instance.getToken() );
        param.put("booking_id", bookingId);

        new FormPostRequest(url,param,getApplicationContext()) {
            @Override
            public String onResponse(String response) {

                try {

                    // The response must be JSON with string fields "code" and "desc". If either is
                    // missing a JSONException is thrown and only printed, so no result dialog
                    // appears.
                    JSONObject mainObject = new JSONObject(response);

                    cancelCode = mainObject.getString("code");
                    cancelDesc = mainObject.getString("desc");
                    // Lowercase "cancel" still matches, because showResultDialog compares actions
                    // ignoring case.
                    showResultDialog("cancel",cancelCode,cancelDesc);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;

            }

            @Override
            public void onError(String error) {
                // Dismisses the progress dialog that onCreate showed and then hid.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),getString(R.string.request_timeout),Toast.LENGTH_LONG).show();
            }

        };

    }

    /**
     * Returns the calendar provider root, with a trailing slash, when eventUri is true, and the
     * calendars table URI otherwise.
     */
    private String getCalendarUri(boolean eventUri) {
        Uri calendarUri = null;

        try {
            calendarUri = Uri.parse((eventUri) ? "content://com.android.calendar/" : "content://com.android.calendar/calendars");

        } catch (Exception e) {

            e.printStackTrace();
        }

        return calendarUri.toString();
    }

    /**
     * Shared confirmation dialog. "Add" hides the no button, stretches yes to full width and
     * relabels it, while any other action keeps the layout's own header and buttons. Yes runs the
     * chosen action and then dismisses; no only dismisses.
     */
    private void showConfirmDialog(final String action){
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_confirmation_new, null);
        alertBuilder.setView(dialogView);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        TextView headerText = (TextView) dialogView.findViewById(R.id.tv_title);
        final Button yesButton = (Button) dialogView.findViewById(R.id.yes);
        final Button noButton = (Button) dialogView.findViewById(R.id.no);

        final AlertDialog confirmDialog = alertBuilder.create();

        if(action.equals("Add")){
            headerText.setText("Are you sure you want to add this to your calendar?");
            noButton.setVisibility(View.GONE);
            yesButton.setLayoutParams(params);
            yesButton.setText("Add to Calendar");


        }

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(action.equals("Add")){
                    addToCalendar();
                }else{
                    cancelBooking();
                }
                confirmDialog.dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
        // Gravity is set after show(), once the dialog window exists.
        confirmDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);

    }

    /**
     * Result popup. For add, the text depends only on calendarId; for other actions it shows the
     * server message and hides the icon unless the code is "0". Tapping the dialog body dismisses
     * it, and a cancel with code "0" also returns to the list through onBackPressed.
     */
    private void showResultDialog(final String action, final String code, String message){
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_confirmation_result, null);
        alertBuilder.setView(dialogView);

        LinearLayout modalLine = (LinearLayout)dialogView.findViewById(R.id.dialog);
        ImageView icon = (ImageView) dialogView.findViewById(R.id.iv_appointment);
        TextView resultText = (TextView) dialogView.findViewById(R.id.tv_result);

        final AlertDialog resultDialog = alertBuilder.create();

        if(action.equalsIgnoreCase("add")){
            if(calendarId==0){
                resultText.setText("failed, Please add a google account to your Handphone");
            }else {
                resultText.setText("Successfully added on calendar");
            }
        }else {
            resultText.setText(message);
            if(!code.equalsIgnoreCase("0")){
                icon.setVisibility(View.INVISIBLE);
            }
        }

        modalLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultDialog.dismiss();
                if(action.equalsIgnoreCase("Cancel")){
                    if(code.equals("0")){
                        onBackPressed();
                    }
                }

            }
        });

        resultDialog.show();
        resultDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);

    }
}
