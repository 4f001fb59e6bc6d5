package com.dalvizo.components.sort;

import com.dalvizo.models.Reports;

import java.util.Comparator;

public class ReportsTranslateSort implements Comparator<Reports.Translate> {

    @Override
    public int compare(Reports.Translate t, Reports.Translate t1) {
        // Priorities are compared as numbers, so 9 sorts before 10.
        return Integer.compare(t.getPriority(), t1.getPriority());
    }
}
