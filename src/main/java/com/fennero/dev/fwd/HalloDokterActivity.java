/*
 * Hosts the doctor search: FindDoctorFragment is placed in target_content at start and receives
 * the data extra, which defaults to "0". Fragments swapped in through showFragment can be put on
 * the back stack. Back, from the toolbar icon or the system key, pops that stack before finishing.
 * The calendar icon opens AppointmentActivityNew through resultLauncher, and whatever result it
 * returns becomes this activity's own result before it finishes.
 */
package com.fennero.dev.fwd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.fragments.FindDoctorFragment;

import id.co.fwd.max.R;

public class HalloDokterActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    LinearLayout specialityContainer;
    LinearLayout doctorContainer;
    ImageView backButton,refreshButton;
    /**
     * Raw type, so its callback casts each result to ActivityResult.
     */
    public ActivityResultLauncher resultLauncher;
    /**
     * Value handed to FindDoctorFragment. It is "0" when there are no extras, and null when extras
     * exist without a data key.
     */
    private String dataParam;

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false from both query callbacks lets the SearchView apply its default
        // handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }


    /**
     * replace removes whatever fragment is in target_content. With addToBackStack set,
     * popFragmentOrFinish can undo the transaction.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.target_content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Commit failures are ignored.
        try {
            // commit throws IllegalStateException when called after the activity state is saved,
            // and in that case no fragment change happens.
            transaction.commit();
        } catch (Exception ex) {
        }
    }

    /**
     * Passes the result straight through: resultCode and data go to the activity that launched
     * this one.
     */
    public void finishWithResult(int resultCode, Intent data)
    {
        // Call back with the response result.
        setResult(resultCode, data);
        finish();
    }

    public void popFragmentOrFinish()
    {
        getSupportFragmentManager().findFragmentById(R.id.target_content);
        // Pops by the name of the top entry with the inclusive flag; entries added by showFragment
        // carry no name. With an empty stack the activity finishes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack(
                    getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager()
                            .getBackStackEntryCount() - 1).getName(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        popFragmentOrFinish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Registration must happen here in onCreate, before the activity is started, because
        // registering later throws IllegalStateException.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback() {
                    @Override
                    public void onActivityResult(Object result) {
                        handleResult((ActivityResult) result);
                    }
                    private void handleResult(ActivityResult result) {
                        // The result code is boxed here and unboxed again for finishWithResult.
                        // Every outcome, including RESULT_CANCELED, is forwarded and closes this
                        // screen.
                        Integer resultCode = result.getResultCode();
                        Intent intentWithData = result.getData();
                        finishWithResult(resultCode, intentWithData);
                    }
                });
        setContentView(R.layout.activity_hallo_dokter_new);
        HomeFragment.setupBottomNavigation(getWindow().getDecorView(), getApplicationContext(), this, "All", "");
        Bundle intentData = getIntent().getExtras();
        dataParam = "0";
        if (intentData!=null) {
            dataParam = intentData.getString("data");
        }
        // The initial fragment is not on the back stack, so back with nothing else shown finishes
        // the activity.
        showFragment(FindDoctorFragment.newInstance(dataParam), false);

        specialityContainer = (LinearLayout) findViewById(R.id.fragment_speciality);
        doctorContainer = (LinearLayout) findViewById(R.id.fragment_doctor);

        backButton = (ImageView) findViewById(R.id.imageView_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        refreshButton = (ImageView) findViewById(R.id.imageView_refresh);
        // The shared toolbar refresh icon is reused as a calendar button on this screen.
        refreshButton.setImageResource(R.drawable.ic_sort_calendar2);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent directIntent = new Intent(HalloDokterActivity.this, AppointmentActivityNew.class);
                resultLauncher.launch(directIntent);
            }
        });
    }

    public void onResume(){
        super.onResume();
    }
}
