/*
 * Normalizes a phone number with libphonenumber into country code and national number digits, or
 * returns null when it cannot be parsed.
 */
package grocery.shopping.list.capitan.backend.utils;

import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import grocery.shopping.list.capitan.backend.database.event.builder.WarningEventBuilder;
import grocery.shopping.list.capitan.backend.database.model.Event;

public class PhoneNumberUtils {
    private static final String TAG = PhoneNumberUtils.class.getSimpleName();

    private PhoneNumberUtils() {
    }


    public static String format(String phone, String locale) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            // The region argument is used for numbers written without an international prefix.
            phoneNumber = phoneUtil.parse(phone, locale);
            Log.i(TAG, phoneNumber.toString());
            // The result has digits only and no plus sign: country code 44 with national number
            // 2071234567 gives "442071234567".
            return "" + phoneNumber.getCountryCode() + phoneNumber.getNationalNumber();
        } catch (NumberParseException e) {
            e.printStackTrace();
            // A parse failure is saved as a warning event that holds the raw number and the
            // region.
            new WarningEventBuilder(Event.Action.other)
                    .putDescription("Parsing phone(" + phone + ") number to international(" + locale + ") format error")
                    .putException(e)
                    .build().save();
            return null;
        }
    }
}
