/*
 * Orders users by numeric id, ascending.
 */
package com.dalvizo.components.sort;

import com.dalvizo.models.User;

import java.util.Comparator;

public class CRMSortByID implements Comparator<User> {
    @Override
    public int compare(User o1, User o2) {
        // Ids are parsed as integers, so "9" sorts before "10", unlike a string comparison.
        Integer s1 = Integer.valueOf(o1.getId());
        Integer s2 = Integer.valueOf(o2.getId());
        return s1.compareTo(s2);
    }

}
