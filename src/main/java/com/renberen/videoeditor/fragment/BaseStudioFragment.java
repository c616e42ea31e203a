/*
 * Provides the shared base for the studio list screens: a search action in the options menu plus a
 * progress indicator, an empty-state text and a RecyclerView, all from one layout. onCreate
 * enables the options menu, and onCreateOptionsMenu then inflates the search item and registers
 * this fragment as its expand listener. Expanding the item attaches the query listener and hides
 * the host MyStudio's controls; collapsing detaches it and shows them again. After each change it
 * calls the subclass hook onSearchExpanded or onSearchCollapsed.
 */
package com.renberen.videoeditor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.activity.MyStudio;

public abstract class BaseStudioFragment extends Fragment implements MenuItem.OnActionExpandListener, SearchView.OnQueryTextListener {
    /**
     * Both search fields stay null until onCreateOptionsMenu runs, which can be after
     * onViewCreated, so subclass code must null-check searchItem.
     */
    public SearchView searchView;
    public MenuItem searchItem;
    public CircularProgressIndicator progressBar;
    public AppCompatTextView emptyView;
    public RecyclerView studioList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, and searchItem and searchView
        // would never be set.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        // Removes the SearchView's default width cap so the expanded field can span the whole
        // toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchItem.setOnActionExpandListener(this);
    }

    @NonNull
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_studio, container, false);
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Detached on collapse so text changes after the search closes no longer reach the
        // subclass's onQueryTextChange.
        searchView.setOnQueryTextListener(null);
        if (getActivity() instanceof MyStudio) {
            ((MyStudio) getActivity()).showControls();
        }
        onSearchCollapsed();
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        searchView.setOnQueryTextListener(this);
        if (getActivity() instanceof MyStudio) {
            ((MyStudio) getActivity()).hideControls();
        }
        onSearchExpanded();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; subclasses filter on
        // each text change instead.
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These views are null until this runs, so subclasses must call super.onViewCreated before
        // touching them.
        progressBar = view.findViewById(R.id.progress_bar);
        emptyView = view.findViewById(R.id.tv_empty);
        studioList = view.findViewById(R.id.rv_my_studio_list);
    }

    public abstract void onSearchCollapsed();

    public abstract void onSearchExpanded();
}
