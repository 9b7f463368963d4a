package com.obroren.web.common.license;

/**
 * Told by LicenseHandler when a license status changes.
 */
public interface LicenseListener {
    public void licenseChanged(LicenseEvent e);
}
