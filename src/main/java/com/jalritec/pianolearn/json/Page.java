/*
 * Declares an empty public class with no fields or methods.
 */
package com.jalritec.pianolearn.json;

public class Page {
}
