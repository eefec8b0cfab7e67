/*
 * Shows the entry screen with a register button and a sign-in button, and each one asks the
 * hosting MainActivity to show the matching fragment. When the fragment is created, it first shows
 * a terms dialog if PrefsHelper reports no stored terms. It then goes straight to sign-in when the
 * saved login status reads "login". All navigation goes through MainActivity.showFragment, so the
 * fragment only works when that activity hosts it.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.fennero.dev.fwd.MainActivity;

import app.coupon.LoginPrefs;
import app.coupon.PrefsHelper;
import id.co.fwd.max.R;


public class AuthFragment extends Fragment {
    Button registerButton;
    Button loginButton;
    LoginPrefs lastLogin;
    WebTermsDialogFragment dialog;

    public static AuthFragment newInstance() {
        return new AuthFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new WebTermsDialogFragment();
        lastLogin = new LoginPrefs(getContext());
        // The dialog is created every time, but it is only shown when no terms flag is stored. It
        // is shown from onCreate, before any view exists, through the activity's fragment manager
        // with an empty tag.
        if (!PrefsHelper.hasTnc(getContext())) {
            dialog.show(getActivity().getSupportFragmentManager(), "");
        }
        // A stored status of exactly "login" opens sign-in before this fragment has built its own
        // view. It pushes the fragment with the same flag the login button uses.
        if (lastLogin.getStatus().equals("login")) {
            SignInFragment signInFragment = SignInFragment.newInstance();
            ((MainActivity) getActivity()).showFragment(signInFragment, true);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth, container, false);
        registerButton = (Button) view.findViewById(R.id.button4);
        loginButton = (Button) view.findViewById(R.id.button3);

        // Both buttons are looked up by id in the freshly inflated layout. Each press builds a new
        // fragment instance instead of reusing one.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignUpFragment signUpFragment = SignUpFragment.newInstance();
                ((MainActivity) getActivity()).showFragment(signUpFragment, true);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInFragment signInFragment = SignInFragment.newInstance();
                ((MainActivity) getActivity()).showFragment(signInFragment,true);
            }
        });

        return view;
    }


}
