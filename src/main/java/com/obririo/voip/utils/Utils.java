/*
 * Static helpers used across the app: formatting call durations and timestamps as relative labels,
 * pulling a route alias and a call number out of SIP-style response text, cleaning phone numbers,
 * formatting money amounts with a currency code, and deciding whether a price is chargeable. They
 * also parse key=value call details and comma-separated call rates, read a contact's vCard, and
 * read or write the clipboard on old and new Android API levels. The methods have no required call
 * order; the only shared state is the static formatters and patterns built at class load. Money
 * formatting goes through getLocalizedMoneyString(double, String), which falls back to the
 * unsupported-currency formatter and finally to a plain amount-plus-code string. The remaining
 * helpers print cursors and intents to standard output, join arrays, and pick the newer of two
 * locations.
 */
package com.obririo.voip.utils;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;

import com.obririo.voip.utils.logging.PtLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils
{
	/**
	 * Log tag passed to every PtLog call in this class.
	 */
	private static String TAG = "voip/Utils";

	/**
	 * Last-resort money layout: the amount with two decimals followed directly by the currency
	 * code, e.g. 3.5 and USD give 3.50USD in a locale that uses a dot.
	 */
	private static final String DEFAULT_BALANCE_STR_FORMAT = "%.2f%s";
	private static final String YESTERDAY_DAY_TEMPLATE = "Yesterday, %s";
	private static final String LAST_HOUR_TEMPLATE = "%s minute ago";
	private static final String LAST_HOUR_TEMPLATE_PLURAL = "%s minutes ago";
	/**
	 * Zero-padded minutes and seconds, so 65 seconds renders as 01:05.
	 */
	private static final String TIME_PERIOD_TEMPLATE = "%02d:%02d";
	
	// PRIVATE CONSTANT
	private static final int SECONDS_IN_MINUTE = 60;
	private static final int SECONDS_IN_HOUR = 60 * SECONDS_IN_MINUTE;
	private static final int SECONDS_IN_DAY = 24 * SECONDS_IN_HOUR;
	/**
	 * Years here are fixed 365-day blocks counted from the epoch, used only to tell whether two
	 * timestamps fall in the same block.
	 */
	private static final int SECONDS_IN_YEAR = 365 * SECONDS_IN_DAY;
	
	// PRIVATE CONSTANT
	private static final String PARTS_SEPARATOR = ";";
	/**
	 * Used by parseCallDetails: the text is split into pairs on ';' and each pair is split on its
	 * first '='.
	 */
	private static final String KEY_VALUE_SEPARATOR = "=";
	
	// Current date templates
	private final static DateFormat THIS_DAY_TEMPLATE = DateFormat.getTimeInstance(DateFormat.SHORT);
	
	// Date templates
	private final static DateFormat LAST_5_DAYS_TEMPLATE = new SimpleDateFormat("EEEE, ");
	
	// Date templates
	private final static DateFormat LONG_AGO_THIS_YEAR_FORMAT = new SimpleDateFormat("MMM, dd");
	// Date templates
	private final static DateFormat LONG_AGO_LAST_YEAR_FORMAT = new SimpleDateFormat("MMM, dd yyyy");
	
	// Format time period in seconds to MM:SS string.
	public static String timePeriodToString(long timePeriodInSec)
	{
		// Whole hours are discarded before the split into minutes and seconds, e.g. 3725 s becomes
		// 125 s and prints 02:05, so durations of an hour or more wrap around.
		long timePeriod = timePeriodInSec % SECONDS_IN_HOUR;
		long minutes = timePeriod / SECONDS_IN_MINUTE;
		long seconds = timePeriod % SECONDS_IN_MINUTE;

		return String.format(TIME_PERIOD_TEMPLATE, minutes, seconds);
	}
	
	// Format UTC date to relative UI friendly string
	public static String getRelativeDateString(long date)
	{
		// Picks one of five label styles by how far date (milliseconds since the epoch) lies
		// before now; a date in the future is clamped to now, so it reads as 0 minutes ago.
		long now = System.currentTimeMillis();
		
		if (date > now) // if date is later than now then use now
		{
			date = now;
		}
		
		Date currentDate = new Date(date);
		
		// Day buckets are whole UTC days since the epoch, so today and yesterday are decided at
		// UTC midnight, while the text itself is formatted in the default time zone.
		long dateInSec = date / 1000;
		long nowInSec = now / 1000;
		
		long dateDays = dateInSec / SECONDS_IN_DAY;
		long nowDays = nowInSec / SECONDS_IN_DAY;
		
		long dateYears = dateInSec / SECONDS_IN_YEAR;
		long nowYears = nowInSec / SECONDS_IN_YEAR;
		
		String result;
		// Same UTC day: under an hour ago gives a minute count, e.g. 150 s ago gives '2 minutes
		// ago'; otherwise only the short time is shown.
		if (dateDays == nowDays)
		{
			// date is in range of last hour
			if ((nowInSec - dateInSec) < SECONDS_IN_HOUR)
			{
				result = getDateStringForLastHour(nowInSec - dateInSec);
			}
			else // rest of current day
			{
				result = getDateStringForToday(currentDate);
			}
		}
		else if ((nowDays - dateDays) == 1) // date is in range of yesterday calls
		{
			result = getDateStringForYesterday(currentDate);
		}
		else if ((nowDays - dateDays) <= 5) // date is in range of last 5 days calls
		{
			// Two to five day buckets back: the weekday name, a comma and the short time.
			result = getDateStringForLast5Days(currentDate);
		}
		else if (nowYears == dateYears) // date is in range of long ago this year calls
		{
			// Older than five days but in the same 365-day block gives month and day; anything
			// further back also shows the year.
			result = getDateStringForLongAgoThisYear(currentDate);
		}
		else // date is in range of long ago last year calls
		{
			 result = getDateStringFromLongAgoPrevYear(currentDate);
		}
		
		return result;
		
	}
	
	private static String getDateStringForLastHour(long diffInSec)
	{
		// Minutes are truncated: 119 s gives '1 minute ago', and under 60 s gives '0 minutes ago',
		// because only exactly 1 takes the singular.
		return  diffInSec / SECONDS_IN_MINUTE == 1 ? 
				String.format(LAST_HOUR_TEMPLATE, diffInSec / SECONDS_IN_MINUTE) : 
					String.format(LAST_HOUR_TEMPLATE_PLURAL, diffInSec / SECONDS_IN_MINUTE);
	}
	
	private static String getDateStringForToday(Date currentDate)
	{
		return THIS_DAY_TEMPLATE.format(currentDate);
	}
	
	private static String getDateStringForYesterday(Date currentDate)
	{
		return String.format(YESTERDAY_DAY_TEMPLATE, THIS_DAY_TEMPLATE.format(currentDate));
	} 
	
	private static String getDateStringForLast5Days(Date currentDate)
	{
		// The weekday pattern already ends with ", ", so plain concatenation gives the weekday, a
		// comma, then the time.
		return LAST_5_DAYS_TEMPLATE.format(currentDate) + THIS_DAY_TEMPLATE.format(currentDate);
	}
	
	private static String getDateStringForLongAgoThisYear(Date currentDate)
	{
		return LONG_AGO_THIS_YEAR_FORMAT.format(currentDate);
	}
	
	private static String getDateStringFromLongAgoPrevYear(Date currentDate)
	{
		return LONG_AGO_LAST_YEAR_FORMAT.format(currentDate);
	}
	
	/**
	 * A float literal widened to double, so the threshold sits a hair above 0.0001; a price of
	 * exactly 0.0001 is treated as free by both price checks below.
	 */
	public final static double PRICE_BOTTOM_THRESHOLD = 0.0001f;
	public static final long FAR_FUTURE = 1893456000000L; // January 1, 2030 (UTC)
	
	/**
	 * Only the first run of digits after 'routealias=' is matched, and the match is
	 * case-sensitive.
	 */
	private static final Pattern ROUT_ALIAS_LINE = Pattern.compile("routealias=[0-9]+");
	/**
	 * Greedy: the match runs from an optional '<' through 'sip:' to the end of the line, so
	 * trailing parameters are included.
	 */
	private static final Pattern SIP_LINE = Pattern.compile("<?sip:.*>?");
	
	private static final String ITEM_TEMPLATE = " | %s = '%s' | ";
	
	/**
	 * Column order matters: getVcardDataForContact reads index 0 as the display name and index 1
	 * as the lookup key.
	 */
	private static final String[] PROJECTION = new String[]{
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.Contacts.LOOKUP_KEY,
	};
	
	public static String extractRouteAlias(String encodedResponse)
	{
		String routeAlias = null;
		
	    if (encodedResponse != null)
	    {
	        Matcher m = ROUT_ALIAS_LINE.matcher(encodedResponse);
	        if (m.find())
	        {
	            // Takes the text after '='; the pattern guarantees at least one digit there, e.g.
	            // 'x;routealias=42;y' gives '42'. Null input or no match returns null.
	            routeAlias = m.group().split("=")[1];
	        }
	    }
	
		return routeAlias;
	}
	
	public static String extractCallNumber(String encodedResponse)
	{
		String callNumber = null;
		
		if (encodedResponse != null)
	    {
	        Matcher m = SIP_LINE.matcher(encodedResponse);
            if (m.find())
            {
                String sipStr = m.group();
                
                // Splits the match on ';', ':' and '@' and keeps the second piece, e.g.
                // '<sip:15551234@host;tag=1>' gives '<sip', '15551234', 'host', 'tag=1>' and so
                // '15551234'.
                String[] parts = sipStr.split("[;:@]");
                if (parts.length >= 2)
                {
                    callNumber = parts[1];
                }
            }
	    }
	
		return callNumber;
	}
	
	// removes spaces, dashes and parentheses
	public static String normalizePhoneNumber(String origNumber)
	{
		// Only the ASCII space, '-', '(' and ')' are removed; '+', dots and other whitespace stay,
		// e.g. '+1 (555) 123-4567' gives '+15551234567'.
		return origNumber == null ? null : origNumber.replaceAll("[ \\-\\(\\)]", "");
	}

    /**
     * Rewrites the passed array in place and returns that same array; a null element stays null,
     * and a null array throws NullPointerException.
     */
    public static String[] normalizePhoneNumbers(String[] orig) {
        for (int i = 0; i < orig.length; ++i) {
            orig[i] = normalizePhoneNumber(orig[i]);
        }
        return orig;
    }
	
	public static boolean isSupportedCurrencyCode(String currencyCode)
	{
	    boolean retval = false;
	    if (currencyCode != null)
	    {
    	    try
    	    {
    	        // Currency.getInstance throws IllegalArgumentException for codes that are not ISO
    	        // 4217, which is turned into false.
    	        Currency.getInstance(currencyCode);
    	        retval = true;
    	    }
    	    catch(IllegalArgumentException e)
    	    {}
	    }
	    
	    return retval;
	}
	
    /**
     * Returns an empty string when either argument is null; a value that is not a number is logged
     * and its NumberFormatException is rethrown to the caller.
     */
    public static String getLocalizedMoneyString(String valueSt, String currencyCode)
	{
	    String retval = "";
		if ((valueSt != null) && (currencyCode != null))
	    {
            double balance;
            
            try
            {
                balance = Double.parseDouble(valueSt);
            }
            catch(NumberFormatException nfe)
            {
                PtLog.errorf(TAG, "NumberFormatException for the following value: '%s'", valueSt);
                throw nfe;
            }
		    
		    retval = getLocalizedMoneyString(balance, currencyCode);
	    }
	    
	    return retval;
	}
    
    /**
     * if fail to parse Double then return Double.NaN
     */
    public static double parseDoubleNoThrow(String doubleString)
    {
        // Only NumberFormatException is caught; Double.parseDouble throws NullPointerException for
        // null, and that propagates.
        double result;
        try
        {
            result = Double.parseDouble(doubleString);
        }
        catch (NumberFormatException nfe)
        {
            result = Double.NaN;
            PtLog.errorf(TAG, "Failed to Double.parseDouble the following value: '%s'", doubleString);
        }
        return result;
    }
    
	public static String getLocalizedMoneyString(double value, String currencyCodeOrNull)
	{
		String retval;

        try
        {
            // A null code means USD. An ISO code uses the default locale's currency layout, any
            // other code goes to the unsupported-currency formatter, and any Throwable falls back
            // to DEFAULT_BALANCE_STR_FORMAT.
            String currencyCode = currencyCodeOrNull == null ? "USD" : currencyCodeOrNull;
            
            if (!isSupportedCurrencyCode(currencyCode))
            {
                retval = getLocalizedMoneyStringForUnsupportedCurrency(value, currencyCode);
            }
            else
            {
                NumberFormat format = NumberFormat.getCurrencyInstance();
                format.setCurrency(Currency.getInstance(currencyCode));
                retval = format.format(value);
            }
        }
        catch (Throwable e)
        {
            PtLog.error(TAG, "Failed to get localized money string", e);
            retval = String.format(DEFAULT_BALANCE_STR_FORMAT, value, currencyCodeOrNull == null ? "USD" : currencyCodeOrNull);
        }
		return retval;
	}
	
	/**
	 * Like getLocalizedMoneyString(String, String), but any balance below PRICE_BOTTOM_THRESHOLD,
	 * including zero and negatives, returns defaultValueString unchanged, e.g. '0.00005' gives the
	 * caller's default.
	 */
	public static String getLocalizedMoneyStringForPotentiallyFreeCalls(String valueSt, String currencyCode, String defaultValueString)
	{
        String retval = "";
        
		if ((valueSt != null) && (currencyCode != null))
        {
            double balance;
            
            try
            {
                balance = Double.parseDouble(valueSt);
            }
            catch(NumberFormatException nfe)
            {
                PtLog.errorf(TAG, "NumberFormatException for the following value: '%s'", valueSt);
                throw nfe;
            }
            
            if (balance < PRICE_BOTTOM_THRESHOLD)
            {
                retval = defaultValueString;
            }
            else
            {
                retval = getLocalizedMoneyString(balance, currencyCode);
            }
        }
        return retval;
	}
	
	public static String getLocalizedMoneyStringForUnsupportedCurrency(double value, String currencyCode)
	{
		String retval;
		try
		{
		    // Starts from the default locale's currency layout and replaces only the symbol with
		    // the raw code, so an unknown code still appears where the locale places its symbol.
		    DecimalFormat decimalFormat = (DecimalFormat)DecimalFormat.getCurrencyInstance(); 
            DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();

            // we have to set the desired currency symbol
            symbols.setCurrencySymbol(currencyCode);

            decimalFormat.setDecimalFormatSymbols(symbols);          
            retval = decimalFormat.format(value);
		}
		catch (Throwable e)
		{
		    PtLog.error(TAG, "Failed to get localized money string", e);
			// On any failure the plain layout is used, e.g. 2 and 'ABC' give '2.00ABC' in a locale
			// that uses a dot.
			retval = String.format(DEFAULT_BALANCE_STR_FORMAT, value, currencyCode);
		}
		
		return retval;
	}
	
	public static boolean isChargeablePrice(String priceStr)
	{
	    double price = parseDoubleNoThrow(priceStr);
	    // A string that fails to parse yields NaN and so false; otherwise the price must be
	    // strictly above the threshold, so '0' and '0.0001' are not chargeable and '0.01' is.
	    return !Double.isNaN(price) && price > PRICE_BOTTOM_THRESHOLD;
	}
	
	/**
	 * Clean phone number which should be in format like +1(***)-***-**** where
	 * '(', ')' and '-' are optional, so in general '+' '-' '(' and ')' symbols
	 * are removed, letters (A to Z) are replaced by digits, other symbols are removed.
	 * For example for input "+(jhda)!" output would be "+5432"
	 */
	public static String getCleanedPhoneNumber(String rawNumber)
	{
	    // Null stays null, and blank input comes back as the empty trimmed string; otherwise only
	    // a leading '+', digits, '*' and '#' are kept, with letters mapped by the phone keypad.
	    String retval = null;
	    
	    if (rawNumber != null)
	    {
	        String trimmed = rawNumber.trim();
	        retval = trimmed;
	        if (trimmed.length() != 0)
	        {
	            // get item for each non matching digit symbol
	            StringBuilder result = new StringBuilder();
	            
	            // Only a '+' in the first position survives; any later '+' is dropped with the
	            // other symbols.
	            if (trimmed.charAt(0) == '+')
	            {
	                result.append('+');
	                trimmed = trimmed.substring(1);
	            }
	            
	            // Upper-casing with Locale.ROOT lets lowercase letters reach the A-Z ranges below
	            // without locale-specific case rules, e.g. '1-800-flowers' gives '18003569377'.
	            char[] rawArr = trimmed.toUpperCase(Locale.ROOT).toCharArray();
	            for (char ch : rawArr)
	            {
	                // Character.isDigit also accepts non-ASCII digits, which are copied unchanged.
	                // A character is either kept here or mapped below, never both, since digits,
	                // '*' and '#' lie outside A-Z.
	                if (Character.isDigit(ch) || ch == '*' || ch == '#')
	                {
	                    result.append(ch);
	                }

	                // replace letters by related digits
	                if (ch >= 'A' && ch <= 'C')
                    {
	                    result.append('2');
                    }
                    else if (ch >= 'D' && ch <= 'F')
                    {
                        result.append('3');
                    }
                    else if (ch >= 'G' && ch <= 'I')
                    {
                        result.append('4');
                    }
                    else if (ch >= 'J' && ch <= 'L')
                    {
                        result.append('5');
                    }
                    else if (ch >= 'M' && ch <= 'O')
                    {
                        result.append('6');
                    }
                    else if (ch >= 'P' && ch <= 'S')
                    {
                        result.append('7');
                    }
                    else if (ch >= 'T' && ch <= 'V')
                    {
                        result.append('8');
                    }
                    else if (ch >= 'W' && ch <= 'Z')
                    {
                        result.append('9');
                    }
	            }
	            
	            retval = result.toString();
	        }
	    }
	    
	    return retval;
	}
	
	/**
	 * E.g. 'a=1;b=x=y;c' gives a→1 and b→x=y, and 'c' is skipped. A repeated key keeps its last
	 * value, 'k=' maps k to the empty string, and null input throws NullPointerException.
	 */
	public static Map<String, String> parseCallDetails(final String callDetails)
	{
		Map<String, String> result = new HashMap<String, String>();
		
		String[] pairs = callDetails.split(PARTS_SEPARATOR);
		
		for (String pair : pairs)
		{
			int separatorIdx = pair.indexOf(KEY_VALUE_SEPARATOR);
			if (separatorIdx == -1)
			{
				continue;
			}
			
			String key = pair.substring(0, separatorIdx);
			String value = pair.substring(separatorIdx + 1);
			
			result.put(key, value);
		}
		
		return result;
	}

    /**
     * Any type other than the three handled, such as the SIP type, comes back as 'UNKNOWN_TYPE: '
     * followed by the number.
     */
    public static String phoneTypeToStr(int phoneType)
    {
        String result;
        switch (phoneType)
        {
        case TelephonyManager.PHONE_TYPE_NONE:
            result = "PHONE_TYPE_NONE";
            break;
        case TelephonyManager.PHONE_TYPE_GSM:
            result = "PHONE_TYPE_GSM";
            break;
        case TelephonyManager.PHONE_TYPE_CDMA:
            result = "PHONE_TYPE_CDMA";
            break;
        default:
            result = "UNKNOWN_TYPE: " + phoneType;
        }

        return result;
    }
    
    /**
     * Looks up the contact's display name and lookup key, then reads the whole vCard stream for
     * that key. Returns null when lookupUri is null, the query has no rows, the vCard is empty or
     * reading fails; the cursor is closed on every path after the query.
     */
    public static Pair<String, byte[]> getVcardDataForContact(Context context, Uri lookupUri)
    {
        Pair<String, byte[]> result = null;
        if (lookupUri != null)
        {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(lookupUri, PROJECTION, null, null, null);
            try
            {
                // read name and lookup key from the first row
                if (cursor.moveToFirst())
                {
                    String name = cursor.getString(0);
                    String lookupKey = cursor.getString(1);

                    Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                    FileInputStream fis = null;
                    try
                    {
                        // get InputStream and read the vCard data
                        AssetFileDescriptor fd =
                            context.getContentResolver().openAssetFileDescriptor(vcardUri, "r");
                        fis = fd.createInputStream();
                        // The stream is read to its end, whatever length the descriptor declares.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int count;
                        while ((count = fis.read(buf)) != -1)
                        {
                            bos.write(buf, 0, count);
                        }
                        // An empty vCard leaves result null rather than pairing the name with zero
                        // bytes.
                        if (bos.size() > 0)
                        {
                            result = new Pair<String, byte[]>(name, bos.toByteArray());
                        }
                    }
                    catch (IOException e)
                    {
                        PtLog.wtf(TAG, e);
                    }
                    finally
                    {
                        if (fis != null)
                        {
                            try
                            {
                                fis.close();
                            }
                            catch (IOException ioe)
                            {
                                PtLog.wtf(TAG, ioe);
                            }
                        }
                    }
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return result;
    }
    
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static void copyTextToClipboard(Context context, String label, String text)
    {
        // Below Honeycomb (API 11) only the older text clipboard exists, and it takes no label, so
        // label is used only on newer devices.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            android.text.ClipboardManager clipboard =
                (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }
        else
        {
            android.content.ClipboardManager clipboard = 
                (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);
        }   
    }
    
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static String getTextFromClipboard(Context context)
    {
        // Never returns null: an empty clipboard gives the empty string on both API paths.
        String result;
        
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            ClipboardManager clipboard =
                (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence text = clipboard.getText();
            result = text == null ? "" : text.toString();
        }
        else
        {
            android.content.ClipboardManager clipboard = 
                (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            
            // Reads plain text through the deprecated getText rather than through the primary
            // clip's items.
            CharSequence text = clipboard.getText();
            result = text == null ? "" : text.toString();
        }
        
        return result;
    }
    
    /**
     * @return array of 3 strings containing full country name, float callRate, currencyCode,
     *         or null if the input is not valid
     */
    public static String[] parseCallRate(String callRateStr)
    {
        // Accepts exactly three comma-separated fields, e.g. 'France,0.05,EUR'; the rate is only
        // checked as a float, and the original strings are returned. Anything else yields null.
        String[] result = null;
        if (!Strings.isEmpty(callRateStr))
        {
            // String.split drops trailing empty fields, so 'France,0.05,' has only two parts and
            // is rejected.
            String[] separated = callRateStr.split(",");
            if (separated.length == 3)
            {
                if (!Strings.isEmpty(separated[0]))
                {
                    try
                    {
                        // Parsed only to validate. Float.parseFloat trims whitespace, but the
                        // currency check does not, so 'France, 0.05, EUR' passes here yet fails on
                        // ' EUR'.
                        Float.parseFloat(separated[1]);
                    }
                    catch (NumberFormatException nfe)
                    {
                        return null;
                    }
                    
                    try
                    {
                        // Currency.getInstance throws for a code it does not know; the exception
                        // is swallowed and result stays null.
                        Currency instance = Currency.getInstance(separated[2]);
                        if (instance != null)
                        {
                            result = separated;
                        }
                    }
                    catch (Exception ex)
                    {}
                }
            }
        }
        return result;
    }
	
    public static void printCursorContents(Cursor cursor)
    {
        System.out.println("==============CURSOR CONTENTS================");
        // Iterates from the cursor's current position, so rows before it are skipped, and leaves
        // the cursor past the last row.
        while (cursor.moveToNext())
        {
            printRow(cursor);
        }
    }
    
    private static void printRow(Cursor cursor)
    {
        System.out.println(">>>>>>>ROW START>>>>>>>>>>>>>>>>>>>>>>");
        // Every column is read with getString, and each row prints on a single line.
        for (int i = 0; i < cursor.getColumnCount(); i++)
        {
            String columnName = cursor.getColumnName(i);
            String columnValue = cursor.getString(i);
            System.out.print(String.format(ITEM_TEMPLATE, columnName, columnValue));
        }
        System.out.println();
    }
    
    public static void copyIntentStringParams(Intent from, Intent to)
    {
        // Copies only String extras, overwriting matching keys in to; from must carry extras,
        // since getExtras returns null when there are none.
        Bundle extras = from.getExtras();
        Set<String> keys = extras.keySet();
        for (String key : keys)
        {
            Object obj = extras.get(key);
            
            if (obj instanceof String)
                to.putExtra(key, (String) obj);
        }
    }
    
    /**
     * Prints every extra of any type through its toString; as above, the intent must carry extras.
     */
    public static void printIntentContents(Intent intent)
    {
        System.out.println(">>>>>>>INTENT>>>>>>>>>>>>>>>>>>>>>>");
        Bundle extras = intent.getExtras();
        Set<String> keys = extras.keySet();
        for (String key : keys)
        {
            Object obj = extras.get(key);
            System.out.println(String.format("'%s': '%s'", key, obj ));
        }
        System.out.println(">>>>>>>END>>>>>>>>>>>>>>>>>>>>>>");
    }
    
    /**
     * Joins each element's toString() with divider and no trailing divider, e.g. [1, 2, 3] with
     * ',' gives '1,2,3'; an empty array gives '' and a null element throws NullPointerException.
     */
    public static String sequenceToString(Object[] origin, char divider)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < origin.length; i++)
        {
            sb.append(origin[i].toString());
            if (i < origin.length - 1)
            {
                sb.append(divider);
            }
        }
        
        return sb.toString();
    }
    
    /**
     * if both are not null then return the one with latest time. If one is null the return second. If both are null then
     * return null.
     */
    public static Location selectLatest(Location left, Location right)
    {
        // Starting from right means right is returned when both times are equal.
        Location result = right;
        if (left != null)
        {
            if (result == null)
            {
                result = left;
            }
            else if (left.getTime() > result.getTime())
            {
                result = left;
            }
        }
        return result;
    }
}
