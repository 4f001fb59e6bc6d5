/*
 * Orders report rows, held as string maps, by the integer stored under the "NUMBER" key,
 * ascending.
 */
package com.dalvizo.components.sort;

import java.util.Comparator;
import java.util.HashMap;

public class ReportSortById implements Comparator<HashMap<String,String>> {
    @Override
    public int compare(HashMap<String, String> t, HashMap<String, String> t1) {

        int num1 = Integer.parseInt(t.get("NUMBER"));
        int num2 = Integer.parseInt(t1.get("NUMBER"));

        // The sign of the difference gives the order: NUMBER 3 against 7 returns -4, so 3 comes
        // first.
        return num1-num2;
    }
}
