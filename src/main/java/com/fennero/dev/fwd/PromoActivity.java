/*
 * Lets the user submit a promo code and reports the server's answer as a toast. Each tap on submit
 * posts the typed code, the session token, the merchant id and the app id to check_promo_code.php
 * under the app_link string resource. The reply is parsed as JSON and its "desc" text is shown. A
 * request failure shows a fixed connectivity message instead. The toolbar only sets a title and a
 * back button that closes the activity.
 */
package com.fennero.dev.fwd;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.coupon.Session;

import id.co.fwd.max.R;

import java.util.HashMap;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoActivity extends AppCompatActivity {
    View actionBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_promo);

        // Declared final so the anonymous request's getParams can read it; the text is taken when
        // Volley asks for the POST parameters, not when the listener is set up.
        final EditText promoCode=(EditText) findViewById(R.id.editText_promo);
        Button btnSubmit=(Button) findViewById(R.id.button_submit_promo) ;

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new queue is built on every tap, so repeated taps send separate, independent
                // requests.
                RequestQueue queue = Volley.newRequestQueue(PromoActivity.this);
                String url =getString(R.string.app_link)+"check_promo_code.php";

                // The listener is a raw Response.Listener, so onResponse receives an Object and
                // casts it to String before parsing.
                StringRequest stringRequest=new StringRequest(
                        Request.Method.POST,
                        url,
                        new Response.Listener() {
                            // Field of the listener instance, overwritten by each parsed reply.
                            String description;
                            @Override
                            public void onResponse(Object response) {
                                parseResponse((String) response);
                            }

                            // Expects a JSON object with string fields "desc" and "code". For
                            // example, a reply of {"code":"1","desc":"X"} shows "X" as a long
                            // toast. Text that is not JSON, or that lacks either field, throws
                            // JSONException, which is caught and printed, so no toast appears.
                            public void parseResponse(String response){
                                try {
                                    JSONObject detail = new JSONObject(response);
                                    description = detail.getString("desc");
                                    String code=detail.getString("code");
                                    Toast toast;
                                    // Both branches show desc in the same long toast, so the value
                                    // of code makes no visible difference.
                                    if(code.equals("0")){
                                        toast=Toast.makeText(getApplicationContext(), description,Toast.LENGTH_LONG);
                                        toast.show();
                                    }else{
                                        toast=Toast.makeText(getApplicationContext(), description,Toast.LENGTH_LONG);
                                        toast.show();
                                    }

                                } catch (final JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        ,
                        new Response.ErrorListener(){
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                // Every Volley error, whether no connection, a timeout or an error
                                // status from the server, gets this same short message.
                                Toast toast= Toast.makeText(getApplicationContext(), "Check Your Internet Connection",Toast.LENGTH_SHORT);
                                toast.show();

                            }


                        }
                ){

                    // POST parameters of the request
                    @Override
                    protected Map<String,String> getParams(){
                        Map<String,String> params = new HashMap<String, String>();
                        // Session.instance and Session.profile must already be set, or
                        // building the parameters throws.
                        params.put("token", Session.instance.getToken());
                        params.put("merchant_id", Session.profile.getMerchantId());
                        // Sent exactly as typed, with no trimming; an empty field is still posted.
                        params.put("promo_code", promoCode.getText().toString());
                        params.put("appid",getString(R.string.app_id));
                        return params;
                    }

                };
                // The request runs off the main thread, and Volley delivers the listeners above
                // back on the main thread when it finishes.
                queue.add(stringRequest);

            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        actionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar_secondary, null);
        toolbar.addView(actionBarView,new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,Toolbar.LayoutParams.WRAP_CONTENT));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView titleText=(TextView)actionBarView.findViewById(R.id.textView_action_bar);
        titleText.setText("PROMO CODE");

        findViewById(R.id.imageView_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no page history on this screen, so back simply closes it.
                finish();
            }
        });

    }
}
