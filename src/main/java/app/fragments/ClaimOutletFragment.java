/*
 * Lets the user claim a voucher at a physical outlet by typing or scanning a store ID and sending
 * it through Voucher.claim. The scan button starts the ZXing scanner for this fragment, so its
 * result comes back to onActivityResult, which fills the store ID field. The claim button starts a
 * chain of callbacks. Success clears the cached voucher update stamps and shows the code dialog,
 * whose button opens SecondaryActivity and finishes the host activity. An error opens a failure
 * dialog at the bottom of the screen, or returns result 4 for the invalid-token message, and a
 * retry request offers exactly one more attempt.
 */
package app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.coupon.PrefsHelper;
import app.coupon.Session;
import app.redemption.Voucher;
import app.redemption.Voucher.ClaimCallback;

import com.fennero.dev.fwd.MainActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.fennero.dev.fwd.SecondaryActivity;

import id.co.fwd.max.R;

import java.text.SimpleDateFormat;

public class ClaimOutletFragment extends Fragment {
    /**
     * Starts as an empty string so the origin.equals check in onCreateView has a value; onCreate
     * replaces it with the origin stored in the arguments.
     */
    private String origin = "";
    Voucher voucher;
    EditText storeIdInput;
    ImageView scanButton, backButton;
    Button claimButton;
    /**
     * claimLabel is set on each successful claim and becomes the title of the code dialog.
     */
    String statusText, claimLabel;

    /**
     * Puts the voucher, as a Serializable, and the origin into the arguments bundle so a recreated
     * fragment still has them. The direct field assignment only serves this instance until
     * onCreate reads the bundle back.
     */
    public static ClaimOutletFragment newInstance(Voucher voucher, String origin) {
        ClaimOutletFragment fragment = new ClaimOutletFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.fennero.dev.fwd.data_voucher", voucher);
        bundle.putString("origin", origin);
        fragment.setArguments(bundle);

        fragment.origin = origin;

        return fragment;
    }
    /**
     * Shows the failure message in a full-width dialog at the bottom of the screen. Back or an
     * outside touch can cancel it.
     */
    private void showClaimFailedDialog(String message) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.redeemed_offer_failed_claim);
        dialog.setCancelable(true);

        TextView txtDescription = (TextView) dialog.findViewById(R.id.textDesc);
        txtDescription.setText(message);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        Window window = dialog.getWindow();
        // Copies the window's current attributes first, so only width, height and gravity change;
        // they are applied to the window after show() at the end of the method.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;

        final Button button_try = (Button) dialog.findViewById(R.id.button_try);
        final Button button_back_offer = (Button) dialog.findViewById(R.id.button_back_offers);

        button_back_offer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back to Offers Page
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Pops the topmost back-stack entry by its name, inclusive, which returns to the
                // screen below. It needs at least one entry, because an empty stack gives index
                // -1.
                FragmentManager.BackStackEntry topEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
                fragmentManager.popBackStack(topEntry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                dialog.dismiss();
            }

        });

        button_try.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog and leaves the store ID field as entered, so the user can
                // correct it and claim again.
                dialog.dismiss();
            }

        });

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Shows the claim label as the title with the voucher code below it, centred vertically.
     * Outside touches don't close this dialog, but the back key does.
     */
    private void showVoucherCodeDialog(String title, String code) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.redeemed_offer_voucher_code);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        // set text
        TextView txtTitleName = (TextView) dialog.findViewById(R.id.txtTitleName);
        TextView txtDescCode = (TextView) dialog.findViewById(R.id.textDescCode);

        txtTitleName.setText(title);
        txtDescCode.setText(code);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER_VERTICAL;

        final Button button_try = (Button) dialog.findViewById(R.id.button_try);
        button_try.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the claim flow for SecondaryActivity with the ULASAN_V key and the
                // voucher data under "dataku". It sets VoucherFragment.refreshPending before
                // finishing the host activity, so this screen is not left behind on the stack.
                Intent intent = new Intent(getContext(), SecondaryActivity.class);
                intent.putExtra(SecondaryActivity.DATA_EXTRA_KEY, "ULASAN_V");
                intent.putExtra("dataku", voucher.getData());

                VoucherFragment.refreshPending = true;
                startActivity(intent);
                getActivity().finish();

                dialog.dismiss();
            }

        });

        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null when the request code isn't the scanner's, and those
        // results go to super. A cancelled scan gives a result with null contents and leaves the
        // field unchanged.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            if (scanResult.getContents() != null) {
                storeIdInput.setText(scanResult.getContents());
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Pull that Voucher from arguments
        if (getArguments() != null) {
            // Read back from the arguments, not from the fields set in newInstance, because a
            // recreated fragment has only its arguments.
            voucher = (Voucher) getArguments().getSerializable("com.fennero.dev.fwd.data_voucher");
            origin = getArguments().getString("origin");
        }

        statusText = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Now create the Fragment's View
        View rootView = inflater.inflate(R.layout.fragment_claim_outlet_voucher, container, false);

        storeIdInput = (EditText) rootView.findViewById(R.id.editText_store_id);
        scanButton = (ImageView) rootView.findViewById(R.id.button_scan);
        claimButton = (Button) rootView.findViewById(R.id.button_claim);

        // Color the claim button with the profile's theme color
        claimButton.setBackgroundColor(Color.parseColor(Session.profile.getCardColor()));

        // Opened from the history screen, the fragment only views: the claim button is hidden, and
        // scanning still fills the field.
        if (origin.equals("VoucherInformationHisFragment")) {
            claimButton.setVisibility(View.GONE);
        }

        backButton = (ImageView) rootView.findViewById(R.id.imageView_button_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes the whole host activity instead of popping a fragment.
                getActivity().finish();
            }
        });

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

        // Kept because this inside the listener below is the listener. The scan has to start for
        // the fragment so the result reaches onActivityResult here.
        final ClaimOutletFragment fragment = this;

        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, getResources().getDisplayMetrics());

        final ProgressBar indeterminateBar = new ProgressBar(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(pixels, pixels, pixels, pixels);
        indeterminateBar.setLayoutParams(lp);

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.permissionsGranted = true;

                IntentIntegrator.forSupportFragment(fragment).initiateScan();
            }
        });

        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty store ID never reaches Voucher.claim; it only shows the warning toast
                // in the else branch.
                if (storeIdInput.getText().length() > 0) {
                    final ProgressDialog dialog = new ProgressDialog(getContext());
                    dialog.setMessage(getString(R.string.proceed_claim));
                    // The progress dialog stays up until a callback closes it, and onSuccess,
                    // onError and onRetry each close it first.
                    dialog.show();

                    // The store ID is passed as the last argument and is read from the field when
                    // the button is clicked.
                    voucher.claim(new ClaimCallback() {
                                        @Override
                                        public void onSuccess(String text) {
                                            // Remove Cached Stamps
                                            dialog.dismiss();
                                            PrefsHelper.removeUpdateStamps(getContext(), Session.profile.getMerchantId(), new String[]{PrefsHelper.PrefSection.VOUCHERS.toString()});
                                            // For store ID A12 and success text OK, the label is
                                            // "A12 - OK"; it becomes the dialog title, with the
                                            // voucher code below it.
                                            claimLabel = storeIdInput.getText() + " - " + text;
                                            showVoucherCodeDialog(claimLabel, voucher.getCode().toString());
                                        }

                                        @Override
                                        public void onError(String message) {
                                            dialog.dismiss();

                                            // Matched by exact string equality, so any other
                                            // wording of this message goes to the failure dialog
                                            // instead.
                                            if (message.equals("Invalid token, please logout and login again")) {
                                                // As on the other voucher screens: the message, then
                                                // result 4 up to the screen that handles it.
                                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                                                getActivity().setResult(4, new Intent());
                                                getActivity().finish();
                                            } else {
                                                showClaimFailedDialog(message);
                                            }
                                        }

                                        @Override
                                        public void onRetry(String text) {
                                            // A retry request replaces the progress dialog with an
                                            // alert. Only the alert's button starts a second
                                            // claim, and cancelling the alert ends the attempt.
                                            AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                                                    .setMessage(text)
                                                    .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            // The second attempt reads the store ID field again,
                                                            // so any edit made while the alert was open is used.
                                                            voucher.claim(new ClaimCallback() {
                                                                @Override
                                                                public void onSuccess(String text) {
                                                                    dialog.dismiss();
                                                                    PrefsHelper.removeUpdateStamps(getContext(), Session.profile.getMerchantId(), new String[]{PrefsHelper.PrefSection.VOUCHERS.toString()});
                                                                    claimLabel = storeIdInput.getText() + " - " + text;
                                                                    showVoucherCodeDialog(claimLabel, voucher.getCode().toString());
                                                                }

                                                                @Override
                                                                public void onError(String text) {
                                                                    // Every error on the second attempt goes to the
                                                                    // failure dialog; the invalid-token check is not
                                                                    // applied here.
                                                                    showClaimFailedDialog(text);
                                                                }

                                                                @Override
                                                                public void onRetry(String text) {
                                                                    // A second retry request ends the chain with an
                                                                    // error toast and no further attempt.
                                                                    Toast.makeText(getContext(), getString(R.string.proceed_error), Toast.LENGTH_LONG).show();

                                                                    dialog.dismiss();
                                                                }
                                                            }, getContext(), String.valueOf(storeIdInput.getText()));
                                                        }
                                                    })
                                                    .create();

                                            // Closes the progress dialog before the alert appears,
                                            // so the two never overlap on screen.
                                            dialog.dismiss();
                                            alertDialog.show();
                                        }
                                    }
                            , getContext(), String.valueOf(storeIdInput.getText()));
                } else {
                    Toast.makeText(getContext(), getString(R.string.warning_id_store), Toast.LENGTH_LONG).show();
                }
            }
        });
        return rootView;
    }

}
