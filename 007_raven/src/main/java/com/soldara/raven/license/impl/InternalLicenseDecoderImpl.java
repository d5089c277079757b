/*
 * Decrypts a Base64 license string with Triple DES and turns the resulting comma-separated
 * key=value pairs into a LicenseInfo. decode asks decodeLicenseData for a map, then reads five
 * fixed keys from it. decodeLicenseData returns an empty map on any failure, so a bad license
 * yields a LicenseInfo whose fields are null instead of an exception.
 */
package com.soldara.raven.license.impl;

import com.atlassian.core.util.StringUtils;
import com.soldara.raven.license.InternalLicenseDecoder;
import com.soldara.raven.license.LicenseInfo;

import java.security.spec.KeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Base64;

public class InternalLicenseDecoderImpl implements InternalLicenseDecoder {
    private static final Logger log = LoggerFactory.getLogger(InternalLicenseDecoderImpl.class);

    /**
     * The max users value that marks an unlimited license
     */
    public static final String UNLIMITED_USERS = "999";

    /**
     * The secret key used to encode/decode the app's license
     */
    private static final String SECRET_KEY = "REPLACE_WITH_LICENSE_SECRET_KEY";

    /**
     * The available license parameters, which are used as the keys of the license data map
     * filled when the license is decoded.
     */
    private static final String MAX_USERS_KEY = "max_users";
    private static final String SERVER_ID_KEY = "server_id";
    private static final String VALID_FROM_KEY = "valid_from";
    private static final String VALID_TO_KEY = "valid_to";
    private static final String TYPE_KEY = "type";


    @Override
    public LicenseInfo decode(String licenseKey) {
        Map<String, String> licenseData = decodeLicenseData(licenseKey);

        String licenseServerId = licenseData.get(SERVER_ID_KEY);
        String expires = licenseData.get(VALID_TO_KEY);
        String active = licenseData.get(VALID_FROM_KEY);
        String licensedUsers = licenseData.get(MAX_USERS_KEY);
        String licenseType = licenseData.get(TYPE_KEY);

        // The unlimited flag is true only for the exact string "999". A missing max_users entry
        // gives a null user count and false.
        return new LicenseInfo(licenseKey, active, expires, licenseServerId, licensedUsers, (UNLIMITED_USERS.equals(licensedUsers)), licenseType);
    }

    private HashMap<String, String> decodeLicenseData(String licenseData) {
        try {
            final HashMap<String, String> result = new HashMap<>();

            // DESedeKeySpec reads the first 24 bytes of the key's UTF-8 form and throws if there
            // are fewer. That error and other setup errors fall to the outer catch.
            KeySpec ks = new DESedeKeySpec(SECRET_KEY.getBytes("UTF-8"));
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
            SecretKey key = skf.generateSecret(ks);

            // The bare algorithm name leaves mode and padding to the provider's default, which is
            // ECB with PKCS5 padding in the standard JDK provider.
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.DECRYPT_MODE, key);

            String plainText = null;
            try {
                // The MIME decoder ignores line breaks and other characters outside the Base64
                // alphabet, so a license pasted over several lines still decodes.
                Base64.Decoder base64decoder = Base64.getMimeDecoder();
                byte[] raw = base64decoder.decode(licenseData);
                plainText = new String(cipher.doFinal(raw));
            } catch (Exception e) {
                log.debug("License decypher has failed.", e);
                // Bad Base64 or a failed decryption is logged only at debug level and returns the
                // still-empty map.
                return result;
            }

            String[] params = StringUtils.splitCommaSeparatedString(plainText);

            for (String keyValue : params) {
                // For example, "max_users=50" stores max_users→50. A pair with no '=' or an empty
                // value is skipped, text after a second '=' is dropped, and a repeated key keeps
                // its last value.
                String[] split = keyValue.split("=");

                if (split.length >= 2) {
                    result.put(split[0], split[1]);
                }
            }

            return result;
        } catch (Exception e) {
            // Setup failures such as an unavailable algorithm or an unusable key are logged at
            // error level, unlike decryption failures.
            log.error("Error decoding Xray for JIRA license", e);
        }
        // Reached only after a setup failure. It returns a fresh empty map, so decode never
        // receives null.
        return new HashMap<String, String>();
    }
}
