/*
 * One forecast day for the weather template: date, day, high and low temperatures as strings, and
 * an image, each filled from the JSON key of the same name.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

public class LPAVSWeatherForecast {
    private String date;
    private String day;
    private String highTemperature;
    private String lowTemperature;
    private ImageBean image;

    public String getDate() {
        return date;
    }

    public String getDay() {
        return day;
    }

    public String getHighTemperature() {
        return highTemperature;
    }

    public String getLowTemperature() {
        return lowTemperature;
    }

    public ImageBean getImage() {
        return image;
    }
}
