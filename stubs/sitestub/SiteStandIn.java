/*
 * Stand-in for the archive site that the app's URLs name, which cannot be reached here: a small
 * HTTP server on a loopback port. It builds the pages that the app's parsers read from
 * site-data.txt beside it and from what is posted to it (logins, kudos, comments, bookmarks and
 * the hits of its visitors). SiteStandIn.start() gives a fresh one on a free port; main() starts
 * one on a given (or free) port and prints its base URL.
 */
package sitestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SiteStandIn {
    /**
     * Three works or comments per page, where the real site shows twenty works per listing page;
     * the low count lets a few works fill several pages.
     */
    private static final int PER_PAGE = 3;
    /** Works per series page: fewer, so the three-part series has a second page. */
    private static final int SERIES_PER_PAGE = 2;
    private static final String DENIED = "Sorry, you don't have permission to access the page you were trying to reach. Please log in.";
    private static final String EXPIRED = "Your current session has expired and we can't authenticate your request. Try logging in again or refreshing the page.";
    private static final String[] FORMATS = {"AZW3", "EPUB", "MOBI", "PDF", "HTML"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    /**
     * Everything visitors post lives only in these maps, so kudos, comments, bookmarks, hits and
     * sessions are lost when the server stops, unlike the real site, which keeps them.
     */
    private final Map<String, Map<String, List<String>>> data = new LinkedHashMap<>();
    private final Map<String, Work> works = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> remembered = new HashMap<>();
    private int nextId = 900;

    private static class Session {
        final String id = random(), token = random();
        String user;
    }

    /** One work of the data file and what its visitors did to it. */
    private class Work {
        final String id;
        final Map<String, List<String>> d;
        final List<String[]> chapters = new ArrayList<>(), comments = new ArrayList<>();
        final Set<String> kudos = new LinkedHashSet<>(), visitors = new HashSet<>();
        final Map<String, String> bookmarks = new LinkedHashMap<>();

        Work(String id, Map<String, List<String>> d) {
            this.id = id;
            this.d = d;
            for (String c : d.getOrDefault("chapter", List.of())) chapters.add(c.split("\\s*\\|\\s*"));
            for (String c : d.getOrDefault("comment", List.of())) comments.add(c.split("\\s*\\|\\s*", 3));
        }

        String v(String k) { return one(d, k); }
        List<String> l(String k) { return list(v(k)); }
        String title() { return v("title"); }
        String author() { return v("author"); }
        String language() { return name("languages", v("language")); }
        boolean complete() { return v("complete").equals("yes"); }
        boolean adult() { return v("rating").equals("Mature") || v("rating").equals("Explicit"); }
        long words() {
            long n = 0;
            for (String[] c : chapters) for (int i = 2; i < c.length; i++) n += c[i].replaceAll("<[^>]*>", "").split("\\s+").length;
            return n;
        }
        String published() { return l("dates").get(0); }
        String updated() { return l("dates").get(1); }
        long kudosCount() { return num(l("counts").get(0)) + kudos.size(); }
        long hits() { return num(l("counts").get(1)) + visitors.size(); }
        long bookmarkCount() { return num(l("counts").get(2)) + bookmarks.size(); }
        String chapterCount() { return chapters.size() + "/" + (complete() ? chapters.size() : "?"); }
        List<String> tags() {
            List<String> t = new ArrayList<>(List.of(v("rating")));
            for (String k : new String[]{"warnings", "categories", "fandoms", "relationships", "characters", "tags"}) t.addAll(l(k));
            return t;
        }
    }

    /** One request: its path, its query and form values in order, and its session. */
    private class Req {
        final HttpExchange ex;
        final String path;
        final List<String[]> params = new ArrayList<>();
        final Session s;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            path = ex.getRequestURI().getRawPath();
            form(ex.getRequestURI().getRawQuery(), params);
            if (post()) {
                String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/")) multipart(body, type, params);
                else form(body, params);
            }
            Session found = sessions.get(cookie("_session_id"));
            if (found == null) {
                found = remembered.getOrDefault(cookie("remember_user_token"), new Session());
                sessions.put(found.id, found);
                ex.getResponseHeaders().add("Set-Cookie", "_session_id=" + found.id + "; Path=/; HttpOnly");
            }
            s = found;
        }

        boolean post() { return ex.getRequestMethod().equals("POST"); }
        String p(String k) { return all(k).isEmpty() ? "" : all(k).get(0); }
        List<String> all(String k) {
            List<String> l = new ArrayList<>();
            for (String[] kv : params) if (kv[0].equals(k)) l.add(kv[1]);
            return l;
        }
        boolean tokenOk() { return s.token.equals(p("authenticity_token")); }
        /** As on the real site, hits count one visit per address, whatever the session. */
        String visitor() { return ex.getRemoteAddress().getAddress().getHostAddress(); }
        String cookie(String name) {
            for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String c : h.split(";")) if (c.trim().startsWith(name + "=")) return c.trim().substring(name.length() + 1);
            return null;
        }
    }

    private SiteStandIn(int port) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                SiteStandIn.class.getResourceAsStream("/sitestub/site-data.txt"), UTF_8))) {
            Map<String, List<String>> section = null;
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("[")) data.put(line.substring(1, line.length() - 1), section = new LinkedHashMap<>());
                else section.computeIfAbsent(line.substring(0, line.indexOf('=')).trim(), k -> new ArrayList<>())
                        .add(line.substring(line.indexOf('=') + 1).trim());
            }
        }
        data.forEach((k, v) -> { if (k.startsWith("work ")) works.put(k.substring(5), new Work(k.substring(5), v)); });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try {
                synchronized (this) { route(new Req(ex)); }
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", ("Error: " + e).getBytes(UTF_8));
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    public static SiteStandIn start() throws IOException { return start(0); }

    public static SiteStandIn start(int port) throws IOException { return new SiteStandIn(port); }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    // ---- routes ----

    private void route(Req r) throws IOException {
        String p = r.path;
        Matcher m;
        if (!r.post() && (p.equals("/") || p.equals("/works") || p.equals("/works/search"))) search(r);
        else if ((m = match("/works/(\\d+)(?:/chapters/(\\d+))?", p)) != null && works.containsKey(m.group(1)) && !r.post())
            work(r, works.get(m.group(1)), m.group(2), null);
        else if ((m = match("/works/(\\d+)/comments", p)) != null && works.containsKey(m.group(1)) && r.post())
            comment(r, works.get(m.group(1)));
        else if ((m = match("/works/(\\d+)/bookmarks", p)) != null && works.containsKey(m.group(1)) && r.post())
            bookmark(r, works.get(m.group(1)));
        else if ((m = match("/bookmarks/(\\d+)", p)) != null && r.post()) changeBookmark(r, m.group(1));
        else if (p.equals("/bookmarks/new")) send(r, 200, r.s.user == null ? page(r, "Log In", flash("error", DENIED), loginForm(r))
                : page(r, "New Bookmark", null, "<h2 class=\"heading\">New Bookmark</h2>" + bookmarkForm(r, "/bookmarks", false)));
        else if (match("/kudos(\\.js)?", p) != null && r.post()) kudos(r);
        else if (p.equals("/users/login")) login(r);
        else if ((m = match("/users/([^/]+)/subscriptions", p)) != null) subscriptions(r, decode(m.group(1)));
        else if ((m = match("/users/([^/]+)(?:/pseuds/[^/]+)?/works", p)) != null) {
            String name = decode(m.group(1));
            List<Work> found = visible(r, w -> w.author().equals(name));
            listing(r, name, found.size() + " Works by " + name, found, p);
        } else if ((m = match("/users/([^/]+)", p)) != null && data.containsKey("user " + decode(m.group(1)))) dashboard(r, decode(m.group(1)), null);
        else if ((m = match("/tags/([^/]+)/works", p)) != null) {
            String tag = decode(m.group(1));
            // A tag page here lists only works that carry that exact tag name, ignoring case,
            // whereas the real site also gathers works filed under the tag's synonyms.
            List<Work> found = visible(r, w -> w.tags().stream().anyMatch(tag::equalsIgnoreCase));
            listing(r, tag, found.size() + " Works in " + tag, found, p);
        } else if ((m = match("/series/(\\d+)", p)) != null && data.containsKey("series " + m.group(1))) series(r, m.group(1));
        else if ((m = match("/downloads/(\\d+)/[^/]+\\.(\\w+)", p)) != null && works.containsKey(m.group(1))) download(r, works.get(m.group(1)), m.group(2));
        else send(r, 404, page(r, "Error 404", null, "<h2 class=\"heading\">Error 404</h2><p>The page you were looking for doesn't exist.</p>"));
    }

    private void search(Req r) throws IOException {
        List<Work> found = visible(r, w -> matches(r, w));
        String col = r.p("work_search[sort_column]");
        Comparator<Work> order = col.equals("authors_to_sort_on") || col.equals("title_to_sort_on")
                ? Comparator.comparing(w -> (col.startsWith("title") ? w.title() : w.author()).toLowerCase(Locale.ROOT))
                : Comparator.comparing(w -> col.equals("created_at") ? w.published() : w.updated());
        ToLongFunction<Work> stat = col.equals("word_count") ? Work::words : col.equals("hits") ? Work::hits
                : col.equals("kudos_count") ? Work::kudosCount : col.equals("bookmarks_count") ? Work::bookmarkCount
                : col.equals("comments_count") ? w -> w.comments.size() : null;
        if (stat != null) order = Comparator.comparingLong(stat);
        found.sort(r.p("work_search[sort_direction]").equals("asc") ? order : order.reversed());
        StringBuilder base = new StringBuilder("/works/search?commit=Search");
        for (String[] kv : r.params)
            if (!kv[0].equals("page") && !kv[0].equals("commit")) base.append('&').append(encode(kv[0])).append('=').append(encode(kv[1]));
        listing(r, "Search Results", found.size() + " Found", found, base.toString());
    }

    /** Whether a work answers the search form's fields as the app builds them (SearchQuery). */
    private boolean matches(Req r, Work w) {
        String q = r.p("work_search[query]");
        List<String> text = new ArrayList<>(w.tags());
        text.addAll(List.of(w.title(), w.author(), w.v("summary"), w.language()));
        Matcher ex = Pattern.compile("(?:^|\\s)-(?:\"([^\"]*)\"|(\\S+))").matcher(q);
        while (ex.find()) {
            String term = ex.group(1) != null ? ex.group(1) : ex.group(2);
            if (!term.isBlank() && has(text, term)) return false;
        }
        boolean any = false, hit = false;
        for (String alternative : ex.replaceAll(" ").split("\\|\\|")) {
            List<String> terms = list(alternative.trim().replaceAll("^\\(|\\)$", ""));
            if (terms.isEmpty()) continue;
            any = true;
            hit |= terms.stream().allMatch(t -> has(text, t));
        }
        if (any && !hit) return false;
        if (!has(List.of(w.title()), r.p("work_search[title]")) || !has(List.of(w.author()), r.p("work_search[creator]"))) return false;
        for (String[] f : new String[][]{{"fandom_names", "fandoms"}, {"character_names", "characters"}, {"freeform_names", "tags"}})
            for (String t : list(r.p("work_search[" + f[0] + "]"))) if (!has(w.l(f[1]), t)) return false;
        for (String rel : r.all("work_search[relationship_names]"))
            if (!rel.isBlank() && w.l("relationships").stream().noneMatch(x -> list(rel.replace('+', ' ').replace('/', ','))
                    .stream().allMatch(part -> has(List.of(x), part)))) return false;
        String lang = r.p("work_search[language_id]"), rating = r.p("work_search[rating_ids]");
        if (!lang.isEmpty() && !lang.equals("0") && !w.v("language").equalsIgnoreCase(lang) && !w.language().equalsIgnoreCase(lang)) return false;
        if (!rating.isEmpty() && !rating.equals("0") && !w.v("rating").equalsIgnoreCase(name("ratings", rating))) return false;
        if (!anyOf(r.all("work_search[warning_ids][]"), "warnings", w.l("warnings"))
                || !anyOf(r.all("work_search[category_ids][]"), "categories", w.l("categories"))) return false;
        String complete = r.p("work_search[complete]");
        if ((complete.equals("1") || complete.equals("T") || complete.equals("true")) && !w.complete()) return false;
        if (r.p("work_search[single_chapter]").equals("1") && w.chapters.size() != 1) return false;
        return within(w.words(), r.p("work_search[word_count]")) && within(w.hits(), r.p("work_search[hits]"))
                && within(w.kudosCount(), r.p("work_search[kudos_count]")) && within(w.comments.size(), r.p("work_search[comments_count]"))
                && within(w.bookmarkCount(), r.p("work_search[bookmarks_count]"));
    }

    private boolean anyOf(List<String> ids, String table, List<String> names) {
        return ids.isEmpty() || ids.stream().anyMatch(id -> names.contains(name(table, id)));
    }

    private void work(Req r, Work w, String chapterId, String flash) throws IOException {
        if (w.v("restricted").equals("yes") && r.s.user == null) {
            send(r, 200, page(r, "Sorry!", flash, "<h3 class=\"heading\">Sorry!</h3><p>This work is only available to registered users of the Archive.</p>"
                    + "<p><a href=\"/users/login\">Log In</a></p>"));
            return;
        }
        if (w.adult() && !r.p("view_adult").equals("true") && !r.post()) {
            String query = r.ex.getRequestURI().getRawQuery();
            send(r, 200, page(r, "Adult Content Warning", null, "<h2 class=\"landmark heading\">Adult Content Warning</h2>"
                    + "<p class=\"caution notice\">This work could have adult content. If you continue, you have agreed that you are willing to see such content.</p>"
                    + "<ul class=\"actions\"><li><a href=\"" + esc(r.path + "?" + (query == null ? "" : query + "&") + "view_adult=true")
                    + "\">Proceed</a></li><li><a href=\"/works\">Go Back</a></li></ul>"));
            return;
        }
        int index = 0;
        while (chapterId != null && index < w.chapters.size() && !w.chapters.get(index)[0].equals(chapterId)) index++;
        if (index == w.chapters.size()) {
            send(r, 404, page(r, "Error 404", null, "<h2 class=\"heading\">Error 404</h2><p>No such chapter.</p>"));
            return;
        }
        w.visitors.add(r.visitor());
        boolean full = r.p("view_full_work").equals("true") || w.chapters.size() == 1, user = r.s.user != null;
        String bookmark = null, pseud = user ? one(data.get("user " + r.s.user), "pseud") : "";
        for (Map.Entry<String, String> e : w.bookmarks.entrySet()) if (e.getValue().equals(r.s.user)) bookmark = e.getKey();
        StringBuilder b = new StringBuilder();
        if (user) b.append(bookmarkForm(r, bookmark == null ? "/works/" + w.id + "/bookmarks" : "/bookmarks/" + bookmark, bookmark != null));
        b.append("<ul class=\"work navigation actions\">");
        if (!full) {
            b.append("<li class=\"chapter entire\"><a href=\"/works/").append(w.id).append("?view_full_work=true\">Entire Work</a></li>");
            if (index > 0) b.append("<li class=\"chapter previous\"><a href=\"/works/").append(w.id).append("/chapters/")
                    .append(w.chapters.get(index - 1)[0]).append("\">\u2190 Previous Chapter</a></li>");
            if (index < w.chapters.size() - 1) b.append("<li class=\"chapter next\"><a href=\"/works/").append(w.id).append("/chapters/")
                    .append(w.chapters.get(index + 1)[0]).append("\">Next Chapter \u2192</a></li>");
        }
        if (w.chapters.size() > 1) {
            // The Chapter Index link and its form both go to /works/<id>/navigate, which route()
            // does not serve, so here they answer 404, unlike the real site's chapter list.
            b.append("<li class=\"chapter\"><a href=\"/works/").append(w.id).append("/navigate\">Chapter Index</a><ul id=\"chapter_index\" class=\"expandable secondary\"><li><form action=\"/works/")
                    .append(w.id).append("/navigate\" method=\"get\"><p><select name=\"selected_id\" id=\"selected_id\">");
            for (int i = 0; i < w.chapters.size(); i++) b.append("<option value=\"").append(w.chapters.get(i)[0]).append(i == index ? "\" selected=\"selected\">" : "\">")
                    .append(i + 1).append(". ").append(esc(w.chapters.get(i)[1])).append("</option>");
            b.append("</select><input type=\"submit\" value=\"Go\"/></p></form></li></ul></li>");
        }
        if (user) b.append("<li class=\"bookmark\"><a class=\"bookmark_form_placement_open\" href=\"/works/").append(w.id)
                .append("/bookmarks/new#bookmark-form\">").append(bookmark == null ? "Bookmark" : "Edit Bookmark").append("</a></li>");
        b.append("<li class=\"download\"><a href=\"#\">Download</a><ul class=\"expandable secondary\">");
        long stamp = LocalDate.parse(w.updated()).toEpochDay() * 86400;
        for (String f : FORMATS) b.append("<li><a href=\"/downloads/").append(w.id).append('/').append(w.title().replaceAll("[^A-Za-z0-9]+", "_"))
                .append('.').append(f.toLowerCase(Locale.ROOT)).append("?updated_at=").append(stamp).append("\">").append(f).append("</a></li>");
        b.append("</ul></li></ul><div class=\"wrapper\"><dl class=\"work meta group\">");
        meta(b, "rating", "Rating", List.of(w.v("rating")));
        meta(b, "warning", "Archive Warning", w.l("warnings"));
        meta(b, "category", "Category", w.l("categories"));
        meta(b, "fandom", "Fandom", w.l("fandoms"));
        meta(b, "relationship", "Relationship", w.l("relationships"));
        meta(b, "character", "Characters", w.l("characters"));
        meta(b, "freeform", "Additional Tags", w.l("tags"));
        stat(b, "language", "Language", esc(w.language()));
        if (!w.v("series").isEmpty()) b.append("<dt class=\"series\">Series:</dt><dd class=\"series\"><span class=\"series\"><span class=\"position\">")
                .append(seriesPart(w)).append("</span></span></dd>");
        b.append("<dt class=\"stats\">Stats:</dt><dd class=\"stats\"><dl class=\"stats\">");
        stat(b, "published", "Published", w.published());
        stat(b, "status", w.complete() ? "Completed" : "Updated", w.updated());
        stats(b, w);
        b.append("</dl></dd></dl></div><div id=\"workskin\"><div class=\"preface group\"><h2 class=\"title heading\">").append(esc(w.title()))
                .append("</h2><h3 class=\"byline heading\">").append(authorLink(w)).append("</h3><div class=\"summary module\"><h3 class=\"heading\">Summary:</h3>")
                .append("<blockquote class=\"userstuff\"><p>").append(esc(w.v("summary"))).append("</p></blockquote></div></div><div id=\"chapters\" role=\"article\">");
        for (int i = full ? 0 : index; i <= (full ? w.chapters.size() - 1 : index); i++) {
            String[] c = w.chapters.get(i);
            // Line-broken as the real site sends it: the app strips links with a regex that stops at a line end.
            b.append("\n<div class=\"chapter\" id=\"chapter-").append(i + 1).append("\">\n<div class=\"chapter preface group\">\n<h3 class=\"title\">\n<a href=\"/works/")
                    .append(w.id).append("/chapters/").append(c[0]).append("\">Chapter ").append(i + 1).append("</a>: ").append(esc(c[1]))
                    .append("\n</h3>\n</div>\n<div class=\"userstuff module\" role=\"article\">\n");
            for (int j = 2; j < c.length; j++) b.append("<p>").append(c[j]).append("</p>\n");
            b.append("</div>\n</div>\n");
        }
        b.append("</div></div><div id=\"feedback\" class=\"feedback\"><ul class=\"actions\"><li id=\"kudo_submit\"><form id=\"new_kudo\" action=\"/kudos.js\" method=\"post\">")
                .append(hidden("authenticity_token", r.s.token)).append(hidden("kudo[commentable_id]", w.id)).append(hidden("kudo[commentable_type]", "Work"))
                .append("<input type=\"submit\" value=\"Kudos \u2665\"/></form></li><li><a href=\"/works/").append(w.id)
                .append("?show_comments=true&amp;view_full_work=true#comments\">Comments (").append(w.comments.size()).append(")</a></li></ul><div id=\"kudos\">")
                .append(kudosText(w)).append("</div><div id=\"add_comment_placeholder\">");
        if (user) b.append("<form id=\"comment_for_").append(w.id).append("\" action=\"/works/").append(w.id).append("/comments\" method=\"post\">")
                .append(hidden("authenticity_token", r.s.token)).append(hidden("comment[pseud_id]", pseud))
                .append("<textarea name=\"comment[content]\"></textarea><input type=\"submit\" name=\"commit\" value=\"Comment\"/></form>");
        else b.append("<p>Please <a href=\"/users/login\">log in</a> to leave a comment.</p>");
        b.append("</div>");
        if (r.p("show_comments").equals("true")) {
            int pages = Math.max(1, (w.comments.size() + PER_PAGE - 1) / PER_PAGE), page = pageNo(r, pages);
            b.append("<div id=\"comments_placeholder\"><ol class=\"thread\">");
            for (String[] c : w.comments.subList((page - 1) * PER_PAGE, Math.min(w.comments.size(), page * PER_PAGE)))
                b.append("<li class=\"comment group\"><h4 class=\"heading byline\"><a href=\"/users/").append(esc(c[0])).append("\">").append(esc(c[0]))
                        .append("</a> <span class=\"posted datetime\">").append(esc(c[1])).append("</span></h4><blockquote class=\"userstuff\"><p>")
                        .append(esc(c[2])).append("</p></blockquote></li>");
            b.append("</ol>").append(pagination("/works/" + w.id + "?show_comments=true&view_full_work=true", "#comments", page, pages)).append("</div>");
        }
        send(r, 200, page(r, w.title(), flash, b.append("</div>").toString()));
    }

    private void comment(Req r, Work w) throws IOException {
        String error = !r.tokenOk() ? EXPIRED : r.s.user == null ? DENIED
                : r.p("comment[content]").isBlank() ? "Sorry! We couldn't save this comment because: Comment content can't be blank." : null;
        if (error != null) {
            send(r, 422, page(r, "Error", null, "<div class=\"error\">" + esc(error) + "</div>"));
            return;
        }
        // A comment keeps only its author, today's date and its text; there are no replies, edits
        // or deletions as on the real site.
        w.comments.add(new String[]{r.s.user, LocalDate.now().toString(), r.p("comment[content]")});
        r.params.add(new String[]{"show_comments", "true"});
        work(r, w, null, flash("notice", "Comment created!"));
    }

    private void bookmark(Req r, Work w) throws IOException {
        String error = !r.tokenOk() ? EXPIRED : r.s.user == null ? DENIED
                : w.bookmarks.containsValue(r.s.user) ? "Sorry! We couldn't save this bookmark because: You have already bookmarked that."
                : !r.p("bookmark[pseud_id]").equals(one(data.get("user " + r.s.user), "pseud")) ? "Sorry! We couldn't save this bookmark because: Pseud can't be blank." : null;
        // Only who bookmarked is kept: the form's bookmark[bookmarker_notes] field is ignored,
        // unlike the real site, which saves a bookmark's notes.
        if (error == null) w.bookmarks.put(String.valueOf(nextId++), r.s.user);
        work(r, w, null, error != null ? flash("error", error)
                : flash("notice", "Bookmark was successfully created. It should appear in bookmark listings within the next few minutes."));
    }

    private void changeBookmark(Req r, String id) throws IOException {
        for (Work w : works.values()) {
            if (!w.bookmarks.containsKey(id)) continue;
            String error = !r.tokenOk() ? EXPIRED : !w.bookmarks.get(id).equals(r.s.user) ? DENIED : null;
            // Updating a bookmark changes nothing but the notice, since no notes are stored; only
            // a delete alters the bookmark map.
            if (error == null && r.p("_method").equals("delete")) w.bookmarks.remove(id);
            work(r, w, null, flash(error == null ? "notice" : "error", error != null ? error
                    : "Bookmark was successfully " + (r.p("_method").equals("delete") ? "deleted." : "updated.")));
            return;
        }
        send(r, 404, page(r, "Error 404", flash("error", "Sorry, we couldn't find the bookmark you were looking for."), ""));
    }

    private void kudos(Req r) throws IOException {
        Work w = works.get(r.p("kudo[commentable_id]"));
        String key = r.s.user != null ? r.s.user : "guest@" + r.ex.getRemoteAddress().getAddress().getHostAddress();
        String error = w == null || (w.v("restricted").equals("yes") && r.s.user == null) ? "^The work could not be found."
                : !r.tokenOk() ? "^" + EXPIRED : w.kudos.contains(key) ? "^You have already left kudos here. :)" : null;
        if (error != null) {
            send(r.ex, 422, "application/json; charset=utf-8", ("{\"errors\":{\"kudos\":[\"" + error + "\"]}}").getBytes(UTF_8));
            return;
        }
        w.kudos.add(key);
        send(r, 201, kudosText(w));
    }

    /**
     * Only logging in is served: no route logs out, so a session stays signed in until its cookies
     * are dropped or the server stops, unlike the real site, which offers a log-out.
     */
    private void login(Req r) throws IOException {
        if (r.post() && !r.tokenOk()) {
            send(r, 422, page(r, "Log In", flash("error", EXPIRED), loginForm(r)));
            return;
        }
        if (r.s.user != null) {
            dashboard(r, r.s.user, flash("notice", "You are already signed in."));
            return;
        }
        if (r.post()) {
            String login = r.p("user[login]");
            for (String k : data.keySet()) {
                if (!k.startsWith("user ")) continue;
                String name = k.substring(5);
                // The password is compared as plain text with the data file's entry, unlike the
                // real site, which does not keep passwords in the clear; the login may be the
                // user's section name exactly or the email in any case.
                if ((name.equals(login) || one(data.get(k), "email").equalsIgnoreCase(login)) && one(data.get(k), "password").equals(r.p("user[password]"))) {
                    r.s.user = name;
                    r.ex.getResponseHeaders().add("Set-Cookie", "_session_id=" + r.s.id + "; Path=/; HttpOnly");
                    if (r.p("user[remember_me]").equals("1")) {
                        String token = random();
                        remembered.put(token, r.s);
                        r.ex.getResponseHeaders().add("Set-Cookie", "remember_user_token=" + token + "; Path=/; Max-Age=1209600; HttpOnly");
                    }
                    dashboard(r, name, flash("notice", "Successfully logged in."));
                    return;
                }
            }
        }
        send(r, 200, page(r, "Log In", r.post() ? flash("error", "The password or user name you entered doesn't match our records. Please try again.") : null, loginForm(r)));
    }

    private void dashboard(Req r, String name, String flash) throws IOException {
        String n = esc(name);
        send(r, 200, page(r, name, flash, "<h2 class=\"heading\">" + n + "</h2><ul class=\"navigation actions\"><li><a href=\"/users/" + n + "/pseuds/" + n
                + "/works\">Works</a></li>" + (name.equals(r.s.user) ? "<li><a href=\"/users/" + n + "/subscriptions\">Subscriptions</a></li>" : "") + "</ul>"));
    }

    private void subscriptions(Req r, String name) throws IOException {
        if (r.s.user == null) {
            send(r, 200, page(r, "Log In", flash("error", DENIED), loginForm(r)));
            return;
        }
        if (!r.s.user.equals(name)) {
            dashboard(r, r.s.user, flash("error", "Sorry, you don't have permission to access the page you were trying to reach."));
            return;
        }
        // Subscriptions come only from the data file's subscribe list; nothing here adds or
        // removes one.
        List<String> subs = list(one(data.get("user " + name), "subscribe"));
        int pages = Math.max(1, (subs.size() + PER_PAGE - 1) / PER_PAGE), page = pageNo(r, pages);
        StringBuilder b = new StringBuilder("<h2 class=\"heading\">My Subscriptions</h2><dl class=\"subscription index group\">");
        for (String link : subs.subList((page - 1) * PER_PAGE, Math.min(subs.size(), page * PER_PAGE))) {
            Work w = works.get(link.replace("/works/", ""));
            Map<String, List<String>> s = data.get("series " + link.replace("/series/", ""));
            if (link.startsWith("/users/")) {
                // The Unsubscribe buttons sit in no form and no route handles unsubscribing, so
                // they do nothing here, unlike on the real site.
                b.append("<dt><a href=\"").append(esc(link)).append("\">").append(esc(link.substring(7))).append("</a></dt><dd><input type=\"submit\" value=\"Unsubscribe\"/></dd>");
                continue;
            }
            String title = w != null ? w.title() : one(s, "name"), author = w != null ? w.author() : seriesWorks(r, link.replace("/series/", "")).get(0).author();
            b.append("<dt><a href=\"").append(esc(link)).append("\">").append(esc(title)).append("</a> by <a href=\"/users/").append(esc(author))
                    .append("\">").append(esc(author)).append("</a></dt><dd><input type=\"submit\" value=\"Unsubscribe from ").append(esc(title)).append("\"/></dd>");
        }
        send(r, 200, page(r, "My Subscriptions", null, b.append("</dl>").append(pagination(r.path, "", page, pages)).toString()));
    }

    private void series(Req r, String id) throws IOException {
        Map<String, List<String>> s = data.get("series " + id);
        List<Work> ws = seriesWorks(r, id);
        long words = 0;
        String begun = "9999", updated = "";
        for (Work w : ws) {
            words += w.words();
            begun = w.published().compareTo(begun) < 0 ? w.published() : begun;
            updated = w.updated().compareTo(updated) > 0 ? w.updated() : updated;
        }
        StringBuilder b = new StringBuilder("<h2 class=\"heading\">").append(esc(one(s, "name"))).append("</h2><div class=\"wrapper\"><dl class=\"series meta group\">");
        b.append("<dt>Creator:</dt><dd>").append(ws.isEmpty() ? "" : authorLink(ws.get(0))).append("</dd><dt>Series Begun:</dt><dd>").append(begun)
                .append("</dd><dt>Series Updated:</dt><dd>").append(updated).append("</dd><dt>Description:</dt><dd><blockquote class=\"userstuff\"><p>")
                .append(esc(one(s, "description"))).append("</p></blockquote></dd><dt>Notes:</dt><dd><blockquote class=\"userstuff\"><p>")
                .append(esc(one(s, "notes"))).append("</p></blockquote></dd><dt>Stats:</dt><dd><dl class=\"stats\">");
        stat(b, "words", "Words", String.format(Locale.US, "%,d", words));
        stat(b, "works", "Works", String.valueOf(ws.size()));
        stat(b, "complete", "Complete", ws.stream().allMatch(Work::complete) ? "Yes" : "No");
        b.append("</dl></dd></dl></div>");
        int pages = Math.max(1, (ws.size() + SERIES_PER_PAGE - 1) / SERIES_PER_PAGE), page = pageNo(r, pages);
        b.append("<ul class=\"series work index group\">");
        for (Work w : ws.subList((page - 1) * SERIES_PER_PAGE, Math.min(ws.size(), page * SERIES_PER_PAGE))) b.append(blurb(w));
        send(r, 200, page(r, one(s, "name"), null, b.append("</ul>").append(pagination(r.path, "", page, pages)).toString()));
    }

    private void download(Req r, Work w, String format) throws IOException {
        if (w.v("restricted").equals("yes") && r.s.user == null) {
            send(r, 404, page(r, "Error 404", flash("error", DENIED), ""));
            return;
        }
        StringBuilder b = new StringBuilder("<html><body><h1>").append(esc(w.title())).append("</h1><p>by ").append(esc(w.author())).append("</p>");
        // Every format gets the same short HTML page of the work's text, and formats other than
        // html are sent as that HTML under application/octet-stream, where the real site builds
        // true AZW3, EPUB, MOBI and PDF files.
        for (String[] c : w.chapters) b.append("<h2>").append(esc(c[1])).append("</h2><p>").append(esc(String.join(" ", List.of(c).subList(2, c.length)))).append("</p>");
        r.ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + w.title().replaceAll("[^A-Za-z0-9]+", "_") + "." + format + "\"");
        send(r.ex, 200, format.equals("html") ? "text/html; charset=utf-8" : "application/octet-stream", b.append("</body></html>").toString().getBytes(UTF_8));
    }

    // ---- page parts ----

    private void listing(Req r, String title, String heading, List<Work> ws, String base) throws IOException {
        int pages = Math.max(1, (ws.size() + PER_PAGE - 1) / PER_PAGE), page = pageNo(r, pages);
        StringBuilder b = new StringBuilder("<h2 class=\"heading\">").append(esc(title)).append("</h2><h3 class=\"heading\">").append(esc(heading))
                .append("</h3><ol class=\"work index group\">");
        for (Work w : ws.subList((page - 1) * PER_PAGE, Math.min(ws.size(), page * PER_PAGE))) b.append(blurb(w));
        send(r, 200, page(r, title, null, b.append("</ol>").append(pagination(base, "", page, pages)).toString()));
    }

    private String blurb(Work w) {
        StringBuilder b = new StringBuilder("<li id=\"work_").append(w.id).append("\" class=\"work blurb group\" role=\"article\"><div class=\"header module\"><h4 class=\"heading\"><a href=\"/works/")
                .append(w.id).append("\">").append(esc(w.title())).append("</a> by ").append(authorLink(w)).append("</h4><h5 class=\"fandoms heading\"><span class=\"landmark\">Fandoms:</span> ");
        for (String f : w.l("fandoms")) b.append(tagLink(f)).append(' ');
        b.append("</h5><ul class=\"required-tags\">");
        for (String t : new String[]{w.v("rating"), String.join(", ", w.l("warnings")), String.join(", ", w.l("categories")), w.complete() ? "Complete Work" : "Work in Progress"})
            b.append("<li><span class=\"text\">").append(esc(t)).append("</span></li>");
        b.append("</ul><p class=\"datetime\">").append(w.updated()).append("</p></div><ul class=\"tags commas\">");
        for (String[] k : new String[][]{{"warnings", "warnings"}, {"relationships", "relationships"}, {"characters", "characters"}, {"tags", "freeforms"}})
            for (String t : w.l(k[0])) b.append("<li class=\"").append(k[1]).append("\">").append(tagLink(t)).append("</li>");
        b.append("</ul><blockquote class=\"userstuff summary\"><p>").append(esc(w.v("summary"))).append("</p></blockquote>");
        if (!w.v("series").isEmpty()) b.append("<ul class=\"series\"><li>").append(seriesPart(w)).append("</li></ul>");
        b.append("<dl class=\"stats\">");
        stat(b, "language", "Language", esc(w.language()));
        stats(b, w);
        return b.append("</dl></li>").toString();
    }

    private void stats(StringBuilder b, Work w) {
        stat(b, "words", "Words", String.format(Locale.US, "%,d", w.words()));
        stat(b, "chapters", "Chapters", w.chapterCount());
        stat(b, "comments", "Comments", String.valueOf(w.comments.size()));
        stat(b, "kudos", "Kudos", String.valueOf(w.kudosCount()));
        stat(b, "bookmarks", "Bookmarks", String.valueOf(w.bookmarkCount()));
        stat(b, "hits", "Hits", String.valueOf(w.hits()));
    }

    private static void stat(StringBuilder b, String cls, String label, String value) {
        b.append("<dt class=\"").append(cls).append("\">").append(label).append(":</dt><dd class=\"").append(cls).append("\">").append(value).append("</dd>");
    }

    private static void meta(StringBuilder b, String cls, String label, List<String> tags) {
        if (tags.isEmpty()) return;
        b.append("<dt class=\"").append(cls).append(" tags\">").append(label).append(":</dt><dd class=\"").append(cls).append(" tags\"><ul class=\"commas\">");
        for (String t : tags) b.append("<li>").append(tagLink(t)).append("</li>");
        b.append("</ul></dd>");
    }

    private String page(Req r, String title, String flash, String body) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"/><title>").append(esc(title))
                .append("</title><meta name=\"csrf-param\" content=\"authenticity_token\"/><meta name=\"csrf-token\" content=\"").append(r.s.token)
                .append("\"/></head>\n<body><div id=\"header\"><h1 class=\"heading\"><a href=\"/\">Archive</a></h1>");
        if (r.s.user != null) {
            String u = esc(r.s.user);
            b.append("<ul class=\"user navigation actions\" id=\"greeting\"><li class=\"dropdown\"><a href=\"/users/").append(u).append("\">Hi, ").append(u)
                    .append("!</a><ul class=\"menu\"><li><a href=\"/users/").append(u).append("/subscriptions\">My Subscriptions</a></li></ul></li></ul>");
        } else {
            b.append("<div id=\"login\" class=\"dropdown\"><a href=\"/users/login\">Log In</a></div>");
        }
        return b.append("</div>\n<div id=\"main\">").append(flash == null ? "" : flash).append(body).append("</div></body></html>\n").toString();
    }

    private String bookmarkForm(Req r, String action, boolean edit) {
        return "<div id=\"bookmark-form\" class=\"wrapper toggled\"><form method=\"post\" action=\"" + action + "\">" + hidden("authenticity_token", r.s.token)
                + (edit ? hidden("_method", "put") : "") + hidden("bookmark[pseud_id]", one(data.get("user " + r.s.user), "pseud"))
                + "<textarea name=\"bookmark[bookmarker_notes]\"></textarea><input type=\"submit\" name=\"commit\" value=\"" + (edit ? "Update" : "Create") + "\"/></form></div>";
    }

    private static String loginForm(Req r) {
        return "<h2 class=\"heading\">Log In</h2><form id=\"new_user\" class=\"new_user\" action=\"/users/login\" method=\"post\">" + hidden("utf8", "\u2713")
                + hidden("authenticity_token", r.s.token) + "<dl><dt><label for=\"user_login\">User name or email:</label></dt><dd><input type=\"text\" id=\"user_login\" name=\"user[login]\"/></dd>"
                + "<dt><label for=\"user_password\">Password:</label></dt><dd><input type=\"password\" id=\"user_password\" name=\"user[password]\"/></dd></dl>"
                + "<p><input type=\"checkbox\" id=\"user_remember_me\" name=\"user[remember_me]\" value=\"1\"/><label for=\"user_remember_me\">Remember me</label></p>"
                + "<p class=\"submit actions\"><input type=\"submit\" name=\"commit\" value=\"Log In\"/></p></form>";
    }

    private static String pagination(String base, String suffix, int page, int pages) {
        if (pages < 2) return "";
        String href = esc(base + (base.contains("?") ? "&" : "?") + "page=");
        StringBuilder b = new StringBuilder("<ol class=\"pagination actions\" role=\"navigation\">");
        if (page > 1) b.append("<li class=\"previous\"><a rel=\"prev\" href=\"").append(href).append(page - 1).append(suffix).append("\">\u2190 Previous</a></li>");
        for (int i = 1; i <= pages; i++)
            b.append(i == page ? "<li><span class=\"current\">" + i + "</span></li>" : "<li><a href=\"" + href + i + suffix + "\">" + i + "</a></li>");
        if (page < pages) b.append("<li class=\"next\"><a rel=\"next\" href=\"").append(href).append(page + 1).append(suffix).append("\">Next \u2192</a></li>");
        return b.append("</ol>").toString();
    }

    private String kudosText(Work w) {
        List<String> names = new ArrayList<>();
        for (String k : w.kudos) if (!k.startsWith("guest@")) names.add("<a href=\"/users/" + esc(k) + "\">" + esc(k) + "</a>");
        long guests = w.kudosCount() - names.size();
        if (w.kudosCount() == 0) return "";
        return "<p class=\"kudos\">" + String.join(", ", names) + (names.isEmpty() || guests == 0 ? "" : " as well as ")
                + (guests > 0 ? guests + " guests" : "") + " left kudos on this work!</p>";
    }

    private String seriesPart(Work w) {
        List<String> s = w.l("series");
        return "Part " + s.get(1) + " of <a href=\"/series/" + s.get(0) + "\">" + esc(one(data.get("series " + s.get(0)), "name")) + "</a>";
    }

    private List<Work> seriesWorks(Req r, String id) {
        List<Work> ws = visible(r, w -> !w.v("series").isEmpty() && w.l("series").get(0).equals(id));
        ws.sort(Comparator.comparingLong(w -> num(w.l("series").get(1))));
        return ws;
    }

    /** The works a visitor may see in lists, newest update first: restricted ones only when logged in. */
    private List<Work> visible(Req r, java.util.function.Predicate<Work> filter) {
        List<Work> l = new ArrayList<>();
        for (Work w : works.values()) if ((r.s.user != null || !w.v("restricted").equals("yes")) && filter.test(w)) l.add(w);
        l.sort(Comparator.comparing(Work::updated).reversed());
        return l;
    }

    private static String authorLink(Work w) {
        String a = esc(w.author());
        return "<a rel=\"author\" href=\"/users/" + a + "/pseuds/" + a + "\">" + a + "</a>";
    }

    private static String tagLink(String tag) {
        return "<a class=\"tag\" href=\"/tags/" + esc(encode(tag).replace("+", "%20")) + "/works\">" + esc(tag) + "</a>";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + esc(name) + "\" value=\"" + esc(value) + "\"/>";
    }

    private static String flash(String kind, String text) { return "<div class=\"flash " + kind + "\">" + esc(text) + "</div>"; }

    // ---- small helpers ----

    private String name(String table, String id) { return data.get(table).containsKey(id) ? one(data.get(table), id) : id; }

    private static String one(Map<String, List<String>> d, String k) {
        return d == null || !d.containsKey(k) ? "" : d.get(k).get(0);
    }

    private static List<String> list(String s) {
        List<String> l = new ArrayList<>();
        for (String x : s.split(",")) if (!x.isBlank()) l.add(x.trim());
        return l;
    }

    /** Whole-word, case-blind search of a term in any of the fields; an empty term is found anywhere. */
    private static boolean has(List<String> fields, String term) {
        if (term.isBlank()) return true;
        Pattern p = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(term.trim()) + "(?![\\p{L}\\p{N}])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        return fields.stream().anyMatch(f -> p.matcher(f).find());
    }

    /** Count filters as the search form takes them: "10", "&gt;10", "&lt;10" or "10-20". */
    private static boolean within(long v, String expr) {
        String e = expr.replace(",", "").replace(" ", "");
        try {
            if (e.isEmpty()) return true;
            if (e.startsWith(">")) return v > Long.parseLong(e.substring(1));
            if (e.startsWith("<")) return v < Long.parseLong(e.substring(1));
            if (e.indexOf('-') > 0) return v >= Long.parseLong(e.substring(0, e.indexOf('-'))) && v <= Long.parseLong(e.substring(e.indexOf('-') + 1));
            return v == Long.parseLong(e);
        } catch (NumberFormatException ignored) {
            return true;
        }
    }

    private static int pageNo(Req r, int pages) { return (int) Math.max(1, Math.min(pages, num(r.p("page")))); }

    private static long num(String s) {
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    /** Query or urlencoded form values; a key keeps only what follows its last "?", as a doubled "/works/search?" gives. */
    private static void form(String s, List<String[]> out) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            out.add(new String[]{k.substring(k.lastIndexOf('?') + 1), eq < 0 ? "" : decode(pair.substring(eq + 1))});
        }
    }

    private static void multipart(String body, String type, List<String[]> out) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (!m.find()) continue;
            String value = part.substring(split + 4);
            out.add(new String[]{m.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value});
        }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private static String encode(String s) { return URLEncoder.encode(s, UTF_8); }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String random() {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private void send(Req r, int code, String html) throws IOException { send(r.ex, code, "text/html; charset=utf-8", html.getBytes(UTF_8)); }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
