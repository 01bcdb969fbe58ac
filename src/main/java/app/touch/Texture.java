package app.touch;

import android.graphics.Bitmap;

import java.util.concurrent.Semaphore;

/**
 * -1 in textureId means no GL texture has been uploaded yet.
 */
public final class Texture {

   public int textureId= -1;
   //key in the renderer's texture map
   public int key= -1;
   public Bitmap bitmap= null;
   
   public final int[] gridSize= new int[2];
   public final int[] texSize= new int[2];
   //uv size of one tile
   public final float[] uvOffset= new float[2];
   //extra uv step between tiles
   public final float[] uvScale= new float[2];
   /**
    * Guards the renderer's texture queues and upload state.
    */
   public static final Semaphore lock= new Semaphore(1);
}
