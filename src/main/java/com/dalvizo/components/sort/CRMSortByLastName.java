/*
 * Orders users alphabetically by last name, ignoring case.
 */
package com.dalvizo.components.sort;

import com.dalvizo.models.User;

import java.util.Comparator;

public class CRMSortByLastName implements Comparator<User> {
    @Override
    public int compare(User  o1, User  o2) {
        String s1 = o1.getLastName();
        String s2 = o2.getLastName();
        // Case is ignored, so "smith" and "Smith" compare as equal.
        return s1.compareToIgnoreCase(s2);
    }
}
