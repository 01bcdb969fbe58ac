/*
 * Draws sprites with OpenGL ES 2.0 as a GLSurfaceView renderer, using one textured unit quad whose
 * placement and tile come from per-sprite uniforms. onSurfaceCreated compiles the shader pair,
 * looks up uniform and attribute locations and binds the quad's client-side buffers once.
 * onSurfaceChanged uploads or deletes queued textures, rebuilds the pixel-to-clip projection,
 * sorts the sprite list and marks every sprite for a matrix rebuild. onDrawFrame then rebuilds
 * unlocked sprite matrices and draws each visible, textured sprite. Sprite and texture data shared
 * with other threads are guarded by the SpriteState.stateLock and Texture.lock semaphores, and the
 * ready flag switches between drawing and teardown.
 */
package app.touch;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.SparseArray;

import app.alrevel.support.MultiTypeHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GfxRenderer  implements GLSurfaceView.Renderer {

	   /**
	    * Texture names are removed from this map when a texture is deleted in onSurfaceChanged;
	    * nothing in this class adds to it.
	    */
	   public final SparseArray textureIds = new SparseArray();
	   /**
	    * Textures waiting for upload; drained under Texture.lock in onSurfaceChanged, which turns
	    * each bitmap into a GL texture.
	    */
	   public final LinkedList loadQueue= new LinkedList();
	   /**
	    * Textures whose GL names are to be freed; drained in onSurfaceChanged on both the ready
	    * path and the teardown path.
	    */
	   public final LinkedList deleteQueue= new LinkedList();
	   
	   /**
	    * SpriteState objects in paint order: later entries draw over earlier ones because blending
	    * is on and depth testing is never enabled.
	    */
	   @SuppressWarnings("rawtypes")
	   public final ArrayList sprites = new ArrayList();
	   /**
	    * sortRange runs over the whole sprite list after each surface change; its first array is
	    * grown beforehand so it can hold every sprite.
	    */
	   public final MultiTypeHolder sorter = new MultiTypeHolder(this);
	   
	   /**
	    * Holds half the sprite size during a rotated matrix rebuild.
	    */
	   public final float[] scratch = new float[2];
	   /**
	    * Pixel-to-clip transform in column-major order, identity until onSurfaceChanged writes its
	    * x and y scale (entries 0 and 5) and translation (12 and 13); no other entry is ever
	    * changed.
	    */
	   public final float[] projMatrix = new float[] {
	      		1f,0f,0f,0f,
	      		0f,1f,0f,0f,
	      		0f,0f,1f,0f,
	      		0f,0f,0f,1f};
	   /**
	    * Scratch model matrix reused for each sprite; only entries 0, 1, 4, 5, 12 and 13 are
	    * written and read.
	    */
	   public final float[] modelMatrix = new float[] {
	      		1f,0f,0f,0f,
	      		0f,1f,0f,0f,
	      		0f,0f,1f,0f,
	      		0f,0f,0f,1f};
	   /**
	    * Maps the unit quad straight to clip space for the blanking pass: x' = 2x - 1, so corner
	    * (0,0) lands at (-1,-1) and (1,1) at (1,1), covering the whole viewport.
	    */
	   public final float[] screenMatrix = new float[] {
	      		2f,0f,0f,0f,
	      		0f,2f,0f,0f,
	      		0f,0f,1f,0f,
	      		-1f,-1f,0f,1f};
	   /**
	    * Point at the current sprite's pixelSize and pixelOffset arrays during a matrix rebuild;
	    * they are references to the sprite's arrays.
	    */
	   public int[] spriteSize = null;
	   public int[] spritePosition = null;
	   public int vertexShader;
	   public int fragmentShader;
	   public int program;
	
	   /**
	    * Same x and y as vertexCoords, so each quad corner samples the matching texture corner
	    * before u_tex_size and u_tex_offset scale and shift it in the vertex shader.
	    */
	   public final float[] uvCoords = new float[] { // Texture coordinates.
		      		0f,1f, // bottom left.
	      			0f,0f, // top left.
	      			1f,0f, // top right.
	      			1f,1f  // bottom right.
	      		    }; 
	   /**
	    * Unit quad from 0 to 1; the projection flips y, so y = 1 is the bottom edge on screen.
	    */
	   public final float[] vertexCoords = new float[] { // Vertex coordinates.
	      		0f,1f,0f, // bottom left
	      		0f,0f,0f, // top left
	      		1f,0f,0f, // top right
	      		1f,1f,0f  // bottom right
	      		};
	   /**
	    * Two triangles sharing corners 0 and 2 cover the quad; glDrawElements is given
	    * indices.length, six.
	    */
	   public final short[] indices = new short[] {
	      		0,1,2, // 1st triangle.
	      		0,2,3  // 2nd triangle.
	      		};
	   /**
	    * Attribute and uniform locations stay 0 until onSurfaceCreated fills them from the linked
	    * program.
	    */
	   public int aPositionLocation = 0;
	   public FloatBuffer vertexBuffer;
	   public FloatBuffer texCoordBuffer;
	   public ShortBuffer indexBuffer;
	   public int uMvpLocation =0;
	   public int uTexOffsetLocation =0;
	   public int uTexSizeLocation =0;
	   public int uTextureLocation =0;
	   public int aTexCoordLocation =0;
	   //solid colour override
	   public int uColorLocation =0;
	   //sprite hsv shift
	   public int uHsvShiftLocation =0;
	   //sprite luminosity
	   public int uLuminanceLocation =0;
	   //sprite opacity
	   public int uOpacityLocation =0;
	   //blanking flag
	   public int uNoiseTimestampLocation =0;
	   
	   /**
	    * Column and row of the current sprite's tile within its texture grid, recomputed for each
	    * sprite.
	    */
	   public final int[] tileIndex = new int[2];
	   /**
	    * focus minus scroll, times zoom, is the sprite-pixel position that onSurfaceChanged places
	    * at the top-left corner of the view.
	    */
	   public final int[] focus = new int[] {0,0};
	   public final int[] pivot = new int[] {0,0};
	   public final int[] scroll = new int[] {0,0};
	   
	   /**
	    * Sent to every sprite as u_opacity, so it fades the whole scene; the shader multiplies
	    * texture alpha by it.
	    */
	   public float luminance= 1.0f;
	   /**
	    * Alpha of the clear colour; its RGB part is always black. The volatile fields are read on
	    * the GL thread, so writes from other threads become visible without a lock.
	    */
	   public volatile float clearAlpha= 0f;
	   /**
	    * Multiplies the viewport size when the projection is built: zoom 2 on an 800-pixel-wide
	    * surface fits 1600 sprite pixels across. It is read only in onSurfaceChanged, so a change
	    * takes effect at the next surface change.
	    */
	   public volatile float zoom= 1.0f;
	   	   
	   public volatile boolean reloadRequested= false;
	      
	   /**
	    * When false, onDrawFrame draws nothing and onSurfaceChanged frees queued textures and the
	    * program instead of setting up.
	    */
	   public volatile boolean ready= true;
	   
	   /**
	    * Called on the GL thread once per frame; draws the optional blanking quad and then every
	    * sprite with the buffers and program bound in onSurfaceCreated.
	    */
	   @Override
	   public final void onDrawFrame(final GL10 unused) {
		      if (!this.ready) return;
		      // clear the framebuffer.
		      GLES20.glClearColor (0f, 0f, 0f, this.clearAlpha);
		      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		      //lock transform state & texturemap
		      SpriteState.stateLock.acquireUninterruptibly();
		      Texture.lock.acquireUninterruptibly();
		      //blanking screen
		      if (RendererHolder.renderer.released) {
		    	  	//switch the fragment shader into blanking mode
		    	  	GLES20.glUniform1f(uNoiseTimestampLocation, 1.0f);
		            // set MVP matrix.
		      		GLES20.glUniformMatrix4fv(uMvpLocation,1,false,screenMatrix,0);
		      		//location,size of array,type,pointer 
		      		GLES20.glDrawElements(GLES20.GL_TRIANGLES,indices.length,GLES20.GL_UNSIGNED_SHORT, indexBuffer);		      
		      }
		      //paint all sprites.
		      for (int i= 0, il= sprites.size(); i<il; i++) {
		         final SpriteState sprite= (SpriteState) sprites.get(i);
		         // Invisible sprites skip the rebuild as well, so their locked flag stays false
		         // until they are next drawn.
		         if (!sprite.visible) continue;
		         //rebuild the sprite's matrix if its transform changed
		         if (!sprite.locked) {
			        //SPRITE UPDATE		        		
			        final float[] matrix= this.modelMatrix;
			        // locked false means the transform changed; the rebuild below runs once and
			        // sets locked so later frames reuse sprite.matrix.
			        spritePosition= sprite.pixelOffset;
			        spriteSize= sprite.pixelSize;
			         
			         // Unrotated case: scale the unit quad by pixelSize and move it by
			         // pixelOffset; size 64x32 at offset (100,50) puts corner (1,1) at pixel
			         // (164,82).
			         if (sprite.angle==0) {
				         // start trans 0 size       scale         
				         matrix[0+ 0*4]= spriteSize[0]; matrix[1+ 0*4]= 0;
				         matrix[0+ 1*4]= 0; matrix[1+ 1*4]= spriteSize[1];
				         matrix[0+ 3*4]= spritePosition[0]; matrix[1+ 3*4]= spritePosition[1];
				       // end
				   } else {  
					     // Math.sin and Math.cos take radians.
					     final float sinA= (float) Math.sin(-sprite.angle);
					     final float cosA= (float) Math.cos(-sprite.angle);
					   
					     // Integer halves, so an odd size such as 65 gives 32.
					     this.scratch[0]= spriteSize[0]/2; this.scratch[1]= spriteSize[1]/2;
				         // rotate around the sprite's centre, then shift
				         matrix[0+ 0*4]= spriteSize[0]*cosA; matrix[1+ 0*4]=-spriteSize[0]*sinA;
				         matrix[0+ 1*4]= spriteSize[1]*sinA; matrix[1+ 1*4]=spriteSize[1]*cosA;
				         // The translation keeps the quad centre (0.5,0.5) at pixelOffset plus
				         // half the size whatever the angle: x' = cx*cosA + cy*sinA - cx*(cosA-1)
				         // - cy*sinA + px = cx + px, and likewise y' = cy + py.
				         matrix[0+ 3*4]=-scratch[0]*(cosA-1)-scratch[1]*sinA+spritePosition[0]; matrix[1+ 3*4]=scratch[0]*sinA-scratch[1]*(cosA-1)+spritePosition[1];
				       // end
				   }
			       
				   // only the 2D scale/rotation and translation terms are combined
				   final float[] mvp= sprite.matrix;
				   // projMatrix is a diagonal scale plus translation, so these six products are
				   // the only non-zero 2D terms of projection times model; the other entries of
				   // sprite.matrix are left as they are and supply the z and w terms.
				   mvp[0]= projMatrix[0]*matrix[0];
				   mvp[1]= matrix[1]*projMatrix[5];
				   mvp[4]= matrix[4]*projMatrix[0];
				   mvp[5]= projMatrix[5]*matrix[5];
				   mvp[12]= matrix[12]*projMatrix[0]+projMatrix[12];
				   mvp[13]= matrix[13]*projMatrix[5]+projMatrix[13];
				    		                   
				   // Cleared again by onSurfaceChanged, or by code such as SliderWidget.fillState
				   // when the transform changes.
				   sprite.locked= true;
				}
		        
				// A sprite without a texture still gets its matrix rebuilt above but is not drawn.
				if (sprite.texture == null) continue;
				// grab texture's spritemap data.
		         final float[] uv= sprite.texture.uvOffset;
		         // -1 means the texture has not been uploaded by onSurfaceChanged yet, or it had
		         // no bitmap; such sprites are skipped until an upload sets the id.
		         final int textureId= sprite.texture.textureId;
		         // bind the texture for drawing.
		         if (textureId == -1) continue;
		         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		         // GL_TEXTURE0 is made active once in onSurfaceCreated and never changed.
		         GLES20.glUniform1i(uTextureLocation,0);//0 corresponds to GL_TEXTURE0
		         // set MVP matrix.
		         GLES20.glUniformMatrix4fv(uMvpLocation,1,false,sprite.matrix,0);
		         // solid colour override; a negative first component disables it
		         GLES20.glUniform3f(uColorLocation,sprite.minBounds[0],sprite.minBounds[1],sprite.minBounds[2]);
		         // The sprite's zoom becomes u_luminance, where values above 1 brighten, and
		         // maxBounds becomes the HSV shift, disabled when its first component is negative;
		         // the renderer-wide luminance becomes u_opacity.
		         GLES20.glUniform1f(uLuminanceLocation,sprite.zoom);
		         GLES20.glUniform3f(uHsvShiftLocation, sprite.maxBounds[0],sprite.maxBounds[1],sprite.maxBounds[2]);
		         GLES20.glUniform1f(uOpacityLocation, luminance);
		         // Resetting to 0 leaves blanking mode, so sprites drawn after the full-screen
		         // black quad still appear on top of it.
		         GLES20.glUniform1f(uNoiseTimestampLocation, 0.0f);
		         //tile offset & uv size
		         if (sprite.texture.gridSize[0]==0||sprite.texture.gridSize[1]==0){
			         // With no grid the uvOffset-sized region starting at (0,0) is sampled.
			         GLES20.glUniform2f(uTexOffsetLocation,0,0);
		         }else{
			    	  	//custom tiling work
			            this.tileIndex[0]= (sprite.style + sprite.priority) % sprite.texture.gridSize[0];
			            this.tileIndex[1]= (sprite.style + sprite.priority) / sprite.texture.gridSize[0];
			            if (this.tileIndex[1] > (sprite.texture.gridSize[1]-1)) this.tileIndex[1] = sprite.texture.gridSize[1]-1;            
			         GLES20.glUniform2f(uTexOffsetLocation,uv[0] * this.tileIndex[0] + sprite.texture.uvScale[0] * this.tileIndex[0],uv[1] * this.tileIndex[1] + sprite.texture.uvScale[1] * this.tileIndex[1]);
		         }
		         // u_tex_size scales the 0..1 quad coordinates down to one tile before the offset
		         // above is added in the vertex shader.
		         GLES20.glUniform2f(uTexSizeLocation,uv[0],uv[1]);
		         // and finally draw the sprite; 6 corresponds to the number of indices in our vertex buffer.
		         GLES20.glDrawElements(GLES20.GL_TRIANGLES,indices.length,GLES20.GL_UNSIGNED_SHORT, indexBuffer);
		      }// end cycle
		      // Released in reverse order of acquisition.
		      Texture.lock.release();
		      SpriteState.stateLock.release();
		      GLES20.glFlush();
		      // glFinish blocks until the GPU has executed every command queued for this frame.
		      GLES20.glFinish();
	   }

	   /**
	    * Called on the GL thread after the surface size changes. Besides resizing, this is where
	    * queued texture uploads and deletions happen, so a queued texture waits for the next call.
	    */
	   @Override
	   public final void onSurfaceChanged(final GL10 unused, final int width, final int height) {
		      System.nanoTime();
		      if (!this.ready) {
		         // release pending textures and the program.
		         Texture.lock.acquireUninterruptibly();
		         // Queued deletions are processed before teardown returns.
		         for (Texture texture= (Texture) deleteQueue.poll(); texture != null; texture= (Texture) deleteQueue.poll()) {
		            textureIds.delete(texture.key);
		            GLES20.glDeleteTextures(1, new int[] {texture.textureId},0);
		            GLES20.glGetError();
		         }
		         Texture.lock.release();
		         // Each handle is zeroed only if glGetError reports no error right after its
		         // delete, so a failed delete keeps the handle; shaders are deleted only while a
		         // program exists.
		         if (this.program != 0) {
		            GLES20.glDeleteProgram(this.program);
		            if (GLES20.glGetError() == 0) this.program= 0;
		            GLES20.glDeleteShader(vertexShader);
		            if (GLES20.glGetError() == 0) vertexShader= 0;
		            GLES20.glDeleteShader(fragmentShader);
		            if (GLES20.glGetError() == 0) fragmentShader= 0;
		         }
		         // Returns without setting the viewport, the projection or sprite order.
		         return;
		      }

		      // load textures.
		      Texture.lock.acquireUninterruptibly();
		      // Each texture gets a fresh name with linear filtering and edge clamping, the
		      // settings OpenGL ES 2.0 needs to sample non-power-of-two sizes without mipmaps.
		      for (Texture texture= (Texture) loadQueue.poll(); texture != null; texture= (Texture) loadQueue.poll()) {
		         final int[] textureIds = new int[1];
		         GLES20.glGenTextures(1, textureIds, 0);
		         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
		         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
		         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
		         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
		         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
		         // Without a bitmap, the generated name is deleted and textureId stays -1.
		         if (texture.bitmap != null) {
		           // Uploads the bitmap as level 0; the Bitmap is then recycled and dropped, so a
		           // Texture object can be uploaded only once.
		           GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture.bitmap, 0);
		           GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, 0);//return unbinding
		           texture.textureId= textureIds[0];
		           // Clears any error left by the upload.
		           GLES20.glGetError();
		           texture.bitmap.recycle(); texture.bitmap= null;
		         } else {
		           GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, 0);
		           GLES20.glDeleteTextures(1, textureIds, 0);
		         }
		      }
		      
	         // Runs after the uploads, so a texture queued in both lists is created and then
	         // deleted in the same call.
	         for (Texture texture= (Texture) deleteQueue.poll(); texture != null; texture= (Texture) deleteQueue.poll()) {
	            textureIds.delete(texture.key);
	            GLES20.glDeleteTextures(1, new int[] {texture.textureId},0);
		        GLES20.glGetError();
	         }
	         Texture.lock.release();
		      
		      // set up the screen matrix.
		      final Semaphore stateLock= SpriteState.stateLock;
		      stateLock.acquireUninterruptibly();
		      // The viewport covers the whole surface; only the projection depends on zoom.
		      GLES20.glViewport(0,0,width,height);

		      // set up MVP matrix.
		      final int focusDx= (int) ((-this.scroll[0] + this.focus[0]) * this.zoom);
		      final int focusDy= (int) ((-this.scroll[1] + this.focus[1]) * this.zoom);
		      // With an 800x480 surface, zoom 1 and focus equal to scroll, projMatrix gets x scale
		      // 0.0025, y scale -1/240 and translation (-1, 1), so pixel (0,0) maps to clip
		      // (-1,1), the top-left corner, and (800,480) to (1,-1). The int casts drop fractions
		      // of the zoomed values.
		      final int frameWidth= (int) (width * this.zoom);
		      final int frameHeight= (int) (height * this.zoom);
		      this.projMatrix[0+0*4]= 2f/frameWidth;
		      this.projMatrix[1+1*4]= -2f/frameHeight;
		      //"referential shift"
		      this.projMatrix[0+3*4]= (-(2*focusDx+ frameWidth)/(float) frameWidth);
		      // Equals 1 + 2*focusDy/frameHeight; with the negative y scale, pixel y = focusDy
		      // lands on the top edge.
		      this.projMatrix[1+3*4]= (+(2*focusDy+ frameHeight)/(float) frameHeight);
		      stateLock.release();
		      
		      // sort spriteStates.
		      stateLock.acquireUninterruptibly();
		      // Grows the sorter's array when the list has outgrown it; the cast needs first to be
		      // a SpriteState array.
		      if (this.sprites.size() > ((SpriteState[]) this.sorter.first).length) this.sorter.first= new SpriteState[this.sprites.size()];
		      // Sorted in place under stateLock, which onDrawFrame also holds, so a frame never
		      // sees a half-sorted list.
		      this.sorter.sortRange(0, this.sprites.size() - 1);
		      //mark every sprite for a matrix rebuild
		      for (int i=0, il=this.sprites.size(); i < il; i++) {
		    	 ((SpriteState) this.sprites.get(i)).locked= false;
		      }
		      // projMatrix changed above, so every cached sprite.matrix is stale until the next
		      // frame rebuilds it.
		      SpriteState.stateLock.release();
		      
	   }

	   /**
	    * Called on the GL thread when the EGL context is created, before the first
	    * onSurfaceChanged; every GL object and location set here belongs to that context. A shader
	    * or link failure throws.
	    */
	   @Override
	   public final void onSurfaceCreated(final GL10 unused, final EGLConfig config) {
	      final SpriteManager manager = RendererHolder.renderer;
	      manager.surfaceCreated = true;
	      // Driver strings are stored on the shared manager; glGetString needs a current context,
	      // which this callback has.
	      manager.glVersion = GLES20.glGetString(GLES20.GL_VERSION);
	      manager.glVendor = GLES20.glGetString(GLES20.GL_VENDOR);
	      manager.glRenderer = GLES20.glGetString(GLES20.GL_RENDERER);
	      manager.glExtensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
	      manager.glslVersion = GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION);
	      //Step #1 set up shaders
	      vertexShader= GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
	      if (vertexShader != 0) {
	         // a_position receives three floats per vertex, so GL fills w with 1; v_tex_coord maps
	         // quad corner (1,1) to u_tex_offset + u_tex_size, the far corner of one tile.
	         GLES20.glShaderSource(vertexShader, 
	        	  "#pragma optimize(on)\n" + 
		    	  "uniform mat4 u_mvp_matrix;"+ 
	        	  "uniform vec2 u_tex_offset;" + 
	        	  "uniform vec2 u_tex_size;" + 
	        	  "uniform int u_background;" + 
	        	  "attribute vec4 a_position;" + 
	        	  "attribute vec2 a_tex_coord;" + 
	        	  "varying vec2 v_tex_coord;" + 
	        	  "void main() {" + 
	        	    "  gl_Position= u_mvp_matrix * a_position;" + 
	        	    "  v_tex_coord= a_tex_coord * u_tex_size + u_tex_offset;" + 
	        	  "}");
	         GLES20.glCompileShader(vertexShader);
	         final int[] compiled= new int[1];
	         GLES20.glGetShaderiv(vertexShader,GLES20.GL_COMPILE_STATUS, compiled, 0);
	         // On compile failure the shader is deleted and zeroed, which the check below turns
	         // into an exception.
	         if (compiled[0] == 0) {
	            GLES20.glDeleteShader(vertexShader);
	            vertexShader= 0;
	         }
	      }
	      if (vertexShader == 0) throw new RuntimeException("GFXRenderer: Error creating vertex shader.");

	      // load fragment shader.
	      fragmentShader= GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
	      if (fragmentShader != 0) {
	         // u_noise_timestamp above 0 paints opaque black. Otherwise a non-negative u_color.x
	         // replaces the texel colour but keeps its alpha times u_opacity, a non-negative
	         // u_hsv_shift.x adds the shift in HSV space, and u_luminance above 1 scales RGB by 1
	         // + (u_luminance - 1) * (1.2 - u_opacity), so 1.5 at opacity 1 gives 1.1, with
	         // sqrt(u_opacity) for alpha.
	         GLES20.glShaderSource(fragmentShader, 
	        	 "#pragma optimize(on)\n" + 
	        	 //declares the default precision to be used for all floating point variables in fragment shaders.
	        	 "precision highp float;" + 
	        	   "uniform sampler2D s_texture;" + 
	        	   "uniform vec3 u_color;" + 
	        	   "uniform vec3 u_hsv_shift;" + 
	        	   "uniform float u_luminance;" + 
	        	   "uniform float u_alpha_shift;" + 
	        	   "uniform float u_noise_timestamp;" + 
	        	   "uniform float u_opacity;" + 
	        	   "varying vec2 v_tex_coord;" + 
	        	   "const float xblock= 6.0;" + 
	        	   "const float yblock= 6.0;" + 
	        	   "const float softsize= 1.0;" + 
	        	   "const float brightness= 0.5;" + 
	        	  "vec3 HUEtoRGB(float h) {" + 
	        	    "  float r= abs(h * 6.0 - 3.0) - 1.0;" + 
	        	    "  float g= 2.0 - abs(h * 6.0 - 2.0);" + 
	        	    "  float b= 2.0 - abs(h * 6.0 - 4.0);" + 
	        	    "  return clamp(vec3(r, g, b), 0.0, 1.0);" + 
	        	  "}" + 
	        	  "vec3 HSVtoRGB(vec3 HSV) {" + 
	        	    "  return clamp(vec3(((HUEtoRGB(HSV.x) - 1.0) * HSV.y + 1.0) * HSV.z), 0.0, 1.0);" + 
	        	  "}" + 
	        	  "vec3 RGBtoHSV(vec3 RGB) {" + 
	        	    "  vec3 HSV= vec3(0.0);" + 
	        	    "  HSV.z= max(RGB.r, max(RGB.g, RGB.b));" + 
	        	    "  float M= min(RGB.r, min(RGB.g, RGB.b));" + 
	        	    "  float C= HSV.z - M;" +  
	        	    "  if(C > 0.0 || C < 0.0) {" +
	        	    "    HSV.y = C / HSV.z;" +
	        	    "    vec3 delta= (HSV.z - RGB) / C;" +
	        	    "    delta.rgb-= delta.brg;" +
	        	    "    delta.rg+= vec2(2.0, 4.0);" +
	        	    "    if(RGB.r >= HSV.z) HSV.x= delta.b;" +
	        	    "    else if(RGB.g >= HSV.z) HSV.x= delta.r;" +
	        	    "    else HSV.x= delta.g;" +
	        	    "    HSV.x= fract(HSV.x / 6.0);" +
	        	   "   }" +
	        	    "  return HSV;" +
	        	  "}" + 
	        	  "void main() {" + 
	        	  "  if(u_noise_timestamp > 0.0) {" +
	        	  "    gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);" +
	        	  	"  } else {" +
	        	    "    vec4 tex= texture2D(s_texture, v_tex_coord);" + 
	        	    //complete color
	        	    "    if(u_color.x >= 0.0) " +
	        	    "      gl_FragColor= vec4(u_color.x, u_color.y, u_color.z, tex.a*u_opacity);" + 
	        	    "    else {" +      	
	        	    "      if(u_hsv_shift.x >= 0.0) {" + 
	        	    "        vec3 hsv= RGBtoHSV(tex.xyz);" + 
	        	    "        hsv.x+= u_hsv_shift.x;" + 
	        	    "        hsv.y+= u_hsv_shift.y;" +         	    
	        	    "        hsv.z+= u_hsv_shift.z;" + 
	        	    "        tex.xyz= HSVtoRGB(hsv);" + 
	        	    "      }" + 
	        	    //luminity
	        	    "      if(u_luminance > 1.0) {" +
	        	    "\t\t float tmp_lum= 1.0+(u_luminance-1.0)*(1.2-u_opacity);" +
	        	    "        gl_FragColor= vec4(tmp_lum*tex.r, tmp_lum*tex.g, tmp_lum*tex.b, tex.a*sqrt(u_opacity));" +
	        	    "      } else gl_FragColor= vec4(tex.r, tex.g, tex.b, tex.a* u_opacity);" +
	        	    "    }" + 
	        	  "  }" +
	        	  "}");
	         GLES20.glCompileShader(fragmentShader);
	         final int[] compiled= new int[1];
	         GLES20.glGetShaderiv(fragmentShader,GLES20.GL_COMPILE_STATUS,compiled,0);
	         if (compiled[0] == 0) {
	            GLES20.glDeleteShader(fragmentShader);
	            fragmentShader= 0;
	         }
	      }
	      if (fragmentShader == 0) throw new RuntimeException("GFXRenderer: Error creating fragment shader.");
	      // create program.
	      this.program= GLES20.glCreateProgram();
	      if (this.program!= 0) {
	         GLES20.glAttachShader(this.program, vertexShader);
	         GLES20.glAttachShader(this.program, fragmentShader);
	         GLES20.glLinkProgram(this.program);
	         // The program is made current here and stays current; nothing else in this class
	         // switches programs.
	         GLES20.glUseProgram(this.program);
	         final int[] linked= new int[1];
	         GLES20.glGetProgramiv(this.program,GLES20.GL_LINK_STATUS,linked,0);
	         if (linked[0]== 0) {
	             GLES20.glDeleteProgram(this.program);
	            this.program= 0;
	         }
	      }
	      if (this.program== 0) throw new RuntimeException("GFXRenderer: Error creating program.");
	      
	      //clear pending errors
	      GLES20.glGetError();
	      // retrieve uniform and attribute locations.
      
	      uMvpLocation= GLES20.glGetUniformLocation(this.program,"u_mvp_matrix");
	      uTextureLocation= GLES20.glGetUniformLocation(this.program,"s_texture");
	      uTexOffsetLocation= GLES20.glGetUniformLocation(this.program,"u_tex_offset");
	      uTexSizeLocation= GLES20.glGetUniformLocation(this.program,"u_tex_size");

	      // Attribute locations feed glEnableVertexAttribArray and glVertexAttribPointer below.
	      aPositionLocation= GLES20.glGetAttribLocation(this.program,"a_position");
	      
	      aTexCoordLocation= GLES20.glGetAttribLocation(this.program,"a_tex_coord");
	      
	      uColorLocation= GLES20.glGetUniformLocation(this.program,"u_color");
	      
	      uLuminanceLocation= GLES20.glGetUniformLocation(this.program,"u_luminance");
	      
	      uHsvShiftLocation= GLES20.glGetUniformLocation(this.program,"u_hsv_shift");
	      
	      uOpacityLocation= GLES20.glGetUniformLocation(this.program,"u_opacity");
	      uNoiseTimestampLocation= GLES20.glGetUniformLocation(this.program,"u_noise_timestamp");

	      // vertices.
	      GLES20.glEnableVertexAttribArray(aPositionLocation);
	      GLES20.glEnableVertexAttribArray(aTexCoordLocation);
	      // Client-side arrays must be direct, native-order buffers for glVertexAttribPointer and
	      // glDrawElements to read them, at 4 bytes per float and 2 per short; each is rewound to
	      // 0 after filling because GL reads from the buffer's position.
	      final ByteBuffer bb1= ByteBuffer.allocateDirect(this.vertexCoords.length * 4);
	      bb1.order(ByteOrder.nativeOrder());
	      this.vertexBuffer= bb1.asFloatBuffer();
	      // put the vertex coordinates into the buffer.
	      this.vertexBuffer.put(this.vertexCoords);
	      // seek to start of buffer.
	      this.vertexBuffer.position(0);
	      // indices.
	      final ByteBuffer bb2= ByteBuffer.allocateDirect(this.indices.length * 2);
	      bb2.order(ByteOrder.nativeOrder());
	      this.indexBuffer= bb2.asShortBuffer();
	      this.indexBuffer.put(this.indices);
	      this.indexBuffer.position(0);
	      // texture coordinates.
	      final ByteBuffer bb3= ByteBuffer.allocateDirect(this.uvCoords.length* 4);
	      bb3.order(ByteOrder.nativeOrder());
	      this.texCoordBuffer= bb3.asFloatBuffer();
	      this.texCoordBuffer.put(this.uvCoords);
	      this.texCoordBuffer.position(0);

	      // setup texturing.
	      GLES20.glGetError();
	      GLES20.glActiveTexture (GLES20.GL_TEXTURE0);
	      // Standard alpha blending mixes each sprite over what earlier sprites drew, so list
	      // order is paint order.
	      GLES20.glEnable(GLES20.GL_BLEND);
	      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	      GLES20.glGetError();
	      // initialising vertex position and texture coordinates;
	      // positions have 3 components per vertex, texture coordinates 2.
	      GLES20.glVertexAttribPointer(this.aPositionLocation,3,GLES20.GL_FLOAT,false,0,this.vertexBuffer);
	      GLES20.glVertexAttribPointer(this.aTexCoordLocation,2,GLES20.GL_FLOAT,false,0,this.texCoordBuffer);
	}
}
