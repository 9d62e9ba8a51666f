/*
 * Drives the registration form that opens from the fourth tab of MainActivity. The form's checks
 * run in a fixed order, one message at a time, and the tests assert that order. They also cover
 * the product list: the free product at position 0 hides the bank fields, the paid one at position
 * 1 shows them, and a reply that fails to parse leaves no product to choose. Last come the
 * server's answers: an error dialog keeps the form open, while success closes it back to the login
 * view.
 */
package de.ov.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import de.ov.epaper.activities.MainActivity;
import de.ov.epaper.adapters.ProductAdapter;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDatePickerDialog;

public class RegisterTest extends AppTest {

    /**
     * Shared by all helpers; each test must set it through openRegistration or launch before
     * typing or choosing a product.
     */
    private MainActivity activity;

    private void openRegistration() {
        activity = launch();
        showTab(activity, 3);
        activity.findViewById(R.id.register).performClick();
        idle();
        RecyclerView products = activity.findViewById(R.id.register_products);
        // Tests pick products at positions 0 and 1, so the wait needs the second holder bound and
        // not just the adapter.
        waitFor("the products", () -> products.getAdapter() != null && products.findViewHolderForAdapterPosition(1) != null);
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private void chooseProduct(int position) {
        ((RecyclerView) activity.findViewById(R.id.register_products)).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private void bornIn(int year) {
        activity.findViewById(R.id.register_birthday).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        // DatePicker counts the month from zero; only the year matters to these tests.
        dialog.updateDate(year, 4, 20);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Submits the form and returns the message it shows, or null when it shows none. */
    private String submit() {
        // Clearing the latest dialog first makes a null result mean this submit showed nothing,
        // rather than a dialog left over from an earlier submit.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.register_action).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void fillValidForm(String email) {
        type(R.id.register_email, email);
        type(R.id.register_password, "neu12345");
        type(R.id.register_password2, "neu12345");
        type(R.id.register_firstname, "Erika");
        type(R.id.register_lastname, "Muster");
        bornIn(1980);
        ((Spinner) activity.findViewById(R.id.register_salutation)).setSelection(2);
        ((CheckBox) activity.findViewById(R.id.register_confirm)).setChecked(true);
        chooseProduct(0);
    }

    @Test
    public void eachCheckShowsItsMessageInOrder() {
        openRegistration();
        // Order of the checks: email, password match, age, account holder format, salutation,
        // terms, product; passwords of one letter pass the client.
        assertEquals(activity.getString(R.string.register_noemail), submit());
        type(R.id.register_email, "neu@example.org");
        type(R.id.register_password, "a");
        type(R.id.register_password2, "b");
        assertEquals(activity.getString(R.string.register_passmismatch), submit());
        type(R.id.register_password2, "a");
        // An unset birthday and a birth year in the future both give the too-young message.
        assertEquals(activity.getString(R.string.register_tooyoung), submit());
        bornIn(java.time.LocalDate.now().getYear() + 1);
        assertEquals(activity.getString(R.string.register_tooyoung), submit());
        bornIn(1980);
        assertEquals(activity.getString(R.string.register_nosalutation), submit());
        // A malformed account holder is reported before the still missing salutation, whereas an
        // empty holder passes at this stage.
        type(R.id.register_accountholder, "Erika@Muster");
        assertEquals(activity.getString(R.string.register_bankinvalid), submit());
        type(R.id.register_accountholder, "Erika Muster");
        assertEquals(activity.getString(R.string.register_nosalutation), submit());
        ((Spinner) activity.findViewById(R.id.register_salutation)).setSelection(1);
        assertEquals(activity.getString(R.string.register_terms_failed), submit());
        ((CheckBox) activity.findViewById(R.id.register_confirm)).setChecked(true);
        assertEquals(activity.getString(R.string.register_noproduct), submit());
    }

    @Test
    public void withoutAProductListTheOrderAsksForAProduct() throws Exception {
        // a product without its "free" field: the reply does not parse
        Files.writeString(data.resolve("products.json"), "[{\"id\": 3, \"title\": \"E-Paper\", \"description\": \"Alle Ausgaben\"}]");
        activity = launch();
        showTab(activity, 3);
        activity.findViewById(R.id.register).performClick();
        waitFor("the product answer", () -> activity.findViewById(R.id.progress_view).getVisibility() != View.VISIBLE);
        type(R.id.register_email, "neu@example.org");
        // A one-word holder passes the format check.
        type(R.id.register_accountholder, "Muster");
        bornIn(1980);
        ((Spinner) activity.findViewById(R.id.register_salutation)).setSelection(2);
        ((CheckBox) activity.findViewById(R.id.register_confirm)).setChecked(true);
        assertEquals(activity.getString(R.string.register_noproduct), submit());
    }

    @Test
    public void aFreeProductHidesTheBankFields() {
        openRegistration();
        chooseProduct(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.register_iban).getVisibility());
        chooseProduct(0);
        // Choosing the free product also hides the separator and relabels the action button.
        assertEquals(View.GONE, activity.findViewById(R.id.register_iban).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bankSeperator).getVisibility());
        assertEquals(activity.getString(R.string.register_order_free), ((Button) activity.findViewById(R.id.register_action)).getText().toString());

        // a tap on the paid product's box itself selects it, and it alone
        RecyclerView products = activity.findViewById(R.id.register_products);
        CheckBox paid = products.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.register_product_checkbox);
        // A tap on the checkbox itself also goes through the single selection: the other box
        // clears, and the selected id becomes the paid product's id.
        paid.performClick();
        assertTrue(paid.isChecked());
        assertFalse(((CheckBox) products.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.register_product_checkbox)).isChecked());
        assertEquals(2, ((ProductAdapter) products.getAdapter()).getSelectedWebId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.register_iban).getVisibility());
    }

    @Test
    public void theServersAnswerIsShownAndSuccessClosesTheForm() {
        openRegistration();
        fillValidForm("leser@example.org");
        // The server's answer comes later, so submit's result is ignored and the dialog is awaited
        // instead.
        submit();
        waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Diese E-Mail-Adresse ist bereits registriert.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotNull(activity.findViewById(R.id.register_email));

        type(R.id.register_email, "neu@example.org");
        submit();
        waitFor("the success", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Vielen Dank für Ihre Registrierung.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        idle();
        // Success removes the form's fields and shows the login username field again.
        assertNull(activity.findViewById(R.id.register_email));
        assertNotNull(activity.findViewById(R.id.username));
    }
}
