/*
 * Reads two system properties, the encryption type and the encryption state, by running getprop
 * through GetProp, and wraps them in an immutable EncryptionStatus value. Either value may be null
 * when the command fails.
 */
package com.amazon.device.utils;

/**
 * Responsible for gathering the encryption status
 */
public class EncryptionStatusProvider {
    private static final String ENCRYPTION_TYPE_PROPERTY_NAME = "ro.crypto.enc_type";
    private static final String ENCRYPTION_STATE_PROPERTY_NAME = "ro.crypto.state";

    /**
     * Retrieve encryption status
     * @return EncryptionStatus
     */
    public EncryptionStatus getEncryptionStatus(){
        // Each call makes a new GetProp and runs a separate process for each property, so no value
        // is cached between calls.
        GetProp getProp = new GetProp();
        String encryptionType = getProp.getPropertyByName(ENCRYPTION_TYPE_PROPERTY_NAME);
        String encryptionState = getProp.getPropertyByName(ENCRYPTION_STATE_PROPERTY_NAME);

        return new EncryptionStatus(encryptionType, encryptionState);
    }

    /**
     * Represents the encryption status
     */
    public static class EncryptionStatus{

        private final String mEncryptionType;
        private final String mEncryptionState;

        public EncryptionStatus(String encryptionType, String encryptionState){
            mEncryptionType = encryptionType;
            mEncryptionState = encryptionState;
        }

        public String getEncryptionType(){
            return mEncryptionType;
        }

        /**
         * A null, empty or whitespace-only value counts as absent: for example, "  " gives false,
         * while "aes" gives true.
         */
        public boolean hasEncryptionType(){
            return !isNullOrEmpty(mEncryptionType);
        }

        public String getEncryptionState(){
            return mEncryptionState;
        }

        public boolean hasEncryptionState(){
            return !isNullOrEmpty(mEncryptionState);
        }

        private boolean isNullOrEmpty(String string) {
            return string == null || string.trim().isEmpty();
        }
    }
}
