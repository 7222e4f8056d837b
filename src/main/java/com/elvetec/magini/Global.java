/*
 * Holds one Album in a static field shared across the app process.
 */
package com.elvetec.magini;

import com.elvetec.magini.models.Album;

public class Global {
    public static Album album;
}
