/*
 * Shows the stored favorite works in a RecyclerView and keeps that list current. favWorksList is
 * handed to the adapter once in onCreateView, and later reloads clear and refill that same object
 * before calling notifyDataSetChanged. Reloads happen on resume, when the fragment becomes
 * visible, and on an "addWorkItem" property change event. On pause, the saved work id and scroll
 * preferences are reset.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import ssa.archievereaderdao.model.DaoSession;
import ssa.archievereaderdao.model.WorkItem;
import ssa.archievereaderdao.model.WorkItemDao;
import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;
import ssa.reader.ofourown.archieve.archieveofourownreader.activity.DownloadedActivity;
import ssa.reader.ofourown.archieve.archieveofourownreader.adapter.FavoritesAdapter;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;

public class FavoritesFragment extends Fragment implements PropertyChangeListener {

    RecyclerView favRecyclerView;
    FavoritesAdapter favoritesAdapter;
    /**
     * Created once here and refilled in place by loadFromDb, so it stays the list object the
     * adapter was given.
     */
    List<WorkItem> favWorksList = new ArrayList<>();

    public FavoritesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_favorites, container, false);

        favRecyclerView = (RecyclerView) rootView.findViewById(R.id.favRecyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        favRecyclerView.setLayoutManager(layoutManager);

        // Runs before the adapter is built, so the first layout already shows the stored works.
        loadFromDb();
        // The hosting activity must be a DownloadedActivity, or this cast throws
        // ClassCastException; night theme defaults to false when the preference is unset.
        favoritesAdapter = new FavoritesAdapter(favWorksList, (DownloadedActivity) getActivity(),
                Prefs.getBoolPref(getActivity(), Prefs.NIGHT_THEME, false));
        favRecyclerView.setAdapter(favoritesAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing first stops loadFromDb's addAll from appending a second copy of every stored
        // work.
        if (favWorksList != null)
            favWorksList.clear();

        loadFromDb();
        favoritesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaves the reading position empty: a blank work id and a scroll offset of zero.
        Prefs.setStringPref(getActivity(), Prefs.WORK_ID, "");
        Prefs.setFloatPref(getActivity(), Prefs.LAST_SCROLL, 0);
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            favWorksList.clear();
            loadFromDb();
            favoritesAdapter.notifyDataSetChanged();

            // The title is the count followed by the favorites string, e.g. 3 stored works gives
            // "3" joined to that string's text.
            updateFavCountTitle();
        }
    }

    /**
     * Each nested check guards the next dereference, so with no activity or no support action bar
     * the title is left unchanged.
     */
    public void updateFavCountTitle() {
        if (favWorksList != null)
            if (getActivity() != null)
                if (((AppCompatActivity) getActivity()).getSupportActionBar() != null)
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(favWorksList.size() + getActivity().getString(R.string.favorites));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void loadFromDb() {
        try {
            if (getActivity() != null) {
                // Any exception here, including a ClassCastException when the application is not a
                // ReaderApplication, is printed and leaves the list as it was.
                DaoSession currentSession = ((ReaderApplication) getActivity().getApplication()).openDb();
                WorkItemDao workItemDao = currentSession.getWorkItemDao();
                // Appends rather than replacing, so callers clear the list before calling this.
                if (favWorksList == null)
                    favWorksList = workItemDao.loadAll();
                else
                    favWorksList.addAll(workItemDao.loadAll());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only the "addWorkItem" property triggers a reload; every other event is ignored.
        if (event.getPropertyName().equals("addWorkItem")) {
            if (favWorksList != null)
                this.favWorksList.clear();
            loadFromDb();
            favoritesAdapter.notifyDataSetChanged();
        }
    }
}
