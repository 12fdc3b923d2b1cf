/*
 * Gson target for a destination: a name, two forms of address and a coordinate. The coordinate is
 * a nested object and may be null; its latitude and longitude are in degrees and read 0.0 when the
 * JSON lacks them.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * A Navigation destination.
 */
public class DestinationBean {
    private String name;
    private String singleLineDisplayAddress;
    private String multipleLineDisplayAddress;
    private CoordinateBean coordinate;

    public String getName() {
        return name;
    }

    public String getSingleLineDisplayAddress() {
        return singleLineDisplayAddress;
    }

    public String getMultipleLineDisplayAddress() {
        return multipleLineDisplayAddress;
    }

    public CoordinateBean getCoordinate() {
        return coordinate;
    }

    public static class CoordinateBean {
        private double latitudeInDegrees;
        private double longitudeInDegrees;

        public double getLatitudeInDegrees() {
            return latitudeInDegrees;
        }

        public double getLongitudeInDegrees() {
            return longitudeInDegrees;
        }
    }
}
