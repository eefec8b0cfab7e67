/*
 * Shows a voucher success screen with two buttons. Back returns to VoucherActivity, closing the
 * activities above it, and finishes the host activity; rating opens ThirdActivity with the id
 * taken from the arguments.
 */
package app.offer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.fennero.dev.fwd.ThirdActivity;
import com.fennero.dev.versi3.VoucherActivity;

import id.co.fwd.max.R;

public class VoucherSuccessFragment extends Fragment{
    private String data;
    private static String voucherId;

    public static VoucherSuccessFragment newInstance(String voucherId){
        VoucherSuccessFragment fragment = new VoucherSuccessFragment();
        // The value is stored twice: in the arguments, which survive recreation, and in a static
        // field shared by all instances. The rating button reads the arguments' value.
        VoucherSuccessFragment.voucherId = voucherId;
        Bundle bundle = new Bundle();
        bundle.putString("dataku", voucherId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            // If the fragment was created without arguments, data stays null and the rating screen
            // is sent a null id.
            data = getArguments().getString("dataku");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_succes_voucher, container, false);
        Button backButton = (Button) view.findViewById(R.id.kembali);
        Button ratingButton = (Button) view.findViewById(R.id.rating);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getContext(), VoucherActivity.class);
                // CLEAR_TOP brings an existing VoucherActivity in this task to the front by
                // closing every activity above it; finish then closes the host activity itself.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                getActivity().finish();
            }
        });
        ratingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), ThirdActivity.class);
                i.putExtra("id", data);
                // versi3 is the literal "ulasan", passed as is for ThirdActivity to read.
                i.putExtra("versi3","ulasan");
                startActivity(i);
            }
        });

        return view;
    }
}
