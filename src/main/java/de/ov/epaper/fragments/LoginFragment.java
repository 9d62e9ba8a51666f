/*
 * Login screen that switches between signing in and signing out, depending on the state stored in
 * LoginManager. The action button, or the GO action on the password field, either logs out and
 * clears the password, or sends username and password with CheckLoginRequest and reads the JSON
 * reply. A "msg" key in the reply stores the credentials and subscription flag; an "error" key
 * shows the message found inside it. Other buttons open the password page, replace this fragment
 * with RegisterFragment, or call or email the contact. A "_triggerRegister" preference opens
 * registration once after the activity is created and is then cleared.
 */
package de.ov.epaper.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.ov.epaper.R;
import de.ov.epaper.helpers.LoginManager;
import de.ov.epaper.listeners.ErrorCallback;
import de.ov.epaper.listeners.ResponseCallback;
import de.ov.epaper.request.CheckLoginRequest;
import de.ov.epaper.toast.DialogUtils;
import de.ov.epaper.toast.FragmentUtils;
import de.ov.epaper.toast.KeyboardUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
    View rootView;
    TextView titleView;
    TextView descriptionView;

    EditText usernameField;
    EditText passwordField;

    Button actionButton;
    Button forgotPasswordButton;
    Button registerButton;

    Button contactPhoneButton;
    Button contactEmailButton;

    ProgressBar progressView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);

        progressView = (ProgressBar)rootView.findViewById(R.id.progress_view);
        hideProgress();

        titleView = (TextView)rootView.findViewById(R.id.title);
        descriptionView = (TextView)rootView.findViewById(R.id.description);
        usernameField = (EditText)rootView.findViewById(R.id.username);
        passwordField = (EditText)rootView.findViewById(R.id.password);
        actionButton = (Button)rootView.findViewById(R.id.action);

        TextView versionString = (TextView)rootView.findViewById(R.id.versionstring);
        try {
            // versionName of this app's own package; if the lookup throws, the catch only logs and
            // the text stays as in the layout.
            versionString.setText(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        forgotPasswordButton = (Button)rootView.findViewById(R.id.forgot_password);
        registerButton = (Button)rootView.findViewById(R.id.register);
        contactPhoneButton = (Button)rootView.findViewById(R.id.contact_phone);
        contactEmailButton = (Button)rootView.findViewById(R.id.contact_email);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        // Login listener for enter
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only IME_ACTION_GO starts a login; returning false leaves every action
                // unconsumed, so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    actionButton.performClick();
                }

                return false;
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the URL from a string resource in whatever app handles ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.login_password_url)));
                startActivity(browserIntent);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentUtils.replaceFragment(LoginFragment.this, new RegisterFragment());
            }
        });

        // Contact
        contactPhoneButton.setText(String.format(getString(R.string.login_contact_phone), getString(R.string.login_contact_phone_number)));

        contactPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The call starts only when CALL_PHONE is already granted; otherwise the tap does
                // nothing, and no permission is requested here.
                if (getActivity().checkCallingOrSelfPermission(android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + getString(R.string.login_contact_phone_number)));
                    startActivity(intent);
                }
            }
        });

        contactEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a mailto: URI addresses mail apps; subject and body come from
                // string resources.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("text/html");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.login_contact_email_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.login_contact_email_text));
                intent.setData(Uri.parse("mailto:" + getString(R.string.login_contact_email)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        LinearLayout contentDefaultView = (LinearLayout)rootView.findViewById(R.id.content_default);

        // Hide soft keyboard when tapping on login area
        contentDefaultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(getActivity());
            }
        });

        // Sets the texts for the stored login state before the view is returned.
        updateLoginState();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // checkPendingRegistration clicks registerButton, so onCreateView() must have assigned it before this
        // method runs.
        super.onActivityCreated(savedInstanceState);

        // Open register fragment when a registration was requested
        checkPendingRegistration();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * When logged in, the button logs out: it clears the password and refreshes the labels without
     * any request. Otherwise the spinner shows until one of the two callbacks hides it.
     */
    private void login() {
        KeyboardUtils.hideKeyboard(getActivity());

        if (LoginManager.getInstance(getActivity()).isLoggedIn()) {
            LoginManager.getInstance(getActivity()).logout();

            passwordField.setText("");

            updateLoginState();
        } else {
            showProgress();

            CheckLoginRequest.checkLogin(getActivity(), usernameField.getText().toString(), passwordField.getText().toString(), new ResponseCallback() {
                @Override
                public void onResponse(Object response) {
                    try {
                        hideProgress();

                        // A malformed body, or a "msg" reply without "subscription", throws
                        // JSONException and shows the connection error dialog.
                        JSONObject json = new JSONObject(response.toString());

                        if (json.has("msg")) {
                            // Credentials are read from the fields again when the reply arrives,
                            // so any edits made while waiting are what gets stored.
                            LoginManager.getInstance(getActivity()).login(usernameField.getText().toString(), passwordField.getText().toString());
                            // Only the exact string "1" counts as subscribed; "0" or any other
                            // value stores false.
                            LoginManager.getInstance(getActivity()).setSubscribed(json.getString("subscription").equals("1"));
                            updateLoginState();

                            DialogUtils.showMessage(getActivity(), null, json.getString("msg"));
                        }

                        else if (json.has("error")) {
                            // The message may sit directly in "error" or in a nested object. The
                            // loop takes the first value that is itself a JSONObject, in keys()
                            // order, and otherwise keeps the outer object;
                            // {"error":{"login":{"msg":"x"}}} shows "x".
                            JSONObject error = json.getJSONObject("error");

                            Iterator<String> keys = error.keys();

                            while (keys.hasNext()) {
                                String key = keys.next();

                                if (error.get(key) instanceof JSONObject) {
                                    error = (JSONObject)error.get(key);
                                    break;
                                }
                            }

                            DialogUtils.showMessage(getActivity(), null, error.getString("msg"));
                        }
                    } catch (JSONException e) {
                        DialogUtils.showConnectionError(getActivity());
                    }
                }

            }, new ErrorCallback() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    // Volley failures hide the spinner and show the generic connection dialog.
                    hideProgress();

                    DialogUtils.showConnectionError(getActivity());
                }
            });
        }
    }

    // Open register fragment if the pending flag is set in the preferences
    public void checkPendingRegistration() {
        // Activity.getPreferences reads the activity's own private preference file, not the
        // app-wide default one.
        boolean isPending = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("_triggerRegister", false);

        if (isPending) {
            // The flag is reset right after opening registration, so it fires once; apply()
            // updates memory at once and writes to disk in the background.
            registerButton.performClick();

            SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
            editor.putBoolean("_triggerRegister", false);
            editor.apply();
        }
    }

    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressView.setVisibility(View.INVISIBLE);
    }

    public void updateLoginState() {
        // Posted through runOnUiThread so it can also be called from network callbacks.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                boolean loggedIn = LoginManager.getInstance(getActivity()).isLoggedIn();
                // The password field is hidden while logged in, because the action then only logs
                // out.
                int passwordVisibility = loggedIn ? View.GONE : View.VISIBLE;

                if (loggedIn) {
                    titleView.setText(getString(R.string.logout));
                    descriptionView.setText(getString(R.string.login_loggedout_description));
                    actionButton.setText(getString(R.string.login_loggedout_action));
                    usernameField.setEnabled(false);
                    // When logged in, the username field is disabled and filled with the stored
                    // name; when logged out it is enabled but its text is left as it is.
                    usernameField.setText(LoginManager.getInstance(getActivity()).getUsername().toString());

                } else {
                    titleView.setText(getString(R.string.login));
                    descriptionView.setText(getString(R.string.login_loggedin_description));
                    actionButton.setText(getString(R.string.login_loggedin_action));
                    usernameField.setEnabled(true);
                }

                passwordField.setVisibility(passwordVisibility);
            }
        });
    }
}
