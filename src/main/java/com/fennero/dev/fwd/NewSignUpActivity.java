/*
 * Shows the activation flow inside a fragment host. onCreate places a PaymentWebFragment built
 * from the profile's activation URL and product code into target_content and sets up the shared
 * bottom navigation. replaceFragment is the only place content is swapped. A result code 2 from
 * request 11 is passed back to this activity's caller.
 */
package com.fennero.dev.fwd;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.coupon.Session;
import app.fragments.PaymentWebFragment;

import id.co.fwd.max.R;

public class NewSignUpActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

  @Override
  public boolean onQueryTextChange(String s) {
    return false;
  }

  @Override
  public boolean onQueryTextSubmit(String s) {
    return false;
  }

 /**
  * When addToBackstack is true the transaction is recorded so it can be popped. A failed commit,
  * such as one made after the state is saved, is swallowed, and the fragment then does not appear.
  */
 public void replaceFragment(Fragment fragment, boolean addToBackstack) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.target_content, fragment);

    if (addToBackstack) {
      transaction.addToBackStack(null);
    }
    try{
      transaction.commit();
    }catch(Exception e){

    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 11 && resultCode == 2){
      setResult(2);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {

    // Back always closes the activity, so the back-stack entry added in onCreate is never popped
    // by the back key.
    finish();
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_hallo_dokter);

    // Session.profile must be non-null here; the fragment gets the activation URL, the product
    // code and "0".
    replaceFragment(PaymentWebFragment.newInstance(Session.profile.getActivationUrl(), Session.profile.getProductCode(), "0"), true);

    HomeFragment.setupBottomNavigation(getWindow().getDecorView(), getApplicationContext(),this, "All","");

  }

  @Override
  public void onResume() {
    super.onResume();
  }


}
