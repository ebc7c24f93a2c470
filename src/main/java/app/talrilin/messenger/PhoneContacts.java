/*
 * Queries every phone-number row on a single background thread, sorted by display name. The result
 * goes to activity.contactResult with the caller's id, either as {contacts:[{name, phone}]} or as
 * an error message. A contact with several numbers appears once per number.
 */
package app.talrilin.messenger;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the phone's contacts with their numbers for the page's contact search.
 */
final class PhoneContacts {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    static void read(MainActivity activity, String id) {
        IO.execute(() -> {
            JSONArray contacts = new JSONArray();
            try (Cursor cursor = activity.getContentResolver().query(Phone.CONTENT_URI,
                    new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME + " ASC")) {
                if (cursor == null) throw new IllegalStateException("Contacts unavailable");
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0), phone = cursor.getString(1);
                    // Rows without a number are skipped, and a missing name becomes an empty
                    // string.
                    if (phone != null) contacts.put(new JSONObject().put("name", name == null ? "" : name).put("phone", phone));
                }
                activity.contactResult(id, new JSONObject().put("contacts", contacts), null);
            } catch (Exception error) {
                // Any failure gives the page the same message, whether the query throws (for
                // example, when permission is denied) or returns no cursor.
                activity.contactResult(id, null, "Не удалось прочитать контакты.");
            }
        });
    }
}
