/*
 * Shows a list of archive feed items in a RecyclerView and lets the user open a work or series, or
 * save a work as a favourite in the local database. Tapping a row asks the host fragment or
 * activity to fetch the work through GetWorkRequest, while series rows open SerieActivity. Tapping
 * the star either deletes the saved work or starts a DownloadWorkRequest whose completion
 * callback, onWorkRequestCompleted, writes the work, its chapters and its fandom, relationship and
 * character links. The star click and that callback share currentWorkItem, currentImgBtnView and
 * progressDialog, so the click must run first. Saves and removals are announced through one static
 * PropertyChangeSupport shared by every adapter instance.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.sdsmdg.tastytoast.TastyToast;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import ssa.archievereaderdao.model.Chapter;
import ssa.archievereaderdao.model.CharacterItem;
import ssa.archievereaderdao.model.CharacterItemDao;
import ssa.archievereaderdao.model.DaoSession;
import ssa.archievereaderdao.model.Fandom;
import ssa.archievereaderdao.model.FandomDao;
import ssa.archievereaderdao.model.Relationship;
import ssa.archievereaderdao.model.RelationshipDao;
import ssa.archievereaderdao.model.WorkCharacter;
import ssa.archievereaderdao.model.WorkFandom;
import ssa.archievereaderdao.model.WorkItem;
import ssa.archievereaderdao.model.WorkItemDao;
import ssa.archievereaderdao.model.WorkRelationship;
import ssa.reader.ofourown.archieve.archieveofourownreader.MainActivityFragment;
import ssa.reader.ofourown.archieve.archieveofourownreader.R;
import ssa.reader.ofourown.archieve.archieveofourownreader.ReaderApplication;
import ssa.reader.ofourown.archieve.archieveofourownreader.activity.BaseActivity;
import ssa.reader.ofourown.archieve.archieveofourownreader.activity.SerieActivity;
import ssa.reader.ofourown.archieve.archieveofourownreader.database.DBHelper;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.DownloadWorkRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.DownloadWorkRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetWorkRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.GetWorkRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.ChapterOnline;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.NewsFeedItem;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Utils;

public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.FeedViewHolder>
        implements View.OnClickListener, DownloadWorkRequestListener {

    /**
     * Source object for the shared PropertyChangeSupport, so events from every adapter report the
     * same source.
     */
    public static Object objj = new Object();
    List<NewsFeedItem> feedItems;
    Context context;
    MainActivityFragment fragment;
    Activity activity;
    boolean nightTheme = false;
    boolean mDonated = false;
    /**
     * Row being saved, prepared in loadItemFromInternet and filled and stored in
     * onWorkRequestCompleted; a second star click before the download finishes replaces it.
     */
    private WorkItem currentWorkItem;
    /**
     * Star button of the row being downloaded, turned to the active star once the work has been
     * stored.
     */
    private View currentImgBtnView = null;
    /**
     * Created lazily by getPropertyChangeSupport and shared by all instances, so a listener added
     * through one adapter hears saves made through any other.
     */
    static PropertyChangeSupport pcs = null;
    /**
     * Dialog shown while a favourite is downloading; the completion callback dismisses it and sets
     * it back to null.
     */
    ProgressDialog progressDialog;
    /**
     * With this constructor fragment stays null, so row taps send results to the activity, which
     * must implement GetWorkRequestListener, and context is the application context.
     */
    public FeedAdapter(List<NewsFeedItem> feedItems, Activity activity, boolean theme) {
        this.feedItems = feedItems;
        this.activity = activity;
        this.context = activity.getApplicationContext();
        nightTheme = theme;
    }

    /**
     * Takes the activity and context from the fragment, so the fragment must be attached when the
     * adapter is built.
     */
    public FeedAdapter(List<NewsFeedItem> feedItems, MainActivityFragment fragment, boolean theme) {
        this.feedItems = feedItems;
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        this.context = fragment.getContext();
        nightTheme = theme;
    }

    /**
     * Each position gets its own view type, so onCreateViewHolder receives the position as its
     * viewType argument and the click handler it builds can capture that position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.recyclerview_item, viewGroup, false);

        return new FeedViewHolder(view, new IMyViewHolderClicks() {

            @Override
            public void onItem(View caller) {
                // A work id containing "series" marks a series entry, which is opened in its own
                // screen instead of being fetched as a single work.
                final String newItemID = feedItems.get(position).workId;
                if (newItemID.contains("series")) {
                    Context ctx = null;
                    if (fragment != null) {
                        ctx = fragment.getContext();
                    } else {
                        // Without a fragment the application context is used, and starting an
                        // activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, added
                        // below.
                        ctx = activity.getApplicationContext();
                    }

                    Intent intent = new Intent(ctx, SerieActivity.class);
                    intent.putExtra("serie_id", newItemID);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);
                } else {
                    Answers.getInstance().logCustom(new CustomEvent("Download_work_feedadapter")
                            .putCustomAttribute("work_id", newItemID));

                    // The result of the fetch goes to the fragment or activity, not to this
                    // adapter; the cast throws ClassCastException if the host does not implement
                    // GetWorkRequestListener.
                    GetWorkRequestListener mLis = null;
                    if (fragment != null) {
                        mLis = (GetWorkRequestListener) fragment;
                    } else {
                        mLis = (GetWorkRequestListener) activity;
                    }

                    mLis.onRequestStarted();

                    // Builds a transient work object holding only the id and summary; when the
                    // feed item has no summary a localized placeholder text is used.
                    ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem mCurItem =
                            new ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem();
                    mCurItem.workId = newItemID;
                    if (feedItems.get(position).topicPreview != null) {
                        mCurItem.topicPreview = feedItems.get(position).topicPreview;
                    } else {
                        mCurItem.topicPreview = activity.getString(R.string.no_summary);
                    }

                    // Creating the request is what starts the fetch; the object is not kept, and
                    // completion is reported to mLis.
                    GetWorkRequest mWorkResponse = new GetWorkRequest(mLis, mCurItem,
                            feedItems.get(position).complete, true);

                }
            }
        });
    }

    @Override
    public void onBindViewHolder(FeedViewHolder viewHolder, int i) {
        // Null entries are skipped, so their recycled holder keeps whatever the previous binding
        // showed.
        final NewsFeedItem newsFeedItem = feedItems.get(i);
        if (newsFeedItem == null)
            return;

        // A missing topic shows a "maybe deleted" message, while other missing parts show empty
        // text.
        if (newsFeedItem.topic != null) {
            viewHolder.topicTextView.setText(newsFeedItem.topic.text());
        } else {
            viewHolder.topicTextView.setText(R.string.work_maybe_deleted);
        }

        if (newsFeedItem.fandoms != null) {
            viewHolder.fandomsTextView.setText(newsFeedItem.fandoms.text());
        } else {
            viewHolder.fandomsTextView.setText("");
        }

        if (newsFeedItem.topicPreview != null) {
            viewHolder.topicPreviewTextView.setText(newsFeedItem.topicPreview);
        } else {
            viewHolder.topicPreviewTextView.setText("");
        }

        if (newsFeedItem.dateTime != null) {
            viewHolder.datetimeTextView.setText(newsFeedItem.dateTime.text());
        } else {
            viewHolder.datetimeTextView.setText("");
        }

        viewHolder.langTextView.setText(newsFeedItem.language);
        if (newsFeedItem.words != null && activity != null)
            viewHolder.wordsTextView.setText(newsFeedItem.words);
        if (activity != null) {
            viewHolder.chaptersTextView.setText(newsFeedItem.chapters);
        } else {
            viewHolder.chaptersTextView.setText(newsFeedItem.chapters);
        }

        viewHolder.kudosTextView.setText(newsFeedItem.kudos);
        viewHolder.bookmarksTextView.setText(newsFeedItem.bookmarks);
        viewHolder.hitsTextView.setText(newsFeedItem.hits);
        // Tags are joined with commas and no spaces, e.g. ["Fluff", "Angst"] gives "Fluff,Angst";
        // a null tags list makes TextUtils.join throw.
        String tagsString = TextUtils.join(",", newsFeedItem.tags);
        viewHolder.tagsTextView.setText(tagsString);
        // The tag stores the adapter position, which onFavClick reads back to find the feed item.
        viewHolder.favImgBtn.setTag(i);
        setFavImg(newsFeedItem, viewHolder.favImgBtn);
        // Night theme uses a grey background with light text; otherwise white background, black
        // summary and red date and language.
        if (nightTheme) {
            viewHolder.bgLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_bg));
            viewHolder.topicPreviewTextView.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            viewHolder.datetimeTextView.setTextColor(ContextCompat.getColor(context, R.color.grey_light));
            viewHolder.langTextView.setTextColor(ContextCompat.getColor(context, R.color.grey_light));
            viewHolder.tagsTextView.setTextColor(ContextCompat.getColor(context, R.color.grey_light));
        } else {
            viewHolder.bgLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
            viewHolder.topicPreviewTextView.setTextColor(ContextCompat.getColor(context, android.R.color.black));
            viewHolder.datetimeTextView.setTextColor(ContextCompat.getColor(context, R.color.red));
            viewHolder.langTextView.setTextColor(ContextCompat.getColor(context, R.color.red));
            viewHolder.tagsTextView.setTextColor(ContextCompat.getColor(context, R.color.darker_gray));
        }
    }

    /**
     * Sets the star image by loading every saved work and letting DBHelper.isFavorite decide
     * whether this feed item is among them.
     */
    private void setFavImg(NewsFeedItem newsFeedItem, ImageButton favImgBtn) {


        // Without an activity or an open session the button keeps its current background.
        if (this.activity == null) {
            return;
        }
        DaoSession s = ((ReaderApplication) this.activity.getApplication()).openDb();
        if (s == null) {
            return;
        }
        // A null DAO shows the inactive star, and the later block is skipped.
        WorkItemDao encDao = s.getWorkItemDao();
        if (encDao == null) {
            favImgBtn.setBackgroundResource(R.drawable.ic_star);
        }

        if (s != null && encDao != null) {
            List<WorkItem> mWorks = encDao.loadAll();

            if (DBHelper.isFavorite(mWorks, newsFeedItem)) {
                favImgBtn.setBackgroundResource(R.drawable.ic_star_active);
            } else {
                favImgBtn.setBackgroundResource(R.drawable.ic_star);
            }
        }

        ((ReaderApplication) this.activity.getApplication()).closeDb();
    }

    @Override
    public int getItemCount() {
        return feedItems.size();
    }

    public interface IMyViewHolderClicks {
        void onItem(View caller);
    }

    /**
     * Matches by List.indexOf, so it relies on NewsFeedItem equality; a match is replaced,
     * otherwise the item is appended.
     */
    public void addOrUpdateItem(NewsFeedItem newsFeedItem) {
        int indexNewsItem = feedItems.indexOf(newsFeedItem);
        if (indexNewsItem >= 0) {
            updateItem(newsFeedItem, indexNewsItem);
        } else {
            addItem(newsFeedItem);
        }
    }

    /**
     * Updating removes the old entry and appends the new one, so the item moves to the end: in a
     * list of three, updating index 1 removes it and re-adds it at index 2.
     */
    private void updateItem(NewsFeedItem newsFeedItem, int indexNewsItem) {
        feedItems.remove(indexNewsItem);
        notifyItemRemoved(indexNewsItem);
        addItem(newsFeedItem);
    }

    private void addItem(NewsFeedItem newsFeedItem) {
        feedItems.add(newsFeedItem);
        // Appended items are always at size minus one, e.g. index 3 after adding to a list of
        // three.
        notifyItemInserted(feedItems.size() - 1);
    }

    /**
     * Lazily creates the shared change support on first use, whether that comes from a listener
     * registration or a fired event.
     */
    private static PropertyChangeSupport getPropertyChangeSupport() {
        if (pcs == null) {
            pcs = new PropertyChangeSupport(objj);
        }
        return pcs;
    }

    /**
     * Download completion for a starred work; everything runs on the UI thread because it shows
     * toasts, changes views and dismisses the dialog, and it relies on currentWorkItem and
     * currentImgBtnView set by loadItemFromInternet.
     */
    @Override
    public void onWorkRequestCompleted(final ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem mNewsItem, final ArrayList<ChapterOnline> chpts) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A null result means the work could not be fetched: show an error and close the
                // dialog, storing nothing.
                if (mNewsItem == null) {
                    TastyToast.makeText(activity.getApplicationContext(),
                            activity.getString(R.string.work_unavailable), TastyToast.LENGTH_LONG, TastyToast.ERROR);

                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                if (mNewsItem != null) {

                    // The parser yields this author and title pair when the archive shows its
                    // registered-users-only notice instead of a work, so nothing is stored.
                    if (mNewsItem.author.equals("Sorry!") &&
                            mNewsItem.workTitle.equals("This work is only available to registered users of the Archive")) {
                        TastyToast.makeText(activity.getApplicationContext(),
                                activity.getString(R.string.work_unavail_register), TastyToast.LENGTH_LONG, TastyToast.ERROR);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            progressDialog = null;
                        }
                        return;
                    }

                    // Scraped details overwrite the values copied from the feed item, and the
                    // reading position is reset to the start.
                    DaoSession s = ((ReaderApplication) activity.getApplication()).openDb();

                    currentWorkItem.setArchiveWarnings(mNewsItem.archiveWarnings);
                    currentWorkItem.setWorkTitle(mNewsItem.workTitle);
                    String categoryString = TextUtils.join(",", mNewsItem.category);

                    currentWorkItem.setCategory(categoryString);
                    currentWorkItem.setPublished(mNewsItem.published);
                    currentWorkItem.setAuthor(mNewsItem.author);
                    currentWorkItem.setStats(mNewsItem.stats);
                    // For completed works the published date is also stored as the update date.
                    if (mNewsItem.stats.contains("Completed")) {
                        currentWorkItem.setUpdated(mNewsItem.published);
                    }
                    currentWorkItem.setDatetime(mNewsItem.published);
                    currentWorkItem.setLanguage(mNewsItem.language);
                    currentWorkItem.setWords(mNewsItem.words);
                    currentWorkItem.setComments(mNewsItem.comments);
                    currentWorkItem.setKudos(mNewsItem.kudos);
                    currentWorkItem.setChaptersCount(mNewsItem.chapters);
                    currentWorkItem.setBookmarks(mNewsItem.bookmarks);
                    currentWorkItem.setHits(mNewsItem.hits);
                    currentWorkItem.setRatingTags(mNewsItem.ratingTags);
                    currentWorkItem.setWorkContent(mNewsItem.workContent);

                    currentWorkItem.setScrollProgress(0f);

                    // The work row is stored before any chapter or link row, because they all use
                    // its id.
                    s.getWorkItemDao().insertOrReplace(currentWorkItem);


                    for (int i = 0; i < chpts.size(); i++) {
                        Chapter nC = new Chapter();
                        nC.setChapterIndex(i);
                        // chapter ids are derived from the work id plus the chapter index
                        long chapterId = (currentWorkItem.getId() * 10000) + i;
                        nC.setId(chapterId);
                        nC.setLworkId(currentWorkItem.getId());
                        nC.setChapterContent(chpts.get(i).content);
                        nC.setChapterName(chpts.get(i).name);
                        nC.setWorkItem(currentWorkItem);
                        s.getChapterDao().insertOrReplace(nC);
                    }

                    // Each fandom is looked up by name; the first match is reused, otherwise a new
                    // one is inserted, and then a link row ties it to the work using both ids.
                    for (int i = 0; i < mNewsItem.fandoms.size(); i++) {
                        Fandom fandom = new Fandom();
                        FandomDao fd = s.getFandomDao();
                        List<Fandom> flistFandom = fd.queryBuilder().where(FandomDao.Properties.FandomName.
                                eq(mNewsItem.fandoms.get(i).name)).list();

                        if (flistFandom.size() > 0) {
                            fandom = flistFandom.get(0);
                        } else {
                            fandom.setFandomName(mNewsItem.fandoms.get(i).name);
                            fandom.setFandomUrl(mNewsItem.fandoms.get(i).url);
                            fd.insertOrReplace(fandom);
                        }

                        WorkFandom workFandom = new WorkFandom();
                        workFandom.setWorkItem(currentWorkItem);
                        workFandom.setFandom(fandom);
                        workFandom.setFfandomId(fandom.getId());
                        workFandom.setFworkId(currentWorkItem.getId());
                        long workFandomId = s.getWorkFandomDao().insertOrReplace(workFandom);
                        Log.d("id", String.valueOf(workFandomId));
                    }

                    // Same lookup-or-insert by name as fandoms, then a WorkRelationship row links
                    // the relationship to the work.
                    for (int i = 0; i < mNewsItem.relationships.size(); i++) {
                        Relationship relationship = new Relationship();
                        RelationshipDao fd = s.getRelationshipDao();
                        List<Relationship> flistRelationship = fd.queryBuilder().where(RelationshipDao.Properties.RelationshipName.
                                eq(mNewsItem.relationships.get(i).getRelationshipName())).list();

                        if (flistRelationship.size() > 0) {
                            relationship = flistRelationship.get(0);
                        } else {
                            relationship.setRelationshipName(mNewsItem.relationships.get(i).getRelationshipName());
                            relationship.setRelationshipUrl(mNewsItem.relationships.get(i).getRelationshipUrl());
                            fd.insertOrReplace(relationship);
                        }

                        WorkRelationship workrelationship = new WorkRelationship();
                        workrelationship.setWorkItem(currentWorkItem);
                        workrelationship.setRelationship(relationship);
                        workrelationship.setRelationshipId(relationship.getId());
                        workrelationship.setRworkId(currentWorkItem.getId());

                        long workRelationshipId = s.getWorkRelationshipDao().insertOrReplace(workrelationship);

                        Log.d("id", String.valueOf(workRelationshipId));
                    }

                    // Same lookup-or-insert by name for characters, then a WorkCharacter row links
                    // the character to the work.
                    for (int i = 0; i < mNewsItem.characters.size(); i++) {
                        CharacterItem characteritem = new CharacterItem();
                        CharacterItemDao fd = s.getCharacterItemDao();
                        List<CharacterItem> flistCharacterItem = fd.queryBuilder().where(CharacterItemDao.Properties.CharacterItemName.
                                eq(mNewsItem.characters.get(i).getCharacterItemName())).list();

                        if (flistCharacterItem.size() > 0) {
                            characteritem = flistCharacterItem.get(0);
                        } else {
                            characteritem.setCharacterItemName(mNewsItem.characters.get(i).getCharacterItemName());
                            characteritem.setCharacterItemUrl(mNewsItem.characters.get(i).getCharacterItemUrl());
                            fd.insertOrReplace(characteritem);
                        }

                        WorkCharacter workcharacter = new WorkCharacter();
                        workcharacter.setWorkItem(currentWorkItem);
                        workcharacter.setCharacterItem(characteritem);
                        workcharacter.setCharacterId(characteritem.getId());
                        workcharacter.setCworkId(currentWorkItem.getId());

                        long workCharacterId = s.getWorkCharacterDao().insertOrReplace(workcharacter);

                        Log.d("id", String.valueOf(workCharacterId));
                    }


                    // The star shown as active is the one captured at click time, not looked up by
                    // position.
                    currentImgBtnView.setBackgroundResource(R.drawable.ic_star_active);

                    // The old value 0 never equals a work item, so PropertyChangeSupport always
                    // delivers this event to listeners.
                    getPropertyChangeSupport().firePropertyChange("addWorkItem", 0, currentWorkItem);

                    ((ReaderApplication) activity.getApplication()).closeDb();
                }

                // Dismissing is skipped once the activity is finishing, and any exception from
                // dismiss is only printed.
                if (progressDialog != null && progressDialog.isShowing() &&
                        activity != null && !activity.isFinishing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Nothing to do when a download starts; the progress dialog is shown by the star click
     * handler.
     */
    @Override
    public void onRequestStarted() {

    }

    /**
     * Listeners are stored in the static support, so they remain registered until removed, even
     * after this adapter is gone.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        getPropertyChangeSupport().addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        getPropertyChangeSupport().removePropertyChangeListener(listener);
    }


    /**
     * Star handler shared by all holders: a saved work is removed, otherwise the donation limit is
     * checked and the work is downloaded and stored.
     */
    View.OnClickListener onFavClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            if (activity == null || activity.getApplication() == null) {
                return;
            }

            // Position saved as the button tag in onBindViewHolder.
            final int i = (int) v.getTag();

            DaoSession s = ((ReaderApplication) activity.getApplication()).openDb();
            if (s != null) {
                WorkItemDao encDao = s.getWorkItemDao();
                List<WorkItem> mWorks = encDao.loadAll();
                if (DBHelper.isFavorite(mWorks, feedItems.get(i))) {
                    NewsFeedItem mItem = feedItems.get(i);
                    // Removal un-stars the button and fires the same "addWorkItem" event, carrying
                    // whatever work was last prepared for download.
                    DBHelper.removeWorkItem(((ReaderApplication) activity.getApplication()).openDb(),
                            mItem.workId);

                    v.setBackgroundResource(R.drawable.ic_star);
                    getPropertyChangeSupport().firePropertyChange("addWorkItem", 0, currentWorkItem);

                } else {

                    // Both donation flags come from BaseActivity, so the host activity must extend
                    // it.
                    boolean mDonated = ((BaseActivity)activity).loadData();
                    boolean mCurrentDonated = ((BaseActivity)activity).loadDonated();

                    // non-donating users may store only a limited number of works
                    long mCount = encDao.count();
                    // The check uses more than 50 saved works: with 50 saved a new one is still
                    // allowed, with 51 the limit toast appears and nothing is downloaded.
                    if (!mDonated && !mCurrentDonated && mCount > 50) {
                        TastyToast.makeText(activity,
                                activity.getString(R.string.limit_reached), TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                        return;
                    }

                    if (activity != null) {
                        progressDialog = Utils.createProgressDialog(activity, activity.getString(R.string.please_wait),
                                activity.getString(R.string.loading_work));
                        progressDialog.show();
                    }

                    loadItemFromInternet(v, i);
                }

                ((ReaderApplication) activity.getApplication()).closeDb();
            }
        }
    };

    /**
     * Prepares currentWorkItem from the feed item, reusing the stored row with the same work id if
     * there is one, then starts the download that ends in onWorkRequestCompleted.
     */
    private void loadItemFromInternet(View v, int i) {
        NewsFeedItem newsFeedItem = feedItems.get(i);

        List<WorkItem> mWorksCur = ((ReaderApplication) activity.getApplication()).openDb()
                .getWorkItemDao().queryBuilder().where(WorkItemDao.Properties.WorkId.eq(newsFeedItem.workId)).list();

        if (mWorksCur != null && mWorksCur.size() > 0) {
            currentWorkItem = mWorksCur.get(0);
        } else {
            currentWorkItem = new WorkItem();
        }
        currentWorkItem.setArchiveWarnings(newsFeedItem.warning);
        currentWorkItem.setWorkTitle(newsFeedItem.title);
        if (newsFeedItem.topic != null) {
            currentWorkItem.setTopic(newsFeedItem.topic.text());
        }


        if (newsFeedItem.topicPreview != null) {
            currentWorkItem.setTopicPreview(newsFeedItem.topicPreview);
        }

        String tagsString = TextUtils.join(",", newsFeedItem.tags);
        currentWorkItem.setTags(tagsString);
        if (newsFeedItem.dateTime != null) {
            currentWorkItem.setDatetime(newsFeedItem.dateTime.text());
        } else {
            currentWorkItem.setDatetime("-");
        }
        currentWorkItem.setLanguage(newsFeedItem.language);
        currentWorkItem.setWords(newsFeedItem.words);
        currentWorkItem.setComments(newsFeedItem.comments);
        currentWorkItem.setKudos(newsFeedItem.kudos);
        currentWorkItem.setChaptersCount(newsFeedItem.chapters);
        currentWorkItem.setBookmarks(newsFeedItem.bookmarks);
        currentWorkItem.setHits(newsFeedItem.hits);
        currentWorkItem.setRatingTags(newsFeedItem.rating);
        currentWorkItem.setCategory(newsFeedItem.category);
        currentWorkItem.setComplete(newsFeedItem.complete);
        currentWorkItem.setWorkId(newsFeedItem.workId);
        // The numeric id is the part after the last slash, e.g. "/works/12345" gives 12345; an id
        // with no slash after its first character is used whole, and any non-numeric remainder
        // makes Long.valueOf throw NumberFormatException.
        String workid = newsFeedItem.workId;
        int lastIndexOf = workid.lastIndexOf("/");
        if (lastIndexOf > 0) {
            workid = workid.substring(lastIndexOf + 1);
        }
        currentWorkItem.setId(Long.valueOf(workid));

        onRequestStarted();

        String itemId2use = feedItems.get(i).workId;
        // This adapter is the listener, so the result arrives in onWorkRequestCompleted; the
        // request object is not kept.
        DownloadWorkRequest downloadWorkRequest = new DownloadWorkRequest(this, itemId2use, true);

        // Remembered so the completion callback can switch this exact button to the active star.
        currentImgBtnView = v;

    }


    @Override
    public void onClick(View v) {

    }

    /**
     * Holds the row's views; a tap on the row calls the position-bound listener from
     * onCreateViewHolder, and a tap on the star goes to the adapter's onFavClick.
     */
    public class FeedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public IMyViewHolderClicks mListener;
        protected TextView topicTextView;
        protected TextView fandomsTextView;
        protected TextView topicPreviewTextView;
        protected TextView datetimeTextView;
        protected TextView langTextView;
        protected TextView wordsTextView;
        protected TextView chaptersTextView;
        protected TextView kudosTextView;
        protected TextView bookmarksTextView;
        protected TextView hitsTextView;
        protected TextView tagsTextView;
        protected ImageButton favImgBtn;
        protected LinearLayout bgLayout;

        public FeedViewHolder(View view, IMyViewHolderClicks listener) {
            super(view);
            mListener = listener;
            topicTextView = (TextView) view.findViewById(R.id.topicTextView);
            fandomsTextView = (TextView) view.findViewById(R.id.fandomsTextView);
            topicPreviewTextView = (TextView) view.findViewById(R.id.topicPreviewTextView);
            datetimeTextView = (TextView) view.findViewById(R.id.datetimeTextView);
            langTextView = (TextView) view.findViewById(R.id.langTextView);
            wordsTextView = (TextView) view.findViewById(R.id.wordsTextView);
            chaptersTextView = (TextView) view.findViewById(R.id.chaptersTextView);
            kudosTextView = (TextView) view.findViewById(R.id.kudosTextView);
            bookmarksTextView = (TextView) view.findViewById(R.id.bookmarksTextView);
            hitsTextView = (TextView) view.findViewById(R.id.hitsTextView);
            tagsTextView = (TextView) view.findViewById(R.id.tagsTextView);
            favImgBtn = (ImageButton) view.findViewById(R.id.favImgBtn);
            bgLayout = (LinearLayout) view.findViewById(R.id.bgLayout);
            view.setOnClickListener(this);
            favImgBtn.setOnClickListener(onFavClick);
        }

        @Override
        public void onClick(View v) {
            mListener.onItem(v);
        }
    }
}
