package com.amazon.device.utils;

/**
 * Gives "easy access" information about the device. Each value is null when the device does not
 * have it.
 */
public interface DeviceUtil {
    String fetchDeviceType();

    String fetchDeviceSerialNumber();

    /**
     * The device serial number, or where there is none an anonymous id that stays the same.
     */
    String fetchDeviceSerialNumberOrAnonymous();

    String fetchRsmGroupName();

    String fetchCountryOfResidence();

    String fetchPreferredMarketplace();

    String fetchDeviceLanguage();
}
