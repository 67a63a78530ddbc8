package com.yw.gps.model;

/** A device's location. */
public class Location {
}
