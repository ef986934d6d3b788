package com.pritanex;

/**
 * Firmware upgrade UI.
 *
 *
 */
interface FirmwareUpgradeScreen
{
    /**
     * Update the status of the firmware upgrade.
     *
     * Called at various intervals during the firmware upgrade.
     *
     * @param osPercent Progress of OS image upgrade in percent.
     * @param appPercent Progress of application image upgrade in percent.
     * @param message Any message to display to the user; may be null.
     */
    void update(int osPercent, int appPercent, String message);

    /**
     * Show the firmware upgrade screen.
     *
     * Called once before firmware upgrade starts.
     */
    void show();

    /**
     * Close the firmware upgrade screen.
     *
     * Called once on upgrade completion or failure.
     */
    void close();

    /**
     * Show an alert. This should only be invoked after the upgrade screen is closed.
     * @param message Message to display in the alert.
     */

    void displayAlert(String message);

}
