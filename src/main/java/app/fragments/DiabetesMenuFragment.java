/*
 * Decides, as soon as its view is created, whether to launch a partner app or ask for terms first,
 * based on the value PrefsHelper.getTncDiabetes returns. If the app is installed, its launch
 * intent is used; otherwise a store-page intent is used. Either way the hosting activity is
 * finished after the intent starts. In the remaining case a TermsDialogFragment is shown over the
 * host, and the fragment's own layout stays on screen.
 */
package app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fennero.dev.fwd.SecondaryActivity;

import app.coupon.PrefsHelper;
import app.coupon.Session;
import id.co.fwd.max.R;


public class DiabetesMenuFragment extends Fragment {
    TermsDialogFragment updateDialog;

    /**
     * An arguments bundle is attached but left empty, so the fragment reads no input from it.
     */
    public static DiabetesMenuFragment newInstance() {
        DiabetesMenuFragment fragment = new DiabetesMenuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The title is set before super.onResume, so it is applied every time the fragment resumes.
     */
    @Override
    public void onResume() {
        ((SecondaryActivity) getActivity()).setActionBarTitle("FWD MAX");
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        updateDialog = new TermsDialogFragment();
        Intent intent;
        // Opens the partner app, or its store page when it is not installed
        if (PrefsHelper.getTncDiabetes(getContext()) == 2) {


            // A stored value of 2 launches the app with name, client id and member type read from
            // Session.profile, so that profile must already be loaded.
            intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.temandiabetes.android");
            if(intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Nama", Session.profile.getName());
                intent.putExtra("ClientID", Session.profile.getClientId());
                intent.putExtra("MemberType", Session.profile.getMemberType());
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("market://details?id=com.temandiabetes.android"));
            }

            startActivity(intent);

            getActivity().finish();
            getActivity().finish();


        } else if (PrefsHelper.getTncDiabetes(getContext()) != -2) {
            // Any value other than 2 or -2 shows the terms dialog and launches nothing.
            updateDialog.show(getActivity().getSupportFragmentManager(), "");
        } else {
            // A value of -2 opens the same app or store page, but without the profile extras.
            intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.temandiabetes.android");
            if(intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("market://details?id=com.temandiabetes.android"));
            }
            startActivity(intent);
            getActivity().finish();
            getActivity().finish();
        }

        // The layout is always inflated and returned, including in the branches that have just
        // finished the activity.
        return inflater.inflate(R.layout.fragment_menu_diabetes, container, false);
    }

}
