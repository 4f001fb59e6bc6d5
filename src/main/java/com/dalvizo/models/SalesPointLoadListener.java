/*
 * Callbacks for loading sales points: one point, a full list, or a failure.
 */
package com.dalvizo.models;

import java.util.ArrayList;

public interface SalesPointLoadListener {
    void loadPoint(SalesPoint salesPoint);

    void success(ArrayList<SalesPoint> salesPoints);

    void error();
}
