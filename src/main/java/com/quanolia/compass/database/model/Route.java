/*
 * Holds one recorded route: its name, id, start and end times in milliseconds, distance, maximum
 * speed and list of map points. readFromCursor fills the summary fields from a routes row, and
 * toContentValues builds the row for insertion, with the points written as a JSON array string. An
 * end time of 0 marks a route still in progress when its duration is computed.
 */
package com.quanolia.compass.database.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.quanolia.compass.core.RouteJson;
import com.quanolia.compass.units.Distance;
import com.quanolia.compass.units.Speed;

import java.util.ArrayList;
import java.util.List;

public class Route {
    private String name;
    private final Distance distance = new Distance();
    private final List<LatLng> points = new ArrayList<>();
    private final Speed maxSpeed = new Speed();
    private long id;
    private boolean loaded;
    private long startTime;
    private long endTime;


    public void readFromCursor(Cursor c) {
        // Each column read here must be in the cursor's projection, and getAllRoutes selects
        // exactly these six; points are not read here.
        this.id = c.getInt(c.getColumnIndex("id"));
        this.name = c.getString(c.getColumnIndex("name"));
        this.startTime = c.getLong(c.getColumnIndex("start_time"));
        this.endTime = c.getLong(c.getColumnIndex("end_time"));
        this.distance.setValue(c.getDouble(c.getColumnIndex("distance")));
        this.maxSpeed.setValue(c.getDouble(c.getColumnIndex("max_speed")));
        loaded = true;
    }

    public Speed getAverageSpeed() {
        // Integer division drops the fraction: a duration of 90500 ms counts as 90 s, so a
        // distance value of 1500 gives about 16.67 in the MS unit, and a duration under 1000 ms
        // gives a speed of 0.
        long sec = getDuration() / 1000;
        if (sec == 0) {
            return new Speed(0, Speed.SpeedUnit.MS);
        } else {
            return new Speed(distance.getValue() / sec, Speed.SpeedUnit.MS);
        }
    }

    public Distance getDistance() {
        return distance;
    }

    public long getDuration() {
        long end = endTime;

        // 0 means no end has been recorded, so the duration runs up to the current time.
        if (endTime == 0) {
            end = System.currentTimeMillis();
        }

        return end - startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getId() {
        return id;
    }

    public Speed getMaxSpeed() {
        return maxSpeed;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list, so callers such as RouteDao.getRoute add to it directly.
     */
    public List<LatLng> getPoints() {
        return points;
    }


    public long getStartTime() {
        return startTime;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        if (id != 0) {
            cv.put("id", id);
        }

        cv.put("name", name);
        cv.put("start_time", startTime);
        cv.put("end_time", endTime);
        cv.put("distance", distance.getValue());
        cv.put("route_points", RouteJson.toJsonArray(points).toString());
        cv.put("max_speed", maxSpeed.getValue());
        return cv;
    }
}
