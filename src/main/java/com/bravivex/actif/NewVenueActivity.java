/*
 * Declares NewVenueActivity as an empty class with no fields or methods.
 */
package com.bravivex.actif;

public class NewVenueActivity {
}
