/*
 * Queries the phone-number rows of the contacts provider, sorted by display name ascending, and
 * turns each row into a SelectUserModel, so a contact with several numbers yields several entries.
 */
package com.gardanex.ingenium.yourcoaching;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/** Reads the device's contacts (name and phone number of each phone entry). */
public class DatabaseAdapter {
    private final Context context;

    public DatabaseAdapter(Context context) {
        this.context = context;
    }

    public List<SelectUserModel> getData() {
        List<SelectUserModel> contacts = new ArrayList<>();
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            // A null cursor gives an empty list, and try-with-resources closes the cursor when
            // there is one.
            while (cursor != null && cursor.moveToNext()) {
                // Indexes 0 and 1 follow the projection order: name, then number.
                contacts.add(new SelectUserModel(cursor.getString(0), cursor.getString(1)));
            }
        }
        return contacts;
    }
}
