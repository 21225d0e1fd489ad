import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Animated sprite with frames, a frame sequence, a position and several
 * special effect types.
 */
public class Sprite2{

	/**
	 * Create sprite object with given array of sprites
	 * @param spriteSet Array of frames
	 */
    public Sprite2(Sprite[] spriteSet) {

		// Set sprite array
    	this.frames = spriteSet;

		// Create sequence
    	this.sequence = new byte[frames.length];

		// Fill sequence
		for (byte i = 0; i < this.frames.length; i++) {
			// The default sequence plays every frame in order. spriteSet needs at least one frame,
			// and its size becomes the sprite's.
			this.sequence[i] = i;
		}

		// Set measurement
		this.width = frames[0].getWidth();
		this.height = frames[0].getHeight();
	}

	/**
	 * Load sprite from system JAR given by the source
	 * @param source Source
	 *
	 * @throws Exception
	 */
	public Sprite2(String source) throws Exception {

		// Load from a file
		loadSprite(source, 1);
	}

	/**
	 * Load sprite from system JAR given by the rc and loading mode
	 * @param _rc Relative path to system JAR file
	 * @param _alpha Loading mode passed to the frames
	 *
	 * @throws Exception
	 */
	public Sprite2(String _rc, byte _alpha) throws Exception {

		loadSprite(_rc, _alpha);
	}
	
	/**
	 * Load sprite from system JAR given by the rc and loading mode
	 * @param _rc Relative path to system JAR file
	 * @param _alpha Loading mode passed to the frames
	 *
	 * @throws Exception
	 */
	private void loadSprite(String _rc, int _alpha) throws Exception {
		
		// The file is read in this order: frame count, frame width and frame height; an image
		// index and modifier per frame; an alignment byte; the sequence count, duration and
		// sequences; finally x/y offsets per frame.
		InputStream rc = ResourceLoader.openResource("/pic/" + _rc + ".sprite");

		// Number of frames
		byte nSprites = (byte)rc.read();
		
		// Read sprite size
		width = (byte)rc.read();
		height = (byte)rc.read();		
		
		// Create sprite array
		this.frames = new Sprite[nSprites];

		Sprite[] spriteArray = new Sprite[nSprites];
				
		// Frames are first cut from one sheet, left to right then top to bottom, each width by
		// height. If that fails they load as separate images.
		try {
			// Load sprite array
			Sprite spriteSrc = new Sprite(_rc, _alpha);
			int xCount = spriteSrc.getWidth() / width;
			int yCount = spriteSrc.getHeight() / height;

			int i = 0;
			for (int y = 0; y < yCount; y++) {

				for (int x = 0; x < xCount; x++) {
					
					spriteArray[i] = new Sprite(spriteSrc, x, y, width, height);
					i++;
				}
			}
			
		} catch (Exception e) {
			
			// Load the frames as separate images
			try {
				
				for (int i = 0; i < spriteArray.length; i++) {
					
					// Build name
					StringBuffer spriteName = new StringBuffer(_rc);
					spriteName.append('_');
					// Indices below 10 get a leading zero: frame 3 loads "name_03", frame 12
					// "name_12".
					if (i < 10) {
						spriteName.append('0');
					}
					spriteName.append(i);
	
					// Create sprites
					if(_alpha == 1)
						spriteArray[i] = new Sprite(spriteName.toString());
					else
						spriteArray[i] = new Sprite(spriteName.toString(), _alpha);
				}
			} catch (Exception e2) {
				throw e2;
			}
		} 
		
		// Each frame is a loaded image chosen by index plus a modifier, so several frames can
		// reuse one image.
		for (int i = 0; i < this.frames.length; i++) {
			
			// Set index
			int spriteIndex = rc.read();

			// Set effect
			int spriteMod = rc.read();
			
			// Create sprite
			frames[i] = new Sprite(spriteArray[spriteIndex], spriteMod);					
		}
				
		// Align all
		int alignment = rc.read();
		if (alignment > 0) {
			for(int i=0;i<frames.length;i++){
				frames[i].align(alignment, width, height);
			}
		}

		// Load sequences
		int nSequences = rc.read();
		// Each sequence is its length followed by its frame numbers. One duration is shared by all
		// sequences, e.g. a byte of 4 gives 200 ms per frame.
		if (nSequences > 0) {
			sequences = new byte[nSequences][]; // Load sequences
			duration = (rc.read() * 50); // Load duration at x * 0,05 seconds in ms
			for (int i = 0; i < nSequences; i++) {
				int nSteps = rc.read(); // The first number is the number of elements in sequence i
				sequences[i] = new byte[nSteps];
				for (int k = 0; k < nSteps; k++) {
					sequences[i][k] = (byte)rc.read();
				}
			}
		}
		
		// Move sprites
		for (int i = 0; i < this.frames.length; i++) {			
			// Set index
			byte x = (byte)rc.read();
			byte y = (byte)rc.read();
						
			// An x or y of 0xFF ends the offset list, as does end of stream, since read() then
			// returns -1. The remaining frames keep their position.
			if(x != -1 && y != -1){
				frames[i].move(x,y);
			}else{
				break;
			}
		}
		
		// Close resource
		rc.close();
		
		// Set sequence to first sequence
		if (sequences != null) {
			// The first loaded sequence is active. Without sequences every frame plays in order.
			sequence = sequences[0];
		} else {
			// build standard sequence
			sequence = new byte[this.frames.length];
			for (byte i = 0; i < this.frames.length; i++) {
				sequence[i] = i;
			}
		}
	}

	/**
	 * Create copy of sprite object to modify
	 * @param sprite Sprite object to copy
	 */
	public Sprite2(Sprite2 sprite) {

		// Copy static data of sprite
		frames = sprite.frames;
		// The arrays are shared with the source, not copied. type, loops and the other effect
		// fields start at their defaults.
		sequence = sprite.sequence;
		
		frameIndex = sprite.frameIndex;
		x = sprite.x;
		y = sprite.y;
		velocity = sprite.velocity;
		visible = sprite.visible;

		width = sprite.width;
		height = sprite.height;
		
		duration = sprite.duration;
		sequences = sprite.sequences;
	}
	
	public Sprite2(int _width, int _height){
		width = _width;
		height = _height;
	}
	
	private Sprite2(){};
	
	// --- Core object elements ---

	/**
	 * Sprite image array dynamically replacable
	 */
	public Sprite[] frames;
	private byte[] sequence;
	private int frameIndex = 0; // Current frame from sequence - used to determine next frame

	/**
	 * Object position
	 */
	public int x = 0;
	public int y = 0;

	private boolean visible = true;

	/**
	 * Sprite dimensions for used sprite (standard)
	 */
	public int width, height;

	/**
	 * Animation sequences loaded from the sprite file
	 */
	public byte[][] sequences;

	/**
	 * Value accumulated from the acceleration on each update
	 */
	public int velocity;

	/**
	 * Sprite type: 0: sequenced sprite 2, 4: particle effects 3: muzzle flash 5: text 6: shockwave
	 */
	public byte type = 0;

	/**
	 * Remaining loops: -1: endless 0: no animation 1+: # of loops
	 */
	public int loops = -1;

	/**
	 * Time elapsed of certain frame
	 */
	public int elapsed, duration; // 20 frames per second

	/**
	 * Movement per update
	 */
	public int originX, originY;

	/**
	 * Acceleration for object
	 */
	public int acceleration;

	/**
	 * Object active
	 */
	public boolean active = true;

	/**
	 * Remove object on animation end
	 */
	public boolean removeOnEnd;
	
	public boolean pinned;

	/**
	 * Updates left to shake the sprite, -1 when off
	 */
	public int delay = -1;

	/**
	 * Used to assign layer for animation
	 */
	public byte layer = -1;
	
	public boolean paused;
	
	/**
         * Spare value 
         */
        public int spare;
	
	/**
	 * Dynamic text elements
	 */
	public String text;
	
	/**
	 * Text style
	 */
	public int textStyle;
	
	public boolean done;

	// --- Modular additions to objects used to enhance the possible objects ---
	/**
	 * Additional overlay to add objects that can be modified selectively to attach items, etc.
	 */
	public Sprite2 overlay, overlayAlt;
	
	/**
	 * Particle system variables
	 */
	public int[][] offsets;
	public short[][] velocities;
	public int color = 0xFFE000;
	public byte[] sizes;
	public boolean[] alive;

	/**
	 * Returns the current frame number from the sequence
	 * @return The current frame number from the sequence
	 */
	public int getFrameIndex() {
		return frameIndex;
	}

	/**
	 * Returns length of the current sequence
	 * @return sequence.length
	 */
	public int getFrameCount(){
		return sequence.length;
	}
	
	/**
	 * Returns frame count
	 * @return frames.length
	 */
	public int getSetCount(){
		return frames.length;
	}
	
	public int getX(){
		return x;
	}
	
	public int getY(){
		return y;
	}
	
	public int getWidth(){
		return width;
	}
	
	public int getHeight(){
		return height;
	}
		
	/**
	 * Set current frame ID
	 * @param _frame index
	 */
	public void setFrame(int _frame) {
		// Set frame
		if (_frame < this.sequence.length) {
			// The index is into the current sequence. Values past its end are ignored.
			this.frameIndex = (byte)_frame;
		}
	}

	public void setVisible(boolean _visible){
		/**
		 * Should the object be visible
		 */
		visible = _visible;
	}

	/**
	 * Set position to given values
	 * @param _x X position
	 * @param _y Y position
	 */
	public void setPosition(int _x, int _y) {
		// Coordinates are cut to 16 bits, so positions outside -32768..32767 wrap.
		x = (short)_x;
		y = (short)_y;
	}

	/**
	 * Select next frame
	 */
	public void nextFrame() {
		// Select next frame
		this.frameIndex++;

		// Reset if border is crossed
		if (frameIndex >= sequence.length) {
			frameIndex = 0;
		}
	}

	/**
	 * Set Sequence to switch between animations
	 * @param _sequence Sequence
	 */
	public void setSequence(byte[] _sequence) {
		this.sequence = _sequence;
		// Restarts at the first step with a fresh frame timer.
		this.frameIndex = 0;
		elapsed = 0;
	}
	
	/**
	 * Set Sequence to switch between animations ( Only if we have sequences )
	 * @param _sequence Sequence
	 */
	public void setSequenceIndex(int _sequence, boolean relative) {

		// Found sequence
		if (sequences != null && _sequence < sequences.length) {
			
			byte[] sequence = sequences[_sequence];
			
			// Relative mode shifts every frame number by half the frame set, e.g. with 10 frames
			// {0, 1} becomes {5, 6}. Sequence indices past the list are ignored.
			if(relative){
				byte[] relativeSequence = new byte[sequence.length];
				
				
				for(int i=0; i < relativeSequence.length; i++)
					relativeSequence[i] = (byte) (sequence[i] + (getSetCount() / 2));				
				
				sequence = relativeSequence;
			}
			
			setSequence(sequence);
		}
	}

	/**
	 * Paint object to specific method
	 *
	 * @param g Graphics object to paint the sprite to
	 * @param x DX coord to paint object to w/ offset
	 * @param y DY coord to paint object to w/ offset
	 */
	public void drawFrame(Graphics g, int frame, int x, int y, int anchor){

		// Special graphics objects
		if(type == 2 || type == 4 || type == 3){

			// Paint object
			paint(g, x, y);

		// Return normal painted
		}else if(visible){

			// Draw
			x += this.x;
			y += this.y;

			// Draw as common image data
			frames[frame].drawAligned(g, x, y, anchor);
		}

	}

	/**
	 * Draws the frame that the current step points at. For types 2, 3 and 4 the frame and anchor
	 * are ignored and paint() runs instead.
	 */
	public void drawSequence(Graphics g, int x, int y, int anchor){
		
		// Draw frame
		drawFrame(g, sequence[frameIndex], x, y, anchor);
		
	}

	public void paint(Graphics g, int oX, int oY){

		// Particle Effects
		if(type == 2 || type == 4){

			// Paint sprite
			g.setColor(color);

			// Paint
			oX += getX();
			oY += getY();
			for(int i = 0; i < 5; i++){
				if(alive[i]){
					// Offsets carry 10 fractional bits, so an offset of 5120 draws 5 pixels from
					// the origin.
					g.fillRect(oX + (offsets[i][0] >> 10), oY + (offsets[i][1] >> 10), sizes[i], sizes[i]);
				}
			}

		// Paint shockwave if existing
		}else if(type == 6){

                	// A 30 pixel disc with a beam from its centre to the screen edge, on the side
                	// originX points to. frameIndex picks between the two colours.
                	int diameter = 30;

			if(frameIndex == 0){
				g.setColor(0xEFD700);
			}else{
				g.setColor(0xFFFFFF);
			}
		
			// Right
			if(originX > 0){

				// Other
				int w = getX() + (diameter >> 1);

				// Main
				g.fillArc(getX(), getY() - (diameter >> 1), diameter, diameter, 0, 360);
				g.fillRect(w, getY() - (diameter >> 1), GameCanvas.screenWidth - w, diameter);

			// Left
			}else{
				// Main
				g.fillArc(getX() - diameter, getY() - (diameter >> 1), diameter, diameter, 0, 360);
				g.fillRect(0, getY() - (diameter >> 1), getX() - (diameter >> 1), diameter);
			}

		// Muzzle flash
		}else if(type == 3){

			g.setColor(0x000000);
			// A 4 pixel line leaning up toward the side originX points to.
			if(originX > 0){
				g.drawLine(getX(), getY(), getX() + 4, getY() - 2);
			}else{
				g.drawLine(getX() - 4, getY() - 2, getX(), getY());
			}

		// Return normal painted
		}else if(visible){

			// Draw
			oX += this.x;
			oY += this.y;

			if(text != null){
				GameCanvas.drawAlignedText(g, text, oX, oY, textStyle, Graphics.BOTTOM | Graphics.HCENTER);			
			}else{
				
		            	// Shake while the delay runs
		            	if(delay > 0){
		            		// Random jitter while delay counts down.
		            		oX += GameCanvas.randomRange(-4, 5);
		            		oY += GameCanvas.randomRange(-1, 2);
		           
		            	}
		            	
		            	// Draw as common image data
		            	byte frame = sequence[frameIndex];
		            	frames[frame].draw(g, oX, oY);
		            	
		            	// Draw overlay if existing
		            	if(overlay != null){
		            		Sprite2 overlaySprite;
		            		
		            		// The overlay frame is the frame's position within its half of the
		            		// set, e.g. with 8 frames frame 6 gives 2. Position 2 draws overlayAlt
		            		// as it stands; the others set the overlay's frame first.
		            		int frameNum = frame % (getSetCount() / 2);
		            		
		            		if(frameNum == 2){
		            			overlaySprite = overlayAlt;
		            		}else{
		            			overlaySprite = overlay;
		            			overlaySprite.setFrame(frameNum);
		            		}
		            		overlaySprite.paint(g, oX, oY);
			            }
			}
		}
	}

	/**
	 * Static methods to easily manipulate objects
	 */

	/**
	 * Create a new text sprite object
	 */
	public static Sprite2 createText(String text, int _originX, int _acceleration, byte style){

		// Measure object
		int w = GameCanvas.textWidth(style, text);
		int h = GameCanvas.fontHeight(style);

		// Create sprite object
		Sprite2 object = new Sprite2(w, h);
		object.textStyle = style;
		object.text = text;
		object.originX = _originX;
		object.acceleration = _acceleration;

		// Return sprite object
		object.type = 5;
		return object;
	}
	
	/**
	 * Create and return a complex sprite with given parameters
	 */
	public static Sprite2 create(Sprite2 source, int _originX, int _originY, int _acceleration, int _loops, int _duration, byte _type){

		// Copies source, or without one builds an empty 0 by 0 object, adding particle arrays for
		// types 2 and 4. removeOnEnd is always set.
		Sprite2 object = null;
		
		// Create fully valid object
		if(source != null){
			object = new Sprite2(source);							
		}else{
			// Dummy object
			object = new Sprite2(0, 0);
			
			// Create particles
			if(_type == 2 || _type == 4){

				// Lighter colour for type 4
				if(_type == 4) object.color = 0xEEEEFF;
				
				// Set object data for object particle
				object.offsets = new int[5][2];
				object.velocities = new short[5][2];
				object.sizes = new byte[5];
				object.alive = new boolean[5];

				// Optimize
				int factor1 = 8192;
				int factor2 = factor1 >> 1;

				// Randomize velocity
				for(int i = 0; i < 5; i++){

					object.alive[i] = true;
					
					// Velocities carry 10 fractional bits. Type 4 picks whole pixels from -3 to 3
					// per axis. The others pick x near -4096..4095 and y near -2048..2047, i.e. up
					// to 4 and 2 pixels per update.
					if(_type == 4){					
						object.velocities[i][0] = (short)((GameCanvas.random.nextInt() % 4) << 10);
						object.velocities[i][1] = (short)((GameCanvas.random.nextInt() % 4) << 10);					
					}else{
						object.velocities[i][0] = (short)((Math.abs(GameCanvas.random.nextInt()) % factor1) - factor2);
						object.velocities[i][1] = (short)((Math.abs(GameCanvas.random.nextInt()) % factor2) - (factor2 >> 1));
					}
					// Particles are 1 or 2 pixels square.
					object.sizes[i] = (byte)((Math.abs(GameCanvas.random.nextInt()) % 2) + 1);
				}
			}
		}
		// New Default Properties

		if(object != null){
			object.type  = _type;
			object.loops = _loops;
			object.duration = _duration;
			object.originX = _originX;
			object.originY = _originY;
			object.acceleration = _acceleration;
			object.removeOnEnd  =  true;
		}

		return object;
	}

	/**
	 * Advances the sprite by one 50 ms step
	 */
	public void update(){

		// If existing
		if(active){
			
			// One call is one 50 ms step. A frame advances once elapsed reaches duration, e.g. a
			// duration of 150 advances every third update.
			elapsed += 50; // Time elapsed in one frame in ms ( we want 20 frames )
	
			// Count down the delay
			if(delay >= 0){
				delay--;
			}
	
			// Update by type
			switch(type){
	
				// Sprite animation
				default:  // The default animation
					
					// Update position
					setPosition(getX() + originX, getY() + originY);
					velocity += acceleration;

					// No animation or frame time not over yet
					if((loops == 0) || (elapsed < duration)){
						break;
					}
					
					this.nextFrame();
	
					// Check meta data
					if(this.type == 0 && getFrameIndex() == 0 && loops > 0){
	
						// Only type 0 counts loops, once per wrap back to frame 0. At zero it
						// holds the last frame and deactivates if removeOnEnd is set.
						loops--;
						if(loops <= 0){
							// Set last frame
							setFrame(getFrameCount() - 1);
			
							// Remove object
							if(removeOnEnd){
								active = false;
							}
						}
					}
					elapsed = 0;
					
					break;
					
				// Shockwave animation
				case 6: // Shockwave animation
	
					// Alternates frames 0 and 1 each update, which switches the shockwave colour.
					// Ends once duration has passed.
					frameIndex = (frameIndex + 1) % 2;
					if(elapsed >= duration){
						active = false;
					}
					break;
					
				// Particle effects animation
				case 2: case 4:
				
					updateParticles();
					break;
					
				// Move muzzle flash
				case 3:
	
					setPosition(getX() + originX, getY() + originY);
					break;
	
				// Text animation
				case 5:
	
					// Bounce until settled
					if(loops == -1){
						
						// Update position and accelerate object											
						setPosition(getX() + originX, getY());
						// Only x moves. Each time velocity reaches 0, acceleration is reversed and
						// halved, truncated toward zero. While velocity is negative, acceleration
						// rises by 1 per update. Once acceleration reaches 0, the text stays 400
						// ms (8 updates) and is then deactivated.
						velocity += acceleration;
						
						if (velocity >= 0) {
							velocity = 0;
							acceleration = -acceleration / 2;
							if (acceleration == 0) {
								loops = 1;
								elapsed = 0;
							}
						} else {
							acceleration++;
						}						
					}else{
						if(elapsed >= 400){
							active = false;
						}
					}	
					break;
			}
		}
	}
	
	public void updateParticles(){
		
		// Darken the colour except for type 4
		if(type != 4){
			// Takes 4 off the red and green channels each update, dimming the colour.
			color -= 0x040400;
		}
		
		// For each particel
		for(int i = 0; i < 5; i++){
			
			if(alive[i]){
				
				// Velocity slows down for type 4
				if(type == 4){				
					offsets[i][0] += velocities[i][0];
					offsets[i][1] += velocities[i][1];

					if(velocities[i][0] < 0){
						// Type 4 velocities shrink toward zero by 256, a quarter pixel, per
						// update. Starting from whole multiples of 1024, they stop exactly at
						// zero.
						velocities[i][0] += 256;
					}else if(velocities[i][0] > 0){
						velocities[i][0] -= 256;
					}

					if(velocities[i][1] < 0){
						velocities[i][1] += 256;
					}else if(velocities[i][1] > 0){
						velocities[i][1] -= 256; 			
					}
				
				}else{
					offsets[i][0] += velocities[i][0];
					offsets[i][1] += velocities[i][1];
					// Other particles fall: y velocity grows by a quarter pixel per update.
					velocities[i][1] += 256;				
				}
			}
		}

		// Remove after duration
		if(elapsed >= duration){
			active = false;
		}
	}

}
