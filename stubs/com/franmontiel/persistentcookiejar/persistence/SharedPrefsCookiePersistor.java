// Stand-in for PersistentCookieJar's SharedPrefsCookiePersistor (not served here): keeps cookies
// in SharedPreferences as "<host>|<Set-Cookie form>", keyed by name+domain+path.
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor {
    private final SharedPreferences prefs;

    public SharedPrefsCookiePersistor(Context context) {
        prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Object value : prefs.getAll().values()) {
            String s = String.valueOf(value);
            int bar = s.indexOf('|');
            if (bar <= 0) continue;
            HttpUrl url = HttpUrl.parse("https://" + s.substring(0, bar) + "/");
            Cookie cookie = url == null ? null : Cookie.parse(url, s.substring(bar + 1));
            if (cookie != null) cookies.add(cookie);
        }
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            // Keeps the domain and Set-Cookie text under a name|domain|path key, where the library
            // keeps a serialized cookie under a key of scheme, domain, path and name.
            editor.putString(SetCookieCache.key(cookie), cookie.domain() + "|" + cookie);
        }
        editor.commit();
    }

    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            editor.remove(SetCookieCache.key(cookie));
        }
        editor.commit();
    }
}
