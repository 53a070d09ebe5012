/*
 * Immutable value describing a SearchView query at one moment: the view, the text, and whether it
 * was submitted. Instances come only from the static create method, and equals and hashCode let
 * equal events be compared or deduplicated.
 */
package com.zalleria.alo.ui.view;

import androidx.appcompat.widget.SearchView;

final public class SearchViewQueryTextEvent extends ViewEvent<SearchView> {

    public static SearchViewQueryTextEvent create(SearchView view, CharSequence queryText,
                                                  boolean submitted) {
        return new SearchViewQueryTextEvent(view, queryText, submitted);
    }

    private final CharSequence queryText;
    private final boolean submitted;

    private SearchViewQueryTextEvent(SearchView view, CharSequence queryText, boolean submitted) {
        super(view);
        this.queryText = queryText;
        this.submitted = submitted;
    }

    public CharSequence queryText() {
        return queryText;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    @Override
    public boolean equals(Object o) {
        if(o == this) return true;
        if(!(o instanceof  SearchViewQueryTextEvent)) return false;

        SearchViewQueryTextEvent event = (SearchViewQueryTextEvent) o;
        // The view is compared by identity, the text by its equals and the flag by value, so two
        // events from the same view with equal text and the same flag are equal.
        return event.view() == this.view()
                && event.queryText.equals(this.queryText)
                && event.submitted == submitted;
    }

    @Override
    public int hashCode() {
        // Folds the fields as result = 37 * (37 * (37 * 17 + view hash) + text hash) + (1 if
        // submitted, else 0), which keeps equal events on equal hashes.
        int result = 17;
        result = 37 * result + view().hashCode();
        result = 37 * result + queryText.hashCode();
        result = 37 * result + (submitted ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SearchViewQueryTextEvent{"
                + "view=" + view()
                + ", queryText=" + queryText
                + ", submitted=" + submitted
                + '}';
    }

}
