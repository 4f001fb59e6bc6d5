/*
 * Orders categories by their sort value, in ascending numeric order.
 */
package com.dalvizo.components.sort;

import com.dalvizo.models.api.Category;

import java.util.Comparator;

public class CategorySort implements Comparator<Category>{

    @Override
    public int compare(Category category, Category t1) {
        // Values are compared as integers, so a sort value of 2 comes before 10.
        Integer sort1 = Integer.valueOf(category.getSort());
        Integer sort2 = Integer.valueOf(t1.getSort());
        return sort1.compareTo(sort2);
    }
}
