/*
 * Turns a JSON response into contact entries from data.records, keeping only records whose
 * contactNumber is non-empty. A missing id or contacts value becomes an empty string but does not
 * drop the record. A missing "data" object throws JSONException.
 */
package com.brinenix.hf.xpxt.net.json.server;

import android.text.TextUtils;

import com.galmevex.xpxt.model.server.ContactEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerJson {

    public static List<ContactEntity> parserContactTels(String json) throws JSONException {
        JSONObject json_data = new JSONObject(json).getJSONObject("data");
        List<ContactEntity> list = new ArrayList<>();

        JSONArray json_records = json_data.optJSONArray("records");
        if ((json_records != null) && (json_records.length() > 0)) {
            int len = json_records.length();
            for (int i = 0; i < len; i++) {
                JSONObject json_c = json_records.getJSONObject(i);
                String id = json_c.optString("id");
                String contacts = json_c.optString("contacts");
                String contactNumber = json_c.optString("contactNumber");

                // optString returns "" for an absent key, and TextUtils.isEmpty treats both null
                // and "" as empty. For example, three records where one has no number produce a
                // list of two.
                if (!TextUtils.isEmpty(contactNumber)) {
                    ContactEntity entity = new ContactEntity();
                    entity.setId(id);
                    entity.setContacts(contacts);
                    entity.setContactNumber(contactNumber);
                    list.add(entity);
                }
            }
        }
        return list;
    }
}
