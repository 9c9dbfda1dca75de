/*
 * Drives the plugin's calendar methods against a content provider registered under the calendar
 * authority. Calls are rejected until the permission request is answered through the shadow
 * activity. After that, the test creates a calendar, creates and updates an event, queries it by
 * time range and lists calendars through calendarMethodCall. Deleting the event and then the
 * calendar leaves both queries empty.
 */
package com.lanlevio.capacitor.third.party.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarStandInProvider;
import com.getcapacitor.JSObject;
import com.lanlevio.tfun.box.AppHost;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.NoServiceWorkers.class)
public class CalendarTest {

    private static final String PLUGIN = "YzxCapacitorThirdParty";

    private static JSONArray events(AppHost host, JSObject query) throws Exception {
        return host.call(PLUGIN, "calendarRetrieveEvents", query).data.getJSONArray("events");
    }

    @Test
    public void managesCalendarsAndEventsOnceAllowed() throws Exception {
        // Registers the provider under CalendarContract.AUTHORITY so the plugin's content resolver
        // calls reach it.
        Robolectric.setupContentProvider(CalendarStandInProvider.class, CalendarContract.AUTHORITY);
        AppHost host = AppHost.start();
        assertEquals("PERMISSION_DENIED", host.call(PLUGIN, "calendarCreateCalendar", new JSObject().put("calendarName", "Work")).code);
        assertFalse(host.call(PLUGIN, "calendarHasPermissions", null).data.getBoolean("result"));

        // send returns a list that fills when the call answers; it is empty right after sending
        // because the call waits for the permission result.
        List<AppHost.Answer> request = host.send(PLUGIN, "calendarRequestPermissions", null);
        assertTrue(request.isEmpty());
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        // Permissions are granted in the shadow application first, then the result is delivered
        // with one GRANTED entry for each of the two requested permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        host.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(request.get(0).data.getBoolean("result"));

        String calendarId = host.call(PLUGIN, "calendarCreateCalendar",
                new JSObject().put("calendarName", "Work").put("calendarColor", 0xFF00AA00)).data.getString("result");
        JSObject event = new JSObject().put("calendarId", calendarId).put("title", "Standup")
                .put("start", 1_700_000_000_000L).put("end", 1_700_000_900_000L);
        String eventId = host.call(PLUGIN, "calendarCreateOrUpdateEvent", event).data.getString("result");
        // With eventId set, the same call updates the event and must return the same id.
        event.put("eventId", eventId).put("title", "Daily standup").put("location", "Room 2");
        assertEquals(eventId, host.call(PLUGIN, "calendarCreateOrUpdateEvent", event).data.getString("result"));

        // This range ends 100 s after the event's start at 1_700_000_000_000, so it overlaps and
        // finds one event; the next range starts at 1_700_001_000_000, after the end at
        // 1_700_000_900_000, and finds none.
        JSObject range = new JSObject().put("calendarId", calendarId)
                .put("startDate", 1_699_999_000_000L).put("endDate", 1_700_000_100_000L);
        JSONArray found = events(host, range);
        assertEquals(1, found.length());
        assertEquals("Daily standup", found.getJSONObject(0).getString("title"));
        assertEquals(0, events(host, new JSObject().put("calendarId", calendarId)
                .put("startDate", 1_700_001_000_000L).put("endDate", 1_700_002_000_000L)).length());

        JSObject calendars = host.call(PLUGIN, "calendarMethodCall", new JSObject().put("method", "retrieveCalendars")).data;
        assertEquals("Work", calendars.getJSONArray("calendars").getJSONObject(0).getString("name"));
        // A method name the plugin does not handle is rejected with UNIMPLEMENTED.
        assertEquals("UNIMPLEMENTED", host.call(PLUGIN, "calendarMethodCall", new JSObject().put("method", "share")).code);

        assertTrue(host.call(PLUGIN, "calendarDeleteEvent",
                new JSObject().put("calendarId", calendarId).put("eventId", eventId)).data.getBoolean("result"));
        assertEquals(0, events(host, range).length());
        assertTrue(host.call(PLUGIN, "calendarDeleteCalendar", new JSObject().put("calendarId", calendarId)).data.getBoolean("result"));
        // Empty after deleting the only calendar this test created.
        assertEquals(0, host.call(PLUGIN, "calendarRetrieveCalendars", null).data.getJSONArray("calendars").length());
    }
}
