/*
 * Orders sales points by distance, nearest first.
 */
package com.dalvizo.components.sort;

import com.dalvizo.models.SalesPoint;

import java.util.Comparator;

public class SalesSortByDistance implements Comparator<SalesPoint> {
    @Override
    public int compare(SalesPoint salesPoint, SalesPoint salesPoint1) {
        // Distances are compared as doubles, so 2.5 sorts before 10.0.
        Double dist1 = Double.valueOf(salesPoint.getDistance());
        Double dist2 = Double.valueOf(salesPoint1.getDistance());
        return dist1.compareTo(dist2);
    }
}
