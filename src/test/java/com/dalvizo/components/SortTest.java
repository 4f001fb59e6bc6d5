/*
 * Plain JUnit tests, with no Android runtime, of the comparators that order team members, report
 * rows and columns, offices and categories. Each test builds bare model objects, sorts them with
 * sorted, and checks the resulting order.
 */
package com.dalvizo.components;

import com.dalvizo.CategoryComparator;
import com.dalvizo.components.sort.CRMSortByBirthday;
import com.dalvizo.components.sort.CRMSortByID;
import com.dalvizo.components.sort.CRMSortByLastName;
import com.dalvizo.components.sort.CategorySort;
import com.dalvizo.components.sort.ReportSortById;
import com.dalvizo.components.sort.ReportsTranslateSort;
import com.dalvizo.components.sort.SalesSortByDistance;
import com.dalvizo.models.Reports;
import com.dalvizo.models.SalesPoint;
import com.dalvizo.models.User;
import com.dalvizo.models.api.Category;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The orders the screens show: team members, report rows and columns, offices and categories.
 */
public class SortTest {

    /**
     * Sets only the fields the team comparators read.
     */
    private static User member(int id, String lastName, String birthday) {
        User user = new User();
        user.setId(id);
        user.setLastName(lastName);
        user.setBirthday(birthday);
        return user;
    }

    /**
     * Sorts a new ArrayList, so the varargs array is left as passed. Collections.sort is stable,
     * so equal items keep their given order.
     */
    private static <T> List<T> sorted(Comparator<T> order, T... items) {
        List<T> list = new ArrayList<>(Arrays.asList(items));
        Collections.sort(list, order);
        return list;
    }

    @Test
    public void teamSortsByNumberLastNameAndBirthday() {
        User a = member(1000010, "berg", "30.01");
        User b = member(1000002, "Adler", "05.11");
        User c = member(1000003, "Zole", "17.03");
        // By number the order is 1000002, 1000003, 1000010.
        assertEquals(Arrays.asList(b, c, a), sorted(new CRMSortByID(), a, b, c));
        // The lowercase name lands between the capitalized ones, so case is ignored; a plain
        // String comparison would put it last.
        assertEquals(Arrays.asList(b, a, c), sorted(new CRMSortByLastName(), a, b, c));
        // Birthdays order by month and then day (01, 03, 11). A plain string comparison would put
        // "05.11" first.
        assertEquals(Arrays.asList(a, c, b), sorted(new CRMSortByBirthday(), a, b, c));
    }

    @Test
    public void reportRowsSortByNumberAndColumnsByPriorityText() {
        HashMap<String, String> nine = new HashMap<>();
        nine.put("NUMBER", "9");
        HashMap<String, String> ten = new HashMap<>();
        ten.put("NUMBER", "10");
        // "9" before "10" shows a numeric comparison; as strings, "10" would come first.
        assertEquals(Arrays.asList(nine, ten), sorted(new ReportSortById(), ten, nine));

        Reports.Translate first = new Reports.Translate();
        first.setPriority(1);
        Reports.Translate second = new Reports.Translate();
        second.setPriority(2);
        assertEquals(Arrays.asList(first, second), sorted(new ReportsTranslateSort(), second, first));
    }

    @Test
    public void officesSortNearestFirst() throws Exception {
        SalesPoint far = new SalesPoint();
        far.setDistance(250000);
        SalesPoint near = new SalesPoint();
        near.setDistance(800.5);
        // Distance is a double, so 800.5 sorts before 250000.
        assertEquals(Arrays.asList(near, far), sorted(new SalesSortByDistance(), far, near));
    }

    @Test
    public void categoriesSortBySortValueAndByImportance() {
        Category two = new Category(null);
        two.setSort(2);
        Category ten = new Category(null);
        ten.setSort(10);
        // The sort values compare as numbers, 2 before 10.
        assertEquals(Arrays.asList(two, ten), sorted(new CategorySort(), ten, two));

        Category promo = new Category(null);
        promo.setCId(0);
        Category all = new Category(null);
        all.setCId(10);
        Category popular = new Category(null);
        popular.setCId(15);
        // Ids 10, 0, 15 come out in that order, which is neither ascending nor descending.
        assertEquals(Arrays.asList(all, promo, popular), sorted(new CategoryComparator(), popular, promo, all));
    }
}
