/*
 * Checks SearchQuery on its own, with no network: what formQuery sends for each field, and which
 * fields make isEmpty false. The first test fills the tag, fandoms, warnings, a category and two
 * relationships. It checks the encoded string in three pieces, then changes the language and
 * rating and encodes again. The second test sets only fields that do not count and expects an
 * empty query. It then applies each counting filter alone to a fresh query.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.object;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

public class SearchQueryTest {

    @Test
    public void formQueryPutsEachFieldUnderItsKey() {
        SearchQuery query = new SearchQuery();
        // The tag goes first, with spaces as + and quotes as %22, and the minus sign left as it
        // is.
        query.tag = "Found Family -\"Slow Burn\"";
        // The outer spaces are trimmed, and the two fandoms are joined by an encoded comma.
        query.fandom_names.add(" Starlight Harbor (TV) ");
        query.fandom_names.add("Moonfall Academy");
        // A rating of "0" is sent as an empty value, while "13" later goes through as it is.
        query.rating_ids = "0";
        query.warnings.add("14");
        query.warnings.add("17");
        query.categories.add("116");
        // Each relationship becomes its own relationship_names entry, with its two names joined by
        // an encoded slash.
        query.relationships.add(new Relationship("Mara Quill", "Tobin"));
        query.relationships.add(new Relationship("Iris", "Wren"));
        String sent = query.formQuery();
        assertTrue(sent, sent.startsWith("Found+Family+-%22Slow+Burn%22&work_search[title]=&"));
        assertTrue(sent, sent.contains("&work_search[language_id]=&work_search[fandom_names]="
                + "Starlight+Harbor+%28TV%29%2CMoonfall+Academy&work_search[rating_ids]="
                + "&work_search[warning_ids][]=14&work_search[warning_ids][]=17&work_search[category_ids][]=116"
                + "&work_search[relationship_names]=Mara+Quill%2FTobin&work_search[relationship_names]=Iris%2FWren"
                + "&work_search[character_names]=&"));
        assertTrue(sent, sent.endsWith("&work_search[sort_direction]=desc&commit=Search"));

        query.language_id = "4";
        query.rating_ids = "13";
        sent = query.formQuery();
        assertTrue(sent, sent.contains("&work_search[language_id]=4&"));
        assertTrue(sent, sent.contains("&work_search[rating_ids]=13&"));
    }

    @Test
    public void onlyTagsAndListedFiltersMakeAQueryNonEmpty() {
        SearchQuery query = new SearchQuery();
        query.rating_ids = "13";
        query.language_id = "1";
        query.complete = "1";
        query.sort_column = "hits";
        // Rating, language, completion and sort column alone leave the query empty.
        assertTrue(query.isEmpty());
        List<Consumer<SearchQuery>> filters = List.of(q -> q.tag = "Angst", q -> q.creator = "lunaria",
                q -> q.fandom_names.add("Moonfall Academy"), q -> q.relationships.add(new Relationship("Iris", "Wren")),
                q -> q.warnings.add("14"));
        for (Consumer<SearchQuery> filter : filters) {
            // A fresh query for each filter shows that each one makes the query non-empty by
            // itself.
            SearchQuery filtered = new SearchQuery();
            filter.accept(filtered);
            assertFalse(filtered.isEmpty());
        }
    }
}
