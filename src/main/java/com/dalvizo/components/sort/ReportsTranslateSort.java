package com.dalvizo.components.sort;

import com.dalvizo.models.Reports;

import java.util.Comparator;

public class ReportsTranslateSort implements Comparator<Reports.Translate> {

    @Override
    public int compare(Reports.Translate t, Reports.Translate t1) {
        // Priorities are compared as text, so "10" sorts before "9".
        String  num1 = String.valueOf(t.getPriority());
        String num2 = String.valueOf(t1.getPriority());

        return num1.compareTo(num2);
    }
}
