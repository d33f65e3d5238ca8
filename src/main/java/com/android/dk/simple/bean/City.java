/*
 * Plain bean holding one city name, read and written through its accessors.
 */
package com.android.dk.simple.bean;

public class City {
    private String name;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
