/*
 * Pairs a province name with a list of City objects; with no constructor both start null, and
 * getCityList returns the stored list itself, so caller edits change it.
 */
package com.android.dk.simple.bean;

import java.util.ArrayList;

public class Province {

    private String name;

    private ArrayList<City> cityList;


    public ArrayList<City> getCityList() {
        return cityList;
    }

    public String getName() {
        return name;
    }

    public void setCityList(ArrayList<City> cityList) {
        this.cityList = cityList;
    }

    public void setName(String name) {
        this.name = name;
    }
}
