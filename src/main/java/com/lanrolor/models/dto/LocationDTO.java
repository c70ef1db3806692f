package com.lanrolor.models.dto;

/**
 * A GPS position as sent with an interview.
 */
public class LocationDTO {
    public double latitude;
    public double longitude;

    /**
     * Both values are stored as given; no range is checked here.
     */
    public LocationDTO(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
