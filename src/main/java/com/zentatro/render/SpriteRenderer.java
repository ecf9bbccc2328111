/*
 * Draws textured quads from one texture atlas with OpenGL ES 2.0. Each quad is stored in the
 * static arrays as 12 position floats, 8 texture floats and 6 indices. Callers reset the count,
 * then append quads with drawSprite or drawText (both end in drawQuad), then call uploadBatch.
 * uploadBatch copies the filled prefix into the direct buffers while holding the vertexBuffer
 * monitor, and onDrawFrame takes the same monitor and draws that prefix. GLSurfaceView calls
 * onSurfaceCreated first, which seeds the arrays, loads the atlas and links the shader program; it
 * then calls onSurfaceChanged, which fixes the projection and the scale factors that drawQuad
 * applies.
 */
package com.zentatro.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zentatro.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Batches textured quads into the static arrays and draws them as one indexed triangle list. The
 * drawQuad, drawSprite and drawText calls fill the arrays, uploadBatch copies them into the direct
 * buffers, and onDrawFrame draws the quads of the last upload.
 */
public final class SpriteRenderer implements GLSurfaceView.Renderer {
  /**
   * Static, so every instance shares it, and each constructor reallocates it. Each corner is
   * stored as x, y, z, four corners per quad, so quad k starts at k*12.
   */
  public static float[] vertices;
  public static short[] indices;
  public static float[] texCoords;
  /**
   * Capacity in quads: 200 gives 2400 position floats, 1600 texture floats and 1200 indices, and
   * the largest vertex index, 799, fits in a short.
   */
  public static int maxSprites=200; // For batching
  private Context context;
  private final float[] projectionMatrix = new float[16];
  private final float[] viewMatrix = new float[16];
  private  final float[] mvpMatrix = new float[16];
  /**
   * onDrawFrame returns without drawing while this time is still in the future.
   */
  private long nextFrameTime;
  /**
   * Quads written since resetBatch, and the slot the next drawQuad fills.
   */
  private int          spriteCount=0;
  // the sprite count of the last uploadBatch, which is what onDrawFrame draws
  private int          uploadedCount=0;
 
  /**
   * Direct, native-order views of the arrays that are handed to GL; uploadBatch and onDrawFrame
   * both lock on vertexBuffer.
   */
  public FloatBuffer   vertexBuffer;
  public ShortBuffer   indexBuffer;
  public FloatBuffer   texCoordBuffer;
  /**
   * Surface size in pixels; whenever the width exceeds the height, the width is cut to three
   * quarters of the height.
   */
  float screenWidth  = 768.0f;
  float screenHeight = 1280.0f;
  float uniformScale = 1.0f;
  float widthRatio   = 1.0f;
  float heightRatio  = 1.0f;
  /**
   * Truncated copies of the screen size, set by updateScale, and also the bounds for the random
   * quad positions.
   */
  float pixelWidth  = 320.0f;
  float pixelHeight = 480.0f;
  /**
   * Set equal to the screen size in the constructor, so scaleX and scaleY stay 1 until the surface
   * size differs from the display size.
   */
  float designWidth  = 768.0f;
  float designHeight = 1280.0f;
  public float scaleX = 1.0f;
  public float scaleY = 1.0f;
  public boolean layoutReady = false;
  /**
   * Made visible at the end of onSurfaceChanged.
   */
  private final Widget readyListener;
  
  /** Sprite Methods **/
  public static void noOp() {}
  public SpriteRenderer(Context context, Widget readyListener) {
     this.context = context;
     // Delays the first drawn frame by 100 ms unless markFrameTime is called sooner.
     this.nextFrameTime = System.currentTimeMillis()+100;
     this.readyListener = readyListener;
	 
	  vertices = new float[maxSprites*4*3];
	  indices = new short[maxSprites*6];
	  int len = indices.length;
	  short j = 0;
	  // Quad k uses vertices 4k to 4k+3 as the triangles (0,1,2) and (0,2,3); for k=1 that gives
	  // 4,5,6,4,6,7.
	  for (int i = 0; i < len; i += 6, j += 4) {
	        indices[i + 0] = (short) (j + 0);
	        indices[i + 1] = (short) (j + 1);
	        indices[i + 2] = (short) (j + 2);
	        indices[i + 3] = (short) (j + 0);
	        indices[i + 4] = (short) (j + 2);
	        indices[i + 5] = (short) (j + 3);
	     }
	   // GL reads client-side arrays from direct buffers in native byte order, at 4 bytes per
	   // float.
	   ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
	   vbb.order(ByteOrder.nativeOrder());
	   vertexBuffer = vbb.asFloatBuffer();
	   vertexBuffer.put(vertices);
	   vertexBuffer.position(0);
	   ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
	   ibb.order(ByteOrder.nativeOrder());
	   indexBuffer = ibb.asShortBuffer();
	   indexBuffer.put(indices);
	   indexBuffer.position(0);
	   texCoords = new float[maxSprites*8];
		ByteBuffer tbb = ByteBuffer.allocateDirect(texCoords.length * 4);
		tbb.order(ByteOrder.nativeOrder());
		texCoordBuffer = tbb.asFloatBuffer();
		texCoordBuffer.put(texCoords);
		texCoordBuffer.position(0);
  
	   DisplayMetrics dm;
	   dm=context.getResources().getDisplayMetrics();
	   screenWidth = dm.widthPixels;
	   screenHeight = dm.heightPixels;
	   // A landscape display gets a portrait width: 1920x1080 becomes 810x1080.
	   if (screenWidth > screenHeight) {
		   screenWidth = 3*screenHeight/4;
	   }
	   designWidth = screenWidth;
	   designHeight = screenHeight;
  }

  private void drawQuad(HitRegion reg, float x, float y, int dw, int dh, float rot, boolean skewXY) {
	  // Drops the quad if 20 floats from its start would pass the end of the array. With 2400
	  // floats, slot 198 is the last one written (198*12+20=2396), and slot 199 is refused (2408).
	  if (spriteCount*12+20 > vertices.length) return;
	  // The touchDot region is never drawn.
	  if (reg == ButtonLayout.touchDot) return;
		  x *= scaleX;	// The x-coordinate of the lower-left hand corner
		  // Callers give y as the top edge measured downward, but the projection has y pointing
		  // up, so this yields the bottom edge. With height 1280, scale 1, y=100 and dh=50 the
		  // result is 1130, and the top edge lands at 1180.
		  y = screenHeight - scaleY * (dh + y); // The y-coordinate of the lower-left hand corner
		  // Texture coordinates are interleaved u,v pairs, 8 floats per quad.
		  int textureX = spriteCount*8;
		  int textureY = textureX+1;
		  // The corners go top-left, bottom-left, bottom-right, top-right, matching the vertex
		  // corners below and the constructor's index pattern.
		  float u1 = reg.normRect.left;
		  float v1 = reg.normRect.top;
		  float u2 = reg.normRect.left;
		  float v2 = reg.normRect.bottom;
		  float u3 = reg.normRect.right;
		  float v3 = reg.normRect.bottom;
		  float u4 = reg.normRect.right;
		  float v4 = reg.normRect.top;
		 texCoords[textureX + 0] = u1;
		 texCoords[textureY + 0] = v1;
		 texCoords[textureX + 2] = u2;
		 texCoords[textureY + 2] = v2;
		 texCoords[textureX + 4] = u3;
		 texCoords[textureY + 4] = v3;
		 texCoords[textureX + 6] = u4;
		 texCoords[textureY + 6] = v4;
   
		  // Rotate the quad around its centre
		  float ux1,uy1,ux2,uy2,ux3,uy3,ux4,uy4; ux1=uy1=ux2=uy2=ux3=uy3=ux4=uy4=0;
		  if (skewXY) {
	         // The angle is negated, so positive degrees turn the quad clockwise with y up. At 90
	         // degrees, the top-left corner of a 20x20 quad moves to (20,20), the top-right
	         // position.
	         double realRot = Math.PI * rot / 180.0; // Convert to radians
	         float vsin = (float)    Math.sin(-realRot);
	         float vcos = (float)    Math.cos(-realRot);
	         // dw / 2 is integer division done before scaling, so a width of 31 gives a half-width
	         // of 15.
	         float fw = dw / 2*scaleX;	// FractionalWidth
	         float fh = dh / 2*scaleY;	// FractionalHeight
	         float nfw = -1*fw;
	         float nfh = -1*fh;
	         int dir = 1;
	         // Each corner is rotated about the origin and then shifted by (fw, fh), which keeps
	         // the rotated quad centred where the unrotated one sits. At 0 degrees and with even
	         // sizes, this matches the else branch.
	         ux1 = (nfw*vcos - fh*vsin + fw) * dir;
	         uy1 = (nfw*vsin + fh*vcos + fh) * dir;
	         ux2 = (nfw*vcos - nfh*vsin + fw) * dir;
	         uy2 = (nfw*vsin + nfh*vcos + fh) * dir;
	         ux3 = (fw*vcos - nfh*vsin + fw) * dir;
	         uy3 = (fw*vsin + nfh*vcos + fh) * dir;
	         ux4 = (fw*vcos - fh*vsin + fw) * dir;
	         uy4 = (fw*vsin + fh*vcos + fh) * dir;
		  } else {
		        ux1 = 0;;
		        uy1 = dh*scaleY;
		        ux2 = 0;
		        uy2 = 0;
		        ux3 = dw*scaleX;
		        uy3 = 0;
		        ux4 = dw*scaleX;
		        uy4 = dh*scaleY;
	      }
		  // z is always 0, which falls inside the depth range of 0 to 50 seen from the camera at
		  // z=1.
		  vertices[spriteCount*12+ 0]=ux1+x; vertices[spriteCount*12+ 1]=uy1+y; vertices[spriteCount*12+ 2]=0;
		  vertices[spriteCount*12+ 3]=ux2+x; vertices[spriteCount*12+ 4]=uy2+y; vertices[spriteCount*12+ 5]=0;
		  vertices[spriteCount*12+ 6]=ux3+x; vertices[spriteCount*12+ 7]=uy3+y; vertices[spriteCount*12+ 8]=0;
		  vertices[spriteCount*12+ 9]=ux4+x; vertices[spriteCount*12+10]=uy4+y; vertices[spriteCount*12+11]=0;
		  spriteCount++;
  }
  /**
   * ry is the rotation in degrees, and rot selects the rotating path in drawQuad. The size comes
   * from the active rect, or from expandedRect when drawExpandedRect is set.
   */
  public final void drawSprite(HitRegion reg, float x, float y, float ry, boolean rot, boolean drawExpandedRect) {
	  // Returns before any rect is read.
	  if (reg == ButtonLayout.touchDot) return;
	  Rect r = reg.getActiveRect();
	  	if (drawExpandedRect) r = reg.expandedRect;
	  	drawQuad(reg, x, y, r.width(), r.height(), ry, rot);
  }
  public final void drawText(String w, float x, float y, float h) {
	  // A glyph rect 69 high is drawn h high, and its width scales by the same ratio.
	  float ratio = h / 69.0f;
	  HitRegion reg;
	  // The spacing is a sixteenth of the sideKey1 bounds height, so a height of 160 gives 10.
	  int padX = ButtonLayout.sideKey1.getBounds().height()>>4;
	  // dx holds the vertical baseline, taken from y after truncation. dy is the horizontal pen
	  // position, taken from x, moved left by two spacings and never below 0.
	  float dx = (int)y+padX;
	  float dy = Math.max(x-2*padX, 0);
	  for (int i = 0, size = w.length(); i < size; i++) {
		  char c = w.charAt(i);
		  reg = ButtonLayout.regionForKey(c);
		  // A ctrlKey7 glyph after the first character starts one spacing further left.
		  if (reg == ButtonLayout.ctrlKey7 && i>0) dy-=padX;
		  int dw = (int)(reg.rect.width()*ratio);
		  int dh = (int)(reg.rect.height()*ratio);
		  // Sets the glyph's bottom on the baseline. A repeatable glyph starts 0.7 of its height
		  // above the baseline instead, so a glyph 40 high hangs 12 below it.
		  float ty = dx-dh;
		  if (reg.repeatable) ty=dx-0.7f*dh;
		  drawQuad(reg, dy, ty, dw, dh, 0, false);
		  // ctrlKey6 and ctrlKey7 advance by their width alone; every other glyph also adds one
		  // spacing.
		  if (reg == ButtonLayout.ctrlKey6 || reg == ButtonLayout.ctrlKey7) {
			  dy += dw;
		  } else {
			  dy += dw+padX;
		  }
	  }
  }
  public final void markFrameTime() {
	  // Lets the next onDrawFrame draw instead of waiting out a delay still held in nextFrameTime.
	  this.nextFrameTime = System.currentTimeMillis();
  }
  public final void updateScale() {
      pixelWidth  = (int)(screenWidth);
      pixelHeight = (int)(screenHeight);
      // uniformScale is the smaller of the two ratios to 320x480: 768x1280 gives 2.4 and 2.667, so
      // 2.4.
      widthRatio  = ((float)pixelWidth/320.0f);
      heightRatio = ((float)pixelHeight/480.0f);
      float currScale = 1.0f;
      if (widthRatio > heightRatio) {
          currScale = heightRatio;
      }
      else {
          currScale = widthRatio;
      }
      uniformScale = currScale;
      // These compare the current surface with the size recorded in the constructor; a surface 720
      // wide against a design width of 768 gives 0.9375.
      scaleY = screenHeight / designHeight;
      scaleX = screenWidth / designWidth;
      layoutReady = true;
  }
  public final void resetBatch() {
	  // Only the count is reset. The array contents stay until overwritten, and the last upload
	  // keeps being drawn until uploadBatch runs again.
	  spriteCount=0;
  }
  public final void uploadBatch() {
	   // Takes the lock that onDrawFrame takes, so a frame never reads a half-copied buffer.
	   synchronized (vertexBuffer) {
		   vertexBuffer.clear();
		   vertexBuffer.put(vertices, 0, spriteCount*12);
		   // flip leaves the position at 0 and the limit at the copied length, which is where GL
		   // starts reading.
		   vertexBuffer.flip();
		   
		   indexBuffer.clear();
		   indexBuffer.put(indices, 0, spriteCount*6);
		   indexBuffer.flip();
		   
		   texCoordBuffer.clear();
		   texCoordBuffer.put(texCoords,0,spriteCount*8);
		   texCoordBuffer.flip();
		   // Recorded together with the copy, so the draw count matches the buffer contents even
		   // when quads are added before the next upload.
		   uploadedCount = spriteCount;
	   }
  }
  /** Implement GLSurfaceView.Renderer **/
  @Override
  public final void onDrawFrame(GL10 gl) {
	   try {
		   long currentTime = System.currentTimeMillis();
		   
		   // A skipped frame returns without clearing or drawing.
		   if (nextFrameTime > currentTime) {
	   	   	   return;
		   }
		   final float[] scratch = mvpMatrix;
		   synchronized (vertexBuffer) {
		        int mvpMatrixHandle, positionHandle, samplerHandle, textureCoordinateHandle;
	
		        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		        // The colour set here applies to later clears. This frame's glClear uses the
		        // colour set before it, which on the first drawn frame is the red from
		        // onSurfaceCreated.
		        GLES20.glClearColor(0.0f, 0f, 0.0f, 1.0f);
		        
		        // Get handle to vertex position location
		        positionHandle = GLES20.glGetAttribLocation(ShaderUtils.shaderCount, "vPosition");
		        // Three floats per vertex, tightly packed, read from the buffer's position 0.
		        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		        GLES20.glEnableVertexAttribArray(positionHandle);
	
		        // Get handle to texture coordinates location
		        textureCoordinateHandle = GLES20.glGetAttribLocation(ShaderUtils.shaderCount, "a_texCoord");
		        // Prepare the texture coordinates
		        GLES20.glVertexAttribPointer(textureCoordinateHandle, 2, GLES20.GL_FLOAT, false,
		                                     0, texCoordBuffer);
		        GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
		        
		        mvpMatrixHandle = GLES20.glGetUniformLocation(ShaderUtils.shaderCount, "uMVPMatrix");
		        // Uses the matrix built in onSurfaceChanged; before that call it holds zeros.
		        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, scratch, 0);
		        
		        samplerHandle = GLES20.glGetUniformLocation(ShaderUtils.shaderCount, "s_texture");
		        // Samples texture unit 0, where onSurfaceCreated bound the atlas.
		        GLES20.glUniform1i(samplerHandle, 0);
	
		        // Six unsigned-short indices per uploaded quad.
		        GLES20.glDrawElements(GL10.GL_TRIANGLES, uploadedCount*6, GL10.GL_UNSIGNED_SHORT, indexBuffer);
	
				// Disable vertex array
				GLES20.glDisableVertexAttribArray(positionHandle);
				GLES20.glDisableVertexAttribArray(textureCoordinateHandle);
		   }
		   // After a drawn frame, the next frame is not delayed.
		   nextFrameTime = currentTime;
	   } catch (Throwable throwable) {
		   // Any Throwable is printed, and the rest of the frame is skipped.
		   throwable.printStackTrace();
	   }
   }
   @Override
   public final void onSurfaceChanged(GL10 gl, int width, int height) {
	  try {
	        screenWidth  = width;
	        screenHeight = height; 
	        if (width > height) {
	        	// The same landscape cut as the constructor: 2400x1080 gives a width of 810, with
	        	// the viewport starting at x=0.
	        	screenWidth = height*3/4;
	        }
	        
	        GLES20.glViewport(0, 0, (int)screenWidth, (int)screenHeight);
	        // this projection matrix is applied to object coordinates
	        // in the onDrawFrame() method
	        for (int i = 0; i < 16; i++) {
	           projectionMatrix[i] = 0;
	           viewMatrix[i] = 0;
	           mvpMatrix[i] = 0;
	        }
	        
	        // Units are pixels with the origin at the bottom-left and y pointing up, which is why
	        // drawQuad flips y.
	        Matrix.orthoM(projectionMatrix, 0, 0, screenWidth, 0, (screenHeight), 0, 50);
			// Set the camera position (View matrix)
	        Matrix.setLookAtM(viewMatrix, 0, 0, 0, 1, 0, 0, 0, 00, 1.0f, 0.0f);
			// Calculate the projection and view transformation
			Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
			// Must run after the screen size is updated, because the scale factors are derived
			// from it.
			updateScale();
			// The listener is signalled only once the projection and scale are ready.
			this.readyListener.setVisible(true);
	  } catch (Throwable throwable) {
		  throwable.printStackTrace();
	  }
   }
   
   // Largest power of two (at least 16) that is below x, or 8 for small values
   private static int nextPowerOfTwo(int x) {
	    int result = 8;
	    // For 1536 the loop stops at p=2048 and returns 1024; an input of exactly 1024 returns
	    // 512.
	    for (int p = 16; x > p; p <<= 1) {
	        result = p;
	    }
	    return result;
	}
   
   @Override
   public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
	    Random rnd = new Random();   	  	 
	  	int x,y;
	  	int res = 15;
	  	int t = 0;
	  	Log.d("usbEffects", "Setting up Triangles with screen: " + screenWidth + " x " + screenHeight);
	  	// Slot 0 is a quad covering the whole surface.
	  	vertices[t++]=0; vertices[t++]=screenHeight; vertices[t++]=0; // Bottom-Left
	  	vertices[t++]=0; vertices[t++]=0; vertices[t++]=0;     // Top-Left
	  	vertices[t++]=screenWidth; vertices[t++]=0; vertices[t++]=0;     // Top-Right
	  	vertices[t++]=screenWidth; vertices[t++]=screenHeight; vertices[t++]=0; // Bottom-Right
	  	
	  	// Slots 1 to 90 get random squares of side 2*res*uniformScale (30 at scale 1), each
	  	// centred inside pixelWidth by pixelHeight and rotated by a random angle. On first
	  	// creation onSurfaceChanged has not run yet, so these values are still 320, 480 and 1.0.
	  	for (int i = 1; i < 91; i++) {
	  		   x=rnd.nextInt((int)pixelWidth);
	  		   y=rnd.nextInt((int)pixelHeight);
		         double rX = rnd.nextDouble() * 2.0 * Math.PI; // Random angle to rotate the quad by
		         float vsin = (float) Math.sin(rX);
		         float vcos = (float) Math.cos(rX);
		         float left = -res * uniformScale;
		         float top = res * uniformScale;
		         float right = res * uniformScale;
		         float bottom = -res * uniformScale;
		         float v0x = x + (left * vcos - bottom * vsin); // Bottom-left
		         float v0y = y + (left * vsin + bottom * vcos);
		         float v1x = x + (left * vcos - top * vsin); // Top-Left
		         float v1y = left * vsin + top * vcos + y;
		         float v2x = x + (right * vcos - top * vsin); // Top-Right
		         float v2y = top * vcos + right * vsin + y;
		         float v3x = x + (right * vcos - bottom * vsin); // Bottom-Right
		         float v3y = y + (vcos * bottom + vsin * right);
		  	     vertices[t++]=v0x; vertices[t++]=v0y; vertices[t++]=0;     // Bottom-Left
		  	     vertices[t++]=v1x; vertices[t++]=v1y; vertices[t++]=0;     // Top-Left
		  	     vertices[t++]=v2x; vertices[t++]=v2y; vertices[t++]=0;     // Top-Right
		  	     vertices[t++]=v3x; vertices[t++]=v3y; vertices[t++]=0;     // Bottom-Right
	  	}
		int j = 0;
		// Rebuilds the index pattern for the 91 quads written above.
		for (int i = 0; i < 91; i++) {
				indices[i * 6 + 0] = (short) (j + 0);
				indices[i * 6 + 1] = (short) (j + 1);
				indices[i * 6 + 2] = (short) (j + 2);

				indices[i * 6 + 3] = (short) (j + 0);
				indices[i * 6 + 4] = (short) (j + 2);
				indices[i * 6 + 5] = (short) (j + 3);
				j += 4;
			 }
	  			   
  	   // New buffer objects replace the old ones, so from here on uploadBatch and onDrawFrame lock
  	   // on the new vertexBuffer. texCoordBuffer is kept.
  	   ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
	   vbb.order(ByteOrder.nativeOrder());
	   vertexBuffer = vbb.asFloatBuffer();
	   vertexBuffer.put(vertices);
	   vertexBuffer.position(0);
	   ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
	   ibb.order(ByteOrder.nativeOrder());
	   indexBuffer = ibb.asShortBuffer();
	   indexBuffer.put(indices);
	   indexBuffer.position(0);	  			   
  			   
		/* Load Texture */
		// Generate texture ID
	  	
		int[] textureId = new int[1];
	    GLES20.glGenTextures(1, textureId, 0);
	    // load the bitmap
	    final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.real_atlas2);
	    int realW = (int)bitmap.getWidth();
	    int realH = (int)bitmap.getHeight();
	    // The sizes come from the screen: for 768x1280, both 1536 and 1280 give 1024, so the atlas
	    // is resampled to 1024x1024. Normalised texture coordinates are not affected.
	    int expandedW = nextPowerOfTwo((int)(screenWidth*2));
	    int expandedH = nextPowerOfTwo((int)screenHeight);
	    float scaleX = 1.0f;
	    float scaleY = -1.0f;
	    android.graphics.Matrix matrix = new android.graphics.Matrix();
	    matrix.postScale(scaleX, scaleY);
	    Log.d("BitmapUtil","Scaling image from: "+realW+":"+realH+" to "+expandedW+":"+expandedH);
	    android.graphics.Matrix matrixS = new android.graphics.Matrix();
	    Log.d("BitmapUtil","About to postScale");
	    matrixS.postScale(((float)expandedW)/realW, ((float)expandedH)/realH);
	    Log.d("BitmapUtil","About to create new Bitmap");
	    Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, realW, realH, matrixS, true);
	    Log.d("BitmapUtil","Done Scaling image");

	    // Unit 0 matches the sampler value set in onDrawFrame.
	    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
	    
	    // Set filtering
	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	    // Load the bitmap into the bound texture.
	    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);
	    // Both bitmaps can be freed once texImage2D has copied their pixels into GL.
	    bitmap.recycle();
	    b.recycle();
	    // Set the background frame color
	    GLES20.glClearColor(1.0f, 0f, 0f, 1.0f);

	      // The source colour is added unscaled, so texel colours are expected to be already
	      // multiplied by alpha.
	      GLES20.glEnable(GLES20.GL_BLEND);
	      GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	      
	      // The attribute and uniform names in these sources must match the names that onDrawFrame
	      // looks up.
	      int vertexShader = ShaderUtils.compileShader(GLES20.GL_VERTEX_SHADER,
	              "uniform mat4 uMVPMatrix;attribute vec4 vPosition;attribute vec2 a_texCoord;varying vec2 v_texCoord;void main() {  gl_Position = uMVPMatrix * vPosition;  v_texCoord = a_texCoord;}");
	      int fragmentShader = ShaderUtils.compileShader(GLES20.GL_FRAGMENT_SHADER,
	              "precision mediump float;varying vec2 v_texCoord;uniform sampler2D s_texture;void main() {  gl_FragColor = texture2D( s_texture, v_texCoord );}");
  
	        // Create empty OpenGL ES Program
	        ShaderUtils.shaderCount = GLES20.glCreateProgram();

	        // add the vertex shader to program
	        GLES20.glAttachShader(ShaderUtils.shaderCount, vertexShader);

	        // add the fragment shader to program
	        GLES20.glAttachShader(ShaderUtils.shaderCount, fragmentShader);

	        // creates OpenGL ES program executables
	        GLES20.glLinkProgram(ShaderUtils.shaderCount);
	        // The program stays current for every later frame, because onDrawFrame only looks up
	        // locations in ShaderUtils.shaderCount and never switches programs. The ButtonLayout
	        // regions are then scaled to the integer screen size.
	        GLES20.glUseProgram(ShaderUtils.shaderCount);
	        
	        // Scale all of the ButtonLayout Regions
	        ButtonLayout.scaleRegions((int)screenWidth,(int)screenHeight);
  }
}
