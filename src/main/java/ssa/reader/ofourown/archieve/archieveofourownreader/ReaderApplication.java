/*
 * Application subclass that wires up the whole app when the process starts: crash reporting, ads,
 * analytics, cookie handling and a shared OkHttp client, plus a greenDAO database opened on
 * demand. If the auto-update preference is on, startup loads every stored work and hands the list
 * to a CheckWorkRequest. The two listener callbacks form a chain. onWorkCheckCompleted builds a
 * DownloadWorkRequest for each returned URL on the main thread. onWorkRequestCompleted, also on
 * the main thread, writes the work, its chapters, fandoms, relationships and characters to the
 * database and then notifies property-change listeners. Static fields share the instance, HTTP
 * client, trackers and the event support across the app.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.greendao.query.QueryBuilder;

import ssa.archievereaderdao.model.Chapter;
import ssa.archievereaderdao.model.ChapterDao;
import ssa.archievereaderdao.model.CharacterItem;
import ssa.archievereaderdao.model.CharacterItemDao;
import ssa.archievereaderdao.model.DaoMaster;
import ssa.archievereaderdao.model.DaoSession;
import ssa.archievereaderdao.model.Fandom;
import ssa.archievereaderdao.model.FandomDao;
import ssa.archievereaderdao.model.Relationship;
import ssa.archievereaderdao.model.RelationshipDao;
import ssa.archievereaderdao.model.WorkCharacter;
import ssa.archievereaderdao.model.WorkCharacterDao;
import ssa.archievereaderdao.model.WorkFandom;
import ssa.archievereaderdao.model.WorkFandomDao;
import ssa.archievereaderdao.model.WorkItem;
import ssa.archievereaderdao.model.WorkItemDao;
import ssa.archievereaderdao.model.WorkRelationship;
import ssa.archievereaderdao.model.WorkRelationshipDao;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.CheckWorkRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.CheckWorkRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.DownloadWorkRequest;
import ssa.reader.ofourown.archieve.archieveofourownreader.network.DownloadWorkRequestListener;
import ssa.reader.ofourown.archieve.archieveofourownreader.object.ChapterOnline;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.Prefs;
import ssa.reader.ofourown.archieve.archieveofourownreader.utils.ads.AdManager;

public class ReaderApplication extends MultiDexApplication
        implements CheckWorkRequestListener, DownloadWorkRequestListener {
    /**
     * Assigned in onCreate; getInstance synchronizes on it, so it must only be called after
     * onCreate has run, because synchronizing on null throws a NullPointerException.
     */
    private static ReaderApplication instance;
    public static final String TOKEN_KEY = "token";
    /**
     * Request header name that addSessionCookie fills from the stored cookie.
     */
    public static final String COOKIE_KEY = "Cookie";
    /**
     * Used both as the response header name and as the SharedPreferences key under which the
     * cookie string is saved.
     */
    public static final String SET_COOKIE_KEY = "Set-Cookie";
    public static Tracker tracker;
    public static GoogleAnalytics analytics;
    /**
     * Null until onCreate builds it; it may be replaced once more in onCreate when the site.url
     * property adds a rerouting interceptor.
     */
    public static OkHttpClient httpClient;
    /**
     * Serves only as the source object for the shared PropertyChangeSupport, so events report it
     * rather than this application as their source.
     */
    public static Object objj = new Object();
    /**
     * Created lazily by getPropertyChangeSupport and static, so every listener registered through
     * any path receives the same events.
     */
    static PropertyChangeSupport pcs = null;
    private FirebaseAnalytics mFirebaseAnalytics;

    public static ReaderApplication getInstance() {
        synchronized (instance) {
            return instance;
        }
    }

    /**
     * Default SharedPreferences, set in onCreate; the session-cookie helpers read and write it, so
     * they need onCreate to have run first.
     */
    private SharedPreferences _preferences;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else so code run later in onCreate, such as the download requests
        // built from getInstance, finds it non-null.
        instance = this;

        Fabric.with(this, new Crashlytics());

        // AdManager must be initialised with this context before loadAll asks it to preload.
        AdManager.getInstance().init(this);
        // Preload ads
        AdManager.getInstance().loadAll();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        _preferences= PreferenceManager.getDefaultSharedPreferences(this);

        analytics = GoogleAnalytics.getInstance(this);
        // Set dispatch period.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker("YOUR_TRACKER_ID"); // Replace with actual tracker/property id

        // Enable Advertising Features.
        tracker.enableAdvertisingIdCollection(true);

        // Enable automatic activity tracking for your app
        tracker.enableAutoActivityTracking(true);

        // init flurry
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(this, "YOUR_FLURRY_API_KEY");

        // A null store gives CookieManager its default in-memory store; installing it as the
        // default CookieHandler makes HttpURLConnection traffic keep cookies for the life of the
        // process.
        CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
        HttpURLConnection.setFollowRedirects(true);

        // OkHttp does not use the java.net CookieHandler, so it gets its own jar, cached in memory
        // and persisted in SharedPreferences across restarts.
        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(getApplicationContext()));

        httpClient = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .build();

        // The system property site.url (a base URL such as http://127.0.0.1:8080) sends every
        // request for the site's host there instead, keeping path and query. Unset, nothing changes.
        final HttpUrl site = HttpUrl.parse(System.getProperty("site.url", ""));
        // HttpUrl.parse returns null for the empty default or any malformed value, so the
        // interceptor is only added for a valid URL; newBuilder keeps the cookie jar already set.
        if (site != null) {
            httpClient = httpClient.newBuilder().addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    if (request.url().host().equals("archiveofourown.org")) {
                        request = request.newBuilder().url(request.url().newBuilder().scheme(site.scheme())
                                .host(site.host()).port(site.port()).build()).build();
                    }
                    return chain.proceed(request);
                }
            }).build();
        }

        // Runs on the main thread during startup, so the database load in updateAllFavorites
        // happens before onCreate returns.
        boolean autoUpd = Prefs.getBoolPref(getApplicationContext(), Prefs.AUTO_UPD);

        if (autoUpd){
            updateAllFavorites();
        }

        // The completion listener is empty, so nothing waits for ad initialisation to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

    }

    /**
     * Created lazily by openDb and then reused by it; closeDb does not touch it.
     */
    private DaoMaster.DevOpenHelper dbHelper;

    /**
     * Returns null when the database can't be opened, so callers must check. Each call builds a
     * new session on the one helper, whose connection stays open.
     */
    public DaoSession openDb() {
        SQLiteDatabase db = null;
        DaoSession daoSession = null;
        try {
            // If getWritableDatabase fails, the helper is still kept, so the next openDb call
            // tries to open the database again with it.
            if (dbHelper == null) {
                dbHelper = new DaoMaster.DevOpenHelper(this, "archievereader-db", null);
            }
            db = dbHelper.getWritableDatabase();
            daoSession = new DaoMaster(db).newSession();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return daoSession;

    }

    /**
     * Opens the database through a newly built helper and closes that handle; the dbHelper field
     * and any sessions from openDb are left as they are.
     */
    public void closeDb() {

        SQLiteDatabase db = null;
        try {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "archievereader-db", null);
            db = helper.getWritableDatabase();
            db.close();

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the database can't be opened. A failed load is logged and an empty list is
     * passed on instead, so a CheckWorkRequest is built either way.
     */
    private void updateAllFavorites() {
        DaoSession db = openDb();

        if (db == null){
            return;
        }

        WorkItemDao workItemDao = db.getWorkItemDao();

        List<WorkItem> allWorkItems= new ArrayList<>();
        try{
            allWorkItems = workItemDao.loadAll();

        } catch (Exception pe){
            pe.printStackTrace();
        }
        CheckWorkRequest request = new CheckWorkRequest(this, allWorkItems, true);

    }


    /**
     * Posting to the main looper runs reDoalowadWorks on the UI thread, whatever thread invokes
     * this callback.
     */
    @Override
    public void onWorkCheckCompleted(final ArrayList<String> worksArr) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                            reDoalowadWorks(worksArr);
                    }
            });
    }

    /**
     * Returns an empty list, not null, when the database can't be opened; otherwise every stored
     * WorkItem row.
     */
    public List<WorkItem> getAllFavWorks() {
        DaoSession db = openDb();
        if (db == null){
            return new ArrayList<>();
        }
        return db.getWorkItemDao().loadAll();
    }

    /**
     * A null list is ignored. Each URL gets its own DownloadWorkRequest, so a URL listed twice
     * produces two requests.
     */
    public void reDoalowadWorks(ArrayList<String> worksArr){

        if (worksArr != null){
            for (String favItemUrl : worksArr){
                DownloadWorkRequest request = new DownloadWorkRequest(getInstance(), favItemUrl, true);
            }
        }

    }

    /**
     * The entire save runs on the main thread. A null work, or a database that can't be opened,
     * ends the update quietly with no toast and no event.
     */
    @Override
    public void onWorkRequestCompleted(final ssa.reader.ofourown.archieve.archieveofourownreader.object.WorkItem workToRes,
                                 final ArrayList<ChapterOnline> chaptersToRes) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                if (workToRes != null) {
                    DaoSession db = openDb();
                    if (db == null){
                        return;
                    }
                    WorkItemDao workItemDao = db.getWorkItemDao();

                    // unique() returns null when no row has this workId, in which case a fresh
                    // entity is filled instead; greenDAO throws if more than one row matches.
                    WorkItem dbWorkItem = workItemDao.queryBuilder().
                            where(WorkItemDao.Properties.WorkId.eq(workToRes.workId)).unique();

                    if (dbWorkItem == null) {
                        dbWorkItem = new WorkItem();
                    }

                    dbWorkItem.setWorkId(workToRes.workId);
                    // The primary key is the work id itself, so resyncing the same work replaces
                    // the same row through insertOrReplace rather than adding a new one.
                    dbWorkItem.setId(Long.valueOf(workToRes.workId));
                    dbWorkItem.setKudos(workToRes.kudos);
                    dbWorkItem.setComments(workToRes.comments);
                    dbWorkItem.setBookmarks(workToRes.bookmarks);
                    dbWorkItem.setHits(workToRes.hits);
                    dbWorkItem.setChaptersCount(workToRes.chapters);
                    dbWorkItem.setWords(workToRes.words);
                    dbWorkItem.setArchiveWarnings(workToRes.archiveWarnings);
                    dbWorkItem.setWorkTitle(workToRes.workTitle);
                    // Every sync resets the saved reading position to the top.
                    dbWorkItem.setScrollProgress(0);

                    if (workToRes.topicPreview != null) {
                        dbWorkItem.setTopicPreview(workToRes.topicPreview);
                    }

                    // Categories are stored as one string, for example ["F/M", "Gen"] becomes
                    // "F/M, Gen".
                    dbWorkItem.setCategory(StringUtils.join(workToRes.category, ", "));
                    dbWorkItem.setPublished(workToRes.published);
                    dbWorkItem.setAuthor(workToRes.author);
                    dbWorkItem.setStats(workToRes.stats);

                    // stats must be non-null here. A work whose stats contain "Completed" gets its
                    // published value copied into updated.
                    if (workToRes.stats.contains("Completed")) {
                        dbWorkItem.setUpdated(workToRes.published);
                    }

                    dbWorkItem.setRatingTags(workToRes.ratingTags);
                    dbWorkItem.setComplete(workToRes.complete);
                    dbWorkItem.setDatetime("");
                    dbWorkItem.setLanguage(workToRes.language);
                    dbWorkItem.setWorkContent(workToRes.workContent);
                    workItemDao.queryBuilder();
                    // These greenDAO logging flags are static, so once set they stay on for every
                    // query builder in the process.
                    QueryBuilder.LOG_VALUES = true;
                    workItemDao.queryBuilder();
                    QueryBuilder.LOG_SQL = true;

                    Long insertedWork = workItemDao.insertOrReplace(dbWorkItem);

                    // Chapters!
                    for (int i = 0; i < chaptersToRes.size(); i++) {

                        // save chapters
                        Chapter dbChapterItem = new Chapter();
                        dbChapterItem.setChapterIndex(i);
                        // Chapter ids are the work id times 10000 plus the index, for example work
                        // 123, chapter 2 gives 1230002. Resyncing overwrites the same rows, but a
                        // work that now has fewer chapters keeps its higher-index rows. At 10000
                        // chapters, ids run into the next work's range: work 5, index 10000 gives
                        // 60000, the same as work 6, index 0.
                        dbChapterItem.setId((dbWorkItem.getId() * 10000) + i);
                        dbChapterItem.setLworkId(dbWorkItem.getId());
                        dbChapterItem.setChapterContent(chaptersToRes.get(i).content);
                        dbChapterItem.setChapterName(chaptersToRes.get(i).name);
                        dbChapterItem.setWorkItem(dbWorkItem);
                        ChapterDao chapterDao = db.getChapterDao();
                        chapterDao.queryBuilder();
                        QueryBuilder.LOG_VALUES = true;

                        chapterDao.queryBuilder();
                        QueryBuilder.LOG_SQL = true;
                        long insertedRecs = chapterDao.insertOrReplace(dbChapterItem);
                        System.out.println("Result of inserting chapter = " + insertedRecs);
                    }

                    // Fandoms stuff! Their rows are written anew below, so the work's old links go.
                    db.getWorkFandomDao().queryBuilder().where(WorkFandomDao.Properties.FworkId.eq(dbWorkItem.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
                    // These bulk deletes go straight to SQL and leave any already loaded entities
                    // in the session's identity scope.
                    db.getWorkRelationshipDao().queryBuilder().where(WorkRelationshipDao.Properties.RworkId.eq(dbWorkItem.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
                    db.getWorkCharacterDao().queryBuilder().where(WorkCharacterDao.Properties.CworkId.eq(dbWorkItem.getId())).buildDelete().executeDeleteWithoutDetachingEntities();

                    // workToRes.fandoms must be non-null, and unlike characters its entries are
                    // not checked for null.
                    for (int i = 0; i < workToRes.fandoms.size(); i++) {

                        // save fandom
                        Fandom dbFandomItem = new Fandom();
                        dbFandomItem.setFandomName(workToRes.fandoms.get(i).name);
                        dbFandomItem.setFandomUrl(workToRes.fandoms.get(i).url);
                        FandomDao fandomDao = db.getFandomDao();
                        long insertedRecs = fandomDao.insertOrReplace(dbFandomItem);

                        // need to create corresponding workfandom record

                        WorkFandom workFandomItem = new WorkFandom();
                        workFandomItem.setWorkItem(dbWorkItem);
                        workFandomItem.setFandom(dbFandomItem);
                        // The fandom's id is read only after insertOrReplace, which greenDAO
                        // writes back onto the entity from the insert.
                        workFandomItem.setFfandomId(dbFandomItem.getId());
                        workFandomItem.setFworkId(dbWorkItem.getId());
                        WorkFandomDao workFandomDao = db.getWorkFandomDao();
                        insertedRecs = workFandomDao.insertOrReplace(workFandomItem);

                    }


                    // Relationships stuff!

                    for (int i = 0; i < workToRes.relationships.size(); i++) {

                        // save relationship
                        Relationship dbRelationShipItem = new Relationship();
                        dbRelationShipItem.setRelationshipName(workToRes.relationships.get(i).getRelationshipName());
                        dbRelationShipItem.setRelationshipUrl(workToRes.relationships.get(i).getRelationshipUrl());
                        RelationshipDao relationshipDao = db.getRelationshipDao();
                        long insertedRecs = relationshipDao.insertOrReplace(dbRelationShipItem);

                        // need to create corresponding workrelationship record

                        WorkRelationship workRelationshipItem = new WorkRelationship();
                        workRelationshipItem.setWorkItem(dbWorkItem);
                        workRelationshipItem.setRelationship(dbRelationShipItem);
                        // Like the fandom links, this depends on insertOrReplace having set the
                        // relationship's id just above.
                        workRelationshipItem.setRelationshipId(dbRelationShipItem.getId());
                        workRelationshipItem.setRworkId(dbWorkItem.getId());
                        WorkRelationshipDao workRelationshipDao = db.getWorkRelationshipDao();
                        insertedRecs = workRelationshipDao.insertOrReplace(workRelationshipItem);
                    }

                    // Characters stuff!

                    List<CharacterItem> characterItemsList = workToRes.characters;

                    for (int i = 0; i < characterItemsList.size(); i++) {
                        // Null entries are skipped.
                        if (characterItemsList.get(i) != null) {
                            // save character
                            CharacterItem dbCharacterItem = new CharacterItem();
                            dbCharacterItem.setCharacterItemName(characterItemsList.get(i).getCharacterItemName());
                            dbCharacterItem.setCharacterItemUrl(characterItemsList.get(i).getCharacterItemUrl());
                            CharacterItemDao characterItemDao = db.getCharacterItemDao();
                            long insertedRecs = characterItemDao.insertOrReplace(dbCharacterItem);

                            // need to create corresponding workcharacter record

                            WorkCharacter workCharacterItem = new WorkCharacter();
                            workCharacterItem.setWorkItem(dbWorkItem);
                            workCharacterItem.setCharacterItem(dbCharacterItem);
                            // The character id likewise comes from the insertOrReplace call just
                            // above.
                            workCharacterItem.setCharacterId(dbCharacterItem.getId());
                            workCharacterItem.setCworkId(dbWorkItem.getId());
                            WorkCharacterDao workCharacterDao = db.getWorkCharacterDao();
                            insertedRecs = workCharacterDao.insertOrReplace(workCharacterItem);
                        }
                    }

                    // PropertyChangeSupport fires only when old and new values differ; 0 never
                    // equals a WorkItem, so listeners are always called, synchronously on this
                    // main-thread run.
                    getPropertyChangeSupport().firePropertyChange("addWorkItem", 0, dbWorkItem);

                    // Shown only after the work and all its linked rows have been written.
                    Toast.makeText(ReaderApplication.this, dbWorkItem.getWorkTitle() + " has been synched with AO3 web site", Toast.LENGTH_SHORT).show();


                }

            }
        });
    }


    /**
     * Lazy creation without locking. The instance is static, so every caller shares one listener
     * list.
     */
    private static PropertyChangeSupport getPropertyChangeSupport() {
        if (pcs==null) {
            pcs=new PropertyChangeSupport(objj);
        }
        return pcs;
    }

    /**
     * Add PropertyChangeListener.
     * @param listener the listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {

        // Listeners registered here receive the addWorkItem event fired after each saved work.
        getPropertyChangeSupport().addPropertyChangeListener(listener);
    }


    /**
     * Remove PropertyChangeListener.
     * @param listener
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {

        getPropertyChangeSupport().removePropertyChangeListener(listener);
    }


    /**
     * Stores the session cookie from the response headers.
     * @param headers all headers from response
     */
    public final void checkSessionCookie(Map<String, String> headers) {

        // The lookup is case-sensitive on the exact key "Set-Cookie", so a "set-cookie" entry is
        // not stored. Each new value replaces the earlier one, and commit writes it synchronously.
        if (headers.containsKey(SET_COOKIE_KEY))
        {
            String cookie = headers.get(SET_COOKIE_KEY);
            _preferences.getString(SET_COOKIE_KEY, "");
            SharedPreferences.Editor editor = _preferences.edit();
            editor.putString(SET_COOKIE_KEY, cookie);
            editor.commit();
        }
    }

/**
 * Adds the Cookie header only when a non-empty cookie has been stored, replacing any Cookie entry
 * already in the map.
 */
public final void addSessionCookie(Map<String, String> headers) {

    String cookie = _preferences.getString(SET_COOKIE_KEY, "");
    if (cookie.length() > 0) {
        headers.put(COOKIE_KEY, cookie);
    }

}

    /**
     * Required by the listener interface; a starting request triggers no action here.
     */
    @Override
    public void onRequestStarted() {
    }

}
