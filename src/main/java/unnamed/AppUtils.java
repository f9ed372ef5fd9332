package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The only field is the instance itself, so any AppUtils object behaves the same. getInstance is
 * lazy and unsynchronised.
 */
public class AppUtils {

private static AppUtils instance = null;

    private AppUtils() { }

    public static AppUtils getInstance() {
        if (instance == null) {
            instance = new AppUtils();
        }

        return instance;
    }

    /**
     * True only for values in int range. "2147483648", "" and null all give false.
     */
    public static boolean isInteger(String input) {
        boolean result = false;
        try {
            Integer.parseInt(input);
            result = true;
        } catch (NumberFormatException | NullPointerException e) {
        }

        return result;
    }

    /**
     * Converts yyyy-MM-dd to dd-MM-yyyy. Null gives "". Text that fails to parse is returned
     * unchanged. SimpleDateFormat is lenient by default, so an out-of-range month rolls over
     * instead of failing.
     */
    public static String formatDate(String date) {
        String result = "";

        if (date == null) {
            result = "";
        } else {
            SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat dtfOut = new SimpleDateFormat("dd-MM-yyyy");

            try {
                Date dateObj = dtf.parse(date);
                result = dtfOut.format(dateObj);
            } catch (ParseException e) {
                result = date;
            }
        }
        return result;
    }

    /**
     *
     * @return HashMap<Short, String>
     */
    public static HashMap<Short, String> getCurrencyNames() {
        HashMap<Short, String> curNames = new HashMap<Short, String>();
        curNames.put(ShortConstants.CURRENCY_VND, "VND");
        curNames.put(ShortConstants.CURRENCY_USD, "USD");
        return curNames;
    }

    /**
     * <br/<pre>
     *     Fomat Mac String seperation: <e.g: a0b1c1b2b3b4 will be like a0:b1:c1:b2:b3:b4/pre>
     * </br<br/>
     *
     * @param macString the to convert
     * @return String the mac string after formatted
     */
    public static String formatMacAddress(String macString) {
        String result = "";

        if (macString == null) {
            result = "";
        } else {
            // Puts ":" after every two characters: "a0b1c1b2b3b4" becomes "a0:b1:c1:b2:b3:b4:".
            // The first 17 characters are then kept, which drops the trailing colon. Input shorter
            // than 12 characters throws StringIndexOutOfBoundsException, and longer input is cut
            // off.
            result = macString.replaceAll("(.{2})", "$1:");
            result = result.substring(0, 17);
            System.out.println("Mac format convert: " + result);
        }

        return result;
    }

    /**
     * @return the HashMap where key is "Nam" / "Nữ" for Vietnamese and "Male"/"Female" for English and value is "1"/"2"
     */
    public static HashMap<String, String> getGenderOptions() {
        // Vietnamese and English labels map to the same codes, so either label gives the same
        // value.
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("Nam", "1");
        options.put("Nữ", "2");
        options.put("Male", "1");
        options.put("Female", "2");

        return options;
    }



    /**
     * This method is used to get all the available language's codes.
     * The first element has the index of 0, 2nd - 1, 3rd -2 (so on...)
     *
     * @return Collection of language codes
     */
    public static ArrayList<String> getLanguageCodes() {
        ArrayList<String> languages = new ArrayList<String>();

        // Index 0 is "vi" and index 1 is "en". getLanguageLabels lists English first, so indices
        // from the two lists do not refer to the same language.
        languages.add("vi");
        languages.add("en");

       return languages;
    }



    /**
    *
    * @return The HashMap of the language codes‑names with key is the name, value is short code
    */

    public static HashMap<String, String> getLanguageNames() {
        HashMap<String, String> languageNames = new HashMap<String, String>();

        languageNames.put("English", "en");
        languageNames.put("Tiếng Việt", "vi");

        return languageNames;
    }


    /**
     * Uses English grouping, so "1234567.5" gives "1,234,567.5". The default formatter keeps at
     * most three fraction digits: "1.23456" gives "1.235". Non-numeric input throws
     * NumberFormatException.
     */
    public static String formatNumber(String strNb) {
        BigDecimal nbDec = new BigDecimal(strNb);
        NumberFormat nbForm = NumberFormat.getInstance(Locale.ENGLISH);
        return nbForm.format(nbDec);
    }

    /**
     * This method is used to get the language codes‑names of the available languages.
     *
     * @return Map where key is the short code of the language, value is its name in other language
     */
    public static HashMap<String, String> getLanguageDisplayNames() {
        HashMap<String, String> languageDisplayNames = new HashMap<String, String>();

        languageDisplayNames.put("en", "English");
        languageDisplayNames.put("vi", "Tiếng Việt");

        return languageDisplayNames;
    }

    /**
     * @return The list of names of the available languages
     */
    public static List<String> getLanguageLabels() {
        List<String> labels = new ArrayList<>();
        labels.add("English");
        labels.add("Tiếng Việt");
        return labels;
    }

    public static boolean isValidEmail(String email) {
        return email.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+");
    }

    public static String padZero(String value) {
        // Pads only one-character strings: "7" gives "07", while "" and "123" are returned as they
        // are.
        return value.length() == 1 ? "0"+value : value;
    }

    public String getPackageDataDir(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        // If the package lookup fails, the package name itself is returned.
        String dataDir = packageName;
        int flags = 0;
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, flags);
            dataDir = pi.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("yourtag", "Error Package name not found ", e);
        }
        return dataDir;
    }

    public Boolean fileExists(String path){
        final File file = new File(path);
        return file.exists() ? true : false;
    }

    public byte[] readFileBytes(String path){
        File file = new File(path);
        // The buffer is sized from the file length. A missing file has length 0, and its
        // FileNotFoundException is caught below, so an empty array comes back.
        byte[] bytes = new byte[(int) file.length()];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

}
