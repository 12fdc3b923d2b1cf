/*
 * Weather template with the current weather, its description and icon, the day's high and low, and
 * a forecast list. The description key is read by getCurrentWeatherDesc, and the weatherForecast
 * key by getForecastArray.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import java.util.List;

public class LPAVSWeatherTemplate extends LPAVSMessage {
    private String currentWeather;
    private String description;
    private ImageBean currentWeatherIcon;
    private TemperatureBean highTemperature;
    private TemperatureBean lowTemperature;
    private List<LPAVSWeatherForecast> weatherForecast;

    public String getCurrentWeather() {
        return currentWeather;
    }

    public String getCurrentWeatherDesc() {
        return description;
    }

    public ImageBean getCurrentWeatherIcon() {
        return currentWeatherIcon;
    }

    /**
     * Temperatures arrive as objects; only their value is kept, and a missing object gives null.
     */
    public String getHighTemperature() {
        return highTemperature == null ? null : highTemperature.value;
    }

    public String getLowTemperature() {
        return lowTemperature == null ? null : lowTemperature.value;
    }

    public List<LPAVSWeatherForecast> getForecastArray() {
        return weatherForecast;
    }

    static class TemperatureBean {
        String value;
    }
}
