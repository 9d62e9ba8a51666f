/*
 * Shows past issues for a day chosen in a collapsible date picker, listed in a RecyclerView nested
 * inside a ScrollView, and lets the user remove selected issues from the options menu. A tap on
 * the date text opens or closes the picker panel. The confirm button loads issues for the picked
 * day through IssueManager.fetchIssuesByDate and closes the panel again. The fetch callback
 * replaces the adapter's list and stretches the RecyclerView to the full height of its rows, so
 * the outer ScrollView does the scrolling. The adapter reports selection changes, which show or
 * hide the remove menu, and asks for scroll positions, which this fragment turns into ScrollView
 * offsets. A "purchaseDone" event, received only between onStart and onStop, reloads the current
 * day.
 */
package de.ov.epaper.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import de.ov.epaper.R;
import de.ov.epaper.activities.MainActivity;
import de.ov.epaper.adapters.ArchiveAdapter;
import de.ov.epaper.helpers.IssueManager;
import de.ov.epaper.listeners.ResponseCallback;
import de.ov.epaper.models.Issue;
import de.ov.epaper.models.TextValue;
import de.ov.epaper.toast.DateFormatUtils;
import de.ov.epaper.toast.DensityUtils;
import de.ov.epaper.toast.DialogUtils;
import de.ov.epaper.toast.EventBusHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ArchiveFragment extends Fragment implements ArchiveAdapter.ScrollCallback, ArchiveAdapter.SelectionListener {
    Button dateButton;
    LinearLayout dateView;

    /**
     * Day sent with the fetch: set to now in onCreateView and replaced by the picker's day on
     * every load.
     */
    Date selectedDate;

    View archiveView;

    TextView dateTextView;
    DatePicker datePicker;

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    ArchiveAdapter issueAdapter;

    ScrollView scrollView;

    ProgressBar progressView;

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop(); onEvent only receives events between the two calls.
        EventBusHelper.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBusHelper.unregister(this);
    }

    /**
     * Called by the event bus only while registered, and every other value is ignored;
     * textValue.value must be non-null, or equals throws.
     */
    public void onEvent(TextValue textValue) {
        if (textValue.value.equals("purchaseDone")) {
            loadIssuesForDate();
        }
    }

    /**
     * Reads the picker's day, shows the spinner and requests that day's issues; the callback fills
     * the list and hides the spinner again.
     */
    private void loadIssuesForDate() {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        // The Date constructor takes year minus 1900 and a zero-based month, the same form
        // DatePicker.getMonth() returns, so 5 March 2015 becomes new Date(115, 2, 5) at local
        // midnight.
        selectedDate = new Date(datePicker.getYear() - 1900, datePicker.getMonth(), datePicker.getDayOfMonth());

        showProgress();

        IssueManager.fetchIssuesByDate(getActivity(), new ResponseCallback() {
            @Override
            public void onResponse(Object responseList) {
                List<Issue> issues = (List<Issue>) responseList;

                // An empty result still replaces the list below, so old rows vanish and a dialog
                // reports that nothing was found.
                if (issues.size() == 0) {
                    DialogUtils.showMessage(getActivity(), getString(R.string.archive_no_results_title), getString(R.string.archive_no_results_message));
                }

                issueAdapter.updateIssues(issues);
                resizeRecyclerView();

                hideProgress();
            }
        }, selectedDate, true);
    }

    /**
     * Gives the list an explicit height of item count times 90 dp so every row sits inside the
     * outer ScrollView; if dpToPx returns 180 for 90 dp, 4 issues give 720 px and zero issues give
     * height 0.
     */
    private void resizeRecyclerView() {
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        params.height = issueAdapter.getItemCount() * (int)DensityUtils.dpToPx(getActivity(), 90);
        recyclerView.setLayoutParams(params);
        recyclerView.requestLayout();
    }

    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        // INVISIBLE keeps the bar's space in the layout, so showing it again does not shift other
        // views.
        progressView.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        archiveView = inflater.inflate(R.layout.fragment_archive, container, false);

        progressView = (ProgressBar)archiveView.findViewById(R.id.progress_view);
        hideProgress();

        scrollView = (ScrollView)archiveView.findViewById(R.id.scroll_view);

        dateTextView = (TextView)archiveView.findViewById(R.id.archive_datetextview);
        dateView = (LinearLayout)archiveView.findViewById(R.id.archive_dateview);
        dateButton = (Button)archiveView.findViewById(R.id.archive_datebutton);
        datePicker = (DatePicker)archiveView.findViewById(R.id.archive_datepicker);
        // The picker panel starts collapsed; the click listener on the date text toggles it.
        dateView.setVisibility(View.GONE);

        selectedDate = new Date();

        Calendar calendar = Calendar.getInstance();
        // Starts on today with no change listener; the picked day is only read when the button is
        // pressed.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);

        // setMaxDate exists only from API 11 on, so older devices get no upper limit on the
        // picker.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            datePicker.setMaxDate(new Date().getTime());
        }

        recyclerView = (RecyclerView)archiveView.findViewById(R.id.recycler_view);

        layoutManager = new LinearLayoutManager(container.getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The cast needs the hosting activity to be a MainActivity, otherwise a ClassCastException
        // is thrown.
        issueAdapter = new ArchiveAdapter((MainActivity)getActivity(), new ArrayList<Issue>());
        recyclerView.setAdapter(issueAdapter);

        issueAdapter.setSelectionListener(this);
        issueAdapter.setScrollCallback(this);

        // Sized once for the empty list, which gives height 0 until the first load.
        resizeRecyclerView();

        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateView.setVisibility(dateView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After starting the load, the text shows the day with the pattern weekday name,
                // day, month and two-digit year, and performClick runs the toggle listener above
                // to close the panel.
                Date date = new Date(datePicker.getYear() - 1900, datePicker.getMonth(), datePicker.getDayOfMonth());

                loadIssuesForDate();

                dateTextView.setText(DateFormatUtils.formatDate(date, "EEEE, dd.MM.yy"));
                dateTextView.performClick();
            }
        });

        // The menu stays hidden until the adapter reports a non-empty selection.
        setHasOptionsMenu(false);

        return archiveView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_remove, menu);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.remove:
                // Only the remove item is handled here; confirmation and deletion are left to the
                // adapter.
                issueAdapter.confirmRemoveSelected();
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onSelectionChanged(HashMap<String, Issue> selectedIssues) {
        // Any selected issue shows the remove menu; an empty map hides it again, because
        // setHasOptionsMenu(false) drops this fragment's items.
        setHasOptionsMenu(selectedIssues.size() > 0);
    }

    @Override
    public void scrollToPosition(int position) {
        // position is used as an index into the RecyclerView's attached child views, not looked up
        // through the adapter.
        View view = recyclerView.getChildAt(position);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // The row's offset inside the list plus the list's offset inside the scroll content,
            // passed to smoothScrollTo.
            scrollView.smoothScrollTo(0, (int)view.getY() + (int)recyclerView.getY());
        }

        // View.getY() is not available below API 11
        else {
            // NineOldAndroids' ViewHelper supplies the same y values on older API levels.
            scrollView.smoothScrollTo(0, (int)com.nineoldandroids.view.ViewHelper.getY(view) + (int)com.nineoldandroids.view.ViewHelper.getY(recyclerView));
        }
    }
}
