/*
 * Lists the user's doctor appointments fetched from a schedule endpoint. onCreate shows a spinner
 * dialog, builds the toolbar, creates the empty appointments list and then calls loadSchedule. The
 * callbacks of its FormPostRequest parse the "schedule" array into AppointmentData objects, bind
 * them through AppointmentAdapter, and then hide the dialog or show a toast. The shared
 * appointments list backs both the adapter and the item click handler, so a row's position is its
 * list index. Tapping a row opens the detail screen, and back, the back image and refresh each
 * start an activity and finish this one.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.coupon.FormPostRequest;
import app.coupon.Session;
import app.fragments.AppointmentData;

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

public class AppointmentActivity extends androidx.appcompat.app.AppCompatActivity {

    ListView listView;

    ImageView refreshButton;

    View actionBarView;
    /**
     * Filled in server order by the response callback. The adapter and the item click handler both
     * index into it.
     */
    private List<AppointmentData> appointments;
    /**
     * Static, and set in onCreate, so it refers to the most recently created instance. It is used
     * as the Intent context when going back to HalloDokterActivity.
     */
    public static Activity currentActivity;
    /**
     * Shown in onCreate before the request is built. Callbacks hide it on success and dismiss it
     * on error.
     */
    ProgressDialog progressDialog;
    private LinearLayout emptyLayout;

    /**
     * Posts token, app id and the fixed type "AND" as form fields to api_get_schedule.php under
     * the doctor base URL. onError dismisses the dialog and shows a timeout toast. onResponse does
     * all parsing and returns null on every path.
     */
    private void loadSchedule() {

        String JSON_URL = getString(R.string.app_link_dokter) + "api_get_schedule.php";

        Map<String, String> params = new HashMap<>();
        params.put("token", Session.instance.getToken());
        params.put("appid", getString(R.string.app_id));
        params.put("type", "AND");

        FormPostRequest request = new FormPostRequest(JSON_URL, params, this.getApplicationContext()) {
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
                    // getString also accepts an array value and returns its text form, so an empty
                    // array reads as "[]". A missing "schedule" key throws into the outer catch.
                    Boolean scheduleEmpty = json.getString("schedule").equals("[]");
                    if (scheduleEmpty) {
                        // Flips emptyLayout between invisible and visible rather than setting it
                        // outright, so the result depends on its current state.
                        if (emptyLayout.getVisibility() == View.INVISIBLE) {
                            emptyLayout.setVisibility(View.VISIBLE);
                        } else {
                            emptyLayout.setVisibility(View.INVISIBLE);
                        }
                        // No adapter is set in this branch, so the ListView counts as empty. It
                        // shows emptyLayout and hides itself, whatever the toggle above left.
                        listView.setEmptyView(emptyLayout);
                        // hide keeps the dialog attached to the activity, unlike the dismiss calls
                        // on the error paths.
                        progressDialog.hide();

                    } else {


                        try {
                            // The response text is parsed a second time instead of reusing json. A
                            // failure here falls into the inner catch.
                            JSONArray jsonArray = new JSONObject(result).getJSONArray("schedule");

                            // Each entry must contain every key read below, since getString throws
                            // on the first missing one. The catch then skips the rest: entries
                            // already added stay in appointments, no adapter is set and the dialog
                            // gives way to an error toast.
                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject obj = jsonArray.getJSONObject(i);

                                // Arguments must stay in the order of AppointmentData's
                                // constructor, and every field is passed as a string.
                                AppointmentData appointmentData =
                                        new AppointmentData(
                                                obj.getString("appointment_id"),
                                                obj.getString("schedule_id"),
                                                obj.getString("doctor_id"),
                                                obj.getString("appointment_date"),
                                                obj.getString("appointment_fromtime"),
                                                obj.getString("name"),
                                                obj.getString("dob"),
                                                obj.getString("hp"),
                                                obj.getString("nama_dokter"),
                                                obj.getString("nama_spesialis"),
                                                obj.getString("nama_rs"),
                                                obj.getString("data_slot")
                                        );

                                appointments.add(appointmentData);
                            }

                            AppointmentAdapter adapter;
                            // The adapter is given the appointments list itself, so row positions
                            // match the indexes the item click handler uses.
                            adapter = new AppointmentAdapter(appointments, getApplicationContext());
                            listView.setAdapter(adapter);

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
     * Renders each AppointmentData as an appointment_list1 row. The date string is split into day
     * name, day of month and short month.
     */
    public class AppointmentAdapter extends ArrayAdapter {

        private List items;
        private Context context;

        public AppointmentAdapter(List items, Context context) {
            super(context, R.layout.appointment_list1, items);
            this.items = items;
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Inflates a fresh row on every call and ignores convertView, so nothing carries over
            // from a recycled row.
            View view = LayoutInflater.from(context).inflate(R.layout.appointment_list1, null, true);

            TextView hari = (TextView) view.findViewById(R.id.hari);
            TextView jam = (TextView) view.findViewById(R.id.jam);
            TextView tanggal = (TextView) view.findViewById(R.id.tanggal);
            TextView bulan = (TextView) view.findViewById(R.id.bulan);
            TextView spesialis = (TextView) view.findViewById(R.id.spesialis);
            TextView nama_rs = (TextView) view.findViewById(R.id.name_rs_pasien);
            TextView name_dokter = (TextView) view.findViewById(R.id.name_dokter);



            AppointmentData data = (AppointmentData) items.get(position);
            String date = data.getDate();
            String day, day_of_month;
            // day name is the part before the first comma
            Integer index = date.indexOf(',');
            // The date must contain a comma; with none, index is -1 and substring throws. For
            // example, "Monday, 05 Jan 2024" gives day "Monday".
            day = date.substring(0, index);

            // day of month and short month name follow the last ", "
            date = date.substring(date.lastIndexOf(", ") + 2);
            // In the same example the tail is "05 Jan 2024", which gives day_of_month "05" and
            // month "Jan". The tail needs at least six characters and a two-digit day.
            day_of_month = date.substring(0, 2);
            String month = date.substring(3, 6);

            tanggal.setText(day_of_month);
            jam.setText(", " + data.getTime());
            bulan.setText(month);
            spesialis.setText("Specialist " + data.getSpecialist());
            hari.setText(day);
            // The view with id name_rs_pasien receives the patient name.
            nama_rs.setText(data.getPatientName());
            name_dokter.setText(data.getDoctorName());

            return view;
        }
    }

    /**
     * Back does not return to the previous stack entry. It starts HalloDokterActivity with no
     * transition and finishes this screen.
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
        setContentView(R.layout.activity_appointment);

        currentActivity = AppointmentActivity.this;

        //init progress dialog
        progressDialog = new ProgressDialog(this);

        Context context = getApplicationContext();
        String message_request = context.getString(R.string.mengambil_data);
        SpannableString styledMessage = new SpannableString(message_request);
        // Wraps the whole message in a span so the dialog text uses the bundled CircularStd-Book
        // font.
        styledMessage.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(), "CircularStd-Book.otf")), 0,
                message_request.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        progressDialog.setMessage(styledMessage);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        Toolbar mainToolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(mainToolbar);
        // FILL_PARENT width stretches the custom bar across the toolbar.
        mainToolbar.addView(actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_appointment, null), new Toolbar.LayoutParams(
                Toolbar.LayoutParams.FILL_PARENT, Toolbar.LayoutParams.WRAP_CONTENT));

        listView = (ListView) findViewById(R.id.listView_Appointment);
        // Must exist before loadSchedule, because the response callback appends to it.
        appointments = new ArrayList<>();
        // Looked up before loadSchedule, because the empty branch of the callback changes its
        // visibility.
        emptyLayout = (LinearLayout) findViewById(R.id.empty);

        listView.setVisibility(View.VISIBLE);

        loadSchedule();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes appointments directly, because the adapter was built over the
                // same list.
                AppointmentData appointmentData = appointments.get(position);
                Intent intent = new Intent(getApplicationContext(), AppointmentDetailActivity.class);

                //putting appointment data in intent
                intent.putExtra(AppointmentDetailActivity.EXTRA_APPOINTMENT, appointmentData);

                //starting the activity
                startActivity(intent);

                // This list screen is finished, so it is not kept beneath the detail screen.
                finish();
            }
        });

        refreshButton = (ImageView) findViewById(R.id.imageView_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Relaunches the intent that opened this activity, so onCreate runs again with a
                // new request and a new list. The transition overrides and the NO_ANIMATION flag
                // suppress both animations.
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
