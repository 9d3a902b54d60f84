/*
 * Builds a profile screen with two panels, one to edit account details and one to change the
 * password, shown inside a navigation stack. init inflates the root layout and both panels, wires
 * the tab buttons, date picker, submit buttons and question spinner, then sizes the frame. onPush
 * then reads the account when a saved token exists and fills the form, so init must have set mView
 * before that read completes. Both submit paths check input locally, show a loading indicator,
 * call AccountManager asynchronously and report the result in a status popup.
 */
package com.garvitia.android.controller;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.res.Configuration;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.garvitia.android.R;
import com.garvitia.android.common.Constants;
import com.garvitia.android.common.ILog;
import com.garvitia.android.controller.listener.PopupViewListener;
import com.garvitia.android.manager.AccountManager;
import com.garvitia.android.manager.SharedPreferencesManager;
import com.garvitia.android.manager.listener.LoginListener;
import com.garvitia.android.manager.listener.RequestListener;
import com.garvitia.android.model.Account;

import java.util.Calendar;

public class ProfileViewController extends ViewController {

    private final String TAG = "Indo.PVC";
    
    /**
     * Null until the read started in onPush succeeds; until then the password tab falls into its
     * popup branch.
     */
    private Account mAccount;
    /**
     * Both panels live in the same profile_body container, and the tab handlers keep exactly one
     * of them VISIBLE while the other is GONE.
     */
    private LinearLayout mUpdateProfileLayout;
    private LinearLayout mUpdatePasswordLayout;
    
    public ProfileViewController(Activity aActivity) {
        super(aActivity);
    }

    @Override
    public void init() {
        // mView must be assigned first, because every findViewById here and in the other methods
        // searches inside it.
        mView = (FrameLayout)LayoutInflater.from(mActivity).inflate(R.layout.profile_layout, null);
        mUpdateProfileLayout = (LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.update_profile_layout, null);
        mUpdatePasswordLayout = (LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.update_password_layout, null);
        
        ImageButton xButton = (ImageButton)mView.findViewById(R.id.x_button);
        xButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation controller is attached through a separate setter, so this close
                // handler only pops when one is present.
                if(mNavigation != null) {
                    mNavigation.popViewController();
                }                
            }
        });
        
        final Button profileButton = (Button)mView.findViewById(R.id.profile_button);
        final Button passwordButton = (Button)mView.findViewById(R.id.password_button);        
        LinearLayout profileBody = (LinearLayout)mView.findViewById(R.id.profile_body);
        // Both panels are added together; a GONE child takes no layout space, so the visibility
        // flags below alone decide which panel fills the body.
        profileBody.addView(mUpdateProfileLayout);
        profileBody.addView(mUpdatePasswordLayout);        
        
        // Starts in the profile tab, so only the selected background is set here and the text
        // colours stay as the layout defines them.
        profileButton.setBackgroundResource(R.color.bg_profile_button_selected);
        
        mUpdateProfileLayout.setVisibility(View.VISIBLE);
        mUpdatePasswordLayout.setVisibility(View.GONE);
        
        profileButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                passwordButton.setBackgroundResource(R.color.bg_profile_button);
                passwordButton.setTextColor(ContextCompat.getColor(mActivity, R.color.bg_profile_text_color_inactive));
                
                profileButton.setBackgroundResource(R.color.bg_profile_button_selected);
                profileButton.setTextColor(ContextCompat.getColor(mActivity, R.color.bg_profile_text_color));
                
                mUpdateProfileLayout.setVisibility(View.VISIBLE);
                mUpdatePasswordLayout.setVisibility(View.GONE);
            }
            
        });
        
        passwordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switching needs a loaded account whose bound flag is exactly 1; any other value,
                // or a null mAccount, leaves the panels as they are and shows a popup instead.
                if(mAccount != null && mAccount.getIsBoundToGarvitia() == 1) {
                    profileButton.setBackgroundResource(R.color.bg_profile_button);
                    profileButton.setTextColor(ContextCompat.getColor(mActivity, R.color.bg_profile_text_color_inactive));
                    
                    passwordButton.setBackgroundResource(R.color.bg_profile_button_selected);
                    passwordButton.setTextColor(ContextCompat.getColor(mActivity, R.color.bg_profile_text_color));
                    
                    mUpdateProfileLayout.setVisibility(View.GONE);
                    mUpdatePasswordLayout.setVisibility(View.VISIBLE);
                }
                else {
                    mNavigation.showStatusPopup(mActivity.getString(R.string.only_platform_account_can_change_password), null); 
                }
            }
            
        });
        
        final EditText birthdateText = (EditText)mView.findViewById(R.id.birthdate_picker);
        ImageButton datePickerButton = (ImageButton)mView.findViewById(R.id.date_picker_button);        
        datePickerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog always opens on today's date, whatever text the birthdate field
                // already holds.
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                
                DatePickerDialog datePicker = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                    // The text is day/month/year with no zero padding, so picking March 5, 2001
                    // arrives as aMonth 2 and is written as 5/3/2001.
                    @Override
                    public void onDateSet(DatePicker aDatePicker, int aYear, int aMonth, int aDay) {
                       // aMonth is zero-based
                       birthdateText.setText(new StringBuilder().append(aDay).append('/').append(aMonth + 1).append('/').append(aYear));
                    }
                }, year, month, day);
                
                datePicker.show();
            }
            
        });
        
        ImageButton submitButton = (ImageButton)mView.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is dismissed before validation, so it is already gone whichever
                // popup appears next.
                hideKeyboard();
                doUpdateProfile();
            }
        });
        
        ImageButton submitPasswordButton = (ImageButton)mView.findViewById(R.id.submit_password_button);
        submitPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                doChangePassword();
            }
        });        
                
        // The spinner's item order matters, because doUpdateProfile sends the selected position
        // plus one as the question number.
        Spinner spinner = (Spinner)mView.findViewById(R.id.secret_question_spinner);
        
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mActivity,
                R.array.security_questions_array, android.R.layout.simple_spinner_item);
        
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);        
        // Runs last, once mView exists, because resize looks up profile_frame inside it.
        resize();
    }

    /**
     * Copies a loaded account into the form; the city field is filled from getCountry, and the
     * username is set only here, since doUpdateProfile never reads it back.
     */
    private void initializeField(Account aAccount) {
        EditText usernameText = (EditText)mView.findViewById(R.id.username_textfield);
        EditText fullnameText = (EditText)mView.findViewById(R.id.fullname_textfield);
        EditText emailText = (EditText)mView.findViewById(R.id.email_textfield);
        EditText cityText = (EditText)mView.findViewById(R.id.city_textfield);
        EditText mobilePhoneText = (EditText)mView.findViewById(R.id.mobile_phone_textfield);
        Spinner secretQuestionSpinner = (Spinner)mView.findViewById(R.id.secret_question_spinner);
        EditText secretAnswerText = (EditText)mView.findViewById(R.id.answer_textfield);
        EditText birthdateText = (EditText)mView.findViewById(R.id.birthdate_picker);
        RadioButton maleButton = (RadioButton)mView.findViewById(R.id.male);
        RadioButton femaleButton = (RadioButton)mView.findViewById(R.id.female);
        
        usernameText.setText(aAccount.getUsername());
        fullnameText.setText(aAccount.getName());
        emailText.setText(aAccount.getEmail());
        cityText.setText(aAccount.getCountry());
        mobilePhoneText.setText(aAccount.getPhoneNumber());
        birthdateText.setText(aAccount.getBirthdate());
        
        // A null or empty gender leaves both radio buttons as they were; a value starting with F
        // or f checks female, and any other value, such as "M" or "x", checks male.
        if(aAccount.getGender() != null && !aAccount.getGender().isEmpty()) {
            if(aAccount.getGender().startsWith("F") || aAccount.getGender().startsWith("f")) {
                femaleButton.setChecked(true);
            }
            else {
                maleButton.setChecked(true);
            }
        }                
    }

    /**
     * Reads every form field, derives the question number and gender, checks only the email, and
     * then sends the whole set through AccountManager.
     */
    private void doUpdateProfile() {
        EditText fullnameText = (EditText)mView.findViewById(R.id.fullname_textfield);
        EditText emailText = (EditText)mView.findViewById(R.id.email_textfield);
        EditText cityText = (EditText)mView.findViewById(R.id.city_textfield);
        EditText mobilePhoneText = (EditText)mView.findViewById(R.id.mobile_phone_textfield);
        Spinner secretQuestionSpinner = (Spinner)mView.findViewById(R.id.secret_question_spinner);
        EditText secretAnswerText = (EditText)mView.findViewById(R.id.answer_textfield);
        EditText birthdateText = (EditText)mView.findViewById(R.id.birthdate_picker);
        RadioButton maleButton = (RadioButton)mView.findViewById(R.id.male);
        RadioButton femaleButton = (RadioButton)mView.findViewById(R.id.female);
        
        String fullname = fullnameText.getText().toString();
        String email = emailText.getText().toString();
        String city = cityText.getText().toString();
        String mobilePhone = mobilePhoneText.getText().toString();
        // Converts the zero-based position to a one-based string, so the third item (position 2)
        // becomes "3"; with no selection the position is -1 and the value is "0".
        String secretQuestion = "" + (secretQuestionSpinner.getSelectedItemPosition() + 1);
        String secretAnswer = secretAnswerText.getText().toString();
        String birthdate = birthdateText.getText().toString();
        
        String gender;
        // Any state other than female checked, including neither button checked, sends "M".
        if(femaleButton.isChecked()) {
            gender = "F";
        }
        else {
            gender = "M";
        }
        
        // Email is the only field checked here; the name, city, phone, answer and birthdate are
        // sent exactly as typed, even when empty.
        if(email.isEmpty()) {
            mNavigation.showStatusPopup(mActivity.getString(R.string.email_must_be_filled), null);
        }
        else {
            // The whole string must match the platform email pattern, so text with nothing before
            // or after the @ is rejected before any request is made.
            if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                mNavigation.showStatusPopup(mActivity.getString(R.string.email_is_invalid), null);
            }
            else {
                mNavigation.showLoading();
                
                AccountManager.getInstance().doUpdateProfile(mActivity, fullname, email, mobilePhone, gender, city, birthdate, secretQuestion, secretAnswer, new RequestListener() {
                    @Override
                    public void onRequestComplete(int aErrorCode, String aMessage) {
                        // The loading indicator is closed first on every outcome, because it was
                        // opened before the request and nothing else closes it.
                        mNavigation.closeLoading();
                        
                        if(aErrorCode == Constants.ECSuccess) {
                            mNavigation.showStatusPopup(mActivity.getString(R.string.update_profile_successful), null);
                        }
                        else {
                            // On failure, whatever message the manager returns is shown as is.
                            mNavigation.showStatusPopup(aMessage, null);
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Checks run in a fixed order and only the first failure is reported; for example, a filled
     * old password with empty new and confirm fields shows just the new-password message. Mismatch
     * is checked last, and the old password is never compared locally.
     */
    private void doChangePassword() {
        EditText oldPasswordText = (EditText)mView.findViewById(R.id.old_password_textfield);
        EditText newPasswordText = (EditText)mView.findViewById(R.id.new_password_textfield);
        EditText confirmPasswordText = (EditText)mView.findViewById(R.id.password_confirm_textfield);
        
        String oldPassword = oldPasswordText.getText().toString();
        String newPassword = newPasswordText.getText().toString();
        String confirmPassword = confirmPasswordText.getText().toString();
        
        if(oldPassword.isEmpty()) {
            mNavigation.showStatusPopup(mActivity.getString(R.string.old_password_must_be_filled), null);
        }
        else if(newPassword.isEmpty()) {
            mNavigation.showStatusPopup(mActivity.getString(R.string.new_password_must_be_filled), null);
        }
        else if(confirmPassword.isEmpty()) {
            mNavigation.showStatusPopup(mActivity.getString(R.string.confirm_password_must_be_filled), null);
        }
        else if(!newPassword.equals(confirmPassword)) {
            mNavigation.showStatusPopup(mActivity.getString(R.string.confirm_password_is_incorrect), null);
        }
        else {
            // Shown only once all four checks pass, and closed at the start of the callback
            // whatever its result.
            mNavigation.showLoading();
            
            AccountManager.getInstance().doChangePassword(mActivity, oldPassword, newPassword, new RequestListener() {
                @Override
                public void onRequestComplete(int aErrorCode, String aMessage) {
                    mNavigation.closeLoading();
                    
                    if(aErrorCode == Constants.ECSuccess) {
                        mNavigation.showStatusPopup(mActivity.getString(R.string.change_password_is_successful), null);
                    }
                    else {
                        mNavigation.showStatusPopup(aMessage, null);
                    }                    
                }
            });
        }
    }    
    
    /**
     * Limits the frame height to the screen height minus twice fab_margin. For example, a
     * preferred height of 1200 px on a 1080 px screen with a 16 px margin gives 1080 - 32 = 1048,
     * so the frame gets 1048; on a taller screen it keeps 1200.
     */
    private void resize() {
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        FrameLayout frame = (FrameLayout)mView.findViewById(R.id.profile_frame);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)frame.getLayoutParams();
        // getDimension returns pixels as a float, so both heights are rounded to whole pixels
        // before they are compared.
        int vHeight = Math.round(mActivity.getResources().getDimension(R.dimen.profile_frame_height));
        int tHeight = metrics.heightPixels - (Math.round(mActivity.getResources().getDimension(R.dimen.fab_margin)) * 2);

        ILog.d(TAG, "vHeight: " + vHeight + ", tHeight: " + tHeight);
        
        if(vHeight > tHeight) {
            // The layout params object is changed in place rather than set again on the frame.
            params.height = tHeight;
        }
        else {
            params.height = vHeight;            
        }
    }
    
    @Override
    public void onPush() {
        // Loading is shown before the token check, so it covers the asynchronous read.
        mNavigation.showLoading();
        
        String token = SharedPreferencesManager.getInstance(mActivity).getLastToken();
        // A null or empty saved token skips the network read and goes straight to the popup that
        // leaves this screen.
        if(token != null && !token.isEmpty()) {
            AccountManager.getInstance().doReadUserData(mActivity, new LoginListener() {
                @Override
                public void onLoginComplete(int aErrorCode, String aMessage, Account aAccount) {
                    mNavigation.closeLoading();
                    
                    if(aErrorCode == Constants.ECSuccess) {
                        // Stored before the secured check, so the password tab sees the account
                        // even when the form is not filled.
                        mAccount = aAccount;
                        
                        // The form is filled only when the secured flag is exactly 1; otherwise
                        // the popup's callback pops this screen once the popup is dismissed.
                        if(aAccount.getIsSecured() == 1) {
                            initializeField(aAccount);
                        }
                        else {                            
                            mNavigation.showStatusPopup(mActivity.getString(R.string.account_insecure_before_update_profile), new PopupViewListener() {
                                @Override
                                public void onCallback() {
                                    mNavigation.popViewController();                                
                                }                                
                            });
                        }
                    }
                    else {
                        // A failed read also pops this screen once the error popup's callback
                        // fires, so the form is never left empty and editable.
                        mNavigation.showStatusPopup(aMessage, new PopupViewListener() {
                            @Override
                            public void onCallback() {
                                mNavigation.popViewController();
                            }
                        });
                    }
                }
            });
        }
        else {
            mNavigation.showStatusPopup(mActivity.getString(R.string.account_insecure_before_update_profile), new PopupViewListener() {
                @Override
                public void onCallback() {
                    mNavigation.popViewController();
                }                
            });
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration aNewConfig) {
        super.onConfigurationChanged(aNewConfig);
        
        // Screen height can change with the configuration, so the frame cap is computed again.
        resize();
    }
}
