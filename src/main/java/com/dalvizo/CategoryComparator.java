package com.dalvizo;

import com.dalvizo.models.api.Category;

import java.util.Comparator;

/**
 * Compares importance as decimal text, so 10 sorts before 9.
 */
public class CategoryComparator implements Comparator<Category> {

    @Override
    public int compare(Category c1, Category c2) {

        String osPriority1=String.valueOf(c1.getImportance());
        String osPriority2=String.valueOf(c2.getImportance());

        return osPriority1.compareTo(osPriority2);
    }
}
