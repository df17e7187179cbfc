/*
 * Collects a content-provider request through chained setters: URI, projection, a WHERE clause
 * with '?' placeholders and matching arguments, sort order and ContentValues. build2 then freezes
 * it into a Query that runs against a BaseProvider or becomes a ContentProviderOperation for a
 * batch. Conditions are appended in call order without checks. A valid clause therefore starts
 * with where, joins later conditions with and/or, and closes every andOpenBracket with
 * closeBracket. build2 copies the selection and arguments, so a builder can keep growing
 * afterwards, while projection and values stay shared.
 */
package tk.beldavio.ical.tools.query;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.LinkedList;
import java.util.List;

import tk.beldavio.ical.tools.UriTools;
import tk.beldavio.ical.tools.provider.BaseProvider;

public class QueryBuilder {
    private final static Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.tools.query.QueryBuilder");
    private Uri uri;
    private String[] projection;
    private StringBuilder selection = new StringBuilder();
    private List<String> selectionArgs = new LinkedList<String>();
    private String sortOrder;
    private ContentValues values;

    public QueryBuilder() {
    }

    /**
     * Targets a single row by appending the id to the URI through UriTools.
     */
    public QueryBuilder(Uri uri, long id) {
        uri = UriTools.appendId(uri, id);
        this.uri = uri;
    }

    public QueryBuilder(Uri uri) {
        this.uri = uri;
    }

    public QueryBuilder setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public QueryBuilder setProjection(String... columns) {
        this.projection = columns;
        return this;
    }

    /**
     * Appends ' AND key = ?' with no leading clause of its own, so it must follow where or another
     * condition.
     */
    public QueryBuilder and(String key, Object value) {
        appendCondition(key, " AND ", value);
        return this;
    }

    public QueryBuilder closeBracket() {
        selection.append(")");
        return this;
    }

    public QueryBuilder or(String key, Object value) {
        appendCondition(key, " OR ", value);
        return this;
    }

    public QueryBuilder whereClause(String key, Object value) {
        return where(key, value);
    }

    /**
     * Appends with no conjunction, so it belongs first; after another condition, it would join the
     * two with no AND or OR between them.
     */
    public QueryBuilder where(String key, Object value) {
        appendCondition(key, "", value);
        return this;
    }

    public QueryBuilder setSortOrder(String cName) {
        sortOrder = cName;
        return this;
    }

    /**
     * Opens a bracket that closeBracket must end. Example:
     * where("a",1).andOpenBracket("b",2).or("c",null).closeBracket() gives "a = ? AND ( b = ? OR c
     * IS NULL)" with arguments ["1","2"].
     */
    public QueryBuilder andOpenBracket(String key, Object val) {
        appendCondition(key, " AND ( ", val);
        return this;
    }

    /**
     * Every non-null condition adds exactly one argument and a null one becomes "IS NULL" with no
     * argument, so arguments stay aligned with the "?" placeholders.
     */
    private void appendCondition(String key, String conjunction, Object value) {
        selection.append(conjunction);
        selection.append(key);
        if (value == null) {
            selection.append(" IS NULL");
            return;
        }
        selection.append(" = ?");

        // Non-string values are bound through toString, so a Long 42 becomes the text "42".
        if (value instanceof String) {
            selectionArgs.add((String) value);
        } else {
            if (value != null) selectionArgs.add(value.toString());
            else selectionArgs.add(null);
        }
    }

    /**
     * Each shortcut builds a fresh Query from the builder's current state.
     */
    public int deleteWith(BaseProvider provider) {
        return build2().delete(provider);
    }

    public Cursor queryWith(BaseProvider provider) {
        return build2().query(provider);
    }

    /**
     * Snapshots the selection as a String and the arguments as an array; with no conditions, the
     * selection is an empty string, not null.
     */
    public Query build2() {
        Query query = new Query();
        query.uri = uri;
        query.projection = projection;
        query.selection = selection.toString();
        query.selectionArgs = selectionArgs.toArray(new String[selectionArgs.size()]);
        query.sortOrder = sortOrder;
        query.values = values;
        LOG.debug("Query selection: {}", selection);
        return query;
    }

    public QueryBuilder selectColumns(String... cols) {
        setProjection(cols);

        return this;

    }

    public QueryBuilder setValues(ContentValues values) {
        this.values = values;
        return this;
    }

    /**
     * Creates ContentValues on first use; values given earlier through setValues are added to in
     * place.
     */
    public QueryBuilder putString(String key, String value) {
        if (values == null) {
            values = new ContentValues();
        }
        values.put(key, value);
        return this;
    }

    public QueryBuilder putLong(String key, long value) {
        if (values == null) {
            values = new ContentValues();
        }
        values.put(key, value);

        return this;
    }

    /**
     * Inner class, so each Query holds a reference to its builder; its fields are set only by
     * build2.
     */
    public class Query {
        private Uri uri;
        private String[] projection;
        private String selection;
        private String[] selectionArgs;
        private String sortOrder;

        private ContentValues values;

        public Cursor query(BaseProvider provider) {
            return provider.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        public int update(BaseProvider provider) {
            return provider.update(uri, values, selection, selectionArgs);
        }

        public int delete(BaseProvider provider) {
            return provider.delete(uri, selection, selectionArgs);
        }

        public ContentProviderOperation buildDelete() {
            return deleteOperation(null);
        }

        public ContentProviderOperation deleteOperation(BaseProvider provider) {
            return deleteBuilder(provider).build();
        }

        /**
         * With a provider, the operation starts from its newDelete, otherwise from
         * ContentProviderOperation.newDelete on the same URI; buildDelete is the null-provider
         * case.
         */
        public ContentProviderOperation.Builder deleteBuilder(BaseProvider provider) {
            ContentProviderOperation.Builder builder = provider != null ? provider.newDelete(uri) : ContentProviderOperation.newDelete(this.uri);
            if (selection != null) {
                builder.withSelection(selection, selectionArgs);
            }
            return builder;
        }

        public ContentProviderOperation insertOperation(BaseProvider provider) {
            return insertBuilder(provider).build();
        }

        public ContentProviderOperation.Builder insertBuilder(BaseProvider provider) {
            ContentProviderOperation.Builder builder = provider != null ? provider.newInsert(uri) : ContentProviderOperation.newInsert(uri);
            if (values != null) {
                builder.withValues(values);
            }
            return builder;
        }

        public ContentProviderOperation buildUpdate() {
            return updateOperation(null);
        }

        public ContentProviderOperation updateOperation(BaseProvider provider) {
            return updateBuilder(provider).build();
        }

        /**
         * Selection and values are each attached only when present; buildUpdate passes no
         * provider.
         */
        public ContentProviderOperation.Builder updateBuilder(BaseProvider provider) {
            ContentProviderOperation.Builder builder = provider != null ? provider.newUpdate(uri) : ContentProviderOperation.newUpdate(uri);

            if (selection != null) {
                builder.withSelection(selection, selectionArgs);
            }

            if (values != null) {
                builder.withValues(values);
            }

            return builder;
        }

        public Uri insert(BaseProvider provider) {
            // Insert uses only the URI and values; any selection is ignored.
            return provider.insert(uri, values);
        }
    }
}
