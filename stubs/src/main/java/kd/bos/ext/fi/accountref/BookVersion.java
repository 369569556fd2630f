// Stand-in for the platform type kd.bos.ext.fi.accountref.BookVersion: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.accountref;

/** Field names of the book-version (account table switch) entity. */
public class BookVersion {
    public static final String ENTITY = "gl_book_version";

    /** The id path of a reference field, e.g. "oldaccttab" -> "oldaccttab.id". */
    public static String id_(String field) {
        return field + ".id";
    }
}
