package com.zentatix.orange.DBase;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An answer of DBase: the rows of a query as children, each child one row.
 */
public class DataSnap {
    /**
     * A list answer has rows and a null value. A child has its row as value and empty rows, so a
     * child's getChildren is empty.
     */
    private final JSONArray rows;
    private final JSONObject value;

    DataSnap(JSONArray rows) {
        this.rows = rows;
        this.value = null;
    }

    private DataSnap(JSONObject value) {
        this.rows = new JSONArray();
        this.value = value;
    }

    public List<DataSnap> getChildren() {
        List<DataSnap> children = new ArrayList<>();
        // An entry that is not an object gives a child whose value is null.
        for (int i = 0; i < rows.length(); i++) children.add(new DataSnap(rows.optJSONObject(i)));
        return children;
    }

    /** The row, its columns named as the query gave them. */
    public JSONObject getValue() {
        return value;
    }

    /** The row as a model: the columns fill the fields of the same name. */
    public <T> T getValue(Class<T> type) {
        // Gson matches fields by name. Columns with no field are ignored, and fields with no
        // column keep their defaults.
        return new Gson().fromJson(value.toString(), type);
    }
}
