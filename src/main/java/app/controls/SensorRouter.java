/*
 * Forwards Android sensor events to at most one callback per sensor type. Accelerometer readings
 * go to the registered TiltControl, magnetic-field readings go to the registered MagnetoControl,
 * and other types are ignored. Registration and dispatch both synchronise on the router, so a
 * listener swapped during an event takes effect from the next event, and each callback runs while
 * the lock is held.
 */
package app.controls;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class SensorRouter implements SensorEventListener
{
	public SensorManager sensorManager;
	public Sensor accelerometer;
	public Sensor magnetometer;

	public SensorCallback accelerometerListener;
	public SensorCallback magnetometerListener;
	
    public final void setAccelerometerListener( TiltControl tilt )
    {
    	synchronized ( this )
    	{
    		accelerometerListener = tilt;	
    		
    		return;
    	}
    }
    
    public final void setMagnetometerListener( MagnetoControl magneto )
    {
    	synchronized ( this )
    	{
    		magnetometerListener = magneto;
    		
    		return;
    	}
    }

	@Override
	public final void onAccuracyChanged( Sensor sensor, int accuracy ) 
	{
        
	}
	
	@Override
	public final void onSensorChanged( SensorEvent event ) 
	{
		if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
		{
        	synchronized ( this )
        	{
				if ( accelerometerListener != null )
				{
					accelerometerListener.onAccelerometer( event );
				}	                        		
        	}
        	
        	return;
		}
		else if ( event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD )
		{
    		synchronized ( this )
    		{
				if ( magnetometerListener != null )
				{
					magnetometerListener.onMagnetometer( event );
				}	
    		}
    		
    		return;
		}
	}
}
