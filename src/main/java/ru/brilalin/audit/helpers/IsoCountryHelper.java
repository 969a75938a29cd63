package ru.brilalin.audit.helpers;

import com.neovisionaries.i18n.CountryCode;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Country lists for the country spinners, named in Russian and sorted by name.
 */
public class IsoCountryHelper {

    private static final Locale LOCALE_RU = new Locale("ru");

    /**
     * Members and the associate member of the Commonwealth of Independent States, plus Ukraine.
     */
    private static final List<CountryCode> CIS_COUNTRY_CODES = Arrays.asList(
            CountryCode.AM, CountryCode.AZ, CountryCode.BY, CountryCode.KG, CountryCode.KZ,
            CountryCode.MD, CountryCode.RU, CountryCode.TJ, CountryCode.TM, CountryCode.UA,
            CountryCode.UZ);

    /**
     * All officially assigned ISO 3166-1 countries.
     */
    public static Country[] getIsoCountries() {
        List<CountryCode> codes = new ArrayList<>();
        for (CountryCode code : CountryCode.values()) {
            if (code.getAssignment() == CountryCode.Assignment.OFFICIALLY_ASSIGNED) {
                codes.add(code);
            }
        }
        return toSortedCountries(codes);
    }

    public static Country[] getCISCountries() {
        return toSortedCountries(CIS_COUNTRY_CODES);
    }

    private static Country[] toSortedCountries(List<CountryCode> codes) {
        List<Country> countries = new ArrayList<>(codes.size());
        for (CountryCode code : codes) {
            countries.add(new Country(code.getAlpha2(), getDisplayName(code)));
        }
        final Collator collator = Collator.getInstance(LOCALE_RU);
        Collections.sort(countries, (first, second) -> collator.compare(first.getName(), second.getName()));
        return countries.toArray(new Country[0]);
    }

    /**
     * The Russian name, or the ISO English name when the platform has no name for the code.
     */
    private static String getDisplayName(CountryCode code) {
        String name = new Locale("", code.getAlpha2()).getDisplayCountry(LOCALE_RU);
        if (name == null || name.isEmpty() || name.equalsIgnoreCase(code.getAlpha2())) {
            return code.getName();
        }
        return name;
    }

    /**
     * A spinner entry: the ISO 3166-1 alpha-2 code and the name shown for it.
     */
    public static class Country {

        private final String code;
        private final String name;

        public Country(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
