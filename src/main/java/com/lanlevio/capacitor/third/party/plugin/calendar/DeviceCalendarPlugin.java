/*
 * Gives JS access to the device calendar. methodCall reads the call's "method" argument and
 * dispatches to a handler. Each handler checks calendar permissions, works on CalendarContract
 * through the activity's ContentResolver, and answers through ThirdResult. One shared instance
 * holds the activity that init sets and handleOnDestroy clears, so init must run before any
 * handler. Permission requests are asynchronous: requestPermissions parks its result, and
 * handleOnRequestPermissionsResult answers it once the host forwards the system callback. Ids go
 * out to JS as strings and come back through longArgument.
 */
package com.lanlevio.capacitor.third.party.plugin.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanlevio.capacitor.third.party.callback.MethodCall;
import com.lanlevio.capacitor.third.party.callback.ThirdResult;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * 设备日历：权限、日历与事件的增删改查，经 CalendarContract 与 ContentResolver。
 */
public class DeviceCalendarPlugin {

    /**
     * Ties the system's permission callback back to this plugin; callbacks with any other code are
     * ignored.
     */
    private static final int REQUEST_CODE = 0x6361;
    /**
     * granted() is true only when both of these are granted, so a handler that reads or writes
     * needs both.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    /**
     * Holds the single instance, which getInstance creates on its first call.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private DeviceCalendarPlugin instance;

        private Companion() {
        }

        public DeviceCalendarPlugin getInstance() {
            if (instance == null) {
                instance = new DeviceCalendarPlugin();
            }
            return instance;
        }
    }

    private Activity activity;
    /**
     * The answer waiting for the permission dialog. Only one is kept, so a later
     * requestPermissions overwrites it.
     */
    private ThirdResult pendingPermissionResult;

    private DeviceCalendarPlugin() {
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    /**
     * resolver() and granted() both use the activity, so any handler called after this needs init
     * again.
     */
    public void handleOnDestroy() {
        activity = null;
        pendingPermissionResult = null;
    }

    public void handleOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pendingPermissionResult == null) {
            return;
        }
        // The field is cleared before answering, so a repeated callback cannot answer the same
        // call twice.
        ThirdResult result = pendingPermissionResult;
        pendingPermissionResult = null;
        // The answer comes from a fresh permission check, not from grantResults, so a partial
        // grant answers false.
        result.success(ThirdResult.resultMap(granted()));
    }

    private boolean granted() {
        for (String permission : PERMISSIONS) {
            // Returns false at the first permission that is missing.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void hasPermissions(MethodCall call, ThirdResult result) {
        result.success(ThirdResult.resultMap(granted()));
    }

    /** Answers once the user has answered the system's dialog. */
    public void requestPermissions(MethodCall call, ThirdResult result) {
        // When both permissions are already held, the call is answered at once and no dialog is
        // shown.
        if (granted()) {
            result.success(ThirdResult.resultMap(true));
            return;
        }
        pendingPermissionResult = result;
        ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
    }

    /**
     * When this returns false it has already answered PERMISSION_DENIED, so callers only need to
     * return.
     */
    private boolean requirePermission(ThirdResult result) {
        if (!granted()) {
            result.error("PERMISSION_DENIED", "日历权限未授予", null);
            return false;
        }
        return true;
    }

    /** A local calendar: name, color and accountName from the call. */
    public void createCalendar(MethodCall call, ThirdResult result) {
        if (!requirePermission(result)) return;
        String name = call.argument("calendarName");
        String accountName = call.argument("localAccountName");
        // With no localAccountName, the calendar's name is used as both its account name and its
        // owner.
        if (accountName == null) accountName = name;
        Number color = call.argument("calendarColor");
        ContentValues values = new ContentValues();
        values.put(Calendars.NAME, name);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        // Without calendarColor a fixed default color is stored. A JS number arrives as a Number,
        // hence intValue().
        values.put(Calendars.CALENDAR_COLOR, color == null ? 0xFF2196F3 : color.intValue());
        values.put(Calendars.ACCOUNT_NAME, accountName);
        values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(Calendars.OWNER_ACCOUNT, accountName);
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        values.put(Calendars.VISIBLE, 1);
        values.put(Calendars.SYNC_EVENTS, 1);
        // Calendars can be inserted only as a sync adapter. The URI therefore carries
        // CALLER_IS_SYNCADAPTER, with the same account name and local account type as the values.
        Uri uri = resolver().insert(asSyncAdapter(Calendars.CONTENT_URI, accountName), values);
        // Answers the new row id as a string; e.g. a URI ending in /12 resolves as {result: "12"}.
        // When insert returns no URI, the answer is null.
        result.success(uri == null ? null : String.valueOf(ContentUris.parseId(uri)));
    }

    public void deleteCalendar(MethodCall call, ThirdResult result) {
        if (!requirePermission(result)) return;
        // Both "12" and 12 become 12L; any other value counts as missing.
        Long calendarId = longArgument(call, "calendarId");
        if (calendarId == null) {
            result.error("INVALID_ARGUMENT", "calendarId is empty", null);
            return;
        }
        int rows = resolver().delete(ContentUris.withAppendedId(Calendars.CONTENT_URI, calendarId), null, null);
        // Answers a Boolean: an unknown id answers false rather than an error.
        result.success(rows > 0);
    }

    public void retrieveCalendars(MethodCall call, ThirdResult result) {
        if (!requirePermission(result)) return;
        String[] projection = {Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.ACCOUNT_NAME,
                Calendars.ACCOUNT_TYPE, Calendars.CALENDAR_COLOR, Calendars.CALENDAR_ACCESS_LEVEL, Calendars.IS_PRIMARY};
        List<Map<String, Object>> calendars = new ArrayList<>();
        // try-with-resources closes the cursor. A null cursor skips the loop and answers an empty
        // list.
        try (Cursor cursor = resolver().query(Calendars.CONTENT_URI, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                Map<String, Object> calendar = new HashMap<>();
                // Ids are sent as strings, and longArgument parses them back.
                calendar.put("id", String.valueOf(cursor.getLong(0)));
                calendar.put("name", cursor.getString(1));
                calendar.put("accountName", cursor.getString(2));
                calendar.put("accountType", cursor.getString(3));
                calendar.put("color", cursor.getInt(4));
                // Any access level below contributor counts as read-only; e.g. CAL_ACCESS_READ is
                // read-only and CAL_ACCESS_OWNER is not.
                calendar.put("isReadOnly", cursor.getInt(5) < Calendars.CAL_ACCESS_CONTRIBUTOR);
                calendar.put("isDefault", cursor.getInt(6) == 1);
                calendars.add(calendar);
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("calendars", calendars);
        result.success(map);
    }

    /**
     * calendarId, eventId when updating, title, description, location, start and end (epoch ms)
     * and allDay from the call; answers the event's id.
     */
    public void createOrUpdateEvent(MethodCall call, ThirdResult result) {
        if (!requirePermission(result)) return;
        Long calendarId = longArgument(call, "calendarId");
        Long start = longArgument(call, "start");
        Long end = longArgument(call, "end");
        // All three values are required, and a non-numeric string counts as missing.
        if (calendarId == null || start == null || end == null) {
            result.error("INVALID_ARGUMENT", "calendarId, start and end are required", null);
            return;
        }
        Boolean allDay = call.argument("allDay");
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarId);
        values.put(Events.TITLE, (String) call.argument("title"));
        values.put(Events.DESCRIPTION, (String) call.argument("description"));
        values.put(Events.EVENT_LOCATION, (String) call.argument("location"));
        values.put(Events.DTSTART, start);
        values.put(Events.DTEND, end);
        // Only a Boolean true makes an all-day event; null or false gives a timed one.
        values.put(Events.ALL_DAY, allDay != null && allDay ? 1 : 0);
        // All-day events are stored in UTC, as the calendar provider expects for them; timed
        // events use the device's zone.
        values.put(Events.EVENT_TIMEZONE, allDay != null && allDay ? "UTC" : TimeZone.getDefault().getID());
        // With no eventId the event is inserted; with one, the existing event is updated.
        Long eventId = longArgument(call, "eventId");
        if (eventId == null) {
            Uri uri = resolver().insert(Events.CONTENT_URI, values);
            result.success(uri == null ? null : String.valueOf(ContentUris.parseId(uri)));
            return;
        }
        // The selection limits the update to the given calendar. An event id from another calendar
        // updates no rows and answers NOT_FOUND.
        int rows = resolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), values,
                Events.CALENDAR_ID + " = ?", new String[]{String.valueOf(calendarId)});
        if (rows == 0) {
            result.error("NOT_FOUND", "event " + eventId + " not found in calendar " + calendarId, null);
            return;
        }
        // Answers the same id it was given, as a string.
        result.success(String.valueOf(eventId));
    }

    /** A calendar's events that overlap startDate–endDate (epoch ms), or those in eventIds. */
    public void retrieveEvents(MethodCall call, ThirdResult result) {
        if (!requirePermission(result)) return;
        Long calendarId = longArgument(call, "calendarId");
        Long startDate = longArgument(call, "startDate");
        Long endDate = longArgument(call, "endDate");
        JSONArray eventIds = call.argument("eventIds");
        // Needs calendarId plus either eventIds or both dates. When eventIds is present, the dates
        // are ignored.
        if (calendarId == null || (eventIds == null && (startDate == null || endDate == null))) {
            result.error("INVALID_ARGUMENT", "calendarId with startDate and endDate, or eventIds, are required", null);
            return;
        }
        StringBuilder selection = new StringBuilder(Events.CALENDAR_ID + " = ?");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(calendarId));
        if (eventIds != null) {
            // Adds one placeholder per id; e.g. three ids give "_id IN (?,?,?)", with the ids
            // appended to args after calendarId.
            selection.append(" AND " + Events._ID + " IN (")
                    .append(String.join(",", Collections.nCopies(eventIds.length(), "?"))).append(")");
            for (int i = 0; i < eventIds.length(); i++) {
                // optString turns a number into its string form, so ids may arrive as numbers or
                // strings.
                args.add(eventIds.optString(i));
            }
        } else {
            // An event overlaps the range when it starts no later than endDate and ends no earlier
            // than startDate. For a range of 100–200, an event at 150–300 is kept and one at
            // 250–300 is not. The args follow placeholder order: endDate, then startDate.
            selection.append(" AND " + Events.DTSTART + " <= ? AND " + Events.DTEND + " >= ?");
            args.add(String.valueOf(endDate));
            args.add(String.valueOf(startDate));
        }
        String[] projection = {Events._ID, Events.TITLE, Events.DESCRIPTION, Events.EVENT_LOCATION,
                Events.DTSTART, Events.DTEND, Events.ALL_DAY};
        List<Map<String, Object>> events = new ArrayList<>();
        try (Cursor cursor = resolver().query(Events.CONTENT_URI, projection, selection.toString(),
                args.toArray(new String[0]), Events.DTSTART + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                Map<String, Object> event = new HashMap<>();
                event.put("eventId", String.valueOf(cursor.getLong(0)));
                // calendarId echoes the requested value, since the selection returns only rows
                // from that calendar.
                event.put("calendarId", String.valueOf(calendarId));
                event.put("title", cursor.getString(1));
                event.put("description", cursor.getString(2));
                event.put("location", cursor.getString(3));
                event.put("start", cursor.getLong(4));
                event.put("end", cursor.getLong(5));
                event.put("allDay", cursor.getInt(6) == 1);
                events.add(event);
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("events", events);
        result.success(map);
    }

    public void deleteEvent(MethodCall call, ThirdResult result) {
        if (!requirePermission(result)) return;
        Long calendarId = longArgument(call, "calendarId");
        Long eventId = longArgument(call, "eventId");
        if (calendarId == null || eventId == null) {
            result.error("INVALID_ARGUMENT", "calendarId and eventId are required", null);
            return;
        }
        int rows = resolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, eventId),
                Events.CALENDAR_ID + " = ?", new String[]{String.valueOf(calendarId)});
        result.success(rows > 0);
    }

    /** Dispatches on the call's "method" argument. */
    public void methodCall(MethodCall call, ThirdResult result) {
        String method = call.argument("method");
        // A missing method is mapped to the empty string, which no case matches. It therefore
        // answers notImplemented instead of throwing on a null switch value.
        switch (method == null ? "" : method) {
            case "hasPermissions": hasPermissions(call, result); break;
            case "requestPermissions": requestPermissions(call, result); break;
            case "createCalendar": createCalendar(call, result); break;
            case "deleteCalendar": deleteCalendar(call, result); break;
            case "retrieveCalendars": retrieveCalendars(call, result); break;
            case "createOrUpdateEvent": createOrUpdateEvent(call, result); break;
            case "retrieveEvents": retrieveEvents(call, result); break;
            case "deleteEvent": deleteEvent(call, result); break;
            default: result.notImplemented();
        }
    }

    private ContentResolver resolver() {
        // Needs the activity that init set.
        return activity.getContentResolver();
    }

    private static Uri asSyncAdapter(Uri uri, String accountName) {
        // Adds the sync-adapter flag with the local account, which is what the insert in
        // createCalendar relies on.
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
    }

    /** A number or a numeric string (ids reach JS as strings). */
    private static Long longArgument(MethodCall call, String key) {
        Object value = call.argument(key);
        // A Number is truncated to a long, e.g. 12.7 gives 12. "12" parses to 12, while "12a" or
        // any other type gives null.
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

}
