/*
 * Registers a new account by phone number, then passes the user on to code activation. pressSubmit
 * normalizes the phone and country code, shows a spinner that cannot be cancelled, and posts an
 * account JSON of fixed shape through AccountApi.register. On success the parsed User is stored in
 * PreferenceStore and ActiveNewAccount opens with the activation code and username.
 * onActivityResult finishes activation for request code 321 using the user field that the register
 * callback filled, so it depends on an earlier successful registration in the same activity
 * instance. Back navigation, by key or by button, marks first run again and returns to
 * IntroActivity.
 */
package com.lanvelix.iot.ccs.core.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvelix.iot.ccs.R;
import com.lanvelix.iot.ccs.core.model.Parse;
import com.lanvelix.iot.ccs.core.model.User;
import com.hbb20.CountryCodePicker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.AccountApi;
import unnamed.ApiResponse;
import unnamed.LoadingDialog;
import unnamed.PreferenceStore;
import unnamed.ResponseCallback;

public class RegisterActivity extends CommonActivity {

	EditText phoneInput;
	private CountryCodePicker countryCodePicker;
	/**
	 * Builds a two-tab host with tab1 and tab2 content and localized labels, then selects the
	 * first tab. It recolours each tab title white only after both addTab calls, because the
	 * indicator title views exist only once their tabs have been added.
	 */
	public void setupTabs() {
		TabHost tabhost=findViewById(R.id.tabhost);  

		// setup() must be called before tabs are added to a TabHost that is found by id rather
		// than hosted by a TabActivity.
		tabhost.setup();

		TabSpec spec1=tabhost.newTabSpec("t1");  
		spec1.setContent(R.id.tab1);
		spec1.setIndicator(getResources().getString(R.string.registerTypePer));

		tabhost.addTab(spec1);  

		TabSpec spec2=tabhost.newTabSpec("t2");  
		spec2.setContent(R.id.tab2);  
		spec2.setIndicator(getResources().getString(R.string.registerTypeGroup)); 

		tabhost.addTab(spec2); 

		tabhost.setCurrentTab(0);

		for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {     
			TextView tv = tabhost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextColor(this.getResources().getColor(R.color.white)); 
		}
	}
	/**
	 * Set by the register success callback and read by onActivityResult to build the activation
	 * username; it stays null until a registration succeeds.
	 */
	private User user = null;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The activation failure path below asks for a result again with this same code, so a
		// later RESULT_OK reply comes back here and activation runs again.
		if(requestCode == 321){
			if (resultCode == RESULT_OK) {
				String code = data.getStringExtra("code");
				HashMap<String, Object> paramActiveCode = new HashMap<>();
				// The username is the country code digits followed directly by the phone number,
				// e.g. "1" and "5550100" give "15550100", the same form passed to
				// ActiveNewAccount.
				paramActiveCode.put("username", user.getCountryCode()+user.getPhoneNumber());
				paramActiveCode.put("codeActive", code);
				AccountApi.activateAccount(getApplicationContext(), paramActiveCode, null, new ResponseCallback() {
					@Override
					public void onSuccess(ApiResponse response) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.activeSuccess), Toast.LENGTH_LONG).show();
						Intent i = new Intent(getApplicationContext(), CheckDeviceActivity.class);
						startActivity(i);
					}

					@Override
					public void onFailure(ApiResponse response) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.activeFailed), Toast.LENGTH_LONG).show();
						Intent i = new Intent(getApplicationContext(), CheckDeviceActivity.class);
						startActivityForResult(i,321);
					}
				});
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		initLocaleAndCrashHandler();
		setContentView(R.layout.activity_register);
		setupTabs();
		bindViews();
	}
	private void bindViews() {
		phoneInput = findViewById(R.id.txtPhone);
		countryCodePicker =  findViewById(R.id.spCountryCode);
	}
	/**
	 * Returns true for the back key, consuming it so the default back handling does not also run;
	 * every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PreferenceStore.setFirstRun(getApplicationContext(), true);
			final Intent i = new Intent(getApplicationContext(), IntroActivity.class);
			i.putExtra("back", true);
			startActivity(i);
		}else {
			return super.onKeyDown(keyCode, event);
		}
		return true;

	}
	public void pressBack(View v){
		PreferenceStore.setFirstRun(getApplicationContext(), true);
		final Intent i = new Intent(getApplicationContext(), IntroActivity.class);
		i.putExtra("back", true);
		startActivity(i);
	}
	public void pressLogin(View v){
		Intent i = new Intent(getApplicationContext(), LoginActivity.class);
		startActivity(i);
	}
	/**
	 * Validates and normalizes the form, then registers; an empty phone only shows a toast and the
	 * error background, and no request is sent.
	 */
	public void pressSubmit(View v){
		String countryCode = countryCodePicker.getSelectedCountryCode();
		String phoneNumber = phoneInput.getText().toString();
		// Clears any earlier error background first, so a corrected entry no longer looks invalid.
		resetPhoneBackground();
		if(phoneNumber.isEmpty()){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.inputPhone), Toast.LENGTH_LONG).show();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				phoneInput.setBackground(getResources().getDrawable(R.drawable.edit_text_err));
			}
		}else{
			String phone = "";
			// substring(0, 1) needs a non-empty string, which the empty check above guarantees; a
			// single leading zero is dropped, e.g. "0912345678" becomes "912345678", while
			// "912345678" is kept as is.
			if(phoneNumber.substring(0, 1).equals("0")){
				phone = phoneNumber.substring(1, phoneNumber.length());
			}else
			{
				phone = phoneNumber;
			}
			String countryCodeValue = countryCode;
			// A leading plus is removed if present, e.g. "+44" becomes "44"; a value without one
			// is sent unchanged.
			if(countryCode.substring(0,1).equals("+")){
				countryCodeValue = countryCode.substring(1,countryCode.length());
			}

			progressDialog = LoadingDialog.create(this)
					.setStyle(LoadingDialog.DialogStyle.SPIN_INDETERMINATE)
					.setCancellable(false)
					.setLabel(getResources().getString(R.string.registerAccount));
			progressDialog.show();
			// Every account field is sent, with the unknown ones set to null and the rest set to
			// fixed literals; only phoneNumber and countryCode come from the form.
			Map<String,Object> account = new HashMap<String, Object>();
			account.put("id", null);
			account.put("name", null);
			account.put("email", null);
			account.put("password", null);
			account.put("phoneNumber",phone);
			account.put("accountType","1");
			account.put("status","0");
			account.put("createDate",null);
			account.put("codeActive",null);
			account.put("accountParent","1");
			account.put("groupType", "-1");
			account.put("countryCode",countryCodeValue);
			account.put("dayOfBirth",null);
			account.put("sex","1");
			JSONObject body = new JSONObject(account);
			System.out.println("BODY RESIGTER: "+body);
			AccountApi.register(this, null, body, new ResponseCallback()
			{
				@Override
				public void onSuccess(ApiResponse response)
				{
					if(response != null)
					{
						System.out.println("Register Success: "+response.getJsonObject().toString());
						// The response is parsed as a login result and stored, so the new user is
						// available to later screens through PreferenceStore before activation.
						user = Parse.getInstance().responseLogin(getApplicationContext(), response);
						PreferenceStore.setUser(getApplicationContext(),user);
						Intent i = new Intent(RegisterActivity.this, ActiveNewAccount.class);
						i.putExtra("activeCode", user.getCodeActive());
						i.putExtra("username", user.getCountryCode()+user.getPhoneNumber());
						startActivity(i);
					}else
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.registerFailed), Toast.LENGTH_LONG).show();
					}
					// On success the spinner closes 200 ms later whether or not a response object
					// arrived; the failure path below closes it immediately.
					dismissProgressDelayed();
				}

				@Override
				public void onFailure(ApiResponse response)
				{
					String msg = getResources().getString(R.string.registerFailed);
					if(response !=null){
						if(response.getStatusCode() != null){
							// The status is compared as the string "409", which switches to the
							// account-exists message; any other status, a missing status or a null
							// response keeps the generic failure text.
							if(response.getStatusCode().equals("409"))
							{
								msg = getResources().getString(R.string.accountExt);
							}
							Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG).show();
							progressDialog.dismiss();
						}else
						{
							Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG).show();
							progressDialog.dismiss();
						}
					}else
					{
						Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_LONG).show();
						progressDialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Restores the normal input background; setBackground exists only from API 16 (JELLY_BEAN), so
	 * older devices keep their current background.
	 */
	private void resetPhoneBackground() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			phoneInput.setBackground(getResources().getDrawable(R.drawable.edit_text_normal));
		}
	}
	/**
	 * Created anew on each submit and shared by both register callbacks, which dismiss it.
	 */
	private LoadingDialog progressDialog;
	/**
	 * The no-argument Handler binds to the calling thread's looper and closes the dialog 200 ms
	 * later.
	 */
	private void dismissProgressDelayed() {
		Handler handler=new Handler(); 
		handler.postDelayed(new Runnable(){ 
			public void run() { 
				progressDialog.dismiss();
			} 
		}, 200); 
	}
}
