package ssa.reader.ofourown.archieve.archieveofourownreader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ssa.reader.ofourown.archieve.archieveofourownreader.object.Relationship;

/**
 * Keys and typed access for the app's default shared preferences. A string never set reads as "",
 * a list never set reads as an empty list. Lists are stored as a Base64 string of their Java
 * serialization.
 */
public class Prefs {
    // Saved search form
    public static final String SEARCH_Q_PREF = "search_q";
    public static final String EXCLUDE_TAG = "exclude_tag";
    public static final String TITLE = "title";
    public static final String AUTHOR = "author";
    public static final String WARNINGS = "warnings";
    public static final String CATEGORY = "category";
    public static final String FANDOMS = "fandoms";
    public static final String CHARACTERS = "characters";
    public static final String RELATIONSHIPS = "relationships";
    public static final String RATING_ID = "rating_id";
    public static final String LANGUAGE = "language";
    public static final String COMPLETE = "complete";
    public static final String SINGLE_CHAPTER = "single_chapter";
    public static final String SORT_BY = "sort_by";
    public static final String SORT_DIRECTION = "sort_direction";
    public static final String REVISED_AT = "revised_at";
    public static final String WORD_COUNT = "word_count";
    public static final String KUDOS = "kudos";
    public static final String HITS = "hits";
    public static final String COMMENTS = "comments";
    public static final String BOOKMARKS = "bookmarks";
    public static final String SHOW_FIRST_FIC = "show_first_fic";

    // Reading
    public static final String WORK_ID = "work_id";
    public static final String LAST_SCROLL = "last_scroll";
    public static final String FONT_SIZE = "font_size";
    public static final String THEME = "theme";
    public static final String NIGHT_THEME = "night_theme";

    // App
    public static final String AUTO_UPD = "auto_upd";
    public static final String RECS_DATE = "recs_date";
    public static final String RECS_QUERY_TAG = "recs_query_tag";

    // Values of THEME
    public static final int THEME_DAY = 0;
    public static final int THEME_NIGHT = 1;

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getStringPref(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void setStringPref(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolPref(Context context, String key) {
        return getBoolPref(context, key, false);
    }

    public static boolean getBoolPref(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void setBoolPref(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static int getIntPref(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void setIntPref(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static float getFloatPref(Context context, String key) {
        return prefs(context).getFloat(key, 0f);
    }

    public static void setFloatPref(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).commit();
    }

    public static long getLongPref(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static void setLongPref(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<String> getStringListPref(Context context, String key) throws IOException {
        return (ArrayList<String>) readObject(context, key);
    }

    public static void setStringListPref(Context context, String key, ArrayList<String> value) throws IOException {
        writeObject(context, key, value);
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<Relationship> getRelationshipListPref(Context context, String key) throws IOException {
        return (ArrayList<Relationship>) readObject(context, key);
    }

    public static void setRelationshipListPref(Context context, String key, ArrayList<Relationship> value) throws IOException {
        writeObject(context, key, value);
    }

    private static void writeObject(Context context, String key, ArrayList<?> value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(value);
        out.close();
        setStringPref(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
    }

    private static ArrayList<?> readObject(Context context, String key) throws IOException {
        String stored = getStringPref(context, key);
        if (stored.isEmpty())
            return new ArrayList<>();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.DEFAULT)));
        try {
            return (ArrayList<?>) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
