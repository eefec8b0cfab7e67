/*
 * Lists the user's reservations from a reservation endpoint, split into two lists by each entry's
 * is_history flag. onCreate shows a spinner dialog, looks up the toolbar, layouts and both
 * ListViews, creates the two lists and calls loadReservations. Its callback checks the numeric
 * "code", fills upcomingAppointments and historyAppointments, binds them through UpcomingAdapter
 * and HistoryAdapter, and hides the dialog. A code of -1 also ends the activity with result 4
 * through finishWithResult. Tapping an entry opens AppointmentDetailActivityNew with that entry
 * and finishes this screen; back and refresh start activities the same way.
 */
package com.fennero.dev.fwd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.coupon.FormPostRequest;
import app.coupon.Session;
import app.fragments.AppointmentData2;

import id.co.fwd.max.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class AppointmentActivityNew extends androidx.appcompat.app.AppCompatActivity {

    View actionBarView;
    ImageView refreshButton;
    /**
     * Visibility of these three is switched by the response callback: emptyLayout for negative
     * codes, historyLayout otherwise, and progressLayout when there is no history.
     */
    LinearLayout historyLayout, progressLayout, emptyLayout;
    ScrollView scrollView;
    /**
     * upcomingList is bound to listView_Appointment and historyList to
     * listView_AppointmentProgress.
     */
    ListView upcomingList, historyList;

    /**
     * Both lists are filled in server order by the response callback, and each parsed entry goes
     * into exactly one of them.
     */
    private List<AppointmentData2> upcomingAppointments;
    private List<AppointmentData2> historyAppointments;
    /**
     * Static and set in onCreate, so it holds the most recent instance. It serves as the Intent
     * context for back navigation.
     */
    public static Activity currentActivity;
    /**
     * Shown in onCreate. The callbacks hide it on success or on a negative code, and dismiss it on
     * error.
     */
    ProgressDialog progressDialog;

    /**
     * Posts token, app id and the fixed type "AND" as form fields to
     * alodokter/api_list_reservation.php under app_link_new. onError dismisses the dialog and
     * shows a timeout toast. onResponse parses the reply and returns null on every path.
     */
    private void loadReservations() {

        Context context = getApplicationContext();

        String JSON_URL = getString(R.string.app_link_new) + "alodokter/api_list_reservation.php";

        Map<String, String> params = new HashMap<>();
        params.put("token", Session.instance.getToken());
        params.put("appid", getString(R.string.app_id));
        params.put("type", "AND");

        FormPostRequest request = new FormPostRequest(JSON_URL, params, context) {
            @Override
            public void onError(String msg) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),
                        getString(R.string.request_timeout), Toast.LENGTH_LONG).show();
            }

            @Override
            public String onResponse(String result) {
                JSONObject json = null;
                try {
                    json = new JSONObject(result);

                    // getInt throws if "code" is missing or not numeric, which leads to the outer
                    // catch and an error toast. Any negative value shows only the empty layout.
                    Integer code = json.getInt("code");
                    if (code < 0) {
                        scrollView.setVisibility(View.GONE);
                        historyLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        progressDialog.hide();
                        if (code == -1) {
                            // Only -1 closes the screen, with result code 4 and an empty intent.
                            // Other negative codes leave the empty screen open.
                            finishWithResult(4, new Intent());
                        }
                    } else {
                        // A zero or positive code shows the lists before parsing. If parsing then
                        // fails, the list area stays visible with no rows.
                        scrollView.setVisibility(View.VISIBLE);
                        historyLayout.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);

                        try {
                            // A missing "schedule" key, or a missing field in any entry, throws.
                            // The catch below logs it, no adapter is set and the dialog gives way
                            // to an error toast.
                            JSONArray jsonArray = json.getJSONArray("schedule");

                                // Each entry supplies 18 keys in the order of AppointmentData2's
                                // constructor, with every value read as a string.
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject obj = jsonArray.getJSONObject(i);

                                    AppointmentData2 appointmentData =
                                            new AppointmentData2(
                                                    obj.getString("booking_id"),
                                                    obj.getString("booking_status"),
                                                    obj.getString("hospital_id"),
                                                    obj.getString("hospital_name"),
                                                    obj.getString("doctor_id"),
                                                    obj.getString("doctor_name"),
                                                    obj.getString("price"),
                                                    obj.getString("payment_method"),
                                                    obj.getString("schedule_id"),
                                                    obj.getString("schedule_date"),
                                                    obj.getString("schedule_time"),
                                                    obj.getString("id_number"),
                                                    obj.getString("user_name"),
                                                    obj.getString("user"),
                                                    obj.getString("email"),
                                                    obj.getString("phone"),
                                                    obj.getString("address"),
                                                    obj.getString("is_history")
                                            );

                                    // Only the exact string "1" sends an entry to
                                    // upcomingAppointments. Any other value, such as "0" or an
                                    // empty string, sends it to historyAppointments.
                                    if (obj.getString("is_history").equals("1")) {
                                        upcomingAppointments.add(appointmentData);
                                    } else {
                                        historyAppointments.add(appointmentData);
                                    }
                                }

                                UpcomingAdapter upcomingAdapter;
                                // Each adapter is given its list itself, so row positions match
                                // the indexes the click handlers use.
                                upcomingAdapter = new UpcomingAdapter(upcomingAppointments, getApplicationContext());
                                AppointmentActivityNew.HistoryAdapter historyAdapter;
                                historyAdapter = new HistoryAdapter(historyAppointments, getApplicationContext());

                                upcomingList.setAdapter(upcomingAdapter);
                                historyList.setAdapter(historyAdapter);

                                // progressLayout is hidden only when historyAppointments has no
                                // entries; otherwise it keeps the visibility from the layout.
                                if (historyAppointments.isEmpty()) {
                                    progressLayout.setVisibility(View.GONE);
                                }

                                // hide keeps the dialog attached, unlike the dismiss calls on the
                                // error paths.
                                progressDialog.hide();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), getString(R.string.proceed_error), Toast.LENGTH_LONG).show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getString(R.string.proceed_error), Toast.LENGTH_LONG).show();
                }
                return null;
            }
        };
    }
    /**
     * Sets the result code returned to whichever activity started this one for a result, then
     * finishes. Called with 4 when the server code is -1.
     */
    public void finishWithResult(int result, Intent intent) {
        setResult(result, intent);
        finish();
    }

    /**
     * Renders each AppointmentData2 as an appointment_list_new row showing date, time, hospital,
     * doctor and status. The row's appoint_detail area opens the detail screen for that entry.
     */
    public class UpcomingAdapter extends ArrayAdapter {

        private List items;
        private Context context;

        public UpcomingAdapter(List items, Context context) {
            super(context, R.layout.appointment_list_new, items);
            this.items = items;
            this.context = context;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call and ignores convertView.
            View view = LayoutInflater.from(context).inflate(R.layout.appointment_list_new, null, true);

            LinearLayout appDetail = view.findViewById(R.id.appoint_detail);
            TextView schedule_date = view.findViewById(R.id.schedule_date);
            TextView schedule_time = view.findViewById(R.id.schedule_time);
            TextView name_rs = view.findViewById(R.id.name_rs);
            TextView name_dokter = view.findViewById(R.id.name_dokter);
            TextView booking_stats = view.findViewById(R.id.booking_stats);

            AppointmentData2 data = (AppointmentData2) items.get(position);

            schedule_date.setText(data.getScheduleDate());
            schedule_time.setText(data.getScheduleTime());
            name_rs.setText(data.getHospitalName());
            name_dokter.setText(data.getDoctorName());
            booking_stats.setText(data.getStatus());

            // The listener sits on the inner appoint_detail layout and captures the final
            // position, so each row opens its own entry. It works apart from the ListView item
            // listener.
            appDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AppointmentData2 appointmentData = (AppointmentData2) items.get(position);
                        Intent intent = new Intent(getApplicationContext(), AppointmentDetailActivityNew.class);

                        //putting appointment data in intent
                        intent.putExtra(AppointmentDetailActivityNew.EXTRA_APPOINTMENT, appointmentData);

                        //starting the activity
                        startActivity(intent);
                        // Finishing removes this list from beneath the detail screen.
                        finish();
                    } catch (Exception ex) {
                    }
                }
            });

            return view;
        }
    }

    /**
     * Uses the same row layout, bindings and click behaviour as UpcomingAdapter, applied to
     * historyAppointments.
     */
    public class HistoryAdapter extends ArrayAdapter {

        private List items;
        private Context context;

        public HistoryAdapter(List items, Context context) {
            super(context, R.layout.appointment_list_new, items);
            this.items = items;
            this.context = context;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call and ignores convertView.
            View view = LayoutInflater.from(context).inflate(R.layout.appointment_list_new, null, true);

            LinearLayout appDetail = view.findViewById(R.id.appoint_detail);
            TextView schedule_date = view.findViewById(R.id.schedule_date);
            TextView schedule_time = view.findViewById(R.id.schedule_time);
            TextView name_rs = view.findViewById(R.id.name_rs);
            TextView name_dokter = view.findViewById(R.id.name_dokter);
            TextView booking_stats = view.findViewById(R.id.booking_stats);

            AppointmentData2 data = (AppointmentData2) items.get(position);

            schedule_date.setText(data.getScheduleDate());
            schedule_time.setText(data.getScheduleTime());
            name_rs.setText(data.getHospitalName());
            name_dokter.setText(data.getDoctorName());
            booking_stats.setText(data.getStatus());

            // historyList has no item listener, so this inner listener is the only way its rows
            // open the detail screen.
            appDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AppointmentData2 appointmentData = (AppointmentData2) items.get(position);
                        Intent intent = new Intent(getApplicationContext(), AppointmentDetailActivityNew.class);

                        //putting appointment data in intent
                        intent.putExtra(AppointmentDetailActivityNew.EXTRA_APPOINTMENT, appointmentData);

                        //starting the activity
                        startActivity(intent);
                        finish();
                    } catch (Exception ex) {
                    }
                }
            });

            return view;
        }
    }

    /**
     * Back goes to HalloDokterActivity with no transition, and this screen finishes instead of
     * returning to the previous entry.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(currentActivity, HalloDokterActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_new);

        currentActivity = AppointmentActivityNew.this;

        //init progress dialog
        progressDialog = new ProgressDialog(this);

        Context context = getApplicationContext();
        String message_request = context.getString(R.string.mengambil_data);
        SpannableString styledMessage = new SpannableString(message_request);
        // Wraps the whole message in a span so the dialog uses the bundled CircularStd-Book font.
        styledMessage.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(), "CircularStd-Book.otf")), 0,
                message_request.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        progressDialog.setMessage(styledMessage);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // Shown before the request is built, so it covers the whole load until a callback closes
        // it.
        progressDialog.show();

        Toolbar mainToolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);
        mainToolbar.addView(actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_appointment, null), new Toolbar.LayoutParams(
                Toolbar.LayoutParams.FILL_PARENT, Toolbar.LayoutParams.WRAP_CONTENT));

        // The three layouts must be found before loadReservations, because its callback changes
        // their visibility.
        progressLayout = (LinearLayout)findViewById(R.id.linprogress);
        historyLayout = (LinearLayout) findViewById(R.id.linhistory);
        emptyLayout = (LinearLayout) findViewById(R.id.empty);

        upcomingList = (ListView)findViewById(R.id.listView_Appointment);
        historyList = (ListView)findViewById(R.id.listView_AppointmentProgress);
        // Both lists must exist before loadReservations, because the callback appends to them.
        upcomingAppointments = new ArrayList<>();
        historyAppointments = new ArrayList<>();
        scrollView = (ScrollView) findViewById(R.id.scrolllin);

        upcomingList.setVisibility(View.VISIBLE);

        loadReservations();

        // Only upcomingList gets an item listener, and position indexes upcomingAppointments
        // because its adapter wraps that list.
        upcomingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppointmentData2 appointmentData = upcomingAppointments.get(position);
                Intent intent = new Intent(getApplicationContext(), AppointmentDetailActivityNew.class);

                //putting appointment data in intent
                intent.putExtra(AppointmentDetailActivityNew.EXTRA_APPOINTMENT, appointmentData);

                //starting the activity
                startActivity(intent);

                // This screen is finished, so it is not kept beneath the detail screen.
                finish();
            }
        });

        refreshButton = (ImageView) findViewById(R.id.imageView_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Relaunches the intent that opened this activity, so onCreate issues a new
                // request with empty lists. The transition overrides and the NO_ANIMATION flag
                // suppress animations.
                Intent intent = getIntent();
                overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                overridePendingTransition(0, 0);
                startActivity(intent);
            }
        });

        ImageView backButton = (ImageView) findViewById(R.id.imageView_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same navigation as onBackPressed.
                startActivity(new Intent(currentActivity, HalloDokterActivity.class));
                overridePendingTransition(0, 0);
                finish();
            }
        });

        // Hooks the shared bottom navigation from HomeFragment into this screen's decor view.
        HomeFragment.setupBottomNavigation(getWindow().getDecorView(), getApplicationContext(), this, "All", "");
    }
}
