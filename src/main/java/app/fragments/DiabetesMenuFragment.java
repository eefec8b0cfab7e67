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

    public static DiabetesMenuFragment newInstance() {
        DiabetesMenuFragment fragment = new DiabetesMenuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void P0() {
        ((SecondaryActivity) o()).setActionBarTitle("FWD MAX");
        super.P0();
    }

    @Override
    public void u0(Bundle savedInstanceState) {
        super.u0(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        updateDialog = new TermsDialogFragment();
        Intent i;
        // Opens the partner app, or its store page when it is not installed
        if (PrefsHelper.getTncDiabetes(v()) == 2) {


            i = o().getPackageManager().getLaunchIntentForPackage("com.temandiabetes.android");
            if(i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("Nama", Session.MemberInfo.getName());
                i.putExtra("ClientID", Session.ClientInfo.getClientId());
                i.putExtra("MemberType", Session.MemberInfo.getMemberType());
            } else {
                i = new Intent(Intent.ACTION_VIEW);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setData(Uri.parse("market://details?id=com.temandiabetes.android"));
            }

            startActivity(i);

            o().finish();
            o().finish();


        } else if (PrefsHelper.getTncDiabetes(v()) != -2) {
            updateDialog.l2(o().getSupportFragmentManager(), "");
        } else {
            i = o().getPackageManager().getLaunchIntentForPackage("com.temandiabetes.android");
            if(i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                i = new Intent(Intent.ACTION_VIEW);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setData(Uri.parse("market://details?id=com.temandiabetes.android"));
            }
            startActivity(i);
            o().finish();
            o().finish();
        }

        return inflater.inflate(R.layout.fragment_menu_diabetes, container, false);
    }

}
