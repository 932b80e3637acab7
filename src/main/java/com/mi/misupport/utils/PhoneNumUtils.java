package com.mi.misupport.utils;

import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonemetadata;
import com.google.i18n.phonenumbers.metadata.DefaultMetadataDependenciesProvider;
import com.google.i18n.phonenumbers.metadata.source.MetadataSource;
import com.mi.misupport.R;
import com.mi.misupport.base.GlobalData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhoneNumUtils {

    /**
     * The digits CommonUtils expects in a number: its edit length less the two spaces it inserts.
     */
    private static final int PHONE_NUM_LENGTH = CommonUtils.PHONE_NUM_EDITTEXT_LENGTH - 2;

    /**
     * One country of the dialling-code list. countryCode has no leading "+"; lengths are the
     * possible lengths of its mobile numbers, without the country code.
     */
    public static class CountryPhoneNumData {
        public String countryName;
        public String countryCode;
        public ArrayList<Integer> lengths;

        public CountryPhoneNumData(String countryName, String countryCode, ArrayList<Integer> lengths) {
            this.countryName = countryName;
            this.countryCode = countryCode;
            this.lengths = lengths;
        }
    }

    /**
     * A valid number is PHONE_NUM_LENGTH ASCII digits and nothing else. Otherwise the reason is
     * shown, in the given toast if there is one, and false is returned.
     */
    public static boolean checkPhoneNum(String number, Toast toast) {
        if (number == null || number.isEmpty()) {
            showToast(toast, R.string.empty_phone);
            return false;
        }
        if (!number.matches("[0-9]{" + PHONE_NUM_LENGTH + "}")) {
            showToast(toast, R.string.phone_num_invalid);
            return false;
        }
        return true;
    }

    private static void showToast(Toast toast, int resId) {
        if (toast == null) {
            Toast.makeText(GlobalData.app(), resId, Toast.LENGTH_SHORT).show();
        } else {
            toast.setText(resId);
            toast.show();
        }
    }

    /**
     * A new list, one entry for each region the phone number metadata knows, named in the default
     * locale. Lengths are the region's mobile lengths, or its general ones where the metadata
     * gives no separate mobile lengths.
     */
    public static List<CountryPhoneNumData> getCountryPhoneNumDataList() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        MetadataSource source = DefaultMetadataDependenciesProvider.getInstance().getPhoneNumberMetadataSource();
        List<CountryPhoneNumData> result = new ArrayList<>();
        for (String region : util.getSupportedRegions()) {
            Phonemetadata.PhoneMetadata metadata = source.getMetadataForRegion(region);
            List<Integer> lengths = metadata.getMobile().getPossibleLengthList();
            if (lengths.isEmpty() || lengths.contains(-1)) {
                lengths = metadata.getGeneralDesc().getPossibleLengthList();
            }
            result.add(new CountryPhoneNumData(new Locale("", region).getDisplayCountry(),
                    String.valueOf(util.getCountryCodeForRegion(region)), new ArrayList<>(lengths)));
        }
        return result;
    }
}
