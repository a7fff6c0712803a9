/*
 * Holds the fields of a work search form and turns them into a query string. formQuery writes the
 * fields as work_search parameters in a fixed order and URL-encodes each value, while isEmpty
 * reports whether none of a chosen set of filters is filled in. List fields start empty and scalar
 * fields start with the defaults the query builder checks against.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.object;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SearchQuery implements Serializable {
    private static final long serialVersionUID = -7070210555600464481L;

    public String tag = "";
    public String title = "";
    public String creator = "";
    public String revised_at = "";
    public String complete = "0";
    public String single_chapter = "0";
    public ArrayList<String> fandom_names = new ArrayList<>();
    public ArrayList<ssa.reader.ofourown.archieve.archieveofourownreader.object.Relationship> relationships = new ArrayList<>();
    /**
     * "0" means no language, and formQuery then leaves this parameter's value blank.
     */
    public String language_id = "0";
    public String rating_ids = "";
    public String character_names = "";
    public String freeform_names = "";
    public String hits = "";
    public String kudos_count = "";
    public String comments_count = "";
    public String bookmarks_count = "";
    public String word_count = "";
    public String sort_column = "";
    public String sort_direction = "desc";
    public ArrayList<String> warnings = new ArrayList<>();
    public ArrayList<String> categories = new ArrayList<>();

    public SearchQuery() {
    }

    /**
     * The result opens with the encoded tag and no key of its own, so the caller has to place it
     * after a prefix that ends with the tag parameter's key. Blank fields still emit their keys
     * with empty values.
     */
    public String formQuery() {
        StringBuilder resultBuilder = new StringBuilder();

        try {
            resultBuilder.append(URLEncoder.encode(tag, "utf-8"));
            resultBuilder.append("&work_search[title]=");
            resultBuilder.append(URLEncoder.encode(title, "utf-8"));

            resultBuilder.append("&work_search[creator]=");
            resultBuilder.append(URLEncoder.encode(creator, "utf-8"));

            resultBuilder.append("&work_search[revised_at]=" );
            resultBuilder.append(URLEncoder.encode(revised_at, "utf-8"));

            resultBuilder.append("&work_search[complete]=");
            resultBuilder.append(URLEncoder.encode(complete, "utf-8"));

            resultBuilder.append("&work_search[single_chapter]=");
            resultBuilder.append(URLEncoder.encode(single_chapter, "utf-8"));

            resultBuilder.append("&work_search[word_count]=");
            resultBuilder.append(URLEncoder.encode(word_count, "utf-8"));

            resultBuilder.append("&work_search[language_id]=");
            if (!language_id.equals("0"))
                resultBuilder.append(URLEncoder.encode(language_id, "utf-8"));

            resultBuilder.append("&work_search[fandom_names]=");
            // Fandoms are trimmed, encoded and joined by %2C, the encoded comma, into one value;
            // for example, [" A", "B C"] gives A%2CB+C. An empty list leaves the value blank.
            for (int i = 0; i < fandom_names.size(); i++) {
                resultBuilder.append(URLEncoder.encode(fandom_names.get(i).trim(), "utf-8"));
                if (i != fandom_names.size() - 1)
                    resultBuilder.append("%2C");
            }
            resultBuilder.append("&work_search[rating_ids]=");
            // A rating_ids of "0" is left blank, as language_id is; the default here is already
            // empty.
            if (!rating_ids.equals("0"))
                resultBuilder.append(URLEncoder.encode(rating_ids, "utf-8"));

            // Warnings and categories repeat their key with [] once per entry, so two warnings
            // produce two warning_ids[] parameters.
            for (int i = 0; i < warnings.size(); i++) {
                resultBuilder.append("&work_search[warning_ids][]=" + URLEncoder.encode(warnings.get(i), "utf-8"));
            }
            for (int i = 0; i < categories.size(); i++) {
                resultBuilder.append("&work_search[category_ids][]=" + URLEncoder.encode(categories.get(i), "utf-8"));
            }
            // Each relationship adds its own relationship_names parameter built by formString, so
            // several relationships repeat the key instead of being joined.
            for (int i = 0; i < relationships.size(); i++) {
                resultBuilder.append("&work_search[relationship_names]=" + relationships.get(i).formString());
            }
            resultBuilder.append("&work_search[character_names]=");
            resultBuilder.append(URLEncoder.encode(character_names, "utf-8"));

            resultBuilder.append("&work_search[freeform_names]=");
            resultBuilder.append(URLEncoder.encode(freeform_names, "utf-8"));

            resultBuilder.append("&work_search[hits]=");
            resultBuilder.append(URLEncoder.encode(hits, "utf-8"));

            resultBuilder.append("&work_search[kudos_count]=");
            resultBuilder.append(URLEncoder.encode(kudos_count, "utf-8"));

            resultBuilder.append("&work_search[comments_count]=");
            resultBuilder.append(URLEncoder.encode(comments_count, "utf-8"));

            resultBuilder.append("&work_search[bookmarks_count]=");
            resultBuilder.append(URLEncoder.encode(bookmarks_count, "utf-8"));
            resultBuilder.append("&work_search[sort_column]=");
            resultBuilder.append(URLEncoder.encode(sort_column, "utf-8"));
            resultBuilder.append("&work_search[sort_direction]=");
            resultBuilder.append(URLEncoder.encode(sort_direction, "utf-8"));
            resultBuilder.append("&commit=Search");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultBuilder.toString();
    }

    /**
     * Starts from whether tag is empty and turns false once any later checked field is non-empty.
     * revised_at, complete, single_chapter, language_id, rating_ids, freeform_names and the sort
     * fields are not checked, so a query with only those set counts as empty.
     */
    public boolean isEmpty() {
        boolean res = true;
        res = tag.isEmpty();
        res = title.isEmpty() ? res : false;
        res = creator.isEmpty() ? res : false;
        res = hits.isEmpty() ? res : false;
        res = kudos_count.isEmpty() ? res : false;
        res = comments_count.isEmpty() ? res : false;
        res = bookmarks_count.isEmpty() ? res : false;
        res = word_count.isEmpty() ? res : false;
        res = fandom_names.isEmpty() ? res : false;
        res = relationships.isEmpty() ? res : false;
        res = character_names.isEmpty() ? res : false;
        res = categories.isEmpty() ? res : false;
        res = warnings.isEmpty() ? res : false;
        return res;
    }
}
