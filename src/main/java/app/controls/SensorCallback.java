/*
 * Receives magnetometer and accelerometer events forwarded by SensorRouter.
 */
package app.controls;

import android.hardware.SensorEvent;

public interface SensorCallback 
{
	public void onMagnetometer( SensorEvent s );
	
	public void onAccelerometer( SensorEvent s );
}
