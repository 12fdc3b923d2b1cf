/*
 * Gives the shape that GsonCore.fromJson fills from a shadow delta, matching JSON keys to field
 * names. Every nested field stays null when its key is absent, and LPAWSIOTManager null-checks
 * each one before use. Renaming a field breaks that match.
 */
package com.zentalia.lpvr.iotlib.iot.model;

import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;

import java.util.List;

/**
 * A message on the device's shadow topic: {"state":{"desired":{...}}}.
 */
public class SubscribeTopicBean {
    /**
     * This is null when the message has no "state" key, and such a message is ignored.
     */
    private StateBean state;

    public StateBean getState() {
        return state;
    }

    public static class StateBean {
        private DesiredBean desired;

        public DesiredBean getDesired() {
            return desired;
        }

        public static class DesiredBean {
            /**
             * navigateValue is passed along only together with placeList, inside a NovemberBean.
             */
            private String navigateValue;
            private List<PlaceListBean> placeList;
            /**
             * selected is sent on by itself to onSelected.
             */
            private String selected;
            private List<ContactBean> contactList;
            /**
             * The destination from the desired state is handed to onLPAVSSetDestinationNotify.
             */
            private DestinationBean destination;

            public String getNavigateValue() {
                return navigateValue;
            }

            public List<PlaceListBean> getPlaceList() {
                return placeList;
            }

            public String getSelected() {
                return selected;
            }

            public List<ContactBean> getContactList() {
                return contactList;
            }

            public DestinationBean getDestination() {
                return destination;
            }

            /**
             * All fields of a place are kept as strings, so distance, duration and location come
             * through exactly as the server wrote them.
             */
            public static class PlaceListBean {
                private String placeId;
                private String placeName;
                private String placeAddress;
                private String placeLocation;
                private String distance;
                private String duration;

                public String getPlaceId() {
                    return placeId;
                }

                public String getPlaceName() {
                    return placeName;
                }

                public String getPlaceAddress() {
                    return placeAddress;
                }

                public String getPlaceLocation() {
                    return placeLocation;
                }

                public String getDistance() {
                    return distance;
                }

                public String getDuration() {
                    return duration;
                }
            }
        }
    }
}
