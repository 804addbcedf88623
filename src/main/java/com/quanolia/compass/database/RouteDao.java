/*
 * Reads and writes rows of the routes table through a SQLiteDatabase obtained by open, which must
 * be called before any other method; close releases it. Listing reads only the summary columns
 * into Route objects, while fetching a single route also parses its stored JSON points.
 */
package com.quanolia.compass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanolia.compass.core.RouteJson;
import com.quanolia.compass.database.model.Route;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RouteDao {
    private SQLiteDatabase database;

    public void close() {
        database.close();
    }

    public boolean deleteRoute(long id) {
        return database.delete("routes", "id=" + SqlUtils.quoteId(id), null) != 0;
    }

    public List<Route> getAllRoutes() {
        List<Route> routes = new ArrayList<>();

        // route_points is left out, so routes from this list have empty point lists.
        String sql = String.format("SELECT %s, %s, %s, %s, %s, %s from %s", "id", "distance", "end_time", "max_speed", "name", "start_time", "routes");
        Cursor c = database.rawQuery(sql, null);

        if (c != null) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                Route r = new Route();
                r.readFromCursor(c);
                routes.add(r);
            }

            c.close();
        }

        return routes;

    }


    /**
     * Returns null when no row has the id or when any exception occurs; a route whose JSON cannot
     * be parsed is still returned, with an empty point list.
     */
    public Route getRoute(long id) {
        Route r = null;

        try {
            String sql = String.format("SELECT * from %s where id = %d", "routes", id);
            Cursor c = database.rawQuery(sql, null);

            if (c != null) {
                c.moveToFirst();
                if (!c.isAfterLast()) {
                    r = new Route();
                    r.readFromCursor(c);

                    try {
                        JSONArray jsonArray = new JSONArray(c.getString(c.getColumnIndex("route_points")));
                        r.getPoints().addAll(RouteJson.fromJsonArray(jsonArray));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return r;

    }

    public long insertRoute(Route r) {
        // SQLite insert returns -1 on failure, and that value is stored as the route's id. The id
        // column is left out of the values when the route's id is 0, so the database assigns one.
        long id = database.insert("routes", null, r.toContentValues());
        r.setId(id);
        return id;
    }

    public void open(DatabaseHelper dbHelper) {
        database = dbHelper.getWritableDatabase();
    }

    public boolean updateRouteName(Route r) {
        ContentValues values = new ContentValues();
        values.put("name", r.getName());
        // Only the name column changes; the result is true when at least one row matched.
        return database.update("routes", values, "id=" + r.getId(), null) != 0;
    }
}
