package com.pspdfkit.framework;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Matches the application's package name against the wildcard patterns listed under key "b" of a
 * JSON object.
 */
public class PackageMatcher {

    /**
     * Check package names from JSONObject.
     * E.g: Application package is com.company.products.android
     *
     * JSONArray:
     * b: [com.company.*, com.com2.* ] -> true
     * b: [calc.*, com.com2.*]  -> false
     *
     * @param context - In which way to get application package name
     * @param jsonObject - JSONObject from which value of b should be retrieved.
     * @param defaultValue - In case we don't have information about package
     *
     * @return boolean representing if package is applicable.
     */
    static boolean matchesPackageFilter(Context context, JSONObject jsonObject, boolean defaultValue) {
        // We don't have context or restriction to examine.
        if (context == null || jsonObject == null) {
            // A null context or object gives false, not defaultValue. defaultValue is returned
            // only when "b" is missing or is not an array.
            return false;
        }
        JSONArray array = jsonObject.optJSONArray("b");
        if (array != null) {
            String packageName = context.getPackageName();


            try {
                for (int i = 0; i < array.length(); i++) {
                    // Each entry is matched by its string form, and the first match returns true.
                    // An empty array gives false.
                    String bundleIdAt = array.get(i).toString();
                    if(packageName.matches(wildcardStringToRegex(bundleIdAt))) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                // A JSON read error rejects the package instead of falling back to defaultValue.
                return false;
            }
        } else {
            // We were not able to obtain restrictions from the JSON
            return defaultValue;
        }
        return false;
    }

    // Convert filter like com.pspdfkit.* to regex
    private static String wildcardStringToRegex(String wildcard){
        StringBuilder regexStringBuiler = new StringBuilder(wildcard.length() * 2);
        // The anchors force a whole-name match. "com.company.*" becomes "^com\.company\..*$",
        // which matches "com.company.products.android" but not "org.com.company.x".
        regexStringBuiler.append('^');
        final int len = wildcard.length();
        for (int c = 0; c < len; c++) {
            char currentCharacter = wildcard.charAt(c);
            switch(currentCharacter) {
                case '*':
                    regexStringBuiler.append(".*");
                    continue;
                case '?':
                    regexStringBuiler.append(".");
                    continue;
                // These characters are escaped so that they match literally; a dot in a pattern
                // matches only a dot.
                case '.':
                case '[':
                case ']':
                case '\\':
                case '(':
                case ')':
                case '$':
                case '^':
                case '{':
                case '}':
                case '|':
                    regexStringBuiler.append("\\").append(currentCharacter);
                    continue;
                default:
                    regexStringBuiler.append(currentCharacter);
            }
        }
        regexStringBuiler.append('$');

        return regexStringBuiler.toString();
    }
}
