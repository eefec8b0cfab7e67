/*
 * Shows an eServices screen with two buttons. One opens the link from the eServiceLink string
 * resource in another app. The other closes the host activity and switches MainActivity back from
 * its web container to its main content. newInstance passes two strings as arguments that onCreate
 * reads into fields, and onResume sets the host's action bar title and hides its refresh button.
 */
package app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fennero.dev.fwd.MainActivity;
import com.fennero.dev.fwd.SecondaryActivity;

import id.co.fwd.max.R;

public class EServicesFragment extends Fragment implements View.OnClickListener {
    Button btnWebview;
    Button btnBrowser;
    private String eServices;
    private String eServicesUrl;

    /**
     * The two strings are stored under the keys param1 and param2, which onCreate reads back.
     */
    public static EServicesFragment newInstance(String eServices, String eServicesUrl) {
        EServicesFragment eServicesFragment = new EServicesFragment();
        Bundle bundle = new Bundle();
        bundle.putString("param1", eServices);
        bundle.putString("param2", eServicesUrl);
        eServicesFragment.setArguments(bundle);
        return eServicesFragment;
    }

    /**
     * getActivity() must return a SecondaryActivity, or these casts throw ClassCastException.
     */
    @Override
    public void onResume() {
        ((SecondaryActivity) getActivity()).setActionBarTitle("eServices");
        ((SecondaryActivity) getActivity()).setRefreshButtonHidden(true);
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; only the two buttons registered in onCreateView
        // send clicks here.
        switch (view.getId()) {

            case id.co.fwd.max.R.id.btn_browser:
                String eServiceUrl = getString(id.co.fwd.max.R.string.eServiceLink);
                Intent eservices = new Intent("android.intent.action.VIEW", Uri.parse(eServiceUrl));
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // link.
                getContext().startActivity(eservices);

                break;
            case id.co.fwd.max.R.id.btn_webview:
                // finish() only schedules the close, so the steps below still run. They act on
                // MainActivity.activeInstance rather than this fragment's own host, and need that
                // static to be non-null.
                getActivity().finish();

                // Hide the popup container and bring the main content back
                FragmentActivity activity = MainActivity.activeInstance;
                FragmentManager fm = activity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Looks up the fragments currently placed in the web container and in the main
                // content container.
                Fragment currentFragment = fm.findFragmentById(R.id.kontenwebview_fragment);
                Fragment previousFragment = fm.findFragmentById(R.id.konten_fragment);
                // The popup container takes no space and the body shows again.
                activity.findViewById(R.id.kontenwebview_fragment).setVisibility(View.GONE);
                activity.findViewById(R.id.konten_fragment).setVisibility(View.VISIBLE);

                ft.hide(currentFragment);
                ft.show(previousFragment);
                // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws
                // once the activity has saved its state; in exchange, this change can be lost if
                // that saved state is restored.
                ft.commitAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was made with the constructor instead of
        // newInstance, and both fields then stay null.
        if (getArguments() != null) {
            this.eServices = getArguments().getString("param1");
            this.eServicesUrl = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container. The
        // fragment is the listener for both buttons, so onClick tells them apart by id.
        View view = inflater.inflate(id.co.fwd.max.R.layout.fragment_e_services, container, false);
        this.btnBrowser = (Button) view.findViewById(id.co.fwd.max.R.id.btn_browser);
        this.btnWebview = (Button) view.findViewById(id.co.fwd.max.R.id.btn_webview);
        this.btnBrowser.setOnClickListener(this);
        this.btnWebview.setOnClickListener(this);
        return view;
    }
}
