/*
 * Converts between Date values and compact digit strings. formatDate splits a date into calendar
 * fields, zero-pads them and joins them in a layout chosen by an int code. parseExpiryDate
 * reorders the first four characters of a string and parses them as a month and a two-digit year.
 * The static logger is reassigned on each parseExpiryDate call before it is used.
 */
package com.torbetix.wptmobile.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Date formatting and parsing helpers.
 */

public class DateUtils {
    
    
    /**
     * Assigned at the start of every parseExpiryDate call.
     */
    private static Logger logger;
    /**
     * Uses the default time zone through Calendar.getInstance; dateName must not be null, since
     * setTime reads it directly.
     */
    public static String formatDate(Date dateName, int type) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateName);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH)+1; // plus one -> month is 0 based
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // HOUR_OF_DAY is the 24-hour field, 0 to 23, so type 3 tells morning and afternoon apart.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        String sYear=Integer.toString(year);
        String sMonth=Integer.toString(month);
        String sDay =Integer.toString(day);
        String sHour=Integer.toString(hour);
        String sMin= Integer.toString(minute);
        String sSec = Integer.toString(second);
        // format with zero's to 4 digits
        for(int i=0;i<(4-sYear.length());i++){
            sYear="0".concat(sYear);
        }
        // format with zero's to 2 digits
        for(int i=0;i<(2-sMonth.length());i++){
            sMonth="0".concat(sMonth);
        }
        // format with zero's to 2 digits
        for(int i=0;i<(2-sDay.length());i++){
            sDay="0".concat(sDay);
        }
        // format with zero's to 2 digits
        for(int i=0;i<(2-sHour.length());i++){
            sHour="0".concat(sHour);
        }
        // format with zero's to 2 digits
        for(int i=0;i<(2-sMin.length());i++){
            sMin="0".concat(sMin);
        }
        // format with zero's to 2 digits
        for(int i=0;i<(2-sSec.length());i++){
            sSec="0".concat(sSec);
        }
        String yyMM_date=null;
        // Type codes: 0 is MMyy, 1 is yyMM, 2 is ddMMyyyy, 3 is HHmmss, 4 is yyMMdd and 5 is
        // dd/MM/yyyy; any other code matches no case and returns null. For a four-digit year the
        // two-digit forms keep its last two characters.
        switch (type) {
            case 0:
                yyMM_date=sMonth+sYear.substring(2, sYear.length());
                break;
            case 1:
                yyMM_date=sYear.substring(2, sYear.length())+sMonth;
                break;
            case 2:
                yyMM_date=sDay+sMonth+sYear;
                break;
            case 3:
                yyMM_date=sHour+sMin+sSec;
                break;
            case 4:
                yyMM_date=sYear.substring(2, sYear.length())+sMonth+sDay;
                break;
            case 5:
                yyMM_date=sDay+"/"+sMonth+"/"+sYear;
                break;

        }
        return yyMM_date;
    }

    public static Date parseExpiryDate(String dateStr) {

        logger = Logger.getLogger("SimpleDateFormat=>");
        logger.info("ENTERING=> getDateObj()");

        Date date = null;

        if (!CommonUtils.isBlank(dateStr)) {

            logger.debug("in getDateObj YYMMDD is not null");

            // The first two characters are moved after the next two, so "2512" becomes "1225",
            // which the MMyy pattern reads as month 12 of year 25. Strings shorter than four
            // characters make substring throw StringIndexOutOfBoundsException, outside the try, so
            // the caller receives it; characters after the fourth are ignored.
            String MMyy = dateStr.substring(0, 2);
            String YYYY = dateStr.substring(2, 4);

            YYYY += MMyy;

            try {

                // SimpleDateFormat is lenient by default, so a month of 13 rolls into the
                // following year instead of failing. The result is midnight on the first day of
                // that month in the default time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMyy");
                date = dateFormat.parse(YYYY);

                logger.debug("Returning date.");
                logger.info("EXITING=> getDateObj()");

            } catch (Exception exp) {
                logger.error("SimpleDateFormat ->getExpiryData : " + exp);
                logger.debug("Returning null.");
                logger.info("EXITING=> getDateObj()");

                // Unparseable text is logged and returned as null, the same result as blank input.
                return null;
            }
        } else {

            logger.debug("Returning null.");
            logger.info("EXITING=> getDateObj()");
            return null;

        }
        return date;

    }

 }
