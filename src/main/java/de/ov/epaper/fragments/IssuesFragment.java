/*
 * Lists stored issues either as a horizontal paging RecyclerViewPager or as a plain horizontal
 * RecyclerView, depending on which id the inflated layout contains. Every onResume shows the
 * locally stored issues at once and, when IssueManager reports a check is due, requests a new list
 * and shows that instead. Event-bus messages, received between onStart and onStop, show the
 * spinner, reload after a purchase, or scroll back to the first issue on a tab change. The refresh
 * menu item runs the same reload steps as the purchase event. refreshList pushes the shared issues
 * list into whichever adapter exists and hides the list while it is empty.
 */
package de.ov.epaper.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearLayoutManagerEx;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import de.ov.epaper.R;
import de.ov.epaper.activities.MainActivity;
import de.ov.epaper.adapters.IssueAdapter;
import de.ov.epaper.adapters.IssueAdapterEx;
import de.ov.epaper.helpers.IssueManager;
import de.ov.epaper.listeners.ResponseCallback;
import de.ov.epaper.models.Issue;
import de.ov.epaper.models.TextValue;
import de.ov.epaper.toast.DensityUtils;
import de.ov.epaper.toast.EventBusHelper;

import java.util.ArrayList;
import java.util.List;

public class IssuesFragment extends Fragment {
    View rootView;

    LinearLayoutManager layoutManager;

    IssueAdapterEx pagerAdapter;
    IssueAdapter listAdapter;

    RecyclerViewPager pager;
    RecyclerView recyclerView;

    /**
     * Handed to whichever adapter exists; replaced as a whole on each load and passed again
     * through setIssues.
     */
    List<Issue> issues;

    FrameLayout container;
    ViewGroup parentViewGroup;
    LayoutInflater layoutInflater;

    ProgressBar progressView;

    @Override
    public void onStart() {
        super.onStart();

        EventBusHelper.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every onResume() call, so cached issues show first and a fetch follows when a check
        // is due.
        loadIssues();
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBusHelper.unregister(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change recreates the whole activity, so the layout is inflated again
        // with the resources for the new configuration.
        getActivity().recreate();
    }

    public void onEvent(TextValue textValue) {
        if (textValue.value.equals("startLoading")) {
            showProgress();
        }

        if (textValue.value.equals("purchaseDone")) {
            // runOnUiThread runs the work on the UI thread even when the event arrives on another
            // thread. Passing true to setLastCheck and then reloading are the same two steps the
            // refresh menu item runs.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IssueManager.getInstance(getActivity()).setLastCheck(true);
                    loadIssues();
                }
            });
        }

        // Both lists are checked because only the one present in the inflated layout was created.
        if (textValue.value.equals("tabChanged")) {
            if (recyclerView != null) {
                recyclerView.scrollToPosition(0);
            }

            if (pager != null) {
                pager.scrollToPosition(0);
            }
        }
    }

    /**
     * recyclerView == null tells the layouts apart: in the pager layout only pager and
     * pagerAdapter exist. An empty list makes the view INVISIBLE, which keeps its space in the
     * layout.
     */
    public void refreshList() {
        if (recyclerView == null) {
            if (issues.size() == 0) {
                pager.setVisibility(View.INVISIBLE);
            } else {
                pager.setVisibility(View.VISIBLE);
            }

            pagerAdapter.setIssues(issues);
            pagerAdapter.notifyDataSetChanged();
        } else {
            if (issues.size() == 0) {
                recyclerView.setVisibility(View.INVISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
            }

            listAdapter.setIssues(issues);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the stored issues first. If a check is due, it shows the spinner and starts the
     * request; the callback calls resetLastCheck, replaces the list with the response, refreshes
     * and hides the spinner. If no check is due, the stored list is read and shown again.
     */
    public void loadIssues() {
        issues = IssueManager.getAllIssues();

        refreshList();

        if (IssueManager.getInstance(getActivity()).isCheckDue()) {
            showProgress();

            IssueManager.fetchIssuesByDate(getActivity(), new ResponseCallback() {
                @Override
                public void onResponse(Object responseList) {
                    IssueManager.getInstance(getActivity()).resetLastCheck();

                    // The unchecked cast assumes the callback delivers a List of Issue; other
                    // content fails only when an element is used.
                    issues = (List<Issue>) responseList;

                    refreshList();

                    hideProgress();
                }
            }, null, false);

        } else {
            issues = IssueManager.getAllIssues();

            refreshList();
        }
    }

    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressView.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = new FrameLayout(getActivity());
        parentViewGroup = container;

        layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = layoutInflater.inflate(R.layout.fragment_issues, parentViewGroup, false);

        issues = new ArrayList<>();

        progressView = (ProgressBar) rootView.findViewById(R.id.progress_view);
        hideProgress();

        // The layout chosen for the current configuration decides the mode: recycler_view_ex
        // yields the pager, and recycler_view yields the plain list.
        if (rootView.findViewById(R.id.recycler_view_ex) != null) {
            pager = (RecyclerViewPager)rootView.findViewById(R.id.recycler_view_ex);

            pagerAdapter = new IssueAdapterEx((MainActivity) getActivity(), issues);

            pager.setHasFixedSize(true);

            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

            RecyclerView.LayoutManager exLayoutManager = new LinearLayoutManagerEx(getActivity(), LinearLayoutManager.HORIZONTAL, false);

            pager.setLayoutManager(exLayoutManager);
            pager.setAdapter(pagerAdapter);

            double displayPadding = DensityUtils.percentOfWidth(getActivity(), 1.0) - DensityUtils.percentOfWidth(getActivity(), 0.7);
            // Padding is the width left over when a page takes 70% of the width, multiplied by
            // density and halved for each side. If percentOfWidth returns 360 and 252, density 3.0
            // gives (108 × 3.0) / 2 = 162 px.
            pager.setDisplayPadding((int)(displayPadding * getResources().getDisplayMetrics().density / 2));
        }

        if (rootView.findViewById(R.id.recycler_view) != null) {
            recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);

            listAdapter = new IssueAdapter((MainActivity) getActivity(), issues);

            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

            RecyclerView.LayoutManager listLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

            recyclerView.setLayoutManager(listLayoutManager);
            recyclerView.setAdapter(listAdapter);
        }

        // The refresh item is shown in both modes.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_refresh, menu);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // Same reload path as the "purchaseDone" event, started from the menu.
                IssueManager.getInstance(getActivity()).setLastCheck(true);
                loadIssues();
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }
}
