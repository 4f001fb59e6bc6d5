/*
 * Orders users by day and month of birth; the birth year plays no part.
 */
package com.dalvizo.components.sort;

import com.dalvizo.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class CRMSortByBirthday implements Comparator<User> {
    @Override
    public int compare(User  o1, User  o2) {
        // The pattern holds only day and month, so both parsed dates share one year and "05.03"
        // sorts before "01.12".
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM");
        Date  resultDate;
        Date  resultDate2;

        // Both dates start as the current time, and if parsing throws, any date not yet parsed
        // keeps that value.
        resultDate = new Date ();
        resultDate2 = new Date ();
        try {
            resultDate = sdf.parse(o1.getBirthday());
            resultDate2 = sdf.parse(o2.getBirthday());
        } catch (ParseException e) {
        }
        return resultDate.compareTo(resultDate2);
    }

}
