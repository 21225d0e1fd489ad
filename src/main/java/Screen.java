import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Screen {
	
	public int screenWidth;
	public int screenHeight;
	public int centerX;
	public int centerY;
	
	public static GameCanvas canvas;
	
	/**
	 * The static canvas must be set before any screen is created. The centre is half the size
	 * rounded down, e.g. a width of 241 gives centerX 120.
	 */
	public Screen(){
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		centerX = screenWidth>>1;
		centerY = screenHeight>>1;
	}
	
	public void init(){
		
	}
	
	public void setActive(boolean value){
		
	}
	
	public void keyPressed(int keyCode, int gameAction){
		
	}
	
    public void load() throws Exception {
    }
	
	public void paint(Graphics graphics){
		
	}
	
	/**
	 * Splits text into rows no wider than width in the given font, breaking at spaces, at '\n' and
	 * around wide characters. Empty text yields one empty row.
	 */
	public static String[] wrapText(String text, int width, Font font){
		
		// Create return vector
		Vector rows = new Vector();
				
		// Go through text
		int index = 0; // Index is start of row
		int end = 0; // End is end of row
		int len = text.length();
		String row = null;
				
		do {
		    // Find row end
		    int lineBreak = text.indexOf('\n', index);

		    // Find word end
		    do {
		        // Save index of the latest word end
		        int lastEnd = end;
		        // Kept so an overlong attempt can fall back to the last row that fit.
		        String lastRow = row;

		        // Calculate next range
		        end = findBreak(text, end);

		        // Detect line breaks
		        if(lineBreak > -1 && lineBreak < end) end = lineBreak;

		        // Break to row
		        row = text.substring(index, end).trim();									

		        // Row is too long
		        if(font.stringWidth(row) > width){									

		            // Restore old end index
		            if(lastEnd != index){																															

		                // Rollback to last end
		                end = lastEnd;
		                // lastEnd differs from index only when the row already held a part that
		                // fit. That shorter row is kept, and the current word starts the next row.
		                row = lastRow;

		            }else{

		                // Cut the word down to the longest part that fits
		                for(int cut = row.length() - 1; cut > 0; cut--){
		                    // A single word wider than width is split at its longest prefix that
		                    // fits. If not even one character fits, the whole word stays in the
		                    // row.
		                    String part = row.substring(0, cut);
		                    if(font.stringWidth(part) <= width){
		                        end = index + cut;
		                        row = part;
		                        break;
		                    }
		                }
		            }

		            // Whether rolled back or cut, the row is finished once it overflowed.
		            break;

		        }else{
		            // Is line break?
		            if(end == lineBreak){
		                // Step past the '\n' so the next row starts after it. The row ends at the
		                // break even if more words would fit.
		                end++;
		                break;
		            }
		        }
		    } while(end < len);

		    // Add row to collection
		    rows.addElement(row);

		    // Set new start index
		    index = end;
		} while(index < len);

		// Copy to string array
		String[] out = new String[rows.size()];
		rows.copyInto(out);
						
		return out;
	}
	
	/**
	 * Returns the end of the next breakable unit from start: a single wide character, or a word
	 * with its trailing space.
	 */
	private static int findBreak(String text, int start){
		
		// Wide char
		if(start < text.length() && Screen.isWideChar(text.charAt(start))) return start + 1;
		
		// Space
		int offset = 0;
		// The unit ends just after the next space, or at the text end, but stops earlier before a
		// wide character. wrapText trims the space off.
		int next = -1;
		
		// Find first not space
		do {
		    if((next = text.indexOf(' ', start)) == 0) start++;
		} while(offset++ < 1 && next == 0);
		
		// No next index
		if(next == -1) next = text.length();
		else next++;
		
		for(int c = start + 1; c < next; c++){    
	        if(Screen.isWideChar(text.charAt(c))) return c;
	    }
		
		return next;
	}
	
	private static boolean isWideChar(int ch){
	    // A row may break before or after any character in these ranges.
	    if( (ch >= 0x2e80 && ch < 0xac00) || 
	        (ch >= 0xf900 && ch < 0xfb00) || 
	        (ch >= 0xff00 && ch < 0xffe0)) return true;

	    return false;
	}
	
	//
	// String management
	//
	
	public static String[] strings;
	
	/* Load the string table. */
	public static int loadStrings(String name, boolean mui) throws Exception {
		
		// Load strings from table
		Screen.strings = new StringTable().table;
		
		// Returns the number of loaded strings.
		return Screen.strings.length;
	}
	
	/* Fetches a string from the string table. */
	public static String getString(int index) {
		
		return Screen.getString(index, false);
	}
	
	/**
	 * With format set, the placeholders %K5, %K0, %K7, %K9 and %KM become canvas key labels. An
	 * index past the table end returns "?: " plus the index instead of throwing.
	 */
	public static String getString(int index, boolean format) {
	
		String string;
		
		if (index < Screen.strings.length) {
			string = Screen.strings[index];
			if (format) {
				string = Screen.replace(string, "%K5", Screen.formatString(20, Screen.canvas.getKeyLabel(16)), true);
				string = Screen.replace(string, "%K0", Screen.canvas.getKeyLabel(32), true);
				string = Screen.replace(string, "%K7", Screen.canvas.getKeyLabel(256), true);
				string = Screen.replace(string, "%K9", Screen.canvas.getKeyLabel(512), true);
				
				if(string.indexOf("%KM") != -1){
					// Create string
					StringBuffer buffer = new StringBuffer();
					
					// Store labels from phones
					String[] labels = new String[4];
					labels[0] = Screen.canvas.getKeyLabel(1);
					labels[1] = Screen.canvas.getKeyLabel(2);
					labels[2] = Screen.canvas.getKeyLabel(4);
					labels[3] = Screen.canvas.getKeyLabel(8);
					
					// Labels formatted into string 17
					buffer.append(Screen.formatStrings(17, labels));
					
					// The slash joins the formatted labels to string 18. It is left out when
					// string 17 formatted to nothing.
					if(buffer.length() > 0) buffer.append('/');
					
					// Append string 18
					buffer.append(Screen.getString(18));
					
					string = Screen.replace(string, "%KM", buffer.toString(), true);
				}			
			} 
			return string;
			
		} else {
			return ("?: " + index);
		}
	}
	
	/* Fetches a formatted string based on a string from the string table. */
	public static String formatString(int index, String valueString) {
	
		return Screen.replace(Screen.getString(index), "%U", valueString, false);
	}

	/**
	 * Fetches a string from the string table and replaces its "%U"
	 * placeholders with the given values, one after the other.
	 * @param index index of the string in the string table
	 * @param values the values inserted in order
	 * @return the string after replacing
	 */
	public static String formatStrings(int index, String[] values) {
		
		// This will be the string modified by this function.
		// start with the original and replace the next "%U"
		// with each value in turn
		String tempString = new String(getString(index));
		
		// Replace the next placeholder with each value
		for (int i = 0; i < values.length; i++) {
			tempString = replace(tempString, "%U", values[i], false);
		}
		return tempString;
	}
	
	/**
	 * With all false only the first occurrence is replaced, which lets formatStrings fill "%U"
	 * placeholders one value at a time. With all true the search starts again from the beginning
	 * after each replacement.
	 */
	public static String replace(String text, String key, String replace, boolean all){
		
		String sourceString = text;
		String result;
        int where;

        while((where = sourceString.indexOf(key)) != -1) {
        	
            result = sourceString.substring(0, where) + replace +
                sourceString.substring(where + key.length(), sourceString.length());
            sourceString = result;
            
            if(!all) break;
        }
        
        return sourceString;
	}
	
	public static void initTrig() {
		
		// fixed point value of one
		int one = 1024;
		
		halfCircle = circleDegrees >> 1;
		quarterCircle = halfCircle >> 1;
		eighthCircle = quarterCircle >> 1;
		
		// highest angle index
		angleMask = circleDegrees - 1;

		// pre-calculated sine/cosine values
		sinTable = new short[circleDegrees];

		// precalculated factor for sine calculation
		int generatorFactor = ((10000 * circleDegrees) / 2) / 31415;
		// Rotation recurrence: value follows the scaled cosine and delta the scaled sine, turning
		// by 1/generatorFactor radian per step. generatorFactor is 1800000 / 31415 = 57, about the
		// degrees in a radian, so each step is about one degree. value starts at 1024 * 57, and
		// sinTable[i] comes out near 1024 * sin(i degrees).
		int value = one * generatorFactor;
		int delta = 0;
		int dx;

		for (int i = 0; i < circleDegrees; i++) {
			
			dx = delta / generatorFactor;
			sinTable[i] = (short) dx;
			value -= dx;
			delta += value / generatorFactor;
		}
		
		// Integer rounding adds up over the loop, so these two entries are pinned to exact values.
		// The indices assume circleDegrees is 360.
		sinTable[180] = 0;
		sinTable[270] = (short) -one;
	}
	
	// ----------------------------------------------------------------------

	public static short[] sinTable = null;
	public static int angleMask = 0;
	public static int circleDegrees = 360;
	public static int halfCircle = 0;
	public static int quarterCircle = 0;
	public static int eighthCircle = 0;

	/**
	 * Takes any integer angle in degrees, and negatives wrap into range, e.g. -90 reads entry 270.
	 * initTrig must have run first. Results are scaled by 1024.
	 */
	public static short sin(int angle) {
		
		int direction = angle % circleDegrees;
		if (direction < 0) direction += circleDegrees;
		return sinTable[direction];
	}

	public static short cos(int pAngle) {
		
		// cos(a) is sin(a + 90), e.g. cos(0) reads sinTable[90].
		return sin((pAngle + quarterCircle) % circleDegrees);
	}
	
}
