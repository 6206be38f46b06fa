/*
 * Common base so the manager can call any format's parser the same way.
 */
package com.alrivel.fnmp4parser.gpsparser;

import java.util.ArrayList;

public abstract class FNGpsParser {
    public abstract ArrayList getGpsData();
}
