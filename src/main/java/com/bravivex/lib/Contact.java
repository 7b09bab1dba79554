/*
 * Plain holder for one dated row keyed by an area code, with an id and seven time strings stored
 * as given.
 */
package com.bravivex.lib;

public class Contact {
    public
    String _area_code, _imsak,
            _subuh, _syuruk,
            _zohor, _asar,
            _maghrib,
            _isyak;
    /**
     * Package-private, unlike the public fields around it; outside code reads and writes it
     * through getID and setID.
     */
    int _id;

    public
    int _day,
            _month,
            _year;

    // Empty constructor
    public Contact() {

    }

    // constructor
    public Contact(int id, String area_code, int day, int month, int year, String imsak,
                   String subuh, String syuruk,
                   String zohor, String asar,
                   String maghrib, String isyak) {
        // Nothing is checked: day, month, year and the strings are stored exactly as passed.
        this._id = id;
        this._area_code = area_code;
        this._day = day;
        this._month = month;
        this._year = year;
        this._imsak = imsak;
        this._subuh = subuh;
        this._syuruk = syuruk;
        this._zohor = zohor;
        this._asar = asar;
        this._maghrib = maghrib;
        this._isyak = isyak;
    }

    // getting ID
    public int getID() {
        return this._id;
    }

    // setting id
    public void setID(int id) {
        this._id = id;
    }

    // getting area code
    public String getAreaCode() {
        return this._area_code;
    }
}
