/*
 * Tests how the IoT actions module turns shadow delta messages into app events, and how its calls
 * become MQTT publishes and started activities. setUp starts the host's MQTT broker. signIn
 * creates, confirms and logs in an account so deltas on that account's topic reach the app, and
 * SHADOW prefixes a host line that publishes such a delta. The navigation tests need no sign-in.
 * They check the URI of each activity the app launches, which changes with whether the map app is
 * installed.
 */
package com.solvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IotActionsTest extends HostBase {
    /**
     * Host line that publishes the JSON appended to it on the account's shadow delta topic.
     */
    private static final String SHADOW = "mqtt things/ann@mail.example/shadow/update/delta ";

    @Before
    public void setUp() throws Exception {
        host.startBroker();
    }

    private void signIn() throws Exception {
        run("LPIotAccountRN.LPIoTSignup \"ann@mail.example\" \"Ann\" \"pw1\" cb", "wait 300");
        // The greedy pattern strips everything up to the last ": ", leaving the code from the
        // first logged code line.
        String code = lines("cloud code ").get(0).replaceAll(".*: ", "");
        run("LPIotAccountRN.LPIoTConfirmEmailAddress \"ann@mail.example\" \"" + code + "\" cb", "wait 300",
                "LPIotAccountRN.LPIoTLogin \"ann@mail.example\" \"pw1\" cb", "wait 2000");
        Thread.sleep(1500);
    }

    @Test
    public void placeListBecomesThePlacesEvent() throws Exception {
        signIn();
        run(SHADOW + "{\"state\":{\"desired\":{\"navigateValue\":\"1\",\"placeList\":[{\"placeId\":\"p1\",\"placeName\":\"Cafe\","
                + "\"placeAddress\":\"1 Main St\",\"placeLocation\":\"37.5,-122.1\",\"distance\":\"1 km\",\"duration\":\"3 min\"},"
                + "{\"placeId\":\"p2\",\"placeName\":\"Park\",\"placeAddress\":\"Elm St\"}]}}}", "wait 300");
        String event = lines("event LPAVSGooglePlacesListNotify: ").get(0);
        assertTrue(event, event.contains("\"navigateValue\":\"1\""));
        assertTrue(event.contains("\"placeLocation\":\"37.5,-122.1\""));
        // The second place has no location, distance or duration. Its location defaults to "0,0",
        // the other two become null, and the keys must come out in this order.
        assertTrue(event.contains("\"placeLocation\":\"0,0\",\"duration\":null,\"distance\":null,\"placeAddress\":\"Elm St\",\"placeId\":\"p2\""));
    }

    @Test
    public void selectionAndPagingBecomeTheirEvents() throws Exception {
        signIn();
        run(SHADOW + "{\"state\":{\"desired\":{\"selected\":\"2\"}}}", SHADOW + "{\"state\":{\"desired\":{\"selected\":\"NEXT\"}}}",
                SHADOW + "{\"state\":{\"desired\":{\"selected\":\"PREVIOUS\"}}}", "wait 300");
        // A numeric selection becomes a select event with a number, while NEXT and PREVIOUS go to
        // the paging event as strings, in arrival order.
        assertEquals(List.of("event LPAVSPlacesSelectActionNotify: 2"), lines("event LPAVSPlacesSelectActionNotify"));
        assertEquals(List.of("event LPAVSPlacesNextPageActionNotify: \"NEXT\"", "event LPAVSPlacesNextPageActionNotify: \"PREVIOUS\""),
                lines("event LPAVSPlacesNextPageActionNotify"));
    }

    @Test
    public void contactsAndDestinationBecomeTheirEvents() throws Exception {
        signIn();
        run(SHADOW + "{\"state\":{\"desired\":{\"contactList\":[{\"contactName\":\"Bob\",\"contactPhoneNumber\":\"555\"}]}}}",
                SHADOW + "{\"state\":{\"desired\":{\"destination\":{\"singleLineDisplayAddress\":\"1 Main St\","
                        + "\"coordinate\":{\"latitudeInDegrees\":37.5,\"longitudeInDegrees\":-122.1}}}}}", "wait 300");
        assertEquals(List.of("event LPAVSContactsListNotify: [{\"contactName\":\"Bob\",\"contactPhoneNumber\":\"555\"}]"),
                lines("event LPAVSContactsListNotify"));
        // The destination event lists longitude before latitude, so this assert depends on that
        // key order.
        assertEquals(List.of("event LPAVSSetDestinationNotify: {\"coordinate\":{\"longitudeInDegrees\":-122.1,\"latitudeInDegrees\":37.5},"
                + "\"singleLineDisplayAddress\":\"1 Main St\"}"), lines("event LPAVSSetDestinationNotify"));
    }

    @Test
    public void destinationIsPublishedToTheShadowAndNumbersAreDialled() throws Exception {
        signIn();
        run("LPIoTActionsManagerRN.setDestination \"37.5\" \"-122.1\"", "wait 300", "LPIoTActionsManagerRN.callPhoneNumber \"555\"", "started");
        // setDestination turns the two string arguments into numbers and publishes them as a
        // reported destination on the update topic, exactly once.
        assertEquals(List.of("mqtt things/ann@mail.example/shadow/update: {\"state\":{\"reported\":{\"destination\":{\"coordinate\":"
                + "{\"latitudeInDegrees\":37.5,\"longitudeInDegrees\":-122.1}}}}}"), lines("mqtt things/"));
        assertEquals(List.of("started tel:555#Intent;action=android.intent.action.CALL;launchFlags=0x10000000;end"), lines("started"));
    }

    @Test
    public void googleMapsNavigatesToTheCoordinatesOrSearchesTheName() throws Exception {
        run("LPIoTActionsManagerRN.navigation 1 \"Cafe & Bar\" 37.5 -122.1", "started");
        // Without Maps installed the web directions URL is used, with the name form-encoded
        // (spaces as "+", "&" as "%26") and no coordinates.
        assertEquals(List.of("started https://www.google.com/maps/dir/?api=1&destination=Cafe+%26+Bar&travelmode=driving#Intent;launchFlags=0x10000000;end"),
                lines("started"));
        run("install com.google.android.apps.maps", "LPIoTActionsManagerRN.navigation 1 \"Cafe\" 0 0", "started");
        // Even with Maps installed, 0,0 coordinates fall back to the web URL that searches by
        // name.
        assertTrue(lines("started").get(1).startsWith("started https://www.google.com/maps/dir/?api=1&destination=Cafe&"));
        // With real coordinates and Maps installed, three launches are checked after 0, 2 and 5 s:
        // google.maps with act=17, then act=9, then google.navigation to the coordinates.
        run("LPIoTActionsManagerRN.navigation 1 \"Cafe\" 37.5 -122.1", "started", "wait 2000", "started", "wait 3000", "started");
        List<String> started = lines("started");
        assertEquals(5, started.size());
        assertTrue(started.get(2).startsWith("started google.maps:?act=17#"));
        assertTrue(started.get(3).startsWith("started google.maps:?act=9#"));
        assertTrue(started.get(4).startsWith("started google.navigation:q=37.5,-122.1#"));
    }

    @Test
    public void wazeNavigatesWhenInstalledElseOpensItsStorePage() throws Exception {
        run("LPIoTActionsManagerRN.checkMap 2 cb", "LPIoTActionsManagerRN.navigation 2 \"Cafe\" 37.5 -122.1", "started");
        run("install com.waze", "LPIoTActionsManagerRN.checkMap 2 cb", "LPIoTActionsManagerRN.navigation 2 \"Cafe\" 37.5 -122.1", "started",
                "LPIoTActionsManagerRN.getContactStatus cb", "LPIoTActionsManagerRN.getLocationStatus cb");
        // checkMap answers 1 while Waze is missing and 0 once it is installed; both status getters
        // answer 1.
        assertEquals(List.of("callback LPIoTActionsManagerRN.checkMap: [1]", "callback LPIoTActionsManagerRN.checkMap: [0]",
                "callback LPIoTActionsManagerRN.getContactStatus: [1]", "callback LPIoTActionsManagerRN.getLocationStatus: [1]"), lines("callback"));
        // Without Waze its store page opens; with it, a waze.com link with six-decimal coordinates
        // and navigate=yes opens.
        assertEquals(List.of("started https://play.google.com/store/apps/details?id=com.waze#Intent;launchFlags=0x10000000;end",
                "started https://waze.com/ul?ll=37.500000,-122.100000&navigate=yes#Intent;launchFlags=0x10000000;end"), lines("started"));
    }
}
