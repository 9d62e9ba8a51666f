/*
 * A registration form with text fields, a salutation spinner, a birthday date picker, a product
 * list loaded from the server and a terms checkbox. onActivityCreated requests the products and
 * builds a ProductAdapter that reports choices back through onProductSelected. A free product
 * hides the bank fields and skips the account holder check. submitRegistration checks the input in
 * a fixed order and stops at the first failure with a dialog and focus on the matching view. If
 * all checks pass, it sends a Registration request and shows the server's success or error
 * message. The instance is retained across configuration changes. While the fragment is started, a
 * "registerRecreate" status posted through EventBusHelper recalculates the product list height.
 */
package de.ov.epaper.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.ov.epaper.R;
import de.ov.epaper.adapters.ProductAdapter;
import de.ov.epaper.listeners.ErrorCallback;
import de.ov.epaper.listeners.ProductCallback;
import de.ov.epaper.listeners.ResponseCallback;
import de.ov.epaper.models.Product;
import de.ov.epaper.models.TextValue;
import de.ov.epaper.request.ProductListRequest;
import de.ov.epaper.request.Registration;
import de.ov.epaper.toast.DensityUtils;
import de.ov.epaper.toast.DialogUtils;
import de.ov.epaper.toast.EventBusHelper;
import de.ov.epaper.toast.ExternalLinkClient;
import de.ov.epaper.toast.KeyboardUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment implements ProductCallback {

  View rootView;

  WebView privacyView;
  WebView termsView;
  ProgressBar progressView;
  RecyclerView productList;
  ProductAdapter productAdapter;
  ArrayAdapter<CharSequence> salutationAdapter;
  Spinner salutationSpinner;
  Button birthdayButton;
  /**
   * birthday is the chosen date. birthdayIso is its yyyy-MM-dd form, sent with the registration.
   * Both are set in onActivityCreated and again whenever a date is picked.
   */
  Date birthday;
  String birthdayIso;

  TextView emailField;
  TextView passwordField;
  TextView passwordRepeatField;
  TextView firstNameField;
  TextView lastNameField;
  TextView companyField;
  TextView postcodeField;
  TextView streetField;
  TextView cityField;
  TextView phoneField;
  TextView ibanField;
  TextView bicField;
  TextView accountHolderField;
  CheckBox termsCheckBox;
  View bankSeparator;

  Button orderButton;

  boolean ignoreFirstSelection = true;
  /**
   * Set by onProductSelected. When true, submitRegistration skips the account holder format check.
   */
  boolean freeProduct = false;
  String defaultText = "";

  /**
   * Gives the list a fixed height of 90 dp per row, so every product row is laid out at once. For
   * example, if dpToPx returns 180 px per row, three products give 540 px.
   */
  private void updateProductListHeight() {
    ViewGroup.LayoutParams rlp = productList.getLayoutParams();
    int rowHeight = (int) DensityUtils.dpToPx(getActivity(), 90.0);
    rlp.height = productAdapter.getItemCount() * rowHeight;
    productList.setLayoutParams(rlp);
    productList.requestLayout();
  }

  /**
   * Counts full years between birthDate and now, and throws for a future date. Example: for
   * someone born 15 March 2000, on 10 March 2024 the year difference is 24. The months are equal
   * and day 10 is before day 15, so the result is 23.
   */
  public static int calculateAge(Date birthDate)
  {
    Calendar calendar = Calendar.getInstance();
    Calendar birthCal = Calendar.getInstance();

    birthCal.setTime(birthDate);
    if (birthCal.after(calendar))
      throw new IllegalArgumentException("Can't be born in the future");

    int nowYear = calendar.get(Calendar.YEAR);
    int nowMonth = calendar.get(Calendar.MONTH);
    int birthYear = birthCal.get(Calendar.YEAR);
    int age = nowYear - birthYear;
    // Subtracts one year when this year's birthday has not yet been reached, comparing first by
    // month and then, within the same month, by day.
    if (nowMonth < birthCal.get(Calendar.MONTH))
      age--;
    else if (nowMonth == birthCal.get(Calendar.MONTH))
      if (calendar.get(Calendar.DAY_OF_MONTH) < birthCal.get(Calendar.DATE))
        age--;
    return age;
  }

  public void submitRegistration() {
    // Email and passwords are trimmed, so input made only of spaces counts as empty.
    String email = emailField.getText().toString().trim();
    String password = passwordField.getText().toString().trim();
    String passwordRepeat = passwordRepeatField.getText().toString().trim();

    // Until a date is picked, birthday holds the moment the fragment was set up, which gives an
    // age of 0. The age check below then rejects the form, as it does a date in the future.
    int age = -1;
    try {
      age = calculateAge(birthday);
    } catch (IllegalArgumentException e) {
    }
    System.out.println("aage " + age);

    // Checks run in this order: email present, passwords equal, age at least 18, account holder
    // format, salutation, terms, product. Each failure focuses the matching view, shows a dialog
    // and returns before any request is sent.
    if (email.equals("")) {
      focusAndShowKeyboard(emailField);
      DialogUtils.showMessage(getActivity(), getString(R.string.attention), getString(R.string.register_noemail));
      return;
    } else if (!password.equals(passwordRepeat)) {
      focusAndShowKeyboard(passwordField);
      DialogUtils.showMessage(getActivity(), getString(R.string.attention), getString(R.string.register_passmismatch));
      return;
    } else if (age < 18) {
      focusAndShowKeyboard(birthdayButton);
      DialogUtils.showMessage(getActivity(), getString(R.string.attention), getString(R.string.register_tooyoung));
      return;
    } else if (!freeProduct && !accountHolderField.getText().toString().equals("") && !accountHolderField.getText().toString().matches("\\w+\\.?( \\w+\\.?)*")) {
      focusAndShowKeyboard(accountHolderField);
      DialogUtils.showMessage(getActivity(), getString(R.string.attention), getString(R.string.register_bankinvalid));
      return;
    }

    // Position 0 of the salutation array is treated as no salutation chosen.
    if (salutationSpinner.getSelectedItemPosition() == 0) {
      focusAndShowKeyboard(salutationSpinner);
      showSalutationError();
      return;
    }

    if (!termsCheckBox.isChecked()) {
      DialogUtils.showMessage(getActivity(), getString(R.string.attention), getString(R.string.register_terms_failed));
      return;
    }

    // No product list yet, or a selected web id of 0, means no product is chosen.
    if (productAdapter == null || productAdapter.getSelectedWebId() == 0) {
      focusAndShowKeyboard(productList);
      DialogUtils.showMessage(getActivity(), getString(R.string.attention), getString(R.string.register_noproduct));
    } else {
      // The success callback hides the progress bar again.
      showProgress();

      new Registration(getActivity(), new ResponseCallback() {
        @Override
        public void onResponse(Object object) {
          hideProgress();

          try {
            String jsonString = object.toString();
            JSONObject jsonObject = new JSONObject(jsonString);

            // A "success" object shows its msg and pops the back stack to leave the form. An
            // "error" object shows a msg instead, and the form stays open.
            if (jsonObject.has("success")) {
              JSONObject jSuccess = jsonObject.getJSONObject("success");
              DialogUtils.showMessage(getActivity(), null, jSuccess.getString("msg"));
              getActivity().getSupportFragmentManager().popBackStack();
            } else if (jsonObject.has("error")) {
              JSONObject jError = jsonObject.getJSONObject("error");
              // use the first nested error object, if any
              Iterator<String> keys = jError.keys();
              // If no nested object is found, msg is read from the error object itself. For
              // example, {"error":{"email":{"msg":"…"}}} shows the email entry's msg.
              while(keys.hasNext()) {
                String key = keys.next();
                if (jError.get(key) instanceof JSONObject) {
                  jError = (JSONObject) jError.get(key);
                  break;
                }
              }
              DialogUtils.showMessage(getActivity(), null, jError.getString("msg"));
            }
          } catch (final JSONException e) {
            e.printStackTrace();
            DialogUtils.showConnectionError(getActivity());
            return;
          }
        }

      }, new ErrorCallback() {
        @Override
        public void onErrorResponse(com.android.volley.VolleyError error) {
          DialogUtils.showConnectionError(getActivity());
        }
      },

      email,
      password,
      passwordRepeat,
      salutationSpinner.getSelectedItem().toString(),
      firstNameField.getText().toString().trim(),
      lastNameField.getText().toString().trim(),
      birthdayIso,
      companyField.getText().toString().trim(),
      streetField.getText().toString().trim(),
      postcodeField.getText().toString().trim(),
      cityField.getText().toString().trim(),
      phoneField.getText().toString().trim(),
      ibanField.getText().toString().trim(),
      bicField.getText().toString().trim(),
      accountHolderField.getText().toString().trim(),
      String.valueOf(productAdapter.getSelectedWebId()));
    }
  }

  public void showSalutationError() {
    DialogUtils.showMessage(getActivity(), getString(R.string.attention), getString(R.string.register_nosalutation));
  }

  public void showProgress() {
    progressView.setVisibility(View.VISIBLE);
  }

  public void hideProgress() {
    progressView.setVisibility(View.INVISIBLE);
  }

  @Override
  public View onCreateView (LayoutInflater inflater,
                            ViewGroup container,
                            Bundle savedInstanceState) {
    // Inflated with attachToRoot false, so the fragment manager adds the view to the container.
    rootView = inflater.inflate(R.layout.fragment_register, container, false);

    progressView = (ProgressBar) rootView.findViewById(R.id.progress_view);
    hideProgress();

    productList = (RecyclerView) rootView.findViewById(R.id.register_products);
    LinearLayoutManager layoutManager = new LinearLayoutManager(container.getContext());
    productList.setLayoutManager(layoutManager);

    salutationSpinner = (Spinner) rootView.findViewById(R.id.register_salutation);
    // The spinner is made focusable so focusAndShowKeyboard and the editor action on the password
    // repeat field can move focus onto it.
    salutationSpinner.setFocusable(true);
    salutationSpinner.setFocusableInTouchMode(true);
    salutationAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.register_salutation, android.R.layout.simple_spinner_item);
    salutationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    salutationSpinner.setAdapter(salutationAdapter);

    privacyView = (WebView) rootView.findViewById(R.id.register_privacy);
    privacyView.setWebViewClient(new ExternalLinkClient(getActivity()));

    termsCheckBox = (CheckBox) rootView.findViewById(R.id.register_confirm);

    termsView = (WebView) rootView.findViewById(R.id.register_terms);
    termsView.setWebViewClient(new ExternalLinkClient(getActivity()));

    emailField = (TextView) rootView.findViewById(R.id.register_email);
    passwordField = (TextView) rootView.findViewById(R.id.register_password);
    passwordRepeatField = (TextView) rootView.findViewById(R.id.register_password2);
    firstNameField = (TextView) rootView.findViewById(R.id.register_firstname);
    lastNameField = (TextView) rootView.findViewById(R.id.register_lastname);
    birthdayButton = (Button) rootView.findViewById(R.id.register_birthday);
    companyField = (TextView) rootView.findViewById(R.id.register_company);
    postcodeField = (TextView) rootView.findViewById(R.id.register_postcode);
    streetField = (TextView) rootView.findViewById(R.id.register_street);
    cityField = (TextView) rootView.findViewById(R.id.register_city);
    phoneField = (TextView) rootView.findViewById(R.id.register_phone);
    ibanField = (TextView) rootView.findViewById(R.id.register_iban);
    bicField = (TextView) rootView.findViewById(R.id.register_bic);
    accountHolderField = (TextView) rootView.findViewById(R.id.register_accountholder);
    bankSeparator = rootView.findViewById(R.id.bankSeperator);
    orderButton = (Button) rootView.findViewById(R.id.register_action);
    orderButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submitRegistration();
      }
    });

    // Any editor action on the repeat field moves focus to the spinner and consumes the action by
    // returning true.
    passwordRepeatField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
        salutationSpinner.requestFocus();
        return true;
      }
    });

    // Returns false, so the default handling of the action still runs after the keyboard is hidden
    // on Go.
    accountHolderField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
          KeyboardUtils.hideKeyboard(getActivity());
        }
        return false;
      }
    });

    // A tap on the form's background hides the keyboard.
    rootView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        KeyboardUtils.hideKeyboard(getActivity());
      }
    });

    return rootView;
  }

  /**
   * The keyboard is requested only when the view accepts focus. For views without text input, such
   * as the spinner or a button, only the focus change has a visible effect.
   */
  public void focusAndShowKeyboard(final View view) {
    if(view.requestFocus()) {
      InputMethodManager imm = (InputMethodManager)
          getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  /**
   * Called by ProductAdapter on each choice. freeProduct is reset every time, so switching from a
   * free to a paid product brings the four bank views back. GONE removes them from the layout
   * instead of leaving a gap.
   */
  @Override
  public void onProductSelected(Product product) {
    int visibility = View.VISIBLE;
    List<View> bankItems = Arrays.asList(ibanField, bicField, accountHolderField, bankSeparator);
    freeProduct = false;

    if (product.isFree()) {
      visibility = View.GONE;
      freeProduct = true;
      orderButton.setText(getString(R.string.register_order_free));
    } else {
      orderButton.setText(getString(R.string.register_order));
    }

    for (View bankItem : bankItems) {
      bankItem.setVisibility(visibility);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The instance survives configuration changes, so fields such as birthday keep their
    // values. The views are rebuilt in onCreateView.
    setRetainInstance(true);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The terms text comes from a string resource and is rendered as HTML.
    termsView.loadDataWithBaseURL(null, getString(R.string.register_terms), "text/html", "utf-8", null);
    showProgress();

    // Kept in a variable because inside the anonymous callbacks, this refers to the callback and
    // not to the fragment.
    final RegisterFragment fragment = this;

    new ProductListRequest(getActivity(), new ResponseCallback() {
      @Override
      public void onResponse(Object object) {
        try {
          // Expects an array of objects with title, id, description and free. A missing key aborts
          // the whole list, leaving productAdapter as it was, which is still null on the first
          // load, so submitting then reports that no product is chosen.
          JSONArray productsArray = new JSONArray(object.toString());
          List<Product> products = new ArrayList<Product>();

          for (int i = 0; i < productsArray.length(); i++) {
            JSONObject entry = (JSONObject) productsArray.get(i);
            Product product = new Product();
            product.setTitle(entry.getString("title"));
            product.setWebId(entry.getInt("id"));
            product.setDescription(entry.getString("description"));
            product.setFree(entry.getBoolean("free"));
            products.add(product);
          }

          productAdapter = new ProductAdapter(getActivity(), productList, products);
          productAdapter.setListener(fragment);
          productList.setAdapter(productAdapter);
          // The posted status returns through onEvent while the fragment is started and
          // recalculates the height. The next line also sets the height directly.
          EventBusHelper.postStatus("registerRecreate");
          updateProductListHeight();

        } catch (JSONException e) {
          e.printStackTrace();
        }
        hideProgress();
      }
    }, new ErrorCallback() {
      @Override
      public void onErrorResponse(final com.android.volley.VolleyError error) {
        // When the products cannot be loaded, the form is closed by popping the back stack.
        hideProgress();
        DialogUtils.showConnectionError(getActivity());
        getActivity().getSupportFragmentManager().popBackStack();
      }
    });

    // Each new spinner, also the one after a rotation, reports its initial selection once.
    ignoreFirstSelection = true;
    salutationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        if (ignoreFirstSelection) {
          ignoreFirstSelection = false;
          return;
        }
        // After the initial selection is skipped, choosing position 0 shows the salutation error,
        // and any other choice moves focus to the first name.
        if (salutationSpinner.getSelectedItemPosition() == 0) {
          showSalutationError();
        } else {
          firstNameField.requestFocus();
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    // A retained fragment keeps the birthday picked before a rotation.
    if (birthday == null) {
      birthday = new Date();
    }
    // Set from the default date as well, so birthdayIso is never null when the form is submitted.
    birthdayIso = new SimpleDateFormat("yyyy-MM-dd").format(birthday);
    birthdayButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DatePickerDialog dateDialog = new DatePickerDialog(fragment.getActivity(), new DatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The deprecated Date constructor takes the year minus 1900 and a zero-based month,
            // matching DatePicker's monthOfYear. For example, 1990, 4, 7 gives 7 May 1990. The
            // dialog opens on the current birthday, converted back the same way.
            birthday = new Date(year - 1900, monthOfYear, dayOfMonth);
            birthdayIso = new SimpleDateFormat("yyyy-MM-dd").format(birthday);
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
            birthdayButton.setText(formatter.format(birthday));
          }
        }, birthday.getYear() + 1900, birthday.getMonth(), birthday.getDate());
        dateDialog.show();
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registered only between onStart and onStop, so onEvent is not delivered while the fragment
    // is stopped.
    EventBusHelper.register(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBusHelper.unregister(this);
  }

  @Override
  public void onDestroy(){
    super.onDestroy();
  }

  /**
   * Receives TextValue statuses from EventBusHelper and acts only on "registerRecreate".
   */
  public void onEvent(TextValue event) {
    if (event.value.equals("registerRecreate")) {
      updateProductListHeight();
    }
  }
}
