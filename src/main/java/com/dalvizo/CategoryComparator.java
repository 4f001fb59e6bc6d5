package com.dalvizo;

import com.dalvizo.models.api.Category;

import java.util.Comparator;

/**
 * Compares importance as a number, so 9 sorts before 10.
 */
public class CategoryComparator implements Comparator<Category> {

    @Override
    public int compare(Category c1, Category c2) {

        return Integer.compare(c1.getImportance(), c2.getImportance());
    }
}
